import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A unit of the stack: a convex shape of some type and colour that falls under the player's
 * control, lands on the base or on other units, comes to rest and can tip or fall off.
 * Positions, angles and velocities are 20.12 fixed point; world y grows upward and angle 524288
 * (a quarter of the 2097152 turn) is upright. Velocities are per 40 ms frame and are scaled by
 * GameCanvas.speedScale (thousandths), like the scroll in GameCanvas.updateScrollingStage.
 * The statics hold the state of the whole stack and the values the level loader writes.
 */
public final class Actor
{
    //---CONSTANTS
    /** Key masks as the menus read them (device key | digit key); touch sends the same bits. */
    private static final int KEY_UP = 1025;
    private static final int KEY_DOWN = 65538;
    private static final int KEY_LEFT = 4100;
    private static final int KEY_RIGHT = 16392;
    private static final int KEY_FIRE = 8208;
    /** Digit keys 1 and 3. */
    private static final int KEY_TURN_LEFT = 512;
    private static final int KEY_TURN_RIGHT = 2048;
    /** The touch pad sends this bit with key 8 while dragging down (GameCanvas.handleTouch). */
    private static final int TOUCH_DOWN = 16777216;

    private static final int UPRIGHT = 524288;
    private static final int STEP = 262144;
    private static final int TURN = 2097152;
    /** Angle units per radian (2097152 / 2 pi). */
    private static final int PER_RADIAN = 333772;
    private static final int ONE = 4096;
    /** Largest move per collision step: 4 px. */
    private static final int SUBSTEP = 16384;
    private static final int TIP_SPIN = 16384;
    private static final int SETTLE_FRAMES = 5;
    private static final int SHIELD_TIME = 10000;
    /** Capacity of the loader tables: card rows, cells per row, slots and bound records. */
    private static final int CARD_ROWS = 6;
    private static final int CARD_CELLS = 8;
    private static final int CARD_SLOTS = 32;
    private static final int MAX_BOUNDS = 32;

    //---STATIC: frame and turn
    /** 1 while the running animation is a settle of the stack, 2 while it is a collapse. */
    public static int animationMode;
    public static boolean roundOver;
    /** The balance of an upright stack; the restart paths set it after reset(). */
    public static int stateMask = UPRIGHT;
    public static int spreadLeft = 40;
    public static int spreadRight = 40;
    public static int spreadStep;
    public static boolean introPending;
    /** Units resting on the stack (the base not counted). */
    public static int progress;
    public static Panel focusedPanel;
    /** The top unit of the stack (the base while nothing rests on it). */
    public static Actor current;
    /** A point index on current's outline, walked by Panel. */
    public static int currentIndex;
    private static int settleFrames;

    //---STATIC: scroll, camera and forces
    public static int scrollRemaining;
    public static int scrollDistance = 40;
    public static int spawnMode;
    public static int spawnInterval = 20000;
    public static boolean halted;
    /**
     * Descent speed of the controlled unit; GameCanvas.checkOutcome sets it from activeTrack every
     * frame.
     */
    public static int scrollSpeed = -6553;
    /** Base descent speed (command 20 p0), converted by -(v * 4096 / 25). */
    public static int activeTrack = 40;
    public static int bonusScrollSpeed;
    public static int bonusDivisor;
    /** 0 normal descent, 1 half, 2 double. */
    public static int speedMode;
    public static int defaultSpeedMode;
    /** Rest position of baseObjects[0]. */
    public static int startX;
    public static int startY;
    public static boolean shaking;
    public static int shake;
    public static int shakeX;
    public static int shakeY;
    public static int warpLevel;
    public static int pullX;
    public static boolean cameraFollow;
    public static int floorLevel = 524288;
    public static boolean floorReached;
    public static int gravity = -6553;
    public static int windForce;
    public static boolean windActive;
    /** Distance from the view top (viewTop) down to the stack top. */
    public static int scrollOffset;
    /** Height reached: the top of the highest resting unit. */
    public static int travelled;
    public static int frontTravelled;
    public static int backTravelled;
    /** A unit other than the player is in free flight. */
    public static boolean airborne;
    /** Units are being taken off the stack (collapse). */
    public static boolean collapsing;
    public static Vector removals = new Vector();
    /** The stack top when the last unit landed: landing above it is the best combo. */
    public static int topLimit;
    public static int laneTop;
    public static int driftX;
    public static int driftY;

    //---STATIC: spawning
    public static int spawnMinX = -60;
    public static int spawnMaxX = 60;
    /** Start angle by type, on the 512-step circle (128 is upright). */
    public static int[] startAngles;
    public static int rotationMode;
    public static int fallSpeed = -4096;
    /** Upward speed of a unit thrown from a spawn point (type 3); it reaches the boss above them. */
    public static int launchSpeed = MathUtil.toFixed(30);
    /** Pickups are not collected while set. */
    public static boolean blocked;
    /** Milliseconds the current unit has been falling. */
    public static int dropCounter;
    /** Per side (0 left, 1 right) of the last landing: the neighbour's type, colour and group size. */
    public static int[] bonusTypes = { -1, -1 };
    public static int[] bonusLevels = { -1, -1 };
    public static int[] bonusCounts = { -1, -1 };
    /** Two-sided drops: the x (pixels) a unit may not cross; 0 when not used. */
    public static int activeLimit;
    public static int leftLimit = 120;
    public static int rightLimit = 120;
    public static int leftStartX = MathUtil.toFixed(60);
    public static int rightStartX = MathUtil.toFixed(180);
    /** By type: point count, then the points (pixels, upright, centred), the first one on top. */
    public static int[][] shapeData;
    public static int[] colorValues = { 0xE03030, 0x30B040, 0x3060E0, 0xF0C020, 0x909090 };
    /** By type: the straight (side 0) and diagonal (side 1) cell image in sprites[0]. */
    public static int[][] cellIds;
    public static int[] scriptTypes = new int[0];
    /** Three ints per scripted unit id: angle (512-step circle), x, y. */
    public static int[] scriptPlacements = new int[0];
    /** A unit is still under control. */
    public static boolean locked;
    /** Units still falling. */
    public static int pendingDrops;
    /** The unit the keys steer. */
    public static Actor focused;
    public static boolean focusChanged;
    public static Actor targetActor;

    //---STATIC: level loader
    public static int boundCount;
    /** Six ints per bound (command 23): kind, x, y, width, height, unused; kind 0 is solid. */
    public static int[] bounds = new int[MAX_BOUNDS * 6];
    public static int crashed;
    public static int borderWidth;
    public static int bannerPhase;
    /** Card rows (command 15): [row][0] count, then y and card index per cell. */
    public static int[][] hudLabels;
    /** Two ints per card slot: y, card index (the unit type). */
    public static int[] activeSlots;
    public static int bannerRows;
    /** [0] link count, then one unit id per link (command 16). */
    public static int[] linkIds = new int[1 + CARD_SLOTS];
    /** Three ints per link: angle, x, y. */
    public static int[] linkData = new int[3 * CARD_SLOTS];
    public static int pendingItem;
    public static int stageIndex;
    public static int cardCount;
    public static int elapsedMs;
    public static int gameOverFlag;
    public static int deadlineMs;
    public static int scoreValue;
    public static int scoreTimeout;
    public static int autoAdvance;
    public static int advanceCopy;
    public static int lastLevel;
    public static int speedA;
    public static int speedB;
    public static int coinTotal;
    public static int widthScale;
    public static int heightScale;

