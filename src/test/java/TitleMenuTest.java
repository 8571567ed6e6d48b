/*
 * Cycles the title menu's three items with left and right and flips the vibration and music flags
 * with select. It then selects Start, which must enter the stage 1 intro.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 3: left and right cycle Start, vibration and music; select acts on the shown item.
public class TitleMenuTest {

    @Test
    public void cycleFlipFlagsAndStart() {
        GameHarness.start();
        GameHarness.chooseLanguage(0);
        // Left from Start wraps to item 2, and right wraps back to 0.
        GameHarness.key(-3);
        assertEquals(2, GameHarness.get("menuCursor"));
        GameHarness.key(-4);
        assertEquals(0, GameHarness.get("menuCursor"));
        GameHarness.key(-4);
        // The flag is captured before select so the wait can spot a flip either way.
        final boolean sound = (Boolean) GameHarness.get("vibrationOff");
        GameHarness.key(-5);
        GameHarness.waitFor("vibration flag", () -> (Boolean) GameHarness.get("vibrationOff") != sound);
        GameHarness.key(-4);
        final boolean music = (Boolean) GameHarness.get("musicOff");
        GameHarness.key(-5);
        GameHarness.waitFor("music flag", () -> (Boolean) GameHarness.get("musicOff") != music);
        GameHarness.key(-4);
        GameHarness.key(-5);
        GameHarness.waitFor("stage intro", () -> (Integer) GameHarness.get("state") == 3);
        assertEquals(1, GameHarness.get("stage"));
    }
}
