package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Proportional bitmap font read from an .ssf file, drawn in one of three colours.
 * <p>
 * File format (big-endian, no magic):
 * <pre>
 *   byte   height       pixel height of a line of glyphs (ascent + descent)
 *   byte   lineSpacing  default gap in pixels between two lines
 *   int    colour       the font's own colour, 0xRRGGBB
 *   byte[95] widths     advance of ASCII 32..126 in pixels, including the spacing column
 *   PNG    strip        the rest of the file: every glyph side by side in one row, in the
 *                       order above, each cell exactly its advance wide and height tall;
 *                       glyph pixels opaque, background transparent
 * </pre>
 * Characters below 32 (such as '\n') have no width and draw nothing; characters above 126
 * draw as '?'. The line pitch is height + lineSpacing.
 */
public final class BitmapFont {
    /** Pixel height of a line of glyphs. */
    public int height;
    /** Advance of 'W', a typical wide glyph. */
    public int charWidth;
    /** Gap between lines; callers may change it temporarily. */
    public int lineSpacing;

    /** Advance of each glyph, indexed by character - 32. */
    private final int[] widths = new int[95];
    /** X position of each glyph in the strip. */
    private final int[] offsets = new int[95];
    /** The strip recoloured: 0 = own colour, 1 and 2 = palette entries 0 and 1. */
    private final Image[] images = new Image[3];
    private Image current;
    /** The box of drawScrollText while it draws, which every line is clipped to. */
    private int[] box;

    /**
     * Reads the font from data, the whole .ssf file. The colour of palette entry k is the low
     * 24 bits of palette[k][0]; a missing entry falls back to the font's own colour.
     */
    public BitmapFont(byte[] data, int[][] palette) {
        height = data[0] & 0xFF;
        // Read as a signed byte, so values from 0x80 up give a negative gap and lines overlap.
        lineSpacing = data[1];
        // The top byte lands in the alpha bits, but the recolouring keeps only the low 24 bits of
        // the colour.
        int own = ((data[2] & 0xFF) << 24) | ((data[3] & 0xFF) << 16) | ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
        int x = 0;
        for (int i = 0; i < 95; i++) {
            // Offsets are the running sum of the advances: with widths 3, 5 and 4 the glyphs start
            // at 0, 3 and 8.
            offsets[i] = x;
            widths[i] = data[6 + i] & 0xFF;
            x += widths[i];
        }
        charWidth = widths['W' - 32];
        // The PNG starts at byte 101, after the 1 + 1 + 4 header bytes and the 95 widths.
        Image strip = Image.createImage(data, 101, data.length - 101);
        int w = strip.getWidth();
        int h = strip.getHeight();
        int[] argb = new int[w * h];
        strip.getRGB(argb, 0, w, 0, 0, w, h);
        int[] px = new int[w * h];
        for (int k = 0; k < 3; k++) {
            int c = own;
            // Slot k takes a palette colour only when palette[k - 1] exists and holds a value;
            // otherwise it gets the font's own colour too.
            if (k > 0 && palette != null && palette.length >= k && palette[k - 1] != null && palette[k - 1].length > 0) {
                c = palette[k - 1][0];
            }
            // Keeps each pixel's alpha and replaces its RGB with the colour.
            for (int i = 0; i < px.length; i++) {
                px[i] = (argb[i] & 0xFF000000) | (c & 0xFFFFFF);
            }
            images[k] = Image.createRGBImage(px, w, h, true);
        }
        current = images[0];
    }

    /** Selects the colour: 0 = the font's own colour, 1 and 2 = palette entries 0 and 1. */
    public void setColorIndex(int index) {
        // Any index outside 0..2 selects the font's own colour.
        current = images[index < 0 || index > 2 ? 0 : index];
    }

