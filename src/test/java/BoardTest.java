import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 3: the board of a stage, driven through the real MIDlet and its keys. */
public class BoardTest {
    private MidletHarness h;
    private GameView v;
    private GameState g;

    private void start() throws Exception {
        h = MidletHarness.start();
        v = h.view;
        g = v.gameState;
    }

    /** Menu up, GameLoop idle (active false), stage n loaded as the mission list would. */
    private void play(int n) throws Exception {
        start();
        h.menu(0);
        v.active = false;
        Thread.sleep(200);
        g.selectLevel(n);
        v.screenState = 3;
    }

    // keyPressed drops every key but 5 while inactive, so active is set around it
    private void press(int k) {
        v.active = true;
        v.keyPressed(k);
        v.active = false;
        v.handleGameInput();
    }

    private void release(int k) {
        v.keyReleased(k);
        v.handleGameInput();
    }

    private void tap(int k) {
        press(k);
        release(k);
    }

    private void steps(int n) {
        for (int i = 0; i < n; i++) g.step();
    }

    private int arrow(int dir) {
        return v.getKeyCode(new int[] {DOWN, RIGHT, UP, LEFT}[dir - 101]);
    }

    /** Cell by cell: the arrow is held for the step that enters the next cell (or is blocked). */
    private void walk(int dir, int cells) {
        Entity u = g.selectedUnit;
        for (int i = 0; i < cells; i++) {
            press(arrow(dir));
            g.step();
            release(arrow(dir));
            while (u.offsetX != 0 || u.offsetY != 0) g.step();
        }
    }

    @Test
    public void missionOneFromTheMenusBriefsThenPlays() throws Exception {
        start();
        g.hardMode = true; // choosing easy must clear it
        h.choose(0, 2);
        h.choose(2, 0);
        h.choose(3, 0);
        MidletHarness.waitFor("briefing", () -> v.screenState == 2 && g.levelId == 1);
        assertFalse(g.hardMode);
        Entity u = g.units[0];
        assertSame(u, g.selectedUnit);
        assertEquals(g.unitTypes[0].limit, u.health);
        assertTrue(u.tileX == v.focusX && u.tileY == v.focusY);
        String[] b = GameText.briefingTexts[0];
        assertEquals(b.length, g.dialog.lineCount);
        assertEquals(b[b.length - 1], new String(g.dialog.lines[b.length - 1]));
        assertFalse(g.dialog.skipped);
        for (int i = 0; i < 40 && v.screenState == 2; i++) h.action(FIRE);
        assertEquals(3, v.screenState);
        MidletHarness.waitFor("the world runs", () -> g.lastTick != 0);
    }

    @Test
    public void arrowKeysWalkCellByCell() throws Exception {
        play(1);
        Entity u = g.selectedUnit;
        int x = u.tileX, y = u.tileY;
        press(arrow(101));
        assertTrue(u.moving && u.direction == 101 && u.tileX == x + 1 && u.offsetX == -16);
        assertEquals(0, g.objectMap[x][y] & 0xE03F | g.terrain[x][y] & 0x80);
        assertEquals(GameState.SQUAD | 0x80, g.objectMap[x + 1][y] & 0xE03F | g.terrain[x + 1][y] & 0x80);
        g.step();
        assertTrue(v.focusX == x + 1 && v.panX == -12);
        release(arrow(101));
        assertFalse(u.moving);
        steps(20);
        assertTrue(u.tileX == x + 1 && v.panX == 0);
        walk(104, 4); // y 33 is no ground
        assertTrue(u.tileY == 32 && u.direction == 104);
        String bad = "";
        press(arrow(101));
        steps(9); // a cell takes 4 steps (200 ms): cells entered at the press and at steps 4, 8
        release(arrow(101));
        if (u.tileX != x + 4) bad += "9 steps walked " + (u.tileX - x - 1) + " cells, not 3; ";
        steps(10);
        x = u.tileX;
        v.active = true; // a tap within one frame: both events come before the frame takes them
        v.keyPressed(arrow(101));
        v.active = false;
        release(arrow(101));
        steps(20);
        if (u.tileX > x + 1) bad += "a tap walked " + (u.tileX - x) + " cells";
        assertEquals("", bad);
    }

    @Test
    public void walkingOntoTheExitSetsReachedGoal() throws Exception {
        play(2); // (49,23), exit (51,21)
        walk(102, 2);
        walk(101, 1);
        assertFalse(g.mission.reachedGoal);
        walk(101, 1);
        assertTrue(g.selectedUnit.tileX == 51 && g.mission.reachedGoal);
        walk(101, 1);
        assertFalse(g.mission.reachedGoal);
    }

    @Test
    public void keyOneNextAgentStarGroup() throws Exception {
        play(2);
        Entity a = g.units[0], b = g.units[1];
        tap(KEY_NUM1);
        assertSame(b, g.selectedUnit);
        assertEquals(b.tileX, v.focusX);
        tap(KEY_NUM1); // units 2 and 3 are not on stage 2
        assertSame(a, g.selectedUnit);
        tap(KEY_STAR);
        assertTrue(g.groupMode);
        int bx = b.tileX;
        walk(103, 4);
        steps(10);
        assertSame(a, b.commander);
        assertTrue(b.tileX < bx - 2 && a.distance(b) <= 2);
        tap(KEY_STAR);
        assertTrue(!g.groupMode && b.idle);
        bx = b.tileX;
        walk(103, 3);
        steps(10);
        assertEquals(bx, b.tileX);
    }

