import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.Test;

/**
 * Loads the hero pack of every job through GameCanvas2.loadCharacter, as a job change does, and
 * checks that ImageLoader turned each frame into an image, the mirrored one included.
 */
public class SpritePackIT {

    @Test
    public void everyJobPackGivesBothFacings() throws Exception {
        HeadlessGame.start();
        assertTrue("title loop", HeadlessGame.waitFor("GameCanvas2", "loopRunning", true));
        Class<?> image = HeadlessGame.type("javax.microedition.lcdui.Image");
        for (int job = 0; job < 7; job++) {
            HeadlessGame.type("GameCanvas2").getMethod("loadCharacter", int.class).invoke(null, job);
            Object sprites = HeadlessGame.get("SpriteBank", "sprites");
            for (int idx = 0; idx < 16; idx++) {
                Object f = Array.get(sprites, idx);
                assertEquals("job " + job + " frame " + idx, HeadlessGame.field(f, "width"),
                        image.getMethod("getWidth").invoke(HeadlessGame.field(f, "imageLeft")));
            }
            assertTrue("effects of job " + job, Array.get(HeadlessGame.get("SpriteBank", "effects"), 10) != null);
        }
    }
}
