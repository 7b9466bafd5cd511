/**
 * The hero's frames, the current weapon's effect frames and its sounds. Only the members the
 * callers use are declared; the methods are not written yet.
 */
final class SpriteBank {
    public static Frame[] sprites;
    public static Frame[] effects;
    public static byte[][] sounds;

    public SpriteBank() {
    }

    public static void clear() {
    }

    public static void playSound(int index, int channel) {
    }

    public static void drawEffect(int id, int x, int y, boolean facingLeft) {
    }

    public static void drawSprite(int x, int y, int frame, boolean facingLeft) {
    }
}
