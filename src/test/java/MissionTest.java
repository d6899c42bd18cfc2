import static org.junit.Assert.*;

import java.util.ArrayDeque;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/** Every stage won and lost through the real MIDlet, driven step by step. */
public class MissionTest extends MissionPlay {

    @Test
    public void missionOneWonOnEasyUnlocksMissionTwo() throws Exception {
        begin(1, false);
        // Only enemies 0 to 10 are killed, and that already sets the HUD text.
        for (int i = 0; i < 11; i++) gs.enemies[i].damage(999, false);
        assertEquals(GameText.menuTexts[4][12], gs.mission.hudText);
        to(19, 4);
        won(2);
        assertEquals(2, v.progressEasy);
        // An easy win leaves hard progress at 1.
        assertEquals(1, v.progressHard);
        // The view must be active for a frame to take the key that h.key waits on.
        v.active = true;
        h.key(MidletHarness.RIGHT_SOFT);
        h.choose(0, 2);
        h.choose(2, 0);
        MenuScreen r = h.menu(3);
        assertTrue(r.itemEnabled[1]);
        assertFalse(r.itemEnabled[2]);
    }

    @Test
    public void droidsShootAdamDeadThenGameOverAfterTheGrace() throws Exception {
        begin(1, false);
        to(34, 13);
        int i = 0;
        while (gs.units[0].active && i++ < 3000) gs.step();
        assertEquals(GameText.menuTexts[4][14], gs.mission.hudText);
        // The grace lasts 99 steps: after 98 the stage is still on, and the next step ends it.
        run(98);
        assertEquals(3, v.screenState);
        run(1);
        lost(12);
    }

    @Test
    public void twelfthKappalizedWhileAdamStandsOnTheExitWinsMissionTwo() throws Exception {
        begin(2, false);
        for (Entity e : gs.enemies) e.damage(999, false);
        for (int i = 12; i < 15; i++) gs.civilians[i].damage(999, false);
        // Eleven civilians below slot 12 are kappalized first. The twelfth must fall while Adam
        // stands on the exit.
        kappalize(11, 12);
        to(51, 21);
        run(20);
        // Standing on the exit with eleven does not win the stage.
        assertEquals(0, gs.completedCode);
        // Up to six tries, because the last civilian can move away before it is hit.
        for (int k = 0; k < 6 && gs.completedCode == 0; k++) {
            to(55, 21); // Adam steps aside while the agent goes next to the one left...
            select(1);
            Entity last = null;
            for (Entity c : gs.civilians) if (c.active && !c.marked) last = c;
            // At most 9 walks to get next to the last civilian.
            for (int i = 0; i < 9 && gs.selectedUnit.distance(last) > 1; i++) walk(last.tileX, last.tileY, 1);
            select(0); // ...Adam walks onto the exit...
            to(51, 21);
            assertTrue(gs.mission.reachedGoal);
            select(1); // ...and the agent kappalizes it where it stands
            arm(1);
            hold(FIRE);
            run(60);
            // The press releases fire so that the next try starts with the key up.
            press(FIRE);
            select(0);
        }
        won(3);
    }

    @Test
    public void killedDemonstratorGoesOnButKilledPeacefulCivilianIsDefeat() throws Exception {
        begin(2, false);
        // The death of civilian 12 leaves the stage going for 200 steps. The death of civilian 0
        // loses it after 100 steps.
        gs.civilians[12].damage(999, false);
        run(200);
        assertEquals(3, v.screenState);
        gs.civilians[0].damage(999, false);
        assertEquals(GameText.menuTexts[4][15], gs.mission.hudText);
        run(100);
        lost(13);
    }

    @Test
    public void missionThreeHandsItsSurvivorsToThirtyOne() throws Exception {
        begin(3, false);
        gs.units[2].damage(999, false);
        // Enemies in slots 2 and 3 stay alive while the others are killed.
        for (Entity e : gs.enemies) if (e.slot != 2 && e.slot != 3) e.damage(999, false);
        hold(FIRE);
        to(50, 20);
        MidletHarness.waitFor("stage 31 in play", () -> gs.levelId == 31 && v.screenState == 3);
        assertTrue(gs.units[0].active && gs.units[1].active);
        assertFalse(gs.units[2].active);
        Entity u = gs.selectedUnit;
        int x = u.tileX;
        // One manual update, as in plays(). lastTick is reset to 0 so that GameLoop adds no steps
        // of its own.
        u.move((byte) 103);
        gs.lastTick = System.currentTimeMillis() - 400;
        gs.update();
        gs.lastTick = 0;
        assertNotEquals("the game runs on after the hand-over", x, u.tileX);
    }

