import javax.microedition.lcdui.Image;

/**
 * Splash sequence on its own thread: three logo screens, each held for 2 seconds, after which the
 * progress bar is set animating.
 */
final class LogoThread extends Thread {
    public LogoThread() {}

    public final void run() {
        Image logo = null;
        if (!GameCanvas.musicEnabled) {
            byte[] data;
            MusicPlayer.playMusicAt(data = MusicPlayer.readMmfData("logo"), 0);
        }

        logo = MapManager.getLogoImage();
        // The whole screen is cleared once; later screens redraw only the panel.
        GameCanvas.graphics.setClip(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        GameCanvas.graphics.setColor(16777215);
        CommonUtil.drawBorderStyled(GameCanvas.graphics, 0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        GameCanvas.flush(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        GameCanvas.buffer.clear(GameCanvas.panelX, GameCanvas.panelY, GameCanvas.panelWidth, GameCanvas.panelHeight);
        GameCanvas.graphics.setColor(16777215);
        CommonUtil.drawBorderStyled(GameCanvas.graphics, GameCanvas.panelX, GameCanvas.panelY, GameCanvas.panelWidth, GameCanvas.panelHeight);
        // Each image is centred in the panel. A panel 176 wide puts the 55-wide first logo at
        // panelX + 60.
        GameCanvas.buffer.drawImage(GameCanvas.panelX + (GameCanvas.panelWidth - 55 >> 1), GameCanvas.panelY + (GameCanvas.panelHeight - 40 >> 1), logo, 0, 0, 55, 40);
        GameCanvas.flush(GameCanvas.panelX, GameCanvas.panelY, GameCanvas.panelWidth, GameCanvas.panelHeight);
        CommonUtil.sleep(2000L);
        GameCanvas.graphics.setColor(16777215);
        CommonUtil.drawBorderStyled(GameCanvas.graphics, GameCanvas.panelX, GameCanvas.panelY, GameCanvas.panelWidth, GameCanvas.panelHeight);
        GameCanvas.buffer.drawImage(GameCanvas.panelX + (GameCanvas.panelWidth - 56 >> 1), GameCanvas.panelY + (GameCanvas.panelHeight - 50 >> 1), logo, 56, 0, 58, 50);
        GameCanvas.flush(GameCanvas.panelX, GameCanvas.panelY, GameCanvas.panelWidth, GameCanvas.panelHeight);
        CommonUtil.sleep(2000L);
        GameCanvas.graphics.setColor(16777215);
        CommonUtil.drawBorderStyled(GameCanvas.graphics, GameCanvas.panelX, GameCanvas.panelY, GameCanvas.panelWidth, GameCanvas.panelHeight);
        GameCanvas.buffer.drawImage(GameCanvas.panelX + (GameCanvas.panelWidth - 108 >> 1), GameCanvas.panelY + (GameCanvas.panelHeight - 48 >> 1) - 8, logo, 125, 0, 108, 46);
        CommonUtil.drawBorderStyled(GameCanvas.graphics, GameCanvas.panelX + (GameCanvas.panelWidth - 108 >> 1), GameCanvas.panelY + (GameCanvas.panelHeight - 48 >> 1) - 8, 67, 21);
        GameCanvas.buffer.drawImage(GameCanvas.panelX + 2, GameCanvas.panelY + 2, logo, 220, 0, 20, 20);
        GameCanvas.graphics.setColor(0);
        // Anchor 40 is Graphics.BOTTOM | Graphics.RIGHT, so the version text ends 3 px inside the
        // panel's bottom-right corner.
        GameCanvas.graphics.drawString(MapleStory.version, GameCanvas.panelX + GameCanvas.panelWidth - 3, GameCanvas.panelY + GameCanvas.panelHeight - 3, 40);
        GameCanvas.flush(GameCanvas.panelX, GameCanvas.panelY, GameCanvas.panelWidth, GameCanvas.panelHeight);
        CommonUtil.sleep(2000L);
        System.gc();
        int i = 1;
        ProgressBar.animating = true;
    }
}
