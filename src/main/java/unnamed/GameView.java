/*
 * Runs the whole game on one canvas: tick() is called once per frame on the game thread, reads the
 * clock, drains the key queue into handleKey(), advances timed states and flight in update(), then
 * paints through the renderer and sleeps. Most state changes go through setState(), which also
 * stamps stateTime, resets the text scroll and picks the music. The renderer reads many public
 * fields of this class while painting, so menuItems, world, enemies, bombs and trackedUnit must be
 * set before a state that draws them is entered. loadMission() builds a flight from the mission
 * tables, fly() runs its rules each frame, and endMission() leaves it.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import com.raldania.aircombat.GameMIDlet;

/**
 * The game canvas: the state machine of every screen and the flight rules. Keys are queued by the
 * host's event thread and handled in tick() on the game thread, so a state changes in one place;
 * held arrows and fire are read as flags. Texts come from the renderer's string table: menu items
 * 3 to 6, the story 16, the exit question 17, the player's name 31, the pause items 32 and 33,
 * the default high-score names 36 to 41, mission names 100 to 110, briefings 111 to 121 and diary
 * texts 144 to 154.
 */
public class GameView extends Canvas {
    // States; 1, 10, 16, 22, 24, 27 and 28 are fixed by the renderer and the MIDlet.
    static final int LOGO = 0, ATTACK = 1, SPLASH = 2, STORY = 3, MENU = 4, MISSIONS = 5, SOUND = 6,
            ABOUT = 7, VERSION = 8, INSTRUCTIONS = 9, HELP = 10, HIGH_SCORES = 11, EXIT = 12, BRIEFING = 13,
            MAP = 14, PRE_FLIGHT = 15, WON = 16, LOADING = 17, GAME_OVER = 18, RESULT = 19, FINAL_SCORE = 20,
            FLIGHT_INFO = 21, RETURN = 22, PAUSE_INFO = 23, START = 24, SHOT_DOWN = 27, PAUSED = 28;
    /**
     * The soft keys are matched against raw key codes in handleKey, since action() gives them no
     * game action; BOMBS is the bomb load given at mission start and again at each landing at
     * home.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, BOMBS = 5;
    /**
     * Resource ids loaded in this order by load() when the logo time ends.
     */
    static final int[] MENU_RESOURCES = {7, 8, 14, 19, 20, 23, 32, 33};
    /**
     * Loaded in this order by loadMission(); when id 53 comes up, load() first sets
     * world.planeSprites, so world must already exist.
     */
    static final int[] MISSION_RESOURCES = {1, 5, 6, 25, 29, 44, 47, 48, 49, 50, 53, 51, 52, 55, 57, 58, 59, 60, 62, 63, 12, 34, 35, 43};
    /**
     * Number of enemy planes per mission, indexed by mission 0..10, matching the eleven mission
     * names at strings 100..110.
     */
    static final int[] ENEMY_COUNT = {2, 3, 3, 3, 4, 4, 5, 4, 5, 5, 6};
    /**
     * Unit types per mission; a unit's index in its row also decides its spawn spot and its axis
     * in loadMission().
     */
    static final int[][] UNITS = {{}, {Bomb.SMALL_BLIMP, Bomb.SMALL_BLIMP}, {Bomb.BOMBER}, {Bomb.TANK, Bomb.TANK, Bomb.TANK},
            {Bomb.BOAT, Bomb.BOAT, Bomb.BOAT}, {Bomb.LARGE_BLIMP, Bomb.LARGE_BLIMP}, {}, {Bomb.TRANSPORT},
            {Bomb.LARGE_BLIMP, Bomb.LARGE_BLIMP}, {Bomb.TANK, Bomb.TANK, Bomb.TANK, Bomb.TANK},
            {Bomb.BOMBER, Bomb.SMALL_BLIMP, Bomb.SMALL_BLIMP}};

    /**
     * Static and updated by sizeChanged(); tick() and paint() compare them to treat a
     * wider-than-tall screen as landscape.
     */
    public static int screenWidth, screenHeight;

