/*
 * Starts the MIDlet under MicroEmulator's headless runner and gives the tests a shared handle on
 * its GameView. The handle is kept in static fields, so the tests share it. Every other helper
 * drives that view directly: it calls the key handlers, sleeps in 50 ms frames while the game loop
 * runs, and polls gameState with a timeout. It can also paint the canvas into a 128 x 160 image
 * and search it for colours. The higher helpers build on these: menuItem and fly reach the menu
 * through toMenu, then walk the screens into a chosen state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet headless in MicroEmulator, once a test JVM, and drives its GameView. */
final class Game {
    /**
     * Game key codes for the navigation keys are negative values; KEY_0 is the character code of
     * the digit 0.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, KEY_0 = 48;
    /**
     * Set once by start and never reset, so every later call and test class reuses the same
     * running MIDlet.
     */
    static GameView view;
    /** The states seen while the MIDlet started, in order. */
    static final Vector seen = new Vector();

    static GameView start() throws Exception {
        if (view == null) {
            // The emulator's main method blocks, so it runs on its own thread; making it a daemon
            // keeps it from holding the JVM open after the tests end.
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[]{"--usesystemclassloader", "com.raldania.aircombat.GameMIDlet",
                            "--propertiesjad", new File("target/classes/META-INF/MANIFEST.MF").getAbsolutePath()});
                }
            });
            host.setDaemon(true);
            host.start();
            // A single 30-second deadline covers both the wait for the canvas and the wait for the
            // splash screen.
            long end = System.currentTimeMillis() + 30000;
            while (view == null && System.currentTimeMillis() < end) {
                // The MIDlet may not exist yet, and its display may show something else first, so
                // this polls every 5 ms until the current displayable is a GameView.
                if (MIDletBridge.getCurrentMIDlet() != null
                        && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameView) {
                    view = (GameView) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
                }
                Thread.sleep(5);
            }
            // Samples gameState every 5 ms until SPLASH, recording each new state once. A state
            // that lasts less than a sample can be missed.
            while (view.gameState != GameView.SPLASH && System.currentTimeMillis() < end) {
                Integer state = new Integer(view.gameState);
                if (!seen.contains(state)) seen.addElement(state);
                Thread.sleep(5);
            }
            // The loop stops without recording SPLASH, so it is added here as the final entry.
            seen.addElement(new Integer(view.gameState));
        }
        return view;
    }

    static void frames(int n) throws InterruptedException {
        // One frame is taken as 50 ms, so frames(10) sleeps 500 ms.
        Thread.sleep(n * 50L);
    }

    /**
     * A tap: press and release at once, then three frames (150 ms) for the game loop to react.
     */
    static void press(int key) throws InterruptedException {
        view.keyPressed(key);
        view.keyReleased(key);
        frames(3);
    }

    /**
     * Keeps the key down for frameCount frames, then allows two frames after release.
     */
    static void hold(int key, int frameCount) throws InterruptedException {
        view.keyPressed(key);
        frames(frameCount);
        view.keyReleased(key);
        frames(2);
    }

    static void waitFor(int state) throws InterruptedException {
        // Polls every 25 ms for up to 400 tries, about 10 seconds. It then asserts, so a timeout
        // fails with the expected and actual states.
        for (int i = 0; i < 400 && view.gameState != state; i++) Thread.sleep(25);
        assertEquals(state, view.gameState);
    }

    /** The screen as the player sees it: the canvas painted into a 128 x 160 image. */
    static int[] screen() {
        Image image = Image.createImage(128, 160);
        view.paint(image.getGraphics());
        int[] pixels = new int[128 * 160];
        // getRGB fills the array row by row with a stride of 128, so pixel (x, y) is at y * 128 +
        // x.
        image.getRGB(pixels, 0, 128, 0, 0, 128, 160);
        return pixels;
    }

    /**
     * Searches the half-open rectangle from x0 to x1 and y0 to y1 for one exact colour. For
     * example, (0, 56, 128, 70) covers rows 56 to 69 across the full width.
     */
    static boolean shows(int[] pixels, int colour, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // Masks off the alpha byte so the match compares only the RGB colour.
                if ((pixels[y * 128 + x] & 0xFFFFFF) == colour) return true;
            }
        }
        return false;
    }

    /** Whether the screen holds pixels of a font's colour: the main font's two, the diary's, white. */
    static boolean showsText(int[] pixels) {
        int[] colours = {0xFFB500, 0xC3AA7E, 0x202020, 0xFFFFFF};
        for (int i = 0; i < colours.length; i++) {
            if (shows(pixels, colours[i], 0, 0, 128, 160)) return true;
        }
        return false;
    }

    /** Opens item i of the main menu. */
    static void menuItem(int i) throws InterruptedException {
        toMenu();
        // Six UPs are the steps from the last of seven items to the first, so the selection starts
        // from item 0 before moving down i times.
        for (int k = 0; k < 6; k++) press(UP);
        for (int k = 0; k < i; k++) press(DOWN);
        press(FIRE);
    }

    /** Leaves any screen for the main menu the way a player would. */
    static void toMenu() throws InterruptedException {
        // At most 40 attempts. Each pass presses the key that leaves the current state, and the
        // assertion below fails if the menu is never reached.
        for (int i = 0; i < 40 && view.gameState != GameView.MENU; i++) {
            switch (view.gameState) {
                case GameView.ATTACK: case GameView.RETURN: case GameView.BRIEFING: case GameView.MAP: case GameView.PRE_FLIGHT:
                    press(GameView.LEFT_SOFT);
                    break;
                case GameView.PAUSED:
                    // Moves to the top of the pause menu, then down three items to the fourth.
                    // MissionEndTest's pause test shows that item returns to the menu.
                    press(UP); press(UP); press(UP);
                    press(DOWN); press(DOWN); press(DOWN);
                    press(FIRE);
                    break;
                case GameView.MISSIONS: case GameView.SOUND: case GameView.VERSION: case GameView.INSTRUCTIONS: case GameView.EXIT:
                case GameView.GAME_OVER: case GameView.FLIGHT_INFO: case GameView.PAUSE_INFO:
                    press(GameView.RIGHT_SOFT);
                    break;
                default:
                    press(FIRE);
                    break;
            }
        }
        assertEquals(GameView.MENU, view.gameState);
    }

    /** From the main menu through the missions screen, briefing, map and pre-flight into flight. */
    static Enemy fly(int mission) throws InterruptedException {
        // Enables the mission's option so a mission not yet reached can still be chosen.
        view.optionEnabled[mission] = true;
        menuItem(0);
        waitFor(GameView.MISSIONS);
        // Ten LEFTs reach mission 0 from mission 10, the highest one the tests fly, then RIGHT
        // moves to the wanted mission.
        for (int i = 0; i < 10; i++) press(LEFT);
        for (int i = 0; i < mission; i++) press(RIGHT);
        press(FIRE);
        waitFor(GameView.BRIEFING);
        // The first right soft key finishes the briefing's typewriter text at once, as asserted.
        // The second moves on to the map.
        press(GameView.RIGHT_SOFT);
        assertTrue(view.renderer.typewriterDone);
        press(GameView.RIGHT_SOFT);
        waitFor(GameView.MAP);
        assertTrue("the map panel shows", shows(screen(), 0xC8B48A, 60, 75, 68, 85));
        press(GameView.RIGHT_SOFT);
        waitFor(GameView.PRE_FLIGHT);
        // Moves down twice on the pre-flight screen before confirming.
        press(DOWN);
        press(DOWN);
        press(GameView.RIGHT_SOFT);
        waitFor(GameView.START);
        waitFor(GameView.ATTACK);
        assertEquals(mission, view.mission);
        // The game passes through START before ATTACK. The returned unit is the one the view
        // tracks during flight.
        return view.trackedUnit;
    }

    /** Keeps every enemy far off in the top-left corner, where it neither reaches nor shoots the player. */
    static void park() {
        // Sets every enemy's position to (0, 0); it only works while enemies is non-null, that is
        // during a mission.
        for (int i = 0; i < view.enemies.length; i++) {
            view.enemies[i].x = 0;
            view.enemies[i].y = 0;
        }
    }
}
