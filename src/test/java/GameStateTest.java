/*
 * Unit tests of the GameState save block that run in the test JVM without the emulator. setUp
 * allocates the arrays that readState and writeState fill, then loads GameData so a level can be
 * derived from expTable. The tests parse the shipped save0.dat, round-trip a written block, and
 * load exp at the table's last entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The saved GameState block, read and written as the save paths do, with the shipped game data.
 */
public class GameStateTest {

    @Before
    public void setUp() {
        // the arrays GameCanvas2.run allocates before any load
        GameState.equipped = new int[4];
        GameState.equipCounts = new int[4];
        GameState.equipIds = new int[4][30];
        GameState.equipQuantities = new int[4][30];
        GameState.bagIds = new int[30];
        GameState.bagQuantities = new int[30];
        GameState.bagHotkeys = new int[30];
        GameState.skillLevels = new int[8];
        GameState.skillHotkeys = new int[8];
        GameData.load();
    }

    @Test
    public void shippedStartSaveLoadsAtLevelOne() {
        // save0.dat holds five ints, a map id, an int and a map id before the state block.
        ByteReader r = new ByteReader(GameStateTest.class.getResourceAsStream("/save0.dat"));
        for (int i = 0; i < 5; i++) {
            r.readInt();
        }
        assertEquals("t01", r.readString());
        assertEquals(0, r.readInt());
        assertEquals("t01", r.readString());
        GameState.readState(r);
        // Asking for 501 bytes and getting 500 shows that readState stopped exactly where the
        // trailing 500 bytes begin.
        assertEquals(500, r.readBytes(new byte[501], 0, 501));
        assertEquals(1, GameState.level);
        // Level 1 means exp lies in the range from expTable[1] up to, but not including,
        // expTable[2].
        assertTrue(GameState.exp >= GameData.expTable[1] && GameState.exp < GameData.expTable[2]);
        assertEquals(GameState.maxHp, GameState.hp);
    }

    @Test
    public void writtenStateReadsBackTheSame() {
        // level is never set in this test; it comes back as 3 because exp lies 5 past expTable[3].
        GameState.exp = GameData.expTable[3] + 5;
        GameState.job = 2;
        GameState.maxHpBase = 70;
        GameState.hp = 33;
        GameState.maxMpBase = 40;
        GameState.mp = 21;
        GameState.baseStrength = 14;
        GameState.baseDexterity = 11;
        GameState.baseIntelligence = 9;
        GameState.hpPoints = 3;
        GameState.mpPoints = 4;
        GameState.gold = 1234;
        GameState.statPoints = 6;
        GameState.skillPoints = 8;
        GameState.skillLevels[7] = 5;
        GameState.skillHotkeys[7] = 9;
        GameState.equipped[0] = 1;
        GameState.equipped[1] = -1;
        // These entries make the written block carry nonempty equipment and bag lists.
        GameState.addItemEntry(2, 1);
        GameState.addBagItem(1);
        GameState.bagHotkeys[0] = 3;
        ByteWriter w = new ByteWriter();
        GameState.writeState(w);
        byte[] saved = w.toByteArray();

        // an all-zero block first, so a field that is not read back shows as 0
        GameState.readState(new ByteReader(new byte[saved.length]));
        // The second read overwrites the zeros; writing again must then give the same bytes.
        GameState.readState(new ByteReader(saved));
        ByteWriter again = new ByteWriter();
        GameState.writeState(again);
        assertArrayEquals(saved, again.toByteArray());
        assertEquals(3, GameState.level);
    }

    @Test
    public void strengthPastTheTableLoadsAtTheTopLevel() {
        // Exp at the table's last entry loads at maxLevel, and readState reports success.
        GameState.exp = GameData.expTable[GameData.expTable.length - 1];
        ByteWriter w = new ByteWriter();
        GameState.writeState(w);
        assertTrue(GameState.readState(new ByteReader(w.toByteArray())));
        assertEquals(GameData.maxLevel, GameState.level);
    }
}
