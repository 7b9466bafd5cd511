/*
 * Unit tests of ScriptRunner built with a null canvas, with code bytes written by hand.
 * GameCanvas2.scriptRunner is set to each runner so that the clearing done by END can be seen. In
 * these cases step returns false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The runner's jumps and tests, its wait and its end, on code written out by hand. */
public class ScriptRunnerTest {

    @Test
    public void testsJumpOnlyWhenTheyHold() {
        // The null canvas holds here because these scripts use only variables, jumps, waits and a
        // window that opens nothing.
        ScriptRunner runner = new ScriptRunner(null);
        runner.code.data = new byte[] {
            5, 0x08, 0, 1, 0x01, 0, 3,                       //  0 SET v1 3
            6, 0x08, 0, 2, 0x08, 0, 1,                       //  7 ADD v2 v1
            6, 0x08, 0, 1, 0x01, -1, -1,                     // 14 ADD v1 -1
            3, 0x08, 0, 1, 0x01, 0, 0, 0x40, 0, 7,           // 21 IFNE v1 0 @7: v2 = 3 + 2 + 1
            2, 0x08, 0, 2, 0x01, 0, 6, 0x40, 0, 48,          // 31 IFEQ v2 6 @48
            5, 0x08, 0, 3, 0x01, 0, 99,                      // 41 SET v3 99
            4, 0x08, 0, 2, 0x01, 0, 6, 0x40, 0, 62,          // 48 IFLT v2 6 @62: not taken
            1, 0x40, 0, 72,                                  // 58 GOTO @72
            5, 0x08, 0, 3, 0x01, 0, 99,                      // 62 SET v3 99
            0,                                               // 69 END
            0, 0,
            4, 0x08, 0, 1, 0x08, 0, 2, 0x40, 0, 69,          // 72 IFLT v1 v2 @69: 0 < 6
        };
        GameCanvas2.scriptRunner = runner;
        // The loop from 7 to 21 runs three times: v1 goes 3, 2, 1, 0 and v2 gains 3 + 2 + 1 = 6.
        // IFEQ then jumps over 41, IFLT 6 < 6 falls through, GOTO skips 62, and IFLT 0 < 6 jumps
        // back to END at 69; the zeros at 70 and 71 are never run.
        assertFalse(runner.step());
        assertEquals(6, runner.table[2]);
        assertEquals("both sets were jumped over", 0, runner.table[3]);
        assertNull("END drops the runner", GameCanvas2.scriptRunner);
    }

    @Test
    public void aWaitHoldsTheScriptForItsFramesOrUntilCleared() {
        ScriptRunner runner = new ScriptRunner(null);
        runner.code.data = new byte[] {
            7, 0x01, 0, 2,                                   // WAIT 2
            5, 0x08, 0, 1, 0x01, 0, 1,                       // SET v1 1
            7, 0x01, -1, -1,                                 // WAIT -1
            5, 0x08, 0, 1, 0x01, 0, 2,                       // SET v1 2
            0,
        };
        GameCanvas2.scriptRunner = runner;
        // WAIT 2 holds for three steps, the one that reads it and two more, so the SET only runs
        // on the fourth.
        for (int frame = 0; frame < 3; frame++) {
            assertFalse(runner.step());
            assertEquals(0, runner.table[1]);
        }
        runner.step();
        assertEquals(1, runner.table[1]);
        // A wait of -1 does not count down on its own: five steps leave v1 at 1.
        for (int frame = 0; frame < 5; frame++) {
            runner.step();
        }
        assertEquals("-1 waits until a window or boss clears it", 1, runner.table[1]);
        // Clearing waitFrames lets the next step run on to the second SET.
        runner.waitFrames = 0;
        runner.step();
        assertEquals(2, runner.table[1]);
    }

    @Test
    public void aWindowOfAnUnknownTypeOpensNothing() {
        ScriptRunner runner = new ScriptRunner(null);
        runner.code.data = new byte[] {
            31, 0x01, 0, 0, 0x01, 0, 4, 0x01, 0, 0, 0x01, 0, 0, 0x01, 0, 0, // WINDOW 0 4 0 0 0
            0,
        };
        GameCanvas2.scriptRunner = runner;
        // The unknown window type 4 opens nothing, so the same step reaches END and the runner is
        // dropped.
        assertFalse(runner.step());
        assertNull(GameCanvas2.scriptRunner);
    }
}
