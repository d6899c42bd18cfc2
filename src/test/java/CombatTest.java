/*
 * Plays fights through the MIDlet's own key handling and world steps, using the MissionPlay
 * helpers. Each test starts a stage, presses or holds keys so that handleGameInput acts on them,
 * then calls gs.step() and checks health, targets, ammo, reload, kill counts and the HUD text.
 * stepDown and underAttack set up a position or a fight, and inRange counts the enemies that the
 * selected weapon can reach.
 */
import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Fighting, through the real MIDlet, its keys and world steps. */
public class CombatTest extends MissionPlay {
    /** One cell x+1 with the arrow key. */
    private void stepDown() {
        // The key is held for one step so that the move starts, then released and handled again so
        // that the unit does not keep walking; the loop below steps until offsetX is back to 0.
        int k = v.getKeyCode(DOWN);
        hold(k);
        gs.step();
        v.keyReleased(k);
        v.handleGameInput();
        while (gs.selectedUnit.offsetX != 0) gs.step();
    }

    /** Stage 5, Adam's last agent with the Uzi, rebels alarmed until n of them are in range. */
    private Entity underAttack(int n) throws Exception {
        begin(5, false);
        // Three presses of key 1 cycle the selection to the last squad member, and one press of
        // key 7 gives weapon 2, which is checked before any fighting.
        for (int i = 0; i < 3; i++) press(KEY_NUM1);
        Entity u = gs.selectedUnit;
        press(KEY_NUM7);
        assertEquals(2, u.weapon);
        // The alarm is set directly; the rebels get up to 2000 steps to come within range, and the
        // assertion fails the test if fewer than n ever do.
        gs.mission.alerted = true;
        for (int i = 0; i < 2000 && inRange(u) < n; i++) gs.step();
        assertTrue(inRange(u) >= n);
        return u;
    }

    private int inRange(Entity u) {
        int n = 0;
        // Compares Entity.distance with the range of the unit's current weapon, so switching
        // weapons changes the count.
        for (Entity e : gs.enemies) if (e.active && u.distance(e) <= gs.ranges[u.weapon]) n++;
        return n;
    }

    @Test
    public void shotsHurtKillAndCountADroid() throws Exception {
        begin(1, false);
        Entity u = gs.selectedUnit, d = gs.enemies[10]; // (44,25)
        stepDown(); // (38,31): the droid is 6 cells away, in pistol range
        // Holding key 5 for one step picks the droid as target and lands exactly one shot, so its
        // health is 100 minus damage[0].
        hold(KEY_NUM5);
        gs.step();
        assertSame(d, u.target);
        assertEquals(100 - gs.damage[0], d.health);
        for (int i = 0; i < 200 && d.active; i++) gs.step();
        assertTrue(!d.active && d.health == 0);
        assertEquals(64, gs.objectMap[d.tileX][d.tileY] & 0xE3FF | gs.terrain[d.tileX][d.tileY] & 0x80);
        assertEquals(1, gs.mission.kills);
        // The kill label from menuTexts[4][1] is followed by 10 after this first kill.
        assertEquals(GameText.menuTexts[4][1] + "10", gs.mission.hudText);
        // Once the target is inactive, the next step clears it.
        gs.step();
        assertNull(u.target);
    }

