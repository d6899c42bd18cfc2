/*
 * Plays the stages that have dialogue through the MissionPlay helpers. meet walks into a trigger
 * region and checks that the overlay opens and the world halts. page presses a key until the
 * overlay closes, painting and checking each page. reopen runs the world until a death reopens the
 * talk at a given page. Each test then checks what the talk leaves behind: hint index, locked
 * input, guard, patrol point, HUD text and screen state.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The talks of stages 3, 4, 6 and 10 in play: the alarm regions start them, deaths go on. */
public class DialogueTest extends MissionPlay {

    /** Walking into the region opens the overlay on the first page of dialogue row; play waits. */
    void meet(int row, int x, int y) {
        // walk returns false because the overlay stops it short. The unit is still between cells,
        // which lets plays() detect whether it moves on.
        assertFalse(walk(x, y, 0));
        assertTrue(v.showOverlay);
        assertEquals(0, gs.dialog.pageIndex);
        assertText(GameText.dialogueTexts[row]);
        assertNotEquals(0, gs.selectedUnit.offsetX + gs.selectedUnit.offsetY);
        assertFalse("the game waits", plays());
    }

    /** Whether GameLoop's update() moves the world on (the selected unit's step goes on). */
    boolean plays() {
        Entity u = gs.selectedUnit;
        int off = u.offsetX + u.offsetY;
        // A lastTick 400 ms in the past makes update() treat a frame as due. Resetting it to 0
        // keeps the game loop from stepping.
        gs.lastTick = System.currentTimeMillis() - 400;
        gs.update();
        gs.lastTick = 0;
        return off != u.offsetX + u.offsetY;
    }

    /**
     * Pages with key until the overlay closes, painting each page; returns the last page shown.
     * A page's marker, "." or its portrait's digit, stands in its first row only.
     */
    int page(int key) {
        int last = gs.dialog.pageIndex;
        // The cap of 200 presses ends a talk that never closes; the assertion after the loop then
        // fails.
        for (int i = 0; i < 200 && v.showOverlay; i++) {
            last = gs.dialog.pageIndex;
            // Rows last*10+1 up to last*10+9 must hold no marker line, while row last*10 may: page
            // 2 checks rows 21 to 29 but not 20.
            for (int k = last * 10 + 1; k < Math.min(last * 10 + 10, gs.dialog.lineCount); k++)
                assertFalse("marker inside page " + last,
                    gs.dialog.lines[k] != null && new String(gs.dialog.lines[k]).matches("[.0-9]"));
            // The view is made active only for the paint, so a page that fails to draw fails here.
            v.active = true;
            h.paintText();
            v.active = false;
            press(key);
        }
        assertFalse(v.showOverlay);
        return last;
    }

    /** A death reopens the talk at the page where its last segment ended. */
    void reopen(int page) {
        run(1000);
        assertTrue(v.showOverlay);
        assertTrue(v.alarm);
        assertEquals(page, gs.dialog.pageIndex);
        assertFalse("the game waits", plays());
    }

    @Test
    public void thievesRunAfterPageThreeAndTheirDeathOpensPagesFourToSix() throws Exception {
        begin(3, false);
        meet(0, 40, 20);
        // The talk closes after page 3 with pageIndex already on 4, where the thieves' death
        // resumes it.
        assertEquals(3, page(FIRE));
        assertEquals(4, gs.dialog.pageIndex);
        assertEquals(1, gs.hints.nextIndex);
        assertTrue(gs.civilians[10].active && gs.civilians[11].active);
        // Input stays locked while the thieves flee, yet the world still steps.
        assertTrue(gs.inputLocked);
        assertTrue(plays());
        reopen(4);
        assertFalse(gs.civilians[10].active || gs.civilians[11].active);
        assertFalse(gs.inputLocked);
        assertEquals(6, page(FIRE));
        assertTrue(gs.mission.flags[0]);
        assertFalse(gs.mission.alerted);
    }

    @Test
    public void doctorsTalkPagedToItsEndSendsHerToTheExit() throws Exception {
        begin(4, false);
        meet(1, 47, 39);
        // Paging with DOWN to the end at page 34 arms the doctor, gives her patrol point (4,4),
        // completes the stage and leaves the game running.
        assertEquals(34, page(v.getKeyCode(Canvas.DOWN)));
        Entity doc = gs.civilians[11];
        assertTrue(doc.armed);
        assertEquals(4, doc.patrolX[0]);
        assertEquals(4, doc.patrolY[0]);
        assertEquals("Evacuate", gs.mission.hudText);
        assertTrue(gs.mission.stageDone);
        assertEquals(3, v.screenState);
        assertTrue(plays());
    }

    @Test
    public void cezaryHuntsAdamAfterHisTalkAndHisDeathOpensPagesSevenAndEight() throws Exception {
        begin(6, false);
        // Every enemy but slot 0 dies first, so only Cezary can hit Adam.
        for (int i = 1; i < 16; i++) gs.enemies[i].damage(999, false);
        meet(2, 45, 12);
        assertEquals(6, page(FIRE));
        assertEquals(7, gs.dialog.pageIndex);
        Entity cezary = gs.enemies[0];
        assertSame(gs.units[0], cezary.guard);
        int hp = gs.units[0].health;
        for (int i = 0; i < 400 && gs.units[0].health == hp; i++) gs.step();
        assertTrue("Cezary fires at Adam", gs.units[0].health < hp);
        assertSame(cezary, gs.units[0].target);
        // Holding FIRE lets Adam shoot back at his target until Cezary dies, which reopens the
        // talk at page 7.
        hold(FIRE);
        reopen(7);
        assertFalse(cezary.active);
        assertTrue(gs.units[0].active);
        assertEquals(8, page(FIRE));
        assertEquals(3, v.screenState);
    }

    @Test
    public void tenthTalkBreaksForDragoAndTheBodyAndEndsTheMission() throws Exception {
        begin(10, false);
        for (int i = 0; i < 17; i++) gs.enemies[i].damage(999, false);
        // The four cells on row 4 are walked in turn before the talk region at (30,33) can be
        // reached.
        for (int x : new int[] {7, 28, 49, 70}) to(x, 4);
        meet(3, 30, 33);
        assertEquals(10, page(FIRE));
        assertEquals(11, gs.dialog.pageIndex);
        Entity drago = gs.enemies[21];
        assertTrue(drago.active);
        assertEquals(4, drago.state);
        assertEquals("Kill Drago", gs.mission.hudText);
        drago.damage(999, false);
        reopen(11);
        // The right soft key leaves the overlay for screen 1; FIRE on Continue returns to play,
        // where the talk reopens at page 11.
        press(MidletHarness.RIGHT_SOFT);
        v.active = true;
        h.paintText();
        v.active = false;
        assertFalse(v.showOverlay);
        for (int i = 0; i < 2 && v.screenState == 1; i++) press(FIRE); // Continue
        assertEquals(3, v.screenState);
        reopen(11);
        // The left soft key skips this segment, moving to page 14 and bringing enemies[22] in with
        // the HUD text menuTexts[4][18].
        press(SOFT);
        assertFalse(v.showOverlay);
        assertEquals(14, gs.dialog.pageIndex);
        assertTrue(gs.enemies[22].active);
        assertEquals(GameText.menuTexts[4][18], gs.mission.hudText);
        gs.enemies[22].damage(999, false);
        reopen(14);
        assertEquals(27, page(FIRE));
        // One more step ends the mission; waitFor polls until screen 2 shows completedCode 16.
        run(1);
        MidletHarness.waitFor("congratulations", () -> v.screenState == 2 && gs.completedCode == 16);
    }
}
