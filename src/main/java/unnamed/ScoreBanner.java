package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The rank of the final score in a frame, for the final score screen. The rank bands are those of
 * the high-score table: below 5000, 10000, 16000 and 23000, and anything higher (strings 93 to 97).
 */
public final class ScoreBanner {
    public int width;
    private final char[] rank;
    private final BitmapFont font;

    public ScoreBanner(int score, String[] strings, BitmapFont font) {
        // The bounds are strict: 5000 ranks as string 94 and 12000 as 95.
        int band = score < 5000 ? 93 : score < 10000 ? 94 : score < 16000 ? 95 : score < 23000 ? 96 : 97;
        this.rank = strings[band].toCharArray();
        this.font = font;
        // The banner is 6 pixels wider than the text on each side.
        this.width = font.stringWidth(rank) + 12;
    }

    public final void draw(Graphics g, int x, int y) {
        g.setColor(0xEAC553);
        // drawRect covers width + 1 pixels, so width - 1 makes the frame exactly width wide and
        // font.height + 8 high.
        g.drawRect(x, y, width - 1, font.height + 7);
        font.drawString(g, rank, x + 6, y + 4, (Graphics.TOP | Graphics.LEFT));
    }
}
