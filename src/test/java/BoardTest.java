/*
 * Tests the board of a stage through the running MIDlet. start() fetches the harness, its view and
 * the view's GameState. Each test then feeds key events to the view and moves the world on by
 * calling GameState.step itself or through run. Walking is checked against Entity.step's pixel
 * offsets: entering a cell sets offsetX to -16, and each update on foot takes 4 off, so a cell
 * costs four steps. The tests look at map bits, camera focus, unit selection, vehicles, pickups,
 * pausing and the loaded data of every stage.
 */
import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The board of a stage, driven through the real MIDlet and its keys. */
public class BoardTest extends MissionPlay {
    private void start() throws Exception {
        h = MidletHarness.start();
        v = h.view;
        gs = v.gameState;
    }

    private void release(int k) {
        v.keyReleased(k);
        v.handleGameInput();
    }

    /**
     * Turns a direction 101-104 into a key code by index dir-101. arrow(101) is the code of DOWN,
     * which arrowKeysWalkCellByCell shows moving the unit to x+1.
     */
    private int arrow(int dir) {
        return v.getKeyCode(new int[] {DOWN, RIGHT, UP, LEFT}[dir - 101]);
    }

    /** Cell by cell: the arrow is held for the step that enters the next cell (or is blocked). */
    private void walk(int dir, int cells) {
        Entity u = gs.selectedUnit;
        for (int i = 0; i < cells; i++) {
            hold(arrow(dir));
            // This step takes 4 pixels off the -16 that the press set. The loop below then needs
            // three more steps to bring the unit to rest, and after the release no new cell
            // starts.
            gs.step();
            release(arrow(dir));
            while (u.offsetX != 0 || u.offsetY != 0) gs.step();
        }
    }

    @Test
    public void missionOneFromTheMenusBriefsThenPlays() throws Exception {
        start();
        gs.hardMode = true; // choosing easy must clear it
        h.choose(0, 2);
        h.choose(2, 0);
        h.choose(3, 0);
        // Waits until the view shows the briefing (state 2) of level 1.
        MidletHarness.waitFor("briefing", () -> v.screenState == 2 && gs.levelId == 1);
        assertFalse(gs.hardMode);
        Entity u = gs.units[0];
        assertSame(u, gs.selectedUnit);
        // Adam's easy full health, unitTypes[0].limit (200), because choosing easy cleared
        // hardMode.
        assertEquals(gs.unitTypes[0].limit, u.health);
        assertTrue(u.tileX == v.focusX && u.tileY == v.focusY);
        String[] b = GameText.briefingTexts[0];
        // selectLevel loads the briefing with loadText(n-1), so stage 1 shows briefingTexts[0].
        assertEquals(b.length, gs.dialog.lineCount);
        assertEquals(b[b.length - 1], new String(gs.dialog.lines[b.length - 1]));
        assertFalse(gs.dialog.skipped);
        // FIRE is pressed up to 40 times until the briefing gives way to play, state 3, the only
        // state in which GameState.update simulates.
        for (int i = 0; i < 40 && v.screenState == 2; i++) h.key(FIRE);
        assertEquals(3, v.screenState);
        // update sets lastTick only while in state 3, so a nonzero value means the world has begun
        // to run.
        MidletHarness.waitFor("the world runs", () -> gs.lastTick != 0);
    }

    @Test
    public void arrowKeysWalkCellByCell() throws Exception {
        begin(1, false);
        Entity u = gs.selectedUnit;
        int x = u.tileX, y = u.tileY;
        hold(arrow(101));
        // The press alone enters the next cell. move steps at once when the offset is 0, so tileX
        // is already x+1 and offsetX is -16 before any world step.
        assertTrue(u.moving && u.direction == 101 && u.tileX == x + 1 && u.offsetX == -16);
        // lift keeps only the 0x1800 bits of the old cell's objectMap and clears its terrain bits
        // 128 and 256.
        assertEquals(0, gs.objectMap[x][y] & 0xE03F | gs.terrain[x][y] & 0x80);
        // place wrote SQUAD|slot 0 into the new cell and set its terrain bit 128.
        assertEquals(GameState.SQUAD | 0x80, gs.objectMap[x + 1][y] & 0xE03F | gs.terrain[x + 1][y] & 0x80);
        gs.step();
        // After one step the offset is -16+4 = -12, and GameState.step copies it into panX.
        assertTrue(v.focusX == x + 1 && v.panX == -12);
        release(arrow(101));
        assertFalse(u.moving);
        // The remaining 12 pixels drain at 4 a step, well within 20 steps.
        run(20);
        assertTrue(u.tileX == x + 1 && v.panX == 0);
        walk(104, 4); // y 33 is no ground
        assertTrue(u.tileY == 32 && u.direction == 104);
        String bad = "";
        hold(arrow(101));
        run(9); // a cell takes 4 steps (200 ms): cells entered at the press and at steps 4, 8
        release(arrow(101));
        // Failures are gathered in bad so that both walking checks report in one assert.
        if (u.tileX != x + 4) bad += "9 steps walked " + (u.tileX - x - 1) + " cells, not 3; ";
        run(10);
        x = u.tileX;
        v.active = true; // a tap within one frame: both events come before the frame takes them
        v.keyPressed(arrow(101));
        v.active = false;
        release(arrow(101));
        run(20);
        if (u.tileX > x + 1) bad += "a tap walked " + (u.tileX - x) + " cells";
        assertEquals("", bad);
    }

