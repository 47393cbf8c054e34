/*
 * Plays missions to their endings through the shared MIDlet that Game.start boots. It sets game
 * fields directly (score, health, enemy states) to force a win or a loss, then follows the screens
 * and checks the state, high-score table and pixels. It also checks pausing from keys, from the
 * host and from a landscape resize. Tests run in name order because they share one game. Each one
 * enters flight through Game.fly, which first returns to the menu, and the host destroy test runs
 * last since it ends the game thread.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Winning, losing, pausing and the portrait warning, through the real MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionEndTest {
    /**
     * Reuses the MIDlet if FrontEndTest already started it in this JVM.
     */
    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    private static void destroyEverything() {
        // Sets every enemy, and each bomb that is a target, to state 3, which the tests expect to
        // end the mission as won.
        for (int i = 0; i < view.enemies.length; i++) view.enemies[i].state = 3;
        for (int i = 0; i < view.bombs.length; i++) {
            if (view.bombs[i].isTarget()) view.bombs[i].state = 3;
        }
    }

    @Test
    public void a_wonMissionTypesTheWinTextThenResultThenNextBriefing() throws Exception {
        fly(0);
        destroyEverything();
        waitFor(GameView.WON);
        frames(10);
        assertTrue(view.renderer.introShown.length() > 0);
        press(FIRE);
        waitFor(GameView.RESULT);
        // On RESULT the flight objects are released, so the tracked unit and the enemy array are
        // null.
        assertNull(view.trackedUnit);
        assertNull(view.enemies);
        assertTrue(showsText(screen()));
        press(FIRE);
        waitFor(GameView.BRIEFING);
        // Winning mission 0 leads to the briefing for mission 1.
        assertEquals(1, view.mission);
    }

    @Test
    public void b_lastMissionWonShowsFinalLinesScoreBannerAndTable() throws Exception {
        // Mission 10 is the last, so winning it leads past RESULT to the final score.
        fly(10);
        // Sets a score meant to enter the table: below, it lands in row 2.
        view.score = 12000;
        destroyEverything();
        waitFor(GameView.WON);
        press(FIRE);
        waitFor(GameView.RESULT);
        assertEquals(0, view.subState);
        press(FIRE);
        waitFor(GameView.FINAL_SCORE);
        assertNotNull(view.scoreBanner);
        assertTrue(shows(screen(), 0xEAC553, 0, 80, 128, 100));
        press(FIRE);
        waitFor(GameView.HIGH_SCORES);
        // Row 2 takes the name from string 31 and the score 12000. The entry with 10000 then sits
        // in row 3.
        assertEquals(view.renderer.strings[31], view.highScores[2][0]);
        assertEquals("12000", view.highScores[2][1]);
        assertEquals("10000", view.highScores[3][1]);
    }

    @Test
    public void c_shotDownShowsPointsThenGameOverAndYesFliesAgain() throws Exception {
        fly(0);
        view.health = 0;
        waitFor(GameView.SHOT_DOWN);
        press(FIRE);
        waitFor(GameView.GAME_OVER);
        // The game-over popup is five rows of the font height plus 7 pixels each; for example, a
        // font height of 10 gives 5 * 17 = 85.
        assertEquals(5 * (view.renderer.ateamFontHeight + 7), view.popupHeight);
        press(GameView.LEFT_SOFT);
        waitFor(GameView.START);
        // Answering yes restarts the mission with health back at 20 and the tracked unit in state
        // 0.
        assertEquals(20, view.health);
        assertEquals(0, view.trackedUnit.state);
    }

    @Test
    public void d_gameOverNoShowsFailedResultThenTable() throws Exception {
        fly(0);
        // 500 more than the sixth row's score, so the lost mission's score just enters the table
        // in that last row.
        int beatsLastRow = Integer.parseInt(view.highScores[5][1]) + 500;
        view.score = beatsLastRow;
        view.health = 0;
        waitFor(GameView.SHOT_DOWN);
        press(FIRE);
        waitFor(GameView.GAME_OVER);
        // The right soft key answers no, leading to a failed result screen instead of a retry.
        press(GameView.RIGHT_SOFT);
        waitFor(GameView.RESULT);
        assertTrue(view.missionLost);
        press(FIRE);
        waitFor(GameView.HIGH_SCORES);
        assertEquals(String.valueOf(beatsLastRow), view.highScores[5][1]);
    }

    @Test
    public void e_pauseFromKeypadAndHostWithEveryItem() throws Exception {
        fly(0);
        press(GameView.LEFT_SOFT);
        waitFor(GameView.PAUSED);
        assertEquals(5 * (view.renderer.ateamFontHeight + 7), view.popupHeight);
        press(FIRE);
        waitFor(GameView.ATTACK);
        // Pausing from the host, as the platform does on an interruption, must also enter the
        // pause screen.
        MIDletBridge.getMIDletAccess().pauseApp();
        waitFor(GameView.PAUSED);
        // Walks the pause items: item 1 opens the info screen, item 2 toggles sound with its
        // label, and item 3 returns to the menu.
        press(DOWN);
        press(FIRE);
        waitFor(GameView.PAUSE_INFO);
        press(GameView.RIGHT_SOFT);
        waitFor(GameView.PAUSED);
        press(DOWN);
        press(FIRE);
        assertFalse(view.soundOn);
        assertEquals(view.renderer.strings[24], view.renderer.menuItems[2]);
        press(FIRE);
        assertTrue(view.soundOn);
        press(DOWN);
        press(FIRE);
        waitFor(GameView.MENU);
        assertNull(view.trackedUnit);
        assertNull(view.enemies);
        // Leaving a mission for the menu clears the tracked unit, enemies and bombs.
        assertNull(view.bombs);
    }

    @Test
    public void f_landscapeAsksForPortraitAndPausesTheFlight() throws Exception {
        fly(0);
        // A size wider than tall pauses the flight and paints the portrait warning, checked by its
        // colour at pixel (0, 0).
        view.sizeChanged(220, 176);
        try {
            waitFor(GameView.PAUSED);
            assertEquals(0x472F11, screen()[0] & 0xFFFFFF);
        } finally {
            // Restores the portrait size even if an assertion fails, so later tests run on a
            // normal screen.
            view.sizeChanged(176, 220);
        }
    }

    @Test
    public void g_destroyFromTheHostEndsTheGameThread() throws Exception {
        Thread loop = null;
        // Finds the game loop thread as the one whose stack trace contains the MIDlet's run
        // method.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (Arrays.toString(e.getValue()).contains("GameMIDlet.run")) loop = e.getKey();
        }
        // After the host destroys the MIDlet, the loop thread must finish within 5 seconds.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        loop.join(5000);
        assertFalse(loop.isAlive());
    }
}
