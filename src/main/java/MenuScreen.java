/*
 * Drives the HUD menus. The palette and wave count come from /menu_par.dat, and each menu is built
 * by calling allocateItems, filling itemTexts, then finishItems and setTitle in that order. The
 * paint methods draw the gradient, the waves and the menu text from the resulting arrays. Most
 * menu switches are queued: activate and cancel store a menu type and cursor index in the pending
 * fields, and update first pushes the corner brackets outward and then calls openMenu. Every
 * rebuild restarts the scramble reveal that paintMenu advances, and the brackets only animate once
 * that reveal completes.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * HUD menu system with slide-in animation and parameterized colors.
 */
public class MenuScreen {

    // Color palette (loaded from /menu_par.dat)
    public static int checkedColor;
    public static int titleColor;
    public static int idleColor;
    public static int cursorColor;
    public static int dimColor;
    public static int frameColor;
    public static int waveColor;

    // Background gradient colors
    public static int gradStartGreen;
    public static int gradStartRed;
    public static int gradStartBlue;
    public static int gradEndGreen;
    public static int gradEndRed;
    public static int gradEndBlue;

    // Screen
    public int screenWidth;
    public int screenHeight;
    public GameView owner;

    // Character reveal progress
    public short revealIndex = 0;

    // Menu content
    public int itemCount = 0;
    public char[][] itemChars;
    public short[] itemLengths;
    public boolean[][] itemRevealed;
    public boolean[] itemEnabled;
    public String[] itemTexts;
    public char[] titleChars;
    public short titleLength = 0;
    public boolean[] titleRevealed;
    public short pendingIndex = 0;
    public short spacing = 5;
    public short startItem = 1;
    /**
     * Cleared by the music and sound toggles in activate so that update reveals the rebuilt sound
     * menu at once instead of scrambling it; update then sets it back to true.
     */
    public boolean needsRefresh = true;
    /**
     * Number of scramble passes. paintMenu runs two passes per call, so with 36 a full reveal
     * takes 18 paints: passes 0 to 25 use 'a' to 'z' and passes 26 to 35 use the ten digits.
     */
    public short revealLimit = 36;

    // Layout
    public Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * The width of 'M' serves as a fixed column width for the proportional font, so all horizontal
     * layout is done in columns of this size.
     */
    public int charWidth = font.charWidth('M');
    /**
     * Row pitch is the font height plus 3 pixels; rows are placed at row * lineHeight.
     */
    public int lineHeight = font.getHeight() + 3;
    public int topRow = 0;
    public int visibleRows = 0;
    public int visibleCols = 0;
    public short scrollOffset = 0;
    public short visibleItems = 0;
    public short cursorRow = 0;
    public int centerCol = 0;
    /**
     * Index of the first item with the greatest length; paintMenu sizes the bracket box from it.
     */
    public short longestItem = 0;

    // Selection
    public byte menuType = -1;
    /**
     * Index into the full item list, not the visible window; clampScroll derives cursorRow from
     * it.
     */
    public short selected = 0;

    // Bracket animation
    public short bracketOffset = 0;
    /**
     * update raises this to 60 during a queued switch and lowers it to 4 afterwards, so idle
     * brackets pulse between 0 and 4 pixels.
     */
    public short bracketTarget = 4;
    /**
     * Pixels moved per tick by updateBracket; a negative value is a delay that counts up by one
     * per tick before movement resumes.
     */
    public short animVelocity = 0;
    public boolean bracketGrowing = true;

    // Pending action
    public boolean pendingAction = false;
    public byte pendingType = 0; // 0=main, 1=sound, 2=difficulty, 3=levels
    public short pendingParam = 0;

    // Wave background
    public short waveCount = 4;
    public short[] waveY;
    public boolean[] waveDown;
    public short[] waveSpeed;

    // Gradient
    public int gradientSlopeGreen;
    public int gradientSlopeRed;
    public int gradientSlopeBlue;
    public int waveStep = 5;
    /**
     * Brightness added to the gradient's mid-screen colour; paintGradient bounces it between 6 and
     * 51 in steps of waveStep.
     */
    public int pulseValue = 11;

