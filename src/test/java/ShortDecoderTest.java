/*
 * Feeds a ShortDecoder a hand-written stream over an eight-entry table and reads each operand form
 * in turn.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The operand forms the script runner reads: values, slots to store into and jump targets. */
public class ShortDecoderTest {

    @Test
    public void eachTagReadsItsForm() {
        int[] table = new int[8];
        table[2] = 40;
        table[5] = 3;
        table[6] = 77;
        ShortDecoder d = new ShortDecoder(table);
        d.data = new byte[] {
            0x01, (byte) 0xFF, (byte) 0xFE,  // -2
            0x02, 0x01, 0x00,                // string 256
            0x08, 0x00, 0x02,                // slot 2
            0x18, 0x00, 0x01, 0x00, 0x05,    // slot 1 + 5
            0x38, 0x00, 0x03, 0x00, 0x05,    // slot 3 + slot 5's value
            0x08, 0x00, 0x02,
            0x18, 0x00, 0x01, 0x00, 0x05,
            0x38, 0x00, 0x03, 0x00, 0x05,
            0x40, 0x00, 0x2A,
            0x02, 0x00, 0x07,
        };
        assertEquals(-2, d.readValue());
        assertEquals(256, d.readValue());
        // Slot 2 reads 40; slot 1 + 5 is index 6, which holds 77; slot 3 plus table[5], which is
        // 3, is also index 6.
        assertEquals(40, d.readValue());
        assertEquals(77, d.readValue());
        assertEquals(77, d.readValue());
        // readSlot returns the index without reading the table: 2, then 1 + 5 = 6, then 3 + 3 = 6.
        assertEquals("a slot to store into is its index", 2, d.readSlot());
        assertEquals(6, d.readSlot());
        assertEquals(6, d.readSlot());
        assertEquals(42, d.readTarget());
        assertEquals(7, d.readStringId());
        // All 38 bytes are consumed, so each form read exactly its own length.
        assertEquals(d.data.length, d.pos);
    }
}
