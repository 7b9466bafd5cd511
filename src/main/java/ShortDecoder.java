/**
 * Reads tagged operands from data starting at pos, which the caller sets first; each read moves
 * pos past what it consumed. Operands are big-endian 16-bit values and sign-extend, so bytes 0x01
 * 0x02 give 258. Each reader accepts its own set of tag bytes. For an unaccepted tag it returns 0
 * after consuming only the tag byte. In readValue, tag 0x18 indexes the table by the sum of two
 * operands, and 0x38 indexes it by the first operand plus the table value at the second.
 */
final class ShortDecoder {
    byte[] data;
    int pos;
    private int[] table;

    public ShortDecoder(int[] table) {
        this.table = table;
    }

    // The tag byte selects a literal value or a lookup into the table.
    public final short readValue() {
        short value = 0;
        byte tag = data[pos++];
        if (tag == 0x01) {
            value = readRawShort();
        } else if (tag == 0x08) {
            value = (short) table[readRawShort()];
        } else if (tag == 0x18) {
            value = (short) table[readRawShort() + readRawShort()];
        } else if (tag == 0x38) {
            value = (short) table[readRawShort() + table[readRawShort()]];
        } else if (tag == 0x02) {
            value = readRawShort();
        }
        return value;
    }

    public final short readStringId() {
        short value = 0;
        byte val = data[pos++];
        if (val == 0x02) {
            value = readRawShort();
        }
        return value;
    }

    /**
     * Unlike readValue, 0x08 and 0x18 return the raw values here, not table lookups.
     */
    public final short readSlot() {
        short value = 0;
        byte style = data[pos++];
        if (style == 0x08) {
            value = readRawShort();
        } else if (style == 0x18) {
            value = (short) (readRawShort() + readRawShort());
        } else if (style == 0x38) {
            value = (short) (readRawShort() + (short) table[readRawShort()]);
        }
        return value;
    }

    public final short readTarget() {
        short value = 0;
        byte flag = data[pos++];
        if (flag == 0x40) {
            value = readRawShort();
        }
        return value;
    }

    private short readRawShort() {
        short val = (short) (CommonUtil.toUnsigned(data[pos]) << 8 | CommonUtil.toUnsigned(data[pos + 1]));
        pos += 2;
        return val;
    }
}
