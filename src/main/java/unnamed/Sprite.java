package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A set of frames cut from one strip image, plus animations over those frames, loaded from an
 * .lqa file. All numbers are big-endian, as written by DataOutputStream:
 * <pre>
 *   int    pngLength
 *   byte[] png             the strip image, pngLength bytes of PNG
 *   short  frameCount
 *   frameCount times:
 *     short x, y, w, h     the frame's rectangle inside the strip
 *   short  animCount
 *   animCount times:
 *     short frameTime      ms each frame stays on screen
 *     short length         number of frames in the animation
 *     short[length]        frame indexes, in play order
 * </pre>
 */
public final class Sprite {
    private final Image strip;
    private final short[] frameX, frameY, frameW, frameH;
    private final short[] animFrameTime;
    private final short[][] animFrames;

    /**
     * Parses an .lqa file (layout above). Broken data is a packaging error, so it is reported as
     * a RuntimeException rather than a checked one.
     */
    public Sprite(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int pngLength = in.readInt();
            // The PNG begins at byte 4, right after its length, and is decoded straight from the
            // array.
            strip = Image.createImage(data, 4, pngLength);
            // This moves the stream past the PNG to frameCount; a ByteArrayInputStream skips the
            // full amount unless the data ends first.
            in.skip(pngLength);
            int frames = in.readShort();
            frameX = new short[frames];
            frameY = new short[frames];
            frameW = new short[frames];
            frameH = new short[frames];
            for (int i = 0; i < frames; i++) {
                frameX[i] = in.readShort();
                frameY[i] = in.readShort();
                frameW[i] = in.readShort();
                frameH[i] = in.readShort();
            }
            int anims = in.readShort();
            animFrameTime = new short[anims];
            animFrames = new short[anims][];
            for (int i = 0; i < anims; i++) {
                animFrameTime[i] = in.readShort();
                short[] list = new short[in.readShort()];
                for (int j = 0; j < list.length; j++) {
                    list[j] = in.readShort();
                }
                animFrames[i] = list;
            }
        } catch (IOException e) {
            // Data that ends early raises EOFException, an IOException, and is reported here too.
            throw new RuntimeException("bad sprite data: " + e);
        }
    }

    public int getFrameWidth(int frame) {
        return frameW[frame];
    }

    public int getFrameHeight(int frame) {
        return frameH[frame];
    }

    /** Total play time of one pass through animation anim, in ms. */
    public int getAnimationLength(int anim) {
        // Example: a frame time of 100 ms over 5 frames lasts 500 ms.
        return animFrameTime[anim] * animFrames[anim].length;
    }

    /**
     * Draws one frame with its top-left corner at (x, y). transform is one of the
     * javax.microedition.lcdui.game.Sprite.TRANS_* values (0 = as stored).
     */
    public void drawFrame(Graphics g, int frame, int x, int y, int transform) {
        // The frame sets its own clip, so a clip left by an earlier draw does not cut it, and
        // puts the caller's clip back afterwards; transforms from 4 up turn it on its side.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // TRANS_* values 4 to 7 are the ones that swap width and height, so the clip is swapped to
        // match.
        boolean side = transform >= 4;
        g.setClip(x, y, side ? frameH[frame] : frameW[frame], side ? frameW[frame] : frameH[frame]);
        g.drawRegion(strip, frameX[frame], frameY[frame], frameW[frame], frameH[frame],
                transform, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Draws the frame of animation anim that is showing time ms after the animation started.
     * Without loop nothing is drawn once the animation is over; with loop the time wraps.
     * Nothing is drawn for a negative time.
     */
    public void drawAnimation(Graphics g, int anim, long time, int x, int y, boolean loop, int transform) {
        int length = getAnimationLength(anim);
        // A zero length (no frames or a zero frame time) draws nothing, which also keeps 477 and
        // 479 from dividing by zero.
        if (time < 0 || length <= 0) {
            return;
        }
        if (time >= length) {
            if (!loop) {
                return;
            }
            // Example: a length of 500 and a time of 1234 wrap to 234.
            time %= length;
        }
        // time is now below length, so the index stays inside the list: 234 ms at 100 ms a frame
        // shows list entry 2.
        drawFrame(g, animFrames[anim][(int) (time / animFrameTime[anim])], x, y, transform);
    }
}
