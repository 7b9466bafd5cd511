final class ScreenState {

    public static boolean textEnabled;

    public static boolean redrawNeeded;

    static boolean pauseFlag;

    static String message;

    static int messageTimer;

    public ScreenState() {
    }

    /**
     * Only pausing requests a redraw; unpausing leaves redrawNeeded unchanged.
     */
    public static void setPaused(boolean paused) {
        pauseFlag = paused;
        if (paused) {
            redrawNeeded = true;
        }
    }

    /**
     * The clip is set first so the border and repaint cover exactly the same region.
     */
    public static void drawClipRect() {
        GameCanvas2.graphics.setClip(GameCanvas2.hudX, GameCanvas2.hudY, GameCanvas2.panelWidth, GameCanvas2.statusHeight);
        GameCanvas2.graphics.setColor(0);
        CommonUtil.drawBorderStyled(GameCanvas2.graphics, GameCanvas2.hudX, GameCanvas2.hudY, GameCanvas2.panelWidth, GameCanvas2.statusHeight);
        GameCanvas2.repaintRegion(GameCanvas2.hudX, GameCanvas2.hudY, GameCanvas2.panelWidth, GameCanvas2.statusHeight);
    }

    public static void showMessage(String s, int duration) {
        message = s;
        messageTimer = duration;
        if (GameCanvas2.frameStep == 1) {
            // Speed mode 1 doubles the display time.
            messageTimer <<= 1;
        }
        redrawNeeded = true;
    }
}
