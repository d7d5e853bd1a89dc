import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Modules (rectangles of art), frames (modules placed around an anchor), animations (frames
 * shown for some ticks each) and palettes, each palette with its own cache of module images.
 * The art is missing: every module image is a blank (transparent) placeholder of its size.
 */
public final class Sprite {

    /**
     * Draw flags: bit 0 mirrors left to right, bit 1 top to bottom. Entry t is also the MIDP
     * transform of flags t and the flags of MIDP transform t, so [0] draws plainly and [2]
     * (TRANS_MIRROR) mirrors left to right.
     */
    public static final int[] ANIM_FRAMES = { 0, 2, 1, 3 };

    /** Whether the last setFrame built any image. */
    public static boolean lastResult;

    /** The number of palettes. */
    public int frameCount;
    /** The palette the paint methods use; it stays set after drawing. */
    public int mirror;
    /** Module images by [palette][module], null until setFrame builds them. */
    public Image[][] frames;
    /** The first part of each frame in frameData. */
    public int[] frameIndex;
    /** Frame parts, four ints each: module, x and y from the anchor, flags. */
    public int[] frameData;

    private int[] moduleWidths;
    private int[] moduleHeights;
    /** The first step of each animation in animData, whose steps are two ints: frame, delay. */
    private int[] animIndex;
    private int[] animData;
    /** The blank pixels the images are built from. */
    private int[] pixels;
    private int at;

    /**
     * Reads the sprite data from data[offset], all big-endian signed 16-bit numbers: the palette
     * count; the module count, then each module's width and height; the frame count, then for
     * each frame its part count and each part's module, x, y and flags; the animation count,
     * then for each animation its step count and each step's frame and delay in ticks. The last
     * two arguments are not read (every caller passes 0, -1).
     */
    public void load(byte[] data, int offset, int unused, int unused2) {
        at = offset;
        frameCount = next(data);
        int n = next(data);
        moduleWidths = new int[n];
        moduleHeights = new int[n];
        for (int m = 0; m < n; m++) {
            moduleWidths[m] = next(data);
            moduleHeights[m] = next(data);
        }
        frameIndex = new int[next(data)];
        frameData = groups(data, frameIndex, 4);
        animIndex = new int[next(data)];
        animData = groups(data, animIndex, 2);
    }

    private int next(byte[] d) {
        at += 2;
        return (short) ((d[at - 2] << 8) | (d[at - 1] & 0xFF));
    }

    /** Reads index.length groups, each a count and that many entries of width numbers. */
    private int[] groups(byte[] d, int[] index, int width) {
        int start = at;
        int total = 0;
        for (int i = 0; i < index.length; i++) {
            index[i] = total;
            int n = next(d);
            total += n;
            at += 2 * width * n;
        }
        int[] out = new int[total * width];
        at = start;
        for (int i = 0, k = 0; i < index.length; i++) {
            for (int n = next(d) * width; n > 0; n--) {
                out[k++] = next(d);
            }
        }
        return out;
    }

    private static int end(int[] index, int i, int total) {
        return i + 1 < index.length ? index[i + 1] : total;
    }

    /**
     * Builds the images of palette pal for modules from to to (-1: the last), keeping those
     * already built. The last argument is not read (every caller passes -1).
     */
    public void setFrame(int pal, int from, int to, int unused) {
        lastResult = false;
        if (frames == null) {
            frames = new Image[frameCount][];
        }
        if (frames[pal] == null) {
            frames[pal] = new Image[moduleWidths.length];
        }
        if (to < 0) {
            to = moduleWidths.length - 1;
        }
        for (int m = from; m <= to; m++) {
            int w = moduleWidths[m];
            int h = moduleHeights[m];
            if (frames[pal][m] == null && w > 0 && h > 0) {
                if (pixels == null || pixels.length < w * h) {
                    pixels = new int[w * h];
                }
                frames[pal][m] = Image.createRGBImage(pixels, w, h, true);
                lastResult = true;
            }
        }
    }

    /** Ends loading: drops the pixels the images were built from (setFrame makes new ones). */
    public void load() {
        pixels = null;
    }

    /**
     * Builds palette pal for every module. source names where that palette's colours come from
     * (156 to 158); the placeholder art has no colours, so it is not read.
     */
    public void setSequence(int source, int pal) {
        setFrame(pal, 0, -1, -1);
    }

    public int moduleWidth(int m) {
        return moduleWidths[m];
    }

    private Image image(int m) {
        if (frames == null || mirror >= frames.length || frames[mirror] == null) {
            return null;
        }
        return frames[mirror][m];
    }

    private int partX(int p, int flags) {
        int x = frameData[(p << 2) + 1];
        return (flags & 1) != 0 ? -x - moduleWidths[frameData[p << 2]] : x;
    }