    @Test
    public void walkingOntoTheExitSetsReachedGoal() throws Exception {
        begin(2, false); // (49,23), exit (51,21)
        walk(102, 2);
        walk(101, 1);
        // One cell short of the exit. enteredCell sets reachedGoal only on the cell equal to
        // triggerX/triggerY, and it goes false again on leaving that cell.
        assertFalse(gs.mission.reachedGoal);
        walk(101, 1);
        assertTrue(gs.selectedUnit.tileX == 51 && gs.mission.reachedGoal);
        walk(101, 1);
        assertFalse(gs.mission.reachedGoal);
    }

    @Test
    public void keyOneNextAgentStarGroup() throws Exception {
        begin(2, false);
        Entity a = gs.units[0], b = gs.units[1];
        press(KEY_NUM1);
        assertSame(b, gs.selectedUnit);
        assertEquals(b.tileX, v.focusX);
        press(KEY_NUM1); // units 2 and 3 are not on stage 2
        assertSame(a, gs.selectedUnit);
        press(KEY_STAR);
        assertTrue(gs.groupMode);
        int bx = b.tileX;
        // In group mode each step sets b's commander to the selected unit. think makes b follow it
        // until b is within one cell; the assert allows 2 because b may still be walking.
        walk(103, 4);
        run(10);
        assertSame(a, b.commander);
        assertTrue(b.tileX < bx - 2 && a.distance(b) <= 2);
        press(KEY_STAR);
        // With group mode off, b stays idle, and think follows a commander only when idle is
        // false.
        assertTrue(!gs.groupMode && b.idle);
        bx = b.tileX;
        walk(103, 3);
        run(10);
        assertEquals(bx, b.tileX);
    }

    @Test
    public void keyZeroCarMedkitAndAmmo() throws Exception {
        begin(1, false);
        for (Entity e : gs.enemies) e.frozen = true;
        Entity u = gs.selectedUnit;
        walk(103, 6);
        walk(102, 3); // (31,29): the car at (31,28) blocks the third cell
        assertEquals(29, u.tileY);
        // enterVehicle moves the car's 0x7c0 bits into vehicle, and place writes them back with
        // the squad bits, giving SQUAD|512.
        press(KEY_NUM0);
        assertTrue(u.inVehicle && !u.onFoot);
        assertEquals(GameState.SQUAD | 512, gs.objectMap[31][28] & 0xE3FF);
        walk(102, 2);
        assertEquals(0, gs.objectMap[31][28] & 0xE3FF);
        assertEquals(GameState.SQUAD | 512, gs.objectMap[31][26] & 0xE3FF);
        press(KEY_NUM0);
        assertTrue(u.onFoot && !u.inVehicle);
        // leaveVehicle tries directions 101 to 104 in order. The cell at x+1 was free, so the unit
        // lands at 32 and the car's 512 stays on (31,26).
        assertEquals(32, u.tileX);
        assertEquals(512, gs.objectMap[31][26] & 0xE3FF);

        // 150 off Adam's 200 leaves 50. The medkit, kind 0, brings health back to fullHealth.
        u.damage(150, false);
        walk(102, 2);
        walk(103, 13);
        walk(104, 5); // the medkit at (19,29)
        press(KEY_NUM0);
        assertEquals(gs.unitTypes[0].limit, u.health);
        assertNull(gs.pickupAt((short) 19, (short) 29));

        gs.selectLevel(4); // units 0 and 1 side by side, with Uzis
        Entity a = gs.units[0], b = gs.units[1];
        // Two presses of key 7 go through nextWeapon, which skips weapons whose ammo is below 0,
        // and end on the Uzi.
        press(KEY_NUM7);
        press(KEY_NUM7);
        assertEquals(2, a.weapon);
        b.ammo[2] = 10;
        int had = a.ammo[2];
        press(KEY_NUM0);
        // With no pickup underfoot, pickUp gives the neighbour half of a's ammo. Had a 60, a keeps
        // 30 and b gets 40, as long as ammoMax minus b's 10 is not smaller.
        assertEquals(had - had / 2, a.ammo[2]);
        assertEquals(10 + had / 2, b.ammo[2]);
    }

