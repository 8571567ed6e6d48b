/*
 * Plays stage 10 to its boss and clears it, which leads to state 6, the ending. The test turns
 * pages with key 5 whenever a page fills, until endingDone. It then checks that at least fifteen
 * wrapped lines were built and that the right soft key returns to the title menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 9: stage 10's clear shows the ending text page by page, then the title menu.
public class EndingTest {

    @Test
    public void endingPagesThenTitleMenu() throws Exception {
        GameHarness.play(10);
        GameHarness.set("cheatActive", true);
        GameHarness.reachBoss();
        GameHarness.defeatBoss();
        GameHarness.waitFor("stage clear", () -> (Integer) GameHarness.get("state") == 5);
        GameHarness.set("stateTimer", 140);
        GameHarness.waitFor("the ending", () -> (Integer) GameHarness.get("state") == 6);
        // 5 turns a page once it is full
        while (!(Boolean) GameHarness.get("endingDone")) {
            GameHarness.waitFor("a full page", () -> !(Boolean) GameHarness.get("endingPageOpen")
                    || (Boolean) GameHarness.get("endingDone"));
            if (!(Boolean) GameHarness.get("endingDone")) {
                // One frame of key 5. The 200 ms sleep gives the game time to act on it before the
                // next poll.
                GameHarness.hold(53, 1);
                Thread.sleep(200);
            }
        }
        // fifteen lines of the story shown, over as many pages as the font needs
        assertTrue(((String[]) GameHarness.get("wrappedLines")).length >= 15);
        // endingLine stops at 14, the index of the fifteenth and last story line.
        assertEquals(14, GameHarness.get("endingLine"));
        GameHarness.key(-5);
        assertEquals(2, GameHarness.get("state"));
    }
}
