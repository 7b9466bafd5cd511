/*
 * Plays the village trainer's script end to end in a headless game, reading and setting fields by
 * name through HeadlessGame and sending key events. Each test talks to the trainer through
 * trainer, and the answers it passes pick the script's branch. The tests then follow the script
 * through polling loops that sleep 50 ms per pass and stop after a fixed count, so a stuck script
 * fails an assertion instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The village trainer's shipped script, started by a confirm beside him: a boss fight in the
 * arena, the text window and the credits window.
 */
public class BossIT {

    /**
     * All tests share this one game, so state such as the hp, job and defense set by one test
     * stays for the tests after it.
     */
    @BeforeClass
    public static void newGame() throws Exception {
        HeadlessGame.newGame();
    }

    @Test
    public void shotsBringTheDragonDownAndTheScriptGoesOn() throws Exception {
        HeadlessGame.set("GameState", "job", 1); // a job: the hero shoots
        HeadlessGame.set("GameState", "defense", 999); // and each hit costs him 1 hp
        // The hp before the fight, so the first loop can stop as soon as a hit lowers it.
        int hp = (Integer) HeadlessGame.get("GameState", "hp");
        trainer('1', '1');
        assertTrue("the arena", HeadlessGame.waitFor("MapManager", "currentMapId", "t06"));
        Object boss = HeadlessGame.get("GameCanvas2", "bossController");
        assertEquals("DragonBoss", boss.getClass().getName());
        assertEquals("the camera on the arena", 72, HeadlessGame.get("GameCanvas2", "camY"));
        // Up to 300 passes, about 15 s, with the hero put back at x 104 on every pass so he stays
        // under the body.
        for (int k = 0; k < 300 && (Integer) HeadlessGame.get("GameState", "hp") == hp; k++) {
            HeadlessGame.set("GameCanvas2", "heroX", 104); // under the body
            Thread.sleep(50);
        }
        assertTrue("the boss attacks", (Integer) HeadlessGame.get("GameState", "hp") < hp);
        // Keeps the lowest health seen, because the controller can be closed between two reads;
        // the start of 60 only has to be above zero for the assertion to mean a real read.
        int bossHp = 60;
        for (int k = 0; k < 1200 && HeadlessGame.get("GameCanvas2", "bossController") != null; k++) {
            HeadlessGame.set("GameCanvas2", "heroX", 104);
            // '5' fires a shot here, since job 1 makes the hero shoot; the loop runs at most 1200
            // passes, about 60 s.
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed('5');
            Thread.sleep(50);
            bossHp = Math.min(bossHp, (Integer) HeadlessGame.field(boss, "health"));
        }
        assertTrue("shot down", bossHp <= 0);
        assertNull("and closed by the script", HeadlessGame.get("GameCanvas2", "bossController"));
        // Confirms whatever the script still shows, at most 20 presses, until the runner is gone.
        for (int k = 0; k < 20 && HeadlessGame.get("GameCanvas2", "scriptRunner") != null; k++) {
            HeadlessGame.press('5');
        }
        assertTrue("back to the village", HeadlessGame.waitFor("MapManager", "currentMapId", "t01"));
    }

    @Test
    public void theTextWindowShowsItsLinesFadesAndCloses() throws Exception {
        trainer('2');
        Object window = HeadlessGame.get("GameCanvas2", "scriptWindow");
        assertEquals("DialogPanel", window.getClass().getName());
        // lines[1] is only checked once visibleLines reaches 2, or after about 5 s.
        for (int k = 0; k < 100 && (Integer) HeadlessGame.field(window, "visibleLines") < 2; k++) {
            Thread.sleep(50);
        }
        assertEquals("Rest here", ((String[]) HeadlessGame.field(window, "lines"))[1]);
        HeadlessGame.press('5'); // a tap skips to the fade
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased('5');
        assertTrue("closed", closed());
        assertNull("the script ran to its end", HeadlessGame.get("GameCanvas2", "scriptRunner"));
        assertFalse("keys work again", (Boolean) HeadlessGame.get("GameCanvas2", "inputLocked"));
    }

    @Test
    public void theCreditsScrollWithATrainingMonsterUntilTheHeroLeaves() throws Exception {
        trainer('3');
        assertTrue("the stage", HeadlessGame.waitFor("MapManager", "currentMapId", "t07"));
        Thread.sleep(1000);
        Object window = HeadlessGame.get("GameCanvas2", "scriptWindow");
        assertEquals("ScrollingText", window.getClass().getName());
        Object monster = java.lang.reflect.Array.get(HeadlessGame.get("MapManager", "monsterSprites"), 0);
        assertEquals("the training monster", 208, HeadlessGame.field(monster, "y"));
        // The unit is looked up through the sprite's unitId so the same object can be checked
        // again after the hero leaves.
        Object unit = java.lang.reflect.Array.get(HeadlessGame.get("GameData", "units"), (Integer) HeadlessGame.field(monster, "unitId"));
        assertEquals(50000, HeadlessGame.field(unit, "hp"));
        // Scrolling is judged by the first column's x changing over half a second.
        int x = ((int[]) HeadlessGame.field(window, "columnX"))[0];
        Thread.sleep(500);
        assertTrue("scrolls", ((int[]) HeadlessGame.field(window, "columnX"))[0] != x);

        HeadlessGame.set("GameCanvas2", "heroX", 16); // on the portal back
        HeadlessGame.press('8');
        assertTrue("the village", HeadlessGame.waitFor("MapManager", "currentMapId", "t01"));
        assertTrue("closed", closed());
        assertTrue("the unit is itself again", (Integer) HeadlessGame.field(unit, "hp") < 50000);
        assertFalse((Boolean) HeadlessGame.get("GameCanvas2", "menuLocked"));
    }

    /** Talks to the village trainer, as a confirm beside him does, and answers his choices. */
    private static void trainer(char... answers) throws Exception {
        // Ends any script still running from the test before, so the confirm beside the trainer
        // starts his script.
        for (int k = 0; k < 20 && HeadlessGame.get("GameCanvas2", "scriptRunner") != null; k++) {
            HeadlessGame.press('5');
        }
        Thread.sleep(1000); // the village's map script has run
        HeadlessGame.set("GameCanvas2", "heroX", 200);
        HeadlessGame.press('5');
        for (char answer : answers) {
            // Each answer waits for the DialogBox to be visible, so no key press is lost before
            // the question appears.
            assertTrue("asks", HeadlessGame.waitFor("DialogBox", "visible", true));
            HeadlessGame.press(answer);
        }
        Thread.sleep(1000);
    }

    /**
     * Polls up to 200 times, about 10 s, and reports the final state, so a timeout returns false
     * instead of throwing.
     */
    private static boolean closed() throws Exception {
        for (int k = 0; k < 200 && HeadlessGame.get("GameCanvas2", "scriptWindow") != null; k++) {
            Thread.sleep(50);
        }
        return HeadlessGame.get("GameCanvas2", "scriptWindow") == null;
    }
}