    // Chosen difficulty
    public short difficulty = 0; // 0=easy, 1=hard

    /**
     * loadParams runs first, so a wave count read from the file replaces the default 4 before
     * initWaves sizes the wave arrays. The screen is fixed at 176 by 208 pixels, and the row and
     * column counts are derived from it. A one-item empty menu is built and fully revealed so the
     * paint methods have arrays to read before any real menu opens.
     */
    public MenuScreen(GameView owner) {
        loadParams();
        this.owner = owner;
        this.screenWidth = 176;
        this.screenHeight = 208;
        visibleRows = screenHeight / lineHeight;
        visibleCols = screenWidth / charWidth;
        centerCol = screenWidth / charWidth / 2;
        initEmptyMenu();
        revealAll();
        clampScroll();
        initWaves(waveCount);
    }

    /** Initializes wave background slots. */
    public void initWaves(int count) {
        waveCount = (short) count;
        waveY = new short[waveCount];
        waveDown = new boolean[waveCount];
        waveSpeed = new short[waveCount];
        for (int idx = 0; idx < waveCount; idx++) {
            // Speeds follow (idx*2 % 6) + 2, giving 2, 4, 6, 2 for idx 0 to 3. Waves start 2
            // pixels apart at the top, and even-indexed waves get waveDown set, which paintWaves
            // treats as decreasing y.
            waveSpeed[idx] = (short) ((idx * 2 % 6) + 2);
            waveY[idx] = (short) (idx * 2);
            if ((idx & 1) == 0) waveDown[idx] = true;
            else waveDown[idx] = false;
        }
    }

