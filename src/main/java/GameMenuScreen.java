/*
 * Runs the game's front-end screens as a state machine keyed on the byte field state. draw() sends
 * each frame to one painter per state value and counts frames. handleKey() sends each key to a
 * handler for the same state value, which switches screens, changes sound or help settings, or
 * hands control to the canvas. The first instance in a process starts on a timed splash, then the
 * sound prompt, the bobbing logo and the main menu; later instances start at the menu. Screens
 * share the canvas's screenManager for drawing and its textBox for paged text, so init must run
 * before draw or handleKey.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenuScreen {

    /**
     * A position in menuOrder, not an item id. With audio on, position 2 holds item 6, not item 2.
     */
    private int selectedIndex;
    /**
     * Current screen, 0 to 14. draw and handleKey match the number, not the constant's name; for
     * example stateHelpSlots (9) is painted by drawNoArchive.
     */
    private byte state = 0;
    /**
     * Incremented after every draw call in every state. Only drawSplash resets it, so it times
     * splash stages alone.
     */
    private int frameCounter = 0;
    /**
     * Index of the splash step being shown. drawSplash advances it and sets it back to 0 when the
     * sequence ends.
     */
    private int stage = 0;
    /**
     * Named state codes. Painters and handlers meet only through these numeric values, so a new
     * screen needs the same number in both switches.
     */
    private final byte stateSplash = 0;
    private final byte stateMusicIntro = 1;
    private final byte stateScrolling = 2;
    private final byte stateMainMenu = 3;
    private final byte stateHelp = 4;
    private final byte stateStorage = 5;
    private final byte stateSaveSlots = 6;
    private final byte stateSettings = 7;
    private final byte stateEmptyA = 8;
    private final byte stateHelpSlots = 9;
    private final byte stateRules = 10;
    private final byte stateEmptyB = 11;
    private final byte stateNoArchive = 12;
    private final byte stateConfirm = 13;
    private final byte stateStoreHint = 14;
    /**
     * Set by init and cleared by release. Nearly every painter and handler dereferences it, so
     * neither may run outside that window.
     */
    private GameCanvas game;
    private CMidlet midlet;
    private final boolean touchMode;
    /**
     * Image for the current splash stage. It is loaded on the stage's first frame and nulled when
     * the stage changes, so each stage loads only its own picture.
     */
    private Image splashImage;
    /**
     * The three logo layers, drawn top, bobbing middle and bottom by drawScrollingLogo.
     */
    private Image[] mainImages;
    /**
     * The two halves of the sound prompt. handleIntro drops them once the player answers.
     */
    private Image[] musicImages;
    /**
     * Loaded in init only while game.audioOn is true; otherwise it stays null.
     */
    private Image moreImage; // Store the loaded image

    /**
     * Static, so it is shared by every instance. Only the first GameMenuScreen built after the
     * class loads starts at the splash.
     */
    private static boolean firstLaunch = true;

    /**
     * About-screen text, picked when that screen opens and handed to textBox.setText.
     */
    private String vendorText;

    /**
     * Maps each row position to an item id 0 to 6. drawMainMenu picks a label from the id and
     * handleMainMenuKey picks an action from it.
     */
    private byte[] menuOrder;
    /**
     * Direction flag for the shared bob animation. While true the offset climbs toward 0; while
     * false it falls toward -3.
     */
    private boolean bobbingUp;
    /**
     * Pixel offset that swings between 0 and -3. The logo and the menu pointers both read it, and
     * only one of them runs per frame.
     */
    private int bobOffset;

    // Keeps the references and loads the menu images
    public void init(GameCanvas game, CMidlet midlet) {
        // These references must be stored first, because buildMenuOrder at the end reads
        // game.audioOn.
        this.game = game;
        this.midlet = midlet;
        // Load music images for the intro screen
        musicImages = new Image[2];
        // Loads the images named music0 and music1, one for each half of the prompt.
        for (int i = 0; i < 2; i++) {
            musicImages[i] = GameUtil.loadDataImage("music" + i);
        }
        mainImages = new Image[3];
        // Loads main0 to main2. drawScrollingLogo uses index 0 at the top, 1 bobbing and 2 at the
        // bottom.
        for (int i = 0; i < 3; i++) {
            mainImages[i] = GameUtil.loadDataImage("main" + i);
        }
        // Only load "more" if audioOn
        if (this.game.audioOn) {
            // Loaded only when audio is on, which is also when buildMenuOrder adds item 6.
            moreImage = GameUtil.loadDataImage("more");
        }
        // Builds the row order now so menuOrder.length is valid before the first menu key arrives.
        buildMenuOrder();
    }

    /**
     * Drops the canvas and midlet links; the image arrays are kept. After this, draw or handleKey
     * would dereference a null game, so call it only once the screen is finished with.
     */
    public void release() {
        // Set references to null for garbage collection
        game = null;
        midlet = null;
    }

    // --- Drawing Screens ---

    private void drawSplash(Graphics graphics) {
        // A black clear first covers the whole screen. This matters on the frame that reaches the
        // default case, which paints nothing else.
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Timing trace: draws with counter 0 to 45 show a stage. The draw that sees 46 resets the
        // counter and moves on, so each stage lasts 46 frames.
        if (frameCounter > 45) {
            frameCounter = 0;
            stage++;
            // Nulling splashImage makes the next stage load its own image. Clearing game.splashImg
            // drops the canvas-supplied picture after its one stage.
            this.splashImage = null;
            this.game.splashImg = null;
        }

        // Config.hasSavedData picks the sequence. It is either two stages (canvas colour and
        // image, then sphinx) or three stages (two PNGs on white, then sphinx).
        if (Config.hasSavedData) {
            switch (stage) {
                case 0:
                    // Fills with the RGB the canvas holds for its splash. Stage 0 therefore needs
                    // game.splashImg to be non-null on entry.
                    graphics.setColor(game.splashRed, game.splashGreen, game.splashBlue);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // Centred with anchor 0 (top-left): x = (screenWidth - imageWidth) / 2. For
                    // example, a 240-wide screen and a 100-wide image give x = 70.
                    graphics.drawImage(game.splashImg, (GameCanvas.screenWidth - game.splashImg.getWidth()) / 2, (GameCanvas.screenHeight - game.splashImg.getHeight()) / 2, 0);
                    break;
                case 1:
                    if (this.splashImage == null) {
                        // Loaded through loadDataImage, the same loader init uses for the menu
                        // images, unlike the PNG stages of the other sequence.
                        this.splashImage = GameUtil.loadDataImage("sphinx");
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.drawImage(this.splashImage, (GameCanvas.screenWidth - this.splashImage.getWidth()) / 2, (GameCanvas.screenHeight - this.splashImage.getHeight()) / 2, 0);
                    break;
                // Reached when stage becomes 2. It clears both images, rewinds stage for any later
                // use and moves to the sound prompt with an empty text box.
                default:
                    this.splashImage = null;
                    game.splashImg = null;
                    stage = 0;
                    state = stateMusicIntro;
                    game.textBox.release(); // Reset the text textBox
                    break;
            }
        } else {
            // Without saved data there are three timed stages. The default case is reached at
            // stage 3.
            switch (stage) {
                case 0:
                    // Splash for stage 0
                    if (this.splashImage == null) {
                        // Loaded once per stage; the null check stops a reload on each of the 46
                        // frames.
                        this.splashImage = GameUtil.loadPngImage("240_320_001");
                    }
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.drawImage(this.splashImage, (GameCanvas.screenWidth - this.splashImage.getWidth()) / 2, (GameCanvas.screenHeight - this.splashImage.getHeight()) / 2, 0);
                    break;
                case 1:
                    // Show 240_320_002 for stage 1
                    if (this.splashImage == null) {
                        this.splashImage = GameUtil.loadPngImage("240_320_002");
                    }
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.drawImage(this.splashImage, (GameCanvas.screenWidth - this.splashImage.getWidth()) / 2, (GameCanvas.screenHeight - this.splashImage.getHeight()) / 2, 0);
                    break;
                case 2:
                    // Show sphinx for stage 2
                    if (this.splashImage == null) {
                        this.splashImage = GameUtil.loadDataImage("sphinx");
                    }
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.drawImage(this.splashImage, (GameCanvas.screenWidth - this.splashImage.getWidth()) / 2, (GameCanvas.screenHeight - this.splashImage.getHeight()) / 2, 0);
                    break;
                // Same exit as the other sequence. game.splashImg is not touched here because this
                // branch never draws it.
                default:
                    this.splashImage = null;
                    stage = 0;
                    state = stateMusicIntro;
                    game.textBox.release(); // Reset the text textBox
                    break;
            }
        }
    }

    /**
     * With audio on, 7 rows with item 6 third; with audio off, 6 rows. drawMainMenu rebuilds this
     * every frame, so a change to game.audioOn shows up at once.
     */
    private void buildMenuOrder() {
        if (game.audioOn) {
            // Fill the primitive byte array
            menuOrder = new byte[]{0, 1, 6, 2, 3, 4, 5};
        } else {
            menuOrder = new byte[]{0, 1, 2, 3, 4, 5};
        }
    }

    /**
     * Both halves are drawn at the screen centre: the first anchored by its bottom edge, the
     * second by its top. They meet along the middle line.
     */
    private void drawMusicIntro(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(musicImages[0], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawImage(musicImages[1], GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xFFFFFF);
        // The two soft-key labels belong to this prompt's choices. handleIntro reads -22 as music
        // on and -21 as music off.
        GameCanvas.drawSoftKeys(graphics, (byte) 2, (byte) 3);
    }

    /**
     * Despite the name, nothing moves here except the middle layer's bob. Any key leaves this
     * state through handleKey.
     */
    private void drawScrollingLogo(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        
        // Draw main0 at the top of the screen
        graphics.drawImage(mainImages[0], GameCanvas.screenWidth / 2, mainImages[0].getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        
        // Bobbing effect for main1
        if (bobbingUp) {
            // Bob trace from 0 with bobbingUp false: -1, -2, -3 (flip), -2, -1, 0 (flip), then
            // repeat. That is a six-frame cycle lifting the middle layer up to 3 pixels.
            if (++bobOffset >= 0) bobbingUp = false;
        } else {
            if (--bobOffset <= -3) bobbingUp = true;
        }
        
        // Draw main1 slightly above main2 with bobbing effect
        graphics.drawImage(mainImages[1], GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 20 + bobOffset, Graphics.BOTTOM | Graphics.HCENTER);
        
        // Draw main2 at the very bottom
        graphics.drawImage(mainImages[2], GameCanvas.screenWidth / 2, GameCanvas.screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // Draw main menu
    private void drawMainMenu(Graphics graphics) {
        // The menu sits on the same background and border that the settings, help, about and exit
        // screens use.
        game.screenManager.drawBackground(graphics);
        game.screenManager.drawBorder(graphics);
        // Draw main menu background
        graphics.setColor(0x9F2E36);
        // Rebuilt before the loop so the row count matches audioOn on this frame.
        buildMenuOrder();
        
        // Layout trace for a 240x320 screen: contentTop = (320 - 200) / 2 = 60, so the first bar
        // is at y = 80. Rows are 25 apart, each bar is 18 tall, and menuLeft = 120 - 57 = 63.
        final int menuUnit = 25;          // Unit height for each menu item
        final int verticalOffset = 20;    // Vertical offset for content area
        final int menuHeight = 200;       // Fixed menu height
        
        // Calculate content area
        final int contentTop = (GameCanvas.screenHeight - menuHeight) / 2;
        
        final int menuWidth = 114;        // Fixed width for menu background
        
        // Calculate menu position to center it horizontally
        final int menuLeft = GameCanvas.screenWidth / 2 - menuWidth / 2;
        
        // y and idx advance together, so row idx always starts at contentTop + 20 + 25 * idx.
        int y, idx;
        byte menuIndex;
        
        // Draw each menu item
        for (idx = 0, y = contentTop + verticalOffset; idx < menuOrder.length; idx++, y += menuUnit) {
            // Draw menu item background (centered horizontally)
            graphics.fillRect(menuLeft, y, menuWidth, menuUnit - 7); // -7 for some spacing

            // Get menu item index
            menuIndex = menuOrder[idx];
            
            // Draw the item label from tiles of images[6]
            switch (menuIndex) {
                // Each label is put together from two or three pieces of screenManager.images[6],
                // drawn 1 pixel below the bar's top. The x offsets from the screen centre, for
                // example -24, -8 and +8, set the pieces side by side in 16-pixel steps.
                case 0: // New game
                    game.screenManager.drawTile(graphics, game.screenManager.images[6], (GameCanvas.screenWidth/2)-24, y + 1, 0, 2, 16, 15);
                    game.screenManager.drawTile(graphics, game.screenManager.images[6], (GameCanvas.screenWidth/2)-8, y + 1, 1, 2, 16, 15);
                    game.screenManager.drawTile(graphics, game.screenManager.images[6], (GameCanvas.screenWidth/2)+8, y + 1, 4, 5, 16, 15);
                    break;
                case 1: // Load game
                    // The first piece is placed 32 pixels left of centre, so the next two start at
                    // centre and centre + 16.
                    game.screenManager.drawTile(graphics, game.screenManager.images[6], (GameCanvas.screenWidth/2)-32, y + 1, 1, 2, 32, 15);
                    game.screenManager.drawTile(graphics, game.screenManager.images[6], (GameCanvas.screenWidth/2), y + 1, 1, 2, 16, 15);
                    game.screenManager.drawTile(graphics, game.screenManager.images[6], (GameCanvas.screenWidth/2)+16, y + 1, 4, 5, 16, 15);
                    break;
                case 2: // Sound settings
                    game.screenManager.drawTile(graphics, game.screenManager.images[6], (GameCanvas.screenWidth/2)-32, y + 1, 4, 2, 16, 15);
                    game.screenManager.drawTile(graphics, game.screenManager.images[6], (GameCanvas.screenWidth/2)+16, y + 1, 5, 2, 16, 15);
                    break;
                case 3: // About
                    game.screenManager.drawTile(graphics, game.screenManager.images[6], (GameCanvas.screenWidth/2)-32, y + 1, 1, 3, 16, 15);
                    game.screenManager.drawTile(graphics, game.screenManager.images[6], (GameCanvas.screenWidth/2)+16, y + 1, 2, 3, 16, 15);
                    break;
                case 4: // Help
                    game.screenManager.drawTile(graphics, game.screenManager.images[6], (GameCanvas.screenWidth/2)-32, y + 1, 3, 3, 16, 15);
                    game.screenManager.drawTile(graphics, game.screenManager.images[6], (GameCanvas.screenWidth/2)+16, y + 1, 4, 3, 16, 15);
                    break;
                // This label's two pieces are the same ones drawConfirm shows on the exit
                // confirmation screen.
                case 5: // Exit
                    game.screenManager.drawTile(graphics, game.screenManager.images[6], (GameCanvas.screenWidth/2)-32, y + 1, 5, 3, 16, 15);
                    game.screenManager.drawTile(graphics, game.screenManager.images[6], (GameCanvas.screenWidth/2)+16, y + 1, 6, 3, 16, 15);
                    break;
                case 6: // More games
                    // Shown only when menuOrder contains 6, which requires game.audioOn.
                    game.screenManager.drawTile(graphics, game.screenManager.images[6], (GameCanvas.screenWidth/2)-32, y + 1, 1, 4, 32, 15);
                    game.screenManager.drawTile(graphics, game.screenManager.images[6], (GameCanvas.screenWidth/2), y + 1, 1, 2, 16, 15);
                    game.screenManager.drawTile(graphics, game.screenManager.images[6], (GameCanvas.screenWidth/2)+16, y + 1, 4, 5, 16, 15);
                    break;
            }
        }

        // Same oscillation as the logo. handleKey resets it to 0 and falling when leaving the
        // logo, so the pointer starts at rest.
        if (bobbingUp) {
            if (++bobOffset >= 0) bobbingUp = false;
        } else {
            if (--bobOffset <= -3) bobbingUp = true;
        }
        // Draw selection pointer at the selected menu item
        graphics.drawImage(game.screenManager.images[21], menuLeft - 10 - bobOffset, selectedIndex * menuUnit + contentTop + verticalOffset, 0);
        // The second pointer goes through Config.drawTransformed with mode 2 on the bar's right
        // side. Its bob sign is flipped, so at offset -3 the left pointer moves right by 3 and
        // this one moves left by 3, both toward the bar. Both pointers sit at y = selectedIndex *
        // 25 + contentTop + 20, the top of the selected row.
        Config.drawTransformed(game.screenManager.images[21], graphics, 2, menuLeft + menuWidth - 18 + bobOffset, selectedIndex * menuUnit + contentTop + verticalOffset);
    }

    /**
     * Painter for state 7. Its accept key, in handleKey, opens the same configStrings[1] address
     * shown here and then exits.
     */
    private void drawMoreGames(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        graphics.setColor(0xFFFFFF);
        graphics.drawString("更多游戏", GameCanvas.screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);
        // An 80-pixel underline centred under the heading: x from half the width minus 40.
        graphics.fillRect((GameCanvas.screenWidth >> 1) - 40, 40, 80, 2);

        String url = "请访问：" + GameCanvas.configStrings[1];
        graphics.drawString(url, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);

        GameCanvas.drawSoftKeys(graphics, (byte) 2, (byte) 3);
    }

    // Draw sound settings menu
    private void drawSettingsMenu(Graphics graphics) {
        // Draw background
        game.screenManager.drawBackground(graphics);
        // State 4. The heading reuses the two Sound-settings pieces from the main menu. The option
        // row sits at half the screen height, and the cursor marks the current choice.
        game.screenManager.drawBorder(graphics);
        game.screenManager.drawPanel(graphics, 1);
        final int menuHeight = 200;       // Fixed menu height
        final int menuWidth = 170;        // Fixed menu width
        // Calculate content area (same as main menu)
        final int contentTop = (GameCanvas.screenHeight - menuHeight) / 2;
        // For example, (240 - 170) / 2 = 35, so the left label starts at x = 51.
        final int contentLeft = (GameCanvas.screenWidth - menuWidth) / 2;

        game.screenManager.drawTile(graphics, game.screenManager.images[6], (GameCanvas.screenWidth/2)-32, contentTop + 20, 4, 2, 16, 15);
        game.screenManager.drawTile(graphics, game.screenManager.images[6], (GameCanvas.screenWidth/2)+16, contentTop + 20, 5, 2, 16, 15);
        game.screenManager.drawTile(graphics, game.screenManager.images[6], contentLeft+16, GameCanvas.screenHeight/2, 3, 2, 32, 15);

        game.screenManager.drawTile(graphics, game.screenManager.images[6], (GameCanvas.screenWidth/2)-16, GameCanvas.screenHeight/2, 0, 3, 16, 15);
        game.screenManager.drawTile(graphics, game.screenManager.images[6], (GameCanvas.screenWidth/2)+32, GameCanvas.screenHeight/2, 1, 3, 16, 15);
        // GameCanvas.musicEnabled chooses the cursor's spot: 27 pixels left of centre when on, 21
        // right of centre when off. handleKey flips it with key 4 or LEFT (on) and key 6 or RIGHT
        // (off).
        if(GameCanvas.musicEnabled){
            game.screenManager.drawCursor(graphics, (GameCanvas.screenWidth/2)-11-16, GameCanvas.screenHeight/2+2, 16);
        }else{
            game.screenManager.drawCursor(graphics, (GameCanvas.screenWidth/2)+32-11, GameCanvas.screenHeight/2+2, 16);
        }


    }

    /**
     * State 5, the help screen. The panel style follows screenManager.helpMode, which handleKey
     * switches between 0 for the topic list and 1 for an open page.
     */
    private void drawStorage(Graphics graphics) {
        // Draw background
        game.screenManager.drawBackground(graphics);
        game.screenManager.drawBorder(graphics);
        game.screenManager.drawPanel(graphics, game.screenManager.helpMode);
        game.screenManager.drawHelpList(graphics);
    }

    /**
     * State 6, the about screen. Its text is set by handleMainMenuKey item 3 before the state
     * changes, so draw only renders it.
     */
    private void drawSaveSlots(Graphics graphics) {
        // Draw background
        game.screenManager.drawBackground(graphics);
        game.screenManager.drawBorder(graphics);
        game.screenManager.drawPanel(graphics, 1);

        final int menuHeight = 200;       // Fixed menu height
        final int menuWidth = 170;        // Fixed menu width
        // Calculate content area (same as main menu)
        final int contentTop = (GameCanvas.screenHeight - menuHeight) / 2;
        final int contentLeft = (GameCanvas.screenWidth - menuWidth) / 2;

        game.screenManager.drawTile(graphics, game.screenManager.images[6], (GameCanvas.screenWidth/2)-32, contentTop + 20, 1, 3, 16, 15);
        game.screenManager.drawTile(graphics, game.screenManager.images[6], (GameCanvas.screenWidth/2)+16, contentTop + 20, 2, 3, 16, 15);

        // Text starts 16 pixels inside the 170-wide area and 36 below contentTop, under the
        // heading.
        game.textBox.draw(graphics, contentLeft+16, contentTop + 16+20);

        // The page counter appears only when text overflows one page, at y = screenHeight -
        // contentTop - 23.
        if(game.textBox.pageCount()>1){
            // Draw page indicator
            graphics.drawString(""+game.textBox.currentPage() +" / "+game.textBox.pageCount(),
                    GameCanvas.screenWidth / 2, GameCanvas.screenHeight-contentTop-25+2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * State 8 paints nothing here. Its key handler returns to the logo on -21.
     */
    private void drawEmptyA(Graphics graphics) {
    }

    /**
     * State 10, the new-game confirmation. Its text is set by main menu item 0 with width
     * screenWidth - 20 and drawn from mid-screen, 10 pixels in.
     */
    private void drawRules(Graphics graphics) {
        // Draw background
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Set text color
        graphics.setColor(0xFFFFFF);
        // Display text from textBox
        game.textBox.draw(graphics, 10, GameCanvas.screenHeight / 2);

        // Display soft keys
        GameCanvas.drawSoftKeys(graphics, (byte) 2, (byte) 3);
    }

    /**
     * Runs for state 13; the key switch has no case for 13, so keys are ignored there.
     */
    private void drawEmptyB(Graphics graphics) {
    }

    /**
     * Runs for state 11, which also has no key case.
     */
    private void drawEmptyC(Graphics graphics) {
    }

    /**
     * State 9, reached when the load item finds slot 1 empty. -21 returns to the menu.
     */
    private void drawNoArchive(Graphics graphics) {
        // Custom drawing for No Archive screen
        graphics.setColor(0); // Black background
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        graphics.setColor(0xFFFFFF); // White text
        graphics.drawString("无存档", GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
        
        GameCanvas.drawSoftKeys(graphics, (byte) -1, (byte) 1);
    }

    /**
     * State 12, the exit confirmation. It reuses the Exit label's two pieces, and
     * handleSettingsKey answers it.
     */
    private void drawConfirm(Graphics graphics) {
        // Draw background
        game.screenManager.drawBackground(graphics);
        game.screenManager.drawBorder(graphics);
        game.screenManager.drawPanel(graphics, 0);

        // Draw confirmation buttons
        game.screenManager.drawTile(graphics, game.screenManager.images[6], (GameCanvas.screenWidth/2)-32, GameCanvas.screenHeight / 2, 5, 3, 16, 15);
        game.screenManager.drawTile(graphics, game.screenManager.images[6], (GameCanvas.screenWidth/2)+16, GameCanvas.screenHeight / 2, 6, 3, 16, 15);
    }

    // --- Event Handling ---

    // Handle key events
    public void handleKey(int keyCode) {
        // Some cases use literal numbers and some use constants; only the values matter. States 0,
        // 11 and 13 fall to default, so keys are ignored during the splash.
        switch (state) {
            case 1: // Music intro
                handleIntro(keyCode);
                break;

            // Any key leaves the logo. The bob is reset so the menu pointer starts still, and the
            // cursor preselects a row from the save record.
            case 2: // Scrolling logo
                // Transition on any key press
                state = stateMainMenu;
                bobOffset = 0;
                bobbingUp = false;
                byte[] data = ArchiveStore.readArchiveRecord((byte) 1, 1); // Local save archive
                // A first byte of -1 marks an empty record here and in handleMainMenuKey. The call
                // must return at least one byte. Row 1 is item 1 (load) in both orders.
                if (data[0] == -1) {
                    selectedIndex = 0; // Empty archive
                } else {
                    selectedIndex = 1; // Not empty archive
                }
                data = null;
                break;

            case stateMainMenu: // Main menu
                handleMainMenuKey(keyCode);
                break;
                
            // -21 returns to the menu. The sound keys only set GameCanvas.musicEnabled, and
            // drawSettingsMenu moves the cursor on the next frame.
            case 4: // Sound settings menu
                if(keyCode == -21 ){
                    state = 3;
                }else if(keyCode == 52 || keyCode == 2){
                    GameCanvas.musicEnabled = true;
                }else if(keyCode == 54 || keyCode == 5){
                    GameCanvas.musicEnabled = false;
                }
                break;
                
            // helpMode 0 lists four topics, with counter choosing 0 to 3 to match the four
            // helpPages entries. helpMode 1 shows the chosen page in textBox.
            case 5: // Help screen
                if (keyCode == -21) {
                    // In list mode -21 leaves help; in page mode it closes the page and releases
                    // the text so the next page starts fresh.
                    if (game.screenManager.helpMode == 0) {
                        // Return to main menu
                        state = stateMainMenu;
                        break;
                    }
                    if (game.screenManager.helpMode == 1) {
                        // Close the open help page
                        game.screenManager.helpMode = 0;
                        game.textBox.release();
                        break;
                    }
                } else if (keyCode == 50 || keyCode == 1) { // Key 2 (up)
                    if (game.screenManager.helpMode == 0) {
                        game.screenManager.counter--;
                        if (game.screenManager.counter < 0) {
                            game.screenManager.counter = 3; // Wrap to bottom
                        }
                        break;
                    }
                    game.textBox.scrollUp();
                } else if (keyCode == 56 || keyCode == 6) {
                    if (game.screenManager.helpMode == 0) {
                        game.screenManager.counter++;
                        if (game.screenManager.counter > 3) {
                            game.screenManager.counter = 0; // Wrap to top
                        }
                        break;
                    }
                    game.textBox.scrollDown();
                }
                // A separate if, checked after the scroll chain. It acts only in list mode, so
                // pressing select on an open page does nothing.
                if ((keyCode == -22 || keyCode == 53 || keyCode == 8)) { // Key 5 or center
                    // Open the selected help page
                    if (game.screenManager.helpMode == 0) {
                        game.screenManager.helpMode = 1;
                        game.loader.reset();
                        // Uses the same 138x143 box and white colour as the about screen.
                        // game.loader.reset runs first on both paths.
                        game.textBox.setText(helpPages[game.screenManager.counter], 138, 143, false, 0, 0xFFFFFF);
                    }
                }
                break;
                
            // About screen. Leaving releases the text so a later setText does not build on old
            // pages.
            case stateSaveSlots: // About screen
                if (keyCode == -21) {
                    // Return to main menu
                    state = stateMainMenu;
                    game.textBox.release(); // Reset scroll
                }
                else if (keyCode == 50 || keyCode == 1) { // Key 2 (up)
                    game.textBox.scrollUp();
                }else if (keyCode == 56 || keyCode == 6 ) {
                    game.textBox.scrollDown();
                }
                break;

            // Link screen. -22 opens the configured address and then asks the midlet to exit, in
            // that order.
            case stateSettings: // More games screen
                if (keyCode == -21) {
                    // Return to main menu
                    state = stateMainMenu;
                    break;
                }
                if (keyCode == -22) {
                    midlet.openUrl(GameCanvas.configStrings[1]);
                    midlet.exitGame();
                }
                break;
                
            // State 8 returns to the logo, not the menu, on -21.
            case stateEmptyA: // Empty state A
                if (keyCode == -21) {
                    // Return to the scrolling logo
                    state = stateScrolling;
                }
                break;
                
            // State 9 only returns to the menu; the load attempt is not retried.
            case stateHelpSlots: // No archive screen
                if (keyCode == -21) {
                    // Return to main menu
                    state = stateMainMenu;
                }
                break;
                
            // Only -22 commits. It empties save slot 1, clears loadFromSave so the game starts
            // fresh, and switches the canvas to STATE_GAME.
            case stateRules: // New game confirmation
                if (keyCode == -22) {
                    ArchiveStore.emptyArchiveRecord((byte) 1); // Clear save slot 1
                    game.screenManager.loadFromSave = false; // Start without a save
                    game.textBox.release(); // Reset scroll
                    GameCanvas.setState(GameCanvas.STATE_GAME);
                } else if (keyCode == -21) { // Right soft key
                    // Return to main menu
                    state = stateMainMenu;
                    game.textBox.release(); // Reset scroll
                }
                break;
                
            // State 12: -22 exits the game and -21 returns to the menu.
            case stateNoArchive: // Exit confirmation
                handleSettingsKey(keyCode);
                break;
                
            case stateStoreHint: // Copyright screen
                handleHelpKey(keyCode);
                break;
            
            default: // Default case for other states
                break;
        }
    }
    
    // Nothing to do on key release
    public void handleKeyRelease(int keyCode) {
    }

    /**
     * Because firstLaunch is static, only the first instance shows the splash. A rebuilt menu, for
     * example after leaving the game, opens straight at the main menu.
     */
    public GameMenuScreen() {
        // Check if this is the first launch
        if (firstLaunch) {
            state = 0; // Show splash screen
            firstLaunch = false; // Mark as no longer first launch
        } else {
            // On subsequent launches, go straight to main menu
            state = stateMainMenu;
        }
        // Assigned here because a final field must be set in the constructor.
        this.touchMode = false;
    }

    // Main drawing method
    public void draw(Graphics graphics) {
        // One painter per state value. Values outside 0 to 14 draw nothing but still advance
        // frameCounter.
        switch (state) {
            case 0: // Splash
                drawSplash(graphics);
                break;

            case 1: // Music intro
                drawMusicIntro(graphics);
                break;

            case 2: // Scrolling logo
                drawScrollingLogo(graphics);
                break;

            case 3: // Main menu
                drawMainMenu(graphics);
                break;

            case 4: // Sound settings menu
                drawSettingsMenu(graphics);
                break;
                
            case 5: // Help screen
                drawStorage(graphics);
                break;
                
            case 6: // About screen
                drawSaveSlots(graphics);
                break;
                
            case 7: // More games screen
                drawMoreGames(graphics);
                break;
                
            case 8: // Empty state A
                drawEmptyA(graphics);
                break;
                
            case 9: // No archive screen
                drawNoArchive(graphics);
                break;

            case 10: // New game confirmation
                drawRules(graphics);
                break;
                
            case 11: // Empty state C
                drawEmptyC(graphics);
                break;

            case 12: // Exit confirmation
                drawConfirm(graphics);
                break;
                
            case 13: // Empty state B
                drawEmptyB(graphics);
                break;

            case 14: // Copyright screen
                drawCopyright(graphics);
                break;

            default: // Other states can be added here if needed
                break;
        }
        // Counted after painting, so drawSplash compares the count of frames already drawn in the
        // current stage.
        frameCounter++;
    }

    /**
     * State 14. The heading and text are white on black, and the text starts at y = 30 below the
     * heading.
     */
    public void drawCopyright(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("版权声明", GameCanvas.screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);
        String txt = "您正在使用的应用程序由蓝海游戏工作室开发，并拥有其全部知识产权和版权。此应用程序为演示版本，只提供于合作伙伴演示使用，任何未经本公司授权的传播和使用行为，本公司都将追究其相关的法律责任。";
        // setText runs only on frames where textBox.isReady() is true. The height (screenHeight -
        // 50) / 25 * 25 rounds down to a multiple of 25: for 320 it gives 270 / 25 = 10, then 250.
        if (game.textBox.isReady()) {
            game.textBox.setText(txt, GameCanvas.screenWidth - 20,
                (GameCanvas.screenHeight - 50) / 25 * 25, false, 0, 0xFFFFFF);
        }
        game.textBox.draw(graphics, 10, 30);

        // The page counter sits 25 pixels above the bottom, shown only for multi-page text.
        if(game.textBox.pageCount()>1){
            // Draw page indicator
            graphics.drawString(""+game.textBox.currentPage() +" / "+game.textBox.pageCount(),
                    GameCanvas.screenWidth / 2, GameCanvas.screenHeight-25, Graphics.TOP | Graphics.HCENTER);
        }
        GameCanvas.drawSoftKeys(graphics, (byte)2, (byte)3);
    }

    /**
     * Only the two soft keys answer the prompt; any other key leaves the state unchanged.
     */
    public void handleIntro(int keyCode) {
        // Left soft key: sound on
        if (keyCode == -22) {
            GameCanvas.musicEnabled = true;
            // The prompt images are not needed after the answer, so the array is dropped before
            // moving to the logo.
            musicImages = null; // Clean up
            state = stateScrolling;
        }
        // Right soft key: sound off
        else if (keyCode == -21) {
            GameCanvas.musicEnabled = false;
            musicImages = null; // Clean up
            state = stateScrolling;
        }
    }

    // Handle main menu key events
    private void handleMainMenuKey(int keyCode) {
        // Handle input directly
        if (keyCode == 50 || keyCode == 1) { // Key 2 (up)
            // Up from row 0 wraps to the last row: 6 with audio on, 5 with it off.
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = menuOrder.length - 1; // Wrap to bottom
            }
        } else if (keyCode == 56 || keyCode == 6) { // Key 8 (down)
            selectedIndex++;
            if (selectedIndex > menuOrder.length - 1) {
                selectedIndex = 0; // Wrap to top
            }
        } else if (keyCode == -22 || keyCode == 8 || keyCode == 53) { // Key 5 or center
            // Converts the cursor position to an item id, so the actions below stay correct
            // whether or not item 6 is present.
            final byte menuItem = menuOrder[selectedIndex];
            switch (menuItem) {
                // Nothing is overwritten yet. This only shows the warning text in a screen-sized
                // box and moves to state 10, where -22 clears the slot.
                case 0:  // 重新开始
                    game.textBox.release();
                    game.textBox.setText("重新开始游戏将覆盖存档是否继续",
                            GameCanvas.screenWidth-20, GameCanvas.screenHeight, false, 0, 0xFFFFFF);
                    state=stateRules;
                    break;
                case 1:  // 读取存档
                    // Same empty-record test as the logo exit. An empty slot shows state 9.
                    // Otherwise the canvas is told to load the save, and the cursor is reset to
                    // row 0 for the next return to the menu.
                    byte[] data = ArchiveStore.readArchiveRecord((byte) 1, 1); // Local save archive
                    if (data[0] == -1) {
                        state = stateHelpSlots; // 空存档
                    } else {
                        game.screenManager.loadFromSave = true;
                        selectedIndex = 0;
                        GameCanvas.setState(GameCanvas.STATE_GAME);
                    }
                    data = null;
                    break;

                // With saved data the about text comes from game.infoText; otherwise a fixed line
                // is used. The # sequences are passed unchanged to textBox.
                case 3:  // About
                    state = stateSaveSlots;
                    if (Config.hasSavedData) {
                        vendorText = game.infoText;
                    } else {
                        vendorText = "厂商：#r#t蓝海游戏工作室";
                    }
                    game.loader.reset();
                    game.textBox.setText(vendorText, 138, 143, false, 0, 0xFFFFFF);
                    break;

                case 6: // More games
                    state = stateSettings;
                    break;

                // Help always opens in list mode. counter is not reset, so the previously
                // highlighted topic stays selected.
                case 4: // Enter help screen
                    state = stateStorage;
                    game.screenManager.helpMode = 0;
                    break;

                case 2: // Enter sound settings
                    // The sound screen needs no setup; drawSettingsMenu reads
                    // GameCanvas.musicEnabled directly.
                    state = stateHelp;
                    break;

                case 5: // Exit confirmation
                    state = stateNoArchive;
                    break;
            }
        }
    }


    // Handle exit confirmation key events
    private void handleSettingsKey(int keyCode) {
        // Answers the exit confirmation (state 12). Any key other than the two soft keys is
        // ignored.
        if (keyCode == -22) { // Left soft key
            midlet.exitGame();
        } else if (keyCode == -21) { // Right soft key
            // Return to main menu
            state = stateMainMenu;
        }
    }

    // Handle copyright screen key events
    public void handleHelpKey(int keyCode) {
        if (keyCode == 50 || keyCode == 1) { // Key 2 (up)
            game.textBox.scrollUp();
        } else if (keyCode == 56 || keyCode == 6) { // Key 8 (down)
            game.textBox.scrollDown();
        } else if (keyCode == -22 || keyCode == 8 || keyCode == 53) {
            state = stateMusicIntro;
            game.textBox.release();
        } else if (keyCode == -21) {
            midlet.exitGame();
        }
    }

    // Help pages
    public static final String[] helpPages = {
        // 1. 按键说明
        "按键说明：#r1、移动：上键（2键）、下键（4键）、左键（6键）、右键（8键）为各方向移动#r2、攻击：确定键（5键）为普通攻击，按一次攻击一次，多按之后有四段连击效果#r3、技能：0键为清屏超强技能，1键、3键、7键、9键为四个辅助技能，可任意设置键位#r4、补给：*键和#键可设置摆放补充体力和战力的食物；在“设置”功能中可以进行“自动补给”的百分比",
        // 2. 系统帮助
        "系统帮助：#r1、属性：可以查看人物的各种属性，按5键可以进入更换武器（总共两把武器，全部得到之后才可更换）和分配能力点数，分配的点数可分为：#r体力（1点分配点＝30点体力）；#r战力（1点分配点＝20点战力）；#r攻击力（1点分配点＝3点攻击力）；#r防御力（1点分配点＝2点防御力）；#r重击力（1点分配点＝4点重击力）；#r重击值（1点分配点＝2点重击值,*10点重击值＝1%暴击）#r#r2、物品：查看、使用、设置、丢弃得到的物品；99个为一组#r补充类：可以使用和设置键位自动使用；#r战魂类：不可以使用和设置，只可丢弃，是升级武器的必备物品；#r图鉴类：可使用和丢弃，使用之后就会得到相应的水浒人物图鉴，并且习得相关的技能与能力#r#r3、武器升级：对武器进行升级，升级之后不仅可以提升攻击力和防御力，还会改变武器的外观效果#r升级武器需要足够的各种战魂和金钱，可以在杀敌后得到#r升级武器有失败机率，初期在得到一张图鉴之后，有50%的成功机率，之后可以习得其它的图鉴继续提升成功机率#r#r4、任务：可以查看到当前任务的内容，方便继续进行剧情#r#r5、将星表：可以查看到习得的水浒图鉴的具体内容，包括：天将名、天将星辰、天将称号、天将列传、天将印（图鉴的能力）、天将出处（图鉴的得到方法）此处的将星表点亮之后，才会获得相应的天将技能#r#r6、技能：可以设置辅助技能的键位#r#r7、地图：可以查看到所在地图的人物位置和出入口位置，方便行动#r#r8、战绩榜：可以查看到自己的各项数据#r#r9、系统：可以进行保存游戏、读取游戏、游戏设置、查看关于帮助、退出游戏等功能",
        // 3. 故事简介
        "故事简介：#r主人公梦醒之后（有可能还是在做梦？），竟然遇到了女娲娘娘，自己也换了身奇怪的行头，这突如其来的改变让主人公不知所措。天魔降世，祸害人间，需要32天罡星，72地煞星来封印天魔，而主人公从女娲娘娘那里得到的任务竟然是召集齐这108星辰，主人公要再会水浒英雄，帮宋江，救晁盖，战高俅，屏幕前的你将鏖战水浒江湖！",
        // 4. 游戏小提示
        "游戏小提示：#r1、“战吼”技能，使用之后一定时间内“攻击力2倍”！#r2、“铁御”技能，使用之后一定时间内“防御力2倍”！#r3、“疾进”技能，使用之后一定时间内“移动速度2倍”！#r4、“狂怒”技能，使用之后一定时间内“重击率2倍”！#r5、每次升级之后，都会得到3个能力点进行自由分配，在得到“天闲星”图鉴之后，会再多出3个能力点进行分配。#r6、每次升级经验都为1000,打比自己低5级的怪就不会得到经验，而打比自己高5级的怪会得到最高的经验！#r7、获得“地奇星”图鉴之后，会使所有武器的二段攻击拥有冰属性，有10%的机率使敌人无法移动。#r8、获得“地猛星”图鉴之后，会使所有武器的三段攻击拥有火属性，有10%的机率造成额外的火焰伤害。#r9、获得“天孤星”图鉴之后，会使所有武器的四段攻击造成的重击力提高50%。#r10、获得“天暗星”图鉴之后，会使所有武器的攻击都具有吸血功能，吸收1%的伤害补充体力值。#r11、武器最高可炼化到10级，会消耗各色战魂和一定量的金钱，初期只有20%的成功机率，可以通过获得相应的“天将星”图鉴来提高成功机率。#r12、自动补充体力和自动补充战力可以在“设置”中进行[补充]百分比的修改。#r13、炼化武器失败之后，会消耗战魂和金钱，所以一定要想办法提高炼化成功率。寻找到“天将星”图鉴是最好的办法。炼化成功率最高能提高到80%的成功率。#r14、有些“天将星”图鉴需要不断的杀敌来提高各项数据之后才能得到，具体可以在“将星表”中查寻。#r15、得到“天魁星”图鉴之后，会使所有敌人的防御力降为0,非常强大。#r16、得到“天机星”图鉴之后，杀敌之后会获得2倍经验！#r17、得到“天贵星”图鉴之后，会得到双倍金钱！#r18、得到“天富星”图鉴之后，商店中所有物品的价格均为3折销售！#r19、请多多存档，以避免不必要的损失，以便使游戏进行的更加顺利。#r20、所有的“天将星”图鉴可以通过杀敌，击败BOSS，达成条件，商店购买来获得。#r21、设置补给的物品时，尽量在“*”号和“#”号键上分别摆放补充体力的食物和补充战力酒，可以让战斗变得得加轻松。#r22、获得相同的“天将卡”后（累计了一定数量），使用学习之后，同一人物的“天将卡”将全部消失。",
    };
}