    public GameMIDlet midlet;
    public ScreenRenderer renderer;
    public Plane world;
    public GameTimer timer;
    public int gameState;
    public long gameTime;
    /**
     * menuCount is the upper bound that browse() keeps selectedItem under.
     */
    public int menuCount, selectedItem;
    public boolean soundOn = true;
    /**
     * Scroll offset of the text screens; setState() resets it to 0 and each up or down press moves
     * it by one line height of the screen's font.
     */
    public int textBottom;
    /**
     * Missions that can be chosen: only mission 0 at first, and winning mission m opens m + 1.
     */
    public boolean[] optionEnabled = new boolean[11];
    public Enemy trackedUnit;
    public Enemy[] enemies;
    public Bomb[] bombs;
    public Bomb craters;
    /**
     * -1 when nothing plays; playMusic() does not restart a sound whose id is already here.
     */
    public int playingSoundId = -1;
    public int popupHeight;
    public String[][] highScores = new String[6][];
    /**
     * score is the run's total, lastScore the points of the current attempt, so a retry from
     * GAME_OVER can take that attempt back out.
     */
    public int score, lastScore;
    public ScoreBanner scoreBanner;
    public boolean introSoundActive, missionWon, missionLost;
    public int mission, subState, homeX, homeY;
    public boolean hudEnabled, bombFalling;
    public long bombDropTime;
    public byte bombIconMode = 0;
    public int health, heat;

    /**
     * Integer key codes added by keyPressed() on the event thread and removed at the start of
     * tick(); Vector's methods are synchronized.
     */
    private final Vector keys = new Vector();
    /**
     * Held-key flags set on press and cleared on release, read by fly() every frame so a held key
     * keeps acting without repeat events; overheated latches the guns off.
     */
    private boolean up, down, left, right, fire, overheated;
    /**
     * gameTime when setState() last ran; the two-second LOGO and START timeouts are measured from
     * it.
     */
    private long stateTime;
    /**
     * Counts ticks; the gun, enemy turn, enemy fire and flak cadences are taken modulo this.
     */
    private int frame;
    private final Random random = new Random();
    /**
     * Three flak slots used in turn, one new burst every 45 frames.
     */
    private final int[] flakX = new int[3], flakY = new int[3];
    private final int[][] flakSize = new int[3][];
    private final boolean[] flakOn = new boolean[3];
    private final long[] flakStart = new long[3];

    public GameView(GameMIDlet midlet) {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        this.midlet = midlet;
        timer = new GameTimer(this);
        renderer = new ScreenRenderer(this);
        renderer.soundPlayer = new SoundPlayer();
        renderer.menuBarWidth = 110;
        renderer.helpY = 12;
        renderer.helpHeight = 124;
        // Strings load before the high-score table below reads the default names at 36..41.
        renderer.loadStrings();
        renderer.loadResource(10);
        renderer.loadResource(0);
        // Default points in descending order, which enterScore() relies on when it walks the table
        // from the bottom.
        String[] points = {"20000", "15000", "10000", "6000", "3000", "1000"};
        for (int i = 0; i < 6; i++) {
            highScores[i] = new String[]{renderer.strings[36 + i], points[i]};
        }
        optionEnabled[0] = true;
        // Sets gameTime before setState(LOGO) stamps stateTime; with gameTime still 0, the first
        // update would see the logo as already two seconds old.
        timer.update();
        setState(LOGO);
    }

    /**
     * One frame: the clock, the queued keys, the current state, a painted screen, then a sleep
     * that holds the frame near 40 ms.
     */
    public final void tick() {
        timer.update();
        long start = gameTime;
        frame++;
        // In landscape the MIDlet's pauseApp() is called on every frame of flight, and paint()
        // draws only the background.
        if (screenWidth > screenHeight && (gameState == ATTACK || gameState == RETURN)) {
            midlet.pauseApp();
        }
        // Keys are handled in arrival order; a key may change the state, so a later key in the
        // same frame is handled in the new state.
        while (!keys.isEmpty()) {
            int key = ((Integer) keys.elementAt(0)).intValue();
            keys.removeElementAt(0);
            handleKey(key, action(key));
        }
        update();
        // serviceRepaints() waits for paint() to finish, so the wait below counts the painting
        // too.
        repaint();
        serviceRepaints();
        // Example: a frame that took 28 ms sleeps 12 ms; one that took 38 ms or 60 ms sleeps the 5
        // ms floor, so a slow frame still yields to the event thread.
        long wait = 40 - (System.currentTimeMillis() - start);
        try {
            Thread.sleep(wait > 5 ? wait : 5);
        } catch (InterruptedException e) {
        }
    }

    protected void keyPressed(int keyCode) {
        // The held flag is set at once, before the queued key is handled on the next tick.
        hold(keyCode, true);
        keys.addElement(new Integer(keyCode));
    }

