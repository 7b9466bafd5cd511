/*
 * An integration test that starts the MIDlet headless and leaves the title into a new game. It
 * marks gold and flag byte 42, opens the game menu with # and saves, then checks SaveManager's
 * summary for slot 1 and slot 2. It then clears gold and the flag, loads through menu keys, and
 * waits for gold, map and flag to come back. Each press sleeps 300 ms so the game loop can take
 * the key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The game menu (#) saves the running game to slot 1 and loads it back; the slot summary that the
 * title's slot menu shows is read from the same record.
 */
public class SaveLoadIT {

    @Test
    public void savedGameLoadsBackAndShowsInTheSlotList() throws Exception {
        HeadlessGame.start();
        HeadlessGame.leaveTitle();
        assertTrue("new game", HeadlessGame.waitFor("GameCanvas2", "titleShowing", false));
        assertTrue("on the map", HeadlessGame.waitFor("GameCanvas2", "loopRunning", true));

        // The test keeps the game's own saveData array, so writes through Array.setByte go
        // straight into the state that is saved.
        Object flags = HeadlessGame.get("GameCanvas2", "saveData");
        setGold(4321);
        Array.setByte(flags, 42, (byte) 7);
        // the village greets the hero with a talk first; 5 closes it, then # opens the menu
        for (int k = 0; k < 20 && !menuOpen(); k++) {
            HeadlessGame.press('5');
            HeadlessGame.press('#');
        }
        HeadlessGame.press('5');
        HeadlessGame.press('5');
        assertTrue("saved", HeadlessGame.waitFor("DialogBox", "visible", true));
        // A DialogBox shows after the save; this confirm closes it.
        HeadlessGame.press('5');

        // the slot summary as the title reads it from the record: filled slot 1, empty slot 2
        call("loadSlots", null);
        assertEquals("LV " + HeadlessGame.get("GameState", "level"), call("getLevelLabel", 1));
        assertEquals("0:00", call("formatTime", 1));
        // The slot's stage index, held in the x field of its slots entry, picks the name out of
        // stageTitles.
        assertEquals(Array.get(HeadlessGame.get("GameData", "stageTitles"), stage(1)), call("getLevelName", 1));
        assertEquals("empty slot 2", -1, stage(2));

        setGold(0);
        Array.setByte(flags, 42, (byte) 0);
        // This key sequence ends in the load; each wait below polls for up to 60 s for a restored
        // value.
        HeadlessGame.press('*');
        HeadlessGame.press('6');
        HeadlessGame.press('5');
        HeadlessGame.press('5');
        assertTrue("gold back", HeadlessGame.waitFor("GameState", "gold", 4321));
        assertTrue("saved map", HeadlessGame.waitFor("MapManager", "currentMapId", "t01"));
        assertEquals("flag back", (byte) 7, Array.getByte(HeadlessGame.get("GameCanvas2", "saveData"), 42));
    }

    /**
     * getMethod finds only public methods; a null slot picks the no-argument overload.
     */
    private static Object call(String name, Integer slot) throws Exception {
        Class<?> type = HeadlessGame.type("SaveManager");
        Method m = slot == null ? type.getMethod(name) : type.getMethod(name, int.class);
        m.setAccessible(true);
        return slot == null ? m.invoke(null) : m.invoke(null, slot);
    }

    private static int stage(int slot) throws Exception {
        Object rect = Array.get(HeadlessGame.get("SaveManager", "slots"), slot);
        Field x = rect.getClass().getDeclaredField("x");
        x.setAccessible(true);
        return x.getInt(rect);
    }

    private static boolean menuOpen() throws Exception {
        Object menu = HeadlessGame.get("GameCanvas2", "settings");
        Field active = menu.getClass().getDeclaredField("active");
        active.setAccessible(true);
        return active.getBoolean(menu);
    }

    /**
     * The field is set on the MIDlet loader's GameState class, which is the one the running game
     * reads.
     */
    private static void setGold(int gold) throws Exception {
        Field f = HeadlessGame.type("GameState").getDeclaredField("gold");
        f.setAccessible(true);
        f.setInt(null, gold);
    }
}
