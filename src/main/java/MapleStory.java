import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MapleStory extends MIDlet {
    public static String version;
    private static GameCanvas2 canvas;

    public void startApp() {
        // Called again on resume after pauseApp: the same game is shown, and its showNotify
        // lets it go on.
        if (MapleStory.canvas != null) {
            Display.getDisplay(this).setCurrent(MapleStory.canvas);
            return;
        }

        MapleStory.version = "v1.0." + 9;
        Display display = Display.getDisplay(this);
        MapleStory.canvas = new GameCanvas2(this);
        display.setCurrent(MapleStory.canvas);
        // setCurrent only queues the switch; init's serviceRepaints needs the canvas shown.
        while (!MapleStory.canvas.isShown()) {
            CommonUtil.sleep(10L);
        }
        MapleStory.canvas.getHeight();
        MapleStory.canvas.init();
        // The game loop runs on its own thread, so startApp returns while play continues.
        new Thread(MapleStory.canvas).start();
    }

    public void pauseApp() {
        GameCanvas2.busy = true;
        // Keys are cleared here so a key held before the pause does not still count as pressed
        // after it.
        KeyState.clearKeys();
        GameCanvas2.exitRequested = false;
    }

    public void destroyApp(boolean unconditional) {}
}