    //---STATIC: track, markers, race
    public static boolean pathActive;
    /** The drop guide of the controlled unit: from its bottom to where it would rest. */
    public static int[] pathA;
    public static int[] pathB;
    public static Panel markerLeft;
    public static Panel markerRight;
    public static int markerState;
    public static int lapCount;
    /** Sideways speed of the controlled unit. */
    public static int speed = MathUtil.toFixed(4);
    public static int baseSpeed = MathUtil.toFixed(4);
    public static boolean eventShown;
    /** The unit the boss carries; losing it below the view loses the level. */
    public static Actor chaser;
    public static int[] turnsX = { 0, 2048, 0, -2048, 0 };
    public static int[] turnsY = { 2048, 0, -2048, 0, 0 };

    //---STATIC: balance, score, hints
    /** Lean of the stack as an angle: 524288 upright. */
    public static int balance = UPRIGHT;
    public static boolean balanceActive;
    public static boolean frozen;
    /** Percent match of the last scripted unit with its target pose. */
    public static int battleScore;
    public static boolean hintActive;
    public static boolean hintVisible;
    public static boolean hintDone;
    /** Milliseconds spawning stays halted. */
    public static int timer;

    //---STATIC: reset only
    public static boolean invincible;
    public static boolean timeStopped;
    public static boolean magnetActive;
    public static int ringCount;
    public static int bossHits;
    public static int shieldType;
    public static int bonus;
    public static Actor lastTarget;
    public static Actor tag;

    /** Stands for a solid bound in collision results. */
    private static final Actor WALL;
    private static int[] span = new int[2];

    static
    {
        shapeData = new int[40][];
        for (int t = 0; t < 40; t++)
        {
            shapeData[t] = rect(12, 12);
        }
        shapeData[1] = rect(24, 6);
        shapeData[2] = rect(12, 18);
        shapeData[3] = rect(18, 6);
        shapeData[4] = rect(6, 18);
        shapeData[5] = new int[] {3, 0,12, -18,-12, 18,-12};
        shapeData[6] = shapeData[5];
        shapeData[7] = new int[] {4, -12,10, -20,-10, 20,-10, 12,10};
        shapeData[8] = new int[] {6, -8,14, -16,0, -8,-14, 8,-14, 16,0, 8,14};
        shapeData[9] = rect(30, 6);
        shapeData[10] = rect(6, 30);
        shapeData[11] = new int[] {8, -6,14, -14,6, -14,-6, -6,-14, 6,-14, 14,-6, 14,6, 6,14};
        shapeData[12] = new int[] {4, 0,16, -16,0, 0,-16, 16,0};
        shapeData[13] = rect(9, 9);
        shapeData[14] = new int[] {3, -14,14, -14,-14, 14,-14};
        shapeData[15] = new int[] {3, 14,14, -14,-14, 14,-14};
        shapeData[16] = new int[] {4, -20,8, -26,-8, 26,-8, 20,8};
        shapeData[17] = new int[] {5, 0,14, -14,4, -9,-14, 9,-14, 14,4};
        shapeData[18] = rect(15, 15);
        shapeData[19] = new int[] {4, -10,10, -20,-10, 10,-10, 20,10};
        shapeData[20] = rect(15, 9);
        shapeData[21] = new int[] {3, 0,20, -12,-20, 12,-20};
        shapeData[22] = rect(21, 9);
        shapeData[23] = rect(60, 10);
        shapeData[25] = rect(6, 6);
        shapeData[34] = rect(6, 6);
        shapeData[35] = rect(8, 4);
        shapeData[37] = rect(50, 10);
        shapeData[38] = rect(40, 10);
        shapeData[39] = rect(70, 10);
        cellIds = new int[40][];
        startAngles = new int[40];
        for (int t = 0; t < 40; t++)
        {
            cellIds[t] = new int[] {t * 2, t * 2 + 1};
            startAngles[t] = 128;
        }
        WALL = new Actor();
        WALL.laidAngle = WALL.angle;
        WALL.cells = new int[9];
    }

    /** A w x h half-size box, top-left corner first. */
    private static int[] rect(int w, int h)
    {
        return new int[] {4, -w,h, -w,-h, w,-h, w,h};
    }

    //---INSTANCE
    public int[] pos;
    public int angle = UPRIGHT;
    public int[] velocity;
    /** Angle change per frame while tumbling. */
    private int spin;
    public int type;
    public int color;
    public int baseColor;
    /** Fill colour (RGB); 0 uses colorValues[color]. */
    public int tint;
    public int id;
    public int level;
    public int group = -1;
    public boolean hostile;
    /** A level actor held in place (command 21 mode 1). */
    public boolean pinned;
    public boolean anchored;
    public int targetX;
    public int targetY;
    public boolean dirty;
    /** False for units nothing moves (the base). */
    public boolean collidable = true;
    public boolean facingLeft;
    public boolean stone;
    public boolean solid;
    /** Per side: 1 when the cell image was built. */
    public int[] cellFlags;
    /** The shape in world coordinates: point count, then x, y per point (drawTriangles' layout). */
    public int[] cells;
    public int[] pointCounts;
    /** By frame (side): the world y of the bottom when that frame was laid out. */
    public int[] frameOffsetsY;
    /** 0 steered, 1 free flight, 3 resting on the stack, 4 fallen off, 5 held still. */
    public int state = 3;
    public boolean processed;
    public boolean active;
    /** Sideways spread still to slide (pixels). */
    public int offset;
    public boolean marked;
    public boolean passive;
    public boolean moving;
    public boolean landed;
    public boolean ghost;
    public boolean raised;
    public boolean carried;
    public boolean attached;
    public boolean kept;
    public Panel spawnPoint;
    public int targetIndex;
    public int[] visited;
    /** The item riding on the unit. */
    public Panel attachment;
    public Panel owner;
    public int scoreDisplay;
    public int sortKey;
    public boolean held;
    public Panel loopLink;
    public int turnX;
    public int turnY;
    public int direction;
    public boolean homing;
    public boolean shielded;
    public long shieldStart;
    /** Milliseconds of blinking left. */
    public int flicker;
    public boolean golden;
    public boolean floating;
    public boolean drifting;
    /** The y the unit would come to rest at if it dropped straight down. */
    public int restY;
    public boolean showHint;
    private int left;
    private int right;
    private int top;
    private int bottom;
    private int tips;
    private boolean dropping;
    /** pos and angle at the last layout. */
    private int laidX;
    private int laidY;
    private int laidAngle;

