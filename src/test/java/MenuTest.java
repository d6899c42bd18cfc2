/*
 * Starts the MIDlet headless through MidletHarness in every test and drives its title screens with
 * key events. It checks them through fields of GameView, MenuScreen and the TypewriterText held by
 * the game state. Unlike MissionPlay, these tests let the running game take each key and poll with
 * waitFor, since the screens change between reads. The static helpers read a menu label, tell
 * whether player 6 has started, and compare the typewriter buffer with a briefing text row by row.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The title screens of the real MIDlet, run headless: loading, menus, texts, exit, pause. */
public class MenuTest {

    static String label(MenuScreen r, int item) {
        return new String(r.itemChars[item]);
    }

    static boolean musicOn(GameView v) {
        // A null player 6 counts as music off, as does any state other than STARTED.
        return v.players[6] != null && v.players[6].getState() == Player.STARTED;
    }

    static void assertText(TypewriterText d, int id) {
        String[] t = GameText.briefingTexts[id];
        assertEquals(t.length, d.lineCount);
        // Null rows in the buffer stand for empty lines, so they must match "".
        for (int i = 0; i < t.length; i++) assertEquals(t[i], d.lines[i] == null ? "" : new String(d.lines[i]));
    }

    @Test
    public void startLoadsWithProgressThenRevealsMainMenu() throws Exception {
        MidletHarness h = MidletHarness.start();
        GameView v = h.view;
        // Screen 6 is loading. The loop samples postep until the screen changes and needs at least
        // two rises, so progress is shown in steps.
        assertEquals(6, v.screenState);
        assertNotNull(v.logo_bmp);
        assertNotNull(v.ladowanie_bmp);
        int last = v.postep, rises = 0;
        while (v.screenState == 6) {
            if (v.postep > last) { rises++; last = v.postep; }
            Thread.yield();
        }
        assertTrue("progress grew " + rises + " times", rises >= 2);
        assertTrue(v.assetsReady);
        MidletHarness.waitFor("main menu", () -> v.renderer.menuType == 0 && !v.renderer.pendingAction);
        MenuScreen r = v.renderer;
        // The main menu opens on item 2 with letters still being revealed. Once revealIndex
        // reaches revealLimit, every item letter and every non-space title letter is shown.
        assertEquals(2, r.selected);
        assertTrue(r.revealIndex < r.revealLimit);
        MidletHarness.waitFor("letters revealed", () -> r.revealIndex >= r.revealLimit);
        for (boolean[] item : r.itemRevealed) for (boolean c : item) assertTrue(c);
        for (int i = 0; i < r.titleLength; i++) assertTrue(r.titleRevealed[i] || r.titleChars[i] == ' ');
    }

    @Test
    public void mainMenuCursorSkipsContinueAndMusicPlays() throws Exception {
        MidletHarness h = MidletHarness.start();
        MenuScreen r = h.menu(0);
        // With no saved game item 0 is disabled, so UP goes from 2 to 1, then wraps past 0 to 6,
        // and DOWN wraps from 6 back to 1.
        assertFalse(r.itemEnabled[0]);
        h.action(Canvas.UP);
        assertEquals(1, r.selected);
        h.action(Canvas.UP);
        assertEquals(6, r.selected);
        h.action(Canvas.DOWN);
        assertEquals(1, r.selected);
        MidletHarness.waitFor("menu music", () -> musicOn(h.view));
        // Item 3 of menu 0 opens menu 1, the settings.
        h.choose(0, 3);
        h.menu(1);
    }

    @Test
    public void textsTypeOutPageByPageAndReturnToMenu() throws Exception {
        MidletHarness h = MidletHarness.start();
        GameView v = h.view;
        TypewriterText d = v.gameState.dialog;
        // full is the number of characters that one page can show.
        int full = v.renderer.visibleRows * v.renderer.visibleCols;
        h.choose(0, 5); // info: one page
        assertEquals(2, v.screenState);
        assertText(d, 11);
        // The first FIRE completes the page, and the second leaves the text for screen 1.
        h.action(Canvas.FIRE);
        assertTrue(d.charsShown >= full);
        h.action(Canvas.FIRE);
        assertEquals(1, v.screenState);

        h.choose(0, 4); // instructions: typed a character at a time, then turned, then skipped
        assertText(d, 14);
        // Two polls show charsShown growing while it is still below a page, so the text is typed
        // over time.
        MidletHarness.waitFor("typing", () -> d.charsShown > 2);
        int c = d.charsShown;
        MidletHarness.waitFor("more typing", () -> d.charsShown > c);
        assertTrue(d.charsShown < full);
        h.action(Canvas.DOWN);
        h.action(Canvas.DOWN);
        assertEquals(1, d.pageIndex);
        // The right soft key skips the rest of the text and returns to the menu.
        h.key(MidletHarness.RIGHT_SOFT);
        assertEquals(1, v.screenState);

        h.choose(0, 1); // introduction: every page, the last one holds the last line
        assertText(d, 15);
        int lastPage = 0;
        for (int i = 0; i < 100 && v.screenState == 2; i++) {
            lastPage = Math.max(lastPage, d.pageIndex);
            h.action(Canvas.FIRE);
        }
        assertEquals(1, v.screenState);
        // The highest page seen must be (lineCount-1)/(visibleRows-1): 25 lines with 9 rows gives
        // page 3.
        assertEquals("last page shown", (d.lineCount - 1) / (v.renderer.visibleRows - 1), lastPage);
    }

