/*
 * Starts the MIDlet and checks that the logo keeps the language menu back for at least 2.4 s. It
 * then checks that the menu's five names are read in order and that a fresh record store
 * highlights the first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 1: the logo for 2.4 s, then the five-item language menu read from /all.txt.
public class StartTest {

    @Test
    public void logoThenLanguageMenu() {
        long begin = System.currentTimeMillis();
        GameHarness.start();
        GameHarness.waitFor("language menu", () -> (Integer) GameHarness.get("state") == 10);
        // Timed from before start, so the emulator's own startup counts toward the 2400 ms too.
        assertTrue(System.currentTimeMillis() - begin >= 2400);
        assertArrayEquals(new String[]{"English", "Español", "Português", "Français", "Deutsch"},
                (String[]) GameHarness.get("languageNames"));
        // a new record store holds no language yet, so the first is highlighted
        assertEquals(0, GameHarness.get("languageIndex"));
    }
}
