/**
 * A thread that shows story text in pages of three wrapped lines inside nested coloured bands. It
 * turns the page every 3 seconds and loops back to the start at the end of the text. Until
 * skipRequested is set the status bar reads Loading.... Once it is set, pound (#) ends the thread,
 * and so does reaching the end of the text. The panel is cleared to black before the thread
 * returns.
 */
final class StoryScroller extends Thread
{

    public StoryScroller(String strText)
    {
        skipRequested = false;
        m_strText = strText.toCharArray();
        System.out.println("m_strStory:" + strText.toCharArray());
    }

    public final void run()
    {
        GameCanvas2.graphics.setClip(GameCanvas2.originX, GameCanvas2.originY, GameCanvas2.panelW, GameCanvas2.panelH);
        // The status bar at the bottom is one font line plus 2 pixels; the bands fill the rest of
        // the panel.
        int statusBarHeight = GameCanvas2.fontHeight + 2;
        int barX = GameCanvas2.originX;
        int barY = GameCanvas2.originY;
        int barW = GameCanvas2.panelW;
        int barHeight = GameCanvas2.panelH - statusBarHeight;

        GameCanvas2.graphics.setColor(16621750);
        CommonUtil.fillRect(GameCanvas2.graphics, barX, barY, barW, barHeight);
        // Each band is inset equally on top and bottom by 9, then 6, then 6 pixels. A 200-pixel
        // area shrinks to 182, then 170, then 158.
        barY += 9;
        barHeight -= 18;
        GameCanvas2.graphics.setColor(16478361);
        CommonUtil.fillRect(GameCanvas2.graphics, barX, barY, barW, barHeight);
        barY += 6;
        barHeight -= 12;
        GameCanvas2.graphics.setColor(15878020);
        CommonUtil.fillRect(GameCanvas2.graphics, barX, barY, barW, barHeight);
        barY += 6;
        barHeight -= 12;
        GameCanvas2.graphics.setColor(11927637);
        CommonUtil.fillRect(GameCanvas2.graphics, barX, barY, barW, barHeight);
        // The text area sits 2 pixels in from the sides and 3 pixels in from the top and bottom of
        // the innermost band.
        barX += 2;
        barY += 3;
        barW -= 4;
        barHeight -= 6;
        // three text lines spread evenly over the inner area
        int lineGap = barHeight - GameCanvas2.fontHeight * 3 >> 2;
        // Four equal gaps surround the three lines. An inner height of 152 with a 14-pixel font
        // gives (152-42)>>2 = 27.
        int textY = barY + lineGap;
        int textY2 = textY + GameCanvas2.fontHeight + lineGap;
        int textY3 = textY2 + GameCanvas2.fontHeight + lineGap;
        int textPos = 0;
        long lastDrawTime = 0L;
        while(true)
        {
            // The pound flag is cleared only here. A press made before skipping is allowed
            // therefore takes effect once skipping is allowed.
            if(skipRequested && KeyState.m_bKeyPound)
            {
                KeyState.m_bKeyPound = false;
                break;
            }
            // lastDrawTime starts at 0, so the first page draws on the first pass.
            if((System.currentTimeMillis() - lastDrawTime) > 3000L)
            {
                // At the end of the text the thread exits if skipping is allowed; otherwise it
                // restarts from the first character.
                if(textPos >= m_strText.length)
                {
                    if(skipRequested)
                        break;
                    textPos = 0;
                }
                // clear the text area
                GameCanvas2.graphics.setColor(9568256);
                CommonUtil.fillRect(GameCanvas2.graphics, barX, barY, barW, barHeight);

                GameCanvas2.graphics.setColor(0xFFFFFF);
                // textPos advances by the count drawWrappedText returns, so each following line
                // starts where the previous one stopped.
                textPos += CommonUtil.drawWrappedText(GameCanvas2.graphics, GameCanvas2.font, m_strText, textPos, barX + 1, textY, barW - 2, 1, false);
                if(textPos < m_strText.length)
                    textPos += CommonUtil.drawWrappedText(GameCanvas2.graphics,  GameCanvas2.font, m_strText, textPos, barX + 1, textY2, barW - 2, 1, false);
                if(textPos < m_strText.length)
                    textPos += CommonUtil.drawWrappedText(GameCanvas2.graphics,  GameCanvas2.font, m_strText, textPos, barX + 1, textY3, barW - 2, 1, false);
                GameCanvas2.graphics.setColor(0);
                CommonUtil.fillRect(GameCanvas2.graphics, GameCanvas2.originX, (GameCanvas2.originY + GameCanvas2.panelH) - statusBarHeight, GameCanvas2.panelW, statusBarHeight);
                GameCanvas2.graphics.setColor(0xffffff);
                // Anchor 8|0x20 is RIGHT|BOTTOM, placing the label at the bottom-right corner, 4
                // pixels in from the edge.
                if(skipRequested)
                    GameCanvas2.graphics.drawString("#-skip", (GameCanvas2.originX + GameCanvas2.panelW) - 4, (GameCanvas2.originY + GameCanvas2.panelH) - 1, 8 | 0x20);
                else
                    GameCanvas2.graphics.drawString("Loading...", (GameCanvas2.originX + GameCanvas2.panelW) - 4, (GameCanvas2.originY + GameCanvas2.panelH) - 1, 8 | 0x20);
                GameCanvas2.repaintRegion(GameCanvas2.originX, GameCanvas2.originY, GameCanvas2.panelW, GameCanvas2.panelH);
                lastDrawTime = System.currentTimeMillis();
            }
            Thread.yield();
            // The whole screen is repainted on every pass, not only when a page turns.
            GameCanvas2.repaintRegion(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        }
        GameCanvas2.graphics.setColor(0);
        CommonUtil.fillRect(GameCanvas2.graphics, GameCanvas2.originX, GameCanvas2.originY, GameCanvas2.panelW, GameCanvas2.panelH);
        GameCanvas2.repaintRegion(GameCanvas2.originX, GameCanvas2.originY, GameCanvas2.panelW, GameCanvas2.panelH);
    }


    private char m_strText[];
    /**
     * Set by another thread. It is volatile so the loop sees the change.
     */
    public volatile boolean skipRequested;
}
