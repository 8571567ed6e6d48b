/*
 * Enters the stage 1 intro from the title menu, switches the stage to 4 and cuts the intro timer
 * short. Once in play, it checks that stage 4's tile map and spawn map were loaded, with walls and
 * enemies, that decorations were counted, and that the scroll starts on the bottom screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 6: the stage intro runs 120 frames, then loads the stage map m<N> and spawn map e<N>.
public class IntroTest {

    @Test
    public void introEndsInPlayWithTheStageMaps() {
        GameHarness.start();
        GameHarness.chooseLanguage(0);
        GameHarness.key(-5);
        // changeState(3) loads the stage title image just after it switches the state
        GameHarness.waitFor("stage intro's title image", () -> (Integer) GameHarness.get("state") == 3
                && GameHarness.get("levelImage") != null);
        GameHarness.set("stage", 4);
        // 100 of the intro's 120 frames already counted, so play follows within about 20 frames.
        GameHarness.set("stateTimer", 100);
        GameHarness.waitFor("play", () -> (Integer) GameHarness.get("state") == 4);
        byte[][] tiles = (byte[][]) GameHarness.get("mapTiles");
        byte[][] spawns = (byte[][]) GameHarness.get("spawnMap");
        // stage 4 has 200 rows; play starts on the bottom screen
        assertEquals(200, tiles[0].length);
        // 16 visible rows of 8 px each: (200 − 16) × 8 = 1472 pixels down from the map top shows
        // the last 16 rows.
        assertEquals((200 - 16) * 8, GameHarness.get("scrollOffset"));
        int walls = 0, enemies = 0;
        // The maps are indexed [column][row], 16 columns wide.
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 200; y++) {
                walls += tiles[x][y] == 3 ? 1 : 0;
                enemies += spawns[x][y] != 0 ? 1 : 0;
            }
        }
        assertTrue(walls > 0 && enemies > 0);
        assertTrue((Integer) GameHarness.get("decorCount") > 0);
    }
}
