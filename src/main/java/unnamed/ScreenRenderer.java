/*
 * Draws every screen of a 128x160 portrait game onto an MIDP Graphics context, and holds the
 * images, sprites, bitmap fonts and sound ids those screens use. loadResource and unloadResource
 * take a numeric resource id and create or drop the matching asset. Some ids also allocate or
 * clear the world's bomb arrays or stop a sound. Each call then moves loadProgress toward
 * loadTotal and forces a synchronous repaint, so drawLoading can show that progress between
 * blocking loads. The draw methods read shared state from the GameView given to the constructor,
 * such as gameTime, selectedItem, menuCount, textBottom and the mission flags, and some write back
 * to it; drawScrollText, for one, stores the scroll bottom in game.textBottom. Typewriter and
 * blink state lives in fields here and moves on at most one step per draw call. loadStrings and
 * the font loads must run before any method that draws text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every method works in a fixed 128x160 logical screen: 64 and 80 are its centre, and most layouts
 * are built from those constants and the font heights.
 */
public final class ScreenRenderer {
    public Sprite planeSprite = null;
    public Sprite bombSprite = null;
    public Sprite tankSprite = null;
    public Image transImage = null;

    public Sprite spitfireSprite;

    /**
     * Corner and edge thickness in pixels that drawPanel uses when it cuts the popup image into
     * corners, edges and a tiled middle.
     */
    public byte borderSize = 12;

    private Image logoImage = null;


    private Image popupImage = null;
    public Image craterMarkImage = null;

    public Image splashImage = null;
    public Image splashCoverImage = null;

    public Image menuBackImage = null;

    /**
     * Reset to 0 by drawCenteredText and subtracted from its wrap width and added to its x, so a
     * non-zero value would narrow and shift that text.
     */
    public byte textOffset = 0;

    private Image panelImage = null;

    public Image nightImage = null;
    public Image trackImage = null;
    public Image bomberImage = null;
    public Image blimpLargeImage = null;
    public Image blimpSmallImage = null;
    public Image boatImage = null;
    public Image transportImage = null;
    public Image bomberShadowImage = null;
    /**
     * Width of frame 0 of tankSprite, set by loadResource(63); drawTankTracks starts each track
     * column this many pixels left of the tank's screen x.
     */
    public int tankWidth = 0;

    public Sprite smokeSprite = null;
    public Sprite planeEffectSprite = null;
    private Sprite explosionSprite = null;
    private Sprite shadowSprite = null;
    public Sprite fireballSprite = null;

    private Sprite shotSprite = null;
    private Sprite cloudSprite = null;
    private Sprite bombIconSprite = null;
    public Sprite flakSprite = null;
    public Sprite bf109Sprite;
    public Sprite p40Sprite;
    public Sprite zeroSprite;


    // ==================================================================
    // FONTS
    // ==================================================================
    public BitmapFont diaryFont;
    /**
     * Glyph height of each font is cached in a matching *FontHeight field when the font is loaded,
     * and the layouts below use those cached values.
     */
    public BitmapFont mainFont;
    public BitmapFont ateamFont;


    /**
     * Number of entries in game.enemies and game.bombs that the draw loops and unloadResource(3)
     * visit, so each count must not exceed its array's length.
     */
    public int planeCount, bombCount;
    private GameView game;

    // ------------------------------------------------------------------
    // Typewriter animation state
    // ------------------------------------------------------------------
    public static int typewriterDelay = 80;

    // ------------------------------------------------------------------
    // Intro screen text, revealed char by char
    // ------------------------------------------------------------------
    public int introCharCount = 0;
    /**
     * Characters shown so far of the second briefing text in drawBriefing; drawTypewriterText uses
     * it as its own character count.
     */
    public int introFullCount = 0;
    /**
     * Once true, drawBriefing and drawTypewriterText show their whole text on every call instead
     * of adding one character per step.
     */
    public boolean typewriterDone = false;

    // ------------------------------------------------------------------
    // Menu arrows (<  >) sliding towards the selected item
    // ------------------------------------------------------------------
    public int arrowStep;
    /**
     * Screen x of the "<" and ">" markers drawn by drawMenuArrows, which moves them by arrowStep
     * on each call.
     */
    public int leftArrowX;
    public int rightArrowX;
    public int stepSize = 8;
    public int lineHeight = 20;
    /**
     * Top edge of the centred map panel, computed in loadResource(23); drawMap and drawInfoScreen
     * place their titles and text relative to it.
     */
    private short titleY = 0;
    private short panelHeight = 0;
    private short panelWidth = 0;
    /**
     * Size of one bomb icon frame, cached from frame 0 of bombIconSprite in loadResource(44) and
     * used to space and clip the icons in drawBombIcons.
     */
    private byte bombIconWidth = 0;
    private byte bombIconHeight = 0;

    /**
     * Game time at which the next typewriter character is due; it starts at 0, so the first step
     * happens on the first call.
     */
    private long typewriterTime = 0;

    /**
     * Localised texts, 181 entries parsed from idioma.dat; every screen picks its text by a fixed
     * index into this array.
     */
    public String[] strings = null;

    public String[] menuItems = null;
    /**
     * Width of the grey highlight bar drawn behind the selected entry in drawMenuItems.
     */
    public int menuBarWidth;
    /**
     * Used by drawInfoScreen to offset its title below titleY by half this value.
     */
    public int menuTextWidth;
    public int mainFontHeight;

    private boolean blinkOn = false;   // toggles every 500ms
    private long blinkOffTime = 0; // when next OFF phase starts
    private long blinkOnTime = 0; // when next ON phase starts

    /**
     * Top y of menuBackImage on the menu and option screens.
     */
    public byte menuY = 2;
    public int diaryFontHeight;
    public int ateamFontHeight;
    public SoundPlayer soundPlayer = null;
    /**
     * Sound ids stay -1 until their loadResource case runs with a soundPlayer present.
     */
    public int menuSoundId = -1;
    public int fireSoundId;
    public int planeSoundId;
    public int tankSoundId;
    public int crashSoundId;
    public int bombSoundId;
    public int musicSoundId;

    // Extra sound event slots (managed by loadResource/unloadResource).
    public int winSoundId = -1;
    public int loseSoundId = -1;
    public int percussionSoundId = -1;
    public int optionSoundId = -1;

    /**
     * Reads the binary data files that the Sprite and BitmapFont constructors parse.
     */
    public ResourceLoader resources;
    /**
     * Resource steps finished so far; loadResource and unloadResource raise it by one per call
     * until it reaches loadTotal, and drawLoading uses it to cycle its dots.
     */
    public int loadProgress;
    public int loadTotal = 0;

    /**
     * Position of the drifting explosion animation in map pixels; drawExplosions moves it one
     * pixel up and left per frame and wraps it at the map edges.
     */
    public int explosionX;
    public int explosionY;
    /**
     * introText and introTextFull are the complete briefing texts; introShown and introTextPartial
     * hold the prefixes revealed so far by the typewriter.
     */
    public String introText;
    public String introShown;
    public String introTextFull;
    public String introTextPartial;
    public String helpText;
    public String aboutText;
    /**
     * Top y and box height of the help or about text drawn by drawHelp.
     */
    public int helpY;
    public int helpHeight;
    /**
     * Size of the tank track image, cached in loadResource(58); trackHeight is the step that
     * tileColumn uses to repeat the track down the screen.
     */
    public byte trackWidth = 0;
    public byte trackHeight = 0;

    /**
     * Only the GameView link and the loader are set here; every image, sprite, font and sound
     * field stays null until its loadResource id is requested.
     */
    public ScreenRenderer(GameView game) {
        this.game = game;
        resources = new ResourceLoader();
    }


    /**
     * Must run before any draw method, since almost all of them index strings directly.
     */
    public final void loadStrings() {

        // parseStrings is asked for exactly 181 entries, which sets the range of the fixed indices
        // used across this class.
        strings = StringUtils.parseStrings(resources.loadData("idioma.dat"), 181);
        // The help and about pages are assembled once here from consecutive entries joined by
        // newlines, so drawHelp can draw each as a single wrapped block.
        helpText = (new StringBuffer()).append(strings[42]).append("\n").append(strings[43]).append("\n").append(strings[44]).append("\n").append(strings[45]).append("\n").append(strings[46]).toString();

        aboutText = (new StringBuffer()).append(strings[133]).append("\n").append(strings[134]).append("\n").append(strings[135]).toString();

        // Entry 92, shown by drawVersionScreen, carries two placeholders: the first becomes a
        // fixed code and the second the MIDlet-Version property from the application descriptor.
        strings[92] = StringUtils.replace(strings[92], "$SRL$", "LQNS42002");
        strings[92] = StringUtils.replace(strings[92], "$VERSION$", game.midlet.getAppProperty("MIDlet-Version"));

    }

