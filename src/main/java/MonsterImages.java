/*
 * Loads a monster's sprite frames on first request from the gsm file its spriteRef names. It fills
 * per-id rows of static arrays with frame images, their mirrors, and each frame's size and offset
 * bytes. getImage reads those rows, and unloadAll nulls the image and sound rows for the first
 * monsterCount ids so a later loadMonster reads the file again. The outer arrays and monsterCount
 * are never assigned in this class and must exist before any call.
 */
import javax.microedition.lcdui.Image;

final class MonsterImages {
    static Image[][] frames;
    static Image[][] mirroredFrames;
    public static byte[] monsterWidths;
    public static byte[] monsterHeights;
    public static byte[][] frameWidths;
    public static byte[][] frameHeights;
    public static byte[][] offsetLeftX;
    public static byte[][] offsetRightX;
    public static byte[][] offsetY;
    static byte[][] sounds;
    static int monsterCount;

    public MonsterImages() {
    }

    public static void unloadAll() {
        for (int idx = 0; idx < monsterCount; ++idx) {
            frames[idx] = null;
            mirroredFrames[idx] = null;
            sounds[idx] = null;
        }
        System.gc();
    }

    /**
     * Does nothing if the id's frames row is already set, and returns true on every path.
     */
    public static boolean loadMonster(int monsterId) {
        if (MonsterImages.frames[monsterId] == null) {
            final MonsterEntry entry = GameData.units[monsterId];
            // high 16 bits select the sprite file, low 16 bits the image inside it
            final int spriteNo = entry.spriteRef >> 16;
            final int frameNo = entry.spriteRef & 0xFFFF;
            System.out.println("loadImage mon" + spriteNo);
            // A spriteRef of 0x00030002 opens mon3.gsm and keeps image 2 from it.
            ResourceReader reader = new ResourceReader("mon" + spriteNo + ".gsm");
            MonsterImages.monsterWidths[monsterId] = reader.readByte();
            MonsterImages.monsterHeights[monsterId] = reader.readByte();
            System.out.println("m_MonsterWidth[nMonsterID]:" + MonsterImages.monsterWidths[monsterId] );
            System.out.println("m_MonsterHeight[nMonsterID]:" + MonsterImages.monsterHeights[monsterId]);
            int imageCount = reader.readInt();
            System.out.println("nImageCount:" + imageCount);
            byte[] data = null;
            // Each stored image is a length followed by its bytes; only the one at frameNo is kept
            // and the rest are skipped, so if frameNo is not below imageCount, data stays null.
            for (int j = 0; j < imageCount; ++j) {
                final int len = reader.readInt();
                if (j == frameNo) {
                    data = new byte[len];
                    reader.readInto(data, 0, len);
                }
                else {
                    reader.skip(len);
                }
            }
            final int frameCount = reader.readInt();
            // All seven per-frame rows share frameCount as their length.
            MonsterImages.frames[monsterId] = new Image[frameCount];
            MonsterImages.mirroredFrames[monsterId] = new Image[frameCount];
            MonsterImages.frameWidths[monsterId] = new byte[frameCount];
            MonsterImages.frameHeights[monsterId] = new byte[frameCount];
            MonsterImages.offsetLeftX[monsterId] = new byte[frameCount];
            MonsterImages.offsetRightX[monsterId] = new byte[frameCount];
            MonsterImages.offsetY[monsterId] = new byte[frameCount];
            System.out.println("nFrameCount:" + frameCount);
            // Reads must follow the file layout for each frame: five bytes, then the image, then
            // its mirror. The bytes are the frame's width and height (which flipImage mirrors),
            // its x offsets facing left and right and its y offset from the bottom of the box.
            for (int j = 0; j < frameCount; ++j) {
                MonsterImages.frameWidths[monsterId][j] = reader.readByte();
                MonsterImages.frameHeights[monsterId][j] = reader.readByte();
                MonsterImages.offsetLeftX[monsterId][j] = reader.readByte();
                MonsterImages.offsetRightX[monsterId][j] = reader.readByte();
                MonsterImages.offsetY[monsterId][j] = reader.readByte();
                MonsterImages.frames[monsterId][j] = ImageLoader.assemblePng(reader, data);
                MonsterImages.mirroredFrames[monsterId][j] = ImageLoader.flipImage(reader, MonsterImages.frameWidths[monsterId][j], MonsterImages.frameHeights[monsterId][j]);
            }
            reader.close();
        }
        return true;
    }

    /**
     * Facing left returns the frames as read; any other facing returns their mirrors. loadMonster
     * must have run for the id, because unloaded rows are null.
     */
    public static Image getImage(final int monsterId, final int frame, final boolean facingLeft) {
        if (facingLeft) {
            return MonsterImages.frames[monsterId][frame];
        }
        return MonsterImages.mirroredFrames[monsterId][frame];
    }
}
