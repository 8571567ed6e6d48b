import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

// Job 8: the boss at the end of the scroll, its reinforcements and health, then stage clear and
// the next stage's intro.
public class BossTest {

    @Test
    public void bossAtEndOfScrollThenStageClear() {
        GameHarness.play(1);
        GameHarness.set("cheatActive", true);
        GameHarness.set("scrollOffset", 84);
        GameHarness.waitFor("the boss", () -> (Boolean) GameHarness.get("bossActive"));
        // the frame after spawnBoss counts toward the first reinforcement
        GameHarness.waitFor("the boss's first frame", () -> (Integer) GameHarness.get("bossTimer") > 0);
        assertEquals(1, GameHarness.ints("enemyType")[5]);
        assertEquals(12, GameHarness.ints("enemyHealth")[5]);
        assertEquals(80, GameHarness.get("scrollOffset"));
        // the map's enemies go, so the next one is a reinforcement
        Arrays.fill((boolean[]) GameHarness.get("enemyAlive"), 0, 5, false);
        GameHarness.waitFor("reinforcements", () -> {
            boolean[] alive = (boolean[]) GameHarness.get("enemyAlive");
            return alive[0] || alive[1] || alive[2] || alive[3] || alive[4];
        });
        int score = (Integer) GameHarness.get("score");
        GameHarness.ints("enemyHealth")[5] = 1;
        // keeps the player under the boss, in range of its bullets
        GameHarness.waitFor("the boss's defeat", () -> {
            GameHarness.set("playerX", GameHarness.ints("enemyX")[5]);
            GameHarness.set("playerY", GameHarness.ints("enemyY")[5] + 300);
            return (Boolean) GameHarness.get("bossDefeated");
        });
        GameHarness.waitFor("stage clear", () -> (Integer) GameHarness.get("state") == 5);
        assertTrue((Integer) GameHarness.get("score") >= score + 10000);
        GameHarness.set("stateTimer", 140);
        GameHarness.waitFor("next intro", () -> (Integer) GameHarness.get("state") == 3);
        assertEquals(2, GameHarness.get("stage"));
    }
}
