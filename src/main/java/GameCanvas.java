/*
 * Runs a top-down shooter on one Canvas. The constructor starts a worker thread. That thread loops
 * until an exit is chosen, and each pass does four things: it applies the latest key press to the
 * state machine held in the static byte state, advances the level while playing, requests a
 * repaint, and waits for paint to set frameReady before pacing itself to frameDelay milliseconds.
 * loadGame builds a level from resource packs: map bytes, tile images loaded in batches, and
 * actors placed by spawnActor, with progress painted through flushScreen. Actors and effects
 * (bullets and explosions) live in two shared static Vectors, which the update loop, canMove and
 * paint all walk. Mission progress and a sound flag persist as one-byte records in two record
 * stores.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is itself the Runnable run by gameThread. Key callbacks arrive on the platform's
 * event thread and only set fields (inputPending, lastKey, the direction flags) that run reads on
 * its next pass.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Handed to platformRequest from the ask-visit and final-exit screens. The final-exit screen
     * in paint draws its own literal copy of the address, so the two strings have to be changed
     * together.
     */
    private static String siteUrl = "http://wap.games.example";

    /**
     * One entry per mission, indexed by mission. Its length also marks the last mission in paint's
     * mission-complete branch. Adding a level therefore needs a text here, a tileCounts entry in
     * loadLevelData and a case in loadGame's switch.
     */
    private static String[] taskTexts = {"任务一:占领敌人基地,抵达预定地点",
                                "任务二:消灭敌人悍匪头", "任务三:进攻敌人,占领悍匪科技研究所",
                                "任务四:消灭悍匪主力军队", "任务五:消灭终级BOSS"};

    /**
     * Indexed by player.weapon. loadGame sizes weaponIcons from this array's length, and
     * loadWeaponIcon compares these paths with names already stored by loadImageSet.
     */
    private static String[] weaponIconPaths = {"/fst0.png", "/snd0.png", "/thd0.png",
                                "/fth0.png", "/fve0.png"};
    /**
     * Index 0 is shown for menu item 1 and always from the pause menu, index 1 for menu item 2,
     * because the menu handler reads helpTexts[menuIndex - 1]. The constructor replaces index 1
     * when deviceType is 1.
     */
    private static String[] helpTexts = {
            "\n悍匪在中国西部的上荒野处建立了许多根据地，势图掌控中国，发现危机的中国防卫总部派出超级警察前去捣毁悍匪的巢穴。" +
                    "\n按键帮助：\n方向键及2、4、6、8键: 四方向行走\n左软键：游戏菜单、确定\n右软键：任务菜单、取消" +
                    "\nOk和5键：按下开火、再按下停止射击\n1、3、7、9键斜角射击",
            "\n星河互动\n客服电话:000-00000000\nEmail:service@games.example"
         };

    /**
     * The order matters because the menu handler in run switches on menuIndex: 0 loads a game, 1
     * and 2 open help texts, 3 asks to visit siteUrl and 4 asks to exit. The shorter deviceType 3
     * list has its own switch in that handler.
     */
    private static String[] mainMenu = {"开始游戏", "游戏帮助", "关于游戏", "更多精彩", "退出游戏"};
    /**
     * Handled by index in run's PAUSED case: 0 resumes, 1 opens help with showingTask set, and 2
     * asks before returning to the title. The widest entry sets textWidth when the menu opens.
     */
    private static String[] pauseMenu = {"返回游戏", "游戏帮助", "退出游戏"};

    /**
     * Both arrays are filled by loadSprites in alternating order and sized from the count stored
     * at the start of '/spr.spr'. Index i of each array belongs to the same sprite.
     */
    public static String[] spriteNames;
    public static String[] spriteAltNames;

    /**
     * Values of state that run and paint both switch on. Value 7 has no constant: showTaskComplete
     * sets it, and paint treats it as the mission-complete banner that leads to the next level.
     */
    private static final byte STATE_INIT = 1;
    private static final byte STATE_TITLE = 2;
    private static final byte STATE_HELP = 3;
    private static final byte STATE_MENU = 4;
    private static final byte STATE_PLAYING = 6;
    private static final byte STATE_LOADING = 8;
    private static final byte STATE_PAUSED = 11;
    private static final byte STATE_LOADING_COMPLETE = 12;
    private static final byte STATE_PAUSED_TEXT = 13;
    /**
     * Set by showTask(1) after loadGame. paint shows the task text for 20 passes, then switches to
     * PLAYING and clears loading.
     */
    private static final byte STATE_NEW_GAME = 14;
    private static final byte STATE_ASK_EXIT = 15;
    private static final byte STATE_ASK_VISIT = 16;
    private static final byte STATE_FINAL_EXIT = 17;
    /**
     * Confirmation reached from pause menu item 2. The -6 key there tears the level down and goes
     * to the title, and -7 returns to PAUSED.
     */
    private static final byte STATE_RETURNED_TEXT = 18;
    /**
     * Shown after hideNotify interrupts a game. The next key restores savedState.
     */
    private static final byte STATE_END = 19;

    /**
     * True when help was opened from the pause menu, so that leaving help returns to PAUSED
     * instead of the main menu.
     */
    private boolean showingTask = false;

    /**
     * Written by run, hideNotify and paint itself, since the NEW_GAME, PAUSED_TEXT and state 7
     * branches of paint move the state on once their frame counts run out.
     */
    static byte state;
    /**
     * Set in PLAYING by a key press and cleared together by keyReleased. run reads pairs of them
     * for the diagonal facings and single flags for moves.
     */
    private boolean keyUp;
    private boolean keyDown;
    private boolean keyLeft;
    private boolean keyRight;

    /**
     * True from beginLoading until the NEW_GAME banner ends in paint. While it is set, keyPressed
     * drops every key, so presses during a load are never queued.
     */
    private boolean loading;
    /**
     * Used for all text drawing, for wrapping in wrapText and for sizing menus and boxes, so
     * fontHeight is the line step everywhere.
     */
    static final Font font = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_BOLD, Font.SIZE_LARGE);
    static final int fontHeight = font.getHeight();
    private Thread gameThread;

    /**
     * The minimum number of milliseconds per pass of run. It is 20 during INIT and is raised to 80
     * once INIT hands over to the title.
     */
    private static int frameDelay;

    /**
     * mainPack starts as '/m.pak'. loadMap swaps it for the level's map pack, loadLevelData
     * briefly replaces it with tile packs, and resetGame reopens '/m.pak'. levelPack is '/co.pak'
     * during loadGame only. Any read must happen while the intended pack is open.
     */
    static ResourcePack mainPack;
    static ResourcePack levelPack;

    /**
     * Taken from the canvas in the constructor, but screenHeight is overwritten for three known
     * heights. Layout code must therefore use these fields and not getHeight.
     */
    public static int screenWidth;
    public static int screenHeight;

    private static Random random = new Random();

    /**
     * The two arrows around the selected main menu item. They are loaded when TITLE accepts a key
     * and dropped when a game starts or the menu returns to TITLE.
     */
    private static Image[] selectorImages;
    private static Image roleImage;
    private static Image hpImage;
    private static Image[] weaponIcons;
    /**
     * The empty and full progress bar images. They are needed only while loadGame runs and are
     * nulled before it returns.
     */
    private static Image[] loadingImages;
    /**
     * A 3 x 3 grid image used by drawTiledFrame for every pop-up box. It is loaded at INIT frame
     * 18 and kept across games, since resetGame does not clear it.
     */
    private static Image listBackground;

    /**
     * Six particles created by initSprites, five of them started. The array is set to null when a
     * game starts from the menu.
     */
    private Particle[] backdrops;

    /**
     * Read from record store 'SND' at INIT and written back by saveSound. It is 1 when no record
     * exists.
     */
    private static byte soundFlag = 1;

    /**
     * Indexed [col][row]. tileTypes and tileFlags keep the signed map bytes and decide walkability
     * in isWalkable. tileIds and flagIds hold their absolute values, used as 1-based tileImages
     * indices for the base and overlay layers in paint.
     */
    private byte[][] tileTypes;
    private byte[][] tileFlags;
    private byte[][] tileIds;
    private byte[][] flagIds;

    /**
     * The raw bytes of '/spr.spr'. The first two bytes are a big-endian count that sizes the two
     * name arrays.
     */
    public static byte[] sprData;
    public static byte defaultLevel = 28;

    /**
     * Sized per mission from tileCounts in loadLevelData and indexed by tile id minus 1 in paint.
     */
    private Image[] tileImages;
    /**
     * Also element 0 of actors, because loadLevelData adds it right after clearCaches empties the
     * list. Loops in paint's shake damage and in the tracking-target search therefore start at
     * index 1 to skip it.
     */
    private static Actor player;

    /**
     * actors holds the player and every spawned actor, and effects holds bullets and explosions.
     * run's update loop, paint and canMove all walk and edit them, and clearCaches and resetGame
     * replace them with new Vectors.
     */
    private static Vector actors = new Vector();
    private static Vector effects = new Vector();

    /**
     * Map scroll in pixels, zero or negative: map pixel x appears at screen x plus mapOffsetX.
     * scrollView changes it, and getStartCol and getStartRow turn it into the first visible tile.
     */
    private int mapOffsetX;
    private int mapOffsetY;

    /**
     * Map size in tiles and tile size in pixels, read from the first four bytes of the map file. A
     * tileWidth of 0 tells paint that no map is loaded yet.
     */
    int mapCols;
    int mapRows;
    private int tileWidth;
    private int tileHeight;
    /**
     * The number of tiles that fit on screen, plus one whenever at least one whole tile fits.
     * paint adds one more when the map edge is not flush with the screen.
     */
    private int visibleCols;
    private int visibleRows;

    /**
     * Name-keyed image-set cache shared by loadImageSet and loadWeaponIcon. Entries 0 to
     * cachedImageCount - 1 are filled in order with no eviction, so one level can hold at most
     * cacheSize (15) distinct names. clearCaches empties it.
     */
    private static byte cachedImageCount;
    private static byte cacheSize = 15;
    private static String[] cachedNames = new String[cacheSize];
    private static Image[][] cachedImages = new Image[cacheSize][1];
    private static byte cacheCount;
    /**
     * A second cache of 20 slots for loadAnimation, keyed and filled the same way. clearCaches
     * leaves it alone and only resetGame empties it, so its entries outlive a single map load.
     */
    private static byte animCacheSize = 20;
    private static String[] cachedKeys = new String[animCacheSize];
    private static Image[][] cachedAnimations = new Image[animCacheSize][];

    /**
     * Written by canMove. It is -1 when an actor with id 0 would leave the map, the id of whatever
     * a kind 1 actor bumps into, or the mover's id when another actor runs into element 0. A boss
     * steps even when blocked while it is 0.
     */
    private int blockingId;
    /**
     * Set by canMove only when a tile refuses the step, not when the map edge or another actor
     * does. run picks a random new direction for an ordinary enemy only when the step failed and
     * this is false.
     */
    private boolean blocked;
    /**
     * Cursor into the map bytes during loadLevelData. It is reset to 0 before the header is read.
     */
    private int readPos;

    /**
     * Pack name recorded by loadMap. loadLevelData reopens it as mainPack after the tile packs, so
     * loadGame closes the map pack at the end.
     */
    private String mapName = null;
    /**
     * Tile index under the player's feet at the previous handleAction. A goal tile completes the
     * mission only on the step that first enters it.
     */
    private int lastTile;
    /**
     * Reset per level in loadLevelData. spawnActor increments it before use, so spawned actors get
     * 1, 2, 3 and so on, distinct from the player's 0.
     */
    private int spawnCounter;
    private int defaultSpeed = 6;
    /**
     * Counts passes of run. initSprites, showTask, showTaskComplete and beginLoading reset it, so
     * each timed screen counts from its own start. paint reads it for blinking, animation and
     * screen timeouts.
     */
    int frameCount;

    /**
     * Shared by the main and pause menus, and reset to 0 on entering either. Up and down wrap at
     * both ends.
     */
    private int menuIndex = 0;

    /**
     * Wrapped lines for the box now on screen: help, task text or mission complete. It is set to
     * null when that box closes.
     */
    private static String[] messageLines;

    /**
     * Toggled by OK or 5 in PLAYING. While it is true, run fires the player's weapon every fourth
     * pass.
     */
    private static boolean autoFire = false;
    /**
     * Five explosion frames from '/co.pak'. paint draws a mode 1 effect with
     * bombImages[effect.frame] and stops drawing once frame reaches the length.
     */
    static Image[] bombImages;

    /**
     * A value from 0 to 4 that indexes taskTexts, tileCounts and loadGame's level switch. It is
     * saved to record store 'ROLE' by saveMission and restored at INIT frame 5.
     */
    private int mission = 0;
    /**
     * Load progress from 0 to 10. In LOADING, paint reveals 13 pixels of the full bar per step.
     */
    private int loadStep;
    /**
     * Two goal tiles per level in tile coordinates. Setting both to -1 disables them, since
     * goalTiles then comes out negative and handleAction skips negative entries.
     */
    private int[] goalX;
    private int[] goalY;
    private int[] goalTiles;

    /**
     * Set by keyPressed and cleared after run handles it or when any key is released. Each press
     * is therefore acted on at most once, and lastKey holds its code after the deviceType 1 and
     * -11 remapping.
     */
    private boolean inputPending;
    private int lastKey;

    /**
     * Two images drawn at random screen spots during a shake. resetGame clears them.
     */
    public static Image[] flashImages;
    /**
     * startShake begins a 40-paint shake. The first 35 paints flash the screen black and white,
     * and the paint where shakeCount reaches shakeLimit damages the on-screen actors.
     */
    private static int shakeCount;
    private static int shakeLimit;
    private static boolean shaking;

    /**
     * Set from the screen height in the constructor. For any other height it keeps its default of
     * 0.
     */
    public static int deviceType;

    /**
     * Parallel arrays used only when deviceType is 1. keyPressed takes the absolute key code,
     * finds it in gameKeyCodes and stores the entry at the same index of gameKeyMap, so -20
     * becomes 20 and maps to -5. Codes not found are stored as their absolute value.
     */
    private static byte[] gameKeyCodes = new byte[] {1, 6, 2, 5, 20, 22, 21};
    private static byte[] gameKeyMap = new byte[] {-1, -2, -3, -4, -5, -6, -7};

    /**
     * Size of the current pop-up box, set by showTask, showTaskComplete and the pause-menu key.
     * The pause draw, PAUSED_TEXT and drawMessageBox all read them.
     */
    public static int textWidth;
    public static int textHeight;

    /**
     * Handshake between the threads: paint sets it to 1 as its last step, and run spins until it
     * sees 1 and then clears it. The model is therefore never advanced twice without a paint in
     * between.
     */
    private static volatile int frameReady = 0;
    /**
     * Vertical scroll of the help text in pixels. drawMessageBox raises it while HELP is shown,
     * and leaving help resets it to 0.
     */
    private int textScroll;

    private boolean visible = true;
    /**
     * Title and menu background. It is released on entering LOADING and in resetGame, and reloaded
     * lazily by paint in TITLE and MENU.
     */
    private Image mainImage;
    /**
     * The game state parked by hideNotify. The first key in STATE_END restores it.
     */
    private static byte savedState;
    /**
     * Shared background of the dialog screens. It is loaded on first need and kept for the rest of
     * the run.
     */
    private Image lastImage;

    /**
     * Width of one full-width character. The dialogs use it to place right soft-key labels one or
     * two characters in from the right edge.
     */
    private int softKeyWidth = font.stringWidth("一");

    /**
     * Sets full screen, picks deviceType and layout height, opens '/m.pak' and starts the game
     * thread last. Thread.start makes every field set here visible to run.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        try {
            if (mainImage == null) {
                // A failed load leaves mainImage null. TITLE and MENU in paint try again before
                // drawing it.
                mainImage = Image.createImage("/main.png");
            }
        } catch (IOException e) {}

        screenWidth = getWidth();
        screenHeight = getHeight();

        // Three known heights map to a device type and a layout height: 182 gives type 1 with 204,
        // 144 gives type 0 with 208, and 220 gives type 2 with 220. Any other height keeps the
        // real value.
        if (screenHeight == 182) {
            deviceType = 1;
            screenHeight = 204;
        } else if (screenHeight == 144) {
            deviceType = 0;
            screenHeight = 208;
        } else if (screenHeight == 220) {
            deviceType = 2;
            screenHeight = 220;
        }

        // deviceType 3 gets shorter menus, and run has separate index handling for both of them.
        if (deviceType == 3) {
            mainMenu = new String[] {"开始游戏", "游戏帮助", "关于游戏", "退出游戏"};

            pauseMenu = new String[] {"返回游戏", "退出游戏"};
        } else if (deviceType == 1) {
            // For deviceType 1 the second text becomes key help in which the soft key roles are
            // listed the other way round.
            helpTexts[1] = "\n\n按键帮助：\n方向键及2、4、6、8键: 四方向行走\n左软键：游戏菜单、返回\n右软键：任务菜单、确定\nOk和5键：按下开火、再按下停止射击\n";
        }

        levelPack = null;
        // The only pack open until loadGame. loadGame closes it, and resetGame opens it again for
        // the next game.
        mainPack = new ResourcePack("/m.pak");

        // INIT work is spread over passes of run: saved data at frame 5, the frame image at 18,
        // and the title from frame 21.
        state = STATE_INIT;
        frameDelay = 20; // 数字小帧数高

        gameThread = new Thread(this);
        gameThread.start();
    }

    protected final void showNotify() {
        visible = true;
    }

    /**
     * When the canvas is hidden mid-game, the state is parked in savedState and STATE_END shows a
     * press-any-key screen. The model stops, because only PLAYING updates. Calling keyReleased
     * clears the direction flags and inputPending, so no key stays held while hidden.
     */
    protected final void hideNotify() {
        if (state == STATE_PLAYING || state == STATE_LOADING_COMPLETE || state == STATE_PAUSED) {
            savedState = state;
            state = STATE_END;
        }

        keyReleased(lastKey);
        visible = false;
    }

    /**
     * Overwrites record 1 when the store already holds a record and adds one otherwise, so the
     * store keeps a single byte. Errors are swallowed, and the flag is then simply not saved.
     */
    public static void saveSound() {
        byte[] data = new byte[1];
        data[0] = soundFlag;

        try {
            RecordStore recordStore = RecordStore.openRecordStore("SND", true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Same one-record pattern as saveSound, for store 'ROLE'. INIT reads this byte back as mission
     * on the next start.
     */
    public final void saveMission() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("ROLE", true);

            byte[] data = new byte[1];
            data[0] = (byte) mission;

            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, data, 0, data.length);
            } else {
                recordStore.addRecord(data, 0, data.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the sprite count from '/spr.spr', then the name list from '/spr.sps'. The list is
     * taken from mainPack first and from levelPack only when mainPack returns null.
     */
    private void loadSprites() {
        sprData = mainPack.readBytes("/spr.spr");
        // Big-endian 16-bit count. Bytes 0x01 and 0x02 give 256 + 2 = 258, and masking the low
        // byte with 0xFF keeps values of 128 and above positive.
        int spriteCount = (sprData[0] << 8) | (sprData[1] & 0xFF);
        spriteNames = new String[spriteCount];
        spriteAltNames = new String[spriteCount];

        String path = "/spr.sps";
        String text = null;

        if (mainPack != null) {
            text = mainPack.readText(path);
        }
        // When called from loadGame, levelPack has not been opened yet at this point, so the text
        // has to be found in mainPack.
        if (text == null) {
            text = levelPack.readText(path);
        }

        int segmentStart = 0;
        int separatorCount = 0;

        // Entries are '|'-separated and alternate between name and alternate name.
        for (int i = 0; i < text.length(); i++) {
            // "a|b|c|d|" gives spriteNames[0] = "a", spriteAltNames[0] = "b", spriteNames[1] = "c"
            // and spriteAltNames[1] = "d". Text after the last '|' is ignored. More pairs than the
            // count in the .spr header overflow the arrays.
            if (text.charAt(i) == '|') {
                if (separatorCount % 2 == 0) {
                    spriteNames[separatorCount / 2] = text.substring(segmentStart, i);
                } else {
                    spriteAltNames[separatorCount / 2] = text.substring(segmentStart, i);
                }
                separatorCount++;
                segmentStart = i + 1;
            }
        }
    }

    /**
     * Prepares the title screen: backdrop particles, a frameCount reset so TITLE's 21-frame key
     * delay starts again, and state TITLE. It is also the way back to the title after a game is
     * quit, failed or finished.
     */
    private void initSprites() {
        backdrops = new Particle[6];
        for (int i = 0; i < backdrops.length; i++) {
            backdrops[i] = new Particle();
        }

        backdrops[0].start(-169, 0, 21, 0, 8, 0);
        backdrops[1].start(screenWidth, 0, -5, 0, 5, 0);
        backdrops[2].start(screenWidth * 2 / 3, -30, 0, 10, 5, 0);
        backdrops[3].start(screenWidth * 2 / 3, 220, 0, -23, 5, 0);
        backdrops[4].start(0, 0, 28, 11, 5, 0);

        frameCount = 0;
        state = STATE_TITLE;
    }

    /**
     * Clips to the image box, draws, then sets an empty clip. Anything drawn afterwards is
     * invisible until the caller sets a new clip, which is why MENU resets the clip before its
     * text.
     */
    public final void drawImageAt(Graphics g, Image image, int x, int y) {
        g.setClip(x, y, image.getWidth(), image.getHeight());
        g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 0, 0);
    }

    /**
     * Each pass handles at most one pending key for the current state, runs the per-state update
     * (the INIT steps or the PLAYING simulation), requests a repaint, waits for paint to finish
     * and yields until frameDelay ms have passed since the pass began. It only ends through an
     * exit choice, by returning.
     */
    public final void run() {
        while (true) {
            long frameStart = System.currentTimeMillis();
            frameCount++;

            // Keys are handled before the update, so a state change made here already applies to
            // this pass's update and paint.
            if (inputPending) {
                switch (state) {
                case STATE_TITLE:
                    // Keys are ignored for the first 21 passes of TITLE. An early press is
                    // discarded, because inputPending is cleared after the switch.
                    if (frameCount > 21) {
                        selectorImages = new Image[2];
                        for (int i = 0; i < 2; i++) {
                            selectorImages[i] = mainPack.loadImage("/m"
                                            + i + ".png");
                        }
                        menuIndex = 0;
                        state = STATE_MENU;
                    }
                    break;
                case STATE_HELP:
                    // Help closes on -7, or on any key that normalizeKey maps to -5 (OK, 5 and
                    // -6). It returns to the pause menu or to the main menu depending on
                    // showingTask.
                    if (lastKey == -7 || normalizeKey(lastKey) == -5) {
                        messageLines = null;
                        textScroll = 0;
                        state = showingTask ? STATE_PAUSED
                                : STATE_MENU;
                    }

                    repaint();
                    break;
                case STATE_MENU:
                    switch (normalizeKey(lastKey)) {
                    case -5:
                        // The deviceType 3 menu has four items, so its index 3 means exit instead
                        // of visit. The break skips the general switch below.
                        if (deviceType == 3) {
                            switch (menuIndex) {
                            case 0:
                                selectorImages = null;
                                backdrops = null;
                                System.gc();
                                // loadGame runs to completion inside this pass. flushScreen paints
                                // its progress synchronously while run is busy here.
                                loadGame();
                                break;
                            case 1:
                            case 2:
                                messageLines = wrapText(
                                    helpTexts[menuIndex - 1],
                                     screenWidth - 20);
                                state = STATE_HELP;
                                showingTask = false;
                                break;
                            case 3:
                                iApp.exit();
                                return;
                            }
                            break;
                        }
                        // Main menu actions by index, matching the mainMenu order.
                        switch (menuIndex) {
                        case 0:
                            System.gc();
                            loadGame();
                            selectorImages = null;
                            backdrops = null;
                            break;
                        case 1:
                        case 2:
                            messageLines = wrapText(
                                    helpTexts[menuIndex - 1],
                                     screenWidth - 20);
                            state = STATE_HELP;
                            showingTask = false;
                            textScroll = 0;
                            break;
                        case 3:
                            state = STATE_ASK_VISIT;
                            break;
                        case 4:
                            state = STATE_ASK_EXIT;
                            break;
                        }
                        break;
                    // -7 goes back to TITLE. The arrow images are dropped and reloaded by the next
                    // accepted key there.
                    case -7:
                        selectorImages = null;
                        System.gc();
                        state = STATE_TITLE;
                        break;
                    // Left or 4 and right or 6 step through the menu and wrap: from 0, left goes
                    // to the last item.
                    case -3:
                        if (--menuIndex < 0) {
                            menuIndex = mainMenu.length - 1;
                        }
                        break;
                    case -4:
                        if (++menuIndex > mainMenu.length - 1) {
                            menuIndex = 0;
                        }
                        break;
                    }
                    break;
                case STATE_PLAYING:
                    // Raw codes are used here because digits 1, 3, 7 and 9 set two flags for
                    // diagonal aiming, and normalizeKey would turn them into -100.
                    switch (lastKey) {
                    // -7 reopens the task text in LOADING_COMPLETE, where the next -7 resumes
                    // play. The simulation pauses meanwhile, since only PLAYING updates.
                    case -7:
                        showTask(0);
                        break;
                    case -6:
                        // The pause box is sized to the widest entry plus 8 pixels and to one
                        // fontHeight per entry plus 10, matching the 4-pixel and 5-pixel text
                        // insets in paint.
                        textWidth = font.stringWidth(pauseMenu[0]);
                        for (int i = 0; i < pauseMenu.length; i++) {
                            if (font.stringWidth(pauseMenu[i]) > textWidth) {
                                textWidth = font.stringWidth(pauseMenu[i]);
                            }
                        }

                        textWidth += 8;
                        textHeight = fontHeight * pauseMenu.length + 10;
                        menuIndex = 0;
                        state = STATE_PAUSED;
                        break;
                    case -1:
                    case KEY_NUM2:
                        keyUp = true;
                        break;
                    case -2:
                    case KEY_NUM8:
                        keyDown = true;
                        break;
                    case -3:
                    case KEY_NUM4:
                        keyLeft = true;
                        break;
                    case -4:
                    case KEY_NUM6:
                        keyRight = true;
                        break;
                    case -5:
                    case KEY_NUM5:
                        // Each press flips firing on or off. Holding the key does not flip it
                        // again, because inputPending is cleared after one handling.
                        autoFire = !autoFire;
                        break;
                    case KEY_NUM1:
                        keyUp = true;
                        keyLeft = true;
                        break;
                    case KEY_NUM3:
                        keyUp = true;
                        keyRight = true;
                        break;
                    case KEY_NUM7:
                        keyDown = true;
                        keyLeft = true;
                        break;
                    case KEY_NUM9:
                        keyDown = true;
                        keyRight = true;
                        break;
                    }
                    break;
                case STATE_PAUSED:
                    // Up and down reach this switch as -1 and -2 from either the arrows or 2 and
                    // 8, and -6 arrives as -5, the same as OK.
                    switch (normalizeKey(lastKey)) {
                    case -7:
                        menuIndex = 0;
                        state = STATE_PLAYING;
                        break;
                    case -5:
                        if (deviceType == 3) {
                            switch (menuIndex) {
                            case 0:
                                menuIndex = 0;
                                state = STATE_PLAYING;
                                break;
                            case 1:
                                // On deviceType 3, item 1 quits straight to the title without the
                                // confirmation screen.
                                resetGame();
                                initSprites();
                                break;
                            }
                            break;
                        }
                        switch (menuIndex) {
                        case 0:
                            menuIndex = 0;
                            state = STATE_PLAYING;
                            break;
                        case 1:
                            messageLines = wrapText(helpTexts[0],
                                    screenWidth - 20);
                            state = STATE_HELP;
                            showingTask = true;
                            break;
                        case 2:
                            // Asks before returning to the title. The level is only torn down if
                            // the player confirms there.
                            state = STATE_RETURNED_TEXT;
                            break;
                        }
                        break;
                    case -1:
                        if (--menuIndex < 0) {
                            menuIndex = pauseMenu.length - 1;
                        }
                        break;
                    case -2:
                        if (++menuIndex > pauseMenu.length - 1) {
                            menuIndex = 0;
                        }
                        break;
                    }
                    break;
                case STATE_LOADING_COMPLETE:
                    // Only -7 closes the task text. Other keys are consumed with no effect.
                    if (lastKey == -7) {
                        messageLines = null;
                        state = STATE_PLAYING;
                    }
                    break;
                case STATE_ASK_EXIT:
                    // -6 returns to the menu, and -7 moves on to the final screen, where any key
                    // exits.
                    if (lastKey == -6) {
                        state = STATE_MENU;
                    } else if (lastKey == -7) {
                        state = STATE_FINAL_EXIT;
                    }
                    break;
                case STATE_FINAL_EXIT:
                    // Any key exits from here. The left soft key first hands siteUrl to the
                    // platform, and its failures are ignored so the exit still happens. Each exit
                    // also ends this loop, since a new start of the MIDlet brings its own canvas.
                    if (lastKey == -6) {
                        try {
                            iApp.instance.platformRequest(siteUrl);
                        } catch (Exception e) {
                        }
                    }
                    iApp.exit();
                    return;
                case STATE_ASK_VISIT:
                    // -6 hands siteUrl to the platform and exits. Failures of the request are
                    // ignored so that the exit still happens. -7 goes back to the menu.
                    if (lastKey == -6) {
                        try {
                            iApp.instance.platformRequest(siteUrl);
                        } catch (Exception e) {
                        }
                        iApp.exit();
                        return;
                    } else if (lastKey == -7) {
                        state = STATE_MENU;
                    }
                    break;
                case STATE_RETURNED_TEXT:
                    // -6 tears the level down and shows the title. -7 goes back to the pause menu.
                    if (lastKey == -6) {
                        resetGame();
                        initSprites();
                    } else if (lastKey == -7) {
                        state = STATE_PAUSED;
                    }
                    break;
                case STATE_END:
                    // Any key resumes the state that hideNotify saved.
                    state = savedState;
                    break;
                }
                // Cleared after handling, so a held key is not handled again on later passes.
                inputPending = false;
            }

            switch (state) {
            case STATE_INIT:
                // The INIT steps are tied to exact passes: saved data at 5, the frame image at 18,
                // then the title from 21. Since initSprites resets frameCount and sets TITLE, the
                // last branch runs once.
                if (frameCount == 5) {
                    mission = 0;
                    try {
                        RecordStore recordStore = RecordStore.openRecordStore(
                                "ROLE", true);

                        // Record 1 holds the byte written by saveMission. If the store or record is
                        // missing, mission stays 0. mission indexes taskTexts and the level switch
                        // in loadGame, so it must be 0-4.
                        if (recordStore.getNumRecords() > 0) {
                            byte[] data = recordStore.getRecord(1);
                            mission = data[0];
                        }
                        recordStore.closeRecordStore();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Sound is read only when deviceType is not 3. Otherwise soundFlag keeps its
                    // initial value.
                    if (deviceType != 3) {
                        soundFlag = 1;
                        try {
                            RecordStore recordStore2 = RecordStore.openRecordStore(
                                "SND", true);

                            if (recordStore2.getNumRecords() > 0) {
                                byte[] data = recordStore2.getRecord(1);
                                soundFlag = data[0];
                            }
                            recordStore2.closeRecordStore();
                        } catch (Exception e) {
                        }
                    }
                } else if (frameCount == 18) {
                    listBackground = mainPack.loadImage("/list.png");
                } else if (frameCount > 20) {
                    // From here on each pass takes at least 80 ms.
                    frameDelay = 80;
                    initSprites();
                }
                break;
            case STATE_PLAYING:
                // Diagonal pairs only turn the player to facings 5 to 8 without moving. A single
                // direction goes through handleAction, which turns, moves and checks goal tiles.
                // With no direction held, the walk animation resets to standing.
                if (keyUp && keyLeft) {
                    player.direction = 5;
                } else if (keyUp && keyRight) {
                    player.direction = 6;
                } else if (keyDown && keyLeft) {
                    player.direction = 7;
                } else if (keyDown && keyRight) {
                    player.direction = 8;
                } else if (keyUp) {
                    handleAction(2);
                } else if (keyDown) {
                    handleAction(1);
                } else if (keyLeft) {
                    handleAction(4);
                } else if (keyRight) {
                    handleAction(3);
                } else if (keyLeft) {
                    handleAction(4);
                } else {
                    player.step = 0;
                    player.lastStep = 0;
                }
                // With the 80 ms pass, this fires one volley about every 320 ms.
                if (autoFire && frameCount % 4 == 0) {
                    fireWeapon(player);
                }
                // Only on-screen actors are hit-tested and get to move and fire. Every actor, on
                // screen or not, is checked for death and removal after that.
                for (int i = 0; i < actors.size(); i++) {
                    Actor actor = (Actor) actors.elementAt(i);
                    if (isOnScreen(actor)) {
                        for (int j = 0; j < effects.size(); j++) {
                            ((Effect) effects.elementAt(j)).checkHit(actor);
                        }
                        // Each enemy acts on about half the passes, chosen at random, which
                        // roughly halves its moving and firing rate.
                        if (actor.type != 0
                                && Math.abs(random.nextInt()) % 2 == 0) {
                            int offsetX;
                            int offsetY;
                            int hpRatio;
                            // Only living actors of types 1 to 5 move and fire. Types 4 and 5
                            // follow the boss rules, and higher types, such as the 10-13 items
                            // canMove picks up, stay put.
                            if (!actor.dead && actor.type < 6) {
                                if (actor.type == 4
                                        || actor.type == 5) {
                                    // A boss steps when canMove allows it, and also when it is
                                    // refused while blockingId is 0.
                                    if (canMove(actor)) {
                                        stepActor(actor);
                                    } else if (blockingId == 0) {
                                        stepActor(actor);
                                    }
                                    // While the player is two or more tile heights away vertically
                                    // and the boss is not below the top of the last row, the boss
                                    // keeps its direction, except inside the first row, where it
                                    // turns to 2. Otherwise it turns to 1.
                                    if (Math.abs(player.posY - actor.posY) >= 2
                                            * tileHeight
                                            && actor.posY <= (mapRows - 1)
                                                    * tileHeight) {
                                        if (actor.posY < tileHeight) {
                                            actor.direction = 2;
                                        }
                                    } else {
                                        actor.direction = 1;
                                    }
                                    // hpRatio is maxHp / hp modulo 10, so the firing chance is 1
                                    // in (11 - hpRatio). With maxHp 300: hp 300 gives 1 in 10, hp
                                    // 100 gives 1 in 8, and hp 30 gives 10 % 10 = 0, i.e. 1 in 11.
                                    // At hp 0 the ratio stays 1.
                                    hpRatio = 1;
                                    if (actor.hp > 0) {
                                        hpRatio = actor.maxHp / actor.hp % 10;
                                    }

                                    // Bosses fire more often as their health drops.
                                    if (Math.abs(random.nextInt()) % (11 - hpRatio) == 0) {
                                        fireWeapon(actor);
                                    }
                                } else {
                                    // Gaps to the player are measured in whole tiles. Within
                                    // sightRange tiles horizontally, but at least one tile apart,
                                    // the enemy faces the player along x. Otherwise, unless its
                                    // kind is 3 or 4, it may face the player along y by the same
                                    // rule.
                                    offsetX = Math.abs(actor.posX - player.posX)
                                            / tileWidth;
                                    offsetY = Math.abs(actor.posY - player.posY)
                                            / tileHeight;
                                    if (offsetX <= actor.sightRange && offsetX > 0) {
                                        if (actor.posX > player.posX) {
                                            actor.setDirection(3);
                                        } else if (actor.posX < player.posX) {
                                            actor.setDirection(4);
                                        }
                                    } else if (actor.kind != 3
                                            && actor.kind != 4) {
                                        if (offsetY <= actor.sightRange && offsetY > 0) {
                                            if (actor.posY > player.posY) {
                                                actor.setDirection(1);
                                            } else if (actor.posY < player.posY) {
                                                actor.setDirection(2);
                                            }
                                        }
                                    }
                                    // When the step is refused by the map edge or an actor, a
                                    // random direction from 1 to 4 is chosen and taken only if it
                                    // is free. A tile block leaves the enemy standing for this
                                    // pass.
                                    if (!canMove(actor)) {
                                        if (!blocked) {
                                            if (actor != null) {
                                                random.nextInt();
                                                // Math.abs of a remainder mod 4 is 0 to 3, so
                                                // direction is always 1 to 4.
                                                int direction = Math.abs(random
                                                        .nextInt() % 4) + 1;
                                                switch (direction) {
                                                case 1:
                                                    actor.setDirection(1);
                                                    break;
                                                case 2:
                                                    actor.setDirection(2);
                                                    break;
                                                case 3:
                                                    actor.setDirection(3);
                                                    break;
                                                case 4:
                                                    actor.setDirection(4);
                                                    break;
                                                }
                                            }

                                            if (canMove(actor)) {
                                                stepActor(actor);
                                            }
                                        }
                                    } else {
                                        stepActor(actor);
                                    }
                                    // The remainder is 0 for about one value in five, so an acting
                                    // enemy fires on roughly a fifth of its turns.
                                    if (random.nextInt() % 5 == 0) {
                                        fireWeapon(actor);
                                    }
                                }
                            }
                        }
                    }
                    // A dead boss completes the mission at once, and the break stops scanning
                    // actors for this pass.
                    if (actor.dead) {
                        if (actor.type == 4 || actor.type == 5) {
                            showTaskComplete();
                            break;
                        }
                        // A dead enemy leaves an explosion and is removed. Dead actors of types 10
                        // to 13 are removed with no effect, and a dead player is never removed
                        // here.
                        if (actor.type != 0) {
                            switch (actor.type) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                                // Centres the first bomb frame on the actor and moves it 10 px
                                // down. An actor 40 wide with a 20-wide frame starts the explosion
                                // at posX + 10.
                                effects.addElement(new Effect(
                                        actor.posX
                                                + (actor.width - bombImages[0]
                                                        .getWidth()) / 2,
                                        actor.posY
                                                + (actor.height - bombImages[0]
                                                        .getHeight()) / 2
                                                + 10));
                                break;
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 14:
                                Effect dropEffect = new Effect(actor.posX
                                        + (actor.width - bombImages[0]
                                                .getWidth()) / 2,
                                        actor.posY
                                                + (actor.height - bombImages[0]
                                                        .getHeight()) / 2
                                                + 10);
                                // The explosion carries the dead actor's type in dropType for
                                // Effect to act on.
                                dropEffect.dropType = actor.type;
                                effects.addElement(dropEffect);
                                break;
                            }
                            // Decrementing i keeps the index on the element that slid into this
                            // slot after the removal.
                            actors.removeElementAt(i--);
                        }
                    } else if (actor.type == 4 || actor.type == 5) {
                        // Boss stage follows remaining health in thirds. With maxHp 300 the stage
                        // is 0 above 200, 1 above 100, and 2 otherwise. The stage selects the boss
                        // frame and its burst size, and posX is reset each pass so that frame is
                        // centred on screenWidth.
                        if (actor.hp > actor.maxHp * 2 / 3) {
                            actor.stage = 0;
                        } else if (actor.hp > actor.maxHp / 3) {
                            actor.stage = 1;
                        } else {
                            actor.stage = 2;
                        }
                        actor.posX = (screenWidth - actor.frames[actor.stage]
                                .getWidth()) / 2;
                    }
                }
                // Dead effects are removed with the same index step-back as actors. Mode 2 effects
                // steer toward the first type 5 actor after index 0, or toward 0,0 when there is
                // none.
                for (int i = 0; i < effects.size(); i++) {
                    Effect effect = (Effect) effects.elementAt(i);
                    if (effect.alive) {
                        effect.update();
                        if (effect.mode == 2) {
                            int targetX = 0;
                            int targetY = 0;
                            for (int j = 1; j < actors.size(); j++) {
                                Actor actor = (Actor) actors.elementAt(j);
                                if (actor.type == 5) {
                                    targetX = actor.posX + (actor.width - actor.bulletImages[0][1].getWidth()) / 2;
                                    targetY = actor.posY + actor.frames[actor.frame].getHeight() / 2;
                                    break;
                                }
                            }
                            effect.trackTo(targetX, targetY);
                        }
                    } else {
                        effects.removeElementAt(i--);
                    }
                }
                break;
            }
            repaint();
            // Wait until paint() has finished the current frame.
            while (frameReady == 0) {
                Thread.yield();
            }
            // Cleared before pacing, so the next pass waits for a fresh paint.
            frameReady = 0;
            // Yields until frameDelay ms have passed since the pass began. A slower pass simply
            // starts the next one late.
            while (System.currentTimeMillis() - frameStart < frameDelay) {
                Thread.yield();
            }
        }
    }

    /**
     * The text is drawn in outlineColor at four 1-pixel offsets and then in textColor on top,
     * giving an outline.
     */
    private static void drawOutlinedText(Graphics g, String text, int x, int y,
            int outlineColor, int textColor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x + 1, y, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x, y - 1, Graphics.LEFT | Graphics.TOP);
        g.drawString(text, x, y + 1, Graphics.LEFT | Graphics.TOP);

        g.setColor(textColor);
        g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Breaks text into lines by pixel width and at '\n'. A '\n' is appended so the last line is
     * always flushed, and a text starting with '\n', like each help text, yields an empty first
     * line. The character that reaches width starts the next line: with width 20 and 8-pixel
     * letters, 'abcd' gives 'ab' and 'cd'.
     */
    private static String[] wrapText(String text, int width) {
        String out[];
        int start = 0;
        int column = 0;
        Vector v = new Vector();
        String str = new StringBuffer().append(text).append('\n').toString();
        for (int i = 0; i < str.length(); i++) {
            column += font.charWidth(str.charAt(i));
            if (column >= width || str.charAt(i) == '\n') {
                v.addElement(str.substring(start, i));
                start = i;
                if (str.charAt(i) == '\n')
                    start += 1;
                column = 0;
            }
        }
        out = new String[v.size()];
        for (int i = 0; i < v.size(); i++)
            out[i] = (String) v.elementAt(i);
        return out;
    }

    /**
     * Builds the level for the current mission while run waits inside this call. It loads the
     * progress images, HUD images and sprites, the explosion frames from '/co.pak', then the
     * mission's map, tiles, actors and goal tiles, the task banner and the starting weapon icon.
     * Each flushScreen paints the bar at the current loadStep before the next slow step.
     */
    private void loadGame() {
        state = STATE_LOADING;
        loadStep = 0;
        autoFire = false;
        shaking = false;
        // Loaded before the first flushScreen, because paint's LOADING branch draws both images.
        loadingImages = new Image[2];
        for (int i = 0; i < 2; i++) {
            loadingImages[i] = mainPack.loadImage("/load" + i + ".png");
        }
        flushScreen();
        // roleImage and hpImage are kept between levels and reloaded only after resetGame clears
        // them.
        if (roleImage == null) {
            roleImage = mainPack.loadImage("/role.png");
        }
        if (hpImage == null) {
            hpImage = mainPack.loadImage("/hp.png");
        }
        loadStep = 1;
        flushScreen();
        loadSprites();
        loadStep = 2;
        flushScreen();
        // A fresh player for each level. Kind 1 is the value canMove uses for item pickup and for
        // recording what was bumped into.
        player = new Actor(0, 0);
        player.kind = 1;
        // '/m.pak' is closed here. loadMap then replaces mainPack with the level's map pack.
        mainPack.close();
        // '/co.pak' supplies the five explosion frames and, through loadWeaponIcon, the default
        // weapon icon until the end of loadGame.
        levelPack = new ResourcePack("/co.pak");
        mapOffsetY = 0;
        mapOffsetX = 0;
        bombImages = new Image[5];
        for (int i = 0; i < bombImages.length; i++) {
            bombImages[i] = levelPack.loadImage("/bomb" + i + ".png");
        }
        loadStep = 3;
        flushScreen();
        goalX = new int[2];
        goalY = new int[2];
        goalTiles = new int[2];
        // mission selects the level. Each case must fill both goalX/goalY entries, since the loop
        // below reads both.
        switch (mission) {
        case 0:
            // Each case follows the same order: loadMap opens the map pack and empties actors,
            // beginLoading blocks keys, loadLevelData reads the map and tiles and adds the player,
            // positionView scrolls to the start tile, and spawnActor places the rest. The
            // flushScreen calls in between only move the bar.
            loadMap("/0.pak");
            beginLoading("第一个场景");
            loadStep = 4;
            flushScreen();
            loadLevelData("/0.map", "/d1.png");
            // positionView needs the tile sizes and map size that loadLevelData has just read.
            positionView(18, 22);
            player.setDirection(3);
            loadStep = 5;
            flushScreen();
            // Arguments are type, facing direction, tile column and tile row. Each actor starts at
            // the top-left pixel of its tile.
            spawnActor(8, 1, 17, 21);
            spawnActor(14, 1, 13, 22);
            spawnActor(7, 1, 10, 19);
            spawnActor(8, 1, 4, 14);
            spawnActor(14, 1, 15, 14);
            spawnActor(9, 1, 5, 10);
            spawnActor(8, 1, 10, 9);
            spawnActor(14, 1, 16, 10);
            spawnActor(7, 1, 18, 3);
            spawnActor(8, 1, 11, 1);
            spawnActor(14, 1, 2, 4);
            spawnActor(2, 2, 16, 22);
            spawnActor(2, 2, 12, 22);
            spawnActor(2, 2, 9, 21);
            loadStep = 6;
            flushScreen();
            spawnActor(2, 2, 9, 17);
            spawnActor(2, 2, 4, 12);
            spawnActor(2, 2, 5, 9);
            loadStep = 7;
            flushScreen();
            spawnActor(2, 2, 9, 8);
            spawnActor(2, 2, 16, 9);
            spawnActor(2, 2, 15, 13);
            spawnActor(2, 2, 17, 6);
            spawnActor(2, 2, 13, 2);
            loadStep = 8;
            flushScreen();
            spawnActor(2, 2, 8, 1);
            spawnActor(2, 2, 4, 3);
            loadStep = 9;
            flushScreen();
            spawnActor(2, 2, 1, 1);
            spawnActor(2, 2, 3, 5);
            // The goals are the two adjacent tiles at row 0, columns 2 and 3. Stepping onto either
            // completes the mission.
            goalX[0] = 2;
            goalY[0] = 0;
            goalX[1] = 3;
            goalY[1] = 0;
            break;
        case 1:
            loadMap("/0.pak");
            loadStep = 4;
            flushScreen();
            beginLoading("第二个场景");
            loadStep = 7;
            flushScreen();
            loadLevelData("/boss1.map", "/d1.png");
            loadStep = 8;
            flushScreen();
            positionView(2, 5);
            player.setDirection(1);
            spawnActor(14, 1, 1, 4);
            spawnActor(9, 1, 3, 4);
            // The type 4 boss of this level. With both goals at -1, only its death completes the
            // mission.
            spawnActor(4, 2, 0, 2);
            loadStep = 9;
            flushScreen();
            goalX[0] = -1;
            goalY[0] = -1;
            goalX[1] = -1;
            goalY[1] = -1;
            break;
        case 2:
            loadMap("/1.pak");
            beginLoading("第三个场景");
            loadStep = 4;
            flushScreen();
            loadLevelData("/1.map", "/d2.png");
            loadStep = 5;
            flushScreen();
            positionView(7, 23);
            player.setDirection(1);
            spawnActor(7, 1, 4, 22);
            spawnActor(6, 1, 6, 16);
            spawnActor(14, 1, 9, 14);
            spawnActor(8, 1, 10, 15);
            spawnActor(6, 1, 15, 15);
            spawnActor(7, 1, 13, 19);
            spawnActor(8, 1, 16, 8);
            spawnActor(14, 1, 4, 5);
            spawnActor(1, 2, 5, 18);
            spawnActor(1, 2, 6, 14);
            loadStep = 6;
            flushScreen();
            spawnActor(1, 2, 9, 13);
            spawnActor(1, 2, 10, 17);
            loadStep = 7;
            flushScreen();
            spawnActor(1, 2, 14, 20);
            spawnActor(1, 2, 16, 15);
            loadStep = 8;
            flushScreen();
            spawnActor(1, 2, 13, 10);
            spawnActor(1, 2, 16, 9);
            spawnActor(1, 2, 10, 6);
            spawnActor(7, 1, 7, 20);
            spawnActor(8, 1, 7, 18);
            spawnActor(6, 1, 7, 13);
            spawnActor(6, 1, 17, 10);
            loadStep = 9;
            flushScreen();
            spawnActor(1, 2, 2, 3);
            spawnActor(1, 2, 3, 5);
            // The goals are column 0, rows 2 and 3.
            goalX[0] = 0;
            goalY[0] = 2;
            goalX[1] = 0;
            goalY[1] = 3;
            break;
        case 3:
            loadMap("/2.pak");
            beginLoading("第四个场景");
            loadStep = 4;
            flushScreen();
            loadLevelData("/2.map", "/d0.png");
            positionView(21, 26);
            player.setDirection(3);
            loadStep = 5;
            flushScreen();
            spawnActor(7, 1, 22, 25);
            spawnActor(8, 1, 17, 23);
            spawnActor(9, 1, 9, 25);
            spawnActor(14, 1, 2, 20);
            spawnActor(6, 1, 8, 14);
            spawnActor(8, 1, 8, 9);
            spawnActor(7, 1, 7, 1);
            spawnActor(6, 1, 16, 2);
            spawnActor(9, 1, 15, 3);
            spawnActor(8, 1, 22, 9);
            spawnActor(3, 2, 20, 24);
            spawnActor(3, 2, 14, 24);
            spawnActor(3, 2, 11, 25);
            spawnActor(3, 2, 9, 26);
            spawnActor(3, 2, 4, 26);
            loadStep = 6;
            flushScreen();
            spawnActor(3, 2, 3, 24);
            spawnActor(3, 2, 3, 22);
            spawnActor(3, 2, 3, 19);
            spawnActor(3, 2, 6, 16);
            loadStep = 7;
            flushScreen();
            spawnActor(3, 2, 10, 15);
            spawnActor(3, 2, 12, 13);
            spawnActor(3, 2, 4, 8);
            loadStep = 8;
            flushScreen();
            spawnActor(3, 2, 9, 10);
            spawnActor(3, 2, 5, 8);
            spawnActor(3, 2, 4, 5);
            spawnActor(3, 2, 6, 2);
            loadStep = 9;
            flushScreen();
            spawnActor(3, 2, 10, 2);
            spawnActor(3, 2, 14, 1);
            spawnActor(3, 2, 15, 6);
            spawnActor(3, 2, 19, 4);
            spawnActor(3, 2, 20, 9);
            spawnActor(3, 2, 21, 13);
            // The goals are row 15, columns 21 and 22.
            goalX[0] = 21;
            goalY[0] = 15;
            goalX[1] = 22;
            goalY[1] = 15;
            break;
        case 4:
            loadMap("/2.pak");
            loadStep = 4;
            flushScreen();
            beginLoading("第五个场景");
            loadStep = 7;
            flushScreen();
            loadLevelData("/boss2.map", "/d0.png");
            loadStep = 8;
            flushScreen();
            positionView(2, 5);
            player.setDirection(1);
            // The type 5 boss of this level, whose fire rules in fireWeapon include tracking shots
            // below a third of its health.
            spawnActor(5, 1, 0, 2);
            spawnActor(14, 1, 1, 5);
            spawnActor(8, 1, 1, 6);
            spawnActor(14, 1, 5, 7);
            loadStep = 9;
            flushScreen();
            goalX[0] = -1;
            goalY[0] = -1;
            goalX[1] = -1;
            goalY[1] = -1;
            break;
        }
        // Tiles that complete the mission when the player steps on them.
        for (int i = 0; i < goalX.length; i++) {
            // Row-major index. Goal 2,0 on a 20-column map gives 2, and -1,-1 gives -mapCols - 1,
            // which handleAction skips because it is negative.
            goalTiles[i] = goalY[i] * mapCols + goalX[i];
        }
        // Mode 1 shows the task text for 20 passes in NEW_GAME. paint then starts play and clears
        // loading.
        showTask(1);
        loadingImages = null;
        weaponIcons = new Image[weaponIconPaths.length];
        // Only weapon 0's icon is loaded now. paint loads another icon when player.weapon changes
        // to a slot that is still empty.
        loadWeaponIcon(0);
        // mainPack here is the map pack reopened at the end of loadLevelData. After this both
        // packs are null, and nothing may read them until resetGame reopens '/m.pak'.
        mainPack.close();
        levelPack.close();
        mainPack = null;
        levelPack = null;
        System.gc();
        loadStep = 10;
        flushScreen();
    }

    /**
     * Wraps the current mission's task text to 100 pixels and sizes the shared box as for the pause
     * menu. Mode 0 waits for the right soft key (LOADING_COMPLETE); any other mode times out after
     * 20 frames (NEW_GAME). frameCount is reset so that timer starts now.
     */
    private void showTask(int mode) {
        frameCount = 0;

        messageLines = wrapText(taskTexts[mission], 100);
        // The box is sized to the widest line plus 8 pixels and to one fontHeight per line plus
        // 10. Two lines at a font height of 20 give a height of 50.
        textWidth = font.stringWidth(messageLines[0]);
        for (int i = 0; i < messageLines.length; i++) {
            if (font.stringWidth(messageLines[i]) > textWidth) {
                textWidth = font.stringWidth(messageLines[i]);
            }
        }
        textWidth += 8;
        textHeight = messageLines.length * fontHeight + 10;
        if (mode == 0) {
            state = STATE_LOADING_COMPLETE;
        } else {
            state = STATE_NEW_GAME;
        }
    }

    /**
     * Empties actors and the image-set cache but leaves the animation cache intact. Callers that
     * need the player in actors must add it again, as loadLevelData does.
     */
    private static void clearCaches() {
        actors.removeAllElements();
        actors = new Vector();

        // The old arrays are dropped before gc so their images can be reclaimed before the new
        // arrays are allocated.
        cachedNames = null;
        cachedImages = null;

        System.gc();

        cachedNames = new String[cacheSize];
        cachedImages = new Image[cacheSize][1];
        cachedImageCount = 0;
    }

    /**
     * Returns frameCount + 1 images for resourceName, loading them on a miss and afterwards
     * serving them from the cache by exact name. Frame paths replace the last five characters with
     * the frame number and '.png', so '/fst0.png' with frameCount 2 loads '/fst0.png', '/fst1.png'
     * and '/fst2.png'.
     */
    public static Image[] loadImageSet(ResourcePack resourcePack,
            String resourceName, int frameCount) {
        int cacheIndex = -1;
        for (int i = 0; i < cachedImageCount; i++) {
            if (resourceName.compareTo(cachedNames[i]) == 0) {
                cacheIndex = i;
                break;
            }
        }
        if (cacheIndex == -1) {
            // New names are appended at cachedImageCount. They stay until clearCaches, so at most
            // 15 distinct names fit between map loads.
            cachedNames[cachedImageCount] = resourceName;
            cachedImages[cachedImageCount] = new Image[frameCount + 1];
            for (int i = 0; i <= frameCount; i++) {
                cachedImages[cachedImageCount][i] = resourcePack.loadImage(
                        new StringBuffer().append(
                                resourceName.substring(0,
                                        resourceName.length() - 5)).append(i)
                                .append(".png").toString());
            }
            cachedImageCount++;
            return cachedImages[cachedImageCount - 1];
        }
        return cachedImages[cacheIndex];
    }

    /**
     * Same naming and lookup as loadImageSet, but on the separate 20-slot cache. Entries here
     * survive map loads and are cleared only by resetGame.
     */
    public static Image[] loadAnimation(ResourcePack pack, String key, int frames) {
        int cacheIndex = -1;
        for (int i = 0; i < cacheCount; i++) {
            if (key.compareTo(cachedKeys[i]) == 0) {
                cacheIndex = i;
                break;
            }
        }
        if (cacheIndex == -1) {
            cachedKeys[cacheCount] = key;
            cachedAnimations[cacheCount] = new Image[frames + 1];
            for (int i = 0; i <= frames; i++) {
                cachedAnimations[cacheCount][i] = pack
                        .loadImage((new StringBuffer()).append(
                                key.substring(0, key.length() - 5))
                                .append(i).append(".png").toString());
            }
            cacheCount++;
            return cachedAnimations[cacheCount - 1];
        } else {
            return cachedAnimations[cacheIndex];
        }
    }

    /**
     * Switches to a new map pack. Tiles and the image-set cache are freed and the current mainPack
     * is closed before the new pack opens, so the old data can be reclaimed first. clearCaches
     * also empties actors, so the player is added back later by loadLevelData.
     */
    private void loadMap(String fileName) {
        state = STATE_LOADING;
        mapName = fileName;

        releaseTiles();

        clearCaches();
        mainPack.close();
        mainPack = null;

        System.gc();

        mainPack = new ResourcePack(fileName);
    }

    /**
     * mapOffsetX is zero or negative, so the first visible column is -mapOffsetX / tileWidth. An
     * offset of -70 with 16-pixel tiles gives column 4.
     */
    private int getStartCol() {
        return (-mapOffsetX) / tileWidth;
    }

    private int getStartRow() {
        return (-mapOffsetY) / tileHeight;
    }

    /**
     * Reads the map from the current mainPack, which is the pack opened by loadMap. It then loads
     * the tile images from separate tile packs and reopens the map pack as mainPack. It resets the
     * view, adds the player as element 0 of the emptied actors and restarts spawn ids. It always
     * returns true.
     */
    private boolean loadLevelData(String mapFile, String tileSet) {
        byte mapTiles[];
        mapOffsetY = 0;
        mapOffsetX = 0;

        clearCaches();

        System.gc();

        spawnCounter = 0;
        actors.addElement(player);

        player.reset();

        readPos = 0;

        // Layout: bytes 0 to 3 are columns, rows, tile width and tile height, followed by two
        // bytes per cell (type, then flag) in row-major order. A 20 x 24 map therefore takes 4 +
        // 960 bytes.
        mapTiles = mainPack.readBytes(mapFile);
        mapCols = mapTiles[readPos++];
        mapRows = mapTiles[readPos++];
        tileWidth = mapTiles[readPos++];
        tileHeight = mapTiles[readPos++];

        tileTypes = new byte[mapCols][mapRows];
        tileFlags = new byte[mapCols][mapRows];
        tileIds = new byte[mapCols][mapRows];
        flagIds = new byte[mapCols][mapRows];

        for (int y = 0; y < mapRows; y++) {
            for (int x = 0; x < mapCols; x++) {
                tileTypes[x][y] = mapTiles[readPos++];
                tileFlags[x][y] = mapTiles[readPos++];
                // The sign decides walkability in isWalkable, while the absolute value still picks
                // the image: a type of -5 draws tile 5 but cannot be walked on.
                tileIds[x][y] = (byte) Math.abs(tileTypes[x][y]);
                flagIds[x][y] = (byte) Math.abs(tileFlags[x][y]);
            }
        }

        // When at least one tile fits, one more column is counted for a partly visible tile: a
        // 176-pixel screen with 16-pixel tiles gives 11 + 1 = 12.
        if (screenWidth / tileWidth == 0) {
            visibleCols = screenWidth / tileWidth;
        } else {
            visibleCols = screenWidth / tileWidth + 1;
        }
        if (screenHeight / tileHeight == 0) {
            visibleRows = screenHeight / tileHeight;
        } else {
            visibleRows = screenHeight / tileHeight + 1;
        }

        releaseTiles();
        // Number of tile images used by each level.
        int[] tileCounts = {96, 16, 78, 108, 9};
        // The map pack is closed before the tile packs open one at a time, and it is reopened at
        // the end.
        mainPack.close();
        // first and count give the slice of tileImages that each of the three packs fills in the
        // general branch.
        int first = 0, count = 30;
        // tileCounts is indexed by mission, so mission must be 0-4. Mission 2, for example, gets 78
        // slots.
        tileImages = new Image[tileCounts[mission]];
        if (mission == 1) {
            mainPack = new ResourcePack("/M0.pak");
            // Mission 1 takes the first four images of each six-wide block from /M0.pak: i = 0-3
            // load numbers 1-4, i = 4-7 load 7-10, and i = 15 loads 22. Names are the first three
            // characters of tileSet plus "_", the number and ".png", so "/d1.png" gives
            // "/d1_1.png".
            for (int i = 0; i < tileCounts[mission]; i++) { tileImages[i] = mainPack.loadImage(new StringBuffer().append(tileSet.substring(0, 3)).append("_").append(((i / 4) * 6 + (i % 4) + 1)).append(".png").toString()); }
            mainPack.close();
        } else if (mission == 4) {
            mainPack = new ResourcePack("/M6.pak");
            // Mission 4 takes three images of each six-wide block, starting one block in: i = 0-2
            // load 7-9, i = 3 loads 13, and i = 8 loads 21.
            for (int i = 0; i < tileCounts[mission]; i++) { tileImages[i] = mainPack.loadImage(new StringBuffer().append(tileSet.substring(0, 3)).append("_").append((6 + (i / 3) * 6 + (i % 3) + 1)).append(".png").toString()); }
            mainPack.close();
        } else {
            // The other missions spread tiles over three packs: images 1-30, 31-60, and 61 to the
            // end. Mission 0 uses /M0-/M2, mission 2 /M3-/M5 and mission 3 /M6-/M8. Mission 2's 78
            // tiles leave 18 for the third pack. Their counts must be at least 60 for the third
            // pass to cover the rest.
            for (int p = 0; p < 3; p++) {
                if (mission == 0) mainPack = new ResourcePack("/M" + (p % 3) + ".pak");
                else if (mission == 2) mainPack = new ResourcePack("/M" + (3 + p % 3) + ".pak");
                else if (mission == 3) mainPack = new ResourcePack("/M" + (6 + p % 3) + ".pak");
                switch (p) {
                    case 0: first = 0; count = 30; break;
                    case 1: first = 30; count = 30; break;
                    case 2: first = 60; count = (tileImages.length - 60); break;
                }
                for (int i = first; i < (first + count); i++) tileImages[i] = mainPack.loadImage(new StringBuffer().append(tileSet.substring(0, 3)).append("_").append((i + 1)).append(".png").toString());
                mainPack.close();
            }
        }
        // mainPack is the map pack again, which is what loadGame closes at its end.
        mainPack = new ResourcePack(mapName);
        System.gc();
        return true;
    }

    /**
     * Drops the tile images before gc so they can be reclaimed before a new set loads.
     */
    private void releaseTiles() {
        tileImages = null;
        System.gc();
    }

    /**
     * Folds arrow codes and their digit keys into -1 up, -2 down, -3 left and -4 right. OK, 5 and
     * -6 become -5, -7 is kept, and anything else returns -100. Menus thus accept either key set,
     * and -6 acts as select in them.
     */
    private static int normalizeKey(int key) {
        switch (key) {
        case -1:
        case KEY_NUM2:
            return -1;
        case -2:
        case KEY_NUM8:
            return -2;
        case -3:
        case KEY_NUM4:
            return -3;
        case -4:
        case KEY_NUM6:
            return -4;
        case -5:
        case -6:
        case KEY_NUM5:
            return -5;
        case -7:
            return -7;
        }
        return -100;
    }

    /**
     * Only records the key; run reads inputPending and lastKey on its next pass. Two presses
     * before that pass keep only the last one. While loading is true every key is dropped.
     */
    public final void keyPressed(int key) {
        if (loading) {
            return;
        }
        inputPending = true;
        int code = key;
        if (deviceType == 1) {
                code = Math.abs(code);
                for (int i = 0; i < gameKeyCodes.length; i++) {
                    if (code == gameKeyCodes[i]) {
                        lastKey = gameKeyMap[i];
                        return;
                    }
                }
        }

        // -11 is stored as -7, so it acts like the right soft key in every state.
        lastKey = code == -11 ? -7 : code;
    }

    /**
     * Any release clears every direction flag and the pending press. Releasing one of two held
     * keys therefore stops both, and a press released before run's next pass is lost.
     */
    protected final void keyReleased(int key) {
        inputPending = false;
        keyRight = false;
        keyLeft = false;
        keyDown = false;
        keyUp = false;
    }

    /**
     * serviceRepaints returns after paint has run, so loadGame's bar updates while run is busy
     * loading. Each of these paints also sets frameReady as usual.
     */
    private void flushScreen() {
        repaint();
        serviceRepaints();
    }

    /**
     * Draws the current state. For PLAYING and its overlay states it draws tiles, the shake,
     * actors sorted by depth, effects, the HUD and then the overlay. Some branches change state
     * once frameCount passes their limit, so those screens are timed in passes of run. Setting
     * frameReady at the end releases run.
     */
    protected final void paint(Graphics g) {
        g.setFont(font);
        switch (state) {
        case STATE_TITLE:

            if (mainImage == null) {
                try {
                    mainImage = Image.createImage("/main.png");
                } catch (IOException e) {
                }
            }

            // An anchor of 0 is treated as top-left, so the image covers the screen from its
            // corner.
            g.drawImage(mainImage, 0, 0, 0);

            if (frameCount > 10) {
                g.setColor(0xFFFF00);
                // Blinks, shown while frameCount / 3 is even: three passes on, three off.
                if (frameCount / 3 % 2 == 0) {
                    g.drawString("按任意键开始", (screenWidth - font.stringWidth("按任意键开始")) / 2, screenHeight - 50,
                            Graphics.LEFT | Graphics.TOP);
                }
            }

            break;
        case STATE_HELP:
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            drawMessageBox(g, messageLines, 0, 0, screenWidth, screenHeight);
            break;
        case STATE_MENU: {
            g.setColor(0x253B);
            g.fillRect(0, 0, screenWidth, screenHeight);

            if (mainImage == null) {
                try {
                    mainImage = Image.createImage("/main.png");
                } catch (IOException e) {
                }
            }

            g.drawImage(mainImage, 0, 0, 0);

            String s = mainMenu[menuIndex];

            // Centres the item text plus the left arrow, then shifts 14 px left. The arrows sit
            // either side and jitter by one pixel on alternate passes, in opposite phase.
            int x = (screenWidth - font.stringWidth(s) - selectorImages[0].getWidth()) / 2 - 14;
            int y = screenHeight - 50;
            drawImageAt(g, selectorImages[0], x + frameCount % 2, y);
            drawImageAt(g, selectorImages[1], x + font.stringWidth(s) + 20 + (frameCount + 1) % 2, y);

            // drawImageAt left an empty clip, so the clip is reset before the text is drawn.
            g.setClip(0, 0, screenWidth, screenHeight);
            drawOutlinedText(g, s, x + 16, y - 5, 0xFF0000, 0xFFFF00);
            break;
        }
        case STATE_LOADING:
            // The title image is released while loading. TITLE and MENU reload it when they next
            // draw.
            mainImage = null;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);

            g.setClip((screenWidth - 100) / 2, screenHeight - 50,
                    loadingImages[0].getWidth(),
                    loadingImages[0].getHeight());
            g.drawImage(loadingImages[0], (screenWidth - 100) / 2,
                    screenHeight - 50, Graphics.LEFT | Graphics.TOP);

            // The full bar is revealed 13 pixels per loadStep over the empty one, so step 10 shows
            // 130 pixels of it.
            g.setClip((screenWidth - 100) / 2, screenHeight - 50,
                    13 * loadStep, loadingImages[0].getHeight());
            g.drawImage(loadingImages[1], (screenWidth - 100) / 2,
                    screenHeight - 50, Graphics.LEFT | Graphics.TOP);

            g.setClip((screenWidth - font.stringWidth("加载中...")) / 2, screenHeight - 90, 100, 30);
            g.setColor(0xFF00);
            g.drawString("加载中...", (screenWidth - font.stringWidth("加载中...")) / 2,
                    screenHeight - 80, Graphics.LEFT | Graphics.TOP);
            break;
        case STATE_PLAYING:
        // State 7 is the mission-complete banner set by showTaskComplete. It draws the level like
        // the other overlay states.
        case 7:
        case STATE_PAUSED:
        case STATE_LOADING_COMPLETE:
        case STATE_PAUSED_TEXT:
        case STATE_NEW_GAME: {
            // tileWidth stays 0 until a map is read, so this block draws nothing before the first
            // level.
            if (tileWidth != 0 && state != STATE_LOADING) {
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);

                int startCol = getStartCol();
                int startRow = getStartRow();
                // One extra column and row are drawn unless the map's far edge lines up with the
                // screen edge, covering the partly visible tile when the offset is not a multiple
                // of the tile size. Tiles outside the map are skipped below.
                int endCol = getStartCol()
                        + (mapCols * tileWidth + mapOffsetX == screenWidth ? visibleCols
                                : visibleCols + 1);
                int endRow = getStartRow()
                        + (mapRows * tileHeight + mapOffsetY == screenHeight ? visibleRows
                                : visibleRows + 1);

                for (int col = startCol; col < endCol; col++) {
                    if (col < 0 || col >= mapCols) {
                        continue;
                    }
                    for (int row = startRow; row < endRow; row++) {
                        if (row < 0 || row >= mapRows) {
                            continue;
                        }
                        int destX = col * tileWidth + mapOffsetX;
                        int destY = row * tileHeight + mapOffsetY;

                        // Clipped to the cell, so an oversized image cannot overdraw its
                        // neighbours.
                        g.setClip(destX, destY, tileWidth, tileHeight);
                        byte tileId = tileIds[col][row];
                        if (tileId != 0) {
                            // The base layer comes from tileIds and the overlay from flagIds, both
                            // 1-based into the same tileImages.
                            g.drawImage(tileImages[tileId - 1], destX, destY,
                                    Graphics.LEFT | Graphics.TOP);
                        }
                        byte flagId = flagIds[col][row];
                        if (flagId != 0) {
                            g.drawImage(tileImages[flagId - 1], destX, destY,
                                    Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }

                g.setClip(0, 0, screenWidth, screenHeight);

                if (shaking && shakeCount <= shakeLimit) {
                    shakeCount++;
                    // For shake counts 1 to 35 the screen is filled black on even counts and white
                    // on odd ones. Counts 36 to 40 show the map with only the flash sprites.
                    if (shakeCount <= 35) {
                        if (shakeCount % 2 == 0) {
                            g.setColor(0);
                        } else {
                            g.setColor(0xFFFFFF);
                        }
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    // On the last shake paint every on-screen actor except index 0 loses 100 hp,
                    // and dies at 0 or less. Bosses are included, since they always count as on
                    // screen.
                    if (shakeCount == shakeLimit) {
                        for (int i = 1; i < actors.size(); i++) {
                            Actor actor = (Actor) actors.elementAt(i);
                            if (isOnScreen(actor)) {
                                actor.hp -= 100;
                                actor.dead = actor.hp <= 0;
                            }
                        }
                        shaking = false;
                    }
                    // Five flash sprites per paint at random positions, alternating between the
                    // two flash images: 0, 1, 0, 1, 0.
                    for (int i = 0; i < 5; i++) {
                        drawImageAt(g, flashImages[i % 2],
                                Math.abs(random.nextInt()) % screenWidth,
                                Math.abs(random.nextInt()) % screenHeight);
                    }
                }

                // Draw actors ordered by their bottom edge.
                int[] drawYs = new int[actors.size()];
                int[] actorIndices = new int[actors.size()];
                int drawCount = 0;
                for (int i = 0; i < drawYs.length; i++) {
                    Actor actor = (Actor) actors.elementAt(i);
                    drawYs[drawCount] = actor.posY + actor.height;
                    actorIndices[drawCount] = i;
                    drawCount++;
                }

                // Selection sort, ascending by bottom edge, so actors lower on screen are drawn
                // later and overlap those above. Bottoms of 50, 30 and 40 for indices 0, 1 and 2
                // give the order 1, 2, 0.
                for (int i = 0; i < drawCount - 1; i++) {
                    int minY = drawYs[i];
                    int minActorIndex = actorIndices[i];
                    int minDrawIndex = i;
                    for (int j = i + 1; j < drawCount; j++) {
                        if (drawYs[j] < minY) {
                            minY = drawYs[j];
                            minActorIndex = actorIndices[j];
                            minDrawIndex = j;
                        }
                    }
                    drawYs[minDrawIndex] = drawYs[i];
                    drawYs[i] = minY;
                    actorIndices[minDrawIndex] = actorIndices[i];
                    actorIndices[i] = minActorIndex;
                }

                for (int i = 0; i < drawCount; i++) {
                    Actor actor = (Actor) actors.elementAt(actorIndices[i]);
                    if (isOnScreen(actor)) {
                        int currentFrame;
                        int drawX;
                        int drawY;
                        if (actor.dead) {
                            continue;
                        }
                        actor.ticks += 1;
                        currentFrame = 0;
                        // For the player, the offset is 1 while step has changed since the last
                        // paint (walking) and 0 when standing. The offset both shifts the start
                        // frame and narrows the cycle.
                        if (actor.type == 0) {
                            if (actor.lastStep != actor.step) {
                                currentFrame = 1;
                            } else {
                                currentFrame = 0;
                            }
                        }
                        switch (actor.direction) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            // Straight facings use walkFrames per direction, starting at
                            // (direction - 1) * walkFrames. With walkFrames 3, facing 4 gives
                            // frame 9 while standing (step reset to 0) and 10 or 11 while walking.
                            actor.frame = (actor.direction - 1) * actor.walkFrames + currentFrame
                                    + (actor.step % (actor.walkFrames - currentFrame));
                            break;
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            // Diagonal frames follow the straight ones. With walkFrames 3 and
                            // diagonalFrames 2, facing 5 gives 11 + 2 + step % 2, so 13 or 14.
                            actor.frame = (actor.walkFrames * 4) - 1
                                    + (actor.direction - 4) * actor.diagonalFrames
                                    + (actor.step % actor.diagonalFrames);
                            break;
                        }

                        if (actor.type == 4 || actor.type == 5) {
                            // Bosses show one frame per health stage and ignore facing.
                            actor.frame = actor.stage;
                        }

                        if (actor.type != 0) {
                            // An enemy's size follows its current frame, and canMove and
                            // isOnScreen use that size. The player's size is not updated here.
                            actor.width = actor.frames[actor.frame].getWidth();
                            actor.height = actor.frames[actor.frame].getHeight();
                        }
                        actor.lastStep = actor.step;

                        drawX = actor.posX + mapOffsetX;
                        drawY = actor.posY + mapOffsetY;
                        switch (actor.type) {
                        case 0:
                            // The player's foot box offset depends on facing. canMove tests this
                            // box, and handleAction uses its centre for goal tiles.
                            switch (actor.direction) {
                            case 1:
                                actor.footX = 4;
                                actor.footY = 25;
                                break;
                            case 2:
                                actor.footX = 4;
                                actor.footY = 35;
                                break;
                            case 3:
                                actor.footX = 6;
                                actor.footY = 26;
                                break;
                            case 4:
                                actor.footX = 20;
                                actor.footY = 26;
                                break;
                            case 5:
                                actor.footX = 6;
                                actor.footY = 26;
                                break;
                            case 6:
                                actor.footX = 6;
                                actor.footY = 26;
                                break;
                            case 7:
                                actor.footX = 6;
                                actor.footY = 26;
                                break;
                            case 8:
                                actor.footX = 6;
                                actor.footY = 26;
                                break;
                            }
                            break;
                        }
                        // Shadow under the actor.
                        g.setColor(0);
                        g.setClip(0, 0, screenWidth, screenHeight);
                        // The shadow ellipse is the foot box moved 2 px lower. For bosses it is
                        // centred under the stage frame.
                        if (actor.type == 4 || actor.type == 5) {
                            g.fillArc(drawX
                                    + (actor.frames[actor.stage].getWidth() - actor.footWidth) / 2,
                                    drawY + actor.footY + 2, actor.footWidth, actor.footHeight, 0,
                                    360);
                        } else {
                            g.fillArc(drawX + actor.footX, drawY + actor.footY + 2, actor.footWidth,
                                    actor.footHeight, 0, 360);
                        }
                        // Health bar for enemy types 1 to 5: a red fill of hp * barWidth / maxHp
                        // inside a black outline, so hp 15 of 20 on a 20-pixel bar fills 15.
                        // Bosses get an 80-pixel bar centred above the frame, and their hit box is
                        // reset to the whole stage frame.
                        if (actor.type != 0 && actor.type <= 5) {
                            int barWidth = 20;
                            int barX = drawX;
                            int barY = drawY;
                            if (actor.type == 4 || actor.type == 5) {
                                barWidth = 80;
                                barX += (actor.frames[actor.stage].getWidth() - 80) / 2;
                                barY -= 5;
                                actor.hitX = 0;
                                actor.hitY = 2;
                                actor.hitWidth = actor.frames[actor.stage]
                                        .getWidth();
                                actor.hitHeight = actor.frames[actor.stage]
                                        .getHeight();
                            }
                            g.setColor(0xFF0000);
                            g.fillRect(barX + 5, barY - 3, actor.hp * barWidth / actor.maxHp,
                                    3);
                            g.setColor(0);
                            g.drawRect(barX + 5 - 1, barY - 3 - 1,
                                    barWidth + 1, 3 + 1);
                        }
                        // Types 10 to 13 are drawn from a vertical strip of four 23 x 23 frames,
                        // stepping one frame every two passes.
                        if (actor.type < 10 || actor.type > 13) {
                            iApp.game.drawImageAt(g, actor.frames[actor.frame], drawX,
                                    drawY);
                        } else {
                            g.setClip(drawX, drawY, 23, 23);
                            g.drawImage(actor.frames[0], drawX, drawY
                                    - 23 * ((iApp.game.frameCount / 2) % 4),
                                    Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
            }
            // Effects are drawn over the actors, in list order. Modes 0 and 2 draw each particle
            // with life left using the effect's image, and mode 1 draws the explosion frame until
            // frame reaches bombImages.length.
            for (int i = 0; i < effects.size(); i++) {
                Effect effect = (Effect) effects.elementAt(i);
                if (effect.alive) {
                    if (effect.mode == 0 || effect.mode == 2) {
                        for (int j = 0; j < effect.particles.length; j++) {
                            if (effect.particles[j].life > 0) {
                                g.setClip(effect.particles[j].x + mapOffsetX,
                                        effect.particles[j].y + mapOffsetY,
                                        effect.image.getWidth(),
                                        effect.image.getHeight());
                                g.drawImage(effect.image,
                                        effect.particles[j].x + mapOffsetX,
                                        effect.particles[j].y + mapOffsetY,
                                        Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    } else if ((effect.mode == 1) && (effect.frame < bombImages.length)) {
                        g.setClip(effect.posX + mapOffsetX, effect.posY + mapOffsetY,
                                bombImages[effect.frame].getWidth(),
                                bombImages[effect.frame].getHeight());
                        g.drawImage(bombImages[effect.frame],
                                effect.posX + mapOffsetX, effect.posY + mapOffsetY,
                                Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
            // HUD: black covers the lost part of a 64-pixel health bar starting at x 29. hp 30 of
            // 120 starts the cover at 29 + 16 = 45 and makes it 48 wide.
            drawImageAt(g, roleImage, 4, 2);
            drawImageAt(g, hpImage, 25, 8);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(29 + 64 * player.hp / player.maxHp, 10,
                    64 - 64 * player.hp / player.maxHp, 4);

            // Icons are loaded lazily per weapon. The icon is a strip of four 23-pixel frames,
            // stepped every two passes.
            if (weaponIcons[player.weapon] == null) {
                loadWeaponIcon(player.weapon);
            }
            if (weaponIcons[player.weapon] != null) {
                int iconX = screenWidth - 23 - 4;
                int iconY = screenHeight - 23 - 5;
                g.setClip(iconX, iconY, 23, 23);
                g.drawImage(weaponIcons[player.weapon], iconX, iconY - 23
                        * (((frameCount / 2) + 1) % 4), Graphics.LEFT | Graphics.TOP);
                g.setClip(0, 0, screenWidth, screenHeight);
            }

            // The pause box is centred, its size coming from the key handler that opened it. The
            // selected entry is drawn outlined in yellow, the others plain red.
            if (state == STATE_PAUSED) {
                int startX = (screenWidth - textWidth) / 2;
                int startY = (screenHeight - textHeight) / 2;

                drawTiledFrame(g, listBackground, startX, startY, textWidth, textHeight);
                g.setClip(startX, startY, textWidth, textHeight);
                for (int i = 0; i < pauseMenu.length; i++) {
                    g.setColor(0xFF0000);
                    String text = pauseMenu[i];
                    int textY = startY + 5 + i * fontHeight;
                    if (i == menuIndex) {
                        drawOutlinedText(g, text, startX + 4, textY, 0xFF0000, 0xFFFF00);
                    } else {
                        g.drawString(text, startX + 4, textY, Graphics.LEFT | Graphics.TOP);
                    }
                }
            } else if (state == STATE_PAUSED_TEXT) {
                // Shows the box for 50 passes counted from the last frameCount reset, then drops
                // the level and shows the title.
                if (frameCount < 50) {
                    int startY = screenHeight / 2 - 17;
                    drawTiledFrame(g, listBackground, 40, startY, textWidth, textHeight);
                    g.setClip(40, startY, textWidth, textHeight);
                    g.setColor(0xFF);
                    g.drawString("任务失败", 40 + 4, startY + 5, Graphics.LEFT | Graphics.TOP);
                } else {
                    resetGame();
                    initSprites();
                }
            } else if (state == STATE_LOADING_COMPLETE) {
                drawMessageBox(g, messageLines, (screenWidth - textWidth) / 2,
                        (screenHeight - textHeight) / 2, textWidth, textHeight);
            } else if (state == STATE_NEW_GAME) {
                // After 20 passes the banner closes into PLAYING, and keys are accepted again.
                if (frameCount < 20) {
                    drawMessageBox(g, messageLines,
                            (screenWidth - textWidth) / 2,
                            (screenHeight - textHeight) / 2, textWidth, textHeight);
                } else {
                    messageLines = null;
                    state = STATE_PLAYING;
                    loading = false;
                    System.out.println("loadFinish");
                }
            } else if (state == 7) {
                // After 20 frames the next mission's level is loaded. Past the last mission the
                // game returns to the title, and mission is clamped to the last index so the stored
                // value stays valid for taskTexts.
                if (frameCount < 20) {
                    drawMessageBox(g, messageLines,
                            (screenWidth - textWidth) / 2,
                            (screenHeight - textHeight) / 2, textWidth, textHeight);
                } else {
                    messageLines = null;
                    mission++;
                    if (mission >= taskTexts.length) {
                        mission = taskTexts.length;
                    }
                    resetGame();
                    if (mission <= taskTexts.length - 1) {
                        loadGame();
                    } else {
                        initSprites();
                        mission = taskTexts.length - 1;
                    }
                }
            }
            break;
        }
        case STATE_ASK_EXIT:

            // The dialog screens share lastImage and load it on first use.
            if (lastImage == null) {
                try {
                    lastImage = Image.createImage("/last.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            g.drawImage(lastImage, 0, 0, 0);
            g.setColor(0xffffff);
            g.drawString("确定退出吗？", screenWidth / 2, (screenHeight - fontHeight)
                    / 2, Graphics.TOP | Graphics.HCENTER);
            g.drawString("否", 0, screenHeight - fontHeight,
                Graphics.LEFT | Graphics.TOP);
            // Labels sit in the bottom corners. The right one starts one character width in from
            // the edge for a one-character label, and two widths in for the two-character labels
            // of the other dialogs.
            g.drawString("是", screenWidth - 1 * softKeyWidth, screenHeight - fontHeight,
                Graphics.LEFT | Graphics.TOP);
            break;
        case STATE_ASK_VISIT: {
            if (lastImage == null) {
                try {
                    lastImage = Image.createImage("/last.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            g.drawImage(lastImage, 0, 0, 0);
            g.setColor(0xffffff);
            g.drawString("是否进入更多游戏", screenWidth / 2, (screenHeight - fontHeight * 2) / 2,
                    Graphics.TOP | Graphics.HCENTER);
            g.drawString("频道并退出游戏", screenWidth / 2, (screenHeight - fontHeight * 2) / 2 + fontHeight,
                    Graphics.TOP | Graphics.HCENTER);

            g.drawString("确定", 0, screenHeight - fontHeight,
                    Graphics.LEFT | Graphics.TOP);
            g.drawString("返回", screenWidth - 2 * softKeyWidth, screenHeight - fontHeight,
                    Graphics.LEFT | Graphics.TOP);
            break;
        }
        case STATE_FINAL_EXIT:
            if (lastImage == null) {
                try {
                    lastImage = Image.createImage("/last.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            g.drawImage(lastImage, 0, 0, 0);
            g.setColor(0xffffff);
            g.drawString("更多精彩游戏", screenWidth / 2, (screenHeight - fontHeight * 3) / 2,
                    Graphics.TOP | Graphics.HCENTER);
            g.drawString("尽在游戏频道", screenWidth / 2, (screenHeight - fontHeight * 3) / 2
                    + fontHeight, Graphics.TOP | Graphics.HCENTER);

            g.drawString("wap.games.example", screenWidth / 2, (screenHeight - fontHeight * 3) / 2
                    + fontHeight * 2, Graphics.TOP | Graphics.HCENTER);

            g.drawString("确定", 0, screenHeight - fontHeight,
                    Graphics.LEFT | Graphics.TOP);
            g.drawString("退出", screenWidth - 2 * softKeyWidth, screenHeight - fontHeight,
                    Graphics.LEFT | Graphics.TOP);
            break;
        case STATE_RETURNED_TEXT:

            if (lastImage == null) {
                try {
                    lastImage = Image.createImage("/last.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            g.drawImage(lastImage, 0, 0, 0);
            g.setColor(0xffffff);
            g.drawString("是否返回主菜单", screenWidth / 2, (screenHeight - fontHeight) / 2,
                    Graphics.TOP | Graphics.HCENTER);
            g.drawString("确定", 0, screenHeight - fontHeight,
                    Graphics.LEFT | Graphics.TOP);
            g.drawString("返回", screenWidth - 2 * softKeyWidth, screenHeight - fontHeight,
                    Graphics.LEFT | Graphics.TOP);
            break;
        case STATE_END:
            if (lastImage == null) {
                try {
                    lastImage = Image.createImage("/last.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            g.drawImage(lastImage, 0, 0, 0);
            g.setColor(0xffffff);
            g.drawString("按任意键返回", screenWidth / 2, (screenHeight - fontHeight)
                    / 2, Graphics.TOP | Graphics.HCENTER);

            break;

        }

        // Tells run this frame is drawn. Every branch of the switch falls through to this line.
        frameReady = 1;
    }

    /**
     * The icon is looked up among the image sets cached by loadImageSet, by its path in
     * weaponIconPaths.
     */
    private static void loadWeaponIcon(int weapon) {
        int cachedIndex = -1;
        for (int i = 0; i < cachedImageCount; i++) {
            if (weaponIconPaths[weapon].compareTo(cachedNames[i]) == 0) {
                cachedIndex = i;
                break;
            }
        }
        if (cachedIndex != -1) {
            weaponIcons[weapon] = cachedImages[cachedIndex][0];
        } else {
            weaponIcons[0] = levelPack.loadImage("/fst0.png");
        }
    }

    /**
     * Action codes are moves, not facings: 1 down, 2 up, 3 right and 4 left turn the player to
     * facings 2, 1, 4 and 3, and the code is passed unchanged to scrollView. Codes 5 to 8 set a
     * diagonal facing and the diagonalDirs pair but never move. After turning, the tile under the
     * foot centre is checked against the goals.
     */
    private void handleAction(int action) {
        switch (action) {
        case 1:
            player.setDirection(2);
            break;
        case 2:
            player.setDirection(1);
            break;
        case 3:
            player.setDirection(4);
            break;
        case 4:
            player.setDirection(3);
            break;
        case 5:
            player.setDirection(8);
            player.diagonalDirs[0] = 2;
            player.diagonalDirs[1] = 4;
            break;
        case 6:
            player.setDirection(7);
            player.diagonalDirs[0] = 2;
            player.diagonalDirs[1] = 3;
            break;
        case 7:
            player.setDirection(6);
            player.diagonalDirs[0] = 1;
            player.diagonalDirs[1] = 4;
            break;
        case 8:
            player.setDirection(5);
            player.diagonalDirs[0] = 1;
            player.diagonalDirs[1] = 3;
            break;
        }

        // Tile under the foot centre, in row-major order: a centre at 40,70 with 16-pixel tiles on
        // a 20-column map gives 4 * 20 + 2 = 82.
        int centerY = player.posY + player.footY + player.footHeight / 2;
        int centerX = player.posX + player.footX + player.footWidth / 2;
        int tileIndex = (centerY / tileHeight) * mapCols
                + (centerX / tileWidth);
        boolean insideTriggerZone = false;
        for (int i = 0; i < goalTiles.length; i++) {
            if (goalTiles[i] >= 0 && tileIndex == goalTiles[i]) {
                insideTriggerZone = true;
                break;
            }
        }

        // Triggers only on entering a goal tile, not on every later step inside it.
        if (insideTriggerZone && lastTile != tileIndex) {
            showTaskComplete();
        }
        lastTile = tileIndex;

        // canMove may remove an item and return true, so picking up an item still lets the player
        // move.
        if (action <= 4 && canMove(player)) {
            scrollView(action);
        }
    }

    /**
     * Sizes the box like showTask but with the fixed completion text. State 7 makes paint show it
     * for 20 passes and then load the next mission.
     */
    private void showTaskComplete() {
        frameCount = 0;

        messageLines = wrapText("完成任务", 100);
        textWidth = font.stringWidth(messageLines[0]);
        for (int i = 0; i < messageLines.length; i++) {
            if (font.stringWidth(messageLines[i]) > textWidth) {
                textWidth = font.stringWidth(messageLines[i]);
            }
        }
        textWidth += 8;
        textHeight = messageLines.length * fontHeight + 10;
        state = 7;
    }

    // Checks whether the actor can take one step in its current direction.
    public final boolean canMove(Actor actor) {
        // Reset first, so it reflects only this call.
        blocked = false;
        // leftSide and topSide track the foot box after the step, while nextLeft and nextTop track
        // the whole sprite for the map-edge test. Diagonal facings 5 to 8 leave both unchanged, so
        // the test is made in place.
        int leftSide = actor.posX + actor.footX;
        int topSide = actor.posY + actor.footY;

        int nextLeft = actor.posX;
        int nextTop = actor.posY;
        switch (actor.direction) {
        case 1:
            topSide -= actor.speed;
            nextTop -= actor.speed;
            break;
        case 2:
            topSide += actor.speed;
            nextTop += actor.speed;
            break;
        case 3:
            leftSide -= actor.speed;
            nextLeft -= actor.speed;
            break;
        case 4:
            leftSide += actor.speed;
            nextLeft += actor.speed;
            break;
        }

        // Any part of the sprite reaching or passing the map edge refuses the step. blocked stays
        // false, so run treats this like a collision with an actor.
        if (nextLeft < 0 || nextTop < 0
                || nextLeft + actor.width >= mapCols * tileWidth
                || nextTop + actor.height >= mapRows * tileHeight) {
            if (actor.id == 0) {
                blockingId = -1;
            }
            return false;
        }

        // Nine points of the moved foot box must all lie on walkable tiles: the four corners, the
        // four edge midpoints and the centre. The first that does not sets blocked.
        if (!isWalkable((leftSide + actor.footWidth / 2) / tileWidth,
                (topSide) / tileHeight)) {
            blocked = true;
            return false;
        }

        if (!isWalkable((leftSide + actor.footWidth / 2) / tileWidth,
                (topSide + actor.footHeight) / tileHeight)) {
            blocked = true;
            return false;
        }

        if (!isWalkable((leftSide) / tileWidth,
                (topSide + actor.footHeight / 2) / tileHeight)) {
            blocked = true;
            return false;
        }

        if (!isWalkable((leftSide + actor.footWidth) / tileWidth,
                (topSide + actor.footHeight / 2) / tileHeight)) {
            blocked = true;
            return false;
        }

        if (!isWalkable((leftSide) / tileWidth, (topSide) / tileHeight)) {
            blocked = true;
            return false;
        }

        if (!isWalkable((leftSide + actor.footWidth) / tileWidth, (topSide)
                / tileHeight)) {
            blocked = true;
            return false;
        }

        if (!isWalkable((leftSide + actor.footWidth) / tileWidth, (topSide + actor.footHeight)
                / tileHeight)) {
            blocked = true;
            return false;
        }

        if (!isWalkable((leftSide) / tileWidth, (topSide + actor.footHeight)
                / tileHeight)) {
            blocked = true;
            return false;
        }

        if (!isWalkable((leftSide + actor.footWidth / 2) / tileWidth,
                (topSide + actor.footHeight / 2) / tileHeight)) {
            blocked = true;
            return false;
        }

        boolean canMove = true;

        // Other on-screen actors less than two tiles away on both axes are then tested. The step
        // is refused if a corner or the centre of the foot box lies inside one. The mover's own id
        // is skipped, so ids have to be distinct.
        for (int j = 0; j < actors.size(); j++) {
            Actor other = (Actor) actors.elementAt(j);
            if (isOnScreen(other)) {
                int dx = Math.abs(other.posX - actor.posX) / tileWidth;
                int dy = Math.abs(other.posY - actor.posY) / tileHeight;
                if (other.id == actor.id || dx >= 2 || dy >= 2) {
                    continue;
                }

                if (other.contains(leftSide, topSide)) {
                    canMove = false;
                } else if (other.contains(leftSide + actor.footWidth, topSide)) {
                    canMove = false;
                } else if (other.contains(leftSide, topSide + actor.footHeight)) {
                    canMove = false;
                } else if (other.contains(leftSide + actor.footWidth, topSide + actor.footHeight)) {
                    canMove = false;
                } else if (other.contains(leftSide + actor.footWidth / 2, topSide + actor.footHeight / 2)) {
                    canMove = false;
                }

                if (!canMove) {
                    // When an actor whose kind is not 1 runs into element 0 while it is alive,
                    // blockingId records the mover's id.
                    if (actor.kind != 1 && j == 0 && actor.hp > 0) {
                        blockingId = actor.id;
                    }

                    // For kind 1, blockingId records what was hit. Hitting a type 10 to 13 actor
                    // takes its kind as the weapon, removes it and allows the step.
                    if (actor.kind == 1) {
                        blockingId = other.id;
                        switch (other.type) {
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                            // Picking up an item switches the player's weapon.
                            player.weapon = other.kind;
                            // The method returns right after removing, so the shifted indices are
                            // not used again.
                            actors.removeElementAt(j);
                            return true;
                        }
                    }
                    return false;
                }
            }
        }
        return canMove;
    }

    /**
     * Counts a step even when movable is false, so the animation advances in place. Movable actors
     * shift by speed pixels along facings 1 to 4, and the diagonal facings do not move.
     */
    private static void stepActor(Actor actor) {
        if (actor == null) {
            return;
        }
        actor.step++;
        if (actor.movable) {
            switch (actor.direction) {
            case 1:
                actor.posY -= actor.speed;
                break;
            case 2:
                actor.posY += actor.speed;
                break;
            case 3:
                actor.posX -= actor.speed;
                break;
            case 4:
                actor.posX += actor.speed;
                break;
            }
        }
    }

    /**
     * Cells outside the map, cells with a type of 0 or below, and cells with a negative flag are
     * not walkable.
     */
    private boolean isWalkable(int col, int row) {
        if (col < 0 || col >= mapCols || row < 0 || row >= mapRows) {
            return false;
        }

        if (tileTypes[col][row] > 0 && tileFlags[col][row] >= 0) {
            return true;
        }

        return false;
    }

    // Bosses always count as on screen.
    private boolean isOnScreen(Actor actor) {
        if (actor == null) {
            return false;
        }

        if (actor.type == 4 || actor.type == 5) {
            return true;
        }

        // The visible rectangle in map coordinates starts at -mapOffsetX, -mapOffsetY, and
        // touching an edge counts as off screen. With an offset of -100, an actor at x 60 that is
        // 40 wide ends at 100 and is off screen.
        if (actor.posX + actor.width <= Math.abs(mapOffsetX)
                || actor.posY + actor.height <= Math.abs(mapOffsetY)
                || actor.posX >= Math.abs(mapOffsetX) + screenWidth
                || actor.posY >= Math.abs(mapOffsetY) + screenHeight) {
            return false;
        }

        return true;
    }

    // Scrolls the map when the player has reached the screen center, otherwise moves the player on screen.
    private void scrollView(int direction) {
        // Uses the player's screen position and the action codes of handleAction: 1 down, 2 up, 3
        // right and 4 left.
        int actorScreenX = player.screenX + player.width / 2;
        int actorScreenY = player.screenY + player.height / 2;
        int screenCenterX = screenWidth / 2;
        int screenCenterY = screenHeight / 2;

        // pastCenter means the player's centre is at or beyond the screen centre in the direction
        // of travel. Moving right (3) with the centre at 90 on a 176-wide screen (centre 88)
        // scrolls the map.
        boolean pastCenter = (direction == 3 ? actorScreenX >= screenCenterX
                : direction == 4 ? actorScreenX <= screenCenterX
                        : direction == 1 ? actorScreenY >= screenCenterY
                                : direction == 2 ? actorScreenY <= screenCenterY : true);

        if (pastCenter) {
            boolean needScroll = true;
            int move = player.speed;

            switch (direction) {
            case 1:
                // Moving down scrolls the map up while mapOffsetY is above screenHeight - mapRows
                // * tileHeight. A 208-pixel screen over 480 pixels of map gives a bound of -272.
                if (mapOffsetY - move > screenHeight - mapRows
                        * tileHeight - move) {
                    mapOffsetY -= move;
                } else {
                    needScroll = false;
                }
                break;
            case 2:
                // Moving up scrolls while the map's top is still above the screen, that is, while
                // the offset is negative.
                if (mapOffsetY < 0) {
                    mapOffsetY += move;
                } else {
                    needScroll = false;
                }
                break;
            case 3:
                if (mapOffsetX - move > screenWidth - mapCols
                        * tileWidth - move) {
                    mapOffsetX -= move;
                } else {
                    needScroll = false;
                }
                break;
            case 4:
                if (mapOffsetX < 0) {
                    mapOffsetX += move;
                } else {
                    needScroll = false;
                }
                break;
            }
            // Where the map cannot scroll, the player moves on screen within the screen bounds
            // passed to moveWithin. Otherwise player.move runs alongside the scroll.
            if (!needScroll) {
                player.moveWithin(direction, 0, 0, screenWidth, screenHeight);
            } else {
                player.move(direction);
            }
        } else {
            player.moveWithin(direction, 0, 0, screenWidth, screenHeight);
        }

    }

    /**
     * Places the start view by replaying scrollView steps from the top left: rightward (3) for col
     * * tileWidth pixels and downward (1) for row * tileHeight pixels, in player.speed steps. Tile
     * 18,22 with 16-pixel tiles and speed 6 takes 48 and 59 steps. player.speed must be above 0
     * for the loops to end.
     */
    private void positionView(int col, int row) {
        mapOffsetY = 0;
        mapOffsetX = 0;

        player.reset();

        for (int i = 0; i < col * tileWidth; i += player.speed) {
            scrollView(3);
        }

        for (int i = 0; i < row * tileHeight; i += player.speed) {
            scrollView(1);
        }
    }

    /**
     * Tears a game down: empties effects, drops the level images, the player, both caches and the
     * tile arrays, then reopens '/m.pak' as mainPack. listBackground and lastImage are kept.
     * Callers follow it with initSprites for the title or loadGame for the next mission.
     */
    private void resetGame() {
        effects.removeAllElements();
        effects = new Vector();

        mainImage = null;
        tileImages = null;
        roleImage = null;
        hpImage = null;
        bombImages = null;
        weaponIcons = null;
        flashImages = null;
        player = null;

        clearCaches();

        cachedKeys = null;
        cachedAnimations = null;

        System.gc();

        cachedKeys = new String[animCacheSize];
        cachedAnimations = new Image[animCacheSize][];
        cacheCount = 0;

        tileFlags = null;
        tileTypes = null;
        flagIds = null;
        tileIds = null;

        levelPack = null;

        System.gc();
        mainPack = new ResourcePack("/m.pak");
    }

    /**
     * Creates an actor with the next id and the given facing at the top-left pixel of tile
     * col,row, and appends it to actors. It must run after loadLevelData, so tile sizes are known
     * and the player is already element 0.
     */
    public final Actor spawnActor(int type, int direction, int col, int row) {
        spawnCounter++;
        Actor actor = new Actor(type, spawnCounter);

        actor.setDirection(direction);
        actor.posX = col * tileWidth;
        actor.posY = row * tileHeight;

        actors.addElement(actor);
        return actor;
    }

    private void beginLoading(String levelName) {
        // loading blocks keyPressed until NEW_GAME ends in paint.
        loading = true;
        frameCount = 0;
        state = STATE_LOADING;
    }

    // Fills the box and draws a border cut from a 3x3 grid image.
    private static void drawTiledFrame(Graphics g, Image borderImage, int x, int y,
            int width, int height) {
        g.setColor(0xBBA488);
        g.fillRect(x, y, width, height);

        // The border image is a 3 x 3 grid of equal cells. Each cell is drawn by clipping to the
        // target area and offsetting the whole image so the wanted cell lands there.
        int tileWidth = borderImage.getWidth() / 3;
        int tileHeight = borderImage.getHeight() / 3;

        // The top and bottom edges repeat the middle cells. The count (width - 2c) / c + 1 covers
        // the span between corners: width 100 with 10-pixel cells gives 9. The corners, drawn
        // last, cover any overhang.
        for (int i = 0; i < (width - 2 * tileWidth) / tileWidth + 1; i++) {
            g.setClip(x + tileWidth + tileWidth * i, y, tileWidth, tileHeight);
            g.drawImage(borderImage, x + tileWidth + tileWidth * i - tileWidth,
                    y, Graphics.LEFT | Graphics.TOP);
            g.setClip(x + tileWidth + tileWidth * i, y + height - tileHeight,
                    tileWidth, tileHeight);
            // Shifting the image up by twice the cell height puts its bottom row into the last row
            // of the box.
            g.drawImage(borderImage, x + tileWidth + tileWidth * i - tileWidth,
                    y + height - tileHeight - tileHeight * 2, Graphics.LEFT | Graphics.TOP);
        }

        for (int i = 0; i < (height - 2 * tileHeight) / tileHeight + 1; i++) {
            g.setClip(x, y + tileHeight + tileHeight * i, tileWidth, tileHeight);
            g.drawImage(borderImage, x, y + tileHeight + tileHeight * i
                    - tileHeight, Graphics.LEFT | Graphics.TOP);
            g.setClip(x + width - tileWidth, y + tileHeight + tileHeight * i,
                    tileWidth, tileHeight);
            g.drawImage(borderImage, x + width - tileWidth - tileWidth * 2, y
                    + tileHeight + tileHeight * i - tileHeight, Graphics.LEFT | Graphics.TOP);
        }

        // Corners are drawn after the edges so that they overwrite any edge cell that ran into
        // them.
        g.setClip(x, y, tileWidth, tileHeight);
        g.drawImage(borderImage, x, y, Graphics.LEFT | Graphics.TOP);

        g.setClip(x + width - tileWidth, y, tileWidth, tileHeight);
        g.drawImage(borderImage, x + width - tileWidth - tileWidth * 2, y,
                Graphics.LEFT | Graphics.TOP);

        g.setClip(x, y + height - tileHeight, tileWidth, tileHeight);
        g.drawImage(borderImage, x, y + height - tileHeight - tileHeight * 2,
                Graphics.LEFT | Graphics.TOP);

        g.setClip(x + width - tileWidth, y + height - tileHeight, tileWidth,
                tileHeight);
        g.drawImage(borderImage, x + width - tileWidth - tileWidth * 2, y
                + height - tileHeight - tileHeight * 2, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the frame, then the lines in blue, inset 4 px left and 5 px from the top, and restores
     * the caller's colour. In HELP the clip widens to the whole screen less 5 px at top and
     * bottom, and the text scrolls by textScroll.
     */
    private void drawMessageBox(Graphics g, String[] lines, int x,
            int y, int width, int height) {
        drawTiledFrame(g, listBackground, x, y, width, height);
        g.setClip(x, y, width, height);

        int previousColor = g.getColor();
        g.setColor(0xFF);

        // The full-screen help text scrolls slowly upward.
        if (state == STATE_HELP) {
            g.setClip(0, 5, screenWidth, screenHeight - 10);
            // textScroll rises by 2 per paint while the text bottom (10 + fontHeight * lines) lies
            // below screenHeight + textScroll, and the step is undone once it would fit. Twenty
            // 16-pixel lines on a 208 screen come to rest at 120.
            if (10 + fontHeight * lines.length > screenHeight + textScroll) {
                textScroll += 2;

                if (10 + fontHeight * lines.length <= screenHeight + textScroll) {
                    textScroll -= 2;
                }
            }
        }
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x + 4, y - textScroll + 5 + i * fontHeight,
                    Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(previousColor);
    }

    /**
     * Adds bullet effects for the actor's type: the player's by player.weapon, one shot for types
     * 1 to 3, and bursts for bosses 4 and 5. Tables are indexed by facing - 1, so the facing must
     * be 1 to 8. Each Effect takes actor.damage.
     */
    private static void fireWeapon(Actor actor) {
        switch (actor.type) {
        case 0: {
            switch (player.weapon) {
            case 0: {
                // Weapon 0 fires one shot at 15 damage from a per-facing muzzle offset, using the
                // facing's image in bulletImages[0].
                player.damage = 15;
                int muzzleOffsets[][] = {{0,-4},{0,12},{-14,12},{45,12},{-4,-4},{6,-6},{-2,0},{4,0}};
                int[] bulletRange = new int[] {10};
                int bulletSpeeds[][] = {  {0,-6},{ 0,6},{-6,0},{ 6, 0},{ -4,-4} ,{  4,-4},{-4, 4 }, {  4, 4 } , } ;

                int[] startX = new int[] {actor.posX + muzzleOffsets[actor.direction - 1][0]};
                int[] startY = new int[] {actor.posY + muzzleOffsets[actor.direction - 1][1]};
                int speedX = bulletSpeeds[actor.direction - 1][0];
                int speedY = bulletSpeeds[actor.direction - 1][1];
                effects.addElement(new Effect(actor.damage, actor.bulletImages[0][actor.direction - 1], bulletRange, startX, startY, 1, new int[]{ speedX } , new int[]{ speedY }, (byte) 1));
                break;
            }
            case 1:
            case 2: {
                // Weapons 1 and 2 fire a three-way spread. Weapon 2 adds two outer shots, five in
                // all, at 18 damage instead of 10, and its up and down muzzles sit 3 px further
                // left.
                int muzzleOffsets[][] = {{10,-4},{10,20},{-2,15},{45,14},{0,6}, {28,4},{-2,22},{26,20}};
                int narrowMuzzleOffsets[][] = {{7,-4},{7,20},{-2,15},{45,14},{0,6}, {28,4},{-2,22},{26,20}};
                int[][] firePort = muzzleOffsets;
                if (player.weapon == 2) {
                    firePort = narrowMuzzleOffsets;
                }

                int[] bulletRange = new int[] {14};
                int bulletSpeeds[][] = {  {0,-6},{ 0,6},{-6,0},{ 6, 0},{-8,-4} ,{  8,-4},{-4, 8 }, {  8, 4 } , } ;
                int sideSpeeds1[][] = {  {1,-8},{ 1,8},{-8,-1},{ 8, 1},{ -6,-6} ,{  6,-6},{-6, 6 }, {  6, 6 } , } ;
                int sideSpeeds2[][] = {  {-1,-8},{ -1,8},{-8,1},{ 8,-1},{ -4,-8} ,{  4,-8},{-8, 4 }, {  4, 8 } , } ;
                int outerSpeeds1[][] = {  {2,-11},{ 2,11},{-11,-2},{ 11, 2},{ -2,-10} ,{  2,-10},{-10, 2 }, {  2, 10 } , } ;
                int outerSpeeds2[][] = {  {-2,-11},{ -2,11},{-11,2},{ 11,-2},{ -10,-2} ,{  10,-2},{-2, 10 }, {  10, 2 } , } ;
                int[] startX = new int[] {actor.posX + firePort[actor.direction - 1][0]};
                int[] startY = new int[] {actor.posY + firePort[actor.direction - 1][1]};
                int speedX = bulletSpeeds[actor.direction - 1][0];
                int speedY = bulletSpeeds[actor.direction - 1][1];
                int sideSpeed1X = sideSpeeds1[actor.direction - 1][0];
                int sideSpeed1Y = sideSpeeds1[actor.direction - 1][1];
                int sideSpeed2X = sideSpeeds2[actor.direction - 1][0];
                int sideSpeed2Y = sideSpeeds2[actor.direction - 1][1];
                // damage is set before the effects are built, so they carry the current weapon's
                // value.
                player.damage = 10;
                if (player.weapon == 2) {
                    player.damage = 18;
                }
                effects.addElement(new Effect(actor.damage, actor.bulletImages[player.weapon][0], bulletRange, startX, startY, 1, new int[]{ speedX } , new int[]{ speedY }, (byte) 1));
                effects.addElement(new Effect(actor.damage, actor.bulletImages[player.weapon][0], bulletRange, startX, startY, 1, new int[]{ sideSpeed1X } , new int[]{ sideSpeed1Y }, (byte) 1));
                effects.addElement(new Effect(actor.damage, actor.bulletImages[player.weapon][0], bulletRange, startX, startY, 1, new int[]{ sideSpeed2X } , new int[]{ sideSpeed2Y }, (byte) 1));

                if (player.weapon == 2) {
                    int outerSpeed1X = outerSpeeds1[actor.direction - 1][0];
                    int outerSpeed1Y = outerSpeeds1[actor.direction - 1][1];
                    int outerSpeed2X = outerSpeeds2[actor.direction - 1][0];
                    int outerSpeed2Y = outerSpeeds2[actor.direction - 1][1];
                    effects.addElement(new Effect(actor.damage, actor.bulletImages[player.weapon][0], bulletRange, startX, startY, 1, new int[]{ outerSpeed1X } , new int[]{ outerSpeed1Y }, (byte) 1));
                    effects.addElement(new Effect(actor.damage, actor.bulletImages[player.weapon][0], bulletRange, startX, startY, 1, new int[]{ outerSpeed2X } , new int[]{ outerSpeed2Y }, (byte) 1));
                }
                break;
            }
            case 3: {
                // Weapon 3 fires three shots at 8 damage, with a faster centre shot of 8 px per
                // axis step.
                player.damage = 8;
                int muzzleOffsets[][] = {{0,-4},{0,20},{-2,15},{45,14},{0,6},{28,4},{-2,22},{26,20}};
                int[] bulletRange = new int[] {14};
                int bulletSpeeds[][] = {  {0,-8},{ 0,8},{-8,0},{ 8, 0},{ -6,-6} ,{  6,-6},{-6, 6 }, {  6, 6 } , } ;
                int sideSpeeds1[][] = {  {6,-8},{ 6,8},{-8,-6},{ 6, 6},{ -10,-2} ,{  2,-10},{-10, 2 }, {  2, 10 } , } ;
                int sideSpeeds2[][] = {  {-6,-8},{ -6,8},{-8,6},{ 6,-6},{ -2,-10} ,{  10,-2},{-2, 10 }, {  10, 2 } , } ;

                int[] startX = new int[] {actor.posX + muzzleOffsets[actor.direction - 1][0]};
                int[] startY = new int[] {actor.posY + muzzleOffsets[actor.direction - 1][1]};
                int speedX = bulletSpeeds[actor.direction - 1][0];
                int speedY = bulletSpeeds[actor.direction - 1][1];
                int sideSpeed1X = sideSpeeds1[actor.direction - 1][0];
                int sideSpeed1Y = sideSpeeds1[actor.direction - 1][1];
                int sideSpeed2X = sideSpeeds2[actor.direction - 1][0];
                int sideSpeed2Y = sideSpeeds2[actor.direction - 1][1];
                effects.addElement(new Effect(actor.damage, actor.bulletImages[player.weapon][0], bulletRange, startX, startY, 1, new int[]{ speedX } , new int[]{ speedY }, (byte) 1));
                effects.addElement(new Effect(actor.damage, actor.bulletImages[player.weapon][0], bulletRange, startX, startY, 1, new int[]{ sideSpeed1X } , new int[]{ sideSpeed1Y }, (byte) 1));
                effects.addElement(new Effect(actor.damage, actor.bulletImages[player.weapon][0], bulletRange, startX, startY, 1, new int[]{ sideSpeed2X } , new int[]{ sideSpeed2Y }, (byte) 1));
                break;
            }
            }
            break;
        }
        case 1: {
            // Enemy types 1 to 3 fire one shot at 4 px per step along straight facings. Only the
            // muzzle offsets and the range argument (20, 25 or 30) differ between them.
            int[][] muzzleOffsets = {{0,-7},{0,0},{0,0},{6, 0},{0, 0},{0, 0},{0, 0},{0, 0}};
            int[] bulletRange = new int[] {20};
            int[][] bulletSpeeds = {  {0,-4},{ 0,4},{-4,0},{ 4, 0},{ -2,-2} ,{  2,-2},{-2, 2 }, {  2, -2 } , } ;

            int startX = actor.posX + muzzleOffsets[actor.direction - 1][0];
            int startY = actor.posY + muzzleOffsets[actor.direction - 1][1];
            int speedX = bulletSpeeds[actor.direction - 1][0];
            int speedY = bulletSpeeds[actor.direction - 1][1];
            effects.addElement(new Effect(actor.damage, actor.bulletImages[0][actor.direction - 1], bulletRange, new int[]{ startX } , new int[]{ startY } , 1, new int[]{ speedX } , new int[]{ speedY }, (byte) 0));
            break;
        }
        case 2: {
            int[][] muzzleOffsets = {{0,0},{0, 0},{-8,4},{8, 4},{0, 0},{0, 0},{0, 0},{0, 0}};
            int[] bulletRange = new int[] {25};
            int[][] bulletSpeeds = {{0,-4},{0,4},{-4,0},{4,0},{-2,-2},{2,-2},{-2, 2 },{ 2, -2 } , } ;

            int startX = actor.posX + muzzleOffsets[actor.direction - 1][0];
            int startY = actor.posY + muzzleOffsets[actor.direction - 1][1];
            int speedX = bulletSpeeds[actor.direction - 1][0];
            int speedY = bulletSpeeds[actor.direction - 1][1];
            effects.addElement(new Effect(actor.damage, actor.bulletImages[0][actor.direction - 1], bulletRange, new int[]{ startX } , new int[]{ startY } , 1, new int[]{ speedX } , new int[]{ speedY }, (byte) 0));
            break;
        }
        case 3: {
            int[][] muzzleOffsets = {{0,-8},{0, 8},{-8,4},{12,2},{0, 0},{0, 0},{0, 0},{0, 0}};
            int[] bulletRange = new int[] {30};
            int[][] bulletSpeeds = {{0,-4},{0,4},{-4,0},{4,0},{-2,-2},{2,-2},{-2, 2 },{ 2, -2 } , } ;

            int startX = actor.posX + muzzleOffsets[actor.direction - 1][0];
            int startY = actor.posY + muzzleOffsets[actor.direction - 1][1];
            int speedX = bulletSpeeds[actor.direction - 1][0];
            int speedY = bulletSpeeds[actor.direction - 1][1];
            effects.addElement(new Effect(actor.damage, actor.bulletImages[0][actor.direction - 1], bulletRange, new int[]{ startX } , new int[]{ startY } , 1, new int[]{ speedX } , new int[]{ speedY }, (byte) 0));
            break;
        }
        case 4:
            switch (actor.weapon) {
            case 0:
            case 1: {
                // Boss type 4 fires from its centre, and every bullet moves down at 4. The burst
                // is 4 bullets in stage 0, 10 in stage 1 and 20 in stage 2.
                int halfWidth = actor.width / 2;
                int halfHeight = actor.height / 2;
                int bulletRange[] = new int[] {35};
                random.nextInt();

                int[] startX = new int[] {actor.posX + halfWidth};
                int[] startY = new int[] {actor.posY + halfHeight};
                int bulletCount = 4;

                if (actor.stage == 1) bulletCount = 10;
                else if (actor.stage == 2) bulletCount = 20;

                // Each bullet either aims roughly at the player or flies off at random.
                for (int i = 0; i < bulletCount; i++) {
                    int speedX;
                    if ((Math.abs(random.nextInt())) % 2 == 0) {
                            // Half the bullets are aimed at the player. speedX = 4 * dx / dy, with
                            // 4 as the vertical speed, so dx 40 and dy 80 give 2. If dy is 0,
                            // speedX is 4 * dx. The other half get a random speedX from -3 to 3.
                            if (player.posX - actor.posX == 0) speedX = 0;
                            else {
                                if (player.posY - actor.posY != 0)
                                    speedX = (4 * (player.posX - actor.posX) / (player.posY - actor.posY));
                                else speedX = 4 * (player.posX - actor.posX);
                            }
                    }
                    else speedX = random.nextInt() % 4;

                    int speedsX[] = new int[]{speedX};
                    int speedsY[] = new int[]{4};

                    effects.addElement(new Effect(actor.damage, actor.bulletImages[0][actor.weapon], bulletRange, startX, startY, 1, speedsX, speedsY, (byte) 0));

                }
                break;
            }
            }
            break;
        case 5:
            switch (actor.weapon) {
            case 0: {
                // Below a third of maxHp, boss type 5 also launches one tracking effect (mode 2,
                // steered in run toward this boss) and six explosions in two columns under it, at
                // 10, 60 and 100 px below its base.
                if (actor.hp < actor.maxHp / 3) {
                    int[] trackingX = new int[] {actor.posX + (actor.width - actor.bulletImages[0][1].getWidth()) / 2};
                    int[] trackingY = new int[] {actor.posY + actor.height / 2};
                    int[] trackingRange = new int[] {35};

                    Effect trackingEffect = new Effect(actor.damage, actor.bulletImages[0][1], trackingRange, trackingX, trackingY, 1, new int[]{ 0 } , new int[]{ 0 }, (byte) 0);
                    trackingEffect.mode = 2;
                    effects.addElement(trackingEffect);

                    effects.addElement(new Effect(actor.posX + actor.width / 2 - 30, actor.posY + actor.height + 10));
                    effects.addElement(new Effect(actor.posX + actor.width / 2 - 30, actor.posY + actor.height + 60));
                    effects.addElement(new Effect(actor.posX + actor.width / 2 - 30, actor.posY + actor.height + 100));
                    effects.addElement(new Effect(actor.posX + actor.width / 2 + 10, actor.posY + actor.height + 10));
                    effects.addElement(new Effect(actor.posX + actor.width / 2 + 10, actor.posY + actor.height + 60));
                    effects.addElement(new Effect(actor.posX + actor.width / 2 + 10, actor.posY + actor.height + 100));
                }
                int halfWidth = actor.width / 2;
                int halfHeight = actor.height / 2;
                int bulletRange[] = new int[] {30};
                random.nextInt();

                int[] startX = new int[] {actor.posX + halfWidth};
                int[] startY = new int[] {actor.posY + halfHeight};
                int bulletCount = 4;

                if (actor.stage == 1) bulletCount = 10;
                else if (actor.stage == 2) bulletCount = 20;
                // Below a third of health the burst is fixed at 7, overriding the stage count.
                if (actor.hp < actor.maxHp / 3) bulletCount = 7;

                for (int i = 0; i < bulletCount; i++)
                {
                    int speedX;
                    if ((Math.abs(random.nextInt())) % 2 == 0)
                    {
                            if (player.posX - actor.posX == 0) speedX = 0;
                            else
                            {
                                if (player.posY - actor.posY != 0)
                                    speedX = (4 * (player.posX - actor.posX) / (player.posY - actor.posY));
                                else speedX = 4 * (player.posX - actor.posX);
                            }
                    }
                    else speedX = random.nextInt() % 4;

                    int speedsX[] = new int[]{speedX};
                    int speedsY[] = new int[]{4};
                    effects.addElement(new Effect(actor.damage, actor.bulletImages[0][actor.weapon], bulletRange, startX, startY, 1, speedsX, speedsY, (byte) 0));
                }
                break;
            }
            }
            break;
        }
    }

    /**
     * Centres an explosion on a point using the first bomb frame's size: point 100,50 with a 20 x
     * 20 frame starts at 90,40. bombImages must be loaded.
     */
    public static void addBombEffect(int bombX, int bombY) {
        effects.addElement(new Effect(bombX - bombImages[0].getWidth() / 2,
                bombY - bombImages[0].getHeight() / 2));
    }

    /**
     * Starts the 40-paint shake handled in paint. Calling it again restarts the count, and the
     * final damage happens once per completed shake.
     */
    public static void startShake() {
        shakeCount = 0;
        shakeLimit = 40;
        shaking = true;
    }
}