    @Test
    public void keyNineMinimapPausesTheWorld() throws Exception {
        begin(1, false);
        Entity u = gs.selectedUnit;
        String hud = gs.mission.hudText;
        hold(arrow(101)); // held while the map is open
        // The map opens while the arrow is held, and move does not step while mapOpen is set.
        press(KEY_NUM9);
        assertTrue(v.mapOpen);
        int x = u.tileX;
        v.active = true; // GameLoop runs its frames now
        h.paintText();
        assertEquals("", gs.mission.hudText); // blanked by paint's minimap branch
        // 600 ms would be about twelve steps, yet the unit stays put and lastTick remains 0.
        Thread.sleep(600);
        assertEquals(x, u.tileX);
        assertEquals(0, gs.lastTick);
        h.key(KEY_NUM9);
        assertFalse(v.mapOpen);
        assertEquals(hud, gs.mission.hudText);
        MidletHarness.waitFor("the world goes on", () -> u.tileX > x);
    }

    @Test
    public void pauseMenuContinueKeepsTheBoard() throws Exception {
        begin(2, false);
        Entity u = gs.units[1];
        v.active = true;
        MidletHarness.waitFor("play", () -> gs.lastTick != 0);
        String hud = gs.mission.hudText;
        h.key(KEY_NUM9); // the pause menu is called from the minimap
        h.key(MidletHarness.RIGHT_SOFT);
        assertEquals(1, v.screenState);
        assertTrue(v.renderer.itemEnabled[0]);
        long left = gs.mission.timeLeft;
        int x = u.tileX, y = u.tileY;
        // While the menu is open, timeLeft must not change.
        Thread.sleep(800);
        long tick = gs.lastTick;
        assertEquals(left, gs.mission.timeLeft);
        h.choose(0, 0);
        long t = System.currentTimeMillis();
        assertEquals(3, v.screenState);
        assertTrue(x == u.tileX && y == u.tileY);
        Thread.sleep(300);
        // ran is the world time simulated since Continue. More than real time plus 100 ms means
        // time spent in the menu was counted after all.
        long ran = left - gs.mission.timeLeft, real = System.currentTimeMillis() - t;
        String bad = ran <= real + 100 ? "" : "lastTick " + tick + " in the menu: the world ran " + ran + " ms in " + real + " ms; ";
        assertEquals("", bad + (hud.equals(gs.mission.hudText) ? "" : "HUD text '" + gs.mission.hudText + "'"));
    }

    @Test
    public void everyStageLoadsWhatItsRulesRead() throws Exception {
        begin(1, false);
        // Each row gives the stage, map width, map height and number of active squad members.
        int[][] t = {{1, 48, 36, 1}, {2, 60, 42, 2}, {3, 60, 60, 3}, {31, 60, 60, 3}, {4, 57, 51, 4},
            {5, 87, 45, 4}, {6, 57, 48, 4}, {7, 48, 84, 4}, {8, 57, 45, 4}, {9, 57, 42, 4}, {10, 87, 42, 4}};
        String ammo = "";
        // Each stage loads twice, first on easy and then on hard.
        for (int[] s : t) for (int hard = 0; hard < 2; hard++) {
            gs.hardMode = hard == 1;
            gs.selectLevel(s[0]);
            String at = "stage " + s[0] + (gs.hardMode ? " hard" : " easy");
            int on = 0;
            for (Entity u : gs.units) if (u.active) on++;
            assertEquals(at, s[3], on);
            assertEquals(at, s[1] + "x" + s[2], gs.mapWidth + "x" + gs.mapHeight);
            // Only easy is checked for squad ammo above ammoMax, and offenders are gathered into
            // one message.
            for (int w = 2; w < 6; w++) if (hard == 0 && gs.units[0].ammo[w] > gs.ammoMax[w]) ammo += at + " w" + w + ": " + gs.units[0].ammo[w] + "; ";
            switch (s[0]) {
                case 1: for (int i = 0; i < 11; i++) assertEquals(4, gs.enemies[i].kind); break;
                case 2: assertEquals(2, gs.civilians[11].kind); assertEquals(gs.hardMode, gs.enemies[7].active); break;
                case 3: assertEquals(34, gs.terrain[37][49] & 0x7f); assertFalse(gs.civilians[11].active);
                    assertEquals(gs.hardMode, gs.enemies[11].active); break;
                case 4: assertEquals(46, gs.civilians[11].tileX); assertEquals(42, gs.civilians[11].tileY);
                    assertFalse(gs.robots[0].active); assertFalse(gs.enemies[13].active); break;
                case 7: case 10: assertEquals(s[0] == 7, gs.enemies[22].active); break;
                case 9: assertTrue(gs.enemies[0].active); assertFalse(gs.enemies[13].active); break;
                case 31: assertEquals(6, gs.pickupAt((short) 38, (short) 7).kind); break;
                default: break;
            }
            // Forty steps of play follow each load.
            run(40);
        }
        assertEquals("squad ammo above ammoMax", "", ammo);
    }
}