    @Test
    public void keyZeroCarMedkitAndAmmo() throws Exception {
        play(1);
        for (Entity e : g.enemies) e.frozen = true;
        Entity u = g.selectedUnit;
        walk(103, 6);
        walk(102, 3); // (31,29): the car at (31,28) blocks the third cell
        assertEquals(29, u.tileY);
        tap(KEY_NUM0);
        assertTrue(u.inVehicle && !u.onFoot);
        assertEquals(GameState.SQUAD | 512, g.objectMap[31][28] & 0xE3FF);
        walk(102, 2);
        assertEquals(0, g.objectMap[31][28] & 0xE3FF);
        assertEquals(GameState.SQUAD | 512, g.objectMap[31][26] & 0xE3FF);
        tap(KEY_NUM0);
        assertTrue(u.onFoot && !u.inVehicle);
        assertEquals(32, u.tileX);
        assertEquals(512, g.objectMap[31][26] & 0xE3FF);

        u.damage(150, false);
        walk(102, 2);
        walk(103, 13);
        walk(104, 5); // the medkit at (19,29)
        tap(KEY_NUM0);
        assertEquals(g.unitTypes[0].limit, u.health);
        assertNull(g.pickupAt((short) 19, (short) 29));

        g.selectLevel(4); // units 0 and 1 side by side, with Uzis
        Entity a = g.units[0], b = g.units[1];
        tap(KEY_NUM7);
        tap(KEY_NUM7);
        assertEquals(2, a.weapon);
        b.ammo[2] = 10;
        int had = a.ammo[2];
        tap(KEY_NUM0);
        assertEquals(had - had / 2, a.ammo[2]);
        assertEquals(10 + had / 2, b.ammo[2]);
    }

    @Test
    public void keyNineMinimapPausesTheWorld() throws Exception {
        play(1);
        Entity u = g.selectedUnit;
        String hud = g.mission.hudText;
        press(arrow(101)); // held while the map is open
        tap(KEY_NUM9);
        assertTrue(v.menuOpen);
        int x = u.tileX;
        v.active = true; // GameLoop runs its frames now
        h.paintText();
        assertEquals("", g.mission.hudText); // blanked by paint's minimap branch
        Thread.sleep(600);
        assertEquals(x, u.tileX);
        assertEquals(0, g.lastTick);
        h.key(KEY_NUM9);
        assertFalse(v.menuOpen);
        assertEquals(hud, g.mission.hudText);
        MidletHarness.waitFor("the world goes on", () -> u.tileX > x);
    }

    @Test
    public void pauseMenuContinueKeepsTheBoard() throws Exception {
        play(2);
        Entity u = g.units[1];
        v.active = true;
        MidletHarness.waitFor("play", () -> g.lastTick != 0);
        String hud = g.mission.hudText;
        h.key(KEY_NUM9); // the pause menu is called from the minimap
        h.key(MidletHarness.RIGHT_SOFT);
        assertEquals(1, v.screenState);
        assertTrue(v.renderer.itemEnabled[0]);
        long left = g.mission.timeLeft;
        int x = u.tileX, y = u.tileY;
        Thread.sleep(800);
        long tick = g.lastTick;
        assertEquals(left, g.mission.timeLeft);
        h.choose(0, 0);
        long t = System.currentTimeMillis();
        assertEquals(3, v.screenState);
        assertTrue(x == u.tileX && y == u.tileY);
        Thread.sleep(300);
        long ran = left - g.mission.timeLeft, real = System.currentTimeMillis() - t;
        String bad = ran <= real + 100 ? "" : "lastTick " + tick + " in the menu: the world ran " + ran + " ms in " + real + " ms; ";
        assertEquals("", bad + (hud.equals(g.mission.hudText) ? "" : "HUD text '" + g.mission.hudText + "'"));
    }

    @Test
    public void everyStageLoadsWhatItsRulesRead() throws Exception {
        play(1);
        int[][] t = {{1, 48, 36, 1}, {2, 60, 42, 2}, {3, 60, 60, 3}, {31, 60, 60, 3}, {4, 57, 51, 4},
            {5, 87, 45, 4}, {6, 57, 48, 4}, {7, 48, 84, 4}, {8, 57, 45, 4}, {9, 57, 42, 4}, {10, 87, 42, 4}};
        String ammo = "";
        for (int[] s : t) for (int hard = 0; hard < 2; hard++) {
            g.hardMode = hard == 1;
            g.selectLevel(s[0]);
            String at = "stage " + s[0] + (g.hardMode ? " hard" : " easy");
            int on = 0;
            for (Entity u : g.units) if (u.active) on++;
            assertEquals(at, s[3], on);
            assertEquals(at, s[1] + "x" + s[2], g.mapWidth + "x" + g.mapHeight);
            for (int w = 2; w < 6; w++) if (hard == 0 && g.units[0].ammo[w] > g.ammoMax[w]) ammo += at + " w" + w + ": " + g.units[0].ammo[w] + "; ";
            switch (s[0]) {
                case 1: for (int i = 0; i < 11; i++) assertEquals(4, g.enemies[i].kind); break;
                case 2: assertEquals(2, g.civilians[11].kind); assertEquals(g.hardMode, g.enemies[7].active); break;
                case 3: assertEquals(34, g.terrain[37][49] & 0x7f); assertFalse(g.civilians[11].active);
                    assertEquals(g.hardMode, g.enemies[11].active); break;
                case 4: assertEquals(46, g.civilians[11].tileX); assertEquals(42, g.civilians[11].tileY);
                    assertFalse(g.robots[0].active); assertFalse(g.enemies[13].active); break;
                case 7: case 10: assertEquals(s[0] == 7, g.enemies[22].active); break;
                case 9: assertTrue(g.enemies[0].active); assertFalse(g.enemies[13].active); break;
                case 31: assertEquals(6, g.pickupAt((short) 38, (short) 7).kind); break;
                default: break;
            }
            steps(40);
        }
        assertEquals("squad ammo above ammoMax", "", ammo);
    }
}
