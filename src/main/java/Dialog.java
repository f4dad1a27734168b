/*
 * Runs a title menu on a 240 by 320 canvas, with the screens it opens: a choice list, a scroll
 * list, settings, name entry, player select, mode select and a Bluetooth wait. The constructor
 * loads images, fonts and texts into static fields, runMainMenu loops on key input and dispatches
 * to the other screens, and unloadResources drops the references again, so calls must go
 * constructor, then runMainMenu, then unloadResources. All screens share mainCanvas, graphics,
 * frameTimer and PD.cfg. Each loop ticks a timer, reads keys, draws only when hasDelay() is true,
 * then waits for the frame. Name and option changes go into PD.cfg and are written under
 * "PD.CONFIG".
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class Dialog {

    /**
     * Canvas that every screen reads key states from and flushes to. The constructor and
     * selectFromList both set it from PD.main.
     */
    public static Main mainCanvas;

    /**
     * Drawing target taken from mainCanvas. Every screen resets the clip to the full 240 by 320
     * area before it draws.
     */
    public static Graphics graphics;

    /**
     * Font for item texts and screen titles. The constructor builds it from "mfont", and
     * unloadResources clears it before dropping it.
     */
    public static FontTable menuFont;

    /**
     * Same object as Main.font. Most texts are turned into its glyph indices, and unloadResources
     * only drops this reference.
     */
    public static FontTable smallFont;

    /**
     * Main.menuBack, drawn first on most screens so each frame covers the last one.
     */
    public static Image background;

    public static Image cardLogo;

    public static Image textLogo;

    public static Image bulletImage;

    /**
     * Timer built with 20 and shared by the menu and most sub-screens. Each sub-screen resets it
     * before and after its loop, so time spent in one screen does not count against the next.
     */
    public static FrameTimer frameTimer;

    /**
     * Current position of cardLogo. layoutMenu sets it, and animateMenu moves logoY during the
     * slides.
     */
    public static int logoX;

    public static int logoY;

    /**
     * The item area starts 6 pixels below this height, and the slide-out stops once logoY reaches
     * its negative.
     */
    public static int cardLogoHeight;

    /**
     * Per-frame step of the logo slide. It grows by 2 while the logo moves up and off, and shrinks
     * by 2 while the logo comes back down, so the logo slows as it arrives.
     */
    public static int bounceSpeed;

    /**
     * textLogo is centred across the 240-pixel width. Its Y is centred within cardLogo's height
     * and added to logoY, so both logos move together.
     */
    public static int textLogoX;

    public static int textLogoY;

    /**
     * Texts of the eight main-menu items, from entries 100 to 107 of the menuFont table. The index
     * is the item number that runMainMenu dispatches on.
     */
    public static int[][] menuTexts;

    /**
     * Left edge of each item, which centres its text across the screen width.
     */
    public static int[] itemX;

    /**
     * Current top edge of each item. layoutMenu rebuilds it, and animateMenu shifts it during the
     * slides.
     */
    public static int[] itemY;

    /**
     * Per-item slide counter, reset to -(8 - i) * 2: -16 for item 0 up to -2 for item 7. The
     * counter moves an item only while it is positive, so item 7 starts moving first and item 0
     * last.
     */
    public static int[] itemOffset;

    /**
     * Text width of each item in menuFont, used to centre it and to place the two bullets beside
     * it.
     */
    public static int[] itemWidth;

    /**
     * Whether an item is drawn and can be selected. Only items 0, 2 and 7 change, in layoutMenu;
     * items 1 and 3 to 6 stay true, so at least five items are always shown.
     */
    public static boolean[] itemEnabled;

    /**
     * Size of the bullet image, used both for the markers beside the selected item and for the
     * scroll-bar thumb.
     */
    public static int bulletWidth;

    public static int bulletHeight;

    /**
     * Top of the item area, cardLogoHeight + 6.
     */
    public static int menuTop;

    /**
     * Height of the item area, which ends at y = 308.
     */
    public static int menuHeight;

    /**
     * Raw table entry that showList wraps with smallFont when it is shown.
     */
    public static int[] rulesText;

    public static int[] helpText;

    /**
     * Message from entry 110, wrapped to 228 pixels. It appears above siteUrl when platformRequest
     * does not open the URL.
     */
    public static int[][] siteErrorLines;

    public static int[] soundLabel;

    public static int[] orderLabel;

    public static int[] speedLabel;

    public static int[][] soundChoices;

    /**
     * Kept raw, because selectFromList wraps it with Main.font, the same font as smallFont.
     */
    public static int[] soundQuestion;

    public static int[][] orderChoices;

    public static int[][] speedChoices;

    /**
     * Answers to the start-up sound question; the index chosen becomes PD.cfg[0].
     */
    public static int[][] soundAnswers;

    public static int[] okLabel;

    public static int[] deleteLabel;

    public static int[] startLabel;

    public static int[] backLabel;

    public static int[] playerLabel;

    public static int[] modeLabel;

    public static int[] levelLabel;

    public static int[][] modeChoices;

    public static int[][] levelChoices;

    /**
     * Rows of the score list as two blocks, 0 to 9 and 10 to 19. The constructor fills the
     * headings, the separators and the blank rows, and showScores fills the name and win/loss
     * rows. A null row is drawn as an empty line.
     */
    public static int[][] scoreLines;

    /**
     * Texts of rows 2 and 3 in runModeSelect, which return 2 and 1.
     */
    public static int[][] bluetoothChoices;

    /**
     * Glyph indices offered on the name-entry keyboard, laid out six to a row.
     */
    public static int[] keyboardChars;

    public static int[] nameTitle;

    /**
     * The SiteURL application property. When it is null, item 7 is disabled.
     */
    public static String siteUrl;

    public static int[] exitLabel;

    public static int[] exitQuestion;

    /**
     * Answers for the exit and overwrite questions. runMainMenu acts only when the answer is index
     * 1.
     */
    public static int[][] confirmTexts;

    /**
     * Highlighted main-menu item. animateMenu sets it to -1 so that drawMenu shows no highlight or
     * labels, and runMainMenu returns 8 after a confirmed exit.
     */
    public static int selectedItem;

    public static int[] overwriteQuestion;

    /**
     * True when the "PD.SAVEGAME" store has records. It enables item 0 and makes item 1 ask
     * overwriteQuestion first.
     */
    public static boolean hasSaveGame;

    public static int[] waitingText;

    public static int[] winsLabel;

    public static int[] lossesLabel;

    public static int[] bluetoothHelpText;

    /**
     * False until the first runMainMenu call shows the splash sequence. Later calls restart
     * playback instead.
     */
    public static boolean menuMusicStarted = false;

    /**
     * Last result of runModeSelect: 2, 1 or -1. runMainMenu retries waitForPeer with it when
     * Main.started is set and the previous choice was 2.
     */
    public static int lastRole = 0;

    /**
     * Loads every menu resource into the static fields, so PD.main and Main.font must already
     * exist. The first SpriteTable has no font, and its entries are converted with smallFont; the
     * second uses menuFont for the item texts. PD.cfg layout as used here: [0] soundChoices index,
     * [1] orderChoices index, [2] modeChoices index, [3] speedChoices index, [4] level 2 to
     * 4, and [5..14] the player name, where 0 means unused.
     */
    public Dialog() {
        // Canvas and graphics come from PD.main, which must be constructed before this.
        mainCanvas = PD.main;
        graphics = mainCanvas.graphics;
        background = Main.menuBack;
        hasSaveGame = RecordStorage.hasRecords("PD.SAVEGAME");
        siteUrl = PD.midlet
                  .getAppProperty("SiteURL");
        // Item 0 is hidden without a save game, so the highlight starts on item 1 in that case.
        selectedItem = hasSaveGame ? 0 : 1;
        cardLogo = GameScreen.loadImage("/menucardlogo.png");
        cardLogoHeight = cardLogo.getHeight();
        menuTop = cardLogoHeight + 6;
        textLogo = GameScreen.loadImage("/menutextlogo.png");
        // Centred horizontally; for example, a 200-pixel-wide logo gives x = (240 - 200) / 2 = 20.
        textLogoX = (240 - textLogo.getWidth()) / 2;
        // Centred vertically within the card logo, relative to logoY, and drawn over it.
        textLogoY = (cardLogo.getHeight() - textLogo.getHeight()) / 2;
        menuHeight = 308 - menuTop;
        bulletImage = GameScreen.loadImage("/menubullet.png");
        bulletWidth = bulletImage.getWidth();
        bulletHeight = bulletImage.getHeight();
        smallFont = Main.font;
        menuFont = new FontTable("mfont");
        frameTimer = new FrameTimer(20);
        itemX = new int[8];
        itemY = new int[8];
        itemOffset = new int[8];
        itemWidth = new int[8];
        itemEnabled = new boolean[8];
        menuTexts = new int[8][];
        // The table is loaded with no font. Each entry is either converted to smallFont indices
        // here or kept raw for a screen that wraps it later.
        SpriteTable sprites = new SpriteTable("game", null);
        rulesText = sprites.getEntry(201);
        helpText = sprites.getEntry(200);
        bluetoothHelpText = sprites.getEntry(202);
        // 228 pixels leaves a 6-pixel margin on each side of the 240-pixel screen.
        siteErrorLines = smallFont.splitLines(
                         sprites.getEntry(110), 228);
        bluetoothChoices = new int[2][];
        bluetoothChoices[0] = smallFont.toIndices(
                                   sprites.getEntry(190));
        bluetoothChoices[1] =
            smallFont.toIndices(sprites.getEntry(191));
        waitingText = smallFont.toIndices(
                            sprites.getEntry(193));
        soundLabel = smallFont
                       .toIndices(sprites.getEntry(60));
        orderLabel = smallFont
                          .toIndices(sprites.getEntry(63));
        speedLabel = smallFont
                         .toIndices(sprites.getEntry(66));
        soundQuestion = sprites.getEntry(120);
        exitQuestion = sprites.getEntry(150);
        confirmTexts = new int[2][];
        confirmTexts[0] = smallFont.toIndices(
                              sprites.getEntry(131));
        confirmTexts[1] =
            smallFont.toIndices(sprites.getEntry(132));
        soundAnswers = new int[2][];
        soundAnswers[0] = smallFont.toIndices(
                           sprites.getEntry(121));
        soundAnswers[1] = smallFont.toIndices(
                           sprites.getEntry(122));
        okLabel = smallFont.toIndices(
                          sprites.getEntry(11));
        deleteLabel = smallFont.toIndices(
                           sprites.getEntry(56));
        startLabel = smallFont.toIndices(
                      sprites.getEntry(57));
        backLabel = smallFont.toIndices(
                        sprites.getEntry(58));
        exitLabel = smallFont.toIndices(
                       sprites.getEntry(108));
        overwriteQuestion = sprites.getEntry(140);
        modeChoices = new int[3][];
        modeChoices[0] = smallFont.toIndices(
                             sprites.getEntry(161));
        modeChoices[1] = smallFont.toIndices(
                             sprites.getEntry(162));
        modeChoices[2] = smallFont.toIndices(
                             sprites.getEntry(163));
        playerLabel = smallFont.toIndices(
                          sprites.getEntry(169));
        modeLabel = smallFont
                    .toIndices(sprites.getEntry(164));
        levelLabel = smallFont
                     .toIndices(sprites.getEntry(165));
        // Entries 166 to 168 become the three level texts, selected later by PD.cfg[4] - 2.
        levelChoices = new int[3][];
        for (int i = 0; i < 3; i++) {
            levelChoices[i] =
                smallFont.toIndices(
                    sprites.getEntry(166 + i));
        }
        soundChoices = new int[2][];
        soundChoices[0] = smallFont.toIndices(
                              sprites.getEntry(61));
        soundChoices[1] = smallFont.toIndices(
                              sprites.getEntry(62));
        orderChoices = new int[2][];
        orderChoices[0] = smallFont.toIndices(
                                 sprites.getEntry(64));
        orderChoices[1] = smallFont.toIndices(
                                 sprites.getEntry(65));
        speedChoices = new int[3][];
        speedChoices[0] = smallFont.toIndices(
                                sprites.getEntry(67));
        speedChoices[1] = smallFont.toIndices(
                                sprites.getEntry(68));
        speedChoices[2] = smallFont.toIndices(
                                sprites.getEntry(69));
        // Entry 70 heads the first block and entry 71 the second. Entry 74 sits in row 6 of each
        // block, between its two win/loss pairs.
        scoreLines = new int[20][];
        scoreLines[0] = smallFont.toIndices(
                            sprites.getEntry(70));
        scoreLines[10] = smallFont.toIndices(
                             sprites.getEntry(71));
        scoreLines[6] = scoreLines[16] =
                            smallFont.toIndices(
                                sprites.getEntry(74));
        winsLabel = smallFont
                    .toIndices(sprites.getEntry(72));
        lossesLabel = smallFont
                      .toIndices(sprites.getEntry(73));
        // All six blank rows share one array made from a single space.
        scoreLines[1] = scoreLines[5] =
                            scoreLines[9] = scoreLines[11] =
                                                scoreLines[15] =
                                                    scoreLines[19] =
                                                        smallFont.toIndices(" ");
        keyboardChars = smallFont.toIndices(
                            sprites.getEntry(300));
        // On a first run with no stored settings, the default name from entry 48 goes into
        // PD.cfg[5..14] and the config is saved once.
        if (PD.noSettings) {
            int[] defaultName =
                smallFont.toIndices(
                    sprites.getEntry(48));
            // Only 10 bytes hold the name, so a 12-glyph default keeps its first 10 glyphs.
            int nameLength = defaultName.length > 10
                             ? 10 : defaultName.length;
            for (int i = 0; i < nameLength; i++) {
                PD.cfg[5 + i] =
                    (byte) defaultName[i];
            }
            RecordStorage.writeBytes(
                "PD.CONFIG", PD.cfg);
            PD.noSettings = false;
        }
        // The fontless table is cleared before the table is reloaded with menuFont for the item
        // texts.
        sprites.clear();
        sprites = new SpriteTable("game", menuFont);
        nameTitle = sprites.getEntry(109);
        for (int i = 0; i < 8; i++) {
            menuTexts[i] =
                sprites.getEntry(100 + i);
            itemWidth[i] =
                menuFont.measureWidth(
                    menuTexts[i]);
            // Centred; for example, a 100-pixel item text gives itemX = 70.
            itemX[i] = (240 - itemWidth[i]) / 2;
            itemEnabled[i] = true;
        }
        sprites.clear();
        System.gc();
    }

    /**
     * Nulls every field the constructor set, so a new Dialog must be constructed before the menu
     * can run again. menuFont is cleared because this class created it; smallFont is Main.font and
     * is only dropped.
     */
    public static final void unloadResources() {
        itemX = null;
        itemY = null;
        itemOffset = null;
        itemWidth = null;
        itemEnabled = null;
        menuTexts = null;
        rulesText = null;
        helpText = null;
        bluetoothHelpText = null;
        siteErrorLines = null;
        exitQuestion = null;
        exitLabel = null;
        bluetoothChoices = null;
        waitingText = null;
        confirmTexts = null;
        okLabel = null;
        deleteLabel = null;
        startLabel = null;
        backLabel = null;
        overwriteQuestion = null;
        modeChoices = null;
        levelLabel = null;
        levelChoices = null;
        playerLabel = null;
        modeLabel = null;
        soundLabel = null;
        orderLabel = null;
        speedLabel = null;
        soundChoices = null;
        orderChoices = null;
        speedChoices = null;
        soundQuestion = null;
        soundAnswers = null;
        scoreLines = null;
        winsLabel = null;
        lossesLabel = null;
        keyboardChars = null;
        nameTitle = null;
        frameTimer = null;
        menuFont.clear();
        menuFont = null;
        smallFont = null;
        background = null;
        cardLogo = null;
        textLogo = null;
        bulletImage = null;
        graphics = null;
        mainCanvas = null;
    }

    /**
     * Draws options, wrapped to 228 pixels, over image with the choices below, and returns the
     * index chosen when a 0x2100 bit is seen. UP and DOWN stop at the ends instead of wrapping. It
     * re-reads the canvas from PD.main and uses its own timer, so the shared frameTimer is left
     * untouched.
     */
    public static final int selectFromList(Image image,
                                           int[] options, int[][] choices, int currentIndex) {
        // An index past the end falls back to 0; for example, a stored 3 with two choices starts
        // on choice 0.
        int selected =
            currentIndex > choices.length - 1 ? 0
            : currentIndex;
        FrameTimer timer = new FrameTimer(20);
        mainCanvas = PD.main;
        graphics = mainCanvas.graphics;
        mainCanvas.waitForKey(false);
        int[][] lines = Main.font.splitLines(options, 228);
        int[] lineX = new int[lines.length];
        int labelX1;
        for (labelX1 = 0; labelX1 < lines.length;
                labelX1++) {
            lineX[labelX1] =
                (240 - Main.font.measureWidth(
                     lines[labelX1])) / 2;
        }
        int[] labelX = new int[choices.length];
        for (labelX1 = 0; labelX1 < choices.length;
                labelX1++) {
            labelX[labelX1] =
                (240 - Main.font.measureWidth(
                     choices[labelX1])) / 2;
        }
        // Centres the block vertically, counting 1 + lines + 2 rows per choice; for example,
        // frameHeight 16, 2 lines and 2 choices give (320 - 7 * 16) / 2 = 104.
        int startY =
            (320 - (1 + lines.length + choices.length *
                    2) * Main.font.frameHeight) / 2;
        int blinkTimer = 0;
        boolean exitLoop = false;
        int lastKeyStates = 0;
        timer.reset();
        do {
            timer.tick();
            int keyStates;
            // Keys act only when the state differs from the last frame, so a held key moves the
            // selection just one step.
            if ((keyStates =
                        mainCanvas.getKeyStates()) !=
                    lastKeyStates) {
                if ((keyStates & GameCanvas.UP_PRESSED) != 0
                        && selected > 0) {
                    selected--;
                }
                if ((keyStates & GameCanvas.DOWN_PRESSED) != 0
                        && selected < choices.
                        length - 1) {
                    selected++;
                }
                // Either 0x2100 bit ends the list with the current choice.
                if ((keyStates & 0x2100) != 0) {
                    exitLoop = true;
                }
                lastKeyStates = keyStates;
            }
            // The counter cycles from 0 to 9. The selected choice uses style 1 while counter / 5
            // is even (0 to 4) and style 0 for 5 to 9, so it blinks in 5-frame halves.
            blinkTimer = (blinkTimer + 1) % 10;
            // Input and the blink counter advance every frame; only the drawing depends on
            // hasDelay().
            if (timer.hasDelay()) {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(image, 0, 0, 0);
                int y = startY;
                for (int i = 0; i < lines.length;
                        i++) {
                    Main.font.drawGlyphs(graphics,
                                         lineX[i], y, 0, lines[i]);
                    y += Main.font.frameHeight;
                }
                // Two blank line heights separate the question from the choices.
                y += Main.font.frameHeight;
                y += Main.font.frameHeight;
                for (int i = 0; i < choices.length;
                        i++) {
                    boolean highlight =
                        i == selected
                        && blinkTimer / 5 % 2 == 0;
                    Main.font.drawGlyphs(graphics,
                                         labelX[i], y, highlight ? 1 : 0,
                                         choices[i]);
                    // Choices sit two line heights apart, so each has a blank line under it.
                    y += Main.font.frameHeight * 2;
                }
                mainCanvas.flushGraphics();
            }
            timer.waitForFrame();
        } while (!exitLoop);
        System.gc();
        mainCanvas.waitForKey(false);
        return selected;
    }

    /**
     * Draws one menu frame from the layout fields: the background, both logos at logoY, and each
     * enabled item. The selected item uses style 1 with a bullet on each side. okLabel and
     * exitLabel are drawn only when selectedItem is not -1, which is how animateMenu hides them.
     */
    private static void drawMenu() {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(background, 0, 0, 0);
        graphics.drawImage(cardLogo, logoX, logoY, 0);
        graphics.drawImage(textLogo, textLogoX, logoY +
                           textLogoY, 0);
        for (int i = 0; i < 8; i++) {
            if (itemEnabled[i]) {
                if (i == selectedItem) {
                    graphics
                    .setClip(0, 0, 240, 320);
                    // The bullet is centred on the item's text row.
                    int y =
                        itemY[i] +
                        (menuFont.frameHeight -
                         bulletHeight) / 2;
                    // The left bullet ends one bullet width before the text, and the right one
                    // starts one bullet width after it. For example, width 100 and bullet 8 give
                    // text from 70 to 170, bullets at 54 and 54 + 24 + 100 = 178.
                    int arrowX =
                        (240 - itemWidth[i]) / 2 -
                        bulletWidth * 2;
                    graphics.drawImage(bulletImage,
                                       arrowX, y, 0);
                    graphics
                    .drawImage(bulletImage, arrowX +
                               bulletWidth * 3 +
                               itemWidth[i], y, 0);
                }
                menuFont.drawGlyphs(graphics,
                                    itemX[i], itemY[i],
                                    i == selectedItem ? 1 : 0,
                                    menuTexts[i]);
            }
        }
        if (selectedItem > -1) {
            mainCanvas.drawText(okLabel,
                                true, 0);
            mainCanvas.drawText(exitLabel,
                                false, 0);
        }
        mainCanvas.flushGraphics();
    }

    /**
     * Computes the resting layout. When direction is true, it then rewinds the logo and items off
     * screen to where animateMenu's slide-in begins. Enabled items share the item area evenly; a
     * disabled item gets the same Y as the next item and adds no spacing. The rewind loops apply
     * the same per-frame steps that animateMenu's slide-in later undoes in reverse.
     */
    private static void layoutMenu(boolean direction) {
        logoX = (240 - cardLogo.getWidth())
                / 2;
        logoY = 6;
        bounceSpeed = 0;
        // move the logo above the screen so it can slide back in
        if (direction)
            do {
                logoY -= (bounceSpeed += 2);
            } while (logoY > -cardLogo
                     .getHeight());
        int visibleItems = 8;
        // Item 0 needs a save game, item 7 a siteUrl, and item 2 PD.bluetooth; the other items
        // keep the true set in the constructor.
        itemEnabled[0] = hasSaveGame;
        itemEnabled[7] = siteUrl != null;
        itemEnabled[2]
        = PD.bluetooth;
        int i;
        for (i = 0; i < itemEnabled.length; i++) {
            if (!itemEnabled[i])
                visibleItems--;
        }
        int itemHeight = menuFont.frameHeight;
        // For example, menuHeight 200, itemHeight 20 and 7 visible items give spacing = 180 / 7 =
        // 25, and startY = menuTop + (200 - 150 - 20) / 2 = menuTop + 15.
        int spacing =
            (menuHeight - itemHeight) / visibleItems;
        int startY = menuTop
                     + (menuHeight - (visibleItems - 1) *
                        spacing - itemHeight) / 2;
        for (i = 0; i < 8; i++) {
            itemY[i] = startY;
            itemOffset[i] = -(8 - i) * 2;
            // A disabled item keeps the current startY, and drawMenu skips it.
            if (itemEnabled[i]) {
                startY += spacing;
            }
        }
        // push the items below the screen so they can slide back in
        if (direction)
            do {
                for (i = 0; i < 8; i++) {
                    if (itemOffset[i] > 0) {
                        itemY[i] += itemOffset[i];
                    }
                    itemOffset[i] += 2;
                }
            } while (itemY[0] < 320);
    }

    /**
     * Plays the slide-in (direction true) or slide-out (false) of the logo and items. While it
     * runs, selectedItem is -1, so no highlight or labels are drawn; the selection is restored
     * afterwards. The slide-out expects the resting layout from layoutMenu(false): bounceSpeed 0
     * and offsets from -16 to -2.
     */
    private static void animateMenu(
        boolean direction) {
        layoutMenu(direction);
        int previousSelection = selectedItem;
        selectedItem = -1;
        frameTimer.reset();
        boolean animationDone = false;
        do {
            frameTimer.tick();
            if (direction) {
                if (bounceSpeed > 0) {
                    // The logo comes down by a shrinking step and stops when bounceSpeed reaches
                    // 0.
                    logoY += bounceSpeed;
                    bounceSpeed -= 2;
                }
                for (int i = 0; i < 8; i++) {
                    itemOffset[i] -= 2;
                    if (itemOffset[i]
                            > 0) {
                        // An item rises by its offset while the offset is positive, undoing the
                        // drops made in layoutMenu's rewind.
                        itemY[i] -= itemOffset[i];
                    }
                }
                // Done when item 7 has no offset left and the logo has stopped.
                animationDone =
                    itemOffset[7] == 0
                    && bounceSpeed == 0;
            } else {
                // The logo starts to move up only once item 0's offset turns positive, which is
                // after every item has started to fall.
                if (itemOffset[0] > 0
                        && logoY > -cardLogoHeight) {
                    logoY -= (bounceSpeed += 2);
                }
                for (int i = 0; i < 8; i++) {
                    // Each item keeps falling by a growing offset until its Y reaches 320.
                    if (itemY[i] < 320) {
                        if (itemOffset[i]
                                > 0) {
                            itemY[i] += itemOffset[i];
                        }
                        itemOffset[i] += 2;
                    }
                }
                // Done when the top item and the whole logo are off screen.
                animationDone = itemY[0] >= 320
                                && logoY <= -cardLogoHeight;
            }
            if (frameTimer.hasDelay()) {
                drawMenu();
            }
            frameTimer.waitForFrame();
        } while (!animationDone);
        selectedItem = previousSelection;
        frameTimer.reset();
    }

    /**
     * Wraps items to 228 pixels and shows them in the scroll list under title. When items is the
     * helpText array itself and PD.bluetooth is set, the Bluetooth help lines are appended after
     * the normal help lines.
     */
    private static void showList(int[] title,
                                 int[] items) {
        int[][] displayLines = null;
        if (items == helpText
                && PD.bluetooth) {
            int[][] hostNames =
                smallFont.splitLines(items, 228);
            int[][] clientNames =
                smallFont.splitLines(bluetoothHelpText, 228);
            displayLines =
                new int[hostNames.length + clientNames.length][];
            int j;
            for (j = 0; j < hostNames.length; j++)
                displayLines[j] = hostNames[j];
            for (j = 0; j < clientNames.length; j++) {
                displayLines[hostNames.length + j] =
                    clientNames[j];
            }
        } else
            displayLines =
                smallFont.splitLines(items,
                                     228);
        showScrollList(title, displayLines);
        System.gc();
    }

    /**
     * Centred, scrollable list of glyph lines under a menuFont title, closed by either 0x2100 bit.
     * Unlike the other screens it reads keys on every frame, so holding UP or DOWN scrolls one
     * line per frame. Null lines take a row but draw nothing, which scoreLines relies on when no
     * name is stored.
     */
    private static void showScrollList(int[] title,
                                       int[][] lines) {
        int[] lineX = new int[lines.length];
        int x;
        for (x = 0; x < lines.length; x++) {
            if (lines[x] != null)
                lineX[x] =
                    (240 - smallFont.measureWidth(
                         lines[x])) / 2;
        }
        // Text starts below an 18-pixel top margin, the title and one blank line.
        int startY =
            18 + menuFont.frameHeight +
            smallFont.frameHeight;
        // For example, a title height of 24 and a line height of 16 give startY = 58 and (320 - 58
        // - 18) / 16 = 15 visible lines.
        int visibleLines =
            (320 - startY - 18) /
            smallFont.frameHeight;
        int totalLines = lines.length;
        x = (240 - menuFont.measureWidth(title)) / 2;
        // A short list is centred in the space below the title; for example, 5 lines of 16 give
        // startY = 58 + (262 - 80) / 2 = 149.
        if (totalLines < visibleLines)
            startY += (320 - startY -
                       totalLines * smallFont.frameHeight) / 2;
        int scrollOffset = 0;
        mainCanvas.waitForKey(false);
        boolean exitLoop = false;
        frameTimer.reset();
        do {
            frameTimer.tick();
            int keyStates;
            if (((keyStates = mainCanvas.getKeyStates()) & GameCanvas.UP_PRESSED) != 0
                    && scrollOffset > 0)
                scrollOffset--;
            if ((keyStates & GameCanvas.DOWN_PRESSED) != 0
                    && scrollOffset + visibleLines < totalLines)
                scrollOffset++;
            if ((keyStates & 0x2100) != 0)
                exitLoop = true;
            if (frameTimer.hasDelay()) {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(background, 0, 0, 0);
                menuFont.drawGlyphs(graphics, x, 18, 0, title);
                // Draws at most visibleLines rows, starting at scrollOffset.
                int displayed =
                    totalLines < visibleLines ? totalLines
                    : visibleLines;
                for (int i = 0; i < displayed; i++) {
                    if (lines[i + scrollOffset] != null)
                        smallFont.drawGlyphs(graphics,
                                             lineX[i + scrollOffset], startY + i *
                                             smallFont.frameHeight, 0, lines[i +
                                                                             scrollOffset]);
                }
                // The scroll bar appears only when the list overflows, so totalLines -
                // visibleLines is at least 1. The thumb moves from y 29 to 29 + 262 -
                // bulletHeight. For example, 25 lines, 15 visible, offset 5 and bullet 8 give 29 +
                // 5 * 254 / 10 = 156.
                if (totalLines > visibleLines) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(14851868);
                    graphics.fillRect(224, 29, 4, 262);
                    int thumbX =
                        224 + (4 - bulletWidth) / 2;
                    int scrollY =
                        29 + (scrollOffset *
                              (262 - bulletHeight)) /
                        (totalLines - visibleLines);
                    graphics.drawImage(bulletImage, thumbX,
                                       scrollY, 0);
                }
                mainCanvas.drawText(okLabel,
                                    true, 0);
                mainCanvas.flushGraphics();
            }
            frameTimer.waitForFrame();
        } while (!exitLoop);
        System.gc();
        mainCanvas.waitForKey(false);
        frameTimer.reset();
    }

    /**
     * Asks the platform to open siteUrl. If platformRequest returns true, the method returns at
     * once and draws nothing. Otherwise it draws the wrapped message and the URL in the default
     * system font, then waits on the keys before returning.
     */
    private static void showConnectError() {
        boolean opened = false;
        try {
            opened = PD.midlet.platformRequest(siteUrl);
        } catch (Throwable t) {
            opened = false;
        }
        if (!opened) {
            mainCanvas.waitForKey(false);
            Font font = Font.getDefaultFont();
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(background, 0, 0, 0);
            // Centres the message lines, one blank line and one line of the system font.
            int startY =
                (320 - ((siteErrorLines.length + 1) *
                        smallFont.frameHeight + font.getHeight())) / 2;
            for (int i = 0; i < siteErrorLines.length;
                    i++) {
                smallFont.drawGlyphs(graphics,
                                     (240 - smallFont.measureWidth(
                                          siteErrorLines[i])) / 2, startY, 0,
                                     siteErrorLines[i]);
                startY += smallFont.frameHeight;
            }
            startY += smallFont.frameHeight;
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.setFont(font);
            graphics.drawString(siteUrl,
                                (240 - font.stringWidth(siteUrl)) / 2,
                                startY, 0);
            mainCanvas.flushGraphics();
            mainCanvas.waitForKey(true);
            mainCanvas.waitForKey(false);
        }
    }

    /**
     * Edits sound, order and speed in three rows using working copies, and returns true once FIRE
     * has been pressed, even if the values end where they started. runMainMenu saves the config
     * only on true. Sound is written to PD.cfg[0] and applied to playback at once; all three
     * values are written back when 0x2000 closes the screen.
     */
    private static boolean runSettings() {
        boolean changed = false;
        mainCanvas.waitForKey(false);
        int[] title = menuTexts[4];
        int titleX = (240 - menuFont.measureWidth(title)) / 2;
        // Row 0 maps to PD.cfg[0], row 1 to PD.cfg[1] and row 2 to PD.cfg[3]; PD.cfg[2] is edited
        // in runPlayerSelect instead.
        int[] currentValue = new int[3];
        int[][] optionTexts = new int[3][];
        int[][][] optionChoices = new int[3][][];
        optionTexts[0] = soundLabel;
        currentValue[0] = PD.cfg[0];
        optionChoices[0] = soundChoices;
        optionTexts[1] = orderLabel;
        currentValue[1] = PD.cfg[1];
        optionChoices[1] = orderChoices;
        optionTexts[2] = speedLabel;
        currentValue[2] = PD.cfg[3];
        optionChoices[2] = speedChoices;
        // Half a line height, used as the gap between a label and its value and again after the
        // value.
        int maxWidth = smallFont.frameHeight / 2;
        // Each row takes four line heights: label, half gap, value, half gap and one more line.
        // This matches the step at the end of the draw loop when frameHeight is even.
        int totalHeight =
            3 * smallFont.frameHeight * 4;
        // Centres the three rows in the space below the title; for example, a title of 24 and
        // lines of 16 give 18 + 24 + (302 - 24 - 192) / 2 = 85.
        int startY =
            18 + menuFont.frameHeight + (302 -
                                         menuFont.frameHeight - totalHeight) / 2;
        int selectedOption = 0;
        int blinkCounter = 0;
        boolean exitLoop = false;
        int lastKeyStates = 0;
        frameTimer.reset();
        do {
            frameTimer.tick();
            int keyStates;
            if ((keyStates =
                        mainCanvas.getKeyStates()) !=
                    lastKeyStates) {
                if ((keyStates & GameCanvas.UP_PRESSED) != 0
                        && selectedOption > 0) {
                    selectedOption--;
                }
                if ((keyStates & GameCanvas.DOWN_PRESSED) != 0
                        && selectedOption < 2) {
                    selectedOption++;
                }
                if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) {
                    // Speed cycles 0, 1, 2, 0; the other two rows toggle between 0 and 1 through 1
                    // - value.
                    if (selectedOption == 2) {
                        currentValue[selectedOption]++;
                        if (currentValue[selectedOption] > 2) {
                            currentValue[selectedOption] = 0;
                        }
                    } else {
                        currentValue[selectedOption] =
                            1 - currentValue[selectedOption];
                        if (selectedOption == 0) {
                            PD.cfg[0] =
                                (byte) currentValue[selectedOption];
                            Main.midiPlayer.setPlayback(0, 1,
                                                    PD.cfg[0]);
                        }
                    }
                    changed = true;
                }
                // Only the 0x2000 bit closes this screen; the 0x0100 bit that selectFromList also
                // accepts does not.
                if ((keyStates & 0x2000) != 0)
                    exitLoop = true;
                lastKeyStates = keyStates;
            }
            blinkCounter =
                (blinkCounter + 1) % 10;
            if (frameTimer.hasDelay()) {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(background, 0, 0, 0);
                menuFont.drawGlyphs(graphics, titleX, 18, 0, title);
                int y = startY;
                for (int i = 0; i < 3; i++) {
                    boolean highlight =
                        i == selectedOption
                        && blinkCounter / 5 % 2 ==
                        0;
                    smallFont.drawGlyphs(graphics,
                                         (240 - smallFont.measureWidth(
                                              optionTexts[i])) / 2, y, highlight ?
                                         1 : 0, optionTexts[i]);
                    int itemY =
                        y + smallFont.frameHeight +
                        maxWidth;
                    smallFont
                    .drawGlyphs(graphics,
                                (240 - smallFont
                                 .measureWidth(optionChoices[i][currentValue[i]])) /
                                2, itemY, highlight ? 1 : 0,
                                optionChoices[i][currentValue[i]]);
                    y =
                        itemY +
                        (maxWidth + smallFont.frameHeight *
                         2);
                }
                mainCanvas.drawText(okLabel,
                                    true, 0);
                mainCanvas.flushGraphics();
            }
            frameTimer.waitForFrame();
        } while (!exitLoop);
        PD.cfg[0] =
            (byte) currentValue[0];
        PD.cfg[1] =
            (byte) currentValue[1];
        PD.cfg[3] =
            (byte) currentValue[2];
        mainCanvas.waitForKey(false);
        frameTimer.reset();
        return changed;
    }

    /**
     * On-screen keyboard that edits the name of up to 10 glyphs held in PD.cfg[5..14]. The arrow
     * keys move over a grid six columns wide, FIRE appends the selected glyph, 0x4000 deletes the
     * last glyph, and 0x2000 closes the screen only if some slot is non-zero. On exit, the first
     * nameLength glyphs are stored and the rest zeroed. The screen is redrawn only after a change
     * or a flip of the blink.
     */
    private static void runNameEntry() {
        mainCanvas.waitForKey(false);
        int[] charX = new int[keyboardChars.length];
        int[] charY = new int[keyboardChars.length];
        int[] enteredName = new int[10];
        int i;
        for (i = 0; i < 10; i++)
            enteredName[i] =
                PD.cfg[5 + i];
        int titleX =
            (240 - menuFont.measureWidth(nameTitle)) / 2;
        // Rows are rounded up; for example, 40 keys give 6 full rows plus one partial row, so 7
        // rows.
        int rows = keyboardChars.length / 6;
        if (keyboardChars.length % 6 > 0) rows++;
        // Spreads the name line and the key rows over rows + 2 equal gaps; for example, lines of
        // 16, a title of 24 and 7 rows give (320 - 128 - 36 - 24) / 9 = 14.
        int spacing =
            (320 - (rows + 1) * smallFont.frameHeight -
             36 - menuFont.frameHeight) / (rows + 2);
        int nameY =
            18 + menuFont.frameHeight + spacing;
        int keyboardY =
            nameY + smallFont.frameHeight + spacing;
        for (i = 0; i < keyboardChars.length; i++) {
            // Six 38-pixel columns starting at x 6 fill 228 pixels, and each glyph is centred in
            // its column; for example, column 2 with a 10-pixel glyph gives 6 + 76 + 14 = 96.
            charX[i] = 6 + (i % 6) * 38 +
                       (38 - smallFont.widths[keyboardChars[i]]) / 2;
            charY[i] = keyboardY + (i / 6) *
                       (smallFont.frameHeight + spacing);
        }
        int selectedKey = 0;
        int nameLength = 10;
        frameTimer.reset();
        // length of the stored name: index after the last non-zero character
        for (nameLength--; nameLength > 0; nameLength--) {
            if (enteredName[nameLength] != 0) break;
        }
        // The loop stops at index 0 without testing it, so this test decides the length. For
        // example, bytes 7, 9, 0... stop at index 1, giving length 2; all zeros stop at 0 and give
        // length 0.
        if (enteredName[nameLength] != 0) {
            nameLength++;
        }
        int lastKeyStates = 0;
        boolean exitDialog = false;
        int blinkCounter = 0;
        boolean needRedraw = true;
        int lastBlinkState = 0;
        do {
            frameTimer.tick();
            int keyStates;
            if ((keyStates =
                        mainCanvas.getKeyStates()) !=
                    lastKeyStates) {
                if ((keyStates & 0x4000) != 0
                        && nameLength > 0) {
                    nameLength--;
                    enteredName[nameLength] = 0;
                    needRedraw = true;
                }
                // An all-zero name cannot be confirmed, so the screen stays open until at least
                // one glyph is entered.
                if ((keyStates & 0x2000) != 0) {
                    for (i = 0; i < 10; i++) {
                        if (enteredName[i] > 0) {
                            exitDialog = true;
                            break;
                        }
                    }
                }
                if ((keyStates & GameCanvas.FIRE_PRESSED) != 0
                        && nameLength < 10) {
                    enteredName[nameLength] =
                        (byte) keyboardChars[selectedKey];
                    nameLength++;
                    needRedraw = true;
                }
                if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0
                        && selectedKey < keyboardChars.length -
                        1) {
                    selectedKey++;
                    needRedraw = true;
                }
                if ((keyStates & GameCanvas.LEFT_PRESSED) != 0
                        && selectedKey > 0) {
                    selectedKey--;
                    needRedraw = true;
                }
                // UP and DOWN move by a full row of 6 and stay put when the target key does not
                // exist.
                if ((keyStates & GameCanvas.UP_PRESSED) != 0
                        && selectedKey - 6 > -1) {
                    selectedKey -= 6;
                    needRedraw = true;
                }
                if ((keyStates & GameCanvas.DOWN_PRESSED) != 0
                        && selectedKey + 6 <
                        keyboardChars.length) {
                    selectedKey += 6;
                    needRedraw = true;
                }
                lastKeyStates = keyStates;
            }
            // The blink phase flips every 5 frames, and each flip forces one redraw.
            int currentBlink =
                (blinkCounter = (blinkCounter + 1) % 10) /
                5 % 2;
            if (lastBlinkState != currentBlink) {
                lastBlinkState = currentBlink;
                needRedraw = true;
            }
            // Once exit is requested nothing more is drawn, so the last frame stays on screen.
            if (frameTimer.hasDelay()
                    && needRedraw && !exitDialog) {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(background, 0, 0, 0);
                menuFont.drawGlyphs(graphics, titleX, 18, 0, nameTitle);
                int nameWidth = 0;
                for (i = 0; i < nameLength; i++)
                    nameWidth +=
                        smallFont.widths[enteredName[i]];
                int x = (240 - nameWidth) / 2;
                if (nameLength > 0) {
                    for (i = 0; i < nameLength;
                            i++) {
                        smallFont.drawGlyph(graphics, x,
                                            nameY, 0, enteredName[i]);
                        x +=
                            smallFont.widths[enteredName[i]];
                    }
                }
                // A cursor block, the width of glyph 0, marks the next slot during the first blink
                // phase, but only while the name has room.
                if (currentBlink == 0)
                    if (nameLength < 10) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.setColor(14851868);
                        graphics.fillRect(x, nameY, smallFont.widths[0],
                                          smallFont.frameHeight);
                    }
                // Four lines frame the selected key one to two pixels outside its glyph. The frame
                // is hidden once all 10 slots are full.
                if (nameLength < 10) {
                    int glyphWidth =
                        smallFont.widths[keyboardChars[selectedKey]];
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(14851868);
                    graphics.drawLine(charX[selectedKey] - 1,
                                      charY[selectedKey] - 2,
                                      charX[selectedKey] + glyphWidth,
                                      charY[selectedKey] - 2);
                    graphics.drawLine(charX[selectedKey] - 1,
                                      charY[selectedKey] + 1 +
                                      smallFont.frameHeight,
                                      charX[selectedKey] + glyphWidth,
                                      charY[selectedKey] + 1 +
                                      smallFont.frameHeight);
                    graphics.drawLine(charX[selectedKey] - 2,
                                      charY[selectedKey] - 1, charX[selectedKey] -
                                      2, charY[selectedKey] +
                                      smallFont.frameHeight);
                    graphics.drawLine(charX[selectedKey] + 1 +
                                      glyphWidth, charY[selectedKey] - 1, charX[selectedKey] +
                                      1 + glyphWidth,
                                      charY[selectedKey] +
                                      smallFont.frameHeight);
                }
                for (i = 0; i < keyboardChars.length;
                        i++) {
                    smallFont.drawGlyph(graphics,
                                        charX[i], charY[i], currentBlink == 0 &&
                                        i == selectedKey
                                        && nameLength < 10 ? 1
                                        : 0, keyboardChars[i]);
                }
                mainCanvas.drawText(okLabel,
                                    true, 0);
                mainCanvas.drawText(deleteLabel,
                                    false, 0);
                mainCanvas.flushGraphics();
                needRedraw = false;
            }
            frameTimer.waitForFrame();
        } while (!exitDialog);
        for (i = 0; i < 10; i++)
            PD.cfg[5
                   + i] = i < nameLength ?
                          (byte) enteredName[i] : 0;
        mainCanvas.waitForKey(false);
        frameTimer.reset();
    }

    /**
     * Shows /logo1.png, /logo2.png and so on for 3 seconds each. A selectFromList over soundQuestion
     * and soundAnswers then sets PD.cfg[0] and playback, and /splash.png follows on black. Any load
     * failure ends the logo loop or skips the splash.
     */
    private static void showSplash() {
        // show /logo1.png, /logo2.png, ... until an image fails to load
        for (int i = 1; ; i++) {
            Image logoImage = null;
            try {
                System.gc();
                // Builds "/logo" + i + ".png", so the images are tried in order from /logo1.png
                // upward.
                logoImage = Image.createImage(new StringBuffer().append("/logo").append(i).append(".png").toString());
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(background, 0, 0, 0);
                graphics.drawImage(logoImage,
                                   (240 - logoImage.getWidth()) / 2,
                                   (320 - logoImage.getHeight()) / 2, 0);
                mainCanvas.flushGraphics();
                try {
                    Thread.sleep(3000L);
                } catch (Exception e) {
                }
                // A logo that loads jumps to the next index; a failed load falls through to the
                // break.
                continue;
            } catch (Exception e) {
            }
            break;
        }
        // The stored sound setting is the starting choice, and the answer picked overwrites it.
        PD.cfg[0] = (byte)selectFromList(background, soundQuestion, soundAnswers, PD.cfg[0]);
        Main.midiPlayer.setPlayback(0, -1, PD.cfg[0]);
        try {
            System.gc();
            Image logoImage = Image.createImage("/splash.png");
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.drawImage(logoImage,
                               (240 - logoImage.getWidth()) / 2,
                               (320 - logoImage.getHeight()) / 2, 0);
            mainCanvas.flushGraphics();
            try {
                Thread.sleep(3000L);
            } catch (Exception exception2) {
            }
        } catch (Exception exception3) {
        }
        System.gc();
    }

    /**
     * Stops playback and calls GameScreen.delay at least once, and again for as long as
     * mainCanvas.paused is set. It then reloads /menumain.mid with the stored sound setting.
     * runMainMenu calls it whenever paused is seen, so the music restarts after the pause.
     */
    private static void startMenuMusic() {
        Main.midiPlayer.stopCurrent();
        do
            GameScreen.delay();
        while (mainCanvas.paused);
        Main.midiPlayer.load(new StringBuffer().append("/menumain.").append("mid").toString());
        Main.midiPlayer.setPlayback(0, 1, PD.cfg[0]);
    }

    /**
     * Returns PD.cfg[5..14] up to and including the last non-zero byte, or null when all ten are
     * zero. Zeros inside the name are kept; for example, bytes 4, 0, 9, 0... give [4, 0, 9].
     */
    public static final int[] readStoredName() {
        int length = 10;
        while (--length > -1
                && PD.cfg[5
                          + length] == 0) {
        }
        if (length < 0)
            return null;
        length++;
        int[] name = new int[length];
        for (int i = 0; i < length; i++)
            name[i] =
                PD.cfg[5 + i];
        return name;
    }

    /**
     * Rebuilds the name and win/loss rows from PD.wins only while Main.active is set, which name
     * entry sets, then clears it so later visits reuse the rows. The scroll list is then shown
     * under item 3's title.
     */
    private static void showScores() {
        if (Main.active) {
            // Both blocks show the same name array; it is null when no name is stored, and that
            // row is drawn empty.
            scoreLines[2] = scoreLines[12] =
                                readStoredName();
            // PD.wins[0..7] fill rows 3, 4, 7, 8, 13, 14, 17 and 18 as wins/losses pairs, each as
            // the label, a space and the number.
            scoreLines[3] =
                FontTable.concat(winsLabel,
                                 smallFont.toIndices(new StringBuffer().append(" ").append(PD.wins[0]).toString()));
            scoreLines[4] =
                FontTable.concat(lossesLabel,
                                 smallFont.toIndices(new StringBuffer().append(" ").append(PD.wins[1]).toString()));
            scoreLines[7] =
                FontTable.concat(winsLabel,
                                 smallFont.toIndices(new StringBuffer().append(" ").append(PD.wins[2]).toString()));
            scoreLines[8] =
                FontTable.concat(lossesLabel,
                                 smallFont.toIndices(new StringBuffer().append(" ").append(PD.wins[3]).toString()));
            scoreLines[13] =
                FontTable.concat(winsLabel,
                                 smallFont.toIndices(new StringBuffer().append(" ").append(PD.wins[4]).toString()));
            scoreLines[14] =
                FontTable.concat(lossesLabel,
                                 smallFont.toIndices(new StringBuffer().append(" ").append(PD.wins[5]).toString()));
            scoreLines[17] =
                FontTable.concat(winsLabel,
                                 smallFont.toIndices(new StringBuffer().append(" ").append(PD.wins[6]).toString()));
            scoreLines[18] =
                FontTable.concat(lossesLabel,
                                 smallFont.toIndices(new StringBuffer().append(" ").append(PD.wins[7]).toString()));
            Main.active = false;
        }
        showScrollList(menuTexts[3], scoreLines);
    }

    /**
     * Setup screen before a new game. Row 0 opens name entry, row 1 cycles PD.cfg[2] through 0, 1,
     * 2, and row 2 cycles PD.cfg[4] through 2, 3, 4. The screen returns true on the 0x2000 bit and
     * false on 0x4000 alone, and PD.cfg is saved either way.
     */
    private static boolean runPlayerSelect() {
        mainCanvas.waitForKey(false);
        int[] title = menuTexts[1];
        int[] playerName;
        // With no stored name, the fallback text "PLAYER" is shown.
        if ((playerName = readStoredName()) == null) {
            playerName =
                smallFont.toIndices("PLAYER");
        }
        int titleX =
            (240 - menuFont.measureWidth(title)) / 2;
        // Splits the height left after the title, the 36-pixel margins and five text lines into
        // five gaps; two gaps go above the first row.
        int spacing =
            (320 - menuFont.frameHeight - 36 -
             smallFont.frameHeight * 5) / 5;
        int blinkTimer = 0;
        boolean continueValue = true;
        boolean exitLoop = false;
        int selectedIndex = 0;
        frameTimer.reset();
        int lastKeyStates = 0;
        do {
            frameTimer.tick();
            int keyStates;
            if ((keyStates =
                        mainCanvas.getKeyStates()) !=
                    lastKeyStates) {
                if ((keyStates & GameCanvas.UP_PRESSED) != 0
                        && selectedIndex > 0) {
                    selectedIndex--;
                }
                if ((keyStates & GameCanvas.DOWN_PRESSED) != 0
                        && selectedIndex <
                        (PD.cfg[2] == 2
                         ? 1 : 2)) {
                    selectedIndex++;
                }
                if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) {
                    if (selectedIndex == 0) {
                        runNameEntry();
                        if ((playerName =
                                    readStoredName()) == null) {
                            playerName =
                                smallFont.toIndices("PLAYER");
                        }
                        // Marks the score rows for rebuilding, because the name may have changed.
                        Main.active = true;
                    } else if (selectedIndex == 1) {
                        PD.cfg[2]++;
                        if (PD.cfg[2] > 2) {
                            PD.cfg[2] = 0;
                        }
                    } else if (selectedIndex == 2) {
                        PD.cfg[4]++;
                        if (PD.cfg[4] > 4) {
                            PD.cfg[4] = 2;
                        }
                    }
                }
                if ((keyStates & 0x6000) != 0) {
                    exitLoop = true;
                    // If 0x2000 and 0x4000 arrive together, 0x2000 wins and the screen returns
                    // true.
                    continueValue =
                        (keyStates & 0x2000) != 0;
                }
                lastKeyStates = keyStates;
            }
            blinkTimer = (blinkTimer + 1) % 10;
            if (frameTimer.hasDelay() && !exitLoop) {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(Main.menuBack, 0, 0, 0);
                menuFont.drawGlyphs(graphics, titleX, 18, 0, title);
                // The highlight shows in frames 5 to 9 of each cycle, the opposite phase from
                // selectFromList.
                boolean highlight = blinkTimer / 5 % 2 != 0;
                int y = 18 + menuFont.frameHeight + spacing * 2;
                smallFont.drawGlyphs(graphics, (240 - smallFont.measureWidth(playerLabel)) / 2, y, selectedIndex == 0 ? (highlight ? 1 : 0) : 0, playerLabel);
                y += smallFont.frameHeight;
                smallFont.drawGlyphs(graphics, (240 - smallFont.measureWidth(playerName)) / 2, y, selectedIndex == 0 ? (highlight ? 1 : 0) : 0, playerName);
                y += smallFont.frameHeight + spacing;
                smallFont.drawGlyphs(graphics, (240 - smallFont.measureWidth(modeLabel)) / 2, y, selectedIndex == 1 ? (highlight ? 1 : 0) : 0, modeLabel);
                y += smallFont.frameHeight;
                smallFont.drawGlyphs(graphics, (240 - smallFont.measureWidth(modeChoices[PD.cfg[2]])) / 2, y, selectedIndex == 1 ? (highlight ? 1 : 0) : 0, modeChoices[PD.cfg[2]]);
                if (PD.cfg[2] != 2) {
                    y += smallFont.frameHeight + spacing;
                    int labelWidth = smallFont.measureWidth(levelLabel);
                    int valueWidth = smallFont.measureWidth(levelChoices[PD.cfg[4] - 2]);
                    // Label and value are centred as a pair; for example, widths 60 and 40 give
                    // startX = 70, with the value at 130.
                    int startX = (240 - labelWidth - valueWidth) / 2;
                    smallFont.drawGlyphs(graphics, startX, y, selectedIndex == 2 ? (highlight ? 1 : 0) : 0, levelLabel);
                    smallFont.drawGlyphs(graphics, startX + labelWidth, y, selectedIndex == 2 ? (highlight ? 1 : 0) : 0, levelChoices[PD.cfg[4] - 2]);
                }
                mainCanvas.drawText(startLabel, true, 0);
                mainCanvas.drawText(backLabel, false, 0);
                mainCanvas.flushGraphics();
            }
            frameTimer.waitForFrame();
        } while (!exitLoop);
        RecordStorage.writeBytes("PD.CONFIG", PD.cfg);
        System.gc();
        mainCanvas.waitForKey(false);
        frameTimer.reset();
        return continueValue;
    }

    /**
     * Returns 2 for the first bluetoothChoices row, 1 for the second, and -1 on 0x4000.
     * Main.onlineMode toggles between 0 and 1 and picks the modeChoices text.
     */
    private static int runModeSelect() {
        mainCanvas.waitForKey(false);
        int[] title = menuTexts[2];
        int[] playerName;
        if ((playerName = readStoredName()) == null) {
            playerName =
                smallFont.toIndices("PLAYER");
        }
        int titleX =
            (240 - menuFont.measureWidth(title)) / 2;
        // Same layout as runPlayerSelect, but with six gaps for the extra two rows.
        int spacing =
            (320 - menuFont.frameHeight - 36 -
             smallFont.frameHeight * 6) / 6;
        int blinkTimer = 0;
        int result = -1;
        boolean exitLoop = false;
        int selectedIndex = 0;
        frameTimer.reset();
        int lastKeyStates = 0;
        do {
            frameTimer.tick();
            int keyStates;
            if ((keyStates =
                        mainCanvas.getKeyStates()) !=
                    lastKeyStates) {
                if ((keyStates & GameCanvas.UP_PRESSED) != 0
                        && selectedIndex > 0) {
                    selectedIndex--;
                }
                // Four rows: name, mode, and the two bluetoothChoices texts.
                if ((keyStates & GameCanvas.DOWN_PRESSED) != 0
                        && selectedIndex < 3) {
                    selectedIndex++;
                }
                if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) {
                    if (selectedIndex == 0) {
                        runNameEntry();
                        if ((playerName =
                                    readStoredName()) == null) {
                            playerName =
                                smallFont.toIndices("PLAYER");
                        }
                        Main.active = true;
                    } else if (selectedIndex == 1) {
                        Main.onlineMode++;
                        if (Main.onlineMode > 1) {
                            Main.onlineMode = 0;
                        }
                    } else if (selectedIndex == 2
                               || selectedIndex == 3) {
                        // Row 2 gives the role 2 and row 3 the role 1; runMainMenu passes the role
                        // to waitForPeer.
                        result = selectedIndex == 2 ? 2 : 1;
                        exitLoop = true;
                    }
                }
                // Checked after FIRE, so 0x4000 in the same key state overrides a role chosen on
                // that frame.
                if ((keyStates & 0x4000) != 0) {
                    exitLoop = true;
                    result = -1;
                }
                lastKeyStates = keyStates;
            }
            blinkTimer = (blinkTimer + 1) % 10;
            if (frameTimer.hasDelay() && !exitLoop) {
                graphics.setClip(0, 0, 240, 320);
                graphics.drawImage(Main.menuBack, 0, 0, 0);
                menuFont.drawGlyphs(graphics, titleX, 18, 0, title);
                boolean highlight = blinkTimer / 5 % 2 != 0;
                int y = 18 + menuFont.frameHeight + spacing * 2;
                smallFont.drawGlyphs(graphics, (240 - smallFont.measureWidth(playerLabel)) / 2, y, selectedIndex == 0 ? (highlight ? 1 : 0) : 0, playerLabel);
                y += smallFont.frameHeight;
                smallFont.drawGlyphs(graphics, (240 - smallFont.measureWidth(playerName)) / 2, y, selectedIndex == 0 ? (highlight ? 1 : 0) : 0, playerName);
                y += smallFont.frameHeight + spacing;
                smallFont.drawGlyphs(graphics, (240 - smallFont.measureWidth(modeLabel)) / 2, y, selectedIndex == 1 ? (highlight ? 1 : 0) : 0, modeLabel);
                y += smallFont.frameHeight;
                smallFont.drawGlyphs(graphics, (240 - smallFont.measureWidth(modeChoices[Main.onlineMode])) / 2, y, selectedIndex == 1 ? (highlight ? 1 : 0) : 0, modeChoices[Main.onlineMode]);
                y += smallFont.frameHeight * 2;
                smallFont.drawGlyphs(graphics, (240 - smallFont.measureWidth(bluetoothChoices[0])) / 2, y, selectedIndex == 2 ? (highlight ? 1 : 0) : 0, bluetoothChoices[0]);
                y += smallFont.frameHeight * 2;
                smallFont.drawGlyphs(graphics, (240 - smallFont.measureWidth(bluetoothChoices[1])) / 2, y, selectedIndex == 3 ? (highlight ? 1 : 0) : 0, bluetoothChoices[1]);
                mainCanvas.drawText(backLabel, false, 0);
                mainCanvas.flushGraphics();
            }
            frameTimer.waitForFrame();
        } while (!exitLoop);
        // Saved because name entry from this screen writes the name into PD.cfg.
        RecordStorage.writeBytes("PD.CONFIG", PD.cfg);
        System.gc();
        mainCanvas.waitForKey(false);
        frameTimer.reset();
        return result;
    }

    /**
     * Shows waitingText while BtLink waits for a peer. Returns true, with Main.busy set, once
     * waitForConnection succeeds. The 0x4000 key or any exception closes all links and returns
     * false with Main.busy cleared.
     */
    private static boolean waitForPeer(int role) {
        mainCanvas.waitForKey(false);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(Main.menuBack, 0, 0, 0);
        // Drawn once before waiting; nothing is redrawn while the loop polls.
        smallFont
        .drawGlyphs(graphics,
                    (240 - smallFont
                     .measureWidth(waitingText)) / 2, (320 -
                             smallFont.frameHeight) / 2, 0,
                    waitingText);
        mainCanvas.drawText(backLabel,
                            false, 0);
        mainCanvas.flushGraphics();
        GameScreen.delay();
        Main.btLink = new BtLink(role);
        Main.busy = false;
        try {
            do {
                int keyStates =
                    mainCanvas.getKeyStates();
                // Keys are checked before each waitForConnection call, so 0x4000 can cancel
                // between attempts.
                if ((keyStates & 0x4000) != 0) {
                    BtLink.closeAll();
                    Main.busy = false;
                    return false;
                }
                GameScreen.delay();
            } while (!BtLink
                     .waitForConnection());
            Main.busy = true;
            return true;
        } catch (Exception e) {
            Main.busy = false;
            BtLink.closeAll();
            return false;
        }
    }

    /**
     * Returns the item that ended the menu: 0, 1 after player select, 2 after a connection, or 8
     * after a confirmed exit. When Main.started is set, choice 0 or 1 returns 1 at once, and choice
     * 2 retries lastRole before the menu is shown.
     */
    public static final int runMainMenu(int lastChoice) {
        mainCanvas.waitForKey(false);
        // Main.started returns straight back for choices 0 and 1, and retries the last Bluetooth
        // role for choice 2, with no menu shown. If the retry fails, the menu is shown as usual.
        if (Main.started) {
            if (lastChoice == 1
                    || lastChoice == 0)
                return 1;
            if (lastChoice == 2
                    && lastRole != -1) {
                if (waitForPeer(lastRole))
                    return 2;
                // A failed retry drops the link before the menu is shown.
                Main.btLink = null;
                Main.busy = false;
            }
        }
        Main.midiPlayer.load(new StringBuffer().append("/menumain.").append("mid").toString());
        // The first call runs the splash sequence, which also asks the sound question and starts
        // playback.
        if (!menuMusicStarted) {
            menuMusicStarted = true;
            showSplash();
        } else {
            Main.midiPlayer.setPlayback(0, -1, PD.cfg[0]);
        }
        frameTimer.reset();
        boolean exitMenu = false;
        int lastKeyStates = 0;
        animateMenu(true);
        // Resets the resting positions and offsets after the slide-in, which is what the next
        // animateMenu(false) expects.
        layoutMenu(false);
        do {
            frameTimer.tick();
            int keyStates;
            if ((keyStates =
                        mainCanvas.getKeyStates()) !=
                    lastKeyStates) {
                if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
                    // UP wraps from item 0 to item 7 and skips disabled items. The loop ends
                    // because items 1 and 3 to 6 stay enabled; for example, from 1 with items 0
                    // and 7 disabled, it lands on 6.
                    do {
                        if (--selectedItem < 0) {
                            selectedItem += 8;
                        }
                    } while (!itemEnabled[selectedItem]);
                }
                if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
                    do {
                        if (++selectedItem >= 8) {
                            selectedItem -= 8;
                        }
                    } while (!itemEnabled[selectedItem]);
                }
                // 0x4000 asks exitQuestion. Answer 1 ends the menu with 8, a value beyond the item
                // indices; any other answer slides the menu back in.
                if ((keyStates & 0x4000) != 0) {
                    animateMenu(false);
                    if (selectFromList(background,
                                       exitQuestion, confirmTexts, 0) == 1) {
                        exitMenu = true;
                        selectedItem = 8;
                    } else {
                        animateMenu(true);
                    }
                }
                if ((keyStates & 0x2100) != 0) {
                    // Item 0 ends the menu at once, with no slide-out.
                    if (selectedItem == 0) {
                        exitMenu = true;
                    } else if (selectedItem == 1) {
                        animateMenu(false);
                        // Item 1 asks overwriteQuestion first when a save exists. Only answer 1,
                        // followed by true from runPlayerSelect, ends the menu with 1.
                        if (hasSaveGame
                                && selectFromList(background, overwriteQuestion, confirmTexts,
                                                  0) != 1) {
                            animateMenu(true);
                        } else if (!(exitMenu = runPlayerSelect())) {
                            animateMenu(true);
                        }
                    } else if (selectedItem == 2) {
                        // Music stops for the mode screen and restarts whenever the menu comes
                        // back.
                        Main.midiPlayer.stopCurrent();
                        animateMenu(false);
                        // Stored in lastRole so that a later call with Main.started can retry the
                        // same role.
                        lastRole = runModeSelect();
                        if (lastRole == -1) {
                            Main.midiPlayer.setPlayback(0,
                                                    1, PD.cfg[0]);
                            animateMenu(true);
                        } else if (waitForPeer(lastRole)) {
                            exitMenu = true;
                        } else {
                            Main.btLink = null;
                            Main.busy = false;
                            Main.midiPlayer.setPlayback(0,
                                                    1, PD.cfg[0]);
                            animateMenu(true);
                        }
                    } else if (selectedItem == 3) {
                        animateMenu(false);
                        showScores();
                        animateMenu(true);
                    } else if (selectedItem == 6) {
                        animateMenu(false);
                        showList(menuTexts[selectedItem],
                                 rulesText);
                        animateMenu(true);
                    } else if (selectedItem == 5) {
                        animateMenu(false);
                        showList(menuTexts[selectedItem],
                                 helpText);
                        animateMenu(true);
                    } else if (selectedItem == 7) {
                        animateMenu(false);
                        showConnectError();
                        animateMenu(true);
                    } else if (selectedItem == 4) {
                        animateMenu(false);
                        // The config is saved only when FIRE changed something on the settings
                        // screen.
                        if (runSettings()) {
                            RecordStorage.writeBytes(
                                "PD.CONFIG", PD.cfg);
                        }
                        animateMenu(true);
                    }
                }
                lastKeyStates = keyStates;
            }
            // Checked on every frame, so the music restarts after a pause even when no key is
            // pressed.
            if (mainCanvas.paused) {
                startMenuMusic();
            }
            if (frameTimer.hasDelay()) {
                drawMenu();
            }
            frameTimer.waitForFrame();
        } while (!exitMenu);
        Main.midiPlayer.releaseAll();
        mainCanvas.waitForKey(false);
        return selectedItem;
    }
}