    @Test
    public void moduleCarriedToTheExitWinsThirtyOne() throws Exception {
        begin(31, false);
        hold(FIRE);
        to(23, 42);
        assertEquals(31, gs.levelId);
        to(38, 7);
        press(Canvas.KEY_NUM0);
        assertTrue(gs.selectedUnit.carrying && gs.mission.stageDone);
        to(23, 42);
        won(4);
        assertEquals(4, v.progressEasy);
    }

    @Test
    public void doctorEvacuatesAfterTheTalkAndTheSquadReachesTheExit() throws Exception {
        begin(4, false);
        hold(FIRE);
        to(47, 39);
        Entity doc = gs.civilians[11];
        assertTrue(gs.mission.stageDone && doc.armed);
        // Manhattan distance of the doctor to the exit at (4, 4).
        int d = Math.abs(doc.tileX - 4) + Math.abs(doc.tileY - 4);
        to(4, 4);
        assertTrue(Math.abs(doc.tileX - 4) + Math.abs(doc.tileY - 4) < d);
        won(5);
    }

    @Test
    public void doctorsDeathIsDefeat() throws Exception {
        for (int n : new int[] {4, 10}) {
            begin(n, false);
            // The doctor is civilian 11 in stage 4 and civilian 0 in stage 10.
            gs.civilians[n == 4 ? 11 : 0].damage(999, false);
            assertEquals(GameText.menuTexts[4][16], gs.mission.hudText);
            run(100);
            lost(13);
        }
    }

    @Test
    public void killingTheRebelsThenReachingTheExitWinsFiveAndSix() throws Exception {
        for (int n : new int[] {5, 6}) {
            begin(n, false);
            // In stage 6 the enemy in slot 0 stays alive, yet the stage already counts as done.
            for (Entity e : gs.enemies) if (n == 5 || e.slot > 0) e.damage(999, false);
            assertTrue(gs.mission.stageDone);
            to(gs.mission.triggerX, gs.mission.triggerY);
            won(n + 1);
        }
    }

    @Test
    public void antennaThenExitWinsSeven() throws Exception {
        begin(7, false);
        hold(FIRE);
        to(42, 15);
        assertEquals(0, gs.completedCode);
        to(32, 76);
        assertTrue(gs.mission.stageDone);
        to(42, 15);
        won(8);
    }

    @Test
    public void twelveKappalizedThenExitWinsEight() throws Exception {
        begin(8, false);
        for (Entity e : gs.enemies) e.damage(999, false);
        kappalize(12, 99);
        assertTrue(gs.mission.stageDone);
        to(50, 20);
        won(9);
    }

    @Test
    public void countdownRunsOutInEightOnHard() throws Exception {
        begin(8, true);
        // Step 4800 of the hard countdown loses the stage; 4799 still leave it in play.
        run(4799);
        assertEquals(3, v.screenState);
        run(1);
        lost(13);
    }

    @Test
    public void survivingTheCountdownWinsNine() throws Exception {
        begin(9, false);
        press(Canvas.KEY_STAR);
        hold(FIRE);
        // After 3599 steps the stage is not yet won, with wave 6 next. Step 3600 wins it.
        run(3599);
        assertEquals(0, gs.completedCode);
        assertEquals(6, gs.mission.nextWave);
        run(1);
        won(10);
    }

    @Test
    public void tenthFloorsDoctorAndDialogueEndInCongratulations() throws Exception {
        begin(10, false);
        for (int i = 0; i < 21; i++) gs.enemies[i].damage(999, false);
        for (int x : new int[] {7, 28, 49}) {
            to(x, 4);
            // Reaching each of these cells puts the unit 18 cells further east.
            assertEquals(x + 18, gs.selectedUnit.tileX);
        }
        to(70, 4);
        // Arriving at (70, 4) puts the unit on row 25.
        assertEquals(25, gs.selectedUnit.tileY);
        press(Canvas.KEY_STAR);
        hold(FIRE);
        walk(30, 33, 0);
        for (int k = 21; k < 23; k++) {
            while (v.showOverlay) press(v.getKeyCode(Canvas.DOWN));
            Entity e = gs.enemies[k];
            assertTrue(e.active);
            // a step about the Doctor's room must not start the talk that follows Drago's death
            if (k == 21) assertTrue("no Drago talk while he lives", walk(30, 35, 1));
            for (int i = 0; i < 30 && e.active; i++) {
                walk(e.tileX, e.tileY, 3);
                run(20);
            }
            assertFalse(e.active);
        }
        while (v.showOverlay) press(v.getKeyCode(Canvas.DOWN));
        run(1);
        MidletHarness.waitFor("congratulations", () -> v.screenState == 2 && gs.completedCode == 16);
        assertText(16);
        // Four fire presses page through the congratulations and return to the menu.
        press(FIRE);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        assertEquals(1, v.screenState);
    }

