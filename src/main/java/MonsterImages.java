import javax.microedition.lcdui.Image;

/**
 * Cache of monster sprites indexed by monster id. A null frames slot means that monster is not
 * loaded.
 */
final class MonsterImages {
    static Image[][] frames;
    static Image[][] mirroredFrames;
    public static byte[] monsterWidths;
    public static byte[] monsterHeights;
    public static byte[][] frameOffsetX;
    public static byte[][] frameOffsetY;
    public static byte[][] frameDurations;
    public static byte[][] frameHits;
    public static byte[][] frameFlags;
    static byte[][] extraData;
    static int monsterCount;

    public MonsterImages() {
    }

    /**
     * Only frames, mirrored frames and extra data are dropped. Sizes and per-frame bytes stay, and
     * loadMonster overwrites them on its next load.
     */
    public static void unloadAll() {
        for (int idx = 0; idx < monsterCount; ++idx) {
            frames[idx] = null;
            mirroredFrames[idx] = null;
            extraData[idx] = null;
        }
        System.gc();
    }

    /**
     * Loads from file only while the frames slot is null; later calls do nothing. Always returns
     * true.
     */
    public static boolean loadMonster(int monsterId) {
        if (MonsterImages.frames[monsterId] == null) {
            final MonsterEntry entry = GameData.units[monsterId];
            // high 16 bits select the sprite file, low 16 bits the image inside it
            final int spriteNo = entry.spriteRef >> 16;
            // For example, 0x00030002 opens mon3.gsm and keeps image 2.
            final int frameNo = entry.spriteRef & 0xFFFF;
            System.out.println("loadImage mon" + spriteNo);
            ResourceReader reader = new ResourceReader("mon" + spriteNo + ".gsm");
            MonsterImages.monsterWidths[monsterId] = reader.readByte();
            MonsterImages.monsterHeights[monsterId] = reader.readByte();
            System.out.println("m_MonsterWidth[nMonsterID]:" + MonsterImages.monsterWidths[monsterId] );
            System.out.println("m_MonsterHeight[nMonsterID]:" + MonsterImages.monsterHeights[monsterId]);
            int imageCount = reader.readInt();
            System.out.println("nImageCount:" + imageCount);
            byte[] data = null;
            // Every length must be read, and unwanted images skipped, to reach the frame table. If
            // frameNo is not below imageCount, data stays null.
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
            MonsterImages.frames[monsterId] = new Image[frameCount];
            MonsterImages.mirroredFrames[monsterId] = new Image[frameCount];
            MonsterImages.frameOffsetX[monsterId] = new byte[frameCount];
            MonsterImages.frameOffsetY[monsterId] = new byte[frameCount];
            MonsterImages.frameDurations[monsterId] = new byte[frameCount];
            MonsterImages.frameHits[monsterId] = new byte[frameCount];
            MonsterImages.frameFlags[monsterId] = new byte[frameCount];
            System.out.println("nFrameCount:" + frameCount);
            // Reads must follow the file layout for each frame: five bytes, then the image, then
            // its mirror. The bytes are the frame's width and height (which flipImage mirrors),
            // its x offsets facing left and right and its y offset from the bottom of the box.
            for (int j = 0; j < frameCount; ++j) {
                MonsterImages.frameOffsetX[monsterId][j] = reader.readByte();
                MonsterImages.frameOffsetY[monsterId][j] = reader.readByte();
                MonsterImages.frameDurations[monsterId][j] = reader.readByte();
                MonsterImages.frameHits[monsterId][j] = reader.readByte();
                MonsterImages.frameFlags[monsterId][j] = reader.readByte();
                MonsterImages.frames[monsterId][j] = ImageLoader.assemblePng(reader, data);
                MonsterImages.mirroredFrames[monsterId][j] = ImageLoader.flipImage(reader, MonsterImages.frameOffsetX[monsterId][j], MonsterImages.frameOffsetY[monsterId][j]);
            }
            reader.close();
        }
        return true;
    }

    /**
     * A true flag returns the unmirrored frame and false the mirrored one.
     */
    public static Image getImage(final int n, final int n2, final boolean b) {
        if (b) {
            return MonsterImages.frames[n][n2];
        }
        return MonsterImages.mirroredFrames[n][n2];
    }
}
