import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Issue 4: fighting, through the real MIDlet, its keys and world steps. */
public class CombatTest {
    private GameView v;
    private GameState g;

    /** Menu up, GameLoop idle (active false), stage n loaded as the mission list would. */
    private void play(int n) throws Exception {
        MidletHarness h = MidletHarness.start();
        v = h.view;
        g = v.gameState;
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

    private void tap(int k) {
        press(k);
        v.keyReleased(k);
        v.handleGameInput();
    }

    private void steps(int n) {
        for (int i = 0; i < n; i++) g.step();
    }

    /** One cell x+1 with the arrow key. */
    private void stepDown() {
        int k = v.getKeyCode(DOWN);
        press(k);
        g.step();
        v.keyReleased(k);
        v.handleGameInput();
        while (g.selectedUnit.offsetX != 0) g.step();
    }

    /** Stage 5, Adam's last agent with the Uzi, rebels alarmed until n of them are in range. */
    private Entity underAttack(int n) throws Exception {
        play(5);
        for (int i = 0; i < 3; i++) tap(KEY_NUM1);
        Entity u = g.selectedUnit;
        tap(KEY_NUM7);
        assertEquals(2, u.weapon);
        v.alarm = true;
        for (int i = 0; i < 2000 && inRange(u) < n; i++) g.step();
        assertTrue(inRange(u) >= n);
        return u;
    }

    private int inRange(Entity u) {
        int n = 0;
        for (Entity e : g.enemies) if (e.active && u.distance(e) <= g.ranges[u.weapon]) n++;
        return n;
    }

    @Test
    public void shotsHurtKillAndCountADroid() throws Exception {
        play(1);
        Entity u = g.selectedUnit, d = g.enemies[10]; // (44,25)
        stepDown(); // (38,31): the droid is 6 cells away, in pistol range
        press(KEY_NUM5);
        g.step();
        assertSame(d, u.target);
        assertEquals(100 - g.damage[0], d.health);
        for (int i = 0; i < 200 && d.active; i++) g.step();
        assertTrue(!d.active && d.health == 0);
        assertEquals(64, g.objectMap[d.tileX][d.tileY] & 0xE3FF | g.terrain[d.tileX][d.tileY] & 0x80);
        assertEquals(1, g.mission.kills);
        assertEquals(GameText.menuTexts[4][1] + "10", g.mission.hudText);
        g.step();
        assertNull(u.target);
    }

    @Test
    public void kappalizerTakesAboutHalf() throws Exception {
        play(8);
        for (int i = 0; i < 3; i++) tap(KEY_NUM1);
        Entity u = g.selectedUnit, c = null; // (43,13), a civilian 3 cells away
        assertEquals(1, u.weapon);
        press(KEY_NUM5);
        for (int i = 0; i < 600 && c == null; i++) {
            g.step();
            for (Entity e : g.civilians) if (e.marked) c = e;
        }
        assertNotNull(c);
        assertEquals(1, g.mission.kills);
        assertEquals(GameText.menuTexts[4][2] + "11", g.mission.hudText);
        tap(KEY_NUM1); // Adam, 3 cells further
        steps(80);
        assertTrue(c.distance(g.units[0]) <= 2);

        for (Entity e : g.civilians) e.frozen = true;
        c.marked = false;
        press(KEY_NUM5);
        int shots = 0, taken = 0;
        for (int i = 0; i < 1500; i++) {
            g.step();
            if (g.units[0].reload[1] == 0) shots++;
            if (c.marked) taken++;
            c.marked = false;
        }
        assertTrue(shots + " shots", shots >= 100);
        assertTrue(taken + " of " + shots, taken > shots * 0.3 && taken < shots * 0.7);
    }

    @Test
    public void reloadAndAmmoLimitTheFire() throws Exception {
        Entity u = underAttack(1);
        u.ammo[2] = 3;
        press(KEY_NUM5);
        String at = "";
        for (int i = 0; i < 15; i++) {
            int a = u.ammo[2];
            g.step();
            if (u.ammo[2] < a) at += i + " ";
        }
        assertEquals("0 3 6 ", at);
        assertEquals(0, u.ammo[2]);
        assertEquals(g.weapons[2].limit, u.reload[2]);
    }

    @Test
    public void keySevenWeaponKeyThreeTarget() throws Exception {
        Entity u = underAttack(2);
        Entity first = u.target;
        assertNotNull(first);
        tap(KEY_NUM3);
        Entity next = u.target;
        assertNotSame(first, next);
        assertTrue(next.active && u.distance(next) <= g.ranges[2]);
        g.step();
        assertSame(next, u.target); // aiming keeps the chosen target
        for (int w : new int[] {3, 5, 0, 2}) { // stage 5: pistol, Uzi, mini-gun, grenades
            tap(KEY_NUM7);
            assertEquals(w, u.weapon);
        }
    }

    @Test
    public void alarmedDroidsHuntTheSquad() throws Exception {
        play(1);
        Entity u = g.units[0], d = g.enemies[5]; // (43,13), 18 cells away
        int far = d.distance(u), hp = u.health;
        steps(40);
        assertEquals(far, d.distance(u));
        v.alarm = true;
        for (int i = 0; i < 1000 && u.health == hp; i++) g.step();
        assertTrue(d.distance(u) < far);
        assertTrue(u.health < hp);
    }

    @Test
    public void battleDrugsShieldFromShots() throws Exception {
        play(1);
        Entity u = g.selectedUnit;
        int hp = u.health;
        tap(KEY_POUND);
        assertTrue(u.shielded && u.shieldEnergy == 400);
        assertEquals(hp - 10, u.health);
        tap(KEY_POUND);
        assertEquals(hp - 10, u.health);
        stepDown(); // into the range of droid 10
        steps(95);
        assertEquals(hp - 10, u.health);
        assertTrue(u.shieldEnergy < 300);
    }
}
