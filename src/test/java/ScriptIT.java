/*
 * Starts a new game, waits up to 20 s for the map script's talk to show, and pages it to its end,
 * noting the gold. It then builds a ScriptRunner on the canvas, starts the elder script in it, and
 * installs it as GameCanvas2.scriptRunner so the game loop steps it. Finally it pages that script
 * through and checks that gold rose by 200 and that flag byte 12 is 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Starts a new game, lets the village's map script greet, then runs the village NPC's shipped
 * script as a confirm beside it does, paging its talk with the confirm key to the script's end.
 */
public class ScriptIT {

    @Test
    public void theEldersFirstTalkPagesToItsEndAndGivesItsGifts() throws Exception {
        HeadlessGame.start();
        HeadlessGame.leaveTitle();
        Object talk = HeadlessGame.get("GameCanvas2", "talkBox");
        // 200 polls of 100 ms, so the greeting has up to 20 s to appear.
        for (int k = 0; k < 200 && !(Boolean) HeadlessGame.field(talk, "visible"); k++) {
            Thread.sleep(100);
        }
        assertTrue("the map script greets on entry", (Boolean) HeadlessGame.field(talk, "visible"));
        pageToTheEnd();
        int gold = (Integer) HeadlessGame.get("GameState", "gold");

        Class<?> type = HeadlessGame.type("ScriptRunner");
        Constructor<?> make = type.getDeclaredConstructor(HeadlessGame.type("GameCanvas2"));
        make.setAccessible(true);
        Object runner = make.newInstance(HeadlessGame.get("GameCanvas2", "canvasInstance"));
        Method start = type.getDeclaredMethod("start", String.class, String.class, int.class);
        start.setAccessible(true);
        start.invoke(runner, "elder", null, 0);
        Field current = HeadlessGame.type("GameCanvas2").getDeclaredField("scriptRunner");
        current.setAccessible(true);
        // Only once installed here does the game loop step the runner and show its talk.
        current.set(null, runner);
        pageToTheEnd();

        assertEquals(gold + 200, HeadlessGame.get("GameState", "gold"));
        byte[] flags = (byte[]) HeadlessGame.get("GameCanvas2", "saveData");
        assertEquals("met the elder", 1, flags[12]);
    }

    private static void pageToTheEnd() throws Exception {
        // At most 20 confirms; the loop stops as soon as the script's end clears scriptRunner.
        for (int k = 0; k < 20 && HeadlessGame.get("GameCanvas2", "scriptRunner") != null; k++) {
            HeadlessGame.press('5');
        }
        assertNull("the script ran to its end", HeadlessGame.get("GameCanvas2", "scriptRunner"));
    }
}
