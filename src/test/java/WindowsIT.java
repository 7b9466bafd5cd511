/*
 * Drives one headless new game with key presses and reads its state back by reflection through
 * HeadlessGame, covering the character menu, hotkey use, the shop and the map window. Key strings
 * are pressed one character at a time, and counts that carry over are read before an action and
 * compared after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The in-game windows of a new game, driven with phone keys: the character menu, the hotkeys,
 * the shop and the map window.
 */
public class WindowsIT {

    /**
     * One game serves every test in the class, so state such as bag quantities carries over
     * between tests.
     */
    @BeforeClass
    public static void newGame() throws Exception {
        HeadlessGame.newGame();
    }

    @Test
    public void characterMenuSpendsEquipsAndBindsAHotkey() throws Exception {
        // One point is made available, so spending and refunding show as 1 to 0 and back.
        HeadlessGame.set("GameState", "statPoints", 1);
        assertTrue("opens", pressUntil('*', "charMenu", "active", true));
        keys("56");
        assertEquals("a point spent", 0, HeadlessGame.get("GameState", "statPoints"));
        keys("4");
        assertEquals("and taken back", 1, HeadlessGame.get("GameState", "statPoints"));

        // This sequence lands on the control whose MenuWidget id is 6, which the assertion calls
        // the armour list.
        keys("*65885");
        assertEquals("the armour list", 6, priority());
        int defense = (Integer) HeadlessGame.get("GameState", "defense");
        keys("5");
        assertEquals("Cloth Shirt on", 0, Array.getInt(HeadlessGame.get("GameState", "equipped"), 2));
        assertEquals(defense + 3, HeadlessGame.get("GameState", "defense"));

        keys("*6651");
        assertEquals("Red Herb on key 1", 1, Array.getInt(HeadlessGame.get("GameState", "bagHotkeys"), 0));
        keys("#");
        assertFalse("closed", (Boolean) HeadlessGame.field(HeadlessGame.get("GameCanvas2", "charMenu"), "active"));
        // Hp is lowered and the herb count read first; key 1, pressed with the menu closed, then
        // uses the bound herb.
        HeadlessGame.set("GameState", "hp", 5);
        int herbs = Array.getInt(HeadlessGame.get("GameState", "bagQuantities"), 0);
        keys("1");
        assertEquals("hp rises by 50", 50, HeadlessGame.get("GameState", "hp"));
        assertEquals(herbs - 1, Array.getInt(HeadlessGame.get("GameState", "bagQuantities"), 0));
    }

    @Test
    public void shopTradesForGoldAndRefusesPastGoldAndStack() throws Exception {
        HeadlessGame.set("GameState", "gold", 100);
        // showShop is static, so it is invoked with a null receiver; the 5 herbs for 100 below put
        // the Red Herb at 20 gold in shop 0.
        HeadlessGame.type("GameCanvas2").getMethod("showShop", int.class).invoke(null, 0);
        int herbs = Array.getInt(HeadlessGame.get("GameState", "bagQuantities"), 0);
        keys("552");
        assertEquals("5 Red Herbs for 100", 0, HeadlessGame.get("GameState", "gold"));
        assertEquals(herbs + 5, Array.getInt(HeadlessGame.get("GameState", "bagQuantities"), 0));
        keys("52");
        assertTrue("no gold left", (Boolean) HeadlessGame.get("DialogBox", "visible"));
        keys("5");
        // Gold is restored but entry 0 is at 99, so this buy is refused for lack of room and gold
        // stays 100.
        HeadlessGame.set("GameState", "gold", 100);
        Array.setInt(HeadlessGame.get("GameState", "bagQuantities"), 0, 99);
        keys("51");
        assertTrue("no room past 99", (Boolean) HeadlessGame.get("DialogBox", "visible"));
        keys("5");
        assertEquals(100, HeadlessGame.get("GameState", "gold"));
        // Selling one returns 10, half the buy price of 20: gold goes from 100 to 110 and the
        // stack from 99 to 98.
        keys("*6551");
        assertEquals("one sold for half", 110, HeadlessGame.get("GameState", "gold"));
        assertEquals(98, Array.getInt(HeadlessGame.get("GameState", "bagQuantities"), 0));
        keys("#");
        assertFalse("closed", (Boolean) HeadlessGame.field(HeadlessGame.get("GameCanvas2", "shopScreen"), "active"));
    }

    @Test
    public void mapWindowDrawsTheLocalMapTheWorldAndTheDestinations() throws Exception {
        assertTrue("opens", pressUntil('0', "popup", "visible", true));
        Object map = HeadlessGame.get("GameCanvas2", "popup");
        // The map is drawn over time, so the test waits for drawRow to pass localRows.
        Thread.sleep(1500);
        assertTrue("every row and the markers drawn",
                (Integer) HeadlessGame.field(map, "drawRow") > (Integer) HeadlessGame.field(map, "localRows"));
        keys("*");
        Thread.sleep(500);
        assertTrue("the world grid", (Boolean) HeadlessGame.field(map, "showWorld"));
        assertTrue("then the blinking cell", (Integer) HeadlessGame.field(map, "blinkTick") >= 0);
        keys("0");
        assertFalse("closed", (Boolean) HeadlessGame.field(map, "visible"));

        // open is looked up as a declared method and made accessible; with true it shows the
        // destination list.
        Method open = map.getClass().getDeclaredMethod("open", boolean.class);
        open.setAccessible(true);
        open.invoke(map, true);
        keys("4");
        assertEquals("the destination list wraps", Array.getLength(HeadlessGame.get("GameData", "worldPoints")) - 1,
                HeadlessGame.field(map, "pickIndex"));
        keys("5");
        assertFalse("picked", (Boolean) HeadlessGame.field(map, "visible"));
    }

    private static void keys(String keys) throws Exception {
        for (int k = 0; k < keys.length(); k++) {
            HeadlessGame.press(keys.charAt(k));
        }
    }

    /** Presses the key until the window opens: the first presses may fall on the intro. */
    private static boolean pressUntil(char key, String window, String flag, Object value) throws Exception {
        // The flag is read before each press and the loop stops after 40, so no key is pressed if
        // the window is already open.
        for (int k = 0; k < 40 && !value.equals(HeadlessGame.field(HeadlessGame.get("GameCanvas2", window), flag)); k++) {
            HeadlessGame.press(key);
        }
        // Re-reads the flag, giving false when 40 presses did not open the window.
        return value.equals(HeadlessGame.field(HeadlessGame.get("GameCanvas2", window), flag));
    }

    private static int priority() throws Exception {
        Object menu = HeadlessGame.get("GameCanvas2", "charMenu");
        // activeControl is declared on EventAdapter, so it is looked up there and made accessible
        // before being read from the menu.
        Field screen = HeadlessGame.type("EventAdapter").getDeclaredField("activeControl");
        screen.setAccessible(true);
        Field priority = HeadlessGame.type("MenuWidget").getDeclaredField("id");
        priority.setAccessible(true);
        return priority.getInt(screen.get(menu));
    }
}