    //---CONSTRUCTORS
    public Actor()
    {
        pos = new int[2];
        velocity = new int[2];
        cellFlags = new int[2];
        pointCounts = new int[1];
        frameOffsetsY = new int[2];
    }

    public Actor(int[] pos, int type, int color)
    {
        this();
        this.pos = pos;
        this.type = type;
        this.color = color;
        baseColor = color;
        passive = type == 34 || type == 35;
        refresh();
    }

    //---METHODS
    /** Makes this a new unit like a: type, colour, pose and id; it starts steered. */
    public void copyFrom(Actor a)
    {
        type = a.type;
        color = a.color;
        baseColor = a.baseColor;
        tint = a.tint;
        id = a.id;
        angle = a.angle;
        pos[0] = a.pos[0];
        pos[1] = a.pos[1];
        velocity[0] = a.velocity[0];
        velocity[1] = a.velocity[1];
        raised = a.raised;
        ghost = a.ghost;
        golden = a.golden;
        state = 0;
        spin = 0;
        landed = false;
        moving = true;
        solid = false;
        group = -1;
        tips = 0;
        refresh();
    }

    /** Lays the shape out at pos and angle, into cells, and updates the extents. */
    public void refresh()
    {
        int[] shape = shapeData[type];
        if (cells == null || cells.length != shape.length)
        {
            cells = new int[shape.length];
        }
        int n = shape[0];
        int c = MathUtil.cos(angle - UPRIGHT);
        int s = MathUtil.sin(angle - UPRIGHT);
        cells[0] = n;
        pointCounts[0] = n;
        left = right = pos[0];
        top = bottom = pos[1];
        for (int i = 0; i < n; i++)
        {
            int lx = MathUtil.toFixed(shape[1 + i * 2]);
            int ly = MathUtil.toFixed(shape[2 + i * 2]);
            int x = pos[0] + MathUtil.mul(lx, c) - MathUtil.mul(ly, s);
            int y = pos[1] + MathUtil.mul(lx, s) + MathUtil.mul(ly, c);
            cells[1 + i * 2] = x;
            cells[2 + i * 2] = y;
            if (i == 0 || x < left) left = x;
            if (i == 0 || x > right) right = x;
            if (i == 0 || y > top) top = y;
            if (i == 0 || y < bottom) bottom = y;
        }
        stone = color == 4;
        frameOffsetsY[currentFrame()] = bottom;
        laidX = pos[0];
        laidY = pos[1];
        laidAngle = angle;
        dirty = false;
    }

    /** The collision shape, laid out. */
    public int[] bounds()
    {
        if (stale())
        {
            refresh();
        }
        return cells;
    }

    /** pos or angle was written since the last layout, or the loader asked for one. */
    private boolean stale()
    {
        return dirty || cells == null || pos[0] != laidX || pos[1] != laidY || angle != laidAngle;
    }

    public int getTop()
    {
        bounds();
        return top;
    }

    public int getBottom()
    {
        bounds();
        return bottom;
    }

    public int minX()
    {
        bounds();
        return left;
    }

    public int maxX()
    {
        bounds();
        return right;
    }

    /** Point i of the shape, in world coordinates. */
    public int[] getPoint(int i)
    {
        return new int[] {cells[1 + i * 2], cells[2 + i * 2]};
    }

    /** The point after i on the outline. */
    public int[] nextPoint(int i)
    {
        return getPoint(MathUtil.wrap(i + 1, cells[0]));
    }

    /** Point i on the outline, i taken around the outline. */
    public int[] prevPoint(int i)
    {
        return getPoint(MathUtil.wrap(i, cells[0]));
    }

    /** 0 when the angle is an even 45 degree step (straight image), 1 when odd (diagonal). */
    public int currentFrame()
    {
        return turnStep(angle) % 2;
    }

    /** The nearest 45 degree step of an angle, 0 to 7. */
    private static int turnStep(int a)
    {
        return MathUtil.wrap((a + (STEP >> 1)) >> 18, 8);
    }

    /** Draw order: the screen y of the bottom, so lower units are drawn later. */
    public int computeSortKey()
    {
        return GameCanvas.toScreenY(bottom);
    }

    /** Out of sight: blinking off, or fallen off the stack. */
    public boolean isHidden()
    {
        return state == 4 || flicker > 0 && flicker / 100 % 2 == 1;
    }

    /** Taking part in play as the base: it rests and nothing moves it. */
    public void activate()
    {
        state = 3;
        collidable = false;
        solid = true;
        moving = false;
        landed = true;
        velocity[0] = 0;
        velocity[1] = 0;
        refresh();
    }

    /** Down is held on the steered unit: GameCanvas runs the frame at double speed. */
    public boolean isSpeedBoosted()
    {
        return state == 0 && this == steered() && (GameCanvas.isHeld(KEY_DOWN) || GameCanvas.isHeld(TOUCH_DOWN));
    }

    //---OVERLAP
    public boolean overlaps(Actor o)
    {
        bounds();
        o.bounds();
        if (o == this || right <= o.left || o.right <= left || top <= o.bottom || o.top <= bottom)
        {
            return false;
        }
        return !separated(cells, o.cells) && !separated(o.cells, cells);
    }

    /** The first unit of the stack or in flight that this one overlaps, or null. */
    public Actor findOverlap()
    {
        Actor a = findIn(GameCanvas.activeEntities);
        return a != null ? a : findIn(GameCanvas.activeActors);
    }

    private Actor findIn(Vector v)
    {
        if (v == null)
        {
            return null;
        }
        for (int i = 0; i < v.size(); i++)
        {
            Actor o = (Actor) v.elementAt(i);
            if (o != this && !o.passive && o.state != 4 && !o.dropping && overlaps(o))
            {
                return o;
            }
        }
        return null;
    }

    /** An obstacle in the way: a unit, or WALL for a solid bound. */
    private Actor hit()
    {
        if (dropping)
        {
            return null;
        }
        Actor o = findOverlap();
        if (o != null)
        {
            return o;
        }
        for (int b = 0; b < boundCount; b++)
        {
            if (bounds[b * 6] == 0)
            {
                int x = MathUtil.toFixed(bounds[b * 6 + 1]);
                int y = MathUtil.toFixed(195 - bounds[b * 6 + 2]);
                int r = x + MathUtil.toFixed(bounds[b * 6 + 3]);
                int d = y - MathUtil.toFixed(bounds[b * 6 + 4]);
                WALL.cells = new int[] {4, x,y, x,d, r,d, r,y};
                WALL.left = x;
                WALL.right = r;
                WALL.top = y;
                WALL.bottom = d;
                if (overlaps(WALL))
                {
                    return WALL;
                }
            }
        }
        return null;
    }

