/*
 * Walks the player through three hits. First the cover takes one hit with no death. Then an
 * unprotected hit at scroll offset 1000 costs a life, drops a held pickup level and restarts at
 * the checkpoint. Then, with no lives left, a hit gives GAME OVER and the title menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 10: cover absorbs a hit; a hit without it kills, held pickups drop a level, a life is spent
// and the stage restarts at its checkpoint; with no lives left GAME OVER, then the title menu.
public class DeathTest {

    @Test
    public void deathSpendsLifeThenGameOver() {
        GameHarness.play(1);
        GameHarness.set("shieldHits", 1);
        GameHarness.shootPlayer();
        GameHarness.waitFor("the cover used", () -> (Integer) GameHarness.get("shieldHits") == 0);
        assertFalse((Boolean) GameHarness.get("dying"));

        // The cover's hit starts an invulnerable blink. Waiting for invulnTimer to reach 0 lets
        // the next shot land.
        GameHarness.waitFor("the blink over", () -> (Integer) GameHarness.get("invulnTimer") == 0);
        GameHarness.ints("pickupCounts")[1] = 2;
        GameHarness.set("scrollOffset", 1000);
        GameHarness.shootPlayer();
        GameHarness.waitFor("death", () -> (Boolean) GameHarness.get("dying"));
        // a death at offset 1000 restarts at the checkpoint 1200
        GameHarness.waitFor("the restart at the checkpoint", () -> !(Boolean) GameHarness.get("dying")
                && (Integer) GameHarness.get("scrollOffset") == 1200);
        // Index 0 counts lives, so one is left. Index 1, set to 2 before the hit, has dropped one
        // level.
        assertEquals(1, GameHarness.ints("pickupCounts")[0]);
        assertEquals(1, GameHarness.ints("pickupCounts")[1]);

        // No lives left now, so the next death ends the game. The wait lets READY pass before the
        // shot is placed.
        GameHarness.ints("pickupCounts")[0] = 0;
        GameHarness.waitFor("READY over", () -> !(Boolean) GameHarness.get("readyPending"));
        GameHarness.shootPlayer();
        GameHarness.waitFor("game over", () -> (Boolean) GameHarness.get("gameOver"));
        assertTrue((Boolean) GameHarness.get("dying"));
        // 90 on stateTimer shortens the GAME OVER screen so the title menu, state 2, follows.
        GameHarness.set("stateTimer", 90);
        GameHarness.waitFor("title menu", () -> (Integer) GameHarness.get("state") == 2);
    }
}
