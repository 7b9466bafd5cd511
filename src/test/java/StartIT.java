import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet from the packaged jar under MicroEmulator's Headless host, as a phone would,
 * and drives its title screen with number keys.
 */
public class StartIT {

    private static Class<?> type(String name) throws Exception {
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(name);
    }

    private static boolean flag(String className, String field) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    private static boolean waitFor(String className, String field, boolean value) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (flag(className, field) != value && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return flag(className, field) == value;
    }

    private static void press(int keyCode) throws Exception {
        Object canvas = type("GameCanvas2").getField("canvasInstance").get(null);
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
        Thread.sleep(300);
    }

    @Test
    public void titleMenuOpensAndClosesTheNotice() throws Exception {
        Headless.main(new String[] {"--rms", "memory", System.getProperty("game.jar")});
        assertTrue("title loop", waitFor("GameCanvas2", "loopRunning", true));
        for (int i = 0; i < 3; i++) {
            press('8');
        }
        press('5');
        assertTrue("item 3 opens the dialog", waitFor("DialogBox", "visible", true));
        press('5');
        assertTrue("confirm closes it", waitFor("DialogBox", "visible", false));
    }
}