    /** True when an edge normal of a separates the two shapes (touching is not overlap). */
    private static boolean separated(int[] a, int[] b)
    {
        int n = a[0];
        for (int i = 0; i < n; i++)
        {
            int j = (i + 1) % n;
            long nx = a[2 + i * 2] - a[2 + j * 2];
            long ny = a[1 + j * 2] - a[1 + i * 2];
            long aMin = Long.MAX_VALUE, aMax = Long.MIN_VALUE, bMin = Long.MAX_VALUE, bMax = Long.MIN_VALUE;
            for (int k = 0; k < n; k++)
            {
                long p = nx * a[1 + k * 2] + ny * a[2 + k * 2];
                if (p < aMin) aMin = p;
                if (p > aMax) aMax = p;
            }
            for (int k = 0; k < b[0]; k++)
            {
                long p = nx * b[1 + k * 2] + ny * b[2 + k * 2];
                if (p < bMin) bMin = p;
                if (p > bMax) bMax = p;
            }
            if (aMax <= bMin || bMax <= aMin)
            {
                return true;
            }
        }
        return false;
    }

    /** Moves the laid-out shape without a new layout. */
    private void shift(int dx, int dy)
    {
        pos[0] += dx;
        pos[1] += dy;
        for (int i = 0; i < cells[0]; i++)
        {
            cells[1 + i * 2] += dx;
            cells[2 + i * 2] += dy;
        }
        left += dx;
        right += dx;
        top += dy;
        bottom += dy;
        laidX = pos[0];
        laidY = pos[1];
    }

    /** A velocity turned into this frame's move. */
    private static int perFrame(int v)
    {
        return MathUtil.mul(v, GameCanvas.speedScale) / 1000;
    }

    //---MOTION
    /** Per-frame step of an active unit: the keys steer it, then it moves. */
    public void update()
    {
        if (processed)
        {
            return;
        }
        if (state == 0 && this == steered())
        {
            // control reads the layout (left, right, the rest line), so it must be current
            if (stale())
            {
                refresh();
            }
            control();
        }
        updateIdle();
    }

    /** Per-frame step without the keys: fall, collide, land, tip or fall off. */
    public void updateIdle()
    {
        if (processed)
        {
            return;
        }
        processed = true;
        if (stale())
        {
            refresh();
        }
        if (flicker > 0)
        {
            flicker -= (int) GameCanvas.frameDelta;
        }
        if (shielded && GameCanvas.getNow() - shieldStart > SHIELD_TIME)
        {
            shielded = false;
        }
        if (frozen || timeStopped || !collidable || state == 4 || state == 5)
        {
            return;
        }
        if (state == 3)
        {
            settle();
            return;
        }
        if (state == 0)
        {
            int descent = scrollSpeed;
            if (speedMode == 1)
            {
                descent /= 2;
            }
            else if (speedMode == 2)
            {
                descent *= 2;
            }
            velocity[1] = MathUtil.approach(velocity[1], Math.abs(gravity), descent);
            dropCounter += (int) GameCanvas.frameDelta;
        }
        else if (!floating)
        {
            velocity[1] += perFrame(gravity);
            if (windActive)
            {
                velocity[0] += perFrame(windForce);
            }
        }
        if (spin != 0)
        {
            angle = MathUtil.wrap(angle + perFrame(spin), TURN);
            refresh();
            if (hit() != null)
            {
                angle = MathUtil.wrap(angle - perFrame(spin), TURN);
                refresh();
                spin = 0;
            }
        }
        int dx = perFrame(velocity[0]);
        int dy = perFrame(velocity[1]);
        if (drifting)
        {
            dx += perFrame(driftX);
            dy += perFrame(driftY);
        }
        if (state == 0)
        {
            dx += perFrame(turnX);
            dy += perFrame(turnY);
        }
        moving = true;
        moveX(dx);
        Actor below = moveY(dy);
        if (spawnPoint != null && dy > 0 && pos[1] >= spawnPoint.posY)
        {
            // Type 3: the spawn point catches the unit rising to it and holds it for the throw.
            state = 5;
            MathUtil.set(velocity, 0, 0);
            MathUtil.set(pos, spawnPoint.posX, spawnPoint.posY);
            refresh();
            spawnPoint.setAnim(5, spawnPoint.facing);
            spawnPoint.pendingCount = -1;
            spawnPoint = null;
            return;
        }
        if ((held || carried || visited != null && GameCanvas.flags[3] == 1) && hitBoss())
        {
            return;
        }
        if (below != null)
        {
            if (dy < 0)
            {
                land(below);
            }
            else
            {
                velocity[1] = 0;
            }
        }
        // x limits are on the view, which only mode 2 scrolls sideways (viewLeft)
        int viewX = GameCanvas.viewLeft;
        if (top < killLine() || right - viewX < MathUtil.toFixed(-60) || left - viewX > MathUtil.toFixed(300))
        {
            fallOff();
        }
    }

    /** Steering: left and right slide, up, fire, 1 and 3 turn by 45 degrees. */
    private void control()
    {
        if (focusChanged)
        {
            focusChanged = false;
            pathActive = true;
        }
        int dx = 0;
        if (GameCanvas.isHeld(KEY_LEFT))
        {
            dx = -speed;
        }
        else if (GameCanvas.isHeld(KEY_RIGHT))
        {
            dx = speed;
        }
        else if (homing && current != null && current != this)
        {
            dx = MathUtil.clamp(current.pos[0] - pos[0], -speed, speed);
        }
        velocity[0] = dx;
        int turn = 0;
        if (GameCanvas.isPressed(KEY_UP) || GameCanvas.isPressed(KEY_FIRE) || GameCanvas.isPressed(KEY_TURN_RIGHT))
        {
            turn = -STEP;
        }
        else if (GameCanvas.isPressed(KEY_TURN_LEFT))
        {
            turn = STEP;
        }
        if (turn != 0)
        {
            angle = MathUtil.wrap(angle + turn, TURN);
            refresh();
            if (hit() != null)
            {
                angle = MathUtil.wrap(angle - turn, TURN);
                refresh();
            }
        }
        // Two-sided drops keep each unit on its own side of activeLimit.
        if (activeLimit != 0)
        {
            int limit = MathUtil.toFixed(activeLimit);
            int d = perFrame(dx);
            if (pos[0] < limit && right + d > limit || pos[0] >= limit && left + d < limit)
            {
                velocity[0] = 0;
            }
        }
        else if (left + perFrame(dx) < GameCanvas.viewLeft || right + perFrame(dx) > GameCanvas.viewLeft + MathUtil.toFixed(240))
        {
            velocity[0] = 0;
        }
        restY = computeRestY();
        pathA = new int[] {pos[0], bottom};
        pathB = new int[] {pos[0], bottom + restY - pos[1]};
    }

    /** The pos[1] at which the unit would first touch something below if it dropped straight down. */
    public int computeRestY()
    {
        int y0 = pos[1];
        int limit = killLine();
        while (bottom > limit)
        {
            shift(0, -SUBSTEP);
            if (hit() != null)
            {
                shift(0, SUBSTEP);
                break;
            }
        }
        int y = pos[1];
        shift(0, y0 - y);
        return y;
    }

    private void moveX(int dx)
    {
        if (dx == 0)
        {
            return;
        }
        int steps = Math.abs(dx) / SUBSTEP + 1;
        int sx = dx / steps;
        for (int i = 0; i < steps; i++)
        {
            shift(sx, 0);
            if (hit() != null)
            {
                shift(-sx, 0);
                velocity[0] = 0;
                return;
            }
        }
    }

