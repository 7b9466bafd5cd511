/*
 * Reads a classpath resource sequentially through one InputStream opened in the constructor:
 * single bytes, big-endian ints, length-prefixed strings and raw blocks. Failures come back as -1
 * or null instead of exceptions. close releases the stream.
 */
import java.io.InputStream;

//-----------------Resource------------------
final class ResourceReader
{
    private InputStream inputStream;
    private int m_iResLen;
    public ResourceReader(String res) {
        
        // A missing resource leaves m_iResLeft at 0, so read returns -1 at once.
        inputStream = getClass().getResourceAsStream("/"+ res);
        if (inputStream != null) {
            try {
                // Both the total length and the remaining count start from available().
                m_iResLen= m_iResLeft = inputStream.available();
                m_bResEnd = false;

            }
            catch (Exception e) {}
        } 


    }

    public final int read() {
        // Only read counts down m_iResLeft; readInto and skip do not change it.
        if (m_iResLeft <= 0) {
            return -1;
        }
        m_iResLeft--;
        try {
            return inputStream.read();
        }
        catch (Exception e) {
            return -1;
        }
    }

    public final byte readByte() {
        return CommonUtil.toSignedByte(read());
    }

    public final int readInt() {
        readInto(ResourceReader.sm_abyteBuff, 0, 4);
        // Big-endian: the bytes 0x00 0x00 0x01 0x02 give 258.
        return CommonUtil.toUnsigned(ResourceReader.sm_abyteBuff[0]) << 24 | CommonUtil.toUnsigned(ResourceReader.sm_abyteBuff[1]) << 16 | CommonUtil.toUnsigned(ResourceReader.sm_abyteBuff[2]) << 8 | CommonUtil.toUnsigned(ResourceReader.sm_abyteBuff[3]);
    }

    public final String readString() {
        // The length is a single byte, so strings hold at most 255 bytes. A length of 0, or end of
        // data (-1), returns null. The bytes are decoded with the platform default encoding.
        int len = read();
        if (len > 0) {
            byte[] abyteTmp = new byte[len];
            readInto(abyteTmp, 0, abyteTmp.length);
            return new String(abyteTmp);
        }
        return null;
    }

    public final int readInto(byte[] buf, int off, int len) {
        try {
            return inputStream.read(buf, off, len);
        }
        catch (Exception e) {
            return -1;
        }
    }

    public final long skip(long ln) {
        try {
            return inputStream.skip(ln);
        }
        catch (Exception e) {
            return -1L;
        }
    }

    public final int getLength() {
        return m_iResLen;
    }

    public final void close() {
        try {
            inputStream.close();
        }
        catch (Exception e) {}
        inputStream = null;
    }

    private boolean m_bResEnd;
    private int m_iResLeft;
    private static byte[] sm_abyteBuff = new byte[4];
}
