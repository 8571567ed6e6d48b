/*
 * Plays stage 1 with the cheat on and checks the main loop. It covers scrolling and spawning,
 * automatic fire, movement with keys 6 and up, a kill that pushes the score past the extra life
 * threshold, and a doubling pickup. The pickup makes each step a multiple of 40.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 7: the map scrolls and spawns its enemies, keys move, firing is automatic, kills score,
// pickups take effect and a score threshold gives an extra life.
public class PlayTest {

    @Test
    public void scrollMoveFireKillAndPickUp() throws Exception {
        GameHarness.play(1);
        // the enemies' own shots should not end this test
        GameHarness.set("cheatActive", true);
        int scroll = (Integer) GameHarness.get("scrollOffset");
        GameHarness.waitFor("an enemy from the spawn map", GameHarness::enemyInPlay);
        assertTrue((Integer) GameHarness.get("scrollOffset") < scroll);
        boolean fired = false;
        // No fire key was pressed, so any live bullet shows that firing is automatic.
        for (boolean alive : (boolean[]) GameHarness.get("bulletAlive")) {
            fired |= alive;
        }
        assertTrue(fired);

        int x = (Integer) GameHarness.get("playerX");
        // Key 6 for four frames moves the player right, so x grows.
        GameHarness.hold(54, 4);
        assertTrue((Integer) GameHarness.get("playerX") > x);
        int y = (Integer) GameHarness.get("playerY");
        GameHarness.hold(-1, 4);
        // y grows downward, so holding up lowers playerY.
        assertTrue((Integer) GameHarness.get("playerY") < y);

        // a sitting gunman (type 3) right above the player, one kill from the first extra life
        GameHarness.set("score", 29900);
        GameHarness.ints("enemyType")[0] = 3;
        GameHarness.ints("enemyHealth")[0] = 1;
        GameHarness.ints("enemyWidth")[0] = 16;
        GameHarness.ints("enemyHeight")[0] = 12;
        GameHarness.ints("enemyJumpOffset")[0] = 0;
        GameHarness.ints("enemyX")[0] = (Integer) GameHarness.get("playerX");
        GameHarness.ints("enemyY")[0] = (Integer) GameHarness.get("playerY") - 250;
        ((boolean[]) GameHarness.get("enemyAlive"))[0] = true;
        // The life count, index 0 of pickupCounts, reaching 3 is the sign of the extra life.
        GameHarness.waitFor("the extra life", () -> GameHarness.ints("pickupCounts")[0] == 3);
        assertTrue(GameHarness.ints("enemyHealth")[0] <= 0);
        // At least 500 above the 29900 set earlier, from the gunman's kill.
        assertTrue((Integer) GameHarness.get("score") >= 30400);

        // pickup 2, dropped on the player, doubles the pace
        GameHarness.ints("pickupType")[0] = 2;
        GameHarness.ints("pickupX")[0] = (Integer) GameHarness.get("playerX");
        GameHarness.ints("pickupY")[0] = (Integer) GameHarness.get("playerY");
        ((boolean[]) GameHarness.get("pickupAlive"))[0] = true;
        GameHarness.waitFor("the pickup", () -> GameHarness.ints("pickupCounts")[1] == 1);
        // Collecting the pickup frees its slot.
        assertFalse(((boolean[]) GameHarness.get("pickupAlive"))[0]);
        GameHarness.set("playerX", 600);
        GameHarness.hold(54, 2);
        int moved = (Integer) GameHarness.get("playerX") - 600;
        // After the doubling pickup each step is 40 px, so two frames move the player a whole,
        // nonzero multiple of 40.
        assertTrue(moved >= 40 && moved % 40 == 0);
    }
}
