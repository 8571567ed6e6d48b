/*
 * Checks that a hit queues a vibration only while vibrationOff is false. With it true, a hit taken
 * by the cover queues nothing. With it false, an uncovered hit kills the player and sets
 * vibrationPending.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 13: a hit vibrates the phone only while vibrationOff is false (vibration shown as on).
public class VibrationTest {

    @Test
    public void hitVibratesOnlyWithVibrationOn() {
        GameHarness.play(1);
        GameHarness.set("vibrationOff", true);
        GameHarness.set("shieldHits", 1);
        GameHarness.shootPlayer();
        GameHarness.waitFor("the cover used", () -> (Integer) GameHarness.get("shieldHits") == 0);
        // The cover took the hit while vibrationOff was true, so nothing is pending.
        assertFalse((Boolean) GameHarness.get("vibrationPending"));
        GameHarness.waitFor("the blink over", () -> (Integer) GameHarness.get("invulnTimer") == 0);
        GameHarness.set("vibrationOff", false);
        // The blink is over and no cover is left, so this shot kills.
        GameHarness.shootPlayer();
        GameHarness.waitFor("death", () -> (Boolean) GameHarness.get("dying"));
        assertTrue((Boolean) GameHarness.get("vibrationPending"));
    }
}