    /** Moves up or down; returns what stopped it, or null. */
    private Actor moveY(int dy)
    {
        if (dy == 0)
        {
            return null;
        }
        int steps = Math.abs(dy) / SUBSTEP + 1;
        int sy = dy / steps;
        for (int i = 0; i < steps; i++)
        {
            shift(0, sy);
            Actor o = hit();
            if (o != null)
            {
                shift(0, -sy);
                // Close the gap pixel by pixel so the unit rests on the contact.
                int unit = sy < 0 ? -ONE : ONE;
                for (int k = Math.abs(sy) / ONE; k > 0; k--)
                {
                    shift(0, unit);
                    if (hit() != null)
                    {
                        shift(0, -unit);
                        break;
                    }
                }
                return o;
            }
        }
        return null;
    }

    /** World y below which a unit is lost: 80 px under the lowest base. */
    private static int killLine()
    {
        Vector b = GameCanvas.baseObjects;
        if (b == null || b.size() == 0)
        {
            return MathUtil.toFixed(-200);
        }
        int low = ((Actor) b.elementAt(0)).bottom;
        for (int i = 1; i < b.size(); i++)
        {
            low = Math.min(low, ((Actor) b.elementAt(i)).bottom);
        }
        return low - MathUtil.toFixed(80);
    }

    /** Comes to rest on what it hit. */
    private void land(Actor on)
    {
        velocity[0] = 0;
        velocity[1] = 0;
        spin = 0;
        boolean first = !landed;
        int oldTop = travelled;
        state = 3;
        landed = true;
        moving = false;
        solid = true;
        if (first)
        {
            marked = true;
            lastTarget = this;
            roundOver = true;
            topLimit = oldTop - MathUtil.toFixed(2);
            GameCanvas.setComboLevel(this);
            join();
            if (GameCanvas.gameMode == 1 && GameCanvas.renderer != null && GameCanvas.renderer.id == id)
            {
                Actor r = GameCanvas.renderer;
                int miss = MathUtil.toInt(MathUtil.distance(r.pos[1] - pos[1], r.pos[0] - pos[0]));
                int turns = turnStep(angle - r.angle);
                battleScore = MathUtil.clamp(100 - miss * 2 - Math.min(turns, 8 - turns) * 10, 0, 100);
            }
        }
        endTurn();
    }

    /** A resting unit: falls when nothing holds it, tips when its centre is past its support. */
    private void settle()
    {
        moving = false;
        // a card (owner: the mode-2 track that carries it) is held up by its track; a passive
        // actor (a guard's anchor of command 11) is no part of the stack
        if (!collidable || pinned || shielded || isLinked() || owner != null || passive)
        {
            return;
        }
        if (supportSpan() == 0)
        {
            state = 1;
            moving = true;
            GameCanvas.animating = true;
            return;
        }
        if (pos[0] < span[0] - ONE || pos[0] > span[1] + ONE)
        {
            // It turns over the edge it hangs past; after a while it only slides, so it ends up
            // resting or falling. A unit or a bound in the way on that side holds it: it rests.
            int side = pos[0] > span[1] ? 1 : -1;
            shift(side * ONE, 0);
            Actor wedge = hit();
            shift(-side * ONE, 0);
            if (wedge != null)
            {
                return;
            }
            state = 1;
            moving = true;
            spin = ++tips > 20 ? 0 : -side * TIP_SPIN;
            velocity[0] = side * ONE;
            GameCanvas.animating = true;
        }
    }

    /** The x range under this unit where it touches what holds it; returns the number of supports. */
    private int supportSpan()
    {
        int count = 0;
        shift(0, -ONE);
        Vector v = GameCanvas.activeEntities;
        for (int i = 0; v != null && i < v.size(); i++)
        {
            Actor o = (Actor) v.elementAt(i);
            if (o != this && !o.passive && o.state == 3 && !o.dropping && overlaps(o))
            {
                int l = Math.max(left, o.left);
                int r = Math.min(right, o.right);
                if (count == 0 || l < span[0]) span[0] = l;
                if (count == 0 || r > span[1]) span[1] = r;
                count++;
            }
        }
        if (count == 0 && hit() == WALL)
        {
            span[0] = left;
            span[1] = right;
            count = 1;
        }
        shift(0, ONE);
        return count;
    }

    /** A scripted unit tied by a link (command 16) stays where it rests. */
    private boolean isLinked()
    {
        for (int n = 1; n <= linkIds[0] && n < linkIds.length; n++)
        {
            if (linkIds[n] == id && GameCanvas.gameMode == 1)
            {
                return true;
            }
        }
        return false;
    }

    private void fallOff()
    {
        state = 4;
        moving = false;
        solid = false;
        velocity[0] = 0;
        velocity[1] = 0;
        spin = 0;
        if (!dropping)
        {
            GameCanvas.setComboLevel(this);
        }
        endTurn();
    }

    /** A held, carried or thrown unit that touches the boss's hit body counts a hit and leaves play. */
    private boolean hitBoss()
    {
        Panel boss = carried ? GameCanvas.background : GameCanvas.boss;
        if (GameCanvas.actionMode >= 3 || !overlaps(boss.marker))
        {
            return false;
        }
        GameCanvas.actionMode = ++bossHits;
        boss.setState(6, boss.layer == 17 ? 18 : 5);
        if (GameCanvas.aiStats.target == this)
        {
            GameCanvas.aiStats.setState(0, 0);
        }
        fallOff();
        return true;
    }

    /** Lets go of the keys; updateAnimation takes the unit off the lists, which ends the turn. */
    private void endTurn()
    {
        if (this == focused)
        {
            focused = null;
            pathActive = false;
        }
        GameCanvas.animating = true;
        animationMode = 1;
        settleFrames = 0;
    }

    /** Joins the chain of touching units of the same colour (GameCanvas.actorGroups). */
    private void join()
    {
        Vector groups = GameCanvas.actorGroups;
        Vector v = GameCanvas.activeEntities;
        if (groups == null || v == null)
        {
            return;
        }
        for (int s = 0; s < 2; s++)
        {
            bonusTypes[s] = -1;
            bonusLevels[s] = -1;
            bonusCounts[s] = -1;
        }
        for (int i = GameCanvas.baseObjects == null ? 0 : GameCanvas.baseObjects.size(); i < v.size(); i++)
        {
            Actor o = (Actor) v.elementAt(i);
            if (o == this || o.state != 3 || !touches(o))
            {
                continue;
            }
            int s = o.pos[0] < pos[0] ? 0 : 1;
            bonusTypes[s] = o.type;
            bonusLevels[s] = o.color;
            if (o.color != color)
            {
                continue;
            }
            if (o.group >= groups.size())
            {
                o.group = -1;
            }
            if (o.group < 0 && group < 0)
            {
                Vector g = new Vector();
                g.addElement(o);
                g.addElement(this);
                o.group = group = groups.size();
                groups.addElement(g);
            }
            else if (o.group < 0)
            {
                o.group = group;
                ((Vector) groups.elementAt(group)).addElement(o);
            }
            else if (group < 0)
            {
                group = o.group;
                ((Vector) groups.elementAt(group)).addElement(this);
            }
            else if (o.group != group)
            {
                // The other group moves into this one and is left empty.
                Vector from = (Vector) groups.elementAt(o.group);
                Vector to = (Vector) groups.elementAt(group);
                while (from.size() > 0)
                {
                    Actor m = (Actor) from.elementAt(0);
                    from.removeElementAt(0);
                    m.group = group;
                    to.addElement(m);
                }
            }
        }
        for (int s = 0; s < 2; s++)
        {
            if (bonusLevels[s] == color && group >= 0)
            {
                bonusCounts[s] = ((Vector) groups.elementAt(group)).size();
            }
        }
    }

