/*
 * Missions and the flight rules are checked by driving the game through the static helpers of Game
 * and asserting on the fields of its view, world and units. Every test shares the one game that
 * boot starts, so what one test leaves behind (unlocked options, score, world state) reaches the
 * next. The letter prefixes, sorted by NAME_ASCENDING, fix that order. Positions are in world
 * units of 10000 a pixel, as in Plane, and screen pixels are read back from a 128 by 160 screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Missions and the flight rules, flown through the real MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlightTest {
    /**
     * Runs once before the first test, so every test after it works on this single started game.
     */
    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void a_lockedMissionCannotStart() throws Exception {
        menuItem(0);
        waitFor(GameView.MISSIONS);
        assertTrue(view.optionEnabled[0]);
        // Only the state staying at MISSIONS after FIRE on item 1 shows that the start was
        // refused.
        press(RIGHT);
        assertEquals(1, view.selectedItem);
        press(FIRE);
        assertEquals(GameView.MISSIONS, view.gameState);
    }

    @Test
    public void b_missionIsBriefedLoadedAndFlown() throws Exception {
        Enemy player = fly(3);
        assertEquals(3, view.enemies.length);
        assertEquals(3, view.bombs.length);
        assertTrue(view.hudEnabled);
        assertEquals(20, view.health);
        int x = player.x, cameraX = view.world.cameraX;
        hold(RIGHT, 12);
        // 100000 world units is 10 pixels of movement to the right.
        assertTrue(player.x > x + 100000);
        assertEquals(2, player.dir);
        assertTrue(view.world.cameraX > cameraX);
        int y = player.y;
        hold(UP, 6);
        assertTrue(player.y < y);
        assertEquals(0, player.dir);
    }

    @Test
    public void c_shotsDestroyEnemiesAndBlimpsForPoints() throws Exception {
        Enemy player = fly(1);
        Enemy enemy = view.enemies[0];
        // Each pass puts the enemy 30 pixels (300000 / 10000) above the player and fires, for up
        // to four bursts, until its state leaves 0.
        for (int i = 0; i < 4 && enemy.state == 0; i++) {
            enemy.x = player.x;
            enemy.y = player.y - 300000;
            hold(FIRE, 10);
        }
        assertEquals(4, enemy.state);
        assertEquals(100, view.lastScore);
        assertEquals(100, view.score);
        park();
        Bomb blimp = view.bombs[0];
        blimp.x = player.x;
        blimp.y = player.y - 300000;
        for (int i = 0; i < 3 && blimp.state == 0; i++) hold(FIRE, 12);
        assertEquals(4, blimp.state);
        // A blimp is worth 350 points here, against the 100 points for the enemy above.
        assertEquals(350, view.lastScore);
    }

    @Test
    public void d_heatRisesWhileFiringAndStopsTheGunsAtItsTop() throws Exception {
        fly(0);
        view.keyPressed(FIRE);
        // Allows up to 200 passes of about 20 ms, roughly four seconds, for heat to reach its top
        // of 120.
        for (int i = 0; i < 200 && view.heat < 120; i++) {
            park();
            Thread.sleep(20);
        }
        assertEquals(120, view.heat);
        int last = view.heat;
        // While FIRE stays held at the top, heat may fall or stay the same but must not rise
        // again.
        for (int i = 0; i < 20; i++) {
            frames(1);
            assertTrue("no shot adds heat while the guns are hot", view.heat <= last);
            last = view.heat;
        }
        view.keyReleased(FIRE);
        assertTrue(view.heat < 120);
    }

    @Test
    public void e_bombsDestroyTanksAndLeaveCraters() throws Exception {
        Enemy player = fly(3);
        park();
        Bomb tank = view.bombs[0];
        tank.x = player.x;
        tank.y = player.y;
        press(KEY_0);
        assertTrue(view.bombFalling);
        assertEquals(4, view.world.bombsLeft);
        frames(30);
        assertFalse(view.bombFalling);
        assertTrue(tank.state != 0);
        assertEquals(250, view.lastScore);
        // In slot 0, bombStart is still set while bombActive is clear, which Plane.draw treats as
        // a crater mark rather than a falling bomb.
        assertTrue(view.world.bombStart[0] != 0 && !view.world.bombActive[0]);
        hold(RIGHT, 12);
        // The crater's screen pixel is found as Plane.draw finds it, then a 9 by 9 box around it
        // is searched for the crater colour.
        int sx = (view.world.bombX[0] - view.world.cameraX) / 10000, sy = (view.world.bombY[0] - view.world.cameraY) / 10000;
        assertTrue(shows(screen(), 0x3A2A1A, sx - 4, sy - 4, sx + 4, sy + 4));
    }

    @Test
    public void f_noBombsLeftLeadsHomeAndHomeReArms() throws Exception {
        Enemy player = fly(1);
        park();
        player.y = 100 * 10000;
        // With one bomb left, the next drop uses the last one.
        view.world.bombsLeft = 1;
        press(KEY_0);
        waitFor(GameView.RETURN);
        park();
        frames(2);
        // Searches the bottom 20 pixel rows (140 to 160) across the full 128-pixel width of the
        // screen.
        assertTrue("gold marker on the bottom edge", shows(screen(), 0xEAC553, 0, 140, 128, 160));
        player.x = view.homeX;
        player.y = view.homeY;
        waitFor(GameView.ATTACK);
        assertEquals(GameView.BOMBS, view.world.bombsLeft);
    }

    @Test
    public void g_markersSitOnTheScreenEdgeTowardTheirUnit() throws Exception {
        Enemy player = fly(0);
        view.enemies[1].state = 3;
        Enemy enemy = view.enemies[0];
        for (int i = 0; i < 3; i++) {
            // Puts the enemy 200 pixels to the right, beyond the 128-pixel screen, and keeps it
            // there for three frames.
            enemy.x = player.x + 2000000;
            enemy.y = player.y;
            frames(1);
        }
        int[] pixels = screen();
        int sy = (player.y - view.world.cameraY) / 10000;
        // Searches a strip from x 110 to the right edge, within 12 pixels of the player's screen
        // row.
        assertTrue("red marker on the right edge", shows(pixels, 0xFF0000, 110, sy - 12, 128, sy + 12));
    }

    @Test
    public void h_enemyShotsTakeHealth() throws Exception {
        Enemy player = fly(0);
        for (int i = 0; i < 100 && view.health == 20; i++) {
            view.enemies[0].x = player.x;
            view.enemies[0].y = player.y - 400000;
            view.enemies[1].x = 0;
            frames(1);
        }
        assertTrue(view.health < 20);
    }

    @Test
    public void i_flakTakesHealthInFlakMissions() throws Exception {
        fly(5);
        // Waits up to 600 passes of about 50 ms, roughly thirty seconds, for flak to land a hit.
        for (int i = 0; i < 600 && view.health == 20; i++) {
            park();
            Thread.sleep(50);
        }
        assertTrue(view.health < 20);
    }

    @Test
    public void j_destroyingEverythingWins() throws Exception {
        fly(1);
        for (int i = 0; i < view.enemies.length; i++) view.enemies[i].state = 3;
        frames(2);
        // With every enemy at state 3, the game is still in ATTACK, so bombs 0 and 1 must also be
        // set before WON is reached.
        assertEquals(GameView.ATTACK, view.gameState);
        view.bombs[0].state = 3;
        view.bombs[1].state = 3;
        waitFor(GameView.WON);
        assertTrue(view.missionWon);
        assertTrue(view.optionEnabled[2]);
    }

    @Test
    public void k_losingAllHealthOrTheEscortLoses() throws Exception {
        Enemy player = fly(0);
        view.health = 0;
        waitFor(GameView.SHOT_DOWN);
        assertEquals(4, player.state);
        assertTrue(view.missionLost);
        // Covers a second loss: the escort in mission 2 dies while the player still has health.
        fly(2);
        park();
        view.bombs[0].hits = 0;
        view.bombs[0].state = 4;
        waitFor(GameView.SHOT_DOWN);
        assertTrue(view.missionLost);
    }
}