    @Test
    public void adamsDeathEndsTheOtherStagesAfterTheGrace() throws Exception {
        for (int n : new int[] {3, 31, 5, 6, 7, 9}) {
            begin(n, false);
            gs.units[0].damage(999, false);
            // Adam's death passes the selection to another unit.
            assertNotSame(gs.units[0], gs.selectedUnit);
            run(100);
            lost(12);
        }
    }
}

/** Starts a stage as the mission list does and plays it a step at a time, as GameLoop would. */
abstract class MissionPlay {
    static final int FIRE = -5, SOFT = MidletHarness.LEFT_SOFT;
    MidletHarness h;
    GameView v;
    GameState gs;

    /** Stage n from the menu: its briefing, then the left soft key starts play. */
    void begin(int n, boolean hard) throws Exception {
        h = MidletHarness.start();
        h.menu(0);
        v = h.view;
        gs = v.gameState;
        // With the view inactive GameLoop ignores keys, and the test drives every step itself.
        v.active = false;
        Thread.sleep(150);
        // The random generator is seeded with the stage number, so each stage replays the same
        // way.
        WCorporations.random.setSeed(n);
        gs.hardMode = hard;
        gs.selectLevel(n);
        v.screenState = 2;
        press(SOFT);
        assertEquals(3, v.screenState);
    }

    /** A key press and release, handled as GameLoop does in the current screen. */
    void press(int c) {
        hold(c);
        v.keyReleased(c);
        // handleGameInput is called only on the game screen, matching what GameLoop does there.
        if (v.screenState == 3) v.handleGameInput();
    }

    /**
     * A key pressed and kept down. keyPressed takes keys only while the view is active, so it is
     * for that call only; GameLoop, should it see that, does the same with the key, and its
     * update() steps nothing while lastTick is 0.
     */
    void hold(int c) {
        v.active = true;
        v.keyPressed(c);
        v.active = false;
        if (v.screenState == 2) gs.dialog.update();
        else if (v.screenState == 1) v.handleMenuInput();
        else v.handleGameInput();
    }

    /** Steps the world while the stage is on and not yet won. */
    void run(int steps) {
        int c = gs.completedCode;
        // Stops early when the screen changes, the completion code changes or an overlay opens.
        for (int i = 0; i < steps && v.screenState == 3 && gs.completedCode == c && !v.showOverlay; i++) gs.step();
    }

    boolean ground(int x, int y) {
        return gs.inside(x, y) && (gs.terrain[x][y] & 0xFC00) != 0 && (gs.terrain[x][y] & 127) != 34
            && (gs.objectMap[x][y] & 0x13C0) == 0;
    }

