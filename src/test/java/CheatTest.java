/*
 * Checks the cheat code typed on the title menu. A wrong third key is sent first to show the match
 * starts over. The first full code turns cheatActive on, the second turns it off and the third
 * turns it on again. After the third, a shot on the player in play leaves them alive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 5: * 2 6 9 2 6 9 * on the title menu toggles invulnerability.
public class CheatTest {

    /**
     * Keypad key codes for * 2 6 9 2 6 9 *, as the code is typed.
     */
    private static final int[] CODE = {42, 50, 54, 57, 50, 54, 57, 42};

    @Test
    public void codeTogglesInvulnerability() throws Exception {
        GameHarness.start();
        GameHarness.chooseLanguage(0);
        // a wrong key restarts the match
        GameHarness.key(42);
        GameHarness.key(50);
        GameHarness.key(49);
        for (int code : CODE) {
            GameHarness.key(code);
        }
        assertTrue((Boolean) GameHarness.get("cheatActive"));
        for (int code : CODE) {
            GameHarness.key(code);
        }
        assertFalse((Boolean) GameHarness.get("cheatActive"));
        for (int code : CODE) {
            GameHarness.key(code);
        }
        // The code's keys leave the title menu cursor on its first item, Start.
        assertEquals(0, GameHarness.get("menuCursor"));
        GameHarness.play(1);
        GameHarness.shootPlayer();
        // Half a second gives the frame loop time to process the shot. With the cheat on, dying
        // stays false and the state stays 4, play.
        Thread.sleep(500);
        assertFalse((Boolean) GameHarness.get("dying"));
        assertEquals(4, GameHarness.get("state"));
    }
}