    @Test
    public void kappalizerTakesAboutHalf() throws Exception {
        begin(8, false);
        for (int i = 0; i < 3; i++) press(KEY_NUM1);
        Entity u = gs.selectedUnit, c = null; // (43,13), a civilian 3 cells away
        assertEquals(1, u.weapon);
        hold(KEY_NUM5);
        // Steps with key 5 held, for up to 600 steps, until any civilian carries the marked flag.
        for (int i = 0; i < 600 && c == null; i++) {
            gs.step();
            for (Entity e : gs.civilians) if (e.marked) c = e;
        }
        assertNotNull(c);
        assertEquals(1, gs.mission.kills);
        assertEquals(GameText.menuTexts[4][2] + "11", gs.mission.hudText);
        press(KEY_NUM1); // Adam, 3 cells further
        run(80);
        assertTrue(c.distance(gs.units[0]) <= 2);

        // Freezing the civilians keeps c in place; clearing marked after every step makes taken
        // count the steps in which a shot marked c.
        for (Entity e : gs.civilians) e.frozen = true;
        c.marked = false;
        hold(KEY_NUM5);
        int shots = 0, taken = 0;
        for (int i = 0; i < 1500; i++) {
            gs.step();
            // A reload[1] of 0 after a step counts as one shot of weapon 1.
            if (gs.units[0].reload[1] == 0) shots++;
            if (c.marked) taken++;
            c.marked = false;
        }
        assertTrue(shots + " shots", shots >= 100);
        // The test passes with at least 100 shots and a share between 30 and 70 percent, e.g. 50
        // of 120, so it does not depend on exact random draws.
        assertTrue(taken + " of " + shots, taken > shots * 0.3 && taken < shots * 0.7);
    }

    @Test
    public void reloadAndAmmoLimitTheFire() throws Exception {
        Entity u = underAttack(1);
        // With three rounds and the trigger held, ammo falls on steps 0, 3 and 6. When empty,
        // reload[2] stays at weapons[2].limit.
        u.ammo[2] = 3;
        hold(KEY_NUM5);
        String at = "";
        for (int i = 0; i < 15; i++) {
            int a = u.ammo[2];
            gs.step();
            if (u.ammo[2] < a) at += i + " ";
        }
        assertEquals("0 3 6 ", at);
        assertEquals(0, u.ammo[2]);
        assertEquals(gs.weapons[2].limit, u.reload[2]);
    }

    @Test
    public void keySevenWeaponKeyThreeTarget() throws Exception {
        Entity u = underAttack(2);
        Entity first = u.target;
        assertNotNull(first);
        // Key 3 moves the target to another active enemy in range, which is why underAttack(2)
        // needs two.
        press(KEY_NUM3);
        Entity next = u.target;
        assertNotSame(first, next);
        assertTrue(next.active && u.distance(next) <= gs.ranges[2]);
        gs.step();
        assertSame(next, u.target); // aiming keeps the chosen target
        // Each press of key 7 moves on to the next weapon of stage 5, so after four presses the
        // unit is back on weapon 2.
        for (int w : new int[] {3, 5, 0, 2}) { // stage 5: pistol, Uzi, mini-gun, grenades
            press(KEY_NUM7);
            assertEquals(w, u.weapon);
        }
    }

    @Test
    public void alarmedDroidsHuntTheSquad() throws Exception {
        begin(1, false);
        Entity u = gs.units[0], d = gs.enemies[5]; // (43,13), 18 cells away
        int far = d.distance(u), hp = u.health;
        // Without the alarm, 40 steps leave the distance unchanged. With it, the loop runs until
        // the first hit or 1000 steps.
        run(40);
        assertEquals(far, d.distance(u));
        gs.mission.alerted = true;
        for (int i = 0; i < 1000 && u.health == hp; i++) gs.step();
        assertTrue(d.distance(u) < far);
        assertTrue(u.health < hp);
    }

    @Test
    public void battleDrugsShieldFromShots() throws Exception {
        begin(1, false);
        Entity u = gs.selectedUnit;
        int hp = u.health;
        // Key # starts the shield with 400 energy at a cost of 10 health. A second press while
        // shielded costs nothing.
        press(KEY_POUND);
        assertTrue(u.shielded && u.shieldEnergy == 400);
        assertEquals(hp - 10, u.health);
        press(KEY_POUND);
        assertEquals(hp - 10, u.health);
        stepDown(); // into the range of droid 10
        // In range of droid 10, 95 steps leave health unchanged while the shield drains below 300.
        run(95);
        assertEquals(hp - 10, u.health);
        assertTrue(u.shieldEnergy < 300);
    }
}