    /**
     * Each id fills the fields for one asset; an id without a case loads nothing but still counts
     * as a progress step and triggers the repaint at the end.
     */
    public final void loadResource(int resId) {
        switch (resId) {
            case 0:
                logoImage = ResourceLoader.loadImage("logo.png");

                break;
            case 1:
                shadowSprite = new Sprite(resources.loadData("sombra.lqa"));

                break;

            case 5:
                planeEffectSprite = new Sprite(resources.loadData("planeEfects.lqa"));

                break;
            case 6:
                fireballSprite = new Sprite(resources.loadData("bolafuego.lqa"));

                break;
            case 7:
                popupImage = ResourceLoader.loadImage("popup1.png");
                break;


            case 8:
                splashCoverImage = ResourceLoader.loadImage("splash_cover.png");
                break;

            case 10:
                // The font height is cached right after construction so layout code never reads it
                // from a font that might later be unloaded.
                mainFont = new BitmapFont(resources.loadData("1942.ssf"), new int[][]{new int[]{29600382}, new int[]{33535232}});
                mainFontHeight = mainFont.height;
                break;


            case 12:
                boatImage = ResourceLoader.loadImage("lancha.png");

                break;
            case 14:
                menuBackImage = ResourceLoader.loadImage("menu_b.png");

                break;


            case 19:
                diaryFont = new BitmapFont(resources.loadData("diary.ssf"), new int[][]{new int[]{16777215}, new int[]{16758272}});
                diaryFontHeight = diaryFont.height;
                break;

            case 20:
                ateamFont = new BitmapFont(resources.loadData("ateam.ssf"), new int[][]{new int[]{16777215}, new int[]{16758016}});
                ateamFontHeight = ateamFont.height;
                break;

            case 23:
                // The diary font is created here only if id 19 has not loaded it already, so both
                // ids can be requested in either order; unloadResource(23) drops it again
                // regardless of which id created it.
                if (diaryFont == null) {
                    diaryFont = new BitmapFont(resources.loadData("diary.ssf"), new int[][]{new int[]{16777215}, new int[]{0x000000}});
                    diaryFontHeight = diaryFont.height;
                }
                // The map panel is centred on the screen; its top edge is titleY.
                panelImage = ResourceLoader.loadImage("panel.png");
                panelWidth = (short) panelImage.getWidth();
                panelHeight = (short) panelImage.getHeight();
                // Example: a panel 100 pixels high gives titleY = 80 - 50 = 30, so the panel spans
                // y 30 to 130 around the screen's vertical centre 80.
                titleY = (short) (80 - panelHeight / 2);
                break;

            case 25:
                shotSprite = new Sprite(resources.loadData("disparos.lqa"));
                break;
            case 27:
                ResourceLoader.loadImage("splash_die.png");


                break;
            case 29:
                bombSprite = new Sprite(resources.loadData("bomba.lqa"));

                // The fifteen bomb slots are allocated only on the first load after an unload,
                // since unloadResource(29) nulls them; later loads just reset the existing arrays.
                if (game.world.bombX == null) {
                    game.world.bombX = new int[15];
                    game.world.bombY = new int[15];
                    game.world.bombZ = new int[15];
                    game.world.bombSpeed = new int[15];
                    game.world.bombStart = new long[15];
                    game.world.bombTime = new long[15];
                    game.world.bombDelay = new long[15];
                    game.world.bombLast = new long[15];
                    game.world.bombActive = new boolean[15];

                }
                // resetBombs runs on every load of id 29, so reloading clears any bombs left over
                // from the previous mission.
                game.world.resetBombs();
                craterMarkImage = ResourceLoader.loadImage("crater.png");

                break;

            case 31:
                ResourceLoader.loadImage("cruzroja.png");

                break;

            case 32:
                // Without a sound player the sound cases load nothing and the id fields keep their
                // previous values.
                if (soundPlayer != null) {
                    menuSoundId = soundPlayer.loadSound(ResourceLoader.loadAudio("menu.mid"), 0);
                }

                break;

            case 33:
                if (soundPlayer != null) {
                    percussionSoundId = soundPlayer.loadSound(ResourceLoader.loadAudio("percusion.mid"), 0);
                }

                break;

            case 34:
                if (soundPlayer != null) {
                    winSoundId = soundPlayer.loadSound(ResourceLoader.loadAudio("win.mid"), 0);
                }

                break;

            case 35:
                if (soundPlayer != null) {
                    loseSoundId = soundPlayer.loadSound(ResourceLoader.loadAudio("lose.mid"), 0);
                }

                break;

            case 43:
                if (soundPlayer != null) {
                    // The background music is opened through StringUtils.openResource rather than
                    // loadAudio, and unloadResource(43) deallocates and closes it instead of only
                    // stopping it.
                    musicSoundId = soundPlayer.loadSound(StringUtils.openResource("/1942.3gp"), 4);
                }

                break;

            case 44:
                bombIconSprite = new Sprite(resources.loadData("iconoBomba.lqa"));
                // The byte casts hold the frame size correctly only for frames up to 127 pixels.
                this.bombIconWidth = (byte) this.bombIconSprite.getFrameWidth(0);
                this.bombIconHeight = (byte) this.bombIconSprite.getFrameHeight(0);
                break;

            case 47:
                bf109Sprite = new Sprite(resources.loadData("bf109.lqa"));

                break;
            case 48:
                spitfireSprite = new Sprite(resources.loadData("spitfire.lqa"));

                break;

            case 49:
                p40Sprite = new Sprite(resources.loadData("P40.lqa"));

                break;
            case 50:
                zeroSprite = new Sprite(resources.loadData("Zero.lqa"));

                break;
            case 51:
                bomberImage = ResourceLoader.loadImage("B17.png");

                break;


            case 52:
                transportImage = ResourceLoader.loadImage("C47.png");

                break;
            case 53:
                // No file is read here: the player's plane reuses the first sprite already held by
                // the world.
                planeSprite = game.world.planeSprites[0];
                break;
            case 54:
                ResourceLoader.loadImage("Do17.png");
                break;


            case 55:
                blimpSmallImage = ResourceLoader.loadImage("dirigiblepequenno.png");
                blimpLargeImage = ResourceLoader.loadImage("dirigiblegrande.png");

                break;


            case 56:
                ResourceLoader.loadImage("splash_win.png");
                break;


            case 57:
                bomberShadowImage = ResourceLoader.loadImage("sombra_bombardero.png");

                break;
            case 58:
                trackImage = ResourceLoader.loadImage("huella.png");
                // Like the bomb icon size, the track size is kept in bytes, so the image must stay
                // under 128 pixels on each side.
                trackHeight = (byte) trackImage.getHeight();
                trackWidth = (byte) trackImage.getWidth();
                break;

            case 59:
                nightImage = ResourceLoader.loadImage("night.png");
                break;
            case 60:
                transImage = ResourceLoader.loadImage("trans.png");
                break;


            case 62:
                flakSprite = new Sprite(resources.loadData("explosion-antiaerea.lqa"));

                break;
            case 63:
                tankSprite = new Sprite(resources.loadData("tank.lqa"));
                // The tank width is read once here so drawTankTracks does not query the sprite on
                // every frame.
                tankWidth = tankSprite.getFrameWidth(0);

                break;
            case 64:
                new Sprite(resources.loadData("train.lqa"));

                break;
            default:
                break;
        }
        // The cap keeps loadProgress within loadTotal even if more load or unload steps run than
        // were counted.
        if (loadProgress < loadTotal) {
            loadProgress++;
        }
        // The timer is updated and the repaint is serviced synchronously so the loading screen
        // shows the new progress before the next blocking load starts.
        game.timer.update();
        game.repaint();
        game.serviceRepaints();
    }

    // Draws the remaining bombs as icons and, while one is armed, its animation after the last icon.
    private void drawBombIcons(Graphics g, byte count, int x, int y, boolean armed, long now, long startTime, byte mode) {
        setClipFull(g);
        // Mode 0 is the only mode that draws anything; other modes leave the HUD without bomb
        // icons.
        if (mode == 0) {
            for (int m = 0; m < count; m++) {
                // Each icon is clipped to one frame so the sprite sheet cannot spill into its
                // neighbours; with 8-pixel icons at x = 10 they sit at 20, 28, 36 and so on.
                g.setClip(x + (bombIconWidth * m + 10), y, bombIconWidth, bombIconHeight);
                bombIconSprite.drawFrame(g, 0, x + (bombIconWidth * m + 10), y, 0);
            }
            // The armed animation takes slot `count`, the place right after the last remaining
            // icon, and its time runs from startTime.
            if (armed && count > -1) {
                bombIconSprite.drawAnimation(g, 0, now - startTime, x + (bombIconWidth * count + 10), y, false, 0);
            }
        }
    }

    /**
     * Clear screen and paint the screen for scene `id` (0=first text page, 1=panel page, 2=intro menu).
     */
    public final void drawScreen(Graphics g, byte id) {
        // The whole screen is cleared to the grey page colour before the scene, and the footer
        // string below is drawn last so it sits above the scene.
        setClipFull(g);
        g.setColor(0x93939D);
        g.fillRect(0, 0, 128, 160);
        switch (id) {
            case 0:
                drawBriefing(g);
                break;
            case 1:
                drawMap(g);
                break;
            case 2:
                drawPreFlight(g);
                break;
            default:
                break;
        }
        // The left footer label sits three character widths in and two lines above the bottom
        // edge.
        mainFont.drawString(g, (strings[169].toCharArray()), mainFont.charWidth * 3, (160 - (mainFontHeight * 2)), (Graphics.TOP | Graphics.LEFT));
        // Only the pre-flight scene adds a right-aligned label at the same height, anchored to the
        // right edge at x = 128.
        if (id == 2) {
            System.out.println(strings[177].toCharArray());
            mainFont.drawString(g, (strings[177].toCharArray()), 128, (160 - (mainFontHeight * 2)), (Graphics.TOP | Graphics.RIGHT));
        }
    }

    public final void initMenu() {
        // menuCount is set to one less than the array length, so loops over 0..menuCount-1 reach
        // entries 0 to 2 only and entry 3 stays null.
        menuItems = new String[4];
        game.menuCount = menuItems.length;
        game.menuCount--;
        game.selectedItem = 0;
        // The first entry names the sound setting, so its text is chosen from the current soundOn
        // flag when the menu is built.
        if (game.soundOn)
            menuItems[0] = strings[25];
        else
            menuItems[0] = strings[24];
        menuItems[1] = strings[7];
        menuItems[2] = strings[23];
    }

    private void drawPreFlight(Graphics g) {
        // The heading is centred on its own line one font height from the top, and drawMenuItems
        // lays out the entries below it.
        mainFont.drawString(g, (strings[2].toCharArray()), 64, mainFontHeight, (Graphics.VCENTER | Graphics.HCENTER));
        drawMenuItems(g);
    }

    private void drawMap(Graphics g) {
        // The title is centred halfway between the top of the screen and the panel's top edge,
        // titleY.
        mainFont.drawString(g, (strings[28].toCharArray()), 64, (titleY / 2), (Graphics.VCENTER | Graphics.HCENTER));
        setClipFull(g);  // reset clip
        g.setColor(0x000000);
        g.drawRect(64 - panelWidth / 2, 80 - panelHeight / 2, panelWidth, panelHeight);
        g.drawImage(panelImage, 64, 80, (Graphics.VCENTER | Graphics.HCENTER));
        updateBlink();
        // The continue prompt flashes by drawing only during the on phase kept by updateBlink.
        if (blinkOn) {
            mainFont.drawString(g, (strings[22].toCharArray()), 128 - (mainFont.charWidth * 3), 160 - (mainFontHeight * 2), (Graphics.TOP | Graphics.RIGHT));
        }

    }