    /** Returns the glyph index of c, or -1 for characters that draw nothing. */
    private static int glyph(char c) {
        if (c < 32) {
            return -1;
        }
        // Everything above 126 uses the cell of '?', index 31.
        return c > 126 ? '?' - 32 : c - 32;
    }

    private int charAdvance(char c) {
        int i = glyph(c);
        return i < 0 ? 0 : widths[i];
    }

    private int width(char[] s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            w += charAdvance(s[i]);
        }
        return w;
    }

    /** Returns the width in pixels of s drawn on one line. */
    public int stringWidth(char[] s) {
        return width(s, 0, s.length);
    }

    /**
     * Draws s[start..end) as one line. The anchor is a Graphics one; BASELINE is the glyph
     * bottom, the same as BOTTOM.
     */
    private void drawLine(Graphics g, char[] s, int start, int end, int x, int y, int anchor) {
        int lineWidth = width(s, start, end);
        if ((anchor & Graphics.HCENTER) != 0) {
            // Integer halving, so an odd width puts the extra pixel right of the anchor.
            x -= lineWidth / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= lineWidth;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= height;
        }
        // The line sets its own clip, so a clip left by an earlier draw does not cut it, and puts
        // the caller's clip back afterwards.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.setClip(x, y, lineWidth, height);
        // While drawScrollText runs, each line's clip is narrowed to its box, so a line partly
        // outside the box is cut at the box edge.
        if (box != null) {
            g.clipRect(box[0], box[1], box[2], box[3]);
        }
        for (int i = start; i < end; i++) {
            int gi = glyph(s[i]);
            if (gi >= 0) {
                // Transform 0 is Sprite.TRANS_NONE.
                g.drawRegion(current, offsets[gi], 0, widths[gi], height, 0, x, y, Graphics.TOP | Graphics.LEFT);
                // Characters below 32 draw nothing and do not move x, matching width().
                x += widths[gi];
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Draws s on one line at x, y placed by the anchor. */
    public void drawString(Graphics g, char[] s, int x, int y, int anchor) {
        drawLine(g, s, 0, s.length, x, y, anchor);
    }

    /**
     * Splits s into lines no wider than width, one {start, end} pair (end exclusive) per line.
     * Lines break at '\n' and at spaces; a word longer than the width is cut. Spaces at a soft
     * break are dropped. An empty text gives zero lines.
     */
    public short[][] wrapText(char[] s, int width) {
        Vector v = new Vector();
        int n = s.length;
        int i = 0;
        // Each pass makes one line. "a\n\nb" gives "a", an empty line and "b"; a final '\n' adds
        // no line.
        while (i < n) {
            int start = i;
            int lastSpace = -1;
            int w = 0;
            int j = i;
            while (j < n && s[j] != '\n') {
                int cw = charAdvance(s[j]);
                // j > start lets a glyph wider than the whole width still form a one-character
                // line, so the outer loop always advances.
                if (w + cw > width && j > start) {
                    break;
                }
                if (s[j] == ' ') {
                    lastSpace = j;
                }
                w += cw;
                j++;
            }
            int end;
            boolean soft = false;
            // A stop at the end, a '\n' or a space consumes that character without drawing it.
            // Example: width 10, every advance 4, "ab cd": the space would make 12, so the line is
            // "ab" and the next starts at 'c'.
            if (j >= n || s[j] == '\n' || s[j] == ' ') {
                end = j;
                i = j + 1;
                soft = j < n && s[j] == ' ';
            } else if (lastSpace > start) {
                end = lastSpace;
                i = lastSpace + 1;
                soft = true;
            } else {
                // Hard cut: i stays at j, so the glyph that did not fit starts the next line.
                end = j;
                i = j;
            }
            while (end > start && s[end - 1] == ' ') {
                end--;
            }
            // Only after a soft break; spaces after a '\n' stay as an indent.
            while (soft && i < n && s[i] == ' ') {
                i++;
            }
            // Positions are stored as shorts, so the text must stay under 32768 characters.
            v.addElement(new short[]{(short) start, (short) end});
        }
        short[][] lines = new short[v.size()][];
        v.copyInto(lines);
        return lines;
    }

    /**
     * Draws lines[first..first+count) from top y, one pitch apart, each placed horizontally in
     * the box x..x+w by the anchor (HCENTER centres, RIGHT aligns right, LEFT by default).
     */
    private void drawLines(Graphics g, char[] s, short[][] lines, int first, int count, int x, int y, int w, int anchor) {
        int hAnchor = Graphics.LEFT;
        if ((anchor & Graphics.HCENTER) != 0) {
            // The anchor point moves to the box's centre or right edge, so drawLine's HCENTER or
            // RIGHT places each line within the box.
            x += w / 2;
            hAnchor = Graphics.HCENTER;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += w;
            hAnchor = Graphics.RIGHT;
        }
        for (int i = first; i < first + count; i++) {
            drawLine(g, s, lines[i][0], lines[i][1], x, y, hAnchor | Graphics.TOP);
            y += height + lineSpacing;
        }
    }

    /**
     * Draws s wrapped to width w in the box (x, y, w, h). VCENTER centres the block in the
     * box, BOTTOM puts it at the box bottom, TOP by default.
     */
    public void drawText(Graphics g, char[] s, int x, int y, int w, int h, int anchor) {
        drawTextLines(g, s, x, y, w, h, anchor, 0, Integer.MAX_VALUE);
    }

    /** Like drawText, but draws only wrapped lines firstLine..firstLine+lineCount-1. */
    public void drawTextLines(Graphics g, char[] s, int x, int y, int w, int h, int anchor, int firstLine, int lineCount) {
        short[][] lines = wrapText(s, w);
        if (firstLine < 0) {
            firstLine = 0;
        }
        // A firstLine past the last line makes count zero or negative, so nothing draws; min keeps
        // lineCount = MAX_VALUE harmless.
        int count = Math.min(lineCount, lines.length - firstLine);
        if (count <= 0) {
            return;
        }
        // The last line has no gap below it: 3 lines of height 10 with spacing 2 make 3 * 12 - 2 =
        // 34.
        int blockH = count * (height + lineSpacing) - lineSpacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            y += (h - blockH) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += h - blockH;
        }
        drawLines(g, s, lines, firstLine, count, x, y, w, anchor);
    }

    /**
     * Draws s wrapped to width w, moved up by scroll pixels and clipped to the box (x, y, w, h).
     * The anchor places lines horizontally only.
     * Returns scroll held within 0..max(0, textHeight - h), which the caller keeps for the next
     * frame. The last two arguments are unused.
     */
    public int drawScrollText(Graphics g, char[] s, int x, int y, int w, int h, int anchor, int scroll, int unusedA, int unusedB) {
        short[][] lines = wrapText(s, w);
        int pitch = height + lineSpacing;
        // Negative when the text is shorter than the box; clamping to max first and then to 0
        // gives 0 in that case.
        int max = lines.length * pitch - lineSpacing - h;
        if (scroll > max) {
            scroll = max;
        }
        if (scroll < 0) {
            scroll = 0;
        }
        // drawLine reads box to clip every line; it is cleared again once the lines are drawn.
        box = new int[]{x, y, w, h};
        // Skips lines wholly above the box and stops after the first one below it.
        int first = scroll / pitch;
        // Example: pitch 12, h 50, scroll 30. first is 2, the top line starts 6 pixels above the
        // box, and (50 + 6) / 12 + 1 = 5 lines cover rows 2 to 6.
        int count = Math.min(lines.length - first, (h + scroll % pitch) / pitch + 1);
        if (count > 0) {
            // The first line's top is y + first * pitch - scroll, which is y - 6 in the example.
            drawLines(g, s, lines, first, count, x, y + first * pitch - scroll, w, anchor);
        }
        box = null;
        return scroll;
    }
}
