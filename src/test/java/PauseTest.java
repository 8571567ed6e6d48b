/*
 * Hides the canvas during stage 1 play and checks that scrolling stops. The left soft key then
 * resumes play and pauses it again, with the first HUD label changing each time. The right soft
 * key, while paused, returns to the title menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job 11: hiding the canvas pauses play; the left soft key resumes and pauses; the right soft
// key while paused returns to the title menu.
public class PauseTest {

    @Test
    public void pauseResumeAndBackToTitle() throws Exception {
        GameHarness.play(1);
        String[] texts = (String[]) GameHarness.get("texts");
        // Called directly, as the platform does when the canvas stops being shown.
        GameHarness.call("hideNotify");
        // a frame already under way may still scroll
        Thread.sleep(200);
        int scroll = (Integer) GameHarness.get("scrollOffset");
        Thread.sleep(500);
        // After the 200 ms settling time, 500 ms of unchanged offset shows that frames no longer
        // move the map.
        assertEquals(scroll, GameHarness.get("scrollOffset"));
        GameHarness.key(-6);
        // Resuming shows texts[16] as the first HUD label, and pausing shows texts[15].
        GameHarness.waitFor("resume", () -> !(Boolean) GameHarness.get("paused")
                && texts[16].equals(((String[]) GameHarness.get("hudText"))[0]));
        // The map scrolls by lowering scrollOffset, so a smaller value shows play running again.
        GameHarness.waitFor("scrolling", () -> (Integer) GameHarness.get("scrollOffset") < scroll);
        GameHarness.key(-6);
        GameHarness.waitFor("pause", () -> (Boolean) GameHarness.get("paused")
                && texts[15].equals(((String[]) GameHarness.get("hudText"))[0]));
        GameHarness.key(-7);
        GameHarness.waitFor("title menu", () -> (Integer) GameHarness.get("state") == 2);
    }
}
