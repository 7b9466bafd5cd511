import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The message and numbered-choice dialog, one for the whole game. show() opens it with a text
 * that is wrapped into at most 8 lines and centred in the area set by GameCanvas2 (the view).
 * With choices 0 it is a message that the confirm key (5) or the left soft key closes with
 * result 0; with choices n from 1 to 9 the number keys 1 to n close it with that number as
 * result, and the right soft key closes it with result 0. The callers poll it each frame with
 * pollChoice() and paint it with paint().
 */
final class DialogBox {
    public static boolean visible;
    public static int result;
    public static int areaX;
    public static int areaY;
    public static int areaWidth;
    public static int areaHeight;
    public static int[] lineStarts;
    public static int[] lineEnds;

    /** 1 when opened from the title screen, 0 in the game; kept as the callers pass it. */
    public static int mode;

    private static char[] text;
    private static int choices;
    private static int lineCount;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private static boolean dirty;
    private static boolean frameDirty;

    private static final int PAD = 6;
    private static final int FILL_COLOR = 16772051;

    public DialogBox() {
    }

    /**
     * Opens the dialog. A '\n' in the text starts a new line; lines are also broken where the
     * text would get wider than the area allows, and text past the eighth line is not shown.
     */
    public static void show(String message, int choiceCount, int showMode) {
        if (lineStarts == null) {
            lineStarts = new int[8];
            lineEnds = new int[8];
        }
        text = message.toCharArray();
        choices = choiceCount;
        mode = showMode;
        result = 0;
        layout();
        visible = true;
        invalidate(true);
    }

    /**
     * Opens the dialog like show() and paints it at once, for a notice shown right before a long
     * operation (saving, reloading the hero's graphics).
     */
    public static void showMessage(String message, int choiceCount) {
        show(message, choiceCount, 0);
        paint();
        GameCanvas2.repaintRegion(boxX, boxY, boxW, boxH);
    }

    /**
     * Reads the latched keys. Returns true while the dialog stays open. Every key is consumed
     * while it is open, so nothing under the dialog reacts to it.
     */
    public static boolean pollChoice() {
        if (!visible) {
            return false;
        }
        int chosen = -1;
        if (choices <= 0) {
            if (KeyState.m_bFire || KeyState.m_bSoftkeyLeft || KeyState.m_bKeyCommand) {
                chosen = 0;
            }
        } else {
            // The keypad digits 2, 4, 6 and 8 share their flags with the arrows.
            boolean[] digits = {
                KeyState.m_bKey1, KeyState.m_bMoveUp, KeyState.m_bKey3,
                KeyState.m_bMoveLeft, KeyState.m_bFire, KeyState.m_bMoveRight,
                KeyState.m_bKey7, KeyState.m_bMoveDown, KeyState.m_bKey9
            };
            for (int k = 0; k < choices && k < digits.length; k++) {
                if (digits[k]) {
                    chosen = k + 1;
                    break;
                }
            }
            if (chosen < 0 && KeyState.m_bSoftkeyRight) {
                chosen = 0;
            }
        }
        KeyState.clearKeys();
        if (chosen >= 0) {
            result = chosen;
            visible = false;
        }
        return visible;
    }

    /** Asks for a repaint on the next paint(); full also redraws the frame. */
    public static void invalidate(boolean full) {
        dirty = true;
        if (full) {
            frameDirty = true;
        }
    }

    /** Draws the dialog when it is open and something changed since the last paint. */
    public static void paint() {
        if (!visible || !dirty) {
            return;
        }
        Graphics g = GameCanvas2.graphics;
        Font font = GameCanvas2.font;
        if (frameDirty) {
            drawFrame(boxX, boxY, boxW, boxH, true);
            frameDirty = false;
        }
        g.setColor(FILL_COLOR);
        CommonUtil.fillRect(g, boxX + 2, boxY + 2, boxW - 5, boxH - 5);
        g.setColor(0);
        int lineH = font.getHeight();
        for (int k = 0; k < lineCount; k++) {
            g.drawChars(text, lineStarts[k], lineEnds[k] - lineStarts[k], boxX + PAD, boxY + PAD + k * lineH, 20);
        }
        GameCanvas2.expandDirty(boxX, boxY, boxW, boxH);
        dirty = false;
    }

    /**
     * Draws a box outline: a black outer line and a white inner line. With shadow, a one pixel
     * dark line is added along the right and bottom edges inside w by h.
     */
    public static void drawFrame(int x, int y, int w, int h, boolean shadow) {
        Graphics g = GameCanvas2.graphics;
        int inner = shadow ? 1 : 0;
        g.setColor(0);
        CommonUtil.drawRect(g, x, y, w - inner, h - inner);
        g.setColor(16777215);
        CommonUtil.drawRect(g, x + 1, y + 1, w - 2 - inner, h - 2 - inner);
        if (shadow) {
            g.setColor(8421504);
            CommonUtil.drawHLine(g, x + 1, y + h - 1, w - 1);
            CommonUtil.drawVLine(g, x + w - 1, y + 1, h - 1);
        }
    }

    /** Splits the text into lines and centres the box in the area. */
    private static void layout() {
        Font font = GameCanvas2.font;
        int maxWidth = areaWidth - 8 - 2 * PAD;
        int widest = 0;
        int pos = 0;
        lineCount = 0;
        while (pos < text.length && lineCount < lineStarts.length) {
            int start = pos;
            int end = pos;
            // Take characters until a newline or until the next one would not fit; a line
            // always takes at least one character.
            while (end < text.length && text[end] != '\n'
                    && (end == start || font.charsWidth(text, start, end - start + 1) <= maxWidth)) {
                end++;
            }
            lineStarts[lineCount] = start;
            lineEnds[lineCount] = end;
            widest = Math.max(widest, font.charsWidth(text, start, end - start));
            lineCount++;
            pos = end < text.length && text[end] == '\n' ? end + 1 : end;
        }
        boxW = widest + 2 * PAD + 1;
        boxH = lineCount * font.getHeight() + 2 * PAD + 1;
        boxX = areaX + (areaWidth - boxW >> 1);
        boxY = areaY + (areaHeight - boxH >> 1);
    }
}
