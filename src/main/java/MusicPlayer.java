/**
 * Loads and plays sounds and music (through javax.microedition.media) and keeps the music and
 * sound on/off settings. Only the members the callers use are declared; their behaviour is not
 * written yet.
 */
final class MusicPlayer {
    public MusicPlayer() {
    }

    /** Plays the named sound or music resource. */
    public final void playMusic(String name, int loops) {
    }

    /** Reads the named sound resource; null when there is none. */
    public static byte[] readMmfData(String name) {
        return null;
    }

    public static void play(byte[] data, int channel) {
    }

    public static void stop() {
    }

    public static void update(boolean on, byte[] data) {
    }

    public static void setEnabled(boolean on) {
    }

    public static boolean isPlaying() {
        return false;
    }

    public static boolean isEnabled() {
        return false;
    }
}