    /**
     * Walks the selected unit to within near of (x, y), as far as the overlay lets it: a BFS
     * distance map of the ground, then each cell a free neighbour with the least distance plus
     * twice its visits, so that actors in the way are walked round. False when not there.
     */
    boolean walk(int x, int y, int near) {
        // low is the nearest distance reached so far. stall counts moves made without getting any
        // closer.
        int hh = gs.mapHeight, all = gs.mapWidth * hh, code = gs.completedCode, low = all, stall = 0;
        int[] dist = new int[all], seen = new int[all];
        ArrayDeque<Integer> q = new ArrayDeque<>();
        for (int c = 0; c < all; c++) {
            dist[c] = -1;
            // Goal cells are the ground cells within near in both axes, at distance 0. For
            // example, near 2 gives a 5 by 5 square.
            if (ground(c / hh, c % hh) && Math.max(Math.abs(c / hh - x), Math.abs(c % hh - y)) <= near) {
                dist[c] = 0;
                q.add(c);
            }
        }
        while (!q.isEmpty()) {
            int c = q.poll();
            for (int d = 101; d <= 104; d++) {
                int nx = c / hh + GameState.dx(d), ny = c % hh + GameState.dy(d);
                if (ground(nx, ny) && dist[nx * hh + ny] < 0) {
                    dist[nx * hh + ny] = dist[c] + 1;
                    q.add(nx * hh + ny);
                }
            }
        }
        for (int i = 0; i < 4000 && v.screenState == 3 && gs.completedCode == code && !v.showOverlay; i++) {
            Entity u = gs.selectedUnit;
            int c = u.tileX * hh + u.tileY, best = 0, cost = 1 << 30;
            if (u.offsetX == 0 && u.offsetY == 0) {
                // Distance 0 means arrived. -1 means no ground path leads here, which returns
                // false.
                if (dist[c] <= 0) return dist[c] == 0;
                for (int d = 101; d <= 104; d++) {
                    int nx = u.tileX + GameState.dx(d), ny = u.tileY + GameState.dy(d), n = nx * hh + ny;
                    // The cost adds twice the visits to each distance. A neighbour at 3 visited
                    // twice costs 7 and loses to an unvisited one at 5.
                    if (gs.free(nx, ny) && dist[n] >= 0 && dist[n] + 2 * seen[n] < cost) {
                        best = d;
                        cost = dist[n] + 2 * seen[n];
                    }
                }
                // Visits count only when the unit stands whole on a cell, so mid-step positions
                // are never counted.
                seen[c]++;
                if (best > 0) u.move((byte) best);
                if (dist[c] < low) {
                    low = dist[c];
                    stall = 0;
                } else if (++stall % 30 == 0) {
                    // hemmed in (by kappalized followers): another unit draws them off a while
                    press(Canvas.KEY_NUM1);
                    run(20);
                    select(u.slot);
                }
            }
            gs.step();
        }
        return false;
    }

    /** Walks there, skipping any dialogue segment with the left soft key. */
    void to(int x, int y) {
        while (!walk(x, y, 0) && v.showOverlay) press(SOFT);
    }

    /** Kappalizes civilians (slots below maxSlot, westmost first) until the stage counts n. */
    void kappalize(int n, int maxSlot) {
        arm(1);
        // At most 100 targets, stopping once the stage is won.
        for (int k = 0; k < 100 && gs.mission.kills < n && gs.completedCode == 0; k++) {
            Entity best = null;
            for (Entity c : gs.civilians)
                if (c.active && !c.marked && c.slot < maxSlot && (best == null || c.tileX < best.tileX)) best = c;
            if (best == null) break;
            walk(best.tileX, best.tileY, 2);
            hold(FIRE);
            // Up to 12 steps of fire per target, stopping as soon as the count reaches n.
            for (int s = 0; s < 12 && gs.mission.kills < n; s++) run(1);
            v.keyReleased(FIRE);
            v.handleGameInput();
        }
    }

    /** Key 1 until squad member slot is the selected unit. */
    void select(int slot) {
        // At most four presses, enough to pass through the squad once.
        for (int i = 0; i < 4 && gs.selectedUnit != gs.units[slot]; i++) press(Canvas.KEY_NUM1);
    }

    /** Key 7 until the selected unit holds weapon w. */
    void arm(int w) {
        for (int i = 0; i < 7 && gs.selectedUnit.weapon != w; i++) press(Canvas.KEY_NUM7);
        assertEquals(w, gs.selectedUnit.weapon);
    }

    /** The dialog holds text t, or briefingTexts[id] for a number. */
    void assertText(Object t) {
        String[] lines = t instanceof String[] ? (String[]) t : GameText.briefingTexts[(Integer) t];
        assertEquals(lines.length, gs.dialog.lineCount);
        for (int i = 0; i < lines.length; i++)
            assertEquals(lines[i], gs.dialog.lines[i] == null ? "" : new String(gs.dialog.lines[i]));
    }

    /** The StateThread shows the briefing of the next stage. */
    void won(int next) {
        MidletHarness.waitFor("briefing " + next, () -> v.screenState == 2 && gs.levelId == next);
        assertText(next - 1);
    }

    /** The stage ended lost with that text; paging through it leads to the menu. */
    void lost(int text) {
        assertEquals(2, v.screenState);
        assertEquals(-1, gs.completedCode);
        assertText(text);
        // Two fire presses page through the defeat text and back to the menu.
        press(FIRE);
        press(FIRE);
        assertEquals(1, v.screenState);
    }
}