    /** Within 2 px of o. */
    private boolean touches(Actor o)
    {
        int d = ONE * 2;
        boolean t = false;
        for (int k = 0; k < 4 && !t; k++)
        {
            int dx = k == 0 ? -d : k == 1 ? d : 0;
            int dy = k == 2 ? -d : k == 3 ? d : 0;
            shift(dx, dy);
            t = overlaps(o);
            shift(-dx, -dy);
        }
        return t;
    }

    private void leaveGroup()
    {
        Vector groups = GameCanvas.actorGroups;
        if (group >= 0 && groups != null && group < groups.size())
        {
            ((Vector) groups.elementAt(group)).removeElement(this);
        }
        group = -1;
    }

    //---STATIC FRAME STEPS
    /** The unit the keys steer. */
    private static Actor steered()
    {
        return focused != null ? focused : GameCanvas.player;
    }

    /** Start of an unpaused frame. */
    public static void tick()
    {
        if (timer > 0)
        {
            timer -= (int) GameCanvas.frameDelta;
        }
        halted = timer > 0;
        if (shaking)
        {
            shakeX = MathUtil.randomInt(-shake, shake);
            shakeY = MathUtil.randomInt(-shake, shake);
        }
        else
        {
            shakeX = 0;
            shakeY = 0;
        }
        collectLanded();
        hintActive = hintVisible && !hintDone;
        Actor p = GameCanvas.player;
        if (p != null)
        {
            p.showHint = hintActive && p.state == 0;
            if (p.carried)
            {
                chaser = p;
            }
        }
    }

    /** End of the frame's unit updates. */
    public static void postUpdate()
    {
        collectLanded();
        measure();
    }

    /** Spawn gates, every unpaused frame. */
    public static void updateSpawns()
    {
        collectLanded();
        measure();
        halted = timer > 0;
    }

    /**
     * The multi-frame steps: the stack settles (units tip and fall), spread units slide, queued
     * units are taken off. animating is cleared once all is still for a few frames.
     */
    public static void updateAnimation()
    {
        boolean busy = false;
        Vector v = GameCanvas.activeEntities;
        if (v != null)
        {
            for (int i = 0; i < v.size(); i++)
            {
                Actor a = (Actor) v.elementAt(i);
                if (a.offset != 0 && spreadStep > 0)
                {
                    int d = Math.min(Math.abs(a.offset), spreadStep);
                    d = a.offset > 0 ? d : -d;
                    a.offset -= d;
                    a.shift(MathUtil.toFixed(d), 0);
                    busy = true;
                }
                a.processed = false;
                a.updateIdle();
                if (a.state == 0 || a.state == 1)
                {
                    busy = true;
                }
            }
        }
        if (collapsing)
        {
            collapse();
            busy = true;
        }
        collectLanded();
        measure();
        if (busy)
        {
            settleFrames = 0;
        }
        else if (++settleFrames >= SETTLE_FRAMES)
        {
            GameCanvas.animating = false;
            animationMode = 0;
            current = findCurrent();
        }
    }

    /** Takes the units in removals off the stack: they drop through everything and are lost. */
    public static void collapse()
    {
        animationMode = 2;
        GameCanvas.animating = true;
        boolean remaining = false;
        for (int i = 0; i < removals.size(); i++)
        {
            Actor a = (Actor) removals.elementAt(i);
            if (a.state != 4)
            {
                a.dropping = true;
                if (a.state != 1)
                {
                    a.state = 1;
                    a.velocity[0] = 0;
                    a.velocity[1] = 0;
                }
                // updateDefense steps the stack only in animationMode 1: the drop moves here
                a.processed = false;
                a.updateIdle();
                remaining = true;
            }
        }
        if (!remaining)
        {
            removals.removeAllElements();
            collapsing = false;
            // the stack left settles, and updateAnimation then clears animating
            animationMode = 1;
        }
    }

    /**
     * Units of activeActors that came to rest join activeEntities; fallen units leave both lists
     * and their group.
     */
    private static void collectLanded()
    {
        Vector act = GameCanvas.activeActors;
        Vector ent = GameCanvas.activeEntities;
        if (act == null || ent == null)
        {
            return;
        }
        for (int i = act.size() - 1; i >= 0; i--)
        {
            Actor a = (Actor) act.elementAt(i);
            if (a.state == 3)
            {
                act.removeElementAt(i);
                if (!ent.contains(a))
                {
                    ent.addElement(a);
                }
            }
            else if (a.state == 4)
            {
                act.removeElementAt(i);
                a.leaveGroup();
            }
        }
        for (int i = ent.size() - 1; i >= 0; i--)
        {
            Actor a = (Actor) ent.elementAt(i);
            if (a.state == 4)
            {
                ent.removeElementAt(i);
                a.leaveGroup();
                if (a == current)
                {
                    current = null;
                }
            }
        }
        if (focused != null && focused.state != 0)
        {
            focused = null;
        }
        if (focused == null)
        {
            for (int i = 0; i < act.size(); i++)
            {
                if (((Actor) act.elementAt(i)).state == 0)
                {
                    focused = (Actor) act.elementAt(i);
                    break;
                }
            }
        }
        if (current == null)
        {
            current = findCurrent();
        }
    }

