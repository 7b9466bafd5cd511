/*
 * Shows the splash screens on a separate thread. It starts the logo sound only when
 * GameCanvas2.busy is false and first fills the whole screen. It then draws three regions of one
 * logo image, each centred in the panel at originX/originY, repainting and sleeping 2 seconds
 * after each. Memory is collected before the progress bar is switched on.
 */
import javax.microedition.lcdui.Image;

/**
 * Splash sequence on its own thread: three logo screens, each held for 2 seconds, after which the
 * progress bar is set visible.
 */
final class LogoThread extends Thread {
    public LogoThread() {}

    public final void run() {
        Image logo = null;
        if (!GameCanvas2.busy) {
            MusicPlayer.play(MusicPlayer.readSound("logo"), 0);
        }

        // All three logos and the small corner image are regions of this one image, at x 0, 56,
        // 125 and 220.
        logo = MapManager.getLogoImage();
        // The full-screen fill is repainted before drawing is clipped to the panel rectangle that
        // every later step uses.
        GameCanvas2.graphics.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        GameCanvas2.graphics.setColor(16777215);
        CommonUtil.fillRect(GameCanvas2.graphics, 0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        GameCanvas2.repaintRegion(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        GameCanvas2.clipCanvas.setClip(GameCanvas2.originX, GameCanvas2.originY, GameCanvas2.panelW, GameCanvas2.panelH);
        GameCanvas2.graphics.setColor(16777215);
        CommonUtil.fillRect(GameCanvas2.graphics, GameCanvas2.originX, GameCanvas2.originY, GameCanvas2.panelW, GameCanvas2.panelH);
        // Each logo is centred by halving the leftover space, because subtraction binds tighter
        // than >>. With panelW 176, the 55-wide first logo lands at originX + 60.
        GameCanvas2.clipCanvas.drawRegion(GameCanvas2.originX + (GameCanvas2.panelW - 55 >> 1), GameCanvas2.originY + (GameCanvas2.panelH - 40 >> 1), logo, 0, 0, 55, 40);
        GameCanvas2.repaintRegion(GameCanvas2.originX, GameCanvas2.originY, GameCanvas2.panelW, GameCanvas2.panelH);
        CommonUtil.sleep(2000L);
        GameCanvas2.graphics.setColor(16777215);
        CommonUtil.fillRect(GameCanvas2.graphics, GameCanvas2.originX, GameCanvas2.originY, GameCanvas2.panelW, GameCanvas2.panelH);
        GameCanvas2.clipCanvas.drawRegion(GameCanvas2.originX + (GameCanvas2.panelW - 56 >> 1), GameCanvas2.originY + (GameCanvas2.panelH - 50 >> 1), logo, 56, 0, 58, 50);
        GameCanvas2.repaintRegion(GameCanvas2.originX, GameCanvas2.originY, GameCanvas2.panelW, GameCanvas2.panelH);
        CommonUtil.sleep(2000L);
        GameCanvas2.graphics.setColor(16777215);
        CommonUtil.fillRect(GameCanvas2.graphics, GameCanvas2.originX, GameCanvas2.originY, GameCanvas2.panelW, GameCanvas2.panelH);
        // The third image sits 8 pixels above centre. The fill after it reuses the colour set just
        // before and covers the top-left 67 by 21 pixels of the region just drawn.
        GameCanvas2.clipCanvas.drawRegion(GameCanvas2.originX + (GameCanvas2.panelW - 108 >> 1), GameCanvas2.originY + (GameCanvas2.panelH - 48 >> 1) - 8, logo, 125, 0, 108, 46);
        CommonUtil.fillRect(GameCanvas2.graphics, GameCanvas2.originX + (GameCanvas2.panelW - 108 >> 1), GameCanvas2.originY + (GameCanvas2.panelH - 48 >> 1) - 8, 67, 21);
        GameCanvas2.clipCanvas.drawRegion(GameCanvas2.originX + 2, GameCanvas2.originY + 2, logo, 220, 0, 20, 20);
        GameCanvas2.graphics.setColor(0);
        // Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, so the version string ends 3 pixels
        // inside the panel's bottom-right corner.
        GameCanvas2.graphics.drawString(MapleStory.version, GameCanvas2.originX + GameCanvas2.panelW - 3, GameCanvas2.originY + GameCanvas2.panelH - 3, 40);
        GameCanvas2.repaintRegion(GameCanvas2.originX, GameCanvas2.originY, GameCanvas2.panelW, GameCanvas2.panelH);
        CommonUtil.sleep(2000L);
        System.gc();
        int i = 1;
        ProgressBar.visible = true;
    }
}
