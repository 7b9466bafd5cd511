/*
 * Shows script-supplied lines centred on a black panel. addEntry fills the lines, and the call
 * with a positive start switches the panel on. update then reveals one line every seven ticks and
 * shows the icon once all are out. It fades the text to black after a fire press or from tick 90.
 * When the colour reaches 0x010101 or below, update deactivates, restores the saved speed and
 * zeroes the script runner's waitFrames.
 */
import javax.microedition.lcdui.Image;

final class DialogPanel extends ScriptWindow {
    private int lineCount;
    private int visibleLines;
    private int textColor;
    private int textY;
    private int[] lineX;
    private String[] lines;
    private int tick;
    private Image icon;
    private boolean showIcon;
    private boolean active;

    /**
     * More addEntry calls than capacity overflow the arrays. Text starts white.
     */
    @Override
    public final boolean open(final int capacity) {
        KeyState.clearKeys();
        GameCanvas2.saveSpeed(2, 0);
        this.lineX = new int[capacity];
        this.lines = new String[capacity];
        this.lineCount = 0;
        this.visibleLines = 0;
        this.tick = 0;
        this.textColor = 16777215;
        this.icon = ImageLoader.loadPngAsset("npc106");
        this.active = false;
        this.showIcon = false;
        return true;
    }

    @Override
    public final void addEntry(final int stringId, final int start) {
        this.lines[this.lineCount] = GameCanvas2.scriptRunner.getString(stringId);
        // Centres the line assuming 12 pixels per character: panelW 176 and 10 characters give
        // (176 - 120) >> 1 = 28.
        this.lineX[this.lineCount] = GameCanvas2.panelW - this.lines[this.lineCount].length() * 12 >> 1;
        ++this.lineCount;
        // Entries added before the one with a positive start stay hidden, since update and paint
        // do nothing until active.
        if (start > 0) {
            this.active = true;
        }
    }

    @Override
    public final boolean close() {
        KeyState.clearKeys();
        this.lineX = null;
        this.lines = null;
        this.icon = null;
        System.gc();
        GameCanvas2.inputLocked = true;
        GameCanvas2.needsFullRedraw = true;
        return true;
    }

    @Override
    public final boolean update() {
        if (this.active) {
            if (this.lineCount > this.visibleLines) {
                if (this.tick % 7 == 0) {
                    ++this.visibleLines;
                    // textY uses lineCount, not visibleLines, so the block's position is fixed and
                    // revealed lines never shift.
                    this.textY = GameCanvas2.panelH - this.lineCount * GameCanvas2.fontHeight >> 1;
                }
            }
            else if (KeyState.m_bFire) {
                this.showIcon = false;
                // Jumping to 90 makes the next tick take the fade branch.
                this.tick = 90;
            }
            else if (this.tick >= 90) {
                // fade the text towards black
                this.textColor -= 1052688;
                this.showIcon = false;
            }
            else if (this.tick % 7 == 0) {
                this.showIcon = true;
            }
            // Each fade step lowers every channel by 16, so from white 0xFFFFFF fifteen steps
            // reach 0x0F0F0F and the sixteenth goes negative, ending the dialog.
            if (this.textColor <= 65793) {
                this.active = false;
                GameCanvas2.restoreSpeed();
                GameCanvas2.scriptRunner.waitFrames = 0;
            }
            ++this.tick;
            return true;
        }
        return false;
    }

    @Override
    public final boolean paint() {
        if (this.active) {
            GameCanvas2.graphics.setClip(GameCanvas2.originX, GameCanvas2.originY, GameCanvas2.panelW, GameCanvas2.panelH);
            GameCanvas2.graphics.setColor(0);
            CommonUtil.fillRect(GameCanvas2.graphics, GameCanvas2.originX, GameCanvas2.originY, GameCanvas2.panelW, GameCanvas2.panelH);
            GameCanvas2.graphics.setColor(this.textColor);
            for (int line = 0; line < this.visibleLines; ++line) {
                // Anchor 20 is TOP|LEFT, so lineX and textY give each line's top-left corner.
                GameCanvas2.graphics.drawString(this.lines[line], GameCanvas2.originX + this.lineX[line], this.textY + line * GameCanvas2.fontHeight, 20);
            }
            if (this.showIcon) {
                // Anchor 40 is BOTTOM|RIGHT, putting the icon's corner at panelW - 5, panelH - 5.
                GameCanvas2.graphics.drawImage(this.icon, GameCanvas2.panelW - 5, GameCanvas2.panelH - 5, 40);
            }
            GameCanvas2.repaintRegion(GameCanvas2.originX, GameCanvas2.originY, GameCanvas2.panelW, GameCanvas2.panelH);
        }
        return true;
    }
}
