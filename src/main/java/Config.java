/*
 * Runs the in-game side of the program: it builds a scene from a map table, steps and draws the
 * actor pools each frame, and draws a HUD of bars, messages and floating damage numbers. It also
 * serves the pause screens and their key handling. GameCanvas owns the pools, the text box and the
 * state machine; Config reaches them through its game field and changes the Hero held in
 * game.world. While storyPhase is 0, drawCurrent steps the world; any other value pauses it, sends
 * drawing to drawOverlay and sends keys to handleMenuKeyPress. The bag, mission progress and log
 * go to archive record 3 through the shared ArchiveStore buffer, and saveBag and loadBag use the
 * same byte order.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import a.b.c.a.Balance;
import engine.data.table.model.DataTable;
import engine.scene.Actor;
import engine.scene.MapView;
import engine.script.data.Achievements;
import engine.script.data.PlayerData;
import engine.ui.text.Surface;

// The screen manager: title helpers, the game loop (drawCurrent), the HUD and the game data.
public class Config {

    /**
     * Set by the static block below from whether the resource /sh.dat can be opened; the stream is
     * only probed and then closed.
     */
    public static boolean hasSavedData;
    static {
        InputStream in = Config.class.getResourceAsStream("/sh.dat");
        hasSavedData = in != null;
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
    }
    /**
     * Static initializers run in textual order, so this copy reads hasSavedData after the block
     * above has set it; moving this line above the block would leave it false.
     */
    public static boolean featureEnabled = hasSavedData;
    public static boolean hardcore = false;
    public static int[] defaultPalette = {0xFFFFFF, 0, 0xFFFF00, 0xFF0000};
    public static int resumeIndex;
    public static byte storyPhase;

    private GameCanvas game;
    /**
     * Indexed by ui image number; after initScreens only slots 4, 6, 21, 26 and 29 hold images and
     * the rest are null; releaseScreens drops the whole array.
     */
    public Image[] images;
    /**
     * 0 shows the help index, 1 the open page in game.textBox; in mode 0, counter holds the chosen
     * index row.
     */
    public int helpMode;
    public int counter;
    public boolean loadFromSave;

    // scene, story and menu state
    public byte sceneMode;
    public int sceneParam;
    public byte lastState;
    public byte heroLevel;
    public boolean dialogOpen;
    public boolean paused;
    /**
     * menuState takes the billing result (1 paid, 0 not); optionValue is set by setValue; timer
     * counts frames of play and is reset by resumeScreen and resetTimers.
     */
    public int menuState, optionValue, progress, timer;
    /**
     * Saved as UTF-8 in record 3 and loaded into the text box by main-menu entry 3, with a fixed
     * placeholder when empty.
     */
    public String logText = "";
    public boolean hasNewLog;
    public boolean markerActive;
    /**
     * Monster slot drawn as a red dot on the map screen while markerActive is set.
     */
    public int markerIndex;
    /**
     * cursorMode is the row in the main list (storyPhase 2) and cursorPos the row in the system
     * list (storyPhase 1); subIndex picks the open sub-screen (0 means the list) and menuIndex the
     * row inside it.
     */
    public int cursorMode, cursorPos, menuIndex, subIndex;

    // the bag (Hero reaches it as potions too), cards and skills
    public PlayerData playerData, potions;
    /**
     * eventFlags has one entry per card id 4..39; each nonzero entry counts toward upgradeChance
     * and is listed on screen 5. skillSlots has one entry per 1/3/7/9 key, each value 0..4
     * indexing SKILLS.
     */
    public byte[] eventFlags, unlockFlags, skillSlots;

    // record 1 (main save) numbers
    public byte weapon, armor, shield, difficulty;
    public int crystals, seed, unitCount, deaths, lastSave, capBonus, wealth, itemCount, killCount, rank;
    // record 2 (extra save): the bests, kept over a new game
    public int attack, ticks, distance, steps, bonusPoints, stageCount, coins, bestItems, bestKills, fame;
    public byte unlocked;
    // counters of this session
    public int modeTwoKills, bestModeTwoKills, modeThreeKills, bestModeThreeKills;
    public int criticals, bestCriticals, bestCriticalDamage, bestDamage, maxCoins, score, bestScore;

    /**
     * Shown by drawHud while messageTime is above 0.
     */
    private String message;
    private int messageTime;
    /**
     * Eight floating-number slots, each {world x, world y, amount, colour, frames left}; a slot is
     * live while index 4 is above 0.
     */
    private final int[][] damages = new int[8][5];

    public Config(GameCanvas game) {
        this.game = game;
    }

    // ---- title helpers ----

    public void initScreens() {
        images = new Image[30];
        int[] used = {4, 6, 21, 26, 29};
        for (int i = 0; i < used.length; i++) {
            // Loads the images named "ui4", "ui6" and so on into the matching slots.
            images[used[i]] = GameUtil.loadDataImage("ui" + used[i]);
        }
        eventFlags = new byte[36];
        unlockFlags = new byte[4];
        skillSlots = new byte[4];
        // Both fields refer to one PlayerData, so a change made through either is seen through the
        // other.
        playerData = potions = new PlayerData();
    }

    public void releaseScreens() {
        images = null;
    }

    // the settings (supply thresholds) are kept in the save record by Hero.saveMain; the sound prompt asks each start
    public void saveSettings() {
    }

    public void drawBackground(Graphics g) {
        g.setColor(0x281410);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    public void drawBorder(Graphics g) {
        g.setColor(0xC8A050);
        // Two nested frames 3 pixels apart; the -5 and -11 keep the right and bottom edges on
        // screen, because drawRect covers width + 1 pixels.
        g.drawRect(2, 2, GameCanvas.screenWidth - 5, GameCanvas.screenHeight - 5);
        g.drawRect(5, 5, GameCanvas.screenWidth - 11, GameCanvas.screenHeight - 11);
    }

    // kind 1: the 170x200 content panel; kind 0: the small panel
    public void drawPanel(Graphics g, int kind) {
        int w = 170, h = kind == 1 ? 200 : 100;
        // Centres the panel; on a 240x320 screen kind 1 gives x 35, y 60.
        drawPanel(g, (GameCanvas.screenWidth - w) / 2, (GameCanvas.screenHeight - h) / 2, w, h);
    }

    public void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x3C2814);
        g.fillRect(x, y, w, h);
        g.setColor(0xC8A050);
        // Uses w - 1 and h - 1 because drawRect spans one pixel more than its size.
        g.drawRect(x, y, w - 1, h - 1);
    }

    // copies cell (col, row) of a grid of w x h cells
    public void drawTile(Graphics g, Image img, int x, int y, int col, int row, int w, int h) {
        // The source region starts at (col * w, row * h); col 3, row 0 with 5x7 cells starts at x
        // 15.
        g.drawRegion(img, col * w, row * h, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawCursor(Graphics g, int x, int y, int size) {
        Surface.drawCursor(g, x, y, 0xFFFF00, 0xFFFF00, size);
    }

    public static void drawTransformed(Image img, Graphics g, int transform, int x, int y) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // help index (helpMode 0) or the open page (helpMode 1)
    public void drawHelpList(Graphics g) {
        int top = (GameCanvas.screenHeight - 200) / 2 + 16;
        int left = (GameCanvas.screenWidth - 170) / 2 + 16;
        g.setColor(0xFFFFFF);
        if (helpMode == 0) {
            // The index is centred on the small 100-high panel, with rows 19 pixels apart.
            top = (GameCanvas.screenHeight - 100) / 2 + 12;
            for (int i = 0; i < 4; i++) {
                String page = GameMenuScreen.helpPages[i];
                g.drawString(page.substring(0, page.indexOf('\uff1a')), left + 20, top + i * 19, Graphics.TOP | Graphics.LEFT);
            }
            // The cursor row follows counter, which handleMenuKeyPress wraps in 0..3.
            drawCursor(g, left + 4, top + counter * 19 + 2, 10);
        } else {
            game.textBox.draw(g, left, top);
            g.drawString(game.textBox.currentPage() + " / " + game.textBox.pageCount(),
                    GameCanvas.screenWidth / 2, top + 150, Graphics.TOP | Graphics.HCENTER);
        }
        GameCanvas.drawSoftKeys(g, helpMode == 0 ? GameCanvas.LABEL_CONFIRM : GameCanvas.LABEL_NONE, GameCanvas.LABEL_BACK);
    }

    public void drawTransition(Graphics g, byte progress, byte max) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0xFFFFFF);
        g.drawRect(40, GameCanvas.screenHeight / 2, GameCanvas.screenWidth - 80, 6);
        // The fill is (width - 80) * progress / max pixels; on a 240-wide screen, progress 5 of 10
        // fills 80 of 160 pixels.
        g.fillRect(40, GameCanvas.screenHeight / 2, (GameCanvas.screenWidth - 80) * progress / max, 6);
    }

    // ---- the game ----

    // new game: a fresh hero (level 1, weapon in hand, full hp/mp), cleared game data and missions
    public void reset() {
        // Replaces the whole Hero, so code that kept the previous game.world instance no longer
        // sees the live one.
        game.world = new Hero(game);
        game.world.mainState = 2;
        // drawTaskList draws taskCount rows from TELEPORTS, which has six entries, so this count
        // must stay at most 6.
        game.world.taskCount = 6;
        // Combat stats are computed first so that maxHp and maxMp are set before restoreStats
        // fills hp and mp up to them.
        game.world.updateCombatStats();
        game.world.restoreStats(game.world.maxHp, game.world.maxMp, 0, 0);
        sceneMode = 0;
        sceneParam = 0;
        storyPhase = 0;
        logText = "";
        hasNewLog = markerActive = false;
        eventFlags = new byte[36];
        unlockFlags = new byte[4];
        skillSlots = new byte[4];
        playerData.clear();
        weapon = armor = shield = difficulty = 0;
        crystals = seed = unitCount = deaths = lastSave = capBonus = wealth = itemCount = killCount = rank = 0;
        modeTwoKills = modeThreeKills = criticals = score = 0;
        // Every id below 256 whose count is not -1 gets state 0; ids reporting -1 are left as they
        // are.
        for (int id = 0; id < 256; id++) {
            if (Achievements.getCount(id) != -1) {
                Achievements.setState(id, (byte) 0);
            }
        }
    }

    // builds the scene of sceneMode/sceneParam, after a save is loaded when asked
    public void resumeScreen() {
        Hero hero = game.world;
        // The && short-circuits, so loadMain runs only when loadFromSave is set, and loaded is
        // true only when it reports success.
        boolean loaded = loadFromSave && hero.loadMain();
        if (loaded) {
            // The extra record and the bag are read only after a successful main load; stats are
            // then recomputed from the loaded values.
            hero.loadExtra();
            loadBag();
            hero.updateCombatStats();
        }
        // One-shot flag: clearing it makes the next resume build a fresh scene instead of loading
        // again.
        loadFromSave = false;
        storyPhase = 0;
        try {
            // The monster table is read once and kept across scenes; an IOException is only
            // printed, and the null check on the map table below lets the scene go on without
            // rows.
            MapView.load("/map/" + sceneMode + ".dat");
            if (game.monsters.table == null) {
                game.monsters.table = new DataTable("/monster.dat");
            }
        } catch (IOException e) {
            System.out.println("scene " + sceneMode + ": " + e);
        }
        DataTable map = MapView.getTable();
        int[] start = null;
        // Column 0 holds the row kind. The first "start" row becomes the default, and a later one
        // whose column 1 equals sceneParam replaces it; with start rows for ids 0 and 2 and
        // sceneParam 2, the second wins. A "unit" row spawns a monster at tile columns 3 and 4.
        for (int r = 0; map != null && r < map.size(); r++) {
            String kind = map.getString(r, 0);
            if (kind.equals("start") && (start == null || map.getInt(r, 1) == sceneParam)) {
                start = new int[]{map.getInt(r, 2), map.getInt(r, 3)};
            } else if (kind.equals("unit")) {
                game.monsters.spawn(map.getInt(r, 3) * GameCanvas.tileSize, map.getInt(r, 4) * GameCanvas.tileSize,
                        (short) map.getInt(r, 1), (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
                        (byte) map.getInt(r, 5), (short) map.getInt(r, 2));
            }
        }
        // A loaded game ignores the map's start rows and uses savedMode and savedBonus as the tile
        // coordinates; without any start, tile (1,1) is used.
        if (loaded) {
            start = new int[]{hero.savedMode, hero.savedBonus};
        } else if (start == null) {
            start = new int[]{1, 1};
        }
        // Places the hero at the horizontal centre and bottom pixel row of the tile; with tileSize
        // 16, tile (3,5) gives x 56, y 95.
        int x = start[0] * GameCanvas.tileSize + GameCanvas.tileSize / 2, y = start[1] * GameCanvas.tileSize + GameCanvas.tileSize - 1;
        hero.activate();
        // Spawns hero slots 0, 1 and 2, all at the same point.
        for (int i = 0; i < 3; i++) {
            hero.spawn(x, y, (short) i, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 0);
        }
        hero.setMode(hero.mainState);
        // A loaded game takes its animation from the saved bestItems value; a fresh one uses 1.
        hero.setAnimation(loaded ? hero.bestItems : 1);
        // The key-prompt actor starts at (-50, -50), off the screen.
        game.keyPrompts.spawn(-50, -50, (short) 121, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) 121);
        game.monsters.init();
        game.effects.allocate();
        game.unit.centerCamera(start[0], start[1], GameCanvas.tileSize);
        timer = 0;
    }

    public void reloadScene() {
        GameCanvas.setState(GameCanvas.STATE_GAME);
    }

    public void showMainMenu() {
        storyPhase = 0;
    }

    public void resetTimers() {
        timer = 0;
        messageTime = 0;
        storyPhase = 0;
        for (int i = 0; i < damages.length; i++) {
            damages[i][4] = 0;
        }
    }

    /**
     * Builds a new array on each call; its index order is also the pool type used by setBounds: 0
     * key prompts, 1 monsters, 2 panelB, 3 hero, 4 effects, 5 panelC.
     */
    private Actor[] pools() {
        return new Actor[]{game.keyPrompts, game.monsters, game.panelB, game.world, game.effects, game.panelC};
    }

    // one frame of play: step the pools, follow the hero, then draw; an open screen pauses the world
    public void drawCurrent(Graphics g) {
        // With a screen open, no pool is stepped and timer stays frozen; drawOverlay still draws
        // the world beneath the panel.
        if (storyPhase != 0) {
            game.pauseGame();
            drawOverlay(g);
            return;
        }
        timer++;
        // The order of pools() fixes the step order, so the monsters move before the hero in each
        // frame.
        Actor[] pools = pools();
        for (int i = 0; i < pools.length; i++) {
            pools[i].stepAll();
        }
        game.monsters.tick();
        // Skipped while CommandRunner.busy is set; the box passed is 48x48, centred on the screen.
        if (!CommandRunner.busy) {
            game.unit.resolveCollision(0, 0, GameCanvas.screenWidth / 2 - 24, GameCanvas.screenHeight / 2 - 24, 48, 48);
        }
        // The clip is reset to the full screen before clearing, because earlier drawing may have
        // narrowed it.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        game.shakeScreen(g);
        game.flashScreen(g);
        drawWorld(g);
        // The teleporter list is drawn over the world while hero.taskActive is set.
        if (game.world.taskActive) {
            drawTaskList(g);
        }
        game.loader.paint(g);
    }

    // the map, the units (sorted, then the others), damage numbers and the HUD
    private void drawWorld(Graphics g) {
        MapView.draw(g);
        game.unitSprite.paint(g);
        Actor[] pools = pools();
        for (int i = 0; i < pools.length; i++) {
            // For a pool whose isSorted is true, the loop condition fails at once and nothing is
            // drawn here; every other pool draws each slot that is not hidden, in slot order.
            for (int k = 0; !pools[i].isSorted() && k < pools[i].getCapacity(); k++) {
                if (!pools[i].isHidden(k)) {
                    pools[i].draw(g, k);
                }
            }
        }
        // Undoes whatever translation the earlier drawing left, so damage numbers and the HUD use
        // screen coordinates; drawDamages subtracts the camera itself.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        drawDamages(g);
        drawHud(g);
    }

    private void drawHud(Graphics g) {
        Hero hero = game.world;
        // Three 80-pixel bars, 8 pixels apart: hp, mp, then spirit.
        drawBar(g, 4, 4, hero.hp, hero.maxHp, 0xE02020);
        drawBar(g, 4, 12, hero.mp, hero.maxMp, 0x2060E0);
        drawBar(g, 4, 20, hero.spirit, hero.spiritCap, 0xE0C020);
        g.setColor(0xFFFFFF);
        g.drawString("Lv" + hero.level + "  " + hero.hp + "/" + hero.maxHp, 88, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("\u91d1" + playerData.getMoney(), 88, 16, Graphics.TOP | Graphics.LEFT);
        // The message stays for one frame per HUD draw, 36 frames after showMessage.
        if (messageTime > 0) {
            messageTime--;
            g.setColor(0xFFFF80);
            g.drawString(message, GameCanvas.screenWidth / 2, 40, Graphics.TOP | Graphics.HCENTER);
        }
    }

    private void drawBar(Graphics g, int x, int y, int value, int max, int color) {
        g.setColor(0x202020);
        g.fillRect(x, y, 80, 6);
        g.setColor(color);
        // The value is clamped into 0..max and a max of 0 or less draws an empty bar; hp 50 of 200
        // fills 20 of the 80 pixels.
        g.fillRect(x, y, max <= 0 ? 0 : 80 * Math.max(0, Math.min(value, max)) / max, 6);
    }

    // the town teleporter list (Hero.taskActive)
    private void drawTaskList(Graphics g) {
        // 20 pixels per row plus 16; taskCount 6 gives a panel 136 high, centred vertically.
        int h = game.world.taskCount * 20 + 16;
        drawPanel(g, 40, (GameCanvas.screenHeight - h) / 2, GameCanvas.screenWidth - 80, h);
        for (int i = 0; i < game.world.taskCount; i++) {
            // The row at taskIndex is drawn yellow.
            g.setColor(i == game.world.taskIndex ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(TELEPORTS[i], 70, (GameCanvas.screenHeight - h) / 2 + 8 + i * 20, Graphics.TOP | Graphics.LEFT);
        }
        GameCanvas.drawSoftKeys(g, GameCanvas.LABEL_CONFIRM, GameCanvas.LABEL_BACK);
    }

    private static final String[] TELEPORTS = {"\u4e1c\u6eaa\u6751", "\u77f3\u78a3\u6751", "\u9ec4\u6ce5\u5188",
            "\u6c5f\u5dde", "\u795d\u5bb6\u5e84", "\u90ca\u5916"};

    // HUD message: 0 got item, 1 got gold, 2 not enough mp, 3 revived, 4 mission updated, 6 bag full
    public void showMessage(int code, int value, String text) {
        String[] texts = {"\u83b7\u5f97" + text, "\u83b7\u5f97\u91d1\u94b1" + value, "\u6218\u529b\u4e0d\u8db3",
                "\u590d\u6d3b", "\u4efb\u52a1\u66f4\u65b0", text, "\u80cc\u5305\u5df2\u6ee1"};
        // code indexes this array, so it must be 0..6; code 5 shows text as given, and value is
        // used only by code 1.
        message = texts[code];
        messageTime = 36;
    }

    // a floating number over the hero (target 100) or monster `target`; style 1 is a critical hit
    public void showDamage(int target, int amount, int style) {
        for (int i = 0; i < damages.length; i++) {
            // Takes the first slot with no frames left; when all eight are live, the last slot is
            // overwritten.
            if (damages[i][4] <= 0 || i == damages.length - 1) {
                boolean hero = target == 100;
                // For the hero (target 100) the position comes from hero slot 0, otherwise from
                // monster slot target, 30 pixels higher.
                damages[i] = new int[]{hero ? game.world.getX(0) : game.monsters.getX(target),
                        hero ? game.world.getY(0) - 30 : game.monsters.getY(target) - 30, amount,
                        hero ? 0xFF4040 : style == 1 ? 0xFFA000 : 0xFFFF00, 16};
                return;
            }
        }
    }

    private void drawDamages(Graphics g) {
        for (int i = 0; i < damages.length; i++) {
            if (damages[i][4] > 0) {
                // Each frame the number rises one pixel and loses one frame; its world position is
                // turned into a screen position by subtracting the MapView camera.
                damages[i][4]--;
                damages[i][1]--;
                g.setColor(damages[i][3]);
                g.drawString("" + damages[i][2], damages[i][0] - MapView.getX(), damages[i][1] - MapView.getY(),
                        Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    public void drawIcon(Graphics g, int x, int y, int n) {
        // Needs initScreens first, so that images[4] holds the 5x7 digit strip.
        drawIcon(g, x, y, n, images[4], 5, 7);
    }

    // draws the number n from a strip of digit cells
    public void drawIcon(Graphics g, int x, int y, int n, Image digits, int cw, int ch) {
        String s = "" + n;
        for (int i = 0; i < s.length(); i++) {
            // Each decimal digit minus '0' picks the cell column; 120 draws columns 1, 2 and 0.
            drawTile(g, digits, x + i * cw, y, s.charAt(i) - '0', 0, cw, ch);
        }
    }

    // camera-follow bounds of entity id of pool `type`
    public void setBounds(byte type, int id) {
        // type indexes the order of pools(), so 1 follows a monster and 3 the hero.
        Actor pool = pools()[type];
        // The bounds become a 1x1 box at the entity's screen position (world position minus
        // camera), and the step resets to defaultStep.
        game.unit.left = pool.getX(id) - MapView.getX();
        game.unit.top = pool.getY(id) - MapView.getY();
        game.unit.width = game.unit.height = 1;
        game.unit.stepX = game.unit.stepY = game.unit.defaultStep;
    }

    // script cmd 53: the chosen option; with the billing SDK its purchase prompt opens and the world waits (cmd 55)
    public void setValue(int index, int value) {
        // When a billing player exists, mode 3 opens its prompt; drawOverlay shows it and
        // handleMenuKeyPress answers it.
        optionValue = value;
        if (game.smcPlayer != null) {
            game.smcPlayer.mode = 3;
            game.pauseGame();
        }
    }

    public void handleKeyPress(int key) {
        game.world.onKeyPressed(key);
    }

    public void handleKeyRelease(int key) {
        game.world.onKeyReleased(key);
    }

    // the pointer is not used (GameMenuScreen.touchMode is false)
    public void handlePointerPress(int x, int y) {
    }

    public void handlePointerRelease(int x, int y) {
    }

    public void handleTouch(int x, int y) {
    }

    public void handleMenuPointerRelease(int x, int y) {
    }

    // ---- the in-game screens: storyPhase 2 (left soft key), 1 (right soft key, 系统), 4 (NPC 102, 武器升级) ----

    private static final String[] MENU = {"\u5c5e\u6027", "\u7269\u54c1", "\u6b66\u5668\u5347\u7ea7", "\u4efb\u52a1",
            "\u5c06\u661f\u8868", "\u6280\u80fd", "\u5730\u56fe", "\u6218\u7ee9\u699c"};
    private static final String[] SYSTEM = {"\u4fdd\u5b58\u6e38\u620f", "\u8bfb\u53d6\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e",
            "\u5173\u4e8e\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f"};
    private static final String[] STATS = {"\u4f53\u529b", "\u6218\u529b", "\u653b\u51fb\u529b", "\u9632\u5fa1\u529b",
            "\u91cd\u51fb\u529b", "\u91cd\u51fb\u503c"};
    private static final String[] SKILLS = {"\u65e0", "\u6218\u543c", "\u94c1\u5fa1", "\u75be\u8fdb", "\u72c2\u6012"};

    // the open screen: storyPhase 2 entry (cursorMode) + 1, 10 + 系统 entry (cursorPos), 3 = 武器升级 for phase 4
    private int screen() {
        // Main-menu entry 6 opens with subIndex 7, which is screen 7 (map); system entry 3 gives
        // 10 + 3 = 13 (help).
        return storyPhase == 4 ? 3 : storyPhase == 1 ? (subIndex == 0 ? 0 : 10 + cursorPos) : subIndex;
    }

    public void drawOverlay(Graphics g) {
        drawWorld(g);
        drawPanel(g, 10, 30, GameCanvas.screenWidth - 20, GameCanvas.screenHeight - 60);
        g.setColor(0xFFFFFF);
        // While the billing mode is nonzero, its prompt replaces the whole menu; mode 5 shows the
        // result with only a confirm key.
        if (game.smcPlayer != null && game.smcPlayer.mode != 0) {
            g.drawString(game.smcPlayer.mode == 5 ? (game.smcPlayer.paid ? "\u5df2\u4ed8\u8d39" : "\u672a\u4ed8\u8d39")
                    : "\u8d2d\u4e70\u6b63\u7248\uff1f", GameCanvas.screenWidth / 2, 100, Graphics.TOP | Graphics.HCENTER);
            GameCanvas.drawSoftKeys(g, GameCanvas.LABEL_CONFIRM, game.smcPlayer.mode == 5 ? GameCanvas.LABEL_NONE : GameCanvas.LABEL_BACK);
            return;
        }
        int x = 24, y = 40, screen = screen();
        Hero hero = game.world;
        if (screen == 0) {
            String[] list = storyPhase == 1 ? SYSTEM : MENU;
            for (int i = 0; i < list.length; i++) {
                // The highlighted row comes from cursorPos in the system list and from cursorMode
                // in the main list.
                line(g, list[i], x, y + i * 22, i == (storyPhase == 1 ? cursorPos : cursorMode));
            }
        } else if (screen == 1) {
            // The values come in statValues order, the same order as the labels and the cases of
            // spendPoint.
            byte[] values = statValues();
            for (int i = 0; i < 6; i++) {
                line(g, STATS[i] + " " + values[i], x, y + i * 20, i == menuIndex);
            }
            g.drawString("\u80fd\u529b\u70b9 " + hero.statPoints, x, y + 130, 0);
            g.drawString("\u653b " + hero.attack + " \u9632 " + hero.defense, x, y + 150, 0);
        } else if (screen == 2) {
            int[] items = bagItems();
            int first = Math.max(0, menuIndex - 12); // 13 lines fit in the panel; they scroll with the cursor
            for (int i = first; i < items.length && i < first + 13; i++) {
                // " #" marks quick slot 0 and " *" quick slot 1, when that slot holds this item
                // and hasItem reports nonzero.
                line(g, itemName(items[i]) + " \u00d7" + playerData.getItemCount(items[i])
                        + (playerData.itemType(0) == items[i] && playerData.hasItem(0) != 0 ? " #" : "")
                        + (playerData.itemType(1) == items[i] && playerData.hasItem(1) != 0 ? " *" : ""), x, y + (i - first) * 18, i == menuIndex);
            }
        } else if (screen == 3) {
            // The weapon level lives in tasks[0]; 10 is the cap that upgradeWeapon also checks.
            g.drawString("\u6b66\u5668\u7b49\u7ea7 " + hero.tasks[0] + " / 10", x, y, 0);
            g.drawString("\u8d39\u7528 " + upgradeCost() + "\u91d1 + \u6218\u9b42\u5404\u4e00", x, y + 20, 0);
            g.drawString("\u6210\u529f\u7387 " + upgradeChance() + "%", x, y + 40, 0);
        } else if (screen == 4) {
            game.textBox.draw(g, x, y);
        } else if (screen == 5) {
            // k counts only set flags and lays them out in two columns 100 pixels apart with
            // 18-pixel rows, so the fifth set flag goes to column 0, row 2; the name uses item id
            // i + 4, as in useItem.
            for (int i = 0, k = 0; i < eventFlags.length; i++) {
                if (eventFlags[i] != 0) {
                    g.drawString(itemName(i + 4), x + k % 2 * 100, y + k / 2 * 18, 0);
                    k++;
                }
            }
        } else if (screen == 6) {
            // Rows are labelled by key, and the skill name is looked up through skillSlots.
            String[] keys = {"1", "3", "7", "9"};
            for (int i = 0; i < 4; i++) {
                line(g, keys[i] + "\u952e  " + SKILLS[skillSlots[i]], x, y + i * 22, i == menuIndex);
            }
        } else if (screen == 7) {
            // Math.max keeps the divisors at least 1; positions are scaled into the 180x200 box as
            // pixel * 180 / w and pixel * 200 / h.
            int w = Math.max(1, MapView.getMapWidth()), h = Math.max(1, MapView.getMapHeight());
            g.drawRect(x, y, 180, 200);
            DataTable map = MapView.getTable();
            for (int r = 0; map != null && r < map.size(); r++) {
                if (map.getString(r, 0).equals("exit")) {
                    g.setColor(0xD2B450);
                    // The exit's tile centre is turned into pixels, then scaled into the box.
                    g.fillRect(x + (map.getInt(r, 1) * GameCanvas.tileSize + GameCanvas.tileSize / 2) * 180 / w - 2,
                            y + (map.getInt(r, 2) * GameCanvas.tileSize + GameCanvas.tileSize / 2) * 200 / h - 2, 4, 4);
                }
            }
            g.setColor(0xFFFFFF);
            g.fillRect(x + hero.getX(0) * 180 / w - 2, y + hero.getY(0) * 200 / h - 2, 4, 4);
            if (markerActive) {
                g.setColor(0xFF0000);
                g.fillRect(x + game.monsters.getX(markerIndex) * 180 / w - 2, y + game.monsters.getY(markerIndex) * 200 / h - 2, 4, 4);
            }
        } else if (screen == 8) {
            // numbers and names pair by index; both hold ten entries.
            int[] numbers = {killCount, modeTwoKills, criticals, bestCriticalDamage, bestDamage, itemCount, score, coins,
                    bestKills, bestScore};
            String[] names = {"\u6740\u654c", "\u5200\u6740\u654c", "\u91cd\u51fb", "\u6700\u9ad8\u91cd\u51fb",
                    "\u6700\u9ad8\u4f24\u5bb3", "\u8865\u7ed9", "\u91d1\u94b1", "\u62fe\u53d6", "\u6700\u591a\u6740\u654c",
                    "\u6700\u591a\u91d1\u94b1"};
            for (int i = 0; i < names.length; i++) {
                g.drawString(names[i] + " " + numbers[i], x, y + i * 18, 0);
            }
        } else if (screen == 12) {
            // Rows 0..2 match the three rows handled for screen 12 in handleMenuKeyPress.
            line(g, "\u81ea\u52a8\u8865\u4f53\u529b " + hero.hpThreshold + "%", x, y, menuIndex == 0);
            line(g, "\u81ea\u52a8\u8865\u6218\u529b " + hero.mpThreshold + "%", x, y + 22, menuIndex == 1);
            line(g, "\u97f3\u4e50 " + (GameCanvas.musicEnabled ? "\u5f00" : "\u5173"), x, y + 44, menuIndex == 2);
        } else if (screen == 13) {
            drawHelpList(g);
        }
        GameCanvas.drawSoftKeys(g, GameCanvas.LABEL_CONFIRM, GameCanvas.LABEL_BACK);
    }

    private void line(Graphics g, String text, int x, int y, boolean selected) {
        g.setColor(selected ? 0xFFFF00 : 0xFFFFFF);
        g.drawString(text, x + 12, y, 0);
        if (selected) {
            drawCursor(g, x, y + 2, 8);
        }
    }

    private String itemName(int id) {
        // The name is column 0 of row id in the Balance item table.
        return Balance.items().getString(id, 0);
    }

    private int[] bagItems() {
        int n = 0;
        // Scans the fixed ids 0..54, the same 55 ids that saveBag and loadBag store.
        int[] all = new int[55];
        for (int i = 0; i < all.length; i++) {
            if (playerData.getItemCount(i) > 0) {
                all[n++] = i;
            }
        }
        int[] items = new int[n];
        // Compacted in id order; on screen 2, menuIndex indexes this array.
        System.arraycopy(all, 0, items, 0, n);
        return items;
    }

    int upgradeCost() {
        // 200 gold per level plus one: level 0 costs 200, level 9 costs 2000.
        return 200 * (game.world.tasks[0] + 1);
    }

    // 20% without a card, 50% with one, 10% more for each further card, at most 80%
    int upgradeChance() {
        int cards = 0;
        for (int i = 0; i < eventFlags.length; i++) {
            cards += eventFlags[i] != 0 ? 1 : 0;
        }
        // 3 cards give min(80, 70) = 70; 4 or more give 80.
        return cards == 0 ? 20 : Math.min(80, 40 + 10 * cards);
    }

    // spends the cost; true when the weapon went up a level
    boolean upgradeWeapon() {
        Hero hero = game.world;
        // Refuses without spending anything at level 10, when gold is short, or when any of items
        // 40, 41 and 42 is missing.
        if (hero.tasks[0] >= 10 || playerData.getMoney() < upgradeCost() || playerData.getItemCount(40) == 0
                || playerData.getItemCount(41) == 0 || playerData.getItemCount(42) == 0) {
            return false;
        }
        // The gold and the three items are spent before the roll, so a failed roll still uses them
        // up.
        playerData.setMoney(playerData.getMoney() - upgradeCost());
        for (int i = 40; i < 43; i++) {
            playerData.consume(i, 1);
        }
        // Succeeds only when the value from GameUtil.approach(0, 100) is below the chance.
        if (GameUtil.approach(0, 100) >= upgradeChance()) {
            return false;
        }
        hero.tasks[0]++;
        hero.updateCombatStats();
        return true;
    }

    // uses bag item id: a supply restores hp or mp, a card (4..39) lights its star
    void useItem(int id) {
        Hero hero = game.world;
        if (id < 2) {
            // Ids 0 and 1 restore hp and ids 2 and 3 restore mp, each capped at its maximum.
            hero.hp = Math.min(hero.maxHp, hero.hp + Balance.amountFor(id, 7));
        } else if (id < 4) {
            hero.mp = Math.min(hero.maxMp, hero.mp + Balance.amountFor(id, 7));
        } else if (id < 40) {
            hero.unlockEvent(id - 4);
        } else {
            // Ids 40 and above are neither used nor consumed.
            return;
        }
        // Reached only for ids 0..39.
        playerData.consume(id, 1);
    }

    // the bag is kept in record 3: money, the count of each item, the two quick slots; then the missions' progress
    // and the 任务 log (its length, then its UTF-8 bytes)
    void saveBag() {
        // If encoding throws, log stays empty and an empty log is saved.
        byte[] missions = Achievements.getProgress(), log = new byte[0];
        try {
            log = logText.getBytes("UTF-8");
        } catch (Exception e) {
        }
        // The buffer is sized exactly: 4 bytes of gold, 110 of counts, 2 of quick slots, the
        // mission bytes, 2 for the log length, then the log.
        ArchiveStore.allocateBuffer(4 + 55 * 2 + 2 + missions.length + 2 + log.length);
        ArchiveStore.writeInt(playerData.getMoney());
        for (int i = 0; i < 55; i++) {
            // Each count is cast to short, so it is kept only within short range.
            ArchiveStore.writeShort((short) playerData.getItemCount(i));
        }
        ArchiveStore.writeByte((byte) playerData.itemType(0));
        ArchiveStore.writeByte((byte) playerData.itemType(1));
        for (int i = 0; i < missions.length; i++) {
            ArchiveStore.writeByte(missions[i]);
        }
        // The length comes first; loadBag reads it at offset size.
        ArchiveStore.writeShort((short) log.length);
        for (int i = 0; i < log.length; i++) {
            ArchiveStore.writeByte(log[i]);
        }
        ArchiveStore.writeArchiveRecord(ArchiveStore.getBuffer(), (byte) 3);
        // The buffer is reset after the record is written, so the next save allocates again.
        ArchiveStore.resetBuffer();
    }

    void loadBag() {
        // size is the offset of the log length: the fixed 116 bytes plus the mission length, which
        // must match the length used when the record was saved.
        int size = 4 + 55 * 2 + 2 + Achievements.getProgress().length;
        // This first read takes size + 2 bytes, only enough to learn the log length.
        byte[] data = ArchiveStore.readArchiveRecord((byte) 3, size + 2);
        playerData.clear();
        // Without a record, the bag stays cleared and the missions and log keep their current
        // values.
        if (data == null) {
            return;
        }
        playerData.setMoney(ArchiveStore.bytesToInt(data[0], data[1], data[2], data[3]));
        for (int i = 0; i < 55; i++) {
            playerData.setItemCount(i, ArchiveStore.bytesToShort(data[4 + i * 2], data[5 + i * 2]));
        }
        // Offsets 114 and 115 follow the 4 + 55 * 2 bytes; the mission progress starts at 116.
        playerData.setQuickSlot(0, data[114]);
        playerData.setQuickSlot(1, data[115]);
        Achievements.setProgress(data, 116);
        int length = ArchiveStore.bytesToShort(data[size], data[size + 1]);
        try {
            // The record is read again, long enough to include the log, and decoded from offset
            // size + 2; on failure logText keeps its previous value.
            logText = new String(ArchiveStore.readArchiveRecord((byte) 3, size + 2 + length), size + 2, length, "UTF-8");
        } catch (Exception e) {
        }
    }

    private void closeScreen() {
        // Every way out of a screen passes here: phase and sub-screen reset, the text box is
        // released, and the saved game state resumes.
        storyPhase = 0;
        subIndex = 0;
        game.textBox.release();
        game.resumeState();
    }

    public void handleMenuKeyPress(int key) {
        if (game.smcPlayer != null && game.smcPlayer.mode != 0) {
            // While the billing prompt is open, keys go to handleMidletKey; when it reports done,
            // menuState records paid (1) or not (0) and the prompt closes.
            if (game.handleMidletKey(key)) {
                menuState = game.smcPlayer.paid ? 1 : 0;
                game.smcPlayer.mode = 0;
                game.resumeState();
            }
            return;
        }
        int screen = screen();
        // Accepts both the MIDP number keys (50, 56, 53, 52, 54 are 2, 8, 5, 4, 6) and the game
        // actions UP 1, DOWN 6, FIRE 8, LEFT 2, RIGHT 5; -22 also confirms and -21 acts as back.
        boolean up = key == 50 || key == 1, down = key == 56 || key == 6, ok = key == 53 || key == 8 || key == -22;
        boolean left = key == 52 || key == 2, right = key == 54 || key == 5;
        if (key == -21) {
            // Back goes from an open help page to the help index; from a list or the phase 4
            // screen it closes everything; from any other sub-screen it returns to the list.
            if (screen == 13 && helpMode == 1) {
                helpMode = 0;
                game.textBox.release();
            } else if (screen == 0 || storyPhase == 4) {
                closeScreen();
            } else {
                subIndex = 0;
                menuIndex = 0;
                game.textBox.release();
            }
        } else if (screen == 0) {
            int count = storyPhase == 1 ? SYSTEM.length : MENU.length;
            // Adding count - 1 and taking the remainder moves up with wraparound: with 8 entries,
            // up from row 0 goes to row 7.
            int pos = (storyPhase == 1 ? cursorPos : cursorMode) + (up ? count - 1 : down ? 1 : 0);
            if (storyPhase == 1) {
                cursorPos = pos % count;
            } else {
                cursorMode = pos % count;
            }
            if (ok) {
                openEntry();
            }
        } else if (screen == 1 || screen == 2 || screen == 6 || screen == 12) {
            // An empty bag gives a count of 0, and then there is no movement and no item action.
            int count = screen == 1 ? 6 : screen == 2 ? bagItems().length : screen == 6 ? 4 : 3;
            if (count > 0 && (up || down)) {
                menuIndex = (menuIndex + (up ? count - 1 : 1)) % count;
            }
            if (screen == 1 && ok) {
                spendPoint(menuIndex);
            } else if (screen == 2 && count > 0) {
                // Math.min keeps the index inside a bag that has shrunk.
                int id = bagItems()[Math.min(menuIndex, count - 1)];
                if (ok) {
                    useItem(id);
                } else if (key == 48) {
                    // Key 0 (48) sets the item's count to 0, discarding the whole stack.
                    playerData.setItemCount(id, 0);
                } else if ((key == 42 || key == 35) && id < 4) {
                    playerData.setQuickSlot(key == 42 ? 1 : 0, id);
                }
                // Clamped again, since the item may be gone; an empty bag gives 0.
                menuIndex = Math.max(0, Math.min(menuIndex, bagItems().length - 1));
            } else if (screen == 6 && (left || right)) {
                // Cycles 0..4, where left adds 4, the same as -1 mod 5: left from 0 gives 4.
                skillSlots[menuIndex] = (byte) ((skillSlots[menuIndex] + (left ? 4 : 1)) % 5);
            } else if (screen == 12 && (left || right)) {
                if (menuIndex == 2) {
                    // Right turns music on, left turns it off.
                    GameCanvas.musicEnabled = right;
                } else {
                    int v = (menuIndex == 0 ? game.world.hpThreshold : game.world.mpThreshold) + (left ? -10 : 10);
                    // Thresholds move in steps of 10 and are clamped to 0..100, so right at 100
                    // stays 100.
                    v = Math.max(0, Math.min(100, v));
                    if (menuIndex == 0) {
                        game.world.hpThreshold = (byte) v;
                    } else {
                        game.world.mpThreshold = (byte) v;
                    }
                }
            }
        } else if (screen == 3 && ok) {
            // The outcome is shown through message code 5, which displays the given text.
            showMessage(5, 0, upgradeWeapon() ? "\u5347\u7ea7\u6210\u529f" : "\u5347\u7ea7\u5931\u8d25");
        } else if (screen == 4) {
            if (up) {
                game.textBox.scrollUp();
            } else if (down) {
                game.textBox.scrollDown();
            }
        } else if (screen == 13) {
            if (helpMode == 0 && (up || down)) {
                // Adding 3 mod 4 moves up: row 0 goes to row 3.
                counter = (counter + (up ? 3 : 1)) % 4;
            } else if (helpMode == 1 && (up || down)) {
                if (up) {
                    game.textBox.scrollUp();
                } else {
                    game.textBox.scrollDown();
                }
            } else if (helpMode == 0 && ok) {
                helpMode = 1;
                // Opens the chosen page in the text box and switches to page mode.
                game.textBox.setText(GameMenuScreen.helpPages[counter], 138, 143, false, 0, 0xFFFFFF);
            }
        }
    }

    // the six stats in the order of the 属性 screen
    private byte[] statValues() {
        Hero hero = game.world;
        return new byte[]{hero.strength, hero.wisdom, hero.vitality, hero.speedStat, hero.dexterity, hero.luckStat};
    }

    // 属性: one point raises one of the six stats, up to Hero.maxStat
    void spendPoint(int stat) {
        Hero hero = game.world;
        // Nothing is spent when no points are left or the chosen stat is already at maxStat.
        if (hero.statPoints <= 0 || statValues()[stat] >= hero.maxStat) {
            return;
        }
        hero.statPoints--;
        switch (stat) {
            case 0: hero.strength++; break;
            case 1: hero.wisdom++; break;
            case 2: hero.vitality++; break;
            case 3: hero.speedStat++; break;
            case 4: hero.dexterity++; break;
            default: hero.luckStat++; break;
        }
        // Derived combat values are recomputed after each point.
        hero.updateCombatStats();
    }

    private void openEntry() {
        menuIndex = 0;
        // In the main menu, subIndex = cursorMode + 1, so entries 0..7 open screens 1..8; entry 3
        // also loads the log into the text box and clears hasNewLog.
        if (storyPhase == 2) {
            subIndex = cursorMode + 1;
            if (cursorMode == 3) {
                hasNewLog = false;
                game.textBox.setText(logText.length() == 0 ? "\u6682\u65e0\u4efb\u52a1" : logText,
                        GameCanvas.screenWidth - 48, GameCanvas.screenHeight - 100, false, 0, 0xFFFFFF);
            }
            return;
        }
        // System entry 0 writes three records in turn: main, extra, then the bag.
        if (cursorPos == 0) {
            game.world.saveMain();
            game.world.saveExtra();
            saveBag();
            showMessage(5, 0, "\u5df2\u4fdd\u5b58");
        } else if (cursorPos == 1 || cursorPos == 4) {
            byte[] data = ArchiveStore.readArchiveRecord((byte) 1, 1);
            // A first byte of -1 in record 1 refuses the load with a message; entry 4 skips this
            // check.
            if (cursorPos == 1 && data[0] == -1) {
                showMessage(5, 0, "\u65e0\u5b58\u6863");
                return;
            }
            loadFromSave = cursorPos == 1;
            closeScreen();
            // Entry 1 sets loadFromSave and enters STATE_GAME, so resumeScreen loads the save;
            // entry 4 enters STATE_DIALOG without loading.
            GameCanvas.setState(cursorPos == 1 ? GameCanvas.STATE_GAME : GameCanvas.STATE_DIALOG);
        } else {
            // Entries 2 and 3 set subIndex 1, which screen() maps to 10 + cursorPos: 12 for
            // settings, 13 for help.
            subIndex = 1;
            helpMode = 0;
        }
    }

    public void handleMenuKeyRelease(int key) {
    }
}
