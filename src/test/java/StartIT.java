import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Starts the real MIDlet from the packaged jar, as a phone would, and drives its title screen with
 * number keys.
 */
public class StartIT {

    @Test
    public void titleMenuOpensAndClosesTheNotice() throws Exception {
        HeadlessGame.start();
        assertTrue("title loop", HeadlessGame.waitFor("GameCanvas2", "loopRunning", true));
        for (int i = 0; i < 3; i++) {
            HeadlessGame.press('8');
        }
        HeadlessGame.press('5');
        assertTrue("item 3 opens the dialog", HeadlessGame.waitFor("DialogBox", "visible", true));
        HeadlessGame.press('5');
        assertTrue("confirm closes it", HeadlessGame.waitFor("DialogBox", "visible", false));
    }
}