    protected void keyReleased(int keyCode) {
        // A release only clears the held flag; it is not queued, so handleKey sees presses only.
        hold(keyCode, false);
    }

    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    /**
     * A key whose action is none of these five leaves every flag as it is.
     */
    private void hold(int keyCode, boolean on) {
        int a = action(keyCode);
        if (a == UP) up = on;
        if (a == DOWN) down = on;
        if (a == LEFT) left = on;
        if (a == RIGHT) right = on;
        if (a == FIRE) fire = on;
    }

    /** The game action of a key; the soft keys have none, and key 5 fires as select does. */
    private int action(int keyCode) {
        if (keyCode == KEY_NUM5) return FIRE;
        if (keyCode == LEFT_SOFT || keyCode == RIGHT_SOFT) return 0;
        // getGameAction throws IllegalArgumentException for a key code that is not valid, which
        // this turns into no action.
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    private void setState(int state) {
        gameState = state;
        stateTime = gameTime;
        textBottom = 0;
        playMusic(music(state));
    }

    /** The sound of each state; the typewriter's percussion is stopped by the renderer when done. */
    private int music(int state) {
        // STORY and WON also set the renderer's option sound to the percussion and mark the intro
        // sound active when sound is on.
        switch (state) {
            case LOGO: case LOADING: case PAUSED: case PAUSE_INFO:
                return -1;
            case ATTACK: case RETURN: case START:
                return renderer.musicSoundId;
            case STORY: case WON:
                renderer.optionSoundId = renderer.percussionSoundId;
                introSoundActive = soundOn;
                return renderer.optionSoundId;
            case SHOT_DOWN: case GAME_OVER:
                return renderer.loseSoundId;
            case RESULT:
                // missionWon must already be set when RESULT is entered, since it picks win or
                // lose music here.
                return missionWon ? renderer.winSoundId : renderer.loseSoundId;
            case FINAL_SCORE:
                return renderer.winSoundId;
            default:
                return renderer.menuSoundId;
        }
    }

    private void playMusic(int id) {
        // With sound off nothing plays and playingSoundId is left as it was.
        if (soundOn && id != playingSoundId) {
            renderer.soundPlayer.stop();
            playingSoundId = id;
            if (id != -1) {
                // The second argument is false only for the win and lose sounds.
                renderer.soundPlayer.play(id, id != renderer.winSoundId && id != renderer.loseSoundId);
            }
        }
    }

    /**
     * Clearing playingSoundId makes the next playMusic() start its sound even if it has the same
     * id as before.
     */
    private void setSound(boolean on) {
        soundOn = on;
        renderer.soundPlayer.stop();
        playingSoundId = -1;
    }

    /**
     * menuItems is shared with the renderer, which draws it; selectedItem indexes it.
     */
    private void showMenu(String[] items, int selected, int state) {
        renderer.menuItems = items;
        menuCount = items.length;
        selectedItem = selected;
        setState(state);
    }

    private void showMainMenu() {
        String[] s = renderer.strings;
        // The order here is the order handleKey maps: 0 missions, 1 sound, 2 instructions, 3 help,
        // 4 about, 5 high scores, 6 exit.
        showMenu(new String[]{s[3], s[4], s[7], s[5], s[9], s[8], s[6]}, 0, MENU);
        slideArrows();
    }

    private void slideArrows() {
        // Resets the arrows' positions and step for the renderer to slide them again.
        renderer.leftArrowX = 128;
        renderer.rightArrowX = 0;
        renderer.arrowStep = renderer.stepSize;
    }

    private void showMissions() {
        String[] names = new String[11];
        // Copies mission names 100..110; the cursor starts on the current mission.
        System.arraycopy(renderer.strings, 100, names, 0, 11);
        showMenu(names, mission, MISSIONS);
    }

    /**
     * Clears the renderer's typewriter progress so the next text types from its start.
     */
    private void startTyping() {
        renderer.introCharCount = 0;
        renderer.introFullCount = 0;
        renderer.typewriterDone = false;
        renderer.introShown = null;
        renderer.introTextPartial = null;
    }

    private void showBriefing() {
        startTyping();
        // The briefing types strings[111 + mission]; the diary text strings[144 + mission] goes
        // with it.
        renderer.introText = renderer.strings[111 + mission];
        renderer.introTextFull = renderer.strings[144 + mission];
        setState(BRIEFING);
    }

    private void showPreFlight() {
        renderer.initMenu();
        setState(PRE_FLIGHT);
    }

    /** Moves the selection by one within the menu and restarts the arrows' slide. */
    private void browse(int step) {
        // Example: with 7 items and item 6 selected, step +1 gives min(6, 7) = 6, so the selection
        // stays; step 0 from any other key keeps it but still restarts the slide.
        selectedItem = Math.max(0, Math.min(menuCount - 1, selectedItem + step));
        slideArrows();
    }

    private void handleKey(int key, int action) {
        // Select is the FIRE action, which action() also gives key 5.
        boolean select = action == FIRE;
        int vertical = action == UP ? -1 : action == DOWN ? 1 : 0;
        int horizontal = action == LEFT ? -1 : action == RIGHT ? 1 : 0;
        switch (gameState) {
            // Any key leaves the splash.
            case SPLASH:
                startTyping();
                setState(STORY);
                break;
            case STORY:
            case HIGH_SCORES:
                showMainMenu();
                break;
            case MENU:
                browse(vertical);
                if (select) {
                    switch (selectedItem) {
                        case 0: showMissions(); break;
                        // Item 0 turns sound on and item 1 off, so the cursor starts on the
                        // current setting.
                        case 1: showMenu(new String[]{renderer.strings[25], renderer.strings[24]}, soundOn ? 0 : 1, SOUND); break;
                        case 2: setState(INSTRUCTIONS); break;
                        case 3: setState(HELP); break;
                        case 4: setState(ABOUT); break;
                        case 5: setState(HIGH_SCORES); break;
                        default: setState(EXIT); break;
                    }
                }
                break;
            case MISSIONS:
                browse(horizontal);
                // A locked mission ignores select; the left soft key confirms like select does.
                if ((select || key == LEFT_SOFT) && optionEnabled[selectedItem]) {
                    mission = selectedItem;
                    score = 0;
                    showBriefing();
                } else if (key == RIGHT_SOFT) {
                    showMainMenu();
                }
                break;
            case SOUND:
                browse(horizontal);
                if (select || key == LEFT_SOFT) {
                    // setSound() cleared playingSoundId, so playMusic() restarts the menu sound
                    // when sound is now on.
                    setSound(selectedItem == 0);
                    playMusic(music(SOUND));
                } else if (key == RIGHT_SOFT) {
                    showMainMenu();
                }
                break;
            case HELP:
                setState(INSTRUCTIONS);
                break;
            case ABOUT:
                setState(VERSION);
                break;
            case VERSION:
            case INSTRUCTIONS:
                textBottom += vertical * renderer.mainFontHeight;
                if (key == RIGHT_SOFT) showMainMenu();
                break;
            case EXIT:
                // Clears the MIDlet's running flag; the right soft key goes back instead.
                if (key == LEFT_SOFT) midlet.running = false;
                if (key == RIGHT_SOFT) showMainMenu();
                break;
            case BRIEFING:
            case MAP:
            case PRE_FLIGHT:
                // On these three screens the right soft key acts as select.
                select |= key == RIGHT_SOFT;
                if (key == LEFT_SOFT) {
                    showMissions();
                } else if (gameState == BRIEFING) {
                    textBottom += vertical * renderer.diaryFontHeight;
                    // The first select finishes the typing at once; only the next select moves on
                    // to the map.
                    if (select && !renderer.typewriterDone) renderer.typewriterDone = true;
                    else if (select) setState(MAP);
                } else if (gameState == MAP) {
                    if (select) showPreFlight();
                } else {
                    browse(vertical);
                    // Item 0 toggles sound and rebuilds the pre-flight screen, item 1 shows flight
                    // info, any other item starts the mission.
                    if (select && selectedItem == 0) {
                        setSound(!soundOn);
                        showPreFlight();
                    } else if (select && selectedItem == 1) {
                        setState(FLIGHT_INFO);
                    } else if (select) {
                        loadMission();
                    }
                }
                break;
            case FLIGHT_INFO:
            case PAUSE_INFO:
                textBottom += vertical * renderer.mainFontHeight;
                if (key == RIGHT_SOFT) {
                    // Set directly rather than through setState(), so stateTime, textBottom and
                    // the music are left as they were.
                    gameState = gameState == FLIGHT_INFO ? PRE_FLIGHT : PAUSED;
                }
                break;
            case ATTACK:
            case RETURN:
                if (key == LEFT_SOFT) {
                    midlet.pauseApp();
                } else if (key == KEY_NUM0 && world.dropBomb(trackedUnit.x, trackedUnit.y, gameTime)) {
                    bombFalling = true;
                    bombDropTime = gameTime;
                }
                break;
            case PAUSED:
                browse(vertical);
                if (select && selectedItem == 0) {
                    // Clearing the id makes playMusic() restart the flight music even though its
                    // id has not changed.
                    playingSoundId = -1;
                    // Resumes in RETURN when the bombs are spent, in ATTACK otherwise.
                    setState(world.bombsLeft == 0 ? RETURN : ATTACK);
                } else if (select && selectedItem == 1) {
                    setState(PAUSE_INFO);
                } else if (select && selectedItem == 2) {
                    setSound(!soundOn);
                    // Relabels the sound item to match the new setting.
                    renderer.menuItems[2] = renderer.strings[soundOn ? 25 : 24];
                } else if (select) {
                    // endMission() unloads the flight resources; showMainMenu() then sets MENU
                    // again with its items.
                    endMission(MENU);
                    showMainMenu();
                }
                break;
            case WON:
                endMission(RESULT);
                break;
            case SHOT_DOWN:
                // Sized from the menu items at that moment; with the four flight items built in
                // loadMission() it is 5 × (font height + 7).
                popupHeight = (1 + renderer.menuItems.length) * (renderer.ateamFontHeight + 7);
                setState(GAME_OVER);
                break;
            case GAME_OVER:
                if (key == LEFT_SOFT) {
                    // Takes this attempt's points back out before retrying; loadMission() then
                    // resets lastScore to 0.
                    score -= lastScore;
                    loadMission();
                } else if (key == RIGHT_SOFT) {
                    endMission(RESULT);
                }
                break;
            case RESULT:
                // A win goes on to the next briefing until mission 10, after which the final score
                // shows.
                if (missionWon && mission < 10) {
                    mission++;
                    showBriefing();
                } else if (missionWon) {
                    scoreBanner = new ScoreBanner(score, renderer.strings, renderer.mainFont);
                    setState(FINAL_SCORE);
                } else {
                    enterScore();
                }
                break;
            case FINAL_SCORE:
                enterScore();
                break;
            default:
                break;
        }
    }

    /** Enters the run's score under the player's name when it beats the last row, then shows the table. */
    private void enterScore() {
        // Walks up from past the last row while the score beats the row above, shifting each
        // beaten row down one; the old last row drops off. Example on the default table with
        // 12000: it beats 1000, 3000, 6000 and 10000 but not 15000, so it lands in row 2. A tie
        // does not pass a row, and a score that beats no row is not entered.
        int row = 6;
        while (row > 0 && score > Integer.parseInt(highScores[row - 1][1])) {
            if (row < 6) highScores[row] = highScores[row - 1];
            row--;
        }
        if (row < 6) highScores[row] = new String[]{renderer.strings[31], String.valueOf(score)};
        setState(HIGH_SCORES);
    }

    private void update() {
        // The logo shows for two seconds before the menu resources load.
        if (gameState == LOGO && gameTime - stateTime >= 2000) {
            load(MENU_RESOURCES);
            renderer.unloadResource(0);
            setState(SPLASH);
        } else if (gameState == START && gameTime - stateTime >= 2000) {
            hudEnabled = true;
            setState(ATTACK);
        } else if (gameState == ATTACK || gameState == RETURN) {
            fly();
        }
    }

    private void load(int[] ids) {
        // Every resource loads within this one call; the renderer gets the progress counters reset
        // and the total count.
        setState(LOADING);
        renderer.loadProgress = 0;
        renderer.loadTotal = ids.length;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == 53) {
                // Missions 0..5 use one sprite pair, 6..10 the other; index 0 is the player's and
                // index 1 the enemies'.
                world.planeSprites = mission < 6 ? new Sprite[]{renderer.spitfireSprite, renderer.bf109Sprite}
                        : new Sprite[]{renderer.p40Sprite, renderer.zeroSprite};
            }
            renderer.loadResource(ids[i]);
        }
    }

    /**
     * Loads the current mission's resources, then makes its world and units from the mission
     * table: the player at the home airfield near the bottom, the enemies spread over the top, the
     * ground and air targets across the map, the escorts just ahead of the player.
     */
    private void loadMission() {
        // A player left from an earlier flight means its resources are still loaded, so they are
        // unloaded first.
        if (trackedUnit != null) endMission(LOADING);
        // The world must exist before load() runs, since load() writes its planeSprites.
        world = new Plane(mission);
        load(MISSION_RESOURCES);
        world.night = mission == 7 || mission == 9;
        world.bombsLeft = BOMBS;
        homeX = world.mapWidth / 2;
        // Home is 48 pixels above the map's bottom edge, in world units of 10000 a pixel.
        homeY = world.mapHeight - 48 * 10000;
        trackedUnit = new Enemy(this, world.planeSprites[0], homeX, homeY, true);
        enemies = new Enemy[ENEMY_COUNT[mission]];
        for (int i = 0; i < enemies.length; i++) {
            // Enemies start 60 pixels apart from x = 40, on rows alternating between y = 40 and y
            // = 120; example i = 3 gives (220, 120). Heading 4 points them down toward the player.
            enemies[i] = new Enemy(this, world.planeSprites[1], (40 + i * 60) * 10000, (40 + i % 2 * 80) * 10000, false);
            enemies[i].dir = 4;
        }
        int[] units = UNITS[mission];
        bombs = new Bomb[units.length];
        for (int i = 0; i < units.length; i++) {
            int t = units[i];
            // Example for three tanks: x = 60, 150, 240 and y = 120, 230, 340 pixels; boats always
            // start at x = 288 and escorts at (230, 560). Escorts and odd-indexed units start on
            // axis 2 (up), the rest on axis 0 (down).
            int ux = t == Bomb.BOAT ? 288 : t >= Bomb.BOMBER ? 230 : 60 + i * 90;
            int uy = t >= Bomb.BOMBER ? 560 : 120 + i * 110;
            bombs[i] = new Bomb(this, t, ux * 10000, uy * 10000, t >= Bomb.BOMBER || i % 2 == 1 ? 2 : 0);
        }
        // Passing the mission number as x makes it the seed of the crater field's Random, so a
        // mission gets the same craters every time.
        craters = mission == 5 || mission == 8 ? new Bomb(this, Bomb.CRATERS, mission, 0, 0) : null;
        renderer.planeCount = enemies.length;
        renderer.bombCount = bombs.length;
        // At 2 per enemy shot and 3 per flak burst, 20 health lasts ten enemy hits.
        health = 20;
        heat = 0;
        lastScore = 0;
        missionWon = missionLost = bombFalling = hudEnabled = false;
        world.follow(homeX, homeY);
        String[] s = renderer.strings;
        // START is shown with the pause items that PAUSED later uses: 0 resume, 1 info, 2 sound
        // label, 3 quit.
        showMenu(new String[]{s[32], s[7], s[soundOn ? 25 : 24], s[33]}, 0, START);
    }

    /** Leaves the flight for the given state, then releases the player and the units. */
    private void endMission(int state) {
        setState(state);
        renderer.unloadResource(2);
        renderer.unloadResource(3);
    }

    /**
     * A square box test, not a circle: with r = 14 both differences must be under 140000 world
     * units.
     */
    private static boolean near(int ax, int ay, int bx, int by, int r) {
        return Math.abs(ax - bx) < r * 10000 && Math.abs(ay - by) < r * 10000;
    }

    private void addPoints(int points) {
        lastScore += points;
        score += points;
    }

    private void damage(int amount) {
        health = Math.max(0, health - amount);
        // Stamping hitTime makes the player's plane show its hit spark for the next 150 ms.
        trackedUnit.hitTime = gameTime;
    }

    /** One frame of flight in states 1 and 22 (see the flight rules in each step). */
    private void fly() {
        Enemy p = trackedUnit;
        // Each of dx and dy is -1, 0 or 1, and opposite keys held together cancel. Example: right
        // and up give (1, -1); getDirection sees equal offsets, fails both 414 tests and returns
        // heading 1.
        int dx = (right ? 1 : 0) - (left ? 1 : 0), dy = (down ? 1 : 0) - (up ? 1 : 0);
        if (dx != 0 || dy != 0) {
            p.dir = p.getDirection(p.x + dx, p.y + dy);
            // 20000 world units, two pixels a frame; enemies move at 15000.
            p.move(p.dir, 20000);
        }
        world.follow(p.x, p.y);

        // Guns: a shot every fourth frame while fire is held; at 120 the guns stop until below 90.
        if (heat >= 120) overheated = true;
        // Hysteresis: once heat reaches 120 the guns stay off until it cools below 90. Firing
        // without pause gains about 15 − 4 = 11 per four frames, so the guns lock after roughly 44
        // frames and cool for about 31 more.
        if (heat < 90) overheated = false;
        if (heat > 0) heat--;
        if (fire && !overheated && frame % 4 == 0 && p.fire(p.dir)) heat = Math.min(120, heat + 15);
        p.updateShots();

        // Bombs: a landing destroys the ground targets within 14 pixels and leaves its crater.
        bombFalling = false;
        // Bombs are recomputed from the world's 15 slots each frame; a slot lands once gameTime
        // reaches its time.
        for (int i = 0; i < 15; i++) {
            if (world.bombActive[i] && gameTime >= world.bombTime[i]) {
                world.bombActive[i] = false;
                for (int m = 0; m < bombs.length; m++) {
                    Bomb b = bombs[m];
                    // Only tanks and boats are destroyed by a landing bomb.
                    if (b.state == 0 && b.type <= Bomb.BOAT && near(b.x, b.y, world.bombX[i], world.bombY[i], 14)) {
                        destroy(b);
                    }
                }
            }
            bombFalling |= world.bombActive[i];
        }

        // Stays true only if no target and no flying enemy is still whole this frame.
        boolean won = true;
        for (int m = 0; m < bombs.length; m++) {
            Bomb b = bombs[m];
            b.move();
            // Only blimps take the player's shots, within 12 pixels; each hit ends the shot, so a
            // small blimp needs three and a large one six.
            if (b.state == 0 && b.type >= Bomb.SMALL_BLIMP && b.type < Bomb.BOMBER && p.shotHits(b.x, b.y, 12) && --b.hits == 0) {
                destroy(b);
            }
            // An explosion shows for one second, then the unit is gone.
            if (b.state == 4 && gameTime - b.explodeTime > 1000) b.state = 3;
            if (b.state == 0 && b.isTarget()) won = false;
            // Losing an escort, or the crater field ever leaving state 0, fails the mission.
            if (b.state != 0 && !b.isTarget()) missionLost = true;
        }

        // Enemies turn one step every sixth frame toward the nearest friendly, and fire at it within 70 pixels.
        for (int m = 0; m < enemies.length; m++) {
            Enemy e = enemies[m];
            if (e.state == 0) {
                int tx = p.x, ty = p.y;
                // Manhattan distance in longs so the sums cannot overflow an int.
                long best = Math.abs((long) p.x - e.x) + Math.abs((long) p.y - e.y);
                for (int k = 0; k < bombs.length; k++) {
                    long d = Math.abs((long) bombs[k].x - e.x) + Math.abs((long) bombs[k].y - e.y);
                    // Only whole escorts compete with the player as the enemy's target.
                    if (!bombs[k].isTarget() && bombs[k].state == 0 && d < best) {
                        best = d;
                        tx = bombs[k].x;
                        ty = bombs[k].y;
                    }
                }
                int want = e.getDirection(tx, ty);
                // Turns one step the shorter way round. Example: dir 1, want 6 gives (6 − 1 + 8) %
                // 8 = 5, not under 4, so it steps to 0; adding m spreads the enemies' turns over
                // different frames.
                if (want != e.dir && (frame + m) % 6 == 0) e.dir = (e.dir + ((want - e.dir + 8) % 8 < 4 ? 1 : 7)) % 8;
                e.move(e.dir, 15000);
                // Fires toward the target, not along its own heading, when it is under 70 pixels
                // away by Manhattan distance, once every 30 frames offset by 7m.
                if (best < 700000 && (frame + m * 7) % 30 == 0) e.fire(want);
                // Two hits bring a plane down for 100 points.
                if (p.shotHits(e.x, e.y, 9) && --e.hits == 0) {
                    e.state = 4;
                    e.explodeTime = gameTime;
                    addPoints(100);
                }
                // A plane shot down this frame still blocks the win; from the next frame it is no
                // longer in state 0.
                won = false;
            }
            if (e.state == 4 && gameTime - e.explodeTime > 1000) e.state = 3;
            // Shots of a downed enemy keep flying and can still hit.
            e.updateShots();
            if (e.shotHits(p.x, p.y, 8)) damage(2);
            for (int k = 0; k < bombs.length; k++) {
                Bomb b = bombs[k];
                // Escorts take enemy shots within 14 pixels and need ten hits; no points are given
                // or taken.
                if (!b.isTarget() && b.state == 0 && e.shotHits(b.x, b.y, 14) && --b.hits == 0) {
                    b.state = 4;
                    b.explodeTime = gameTime;
                }
            }
        }

        // Flak: a burst near the player every 45 frames; one within 16 pixels takes health.
        if (mission == 5 || mission == 8 || mission == 9) {
            // The slot cycles every 45 frames: frame 45 uses slot 1, 90 slot 2, 135 slot 0.
            int i = frame / 45 % 3;
            if (frame % 45 == 0) {
                // The burst lands up to 24 pixels off the player on each axis.
                int bx = p.x + (random.nextInt(49) - 24) * 10000, by = p.y + (random.nextInt(49) - 24) * 10000;
                // Stored eight pixels up and left of the burst centre for drawing.
                flakX[i] = bx - 80000;
                flakY[i] = by - 80000;
                flakOn[i] = true;
                flakStart[i] = gameTime;
                // Damage is checked only when the burst appears, within a 16 pixel box.
                if (near(bx, by, p.x, p.y, 16)) damage(3);
            }
            for (i = 0; i < 3; i++) {
                // A burst shows for 500 ms.
                if (gameTime - flakStart[i] > 500) flakOn[i] = false;
            }
        }

        if (gameState == ATTACK && world.bombsLeft == 0) {
            setState(RETURN);
        } else if (gameState == RETURN && near(p.x, p.y, homeX, homeY, 16)) {
            world.bombsLeft = BOMBS;
            setState(ATTACK);
        }
        if (health == 0) {
            p.state = 4;
            p.explodeTime = gameTime;
            missionLost = true;
        }
        // Loss is checked first, so a frame that both wins and loses counts as lost.
        if (missionLost) {
            setState(SHOT_DOWN);
        } else if (won) {
            missionWon = true;
            if (mission < 10) optionEnabled[mission + 1] = true;
            startTyping();
            renderer.introShown = "";
            setState(WON);
        }
    }

    /**
     * Used only for targets: a destroyed target scores 250.
     */
    private void destroy(Bomb b) {
        b.state = 4;
        b.explodeTime = gameTime;
        addPoints(250);
    }

    protected void paint(Graphics g) {
        ScreenRenderer r = renderer;
        if (screenWidth > screenHeight) {
            r.drawBackground(g);
            return;
        }
        // The default branch covers every flight screen (START, ATTACK, RETURN, PAUSED,
        // PAUSE_INFO, WON, SHOT_DOWN, GAME_OVER), drawing the world under their overlays, so it
        // needs a loaded mission.
        switch (gameState) {
            case LOGO: r.drawLogo(g); break;
            case LOADING: r.drawLoading(g); break;
            case SPLASH: r.drawSplash(g); break;
            case STORY: r.drawTypewriterIntro(g, r.strings[16], r.strings[22]); break;
            case MENU: r.drawMenu(g); break;
            case MISSIONS: r.drawOptions(g); break;
            case SOUND: r.drawSoundOptions(g); break;
            case HELP: case ABOUT: r.drawHelp(g); break;
            case VERSION: r.drawVersionScreen(g); break;
            case INSTRUCTIONS: r.drawInstructions(g); break;
            case HIGH_SCORES: r.drawHighScore(g); break;
            case EXIT: r.drawMessage(g, r.strings[17].toCharArray()); break;
            case BRIEFING: r.drawScreen(g, (byte) 0); break;
            case MAP: r.drawScreen(g, (byte) 1); break;
            case PRE_FLIGHT: r.drawScreen(g, (byte) 2); break;
            case FLIGHT_INFO: r.drawInfoScreen(g); break;
            case RESULT: r.drawResult(g); break;
            case FINAL_SCORE: r.drawFinalScore(g); break;
            default:
                r.drawGame(g, enemies, bombs, trackedUnit, world);
                if (gameState == START) r.drawCenteredText(g, r.strings[100 + mission]);
                if (gameState == ATTACK || gameState == RETURN) {
                    r.drawHealthBarsSide(g);
                    // Night missions draw their flak with the other drawer.
                    if (world.night) r.drawFlakExplosionsBlack(g, flakX, flakY, flakSize, flakOn, flakStart, world.cameraX, world.cameraY, gameTime);
                    else r.drawFlakExplosions(g, flakX, flakY, flakSize, flakOn, flakStart, world.cameraX, world.cameraY, gameTime);
                }
                if (gameState == PAUSED) r.drawPauseMenu(g, popupHeight);
                if (gameState == PAUSE_INFO) r.drawPause(g);
                if (gameState == WON) r.drawTypewriterText(g, r.strings[170]);
                if (gameState == SHOT_DOWN) r.drawHud(g);
                if (gameState == GAME_OVER) r.drawGameOver(g);
                break;
        }
    }
}