    private void drawBriefing(Graphics g) {
        mainFont.drawString(g, (strings[27].toCharArray()), 64, mainFontHeight, (Graphics.TOP | Graphics.HCENTER));
        // When the typewriter is finished, or marked finished from outside to skip it, both
        // prefixes are set to the full texts on each call.
        if (typewriterDone) {
            introCharCount = introText.length();
            introFullCount = introTextFull.length();
            introShown = introText.substring(0, introCharCount);
            introTextPartial = introTextFull.substring(0, introFullCount);
        } else if (typewriterTime < game.gameTime) {
            if (introCharCount < introText.length()) { // typed text still animating
                introCharCount++;
                introShown = introText.substring(0, introCharCount);
            } else if (introFullCount < introTextFull.length()) {
                introFullCount++;
                introTextPartial = introTextFull.substring(0, introFullCount); // revealing the second text
            } else {
                typewriterDone = true; // last text revealed — stop
            }
            // The next step is scheduled from the current game time, so frames slower than the
            // delay slow the reveal instead of revealing several characters at once.
            typewriterTime = game.gameTime + typewriterDelay;
        }
        // Draw intro text (first portion)
        int textHeight = 0;
        short nLine = 0;
        if (introShown != null) {
            // Wrapping to 96 pixels (128 minus 16 on each side) is done here only to count lines;
            // the same width is then passed to drawText.
            short[][] lines = mainFont.wrapText(introShown.toCharArray(), 128 - 32);
            nLine = (short) lines.length;
            // A single line gets no line spacing; three lines with a height of 10 and spacing 2
            // give 3 * 12 = 36 pixels.
            if (nLine == 1) {
                textHeight = nLine * mainFontHeight;
            } else {
                textHeight = nLine * (mainFont.lineSpacing + mainFontHeight);
            }
            mainFont.drawText(g, (introShown.toCharArray()), 16, mainFontHeight * 3, 128 - 32, textHeight, (Graphics.TOP | Graphics.LEFT));
        }
        // Half a line of gap separates the first text from the scrolled second text below it.
        textHeight += mainFontHeight / 2;
        if (introTextPartial != null) {
            // second portion, scrolled in the diary font below the first
            drawScrollText(g, null, (introTextPartial.toCharArray()),
                    (20), (20 + textHeight + mainFontHeight), (128 - 20 - 10),
                    game.textBottom, 160 - (20 + textHeight + mainFontHeight) - (2 * mainFontHeight),
                    diaryFont);
        }

        updateBlink();
        if (blinkOn) {
            mainFont.drawString(g, (strings[22].toCharArray()), 128 - (mainFont.charWidth * 3), 160 - (mainFontHeight * 2), (Graphics.TOP | Graphics.RIGHT));
        }
    }

    /**
     * The tip of the triangle is at (x, y); width is the base and height the length back from the
     * tip. Orientation 1 with width 6 and height 10 at (7, 50) fills (7,50), (17,47) and (17,53).
     */
    private void drawArrow(Graphics g, int x, int y, int color, int width, int height, int orientation) {
        setClipFull(g);
        g.setColor(color);
        switch (orientation) {
            case 0: // up
                g.fillTriangle(x, y, x - (width >> 1), y + height, x + (width >> 1), y + height);
                return;
            case 1: // left
                g.fillTriangle(x, y, x + height, y - (width >> 1), x + height, y + (width >> 1));
                return;
            case 2: // right
                g.fillTriangle(x, y, x - height, y - (width >> 1), x - height, y + (width >> 1));
                return;
            case 3: // down
                g.fillTriangle(x, y, x - (width >> 1), y - height, x + (width >> 1), y - height);
                break;
            default:
                break;
        }
    }

    private void drawMenuArrows(Graphics g, int width, int y) {

        // The "<" is anchored by its left edge and the ">" by its right edge, so each x field is
        // the outer edge of its marker.
        mainFont.drawString(g, ("<".toCharArray()), leftArrowX, y, (Graphics.TOP | Graphics.LEFT));

        mainFont.drawString(g, ((">".toCharArray())), rightArrowX, y, (Graphics.TOP | Graphics.RIGHT));

        if (leftArrowX - arrowStep > 64 + width / 2 + 4)
            leftArrowX -= arrowStep;
        if (rightArrowX + arrowStep < 64 - width / 2 - 4)
            rightArrowX += arrowStep;

        // The step shrinks by a third on each call: 9 becomes 6, 4, 3, then 2, where it stays
        // because 2 / 3 is 0 in integer division.
        arrowStep -= arrowStep / 3;
    }

    public final void drawInstructions(Graphics g) {
        setClipFull(g);
        g.setColor(0x3E2A12);
        g.fillRect(0, 0, 128, 160);
        // Passing splashImage makes drawScrollText clear the screen to grey again when a splash
        // image is loaded, over the dark fill above; with no splash image the dark fill remains.
        drawScrollText(g, splashImage, (strings[18].toCharArray()), 20, (mainFontHeight + mainFont.lineSpacing) * 2, (128 - 30), game.textBottom, (160 - (mainFontHeight * 6)), mainFont);
        // Colour index 2 is used for the heading only and index 1 is restored before the footer,
        // since the font object and its colour are shared by all screens.
        mainFont.setColorIndex((2));
        mainFont.drawString(g, (strings[7].toCharArray()), 64, 10, (Graphics.TOP | Graphics.HCENTER)); // title
        mainFont.setColorIndex((1));
        mainFont.drawString(g, (strings[30].toCharArray()), 118, 160 - mainFontHeight, (Graphics.BOTTOM | Graphics.RIGHT));
    }

    public final void drawVersionScreen(Graphics g) {
        setClipFull(g);
        g.setColor(0x3E2A12);
        g.fillRect(0, 0, 128, 160);
        // The extra line spacing is added to the shared font and removed at the end, so the two
        // changes must stay paired or every later screen would keep the wider spacing.
        mainFont.lineSpacing += 2;
        drawScrollText(g, splashImage, (strings[92].toCharArray()), 20, (mainFontHeight + mainFont.lineSpacing) * 2, (128 - 30), game.textBottom, (160 - (mainFontHeight * 6)), mainFont);
        mainFont.setColorIndex((2));
        mainFont.drawString(g, (strings[9].toCharArray()), 64, 10, (Graphics.TOP | Graphics.HCENTER));
        mainFont.setColorIndex((1));
        mainFont.drawString(g, (strings[30].toCharArray()), 118, 150, (Graphics.BASELINE | Graphics.RIGHT));
        mainFont.lineSpacing -= 2;
    }


    /**
     * bg is only tested for null: a non-null value clears the screen to grey, and the image itself
     * is not drawn.
     */
    private void drawScrollText(Graphics g, Image bg, char[] text, int x, int y, int w, int scroll, int tw, BitmapFont font) {
        if (bg != null) {
            setClipFull(g);
            g.setColor(0x93939D);
            g.fillRect(0, 0, 128, 160);
        }
        setClipFull(g);  // reset clip
        // An empty text draws nothing and leaves game.textBottom unchanged.
        if (text.length > 0) {
            // The font returns the new scroll bottom, which is stored in game.textBottom and
            // passed back as `scroll` on the next frame, so scrolling state survives between
            // repaints.
            game.textBottom = font.drawScrollText(g, text, x, y, w, tw, (Graphics.TOP | Graphics.LEFT), scroll, 8, 0);
        }
    }


    public final void drawInfoScreen(Graphics g) {
        setClipFull(g);
        g.setColor(0x93939D);
        g.fillRect(0, 0, 128, 160);
        // Example: titleY 30, font height 10 and spacing 2 give textY = 30 + 15 + 4 = 49, and
        // tHeight = 160 - 49 - 30 = 81 pixels for the scrolling text.
        int textY = titleY + (3 * mainFontHeight / 2) + (mainFont.lineSpacing * 2);
        int tHeight = 160 - textY - (mainFontHeight * 3);
        drawScrollText(g, null, (strings[18].toCharArray()), (20), textY, (128 - 30), game.textBottom, tHeight, diaryFont);
        mainFont.drawString(g, (strings[7].toCharArray()), 64, titleY + (menuTextWidth / 2), (Graphics.TOP | Graphics.HCENTER)); // title
        mainFont.drawString(g, (strings[30].toCharArray()), 118, 160 - mainFontHeight, (Graphics.BOTTOM | Graphics.RIGHT));

    }

    // Clears the whole screen to the dark background color.
    private void fillBackground(Graphics g) {
        setClipFull(g);
        g.setColor(0x3E2A12);
        g.fillRect(0, 0, 128, 160);
    }

    public final void drawBackground(Graphics g) {

        // With no splash image the fill uses the real canvas size instead of the 128x160 logical
        // screen.
        if (splashImage != null) {
            fillBackground(g);
        } else {
            g.setColor(0x472F11);
            g.fillRect(0, 0, game.getWidth(), game.getHeight());
        }
        // These fixed strings are drawn with the platform font through Graphics.drawString, so
        // this screen does not need mainFont or the string table.
        String line1 = "PLEASE RETURN TO PORTRAIT POSITION";
        String line2 = "TO CONTINUE PLAYING";

        g.setColor(0xFFFFFF);
        // Both lines are bottom-anchored on the screen's centre column, the first 20 pixels above
        // the centre line and the second on it.
        g.drawString(line1, GameView.screenWidth >> 1, (GameView.screenHeight >> 1) - 20, (Graphics.BOTTOM | Graphics.HCENTER));

        g.drawString(line2, GameView.screenWidth >> 1, GameView.screenHeight >> 1, (Graphics.BOTTOM | Graphics.HCENTER));

    }

    public final void drawMessage(Graphics g, char[] str) {

        fillBackground(g);

        // Colour index 0 is set for the message body and is not restored here, so later text keeps
        // it until another method changes it.
        mainFont.setColorIndex((0));

        // draw text in the middle of the screen using split string
        short[][] lines = mainFont.wrapText((str), 98);

        int delta = mainFontHeight;
        int lineCount = lines.length;
        // The height counts each line plus one font height of padding per line and one more; two
        // lines at height 10 give 20 + 30 = 50, so the block starts at 80 - 25 = 55.
        int textHeight = (lineCount * mainFontHeight) + (lineCount + 1) * delta;

        mainFont.drawText(g, str, 15, (80 - textHeight / 2), 98, textHeight, (Graphics.VCENTER | Graphics.HCENTER));

        mainFont.drawString(g, (strings[20].toCharArray()), 8, (160 - mainFontHeight - mainFont.lineSpacing), (Graphics.TOP | Graphics.LEFT));

        // The right soft-key label is right-aligned by measuring its width and using a left
        // anchor, keeping an 8-pixel margin like the left label.
        mainFont.drawString(g, (strings[21].toCharArray()), 128 - (mainFont.stringWidth(strings[21].toCharArray())) - 8, 160 - mainFontHeight - mainFont.lineSpacing, (Graphics.TOP | Graphics.LEFT));
    }

    /**
     * Requires soundPlayer to be non-null; only the fire, plane and crash sounds are checked, not
     * the tank or bomb sounds.
     */
    public final boolean isAllSoundsStopped() {
        return !soundPlayer.isPlaying(fireSoundId)
                && !soundPlayer.isPlaying(planeSoundId)
                && !soundPlayer.isPlaying(crashSoundId);
    }