    /** Reads the stack: height, sides, balance, flight and the spawn gates. */
    private static void measure()
    {
        Vector ent = GameCanvas.activeEntities;
        Vector bases = GameCanvas.baseObjects;
        if (ent == null)
        {
            return;
        }
        int nb = bases == null ? 0 : bases.size();
        Actor b0 = nb > 0 ? (Actor) bases.elementAt(0) : null;
        Actor b1 = nb > 1 ? (Actor) bases.elementAt(1) : null;
        int baseTop = b0 != null ? b0.top : 0;
        int high = baseTop;
        int front = baseTop;
        int back = b1 != null ? b1.top : baseTop;
        long mass = 0;
        long mx = 0;
        long my = 0;
        int count = 0;
        boolean flying = false;
        for (int i = nb; i < ent.size(); i++)
        {
            Actor a = (Actor) ent.elementAt(i);
            if (a.passive)
            {
                continue;
            }
            if (a.state == 1)
            {
                flying = true;
            }
            if (a.state != 3)
            {
                continue;
            }
            count++;
            high = Math.max(high, a.top);
            if (b1 != null && Math.abs(a.pos[0] - b1.pos[0]) < Math.abs(a.pos[0] - b0.pos[0]))
            {
                back = Math.max(back, a.top);
            }
            else
            {
                front = Math.max(front, a.top);
            }
            long m = (long) MathUtil.toInt(a.right - a.left) * MathUtil.toInt(a.top - a.bottom);
            mass += m;
            mx += m * a.pos[0];
            my += m * a.pos[1];
        }
        Vector act = GameCanvas.activeActors;
        int falling = 0;
        boolean steering = false;
        for (int i = 0; act != null && i < act.size(); i++)
        {
            Actor a = (Actor) act.elementAt(i);
            if (a.state == 0 || a.state == 1)
            {
                falling++;
            }
            if (a.state == 0)
            {
                steering = true;
            }
            if (a.state == 1 && a != GameCanvas.player)
            {
                flying = true;
            }
        }
        travelled = high;
        frontTravelled = front;
        backTravelled = b1 != null ? back : front;
        airborne = flying;
        progress = count;
        balanceActive = count > 0;
        laneTop = travelled;
        floorReached = travelled >= floorLevel;
        scrollOffset = GameCanvas.viewTop - travelled;
        pendingDrops = falling;
        locked = steering;
        balance = stateMask;
        if (mass > 0 && b0 != null)
        {
            long dx = mx / mass - b0.pos[0];
            long dy = my / mass - baseTop;
            if (dy < ONE)
            {
                dy = ONE;
            }
            balance = stateMask - MathUtil.clamp((int) (dx * PER_RADIAN / dy), -UPRIGHT, UPRIGHT);
        }
        if (current == null || current.state != 3)
        {
            current = findCurrent();
        }
    }

    /** The highest resting unit, or the first base while nothing rests on it. */
    public static Actor findCurrent()
    {
        Vector ent = GameCanvas.activeEntities;
        if (ent == null || ent.size() == 0)
        {
            return null;
        }
        int nb = GameCanvas.baseObjects == null ? 0 : GameCanvas.baseObjects.size();
        Actor best = null;
        for (int i = nb; i < ent.size(); i++)
        {
            Actor a = (Actor) ent.elementAt(i);
            if (a.state == 3 && !a.passive && (best == null || a.top > best.top))
            {
                best = a;
            }
        }
        if (best == null)
        {
            best = nb > 0 ? (Actor) GameCanvas.baseObjects.elementAt(0) : (Actor) ent.elementAt(0);
        }
        return best;
    }

    /** Makes current the top of the stack. */
    public static void initTrack()
    {
        current = findCurrent();
        currentIndex = 0;
    }

    /**
     * After the stack was rebuilt or cut back: reads it again from the units, marks the ones
     * resting as kept, and starts the slide of spread units.
     */
    public static void reset()
    {
        collapsing = false;
        removals.removeAllElements();
        focused = null;
        current = null;
        collectLanded();
        boolean spread = false;
        Vector ent = GameCanvas.activeEntities;
        for (int i = 0; ent != null && i < ent.size(); i++)
        {
            Actor a = (Actor) ent.elementAt(i);
            a.kept = a.state == 3 || a.type >= 23;
            if (a.offset != 0 && spreadStep > 0)
            {
                spread = true;
            }
        }
        measure();
        topLimit = travelled;
        if (spread)
        {
            GameCanvas.animating = true;
            animationMode = 1;
            settleFrames = 0;
        }
    }

    /** Level or stage start: the per-round stack state, the base rest position, the script. */
    public static void resetAll()
    {
        current = null;
        focused = null;
        chaser = null;
        collapsing = false;
        removals.removeAllElements();
        activeLimit = 0;
        markerState = 0;
        battleScore = 0;
        introPending = true;
        clearPath();
        Vector bases = GameCanvas.baseObjects;
        if (bases != null && bases.size() > 0)
        {
            Actor b = (Actor) bases.elementAt(0);
            startX = b.pos[0];
            startY = b.pos[1];
        }
        if (GameCanvas.gameMode == 1 && hudLabels != null)
        {
            buildScript();
            GameCanvas.scriptIndex = 0;
        }
        else if (GameCanvas.gameMode != 1)
        {
            hudLabels = null;
        }
        if (GameCanvas.gameMode != 1)
        {
            linkIds[0] = 0;
        }
        measure();
        topLimit = travelled;
        current = findCurrent();
    }

    /** The mode-1 script: unit types from the card slots, target poses from the links by unit id. */
    private static void buildScript()
    {
        int total = 0;
        for (int r = 0; r < hudLabels.length; r++)
        {
            total += hudLabels[r][0];
        }
        scriptTypes = new int[total];
        for (int h = 0; h < total; h++)
        {
            scriptTypes[h] = activeSlots[h * 2 + 1];
        }
        int ids = total;
        for (int n = 1; n <= linkIds[0]; n++)
        {
            ids = Math.max(ids, linkIds[n] + 1);
        }
        scriptPlacements = new int[ids * 3];
        for (int n = 1; n <= linkIds[0]; n++)
        {
            int k = linkIds[n] * 3;
            int base = (n - 1) * 3;
            scriptPlacements[k] = linkData[base];
            scriptPlacements[k + 1] = linkData[base + 1];
            // Data y grows downward from 195, as in commands 19, 21 and 22.
            scriptPlacements[k + 2] = 195 - linkData[base + 2];
        }
    }

    /** The card tables of a mode-1 level (command 3, or the first command 15). */
    public static void initCards()
    {
        hudLabels = new int[CARD_ROWS][1 + CARD_CELLS * 2];
        activeSlots = new int[CARD_SLOTS * 2];
        linkIds = new int[1 + CARD_SLOTS];
        linkData = new int[3 * CARD_SLOTS];
        bannerRows = 0;
    }

    /** The spawn line of the alternating drops: the view top. */
    public static int groundY()
    {
        return GameCanvas.viewTop;
    }

    /** A screen position moved by the wobble of warpLevel. */
    public static int[] warp(int x, int y)
    {
        int a = (int) (GameCanvas.getNow() % 1000) * TURN / 1000;
        return new int[] {x + MathUtil.toInt(MathUtil.sin(a) * warpLevel), y + MathUtil.toInt(MathUtil.cos(a) * warpLevel) / 2};
    }

    /** The shake of the stack this frame (fixed point). */
    public static int[] shakeOffset()
    {
        return new int[] {shakeX, shakeY};
    }

    public static void clearPath()
    {
        pathA = null;
        pathB = null;
    }

    /** Before the boss is set up: no carried unit yet. */
    public static void prepareCompanion()
    {
        chaser = null;
    }

    public static void resetTimers()
    {
        timer = 0;
        halted = false;
        dropCounter = 0;
        speedMode = defaultSpeedMode;
    }

