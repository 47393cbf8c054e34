package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A plane, the player's too: its place in world units (10000 a pixel), its heading dir (0..7
 * clockwise from up, the frame of its sprite) and up to four shots in flight. State 0 flies, 4
 * explodes while the fireball runs, 3 is gone. The player's shots are faster and reach farther.
 */
public final class Enemy {
    /** One step along each heading, in tenths of the speed. */
    static final int[] DX = {0, 7, 10, 7, 0, -7, -10, -7};
    /**
     * The diagonals use 7 for 10 / sqrt 2, so every heading covers about the same distance.
     */
    static final int[] DY = {-10, -7, 0, 7, 10, 7, 0, -7};

    public int x, y, state, dir, hits = 2;
    public long explodeTime, hitTime = -1000;
    private Sprite sprite;
    private final GameView game;
    private final boolean player;
    private int[] shotX = new int[4], shotY = new int[4], shotDir = new int[4], shotLife = new int[4];

    public Enemy(GameView game, Sprite sprite, int x, int y, boolean player) {
        this.game = game;
        this.sprite = sprite;
        this.x = x;
        this.y = y;
        this.player = player;
    }

    /** Moves speed world units along heading d, kept on the map. */
    final void move(int d, int speed) {
        // A speed of 20000 moves 20000 units (2 pixels) on a straight heading and 14000 on a
        // diagonal.
        x = Plane.clamp(x + DX[d] * speed / 10, game.world.mapWidth);
        y = Plane.clamp(y + DY[d] * speed / 10, game.world.mapHeight);
    }

    /** Starts a shot along heading d from a free slot; false when all four are in flight. */
    final boolean fire(int d) {
        for (int i = 0; i < 4; i++) {
            if (shotLife[i] == 0) {
                shotX[i] = x;
                shotY[i] = y;
                shotDir[i] = d;
                // Lifetimes are in frames. The player's shots go 5 pixels a frame for 16 frames
                // (80 pixels straight); the others go 3 pixels for 30 frames (90 pixels).
                shotLife[i] = player ? 16 : 30;
                return true;
            }
        }
        return false;
    }

    final void updateShots() {
        for (int i = 0; i < 4; i++) {
            if (shotLife[i] > 0) {
                shotX[i] += DX[shotDir[i]] * (player ? 5000 : 3000);
                shotY[i] += DY[shotDir[i]] * (player ? 5000 : 3000);
                shotLife[i]--;
            }
        }
    }

    /** Whether a shot in flight is within r pixels of (tx, ty); that shot ends there. */
    final boolean shotHits(int tx, int ty, int r) {
        for (int i = 0; i < 4; i++) {
            // A square test, not a circle: both axes must be within r pixels.
            if (shotLife[i] > 0 && Math.abs(shotX[i] - tx) < r * 10000 && Math.abs(shotY[i] - ty) < r * 10000) {
                // The shot is spent, so it cannot hit again in the next frame.
                shotLife[i] = 0;
                return true;
            }
        }
        return false;
    }

    /** The heading toward (px, py): the nearest of the eight, split at about 22.5 degrees. */
    public final int getDirection(int px, int py) {
        // Longs keep the difference of two ints from overflowing.
        long dx = px - (long) x, dy = py - (long) y;
        long ax = Math.abs(dx), ay = Math.abs(dy);
        // 414 / 1000 is about tan 22.5 degrees. A zero offset falls in here and gives 4.
        if (ax * 1000 <= ay * 414) return dy < 0 ? 0 : 4;
        if (ay * 1000 <= ax * 414) return dx > 0 ? 2 : 6;
        if (dx > 0) return dy < 0 ? 1 : 3;
        return dy < 0 ? 7 : 5;
    }

    public final void draw(Graphics g, int vx, int vy) {
        // Centred on the frame of the current heading.
        sprite.drawFrame(g, dir, (x - vx) / 10000 - sprite.getFrameWidth(dir) / 2, (y - vy) / 10000 - sprite.getFrameHeight(dir) / 2, 0);
    }

    /** The shadow below and behind, the shots in flight, and a spark for 150 ms after a hit. */
    public final void drawEffects(Graphics g, Sprite shadow, Sprite effect, Sprite shot, Sprite smoke, int vx, int vy) {
        int sx = (x - vx) / 10000, sy = (y - vy) / 10000;
        shadow.drawFrame(g, 0, sx, sy + 2, 0);
        for (int i = 0; i < 4; i++) {
            if (shotLife[i] > 0) {
                shot.drawFrame(g, player ? 0 : 1, (shotX[i] - vx) / 10000 - 1, (shotY[i] - vy) / 10000 - 2, 0);
            }
        }
        // hitTime starts at -1000, so no spark shows before the first hit.
        if (game.gameTime - hitTime < 150) {
            effect.drawFrame(g, 0, sx - 3, sy - 3, 0);
        }
    }

    public final void drawExplosion(Graphics g, Sprite effect, Sprite fireball, Sprite smoke, int vx, int vy) {
        if (state == 4) {
            fireball.drawAnimation(g, 0, game.gameTime - explodeTime, (x - vx) / 10000 - 10, (y - vy) / 10000 - 10, false, 0);
        }
    }

    public final void release() {
        sprite = null;
        shotX = shotY = shotDir = shotLife = null;
    }
}
