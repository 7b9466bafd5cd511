/*
 * Checks the character menu's stat stepping and the bag's limits directly on GameState's static
 * fields, which each test resets first because they persist between tests.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules under the character menu and the shop: stat point bounds and the bag's caps. */
public class WindowRulesTest {

    @Test
    public void statPointsStayBetweenTheOpeningValueAndThePool() {
        GameState.equipped = new int[] {-1, -1, -1, -1};
        GameState.equipCounts = new int[4];
        GameState.skillLevels = new int[8];
        GameState.baseStrength = 10;
        GameState.statPoints = 2;
        // Strength is never set directly; it is derived here from baseStrength, so it starts at
        // 10.
        GameState.recalcStats();
        CharacterMenu menu = new CharacterMenu();
        menu.savedSkillLevels = new int[8];
        menu.syncFromGame();

        menu.onRowStep(0, 0, -1);
        assertEquals("no refund below the value on opening", 10, GameState.strength);
        // Three steps up with a pool of 2: the first two move strength from 10 to 12, and the
        // third is refused.
        for (int k = 0; k < 3; k++) {
            menu.onRowStep(0, 0, 1);
        }
        assertEquals("only the two free points are spent", 12, GameState.strength);
        assertEquals(0, GameState.statPoints);
        // Three steps down: two refund the points, and the third would fall below 10.
        for (int k = 0; k < 3; k++) {
            menu.onRowStep(0, 0, -1);
        }
        assertEquals(10, GameState.strength);
        assertEquals("both points come back", 2, GameState.statPoints);
    }

    @Test
    public void aStackStopsAt99AndTheBagAt30Entries() {
        GameState.bagIds = new int[30];
        GameState.bagQuantities = new int[30];
        GameState.bagHotkeys = new int[30];
        GameState.bagCount = 0;
        for (int k = 0; k < 99; k++) {
            GameState.addBagItem(5);
        }
        assertEquals("the 100th unit is refused", -1, GameState.addBagItem(5));
        assertEquals(99, GameState.bagQuantities[0]);
        // Ids 6 to 34 add 29 entries, which fill the bag to 30 alongside id 5.
        for (int id = 6; id < 35; id++) {
            GameState.addBagItem(id);
        }
        assertEquals(30, GameState.bagCount);
        assertEquals("a 31st entry is refused", -1, GameState.addBagItem(0));
        assertEquals("ids stay sorted", 34, GameState.bagIds[29]);
    }
}
