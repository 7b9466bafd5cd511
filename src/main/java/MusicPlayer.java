import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Loads and plays sounds and music through javax.microedition.media. The clips are WAV files in
 * the jar root ("/" + name + ".wav"). One clip sounds at a time: a new one stops the one before.
 * Channel 0 is music (the logo and the map's background music): it loops until stopped and
 * follows the background music option (setMusicOn, isMusicOn). Named clips and the other channels are
 * sounds: they follow the sound option (setEnabled, isEnabled).
 */
final class MusicPlayer {
    private static Player player;
    private static boolean musicOn;
    private static boolean soundOn;

    public MusicPlayer() {
    }

    /** Plays the named sound or music resource, loops times over. */
    public final void playSound(String name, int loops) {
        if (soundOn) {
            start(readSound(name), loops);
        }
    }

    /** Reads the named sound resource; null when there is none. */
    public static byte[] readSound(String name) {
        ResourceReader reader = new ResourceReader(name + ".wav");
        int size = reader.getLength();
        if (size <= 0) {
            return null;
        }
        byte[] data = new byte[size];
        reader.readInto(data, 0, size);
        reader.close();
        return data;
    }

    public static void play(byte[] data, int channel) {
        if (channel == 0 ? musicOn : soundOn) {
            start(data, channel == 0 ? -1 : 1);
        }
    }

    private static void start(byte[] data, int loops) {
        stop();
        if (data == null) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            System.out.println("sound: " + e);
        }
    }

    public static void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /** Turns the background music on, playing data when there is any, or off. */
    public static void setMusicOn(boolean on, byte[] data) {
        musicOn = on;
        if (on) {
            play(data, 0);
        } else {
            stop();
        }
    }

    public static void setEnabled(boolean on) {
        soundOn = on;
        if (!on) {
            stop();
        }
    }

    public static boolean isMusicOn() {
        return musicOn;
    }

    public static boolean isEnabled() {
        return soundOn;
    }
}
