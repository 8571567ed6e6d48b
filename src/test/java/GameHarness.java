/*
 * Test helper that starts the Gun MIDlet under Headless MicroEmulator inside the test JVM and
 * controls it through GameView. Key presses call GameView's key handlers directly on the test
 * thread. get, set and call use reflection to read and write GameView's private fields and
 * methods, and the private view field reached through GameView.gun. waitFor polls a condition
 * while the game's own frames run. Tests compose these into steps such as play, reachBoss and
 * shootPlayer.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.microemu.app.Headless;

/**
 * Runs the real Gun MIDlet in Headless MicroEmulator, in this JVM, and reaches GameView's fields
 * by reflection. Keys go through GameView.keyPressed as the emulator's key events do.
 */
final class GameHarness {

    /**
     * The emulator runs once per JVM, so every test in a JVM shares one MIDlet and its state.
     */
    private static boolean started = false;

    // Starts the MIDlet once per JVM; Headless returns after startApp, past the logo.
    static synchronized void start(String... options) {
        if (!started) {
            // The caller's options come first, then --appclassloader system, with the MIDlet class
            // name Gun last.
            String[] args = new String[options.length + 3];
            System.arraycopy(options, 0, args, 0, options.length);
            args[options.length] = "--appclassloader";
            args[options.length + 1] = "system";
            args[options.length + 2] = "Gun";
            Headless.main(args);
            // Set only after Headless.main returns. Because the method is synchronized, a second
            // caller waits instead of starting a second emulator.
            started = true;
        }
    }

    // From the language menu, picks the item at index and waits for the title menu.
    static void chooseLanguage(int index) {
        waitFor("language menu", () -> (Integer) get("state") == 10);
        // Down wraps through the five items, so the loop ends for any index from 0 to 4.
        while ((Integer) get("languageIndex") != index) {
            key(-2);
        }
        key(-5);
        waitFor("title menu", () -> (Integer) get("state") == 2);
    }

    // Starts a new game from the title menu and skips to the end of the intro of the given stage;
    // returns once READY has gone and play runs.
    static void play(int stage) {
        start();
        if ((Integer) get("state") == 10) {
            chooseLanguage(0);
        }
        // Select on the title menu. This starts a game only while the cursor is on Start, item 0.
        key(-5);
        waitFor("stage intro", () -> (Integer) get("state") == 3);
        set("stage", stage);
        set("stateTimer", 115);
        waitFor("play", () -> (Integer) get("state") == 4 && !(Boolean) get("readyPending"));
    }

    // Ends the scroll and returns once the stage's boss has had its first frame.
    static void reachBoss() {
        set("scrollOffset", 84);
        waitFor("the boss", () -> (Boolean) get("bossActive"));
        // bossTimer counts only in the frames after spawnBoss
        waitFor("the boss's first frame", () -> (Integer) get("bossTimer") > 0);
    }

    // Leaves the boss one hit and keeps the player under it, in range of its bullets, until it
    // falls.
    static void defeatBoss() {
        // Slot 5 is the boss's. With 1 health, the next hit finishes it.
        ints("enemyHealth")[5] = 1;
        // Each poll puts the player at the boss's x and 300 below it, keeping the player under the
        // boss as play goes on.
        waitFor("the boss's defeat", () -> {
            set("playerX", ints("enemyX")[5]);
            set("playerY", ints("enemyY")[5] + 300);
            return (Boolean) get("bossDefeated");
        });
    }

    // An enemy shot on the player, as the enemies' addShot leaves it.
    static void shootPlayer() {
        // Slot 0 of the shot arrays is overwritten, whatever it held, with a shot of type 0 that
        // does not move and sits on the player's position.
        ints("shotX")[0] = (Integer) get("playerX");
        ints("shotY")[0] = (Integer) get("playerY");
        ints("shotDx")[0] = 0;
        ints("shotDy")[0] = 0;
        ints("shotType")[0] = 0;
        ints("shotLife")[0] = 30;
        ((boolean[]) get("shotAlive"))[0] = true;
    }

    static int[] ints(String name) {
        return (int[]) get(name);
    }

    static GameView view() {
        try {
            Field f = Gun.class.getDeclaredField("view");
            f.setAccessible(true);
            // Gun's view field is private and not static. It is read from the Gun instance held in
            // GameView's static gun field.
            return (GameView) f.get(GameView.gun);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void key(int code) {
        // Runs on the caller's thread, so any work the handler does is finished when key returns.
        view().keyPressed(code);
    }

    static void release() {
        // One release with code 0 ends whatever key was held.
        call("keyReleased", 0);
    }

    // Presses and holds a key for the given number of frames of the game loop.
    static void hold(int code, int frames) throws InterruptedException {
        key(code);
        // 83 ms stands for one frame of the game loop, so 4 frames hold the key about 332 ms.
        Thread.sleep(83L * frames);
        release();
    }

    static Object get(String name) {
        try {
            Field f = field(name);
            return f.get(owner(f));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void set(String name, Object value) {
        try {
            Field f = field(name);
            f.set(owner(f), value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(String name) throws NoSuchFieldException {
        // Only fields declared in GameView itself are found, not inherited ones.
        Field f = GameView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // null for a static field, else the one GameView
    private static Object owner(Field f) {
        // Static fields are read with a null target. Instance fields belong to the one GameView
        // reached through view().
        return Modifier.isStatic(f.getModifiers()) ? null : view();
    }

    // True while one of the regular enemy slots, 0 to 4, is in use.
    static boolean enemyInPlay() {
        boolean[] alive = (boolean[]) get("enemyAlive");
        return alive[0] || alive[1] || alive[2] || alive[3] || alive[4];
    }

    static Object call(String name, Object... args) {
        try {
            for (Method m : GameView.class.getDeclaredMethods()) {
                // The first declared method with this name and argument count is used. Overloads
                // of equal count are not told apart.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(view(), args);
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + name);
    }

    interface Condition {
        boolean holds();
    }

    // Polls until the condition holds, failing after 30 seconds.
    static void waitFor(String what, Condition condition) {
        // 30 s deadline with 20 ms polls. The condition runs on the test thread while the game's
        // frames continue.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