    /** Loads color parameters from /menu_par.dat. */
    public final boolean loadParams() {
        // Reads thirteen colour ints and then the wave count as a short, in exactly this order.
        // Any exception, including a missing resource, returns false and leaves the fields not yet
        // read at their previous values; the constructor ignores the result.
        try {
            DataInputStream stream =
                new DataInputStream(getClass().getResourceAsStream("/menu_par.dat"));
            checkedColor = stream.readInt();
            titleColor = stream.readInt();
            idleColor = stream.readInt();
            cursorColor = stream.readInt();
            dimColor = stream.readInt();
            frameColor = stream.readInt();
            waveColor = stream.readInt();
            gradStartGreen = stream.readInt();
            gradStartRed = stream.readInt();
            gradStartBlue = stream.readInt();
            gradEndGreen = stream.readInt();
            gradEndRed = stream.readInt();
            gradEndBlue = stream.readInt();
            waveCount = stream.readShort();
            stream.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /** Sets the menu title from a string. */
    public void setTitle(String title) {
        // All reveal flags start false, so the title scrambles in during the next reveal unless
        // revealAll runs.
        titleLength = (short) title.length();
        titleChars = new char[titleLength];
        titleRevealed = new boolean[titleLength];
        title.getChars(0, titleLength, titleChars, 0);
        for (int i = 0; i < titleLength; i++) titleRevealed[i] = false;
    }

    /** Allocates item arrays for the given count. */
    public void allocateItems(int count) {
        // Must precede filling itemTexts and calling finishItems, because it replaces every item
        // array with one sized for count.
        itemCount = count;
        itemChars = new char[itemCount][];
        itemLengths = new short[itemCount];
        itemTexts = new String[itemCount];
        itemRevealed = new boolean[itemCount][];
        // At most four fewer items than screen rows are shown, centred vertically. With 13 rows
        // and 7 items, visibleItems is min(9, 7) = 7 and topRow is 6 - 3 + 1 = 4.
        visibleItems = (short) (screenHeight / lineHeight - 4);
        if (itemCount < visibleItems) visibleItems = (short) itemCount;
        topRow = (screenHeight / lineHeight) / 2 - visibleItems / 2 + 1;
        scrollOffset = 0;
        itemEnabled = new boolean[itemCount];
        // Resetting revealIndex restarts the scramble reveal for the new menu.
        revealIndex = 0;
        // Brackets start 30 pixels out and shrink at 10 per tick, so they close in on the new
        // cursor row.
        bracketOffset = 30;
        bracketGrowing = false;
        animVelocity = 10;
    }

    /** Finalizes item setup after texts are set. */
    public void finishItems() {
        // Every itemTexts entry must be set before this runs. Characters are copied into itemChars
        // and itemTexts is then dropped, so the texts cannot be edited again until the next
        // allocateItems. All items become enabled here, and builders disable entries afterwards.
        for (int i = 0; i < itemCount; i++) {
            itemLengths[i] = (short) itemTexts[i].length();
            itemChars[i] = new char[itemLengths[i]];
            itemTexts[i].getChars(0, itemLengths[i], itemChars[i], 0);
        }
        for (int i = 0; i < itemCount; i++) {
            itemRevealed[i] = new boolean[itemLengths[i]];
            for (int ch = 0; ch < itemLengths[i]; ch++) {
                itemRevealed[i][ch] = false;
            }
        }
        longestItem = 0;
        // The strict comparison keeps the first of equally long items; lengths 5, 8, 8 give
        // longestItem 1.
        for (short item = 0; item < itemCount; item++) {
            itemEnabled[item] = true;
            if (itemLengths[item] > itemLengths[longestItem]) longestItem = item;
        }
        itemTexts = null;
    }

    /** Instantly reveals all titles and items. */
    public void revealAll() {
        // Replaces each item's flag array with an all-true one and marks the title revealed. It
        // leaves revealIndex alone, so paintMenu keeps running reveal passes and hides the
        // brackets until revealIndex reaches revealLimit.
        for (int i = 0; i < itemCount; i++) {
            itemRevealed[i] = new boolean[itemLengths[i]];
            for (int ch = 0; ch < itemLengths[i]; ch++) itemRevealed[i][ch] = true;
        }
        for (int i = 0; i < titleLength; i++) titleRevealed[i] = true;
    }

    /** Builds an empty menu. */
    public void initEmptyMenu() {
        // menuType -1 marks this placeholder: update does not call requestExit for it, and cancel
        // ignores it.
        allocateItems(1);
        itemTexts[0] = "";
        finishItems();
        setTitle("");
        menuType = -1;
    }

    /** Builds the main menu. */
    public void buildMainMenu() {
        // Slots 0 to 6 of GameText.menuTexts[0] become the items and slot 7 the title. When this
        // is reached through openMenu, the selected value set below is overwritten by the param
        // passed in.
        allocateItems(7);
        itemTexts[0] = GameText.menuTexts[0][0];
        itemTexts[1] = GameText.menuTexts[0][1];
        itemTexts[2] = GameText.menuTexts[0][2];
        itemTexts[3] = GameText.menuTexts[0][3];
        itemTexts[4] = GameText.menuTexts[0][4];
        itemTexts[5] = GameText.menuTexts[0][5];
        itemTexts[6] = GameText.menuTexts[0][6];
        finishItems();
        setTitle(GameText.menuTexts[0][7]);
        // Item 0 is only reachable while a game can be continued, because moveUp and moveDown
        // skip disabled items.
        if (!owner.canContinue) itemEnabled[0] = false;
        // Starts on item 2, which opens the difficulty menu in activate.
        selected = 2;
        menuType = 0;
    }

    /** Builds the difficulty menu. */
    public void buildDifficultyMenu() {
        // Slots 0 to 2 of menuTexts[1] become the items and slot 3 the title; no item is disabled.
        allocateItems(3);
        itemTexts[0] = GameText.menuTexts[1][0];
        itemTexts[1] = GameText.menuTexts[1][1];
        itemTexts[2] = GameText.menuTexts[1][2];
        finishItems();
        setTitle(GameText.menuTexts[1][3]);
        menuType = 2;
    }

    /** Builds the level selection menu. */
    public void buildLevelMenu() {
        // Eleven items: ten levels and a Back entry at index 10, with slot 11 as the title.
        allocateItems(11);
        itemTexts[0] = GameText.menuTexts[2][0];
        itemTexts[1] = GameText.menuTexts[2][1];
        itemTexts[2] = GameText.menuTexts[2][2];
        itemTexts[3] = GameText.menuTexts[2][3];
        itemTexts[4] = GameText.menuTexts[2][4];
        itemTexts[5] = GameText.menuTexts[2][5];
        itemTexts[6] = GameText.menuTexts[2][6];
        itemTexts[7] = GameText.menuTexts[2][7];
        itemTexts[8] = GameText.menuTexts[2][8];
        itemTexts[9] = GameText.menuTexts[2][9];
        itemTexts[10] = GameText.menuTexts[2][10];
        // Shifts the list one row below where allocateItems centred it.
        topRow++;
        // The progress count for the chosen difficulty decides how many levels are open.
        if (difficulty == 0) startItem = owner.progressEasy;
        else startItem = owner.progressHard;
        finishItems();
        setTitle(GameText.menuTexts[2][11]);
        // Items from startItem up are disabled and Back is then re-enabled. With progress 3,
        // levels 0 to 2 stay selectable and 3 to 9 are dimmed.
        for (short item = startItem; item < itemCount; item++) itemEnabled[item] = false;
        itemEnabled[10] = true;
        menuType = 3;
    }

    /** Builds the music and sound settings menu. */
    public void buildSoundMenu() {
        // The labels reflect the current state: slots 0 and 1 when music or sound is on, slots 5
        // and 6 when off. Slot 2 is Back and slot 3 the title.
        allocateItems(3);
        if (owner.musicEnabled) itemTexts[0] = GameText.menuTexts[3][0];
        else itemTexts[0] = GameText.menuTexts[3][5];
        if (owner.soundOn) itemTexts[1] = GameText.menuTexts[3][1];
        else itemTexts[1] = GameText.menuTexts[3][6];
        itemTexts[2] = GameText.menuTexts[3][2];
        finishItems();
        // The loop disables items 0 and 1, and the next two lines enable them again, so all three
        // items remain selectable.
        for (int i = 0; i < itemCount - 1; i++) itemEnabled[i] = false;
        itemEnabled[0] = true;
        itemEnabled[1] = true;
        setTitle(GameText.menuTexts[3][3]);
        menuType = 1;
    }

    /** Per-tick update: bracket animation and pending menu switches. */
    public void update() {
        // Runs each tick while the menu is active. fastForward on the game state is zeroed, and
        // requestExit is called on the owner whenever a real menu is shown and exitRequested is
        // false.
        if (owner.gameState != null) owner.gameState.fastForward = 0L;
        if (menuType != -1 && !owner.exitRequested) owner.requestExit();
        // Brackets stay still until the scramble reveal is complete.
        if (revealIndex >= revealLimit) updateBracket();
        if (pendingAction) {
            animVelocity = 10;
            // A queued switch runs in two stages: the brackets grow at 10 per tick toward 60, and
            // once they pass 30 the new menu opens. For example, from 4 they reach 14, 24 and 34,
            // then openMenu runs. allocateItems then sets them to 30 and shrinking, and
            // bracketTarget 4 sets the idle pulse size.
            if (bracketOffset < 30) {
                bracketTarget = 60;
                bracketGrowing = true;
            } else {
                openMenu(pendingType, pendingParam);
                bracketTarget = 4;
                if (!needsRefresh) { revealAll(); needsRefresh = true; }
                pendingAction = false;
            }
        }
    }

    /** Bracket slide animation. */
    public void updateBracket() {
        // Moves the offset by animVelocity toward bracketTarget while growing, or toward 0 while
        // shrinking, and flips direction at velocity 1 once a bound is reached. After a menu opens
        // at 30 with velocity 10, the offset goes 20, 10, 0 and then pulses by 1 between 0 and
        // bracketTarget. It can overshoot a bound by less than one step.
        if (animVelocity < 0) { animVelocity++; return; }
        if (bracketGrowing) {
            if (bracketOffset < bracketTarget) bracketOffset += animVelocity;
            else { animVelocity = 1; bracketGrowing = false; }
        } else {
            if (bracketOffset > 0) bracketOffset -= animVelocity;
            else { animVelocity = 1; bracketGrowing = true; }
        }
    }

    /** Opens a menu by type. */
    public void openMenu(byte type, short param) {
        // An unknown type keeps the current menu but still sets selected and rescrolls. The param
        // overrides any cursor a builder chose, and clampScroll has to follow because
        // allocateItems reset scrollOffset to 0.
        switch (type) {
            case 0: buildMainMenu(); break;
            case 1: buildSoundMenu(); break;
            case 2: buildDifficultyMenu(); break;
            case 3: buildLevelMenu(); break;
            default: break;
        }
        selected = param;
        clampScroll();
    }

    /** Clamps scroll so selected is visible. */
    public void clampScroll() {
        // When every item fits, the cursor row equals selected. Otherwise the window scrolls just
        // far enough to include selected, and cursorRow is recomputed at the end, so the
        // assignments inside the branches do not survive. With 9 of 11 items visible and selected
        // 10, scrollOffset becomes 2 and cursorRow 8.
        if (visibleItems >= itemCount) {
            cursorRow = selected;
            return;
        }
        if (selected > scrollOffset + visibleItems - 1) {
            cursorRow = visibleItems;
            scrollOffset = (short) (selected - visibleItems + 1);
        } else if (selected < scrollOffset) {
            scrollOffset = selected;
            cursorRow = 0;
        }
        cursorRow = (short) (selected - scrollOffset);
    }

    /** Moves cursor up. */
    public void moveUp() {
        // playTone takes a note, a duration in milliseconds and a volume; failures are swallowed
        // so navigation still works without audio.
        if (owner.soundOn) {
            try { javax.microedition.media.Manager.playTone(100, 50, 100); }
            catch (Exception e) { }
        }
        // Steps backwards with wrap-around until an enabled item is found, so at least one item
        // must be enabled or the loop never ends. From item 1 in the main menu with item 0
        // disabled, it wraps to 6.
        do {
            selected--;
            if (selected < 0) selected = (short) (itemCount - 1);
        } while (!itemEnabled[selected]);
        clampScroll();
    }

    /** Moves cursor down. */
    public void moveDown() {
        if (owner.soundOn) {
            try { javax.microedition.media.Manager.playTone(100, 50, 100); }
            catch (Exception e) { }
        }
        // The same search runs forwards: from item 6 with item 0 disabled, it wraps to 0, skips it
        // and lands on 1.
        do {
            selected++;
            if (selected >= itemCount) selected = 0;
        } while (!itemEnabled[selected]);
        clampScroll();
    }

    /** Key handler with no action for any menu. */
    public void handleLeft() {
        switch (menuType) {
            default: break;
        }
    }

    /** Key handler with no action for any menu. */
    public void handleRight() {
        switch (menuType) {
            default: break;
        }
    }

    /** Activates the selected menu item. */
    public void activate() {
        if (owner.soundOn) {
            try { javax.microedition.media.Manager.playTone(90, 50, 100); }
            catch (Exception e) { }
        }
        // While the reveal is still running, a press only completes it and returns, so a second
        // press is needed to act on the item.
        if (revealIndex < revealLimit) {
            revealIndex = revealLimit;
            revealAll();
            return;
        }
        switch (menuType) {
            case 0: // Main
                switch (selected) {
                    case 0: // Continue
                        // Continue changes screenState only when a game state exists.
                        if (owner.gameState != null) { owner.screenState = 3; }
                        break;
                    case 1:
                        openMenu((byte)0, (short)1);
                        // The introduction, text 15, is shown on the text screen.
                        owner.gameState.dialog.loadText(15);
                        owner.gameState.dialog.skipped = true;
                        owner.screenState = 2;
                        break;
                    case 2: // New game: difficulty menu
                        pendingParam = 0; pendingType = 2; pendingAction = true;
                        break;
                    case 3: // Sound menu
                        pendingParam = 1; pendingType = 1; pendingAction = true;
                        break;
                    case 4:
                        // Rebuilds the main menu at once with the cursor kept on this item, then
                        // shows text 14 on the text screen; item 5 does the same with text 11.
                        openMenu((byte)0, (short)4);
                        owner.gameState.dialog.loadText(14);
                        owner.gameState.dialog.skipped = true;
                        owner.screenState = 2;
                        break;
                    case 5:
                        openMenu((byte)0, (short)5);
                        owner.gameState.dialog.loadText(11);
                        owner.gameState.dialog.skipped = true;
                        owner.screenState = 2;
                        break;
                    case 6: // Exit
                        owner.quitting();
                        break;
                }
                break;
            case 2: // Difficulty
                switch (selected) {
                    // Items 0 and 1 both open the level list, and the item index chosen
                    // becomes difficulty, which decides whether levels play on hard.
                    case 0: pendingParam = 0; pendingType = 3; pendingAction = true; difficulty = selected; break;
                    case 1: pendingParam = 0; pendingType = 3; pendingAction = true; difficulty = selected; break;
                    // Back returns to the main menu with the cursor on item 2, the entry that
                    // opened this menu.
                    case 2: pendingParam = 2; pendingType = 0; pendingAction = true; break;
                }
                break;
            case 3: // Levels
                if (selected == 10) { // Back
                    // Returns to the difficulty menu with the cursor on the entry that opened this
                    // level list.
                    pendingParam = difficulty; pendingType = 2; pendingAction = true;
                    break;
                }
                // Item indices become one-based level numbers, so item 0 selects level 1, and
                // hardMode follows the difficulty chosen earlier.
                if (owner.gameState != null) {
                    if (difficulty == 1) owner.gameState.hardMode = true;
                    else owner.gameState.hardMode = false;
                    owner.gameState.selectLevel(selected + 1);
                }
                // screenState is set to 2 even when there is no game state.
                owner.screenState = 2;
                break;
            case 1: // Sound
                switch (selected) {
                    case 0: // Toggle music
                        // Turning music off also calls the owner's singleMedia(6) and
                        // stopMedia(false). The sound menu is then requeued with the cursor on
                        // this item so its label shows the new state.
                        owner.musicEnabled = !owner.musicEnabled;
                        if (!owner.musicEnabled) {
                            owner.singleMedia(6);
                            owner.stopMedia(false);
                        }
                        pendingParam = 0; pendingType = 1; pendingAction = true; needsRefresh = false;
                        break;
                    case 1: // Toggle sound
                        owner.soundOn = !owner.soundOn;
                        // Requeues the sound menu on item 1 so the label switches between slots 1
                        // and 6.
                        pendingParam = 1; pendingType = 1; pendingAction = true; needsRefresh = false;
                        break;
                    case 2: // Back
                        // Back returns to the main menu on item 3, the entry that opened this
                        // menu.
                        pendingParam = 3; pendingType = 0; pendingAction = true;
                        break;
                    default: break;
                }
                break;
        }
    }

    /** Cancels the current menu. */
    public void cancel() {
        if (owner.soundOn) {
            try { javax.microedition.media.Manager.playTone(80, 50, 100); }
            catch (Exception e) { }
        }
        switch (menuType) {
            // Cancel goes back to the parent menu with the cursor on the entry that opened this
            // one; the main and empty menus ignore it.
            case 1: pendingParam = 3; pendingType = 0; pendingAction = true; break;
            case 2: pendingParam = 2; pendingType = 0; pendingAction = true; break;
            case 3: pendingParam = difficulty; pendingType = 2; pendingAction = true; break;
            default: break;
        }
    }

    /** Paints the animated gradient background. */
    public void paintGradient(Graphics graphics, boolean clear) {
        // Fills the screen black and then draws coloured lines on even rows only, so odd rows stay
        // black.
        graphics.setFont(font);
        graphics.setColor(-16777216);
        // With clear set, the clip is first widened to the whole screen.
        if (clear) graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // From 11 the pulse rises by 5 up to 51, steps back to 46 and reverses, falls to 6, then
        // steps back to 11 and rises again.
        if (pulseValue < 50 && pulseValue > 10) pulseValue += waveStep;
        else { pulseValue -= waveStep; waveStep = -waveStep; }
        // Slopes are per-row colour changes scaled by 10000 over half the screen height. With end
        // 0, start 40 and pulse 11, the slope is 51 * 10000 / 104 = 4903, so row 100 gets 49.
        gradientSlopeGreen = (gradStartGreen + pulseValue - gradEndGreen) * 10000 / (screenHeight / 2);
        gradientSlopeRed = (gradStartRed + pulseValue - gradEndRed) * 10000 / (screenHeight / 2);
        gradientSlopeBlue = (gradStartBlue + pulseValue - gradEndBlue) * 10000 / (screenHeight / 2);
        for (int row = 0; row < screenHeight; row += 2) {
            int green;
            int red;
            int blue;
            // The top half ramps from the end colour at row 0 to the start colour plus pulse at
            // the middle row, and the bottom half mirrors it back down.
            if (row < screenHeight / 2) {
                green = gradEndGreen + row * gradientSlopeGreen / 10000;
                red = gradEndRed + row * gradientSlopeRed / 10000;
                blue = gradEndBlue + row * gradientSlopeBlue / 10000;
            } else {
                green = gradEndGreen + (screenHeight - row) * gradientSlopeGreen / 10000;
                red = gradEndRed + (screenHeight - row) * gradientSlopeRed / 10000;
                blue = gradEndBlue + (screenHeight - row) * gradientSlopeBlue / 10000;
            }
            // Values are not clamped to 0..255.
            graphics.setColor(red, green, blue);
            graphics.drawLine(0, row, screenWidth, row);
        }
    }

    /** Paints the menu overlay (title, items, brackets, reveal animation). */
    public void paintMenu(Graphics graphics) {
        // Each call runs two reveal passes. A pass reveals every item or title character that
        // equals its glyph, equals the glyph's upper-case form, or lies outside '0' to 'z', such
        // as a space.
        if (revealIndex < revealLimit) {
            for (int pass = 0; pass < 2; pass++) {
                char glyph = (char)(97 + revealIndex % revealLimit);
                // Past 'z' the glyph becomes a digit; revealIndex 28 gives 125, so '8' is used.
                if (glyph > 122) glyph = (char)(48 + revealIndex % 10);
                graphics.setColor(idleColor);
                for (int item = 0; item < itemCount; item++) {
                    for (int ch = 0; ch < itemLengths[item]; ch++) {
                        if (glyph == itemChars[item][ch] ||
                            (char)(glyph - 32) == itemChars[item][ch] ||
                            itemChars[item][ch] < '0' || itemChars[item][ch] > 'z') {
                            itemRevealed[item][ch] = true;
                        }
                    }
                }
                for (int item = 0; item < titleLength; item++) {
                    if (glyph == titleChars[item] || (char)(glyph - 32) == titleChars[item] ||
                        titleChars[item] < '0' || titleChars[item] > 'z') {
                        titleRevealed[item] = true;
                    }
                }
                revealIndex++;
            }
        } else {
            // The bracket box spans the longest item's columns plus margins and sits on the cursor
            // row, so its width stays fixed as the cursor moves.
            int left = centerCol - itemLengths[longestItem] / 2;
            graphics.setColor(frameColor);
            int x1 = left * charWidth - charWidth / 2 - 5;
            int y1 = (topRow + cursorRow) * lineHeight - 4;
            int x2 = x1 + (itemLengths[longestItem] + 2) * charWidth + 5;
            int y2 = y1 + lineHeight - 3 + 6;
            // Each corner is two 3-pixel strokes pushed diagonally outward by bracketOffset.
            graphics.drawLine(x1 - bracketOffset, y1 - bracketOffset, x1 - bracketOffset, y1 - bracketOffset + 3);
            graphics.drawLine(x1 - bracketOffset, y1 - bracketOffset, x1 - bracketOffset + 3, y1 - bracketOffset);
            graphics.drawLine(x2 + bracketOffset, y1 - bracketOffset, x2 + bracketOffset, y1 - bracketOffset + 3);
            graphics.drawLine(x2 + bracketOffset, y1 - bracketOffset, x2 + bracketOffset - 3, y1 - bracketOffset);
            graphics.drawLine(x1 - bracketOffset, y2 + bracketOffset, x1 - bracketOffset, y2 + bracketOffset - 3);
            graphics.drawLine(x1 - bracketOffset, y2 + bracketOffset, x1 - bracketOffset + 3, y2 + bracketOffset);
            graphics.drawLine(x2 + bracketOffset, y2 + bracketOffset, x2 + bracketOffset, y2 + bracketOffset - 3);
            graphics.drawLine(x2 + bracketOffset, y2 + bracketOffset, x2 + bracketOffset - 3, y2 + bracketOffset);
        }
        // Draws only the visible window, mapping screen row item to list entry item +
        // scrollOffset. Revealed characters use cursorColor on the cursor row, checkedColor when
        // enabled and dimColor otherwise. Hidden non-space characters show a placeholder glyph
        // that changes with revealIndex.
        for (int item = 0; item < visibleItems; item++) {
            for (int ch = 0; ch < itemLengths[item + scrollOffset]; ch++) {
                if (itemRevealed[item + scrollOffset][ch]) {
                    // Each line is centred on centerCol: with centerCol 11 and a length of 8 it
                    // starts at column 7, and each glyph is horizontally centred on its column's
                    // x.
                    int startCol = centerCol - itemLengths[item + scrollOffset] / 2;
                    if (item == cursorRow) graphics.setColor(cursorColor);
                    else if (itemEnabled[item + scrollOffset]) graphics.setColor(checkedColor);
                    else graphics.setColor(dimColor);
                    graphics.drawChar(itemChars[item + scrollOffset][ch], (ch + startCol) * charWidth, (item + topRow) * lineHeight, Graphics.HCENTER | Graphics.TOP);
                } else if (itemChars[item + scrollOffset][ch] != ' ') {
                    char glyph = (char)(97 + revealIndex * ch * item % revealLimit);
                    int startCol = centerCol - itemLengths[item + scrollOffset] / 2;
                    graphics.setColor(idleColor);
                    graphics.drawChar(glyph, (ch + startCol) * charWidth, (item + topRow) * lineHeight, Graphics.HCENTER | Graphics.TOP);
                }
            }
        }
        // The title uses the same centring on row 1, drawn in titleColor.
        for (int i = 0; i < titleLength; i++) {
            if (titleRevealed[i]) {
                int startCol = centerCol - titleLength / 2;
                graphics.setColor(titleColor);
                graphics.drawChar(titleChars[i], (i + startCol) * charWidth, 1 * lineHeight, Graphics.HCENTER | Graphics.TOP);
            } else if (titleChars[i] != ' ') {
                char glyph = (char)(97 + revealIndex * i % revealLimit);
                int startCol = centerCol - titleLength / 2;
                graphics.setColor(idleColor);
                graphics.drawChar(glyph, (i + startCol) * charWidth, 1 * lineHeight, Graphics.HCENTER | Graphics.TOP);
            }
        }
        if (menuType == -1) return;
    }

    /** Paints the animated wave decorations. */
    public void paintWaves(Graphics graphics) {
        // Each call draws every wave at its current y and then moves it. Waves with waveDown move
        // up by their speed and wrap to the bottom row when y drops below 3; the others move down
        // and wrap to row 0 past the bottom.
        for (int wave = 0; wave < waveCount; wave++) {
            graphics.setColor(waveColor);
            graphics.drawLine(0, waveY[wave], screenWidth, waveY[wave]);
            if (waveDown[wave]) {
                waveY[wave] -= waveSpeed[wave];
                if (waveY[wave] < 3) waveY[wave] = (short)(screenHeight - 1);
            } else {
                waveY[wave] += waveSpeed[wave];
                if (waveY[wave] > screenHeight - 1) waveY[wave] = 0;
            }
        }
    }
}
