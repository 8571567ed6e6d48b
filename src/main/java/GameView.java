/*
 * Runs a MIDP vertically scrolling shooter. startGame shows a logo, opens the language menu,
 * restores settings from record store "GS" and starts the loop thread. Choosing a language in
 * keyPressed loads texts and sprites on the UI thread. Each pass of run calls updateState for the
 * state machine and world, then updatePlayer for input that keyPressed buffered, then repaints;
 * paint draws whatever the current state needs. Enemies, the boss, bullets, shots and pickups live
 * in fixed static parallel arrays shared by these methods. Positions are in tenths of a map pixel,
 * so a tile is 8 map pixels, 80 units and 12 screen pixels.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// A PRIMEIRA VISUALIZAÇÃO
// CONTRÓI A INTERFACE
// E CONTROLA A SAÍDA
public final class GameView extends Canvas implements Runnable {

    // SAÍDA DA ARMA
    // para que possamos fechar a aplicação
    public static Gun gun;

    /**
     * Shared random source. The code draws from it as Math.abs(random.nextInt() % n), which gives
     * 0 to n-1 with about equal odds. Each residue k and its negative fold onto the same value,
     * while 0 comes from multiples of n in both halves of the int range.
     */
    Random random = new Random();

    Graphics graphics;
    /**
     * Every string width and line height used for centring, wrapping and the soft-key band comes
     * from this one font. Changing it moves all text layout at once.
     */
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * loadTexts fills this with the 46 strings of the chosen language. The code reads them only by
     * fixed index, so the order inside each block of all.txt is part of the contract.
     */
    private static String[] texts;
    /**
     * While true, updateState stops the song and returns before any world update, updatePlayer
     * moves nothing, and paint draws the pause box. The left soft key and hideNotify set it. The
     * soft key, showNotify in states 3 and 5, and resetLevel clear it.
     */
    public static boolean paused = false;

    // imagens e texto
    private static Image[] sprites;
    /**
     * Loaded by paint on every state 0 frame and centred horizontally at y 89.
     */
    private static Image logoImage;
    /**
     * drawLoadingScreen reads the width and height of this image, so loadGameResources loads it
     * before its first repaint.
     */
    private static Image titleImage;
    /**
     * The stage title image. changeState(3) reloads it for each stage from image 281 + stage - 1.
     * The intro and stage-clear screens place their text rows below its height.
     */
    private static Image levelImage;
    /**
     * Scratch line list written by wrapText, which replaces it with a fresh 30-slot array and
     * returns a trimmed copy that callers store back here. The main menu reads its length after
     * drawing the high score to place the option text. The ending screen pages through the lines
     * stored by changeState(6), since state 6 does no wrapping.
     */
    private static String[] wrappedLines;

    /**
     * SOUND CONSTANTS
     */
    final static int SS_MENU = 0;
    /**
     * These values index songFiles and are stored in songIndex. playCurrentSong matches on them; a
     * songIndex of -1 makes it stop the player instead.
     */
    final static int SS_STAGE = 1;
    final static int SS_BOSS = 2;
    final static int SS_CLEAR = 3;


    /**
     * MAP CONSTANTS
     */
    final static int M_MAX = 10;
    /**
     * Map height in tiles for each stage, indexed by stage - 1. Every map is 16 tiles wide, so the
     * m and e resources of a stage hold rows * 16 bytes each. The view shows 16 rows, so a stage
     * starts with scrollOffset (rows - 16) * 8, which for stage 1 is (210 - 16) * 8 = 1552. Entry
     * 5 is the tallest map, which is why tileVariants is sized from it.
     */
    private static final int[] mapRows = {210, 210, 210, 200, 180, 590, 200, 200, 200, 200};
    /**
     * Bit n selects the background tile of stage n. drawScreen tests altTileMask & (1 << stage)
     * and draws sprites[1] when the bit is set, sprites[0] otherwise. For stage 3, 1 << 3 is 0x8,
     * which 0x508 contains; 0x508 has bits 3, 8 and 10 set.
     */
    private static int altTileMask = 0x508;

    /**
     * Score thresholds for extra lives, used in order through nextExtraLifeIndex. After the
     * twentieth, score gives no more lives.
     */
    private static final int[] extraLifeScores = {30000, 100000, 200000, 300000, 400000, 500000, 600000, 700000, 800000, 900000, 1000000, 1100000, 1200000, 1300000, 1400000, 1500000, 1600000, 1700000, 1800000, 1900000};

    /**
     * Printed on the stage intro screen and indexed by stage - 1, so it needs M_MAX entries.
     */
    private static final String[] bossNames = {"MASTER", "ROY", "NINJA", "CUTTER", "PIG JOE", "WOLF CHIEF", "GOLD SMITH", "LOS PUBLO", "FATMAN", "WINGATE"};

    /**
     * BONUSES THAT WE GIVE FOR KILLING THE BOSS
     */
    private static final int[] levelBonuses = {10000, 12000, 15000, 15000, 20000, 80000, 20000, 25000, 30000, 80000};
    /**
     * One intro subtitle per stage, built in loadGameResources once texts is loaded, and indexed
     * by stage - 1.
     */
    private static String[] levelSubtitles;


    /**
     * Selected shot pattern, 0 to 3, for firePlayerWeapon. It keeps its value between frames until
     * another pattern key is pressed. startNewGame and a fatal hit reset it to 0.
     */
    private static int firePattern = 0;
    /**
     * True while the ending screen is still adding lines to the current page. It turns false when
     * the page is full or the text ends, and the next-page keys set it again.
     */
    private boolean endingPageOpen;
    /**
     * Set once the last ending line has been drawn. Only then do select or 5 return from state 6
     * to the menu.
     */
    private boolean endingDone;

    /**
     * Page count that changeState(6) works out from the wrapped ending text. The paging code takes
     * one off per page.
     */
    private static int endingPages;
    /**
     * Line slot on the current ending page. It becomes a baseline y of pageRow * (font height + 1)
     * + font height + 2, and resets on each new page.
     */
    private static int pageRow = 0;
    /**
     * Index of the next wrappedLines entry to show in the ending. It stops advancing after entry
     * 14.
     */
    private static int endingLine = 0;

    /**
     * Hits left on the shield from pickup type 0, which sets it to 3. While it is above zero, a
     * hit costs one point and gives 5 frames of invulnerability instead of a life. The player is
     * then drawn with frames 4 to 6 at a different offset.
     */
    private static int shieldHits = 0;
    /**
     * Set by playerHit when it vibrates the phone. While it is true, updateState steps animFrame
     * through 0 to 12 and back to 0 on each playing frame.
     */
    private static boolean vibrationPending = false;

    private static int animFrame = 0;


    /**
     * TABLE FOR THE BOSS SPRITES FOR EACH LEVEL,
     * FOR EACH LEVEL THERE'S 8 SPRITES
     */
    private static final int[] bossSpriteBase = {220, 227, 232, 239, 243, 248, 253, 261, 269, 275};
    /**
     * While true, playerHit still vibrates but takes neither shield points nor lives. keyPressed
     * toggles it when the whole cheatCode sequence is typed on the main menu.
     */
    private static boolean cheatActive = false;
    /**
     * Cleared when the cheat sequence completes, and on every menu frame while the cheat is on. A
     * game over stops the song only while this is still true.
     */
    private static boolean cheatArmed = true;
    /**
     * Number of cheatCode entries matched so far. Any key that does not match the expected entry
     * resets it to 0.
     */
    private static int cheatPos = 0;
    /**
     * Key codes that must arrive in this order on the main menu; keyPressed compares them one at a
     * time.
     */
    private static final int[] cheatCode = {42, 50, 54, 57, 50, 54, 57, 42};
    /**
     * Main menu option: 0 starts a game, 1 toggles vibration, 2 toggles music. Left and right wrap
     * it through 0, 1 and 2, and changeState resets it to 0.
     */
    static int menuCursor = 0;


    // to control music
    private Player player;
    /**
     * Resource names indexed by the SS_ constants, so their order must match SS_MENU, SS_STAGE,
     * SS_BOSS and SS_CLEAR.
     */
    private String[] songFiles;
    /**
     * Music plays only while this is false, because every song start goes through
     * playCurrentSong, which returns when it is true.
     */
    private static boolean musicOff = true;
    /**
     * The song the next playCurrentSong starts. Stage setup, boss spawn and stage clear set it
     * before calling, and -1 stops the player instead.
     */
    private static int songIndex = -1;
    /**
     * Selected language, 0 to 4. It picks which 46-string block loadTexts reads, wraps at both
     * ends in the language menu, and is written to the record store.
     */
    private int languageIndex;
    /**
     * The five names read from the head of all.txt and listed by paint in state 10.
     */
    private String[] languageNames;
    /**
     * One block holding every image file back to back, read after the offset table. loadSprite
     * decodes each image from its slice.
     */
    private byte[] imageData;

    /**
     * Progress counter that drawLoadingScreen shows as a bar out of 301. loadGameResources
     * advances it once per step and once per sprite.
     */
    private int loadProgress;
    /**
     * Soft-key labels. drawHudText draws entry 0 at the bottom left and entry 1 right-aligned at
     * the bottom right. State changes, pause and the music toggle rewrite them.
     */
    private String[] hudText;
    /**
     * Keeps run looping. Only the exit key in states 1 and 2 clears it, which ends the thread
     * after its current frame.
     */
    private boolean running;
    /**
     * Counted up by loadLevelImage and reset by changeState(3).
     */
    private int loadStep;
    /**
     * Key code of the last press, cleared to 0 by any release. Only this one key is tracked, so a
     * second press replaces the first, and releasing either key stops input.
     */
    private int lastKey;
    /**
     * Bit mask that keyToMask builds from lastKey at the start of every updatePlayer. The ending
     * screen also reads and clears it in paint.
     */
    private int keyMask;
    /**
     * Start offsets of the 291 images in the img resource plus one end entry, so image i spans
     * imageOffsets[i] up to imageOffsets[i + 1].
     */
    private int[] imageOffsets;
    /**
     * Screen state: 0 logo, 1 loading, 2 main menu, 3 stage intro, 4 playing, 5 stage clear, 6
     * ending, 10 language menu, and -1 before startGame. updateState, updatePlayer, paint and
     * keyPressed all switch on it. Most changes go through changeState, which also sets songs and
     * labels.
     */
    private static int state = -1;
    /**
     * When vibrationOff is false, a hit vibrates the phone for 800 ms. This flag does not affect
     * music.
     */
    private static boolean vibrationOff = true, readyPending = false;
    /**
     * bossActive turns on when the scroll reaches the top; it enables updateBoss, reinforcements
     * and bullet-versus-shot hits. bossDefeated is set when the boss health reaches 0; it makes
     * playerHit ignore hits and leads to state 5 after 24 frames.
     */
    private static boolean bossDefeated = false, bossActive = false;
    /**
     * Frames since the last reinforcement spawn. spawnReinforcements adds one per frame and spawns
     * at 30, or at 15 on stages 9 and 10.
     */
    private static int bossTimer = 0;
    /**
     * True from a fatal hit until the respawn or game over. It blocks movement, firing, contact
     * checks, shot hits and kill scoring, and makes updateState run the death countdown.
     */
    private static boolean dying = false;
    /**
     * World position of the player's centre, in tenths of a map pixel. updatePlayer clamps x to
     * 60..1220 and y to 128..1200, so at 80 units per tile x stays within columns 0 to 15.
     */
    private static int playerX = 500;
    private static int playerY = 500;
    /**
     * playerFrame is added to sprite 212 when drawing. advanceAnimation sets it from animCounter,
     * and the death animation forces frame 3.
     */
    private static int playerFrame = 0;
    private static int animCounter = 0;
    /**
     * Trial offset read by isPlayerPositionFree, which takes no parameters, so each caller must
     * set both fields before calling it.
     */
    private static int moveDx = 0;
    private static int moveDy = 0;
    /**
     * Frames of invulnerability left after a shielded hit. The player is drawn only on frames
     * where this is a multiple of 3, which makes it blink.
     */
    private static int invulnTimer = 0;
    private static int nextExtraLifeIndex = 0;
    /**
     * Current stage, 1 to M_MAX. Most per-stage tables are indexed with stage - 1.
     */
    private static int stage = 1;
    /**
     * addScore raises it live whenever score passes it, and saveSettings writes it to the record
     * store.
     */
    private static int highScore = 0;
    // score and pickups
    private static int[] pickupCounts = new int[4];
    private static int score = 0;
    /**
     * Marks the start of each loop pass so run can sleep for the rest of the 83 ms frame.
     */
    static long frameStartTime;
    static int frameCount = 0;
    static int frameLimit;
    /**
     * Frames spent in the current phase. changeState and resetLevel reset it. The ready,
     * game-over, boss-defeated, death, intro and stage-clear phases each compare it with their own
     * limit.
     */
    static int stateTimer = 0;
    /**
     * These flags carry key presses from keyPressed, which runs on the UI thread, to updatePlayer
     * on the game thread. Each is cleared after use, so state changes caused by keys happen
     * between frames.
     */
    static boolean pendingAction = false;
    static boolean pendingPause = false;
    static boolean pendingBack = false;

    // stage clear sprite positions
    static int[] creditX = new int[10];
    static int[] creditY = new int[10];
    /**
     * ENEMY SET
     */
    static boolean enemyAlive[] = new boolean[6];
    /**
     * Slots 0 to 4 of these parallel enemy arrays hold normal enemies and slot 5 holds the boss.
     * enemyJumpOffset is the height above the enemy's ground position and is subtracted when
     * drawing. Bullets hit only when it is 0, while contact damage needs it to be 0 or less.
     */
    static int enemyType[] = new int[6];
    static int enemyX[] = new int[6];
    static int enemyY[] = new int[6];
    static int enemyJumpOffset[] = new int[6];
    static int enemySprite[] = new int[6];
    static int enemyFrame[] = new int[6];
    /**
     * Hits left. killEnemy and damageBoss take one per hit, and an enemy at 0 health keeps its
     * slot while its death animation plays.
     */
    static int enemyHealth[] = new int[6];
    static boolean enemyHit[] = new boolean[6];
    static int enemyState[] = new int[6];
    static int enemyTimer[] = new int[6];
    /**
     * Sprite size in map pixels. Drawing centres the sprite on its position using width >> 1, and
     * bullet hits use 5 * width world units, which is half of width * 10.
     */
    static int enemyWidth[] = new int[6];
    static int enemyHeight[] = new int[6];

    /**
     * Boss waypoint and jump state. bossTargetX/Y is where the boss heads next. After each
     * landing, bossDistance, bossSteps and bossSpeed give the next jump arc, with bossSpeed as the
     * upward speed added to enemyJumpOffset each frame.
     */
    static int bossTargetX;
    static int bossTargetY;
    static int bossDistance;
    static int bossSteps;
    static int bossSpeed;
    /* TABLE OF PLAYER BULLETS
     * MAX BULLETS ON SCREEN, FOR THE PLAYER AND FOR THE ENEMIES
     */
    final static int MAX_BULLETS = 20;
    /**
     * Player bullets. addPlayerBullet fills the first free slot, and a bullet dies when its life
     * runs out or it meets a solidity 1 tile.
     */
    static boolean bulletAlive[] = new boolean[MAX_BULLETS];
    static int bulletX[] = new int[MAX_BULLETS];
    static int bulletY[] = new int[MAX_BULLETS];
    static int bulletDx[] = new int[MAX_BULLETS];
    static int bulletDy[] = new int[MAX_BULLETS];
    static int bulletLife[] = new int[MAX_BULLETS];

    /**
     * Frames until the next volley. updateState counts it down, and firePlayerWeapon fires only at
     * 0 or below.
     */
    static int fireCooldown = 0;

    /*
     * Table of shots fired by the enemies and the Boss
     **/
    static boolean shotAlive[] = new boolean[MAX_BULLETS];
    /**
     * Enemy and boss shots. shotType chooses how a shot moves, how it is drawn and how it hurts
     * the player. addShot fills the first free slot.
     */
    static int shotType[] = new int[MAX_BULLETS];

    static int shotX[] = new int[MAX_BULLETS];
    static int shotY[] = new int[MAX_BULLETS];
    static int shotDx[] = new int[MAX_BULLETS];
    static int shotDy[] = new int[MAX_BULLETS];
    static int shotLife[] = new int[MAX_BULLETS];
    /**
     * Stage of a type 4 shot: 0 flying out, 1 hovering for 10 frames, 2 homing on the player for
     * 30 frames.
     */
    static int shotPhase[] = new int[MAX_BULLETS];
    /**
     * Copied from the destroyable table in addShot; true for shots the player's bullets can
     * destroy.
     */
    static boolean shotDestroyable[] = new boolean[MAX_BULLETS];

    /**
     * PICKUPS DROPPED BY ENEMIES
     */
    final static int MAX_PICKUPS = 5;
    /**
     * Dropped pickups, at most 5 at once. They scroll with the map and are collected within 80
     * units on both axes.
     */
    static boolean pickupAlive[] = new boolean[MAX_PICKUPS];
    static int pickupType[] = new int[MAX_PICKUPS];
    static int pickupX[] = new int[MAX_PICKUPS];
    static int pickupY[] = new int[MAX_PICKUPS];

    /**
     * Scroll divider: the map advances one step only on frames where this reaches 2, that is every
     * second frame.
     */
    static int moveTick = 0;
    /**
     * True while the map scrolls. It is cleared when the boss appears and by a fatal hit, and
     * resetLevel sets it again.
     */
    static boolean scrolling = true;
    /**
     * Number of valid entries in decorTile, decorX and decorY for the current stage.
     */
    static int decorCount = 0;
    /**
     * THE MAP:
     * THE LEVELS ARE MADE OF THIS TABLES
     **/
    static int scrollOffset;
    /**
     * mapTiles[x][y] holds the tile number for column 0..15 and map row y. spawnMap is the same
     * grid holding enemy types, which spawn when their row reaches the top. loadStageMap rebuilds
     * both, and they are dropped when a stage ends.
     */
    static byte[][] mapTiles = null;
    static byte[][] spawnMap = null;
    /**
     * Decor tiles of the current map with their column and row. loadStageMap collects them so
     * drawScreen can draw them in a separate pass; there is room for 100.
     */
    static int[] decorTile = new int[100];
    static int[] decorX = new int[100];
    static int[] decorY = new int[100];
    /**
     * Checkerboard pattern, 0 to 3 per map cell, filled once in the constructor. drawScreen uses
     * it to vary the sprite of tile 57.
     */
    private byte[][] tileVariants;
    /**
     * True for tile numbers drawn in the decor pass instead of the tile pass. The constructor
     * fills it.
     */
    static boolean[] isDecorTile = new boolean[106];
    /**
     * Sprite offset for each tile number; the image drawn is sprites[85 + tileSprite[tile]].
     */
    static int[] tileSprite = {0, 0, 0, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 70, 71, 72, 66, 67, 68, 69, 73, 74, 75, 76, 85, 89, 91, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 0, 0, 0, 0};
    /**
     * Solidity per tile number. 0 is open; 1 stops the player, enemies and player bullets; 2 stops
     * the player and enemies but lets bullets pass.
     */
    static int[] tileSolidity = {0, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 0, 0, 0, 2, 1, 1, 0, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 2, 2, 0, 2, 0, 0, 0, 2, 0, 2, 0, 2, 0, 1, 1, 1, 1, 0, 0};
    /**
     * Set when the last life is lost. updateState then counts 96 frames to the main menu while
     * paint shows the game-over text.
     */
    private static boolean gameOver = false;


    /**
     * Sets up the instance fields, full-screen mode, the decor table and the checkerboard. Images,
     * texts and maps are loaded later, so no game state can run until loadGameResources and
     * loadStageMap have filled them.
     */
    public GameView(Gun midlet) {
        new StaticInitHolder();
        languageIndex = 0;
        loadProgress = 0;
        hudText = new String[2];
        running = true;
        loadStep = 0;
        gun = midlet;
        lastKey = 0;
        keyMask = 0;
        songFiles = new String[]{"loading.mid", "level.mid", "boss.mid", "complete.mid"};

        endingPageOpen = true;
        endingDone = false;
        // Sized by the tallest map (stage 6, 590 rows), so it covers every stage's rows.
        tileVariants = new byte[16][mapRows[5]];

        int xBit = 0, yBit = 0;
        setFullScreenMode(true);
        //compute which tiles are decor (scenery, not walls)
        for (int i = 0; i <= 105; i++) {
            isDecorTile[i] = false;
            // Decor ranges are 13 to 24, 61 to 68 and 72 to 105. Every other tile number above 2
            // is drawn in the normal tile pass.
            if (i >= 13 && i <= 24) {
                isDecorTile[i] = true;
            } else if (i >= 61 && i <= 68) {
                isDecorTile[i] = true;
            } else if (i >= 72 && i <= 105) {
                isDecorTile[i] = true;
            }
        }

        // initialize tile variant arrays with a checkerboard pattern
        for (int tx = 15; tx >= 0; tx--) {
            for (int ty = mapRows[5] - 1; ty >= 0; ty--) {
                // The value is (tx & 1) + 2 * (ty & 1): column 0 row 0 gives 0, column 1 row 0
                // gives 1, column 0 row 1 gives 2, and column 1 row 1 gives 3.
                xBit = tx & 1;
                yBit = (ty & 1) << 1;
                tileVariants[tx][ty] = (byte) (xBit + yBit);
            }

        }
    }

    // memory monitor
    private static String memoryUsage() {
        // Returns used and total heap bytes as "used/ total", where used is total minus free.
        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        long used = total - free;
        return "" + used + "/ " + total;
    }

    /**
     * Record layout: int highScore, boolean musicOff, boolean vibrationOff, int languageIndex,
     * read back in the same order from record 1 by loadSettings. Deleting first keeps that as the only record.
     * deleteRecordStore throws when the store does not exist, so this relies on loadSettings
     * having created it at start-up.
     */
    public final void saveSettings() {
        RecordStore store = null;

        try {
            // delete old score record
            RecordStore.deleteRecordStore("GS");

            store = RecordStore.openRecordStore("GS", true);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);

            // write data
            data.writeInt(highScore);
            data.writeBoolean(musicOff);
            data.writeBoolean(vibrationOff);
            data.writeInt(languageIndex);

            data = null;
            // DataOutputStream writes each int as 4 bytes and each boolean as 1, so the record is
            // 10 bytes long.
            byte buffer[] = bytes.toByteArray();
            store.addRecord(buffer, 0, buffer.length);

        } catch (Exception e) {
        } finally {
            try {
                // If deleting or opening the store threw, store is still null here. The resulting
                // exception is swallowed by this inner catch, so a failed save leaves no visible
                // trace.
                store.closeRecordStore();
            } catch (Exception f) {
            }
        }
    }

    // LOAD SCORE
    private void loadSettings() {
        // Loads the saved settings. On an empty store it sets the defaults: high score 0, music
        // and vibration on, first language. Opening with create true also makes sure the store
        // exists for a later saveSettings. If anything throws, the fields keep their start values,
        // which have music and vibration off.
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("GS", true);

            if (store.getNumRecords() == 0) {
                highScore = 0;
                musicOff = false;
                vibrationOff = false;
                languageIndex = 0;
            } else {
                // A new store gives its first record ID 1. saveSettings deletes and recreates the
                // store before writing, so the record it writes is the store's first.
                byte buffer[] = store.getRecord(1);
                DataInputStream data = new DataInputStream(new ByteArrayInputStream(buffer));

                // read data
                highScore = data.readInt();
                musicOff = data.readBoolean();
                vibrationOff = data.readBoolean();
                languageIndex = data.readInt();

                data.close();
                data = null;
                buffer = null;
            }
        } catch (Exception e) {
        } finally {
            // close record store
            try {
                store.closeRecordStore();
            } catch (Exception f) {
            }
            store = null;
        }
    }

    /**
     * Draws one soft-key label in the bottom band. An x of 0 selects hudText[0] at the left edge.
     * Any other value selects hudText[1], right-aligned with a one-pixel margin at x = 176 - width
     * - 1, so a 40-pixel label starts at 135.
     */
    private void drawHudText(Graphics g, int x) {
        g.setColor(255, 255, 255);
        if (x == 0) {
            g.setColor(255, 255, 255);
            drawText(g, hudText[0], 1, 208);
        } else {
            drawText(g, hudText[1], 176 - font.stringWidth(hudText[1]) - 1, 208);
        }
    }

    // TEXTO
    private static void drawText(Graphics g, String text, int x, int y) {
        // The anchor makes y the bottom of the text, so callers pass the line's lower edge; 208 is
        // the bottom of the layout.
        g.drawString(text, x, y, Graphics.BOTTOM | Graphics.LEFT);
    }

    // OBJETOS
    private static void drawSprite(Graphics g, Image data, int x, int y) {
        // The anchor makes (x, y) the sprite's top-left corner, so callers subtract half sizes
        // themselves to centre a sprite.
        g.drawImage(data, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // CARGAR TEXTURAS
    private void loadGameResources(Graphics g) {
        // Runs on the UI thread from the language menu's select key. It sets state 1 so that each
        // repaint and serviceRepaints pair draws the progress bar at once. It then loads the texts
        // for languageIndex, the title image, the offset table with the image block, and then each
        // sprite. Setting state 2 at the end goes straight to the main menu without changeState.
        state = 1;
        loadTexts();
        // Right soft-key label for the menu, the same one changeState(2) sets.
        hudText[1] = texts[13];
        try {
            titleImage = Image.createImage("/0.png");
            loadProgress = 0;
            repaint();
            serviceRepaints();
            // leer datos
            imageOffsets = new int[292];
            // Reads the 291 offsets and then the whole image block in one pass; the sprite loop
            // below depends on both.
            loadImageOffsets(imageOffsets, 291);
            loadProgress++;
            repaint();
            serviceRepaints();
            // lea uno por uno
            sprites = new Image[240];
            loadProgress++;
            // Each sprite sits in its own try, so an image that fails to load leaves its slot
            // empty while the bar keeps advancing.
            for (int i = 0; i < 291; i++) {
                try {
                    sprites[i] = loadSprite(i);
                } catch (Exception e) {
                }
                loadProgress++;
                repaint();
                serviceRepaints();
            }
            // One subtitle per stage, with stages 9 and 10 sharing texts[42]. It must be built
            // after loadTexts.
            levelSubtitles = new String[]{texts[34], texts[35], texts[36], texts[37], texts[38], texts[39], texts[40], texts[41], texts[42], texts[42]};
        } catch (Exception e) {
            System.out.println("LOAD GAME RESOURCES " + e.toString() + " " + e.getMessage());
        }
        // Clears the key state before the main menu takes over.
        lastKey = 0;
        keyMask = 0;
        state = 2;
    }

    // LEER SPRITES...
    private Image loadSprite(int spriteIndex) {
        // Decodes image number spriteIndex from imageData. Offsets are absolute in the resource
        // while imageData starts at the first image, hence the subtraction of imageOffsets[0].
        // With offsets 100, 900 and 1300 for images 0, 5 and 6, image 5 starts at byte 800 and is
        // 400 bytes long. Returns null if decoding fails.
        Image img = null;
        try {
            // decode the sprite from its slice of the data block
            img = Image.createImage(imageData, imageOffsets[spriteIndex] - imageOffsets[0],
                    imageOffsets[spriteIndex + 1] - imageOffsets[spriteIndex]);
        } catch (Exception e) {
            System.out.println("loadImagesFromStream " + e);
        } finally {
            // Garbage collection runs after every image, whether or not it loaded.
            System.gc();
        }
        return img;
    }

    /**
     * Converts map pixels to screen pixels by 12 / 8, truncating: 8 becomes 12, 5 becomes 7, and 1
     * becomes 1.
     */
    private static int scaleToScreen(int val) {
        return val * 12 / 8;
    }

    /**
     * Title image for the stage: stage 1 uses image 281 and stage 10 uses image 290. It counts
     * loadStep and forces a repaint after loading.
     */
    private void loadLevelImage() {
        try {
            levelImage = loadSprite(281 + stage - 1);
            loadStep++;
            repaint();
            serviceRepaints();
        } catch (Exception e) {
        }
    }

    // JEFES
    private void loadBossSprites(int level) {
        // Overwrites sprite slots 220 to 227 with eight images starting at bossSpriteBase[level -
        // 1], so boss sprite numbers 220 to 227 (hex 0xdc to 0xe3) show the current stage's boss;
        // for level 2 these are images 227 to 234. loadSprite returns null for an image it cannot
        // decode, and that null replaces the slot.
        for (int i = 0; i < 8; i++) {
            try {
                sprites[i + 220] = loadSprite(bossSpriteBase[level - 1] + i);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Switches to the language list (state 10) and reads the five names it shows.
     */
    private final void showLanguageMenu() {
        state = 10;
        loadLanguageNames();
    }

    // PRESENTACION
    public final void startGame() {
        // Shows the logo for 2.4 seconds on the calling thread, then the state 10 menu. Settings
        // are restored before the loop starts, so the saved languageIndex is already highlighted.
        try {
            state = 0;
            repaint();
            serviceRepaints();
            Thread.sleep(2400);
            // go to menu
            showLanguageMenu();
            // load score and settings
            loadSettings();
            // fire up thread
            new Thread(this).start();
        } catch (Throwable t) {
        }
    }

    /**
     * Reads the first five UTF strings of all.txt, which loadTexts later skips. If reading fails
     * part way, the remaining names stay null.
     */
    private final void loadLanguageNames() {
        DataInputStream lineReader = null;
        languageNames = new String[5];
        try {
            lineReader = new DataInputStream(getClass().getResourceAsStream("/all.txt"));
            for (int i = 0; i < 5; i++) {
                languageNames[i] = lineReader.readUTF();
            }
        } catch (Throwable er) {
        } finally {
            try {
                lineReader.close();
            } catch (Exception e) {
            }
        }
    }

    // worldmap and enemies
    private void loadStageMap() {
        // Loads the current stage's tile map from resource "m" + stage and its spawn grid from "e"
        // + stage into fresh 16-by-rows arrays, and rebuilds the decor list. Both files hold rows
        // * 16 bytes stored row by row, so stage 1 needs 210 * 16 = 3360 bytes each. A short or
        // missing map file leaves the unread part of the buffer at zero.
        mapTiles = null;
        spawnMap = null;
        DataInputStream reader = null;
        // One buffer serves both files and is sized for the stage's full grid.
        final byte[] buffer = new byte[mapRows[stage - 1] * 16];
        mapTiles = new byte[16][mapRows[stage - 1]];
        spawnMap = new byte[16][mapRows[stage - 1]];
        try {

            reader = new DataInputStream(getClass().getResourceAsStream("m" + stage));

            int j = 0;
            // read may return fewer bytes than asked, so the loop keeps reading from offset i
            // until the buffer is full or the stream reports its end with -1.
            for (int i = 0; i < buffer.length; i += j) {
                j = reader.read(buffer, i, buffer.length - i);
                if (j == -1) {
                    break;
                }
            }
            reader.close();
            reader = null;
        } catch (Exception err) {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
            }
        } finally {
            System.gc();
        }
        // CONVERTIR
        decorCount = 0;
        for (int y = 0; y < mapRows[stage - 1]; y++) {
            for (int x = 0; x < 16; x++) {
                // The file is row-major: cell (x, y) is byte x + y * 16, so column 3 of row 2 is
                // byte 35. The arrays are indexed [x][y].
                mapTiles[x][y] = buffer[x + (y * 16)];
                // save off a copy of all decor map tiles
                if (isDecorTile[mapTiles[x][y]]) {
                    decorTile[decorCount] = mapTiles[x][y];
                    decorX[decorCount] = x;
                    decorY[decorCount] = y;
                    decorCount++;
                }
            }
        }


        // leer enemigos
        try {
            // The spawn grid is read into the same buffer, over the map bytes already copied out
            // above.
            reader = new DataInputStream(getClass().getResourceAsStream("e" + stage));
            int j = 0;
            for (int i = 0; i < buffer.length; i += j) {
                j = reader.read(buffer, i, buffer.length - i);
                if (j == -1) {
                    break;
                }
            }
            reader.close();
            reader = null;
        } catch (Exception err) {
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
            }
        }


        for (int y = 0; y < mapRows[stage - 1]; y++) {
            for (int x = 0; x < 16; x++) {
                // A nonzero byte is the enemy type that spawnEnemy places in that column when
                // updateState scrolls the row to the top of the view.
                spawnMap[x][y] = buffer[x + (y * 16)];
            }
        }

    }

    // MAIN HILO
    public final void run() {
        // The game loop runs one pass per frame, paced at 83 ms. Exceptions from a frame are
        // caught inside the loop, so a failing frame does not end the thread.
        while (running) {
            // Yields before each frame so the UI thread can deliver key events.
            Thread.yield();
            try {
                frameStartTime = System.currentTimeMillis();
                // The world update comes first, then input and player movement, then a paint.
                // serviceRepaints returns only after paint has run, so this frame's drawing is
                // finished before the next update starts.
                updateState();

                updatePlayer();
                repaint();
                serviceRepaints();
                // FRAME LIMIT
                frameCount++;
                frameLimit = 1;
                if (frameCount >= frameLimit) {
                    frameCount = 0;
                }
                // Sleeps for what is left of 83 ms, about 12 frames per second. A frame that took
                // 30 ms sleeps 53 ms; one that took 90 ms does not sleep. All frame counts in the
                // game run at this rate, so 24 frames is about 2 seconds.
                if (System.currentTimeMillis() - frameStartTime < 83) {
                    Thread.sleep(83 - (System.currentTimeMillis() - frameStartTime));

                }
            } catch (Exception e) {
            }
        }
    }

    private void updatePlayer() {
        // Applies the buffered key flags, then in state 4 turns the current key into a movement
        // step, a fire pattern and a volley. isPlayerPositionFree tests movement one axis at a
        // time, so the player slides along walls instead of stopping dead.
        int stickX = 0, stickY = 0, moveX = 0, moveY = 0;
        int run;
        // Recomputed from lastKey every frame, so holding a key keeps it acting until the key is
        // released.
        keyMask = keyToMask();

        // The select action runs before pause and back handling in the same frame.
        if (pendingAction) {
            applyMenuChoice();
            pendingAction = false;
        }

        // Only state 4 reacts to the pause key; every other state drops the flag.
        if (pendingPause) {
            // action depends on state
            switch (state) {
                // The left soft key (code -6) toggles pause, except during the ready text and game
                // over.
                case 4:
                    // toggle pause
                    if (paused == true) {
                        paused = false;
                        hudText[0] = texts[16];
                        // Unpausing restarts the stage song, which plays only when musicOff is
                        // false.
                        if (musicOff == false) {
                            hudText[1] = texts[32];
                            playCurrentSong();
                        } else {
                            hudText[1] = texts[31];
                        }
                    } else if (readyPending || gameOver) {
                        //bypass
                    } else {
                        paused = true;
                        stopSong();
                        hudText[0] = texts[15];
                        hudText[1] = texts[14];
                    }
                    break;
            }
            pendingPause = false;
        }

        // The right soft key (-7) toggles music in states 3, 4 and 5. In state 4 while paused it
        // instead quits the run to the main menu.
        if (pendingBack) {
            // sonido
            switch (state) {
                case 3:
                    // Turning music off stops the player at once; turning it on restarts whatever
                    // song songIndex holds.
                    if (musicOff == false) {
                        musicOff = true;
                        hudText[1] = texts[31];
                        stopSong();
                    } else {
                        musicOff = false;
                        hudText[1] = texts[32];
                        playCurrentSong();
                    }
                    break;
                case 4:
                    // From the pause screen the back key abandons the run: the song stops and
                    // changeState(2) shows the menu. paused stays set until the next resetLevel.
                    if (paused == true) {
                        stopSong();
                        changeState(2);
                    } else if (musicOff == false) {
                        musicOff = true;
                        hudText[1] = texts[31];
                        stopSong();
                    } else {
                        musicOff = false;
                        hudText[1] = texts[32];
                        playCurrentSong();
                    }

                    break;
                case 5:
                    if (musicOff == false) {
                        musicOff = true;
                        hudText[1] = texts[31];
                        stopSong();
                    } else {
                        musicOff = false;
                        hudText[1] = texts[32];
                        playCurrentSong();
                    }
            }
            pendingBack = false;
        }
        // Movement, pattern keys and firing run only in live play: not paused, not during the
        // ready text or game over, and not while dying.
        if (state == 4) {
            if (!paused && !readyPending && !gameOver && !dying) {
                moveDx = 0;
                moveDy = 0;
                // keyToMask returns at most one bit, so exactly one branch below applies. Keys 1,
                // 3, 7 and 9 are the only diagonals. Keys 2, 4, 6 and 8 and the arrow bits give
                // straight moves of 20 units.
                if (0 != (keyMask & 2)) {
                    moveX = -20;
                    moveY = -20;
                } else if (0 != (keyMask & 8)) {
                    moveX = 20;
                    moveY = -20;
                } else if (0 != (keyMask & 0x80)) {
                    moveX = -20;
                    moveY = 20;
                } else if (0 != (keyMask & 0x200)) {
                    moveX = 20;
                    moveY = 20;
                } else {
                    // move north
                    if (0 != (keyMask & 4)) {
                        stickY = -20;
                    }
                    if (0 != (keyMask & 16)) {
                        stickX = -20;
                    }
                    if (0 != (keyMask & 0x40)) {
                        stickX = 20;
                    }
                    if (0 != (keyMask & 0x100)) {
                        stickY = 20;
                    }

                    // support game button controls as well
                    if (0 != (keyMask & 0x20000)) {
                        stickY = -20;
                    }
                    if (0 != (keyMask & 0x10000)) {
                        stickX = -20;
                    }
                    if (0 != (keyMask & 0x40000)) {
                        stickX = 20;
                    }
                    if (0 != (keyMask & 0x80000)) {
                        stickY = 20;
                    }
                    moveX = stickX;
                    moveY = stickY;
                }
                // ROTATE
                if (0 != (keyMask & 0x800)) {
                    firePattern = 2;
                } else if (0 != (keyMask & 1)) {
                    firePattern = 1;
                } else if (0 != (keyMask & 0x400)) {
                    firePattern = 3;
                } else if (0 != (keyMask & 0x20)) {
                    firePattern = 0;
                }


                // While pickupCounts[1] is above zero each step doubles, so 20 units becomes 40.
                run = 1;
                if (pickupCounts[1] > 0) {
                    run = 2;
                }
                moveX *= run;
                moveY *= run;

                boolean canMoveX = false;
                boolean canMoveY = false;

                // The horizontal test adds a 20-unit downward offset while the map scrolls and
                // none otherwise. The vertical test below uses the new y with no sideways step.
                moveDx = moveX;
                moveDy = scrolling ? 20 : 0;
                if (isPlayerPositionFree()) {
                    canMoveX = true;
                }

                moveDx = 0;
                moveDy = moveY;
                if (isPlayerPositionFree()) {
                    canMoveY = true;
                }

                // Each axis moves only if its own test passed, so being blocked in one direction
                // still allows the other.
                if (canMoveX) {
                    moveDx = moveX;
                    playerX += moveDx;
                }
                if (canMoveY) {
                    moveDy = moveY;
                    playerY += moveDy;
                } // we bump into a wall moving north, so kick off a
                // routine to find some space off to the side
                else {
                    if (scrolling && scrollOffset > 80) {
                        playerY += 10;
                        if (playerY > 1200) {
                            // try to find space to the left or right
                            int dir = (playerX < 640) ? 0 : 1, offX = 0;
                            for (int k = 0; k < 10; k++) {
                                if (dir == 0) {
                                    offX += 10;
                                } else {
                                    offX -= 10;
                                }

                                // CHEQUEAR SI TOCA LA ORILLA DEL MAPA
                                if (((playerX + offX) / 10 >> 3) < 0) {
                                    k = 10;
                                    playerX += 10;
                                } else if (((playerX + offX) / 10 >> 3) > 15) {
                                    k = 10;
                                    playerX -= 10;
                                } // CHEQUEAR SI SE ENCUENTRA EN EL MURO
                                else if (tileSolidity[mapTiles[((playerX + offX) / 10 >> 3)][((playerY / 10) + scrollOffset) >> 3]] == 0) {
                                    k = 10;
                                    playerX += offX;
                                } else {
                                    // keep searching until a free tile or an edge is found
                                    k = 0;
                                }
                            }
                            // put the player "against the wall"
                            playerY = 1200;
                        }
                    }
                }
                // RANGOS DE MOVIMIENTO
                if (playerY < 128) {
                    playerY = 128;
                }
                if (playerY > 1200) {
                    playerY = 1200;
                }
                if (playerX < 60) {
                    playerX = 60;
                }
                if (playerX > 1220) {
                    playerX = 1220;
                }

                // make the player fire weapon
                firePlayerWeapon(firePattern);
            }
        }
    }

    private void updateState() {
        // Advances one frame of the current state. States 3 and 5 count stateTimer to fixed limits
        // and then change state. State 4 runs the whole world in order: the ready, game-over,
        // boss-defeated and death timers, invulnerability, scrolling and spawning, pickups,
        // bullets and their hits, contact damage, shots, each enemy's behaviour, and finally the
        // boss.
        int col;
        switch (state) {
            case 2:
                // Keeps cheatArmed off while the cheat is active on the menu.
                if (cheatActive) {
                    cheatArmed = false;
                }
                break;
            case 3:
                // The stage intro lasts 120 frames, about 10 seconds, before the map is loaded and
                // play starts.
                stateTimer++;
                if (stateTimer >= 120) {
                    // cambiar coordenadas a nivel
                    scrollOffset = ((mapRows[stage - 1]) - 16) << 3;
                    loadStageMap();
                    resetLevel();
                    songIndex = SS_STAGE;
                    changeState(4);
                }
                break;
            case 4:
                if (vibrationPending) {
                    animFrame = (animFrame == 12 ? 0 : (animFrame + 1));
                }
                // A paused game stops the song on every frame and skips the rest of the update, so
                // nothing moves.
                if (paused == true) {
                    stopSong();
                    return;
                }
                // The ready text holds the world for 24 frames (about 2 s), then clears itself and
                // resets stateTimer for the other timers.
                if (readyPending) {
                    stateTimer++;
                    if (stateTimer >= 24) {
                        readyPending = false;
                        stateTimer = 0;
                    }
                    break;
                }
                // Game over waits 96 frames, about 8 s, before returning to the menu.
                if (gameOver) {
                    stateTimer++;
                    if (stateTimer >= 96) {
                        if (cheatArmed) {
                            stopSong();
                        }
                        changeState(2);
                    }
                    break;
                }
                // A defeated boss waits 24 frames before the stage-clear state. There is no break,
                // so the rest of the frame still runs and the boss death animation plays.
                if (bossDefeated) {
                    stateTimer++;
                    if (stateTimer >= 24) {
                        stopSong();
                        songIndex = -1;
                        changeState(5);
                    }
                }
                // After a fatal hit, animCounter counts freely and stateTimer starts only once
                // animCounter reaches 10, so the player shows frame 3 for about 10 + 24 frames.
                // Then each of pickupCounts[1] to [3] loses one point. A remaining life restarts
                // the level from its checkpoint; otherwise game over begins.
                if (dying) {
                    animCounter++;
                    playerFrame = 3;
                    if (animCounter >= 10) {
                        stateTimer++;
                        if (stateTimer >= 24) {
                            for (int o = 1; o < 4; o++) {
                                if (pickupCounts[o] > 0) {
                                    pickupCounts[o]--;
                                }
                            }
                            if (pickupCounts[0] > 0) {
                                pickupCounts[0]--;
                                playCurrentSong();
                                resetLevel();
                            } else {
                                stateTimer = 0;
                                gameOver = true;
                                stopSong();
                            }
                        }
                    }
                }
                if (invulnTimer > 0) {
                    invulnTimer--;
                }

                // Every second frame scrollOffset drops by 2 map pixels, and enemy slots 0 to 4
                // and the pickups move down 20 world units, the same 2 map pixels, so they keep
                // their place on the map. The boss slot is not shifted.
                if (scrolling) {
                    // no sube mas alto del tope del mapa
                    if (scrollOffset > 80) {
                        moveTick++;
                        if (moveTick >= 2) {
                            moveTick = 0;
                            scrollOffset -= 2;

                            for (int y = 0; y < 5; y++) {
                                if (scrolling) {
                                    // scrolling enemies take the map with them
                                    enemyY[y] += 20;
                                }
                            }
                            for (int z = 0; z < MAX_PICKUPS; z++) {
                                pickupY[z] += 20;
                                // A pickup whose row reaches 17, that is y at or past 1360, has
                                // scrolled off the bottom and is removed.
                                if (((pickupY[z] / 10) >> 3) >= 17) {
                                    pickupAlive[z] = false;
                                }
                            }
                            // A new map row reaches the top edge every 8 pixels of scroll. Its
                            // spawn bytes in spawnMap become enemies at screen row 0. moveTick was
                            // just reset above, so it is 0 whenever this runs.
                            if (scrollOffset % 8 == 0 && moveTick == 0) {
                                // col holds a map row index, the top visible row: scrollOffset
                                // 1544 gives row 193.
                                col = (scrollOffset >> 3);
                                // RECORRIENDO EL NIVEL
                                for (int i = 0; i < 16; i++) {
                                    if (spawnMap[i][col] != 0) {
                                        spawnEnemy(spawnMap[i][col], i, 0);
                                    }
                                }
                            }
                        }
                    } else {
                        // scroll terminado, llama al jefe
                        bossActive = true;
                        scrolling = false;
                        spawnBoss(stage);
                    }
                } else {
                    // Reinforcements keep coming on a timer while the boss has health.
                    if (bossActive && enemyHealth[5] > 0) {
                        spawnReinforcements(stage);
                    }
                }

                advanceAnimation();
                // A pickup is collected when the player's centre is within 80 units of it on both
                // axes.
                for (int z = 0; z < MAX_PICKUPS; z++) {
                    if (pickupAlive[z]) {
                        int distX = Math.abs(playerX - pickupX[z]);
                        int distY = Math.abs(playerY - pickupY[z]);
                        if (distX < 80 && distY < 80) {
                            pickupAlive[z] = false;
                            applyPickup(pickupType[z]);
                        }
                    }
                }
                if (fireCooldown > 0) {
                    fireCooldown--;
                }

                // COLISIONES De BALAS
                for (int i = 0; i < MAX_BULLETS; i++) {
                    if (bulletAlive[i]) {
                        // Bullets can destroy shots only once the boss is out, or at any time on
                        // stage 6, and only shots marked destroyable. The hit box is 40 units each
                        // way.
                        if (bossActive || stage == 6) {
                            for (int s = 0; s < MAX_BULLETS; s++) {
                                // bullet hits a shot
                                if (shotAlive[s] && shotDestroyable[s]) {
                                    if (Math.abs(bulletX[i] - shotX[s]) < 40 && Math.abs(bulletY[i] - shotY[s]) < 40) {
                                        bulletAlive[i] = false;
                                        shotAlive[s] = false;
                                    }
                                }
                            }
                        }
                        // bullet hits an enemy
                        for (int s = 0; s < 5; s++) {
                            if (enemyAlive[s] && enemyHealth[s] > 0 && enemyJumpOffset[s] == 0) {
                                if (Math.abs(bulletX[i] - enemyX[s]) < (enemyWidth[s] << 2) + enemyWidth[s]
                                        && Math.abs(bulletY[i] - enemyY[s]) < (enemyHeight[s] << 2) + enemyHeight[s]) {
                                    bulletAlive[i] = false;
                                    killEnemy(s);
                                }

                            }
                        }
                        // bullet hits the boss
                        if (enemyAlive[5] && enemyHealth[5] > 0 && enemyJumpOffset[5] == 0) {
                            if (Math.abs(bulletX[i] - enemyX[5]) < (enemyWidth[5] << 2) + enemyWidth[5]
                                    && Math.abs(bulletY[i] - enemyY[5]) < (enemyHeight[5] << 2) + enemyHeight[5]) {
                                bulletAlive[i] = false;
                                damageBoss(5);
                            }
                        }
                    }
                }
                // BALAS
                for (int i = 0; i < MAX_BULLETS; i++) {
                    if (bulletAlive[i]) {
                        // outBounds only guards the tile lookup, which would otherwise index
                        // outside mapTiles. A bullet off the map still flies until its life ends.
                        int outBounds = 0;
                        if ((bulletX[i] / 10 >> 3) < 0) {
                            outBounds = 1;
                        }
                        if ((bulletX[i] / 10 >> 3) >= 16) {
                            outBounds = 1;
                        }
                        if ((bulletY[i] / 10 >> 3) < 0) {
                            outBounds = 1;
                        }
                        if ((bulletY[i] / 10 >> 3) >= 16) {
                            outBounds = 1;
                        }


                        // Only solidity 1 stops bullets, and the test uses the position before
                        // this frame's move.
                        if (outBounds == 0 && tileSolidity[mapTiles[(bulletX[i] / 10 >> 3)][(bulletY[i] / 10 + scrollOffset) >> 3]] == 1) {
                            bulletAlive[i] = false;
                        }
                        bulletX[i] += bulletDx[i];
                        bulletY[i] += bulletDy[i];
                        bulletLife[i]--;
                        if (bulletLife[i] <= 0) {
                            bulletAlive[i] = false;
                        }
                    }
                }

                // COLISIONES
                if (!dying) {
                    // Touch damage: any live enemy or boss within 60 units across and 80 down
                    // hurts the player, unless it is airborne with a positive jump offset.
                    for (int h = 0; h <= 5; h++) {
                        if (enemyAlive[h] && enemyHealth[h] > 0 && enemyJumpOffset[h] <= 0) {
                            if (Math.abs(enemyX[h] - playerX) < 60 && Math.abs(enemyY[h] - playerY) < 80) {
                                playerHit();
                            }
                        }
                    }
                }

                /*
                 * MOVER CADA OBJETO
                 */
                for (int s = 0; s < MAX_BULLETS; s++) {
                    if (!shotAlive[s]) {
                        continue;
                    }

                    // Types 0, 2, 3, 5 and 6 fly straight for their whole life. Type 1 travels
                    // only while its life is above 30, then sits and drifts down with the scroll
                    // until its life ends. Type 4 runs three phases through shotPhase.
                    switch (shotType[s]) {
                        case 0:
                        case 2:
                        case 3:
                        case 5:
                        case 6:
                            shotX[s] += shotDx[s];
                            shotY[s] += shotDy[s];
                            shotLife[s]--;
                            if (shotLife[s] <= 0) {
                                shotAlive[s] = false;
                            }
                            break;
                        case 1:
                            // Example for type 1 with life 45: it moves while its life goes from
                            // 44 to 31, then sits. In the collision pass below, life 30 down to 6
                            // lets the player touch it for 10 points. Life 5 to 3 hurts in a
                            // 60-by-80 box, and life 2 to 1 in a 96-by-128 box.
                            shotLife[s]--;
                            if (shotLife[s] > 30) {
                                shotX[s] += shotDx[s];
                                shotY[s] += shotDy[s];
                            } else if (shotLife[s] > 0) {
                                if (scrolling) {
                                    shotY[s] += 10;
                                }
                            } else {
                                shotAlive[s] = false;
                            }
                            break;
                        case 4:
                            shotX[s] += shotDx[s];
                            shotY[s] += shotDy[s];
                            shotLife[s]--;
                            if (shotLife[s] <= 0) {
                                // Example for type 4 starting at life 10: it flies 10 frames,
                                // hovers 10 frames with zero speed, then aims at the player's
                                // current position at speed 4 and flies 30 more frames before
                                // vanishing.
                                if (shotPhase[s] == 0) {
                                    shotDx[s] = 0;
                                    shotDy[s] = 0;
                                    shotPhase[s] = 1;
                                    shotLife[s] = 10;
                                } else if (shotPhase[s] == 1) {
                                    // attack!
                                    int vel[] = computeVelocity(shotX[s], shotY[s], playerX, playerY, 4);
                                    shotDx[s] = vel[0];
                                    shotDy[s] = vel[1];
                                    shotPhase[s] = 2;
                                    shotLife[s] = 30;
                                } else {
                                    shotAlive[s] = false;
                                }
                            }
                    }
                    // A shot whose column or row index leaves 0 to 15 is removed.
                    if ((shotX[s] / 10) >> 3 < 0) {
                        shotAlive[s] = false;
                    }
                    if ((shotX[s] / 10) >> 3 >= 16) {
                        shotAlive[s] = false;
                    }
                    if ((shotY[s] / 10) >> 3 < 0) {
                        shotAlive[s] = false;
                    }
                    if ((shotY[s] / 10) >> 3 >= 16) {
                        shotAlive[s] = false;
                    }
                }
                // COLISIONES
                for (int s = 0; s < MAX_BULLETS; s++) {
                    // Shots hurt only while the player is alive and not invulnerable; during
                    // invulnerability they also stay alive.
                    if (shotAlive[s] && !dying && invulnTimer <= 0) {
                        if (shotType[s] == 1) {
                            if (shotLife[s] > 30) {
                                // bubbles fly too fast to hit
                                continue;
                            } else if (shotLife[s] <= 5) {
                                if (shotLife[s] > 2) {
                                    if (Math.abs(shotX[s] - playerX) < 60 && Math.abs(shotY[s] - playerY) < 80) {
                                        playerHit();
                                    }
                                } else if (shotLife[s] > 0) {
                                    if (Math.abs(shotX[s] - playerX) < 96 && Math.abs(shotY[s] - playerY) < 128) {
                                        playerHit();
                                    }
                                }
                            } else {
                                // if the player touches a bubble, increase score
                                if (Math.abs(shotX[s] - playerX) < 60 && Math.abs(shotY[s] - playerY) < 80) {
                                    addScore(10);
                                    shotAlive[s] = false;
                                }
                            }
                        } else {
                            // Other shot types hurt in a 60-by-80 box and are used up by the hit.
                            if (Math.abs(shotX[s] - playerX) < 60 && Math.abs(shotY[s] - playerY) < 80) {
                                playerHit();
                                shotAlive[s] = false;
                            }
                        }

                    }
                }
                // Per-enemy behaviour for slots 0 to 4. Each type either sets moveX and moveY or
                // moves itself. The shared block after the switch applies moveX and moveY only
                // into open tiles and removes enemies that leave the area.
                for (int s = 0; s < 5; s++) {
                    if (!enemyAlive[s]) {
                        continue;
                    }
                    int moveX = 0;
                    int moveY = 0;
                    switch (enemyType[s]) {
                        case 1:
                            // Death animation shared by several types: 10 frames rising 20 units a
                            // frame on one sprite, 10 more on a second sprite, then the slot is
                            // freed. Stage 6 has its own sprites.
                            if (enemyHealth[s] <= 0) {
                                if (stage == 6) {
                                    enemyFrame[s]++;
                                    if (enemyFrame[s] < 10) {
                                        enemyY[s] -= 20;
                                        enemySprite[s] = 56;
                                    } else if (enemyFrame[s] < 20) {
                                        enemySprite[s] = 57;
                                    } else {
                                        enemyAlive[s] = false;
                                    }
                                } else {
                                    enemyFrame[s]++;
                                    if (enemyFrame[s] < 10) {
                                        enemyY[s] -= 20;
                                        enemySprite[s] = 11;
                                    } else if (enemyFrame[s] < 20) {
                                        enemySprite[s] = 12;
                                    } else {
                                        enemyAlive[s] = false;
                                    }
                                }
                            } else {
                                enemyFrame[s]++;
                                // The walking sprite swaps every 5 frames.
                                if (enemyFrame[s] > 4) {
                                    enemyFrame[s] = 0;
                                    if (stage == 6) {
                                        enemySprite[s] = (enemySprite[s] == 54 ? 55 : 54);
                                    } else {
                                        enemySprite[s] = (enemySprite[s] == 9 ? 10 : 9);
                                    }
                                }

                                // Within 300 units, measured as |dx| + |dy|, the enemy picks a
                                // sideways dodge at random every frame. Farther away it walks
                                // straight at the player.
                                if (Math.abs(playerX - enemyX[s]) + Math.abs(playerY - enemyY[s]) <= 300) {
                                    enemyState[s] = Math.abs(random.nextInt() % 2) + 1;
                                } else {
                                    enemyState[s] = 0;
                                }
                                // convert velocity to movement

                                if (enemyState[s] == 0) {
                                    int vel[] = computeVelocity(enemyX[s], enemyY[s], playerX, playerY, 1);
                                    moveX = vel[0];
                                    moveY = vel[1];
                                } else if (enemyState[s] == 1) {
                                    int vel[] = computeVelocity(enemyX[s], enemyY[s], playerX, playerY, 1);
                                    // Rotating (vx, vy) by a right angle gives (vy, -vx) or (-vy,
                                    // vx). A toward-player velocity of (9, 4) becomes (4, -9) in
                                    // state 1 and (-4, 9) in state 2.
                                    moveX = vel[1];
                                    moveY = -vel[0];
                                } else if (enemyState[s] == 2) {
                                    int vel[] = computeVelocity(enemyX[s], enemyY[s], playerX, playerY, 1);
                                    moveX = -vel[1];
                                    moveY = vel[0];
                                }
                                if (enemyTimer[s] <= 0) {
                                    // When its timer is 0, it fires with a 1 in 100 chance per
                                    // frame and then waits 20 frames.
                                    if (Math.abs(random.nextInt() % 100) == 0) {
                                        addShot(0, enemyX[s], enemyY[s], playerX, playerY, 2, 30);
                                        enemyTimer[s] = 20;
                                    }
                                } else {
                                    enemyTimer[s]--;
                                }
                            }
                            break;
                        /* TORRE */
                        case 2:
                            // Type 2 never moves. It has 4 health, blocks the player in
                            // isPlayerPositionFree, and is the only type that can drop a pickup.
                            if (enemyHealth[s] <= 0) {
                                // morir
                                enemySprite[s] = 28;
                                enemyFrame[s]++;
                                if (enemyFrame[s] >= 10) {
                                    enemyAlive[s] = false;
                                }
                            } else {
                                // vive
                                enemySprite[s] = 27;
                            }
                            break;
                        case 3:
                            // fallthrough
                        case 4:
                            // Types 3 and 4 turn toward the player's height, facing front when
                            // within 100 units. When ready they fire with a 1 in 50 chance per
                            // frame and then wait 10 frames. Type 3 fires only at a player to its
                            // right and type 4 only at a player to its left. Both vanish at once
                            // at 0 health.
                            int spriteBase = (enemyType[s] == 3 ? 18 : 21);
                            if (enemyHealth[s] <= 0) {
                                // muere
                                enemyAlive[s] = false;
                            } else {
                                // vive
                                if (Math.abs(playerY - enemyY[s]) <= 100) {
                                    // mira al frente
                                    enemySprite[s] = spriteBase;
                                } else if (playerY > enemyY[s]) {
                                    enemySprite[s] = spriteBase - 1;
                                } else {
                                    enemySprite[s] = spriteBase + 1;
                                }
                                // dispara proyectiles
                                if (enemyTimer[s] <= 0) {
                                    if (Math.abs(random.nextInt() % 50) == 0) {
                                        enemyTimer[s] = 10;
                                        if (enemyType[s] == 3) {
                                            if (enemyX[s] < playerX) {
                                                addShot(0, enemyX[s], enemyY[s], playerX, playerY, 2, 30);
                                            }
                                        } else if (enemyType[s] == 4) {
                                            if (enemyX[s] > playerX) {
                                                addShot(0, enemyX[s], enemyY[s], playerX, playerY, 2, 30);
                                            }
                                        }
                                    }
                                } else {
                                    enemyTimer[s]--;
                                }
                            }
                            break;
                        case 5:
                            // Type 5 walks down 10 units a frame until the player is within 600
                            // units (|dx| + |dy|), then backs up at 10 while firing, and finally
                            // retreats at 20 a frame.
                            if (enemyHealth[s] <= 0) {
                                enemyFrame[s]++;
                                if (enemyFrame[s] < 10) {
                                    enemyY[s] -= 20;
                                    enemySprite[s] = 15;
                                } else if (enemyFrame[s] < 20) {
                                    enemySprite[s] = 16;
                                } else {
                                    // muere
                                    enemyAlive[s] = false;
                                }
                            } else {
                                enemyFrame[s]++;
                                if (enemyFrame[s] > 4) {
                                    enemyFrame[s] = 0;
                                    enemySprite[s] = (enemySprite[s] == 13 ? 14 : 13);
                                }
                                if (enemyState[s] == 0) {
                                    moveY = 10;
                                    if (Math.abs(playerX - enemyX[s]) + Math.abs(playerY - enemyY[s]) <= 600) {
                                        enemyState[s] = 1;
                                    }
                                } else if (enemyState[s] == 1) {
                                    moveY = -10;
                                    if (enemyTimer[s] >= 100) {
                                        enemyState[s] = 2;
                                    }
                                } else {
                                    moveY = -20;
                                }

                                // The timer counts only in state 1. A type 1 shot leaves when the
                                // timer is 1, 31, 61 or 91, but only if the player is level or
                                // below; otherwise the enemy starts its retreat at once. Reaching
                                // 100 also starts the retreat on the next frame.
                                if (enemyState[s] == 1) {
                                    // disparar flamas
                                    enemyTimer[s]++;
                                    // disparar cada 30 ciclos
                                    if (enemyTimer[s] % 30 == 1) {
                                        if (playerY >= enemyY[s]) {
                                            addShot(1, enemyX[s], enemyY[s], playerX, playerY, 2, 45);
                                        } else {
                                            enemyState[s] = 2;
                                        }
                                    }
                                }
                            }
                            break;
                        case 6:
                            // fallthrough
                        case 7:
                            // Types 6 and 7 hop sideways 20 units a frame, type 6 to the right and
                            // type 7 to the left, edging 2 units a frame toward the player's
                            // height. They move themselves, so walls do not stop them.
                            if (enemyHealth[s] <= 0) {
                                enemyFrame[s]++;
                                if (enemyFrame[s] < 5) {
                                    enemyY[s] -= 20;
                                    enemySprite[s] = 33;
                                } else if (enemyFrame[s] < 20) {
                                    enemySprite[s] = 34;
                                } else {
                                    enemyAlive[s] = false;
                                }
                            } else {
                                if (enemyType[s] == 6) {
                                    enemySprite[s] = (enemyState[s] == 1 || enemyState[s] == 3 ? 30 : 29);
                                } else {
                                    enemySprite[s] = (enemyState[s] == 1 || enemyState[s] == 3 ? 32 : 31);
                                }
                                // Hop arc: enemyTimer grows by 5 a frame and enemyJumpOffset drops
                                // by it. Between hops the timer starts at -50, so the offset rises
                                // by 45, 40 ... 5 to a peak of 225, then falls by 5, 10 ... 45
                                // back to 0 after 19 frames. The first drop, from the spawn height
                                // of 100, lands after 6 frames. Between hops, state 1 waits 20
                                // frames on the ground.
                                switch (enemyState[s]) {
                                    case 0:
                                    // fallthrough
                                    case 2:
                                        enemyTimer[s] += 5;
                                        enemyX[s] = (enemyType[s] == 6 ? enemyX[s] + 20 : enemyX[s] - 20);
                                        enemyY[s] = (playerY < enemyY[s] ? enemyY[s] - 2 : enemyY[s] + 2);
                                        enemyJumpOffset[s] -= enemyTimer[s];
                                        if (enemyJumpOffset[s] <= 0) {
                                            enemyJumpOffset[s] = 0;
                                            enemyTimer[s] = 0;
                                            enemyState[s] = 1;
                                        }
                                        break;
                                    case 1:
                                        enemyTimer[s]++;
                                        if (enemyTimer[s] >= 20) {
                                            enemyTimer[s] = -50;
                                            enemyState[s] = 2;
                                        }
                                        break;
                                }
                            }
                            break;
                        case 8:
                            /*
                             * TORRE VOLADORA
                             */
                            if (enemyHealth[s] <= 0) {
                                if (stage == 6) {
                                    enemyFrame[s]++;
                                    if (enemyFrame[s] < 10) {
                                        enemyY[s] -= 20;
                                        enemySprite[s] = 58;
                                    } else if (enemyFrame[s] < 20) {
                                        enemySprite[s] = 59;
                                    } else {
                                        enemyAlive[s] = false;
                                    }
                                } else {
                                    enemyFrame[s]++;
                                    if (enemyFrame[s] < 10) {
                                        enemyY[s] -= 20;
                                        enemySprite[s] = 37;
                                    } else if (enemyFrame[s] < 20) {
                                        enemySprite[s] = 38;
                                    } else {
                                        enemyAlive[s] = false;
                                    }
                                }
                            } else {
                                enemyFrame[s]++;
                                // Its sprite swaps every 2 frames.
                                if (enemyFrame[s] > 1) {
                                    if (stage == 6) {
                                        enemyFrame[s] = 0;
                                        enemySprite[s] = (enemySprite[s] == 60 ? 61 : 60);
                                    } else {
                                        enemyFrame[s] = 0;
                                        enemySprite[s] = (enemySprite[s] == 35 ? 36 : 35);
                                    }
                                }
                                if (enemyState[s] == 0) {
                                    moveY = 40;
                                    if (enemyY[s] >= 300) {
                                        enemyState[s] = 1;
                                    }
                                } else if (enemyState[s] == 1) {
                                    enemyTimer[s]++;
                                    if (playerY > enemyY[s]) {
                                        if ((enemyTimer[s] % 5 == 0)) {
                                            if (stage == 6) {
                                                addShot(6, enemyX[s], enemyY[s], playerX, playerY, 3, 30);
                                            } else {
                                                addShot(0, enemyX[s], enemyY[s], playerX, playerY, 2, 30);
                                            }
                                        }
                                    }
                                    if (enemyTimer[s] >= 20) {
                                        enemyTimer[s] = 0;
                                        enemyState[s] = 2;
                                    }
                                } else if (enemyState[s] == 2) {
                                    // solidityAt returns the solidity of the tile at that point; 0
                                    // means open.
                                    if (solidityAt(enemyX[s], enemyY[s] - 40) == 0) {
                                        moveY = -40;
                                    } else {
                                        if (enemyX[s] < 800) {
                                            enemyState[s] = 3;
                                        } else {
                                            enemyState[s] = 4;
                                        }
                                    }
                                } else if (enemyState[s] == 3) {
                                    // girar izq
                                    if (solidityAt(enemyX[s], enemyY[s] - 40) == 0) {
                                        enemyState[s] = 2;
                                    }
                                    moveX = -40;
                                    moveY = 20;
                                } else if (enemyState[s] == 4) {
                                    // gira derecha
                                    if (solidityAt(enemyX[s], enemyY[s] - 40) == 0) {
                                        enemyState[s] = 2;
                                    }
                                    moveX = 40;
                                    moveY = 20;
                                }
                            }
                            break;
                        case 9:
                            // Type 9 moves up and down between y 80 and 240 at 20 units a frame,
                            // faces toward the player's side, and fires an aimed shot every 10
                            // frames.
                            if (enemyHealth[s] <= 0) {
                                enemyFrame[s]++;
                                if (enemyFrame[s] < 10) {
                                    enemyY[s] -= 20;
                                    enemySprite[s] = 52;
                                } else if (enemyFrame[s] < 20) {
                                    enemySprite[s] = 53;
                                } else {
                                    enemyAlive[s] = false;
                                }
                            } else {
                                enemyFrame[s]++;
                                if (enemyFrame[s] > 1) {
                                    enemyFrame[s] = 0;
                                    if (Math.abs(enemyX[s] - playerX) < 100) {
                                        enemySprite[s] = 46;
                                    } else if (enemyX[s] < playerX) {
                                        enemySprite[s] = 48;
                                    } else {
                                        enemySprite[s] = 50;
                                    }
                                }
                                // mover arriba abajo
                                moveX = 0;
                                moveY = (enemyState[s] == 0 ? 20 : -20);
                                if (enemyY[s] <= 80) {
                                    enemyState[s] = 0;
                                } else if (enemyY[s] >= 240) {
                                    enemyState[s] = 1;
                                }
                                enemyTimer[s]++;
                                if (enemyTimer[s] % 10 == 0) {
                                    enemyTimer[s] = 0;
                                    addShot(0, enemyX[s], enemyY[s], playerX, playerY, 2, 30);
                                }
                            }
                            break;
                    }
                    // Removal test: the new column must be 0 to 15, the new row must not be above
                    // 0, and the drawn position (y minus jump) must stay above row 17, that is y
                    // below 1360. Otherwise the move happens only into a solidity 0 tile, so a
                    // wall halts an enemy without removing it.
                    if ((enemyX[s] + moveX) / 10 >> 3 < 0) {
                        enemyAlive[s] = false;
                    } else if ((enemyX[s] + moveX) / 10 >> 3 >= 16) {
                        enemyAlive[s] = false;
                    } else if ((enemyY[s] + moveY) / 10 >> 3 < 0) {
                        enemyAlive[s] = false;
                    } else if (((enemyY[s] - enemyJumpOffset[s]) + moveY) / 10 >> 3 >= 17) {
                        enemyAlive[s] = false;
                    } else if (tileSolidity[mapTiles[(enemyX[s] + moveX) / 10 >> 3][((enemyY[s] + moveY) / 10) + scrollOffset >> 3]] == 0) {
                        enemyX[s] += moveX;
                        enemyY[s] += moveY;
                    }
                }
                // The boss moves after the normal enemies, using its own slot 5.
                if (bossActive) {
                    updateBoss();
                }
                break;
            case 5:
                // Stage clear lasts 144 frames, about 12 s. After stage M_MAX the ending follows;
                // otherwise the next stage's intro.
                stateTimer++;
                if (stateTimer >= 144) {
                    // siguiente nivel
                    mapTiles = null;
                    spawnMap = null;
                    if (stage >= M_MAX) {
                        changeState(6);
                    } else {
                        stage++;
                        changeState(3);
                    }
                }
                break;
        }
    }

    // tile solidity at a map position
    private static int solidityAt(int x, int y) {
        // Solidity of the tile under world point (x, y). The row comes from ((y / 10) +
        // scrollOffset) >> 3, so y 400 with scrollOffset 1552 is row (40 + 1552) >> 3 = 199. The
        // indices are used unchecked, so callers must keep the point on the map.
        return tileSolidity[mapTiles[(x / 10) >> 3][((y / 10) + scrollOffset) >> 3]];
    }

    public final void paint(Graphics g) {
        // Sets the font before any text, so widths measured with font match what is drawn.
        g.setFont(font);
        switch (state) {
            /* cargando juego */
            case 1:
                // The loading screen shows loadProgress out of 301 with texts[8]. Every other
                // state goes through drawScreen.
                drawLoadingScreen(g, loadProgress, 301, 8);
                break;
            default:
                drawScreen(g);
        }
    }

    // CARGAR LINEAS DE TEXTO
    private void drawWrappedText(Graphics g, String text, int y) {
        // Wraps the text to the canvas width minus 10, then draws each line in red, centred on 176
        // pixels and one font height plus a pixel apart, with y as the first line's bottom edge.
        wrappedLines = wrapText(text, this.getWidth() - 10);
        g.setColor(0xdf, 0x00, 0x00);
        for (int r = 0; r <= wrappedLines.length - 1; r++) {
            drawText(g, wrappedLines[r], (176 - font.stringWidth(wrappedLines[r])) / 2, y + (r * (font.getHeight() + 1)));
        }
    }

    // PROCEDIMIENTOS DE MENUS etc
    private void drawScreen(Graphics g) {
        // Draws every state except loading. State 4 draws the background, map tiles and decor,
        // then either the ready or game-over text or the pickups, enemies, boss, player, bullets,
        // shots and HUD. It finishes with the soft-key band and the pause box. The other states
        // draw their own screens further down.
        int col, row, stringLength, val;
        if (state == 4) {
            // juego principal
            g.translate(-8, 14);

            // atEnd is true when a map row exists below the 16 visible ones. One extra row is then
            // drawn to fill the gap left by the partial scroll of scrollOffset % 8.
            boolean atEnd = (16 + (scrollOffset >> 3)) < mapRows[stage - 1];

            // dibujar fondo
            for (row = 16 + (atEnd ? 1 : 0); row >= 0; row--) {
                for (col = 16; col >= 0; col--) {
                    try {
                        // Background tile choice per stage, from altTileMask.
                        if (0 != (altTileMask & (1 << (stage)))) {
                            drawSprite(g, sprites[1], scaleToScreen(col * 8),
                                    scaleToScreen((row * 8) - (scrollOffset % 8)));
                        } else {
                            drawSprite(g, sprites[0], scaleToScreen(col * 8),
                                    scaleToScreen((row * 8) - (scrollOffset % 8)));
                        }

                    } catch (Exception e) {
                    }
                }
            }

            // dibujar el mapa del nivel
            for (row = 15 + (atEnd ? 1 : 0); row >= 0; row--) {
                for (col = 15; col >= 0; col--) {
                    // Map row = visible row + top row (scrollOffset >> 3).
                    int tile = mapTiles[col][row + (scrollOffset >> 3)];
                    val = tileSprite[tile];
                    // ignorar decorados
                    if (tile <= 2 || isDecorTile[tile]) {
                        continue;
                    }
                    // VARIACIONES de color
                    if (tile == 57) {
                        // Tile 57 gets a sprite offset of 62 to 65 from the checkerboard; column 1
                        // of an even map row gives 63.
                        val = 62 + tileVariants[col][row + (scrollOffset >> 3)];
                    }
                    // check for animated tiles
                    if (tile == 69) {
                        // Tiles 69 to 71 also pick their image from position rather than time.
                        // Tile 69 uses column and row parity (85 to 88); tiles 70 and 71 use row
                        // parity.
                        val = 85 + ((col & 1) + (((row + (scrollOffset >> 3)) & 1) << 1));
                    }
                    if (tile == 70) {
                        val = 89 + ((row + (scrollOffset >> 3)) & 1);
                    }
                    if (tile == 71) {
                        val = 91 + ((row + (scrollOffset >> 3)) & 1);
                    }
                    // Tile images start at sprite 85: tile 3 has offset 8 and draws sprites[93].
                    drawSprite(g, sprites[85 + val], scaleToScreen(col << 3),
                            scaleToScreen((row << 3) - (scrollOffset % 8)));
                }
            }
            // DECORMAPA
            for (int i = 0; i < decorCount; i++) {
                // Decor items are drawn only from 9 rows above the view down to row 16 below its
                // top. Their y uses decorY * 8 - scrollOffset, the same position the tile pass
                // computes.
                if (decorY[i] >= (scrollOffset >> 3) + 17 || decorY[i] <= (scrollOffset >> 3) - 10) {
                    continue;
                }
                drawSprite(g, sprites[85 + tileSprite[decorTile[i]]], scaleToScreen(decorX[i] << 3),
                        scaleToScreen((decorY[i] << 3) - scrollOffset));
            }

            if (readyPending) {
                g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
                g.setColor(0x00, 0x00, 0x00);
                g.fillRect(0, 0, 176, 27);
                // The ready text blinks. (stateTimer >> 2) % 3 is 0 for stateTimer 0 to 3 and 12
                // to 15, so the text is hidden 4 of every 12 frames.
                if (((stateTimer >> 2) % 3) != 0) {
                    stringLength = (208 - font.getHeight()) / 2;
                    drawWrappedText(g, texts[44], stringLength + font.getHeight());
                }
                g.translate(-8, 2);
            } else if (gameOver) {
                g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
                g.fillRect(0, 0, 176, 27);
                stringLength = (208 - font.getHeight()) / 2;
                drawWrappedText(g, texts[43], stringLength + font.getHeight());
                g.translate(-8, 2);
            } else {
                // dibujar PICKUPS
                for (int i = MAX_PICKUPS - 1; i >= 0; i--) {
                    if (!pickupAlive[i]) {
                        continue;
                    }
                    // A pickup image is drawn 8 map pixels up and left of its centre.
                    drawSprite(g, sprites[78 + pickupType[i]], scaleToScreen((pickupX[i] / 10) - 8),
                            scaleToScreen((pickupY[i] / 10) - 8));
                }
                // dibujar ENEMIGO
                for (int i = 4; i >= 0; i--) {
                    if (!enemyAlive[i]) {
                        continue;
                    }
                    // Sprites are centred using half their size in map pixels and lifted by the
                    // jump offset.
                    drawSprite(g, sprites[enemySprite[i]], scaleToScreen((enemyX[i] / 10) - (enemyWidth[i] >> 1)),
                            scaleToScreen(((enemyY[i] - enemyJumpOffset[i]) / 10) - (enemyHeight[i] >> 1)));
                }
                // dibujar al jefe
                if (bossActive && enemyAlive[5]) {
                    drawSprite(g, sprites[enemySprite[5]], scaleToScreen((enemyX[5] / 10) - (enemyWidth[5] >> 1)),
                            scaleToScreen(((enemyY[5] - enemyJumpOffset[5]) / 10) - (enemyHeight[5] >> 1)));
                }

                // dibujar Jugador
                if ((invulnTimer % 3) == 0) {
                    // The shielded sprite is drawn from a different anchor offset than the normal
                    // one.
                    if (shieldHits > 0) {
                        drawSprite(g, sprites[212 + playerFrame],
                                scaleToScreen((playerX / 10) - 5) - 2,
                                scaleToScreen((playerY / 10) - 17));
                    } else {
                        drawSprite(g, sprites[212 + playerFrame], scaleToScreen((playerX / 10) - 8) + 1,
                                scaleToScreen((playerY / 10) - 12));
                    }
                }

                // balas del jugador
                g.setColor(255, 128, 0);
                for (int l = MAX_BULLETS - 1; l >= 0; l--) {
                    if (bulletAlive[l]) {
                        // Bullets are small outlined rectangles; scaleToScreen(1) is 1.
                        g.drawRect(scaleToScreen((bulletX[l] / 10) - 1), scaleToScreen((bulletY[l] / 10) - 1)
                                , scaleToScreen(1), scaleToScreen(1));
                    }
                }
                // dibujar disparos enemigos
                g.setColor(255, 255, 255);
                for (int l = MAX_BULLETS - 1; l >= 0; l--) {
                    if (shotAlive[l]) {
                        int baseX, baseY;
                        // Type 0 shots are drawn as rectangles, and only when their scaled top is
                        // more than 2.
                        if (shotType[l] == 0) {
                            if (scaleToScreen((shotY[l] / 10) - 1) > 2) {
                                g.drawRect(scaleToScreen((shotX[l] / 10) - 1), scaleToScreen((shotY[l] / 10) - 1)
                                        , scaleToScreen(1), scaleToScreen(1));
                            }
                            continue;
                        }

                        switch (shotType[l]) {
                            case 1:
                                // Type 1 looks follow its life: above 10 it uses sprite 23, from 6
                                // to 10 it alternates 23 and 24, from 3 to 5 it uses sprite 25,
                                // and at 1 or 2 sprite 26. The last two are placed with a larger
                                // centring offset.
                                if (shotLife[l] > 10) {
                                    baseX = shotX[l] / 10;
                                    baseY = shotY[l] / 10;
                                    drawSprite(g, sprites[23], scaleToScreen(baseX), scaleToScreen(baseY - 1));
                                    continue;
                                }
                                if (shotLife[l] > 5) {
                                    baseX = scaleToScreen(shotX[l] / 10 - 1);
                                    baseY = shotY[l] / 10;

                                    if ((shotLife[l] % 2) == 0) {
                                        drawSprite(g, sprites[23], baseX, scaleToScreen(baseY - 1));
                                    } else {
                                        drawSprite(g, sprites[24], baseX, scaleToScreen(baseY - 1));
                                    }

                                    continue;
                                }
                                if (shotLife[l] > 2) {
                                    drawSprite(g, sprites[25],
                                            scaleToScreen((shotX[l] / 10) - 8), scaleToScreen((shotY[l] / 10) - 8));
                                    continue;
                                }
                                if (shotLife[l] > 0) {
                                    drawSprite(g, sprites[26],
                                            scaleToScreen((shotX[l] / 10) - 12), scaleToScreen((shotY[l] / 10) - 12));
                                }
                                continue;
                            case 2:
                                drawSprite(g, sprites[39], scaleToScreen(shotX[l] / 10 - 1),
                                        scaleToScreen(shotY[l] / 10 - 1));
                                continue;
                            case 3:
                                drawSprite(g, sprites[40], scaleToScreen(shotX[l] / 10 - 1),
                                        scaleToScreen(shotY[l] / 10 - 1));
                                continue;
                            case 4:
                                baseX = scaleToScreen((shotX[l] / 10) - 1);
                                baseY = scaleToScreen((shotY[l] / 10) - 1);
                                // Type 4 cycles through sprites 41 to 44 by life % 4.
                                drawSprite(g, sprites[shotLife[l] % 4 + 41], baseX, baseY);
                                continue;
                            case 5:
                                drawSprite(g, sprites[45], scaleToScreen(shotX[l] / 10 - 1),
                                        scaleToScreen(shotY[l] / 10 - 1));
                                continue;
                            case 6:
                                drawSprite(g, sprites[62],
                                        scaleToScreen((shotX[l] / 10) - 3), scaleToScreen((shotY[l] / 10) - 8));
                        }
                    }
                }

                // dibujar HUD
                g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 176, 27);
                g.translate(-8, 14);

                if (bossActive && enemyHealth[5] > 0) {
                    g.setColor(255, 0, 0);
                    // One bar segment per three health points, rounded up: 12 gives 4, 10 gives 4,
                    // 9 gives 3, and 1 gives 1.
                    for (int i = 0; i < (enemyHealth[5] + 2) / 3; i++) {
                        g.fillRect(8 + 17 * i + 5, 24, 10, 5);
                    }
                }
                g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
                drawSprite(g, sprites[2 + 6], 3, 5);
                // escribir numeros
                drawNumber(g, score + "", 5, 15);
                drawSprite(g, sprites[1 + 6], 133, 5);
                stringLength = (highScore + "").length();
                // Right-aligns the high score. Each digit takes 10 pixels, so 5 digits start at
                // 176 - 50 - 3 = 123.
                drawNumber(g, highScore + "", 176 - (stringLength * 10) - 3, 15);


                // dibujar powerups
                int hudStart = (208 - font.getHeight()) - 10 - 4;
                // Each nonzero counter adds a 16-pixel gap, its icon sprites[73 + i], another 11
                // pixels, and its number. Counts of 10 or more push the next item a further 10
                // pixels.
                int hudX = 0;
                for (int i = 0; i < 4; i++) {
                    if (pickupCounts[i] > 0) {
                        hudX += 16;
                        drawSprite(g, sprites[73 + i], hudX, hudStart);
                        hudX += 11;
                        drawNumber(g, pickupCounts[i] + "", hudX, hudStart);
                        if (pickupCounts[i] > 9) {
                            hudX += 10;
                        }
                    }
                }

            }
            g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
            g.setColor(0, 0, 0);
            // Clears the bottom band for the soft-key labels.
            g.fillRect(0, 208 - font.getHeight(), 176, font.getHeight() * 2);

            if (paused == true) {
                // While paused, the pause labels are forced on every paint.
                hudText[0] = texts[15];
                hudText[1] = texts[14];
            }

            drawHudText(g, 0);
            drawHudText(g, 1);

            g.translate(-8, 14);

            if (paused == true) {
                g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());

                g.setColor(255, 255, 255);
                // Pause box: a white frame one font height plus 2 tall around the vertical centre,
                // filled black, with texts[16] inside. The bottom band is cleared again and the
                // labels are redrawn one pixel higher.
                g.fillRect(0, ((208 - font.getHeight()) / 2) - 3, 176, font.getHeight() + 2);
                g.setColor(0, 0, 0);
                g.fillRect(1, ((208 - font.getHeight()) / 2) - 2, 176 - 3, font.getHeight());
                g.fillRect(0, 208 - (font.getHeight() + 2), 176, font.getHeight() + 4);

                stringLength = (208 - font.getHeight()) / 2;
                drawWrappedText(g, texts[16], stringLength + font.getHeight() - 2);
                g.setColor(255, 255, 255);
                drawText(g, hudText[0], 1, 207);
                drawText(g, hudText[1], (176 - font.stringWidth(hudText[1]) - 1), 207);
            }
        } else {
            switch (state) {
                case 0:
                    /*presentacion*/
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 176, 208);
                    try {
                        // The logo is loaded from /l.png on every paint of state 0.
                        logoImage = Image.createImage("/l.png");
                    } catch (Exception f) {
                    }
                    drawSprite(g, logoImage, (176 - logoImage.getWidth()) / 2, 89);
                    break;
                case 2:
                    /*menu*/
                    hudText[0] = "";
                    // The menu labels are rewritten on every paint.
                    hudText[1] = texts[13];
                    g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 176, 208);
                    // dibujar logo

                    drawSprite(g, sprites[3], 8, 25);

                    // dibujar HI
                    int textY = 104;
                    drawWrappedText(g, texts[27], textY);
                    textY += font.getHeight() + 1;
                    drawWrappedText(g, highScore + "", textY);

                    drawSprite(g, sprites[4], 38, 188);
                    row = Math.max(10, wrappedLines.length * font.getHeight()) - Math.min(10, wrappedLines.length * font.getHeight());
                    val = row / 2 + Math.min(10, wrappedLines.length * font.getHeight()) - font.getHeight() / 2 - 3;
                    int menuCursorX = 1;
                    int menuCursorY = 156 - font.getHeight() / 2;
                    //dibuja el cursor izquierdo
                    drawSprite(g, sprites[5], menuCursorX, menuCursorY);
                    menuCursorX = 165;
                    menuCursorY = 156 - font.getHeight() / 2;
                    //dibuja el cursor derecho
                    drawSprite(g, sprites[6], menuCursorX, menuCursorY);
                    // opcion del menu
                    switch (menuCursor) {
                        // Option 1 shows texts[29] or [30] depending on vibrationOff, and option 2
                        // shows texts[31] or [32] depending on musicOff.
                        case 0:
                            drawWrappedText(g, texts[26], 156 + val);
                            break;
                        case 1:
                            if (vibrationOff == false) {
                                drawWrappedText(g, texts[29], 156 + val);
                            } else {
                                drawWrappedText(g, texts[30], 156 + val);
                            }
                            break;
                        case 2:
                            if (musicOff == false) {
                                drawWrappedText(g, texts[31], 156 + val);
                            } else {
                                drawWrappedText(g, texts[32], 156 + val);
                            }
                    }
                    drawHudText(g, 0);
                    drawHudText(g, 1);
                    break;
                case 3:
                    g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 176, 208);
                    // dibuja titulo imagen
                    if (stage == 10) {
                        drawSprite(g, levelImage, 35 + 3, 35);
                    } else {
                        drawSprite(g, levelImage, 58, 35);
                    }

                    g.setColor(255, 255, 0);
                    // nombre nivel
                    if (stateTimer >= 12) {
                        stringLength = font.stringWidth(bossNames[stage - 1]);
                        stringLength = (176 - stringLength) / 2;
                        val = levelImage.getHeight() + 5;
                        val += font.getHeight() + 30;
                        drawText(g, bossNames[stage - 1], stringLength, val);
                    }
                    // frase del nivel
                    if (stateTimer >= 24) {

                        stringLength = font.stringWidth(levelSubtitles[stage - 1]);
                        stringLength = (176 - stringLength) / 2;
                        val = levelImage.getHeight() + 5;
                        val += font.getHeight() * 2 + 30;
                        drawText(g, levelSubtitles[stage - 1], stringLength, val);
                    }
                    // muestre los bonos del jefe
                    if (stateTimer >= 36) {
                        stringLength = font.stringWidth(levelBonuses[stage - 1] + "");
                        stringLength = (176 - stringLength) / 2;
                        val = levelImage.getHeight() + 5;
                        val += font.getHeight() * 3 + 30;
                        drawText(g, levelBonuses[stage - 1] + "", stringLength, val);
                    }
                    // fondo negro texto hud
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 208 - font.getHeight(), 176, font.getHeight());

                    drawHudText(g, 0);
                    drawHudText(g, 1);
                    break;
                case 5:
                    g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, 176, 208);
                    // dibuja titulo imagen
                    if (stage == 10) {
                        drawSprite(g, levelImage, 35 + 3, 35);
                    } else {
                        drawSprite(g, levelImage, 58, 35);
                    }

                    // One item appears every 3 frames from frame 24, up to 6: at stateTimer 33,
                    // (33 - 24) / 3 = 3 items. The text follows at frame 72 and the bonus at 84.
                    val = (stateTimer - 24) / 3;
                    col = 6;
                    row = Math.min(val, col);
                    if (stateTimer >= 24) {
                        for (int s = 0; s < row; s++) {
                            drawSprite(g, sprites[77], creditX[s] + 58, creditY[s] + 30);
                        }
                    }
                    g.setColor(255, 255, 0);
                    if (stateTimer >= 60) {
                        if (stateTimer >= 72) {
                            stringLength = font.stringWidth(texts[33]);
                            stringLength = (176 - stringLength) / 2;
                            val = levelImage.getHeight() + 5;
                            val += font.getHeight() + 30;
                            drawText(g, texts[33], stringLength, val);
                        }
                        if (stateTimer >= 84) {
                            stringLength = font.stringWidth(levelBonuses[stage - 1] + "");
                            stringLength = (176 - stringLength) / 2;
                            val = levelImage.getHeight() + 5;
                            val += font.getHeight() * 2 + 30;
                            drawText(g, levelBonuses[stage - 1] + "", stringLength, val);
                        }
                    }
                    // negro
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 208 - font.getHeight(), 176, font.getHeight());
                    drawHudText(g, 0);
                    drawHudText(g, 1);
                    break;
                case 6:
                    g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
                    if (!endingDone) {
                        if (endingPageOpen) {
                            g.setColor(0, 0, 0);
                            g.fillRect(0, 0, 176, 208);
                            drawSprite(g, sprites[2], 35, 125);
                        }
                        for (int r = 0; r < wrappedLines.length - 1; r++) {

                            if (endingLine == wrappedLines.length - 1) {
                                endingDone = true;
                            }

                            val = (pageRow * (font.getHeight() + 1)) + font.getHeight() + 2;
                            if (endingPageOpen) {
                                if (val < 208 - font.getHeight()) {
                                    g.setColor(255, 0, 0);
                                    drawText(g, wrappedLines[endingLine], 5, val);
                                    g.setColor(0xffff00);
                                    drawText(g, wrappedLines[endingLine], 6, val + 1);
                                    pageRow++;
                                    if (endingLine < 14) {
                                        endingLine++;
                                    } else {
                                        endingPageOpen = false;
                                        endingDone = true;
                                    }

                                } else {
                                    endingPageOpen = false;
                                }
                            } else if (0 != (keyMask & 32) || 0 != (keyMask & 0x100000)) {
                                // next page
                                keyMask = 0;
                                pageRow = 0;
                                endingPages--;
                                g.setColor(0, 0, 0);
                                g.fillRect(0, 0, 176, 208);
                                drawSprite(g, sprites[2], 35, 125);
                                endingPageOpen = true;
                            }
                        }
                    }
                    break;
                case 10:
                    g.setColor(0, 0, 0);
                    // Language list: five names 41 pixels apart, with the selected one in yellow.
                    g.fillRect(0, 0, 176, 222);
                    row = 0;
                    while (row < 5) {
                        g.setColor(0xffffff);
                        if (languageIndex == row) {
                            g.setColor(0xffff00);
                        }
                        drawText(g, languageNames[row], (176 - font.stringWidth(languageNames[row])) / 2, (row * 41 + 10) + font.getHeight());
                        row++;
                    }
                    break;
            }
        }

    }

    // controlador solo para play if clicked
    private void applyMenuChoice() {
        // Runs the main menu's select. Option 0 starts a new game and shows the intro, option 1
        // toggles vibration with a 300 ms pause when turning it on, and option 2 toggles music.
        // Other states ignore it.
        switch (state) {
            case 2:
                if (menuCursor == 0) {
                    startNewGame();
                    changeState(3);

                } else if (menuCursor == 1) {
                    vibrationOff = !vibrationOff;
                    if (vibrationOff == false) {
                        try {
                            Thread.sleep(300);
                        } catch (Exception e) {
                        }
                    }
                } else if (menuCursor == 2) {
                    musicOff = !musicOff;
                }
        }

    }

    private int keyToMask() {
        // Maps the last key code to one bit. 48 to 57 are the standard digit key codes 0 to 9, and
        // 42 and 35 are * and #. The negative codes are device key codes for the arrows, select
        // and the soft keys. Unknown codes give 0.
        switch (lastKey) {
            /* teclas numericas*/
            case 48:
                return 0x1;
            case 49:
                return 0x2;
            case 50:
                return 0x4;
            case 51:
                return 0x8;
            case 52:
                return 0x10;
            case 53:
                return 0x20;
            case 54:
                return 0x40;
            case 55:
                return 0x80;
            case 56:
                return 0x100;
            case 57:
                return 0x200;

            /* * y # */
            case 42:
                return 0x800;
            case 35:
                return 0x400;

            /* flechas */
            case -1:
                return 0x20000;
            case -2:
                return 0x80000;
            case -3:
                return 0x10000;
            case -4:
                return 0x40000;

            /* seleccion y teclas de funcion */
            case -5:
                return 0x100000;
            case -6:
                return 0x200000;
            case -7:
                return 0x400000;
        }
        return 0;
    }


    // INPUT
    // presiona key

    public final void keyPressed(int code) {
        // Runs on the UI thread. Select and 5 queue pendingAction except on the ending screen, -6
        // queues pause, and -7 exits during loading or on the main menu and otherwise queues the
        // back action. State-specific handling follows: cheat and cursor on the menu, the language
        // list, and leaving the ending.
        lastKey = code;
        switch (code) {
            /* boton de seleccion */
            case -5:
                if (state != 6) {
                    pendingAction = true;
                }
                break;
            case -6:
                pendingPause = true;
                break;
            case -7:
                if (state == 1 || state == 2) {
                    // Exit path: stops the loop, releases the player and calls exitGame on the
                    // midlet.
                    running = false;
                    releasePlayer();
                    gun.exitGame();
                }
                pendingBack = true;
                break;
            case KEY_NUM5:
                if (state != 6) {
                    pendingAction = true;
                }
                break;
        }

        // cheat code y menu cuando state==2
        if (state == 2) {
            // A wrong key resets the match to 0 without testing that key against the first entry.
            // The eighth match toggles cheatActive and restarts the match at 0.
            if (cheatCode[cheatPos] == code) {
                if (cheatPos != (cheatCode.length - 1)) {
                    cheatPos++;
                } else {
                    cheatActive = !cheatActive;
                    cheatArmed = false;
                    cheatPos = 0;
                }
            } else {
                cheatPos = 0;
            }
            // menu con flechas en splash
            switch (code) {
                // Left and right move the menu cursor, wrapping around over 0 to 2.
                case -3:
                    if (menuCursor > 0) {
                        menuCursor--;
                    } else {
                        menuCursor = 2;
                    }
                    break;
                case -4:
                    if (menuCursor < 2) {
                        menuCursor++;
                    } else {
                        menuCursor = 0;
                    }
                    break;
            }
            // Repaints at once so the cursor moves even between game frames.
            repaint();
            serviceRepaints();
        } /* chequea comandos si state==10 */ else if (state == 10) {
            switch (code) {
                case -5:
                    // enter
                    loadGameResources(graphics);
                    break;
                case -1:
                    // menu arriba
                    if (languageIndex == 0) {
                        languageIndex = 4;
                    } else {
                        languageIndex--;
                    }
                    break;
                case -2:
                    // menu abajo
                    if (languageIndex == 4) {
                        languageIndex = 0;
                    } else {
                        languageIndex++;
                    }
                    break;
            }
        } /* chequea comandos si state==6 */ else if (state == 6) {
            if (endingDone) {
                // Leaving the ending sets state 2 directly, without changeState; the menu paint
                // sets its own labels.
                if (code == KEY_NUM5 || code == -5) {
                    keyMask = 0;
                    pageRow = 0;
                    endingDone = false;
                    endingLine = 0;
                    state = 2;
                }
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        // Any release clears the key, even if a different key is still held.
        lastKey = 0;
    }

    // inicia el juego y mapa
    private void startNewGame() {
        // Starts a run at stage 1 with two lives, a score of zero and cleared counters, the view
        // at the map bottom and the first map loaded. applyMenuChoice then calls changeState(3)
        // for the intro.
        mapTiles = null;
        spawnMap = null;
        stage = 1;
        score = 0;
        nextExtraLifeIndex = 0;
        // pickupCounts layout: [0] lives, [1] doubles walking speed, [2] doubles bullet speed and
        // fire rate but shortens bullet life, [3] lengthens bullet life. A death removes one from
        // each of [1] to [3].
        pickupCounts[0] = 2;
        pickupCounts[1] = 0;
        pickupCounts[2] = 0;
        pickupCounts[3] = 0;
        // The starting view shows the last 16 rows: (210 - 16) << 3 = 1552 for stage 1.
        scrollOffset = (mapRows[stage - 1] - 16) << 3;
        firePattern = 0;
        // cargar mapa ACA
        loadStageMap();
        resetLevel();
    }

    private void resetLevel() {
        // NUEVA POSICION DEL JUGADOR
        paused = false;
        bossActive = false;
        readyPending = true;
        gameOver = false;
        bossDefeated = false;
        dying = false;
        invulnTimer = 0;
        bossTimer = 0;
        stateTimer = 0;
        fireCooldown = 0;
        scrolling = true;
        moveTick = 0;
        songIndex = SS_STAGE;
        // Rounds scrollOffset up to the next multiple of 400 map pixels (800 to 5600), which act
        // as checkpoints. A death at 1000 restarts at 1200, and one at 80 during the boss restarts
        // at 800.
        for (int s = 2; s < 15; s++) {
            if (scrollOffset <= s * 50 * 8) {
                scrollOffset = (s * 50) * 8;
                break;
            }
        }
        // The view never starts below the map bottom: on stage 1, 1600 is clamped back to 1552.
        if (scrollOffset > ((mapRows[stage - 1] - 16) * 8)) {
            scrollOffset = (mapRows[stage - 1] - 16) * 8;
        }
        for (int s = 0; s < 6; s++) {
            enemyAlive[s] = false;
        }
        moveDx = 0;
        moveDy = 0;
        // The player starts at x 480 (column 6) and y 960, near the bottom of the view.
        playerX = 12 * 40;
        playerY = 12 * 80;

        // find a free start position
        if (!isPlayerPositionFree()) {
            playerX = 80;

            while (!(isPlayerPositionFree())) {
                playerX += 80;

                // Falls off screen, so forget it
                if (playerX >= (15 * 80)) {
                    playerX = 640;
                    break;
                }
            }
        }

        playerFrame = 0;
        animCounter = 0;
        shieldHits = 0;

        for (int s = 0; s < MAX_PICKUPS; s++) {
            pickupAlive[s] = false;
        }

        for (int s = 0; s < MAX_BULLETS; s++) {
            bulletAlive[s] = false;
        }
        for (int s = 0; s < MAX_BULLETS; s++) {
            shotAlive[s] = false;
        }


    }

    private void changeState(int newState) {
        // Every change resets stateTimer and menuCursor; each state then sets its song, labels and
        // any data it needs.
        stateTimer = 0;

        // clear selection up state
        menuCursor = 0;
        state = newState;
        switch (state) {
            case 2:
                // menu principal
                stopSong();
                hudText[0] = "";
                hudText[1] = texts[13];
                break;
            case 3:
                // level entry
                loadStep = 0;
                // The intro plays the menu song once.
                songIndex = SS_MENU;
                hudText[0] = "";
                try {
                    loadLevelImage();
                } catch (Exception e) {
                }
                try {
                    loadBossSprites(stage);
                } catch (Exception e) {
                }
                if (musicOff == false) {
                    playCurrentSong();
                }
                hudText[1] = (musicOff == false ? texts[32] : texts[31]);
                break;
            case 4:
                hudText[0] = texts[16];
                songIndex = SS_STAGE;
                if (musicOff == false) {
                    playCurrentSong();
                }
                hudText[1] = (musicOff == false ? texts[32] : texts[31]);
                break;
            case 5:
                // nivel completado
                songIndex = SS_CLEAR;
                hudText[0] = "";
                hudText[1] = (musicOff == false ? texts[32] : texts[31]);
                if (musicOff == false) {
                    playCurrentSong();
                }

                // The map arrays are released on stage clear.
                mapTiles = null;
                spawnMap = null;

                // Six positions for the stage-clear items, which paint reads in state 5: creditX
                // is random from 2 to 51, and creditY is 10, 20 ... 60.
                for (int i = 0; i < 6; i++) {
                    creditX[i] = Math.abs(random.nextInt() % 50) + 2;
                    creditY[i] = (i * 10) + 10;
                }
                break;
            case 6:
                // juego completo
                stopSong();
                songIndex = -1;
                // The ending text is wrapped to 146 pixels. endingPages is lines × font height /
                // 208 + 1, so 20 lines of 16 pixels give 2.
                wrappedLines = wrapText(texts[45], 240 - 94);
                endingPages = (wrappedLines.length * font.getHeight() / 208 + 1);
                hudText[0] = texts[19];
                hudText[1] = "";
                break;
        }
    }

    /**
     * Draws a string of digits using sprite 63 + digit, 10 pixels apart, skipping spaces: "305"
     * uses sprites 66, 63 and 68.
     */
    private void drawNumber(Graphics g, String text, int x, int y) {
        char[] digits = text.toCharArray();
        for (int i = 0; i < digits.length; i++) {
            if (digits[i] != ' ') {
                drawSprite(g, sprites[63 + (digits[i] - '0')], x + (i * 10), y);
            }
        }
    }

    /**
     * Cycles animCounter through 0 to 7 and shows frame table entry animCounter >> 1. Normal
     * frames are 1, 0, 2, 0 and shielded frames 5, 4, 6, 4, so animCounter 5 gives entry 2, frame
     * 2 or 6. Nothing changes while dying.
     */
    private static void advanceAnimation() {
        int walkFrame[] = {5, 4, 6, 4, 5};
        int standFrame[] = {1, 0, 2, 0, 1};
        if (!dying) {
            animCounter++;
            if (animCounter >= 8) {
                animCounter = 0;
            }
            int animIndex = (animCounter >> 1);
            playerFrame = (shieldHits > 0 ? walkFrame : standFrame)[animIndex];
        }
    }

    /**
     * Ignored while invulnerable or after the boss is beaten. When vibration is on, the phone
     * vibrates for 800 ms. A shield point absorbs the hit and gives 5 frames of invulnerability.
     * Otherwise the player starts dying, scrolling stops, and the stage song is queued for the
     * respawn.
     */
    private void playerHit() {
        if (invulnTimer > 0 || bossDefeated) {
            return;
        } else {
            if (vibrationOff == false) {
                vibrationPending = true;
                Display.getDisplay(gun).vibrate(800);
            }
            if (!cheatActive) {
                if (shieldHits > 0) {
                    invulnTimer = 5;
                    shieldHits--;
                    if (shieldHits <= 0) {
                        playerFrame = 0;
                    }
                } else {
                    animCounter = 0;
                    firePattern = 0;
                    scrolling = false;
                    dying = true;
                    stopSong();
                    songIndex = SS_STAGE;
                }
            }
        }

    }

    private static void addScore(int points) {
        // Example: at 29500, a 1000-point pickup gives 30500, which reaches extraLifeScores[0] =
        // 30000. A life is added and the next threshold becomes 100000.
        score += points;
        if (score > highScore) {
            highScore = score;
        }
        // At most one extra life is granted per call. A boss bonus that crosses two thresholds
        // grants the second life on the next scoring call. The length test keeps the index inside
        // the table.
        if (nextExtraLifeIndex < extraLifeScores.length && score >= extraLifeScores[nextExtraLifeIndex]) {
            nextExtraLifeIndex++;
            ++pickupCounts[0];
        }
        // The score is capped at eight digits.
        if (score > 99999999) {
            score = 99999999;
        }
    }

    private void applyPickup(int type) {
        // Pickup types: 0 is a shield of 3 hits, 1 adds 1000 points, 2 raises counter 1 (walking
        // speed), 3 raises counter 3 (bullet life), 4 raises counter 2 (bullet speed and rate), 5
        // adds a life, and 6 destroys every living normal enemy.
        switch (type) {
            case 0:
                shieldHits = 3;
                playerFrame = 4;
                break;
            case 1:
                addScore(1000);
                break;
            case 2:
                pickupCounts[1]++;
                break;
            case 3:
                pickupCounts[3]++;
                break;
            case 4:
                pickupCounts[2]++;
                break;
            case 5:
                pickupCounts[0]++;
                break;
            case 6:
                // Only slots 0 to 4 are cleared, so the boss is not affected; each kill scores
                // through killEnemy.
                for (int i = 0; i < 5; i++) {
                    if (enemyAlive[i] && enemyHealth[i] > 0) {
                        enemyHealth[i] = 0;
                        killEnemy(i);
                    }
                }
                break;
        }
    }

    public void updateBoss() {
        // Runs one frame of the boss in slot 5, with the stage number picking the pattern. Most
        // patterns set moveX and moveY, and the shared lines at the end move the boss without any
        // wall test. The jumping bosses of stages 2 to 6 use bossSpeed as a vertical speed and
        // pick a new target 400 or 480 units away on landing.
        int moveX = 0, moveY = 0;
        int bossDeathSprite[] = {0xe2, 0xe0, 0xdc, 0xdf, 0xe0, 0xe0, 0xe3, 0xe3, 0xe1, 0xe1};

        // A beaten boss shows its stage's death sprite for 6 frames and sets every normal enemy's
        // health to 0 each frame, so those enemies play their death animations.
        if (enemyHealth[5] <= 0) {
            enemySprite[5] = bossDeathSprite[stage - 1];
            enemyFrame[5]++;
            if (enemyFrame[5] >= 6) {
                enemyAlive[5] = false;
            }
            for (int i = 0; i < 5; i++) {
                enemyHealth[i] = 0;
            }
            return;
        }

        int vel[];
        switch (stage) {
            case 1:
                // The stage 1 boss walks toward its target. After damageBoss sets enemyState to
                // 50, it flies for 50 frames, counting down, with jump offset -1, so bullets miss
                // it but touching it still hurts. In flight it moves only while enemyTimer is 20
                // or more.
                vel = computeVelocity(enemyX[5], enemyY[5], bossTargetX, bossTargetY, 1);
                if (enemyState[5] == 0) {
                    enemyFrame[5]++;
                    enemyJumpOffset[5] = 0;
                    if (enemyFrame[5] > 3) {
                        enemyFrame[5] = 0;
                        // spriteFlip
                        enemySprite[5] = (enemySprite[5] == 0xdf ? 0xe0 : 0xdf);
                    }
                    moveX = vel[0];
                    moveY = vel[1];
                } else {
                    // movimiento del jefe
                    enemyState[5]--;
                    enemyFrame[5]++;
                    enemyJumpOffset[5] = -1;
                    if (enemyFrame[5] > 3) {
                        enemyFrame[5] = 0;
                        // Swap between flying frames
                        enemySprite[5] = (enemySprite[5] == 0xe1 ? 0xdd : 0xe1);
                    }
                    if (enemyTimer[5] >= 20) {
                        moveX = vel[0];
                        moveY = vel[1];
                    } else {
                        moveX = 0;
                        moveY = 0;
                    }
                }
                // On reaching the target it picks a new one: x 400 to 880 and y 80 to 240, in
                // steps of 80.
                if (Math.abs(enemyX[5] - bossTargetX) < 10 && Math.abs(enemyY[5] - bossTargetY) < 10) {
                    bossTargetX = (Math.abs(random.nextInt() % 7) + 5) * 10 * 8;
                    bossTargetY = (Math.abs(random.nextInt() % 3) + 1) * 10 * 8;
                }
                // Within 300 units across, it fires at frames 5, 10 and 15 of a 30-frame cycle.
                if (Math.abs(enemyX[5] - playerX) <= 300) {
                    enemyTimer[5]++;
                    if (enemyTimer[5] % 5 == 0 && enemyTimer[5] <= 15) {
                        addShot(0, enemyX[5], enemyY[5], playerX, playerY, 3, 20);
                    }
                    if (enemyTimer[5] >= 30) {
                        enemyTimer[5] = 0;
                    }
                }
                break;
            case 2:
                // On the ground the stage 2 boss waits 65 frames and then jumps, firing pairs of
                // shots 50 units to either side at frames 10, 20 and 30.
                if (enemyState[5] == 0) {
                    enemyJumpOffset[5] = 0;
                    enemySprite[5] = (220);
                    enemyTimer[5]++;
                    if (enemyTimer[5] <= 5) {
                        enemySprite[5] = (0xdf);
                    }
                    if ((enemyTimer[5] % 10 == 0 && enemyTimer[5] <= 30)) {
                        addShot(2, enemyX[5] - 50, enemyY[5], playerX - 50, playerY, 4, 30);
                        addShot(2, enemyX[5] + 50, enemyY[5], playerX + 50, playerY, 4, 30);
                    }
                    if (enemyTimer[5] >= 65) {
                        enemyState[5] = 1;
                        enemyTimer[5] = 0;
                        enemySprite[5] = (222);
                    } else if (enemyTimer[5] >= 60) {
                        enemySprite[5] = (221);
                    }
                } else {
                    // Jump arc: bossSpeed drops by 10 a frame and is added to the offset. After a
                    // landing with a target 400 units away, bossSteps is 10 and bossSpeed 40, so
                    // the next jump rises through offsets 30, 50, 60, 60, then falls through 50,
                    // 30 and lands at 0 on the seventh frame.
                    bossSpeed -= 10;
                    enemyJumpOffset[5] += bossSpeed;
                    enemySprite[5] = (222);
                    vel = computeVelocity(enemyX[5], enemyY[5], bossTargetX, bossTargetY, 4);
                    moveX = vel[0];
                    moveY = vel[1];
                    if (enemyJumpOffset[5] <= 0) {
                        enemyState[5] = 0;
                        enemyJumpOffset[5] = 0;
                        // The landing picks a random axis and a target 400 or 480 units along it:
                        // in the positive direction when the coordinate is below 480, in the
                        // negative direction otherwise.
                        int type = Math.abs(random.nextInt() % 2);
                        bossTargetX = enemyX[5];
                        bossTargetY = enemyY[5];
                        if (type == 0) {
                            if (enemyX[5] < 480) {
                                bossTargetX = enemyX[5] + (((Math.abs(random.nextInt() % 2)) + 5) * 10 * 8);
                            } else {
                                bossTargetX = enemyX[5] - (((Math.abs(random.nextInt() % 2)) + 5) * 10 * 8);
                            }
                        } else {
                            if (enemyY[5] < 480) {
                                bossTargetY = enemyY[5] + (((Math.abs(random.nextInt() % 2)) + 5) * 10 * 8);
                            } else {
                                bossTargetY = enemyY[5] - (((Math.abs(random.nextInt() % 2)) + 5) * 10 * 8);
                            }
                        }
                        bossDistance = Math.max(Math.abs(enemyX[5] - bossTargetX), Math.abs(enemyY[5] - bossTargetY));
                        bossSteps = (bossDistance / 40);
                        // bossSpeed = ((bossSteps >> 1) - 1) * 10, so 480 units gives 12 steps and
                        // a speed of 50.
                        bossSpeed = (((bossSteps >> 1) - 1) * 10);
                    }
                }
                break;
            case 3:
                // The stage 3 boss waits 5 frames on the ground and then jumps. In 3 jumps out of
                // 10 (values 0 to 2) it uses state 2, which also fires.
                if (enemyState[5] == 0) {
                    enemyJumpOffset[5] = 0;
                    enemySprite[5] = (221);
                    enemyTimer[5]++;
                    if (enemyTimer[5] >= 5) {
                        enemyState[5] = (Math.abs(random.nextInt() % 10) <= 2) ? 2 : 1;
                        enemyTimer[5] = 0;
                    }
                } else if (enemyState[5] == 1 || enemyState[5] == 2) {
                    bossSpeed -= 10;
                    enemyJumpOffset[5] += bossSpeed;
                    enemySprite[5] = (222);
                    vel = computeVelocity(enemyX[5], enemyY[5], bossTargetX, bossTargetY, 4);
                    moveX = vel[0];
                    moveY = vel[1];
                    if (enemyJumpOffset[5] <= 0) {
                        enemyState[5] = 0;
                        enemyJumpOffset[5] = 0;
                        int type = Math.abs(random.nextInt() % 2);
                        bossTargetX = enemyX[5];
                        bossTargetY = enemyY[5];
                        if (type == 0) {
                            if (enemyX[5] < 480) {
                                bossTargetX = enemyX[5] + (((Math.abs(random.nextInt() % 2)) + 5) * 10 * 8);
                            } else {
                                bossTargetX = enemyX[5] - (((Math.abs(random.nextInt() % 2)) + 5) * 10 * 8);
                            }
                        } else {
                            if (enemyY[5] < 480) {
                                bossTargetY = enemyY[5] + (((Math.abs(random.nextInt() % 2)) + 5) * 10 * 8);
                            } else {
                                bossTargetY = enemyY[5] - (((Math.abs(random.nextInt() % 2)) + 5) * 10 * 8);
                            }
                        }
                        // CALCULO VEL
                        bossDistance = Math.max(Math.abs(enemyX[5] - bossTargetX), Math.abs(enemyY[5] - bossTargetY));
                        bossSteps = (bossDistance / 40);
                        bossSpeed = (((bossSteps >> 1) - 1) * 10);
                    } else if (enemyState[5] == 2 && (bossSpeed != 0) && Math.abs(bossSpeed) <= 10) {
                        addShot(3, enemyX[5], enemyY[5] - enemyJumpOffset[5], playerX, playerY, 4, 30);
                    }
                } else if (enemyState[5] == 3) {
                    enemyJumpOffset[5] = 1;
                    enemyTimer[5]++;
                    if (enemyTimer[5] <= 2) {
                        enemySprite[5] = (0xdf);
                    }
                    enemySprite[5] = (enemyTimer[5] <= 4) ? 0xe0 : (((enemyTimer[5] >> 2) % 2 == 0) ? 0xe1 : 0xe2);
                    if (enemyTimer[5] >= 20) {
                        // vuelta a la base
                        enemyX[5] = (Math.abs(random.nextInt() % 8) + 2) * 10 * 8;
                        enemyY[5] = (Math.abs(random.nextInt() % 3) + 1) * 10 * 8;
                        enemyState[5] = 0;
                        enemyTimer[5] = 0;
                    }
                }
                break;
            case 4:
                if (enemyState[5] == 0) {
                    enemyJumpOffset[5] = 0;
                    enemySprite[5] = (220);
                    enemyTimer[5]++;
                    // At frame 15, two type 4 shots leave sideways and slightly downward, one from
                    // each side.
                    if (enemyTimer[5] == 15) {
                        addShot(4, enemyX[5] - 50, enemyY[5], enemyX[5] - 60, enemyY[5] + 10, 4, 10);
                        addShot(4, enemyX[5] + 50, enemyY[5], enemyX[5] + 60, enemyY[5] + 10, 4, 10);
                    }
                    if (enemyTimer[5] >= 65) {
                        enemyState[5] = 1;
                        enemyTimer[5] = 0;
                        enemySprite[5] = (221);
                    }
                } else {
                    bossSpeed -= 10;
                    enemyJumpOffset[5] += bossSpeed;
                    enemySprite[5] = (221);
                    vel = computeVelocity(enemyX[5], enemyY[5], bossTargetX, bossTargetY, 4);
                    moveX = vel[0];
                    moveY = vel[1];
                    if (enemyJumpOffset[5] <= 0) {
                        enemyState[5] = 0;
                        enemyJumpOffset[5] = 0;
                        int type = Math.abs(random.nextInt() % 2);
                        bossTargetX = enemyX[5];
                        bossTargetY = enemyY[5];
                        if (type == 0) {
                            if (enemyX[5] < 480) {
                                bossTargetX = enemyX[5] + (((Math.abs(random.nextInt() % 2)) + 5) * 10 * 8);
                            } else {
                                bossTargetX = enemyX[5] - (((Math.abs(random.nextInt() % 2)) + 5) * 10 * 8);
                            }
                        } else {
                            if (enemyY[5] < 480) {
                                bossTargetY = enemyY[5] + (((Math.abs(random.nextInt() % 2)) + 5) * 10 * 8);
                            } else {
                                bossTargetY = enemyY[5] - (((Math.abs(random.nextInt() % 2)) + 5) * 10 * 8);
                            }
                        }
                        bossDistance = Math.max(Math.abs(enemyX[5] - bossTargetX), Math.abs(enemyY[5] - bossTargetY));
                        bossSteps = (bossDistance / 40);
                        bossSpeed = (((bossSteps >> 1) - 1) * 10);
                    }
                }
                break;
            case 5:
                // The stage 5 boss walks to targets at x 160 to 720 and y 80 to 400. In state 0 it
                // fires one type 5 shot at the player when its timer reaches 30. In state 1 it
                // fires type 1 shots on every 4th frame while the timer is 30 to 49. Reaching a
                // target after frame 55 starts a jump.
                if (enemyState[5] != 2) {
                    enemyFrame[5]++;
                    enemyJumpOffset[5] = 0;
                    enemySprite[5] = (220);
                } else {
                    enemySprite[5] = (223);
                }
                if (enemyState[5] != 2) {
                    vel = computeVelocity(enemyX[5], enemyY[5], bossTargetX, bossTargetY, 2);
                    moveX = vel[0];
                    moveY = vel[1];
                    if (Math.abs(enemyX[5] - bossTargetX) < 20 && Math.abs(enemyY[5] - bossTargetY) < 20) {
                        bossTargetX = (Math.abs(random.nextInt() % 8) + 2) * 10 * 8;
                        bossTargetY = (Math.abs(random.nextInt() % 5) + 1) * 10 * 8;
                        if (enemyTimer[5] > 55) {
                            enemyState[5] = 2;
                            enemyTimer[5] = 0;
                        } else {
                            enemyState[5] = 0;
                        }
                    }
                    enemyTimer[5]++;
                    // Below 30, the timer gains up to 2 extra each frame, so the wait varies.
                    if (enemyTimer[5] < 30) {
                        enemyTimer[5] += Math.abs(random.nextInt() % 3);
                        break;
                    }
                    if (enemyTimer[5] >= 30 && enemyTimer[5] < 50) {
                        if (enemyState[5] == 0) {
                            addShot(5, enemyX[5], enemyY[5] - enemyJumpOffset[5], playerX, playerY, 6, 30);
                            enemyTimer[5] = 50;
                            break;
                        }
                        if (enemyTimer[5] % 4 == 0) {
                            addShot(1, enemyX[5], enemyY[5], enemyX[5] + Math.abs(random.nextInt() % 200) - 100, enemyY[5] + 100, 2, 45);
                        }
                        break;
                    }
                    if (enemyTimer[5] <= 55) {
                        enemySprite[5] = (222);
                    }
                    break;
                }
                if (enemyState[5] == 2) {
                    // This boss falls more slowly, with bossSpeed dropping 5 a frame, and its
                    // landing picks state 0 or 1 at random.
                    bossSpeed -= 5;
                    enemyJumpOffset[5] += bossSpeed;
                    vel = computeVelocity(enemyX[5], enemyY[5], bossTargetX, bossTargetY, 2);
                    moveX = vel[0];
                    moveY = vel[1];
                    if (enemyJumpOffset[5] <= 0) {
                        enemyState[5] = Math.abs(random.nextInt() % 2);
                        enemyJumpOffset[5] = 0;
                        int type = Math.abs(random.nextInt() % 2);
                        bossTargetX = enemyX[5];
                        bossTargetY = enemyY[5];
                        if (type == 0) {
                            if (enemyX[5] < 480) {
                                bossTargetX = enemyX[5] + (((Math.abs(random.nextInt() % 2)) + 5) * 10 * 8);
                            } else {
                                bossTargetX = enemyX[5] - (((Math.abs(random.nextInt() % 2)) + 5) * 10 * 8);
                            }
                        } else {
                            if (enemyY[5] < 480) {
                                bossTargetY = enemyY[5] + (((Math.abs(random.nextInt() % 2)) + 5) * 10 * 8);
                            } else {
                                bossTargetY = enemyY[5] - (((Math.abs(random.nextInt() % 2)) + 5) * 10 * 8);
                            }
                        }
                        bossDistance = Math.max(Math.abs(enemyX[5] - bossTargetX), Math.abs(enemyY[5] - bossTargetY));
                        bossSteps = (bossDistance / 40);
                        bossSpeed = (((bossSteps >> 1) - 1) * 10);
                    }
                }
                break;
            case 6:
                // The stage 6 boss stands for 25 frames, fires three aimed shots at frame 15, then
                // jumps. Two of those shots get 0 to 14 units added to each speed component, so
                // the spread always leans right and down.
                if (enemyState[5] == 0) {
                    enemyFrame[5]++;
                    enemyJumpOffset[5] = 0;
                    enemyTimer[5]++;
                    enemySprite[5] = (enemyTimer[5] <= 5) ? 0xdf : 0xdd;
                    // DISPARA
                    if (enemyTimer[5] == 15) {
                        addShot(0, enemyX[5], enemyY[5], playerX, playerY, 4, 30);
                        int shotIndex;
                        shotIndex = addShot(0, enemyX[5], enemyY[5], playerX, playerY, 4, 30);
                        if (shotIndex >= 0) {
                            shotDx[shotIndex] += Math.abs(random.nextInt() % 10 - 5);
                            shotDy[shotIndex] += Math.abs(random.nextInt() % 10 - 5);
                        }
                        shotIndex = addShot(0, enemyX[5], enemyY[5], playerX, playerY, 4, 30);
                        if (shotIndex >= 0) {
                            shotDx[shotIndex] += Math.abs(random.nextInt() % 10 - 5);
                            shotDy[shotIndex] += Math.abs(random.nextInt() % 10 - 5);
                        }
                    }
                    if (enemyTimer[5] >= 25) {
                        enemyState[5] = 1;
                        enemyTimer[5] = 0;
                    }
                } else {
                    bossSpeed -= 10;
                    enemyJumpOffset[5] += bossSpeed;
                    enemySprite[5] = (222);
                    vel = computeVelocity(enemyX[5], enemyY[5], bossTargetX, bossTargetY, 4);
                    moveX = vel[0];
                    moveY = vel[1];
                    if (enemyJumpOffset[5] <= 0) {
                        enemyState[5] = 0;
                        enemyJumpOffset[5] = 0;
                        int type = Math.abs(random.nextInt() % 2);
                        bossTargetX = enemyX[5];
                        bossTargetY = enemyY[5];
                        if (type == 0) {
                            if (enemyX[5] < 480) {
                                bossTargetX = enemyX[5] + (((Math.abs(random.nextInt() % 2)) + 5) * 10 * 8);
                            } else {
                                bossTargetX = enemyX[5] - (((Math.abs(random.nextInt() % 2)) + 5) * 10 * 8);
                            }
                        } else {
                            if (enemyY[5] < 480) {
                                bossTargetY = enemyY[5] + (((Math.abs(random.nextInt() % 2)) + 5) * 10 * 8);
                            } else {
                                bossTargetY = enemyY[5] - (((Math.abs(random.nextInt() % 2)) + 5) * 10 * 8);
                            }
                        }
                        // CALCULAR VEL
                        bossDistance = Math.max(Math.abs(enemyX[5] - bossTargetX), Math.abs(enemyY[5] - bossTargetY));
                        bossSteps = (bossDistance / 40);
                        bossSpeed = (((bossSteps >> 1) - 1) * 10);
                    }
                }
                break;
            case 7: {
                // The stage 7 boss uses enemyState as a direction. States 0 to 2 move right and 3
                // to 5 move left, with state % 3 choosing down (0), level (1) or up (2). State 6
                // stands and fires.
                int stepX[] = {20, 20, 20, -20, -20, -20};
                int stepY[] = {20, 0, -20, 20, 0, -20};
                if (enemyState[5] <= 5) {
                    moveX = stepX[enemyState[5]];
                    moveY = stepY[enemyState[5]];
                } else {
                    enemyJumpOffset[5] = 0;
                    enemyTimer[5]++;
                    if (enemyTimer[5] == 10) {
                        if (Math.abs(enemyX[5] - playerX) < 200) {
                            addShot(0, enemyX[5] - 50, enemyY[5], enemyX[5] - 50 - 2, enemyY[5] + 10, 4, 20);
                            addShot(0, enemyX[5] + 50, enemyY[5], enemyX[5] + 50 + 2, enemyY[5] + 10, 4, 20);
                        } else if (enemyX[5] < playerX) {
                            addShot(0, enemyX[5] - 50, enemyY[5], enemyX[5] - 50 + 8, enemyY[5] + 10, 4, 20);
                            addShot(0, enemyX[5] + 50, enemyY[5], enemyX[5] + 50 + 10, enemyY[5] + 8, 4, 20);
                        } else {
                            addShot(0, enemyX[5] - 50, enemyY[5], enemyX[5] - 50 - 10, enemyY[5] + 8, 4, 20);
                            addShot(0, enemyX[5] + 50, enemyY[5], enemyX[5] + 50 - 8, enemyY[5] + 10, 4, 20);
                        }
                    } else if (enemyTimer[5] >= 20) {
                        // choose a new direction, away from the edges
                        enemyState[5] = Math.abs(random.nextInt() % 7);
                        enemyTimer[5] = 0;
                        if (enemyState[5] <= 2) {
                            if (enemyX[5] >= 880) {
                                enemyState[5] += 3;
                            }
                        } else if (enemyState[5] >= 3 && enemyState[5] != 6 && enemyX[5] <= 400) {
                            enemyState[5] -= 3;
                        }
                        if (enemyState[5] % 3 == 2 && enemyState[5] != 6) {
                            if (enemyY[5] <= 400) {
                                enemyState[5] -= 2;
                            }
                        } else if (enemyState[5] % 3 == 0 && enemyState[5] != 6 && enemyY[5] >= 240) {
                            enemyState[5] += 2;
                        }
                    }
                }
                // A move lasts 9 frames, with the sprite changing every 3, before the boss stands
                // in state 6. Its offset of -1 makes it immune to bullets while moving.
                if (enemyState[5] <= 5) {
                    enemyJumpOffset[5] = -1;
                    enemyTimer[5]++;
                    if (enemyState[5] <= 2) {
                        if (enemyTimer[5] <= 3) {
                            enemySprite[5] = 224;
                        } else if (enemyTimer[5] <= 6) {
                            enemySprite[5] = 225;
                        } else if (enemyTimer[5] <= 9) {
                            enemySprite[5] = 226;
                        } else {
                            enemySprite[5] = 220;
                            enemyState[5] = 6;
                            enemyTimer[5] = 0;
                        }
                    } else {
                        if (enemyTimer[5] <= 3) {
                            enemySprite[5] = 221;
                        } else if (enemyTimer[5] <= 6) {
                            enemySprite[5] = 222;
                        } else if (enemyTimer[5] <= 9) {
                            enemySprite[5] = 223;
                        } else {
                            enemySprite[5] = 220;
                            enemyState[5] = 6;
                            enemyTimer[5] = 0;
                        }
                    }
                }
                break;
            }
            case 8:
                /*
                 * dispara rayos a la izq/der
                 */
                enemyTimer[5]++;
                // The stage 8 boss comes down to y 400 firing pairs every 10 frames, then sweeps
                // between x 160 and 1040, firing pairs angled along its motion.
                enemyFrame[5] += 1;
                if (enemyState[5] == 0) {
                    moveX = 0;
                    moveY = 10;
                    if (enemyY[5] >= 400) {
                        enemyState[5] = 1;
                    }
                    if (enemyTimer[5] >= 10) {
                        enemyTimer[5] = 0;
                        addShot(0, enemyX[5] - 50, enemyY[5], enemyX[5] - 50, enemyY[5] + 10, 4, 20);
                        addShot(0, enemyX[5] + 50, enemyY[5], enemyX[5] + 50, enemyY[5] + 10, 4, 20);
                    }
                    enemySprite[5] = (220);
                } else if (enemyState[5] == 1) {
                    // izq
                    moveX = -20;
                    moveY = 0;
                    if (enemyX[5] <= 160) {
                        enemyState[5] = 2;
                    }
                    if (enemyTimer[5] >= 10) {
                        enemyTimer[5] = 0;
                        addShot(0, enemyX[5] - 50, enemyY[5], enemyX[5] - 50 - 10, enemyY[5] + 8, 4, 20);
                        addShot(0, enemyX[5] + 50, enemyY[5], enemyX[5] + 50 - 8, enemyY[5] + 10, 4, 20);
                    }
                    // State 1 moves the boss itself and returns, skipping the shared move at the
                    // end; the net step is the same.
                    switch (enemyFrame[5] / 3) {
                        case 0:
                            enemySprite[5] = 221;
                            enemyX[5] += moveX;
                            enemyY[5] += moveY;
                            return;
                        case 2:
                            enemySprite[5] = 223;
                            enemyX[5] += moveX;
                            enemyY[5] += moveY;
                            return;
                        case 1:
                        case 3:
                            enemySprite[5] = 222;
                            enemyX[5] += moveX;
                            enemyY[5] += moveY;
                            return;
                        default:
                            enemyFrame[5] = 1;
                            enemySprite[5] = 221;
                            enemyX[5] += moveX;
                            enemyY[5] += moveY;
                            return;
                    }
                } else if (enemyState[5] == 2) {
                    // derecha
                    moveX = 20;
                    moveY = 0;
                    if (enemyX[5] >= 1040) {
                        enemyState[5] = 1;
                    }
                    if (enemyTimer[5] >= 10) {
                        enemyTimer[5] = 0;
                        addShot(0, enemyX[5] - 50, enemyY[5], enemyX[5] - 50 + 8, enemyY[5] + 10, 4, 20);
                        addShot(0, enemyX[5] + 50, enemyY[5], enemyX[5] + 50 + 10, enemyY[5] + 8, 4, 20);
                    }
                    switch (enemyFrame[5] / 3) {
                        case 0:
                            enemySprite[5] = 224;
                            break;
                        case 2:
                            enemySprite[5] = 226;
                            break;
                        case 1:
                        case 3:
                            enemySprite[5] = 225;
                            break;
                        default:
                            enemyFrame[5] = 1;
                            enemySprite[5] = 224;
                            break;
                    }
                }
                break;
            case 9:
                /* vuela con destinos diferentes y dispara hacia abajo */
                enemyFrame[5] += 1;
                if (enemyX[5] < playerX) {
                    if (enemyFrame[5] <= 3) {
                        enemySprite[5] = 223;
                    } else if (enemyFrame[5] <= 5) {
                        enemySprite[5] = 224;
                    } else {
                        enemySprite[5] = 224;
                        enemyFrame[5] = 0;
                    }
                } else {
                    if (enemyFrame[5] <= 3) {
                        enemySprite[5] = 221;
                    } else if (enemyFrame[5] <= 5) {
                        enemySprite[5] = 222;
                    } else {
                        enemySprite[5] = 222;
                        enemyFrame[5] = 0;
                    }
                }
                vel = computeVelocity(enemyX[5], enemyY[5], bossTargetX, bossTargetY, 1);
                moveX = vel[0];
                moveY = vel[1];
                if (Math.abs(enemyX[5] - bossTargetX) < 10 && Math.abs(enemyY[5] - bossTargetY) < 10) {
                    // cambiar lugar
                    bossTargetX = (Math.abs(random.nextInt() % 14) + 1) * 10 * 8;
                    bossTargetY = (Math.abs(random.nextInt() % 7) + 1) * 10 * 8;
                }
                enemyState[5] += 1;
                if (enemyState[5] >= 7) {
                    enemyState[5] = (0);
                    if (enemyX[5] < playerX) {
                        addShot(0, enemyX[5] - 50, enemyY[5], enemyX[5] - 50 + 8, enemyY[5] + 10, 4, 45);
                        addShot(0, enemyX[5] + 50, enemyY[5], enemyX[5] + 50 + 10, enemyY[5] + 8, 4, 45);
                    } else {
                        addShot(0, enemyX[5] - 50, enemyY[5], enemyX[5] - 50 - 10, enemyY[5] + 8, 4, 45);
                        addShot(0, enemyX[5] + 50, enemyY[5], enemyX[5] + 50 - 8, enemyY[5] + 10, 4, 45);
                    }
                }
                break;
            case 10:
                // The stage 10 boss follows stage 1's walk and flight, retargeting to x 400 to 880
                // at y 240. Every 20 frames, when it is above the player, it fires a fan of five
                // shots whose x speeds differ by 15 per shot.
                vel = computeVelocity(enemyX[5], enemyY[5], bossTargetX, bossTargetY, 1);
                if (enemyState[5] == 0) {
                    enemyFrame[5]++;
                    enemyJumpOffset[5] = 0;
                    if (enemyFrame[5] > 3) {
                        enemyFrame[5] = 0;
                        // spriteFlip
                        enemySprite[5] = (enemySprite[5] == 0xdc ? 0xdd : 0xdc);
                    }
                    moveX = vel[0];
                    moveY = vel[1];
                } else {
                    enemyState[5]--;
                    enemyFrame[5]++;
                    enemyJumpOffset[5] = -1;
                    switch (enemyFrame[5] / 3) {
                        case 0:
                            enemySprite[5] = 0xdf;
                            break;
                        case 1:
                        case 3:
                            enemySprite[5] = 0xde;
                            break;
                        case 2:
                            enemySprite[5] = 0xe0;
                            break;
                        default:
                            enemyFrame[5] = 1;
                            enemySprite[5] = 0xdf;
                            break;
                    }
                    // ahora puede moverse
                    if (enemyTimer[5] >= 20) {
                        moveX = vel[0];
                        moveY = vel[1];
                    } else {
                        moveX = 0;
                        moveY = 0;
                    }
                }
                if (Math.abs(enemyX[5] - bossTargetX) < 10 && Math.abs(enemyY[5] - bossTargetY) < 10) {
                    bossTargetX = (Math.abs(random.nextInt() % 7) + 5) * 10 * 8;
                    bossTargetY = 30 * 8;
                }
                // dispara al jugador
                enemyTimer[5]++;
                if (enemyTimer[5] >= 20) {
                    enemyTimer[5] = 0;
                    if (enemyY[5] < playerY) {
                        for (int k = -2; k <= 2; k++) {
                            int shotIndex = addShot(0, enemyX[5], enemyY[5], playerX, playerY, 4, 20);
                            if (shotIndex >= 0) {
                                shotDx[shotIndex] += k * 15;
                            }
                        }
                    }
                }
                break;
        }
        // Boss movement has no wall or edge test.
        enemyX[5] += moveX;
        enemyY[5] += moveY;

    }

    private void damageBoss(int en) {
        // One hit on the boss, ignored while the player is dying. At 0 health the stage bonus is
        // added and the defeat countdown starts. Otherwise the boss changes phase whenever its
        // remaining health is a multiple of 3, so a 12-health boss does so at 9, 6 and 3. Stages
        // 6, 8 and 9 have no phase change.
        if (dying) {
            return;
        }
        enemyHealth[en]--;
        if (enemyHealth[en] <= 0) {
            bossDefeated = true;
            enemyFrame[5] = 0;
            stateTimer = 0;
            addScore(levelBonuses[stage - 1]);
            return;
        } else {
            // cambio de fase cada 3 golpes
            if ((enemyHealth[en] % 3) == 0) {
                switch (stage) {
                    case 1:
                        enemyState[5] = 50;
                        break;
                    case 2:
                        enemyState[5] = 0;
                        enemyTimer[5] = 65;
                        enemyJumpOffset[5] = 1;
                        break;
                    case 4:
                        enemyState[5] = 0;
                        enemyTimer[5] = 65;
                        enemyJumpOffset[5] = 1;
                        break;
                    case 3:
                        enemyState[5] = 3;
                        enemyTimer[5] = 0;
                        break;
                    case 5:
                        enemyState[5] = 2;
                        enemyTimer[5] = 0;
                        enemyJumpOffset[5] = 1;
                        break;
                    case 7:
                        enemyTimer[5] = 20;
                        break;
                    case 10:
                        enemyState[5] = 50;
                        enemySprite[5] = 0xe1;
                        enemyJumpOffset[5] = -1;
                        break;
                }
            }
        }

    }

    private void killEnemy(int en) {
        // One hit on a normal enemy, ignored while dying. At 0 health the enemy scores by type
        // from scores (type 1 gives 200) and, for type 2 only, may drop a pickup.
        int chance;
        int scores[] = {0, 200, 50, 500, 500, 300, 800, 800, 500, 3000};
        if (dying) {
            return;
        }
        enemyHealth[en]--;
        if (enemyHealth[en] <= 0) {
            addScore(scores[enemyType[en]]);
            if (enemyType[en] == 2) {
                // chance runs from 0 to 99. Below 20 there is no drop (20%). Then come type 1
                // (20%), types 2, 3, 4 and 6 (10% each), shield type 0 (18%), and an extra life,
                // type 5, for 98 and 99 (2%).
                chance = Math.abs((random.nextInt() % 100));
                if (chance < 20) {
                    return;
                }
                int effect;
                if (chance < 40) {
                    effect = 1;
                } else if (chance < 50) {
                    effect = 2;
                } else if (chance < 60) {
                    effect = 3;
                } else if (chance < 70) {
                    effect = 4;
                } else if (chance < 80) {
                    effect = 6;
                } else if (chance < 98) {
                    effect = 0;
                } else {
                    effect = 5;
                }
                addPickup(effect, enemyX[en], enemyY[en]);
            }
        }
    }

    /**
     * While the boss is alive, adds one enemy every 30 frames (15 on stages 9 and 10) at a map
     * cell picked at random from a small per-stage set. The cell goes to spawnEnemy as a column
     * and a view row.
     */
    private void spawnReinforcements(int level) {
        int enemyId, x, y;
        switch (level) {
            case 1:
                bossTimer += 1;
                if (bossTimer >= 30) {
                    bossTimer = 0;
                    switch (Math.abs(random.nextInt() % 4)) {
                        case 0:
                            enemyId = 8;
                            x = 8;
                            y = 0;
                            break;
                        case 1:
                            enemyId = 1;
                            x = 8;
                            y = 0;
                            break;
                        case 2:
                        case 3:
                        default:
                            enemyId = 1;
                            x = 0;
                            y = 5;
                            break;
                    }
                } else {
                    return;
                }
                break;
            case 2:
            case 7:
                bossTimer += 1;
                if (bossTimer >= 30) {
                    bossTimer = 0;
                    switch (Math.abs(random.nextInt() % 4)) {
                        case 0:
                            enemyId = 8;
                            break;
                        case 1:
                            enemyId = 5;
                            break;
                        case 2:
                        case 3:
                        default:
                            enemyId = 1;
                            break;
                    }
                    // y first picks 0 to 2 to index the column table, giving column 4, 8 or 12,
                    // and is then set to row 0.
                    y = Math.abs(random.nextInt() % 3);
                    x = new int[]{4, 8, 12}[y];
                    y = 0;
                } else {
                    return;
                }
                break;
            case 3:
            case 4:
            case 6:
                bossTimer += 1;
                if (bossTimer >= 30) {
                    bossTimer = 0;
                    switch (Math.abs(random.nextInt() % 7)) {
                        case 0:
                            enemyId = 8;
                            x = 11;
                            y = 0;
                            break;
                        case 1:
                            enemyId = 1;
                            x = 11;
                            y = 0;
                            break;
                        case 2:
                            enemyId = 5;
                            x = 11;
                            y = 0;
                            break;
                        case 3:
                        case 4:
                        default:
                            enemyId = 1;
                            x = 0;
                            y = 5 * 2;
                            break;
                        case 5:
                        case 6:
                            enemyId = 1;
                            x = 15;
                            y = 5 * 2;
                            break;
                    }
                } else {
                    return;
                }
                break;
            case 5:
                bossTimer += 1;
                if (bossTimer >= 30) {
                    bossTimer = 0;
                    switch (Math.abs(random.nextInt() % 5)) {
                        case 0:
                            enemyId = 8;
                            x = 11;
                            y = 0;
                            break;
                        case 1:
                            enemyId = 1;
                            x = 11;
                            y = 0;
                            break;
                        case 2:
                            enemyId = 5;
                            x = 11;
                            y = 0;
                            break;
                        default:
                            enemyId = 1;
                            x = 15;
                            y = 5 * 2;
                            break;
                    }
                } else {
                    return;
                }
                break;
            case 8:
                bossTimer += 1;
                if (bossTimer >= 30) {
                    bossTimer = 0;
                    switch (Math.abs(random.nextInt() % 2)) {
                        case 0:
                        default:
                            enemyId = 1;
                            x = 0;
                            y = 6;
                            break;
                        case 1:
                            enemyId = 1;
                            x = 15;
                            y = 6;
                            break;
                    }
                } else {
                    return;
                }
                break;
            case 9:
            case 10:
                bossTimer += 1;
                if (bossTimer >= 15) {
                    bossTimer = 0;
                    switch (Math.abs(random.nextInt() % 4)) {
                        case 0:
                            enemyId = 8;
                            x = 8;
                            y = 0;
                            break;
                        case 1:
                            enemyId = 1;
                            x = 8;
                            y = 0;
                            break;
                        case 2:
                        case 3:
                        default:
                            enemyId = 1;
                            x = 0;
                            y = 5;
                            break;
                    }
                } else {
                    return;
                }
                break;
            default:
                return;
        }
        spawnEnemy(enemyId, x, y);
    }

    private static boolean isPlayerPositionFree() {
        // bloqueado por el mapa
        if (tileSolidity[mapTiles[(playerX + moveDx) / 10 >> 3][((playerY + moveDy + 30) / 10) + scrollOffset >> 3]] != 0) {
            return false;
        }
        // bloqueado por una torre
        for (int s = 0; s < 5; s++) {
            if (enemyAlive[s] && enemyHealth[s] > 0 && enemyType[s] == 2) {
                if (Math.abs(enemyX[s] - (playerX + moveDx)) < (enemyWidth[s] * 10)
                        && Math.abs(enemyY[s] - (playerY + moveDy)) < (enemyHeight[s] * 10)) {
                    return false;
                }
            }
        }
        return true;
    }

    // player firing
    private void firePlayerWeapon(int pattern) {
        // Called every playing frame, so firing is automatic and paced only by fireCooldown. Per
        // pattern: 0 fires straight up at 30 units a frame; 1 fires a V at 24 sideways and 24 up;
        // 2 sends both bullets up-left; 3 sends both up-right. The arrays are rebuilt on each call,
        // so the doubling below never accumulates.
        int fireDx[] = {0, (8 * 3), -(8 * 3), (8 * 3)};
        int fireDy[] = {-(10 * 3), -(8 * 3), -(8 * 3), -(8 * 3)};
        int dir;
        // While pickupCounts[2] is above zero, bullet speed doubles for the chosen pattern:
        // pattern 0 goes from -30 to -60 units a frame.
        if (pickupCounts[2] > 0) {
            fireDx[pattern] = fireDx[pattern] * 2;
            fireDy[pattern] = fireDy[pattern] * 2;
        }

        // disparar
        if (fireCooldown <= 0) {

            // dir flips only the left bullet's x speed, and only for firePattern 1.
            dir = (pattern == 1 ? -1 : 1);

            addPlayerBullet(0, fireDx[pattern] * dir, fireDy[pattern]);
            addPlayerBullet(1, fireDx[pattern], fireDy[pattern]);
            // fire rate
            fireCooldown = (pickupCounts[2] == 0 ? 2 * 3 : 3);
        }


    }

    // APARECE EL JEFE
    private void spawnBoss(int type) {
        // Puts the stage's boss in slot 5 at x 480, clears its state, switches to the looping boss
        // song, and sets size and health per stage. The boss type equals the stage number.
        bossTargetX = 480;
        bossTargetY = 240;
        bossDistance = 0;
        bossSteps = 0;
        bossSpeed = 0;
        enemyAlive[5] = true;
        enemyType[5] = type;
        enemyX[5] = 480;
        enemyY[5] = 0;
        enemyJumpOffset[5] = 0;
        enemySprite[5] = 0;
        enemyFrame[5] = 0;
        enemyHealth[5] = 1;
        enemyHit[5] = false;
        enemyState[5] = 0;
        enemyTimer[5] = 0;
        stopSong();
        songIndex = SS_BOSS;
        playCurrentSong();
        switch (type) {
            case 1:
                enemyWidth[5] = 12;
                enemyHeight[5] = 16;
                enemyHealth[5] = 12;
                enemySprite[5] = 0xdf;
                break;
            case 2:
            case 3:
                // The jumping bosses of stages 2 to 4 start mid-jump, 300 units up with bossSpeed
                // 0, so they drop in.
                enemyJumpOffset[5] = 300;
                enemyState[5] = 1;
                enemyWidth[5] = 16;
                enemyHeight[5] = 16;
                enemyHealth[5] = 12;
                enemyX[5] = 480;
                enemyY[5] = 240;
                break;
            case 7:
                enemyWidth[5] = 16;
                enemyHeight[5] = 24;
                enemyHealth[5] = 12;
                break;
            case 4:
                enemyJumpOffset[5] = 300;
                enemyState[5] = 1;
                enemyWidth[5] = 20;
                enemyHeight[5] = 20;
                enemyHealth[5] = 15;
                break;
            case 5:
                enemyWidth[5] = 17;
                enemyHeight[5] = 17;
                enemyHealth[5] = 18;
                break;
            case 6:
                enemyWidth[5] = 16;
                enemyHeight[5] = 24;
                enemyHealth[5] = 12;
                break;
            case 8:
                enemyWidth[5] = 20;
                enemyHeight[5] = 20;
                enemyHealth[5] = 18;
                enemySprite[5] = 220;
                break;
            case 9:
                enemyWidth[5] = 20;
                enemyHeight[5] = 20;
                enemyHealth[5] = 12;
                enemySprite[5] = 220;
                break;
            case 10:
                enemyWidth[5] = 20;
                enemyHeight[5] = 20;
                enemyHealth[5] = 12;
                enemySprite[5] = 220;
                break;
        }
    }

    private static boolean addPickup(int type, int x, int y) {
        // Uses the first free one of the 5 pickup slots. It returns false and drops the pickup
        // when all are taken.
        int i;
        for (i = 0; i < MAX_PICKUPS; i++) {
            if (!pickupAlive[i]) {
                break;
            }
            if (i == MAX_PICKUPS - 1) {
                // Can't fit, fails silently
                return false;
            }
        }
        // lanza el bono
        pickupAlive[i] = true;
        pickupType[i] = type;
        pickupX[i] = x;
        pickupY[i] = y;
        return true;
    }

    private static void spawnEnemy(int type, int mapx, int mapy) {
        // Places an enemy in the first free slot among 0 to 4, ignoring type 0 and doing nothing
        // when all five are in use; the boss slot is never used. A map cell becomes world units by
        // (mapx << 3) * 10, so column 3 is x 240.
        if (type == 0) {
            return;
        }

        int i;
        for (i = 0; i < 5; i++) {
            if (!enemyAlive[i]) {
                break;
            }
            if (i == 5 - 1) {
                // no encaja
                return;
            }
        }
        enemyAlive[i] = true;
        enemyType[i] = type;
        enemyX[i] = (mapx << 3) * 10;
        enemyY[i] = (mapy << 3) * 10;
        enemyJumpOffset[i] = 0;
        enemySprite[i] = 0;
        enemyFrame[i] = 0;
        enemyHealth[i] = 1;
        enemyHit[i] = false;
        enemyState[i] = 0;
        enemyTimer[i] = 0;
        switch (type) {
            case 1:
                // The defaults above are health 1 and state 0, and each type below overrides
                // sprite, size and health. Stage 6 has its own sprites for types 1 and 8.
                enemySprite[i] = (stage == 6 ? 0x38 : 9);
                enemyWidth[i] = 16;
                enemyHeight[i] = 16;
                break;
            case 2:
                // torre
                enemySprite[i] = (27);
                enemyWidth[i] = 16;
                enemyHeight[i] = 16;
                enemyHealth[i] = 4;
                break;
            case 3:
                enemySprite[i] = (17);
                enemyWidth[i] = 16;
                enemyHeight[i] = 12;
                break;
            case 4:
                enemySprite[i] = (20);
                enemyWidth[i] = 16;
                enemyHeight[i] = 12;
                break;
            case 5:
                enemySprite[i] = (11 + 2);
                enemyWidth[i] = 16;
                enemyHeight[i] = 16;
                break;
            case 6:
                // Hopping types start at the player's current height and 100 units in the air, not
                // at the given row.
                enemyY[i] = playerY;
                enemyJumpOffset[i] = 100;
                enemySprite[i] = 29;
                enemyWidth[i] = 16;
                enemyHeight[i] = 16;
                enemyHealth[i] = 4;
                break;
            case 7:
                enemyY[i] = playerY;
                enemyJumpOffset[i] = 100;
                enemySprite[i] = 31;
                enemyWidth[i] = 16;
                enemyHeight[i] = 16;
                enemyHealth[i] = 4;
                break;
            case 8:
                enemySprite[i] = (stage == 6 ? 0x3c : 35);
                enemyWidth[i] = 12;
                enemyHeight[i] = 16;
                enemyHealth[i] = 3;
                break;
            case 9:
                enemyWidth[i] = 12;
                enemyHeight[i] = 16;
                enemyHealth[i] = 3;
                break;
        }

    }

    private static boolean addPlayerBullet(int side, int dx, int dy) {
        // Uses the first free bullet slot, 50 units left of the player for side 0 and 50 right for
        // side 1. For pattern 0, life keeps the range the same when speed doubles: 16 frames at 30
        // and 8 frames at 60 both give 480 units, and pickupCounts[3] raises both to 720.
        int i;
        for (i = 0; i < MAX_BULLETS; i++) {
            if (!bulletAlive[i]) {
                break;
            }
            if (i == MAX_BULLETS - 1) {
                // no free slot
                return false;
            }
        }
        bulletAlive[i] = true;
        bulletX[i] = (side == 0 ? playerX - 50 : playerX + 50);
        bulletY[i] = playerY;
        bulletDx[i] = dx;
        bulletDy[i] = dy;
        bulletAlive[i] = true;
        bulletLife[i] = (pickupCounts[2] > 0
                ? (pickupCounts[3] > 0 ? 12 : 8)
                : (pickupCounts[3] > 0 ? 24 : 16));
        return true;
    }

    /**
     * Returns the slot used, or -1 when all 20 are live; callers that adjust the new shot check
     * for -1. type indexes the 8-entry destroyable table, so it must be below 8.
     */
    private int addShot(int type, int x, int y, int targetx, int targety, int speed, int life) {
        // shot types that the player's bullets can destroy
        boolean destroyable[] = {false, false, true, true, true, false, true, true};
        // The velocity is fixed here by computeVelocity; only type 4 shots change it later.
        int i, vel[];
        for (i = 0; i < MAX_BULLETS; i++) {
            if (!shotAlive[i]) {
                break;
            }
            // NO DISPARA
            if (i == MAX_BULLETS - 1) {
                return -1;
            }
        }
        shotAlive[i] = true;
        shotType[i] = type;
        shotX[i] = x;
        shotY[i] = y;
        shotLife[i] = life;
        vel = computeVelocity(x, y, targetx, targety, speed);
        shotDx[i] = vel[0];
        shotDy[i] = vel[1];
        shotPhase[i] = 0;
        shotDestroyable[i] = destroyable[type];
        return i;
    }

    //--------------------------------------------- FÍSICA
    private static int[] computeVelocity(int srcx, int srcy, int destx, int desty, int speed) {
        // Returns a step of 9 × speed on the longer axis, with the shorter axis scaled by integer
        // division. From (0, 0) to (100, 50) at speed 2, dx is 9 and dy is 50 * 9 / 100 = 4,
        // giving (18, 8). Equal distances give ±9 on both axes, and the same point gives (9, 9) ×
        // speed.
        int dx = 0, dy = 0;

        if (Math.abs(srcx - destx) > Math.abs(srcy - desty)) {
            dx = (destx < srcx ? -9 : 9);
            dy = (desty < srcy ? -(Math.abs(srcy - desty) * 9 / Math.abs(srcx - destx)) : (Math.abs(srcy - desty) * 9 / Math.abs(srcx - destx)));
        } else if (Math.abs(srcx - destx) < Math.abs(srcy - desty)) {
            dy = (desty < srcy ? -9 : 9);
            dx = (destx < srcx ? -(Math.abs(srcx - destx) * 9 / Math.abs(srcy - desty)) : (Math.abs(srcx - destx) * 9 / Math.abs(srcy - desty)));
        } else {
            dx = (destx < srcx ? -9 : 9);
            dy = (desty < srcy ? -9 : 9);
        }
        int vel[] = {dx * speed, dy * speed};
        return vel;
    }

// --------------------------------------------- SONATAS DE 8BITS
    private void playCurrentSong() {
        // Nothing plays while musicOff is true or the game is paused. Stage and boss songs loop
        // forever (-1); the menu and clear songs play once.
        if (musicOff || paused) {
            return;
        } else {
            try {
                if (songIndex == SS_BOSS) {
                    loadSong(songFiles[SS_BOSS]);
                    startPlayer(-1);
                } else if (songIndex == SS_STAGE) {
                    loadSong(songFiles[SS_STAGE]);
                    startPlayer(-1);
                } else if (songIndex == SS_MENU) {
                    loadSong(songFiles[SS_MENU]);
                    startPlayer(1);
                } else if (songIndex == SS_CLEAR) {
                    loadSong(songFiles[SS_CLEAR]);
                    startPlayer(1);
                } else {
                    // songIndex -1 stops the current song instead.
                    stopSong();
                }

            } catch (Exception e) {
            }
        }
    }

    private void loadSong(String file) {
        // Releases any previous player first, then creates a MIDI player, realizes it, sets volume
        // 45 and prefetches it, so that start has little left to do. Errors are printed.
        if (player != null) {
            releasePlayer();
        }
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(file), "audio/midi");
            player.realize();
            setVolume(45);
            player.prefetch();
            player.getControl("MIDIControl");
        } catch (Exception e) {
            System.out.println("PLAY SONG:" + e.toString());
        }
    }

    private void startPlayer(int times) {
        if (player == null) {
            return;
        } else {
            try {
                player.setLoopCount(times);
                player.start();
            } catch (Exception e) {
                System.out.println("PLAY:" + e.toString());
            }
        }
    }

    private void stopSong() {
        if (player == null) {
            return;
        } else {
            if (player.getState() == Player.STARTED) {
                try {
                    player.stop();
                } catch (Exception e) {
                }

            }
        }
    }

    private void releasePlayer() {
        try {
            if (player != null) {
                stopSong();
                while (player.getState() == Player.STARTED) {
                }
                player.close();
                Thread.sleep(10);
            }
        } catch (Exception e) {
        }
    }

    private void setVolume(int level) {
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        vc.setLevel(level);
    }

    protected final void hideNotify() {
        paused = true;
    }

    protected final void showNotify() {
        if (state == 3 || state == 5) {
            paused = false;
        }
    }

    // SE CARGA EN TODA LA APLI
    private void loadImageOffsets(int[] arr, int col) throws Exception {
        DataInputStream entry = null;
        try {
            entry = new DataInputStream(getClass().getResourceAsStream("img"));
            for (int i = 0; i < col; i++) {
                arr[i] = entry.readInt();
            }
            arr[291] = 338528;
            int length = arr[291] - arr[0];
            imageData = new byte[length];
            for (int b = 0; b < length; b++) {
                imageData[b] = entry.readByte();
            }
        } catch (Exception e) {
        }
        try {
            entry.close();
        } catch (Exception e) {
        }
    }

    private static String[] wrapText(String text, int limit) {
        int start = 0, spaceIndex = 0, arrayIndex = 0;
        wrappedLines = new String[30];
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ' || text.charAt(i) == '\n') {
                if (font.stringWidth(text.substring(start, i)) >= limit) {
                    wrappedLines[arrayIndex++] = text.substring(start, spaceIndex);
                    start = spaceIndex + 1;
                } else if (text.charAt(i) == '\n') {
                    wrappedLines[arrayIndex++] = text.substring(start, i);
                    start = i + 1;
                }
                spaceIndex = i;
            }
        }
        if (font.stringWidth(text.substring(start, text.length() - 1)) >= limit) {
            wrappedLines[arrayIndex++] = text.substring(start, spaceIndex);
            start = spaceIndex + 1;
        }
        wrappedLines[arrayIndex++] = text.substring(start);
        String[] data = new String[arrayIndex];
        System.arraycopy(wrappedLines, 0, data, 0, data.length);
        return data;
    }

    /**
     * all.txt is a sequence of UTF strings: 5 language names, then blocks of 46. languageIndex
     * selects the block, so for index 2 the reads skip 5 + 92 strings. A read error leaves the
     * remaining entries null.
     */
    private final void loadTexts() {
        DataInputStream lineReader = null;
        texts = new String[46];
        try {
            lineReader = new DataInputStream(getClass().getResourceAsStream("/all.txt"));
            for (int i = 0; i < 5; i++) {
                lineReader.readUTF();
            }
            for (int i = 0; i < 46 * (languageIndex); i++) {
                lineReader.readUTF();
            }
            for (int i = 0; i < 46; i++) {
                texts[i] = lineReader.readUTF();
            }
        } catch (Throwable er) {
        } finally {
            try {
                lineReader.close();
            } catch (Exception e) {
            }
        }
    }

    // DRAWS ONLY WHEN LOADING GAME (void paint)
    private void drawLoadingScreen(final Graphics g, final int progress, final int total, final int textIndex) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 208);
        drawSprite(g, titleImage, (176 - titleImage.getWidth()) / 2, 25);
        int y = 52 + titleImage.getHeight() - 10;
        g.setColor(255, 255, 255);
        // The text is wrapped and drawn upward from the bottom edge.
        wrappedLines = wrapText(texts[textIndex], 166);
        for (int r = wrappedLines.length - 1; r >= 0; r--) {
            drawText(g, wrappedLines[r], (176 - font.stringWidth(wrappedLines[r])) / 2, 208 - 5 - (((wrappedLines.length - 1) - r) * (font.getHeight() + 2)));
        }
        g.drawRect(10, y, 156, 4);
        final int barWidth = (progress * 154) / total;
        g.fillRect(12, y + 2, barWidth, 1);
    }
}
