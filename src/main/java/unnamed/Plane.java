package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world of one mission: a map of columns x rows tiles, the camera (the screen's top-left corner
 * in world units, 10000 a pixel), the player's bombs and the 15 bomb slots. A slot holds a falling
 * bomb while bombActive is set, and once it has landed it stays a crater mark at (bombX, bombY)
 * until resetBombs. The ground is a flat colour a tile: grass in two shades, a river, the airfield.
 */
public final class Plane {
    /**
     * Each tile value (0 to 3) indexes this table: two grass shades, then the river, then the
     * airfield.
     */
    private static final int[] TILE_COLOURS = {0x4E7A3A, 0x5C8A44, 0x3A6A9A, 0x8C8C80};

    public int columns = 24, rows = 40, tileWidth = 16, tileHeight = 16;
    public int mapWidth, mapHeight;
    public int cameraX, cameraY;
    public boolean night;
    public byte bombsLeft;
    public Sprite[] planeSprites;

    public int[] bombX, bombY, bombZ, bombSpeed;
    public long[] bombStart, bombTime, bombDelay, bombLast;
    public boolean[] bombActive;
    private int nextBomb;

    public int[] cloudX, cloudY, cloudFrame, cloudShadowX, cloudShadowY;

    /**
     * Field initialisers run in order, so columns and rows are already 24 and 40 here and the map
     * gets 960 tiles; changing columns or rows later does not resize it.
     */
    private final byte[] tiles = new byte[columns * rows];

    /**
     * The river runs down columns 17 and 18, the airfield covers the two middle columns of the
     * last five rows, and the grass shades follow a pattern that differs by mission.
     */
    public Plane(int mission) {
        // In world units, 10000 a pixel: 24 * 16 * 10000 = 3,840,000 wide and 40 * 16 * 10000 =
        // 6,400,000 high.
        mapWidth = columns * tileWidth * 10000;
        mapHeight = rows * tileHeight * 10000;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                // About one tile in five gets the second grass shade, and the mission number
                // shifts which tiles those are.
                byte t = (byte) ((c * 7 + r * 3 + mission) % 5 == 0 ? 1 : 0);
                if (c == 17 || c == 18) t = 2;
                // With 24 columns the airfield is columns 11 and 12 of rows 35 to 39; it never
                // meets the river columns.
                if ((c == columns / 2 - 1 || c == columns / 2) && r >= rows - 5) t = 3;
                tiles[r * columns + c] = t;
            }
        }
    }

    /**
     * The bomb arrays are never assigned by the constructor, so they must be set before this,
     * dropBomb or draw runs. Clearing bombStart also wipes every crater mark.
     */
    public final void resetBombs() {
        for (int i = 0; i < 15; i++) {
            bombActive[i] = false;
            bombStart[i] = 0;
        }
        nextBomb = 0;
    }

    /** Drops one of bombsLeft at (x, y); it lands one second later. */
    final boolean dropBomb(int x, int y, long now) {
        if (bombsLeft <= 0) return false;
        // Slots are reused in turn, so the 16th drop overwrites slot 0 even if a bomb is falling
        // or a crater is drawn there.
        int i = nextBomb++ % 15;
        bombX[i] = x;
        bombY[i] = y;
        // A nonzero bombStart is what makes draw show the slot as a crater after landing.
        bombStart[i] = now;
        bombTime[i] = now + 1000;
        bombActive[i] = true;
        bombsLeft--;
        return true;
    }

    /** Centres the camera on (x, y), kept on the map. */
    final void follow(int x, int y) {
        // The screen is 128 x 160 pixels, and the followed point sits at pixel (64, 80). The
        // camera stays from 0 to 2,560,000 across and from 0 to 4,800,000 down.
        cameraX = clamp(x - 64 * 10000, mapWidth - 128 * 10000);
        cameraY = clamp(y - 80 * 10000, mapHeight - 160 * 10000);
    }

    static int clamp(int v, int max) {
        return v < 0 ? 0 : v > max ? max : v;
    }

    /** Whether pixel (px, py) lies on the screen of a camera in world units, widened by margin. */
    public static boolean isVisible(int px, int py, int cameraX, int cameraY, int margin) {
        // The point is in pixels but the camera is in world units, so the camera is scaled down
        // first.
        int cx = cameraX / 10000, cy = cameraY / 10000;
        return px >= cx - margin && px <= cx + 128 + margin && py >= cy - margin && py <= cy + 160 + margin;
    }

    /** Draws the visible tiles, then the crater marks and the falling bombs, which drop 20 pixels. */
    public final void draw(Graphics g, Bomb[] bombs, Image craterImage, Sprite bombSprite, Sprite smoke, long time) {
        // The clip covers the whole screen, so a clip left by earlier drawing does not cut the
        // ground.
        g.setClip(0, 0, 128, 160);
        int cx = cameraX / 10000, cy = cameraY / 10000;
        // Rows run from the one under the top edge to the one under the bottom edge, inclusive: cy
        // = 100 draws rows 6 to 16. The rows bound stops at the map's last row.
        for (int r = cy / tileHeight; r <= (cy + 160) / tileHeight && r < rows; r++) {
            for (int c = cx / tileWidth; c <= (cx + 128) / tileWidth && c < columns; c++) {
                g.setColor(TILE_COLOURS[tiles[r * columns + c]]);
                g.fillRect(c * tileWidth - cx, r * tileHeight - cy, tileWidth, tileHeight);
            }
        }
        for (int i = 0; i < 15; i++) {
            int sx = (bombX[i] - cameraX) / 10000, sy = (bombY[i] - cameraY) / 10000;
            if (bombActive[i]) {
                // A bomb is drawn (bombTime - time) / 50 pixels above its target. That is 20
                // pixels at release, falling to 0 at bombTime.
                bombSprite.drawFrame(g, 0, sx - 2, sy - 3 - (int) (bombTime[i] - time) / 50, 0);
            } else if (bombStart[i] != 0) {
                // A landed bomb's slot is drawn as a crater centred on its target until
                // resetBombs.
                g.drawImage(craterImage, sx, sy, (Graphics.VCENTER | Graphics.HCENTER));
            }
        }
    }
}
