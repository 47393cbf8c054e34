package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every unit on the map that is not a plane of the dogfight: ground targets (tanks, which leave
 * tracks, and boats), air targets (blimps), the friendly escorts (bomber 20, transport 30, which get
 * no marker) and, as type 40, the field of crater marks of missions 5 and 8. Units move along axis
 * 0 (down) or 2 (up) and turn back at the map's ends. State 0 is whole, 4 explodes, 3 is gone.
 */
public final class Bomb {
    static final int TANK = 0, BOAT = 1, SMALL_BLIMP = 2, LARGE_BLIMP = 3, BOMBER = 20, TRANSPORT = 30, CRATERS = 40;

    public int x, y, state, type, axis, hits;
    public long explodeTime;
    private final GameView game;
    private int[] markX, markY;

    public Bomb(GameView game, int type, int x, int y, int axis) {
        this.game = game;
        this.type = type;
        this.x = x;
        this.y = y;
        this.axis = axis;
        // Shots needed: a large blimp takes 6, a small blimp 3, the escorts 10, and tanks and
        // boats 1.
        hits = type == LARGE_BLIMP ? 6 : type == SMALL_BLIMP ? 3 : type >= BOMBER ? 10 : 1;
        if (type == CRATERS) {
            markX = new int[16];
            markY = new int[16];
            // Seeded with x, so the same x always gives the same 16 marks; loadMission passes the
            // mission number as x.
            Random random = new Random(x);
            for (int i = 0; i < 16; i++) {
                markX[i] = random.nextInt(game.world.mapWidth);
                markY[i] = random.nextInt(game.world.mapHeight);
            }
        }
    }

    /** A target counts toward winning; the escorts and the crater field do not. */
    final boolean isTarget() {
        return type < BOMBER;
    }

    final void move() {
        if (state != 0 || type == CRATERS) return;
        // Speeds are in world units per frame, 10000 to a pixel: a tank covers 0.3 pixel, an
        // escort 0.6.
        int speed = type == TANK ? 3000 : type == BOAT ? 5000 : type < BOMBER ? 2000 : 6000;
        y += axis == 0 ? speed : -speed;
        // Within 20 pixels of either map end, the axis flips between 0 and 2.
        if (y < 200000 || y > game.world.mapHeight - 200000) axis = 2 - axis;
    }

    public final void draw(Graphics g, int vx, int vy) {
        ScreenRenderer r = game.renderer;
        int sx = (x - vx) / 10000, sy = (y - vy) / 10000;
        if (type == TANK) {
            // Frame 0 faces down and 1 faces up; x is shifted left by tankWidth.
            r.tankSprite.drawFrame(g, axis == 0 ? 0 : 1, sx - r.tankWidth, sy - r.tankSprite.getFrameHeight(0) / 2, 0);
        } else if (type == CRATERS) {
            for (int i = 0; i < 16; i++) {
                g.drawImage(r.craterMarkImage, (markX[i] - vx) / 10000, (markY[i] - vy) / 10000, (Graphics.VCENTER | Graphics.HCENTER));
            }
        } else {
            Image image = type == BOAT ? r.boatImage : type == SMALL_BLIMP ? r.blimpSmallImage
                    : type == LARGE_BLIMP ? r.blimpLargeImage : type == BOMBER ? r.bomberImage : r.transportImage;
            g.drawImage(image, sx, sy, (Graphics.VCENTER | Graphics.HCENTER));
        }
    }

    /** Only what flies casts a shadow: the blimps and the escorts. */
    public final void drawShadow(Graphics g, Image bomberShadow, Sprite effect, int vx, int vy) {
        // Types 2, 3, 20 and 30; the shadow sits 10 pixels right of and below the unit.
        if (type >= SMALL_BLIMP && type < CRATERS) {
            g.drawImage(bomberShadow, (x - vx) / 10000 + 10, (y - vy) / 10000 + 10, (Graphics.VCENTER | Graphics.HCENTER));
        }
    }

    public final void drawExplosion(Graphics g, Sprite effect, Sprite smoke, int vx, int vy) {
        if (state == 4) {
            // The animation time counts from explodeTime.
            effect.drawAnimation(g, 0, game.gameTime - explodeTime, (x - vx) / 10000 - 6, (y - vy) / 10000 - 6, false, 0);
        }
    }

    public final void release() {
        markX = markY = null;
    }
}
