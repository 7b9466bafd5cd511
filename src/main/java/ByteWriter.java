/*
 * Buffers single bytes and big-endian 32-bit ints in memory.
 */
import java.io.ByteArrayOutputStream;

final class ByteWriter extends ByteArrayOutputStream {
    public final void writeByte(int i) {
        write(CommonUtil.toUnsigned(i));
    }

    public final void writeInt(int i) {
        // write keeps only the low eight bits, so the top byte needs no mask.
        write(i >> 24);
        write(i >> 16 & 0xff);
        write(i >> 8 & 0xff);
        write(i & 0xff);
    }
}
