/*
 * The test boots the MIDlet headless, waits for the title loop, loads map t02 through
 * MapManager.loadMap and takes the first monster sprite it spawned. It hits that sprite through
 * takeDamage until its state turns 0. Along the way it checks the hurt state, the facing, the
 * shown damage number, and that exp arrives only at death, at twice the unit's expReward. Then it
 * frees the slot with reset, sets the camera to 0, 0 and has a fresh ScriptRunner step a
 * one-command script that refills the slot. Every game object is reached by reflection through
 * HeadlessGame, because the game's classes live in the MIDlet class loader.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Spawns the field's monsters with the map loader while the title waits, and beats one with the
 * hits the hero's attacks deal, until it dies and its exp reaches the hero; then a script's SPAWN
 * calls up another in its slot, placed on the screen.
 */
public class FightIT {

    @Test
    public void beatenMonsterDiesAndGivesDoubleItsLevelAsExp() throws Exception {
        HeadlessGame.start();
        // waitFor polls for up to 60 s; once loopRunning is true the canvas loop is up, and the
        // map loader can be driven while the title waits.
        assertTrue("title", HeadlessGame.waitFor("GameCanvas2", "loopRunning", true));
        Method load = HeadlessGame.type("MapManager").getDeclaredMethod("loadMap", String.class, int.class, boolean.class, boolean.class);
        load.setAccessible(true);
        // invoke boxes loadMap's boolean result, so it is compared with true as an object.
        assertEquals(true, load.invoke(null, "t02", 0, true, true));

        // The sprite array's element type is only visible to the MIDlet loader, so it is read with
        // Array.get rather than a cast.
        Object mob = Array.get(HeadlessGame.get("MapManager", "monsterSprites"), 0);
        assertEquals("spawned walking", 3, HeadlessGame.field(mob, "state"));
        Object unit = Array.get(HeadlessGame.get("GameData", "units"), (Integer) HeadlessGame.field(mob, "unitId"));
        // expReward is a short field, unboxed through Short; the exp check below expects twice
        // this value, so a reward of 3 gives 6.
        int level = (Short) HeadlessGame.field(unit, "expReward");
        int exp = (Integer) HeadlessGame.get("GameState", "exp");
        Method hit = mob.getClass().getDeclaredMethod("takeDamage", int.class, boolean.class, boolean.class);
        Method box = mob.getClass().getDeclaredMethod("hitTest", int.class, int.class, int.class, int.class);
        hit.setAccessible(true);
        box.setAccessible(true);
        // The starting spot fixes the hitTest probe used below: a 4 by 4 box at x, y - 8.
        int x = (Integer) HeadlessGame.field(mob, "x");
        int y = (Integer) HeadlessGame.field(mob, "y");

        // The first hit of 10 must leave the monster alive; otherwise the state would already be 0
        // and the hurt checks would fail.
        hit.invoke(mob, 10, true, false);
        assertEquals("hurt and pushed back", 1, HeadlessGame.field(mob, "state"));
        assertEquals("faces the hero that hit it from the left", true, HeadlessGame.field(mob, "facingLeft"));
        assertEquals("its number shows", 8, HeadlessGame.field(HeadlessGame.field(mob, "damageDisplay"), "lifetime"));
        assertEquals("no exp yet", exp, HeadlessGame.get("GameState", "exp"));
        // Hits are capped at 20, so a monster that never dies fails the dying assertion instead of
        // hanging the test; each pass first checks that the probe box still hits it.
        int hits = 1;
        while ((Integer) HeadlessGame.field(mob, "state") != 0 && hits < 20) {
            assertTrue((Boolean) box.invoke(mob, x, y - 8, 4, 4));
            hit.invoke(mob, 10, true, false);
            hits++;
        }
        assertEquals("dying", 0, HeadlessGame.field(mob, "state"));
        // Exp changes only once, at death, by 2 * expReward over the value read before the first
        // hit.
        assertEquals(exp + 2 * level, HeadlessGame.get("GameState", "exp"));
        // The same probe that hit on every pass of the loop misses once the state is 0.
        assertFalse("a dying monster takes no more hits", (Boolean) box.invoke(mob, x, y - 8, 4, 4));

        // the camera (at 0, 0 while the title waits) placed the old monster on the screen; a
        // script's SPAWN (x 120, y 176) fills its freed slot and is placed there too
        Method camera = HeadlessGame.type("GameCanvas2").getDeclaredMethod("setCamera", int.class, int.class);
        camera.setAccessible(true);
        camera.invoke(null, 0, 0);
        // reset frees the dead monster's slot, which the SPAWN below fills again.
        Method free = mob.getClass().getDeclaredMethod("reset");
        free.setAccessible(true);
        free.invoke(mob);
        Class<?> type = HeadlessGame.type("ScriptRunner");
        Constructor<?> make = type.getDeclaredConstructor(HeadlessGame.type("GameCanvas2"));
        make.setAccessible(true);
        // The runner is built on the live canvas instance, so the spawn lands in the real
        // MapManager slots.
        Object runner = make.newInstance(HeadlessGame.get("GameCanvas2", "canvasInstance"));
        Object code = HeadlessGame.field(runner, "code");
        Field data = code.getClass().getDeclaredField("data");
        data.setAccessible(true);
        // The bytes are written straight into the runner's code object, replacing whatever it
        // held, so the single step below runs this script.
        data.set(code, new byte[] {46, 1, 0, 0, 1, 0, 120, 1, 0, (byte) 176, 1, 0, 64, 1, 0, (byte) 200, 1, 0, 64, 1, 0, (byte) 200, 0});
        Method step = type.getDeclaredMethod("step");
        step.setAccessible(true);
        // With the camera at 0, 0, the screen position equals the script's map position: 120 and
        // 176.
        step.invoke(runner);
        assertEquals("spawned walking", 3, HeadlessGame.field(mob, "state"));
        assertEquals(120, HeadlessGame.field(mob, "screenX"));
        assertEquals(176, HeadlessGame.field(mob, "screenY"));
    }
}
