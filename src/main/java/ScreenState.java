final class ScreenState {

    public static boolean twoLineStatus;

    public static boolean statusDirty;

    static boolean statusShown;

    static String message;

    static int messageTimer;

    public ScreenState() {
    }

    /**
     * Only showing requests a redraw; hiding leaves statusDirty unchanged.
     */
    public static void setStatusShown(boolean shown) {
        statusShown = shown;
        if (shown) {
            statusDirty = true;
        }
    }

    /**
     * The clip is set first so the fill and repaint cover exactly the same region.
     */
    public static void clearStatusLine() {
        GameCanvas2.graphics.setClip(GameCanvas2.hudX, GameCanvas2.hudY, GameCanvas2.panelWidth, GameCanvas2.statusHeight);
        GameCanvas2.graphics.setColor(0);
        CommonUtil.fillRect(GameCanvas2.graphics, GameCanvas2.hudX, GameCanvas2.hudY, GameCanvas2.panelWidth, GameCanvas2.statusHeight);
        GameCanvas2.repaintRegion(GameCanvas2.hudX, GameCanvas2.hudY, GameCanvas2.panelWidth, GameCanvas2.statusHeight);
    }

    public static void showMessage(String s, int duration) {
        message = s;
        messageTimer = duration;
        if (GameCanvas2.frameStep == 1) {
            // Speed mode 1 doubles the display time.
            messageTimer <<= 1;
        }
        statusDirty = true;
    }
}
