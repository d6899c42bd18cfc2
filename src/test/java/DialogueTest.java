import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** The talks that the alarm regions of stages 3, 4, 6 and 10 start in play (issue 6). */
public class DialogueTest extends MissionPlay {

    /** Walking into the region opens the overlay on the first page of dialogue row; play waits. */
    void meet(int row, int x, int y) {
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
        gs.lastTick = System.currentTimeMillis() - 400;
        gs.update();
        gs.lastTick = 0;
        return off != u.offsetX + u.offsetY;
    }

    /** Pages with key until the overlay closes; then the game goes on. */
    void page(int key) {
        for (int i = 0; i < 200 && v.showOverlay; i++) press(key);
        assertFalse(v.showOverlay);
        assertTrue(plays());
    }

    /** The next segment opens where the last one ended; the left soft key jumps to its end. */
    void skip(int next) {
        run(1);
        assertTrue(v.showOverlay);
        assertEquals(gs.hints.triggerPages[next - 2], gs.dialog.pageIndex);
        press(SOFT);
        assertFalse(v.showOverlay);
        assertEquals(next, gs.hints.nextIndex);
        assertTrue(gs.hints.revealed[next - 1]);
        assertEquals(gs.hints.triggerPages[next - 1], gs.dialog.pageIndex);
    }

    @Test
    public void thievesRunAtTheYardThenTheSoftKeySkipsTheRest() throws Exception {
        begin(3, false);
        meet(0, 40, 20);
        page(FIRE);
        assertEquals(1, gs.dialog.pageIndex);
        assertEquals(1, gs.hints.nextIndex);
        assertTrue(gs.civilians[10].active && gs.civilians[11].active);
        assertTrue(gs.inputLocked);
        skip(2);
        assertTrue(gs.mission.flags[0]);
        assertFalse(gs.mission.alerted);
    }

    @Test
    public void doctorsTalkPagedToItsEndSendsHerToTheExit() throws Exception {
        begin(4, false);
        meet(1, 47, 39);
        page(v.getKeyCode(Canvas.DOWN));
        Entity doc = gs.civilians[11];
        assertTrue(doc.armed);
        assertEquals(4, doc.patrolX[0]);
        assertEquals(4, doc.patrolY[0]);
        assertEquals("Evacuate", gs.mission.hudText);
        assertTrue(gs.mission.stageDone);
        assertEquals(3, v.screenState);
    }

    @Test
    public void cezaryJoinsAdamAfterHisTalk() throws Exception {
        begin(6, false);
        for (int i = 1; i < 16; i++) gs.enemies[i].damage(999, false);
        meet(2, 45, 12);
        page(FIRE);
        assertEquals(7, gs.dialog.pageIndex);
        assertSame(gs.units[0], gs.enemies[0].guard);
        int hp = gs.units[0].health;
        run(100);
        assertEquals("Cezary holds his fire", hp, gs.units[0].health);
        assertFalse(v.showOverlay);
    }

    @Test
    public void dragoHuntsAfterTheDoctorsTalkAndHisDeathOpensTheNext() throws Exception {
        begin(10, false);
        for (int i = 0; i < 17; i++) gs.enemies[i].damage(999, false);
        for (int x : new int[] {7, 28, 49, 70}) to(x, 4);
        meet(3, 30, 33);
        page(FIRE);
        assertEquals(11, gs.dialog.pageIndex);
        Entity drago = gs.enemies[21];
        assertTrue(drago.active);
        assertEquals(4, drago.state);
        assertEquals("Kill Drago", gs.mission.hudText);
        drago.damage(999, false);
        skip(2);
        assertTrue(gs.enemies[22].active);
        assertEquals(GameText.menuTexts[4][18], gs.mission.hudText);
    }
}
