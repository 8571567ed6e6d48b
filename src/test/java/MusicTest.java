/*
 * Plays stage 1 and checks through the MMAPI Player that the stage song runs. It uses the right
 * soft key to stop the song and start it again, then reaches the boss and checks that the boss
 * song has replaced it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequencer;

import org.junit.Test;

// Job 12: the stage and boss songs play through MMAPI; the right soft key in play turns music
// off and on.
public class MusicTest {

    @Test
    public void stageAndBossSongsAndMusicKey() throws Exception {
        GameHarness.play(1);
        GameHarness.waitFor("stage song", () -> playing("level.mid"));
        GameHarness.key(-7);
        // Music off is checked on the Player itself: it must leave the STARTED state, not just set
        // the flag.
        GameHarness.waitFor("music off", () -> ((Player) GameHarness.get("player")).getState() != Player.STARTED);
        assertTrue((Boolean) GameHarness.get("musicOff"));
        GameHarness.key(-7);
        GameHarness.waitFor("music on", () -> playing("level.mid"));
        GameHarness.reachBoss();
        GameHarness.waitFor("boss song", () -> playing("boss.mid"));
        // songIndex 2 goes with the boss song here.
        assertEquals(2, GameHarness.get("songIndex"));
    }

    // The player is started, and its MIDI sequencer runs the given song.
    private static boolean playing(String song) {
        try {
            Player player = (Player) GameHarness.get("player");
            if (player == null || player.getState() != Player.STARTED) {
                return false;
            }
            // The emulator's Player keeps its MIDI sequencer in a private field named sequencer,
            // read by reflection.
            Field f = player.getClass().getDeclaredField("sequencer");
            f.setAccessible(true);
            Sequencer sequencer = (Sequencer) f.get(player);
            // The song resource is reread from GameView's class path. The running sequence counts
            // as this song when its tick length matches the file's.
            long ticks = MidiSystem.getSequence(GameView.class.getResourceAsStream("/" + song)).getTickLength();
            return sequencer.isRunning() && sequencer.getSequence().getTickLength() == ticks;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
