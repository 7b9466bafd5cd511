import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Starts the real MIDlet from the packaged jar, as a phone would, and drives its title screen with
 * number keys. The title loop drops a key that lands while it draws, as on a phone, so the test
 * reads the highlighted item off the screen and presses again until the menu has moved.
 */
public class StartIT {

    private static int pixel(int x, int y) throws Exception {
        int[] rgb = new int[1];
        ((Image) HeadlessGame.get("GameCanvas2", "offscreen")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    /** The item whose strip differs in colour from item 0's and 6's: showTitle draws the selected one from another image. */
    private static int selectedItem() throws Exception {
        int x = (Integer) HeadlessGame.get("GameCanvas2", "originX");
        int w = (Integer) HeadlessGame.get("GameCanvas2", "panelW");
        int bottom = (Integer) HeadlessGame.get("GameCanvas2", "originY") + (Integer) HeadlessGame.get("GameCanvas2", "panelH");
        int menuX = x + 8 + (w - 120 >> 3) + 10;
        int menuY = bottom - 16 - 105 + 2;
        int plain = pixel(menuX, menuY) == pixel(menuX, menuY + 15) ? pixel(menuX, menuY) : pixel(menuX, menuY + 6 * 15);
        for (int item = 0; item < 7; item++) {
            if (pixel(menuX, menuY + item * 15) != plain) {
                return item;
            }
        }
        return -1;
    }

    @BeforeClass
    public static void start() throws Exception {
        HeadlessGame.start();
        assertTrue("title loop", HeadlessGame.waitFor("GameCanvas2", "loopRunning", true));
    }

    @Test
    public void resumeShowsTheSameGame() throws Exception {
        Object canvas = HeadlessGame.get("GameCanvas2", "canvasInstance");
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(canvas, HeadlessGame.get("GameCanvas2", "canvasInstance"));
    }

    @Test
    public void loadingBarStopsAtItsLastStep() throws Exception {
        int last = ((int[]) HeadlessGame.get("ProgressBar", "steps")).length - 1;
        HeadlessGame.set("ProgressBar", "progress", last);
        HeadlessGame.set("ProgressBar", "drawIndex", last);
        HeadlessGame.call(null, "ProgressBar", "drawProgress");
        assertEquals(last, HeadlessGame.get("ProgressBar", "progress"));
    }

    @Test
    public void titleMenuOpensAndClosesTheNotice() throws Exception {
        Thread.sleep(500);
        assertEquals(0, selectedItem());
        for (int tries = 0; selectedItem() != 3 && tries < 20; tries++) {
            HeadlessGame.press('8');
        }
        assertEquals(3, selectedItem());
        for (int tries = 0; !(Boolean) HeadlessGame.get("DialogBox", "visible") && tries < 10; tries++) {
            HeadlessGame.press('5');
        }
        assertTrue("item 3 opens the dialog", (Boolean) HeadlessGame.get("DialogBox", "visible"));
        for (int tries = 0; (Boolean) HeadlessGame.get("DialogBox", "visible") && tries < 10; tries++) {
            HeadlessGame.press('5');
        }
        assertTrue("confirm closes it", !(Boolean) HeadlessGame.get("DialogBox", "visible"));
    }
}
