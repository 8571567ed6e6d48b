/*
 * Drives stage 1 to its boss with the cheat on, so enemy shots cannot end the run. It empties the
 * regular enemy slots so reinforcements must appear, then kills the boss. It checks the stage
 * clear bonus of at least 10000 and that the stage counter moves on to 2.
 */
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
        GameHarness.reachBoss();
        // Slot 5, past the regular slots 0 to 4, holds the boss: type 1 with 12 health on stage 1.
        // The scroll, which reachBoss set to 84, reads 80 once the boss is up.
        assertEquals(1, GameHarness.ints("enemyType")[5]);
        assertEquals(12, GameHarness.ints("enemyHealth")[5]);
        assertEquals(80, GameHarness.get("scrollOffset"));
        // the map's enemies go, so the next one is a reinforcement
        Arrays.fill((boolean[]) GameHarness.get("enemyAlive"), 0, 5, false);
        // Only slots 0 to 4 were cleared, so any enemy seen in them now came in as a
        // reinforcement.
        GameHarness.waitFor("reinforcements", GameHarness::enemyInPlay);
        int score = (Integer) GameHarness.get("score");
        GameHarness.defeatBoss();
        GameHarness.waitFor("stage clear", () -> (Integer) GameHarness.get("state") == 5);
        assertTrue((Integer) GameHarness.get("score") >= score + 10000);
        // 140 on stateTimer cuts the stage clear screen short, so the state goes on to 3, the next
        // intro, without the full wait.
        GameHarness.set("stateTimer", 140);
        GameHarness.waitFor("next intro", () -> (Integer) GameHarness.get("state") == 3);
        assertEquals(2, GameHarness.get("stage"));
    }
}