    public final void drawMenu(Graphics g) {
        fillBackground(g);


        g.drawImage(menuBackImage, 64, menuY, (Graphics.TOP | Graphics.HCENTER));


        mainFont.setColorIndex((1));

        // Entries sit at y = 56 + m * (font height + spacing), with 56 being below the menu
        // background's heading area.
        for (int m = 0; m < game.menuCount; m++) {
            if (game.selectedItem == m) {
                // The selected entry is drawn in colour 2 with the sliding arrows on its row;
                // colour 1 is restored afterwards so the following entries stay unhighlighted.
                mainFont.setColorIndex((2));
                int sw = mainFont.stringWidth((menuItems[m].toCharArray()));

                drawMenuArrows(g, sw, 56 + (m) * (mainFontHeight + mainFont.lineSpacing));
                mainFont.drawText(g, (menuItems[m].toCharArray()), 0, 56 + (m) * (mainFontHeight + mainFont.lineSpacing), 128, 160, (Graphics.TOP | Graphics.HCENTER));

                mainFont.setColorIndex((1));
            } else {
                mainFont.drawText(g, (menuItems[m].toCharArray()), 0, 56 + (m) * (mainFontHeight + mainFont.lineSpacing), 128, 160, (Graphics.TOP | Graphics.HCENTER));
            }
        }


    }

    /**
     * The clip is set here directly instead of through setClipFull, so this static method can be
     * used without an instance.
     */
    public static void clearBlack(Graphics g) {
        g.setColor(0x000000);
        g.setClip(0, 0, 128, 160);
        g.fillRect(0, 0, 128, 160);
    }

    public final void drawHelp(Graphics g) {
        setClipFull(g);
        g.setColor(0x93939D);
        g.fillRect(0, 0, 128, 160);
        // Game state 10 shows the help page; every other state shows the about page in the same
        // box.
        if (game.gameState == 10) {
            diaryFont.drawText(g, (helpText.toCharArray()), 21, helpY, 85, helpHeight, (Graphics.TOP | Graphics.LEFT));
        } else {
            diaryFont.drawText(g, (aboutText.toCharArray()), 21, helpY, 85, helpHeight, (Graphics.TOP | Graphics.LEFT));
        }
        updateBlink();
        if (blinkOn) {
            ateamFont.drawString(g, (strings[22].toCharArray()), 118, 150, (Graphics.BASELINE | Graphics.RIGHT));
        }

    }

    public final void drawOptions(Graphics g) {
        fillBackground(g);
        setClipFull(g);

        g.drawImage(menuBackImage, 64, menuY, (Graphics.TOP | Graphics.HCENTER));
        mainFont.setColorIndex((1));
        // A disabled option is drawn in colour 2 and an enabled one in colour 1; only the selected
        // option is shown, on one line at y 86.
        if (!game.optionEnabled[game.selectedItem])
            mainFont.setColorIndex((2));
        else
            mainFont.setColorIndex((1));
        mainFont.drawText(g, (menuItems[game.selectedItem].toCharArray()), 0, 86, 128, 160, (Graphics.TOP | Graphics.HCENTER));

        // The "<" is hidden on the first option and the ">" on the last, marking the ends of the
        // list.
        if (game.selectedItem != 0)
            mainFont.drawText(g, (("<").toCharArray()), mainFont.charWidth * 2, 86, 128, 160, (Graphics.TOP | Graphics.LEFT));
        if (game.selectedItem != menuItems.length - 1)
            mainFont.drawText(g, ((">").toCharArray()), 128 - mainFont.charWidth * 2, 86, 128, 160, (Graphics.TOP | Graphics.LEFT));


        setClipFull(g);

        mainFont.setColorIndex((2));
        mainFont.drawString(g, (strings[29].toCharArray()), 10, 150, (Graphics.BASELINE | Graphics.LEFT));
        mainFont.drawString(g, (strings[30].toCharArray()), 118, 150, (Graphics.BASELINE | Graphics.RIGHT));
    }

    public final void drawSoundOptions(Graphics g) {
        fillBackground(g);
        g.drawImage(menuBackImage, 64, menuY, (Graphics.TOP | Graphics.HCENTER));
        mainFont.setColorIndex((2));
        // Unlike drawOptions, both arrows are drawn on every call here, whatever entry is
        // selected.
        mainFont.drawText(g, (menuItems[game.selectedItem].toCharArray()), 0, 106, 128, 160, (Graphics.TOP | Graphics.HCENTER));
        mainFont.drawText(g, (("<").toCharArray()), mainFont.charWidth * 2, 106, 128, 160, (Graphics.TOP | Graphics.LEFT));
        mainFont.drawText(g, ((">").toCharArray()), 128 - mainFont.charWidth * 2, 106, 128, 160, (Graphics.TOP | Graphics.LEFT));
        mainFont.drawString(g, (strings[30].toCharArray()), 118, 150, (Graphics.BASELINE | Graphics.RIGHT));
        mainFont.drawString(g, (strings[29].toCharArray()), 10, 150, (Graphics.BASELINE | Graphics.LEFT));

    }

    private void drawMenuItems(Graphics g) {
        // The last entry is pushed down by one extra diary-font height to separate it from the
        // others.
        byte lastGap = (byte) diaryFontHeight;
        for (int m = 0; m < game.menuCount; m++) {
            setClipFull(g);
            // Layout: entry 0 sits at y 32, middle entries at 40 + m * (height + 7), the last also
            // shifted by lastGap; with height 10 and three entries that gives 32, 57 and 84. The
            // last-entry test comes first, so a single entry takes the last-entry position.
            if (game.selectedItem == m) {
                if (m == game.menuCount - 1) {
                    g.setColor(177, 177, 177);
                    // The grey bar is one and a half diary-font lines tall and centred
                    // horizontally; the selected text is wrapped in "> " and " <" on top of it.
                    g.fillRect((128 - menuBarWidth) / 2, 40 + (m) * (diaryFontHeight + 7) + lastGap, menuBarWidth, 3 * diaryFontHeight / 2);
                    diaryFont.drawText(g, (new StringBuffer()).append("> ").append(menuItems[m]).append(" <").toString().toCharArray(), 0, 40 + (m) * (diaryFontHeight + 7) + lastGap, 128, 160, (Graphics.TOP | Graphics.HCENTER));
                } else if (m == 0) {
                    g.setColor(177, 177, 177);
                    g.fillRect((128 - menuBarWidth) / 2, 32, menuBarWidth, 3 * diaryFontHeight / 2);
                    diaryFont.drawText(g, (new StringBuffer()).append("> ").append(menuItems[m]).append(" <").toString().toCharArray(), 0, 32, 128, 160, (Graphics.TOP | Graphics.HCENTER));
                } else {
                    g.setColor(177, 177, 177);
                    g.fillRect((128 - menuBarWidth) / 2, 40 + (m) * (diaryFontHeight + 7), menuBarWidth, 3 * diaryFontHeight / 2);
                    diaryFont.drawText(g, (new StringBuffer()).append("> ").append(menuItems[m]).append(" <").toString().toCharArray(), 0, 40 + (m) * (diaryFontHeight + 7), 128, 160, (Graphics.TOP | Graphics.HCENTER));
                }
            } else {
                if (m == game.menuCount - 1) {
                    diaryFont.drawText(g, (menuItems[m].toCharArray()), 0, 40 + m * (diaryFontHeight + 7) + lastGap, 128, 160, (Graphics.TOP | Graphics.HCENTER));
                } else {
                    if (m == 0) {
                        diaryFont.drawText(g, (menuItems[m].toCharArray()), 0, 32, 128, 160, (Graphics.TOP | Graphics.HCENTER));
                    } else {
                        diaryFont.drawText(g, (menuItems[m].toCharArray()), 0, 40 + m * (diaryFontHeight + 7), 128, 160, (Graphics.TOP | Graphics.HCENTER));
                    }
                }
            }
        }
    }

    public final void drawSplash(Graphics g) {
        setClipFull(g);
        g.setColor(0xFFFFFF);  // clear screen with white
        g.fillRect(0, 0, 128, 160);
        g.drawImage(splashCoverImage, 64, 80, (Graphics.VCENTER | Graphics.HCENTER));
    }

    public final void drawPauseMenu(Graphics g, int h) {
        setClipFull(g);

        // The popup panel is inset 4 pixels on each side and centred vertically with height h.
        drawPanel(g, 4, (160 - h) / 2, 128 - 4 * 2, h, false, popupImage);

        ateamFont.setColorIndex((1));
        int spad = 7;

        for (int m = 0; m < game.menuCount; m++) {
            if (game.selectedItem == m) {
                ateamFont.setColorIndex((2));
                // Rows start 12 pixels below the panel's top and are spaced by the font height
                // plus 7.
                ateamFont.drawText(g, (menuItems[m].toCharArray()), 0, ((160 - h) / 2 + 12) + (m) * (ateamFontHeight + spad), 128, 160, (Graphics.TOP | Graphics.HCENTER));
                ateamFont.setColorIndex((1));
            } else {
                ateamFont.drawText(g, (menuItems[m].toCharArray()), 0, ((160 - h) / 2 + 12) + (m) * (ateamFontHeight + spad), 128, 160, (Graphics.TOP | Graphics.HCENTER));
            }
        }


    }

    public final void drawPause(Graphics g) {
        setClipFull(g);


        drawPanel(g, 4, (160 - game.popupHeight) / 2, 128 - 4 * 2, game.popupHeight, false, popupImage);


        // The text box starts 5 pixels below the panel top and is 40 pixels shorter than the
        // panel, leaving room for the footer label at the bottom.
        drawScrollText(g, null, (strings[18].toCharArray()), 14, (160 - game.popupHeight) / 2 + 5, 100, game.textBottom, game.popupHeight - 20 * 2, ateamFont);


        ateamFont.setColorIndex((2));
        // The back label is bottom-right aligned 4 pixels above the panel's lower edge and 14
        // pixels in from the screen edge.
        ateamFont.drawString(g, (strings[30].toCharArray()), 114, (160 - game.popupHeight) / 2 + game.popupHeight - 4, (Graphics.BOTTOM | Graphics.RIGHT));
        ateamFont.setColorIndex((1));
    }

    public final void drawGameOver(Graphics g) {
        setClipFull(g);

        drawPanel(g, 4, (160 - game.popupHeight) / 2, 128 - 4 * 2, game.popupHeight, false, popupImage);

        // draw text in the middle of the screen using split string
        short[][] lines = ateamFont.wrapText((strings[175].toCharArray()), 100);

        int delta = ateamFontHeight;
        int lineCount = lines.length;
        // The same padded-height formula as drawMessage is used to centre the wrapped game-over
        // text around y 80 inside the popup.
        int textHeight = (lineCount * ateamFontHeight) + (lineCount + 1) * delta;

        ateamFont.drawText(g, (strings[175].toCharArray()), 14, 80 - textHeight / 2, 100, textHeight, (Graphics.VCENTER | Graphics.HCENTER));

        ateamFont.setColorIndex((2));
        // The two soft-key labels share the popup's bottom line, one right-aligned and one
        // left-aligned 14 pixels from the edges.
        ateamFont.drawString(g, (strings[21].toCharArray()), 128 - 14, (160 - game.popupHeight) / 2 + game.popupHeight - 4, (Graphics.BOTTOM | Graphics.RIGHT));
        ateamFont.drawString(g, (strings[20].toCharArray()), 14, (160 - game.popupHeight) / 2 + game.popupHeight - 4, (Graphics.BOTTOM | Graphics.LEFT));
        ateamFont.setColorIndex((1));

    }

