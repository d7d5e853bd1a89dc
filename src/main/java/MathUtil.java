import java.io.DataInputStream;
import java.util.Random;

/**
 * 20.12 fixed point (4096 is 1.0; angles run over a 512-step circle, so 2097152 is a full
 * turn), 2-vectors held in int[2], the random source and the pack reader.
 */
public final class MathUtil {

    /** Entries 0, 1 and 2 of pack "/0", read by loadPackEntries. */
    public static byte[] tableData;
    public static byte[] tableIndex;
    public static byte[] tableOffsets;

    private static final Random rnd = new Random();

    /** The open pack's entries back to back, and where each starts (one more for the end). */
    private static byte[] pack;
    private static int[] packStart;

    public static int toFixed(int x) {
        return x << 12;
    }

    public static int toInt(int x) {
        return x >> 12;
    }

    public static int mul(int a, int b) {
        return (int) (((long) a * b) >> 12);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    /** a degrees as a share of full, the fixed-point full turn: scale(90, 2097152) is 524288. */
    public static int scale(int a, int full) {
        return (int) ((long) a * full / 360);
    }

    public static void scale(int[] v, int k) {
        v[0] = mul(v[0], k);
        v[1] = mul(v[1], k);
    }

    /** v modulo m, from 0 to m - 1 also for negative v. */
    public static int wrap(int v, int m) {
        return (v % m + m) % m;
    }

    /** cur moved toward target by at most step; it lands on target exactly. */
    public static int approach(int cur, int step, int target) {
        if (cur < target) {
            return Math.min(cur + step, target);
        }
        return Math.max(cur - step, target);
    }

    public static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /** Both bounds inclusive. */
    public static boolean inRange(int v, int lo, int hi) {
        return lo <= v && v <= hi;
    }

    public static int displace(int a, int b) {
        return a + b;
    }

    public static int difference(int a, int b) {
        return a - b;
    }

    public static void set(int[] v, int x, int y) {
        v[0] = x;
        v[1] = y;
    }

    public static int[] copy(int[] v) {
        return new int[] { v[0], v[1] };
    }

    public static void copyInto(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
    }

    public static boolean sameVector(int[] a, int[] b) {
        return a[0] == b[0] && a[1] == b[1];
    }

    /** a += b. */
    public static void add(int[] a, int[] b) {
        a[0] += b[0];
        a[1] += b[1];
    }

    /** A new vector from a to b, that is b - a. */
    public static int[] subtract(int[] a, int[] b) {
        return new int[] { b[0] - a[0], b[1] - a[1] };
    }

    /** To length 4096; a zero vector stays zero. */
    public static void normalize(int[] v) {
        int len = length(v);
        if (len != 0) {
            v[0] = div(v[0], len);
            v[1] = div(v[1], len);
        }
    }

    /** Turns v a quarter turn in place. */
    public static void perpendicular(int[] v) {
        int x = v[0];
        v[0] = -v[1];
        v[1] = x;
    }

    public static int length(int[] v) {
        return distance(v[1], v[0]);
    }

    public static int distance(int dy, int dx) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    /** The move from (x, y) toward (tx, ty) that is at most step long. */
    public static int[] stepToward(int x, int y, int tx, int ty, int step) {
        int[] d = new int[] { tx - x, ty - y };
        int len = length(d);
        if (len > step) {
            d[0] = (int) ((long) d[0] * step / len);
            d[1] = (int) ((long) d[1] * step / len);
        }
        return d;
    }

    public static int sin(int angle) {
        return (int) (Math.sin(angle * Math.PI / 1048576) * 4096);
    }

    public static int cos(int angle) {
        return (int) (Math.cos(angle * Math.PI / 1048576) * 4096);
    }

    /** From min to max, both included. */
    public static int randomInt(int min, int max) {
        return min + rnd.nextInt(max - min + 1);
    }

    /**
     * Opens pack name ("/N"). A pack is a big-endian unsigned 16-bit entry count, then the
     * length of each entry as a big-endian 32-bit int, then the entries back to back. If the
     * pack cannot be read, none is open and readResource fails.
     */
    public static void openPack(String name) {
        closePack();
        try {
            DataInputStream in = new DataInputStream(MathUtil.class.getResourceAsStream(name));
            int count = in.readUnsignedShort();
            packStart = new int[count + 1];
            for (int i = 0; i < count; i++) {
                packStart[i + 1] = packStart[i] + in.readInt();
            }
            pack = new byte[packStart[count]];
            in.readFully(pack);
            in.close();
        } catch (Exception e) {
            closePack();
        }
    }

    /** A copy of entry e of the open pack. */
    public static byte[] readResource(int e) {
        byte[] b = new byte[packStart[e + 1] - packStart[e]];
        System.arraycopy(pack, packStart[e], b, 0, b.length);
        return b;
    }

    /** Closes the open pack, if any. */
    public static void closePack() {
        pack = null;
        packStart = null;
    }

    public static void loadPackEntries(int data, int index, int offsets) {
        tableData = readResource(data);
        tableIndex = readResource(index);
        tableOffsets = readResource(offsets);
    }
}
