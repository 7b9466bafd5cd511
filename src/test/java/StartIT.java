import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet from the packaged jar under MicroEmulator's Headless host, as a phone would.
 */
public class StartIT {

    @Test
    public void midletReachesTheTitleLoop() throws Exception {
        Headless.main(new String[] {"--rms", "memory", System.getProperty("game.jar")});
        Class<?> canvas = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas2");
        Field running = canvas.getDeclaredField("loopRunning");
        running.setAccessible(true);
        long end = System.currentTimeMillis() + 60000;
        while (!running.getBoolean(null) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(running.getBoolean(null));
    }
}