    public final void drawLoading(Graphics g) {
        setClipFull(g);
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);
        mainFont.setColorIndex((2));
        String loadText = strings[15];
        // The dots around the label cycle with loadProgress modulo 3, so they change once per load
        // or unload step rather than with time: 1, 2, then 3 dots on each side.
        if (loadProgress % 3 == 0)
            mainFont.drawString(g, (new StringBuffer()).append(". ").append(loadText).append(" .").toString().toCharArray(), 64, 80, (Graphics.VCENTER | Graphics.HCENTER));
        else if (loadProgress % 3 == 1)
            mainFont.drawString(g, (new StringBuffer()).append(".. ").append(loadText).append(" ..").toString().toCharArray(), 64, 80, (Graphics.VCENTER | Graphics.HCENTER));
        else
            mainFont.drawString(g, (new StringBuffer()).append("... ").append(loadText).append(" ...").toString().toCharArray(), 64, 80, (Graphics.VCENTER | Graphics.HCENTER));
    }

    /**
     * Each case drops references so the garbage collector can reclaim them, and sound ids only
     * stop playback; any id still counts as a progress step and repaints.
     */
    public final void unloadResource(int resId) {
        switch (resId) {
            case 0:
                logoImage = null;
                break;
            case 1:
                shadowSprite = null;
                break;
            case 2:
                // trackedUnit must be non-null here, since release is called on it before the
                // field is cleared.
                game.trackedUnit.release();
                game.trackedUnit = null;
                break;
            case 3:
                if (game.enemies != null) {
                    // planeCount and bombCount, not the array lengths, set how many entries are
                    // released, so each count must match the array it covers.
                    for (int i = 0; i < planeCount; i++) {
                        game.enemies[i].release();
                        game.enemies[i] = null;
                    }
                    game.enemies = null;
                }

                if (game.bombs != null) {
                    for (int m = 0; m < bombCount; m++) {
                        game.bombs[m].release();
                        game.bombs[m] = null;
                    }
                    game.bombs = null;
                }
                if (game.craters != null) {
                    game.craters.release();
                    game.craters = null;
                }
                break;

            case 5:
                planeEffectSprite = null;
                break;
            case 6:
                fireballSprite = null;

                break;
            case 7:
                popupImage = null;
                break;

            case 8:
                splashCoverImage = null;
                break;
            case 10:
                mainFont = null;
                break;
            case 13:
                // Ids 13 and 32 both stop the menu sound; this and the other music-type cases also
                // clear game.playingSoundId so the game knows no track is active.
                if (soundPlayer != null) {
                    if (soundPlayer.isPlaying(menuSoundId))
                        soundPlayer.stop(menuSoundId);
                    game.playingSoundId = -1;
                }
                break;
            case 14:
                // splashImage is dropped along with the menu background, which switches
                // drawBackground and drawInstructions to their no-splash fills.
                splashImage = null;
                menuBackImage = null;
                break;


            case 19:
                diaryFont = null;
                break;
            case 23:
                // The diary font is dropped here as well as by id 19, whichever id loaded it.
                diaryFont = null;
                panelImage = null;
                break;

            case 25:
                shotSprite = null;
                break;


            case 29:
                // All bomb arrays are nulled together because loadResource(29) tests bombX alone
                // to decide whether to allocate the set again.
                game.world.bombZ = null;
                game.world.bombSpeed = null;

                game.world.bombX = null;
                game.world.bombY = null;
                game.world.bombStart = null;
                game.world.bombTime = null;
                game.world.bombDelay = null;
                game.world.bombLast = null;
                game.world.bombActive = null;
                craterMarkImage = null;
                bombSprite = null;
                break;


            case 30:
                cloudSprite = null;
                break;


            case 32:
                if (soundPlayer != null) {
                    if (soundPlayer.isPlaying(menuSoundId)) {
                        soundPlayer.stop(menuSoundId);
                    }
                    game.playingSoundId = -1;
                }
                break;
            case 33:
                if (soundPlayer != null) {
                    if (soundPlayer.isPlaying(percussionSoundId)) {
                        soundPlayer.stop(percussionSoundId);
                    }
                    game.playingSoundId = -1;
                }
                break;
            case 34:
                if (soundPlayer != null) {
                    if (soundPlayer.isPlaying(winSoundId)) {
                        soundPlayer.stop(winSoundId);
                    }
                    game.playingSoundId = -1;
                }
                break;
            case 35:
                if (soundPlayer != null) {
                    if (soundPlayer.isPlaying(loseSoundId)) {
                        soundPlayer.stop(loseSoundId);
                    }
                    game.playingSoundId = -1;
                }
                break;
            case 36:
                // The sound-effect cases stop their sound if it is playing but leave
                // game.playingSoundId unchanged.
                if (soundPlayer != null) {
                    if (soundPlayer.isPlaying(fireSoundId))
                        soundPlayer.stop(fireSoundId);
                }
                break;
            case 37:
                if (soundPlayer != null) {
                    if (soundPlayer.isPlaying(planeSoundId))
                        soundPlayer.stop(planeSoundId);
                }
                break;
            case 38:
                if (soundPlayer != null) {
                    if (soundPlayer.isPlaying(tankSoundId))
                        soundPlayer.stop(tankSoundId);
                }
                break;
            case 39:
                if (soundPlayer != null) {
                    if (soundPlayer.isPlaying(crashSoundId))
                        soundPlayer.stop(crashSoundId);
                }
                break;
            case 40:
                if (soundPlayer != null) {
                    if (soundPlayer.isPlaying(optionSoundId)) {
                        soundPlayer.stop(optionSoundId);
                    }
                    game.playingSoundId = -1;
                }
                break;

            case 42:
                if (soundPlayer != null) {
                    if (soundPlayer.isPlaying(bombSoundId))
                        soundPlayer.stop(bombSoundId);
                }
                break;

            case 43:
                if (soundPlayer != null) {
                    // The music player is deallocated and then closed rather than stopped,
                    // releasing the player itself.
                    soundPlayer.deallocate(musicSoundId);
                    soundPlayer.close(musicSoundId);
                }
                break;

            case 44:
                bombIconSprite = null;
                break;

            case 47:
                bf109Sprite = null;
                break;
            case 48:
                spitfireSprite = null;
                break;
            case 49:
                p40Sprite = null;
                break;
            case 50:
                zeroSprite = null;
                break;
            case 51:
                bomberImage = null;
                break;
            case 52:
                transportImage = null;
                break;
            case 53:
                planeSprite = null;
                break;


            case 57:
                bomberShadowImage = null;
                break;
            case 58:
                trackImage = null;

                break;
            case 59:
                nightImage = null;
                break;
            case 62:
                flakSprite = null;
                break;
            case 63:
                tankSprite = null;
                break;
            default:
                break;

        }
        // The collection request runs after every case so dropped assets can be reclaimed before
        // the next load.
        System.gc();
        if (loadProgress < loadTotal) {
            loadProgress++;
        }
        game.repaint();
        game.serviceRepaints();
    }

    public final void drawTypewriterIntro(Graphics g, String text, String prompt) {
        setClipFull(g);
        g.setColor(0x93939D);  // clear screen with grey
        g.fillRect(0, 0, 128, 160);
        setClipFull(g);
        // Draw intro text (first portion)
        if (introShown != null) {
            // The current prefix is drawn before the step below, so a newly revealed character
            // appears on the next frame.
            mainFont.drawText(g, (introShown.toCharArray()), 15, 53, (128 - 2 * 15), mainFontHeight * 6, (Graphics.VCENTER | Graphics.HCENTER));
        }
        if (typewriterTime < game.gameTime) {
            if (introCharCount < text.length()) { // typed text still animating
                introCharCount++;
                introShown = text.substring(0, introCharCount);
            } else {
                // When the text is complete the option sound is stopped if the intro sound is
                // active; this needs soundPlayer to be non-null, and typewriterDone is not set
                // here.
                if (game.introSoundActive) {
                    if (soundPlayer.isPlaying(optionSoundId)) {
                        soundPlayer.stop(optionSoundId);
                    }
                    game.playingSoundId = -1;
                }
            }
            // Rescheduled after each due step, including after the text is complete, so the sound
            // check repeats once per delay.
            typewriterTime = game.gameTime + typewriterDelay;
        }
        updateBlink();
        if (blinkOn) {
            mainFont.drawString(g, (prompt.toCharArray()), 118, 150, (Graphics.BASELINE | Graphics.RIGHT));
        }

    }

    public final void drawHighScore(Graphics g) {
        String rank = null;

        int textY = 0;

        setClipFull(g);
        g.setColor(0x93939D);  // clear screen with grey
        g.fillRect(0, 0, 128, 160);
        textY = textY + mainFontHeight;
        mainFont.drawString(g, (strings[8].toCharArray()), 128 >> 1, textY, (Graphics.TOP | Graphics.HCENTER));
        textY = textY + mainFontHeight * 2;

        for (int m = 0; m < 6; m++) {
            // Each score is stored as a string and parsed here; a value that is not an integer
            // makes Integer.valueOf throw NumberFormatException.
            int points = Integer.valueOf(game.highScores[m][1]);
            // Ranks by score: under 5000 gives entry 93, under 10000 entry 94, under 16000 entry
            // 95, under 23000 entry 96, otherwise 97; 12000 points gives entry 95.
            if (points < 5000) {
                rank = strings[93];

            } else if (points < 10000) {
                rank = strings[94];
            } else if (points < 16000) {
                rank = strings[95];
            } else if (points < 23000) {
                rank = strings[96];
            } else {
                rank = strings[97];
            }
            // Each row shows name left at x 8, rank centred and points right-aligned at x 120;
            // rows are two lines apart starting three lines down.
            mainFont.drawString(g, (game.highScores[m][0].toCharArray()), (8), textY, (Graphics.TOP | Graphics.LEFT));
            mainFont.drawString(g, (rank.toCharArray()), 128 >> 1, textY, (Graphics.TOP | Graphics.HCENTER));
            mainFont.drawString(g, (new StringBuffer()).append("").append(points).toString().toCharArray(), 120, textY, (Graphics.TOP | Graphics.RIGHT));
            textY = textY + mainFontHeight * 2;
        }

        mainFont.drawString(g, (strings[30].toCharArray()), 118, 150, (Graphics.BASELINE | Graphics.RIGHT));

    }

    public final void drawFinalScore(Graphics g) {
        int textY = 0;

        setClipFull(g);
        g.setColor(0x93939D);  // clear screen with grey
        g.fillRect(0, 0, 128, 160);
        textY = textY + mainFontHeight;
        String notes = strings[99];
        short[][] lines2 = mainFont.wrapText(notes.toCharArray(), 88);
        int lineCount2 = lines2.length;
        int delta2 = mainFont.lineSpacing;
        // The notes block height is the wrapped lines plus spacing for each line and two more; 4
        // lines at height 10 and spacing 2 give 40 + 12 = 52.
        int textHeight = lineCount2 * mainFontHeight + delta2 * (lineCount2 + 2);

        mainFont.drawString(g, (strings[98].toCharArray()), 128 >> 1, textY, (Graphics.TOP | Graphics.HCENTER));
        mainFont.drawText(g, notes.toCharArray(), 20, textY + mainFontHeight + mainFontHeight, 88, textHeight, (Graphics.TOP | Graphics.HCENTER));
        // The score goes under the notes: with a font height of 10 and a 52-pixel block it lands
        // at 10 + 30 + 52 = 92.
        mainFont.drawString(g, (new StringBuffer()).append("").append(game.score).toString().toCharArray(), 128 >> 1, textY + mainFontHeight * 3 + textHeight, (Graphics.TOP | Graphics.HCENTER));
        game.scoreBanner.draw(g, 64 - game.scoreBanner.width / 2, 80);
        mainFont.drawString(g, (strings[29].toCharArray()), 10, 150, (Graphics.BASELINE | Graphics.LEFT));
    }

    public final void drawFlakExplosions(Graphics g, int posX[], int posY[], int size[][], boolean ended[], long startTime[], int ox, int oy, long vs) {
        // The loop runs over size.length, so posX, posY, ended and startTime must be at least that
        // long; an entry is drawn only while its ended flag is true.
        for (int m = 0; m < size.length; m++) {
            setClipFull(g);
            if (ended[m]) {
                // World coordinates are divided by 10000 after subtracting the camera to get
                // screen pixels, and the animation time is measured from each entry's start time.
                flakSprite.drawAnimation(g, 0, (vs - (startTime[m])), (posX[m] - ox) / 10000, (posY[m] - oy) / 10000, false, 0);
            }
        }
    }

    public final void drawFlakExplosionsBlack(Graphics g, int posX[], int posY[], int size[][], boolean ended[], long startTime[], int ox, int oy, long vs) {
        for (int m = 0; m < size.length; m++) {
            setClipFull(g);
            // Identical to drawFlakExplosions except that the current colour is set to black
            // before each entry.
            g.setColor(0x000000);
            if (ended[m]) {
                flakSprite.drawAnimation(g, 0, (vs - (startTime[m])), (posX[m] - ox) / 10000, (posY[m] - oy) / 10000, false, 0);
            }
        }
    }


    /**
     * The same typewriter as drawBriefing, but this one uses introFullCount. It throws if the
     * first call arrives before introShown is set and the delay has not yet passed.
     */
    public final void drawTypewriterText(Graphics g, String text) {
        // When done, introShown becomes the full text on each call, so the text can also be
        // completed at once by setting typewriterDone.
        if (typewriterDone) {
            introFullCount = text.length();
            introShown = text.substring(0, introFullCount);
        } else if (typewriterTime < game.gameTime) {
            if (introFullCount < text.length()) { // typed text still animating
                introFullCount++;
                introShown = text.substring(0, introFullCount);
            } else {
                if (game.introSoundActive) {
                    if (soundPlayer.isPlaying(optionSoundId)) {
                        soundPlayer.stop(optionSoundId);
                    }
                    game.playingSoundId = -1;
                }
                typewriterDone = true;
            }
            typewriterTime = game.gameTime + typewriterDelay;
        }

        // The text is drawn in the lower half of the screen, from y 80 with a box 80 pixels high.
        ateamFont.drawText(g, introShown.toCharArray(), 0, 80, 128, 80, (Graphics.TOP | Graphics.HCENTER));
    }

    public static void tileImage(Graphics g, int mx, int my, int w, int h, Image img, int space) {
        // The clip trims tiles that run past the rectangle; rows continue one step past its bottom
        // so the last row covers any remainder.
        g.setClip(mx, my, w, h);
        for (int m = my; m <= my + h + space; m += space) {
            for (int n = mx; n < w + space; n += space) {
                g.drawImage(img, n, m, (Graphics.TOP | Graphics.LEFT));
            }
        }
    }

    public final void drawHud(Graphics g) {
        // The transparent overlay is tiled over the whole screen before the text, so the game
        // frame below shows through it.
        tileImage(g, 0, 0, 128, 160, transImage, 32);

        ateamFont.setColorIndex((1));
        int lineCount = ateamFont.wrapText(strings[143].toCharArray(), (128 - 2 * 15)).length;
        // The height of the wrapped title includes spacing above and below every line; the score
        // is then placed one font height plus 3 pixels below it.
        int textHeight = lineCount * ateamFontHeight + (lineCount + 1) * ateamFont.lineSpacing;
        ateamFont.drawText(g, strings[143].toCharArray(), 15, 19, (128 - 2 * 15), textHeight, (Graphics.TOP | Graphics.HCENTER));
        int textY = 16 + (ateamFontHeight + textHeight + 3);

        ateamFont.setColorIndex((2));
        ateamFont.drawString(g, (new StringBuffer()).append("").append(game.lastScore).toString().toCharArray(), 64, textY, (Graphics.TOP | Graphics.HCENTER));

    }

    public final void drawCenteredText(Graphics g, String text) {

        setClipFull(g);
        // With the offset reset the text wraps at 108 pixels and starts at x 13, leaving margins
        // near 10 and 7 pixels on the left and right.
        textOffset = 0;

        short[][] lines = ateamFont.wrapText(text.toCharArray(), 108 - textOffset);
        short nLine = (short) lines.length;
        int textHeight;

        // Vertical centring: three lines at height 10 with spacing 2 give 36 pixels, so the block
        // starts at (160 - 36) / 2 = 62.
        if (nLine == 1) {
            textHeight = nLine * ateamFontHeight;
        } else {
            textHeight = nLine * (ateamFont.lineSpacing + ateamFontHeight);
        }


        ateamFont.drawTextLines(g, text.toCharArray(), 3 + textOffset + 10, (160 - textHeight) / 2, 108 - textOffset, textHeight, (Graphics.TOP | Graphics.LEFT), 0, lines.length);
    }

    public final void drawResult(Graphics g) {
        setClipFull(g);
        fillBackground(g);


        String msg = "";
        // A win is shown for missions up to 10; a loss is checked only when there is no qualifying
        // win.
        if (game.missionWon && game.mission <= 10) {
            msg = strings[170];
            ateamFont.setColorIndex((2));
            ateamFont.drawString(g, (msg.toCharArray()), 64, 32 - (ateamFontHeight + 2 * ateamFont.lineSpacing), (Graphics.VCENTER | Graphics.HCENTER));
        } else if (game.missionLost) {
            msg = strings[171];
            ateamFont.setColorIndex((2));
            ateamFont.drawString(g, (msg.toCharArray()), 64, 32 - (ateamFontHeight + 2 * ateamFont.lineSpacing), (Graphics.VCENTER | Graphics.HCENTER));
        }
        // Winning mission 10 in sub-state 0 adds an extra heading near the top and a closing line
        // near the bottom.
        if (game.mission == 10 && game.missionWon && game.subState == 0) {
            msg = strings[98];
            ateamFont.setColorIndex((2));
            ateamFont.drawString(g, (msg.toCharArray()), 64, 32 - (ateamFontHeight + ateamFont.lineSpacing) + 2, (Graphics.TOP | Graphics.HCENTER));
            msg = strings[172];
            ateamFont.drawString(g, (msg.toCharArray()), 64, (160 - 2 * ateamFontHeight) + ateamFont.lineSpacing, (Graphics.BOTTOM | Graphics.HCENTER));
        }
        ateamFont.setColorIndex((1));


        // The label is right-aligned by measured width, 5 pixels from the edge, with a left
        // anchor.
        ateamFont.drawString(g, (strings[1].toCharArray()), (128 - (ateamFont.stringWidth(strings[1].toCharArray()))) - 5, (160 - ateamFontHeight) + 10, (Graphics.BOTTOM | Graphics.LEFT));


    }

    /**
     * Each call can switch the phase at most once; the next switch is set 500 ms ahead on the
     * system clock and compared with game.gameTime. The phase is shared by every screen that
     * blinks.
     */
    private void updateBlink() {
        if (!blinkOn) {
            if (blinkOnTime < game.gameTime) {
                blinkOffTime = System.currentTimeMillis() + 500;
                blinkOn = true;
            }
        } else {
            if (blinkOffTime < game.gameTime) {
                blinkOnTime = System.currentTimeMillis() + 500;
                blinkOn = false;
            }
        }
    }

    public final void drawLogo(Graphics g) {
        fillBackground(g);
        g.drawImage(logoImage, 64, 80, (Graphics.VCENTER | Graphics.HCENTER));
    }


    public final void drawGame(Graphics g, Enemy enemies[], Bomb[] bombs, Enemy player, Plane plane) {

        // The plane's camera position is passed to every layer so all of them scroll together.
        int vx = plane.cameraX, vy = plane.cameraY;

        setClipFull(g);
        g.setColor(0x000000);
        g.drawRect(0, 0, 128 - 1, 160 - 1);
        setClipFull(g);

        // Craters are drawn first, under everything else, and only in missions 5 and 8.
        if (game.mission == 8
                || game.mission == 5
        )
            game.craters.draw(g, vx, vy);
        if (game.bombs != null) {
            drawTankTracks(g, vx, vy, game.bombs);
        }


        // The plane draws the ground layer, using the bomb sprites and crater image, after the
        // craters and tracks so those lie beneath it.
        plane.draw(g, bombs, craterMarkImage, bombSprite, smokeSprite, game.gameTime);

        // In missions 3, 4 and 9 the bombs are drawn here, under the night overlay, explosions,
        // clouds and enemies; most other missions draw them after the enemies, and mission 6 draws
        // them in neither place.
        if (game.mission == 3 || game.mission == 4 || game.mission == 9)
            drawBombs(g, bombs, vx, vy);

        // At night the overlay is tiled after the ground layers, darkening them but not the
        // clouds, enemies or player drawn later.
        if (plane.night) {
            g.setClip(0, 0, 128, 160);
            tileImage(g, 0, 0, 128, 160, nightImage, 32);
        }

        if (explosionSprite != null)
            drawExplosions(g);


        // cloud shadows below the enemies, clouds above
        drawClouds(g, false);
        drawEnemies(g, enemies, vx, vy);
        if (game.mission != 3 && game.mission != 4 && game.mission != 6 && game.mission != 9)
            drawBombs(g, bombs, vx, vy);

        // The player is skipped in state 3.
        if (player.state != 3)
            drawPlayer(g, vx, vy, player);

        drawClouds(g, true);

        // off-screen direction markers
        drawEnemyIndicators(g, game.trackedUnit, enemies, vx, vy);
        drawBombIndicators(g, player, bombs, vx, vy);

        // Once no bombs are left, a marker toward the home point is drawn, but not in mission 0 or
        // with the HUD off.
        if (game.mission != 0 && game.hudEnabled) {
            if (game.world.bombsLeft == 0)
                drawTargetIndicator(g, player, game.homeX, game.homeY, vx, vy);
        }

        if (game.hudEnabled) {
            // game.bombFalling is passed as the armed flag of the bomb icons.
            drawBombIcons(g, plane.bombsLeft, 10, 10, game.bombFalling, game.gameTime, game.bombDropTime, game.bombIconMode);

        }

        setClipFull(g);

    }

    private void drawPlayer(Graphics g, int vx, int vy, Enemy player) {
        // State 4 draws the player's explosion instead of the plane; game states 16, 24 and 27
        // suppress the shadow, shot and smoke effects.
        if (player.state != 4) {
            player.draw(g, vx, vy);
            if (game.gameState != 16 && game.gameState != 24 && game.gameState != 27)
                player.drawEffects(g, shadowSprite, planeEffectSprite, shotSprite, smokeSprite, vx, vy);
        } else {
            player.drawExplosion(g, planeEffectSprite, fireballSprite, smokeSprite, vx, vy);
        }
    }

    private void drawTankTracks(Graphics g, int vx, int vy, Bomb bombs[]) {

        for (int m = 0; m < bombs.length; m++) {

            // Only type 0 units leave tracks, and nothing is drawn before the track image is
            // loaded.
            if (bombs[m].type == 0 && trackImage != null) {
                int px = (bombs[m].x - vx) / 10000;
                int py = (bombs[m].y - vy) / 10000;
                // Axis 0 shows the track from the unit's y down to the bottom of the screen, axis
                // 2 from the top down to its y; with py = 60 that is rows 60 to 159 or 0 to 59. A
                // full-height column is tiled each time and the clip cuts it.
                if (bombs[m].axis == 0) {

                    g.setClip(px - tankWidth, py, 20, 160);

                    tileColumn(g, px - tankWidth, 0, 160, trackImage, trackHeight);
                }
                if (bombs[m].axis == 2)
                {

                    g.setClip(px - tankWidth, 0, 20, py);

                    tileColumn(g, px - tankWidth, 0, 160, trackImage, trackHeight);
                }
            }
        }
    }

    /*
     * Draws red markers pointing at the enemies, relative to the given unit.
     * */
    private void drawEnemyIndicators(Graphics g, Enemy player, Enemy enemies[], int vx, int vy) {
        setClipFull(g);

        for (int m = 0; m < planeCount; m++) {
            // States 3 and 5 get no marker, the same states drawEnemies skips when drawing the
            // plane.
            if (enemies[m].state != 3 && enemies[m].state != 5)

                drawIndicator(g, enemies[m].x, enemies[m].y, vx, vy, player, 0xff0000, false);

        }
    }

    /**
     *	Draws blue markers pointing at the bombs, relative to the player.
     *	@param	g			Graphics to draw on
     *                 */
    private void drawBombIndicators(Graphics g, Enemy player, Bomb bombs[], int vx, int vy) {

        setClipFull(g);

        for (int m = 0; m < bombCount; m++) {
            // Besides states 3 and 5, types 20 and 30 get no marker.
            if (bombs[m].state != 3 && bombs[m].state != 5 && bombs[m].type != 20 && bombs[m].type != 30)
                drawIndicator(g, bombs[m].x, bombs[m].y, vx, vy, player, 0xff, false);

        }
    }

    private void drawTargetIndicator(Graphics g, Enemy player, int x, int y, int vx, int vy) {
        setClipFull(g);

        // always is set, so the home marker appears even when the home point is on screen.
        this.drawIndicator(g, x, y, vx, vy, player, 0xEAC553, true);

    }


    private void drawIndicator(Graphics g, int x1, int y1, int x2, int y2, Enemy player, int color, boolean always) {

        int posX = 0, posY = 0, marker = 0;

        // Markers are drawn when Plane.isVisible reports the target outside the view with a margin
        // of 10, or whenever always is set.
        boolean visible = Plane.isVisible(x1 / 10000, y1 / 10000, x2, y2, 10);

        if (!visible || always) {
            // Directions 0 to 7 go round clockwise from up. The diagonals pick the screen edge
            // along the larger distance, and the markers sit 7 pixels inside the 128x160 edges (7,
            // 121, 153). The pure up, down, left and right cases use the screen offset, held on the
            // screen.
            switch (player.getDirection(x1, y1)) {
                case 0: {
                    posX = Math.max(7, Math.min(121, (x1 - x2) / 10000));
                    posY = 7;
                    marker = 0; // up
                }
                break;
                case 1: {
                    // On a diagonal the larger world distance picks the edge: with dx 50 and dy 20
                    // pixels toward the upper right the marker sits on the right edge at the
                    // target's screen y.
                    if ((Math.abs(player.x - x1) - Math.abs(y1 - player.y)) > 0) {
                        if (((y1 - y2) / 10000) < 0) posY = 7;
                        else posY = (y1 - y2) / 10000;

                        posX = 121;
                        marker = 2; // right
                    } else {
                        if (((x1 - x2) / 10000) > 128) posX = 121;
                        else posX = (x1 - x2) / 10000;
                        posY = 7;
                        marker = 0; // up
                    }
                }
                break;
                case 2: {
                    posX = 121;
                    // Example: a screen offset of 200 is held at 153 and one of -5 at 7, keeping
                    // the marker inside the bottom and top edges.
                    posY = Math.max(7, Math.min(153, (y1 - y2) / 10000));
                    marker = 2; // right
                }
                break;
                case 3: {
                    if ((Math.abs(player.x - x1) - Math.abs(y1 - player.y)) > 0) {
                        if (((y1 - y2) / 10000) > 160) posY = 153;
                        else posY = (y1 - y2) / 10000;
                        posX = 121;
                        marker = 2; // right
                    } else {
                        if (((x1 - x2) / 10000) > 128) posX = 121;
                        else posX = (x1 - x2) / 10000;
                        posY = 153;
                        marker = 3; // down
                    }
                }
                break;
                case 4: {
                    posX = Math.max(7, Math.min(121, (x1 - x2) / 10000));
                    posY = 153;
                    marker = 3; // down
                }
                break;
                case 5: {
                    if ((Math.abs(player.x - x1) - Math.abs(y1 - player.y)) > 0) {
                        if (((y1 - y2) / 10000) > 160) posY = 153;
                        else posY = (y1 - y2) / 10000;
                        posX = 7;
                        marker = 1; // left
                    } else {
                        if (((x1 - x2) / 10000) < 0) posX = 7;
                        else posX = (x1 - x2) / 10000;
                        posY = 153;
                        marker = 3; // down
                    }
                }
                break;
                case 6: {
                    posX = 7;
                    posY = Math.max(7, Math.min(153, (y1 - y2) / 10000));
                    marker = 1; // left
                }
                break;
                case 7: {
                    if ((Math.abs(player.x - x1) - Math.abs(y1 - player.y)) > 0) {
                        if (((y1 - y2) / 10000) < 0) posY = 7;
                        else posY = (y1 - y2) / 10000;
                        posX = 7;
                        marker = 1; // left
                    } else {
                        if (((x1 - x2) / 10000) < 0) posX = 7;
                        else posX = (x1 - x2) / 10000;
                        posY = 7;
                        marker = 0; // up
                    }
                }
                break;
                default:
                    break;

            }

            // The marker is 6 pixels wide and its length comes from indicatorSize.
            drawArrow(g, posX, posY, color, 6, indicatorSize(x1, y1, player), marker);
        }
    }

    // Marker length: the farther away, the smaller.
    private static int indicatorSize(int x, int y, Enemy player) {
        int marker = 0;
        // The range is the sum of the x and y distances in pixels: up to 128 gives 10, up to 192
        // gives 5, up to 256 gives 3, beyond gives 2. Distances of 150 and 80 pixels give 230, so
        // 3.
        int range = (Math.abs(x - player.x) + (Math.abs(y - player.y))) / 10000;
        if (range > 128) {
            if (range > (192)) {
                if (range > (256)) marker = 2;
                else marker = 3;
            } else marker = 5;
        } else marker = 10;
        return marker;
    }


    private void drawExplosions(Graphics g) {
        // The camera is divided by 10000 to get pixels; the explosion fields are already in map
        // pixels.
        int expX = explosionX - game.world.cameraX / 10000;
        int expY = explosionY - game.world.cameraY / 10000;
        explosionSprite.drawAnimation(g, 0, game.gameTime, expX, expY, true, 0);
        explosionX--;
        // On passing 0 the position wraps to the far edge of the map, columns times tile width or
        // rows times tile height.
        if (explosionX < 0) {
            explosionX = game.world.columns * game.world.tileWidth;
        }
        explosionY--;
        if (explosionY < 0) {
            explosionY = game.world.rows * game.world.tileHeight;
        }

    }

    /**
     * Draws the clouds (true) or their shadows (false) that lie near the screen.
     *
     * @param g       Graphics to draw on
     * @param effects clouds / cloud shadows
     */
    private void drawClouds(Graphics g, boolean effects) {
        if (cloudSprite != null) {
            // This clip extends the screen up and to the left so clouds that start off screen are
            // still drawn; its right and bottom edges stay at 128 and 160.
            g.setClip(-140, -100, 268, 260);

            if (effects) {
                // Exactly 40 clouds are read, so the world's cloud arrays must hold at least 40
                // entries.
                for (int m = 0; m < 40; m++) {
                    int posX = game.world.cloudX[m] - (game.world.cameraX / 10000);
                    int posY = game.world.cloudY[m] - (game.world.cameraY / 10000);
                    // A cloud is drawn only while its top-left corner lies within 140 pixels left,
                    // 78 above, and up to 268 right and 238 down, which lets large clouds show
                    // partly at the edges.
                    if (posX > -140 && posX < 268 && posY > -78 && posY < 238) {
                        cloudSprite.drawFrame(g, game.world.cloudFrame[m], posX, posY, 0);
                    }
                }
            } else {
                for (int m = 0; m < 40; m++) {
                    // Shadows use their own positions but the same frame as their cloud.
                    int posX = game.world.cloudShadowX[m] - (game.world.cameraX / 10000);
                    int posY = game.world.cloudShadowY[m] - (game.world.cameraY / 10000);
                    if (posX > -140 && posX < 268 && posY > -78 && posY < 238) {
                        cloudSprite.drawFrame(g, game.world.cloudFrame[m], posX, posY, 0);
                    }
                }
            }
        }
    }

    private static void tileColumn(Graphics g, int i, int y, int h, Image img, int space) {
        int m = y;

        // Images are drawn from y to y + h + space inclusive; y 0, h 160 and step 8 give 22
        // images, the last at 168. space must be positive or the loop never ends.
        while (m <= y + h + space) {
            g.drawImage(img, i, m, (Graphics.TOP | Graphics.LEFT));
            m += space;
        }
    }

    public final void drawHealthBarsSide(Graphics g) {
        setClipFull(g);
        // Health is expected in 0..20: under 5 is red, under 10 yellow, otherwise green.
        if (game.health < 5) {
            g.setColor(0xff0000);
        } else if (game.health < 10) {
            g.setColor(0xffff00);
        } else {
            g.setColor(0x00ff00);
        }
        // The bar is `health` pixels tall and grows up from y 155; health 12 fills y 143 to 154
        // inside the 6x21 frame at (4, 134).
        g.fillRect(5, 135 + (20 - game.health), 5, 20 - (20 - game.health));
        g.setColor(0xffffff);
        g.drawRect(4, 134, 6, 21);
        if (game.heat > 90) {
            g.setColor(0xff0000);
        } else if (game.heat > 60) {
            g.setColor(0xffff00);
        } else {
            g.setColor(0x00ff00);
        }
        // Heat 0..120 is scaled to 20 pixels and grows up from y 155; heat 90 gives a 15-pixel bar
        // from y 140.
        g.fillRect(118, 155 - (game.heat * 20 / 120), 5, game.heat * 20 / 120);
        g.setColor(0xffffff);
        g.drawRect(117, 134, 6, 21);
        // Above 90 heat a blinking HEAT label is drawn left of the bar, then colour 1 is restored.
        if (game.heat > 90) {
            updateBlink();
            if (blinkOn) {
                ateamFont.setColorIndex((2));
                ateamFont.drawString(g, ("HEAT".toCharArray()), 113, 155 - ateamFontHeight - ateamFont.lineSpacing, (Graphics.VCENTER | Graphics.RIGHT));
                ateamFont.setColorIndex((1));
            }
        }


    }


    /**
     * Draws the visible enemies and the explosions of all enemies.
     *
     * @param g       Graphics to draw on
     * @param enemies enemies to draw
     * @param vx      camera x
     * @param vy      camera y
     */
    private void drawEnemies(Graphics g, Enemy enemies[], int vx, int vy) {
        for (int m = 0; m < planeCount; m++) {
            // Plane.isVisible is given an edge margin of -1 here; states 3 and 5 are not drawn,
            // and in game states 16 and 24 the effects are skipped.
            if (enemies[m].state != 3 && enemies[m].state != 5 && Plane.isVisible(game.enemies[m].x / 10000, game.enemies[m].y / 10000, vx, vy, -1)) {
                enemies[m].draw(g, vx, vy);
                if (game.gameState != 16 && game.gameState != 24) {
                    enemies[m].drawEffects(g, shadowSprite, planeEffectSprite, shotSprite, smokeSprite, vx, vy);
                }
            }

            // Explosions are drawn for every enemy whatever its state or visibility, so a
            // destroyed enemy's explosion keeps playing.
            enemies[m].drawExplosion(g, planeEffectSprite, fireballSprite, smokeSprite, vx, vy);
        }


    }

    private void drawBombs(Graphics g, Bomb bombs[], int vx, int vy) {
        for (int m = 0; m < bombCount; m++) {

            // A visible bomb draws its sprite and then its shadow; as with enemies, its explosion
            // is drawn whatever its state or visibility.
            if (bombs[m].state != 3 && bombs[m].state != 5 && Plane.isVisible(game.bombs[m].x / 10000, game.bombs[m].y / 10000, vx, vy, -1)) {
                bombs[m].draw(g, vx, vy);
                bombs[m].drawShadow(g, bomberShadowImage, planeEffectSprite, vx, vy);
            }
            bombs[m].drawExplosion(g, planeEffectSprite, smokeSprite, vx, vy);         //explosion
        }


    }

    /**
     * Draws bKit as a nine-part panel: corners of borderSize copied as they are, edges and middle
     * tiled from the image's inner strip and clipped to fit. Both image dimensions must exceed
     * twice borderSize, or the tile size is 0 and the divisions throw. With `corners` set, the
     * right edge and right corners are skipped.
     */
    private void drawPanel(
            Graphics g, int ox, int oy, int w, int h,
            boolean corners, final Image bKit) {
        int cornerWidth, cornerHeight, midWidth, midHeight;
        final int cornerSize = borderSize;
        cornerWidth = cornerHeight = cornerSize;
        midWidth = w - (2 * cornerSize);
        midHeight = h - (2 * cornerSize);
        int cornerA, rightCornersPos, leftCornersPos, leftCornerEnd;
        cornerA = cornerSize * 2;
        rightCornersPos = ox + w - cornerWidth;
        leftCornersPos = oy;
        leftCornerEnd = oy + h - cornerSize;
        int drawnWidth = midWidth;
        int drawnHeight = midHeight;
        int backkitWidth = bKit.getWidth();
        int backkitHeight = bKit.getHeight();
        // The tile size is the image size minus both corners; a 40-pixel image with 12-pixel
        // corners tiles 16-pixel pieces.
        backkitWidth = (backkitWidth - cornerA);
        backkitHeight = (backkitHeight - cornerA);
        int startDrawX, startDrawY, clipWidth, clipHeight = 0;
        // top and down
        startDrawX = ox + cornerSize;
        startDrawY = oy + h - cornerHeight;
        // Example: w 120 gives a 96-pixel middle and 96 / 16 + 1 = 7 pieces; the sixth ends
        // exactly at the right corner and the seventh gets clip width 0.
        for (int i = 0; i <= drawnWidth / backkitWidth; i += 1) {
            // The last piece is clipped to end where the right corner starts, so tiles never cover
            // it.
            if (startDrawX + backkitWidth >= ox + w - cornerWidth) {
                clipWidth = ox + w - cornerWidth - startDrawX;
            } else {
                clipWidth = backkitWidth;
            }
            g.setClip(startDrawX, oy, clipWidth, cornerHeight);

            g.drawImage(bKit, startDrawX - cornerSize, oy, (Graphics.TOP | Graphics.LEFT));

            g.setClip(startDrawX, startDrawY, clipWidth, cornerHeight);
            // The bottom edge comes from the image's last borderSize rows, moved up so they land
            // in the clip.
            g.drawImage(bKit, startDrawX - cornerSize, startDrawY - (bKit.getHeight() - cornerSize), (Graphics.TOP | Graphics.LEFT));

            startDrawX += backkitWidth;
        }
        // sides
        startDrawX = ox + w - cornerWidth;
        // drawnHeight equals midHeight, so the side tiles start right under the top corner at oy +
        // cornerSize.
        startDrawY = oy + drawnHeight / 2 - midHeight / 2 + cornerSize;

        for (int i = 0; i <= drawnHeight / backkitHeight; i += 1) {
            if (startDrawY + backkitHeight >= oy + h - cornerHeight) {
                clipHeight = oy + h - cornerHeight - startDrawY;
            } else {
                clipHeight = backkitHeight;
            }
            g.setClip(ox, startDrawY, cornerWidth, clipHeight);
            g.drawImage(bKit, ox, startDrawY - cornerSize, (Graphics.TOP | Graphics.LEFT));

            if (!corners) {
                g.setClip(rightCornersPos,
                        startDrawY,
                        cornerWidth, clipHeight);
                g.drawImage(bKit,
                        rightCornersPos - (bKit.getWidth() - cornerSize),
                        startDrawY - cornerSize, (Graphics.TOP | Graphics.LEFT));

            }
            startDrawY += backkitHeight;
        }
        // corners
        g.setClip(ox, oy, cornerWidth, cornerHeight);
        g.drawImage(bKit, ox, oy, (Graphics.TOP | Graphics.LEFT));
        g.setClip(ox, leftCornerEnd, cornerWidth, cornerHeight);
        g.drawImage(bKit, ox, leftCornerEnd - (bKit.getWidth() - cornerSize), (Graphics.TOP | Graphics.LEFT));

        if (!corners) {
            g.setClip(rightCornersPos, leftCornersPos, cornerWidth, cornerHeight);
            g.drawImage(bKit, rightCornersPos - (bKit.getWidth() - cornerSize), leftCornersPos, (Graphics.TOP | Graphics.LEFT));

            g.setClip(rightCornersPos, leftCornerEnd, cornerWidth, cornerHeight);
            g.drawImage(bKit, rightCornersPos - (bKit.getWidth() - cornerSize), leftCornerEnd - (bKit.getWidth() - cornerSize), (Graphics.TOP | Graphics.LEFT));
        }
        // center
        startDrawY = oy + cornerSize;
        // The middle repeats the image's inner strip in both directions, each tile clipped against
        // the right and bottom corners like the edges.
        for (int startY = 0; startY <= drawnHeight / backkitHeight; startY += 1) {
            startDrawX = ox + cornerSize;
            for (int startX = 0; startX <= drawnWidth / backkitWidth; startX += 1) {
                if (startDrawX + backkitWidth >= ox + w - cornerWidth) {
                    clipWidth = ox + w - cornerWidth - startDrawX;
                } else {
                    clipWidth = backkitWidth;
                }
                if (startDrawY + backkitHeight >= oy + h - cornerHeight) {
                    clipHeight = oy + h - cornerHeight - startDrawY;
                } else {
                    clipHeight = backkitHeight;
                }
                g.setClip(startDrawX, startDrawY, clipWidth, clipHeight);
                g.drawImage(bKit, startDrawX - cornerSize, startDrawY - cornerSize, (Graphics.TOP | Graphics.LEFT));
                startDrawX += backkitWidth;
            }
            startDrawY += backkitHeight;
        }
    }


    /**
     * Most draw methods start here because earlier calls leave narrow clips, for example per icon,
     * per track column or per panel tile.
     */
    private static void setClipFull(Graphics g) {
        g.setClip(0, 0, 128, 160);
    }
}
