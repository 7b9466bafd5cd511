/*
 * Turns packaged image resources into LCDUI Image objects through one shared byte buffer.
 * allocBuffer must run first; each loader then fills the buffer and decodes it, so every load
 * overwrites the bytes of the one before. assemblePng builds an image from a fixed header, a block
 * read from the stream, a caller-supplied byte array, a second block and a fixed trailer, and
 * records where the pieces lie. flipImage reuses those recorded positions to mirror the same
 * buffered image row by row and decode it again.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

final class ImageLoader {

    /**
     * Shared by every loader, so only the most recent image's bytes remain valid.
     */
    private static byte[] imageBuffer;

    /**
     * Length of the last image built by assemblePng, which flipImage reuses.
     */
    private static int imageLength;

    /**
     * Position just past the caller-supplied array in the last assembled image.
     */
    private static int dataOffset;

    /**
     * Sizes the buffer from the screen: width*height + 24, plus width bytes for every started
     * group of 8 rows. For example, 176x208 gives 36632 + 26*176 = 41208.
     */
    public static boolean allocBuffer() {
        int i = GameCanvas2.screenWidth * GameCanvas2.screenHeight + 24;
        int k = (GameCanvas2.screenHeight + 7 >> 3) * GameCanvas2.screenWidth;
        imageBuffer = new byte[i + k];
        return true;
    }

    public static Image loadPngAsset(String s) {
        ResourceReader resourceStream = new ResourceReader(s + ".PNG");
        // A resource larger than the buffer does not fit.
        int sz = resourceStream.getLength();
        resourceStream.readInto(imageBuffer, 0, sz);
        resourceStream.close();
        System.gc();
        return Image.createImage(imageBuffer, 0, sz);
    }

    public static Image loadResourceImage(String name) {
        // The length comes from available(). If a step throws, the exception is swallowed and the
        // image is decoded from the length reached so far, which is 0 if available() failed.
        InputStream in = Runtime.getRuntime().getClass().getResourceAsStream("/" + name + ".PNG");
        int len = 0;
        try {
            len = in.available();
            in.read(imageBuffer, 0, len);
            in.close();
        } catch (Exception ex) {
        }
        return Image.createImage(imageBuffer, 0, len);
    }

    public static Image assemblePng(ResourceReader r, byte[] data) {
        byte[] buf = imageBuffer;
        int pos = 0;
        buf[pos++] = CommonUtil.toSignedByte(137);
        buf[pos++] = CommonUtil.toSignedByte(80);
        buf[pos++] = CommonUtil.toSignedByte(78);
        buf[pos++] = CommonUtil.toSignedByte(71);
        buf[pos++] = CommonUtil.toSignedByte(13);
        buf[pos++] = CommonUtil.toSignedByte(10);
        buf[pos++] = CommonUtil.toSignedByte(26);
        buf[pos++] = CommonUtil.toSignedByte(10);
        int len = r.readInt();
        r.readInto(buf, pos, len);
        pos += len;
        System.arraycopy(data, 0, buf, pos, data.length);
        pos += data.length;
        dataOffset = pos;
        len = r.readInt();
        r.readInto(buf, pos, len);
        pos += len;
        buf[pos++] = CommonUtil.toSignedByte(0);
        buf[pos++] = CommonUtil.toSignedByte(0);
        buf[pos++] = CommonUtil.toSignedByte(0);
        buf[pos++] = CommonUtil.toSignedByte(0);
        buf[pos++] = CommonUtil.toSignedByte(73);
        buf[pos++] = CommonUtil.toSignedByte(69);
        buf[pos++] = CommonUtil.toSignedByte(78);
        buf[pos++] = CommonUtil.toSignedByte(68);
        buf[pos++] = CommonUtil.toSignedByte(174);
        buf[pos++] = CommonUtil.toSignedByte(66);
        buf[pos++] = CommonUtil.toSignedByte(96);
        buf[pos++] = CommonUtil.toSignedByte(130);
        imageLength = pos;
        return Image.createImage(buf, 0, pos);
    }

    /**
     * Must follow assemblePng on the same buffer. Each of the h rows lies w + 1 bytes after the
     * previous one, and its first byte is skipped before w bytes are reversed in place. The 8
     * bytes at imageLength - 20 are then replaced from the stream before decoding.
     */
    public static Image flipImage(ResourceReader r, int w, int h) {
        byte[] buf = imageBuffer;
        int base = dataOffset + 15;
        int half = w >> 1;
        for (int y = 0; y < h; y++) {
            int left = base + (w + 1) * y + 1;
            int right = left + w - 1;
            for (int x = 0; x < half; x++) {
                byte temp = buf[left];
                buf[left++] = buf[right];
                buf[right--] = temp;
            }
        }
        r.readInto(buf, imageLength - 20, 8);
        return Image.createImage(buf, 0, imageLength);
    }
}
