import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules under a fight: the damage roll, the capped chances a shot rolls against, and the
 * level thresholds where exp stops at the top level.
 */
public class CombatRulesTest {

    @Before
    public void setUp() throws Exception {
        CommonUtil.random = new Random(7);
        GameState.equipped = new int[] {-1, -1, -1, -1};
        GameState.skillLevels = new int[8];
        GameData.load();
        // addExp plays the level-up tune through the canvas's player (silent until sound is on)
        Field player = GameCanvas2.class.getDeclaredField("musicPlayer");
        player.setAccessible(true);
        player.set(null, new MusicPlayer());
    }

    @Test
    public void damageRollStaysInItsBandAndUnderTheCap() {
        for (int i = 0; i < 200; i++) {
            // attack 40 against defense 20 with accuracy 25: 23 to 29
            int roll = GameCanvas2.rollDamage(40, 25, 20);
            assertTrue(String.valueOf(roll), roll >= 23 && roll <= 29);
            // a defense of twice the attack or more still lets 1 through
            assertEquals(1, GameCanvas2.rollDamage(10, 60, 40));
        }
        assertEquals(9999, GameCanvas2.rollDamage(50000, 100000, 0));
    }

    @Test
    public void shotCritAndStunChancesStopAtTheirCaps() {
        GameState.skillLevels[3] = 9;
        GameState.skillLevels[4] = 9;
        assertEquals(36, GameState.getCritRate());
        assertEquals(90, GameState.getStunDuration());
        GameState.skillLevels[3] = 25;
        GameState.skillLevels[4] = 25;
        assertEquals(40, GameState.getCritRate());
        assertEquals(100, GameState.getStunDuration());
    }

    @Test
    public void topLevelNeedsItsWholeThresholdAndPinsExpThere() {
        int top = GameData.maxLevel;
        int threshold = GameData.expTable[top];
        GameState.level = top - 1;
        GameState.exp = threshold - 3;
        GameCanvas2.addExp(1); // counts double: one short
        assertEquals(top - 1, GameState.level);
        assertEquals(threshold - 1, GameState.exp);

        GameCanvas2.addExp(1000);
        assertEquals(top, GameState.level);
        assertEquals(threshold, GameState.exp);

        GameCanvas2.addExp(1000);
        assertEquals(top, GameState.level);
        assertEquals(threshold, GameState.exp);
    }
}
