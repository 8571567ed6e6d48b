/*
 * Tests saving and restoring settings across two runs. Each run is a child JVM sharing one
 * temporary home directory, so the file record store lasts from one run to the next. The save
 * phase picks language 1, sets the high score and flips vibration and music, then exits with the
 * right soft key. The load phase waits for the language menu and prints the restored values for
 * the parent to compare.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Job 4: the right soft key on the title menu ends the MIDlet through Gun.exitGame, which saves
 * into the record store "GS"; the next start restores it. notifyDestroyed ends a Headless JVM started
 * with --quit, so each run is a child JVM with a file record store under its own user.home.
 */
public class ExitTest {

    @Test
    public void exitSavesSettingsAndNextStartRestoresThem() throws Exception {
        File home = Files.createTempDirectory("gun-home").toFile();
        // The save phase prints no RESULT line, so run returns the empty string.
        assertEquals("", run(home, "save"));
        // In order: high score, musicOff, vibrationOff and language index, all as the save phase
        // left them.
        assertEquals("4321 true true 1", run(home, "load"));
    }

    /**
     * Starts this class's main in a fresh JVM with the same class path and the given home. It
     * keeps the text after the last line that begins with "RESULT " and requires exit status 0.
     */
    private static String run(File home, String phase) throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home, "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), "ExitTest", phase)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
        String result = "";
        for (String line; (line = out.readLine()) != null; ) {
            if (line.startsWith("RESULT ")) {
                // 7 is the length of "RESULT ".
                result = line.substring(7);
            }
        }
        assertEquals(0, p.waitFor());
        return result;
    }

    public static void main(String[] args) throws Exception {
        GameHarness.start("--rms", "file", "--quit");
        if (args[0].equals("save")) {
            GameHarness.chooseLanguage(1);
            GameHarness.set("highScore", 4321);
            // Right moves from Start to the vibration item, and select flips vibrationOff. The
            // next right and select do the same for music.
            GameHarness.key(-4);
            GameHarness.key(-5);
            GameHarness.waitFor("vibration flag", () -> (Boolean) GameHarness.get("vibrationOff"));
            GameHarness.key(-4);
            GameHarness.key(-5);
            GameHarness.waitFor("music flag", () -> (Boolean) GameHarness.get("musicOff"));
            // ends this JVM
            GameHarness.key(-7);
            // If the soft key has not ended the JVM within 10 s, status 3 fails run's exit status
            // check.
            Thread.sleep(10000);
            System.exit(3);
        }
        // Both phases start from the language menu after the logo. Waiting for it here ensures the
        // settings are loaded before they are read.
        GameHarness.waitFor("language menu", () -> (Integer) GameHarness.get("state") == 10);
        System.out.println("RESULT " + GameHarness.get("highScore") + " " + GameHarness.get("musicOff") + " "
                + GameHarness.get("vibrationOff") + " " + GameHarness.get("languageIndex"));
        System.exit(0);
    }
}
