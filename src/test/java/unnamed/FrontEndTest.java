/*
 * Exercises the start sequence and the main menu of the real MIDlet started once by Game.start,
 * pressing keys and inspecting the shared GameView's state and painted pixels. The tests share one
 * running MIDlet and run in name order, so each starts where the previous one left the screen. The
 * exit test is named to run last because it ends the MIDlet.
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

/** The start and the menu screens, driven through the real MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    /**
     * Game.start does the headless boot only on its first call in the JVM, so this class and
     * MissionEndTest share one MIDlet.
     */
    @BeforeClass
    public static void boot() throws Exception {
        start();
    }

    @Test
    public void a_startGoesFromLogoThroughLoadingAndSplashToStoryAndMenu() throws Exception {
        // The seen list keeps each state once, in first-seen order, and start appends the state it
        // stopped on, so LOGO should come first and SPLASH last.
        assertEquals(new Integer(GameView.LOGO), seen.firstElement());
        // An index above zero means LOADING appeared after the first recorded state.
        assertTrue(seen.indexOf(new Integer(GameView.LOADING)) > 0);
        assertEquals(new Integer(GameView.SPLASH), seen.lastElement());
        press(FIRE);
        waitFor(GameView.STORY);
        // Ten frames are 500 ms, giving the story text time to begin typing so introShown is no
        // longer empty.
        frames(10);
        assertTrue(view.renderer.introShown.length() > 0);
        press(FIRE);
        waitFor(GameView.MENU);
        assertEquals(7, view.menuCount);
        // Looks for the main font's orange anywhere in the band x 0–127, y 56–69 of the 128 x 160
        // screen.
        assertTrue(shows(screen(), 0xFFB500, 0, 56, 128, 70));
    }

    @Test
    public void b_eachMenuItemOpensItsScreenAndReturns() throws Exception {
        // Parallel tables: opens[i] is the state item i should enter, and next[i] is the state
        // reached after leaving it by the usual key.
        int[] opens = {GameView.MISSIONS, GameView.SOUND, GameView.INSTRUCTIONS, GameView.HELP, GameView.ABOUT, GameView.HIGH_SCORES, GameView.EXIT};
        int[] next = {GameView.MISSIONS, GameView.SOUND, GameView.INSTRUCTIONS, GameView.INSTRUCTIONS, GameView.VERSION, GameView.MENU, GameView.EXIT};
        for (int i = 0; i < 7; i++) {
            menuItem(i);
            waitFor(opens[i]);
            assertTrue("screen " + i + " shows text", showsText(screen()));
            // These three screens move on with FIRE: HELP goes to INSTRUCTIONS, ABOUT to VERSION,
            // and HIGH_SCORES straight back to MENU.
            if (opens[i] == GameView.HELP || opens[i] == GameView.ABOUT || opens[i] == GameView.HIGH_SCORES) press(FIRE);
            waitFor(next[i]);
            // For every other screen, including EXIT where the right soft key answers no, the
            // right soft key returns to the menu.
            if (next[i] != GameView.MENU) press(GameView.RIGHT_SOFT);
            waitFor(GameView.MENU);
        }
    }

    @Test
    public void c_versionScreenShowsTheJarVersion() throws Exception {
        // Checks string 92, the version text, for the version number and for no leftover dollar
        // sign.
        assertTrue(view.renderer.strings[92].indexOf("Version 1.0.0") >= 0);
        assertFalse(view.renderer.strings[92].indexOf("$") >= 0);
    }

    @Test
    public void d_soundOffSilencesTheMusicUntilTurnedOn() throws Exception {
        toMenu();
        assertEquals(view.renderer.menuSoundId, view.playingSoundId);
        menuItem(1);
        waitFor(GameView.SOUND);
        // RIGHT then FIRE on the sound screen turns sound off; the music stops, shown by a
        // playingSoundId of -1.
        press(RIGHT);
        press(FIRE);
        assertFalse(view.soundOn);
        assertEquals(-1, view.playingSoundId);
        // The selected menu item's label is expected to change to string 24.
        assertEquals(view.renderer.strings[24], view.renderer.menuItems[view.selectedItem]);
        press(GameView.RIGHT_SOFT);
        waitFor(GameView.MENU);
        // Leaving the sound screen must not restart the music.
        assertEquals(-1, view.playingSoundId);
        // This key sequence turns sound back on and leaves by the left soft key, after which the
        // menu music plays again.
        press(DOWN);
        press(FIRE);
        press(LEFT);
        press(GameView.LEFT_SOFT);
        assertTrue(view.soundOn);
        assertEquals(view.renderer.menuSoundId, view.playingSoundId);
    }

    @Test
    public void e_highScoresHoldSixRowsBestFirst() throws Exception {
        for (int i = 1; i < 6; i++) {
            // Each row's score, column 1, must be strictly greater than the next row's, over rows
            // 0 to 5.
            assertTrue(Integer.parseInt(view.highScores[i - 1][1]) > Integer.parseInt(view.highScores[i][1]));
        }
    }

    @Test
    public void z_exitAsksAndYesEndsTheMidlet() throws Exception {
        // First visit: the right soft key answers no and returns to the menu.
        menuItem(6);
        waitFor(GameView.EXIT);
        press(GameView.RIGHT_SOFT);
        waitFor(GameView.MENU);
        menuItem(6);
        waitFor(GameView.EXIT);
        // Second visit: the left soft key answers yes and the MIDlet stops running.
        press(GameView.LEFT_SOFT);
        assertFalse(view.midlet.running);
    }
}
