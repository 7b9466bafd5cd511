/**
 * A framed info panel. paint draws the decorated border, with a folded top-right corner, only
 * after invalidate(true). After any invalidate call, paint refills the inner area and has the
 * listener draw its content. update does nothing, so the panel takes no input.
 */
final class PanelBorder extends MenuWidget
{

    /**
     * A full redraw always brings a content redraw with it. A partial redraw leaves the border
     * alone.
     */
    public final void invalidate(boolean full)
    {
        if(full)
            fullRedraw = true;
        partialRedraw = true;
    }

    /**
     * The fifth argument is not stored, and the widget id is always 0.
     */
    public final void setup(int x, int y, int width, int height, int unused, EventAdapter listener)
    {
        id = 0;
        this.listener = listener;
        posX = x;
        posY = y;
        this.width = width;
        this.height = height;
    }

    public final void update() {
    }

    public final void paint() {

        if(fullRedraw)
        {
            GameCanvas2.graphics.setColor(9568256);
            CommonUtil.drawRect(GameCanvas2.graphics, posX, posY, width, height);
            GameCanvas2.graphics.setColor(16772051);
            CommonUtil.fillRect(GameCanvas2.graphics, posX + 1, posY + 1, width - 2, height - 2);
            GameCanvas2.graphics.setColor(0xffffff);
            // The white highlight along the top stops at posX+width-8, where the folded corner
            // begins.
            GameCanvas2.graphics.drawLine(posX + 2, posY + 1, (posX + width) - 8, posY + 1);
            GameCanvas2.graphics.drawLine(posX + 1, posY + 2, posX + 1, (posY + height) - 3);
            GameCanvas2.graphics.setColor(0xfbccc4);
            // Builds the folded corner from short lines and a 4-pixel square within the last 8
            // columns and top 8 rows. Later lines overwrite earlier pixels, so this order sets the
            // final colours.
            GameCanvas2.graphics.drawLine((posX + width) - 8, posY + 1, ((posX + width) - 8), posY + 7);
            GameCanvas2.graphics.drawLine((posX + width) - 7, posY + 7, (posX + width) - 2, posY + 7);
            GameCanvas2.graphics.setColor(14389930);
            CommonUtil.drawRect(GameCanvas2.graphics, posX + 2, posY + 2, width - 4, height - 4);
            GameCanvas2.graphics.setColor(11955626);
            GameCanvas2.graphics.drawLine((posX + width) - 7, posY + 1, (posX + width) - 7, posY + 6);
            GameCanvas2.graphics.drawLine((posX + width) - 6, posY + 6, (posX + width) - 2, posY + 6);
            GameCanvas2.graphics.setColor(0xffffff);
            GameCanvas2.graphics.drawLine((posX + width) - 6, posY + 1, (posX + width) - 6, posY + 5);
            GameCanvas2.graphics.setColor(16772051);
            GameCanvas2.graphics.drawLine((posX + width) - 5, posY + 5, (posX + width) - 2, posY + 5);
            GameCanvas2.graphics.setColor(14389930);
            CommonUtil.fillRect(GameCanvas2.graphics, (posX + width) - 5, posY + 1, 4, 4);
            GameCanvas2.graphics.setColor(9568256);
            GameCanvas2.graphics.drawLine((posX + width) - 4, posY + 1, (posX + width) - 2, posY + 3);
            GameCanvas2.graphics.drawLine((posX + width) - 3, posY + 1, (posX + width) - 2, posY + 2);
            CommonUtil.drawCornerPixels(GameCanvas2.clipCanvas, posX + 1, posY + 1, width - 2, height - 2, 9568256);
            // The whole panel rectangle is marked dirty so the border reaches the screen.
            GameCanvas2.expandDirty(posX, posY, width, height);
            fullRedraw = false;
        }
        if(partialRedraw)
        {
            GameCanvas2.graphics.setColor(16772051);
            // The content width is width-11, so the cleared area ends at posX+width-8 and stays
            // clear of the fold. For example, width 60 gives 49.
            CommonUtil.fillRect(GameCanvas2.graphics, posX + 3, posY + 3, width - 11, height - 6);
            // The listener gets the same origin and width as the cleared area and draws its
            // content on top of it.
            listener.drawInfo(posX + 3, posY + 3, width - 11);
            GameCanvas2.expandDirty(posX, posY, width, height);
            partialRedraw = false;
        }
    }

    private int posX;
    private int posY;
    private int width;
    private int height;
    private boolean fullRedraw;
    private boolean partialRedraw;

}
