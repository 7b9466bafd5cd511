/**
 * The hero's frames, the current weapon's effect frames and its sounds, as loadCharacter fills
 * them.
 */
final class SpriteBank {
    public static Frame[] sprites;
    public static Frame[] effects;
    public static byte[][] sounds;

    public SpriteBank() {
    }

    /**
     * Drops the images and sounds. The 16 hero frames stay, since loadCharacter fills them in
     * place; effects are created again for each load.
     */
    public static void clear() {
        for (int idx = 0; idx < 16; idx++) {
            sprites[idx].imageLeft = null;
            sprites[idx].imageRight = null;
            effects[idx] = null;
        }
        for (int idx = 0; idx < 8; idx++) {
            sounds[idx] = null;
        }
    }

    public static void playSound(int index, int channel) {
        MusicPlayer.play(sounds[index], channel);
    }

    /**
     * Queues the effect at map coordinates for drawScene, shifted by the offset for its facing.
     */
    public static void drawEffect(int id, int x, int y, boolean facingLeft) {
        Frame frame = effects[id];
        if (facingLeft) {
            GameCanvas2.addImage(frame.imageLeft, x + frame.offsetLeftX, y + frame.offsetY);
        } else {
            GameCanvas2.addImage(frame.imageRight, x + frame.offsetRightX, y + frame.offsetY);
        }
    }

    /**
     * Draws the hero at view coordinates, the same box updateWorld later erases.
     */
    public static void drawSprite(int x, int y, int frame, boolean facingLeft) {
        Frame f = sprites[frame];
        if (facingLeft) {
            GameCanvas2.drawImagePart(x + f.offsetLeftX, y + f.offsetY, f.imageLeft, 0, 0, f.width, f.height);
        } else {
            GameCanvas2.drawImagePart(x + f.offsetRightX, y + f.offsetY, f.imageRight, 0, 0, f.width, f.height);
        }
    }
}
