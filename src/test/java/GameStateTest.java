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
        GameState.itemCounts = new int[4];
        GameState.itemIds = new int[4][30];
        GameState.itemQuantities = new int[4][30];
        GameState.bagIds = new int[30];
        GameState.bagQuantities = new int[30];
        GameState.bagFlags = new int[30];
        GameState.statValues = new int[8];
        GameState.slotTypes = new int[8];
        GameData.load();
    }

    @Test
    public void shippedStartSaveLoadsAtLevelOne() {
        ByteReader r = new ByteReader(GameStateTest.class.getResourceAsStream("/save0.dat"));
        for (int i = 0; i < 5; i++) {
            r.readInt();
        }
        assertEquals("t01", r.readString());
        assertEquals(0, r.readInt());
        assertEquals("t01", r.readString());
        GameState.readState(r);
        assertEquals(500, r.readBytes(new byte[501], 0, 501));
        assertEquals(1, GameState.levelIndex);
        assertTrue(GameState.strength >= GameData.expTable[1] && GameState.strength < GameData.expTable[2]);
        assertEquals(GameState.maxHp, GameState.hp);
    }

    @Test
    public void writtenStateReadsBackTheSame() {
        GameState.strength = GameData.expTable[3] + 5;
        GameState.vitality = 2;
        GameState.maxHpBase = 70;
        GameState.hp = 33;
        GameState.maxMpBase = 40;
        GameState.mp = 21;
        GameState.intelligence = 14;
        GameState.wisdom = 11;
        GameState.luck = 9;
        GameState.strengthExp = 3;
        GameState.dexterityExp = 4;
        GameState.gold = 1234;
        GameState.exp = 6;
        GameState.level = 8;
        GameState.statValues[7] = 5;
        GameState.slotTypes[7] = 9;
        GameState.equipped[0] = 1;
        GameState.equipped[1] = -1;
        GameState.addItemEntry(2, 1);
        GameState.addBagItem(1);
        GameState.bagFlags[0] = 3;
        PacketWriter w = new PacketWriter();
        GameState.writeState(w);
        byte[] saved = w.toByteArray();

        // an all-zero block first, so a field that is not read back shows as 0
        GameState.readState(new ByteReader(new byte[saved.length]));
        GameState.readState(new ByteReader(saved));
        PacketWriter again = new PacketWriter();
        GameState.writeState(again);
        assertArrayEquals(saved, again.toByteArray());
        assertEquals(3, GameState.levelIndex);
    }

    @Test
    public void strengthPastTheTableLoadsAtTheTopLevel() {
        GameState.strength = GameData.expTable[GameData.expTable.length - 1];
        PacketWriter w = new PacketWriter();
        GameState.writeState(w);
        assertTrue(GameState.readState(new ByteReader(w.toByteArray())));
        assertEquals(GameData.maxLevel, GameState.levelIndex);
    }
}
