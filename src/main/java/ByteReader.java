import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads big-endian ints, single bytes, raw bytes and length-prefixed strings from data held in
 * memory. The data comes from a byte array, an InputStream or the rest of a ResourceReader; the
 * two stream sources are read to the end at once, so they may be closed right after. Strings are
 * one length byte followed by the bytes in the platform encoding, as CommonUtil.writeString writes
 * them and ResourceReader.readString reads them. Past the end, bytes read as -1.
 */
final class ByteReader {
    private byte[] data;
    private int pos;

    public ByteReader(byte[] bytes) {
        this.data = bytes != null ? bytes : new byte[0];
        this.pos = 0;
    }

    /** A null stream gives an empty reader. The stream is closed after reading. */
    public ByteReader(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] buf = new byte[512];
                int n;
                while ((n = in.read(buf, 0, buf.length)) > 0) {
                    out.write(buf, 0, n);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                in.close();
            } catch (Exception e) {}
        }
        this.data = out.toByteArray();
        this.pos = 0;
    }

    /** Takes everything the ResourceReader has left; the reader itself is not closed here. */
    public ByteReader(ResourceReader reader) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        int n;
        while ((n = reader.readInto(buf, 0, buf.length)) > 0) {
            out.write(buf, 0, n);
        }
        this.data = out.toByteArray();
        this.pos = 0;
    }

    private int read() {
        if (this.data == null || this.pos >= this.data.length) {
            return -1;
        }
        return this.data[this.pos++] & 0xff;
    }

    public final byte readByte() {
        return (byte) read();
    }

    /** Big-endian: 01 02 03 04 gives 0x01020304, the order ByteWriter.writeInt writes. */
    public final int readInt() {
        int b0 = read();
        int b1 = read();
        int b2 = read();
        int b3 = read();
        return b0 << 24 | (b1 & 0xff) << 16 | (b2 & 0xff) << 8 | b3 & 0xff;
    }

    /** A zero length, or no data left, gives null. */
    public final String readString() {
        int len = read();
        if (len > 0) {
            byte[] bytes = new byte[len];
            readBytes(bytes, 0, len);
            return new String(bytes);
        }
        return null;
    }

    /** Copies up to len bytes and returns how many were copied. */
    public final int readBytes(byte[] dest, int off, int len) {
        if (this.data == null) {
            return 0;
        }
        int n = Math.min(len, this.data.length - this.pos);
        if (n <= 0) {
            return 0;
        }
        System.arraycopy(this.data, this.pos, dest, off, n);
        this.pos += n;
        return n;
    }

    /** Drops the data; the reader reads nothing after this. */
    public final void release() {
        this.data = null;
        this.pos = 0;
    }
}
