import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.sound.sampled.Clip;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Plays the shipped clips through MusicPlayer and the host's MMAPI player in the running MIDlet
 * (on the stand-in audio device), and turns the sound option off as the settings screen does.
 */
public class SoundIT {

    @BeforeClass
    public static void start() throws Exception {
        HeadlessGame.start();
        assertTrue("title loop", HeadlessGame.waitFor("GameCanvas2", "loopRunning", true));
    }

    @Test
    public void musicLoopsUntilStopped() throws Exception {
        byte[] logo = (byte[]) call("MusicPlayer", "readSound", "logo");
        call("MusicPlayer", "play", logo, 0);
        Clip line = line();
        Thread.sleep(2500); // the clip is 1 s long; a count of 1 would end within 2 s on this host
        assertTrue("channel 0 loops", line.isRunning());
        call("MusicPlayer", "stop");
        assertFalse(line.isRunning());
        assertNull(HeadlessGame.get("MusicPlayer", "player"));
    }

    @Test
    public void soundOffStopsAndStartsNothing() throws Exception {
        Object sounds = HeadlessGame.get("GameCanvas2", "musicPlayer");
        HeadlessGame.call(sounds, "MusicPlayer", "playSound", "gameover", 2);
        Clip line = line();
        assertTrue(line.isRunning());
        call("SettingsScreen", "adjustOption", 1, 0, false);
        assertEquals(false, call("MusicPlayer", "isEnabled"));
        assertFalse(line.isRunning());
        HeadlessGame.call(sounds, "MusicPlayer", "playSound", "jump", 1);
        assertNull(HeadlessGame.get("MusicPlayer", "player"));
    }

    private static Clip line() throws Exception {
        Object player = HeadlessGame.get("MusicPlayer", "player");
        Field clip = player.getClass().getDeclaredField("clip");
        clip.setAccessible(true);
        return (Clip) clip.get(player);
    }

    private static Object call(String type, String name, Object... args) throws Exception {
        return HeadlessGame.call(null, type, name, args);
    }
}
