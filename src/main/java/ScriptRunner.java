/**
 * Runs map and NPC scripts (GameCanvas2.scriptRunner). choice receives the result of a closed
 * DialogBox; a window or boss sets waitFrames to 0 to let the script go on. Only the members the
 * callers use are declared; the methods are not written yet.
 */
final class ScriptRunner {
    public int choice;
    public int waitFrames;

    public ScriptRunner(GameCanvas2 canvas) {
    }

    public final void start(String script, String arg, int npcIndex) {
    }

    /** Runs the script for one frame; true skips the frame's painting. */
    public final boolean step() {
        return false;
    }

    public final String getString(int index) {
        return null;
    }
}