    @Test
    public void settingsToggleMusicAndSoundLabelsAtOnce() throws Exception {
        MidletHarness h = MidletHarness.start();
        GameView v = h.view;
        h.choose(0, 3);
        MenuScreen r = h.menu(1);
        assertEquals(GameText.menuTexts[3][0], label(r, 0));
        // Firing item 0 turns the music off and rebuilds the menu. The new label menuTexts[3][5]
        // is already fully revealed.
        h.choose(1, 0);
        MidletHarness.waitFor("music menu rebuilt", () -> !r.pendingAction);
        assertFalse(v.musicEnabled);
        assertEquals(GameText.menuTexts[3][5], label(r, 0));
        for (boolean ch : r.itemRevealed[0]) assertTrue(ch);
        assertFalse(musicOn(v));
        h.choose(1, 1);
        MidletHarness.waitFor("sound menu rebuilt", () -> !r.pendingAction);
        assertFalse(v.soundOn);
        assertEquals(GameText.menuTexts[3][6], label(r, 1));
        h.choose(1, 0);
        MidletHarness.waitFor("music back on", () -> v.musicEnabled && musicOn(v));
        // Item 2 returns to the main menu with the cursor on item 3, the one that opened settings.
        h.choose(1, 2);
        assertEquals(3, h.menu(0).selected);
    }

    @Test
    public void newGameListsOpenMissionsAndStartsMissionOne() throws Exception {
        MidletHarness h = MidletHarness.start();
        GameView v = h.view;
        h.choose(0, 2);
        MenuScreen r = h.menu(2);
        assertEquals(GameText.menuTexts[1][1], label(r, 1));
        // On easy with no saved progress only mission 0 and item 10 are enabled, and item 10 leads
        // back to menu 2.
        h.choose(2, 0); // easy: a first start has mission 1 only
        h.menu(3);
        for (int i = 0; i < 11; i++) assertEquals("mission " + i, i == 0 || i == 10, r.itemEnabled[i]);
        h.choose(3, 10);
        assertEquals(0, h.menu(2).selected);
        // A progressHard of 3 enables missions 0 to 2 on hard.
        v.progressHard = 3; // progress reached on hard
        h.choose(2, 1);
        h.menu(3);
        for (int i = 0; i < 11; i++) assertEquals("mission " + i, i < 3 || i == 10, r.itemEnabled[i]);
        h.choose(3, 10);
        h.choose(2, 0);
        // Easy then mission 0 loads stage 1 in normal mode with briefingTexts[0].
        h.choose(3, 0);
        MidletHarness.waitFor("mission 1 briefing", () -> v.gameState.levelId == 1 && v.screenState == 2);
        assertFalse(v.gameState.hardMode);
        assertText(v.gameState.dialog, 0);
    }

    @Test
    public void exitSavesProgressAndNextStartReadsIt() throws Exception {
        MidletHarness h = MidletHarness.start();
        h.menu(0);
        // Item 6 exits. start(true) keeps the record stores, so the new MIDlet must read 4 and 2
        // back.
        h.view.progressEasy = 4;
        h.view.progressHard = 2;
        h.choose(0, 6);
        MidletHarness.waitFor("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != h.midlet);
        GameView next = MidletHarness.start(true).view;
        assertEquals(4, next.progressEasy);
        assertEquals(2, next.progressHard);
    }

    @Test
    public void hiddenCanvasPausesUntilKeyFive() throws Exception {
        MidletHarness h = MidletHarness.start();
        GameView v = h.view;
        h.menu(0);
        MidletHarness.waitFor("menu music", () -> musicOn(v));
        // While hidden the view is inactive, the paint shows briefingTexts[17][0] and the music
        // pauses. key() does not wait here, UP changes nothing, and key 5 resumes play and music.
        v.hideNotify();
        assertFalse(v.active);
        assertTrue(h.paintText().contains(GameText.briefingTexts[17][0]));
        MidletHarness.waitFor("music paused", () -> !musicOn(v));
        h.action(Canvas.UP);
        assertFalse(v.active);
        h.key(Canvas.KEY_NUM5);
        assertTrue(v.active);
        MidletHarness.waitFor("music resumed", () -> musicOn(v));
    }
}
