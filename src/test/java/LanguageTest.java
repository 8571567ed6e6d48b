/*
 * Steps the language menu up and down through its wraparound, then selects the second language,
 * Spanish. It checks that the title menu appears in that language and that the texts, HUD labels,
 * sprites and title image are loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

// Job 2: up and down wrap through the five items; select loads that language and the images.
public class LanguageTest {

    @Test
    public void secondLanguageReachesTitleMenuInThatLanguage() {
        GameHarness.start();
        GameHarness.waitFor("language menu", () -> (Integer) GameHarness.get("state") == 10);
        // Up from item 0 wraps to 4, and down from 4 wraps back to 0. The next down then reaches
        // 1.
        GameHarness.key(-1);
        assertEquals(4, GameHarness.get("languageIndex"));
        GameHarness.key(-2);
        assertEquals(0, GameHarness.get("languageIndex"));
        GameHarness.key(-2);
        // select loads on the key's own thread, behind the progress bar
        GameHarness.key(-5);
        // No wait is needed. Loading is done on the key's thread, so the state and final progress
        // value are already set when key returns.
        assertEquals(2, GameHarness.get("state"));
        assertEquals(293, GameHarness.get("loadProgress"));
        String[] texts = (String[]) GameHarness.get("texts");
        // Entry 26 of texts and entry 1 of hudText are checked against their Spanish strings.
        assertEquals("Empezar", texts[26]);
        assertEquals("Salir", ((String[]) GameHarness.get("hudText"))[1]);
        Object[] sprites = (Object[]) GameHarness.get("sprites");
        assertNotNull(sprites[0]);
        // Both the first and the 240th sprite slot are filled.
        assertNotNull(sprites[239]);
        assertNotNull(GameHarness.get("titleImage"));
    }
}
