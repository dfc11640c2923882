/*
 * Runs the whole game on one canvas. A background thread calls run, which each frame services the
 * current state (music on or off, or one step of a screen change), repaints, then waits out the
 * rest of a 55 ms frame. The static state byte selects what paint draws and where key and pointer
 * events go: the menu dialog, the game screens held by screenManager, a pause overlay, or a black
 * idle screen after the canvas is hidden. setState never switches directly; it enters
 * STATE_TRANSITION, and stepTransition closes the old screen, builds the new one and fills a
 * progress bar over several frames before switching. It also provides screen shake, MIDI playback
 * and the reader for the packed settings file.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import engine.scene.Actor;
import engine.gfx.Display;
import engine.scene.MapView;
import engine.gfx.Renderer;
import engine.ui.text.Surface;

public class GameCanvas extends Canvas implements Runnable {

    private Thread thread;
    /**
     * Static, so stopThread on any instance ends the loop in run after its current frame.
     */
    private static boolean running;
    /**
     * Minimum frame length in milliseconds; run busy-waits until it has passed, capping the loop
     * at about 18 frames per second (1000 / 55).
     */
    private byte frameDelay = 55;
    private static long lastSecond;
    private static long frameStart;
    private static byte frameCount;
    /**
     * Frames counted during the last full second, refreshed by run.
     */
    private static byte fps;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Current mode, one of the STATE_ constants; read by run, paint and every input handler, and
     * written by setState, stepTransition, hideNotify, the key and pointer handlers and pauseGame.
     */
    public static byte state;
    /**
     * Mode to return to after the canvas was hidden; hideNotify stores it and the first key or tap
     * in STATE_IDLE restores it.
     */
    public static byte lastState;
    private static final byte STATE_IDLE = 0;
    private static final byte STATE_TRANSITION = 1;
    public static final byte STATE_DIALOG = 2;
    public static final byte STATE_GAME = 3;
    public static final byte STATE_PAUSED = 4;
    /**
     * Step of the five-step screen change in stepTransition, 0 to 4; setState resets it to 0.
     */
    private static byte transitionPhase;
    /**
     * Screens to close and open during the current transition, captured by setState.
     */
    private static byte prevState;
    private static byte nextState;
    /**
     * Bar value passed to screenManager.drawTransition together with progressMax; advanceLoading
     * raises it during loading and stepTransition finishes it.
     */
    private static byte progress;
    private static byte progressMax = 50;
    public static byte tileSize = 16;
    public static Font font = Font.getFont(0, 0, 8);
    /**
     * True until startGame runs; decides whether entering STATE_GAME builds a fresh game or only
     * resumes. returnToMenu sets it back.
     */
    private static boolean firstRun = true;
    /**
     * Set while the canvas is hidden so that input arriving then cannot leave STATE_IDLE;
     * showNotify clears it.
     */
    private boolean hidden = false;
    private final byte reservedA = 0;
    private final byte reservedB = 0;
    /**
     * Indices into softKeyLabels for drawSoftKeys; LABEL_NONE means no label on that side.
     */
    public static final byte LABEL_CONFIRM = 0;
    public static final byte LABEL_BACK = 1;
    public static final byte LABEL_YES = 2;
    public static final byte LABEL_NO = 3;
    public static final byte LABEL_SKIP = 4;
    public static final byte LABEL_EXIT = 5;
    public static final byte LABEL_CHANGE = 6;
    public static final byte LABEL_NONE = -1;
    /**
     * Soft key texts in the same order as the LABEL_ constants.
     */
    private static String[] softKeyLabels =
            {"\u786e\u8ba4", "\u8fd4\u56de", "\u662f", "\u5426", "\u8df3\u8fc7", "\u9000\u51fa", "\u53d8\u66f4"};
    private static Image splashImage = null;
    public static Random random;
    public Surface textBox;
    public CommandRunner loader;
    public GameMenuScreen dialog;
    public CMidlet midlet;
    public Config screenManager;
    public Hero world;
    public Actor panelB;
    public MenuPanel keyPrompts;
    public MonsterManager monsters;
    public UnitAnimator effects;
    public ActionPanel panelC;
    public Unit unit;
    public UnitSprite unitSprite;
    /**
     * Shake state: shakeStep walks the offset table in shakeScreen, shakeCount counts finished
     * passes and shakeMax is the pass limit set by startShake.
     */
    public boolean shaking = false;
    private byte shakeStep = 0;
    private byte shakeCount = 0;
    private byte shakeMax = 0;
    /**
     * Same three counters for flashScreen, kept apart so both effects can run together.
     */
    public boolean flashing = false;
    private byte flashStep = 0;
    private byte flashCount = 0;
    private byte flashMax = 0;
    public SmcPlayer smcPlayer;
    public boolean audioOn;
    public Image splashImg;
    public String gameName;
    public String infoText = "";
    public int splashRed = 0;
    public int splashGreen = 0;
    public int splashBlue = 0;
    public static boolean soundFlag = false;
    public static String configStr = "";
    public static int configInt = 0;
    /**
     * Chosen once at class load from GameUtil.enabled and passed to smcPlayer.init.
     */
    public static int playerFlags = GameUtil.enabled ? SmcPlayer.MODE_ON : SmcPlayer.MODE_OFF;
    /**
     * Mode saved by pauseGame and restored by resumeState.
     */
    private byte savedState = 0;
    /**
     * Stays false until the first transition finishes, so paint draws nothing during that first
     * transition; once set it is not cleared here.
     */
    private boolean introDone = false;
    /**
     * Checked by playMusic every frame; while false, playMusic stops any running track.
     */
    public static boolean musicEnabled = false;
    public static Player player = null;
    /**
     * True while player holds an open, started track; keeps playMusic from creating a new player
     * each frame.
     */
    private static boolean musicStarted = false;
    /**
     * Volume step 0 to 4 used by setVolume; the default 4 maps to level 40.
     */
    public static byte volume = 4;
    /**
     * MIDI file name looked up under /mid/ by playMusic.
     */
    public static String musicFile = "fight.mid";
    /**
     * Filled by loadData: nine strings and two flag bytes from the settings file.
     */
    public static String[] configStrings;
    public static byte[] configBytes;

    /**
     * Order matters: the screen size must be known before initGame builds components sized to it,
     * and setState comes last so its progress reset discards what initGame's advanceLoading calls
     * added. On a fresh start prevState is then STATE_IDLE, so the first transition closes nothing
     * and only opens the menu dialog.
     */
    public GameCanvas(CMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        random = new Random();
        textBox = new Surface(font, 0, 0);
        Surface.setTarget(Config.defaultPalette);
        loader = new CommandRunner(this);
        initGame();
        setState(STATE_DIALOG);
    }

    /**
     * Builds every component in a fixed order, calling advanceLoading after each so the bar moves
     * while loading. With saved data, loadData fills configStrings, which the lines below read by
     * index: 0 is the game name, 3 is both configStr and part of infoText, 4 is parsed into
     * configInt, 2 and 8 go into infoText and 5 to 7 are the splash colour components. A
     * non-numeric entry at 4 to 7 throws NumberFormatException out of the constructor.
     */
    private void initGame() {
        Renderer.loadPalette("pt.plte");
        Display.setSize(40, 16);
        advanceLoading();
        unitSprite = new UnitSprite(4, 20, screenWidth, screenHeight, this);
        keyPrompts = new MenuPanel(false, this);
        advanceLoading();
        monsters = new MonsterManager(true, this);
        advanceLoading();
        panelB = new Actor(false);
        advanceLoading();
        effects = new UnitAnimator(true, this);
        advanceLoading();
        panelC = new ActionPanel(true, this);
        advanceLoading();
        keyPrompts.setSlot(60, (byte) 0);
        advanceLoading();
        monsters.setSlot(40, (byte) 1);
        advanceLoading();
        panelB.setSlot(60, (byte) 2);
        advanceLoading();
        effects.setSlot(40, (byte) 4);
        advanceLoading();
        panelC.setSlot(2, (byte) 5);
        advanceLoading();
        world = new Hero(this);
        advanceLoading();
        screenManager = new Config(this);
        MapView.releaseSprites();
        ArchiveStore.setArchiveName("abc");
        ArchiveStore.setArchiveAmount((byte) 3, true);
        if (Config.hasSavedData) {
            splashImg = loadData("/sh.dat");
            // A flag byte of 0 means on; any other value means off.
            audioOn = configBytes[0] == 0;
            soundFlag = configBytes[1] == 0;
            gameName = configStrings[0];
            configStr = configStrings[3];
            configInt = Integer.parseInt(configStrings[4]);
            smcPlayer = new SmcPlayer();
            smcPlayer.init(midlet, "000", "E2", "sh.smc2", "sh.smt2", configStr, soundFlag, configInt,
                    playerFlags, screenWidth, screenHeight);
            smcPlayer.setBackground(0xFFFFFF);
            // If the player reports ready right after init, the game exits at once instead of
            // continuing.
            if (smcPlayer.isReady()) {
                midlet.exitGame();
            }
            infoText =
                    "\u6e38\u620f\u540d\u79f0\uff1a#r\u5e7b\u4e16\u6c34\u6d52#r\u4ee3\u7406\u53d1\u884c\uff1a#r" + configStrings[2] + "#r\u5185\u5bb9\u63d0\u4f9b\uff1a#r\u793a\u4f8b\u5de5\u4f5c\u5ba4#r\u5ba2\u670d\u7535\u8bdd\uff1a" +
                            configStrings[3] + "#r\u5ba2\u670d\u90ae\u7bb1\uff1a" + configStrings[8];
            splashRed = Integer.parseInt(configStrings[5]);
            splashGreen = Integer.parseInt(configStrings[6]);
            splashBlue = Integer.parseInt(configStrings[7]);
        }
        // Runs in both branches, after any saved settings are in place.
        screenManager.initScreens();
    }

    /**
     * Disposes each component and drops the references. screenManager is kept so that saveSettings
     * can still run after the rest are gone, and Display.release comes last. Any later call that
     * reaches world, the panels or unit finds them null.
     */
    public void releaseResources() {
        screenManager.releaseScreens();
        world.dispose();
        panelB.dispose();
        keyPrompts.dispose();
        monsters.dispose();
        effects.dispose();
        panelC.dispose();
        // unit exists only after startGame, so it may still be null here.
        if (unit != null) {
            unit.reset();
        }
        unitSprite.detach();
        MapView.releaseSprites();
        world = null;
        panelB = null;
        keyPrompts = null;
        monsters = null;
        effects = null;
        panelC = null;
        unitSprite = null;
        unit = null;
        splashImage = null;
        screenManager.saveSettings();
        Display.release();
    }

    /**
     * Creates the loop thread only when this canvas has none; a second call is ignored.
     */
    synchronized void startThread() {
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stopThread() {
        running = false;
    }

    /**
     * Called by the platform when the canvas leaves the screen. A paused game keeps STATE_PAUSED.
     * Otherwise the current mode is remembered, unless already idle, so a second hide does not
     * overwrite it with STATE_IDLE. The canvas then drops to STATE_IDLE, whose frame in run stops
     * the music and whose paint shows the pause screen.
     */
    protected void hideNotify() {
        if (state == STATE_PAUSED) {
            return;
        }
        if (state != STATE_IDLE) {
            lastState = state;
        }
        if (state == STATE_GAME) {
            // Only in game mode is world's animation reduced modulo 3 before the switch to idle.
            world.setAnimation(world.getAnimation(0) % 3);
        }
        state = STATE_IDLE;
        hidden = true;
    }

    /**
     * Only clears hidden; the game stays in STATE_IDLE until the next key or tap restores
     * lastState.
     */
    protected void showNotify() {
        hidden = false;
    }

    /**
     * Per-frame loop. Music is kept playing only in the dialog and game modes and stopped in all
     * others. repaint followed by serviceRepaints makes paint finish before the wait starts, so
     * each frame's drawing counts toward frameDelay.
     */
    public void run() {
        lastSecond = System.currentTimeMillis();
        while (running) {
            frameStart = System.currentTimeMillis();
            switch (state) {
                case STATE_IDLE:
                    stopMusic();
                    break;
                case STATE_TRANSITION:
                    stepTransition();
                    stopMusic();
                    break;
                case STATE_DIALOG:
                    playMusic((byte) -1);
                    break;
                case STATE_GAME:
                    playMusic((byte) -1);
                    break;
                case STATE_PAUSED:
                    stopMusic();
                    break;
            }
            repaint();
            serviceRepaints();
            // Yields rather than sleeping; a frame that already took 55 ms or more skips the wait.
            while (System.currentTimeMillis() - frameStart < frameDelay) {
                Thread.yield();
            }
            // Once a second, fps takes the count and the counter restarts.
            if (System.currentTimeMillis() - lastSecond >= 1000L) {
                fps = frameCount;
                frameCount = 0;
                lastSecond = System.currentTimeMillis();
            } else {
                frameCount++;
            }
        }
    }

    /**
     * Does not switch modes itself. It records the current and target mode, restarts the phase and
     * bar, and puts the canvas into STATE_TRANSITION; run then drives stepTransition one phase per
     * frame. Calling it again mid-transition makes STATE_TRANSITION the prevState, which
     * closeDialog ignores.
     */
    public static void setState(byte target) {
        prevState = state;
        nextState = target;
        transitionPhase = 0;
        progress = 0;
        state = STATE_TRANSITION;
    }

    /**
     * Builds the screen for the mode being entered. The menu dialog is created once and
     * reinitialised each time, and game mode goes through enterGame; other values do nothing.
     */
    public void openDialog(byte screenId) {
        switch (screenId) {
            case GameCanvas.STATE_DIALOG:
                if (dialog == null) {
                    dialog = new GameMenuScreen();
                }
                dialog.init(this, midlet);
                break;
            case GameCanvas.STATE_GAME:
                enterGame();
                break;
        }
    }

    /**
     * Tears down the screen being left. Leaving the dialog releases and drops it, so the next
     * openDialog builds a new one. Leaving the game calls handleAction, which looks at nextState
     * to decide how.
     */
    public void closeDialog(byte screenId) {
        switch (screenId) {
            case GameCanvas.STATE_DIALOG:
                dialog.release();
                dialog = null;
                break;
            case GameCanvas.STATE_GAME:
                handleAction();
                break;
        }
    }

    /**
     * Moves the bar one step and paints it at once, from whatever thread is loading. It stops at
     * progressMax - 5 (45 with the default 50), which leaves the last part of the bar for phase 3
     * of stepTransition, so long loads never show a full bar early.
     */
    public void advanceLoading() {
        if (progress < progressMax - 5) {
            progress++;
            repaint();
            serviceRepaints();
        }
    }

    // phases: stop music, close old screen, open new screen, fill the bar, switch state
    private void stepTransition() {
        if (transitionPhase == 0) {
            stopMusic();
            transitionPhase++;
        } else if (transitionPhase == 1) {
            closeDialog(prevState);
            // Garbage collection after closing and after opening frees the old screen's memory
            // before the next step allocates.
            System.gc();
            transitionPhase++;
        } else if (transitionPhase == 2) {
            openDialog(nextState);
            System.gc();
            transitionPhase++;
        } else if (transitionPhase == 3) {
            // Adds progressMax / 10 (5) per frame, plus the progress++ below. For example,
            // entering phase 3 at 3, the checks see 8, 14, 20, 26, 32, 38, 44 and 50, so phase 4
            // begins after the eighth frame.
            progress += progressMax / 10;
            if (progress >= progressMax) {
                transitionPhase++;
            }
        } else if (progress >= progressMax && transitionPhase == 4) {
            state = nextState;
            introDone = true;
        }
        // Every phase also adds one and clamps to progressMax, so the bar never passes its
        // maximum.
        progress++;
        if (progress > progressMax) {
            progress = progressMax;
        }
    }

    /**
     * The first entry after start or after returnToMenu builds the game; later entries only resume
     * it.
     */
    private void enterGame() {
        if (firstRun) {
            startGame();
        } else {
            resumeGame();
        }
    }

    /**
     * A game-to-dialog transition tears the game down for a new start. A game-to-game transition
     * calls openMainMenu, then phase 2 runs enterGame, which resumes because firstRun is false.
     * Other targets do nothing.
     */
    private void handleAction() {
        if (nextState == STATE_DIALOG) {
            returnToMenu();
        } else if (nextState == STATE_GAME) {
            openMainMenu();
        }
    }

    /**
     * firstRun is cleared first so any re-entry resumes rather than rebuilds. The unit is created
     * from the screen size and tile size, then each component gets its start hook and the game is
     * resumed, with a loading step after every call.
     */
    private void startGame() {
        firstRun = false;
        advanceLoading();
        unit = new Unit(screenWidth, screenHeight, tileSize, false, this);
        advanceLoading();
        MapView.setLocked(false);
        advanceLoading();
        world.onFrameEnd();
        advanceLoading();
        monsters.clearFocus();
        advanceLoading();
        keyPrompts.onEnter();
        advanceLoading();
        effects.onStart();
        advanceLoading();
        panelC.onGameStart();
        advanceLoading();
        screenManager.reset();
        advanceLoading();
        resumeGame();
        advanceLoading();
    }

    /**
     * Puts the components back into their pre-game condition for the next startGame: firstRun is
     * set, shared state is cleared by resetPanels and the unit is reset. It is reached only after
     * startGame ran, so unit exists.
     */
    private void returnToMenu() {
        firstRun = true;
        resetPanels();
        advanceLoading();
        keyPrompts.activate();
        advanceLoading();
        monsters.activate();
        advanceLoading();
        panelB.activate();
        advanceLoading();
        world.activate();
        advanceLoading();
        effects.activate();
        advanceLoading();
        panelC.activate();
        advanceLoading();
        monsters.clearTable();
        advanceLoading();
        world.onFrameStart();
        advanceLoading();
        keyPrompts.onUpdate();
        advanceLoading();
        effects.onStop();
        advanceLoading();
        panelC.onGamePause();
        advanceLoading();
        screenManager.resetTimers();
        advanceLoading();
        // reset also clears the unit's link to this canvas, so its collision helpers cannot be
        // used until startGame builds a new unit.
        unit.reset();
        advanceLoading();
        Display.setActive(true);
        advanceLoading();
    }

    /**
     * Used both at the end of startGame and on later entries; Config.resumeIndex goes back to 0
     * after the current screen resumes.
     */
    private void resumeGame() {
        unitSprite.activate();
        advanceLoading();
        resetPanels();
        advanceLoading();
        screenManager.resumeScreen();
        advanceLoading();
        Config.resumeIndex = 0;
        advanceLoading();
    }

    private void openMainMenu() {
        keyPrompts.activate();
        advanceLoading();
        monsters.activate();
        advanceLoading();
        panelB.activate();
        advanceLoading();
        effects.activate();
        advanceLoading();
        panelC.activate();
        advanceLoading();
        screenManager.showMainMenu();
        advanceLoading();
    }

    /**
     * Clears the command runner and its dialog, each component's transient state and any running
     * shake or flash, so none carries into the next session; the splash image is dropped for
     * collection.
     */
    private void resetPanels() {
        loader.dialog.reset();
        loader.reset();
        world.resetState();
        monsters.reset();
        effects.release();
        panelC.onGameReset();
        keyPrompts.onReset();
        shaking = false;
        shakeStep = 0;
        shakeCount = 0;
        shakeMax = 0;
        flashing = false;
        flashStep = 0;
        flashCount = 0;
        flashMax = 0;
        if (splashImg != null) {
            splashImg = null;
        }
    }

    /**
     * Draws only the current mode. STATE_DIALOG relies on dialog having been created in phase 2 of
     * the transition before the mode switched.
     */
    protected void paint(Graphics g) {
        g.setFont(font);
        g.translate(0, 0);
        switch (state) {
            case STATE_IDLE:
                drawPause(g);
                break;
            case STATE_TRANSITION:
                if (!introDone) {
                    return;
                }
                screenManager.drawTransition(g, progress, progressMax);
                break;
            case STATE_DIALOG:
                dialog.draw(g);
                break;
            case STATE_GAME:
                screenManager.drawCurrent(g);
                break;
            case STATE_PAUSED:
                screenManager.drawOverlay(g);
                break;
        }
    }

    /**
     * Black full-screen fill with a centred caption and the LABEL_CONFIRM label on the left. The
     * clip is widened first so a clip left by an earlier draw does not hide part of it.
     */
    private void drawPause(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.drawString("\u6682\u505c", screenWidth / 2, screenHeight / 2 - 10, Graphics.HCENTER | Graphics.TOP);
        drawSoftKeys(g, (byte) 0, (byte) -1);
    }

    /**
     * Keys are normalised by mapKeyCode and routed to the handler for the current mode. In
     * STATE_IDLE any key restores the saved mode, but only after showNotify has cleared hidden.
     * Keys pressed during a transition are dropped.
     */
    protected void keyPressed(int keyCode) {
        int mapped = mapKeyCode(keyCode);
        switch (state) {
            case STATE_IDLE:
                if (!hidden) {
                    state = lastState;
                }
                break;
            case STATE_DIALOG:
                dialog.handleKey(mapped);
                break;
            case STATE_GAME:
                screenManager.handleKeyPress(mapped);
                break;
            case STATE_PAUSED:
                screenManager.handleMenuKeyPress(mapped);
                break;
        }
    }

    /**
     * Releases follow the same routing; idle and transition modes ignore them.
     */
    protected void keyReleased(int keyCode) {
        int mapped = mapKeyCode(keyCode);
        switch (state) {
            case STATE_DIALOG:
                dialog.handleKeyRelease(mapped);
                break;
            case STATE_GAME:
                screenManager.handleKeyRelease(mapped);
                break;
            case STATE_PAUSED:
                screenManager.handleMenuKeyRelease(mapped);
                break;
        }
    }

    // digits, '#', '*', the soft keys and a few raw codes pass through; everything else becomes a game action
    public int mapKeyCode(int raw) {
        // Codes 1, 2, 5, 6 and 8 equal Canvas.UP, LEFT, RIGHT, DOWN and FIRE, so a value that
        // already is a game action passes through unchanged. For example, KEY_NUM5 (53) is
        // returned as 53, while a device's arrow-up code becomes UP (1) through getGameAction.
        if (raw != KEY_NUM0 && raw != KEY_NUM1 && raw != KEY_NUM2 && raw != KEY_NUM3 &&
                raw != KEY_NUM4 && raw != KEY_NUM5 && raw != KEY_NUM6 && raw != KEY_NUM7 &&
                raw != KEY_NUM8 && raw != KEY_NUM9 && raw != KEY_POUND && raw != KEY_STAR &&
                raw != -22 && raw != -21 && raw != 2 && raw != 5 &&
                raw != 1 && raw != 6 && raw != 8) {
            return getGameAction(raw);
        }
        return raw;
    }

    /**
     * Taps mirror keyPressed, except that the dialog gets no pointer input.
     */
    protected void pointerPressed(int x, int y) {
        switch (state) {
            case STATE_IDLE:
                if (!hidden) {
                    state = lastState;
                }
                break;
            case STATE_GAME:
                screenManager.handlePointerPress(x, y);
                break;
            case STATE_PAUSED:
                screenManager.handleTouch(x, y);
                break;
        }
    }

    protected void pointerReleased(int x, int y) {
        switch (state) {
            case STATE_GAME:
                screenManager.handlePointerRelease(x, y);
                break;
            case STATE_PAUSED:
                screenManager.handleMenuPointerRelease(x, y);
                break;
        }
    }

    /**
     * Called while drawing. Each call shifts the origin by the next pair in the table, relative to
     * the current translation, so one pass moves in four directions by 2 to 3 pixels, then by 1
     * pixel. After each pass of eight steps the pass count rises, and the shake ends once it
     * exceeds shakeMax: startShake(1) gives two passes, or 16 calls.
     */
    public void shakeScreen(Graphics g) {
        if (!shaking) {
            return;
        }
        int[][] offsets =
                {{-2, 0}, {0, -3}, {2, 0}, {0, 3}, {-1, 0}, {0, -1}, {1, 0}, {0, 1}};
        g.translate(0 + offsets[shakeStep][0], 0 + offsets[shakeStep][1]);
        shakeStep++;
        if (shakeStep > offsets.length - 1) {
            shakeCount++;
            shakeStep = 0;
            if (shakeCount > shakeMax) {
                shakeCount = 0;
                shaking = false;
            }
        }
    }

    /**
     * Same stepping as shakeScreen but only vertical, swinging by 4, 3, 2 and 1 pixels.
     */
    public void flashScreen(Graphics g) {
        if (!flashing) {
            return;
        }
        int[][] offsets =
                {{0, -4}, {0, 4}, {0, -3}, {0, 3}, {0, -2}, {0, 2}, {0, 1}, {0, -1}};
        g.translate(0 + offsets[flashStep][0], 0 + offsets[flashStep][1]);
        flashStep++;
        if (flashStep > offsets.length - 1) {
            flashCount++;
            flashStep = 0;
            if (flashCount > flashMax) {
                flashCount = 0;
                flashing = false;
            }
        }
    }

    /**
     * Ignored while a shake is running, so a new request neither restarts nor extends it. The
     * intensity is cast to byte.
     */
    public void startShake(int intensity) {
        if (shaking) {
            return;
        }
        shaking = true;
        shakeStep = 0;
        shakeMax = (byte) intensity;
        shakeCount = 0;
    }

    /**
     * Ignored while a flash is running, just as in startShake.
     */
    public void startFlash(int intensity) {
        if (flashing) {
            return;
        }
        flashing = true;
        flashStep = 0;
        flashMax = (byte) intensity;
        flashCount = 0;
    }

    /**
     * Either side can be LABEL_NONE; any other value must be a valid index into softKeyLabels, 0
     * to 6.
     */
    public static void drawSoftKeys(Graphics g, byte leftKey, byte rightKey) {
        if (leftKey != LABEL_NONE) {
            drawSoftKey(g, softKeyLabels[leftKey], true);
        }
        if (rightKey != LABEL_NONE) {
            drawSoftKey(g, softKeyLabels[rightKey], false);
        }
    }

    /**
     * With GameUtil.enabled the left label goes in the bottom-left corner; otherwise the sides are
     * swapped. Labels sit 5 pixels in from the bottom edge and from the side.
     */
    private static void drawSoftKey(Graphics g, String label, boolean isLeft) {
        if (GameUtil.enabled) {
            if (isLeft) {
                g.drawString(label, 5, screenHeight - 5, Graphics.LEFT | Graphics.BOTTOM);
            } else {
                g.drawString(label, screenWidth - 5, screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
            }
        } else if (isLeft) {
            g.drawString(label, screenWidth - 5, screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
        } else {
            g.drawString(label, 5, screenHeight - 5, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /**
     * Limits drawing to a 24 by 12 box in the bottom-left corner, and only when GameUtil.enabled,
     * for the left side and for labels other than LABEL_YES and LABEL_NO.
     */
    private static void clipSoftKey(Graphics g, byte key, boolean isLeft) {
        int x = 0;
        int y = screenHeight - 12;
        int w = 24;
        int h = 12;
        if (GameUtil.enabled && isLeft && key != 2 && key != 3) {
            g.setClip(x, y, w, h);
        }
    }

    /**
     * player must already exist. Steps 0 to 4 become levels 0, 10, 20, 30 and 40; any other value
     * is stored in volume but leaves the player's level as it was.
     */
    public static void setVolume(int level) {
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        volume = (byte) level;
        switch (volume) {
            case 0:
                vc.setLevel(0);
                break;
            case 1:
                vc.setLevel(10);
                break;
            case 2:
                vc.setLevel(20);
                break;
            case 3:
                vc.setLevel(30);
                break;
            case 4:
                vc.setLevel(40);
                break;
        }
    }

    /**
     * Called every frame in the dialog and game modes; musicStarted makes it create a player only
     * once per track. The loop count goes to setLoopCount, where -1 means repeat until stopped.
     * prefetch comes before setVolume because the volume control cannot be fetched from an
     * unrealized player.
     */
    public static void playMusic(byte loops) {
        if (musicEnabled && !musicStarted) {
            Object temp = new Object();
            try {
                String path = "/mid/" + musicFile;
                player = Manager.createPlayer(GameCanvas.class.getResourceAsStream(path), "audio/midi");
                player.setLoopCount(loops);
                player.prefetch();
                setVolume(volume);
                player.start();
                musicStarted = true;
            } catch (Exception e) {
                System.out.println("Open mid Err " + e + " FileName:" + musicFile);
                // release the player that failed; the game loop tries again on its next frame (device busy: -18)
                if (player != null) {
                    player.close();
                }
            }
        } else if (!musicEnabled && musicStarted) {
            stopMusic();
        }
    }

    /**
     * Does nothing unless a track was started. Errors are printed and swallowed, and musicStarted
     * then keeps its value.
     */
    public static void stopMusic() {
        try {
            if (musicStarted) {
                player.realize();
                player.close();
                musicStarted = false;
            }
        } catch (Exception e) {
            System.out.println("Close Mid Err " + e);
        }
    }

    // layout: two flag bytes, nine length-prefixed UTF-8 strings, then an optional length-prefixed image
    public static Image loadData(String path) {
        Image temp = null;
        DataInputStream stream = null;
        // Number of strings in the layout and also the size of configStrings.
        int i = 9;
        configStrings = new String[i];
        configBytes = new byte[2];
        Object obj = new Object();
        try {
            stream = new DataInputStream(GameCanvas.class.getResourceAsStream(path));
            byte[] buf = new byte[1];
            stream.readFully(buf);
            configBytes[0] = buf[0];
            stream.readFully(buf);
            configBytes[1] = buf[0];
            for (int j = 0; j < i; j++) {
                byte[] lenBuf = new byte[2];
                stream.readFully(lenBuf);
                // Each string has a little-endian length followed by that many bytes; length bytes
                // 05 00 give 5. A length above 32767 reads as negative, so the array allocation
                // throws and the catch below handles it.
                int len = readShort(lenBuf);
                byte[] data = new byte[len];
                stream.readFully(data);
                configStrings[j] = readString(data);
                System.out.println("data=" + configStrings[j]);
            }
            byte[] imgLenBuf = new byte[2];
            stream.readFully(imgLenBuf);
            // A length of 0 means the file carries no image, and null is returned.
            short imgLen = readShort(imgLenBuf);
            if (imgLen != 0) {
                byte[] imgBuf = new byte[imgLen];
                stream.readFully(imgBuf);
                temp = Image.createImage(imgBuf, 0, imgBuf.length);
            }
            stream.close();
            stream = null;
            obj = null;
            System.gc();
        } catch (Exception e) {
            System.out.println("LoadData:" + e.toString());
            e.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
            }
        }
        return temp;
    }

    // little-endian 16-bit value
    public static short readShort(byte[] data) {
        // Masking with 255 stops sign extension: bytes 34 12 give 0x1234 (4660), and FF 7F give
        // 32767.
        short result =
                (short) ((short) (data[0] & 255) |
                        (short) ((data[1] & 255) << 8));
        return result;
    }

    /**
     * Decodes UTF-8 and trims surrounding whitespace; a decoding error gives the empty string.
     */
    public static String readString(byte[] data) {
        String result = "";
        try {
            result = new String(data, "UTF-8").trim();
        } catch (Exception e) {
            System.out.println("getString:" + e.toString());
        }
        return result;
    }

    /**
     * Pairs with resumeState. savedState holds only one level, so calling pauseGame again before
     * resumeState replaces it with STATE_PAUSED.
     */
    public void pauseGame() {
        savedState = state;
        state = STATE_PAUSED;
    }

    public void resumeState() {
        state = savedState;
    }

    /**
     * smcPlayer must exist, which only happens when initGame found saved data. In mode 1, -22
     * switches to fallbackMode and -21 returns true. In mode 3, -22, FIRE (8) or KEY_NUM5 (53)
     * confirm, and -21 dismisses and returns true. In mode 5, those confirm keys return true.
     * Every other case returns false.
     */
    public boolean handleMidletKey(int key) {
        switch (smcPlayer.mode) {
            case 1:
                if (key == -22) {
                    smcPlayer.mode = smcPlayer.fallbackMode;
                } else if (key == -21) {
                    return true;
                }
                break;
            case 3:
                if (key == -22 || key == 8 || key == 53) {
                    smcPlayer.confirm();
                } else if (key == -21) {
                    smcPlayer.dismiss();
                    return true;
                }
                break;
            case 5:
                if (key == -22 || key == 8 || key == 53) {
                    return true;
                }
                break;
        }
        return false;
    }
}