    public static void resetCamera()
    {
        pullX = 0;
        shake = 0;
        shaking = false;
        shakeX = 0;
        shakeY = 0;
    }

    //---DRAWING
    /** The shape filled in its colour, the cell image of its colour over it. */
    public void draw(Graphics g)
    {
        if (stale())
        {
            refresh();
        }
        if (isHidden())
        {
            return;
        }
        int rgb = golden ? 0xFFD700 : tint != 0 ? tint : colorValues[MathUtil.wrap(stone ? 4 : color, colorValues.length)];
        int sx = GameCanvas.toScreenX(pos[0]);
        int sy = GameCanvas.toScreenY(pos[1]);
        if (!ghost)
        {
            g.setColor(rgb);
            GameCanvas.drawTriangles(g, cells);
            Sprite s = GameCanvas.sprites == null ? null : GameCanvas.sprites[0];
            int pal = stone ? 4 : color;
            int m = cellIds[type][currentFrame()];
            if (s != null && s.frames != null && pal >= 0 && pal < s.frames.length && s.frames[pal] != null
                    && m < s.frames[pal].length && s.frames[pal][m] != null)
            {
                Image img = s.frames[pal][m];
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(), sx, sy,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        g.setColor(marked ? 0xFFFFFF : ghost ? rgb : 0);
        outline(g, 0, 0);
    }

    /** The MIDP transform of the cell image for the angle (quarter turns past its own step). */
    private int transform()
    {
        int k = turnStep(angle);
        int quarters = MathUtil.wrap((k - 2 - k % 2) / 2, 4);
        if (facingLeft && quarters == 0)
        {
            return 2;
        }
        // A turn to the left on screen is MIDP's 270 degree rotation.
        return quarters == 1 ? 6 : quarters == 2 ? 3 : quarters == 3 ? 5 : 0;
    }

    private void outline(Graphics g, int dx, int dy)
    {
        int n = cells[0];
        for (int i = 0; i < n; i++)
        {
            int j = (i + 1) % n;
            g.drawLine(GameCanvas.toScreenX(cells[1 + i * 2] + dx), GameCanvas.toScreenY(cells[2 + i * 2] + dy),
                    GameCanvas.toScreenX(cells[1 + j * 2] + dx), GameCanvas.toScreenY(cells[2 + j * 2] + dy));
        }
    }

    /** The shape in one colour, moved by (dx, dy) (fixed point). */
    public void drawTinted(Graphics g, int dx, int dy, int rgb)
    {
        if (stale())
        {
            refresh();
        }
        g.setColor(rgb);
        shift(dx, dy);
        GameCanvas.drawTriangles(g, cells);
        shift(-dx, -dy);
    }

    /** Mode 1: the target pose of the scripted unit now falling, as an outline. */
    public static void drawBattleOverlay()
    {
        Actor r = GameCanvas.renderer;
        Actor p = GameCanvas.player;
        if (r == null || p == null || p.state != 0 || r.id != p.id || r.cells == null)
        {
            return;
        }
        r.refresh();
        GameCanvas.graphics.setColor(0xFFFFFF);
        r.outline(GameCanvas.graphics, 0, 0);
    }

    /** Mode 1, over the stack: the drop guide and the hint. */
    public static void drawEntityOverlay()
    {
        drawGuide(GameCanvas.graphics);
    }

    /**
     * Mode 4, under the stack: the goal height (flags[1]) as a line, and the side markers moved
     * to it (renderIntro draws them after the stack).
     */
    public static void drawBackground(Graphics g)
    {
        if (GameCanvas.flags == null)
        {
            return;
        }
        int goal = MathUtil.toFixed(Math.abs(GameCanvas.flags[1]));
        markerState = travelled >= goal ? 1 : 0;
        int y = GameCanvas.toScreenY(goal);
        g.setColor(markerState == 1 ? 0xFFFF00 : 0xFFFFFF);
        for (int x = 0; x < 240; x += 8)
        {
            g.drawLine(x, y, x + 3, y);
        }
        if (markerLeft != null && markerRight != null)
        {
            markerLeft.posX = 6;
            markerLeft.posY = y;
            markerLeft.frame = markerState;
            markerRight.posX = 234;
            markerRight.posY = y;
            markerRight.frame = markerState;
        }
    }

    /** Mode 0, before the screen: units moved since their last layout are laid out again. */
    public static void prepareResultScreen()
    {
        Vector v = GameCanvas.activeEntities;
        for (int i = 0; v != null && i < v.size(); i++)
        {
            Actor a = (Actor) v.elementAt(i);
            if (a.stale())
            {
                a.refresh();
            }
        }
    }

    /**
     * Builds the cell image each unit of the stack shows (its colour, its side) in sprites[0],
     * recording in cellFlags the ones it built, as markCell does for one unit.
     */
    public static void prepareEntityDraw()
    {
        Vector v = GameCanvas.activeEntities;
        Sprite s = GameCanvas.sprites == null ? null : GameCanvas.sprites[0];
        if (v == null || s == null || s.frameIndex == null)
        {
            return;
        }
        int nb = GameCanvas.baseObjects == null ? 0 : GameCanvas.baseObjects.size();
        for (int i = nb; i < v.size(); i++)
        {
            Actor a = (Actor) v.elementAt(i);
            int pal = a.stone ? 4 : a.color;
            int side = a.currentFrame();
            if (a.cellFlags[side] == 0 && pal >= 0 && pal < s.frameCount)
            {
                s.setFrame(pal, cellIds[a.type][side], cellIds[a.type][side], -1);
                if (Sprite.lastResult)
                {
                    a.cellFlags[side] = 1;
                }
            }
        }
    }

    /** Mode 0, over the panels: the drop guide and the hint. */
    public static void drawResultOverlay()
    {
        drawGuide(GameCanvas.graphics);
    }

    /** Mode 0, under the time bar: a tick at the height reached, on the right edge. */
    public static void drawResultFooter()
    {
        Graphics g = GameCanvas.graphics;
        int y = GameCanvas.toScreenY(travelled);
        if (y > 0 && y < 285)
        {
            g.setColor(0xFFFFFF);
            g.drawLine(228, y, 239, y);
        }
    }

    /** A dotted line from the steered unit down to where it would rest, and the hint marker. */
    private static void drawGuide(Graphics g)
    {
        Actor p = steered();
        if (p == null || p.state != 0)
        {
            return;
        }
        if (pathActive && pathA != null && pathB != null)
        {
            int x = GameCanvas.toScreenX(pathA[0]);
            int y0 = GameCanvas.toScreenY(pathA[1]);
            int y1 = GameCanvas.toScreenY(pathB[1]);
            g.setColor(0xFFFFFF);
            for (int y = y0; y < y1; y += 6)
            {
                g.drawLine(x, y, x, Math.min(y + 2, y1));
            }
        }
        if (p.showHint)
        {
            GameCanvas.drawSpriteAnim(19, 7, GameCanvas.lastTime, GameCanvas.toScreenX(p.pos[0]),
                    GameCanvas.toScreenY(p.bottom) + 8);
        }
    }
}