    private int partY(int p, int flags) {
        int y = frameData[(p << 2) + 2];
        return (flags & 2) != 0 ? -y - moduleHeights[frameData[p << 2]] : y;
    }

    /** Draws frame f with its anchor at (x, y). */
    public void paint(Graphics g, int f, int x, int y, int flags) {
        for (int p = frameIndex[f], e = end(frameIndex, f, frameData.length >> 2); p < e; p++) {
            int m = frameData[p << 2];
            Image img = image(m);
            if (img != null) {
                g.drawRegion(img, 0, 0, moduleWidths[m], moduleHeights[m],
                        ANIM_FRAMES[(frameData[(p << 2) + 3] ^ flags) & 3],
                        x + partX(p, flags), y + partY(p, flags), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws frame f scaled by sx and sy (4096 is 1.0) with the alpha in the top byte of argb
     * (-1 draws opaque). The last three arguments are not read (every caller passes -1).
     */
    public void paintModuleScaled(Graphics g, int f, int x, int y, int flags, int sx, int sy,
            int argb, int unused, int unused2, int unused3) {
        int alpha = argb >>> 24;
        for (int p = frameIndex[f], e = end(frameIndex, f, frameData.length >> 2); p < e; p++) {
            int m = frameData[p << 2];
            Image img = image(m);
            int w = moduleWidths[m];
            int h = moduleHeights[m];
            int dw = MathUtil.mul(w, sx);
            int dh = MathUtil.mul(h, sy);
            if (img == null || dw <= 0 || dh <= 0) {
                continue;
            }
            int[] src = new int[w * h];
            img.getRGB(src, 0, w, 0, 0, w, h);
            int[] dst = new int[dw * dh];
            for (int j = 0; j < dh; j++) {
                for (int i = 0; i < dw; i++) {
                    int c = src[j * h / dh * w + i * w / dw];
                    dst[j * dw + i] = ((c >>> 24) * alpha / 255) << 24 | (c & 0xFFFFFF);
                }
            }
            g.drawRegion(Image.createRGBImage(dst, dw, dh, true), 0, 0, dw, dh,
                    ANIM_FRAMES[(frameData[(p << 2) + 3] ^ flags) & 3],
                    x + MathUtil.mul(partX(p, flags), sx), y + MathUtil.mul(partY(p, flags), sy),
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The left edge of frame f from its anchor (axis 1: the top), or with far the right (bottom). */
    private int edge(int f, int axis, boolean far) {
        int v = far ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        for (int p = frameIndex[f], e = end(frameIndex, f, frameData.length >> 2); p < e; p++) {
            int m = frameData[p << 2];
            int a = frameData[(p << 2) + 1 + axis];
            v = far ? Math.max(v, a + (axis == 0 ? moduleWidths[m] : moduleHeights[m]))
                    : Math.min(v, a);
        }
        return v;
    }

    public int frameX(int f) {
        return edge(f, 0, false);
    }

    /** The top edge of frame f from its anchor, as paint places it with these flags. */
    public int frameY(int f, int flags) {
        return (flags & 2) != 0 ? -edge(f, 1, true) : edge(f, 1, false);
    }

    public int frameWidth(int f) {
        return edge(f, 0, true) - edge(f, 0, false);
    }

    public int frameHeight(int f) {
        return edge(f, 1, true) - edge(f, 1, false);
    }

    /** The number of steps in animation anim. */
    public int frameCount(int anim) {
        return end(animIndex, anim, animData.length >> 1) - animIndex[anim];
    }

    /** How many ticks step step of animation anim stays up. */
    public int frameDelay(int anim, int step) {
        return animData[((animIndex[anim] + step) << 1) + 1];
    }

    /** The length of animation anim in ticks: the sum of its delays. */
    public int getFrameCount(int anim) {
        int t = 0;
        for (int s = frameCount(anim) - 1; s >= 0; s--) {
            t += frameDelay(anim, s);
        }
        return t;
    }

    /** The step of animation anim shown at tick t, counted from its start. */
    public int getAnimFrame(int anim, int t) {
        int s = 0;
        int last = frameCount(anim) - 1;
        while (s < last && (t -= frameDelay(anim, s)) >= 0) {
            s++;
        }
        return s;
    }

    /** Draws step step of animation anim. */
    public void draw(Graphics g, int anim, int step, int x, int y, int flags) {
        paint(g, animData[(animIndex[anim] + step) << 1], x, y, flags);
    }

    public void drawScaled(Graphics g, int anim, int step, int x, int y, int flags, int sx,
            int sy, int argb, int unused, int unused2, int unused3) {
        paintModuleScaled(g, animData[(animIndex[anim] + step) << 1], x, y, flags, sx, sy, argb,
                unused, unused2, unused3);
    }
}
