import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 13: a hit vibrates the phone only while soundOn is false (vibration shown as on).
public class VibrationTest {

    @Test
    public void hitVibratesOnlyWithVibrationOn() {
        GameHarness.play(1);
        GameHarness.set("soundOn", true);
        GameHarness.set("smartBombs", 1);
        GameHarness.shootPlayer();
        GameHarness.waitFor("the cover used", () -> (Integer) GameHarness.get("smartBombs") == 0);
        assertFalse((Boolean) GameHarness.get("vibrationPending"));
        GameHarness.waitFor("the blink over", () -> (Integer) GameHarness.get("invulnTimer") == 0);
        GameHarness.set("soundOn", false);
        GameHarness.shootPlayer();
        GameHarness.waitFor("death", () -> (Boolean) GameHarness.get("dying"));
        assertTrue((Boolean) GameHarness.get("vibrationPending"));
    }
}
