import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Panel
{
    //---FIELDS
    public int spriteSet; //Which sprite set to draw
    public int side; //Which side the piece is placed at (left side = 0, right side = 1)
    public int layer; //Behaviour mode
    public int variant; //Variant of the piece
    public int facing; //Direction facing
    public int anim = -1; //Animation
    public int nextAnim = -1; //Secondary animation
    public int frame; //Frame (of anim)
    public int frameTick; //Ticks spent on the current frame
    public int tick;
    public int nextFrame; //Frame (of nextAnim)
    public int nextTick; //Ticks spent on the current frame of nextAnim
    public int altTick;
    public boolean loop = true;
    public boolean animDone;
    public int posX; //Position of piece
    public int posY;
    public int targetX;
    public int targetY;
    public int state;

    public Actor target; //Track the actor is attached to
    public Actor marker; //Marker that follows the actor
    public Actor[] actors; //Track segments

    public int [] config; //Configuration of the actor
    private static final int [] speedTable = new int [] {20,70,120,170,220}; //Stop positions for approach mode
    /**
     * Static, so all actors share the stop index and only one can use approach mode at a time.
     */
    private static int speedIndex; //Index into the stop positions
    /**
     * -1 until follow mode first starts wandering.
     */
    public long stateStart = -1L; //State start time
    private static final int stepRange = MathUtil.toFixed(6);
    public long counter;
    public int dirX = 1;
    public int dirY = -1;
    public int phase = 0;
    public int sign = 0;
    public int speed;
    public int jitter = MathUtil.toFixed(2);
    /**
     * The farthest the actor may stand from its anchor track, horizontally.
     */
    public static final int reach = MathUtil.toFixed(25);
    int shiftX = 0;
    int lastDx = 0;
    int pauseTicks = 0;
    //Attack mode
    public static final int[][] table = {{20,70,120,170,220},{20,85,155,220},{20,70,55,120,90,170,150,220}};
    /**
     * tableIndex and subIndex are static, so attack progress is shared by all actors.
     */
    public static int tableIndex;
    private static final int rangeMax = MathUtil.toFixed(10);
    public static int subIndex;
    public static int baseY;
    public static final int maxDrift = MathUtil.toFixed(30);

    //Sweep along a track segment
    public static int stepPhase;
    /**
     * The sweep fields and path are static, so every actor in modes 8 and 18 shares them.
     */
    public static int stepSize;
    public static boolean stepDir;
    public static int stateTimer;
    public static int [] pathStart;
    public static int [] pathEnd;
    public static int totalTime;

    public static boolean firstRun = true;
    public static int pendingX = 0;
    public static Panel owner;
    int pendingCount = 0;
    int lastAim = 0;
    public int score = 0;
    public static final int [] variantIds = new int [] {100,101,102,103,104,105,106,107,108,108};
    public int [] altFrames;
    public int altIndex;
    //Set and read by GameCanvas only
    public int poolId; //Index in the entity pool
    public int remaining;
    public int oneShot;
    public int skin;
    public int tint;
    public static int cursorX;
    public static int cursorY;
    public static int cursorIndex;
    public static int activeCount;
    public static boolean spawnStarted;

    //---CONSTRUCTOR
    public Panel(int piece, int anim)
    {
        super();
        spriteSet = piece;
        setAnim(anim,0);
    }

    //---METHODS
    public final void setAnimation(int piece, int anim)
    {
        spriteSet = piece;
        // animDone is cleared here because setAnim leaves it alone when the animation does not
        // change.
        animDone = false;
        setAnim(anim,0);
    }

    public final void update()
    {
        switch (layer)
        {
            // Mode 0 behaves by game type: types 0, 1, 2 and 4 flee, and any other type places the
            // actor beside the player. Modes with no case do nothing here.
            case 0:
                if (GameCanvas.gameMode != 0 && GameCanvas.gameMode != 2 && GameCanvas.gameMode != 1 && GameCanvas.gameMode != 4) updatePlaceTarget();
                else updateFlee();
                break;
            case 2:
                updateWait();
                break;
            case 5:
                updateFollow();
                break;
            case 7:
                updateGuard();
                break;
            case 8:
                updateTrackAlt();
                break;
            case 9:
                updateSpawn();
                break;
            case 10:
                updateCharge();
                break;
            case 11:
                updateSlide();
                break;
            case 13:
                updateRun();
                break;
            case 14:
                updateHold();
                break;
            case 15:
                updateIdle();
                break;
            case 16:
                updateApproach();
                break;
            case 17:
                updateAttack();
                break;
            case 18:
                updateTrack();
                break;
        }
    }

    //Approach and move between the stop positions
    private void updateApproach()
    {
        switch (state)
        {
            case 0:
                if (anim == 10 && animDone)
                {
                    setAnim(0,facing);
                    targetY = MathUtil.toFixed(39);
                }
                if (anim == 0)
                {
                    posY = MathUtil.approach(posY, MathUtil.toFixed(5), targetY);
                    if (posY == targetY) setState(1, 7);
                }
                break;
            case 1:
                // Once the shake reaches the limit, patrolling starts. Before that, finishing
                // animation 7 starts a shake at half of shakeMax. It does not start again while
                // Actor.shaking stays set.
                if (Actor.shake >= MathUtil.toFixed(GameCanvas.shakeLimit))
                {
                    setState(2, 8);
                    // Patrol starts from stop 2 at 120, heading left toward stop 1 at 70.
                    speedIndex = 1;
                    dirX = -1;
                    posX = (MathUtil.toFixed(speedTable[2]));
                    targetX = (MathUtil.toFixed(speedTable[speedIndex]));
                }
                else if (anim == 7 && animDone && !Actor.shaking)
                {
                    Actor.shaking = true;
                    Actor.shake = GameCanvas.shakeMax >> 1;
                }
                break;
            case 2: //Move to the next stop position
                posX = MathUtil.approach(posX, stepRange, targetX);
                marker.pos[0] = posX;
                marker.pos[1] = posY;
                marker.refresh();
                if (posX == targetX)
                {
                    //Turn around at the ends, pick a random direction in the middle
                    if (speedIndex == 0) dirX = 1;
                    else if (speedIndex == 4) dirX = -1;
                    else if (speedIndex == 2) dirX = (MathUtil.randomInt(0,100) < 50 ? 1 : -1);
                    // dirX is forced inward at stops 0 and 4, so speedIndex stays within 0 to 4.
                    // From stop 1 heading left the actor reaches 0, then turns and heads back to
                    // 1. At stops 1 and 3 it keeps its direction.
                    speedIndex += dirX;
                    targetX = MathUtil.toFixed(speedTable[speedIndex]);
                    // A 2000 ms pause in state 5, counted down by frame time.
                    GameCanvas.waitMs = 2000L;
                    setState(5, 8);
                }
                break;
            case 3:
                posX = MathUtil.approach(posX, stepRange, targetX);
                posY = MathUtil.approach(posY, stepRange, targetY);
                if (posX == targetX && posY == targetY)
                {
                    // The event fires on every update spent at the target, not only on arrival.
                    if (GameCanvas.actionMode == 3) GameCanvas.setAnimation(31);
                    else if (GameCanvas.actionMode < 3) GameCanvas.setAnimation(32);
                }
                //Move off-screen once done
                if (anim == 9 && animDone) posY = targetY = MathUtil.toFixed(-100);
                break;
            case 5: //Pause before moving on
                GameCanvas.waitMs -= GameCanvas.frameDelta;
                if (GameCanvas.waitMs < 0L)
                {
                    GameCanvas.waitMs = 0L;
                    if (dirX == 1) facing = 0;
                    else facing = 1;
                    setState(2,1);
                }
                break;
            case 6:
                if (anim == 5 && animDone) setAnim(7,facing);

                if (anim == 7 && animDone)
                {
                    // State 2 is set first. When hits reach 3 it is replaced by the exit in state
                    // 3.
                    setState(2,1);
                    if (GameCanvas.actionMode == 3)
                    {
                        setState(3, 6);
                        targetX = MathUtil.toFixed(120);
                        targetY = MathUtil.toFixed(160);
                    }
                }
                break;
        }
    }

    //Move between the positions of the attack table
    private void updateAttack()
    {
        if (GameCanvas.skipUpdate()) return;

        //Marker sits slightly above the actor
        marker.pos[0] = posX;
        marker.pos[1] = (posY - MathUtil.toFixed(10));
        marker.refresh();
        switch (state)
        {
            case 0:
                if (anim == 10 && animDone)
                {
                    setState(2,19);
                    // The walk starts on row 0 at index 1, moving left.
                    tableIndex = 1;
                    dirX = -1;
                    subIndex = 0;
                    targetX = MathUtil.toFixed(table[0][tableIndex]);
                    targetY = baseY;
                }
                break;
            case 2: //Move
                posX = MathUtil.approach(posX, rangeMax, targetX);
                posY = MathUtil.approach(posY, rangeMax, targetY);
                if (posX == targetX && posY == targetY)
                {
                    //If we're at the end of the range change direction
                    if (GameCanvas.toScreenX(posX) == table[0][0]) //Leftmost
                    {
                        // All three rows start at 20 and end at 220, so an end of row 0 is an end
                        // for every row. Each end moves subIndex through 0, 1, 2, 3. Rows 0 to 2
                        // are walked as stop lists, and 3 means random jumps. tableIndex is reset
                        // to the end only for rows 0 to 2, so it stays valid for the row being
                        // walked. For example, reaching 20 with subIndex 0 switches to row 1 at
                        // index 1, targeting 85.
                        dirX = 1;
                        subIndex = ((subIndex + 1) % 4);
                        if (subIndex <= 2) tableIndex = 0;
                    }
                    else if (GameCanvas.toScreenX(posX) == table[0][4]) //Rightmost
                    {
                        dirX = -1;
                        subIndex = ((subIndex + 1) % 4);
                        // At the right end the index becomes the row's last: 4, 3 or 7.
                        if (subIndex <= 2) tableIndex = table[subIndex].length - 1;
                    }

                    //In the middle either direction can be picked
                    if (GameCanvas.toScreenX(posX) == table[0][2] && subIndex == 0)
                    {
                        // Only row 0 gets a random turn at 120. The other rows are walked from end
                        // to end.
                        dirX = (MathUtil.randomInt(0,100) < 50 ? 1: -1);
                    }
                    //Follow the table
                    if (subIndex <= 2)
                    {
                        tableIndex += dirX;
                        targetX = MathUtil.toFixed(table[subIndex][tableIndex]);
                        targetY = baseY;
                    }
                    //Otherwise jump a random distance
                    else
                    {
                        // A jump moves 50 to 80 units along dirX from the current spot.
                        targetX = (posX + (dirX * MathUtil.randomInt(MathUtil.toFixed(50), MathUtil.toFixed(80))));

                        //If it went off either end then stick to the end
                        if (GameCanvas.toScreenX(targetX) < table[0][0] + 20) targetX = MathUtil.toFixed(table[0][0]);
                        // A jump landing within 20 of an end snaps to that end. From 190, a jump
                        // of 50 lands at 240 and becomes 220, so the next arrival counts as an
                        // end.
                        if (GameCanvas.toScreenX(targetX) > table[0][4] - 20) targetX = MathUtil.toFixed(table[0][4]);

                        //If not at the edges then also drift vertically
                        if (GameCanvas.toScreenX(targetX) == table[0][0] || GameCanvas.toScreenX(targetX) == table[0][4])
                        {
                            targetY = baseY;
                        }
                        else
                        {
                            // Away from the ends each jump also shifts targetY by 30 to 40 units.
                            // The direction is random unless targetY is already beyond maxDrift
                            // from baseY.
                            int step = ((MathUtil.randomInt(0, 100) < 50) ? -1 : 1);
                            if (targetY < baseY - maxDrift) step = -1;
                            if (targetY > baseY + maxDrift) step = 1;
                            targetY = targetY + (step * MathUtil.randomInt(MathUtil.toFixed(30), MathUtil.toFixed(40)));
                        }
                    }

                    // A 400 ms pause before the next move.
                    GameCanvas.waitMs = 400L;
                    setState(5,8);
                }
                break;
            case 3:
                posX = MathUtil.approach(posX, stepRange, targetX);
                posY = MathUtil.approach(posY, stepRange, targetY);
                if (posX == targetX && posY == targetY)
                {
                    // 48/49 in this version's numbering (old 51/52): their end sets actionMode 4
                    // and animation 9, which the line below waits for
                    if (GameCanvas.actionMode == 3)
                    {
                        GameCanvas.setAnimation(48);
                    }
                    else if (GameCanvas.actionMode < 3)
                    {
                        GameCanvas.setAnimation(49);
                    }
                }
                //Move off-screen once done
                if (anim == 9 && animDone) posY = (targetY = MathUtil.toFixed(-100));
                break;
            case 5: //Pause before moving on
                GameCanvas.waitMs -= GameCanvas.frameDelta;
                if (GameCanvas.waitMs < 0L)
                {
                    GameCanvas.waitMs = 0L;
                    if (dirX == 1) facing = 0;
                    else facing = 1;
                    setState(2,19);
                }
                break;
            case 6:
                if (anim == 18 && animDone) setAnim(7,facing);

                if (anim == 7 && animDone)
                {
                    // Below 3 hits this path sets spawnReady. Guard mode needs that flag before
                    // a config[6] 2 launch.
                    setState(2,19);
                    if (GameCanvas.actionMode == 3)
                    {
                        setState(3, 6);
                        targetX = (MathUtil.toFixed(120));
                        targetY = (baseY);
                    }
                    else GameCanvas.spawnReady = true;
                }
                break;
        }
    }

    //Start sweeping between pathStart and pathEnd
    private void beginSweep()
    {
        // state is set directly, so the animation is left for the caller to choose.
        state = 2;
        int length;
        // A zero-length path, which is what a centered segment gives, leaves stepSize at 0, so the
        // sweep stays in place rather than dividing by zero. Longer paths get a smaller stepSize,
        // so stepPhase moves more slowly along them.
        if ((length = MathUtil.length(MathUtil.subtract(pathEnd, pathStart))) != 0)
        {
            stepSize = MathUtil.div(8192, length);
        }
        else
        {
            stepSize = 0;
        }
        stateTimer = 0;
    }

    //Find the ends of the current track segment; true if both neighbours are far away
    private static boolean locateSegment(int [] start, int [] end)
    {
        // With no current segment the first placed piece is used. GameCanvas.activeEntities must then hold at
        // least one element, or elementAt throws.
        if (Actor.current == null)
        {
            Actor.current = (Actor)GameCanvas.activeEntities.elementAt(0);
            Actor.currentIndex = 0;
        }

        int [] currentEnd = Actor.current.getPoint(Actor.currentIndex);
        int [] nextEnd = Actor.current.nextPoint(Actor.currentIndex);
        int [] prevEnd = Actor.current.prevPoint(Actor.currentIndex - 1);

        int distNext = MathUtil.distance(
                Math.abs(MathUtil.difference(currentEnd[1], nextEnd[1])),
                Math.abs(MathUtil.difference(currentEnd[0], nextEnd[0])));
        int distPrev = MathUtil.distance(
                Math.abs(MathUtil.difference(currentEnd[1], prevEnd[1])),
                Math.abs(MathUtil.difference(currentEnd[0], prevEnd[0])));

        // The segment counts as centered when both neighbours are more than 262144 away by
        // MathUtil.distance. The path then runs from the current point to a copy of itself and has
        // zero length. Otherwise it ends at the closer neighbour, or at the next one on a tie.
        boolean centered = distNext > 262144 && distPrev > 262144;
        int [] other;
        if (!centered)
        {
            other = (distNext > distPrev) ? prevEnd : nextEnd;
        }
        else
        {
            other = MathUtil.copy(currentEnd);
        }
        MathUtil.copyInto(start, currentEnd);
        MathUtil.copyInto(end, other);
        return centered;
    }

    //Sweep back and forth along the current track segment
    private void updateTrack()
    {
        int [] segStart = new int[2];
        int [] segEnd = new int[2];
        boolean centered = locateSegment(segStart, segEnd);
        // State -1 is the entry. The actor stands at the world point for screen (120, 106) and
        // plays 10, then 7, then goes to -2. State -2 walks to the segment start as state 1 does.
        if (-1 == state)
        {
            posX = GameCanvas.toWorldX(120);
            posY = GameCanvas.toWorldY(106);
            if (animDone)
            {
                if (anim == 10)
                {
                    setAnim(7,0);
                    Actor.speed = Actor.baseSpeed;
                    return;
                }
                if (anim == 7)
                {
                    state = -2;
                }
            }
            return;
        }

        //Start in the middle of the segment
        if (state == 0)
        {
            if (centered)
            {
                posX = segStart[0];
                posY = segStart[1];
            }
            else
            {
                // + binds tighter than >>, so this is the midpoint: ends at 100 and 300 give 200.
                posX = segStart[0] + segEnd[0] >> 1;
                posY = segStart[1] + segEnd[1] >> 1;
            }
            setAnim(1,0);
            pathStart = MathUtil.copy(segStart);
            pathEnd = MathUtil.copy(segEnd);
            beginSweep();
        }

        //Go back to the segment if it changed
        if (!MathUtil.sameVector(segStart, pathStart) && state != 6 && -2 != state)
        {
            // A segment change does not interrupt states 6 and -2.
            stateTimer = 0;
            state = 1;
        }
        // Unlike the segment check, a collapse resets the state even from 6 and -2, on every
        // update while Actor.collapsing stays set.
        if (Actor.collapsing)
        {
            stateTimer = 0;
            state = 1;
        }

        if (state == 1 || -2 == state)
        {
            int startX = segStart[0];
            int startY = segStart[1];
            posX = MathUtil.approach(posX, MathUtil.toFixed(2), startX);
            posY = MathUtil.approach(posY, MathUtil.toFixed(2), startY);
            if (posX == startX && posY == startY)
            {
                state = 2;
                stepPhase = 4096;
                pathStart = MathUtil.copy(segStart);
                pathEnd = MathUtil.copy(segEnd);
                beginSweep();
            }

            setAnim(6,(posX > segStart[0]) ? 1 : 0);
            // In -2 the actor only walks and skips the timers and the marker. Once it reaches the
            // start the state is already 2, so the rest of the update runs.
            if (-2 == state) return;
        }
        else if (state == 2)
        {
            int [] delta = MathUtil.subtract(pathEnd,pathStart);
            // stepPhase runs between 0 and 4096 and reverses at either bound. It can pass a bound
            // by up to one stepSize before turning. Coming from state 1, it starts at 4096.
            if (stepDir)
            {
                stepPhase += stepSize;
                if (stepPhase >= 4096) stepDir = false;
            }
            else
            {
                stepPhase -= stepSize;
                if (stepPhase <= 0) stepDir = true;
            }
            //Calculate new position
            MathUtil.scale(delta,stepPhase);
            int lastX = posX;
            posX = MathUtil.displace(pathEnd[0],delta[0]);
            posY = MathUtil.displace(pathEnd[1],delta[1]);

            //Face the direction of motion
            if (centered) setAnim(0,facing);
            else setAnim(1,(posX > lastX) ? 0 : 1);

            stateTimer = (int)(stateTimer + GameCanvas.frameDelta);
            // The 20000 ms total check is tested before the sweep timer, so state 10 interrupts
            // the cycle of sweeping for 1000 ms and pausing for 2000 ms. totalTime is cleared only
            // when state 10 finishes.
            if (totalTime >= 20000)
            {
                stateTimer = 0;
                state = 10;
            }
            else if (stateTimer > 1000)
            {
                stateTimer = 0;
                state = 3;
            }
        }
        else if (state == 3)
        {
            setAnim(0,facing);

            stateTimer = (int)(stateTimer + GameCanvas.frameDelta);
            if (totalTime >= 20000)
            {
                stateTimer = 0;
                state = 10;
            }
            else if (stateTimer > 2000)
            {
                stateTimer = 0;
                state = 2;
            }
        }
        else if (state == 10)
        {
            setAnim(7,facing);
            if (animDone)
            {
                Actor.speed = Actor.baseSpeed;
                stateTimer = 0;
                state = 2;

                //Reset total time
                totalTime = 0;
            }
        }
        else if (state == 6)
        {
            setAnim(5,facing);
            if (animDone)
            {
                stateTimer = 0;
                state = 2;
            }
        }

        //Increment total time
        totalTime = (int)(totalTime + GameCanvas.frameDelta);

        //Update marker
        marker.pos[0] = posX;
        marker.pos[1] = posY;
        marker.refresh();
    }

    //Alternate sweep along the current track segment
    private void updateTrackAlt()
    {
        // Alert mode 1 holds this mode on animation 8 before the segment is even looked up.
        if (GameCanvas.outcome == 1)
        {
            setAnim(8,facing);
            return;
        }
        int [] segStart = new int[2];
        int [] segEnd = new int[2];
        boolean centered = locateSegment(segStart, segEnd);

        if (state == 0)
        {
            if (centered)
            {
                posX = segStart[0];
                posY = segStart[1];
            }
            else
            {
                posX = segStart[0] + segEnd[0] >> 1;
                posY = segStart[1] + segEnd[1] >> 1;
            }
            setAnim(15,0);
            pathStart = MathUtil.copy(segStart);
            pathEnd = MathUtil.copy(segEnd);
            beginSweep();
        }

        //Go back to the segment if it changed
        if (!MathUtil.sameVector(segStart, pathStart) && state != 4)
        {
            // A segment change does not interrupt state 4.
            stateTimer = 0;
            state = 1;
        }
        if (Actor.collapsing)
        {
            stateTimer = 0;
            state = 1;
        }

        // bitSpeedup is 1 when Actor.balance is more than 524286 away from 524288, or when 30000 ms
        // or less are left. For example, a sweep of 0 is 524288 away. The sweep then plays
        // animation 18 and never stops for the pause states.
        int distanceLeft = Math.abs(Actor.balance - 524288);
        int bitSpeedup = ((distanceLeft <= 524286 && GameCanvas.timeLeft > 30000) ? 0 : 1);

        if (state == 1)
        {
            int startX = segStart[0];
            int startY = segStart[1];
            posX = MathUtil.approach(posX, MathUtil.toFixed(2), startX);
            posY = MathUtil.approach(posY, MathUtil.toFixed(2), startY);
            if (posX == startX && posY == startY)
            {
                state = 2;
                stepPhase = 4096;
                pathStart = MathUtil.copy(segStart);
                pathEnd = MathUtil.copy(segEnd);
                beginSweep();
            }

            setAnim(4, ((posX > segStart[0]) ? 1 : 0));
            return;
        }
        else if (state == 2)
        {
            int [] delta = MathUtil.subtract(pathEnd,pathStart);
            if (stepDir)
            {
                stepPhase += stepSize;
                if (stepPhase >= 4096) stepDir = false;
            }
            else
            {
                stepPhase -= stepSize;
                if (stepPhase <= 0) stepDir = true;
            }

            //Calculate new position
            MathUtil.scale(delta,stepPhase);
            int lastX = posX;
            posX = MathUtil.displace(pathEnd[0],delta[0]);
            posY = MathUtil.displace(pathEnd[1],delta[1]);

            if (centered) setAnim(8,facing);
            else setAnim(((bitSpeedup != 0) ? 18 : 15),(posX > lastX ? 0 : 1));

            stateTimer = (int)(stateTimer + GameCanvas.frameDelta);
            // Without speedup the cycle is: sweep for 1000 ms, state 3 for 2000 ms, state 5 for
            // 2000 ms, state 4 for 3000 ms, then the sweep again.
            if (stateTimer > 1000 && bitSpeedup == 0)
            {
                stateTimer = 0;
                state = 3;
            }
            return;
        }
        else if (state == 3)
        {
            setAnim(8,facing);

            stateTimer = (int)(stateTimer + GameCanvas.frameDelta);
            if (stateTimer > 2000)
            {
                stateTimer = 0;
                state = 5;
            }
            return;
        }
        else if (state == 4)
        {
            setAnim(17,facing);

            stateTimer = (int)(stateTimer + GameCanvas.frameDelta);
            if (stateTimer > 3000)
            {
                stateTimer = 0;
                state = 2;
            }
            return;
        }
        else if (state == 5)
        {
            setAnim(3,facing);

            stateTimer = (int)(stateTimer + GameCanvas.frameDelta);
            if (stateTimer > 2000)
            {
                stateTimer = 0;
                state = 4;
            }
        }
    }

    //Pick a random target point beside the current track
    public final void chooseTargetPoint()
    {
        if (GameCanvas.skipUpdate()) return;

        // The state is set before the target is chosen. skipUpdate can return first without
        // changing anything.
        setState(6, 4);

        int medPoint = Actor.current.pos[0];
        int minY = Actor.laneTop;
        int maxY = minY + GameCanvas.boardRows;
        // The horizontal range starts 10 units past |flags[1]|. The upper bound becomes
        // toFixed(240) - toFixed(10) when flags 5 to 8 are all zero.
        int minX = Math.abs(GameCanvas.flags[1]) + MathUtil.toFixed(10);
        int maxX = Math.abs(GameCanvas.flags[1]) + MathUtil.toFixed(10);

        if (GameCanvas.flags[5] == 0 && GameCanvas.flags[6] == 0 && GameCanvas.flags[7] == 0 && GameCanvas.flags[8] == 0)
        {
            maxX = MathUtil.toFixed(240) - MathUtil.toFixed(10);
        }

        //Constrain borders based on current track location
        if (medPoint - GameCanvas.cellSize > minX) minX = (medPoint - GameCanvas.cellSize);
        // Both bounds are pulled to within cellSize of the track: medPoint 100 with cellSize 50 and
        // bounds 20 and 230 gives 50 and 150.
        if (medPoint + GameCanvas.cellSize < maxX) maxX = (medPoint + GameCanvas.cellSize);

        //Check to see if there is less than a piece's width on either side
        boolean leftSide = false;
        boolean rightSide = false;
        // A side counts as cramped when less than boardColumns lies between the track and that
        // bound.
        if (medPoint - GameCanvas.boardColumns < minX) leftSide = true;
        if (medPoint + GameCanvas.boardColumns > maxX) rightSide = true;

        if (leftSide && rightSide)
        {
            targetX = (MathUtil.randomInt(minX, maxX));
        }
        else if (!leftSide && !rightSide)
        {
            boolean right = MathUtil.randomInt(0,1) == 0;
            if (right)
            {
                targetX = (MathUtil.randomInt(minX, medPoint + GameCanvas.boardColumns));
            }
            else
            {
                targetX = (MathUtil.randomInt(medPoint + GameCanvas.boardColumns, maxX));
            }
            targetX = (MathUtil.randomInt(minX, maxX));
        }
        else if (leftSide)
        {
            targetX = (MathUtil.randomInt(medPoint + GameCanvas.boardColumns, maxX));
        }
        else
        {
            targetX = (MathUtil.randomInt(minX, medPoint + GameCanvas.boardColumns));
        }

        // targetY falls between laneTop and laneTop plus boardRows.
        targetY = MathUtil.randomInt(minY,maxY);
    }

    //Guard mode
    private void updateGuard()
    {
        // GameCanvas.player is used below without a check, so only state 5 runs without a player.
        if (GameCanvas.player == null && state != 5) return;
        // The path stays still until the first unit spawns.
        if (spawnStarted) moveAlongPath();
        // Any alert forces state 4 on every update. State 4 has no case below, so the actor only
        // follows its path there.
        if (GameCanvas.outcome != 0)
        {
            if (config[6] == 3)
            {
                setState(4,(GameCanvas.outcome == 1 ? 3: 8));
            }
            else
            {
                setState(4,(GameCanvas.outcome == 1 ? 1: 19));
            }
        }
        switch (state)
        {
            case 0:
                // config[6] picks the launch style. 3 launches by itself with a random push, 2
                // goes through the holder and side actors, and values below 2 wait for the key.
                if (config[6] == 3)
                {
                    if (anim != 16)
                    {
                        // With config[8] 0 the actor stands and faces the player. Otherwise it
                        // steps jitter toward the player while more than jitter away, clamped to
                        // reach around the anchor.
                        if (config[8] == 0)
                        {
                            shiftX = 0;
                            setAnim(6,facing);
                            if (posX < GameCanvas.player.pos[0]) facing = 0;
                            else if (posX > GameCanvas.player.pos[0]) facing = 1;
                        }
                        //Follow the player within reach of the path
                        else
                        {
                            setAnim(6, facing);
                            if (posX < GameCanvas.player.pos[0] - jitter)
                            {
                                shiftX = jitter;
                                facing = 0;
                            }
                            else if (posX > GameCanvas.player.pos[0] + jitter)
                            {
                                shiftX = -jitter;
                                facing = 1;
                            }
                            posX += shiftX;
                            if (posX >= target.pos[0] + reach)
                            {
                                posX = target.pos[0] + reach;
                            }
                            if (posX <= target.pos[0] - reach)
                            {
                                posX = target.pos[0] - reach;
                            }
                        }
                    }

                    if (anim == 16 && animDone)
                    {
                        setAnim(7, facing);
                    }

                    // The launch waits until any bounce offset has run out.
                    if ((anim == 16 || anim == 7) && pendingCount == 0)
                    {
                        setState(1,7);
                        GameCanvas.activeButton = null;
                        return;
                    }
                    break;
                }
                if (anim != 5 && anim != 11 && anim != 6 && anim != 12)
                {
                    if (config[8] == 0)
                    {
                        shiftX = 0;
                        setAnim(0, facing);
                        if (posX < GameCanvas.player.pos[0]) facing = 0;
                        else if (posX > GameCanvas.player.pos[0]) facing = 1;
                    }
                    //Follow the player within reach of the path
                    else
                    {
                        // Below a fifth of timeLimit the other animation plays: with a timeLimit
                        // of 60000, that is under 12000 ms.
                        if (GameCanvas.timeLeft < GameCanvas.timeLimit / 5)
                        {
                            setAnim(18,facing);
                        }
                        else
                        {
                            setAnim(15,facing);
                        }

                        if (posX < GameCanvas.player.pos[0] - jitter)
                        {
                            shiftX = jitter;
                            facing = 0;
                        }
                        else if (posX > GameCanvas.player.pos[0] + jitter)
                        {
                            shiftX = -jitter;
                            facing = 1;
                        }
                        posX += shiftX;
                        // Here the reach clamp applies only while the player has a loopLink.
                        // Animation 3 plays at the clamp while that link's state is 1 or less.
                        if (GameCanvas.player.loopLink != null)
                        {
                            if (posX >= target.pos[0] + reach)
                            {
                                posX = target.pos[0] + reach;
                                if (GameCanvas.player.loopLink.state <= 1) setAnim(3, facing);
                            }
                            if (posX <= target.pos[0] - reach)
                            {
                                posX = target.pos[0] - reach;
                                if (GameCanvas.player.loopLink.state <= 1) setAnim(3, facing);
                            }
                        }
                    }
                }

                if ((anim == 5 || anim == 11) && animDone)
                {
                    if (config[6] == 2)
                    {
                        setAnim(12,facing);
                    }
                    else setAnim(6,facing);
                }

                if ((anim == 5 || anim == 11 || anim == 6 || anim == 12) && pendingCount == 0)
                {
                    if (config[6] == 2) setState(1,12);
                    else setState(1,6);

                    // Below 2, this actor stays active and waits in state 1 for the key. With
                    // flags[3] 0 no capture is set up. Otherwise the holder takes the player
                    // at shape 0, and both side actors switch to animation 12.
                    if (config[6] < 2)
                    {
                        GameCanvas.activeButton = this;
                        return;
                    }
                    if (GameCanvas.flags[3] == 0)
                    {
                        GameCanvas.activeButton = null;
                        return;
                    }
                    GameCanvas.activeButton = this;
                    GameCanvas.player.type = 25;
                    GameCanvas.player.state = 0;
                    GameCanvas.aiStats.target = GameCanvas.player;
                    GameCanvas.aiStats.target.held = true;
                    GameCanvas.aiStats.target.type = 0;
                    // cells must match the shape's length before refresh.
                    GameCanvas.aiStats.target.cells = new int[Actor.shapeData[GameCanvas.aiStats.target.type].length];
                    GameCanvas.aiStats.target.refresh();
                    GameCanvas.aiStats.setState(1, 0);
                    GameCanvas.buttonList[0].setState(1, 12);
                    GameCanvas.buttonList[1].setState(1, 12);
                }
                break;
            case 1: //Launch the player
                shiftX = 0;
                if (config[6] == 2)
                {
                    if (GameCanvas.flags[3] == 0)
                    {
                        GameCanvas.buttonList[0].setState(1, 0);
                        GameCanvas.buttonList[1].setState(1, 0);
                        GameCanvas.activeButton = null;
                        state = 3;
                        return;
                    }
                    // With config[6] 2 the launch also needs spawnReady.
                    if (GameCanvas.isPressed(8208) && GameCanvas.spawnReady)
                    {
                        GameCanvas.playSound(-1,1);
                        // shiftX was just zeroed, so push is lastDx, the anchor's last horizontal
                        // step, carried into the launch.
                        int push = shiftX + lastDx;
                        MathUtil.set(GameCanvas.player.velocity, push * 10 / 10, Actor.launchSpeed);
                        GameCanvas.player.state = 1;
                        GameCanvas.player.targetIndex = -1;
                        GameCanvas.player.visited = new int[GameCanvas.baseSprites.size()];
                        setState(2, 10);
                        GameCanvas.activeButton = null;
                        return;
                    }
                    break;
                }
                // A held player goes back to this actor: it leaves the loose list, and the holder
                // switches to state 4.
                if (GameCanvas.player.held)
                {
                    GameCanvas.activeActors.removeElement(GameCanvas.player);
                    GameCanvas.aiStats.setState(4,1);
                    GameCanvas.player.refresh();
                    setState(0,6);
                }
                if (lastDx > 0) facing = 0;
                else if (lastDx < 0) facing = 1;

                // && binds tighter than ||. config[6] 3 launches without a key press, values below
                // 2 need the key, and 2 was handled above.
                if (GameCanvas.isPressed(8208) && config[6] < 2 || config[6] == 3)
                {
                    GameCanvas.playSound(-1,1);
                    int push = shiftX + lastDx;
                    if (config[6] == 3)
                    {
                        push = MathUtil.toFixed(5);
                        int roll;
                        // randomBetween values above 30 reverse the push.
                        if ((roll = MathUtil.randomInt(0, 90)) > 30)
                        {
                            push = -push;
                        }
                        else if (roll > 60)
                        {
                            push = 0;
                        }
                    }
                    MathUtil.set(GameCanvas.player.velocity, push * 10 / 10, Actor.launchSpeed);
                    GameCanvas.player.state = 1;
                    GameCanvas.player.targetIndex = -1;
                    GameCanvas.player.visited = new int[GameCanvas.baseSprites.size()];
                    // Up to config[6] 2, the player's launch y and this actor are kept in pendingX
                    // and owner.
                    if (config[6] <= 2)
                    {
                        setState(2, 7);
                        pendingX = (GameCanvas.player.pos[1]);
                        owner = this;
                    }
                    else
                    {
                        setState(2, 17);
                    }
                    GameCanvas.activeButton = null;
                    return;
                }
                break;
            case 2:
                // After the launch animation, values below 2 return to state 0 by way of state 3.
                // A value of 2 returns to 0 and resets the side actors, and 3 goes straight to 0.
                if (animDone)
                {
                    if (config[6] < 2) setState(3,8);
                    else if (config[6] == 2)
                    {
                        setState(0,0);
                        GameCanvas.buttonList[0].setState(1, 0);
                        GameCanvas.buttonList[1].setState(1, 0);
                    }
                    else setState(0,6);
                }
                break;
            case 3:
                if (animDone) setState(0,15);
                break;
            case 5:
                if (animDone && anim == 0) setAnim(3,facing);
                break;
        }
    }

    //Move along the configured path
    private void moveAlongPath()
    {
        // The anchor position at entry, used only to pick lastAim.
        int[] before;
        (before = new int[2])[0] = target.pos[0];
        before[1] = target.pos[1];

        int [] delta;
        // config[2] selects the path. 0 is a straight line between config[0], config[1] and
        // config[3], config[4]. Any other value is a circle around config[3], config[4], with
        // speed scaled by config[2] and config[7].
        if (config[2] == 0) //Straight path between two points
        {
            delta = new int [2];
            if (pauseTicks == 0)
            {
                // targetX and targetY hold whole units taken from config, so they are converted
                // before stepping. config[7] is the step speed. During a pause delta stays zero.
                delta = MathUtil.stepToward(target.pos[0], target.pos[1], MathUtil.toFixed(targetX), MathUtil.toFixed(targetY),
                        MathUtil.toFixed(config[7]));
            }
            else
            {
                pauseTicks--;
                lastDx = 0;
            }
            target.pos[0] += delta[0];
            target.pos[1] += delta[1];
            int[] after;
            (after = new int[2])[0] = target.pos[0];
            after[1] = target.pos[1];
            lastDx = delta[0];
            posX += delta[0];
            posY += delta[1];

            //Bounce offset
            if (pendingCount != 0)
            {
                // pendingCount adds a vertical offset of that many units on each update while it
                // counts toward 0. A negative count runs down to -6 and then continues from 3.
                // Starting at -1, the offsets are -1 through -6, then 3, 2, 1. Guard mode waits
                // for the count to reach 0 before it launches.
                target.pos[1] += MathUtil.toFixed(pendingCount);
                posY += MathUtil.toFixed(pendingCount);
                if (pendingCount == -6) pendingCount = 3;
                else pendingCount--;
            }

            //Stay within reach of the path
            if (posX >= target.pos[0] + reach)
            {
                // The actor may stray from its anchor, for example while following the player, but
                // never by more than reach on either side.
                posX = target.pos[0] + reach;
            }
            if (posX <= target.pos[0] - reach)
            {
                posX = target.pos[0] - reach;
            }

            //Check for endpoints
            if (MathUtil.toInt(after[0]) == targetX && MathUtil.toInt(after[1]) == targetY && pauseTicks == 0)
            {
                //Swap the endpoints
                if (targetX == config[3] && targetY == config[4])
                {
                    // An end counts as reached only when the anchor's whole-unit position matches
                    // it exactly, and never during a pause. The target toggles between the two
                    // configured ends.
                    targetX = config[0];
                    targetY = config[1];
                }
                else
                {
                    targetX = config[3];
                    targetY = config[4];
                }

                //Pause for two updates
                pauseTicks = 2;

                //Turn around unless both endpoints are the same
                if (config[0] != config[3] || config[1] != config[4])
                {
                    // With identical ends the facing is kept.
                    if (facing == 0) facing = 1;
                    else if (facing == 1) facing = 0;
                }
            }

            //Figure out which direction to aim
            if (MathUtil.toInt(before[0]) == MathUtil.toInt(target.pos[0]) &&
                MathUtil.toInt(before[1]) == MathUtil.toInt(target.pos[1]))
            {
                // lastAim is 0 when the anchor did not move in whole units. A diagonal step takes
                // the vertical code.
                lastAim = 0;
            }
            else if (MathUtil.toInt(before[0]) == MathUtil.toInt(target.pos[0])) //UP or DOWN
            {
                if (MathUtil.toInt(before[1]) > MathUtil.toInt(target.pos[1]))
                {
                    lastAim = 3;
                }
                else
                {
                    lastAim = 1;
                }
            }
            else if (MathUtil.toInt(before[1]) == MathUtil.toInt(target.pos[1])) //LEFT or RIGHT
            {
                if (MathUtil.toInt(before[0]) > MathUtil.toInt(target.pos[0]))
                {
                    lastAim = 2;
                }
                else
                {
                    lastAim = 4;
                }
            }
            else
            {
                if (MathUtil.toInt(before[1]) > MathUtil.toInt(target.pos[1]))
                {
                    lastAim = 3;
                }
                else
                {
                    lastAim = 1;
                }
            }
        }
        else //Move around a circle
        {
            //Advance the phase, one full turn is 2097152
            phase -= 5825 * config[2] * config[7];

            //Make sure it stays in range
            if (phase >= 2097152) phase = (phase - 2097152);
            // Each wrap adds or removes a single full turn, so the step 5825 * config[2] *
            // config[7] must be smaller than 2097152. With config[2] = 1 and config[7] = 2 the
            // step is 11650, and a full turn takes about 180 updates. A negative config[2] turns
            // the other way.
            if (phase < 0) phase = (2097152 + phase);
            // delta is the new point on the circle minus the anchor's current position. Adding it
            // puts the anchor exactly on the circle and moves the actor by the same amount. sign
            // scales the cos and sin terms, so with sign 0 every point is the centre config[3],
            // config[4].
            delta = new int[2];

            //Offset from the centre
            delta[0] = (MathUtil.toFixed(config[3]) + ((sign)*MathUtil.cos(phase)) -
                    target.pos[0]);
            delta[1] = (MathUtil.toFixed(config[4]) + ((sign)*MathUtil.sin(phase)) -
                    target.pos[1]);

            target.pos[0] += (delta[0]);
            target.pos[1] += (delta[1]);
            lastDx = delta[0];
            posX += (delta[0]);
            posY += (delta[1]);

            //Bounce offset
            if (pendingCount != 0)
            {
                target.pos[1] += MathUtil.toFixed(pendingCount);
                posY += MathUtil.toFixed(pendingCount);
                if (pendingCount == -6) pendingCount = 3;
                else pendingCount--;
            }

            //Stay within reach of the path
            if (posX >= target.pos[0] + reach)
            {
                posX = target.pos[0] + reach;
            }
            if (posX <= target.pos[0] - reach)
            {
                posX = target.pos[0] - reach;
            }

            //Figure out which direction to aim from the phase in degrees
            if (phase * 360 / 2097152 >= 45 &&
                phase * 360 / 2097152 <= 135 ||
                phase * 360 / 2097152 >= 225 &&
                phase * 360 / 2097152 <= 315
                ) //LEFT or RIGHT
            {
                // phase stays below 2097152, so phase * 360 stays under about 755 million and fits
                // in an int. Between 45 and 135 degrees, or 225 and 315, the aim comes from
                // horizontal motion: 2 when x decreased, 4 otherwise.
                if (MathUtil.toInt(before[0]) > MathUtil.toInt(target.pos[0]))
                {
                    lastAim = 2;
                }
                else
                {
                    lastAim = 4;
                }
            }
            else
            {
                // Elsewhere the aim comes from vertical motion: 3 when y decreased, 1 otherwise.
                // The stopped check below overrides both.
                if (MathUtil.toInt(before[1]) > MathUtil.toInt(target.pos[1]))
                {
                    lastAim = 3;
                }
                else
                {
                    lastAim = 1;
                }
            }

            //None when stopped
            if (MathUtil.toInt(before[0]) == MathUtil.toInt(target.pos[0]) &&
                MathUtil.toInt(before[1]) == MathUtil.toInt(target.pos[1]))
            {
                lastAim = 0;
            }
        }

        // The anchor moved in either branch, so it is refreshed once here.
        target.refresh();
    }

    //Stand beside the player piece
    private void updatePlaceTarget()
    {
        // The borders are screen x values. They use the smaller distance from the player's centre
        // to either bound, at least 10, plus 7. A centre of 100 with bounds 80 and 130 gives 73
        // and 127. If minX or maxX throws, the borders keep whatever was already set, starting at 0.
        int left = 0;
        int right = 0;
        if (GameCanvas.player != null)
        {
            //Find boundaries based on the one that is closest (either left or right)
            int medPoint = GameCanvas.toScreenX(GameCanvas.player.pos[0]);
            try
            {
                left = (GameCanvas.toScreenX(GameCanvas.player.minX()));
                right = (GameCanvas.toScreenX(GameCanvas.player.maxX()));
                int dist = (Math.min(Math.abs(medPoint - left), 
                        Math.abs(right - medPoint)));
                if (dist < 10) dist = 10;
                left = medPoint - dist - 7;
                right = medPoint + dist + 7;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        if (side == 1) facing = 1;
        else facing = 0;
        switch (state)
        {
            case 0:
                //Copy position and animation of the last actor
                Panel ally = (Panel)GameCanvas.baseSprites.lastElement();
                // GameCanvas.baseSprites must not be empty, or lastElement throws. The actor stands 20 screen
                // units to the ally's left or right.
                if (side == 0)
                {
                    posX = (GameCanvas.toScreenX(ally.posX) - 20);
                }
                else
                {
                    posX = (GameCanvas.toScreenX(ally.posX) + 20);
                }
                posY = (GameCanvas.toScreenY(ally.posY));
                if (GameCanvas.flags[3] == 0)
                {
                    if (animDone) setAnim(1, facing);
                    break;
                }
                // The fields are copied directly rather than through setAnim, so both actors stay
                // on the same frame without restarting.
                anim = ally.anim;
                frame = ally.frame;
                frameTick = ally.frameTick;
                tick = ally.tick;
                break;
            case 1:
                GameCanvas.actionPending = false;
                ally = (Panel)GameCanvas.baseSprites.lastElement();
                if (GameCanvas.flags[3] == 0)
                {
                    posX = (side == 0 ? left : right);
                    // 12 screen units below the player's y.
                    posY = GameCanvas.toScreenY(GameCanvas.player.pos[1]) + 12;
                    if (animDone)
                    {
                        setState(2,3);
                        GameCanvas.player.state = 5;
                    }
                    break;
                }
                if (side == 0)
                {
                    posX = (GameCanvas.toScreenX(ally.posX) - 20);
                }
                else
                {
                    posX = (GameCanvas.toScreenX(ally.posX) + 20);
                }
                posY = (GameCanvas.toScreenY(ally.posY));
                anim = ally.anim;
                frame = ally.frame;
                frameTick = ally.frameTick;
                tick = ally.tick;
                break;
            case 2:
                GameCanvas.scrollEnabled = false;
                GameCanvas.actionPending = true;

                targetX = (side == 0 ? left : right);
                // While the player moves sideways the actor snaps to its border. Otherwise it
                // closes in by 2 units per update.
                if (GameCanvas.player.velocity[0] != 0) posX = targetX;
                else posX = (MathUtil.approach(posX, 2, targetX));
                // The actor rises 5 screen units on every update in this state.
                posY = (posY - 5);
                break;
        }
    }

    //Run beside the target track
    private void updateCharge()
    {
        if (state == 0) return;

        int left = 0;
        int right = 0;

        //Find boundaries based on the one that is closest (either left or right)
        int medPoint = GameCanvas.toScreenX(target.pos[0]);
        try
        {
            left = (GameCanvas.toScreenX(target.minX()));
            right = (GameCanvas.toScreenX(target.maxX()));
            int dist = (Math.min(Math.abs(medPoint - left),
                    Math.abs(right - medPoint)));
            if (dist < 10) dist = 10;
            // Same border rule, measured from the target track with a margin of 9.
            left = medPoint - dist - 9;
            right = medPoint + dist + 9;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        switch (state)
        {
            case 0:
                return;
            case 1:
                setAnim(15,facing);
                // dirX 1 runs to the left border, and any other value to the right. On arrival,
                // state 2 keeps the actor there.
                targetX = (dirX == 1 ? left : right);
                posX = (MathUtil.approach(posX, 5, targetX));
                if (posX == targetX) setState(2,14);
                break;
            case 2:
                posX = (dirX == 1 ? left : right);
                break;
        }
    }

    //Hold on to the target track
    private void updateHold()
    {
        // Only states 1 and 4 follow the target, in screen coordinates. State 0, and state 4 once
        // finished, park the actor at y -100.
        if (state == 1 || state == 4)
        {
            posX = (GameCanvas.toScreenX(target.pos[0]));
            posY = (GameCanvas.toScreenY(target.pos[1]));
        }
        switch (state)
        {
            case 0:
                posY = -100;
                break;
            case 1:
                break;
            case 4:
                if (animDone)
                {
                    setState(0,0);
                    posY = -100;
                }
                break;
        }
    }

    //Play an animation once, then wait
    private void updateIdle()
    {
        switch (state)
        {
            case 0:
                // State 0 holds the animation at its first frame on every update.
                frameTick = 0;
                frame = 0;
                animDone = false;
                break;
            case 1:
                if (animDone)
                {
                    // setAnim does not restart the same animation, so the frame is reset here.
                    setState(0,anim);
                    frameTick = 0;
                    frame = 0;
                    animDone = false;
                }
                break;
        }
    }

    private void updateRun()
    {
        if (state == 0 || state == 1 || state == 3)
        {
            int left = 0;
            int right = 0;

            //Find boundaries based on the one that is closest (either left or right)
            int medPoint = GameCanvas.toScreenX(target.pos[0]);
            try
            {
                left = (GameCanvas.toScreenX(target.minX()));
                right = (GameCanvas.toScreenX(target.maxX()));
                int dist = (Math.min(Math.abs(medPoint - left),
                        Math.abs(right - medPoint)));
                if (dist < 10) dist = 10;
                // A margin of 15 beyond the target's closer bound. config[6] 1 takes the left
                // border, and any other value the right.
                left = medPoint - dist - 15;
                right = medPoint + dist + 15;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            if (config[6] == 1)
            {
                posX = left;
            }
            else
            {
                posX = right;
            }
        }

        //Update marker position
        marker.pos[0] = GameCanvas.toWorldX(posX);
        marker.pos[1] = GameCanvas.toWorldY(posY);
        marker.refresh();
        switch (state)
        {
            case 0:
                return;
            case 1:
                GameCanvas.scrollEnabled = true;
                // Progress counts the placed pieces past the first, minus the leader's config[15].
                GameCanvas.menuItems[0][0] = GameCanvas.activeEntities.size()-1 - GameCanvas.activeTrack.config[15];

                //Slow down with progress
                if (speed != 0)
                {
                    // Speed falls linearly as progress nears config[0], which must not be 0. With
                    // config[7] 10, config[0] 20 and progress 5, speed is 10 * 15 / 20 = 7, and a
                    // branchChance of 80 makes it 5. Once speed is 0 it stays 0.
                    speed = config[7] * (config[0] - GameCanvas.menuItems[0][0]) / config[0];
                    speed = (speed * GameCanvas.branchChance) / 100;
                }
                // Progress reached in time earns the bonus round, which the stop then starts.
                if (GameCanvas.menuItems[0][0] >= config[0]) GameCanvas.cursorRow = 1;

                GameCanvas.waitMs -= GameCanvas.frameDelta;
                if (GameCanvas.waitMs < 0L) GameCanvas.waitMs = 0L;

                // If the timer runs out before progress reaches config[0] and no bonus is active,
                // the run stops.
                if (GameCanvas.waitMs <= 0L && GameCanvas.menuItems[0][0] < config[0] && GameCanvas.cursorRow == 0)
                {
                    speed = 0;
                    GameCanvas.cursorRow = 0;
                }
                break;
            case 2:
                GameCanvas.actionPending = true;
                posX = (MathUtil.approach(posX, 5, targetX));
                posY = (MathUtil.approach(posY, 5, targetY));
                if (posY == targetY && posX == targetX)
                {
                    setAnim(8,facing);
                    if (GameCanvas.actionMode == 3) GameCanvas.setAnimation(1);
                    else GameCanvas.setAnimation(2);
                }
                break;
            case 3:
                GameCanvas.scrollEnabled = false;

                if (GameCanvas.hasSaveData && GameCanvas.waitMs <= 0L)
                {
                    GameCanvas.setAnimation(4);
                    GameCanvas.hasSaveData = false;
                    return;
                }
                if (GameCanvas.bottomPanel.state == 0)
                {
                    if (GameCanvas.activeActors.size() > 0)
                    {
                        // A loose player joins the placed pieces first, so it counts in the total.
                        GameCanvas.player.floating = false;
                        GameCanvas.activeEntities.addElement(GameCanvas.player);
                        GameCanvas.activeActors.removeElement(GameCanvas.player);
                    }
                    int totalRipples = GameCanvas.activeEntities.size();
                    // Pieces above baseObjects plus config[15] are removed from the top, two per
                    // batch: with 5 allowed and 8 placed, indices 7 and 6 are queued. A batch is
                    // queued only when no collapse is running. Actor.collapse runs on every
                    // update, and this state returns until the count is down.
                    if (totalRipples > GameCanvas.baseObjects.size() + GameCanvas.activeTrack.config[15])
                    {
                        //Remove up to two pieces at a time
                        if (!Actor.collapsing)
                        {
                            Actor.removals.removeAllElements();
                            for (int i = 0; i < 2; i++)
                            {
                                if (totalRipples > GameCanvas.baseObjects.size() + GameCanvas.activeTrack.config[15])
                                {
                                    Actor.removals
                                    .addElement(GameCanvas.activeEntities.elementAt
                                            (totalRipples - 1));
                                    totalRipples--;
                                    Actor.collapsing = true;
                                }
                            }
                        }
                        Actor.collapse();
                        return;
                    }
                    // The next round starts with 30000 ms and fresh progress, and both side actors
                    // return to state 0.
                    GameCanvas.waitMs = 30000L;
                    GameCanvas.bonusPending = false;

                    setState(1,2);
                    speed = config[7];
                    Actor.resetAll();

                    GameCanvas.menuItems = new int[6][2];
                    GameCanvas.buttonList[0].setState(0, 5);
                    GameCanvas.buttonList[1].setState(0, 5);
                }
                break;
            case 4:
                break;
            case 5:
                if (anim == 10 && animDone)
                {
                    setState(7,0);
                    targetY = 265;
                }
                break;
            case 6:
                if (anim == 5 && animDone)
                {
                    // The hit ends the bonus round: its unit is no longer handed out again.
                    GameCanvas.bonusTime = 0L;
                    setState(3,7);

                    GameCanvas.bottomPanel.state = 1;
                    GameCanvas.bottomPanel.posX = (GameCanvas.toScreenX(GameCanvas.activeTrack.actors[0].pos[0]));
                    GameCanvas.bottomPanel.posY = (GameCanvas.toScreenY(GameCanvas.activeTrack.actors[0].getBottom())) ;
                }

                // With animation 5 not playing, the round restarts once the grace timer runs out,
                // and the player is moved off-screen.
                if (anim != 5 && GameCanvas.bonusTime <= 0L)
                {
                    GameCanvas.waitMs = 30000L;
                    setState(3,7);

                    GameCanvas.bottomPanel.state = 1;
                    GameCanvas.bottomPanel.posX = (GameCanvas.toScreenX(GameCanvas.activeTrack.actors[0].pos[0]));
                    GameCanvas.bottomPanel.posY = (GameCanvas.toScreenY(GameCanvas.activeTrack.actors[0].getBottom())) ;

                    GameCanvas.aiStats.setState(0, 0);
                    GameCanvas.player.state = 3;
                    GameCanvas.player.pos[1] = MathUtil.toFixed(-100);
                    GameCanvas.player.refresh();
                }

                // At three hits state 2 overrides either change above.
                if (GameCanvas.actionMode == 3)
                {
                    setState(2,6);
                    targetX = 120;
                    targetY = 160;
                }
                break;
            case 7:
                posY = (MathUtil.approach(posY, 5, targetY));
                if (posY == targetY) 
                {
                    setState(8,1);
                    targetX = GameCanvas.activeTrack.posX;
                }
                break;
            case 8:
                posX = (MathUtil.approach(posX, 5, targetX));
                if (posX == targetX)
                {
                    facing = (GameCanvas.activeTrack.config[6] == 1) ? 0 : 1;
                    setAnim(2, facing);

                    GameCanvas.activeTrack.setState(8,6);
                    GameCanvas.activeTrack.targetX = -20;
                }
                break;
            case 9:
                //Once animation is done, disappear
                if (animDone) posY = -100;
                break;
        }
    }

    private void updateSpawn()
    {
        if (state != 8)
        {
            int left = 0;
            int right = 0;

            int medPoint = GameCanvas.toScreenX(target.pos[0]);
            try
            {
                left = (GameCanvas.toScreenX(target.minX()));
                right = (GameCanvas.toScreenX(target.maxX()));
                int dist = (Math.min(Math.abs(medPoint - left),
                        Math.abs(right - medPoint)));
                if (dist < 10) dist = 10;
                // The left border sits 6 screen units beyond the target's left bound, and the
                // right border 11 beyond its right.
                left = medPoint - Math.abs(medPoint - left) - 11 + 5;
                right = medPoint + Math.abs(right - medPoint) + 11;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            if (config[6] == 1)
            {
                posX = left;
            }
            else
            {
                posX = right;
            }
        }
        switch (state)
        {
            case 0:
                GameCanvas.scrollEnabled = false;

                //Scroll until far enough
                if ((config[6] == 1 && MathUtil.toInt(GameCanvas.viewLeft) >
                    MathUtil.toInt(GameCanvas.leftBound) - 20) ||
                    (config[6] == -1 && MathUtil.toInt(GameCanvas.viewLeft) <
                    MathUtil.toInt(GameCanvas.rightBound) + 20 -
                    240))
                {
                    // config[6] of 1 or -1 sets the scroll direction. The view scrolls by speed *
                    // 2 per update until it is within 20 of the limit on that side.
                    GameCanvas.viewLeft -= (speed * config[6] * 2);
                    break;
                }

                if (GameCanvas.flags[1] == 0)
                {
                    setAnim(8,facing);
                    if (animDone) setState(1,14);
                    break;
                }
                setState(7,0);
                GameCanvas.setAnimation(3);
                break;
            case 1:
                GameCanvas.scrollEnabled = true;
                GameCanvas.actionPending = false;
                break;
            case 2:
                GameCanvas.scrollEnabled = false;
                GameCanvas.actionPending = true;
                if (GameCanvas.baseStats.state == 2)
                {
                    // dirX 0 means no direction yet. It is chosen once, along with the scroll
                    // target, and animation 14 starts.
                    if (dirX == 0)
                    {
                        if ((config[6] == 1 && GameCanvas.viewLeft >
                            -MathUtil.toFixed(120) + GameCanvas.scrollCenter) ||
                            (config[6] == -1 && GameCanvas.viewLeft >
                                -MathUtil.toFixed(120) + GameCanvas.scrollCenter))
                        {
                            dirX = -1;
                        }
                        else
                        {
                            dirX = 1;
                        }
                        targetX = -MathUtil.toFixed(120) + GameCanvas.scrollCenter;

                        setAnim(14, facing);
                        break;
                    }

                    //Scroll to the next target
                    GameCanvas.viewLeft = ((MathUtil.approach(GameCanvas.viewLeft, speed * 3, targetX)));
                    // On each arrival after the first (dirY 1), the next ripple is selected and
                    // its actor reset off-screen. The first arrival only switches to animation 1
                    // and sets dirY.
                    if (GameCanvas.viewLeft == targetX && anim != 1)
                    {
                        if (dirY == 1)
                        {
                            GameCanvas.stageIndex++;
                            GameCanvas.enterLevel(GameCanvas.stageIndex);
                            GameCanvas.baseStats.state = 0;
                            GameCanvas.baseStats.posY = -100;
                        }

                        if (anim == 14)
                        {
                            setAnim(1,facing);
                            GameCanvas.baseStats.setAnim(1, GameCanvas.baseStats.facing);
                            dirY = 1;
                        }
                    }

                    if (animDone && anim == 1)
                    {
                        // While ripples remain, the next scroll target is the end chosen by dirX.
                        // After the last one, stageIndex moves past the end of GameCanvas.pending.
                        if (GameCanvas.stageIndex < GameCanvas.pending.size() - 1)
                        {
                            setAnim(14, facing);
                            GameCanvas.baseStats.setAnim(14, GameCanvas.baseStats.facing);
                            if (config[6] == 1)
                            {
                                if (dirX == -1)
                                {
                                    targetX = -MathUtil.toFixed(240) - MathUtil.toFixed(20) + GameCanvas.leftBound;
                                }
                                else
                                {
                                    targetX = (GameCanvas.rightBound);
                                }
                                return;
                            }
                            if (dirX == -1) targetX = -MathUtil.toFixed(240) -
                                MathUtil.toFixed(20) + GameCanvas.leftBound;
                            else targetX = (GameCanvas.rightBound);
                            return;
                        }
                        GameCanvas.stageIndex++;
                    }
                }
                break;
            case 3:
                GameCanvas.scrollEnabled = false;
                GameCanvas.actionPending = true;

                if (speed == 0)
                {
                    if (anim == 20 && animDone)
                    {
                        setAnim(19,facing);
                    }

                    if (anim == 19)
                    {
                        int totalRipples = GameCanvas.activeEntities.size();
                        if (totalRipples > GameCanvas.baseObjects.size() + GameCanvas.activeTrack.config[15])
                        {
                            //Remove up to two pieces at a time
                            if (!Actor.collapsing)
                            {
                                Actor.removals.removeAllElements();
                                for (int i = 0; i < 2; i++)
                                {
                                    if (totalRipples > GameCanvas.baseObjects.size() + GameCanvas.activeTrack.config[15])
                                    {
                                        Actor.removals
                                        .addElement(GameCanvas.activeEntities.elementAt
                                                (totalRipples - 1));
                                        totalRipples--;
                                        // Each removed piece also raises GameCanvas.rippleSpeed.
                                        GameCanvas.rippleSpeed++;
                                        Actor.collapsing = true;
                                    }
                                }
                            }
                            Actor.collapse();
                            return;
                        }
                        setState(1, 14);
                        speed = config[7];
                        Actor.resetAll();

                        GameCanvas.menuItems = new int[6][2];
                    }
                }
                else
                {
                    setAnim(19,facing);
                }
                break;
            case 7:
                break;
            case 8:
                posX = (MathUtil.approach(posX, 5, targetX));

                if (posX == targetX)
                {
                    //Move off-screen
                    posX = -100;

                    // The master becomes leader and the final stage begins.
                    GameCanvas.activeTrack.setState(4, 6);

                    GameCanvas.boss.setState(1, 2);
                    GameCanvas.activeTrack = GameCanvas.boss;
                    GameCanvas.inMenu = true;
                }
                break;
        }
    }

    private void updateFlee()
    {
        int left = 0;
        int right = 0;
        if (GameCanvas.player != null)
        {
            //Find boundaries based on the one that is closest (either left or right)
            int medPoint = GameCanvas.toScreenX(GameCanvas.player.pos[0]);
            try
            {
                left = (GameCanvas.toScreenX(GameCanvas.player.minX()));
                right = (GameCanvas.toScreenX(GameCanvas.player.maxX()));
                int dist = (Math.min(Math.abs(medPoint - left),
                        Math.abs(right - medPoint)));
                if (dist < 10) dist = 10;
                left = (medPoint - dist - 7);
                right = (medPoint + dist + 7);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

        //Face the other way for 15 seconds after the reveal
        if (GameCanvas.getNow() - GameCanvas.deadlineMs < 15000L)
        {
            // Collecting variant 4 in follow mode sets GameCanvas.deadlineMs, which starts this reversed
            // facing.
            if (side != 0) facing = 0;
            else facing = 1;
        }
        else
        {
            if (side == 0) facing = 0;
            else facing = 1;
        }
        switch (state)
        {
            case 0:
                posX = -50;
                posY = -50;
                setAnim(5, facing);
                break;
            case 1:
                posX = (side == 0 ? left : right);
                posY = GameCanvas.toScreenY(GameCanvas.player.pos[1]) + 12;
                if (animDone) setState(2, 3);
                break;
            case 2:
                if (GameCanvas.player != null)
                {
                    targetX = (side == 0 ? left : right);

                    if (GameCanvas.player.velocity[0] != 0) posX = targetX;
                    else posX = (MathUtil.approach(posX, 4, targetX));
                    posY = GameCanvas.toScreenY(GameCanvas.player.pos[1]) + 12;

                    if (GameCanvas.player.state != 0)
                    {
                        // startChase is called on every update while the player's status is not 0.
                        GameCanvas.startChase();
                    }
                }
                break;
            case 3:
                // Follows the first side actor's height until the animation ends.
                posY = GameCanvas.buttonList[0].posY;
                if (animDone) setState(0, 5);
                break;
        }
    }

    //Move to the target and disappear there
    private void updateSlide()
    {
        switch (state)
        {
            case 1:
                posX = MathUtil.approach(posX, 5, targetX);
                posY = MathUtil.approach(posY, 5, targetY);
                // Arrival moves the actor to (-100, -100) and ends the slide in state 0.
                if (posX == targetX && posY == targetY)
                {
                    state = 0;
                    posY = posX = -100;
                }
                break;
        }
    }

    private void updateWait()
    {
        if (GameCanvas.skipWaitUpdate()) return;
        switch (state)
        {
        case 0:
            return;
        case 1:
            //Once animation ends, go back to idle
            if (animDone) state = 0;
            break;
        }
    }

    //Start at position for a given state
    private void startAt(int homeX, int homeY, int animation, int destX, int destY)
    {
        setAnimation(18,animation);
        setState(1,-1);
        this.posX = (GameCanvas.toScreenX(homeX));
        this.posY = (GameCanvas.toScreenY(homeY));
        targetX = destX;
        targetY = destY;
    }

    //Wander aimlessly
    private void wander()
    {
        //Stay on screen for the first 15 seconds
        if (GameCanvas.getNow() - stateStart <= 15000L)
        {
            // For the first 15000 ms after stateStart, the actor changes direction within 16 units
            // of the edges.
            if (GameCanvas.toScreenX(posX) <= 16)
                dirX = (MathUtil.randomInt(1,2));
            if (GameCanvas.toScreenX(posX) >= 240 - 16)
                dirX = (MathUtil.randomInt(-2,-1));
            if (GameCanvas.toScreenY(posY) <= 16)
            {
                dirY = (MathUtil.randomInt(-2,-1));
                dirX = (MathUtil.randomInt(-2,2));
            }
        }

        //Never stand still
        if (dirX == 0) dirX = 2;
        if (dirY == 0) dirY = 2;

        //Keep moving
        posX += MathUtil.toFixed(dirX);
        // dirX and dirY are whole units per update, converted to fixed point.
        posY += MathUtil.toFixed(dirY);
        if (GameCanvas.toScreenY(posY) >= MathUtil.toInt(GameCanvas.attackRange) - 16)
            dirY = (MathUtil.randomInt(1,2));
    }

    //Follow mode
    private void updateFollow()
    {
        switch (state)
        {
            case 0:
                return;
            case 1:
                //Stay attached to the track
                int [] shake = Actor.shakeOffset();
                posX = target.pos[0] + shake[0];
                posY = target.pos[1] + shake[1];

                Vector chain = null;
                // Once the attached track is in status 3 and its chain holds at least three
                // entries, the actor enters state 4 with the variant as its animation, and the
                // counter restarts.
                if (target.state == 3 && target.group != -1)
                {
                    chain = (Vector)GameCanvas.actorGroups.elementAt(target.group);
                    if (chain.size() >= 3)
                    {
                        setState(4, variant);
                        counter = 0L;
                    }
                }
                else if (target.state == 4)
                {
                    state = 0;
                    return;
                }
                break;
            case 2: //Wander aimlessly
                if (variant != 9 && !target.drifting && !GameCanvas.isFrozen())
                {
                    // stateStart begins at -1, so the wander start time is recorded only on the
                    // first update here.
                    if (stateStart < 0L) stateStart = GameCanvas.getNow();
                    targetX = posX;
                    targetY = posY;
                    wander();

                    //Stop once off-screen
                    if (GameCanvas.toScreenX(posX) < -16 || GameCanvas.toScreenX(posX) > 240 + 16 ||
                        GameCanvas.toScreenY(posY) < -16)
                        state = 0;

                    if (posX == posX && posY == targetY)
                    {
                        state = 0;
                    }
                }

                if (target.drifting && !GameCanvas.isFrozen())
                {
                    // Drift applies even without wandering, but not while frozen.
                    posX += Actor.driftX;
                    posY += Actor.driftY;
                }
                // The pickup track follows the actor, and its bounds are updated before the
                // overlap test.
                MathUtil.set(target.pos, posX, posY);
                target.refresh();
                target.cells = target.bounds();

                //Collect when touching the player piece
                if (!Actor.blocked && GameCanvas.player != null && GameCanvas.player.state != 3 && target.overlaps(GameCanvas.player))
                {
                    state = 3;
                    // Popups use a ring of 10 slots, so slot 9 wraps to 0. This slot holds a fixed
                    // base plus the variant.
                    GameCanvas.effectIndex = (GameCanvas.effectIndex + 1) % 10;
                    GameCanvas.effectKinds[GameCanvas.effectIndex] = (251658240 + variant);
                    GameCanvas.effectTimes[GameCanvas.effectIndex] = (GameCanvas.lastTime);
                    GameCanvas.effectX[GameCanvas.effectIndex] = (GameCanvas.toScreenX(GameCanvas.bonusKind));
                    GameCanvas.effectY[GameCanvas.effectIndex] = (Actor.current.pos[1]);
                    GameCanvas.effectLife[GameCanvas.effectIndex] = 90;
                    GameCanvas.lastPopup = (GameCanvas.effectIndex);
                    setAnim(11,facing);

                    score = (GameCanvas.toScreenY(posY));

                    //Effect depends on the variant
                    switch (variant)
                    {
                    case 0:
                        {
                            GameCanvas.playSound(-1, 1);
                            // Computed before the bonus is added: timeLeft at half of timeLimit
                            // gives 131 + 51 = 182. timeLimit must not be 0, and 103 * timeLeft
                            // stays within int range while timeLeft is below about 20.8 million.
                            int destX = 131 + (103 * GameCanvas.timeLeft /
                                            GameCanvas.timeLimit);
                            GameCanvas.timeEffect.startAt(posX, posY, 4, destX, 300);
                            // Adds 10000 ms, capped at timeLimit.
                            GameCanvas.timeLeft = (GameCanvas.timeLeft + 10000);
                            if (GameCanvas.timeLeft > GameCanvas.timeLimit)
                            {
                                GameCanvas.timeLeft = (GameCanvas.timeLimit);
                                break;
                            }
                        }
                        break;
                    case 1:
                        GameCanvas.playSound(-1, 1);

                        GameCanvas.scoreEffect.startAt(posX, posY, 4,
                                95,293);
                        GameCanvas.levelScore += 1000;
                        GameCanvas.bonusTotal += 1000;
                        // A second popup slot holds the 1000 points, so this variant uses two
                        // slots.
                        GameCanvas.effectIndex = (GameCanvas.effectIndex + 1) % 10;
                        GameCanvas.effectKinds[GameCanvas.effectIndex] = (1000);
                        GameCanvas.effectTimes[GameCanvas.effectIndex] =
                        (GameCanvas.lastTime);
                        GameCanvas.effectX[GameCanvas.effectIndex] = (GameCanvas.toScreenX(GameCanvas.player.pos[0]));
                        GameCanvas.effectY[GameCanvas.effectIndex] = (GameCanvas.player.pos[1]);
                        break;
                    case 2:
                        {
                            GameCanvas.playSound(-1, 1);

                            GameCanvas.player.homing = true;
                            // Direction 4 needs at least five entries in Actor.turnsX and turnsY.
                            GameCanvas.player.direction = 4;
                            GameCanvas.player.turnX = (Actor.turnsX[GameCanvas.player.direction]);
                            GameCanvas.player.turnY =
                            Actor.turnsY[GameCanvas.player.direction];
                            break;
                        }
                    case 3:
                        GameCanvas.playSound(11, 1);

                        GameCanvas.elapsedMs =
                        GameCanvas.getNow();
                        // gameOver is true on odd ticks.
                        GameCanvas.gameOver =
                        GameCanvas.lastTime % 2L != 0L;
                        break;
                    case 4:
                        GameCanvas.playSound(11, 1);

                        GameCanvas.deadlineMs =
                        GameCanvas.getNow();
                        break;
                    case 5:
                        GameCanvas.playSound(11, 1);

                        //Rotate
                        GameCanvas.player.shielded = true;
                        GameCanvas.player.shieldStart =
                        GameCanvas.getNow();
                        // Direction cycles from 0 to 3, so 3 becomes 0.
                        GameCanvas.player.direction =
                        (GameCanvas.player.direction + 1) % 4;
                        GameCanvas.player.turnX = (Actor.turnsX[GameCanvas.player.direction]);
                        GameCanvas.player.turnY = Actor.turnsY[GameCanvas.player.direction];

                        //Flicker
                        GameCanvas.player.flicker = 500;
                        break;
                    case 6:
                        GameCanvas.playSound(-1, 1);

                        GameCanvas.addTargetSpeed(-GameCanvas.BOTTOM_MARGIN);
                        break;
                    case 7:
                        GameCanvas.playSound(11, 1);

                        GameCanvas.addTargetSpeed(GameCanvas.MODE_LOAD);
                        break;
                    case 8:
                        GameCanvas.playSound(-1, 1);
                        // Players in status 3 or 4 are left unchanged.
                        if (GameCanvas.player.state != 3 &&
                            GameCanvas.player.state != 4)
                        {
                            GameCanvas.player.type = 0;
                            GameCanvas.player.ghost = false;
                            GameCanvas.player.angle = 0;
                            // cells must match the shape's length before refresh and computeRestY.
                            GameCanvas.player.cells = new int
                            [Actor.shapeData[GameCanvas.player.type].length];
                            GameCanvas.player.refresh();
                            GameCanvas.player.restY = (GameCanvas.player.computeRestY());
                            GameCanvas.player.golden = true;
                            if (GameCanvas.player.attachment != null)
                            GameCanvas.player.attachment.state = 0;
                        }
                        break;
                    case 9:
                        GameCanvas.playSound(-1, 1);

                        GameCanvas.aiStats.target = GameCanvas.player;
                        GameCanvas.aiStats.target.held = true;
                        GameCanvas.aiStats.target.type = 0;
                        GameCanvas.aiStats.target.cells = new int
                        [Actor.shapeData[GameCanvas.aiStats.target.type].length];
                        GameCanvas.aiStats.target.refresh();
                        GameCanvas.aiStats.setState(1, 0);
                        break;
                    }
                    return;
                }
                break;
            case 3:
                if (animDone) state = 0;
                // score starts at the pickup's screen y and falls by 3 per update while the
                // animation plays.
                score -= 3;
                break;
            case 4:
                // counter advances only while drawPartial animates state 4, so this wait is
                // counted in drawn frames. It ends after the length of animation 10.
                if (counter >= GameCanvas.sprites[spriteSet].getFrameCount(10))
                {
                    state = 2;
                    dirX = (MathUtil.randomInt(-2,2));
                    dirY = (MathUtil.randomInt(1,2));

                    //Detach from the track
                    target.attachment = (null);
                    target = new Actor(new int[]{posX,posY},25,2);
                    target.refresh();
                    // The tip appears once while GameCanvas.tipShown stays set, and that update ends
                    // after the icon spawns.
                    if (!GameCanvas.tipShown)
                    {
                        GameCanvas.tipShown = true;
                        GameCanvas.setAnimation(19);
                        GameCanvas.addEffect(0,19,
                                20,GameCanvas.toScreenX(posX),GameCanvas.toScreenY(posY) - 20,1);
                        return;
                    }
                }
                break;
        }
    }

    //---DRAW
    //Draw for follow mode
    private void drawPartial(Graphics canvas, boolean animate)
    {
        int screenX = GameCanvas.toScreenX(posX);
        int screenY = GameCanvas.toScreenY(posY);
        switch (state)
        {
            case 0:
                break;
            case 1:
                // State 1 draws a fixed frame chosen by variant and does not advance any
                // animation.
                GameCanvas.sprites[spriteSet].paint(canvas, variant, screenX, screenY,
                        facing);
                break;
            case 2:
            case 5:
                GameCanvas.sprites[spriteSet].draw(canvas, anim, frame, screenX, screenY, facing);
                advanceFrame(animate);
                break;
            case 3:
                GameCanvas.sprites[spriteSet].draw(canvas, anim, frame, screenX, screenY, facing);
                advanceFrame(animate);
                break;
            case 4:
                GameCanvas.sprites[spriteSet].draw(canvas, anim, frame, screenX, screenY, facing);
                GameCanvas.drawSpriteAnim(22,10,counter,screenX,screenY);
                // counter is the clock that updateFollow checks in state 4.
                if (animate) counter++;
                advanceFrame(animate);
                break;
        }
    }

    //Update state
    public final void setState(int state, int animation)
    {
        this.state = state;
        // A negative animation changes only the state, keeping the current animation and facing.
        if (animation >= 0) setAnim(animation,facing);
    }

    //Change animation
    public final void setAnim(int anim, int dir)
    {
        //Only remember the animation if the sprite set is not loaded
        if (GameCanvas.sprites[spriteSet] == null)
        {
            // Without a loaded sprite set only the number is stored. Facing, frame, counters and
            // altFrames are left as they are.
            this.anim = anim;
            return;
        }
        facing = dir;
        altFrames = null;
        // Asking for the animation already playing does not restart it, and -1 keeps the current
        // one. Both still apply the new facing and drop altFrames. Because anim starts at -1, the
        // first animation set on a loaded sprite set begins at frame 0.
        if (anim != this.anim && anim != -1)
        {                    
            this.anim = anim;
            frame = (0);
            frameTick = (0);
            tick = (0);
            animDone = false;
        }
    }

    public final void draw(Graphics canvas, boolean animate)
    {
        //Ignore draw operation if sprite set is not loaded
        if (GameCanvas.sprites[spriteSet] == null) return;

        // Modes 5, 7, 8, 16, 17 and 18 convert positions with screenX and screenY. Modes 1 and 13
        // and the default branch draw posX and posY as they are, so those modes keep screen
        // coordinates.
        if (layer == 1)
        {
            GameCanvas.sprites[spriteSet].drawScaled(canvas, anim, frame, posX, posY, facing,
                    4096,4096, -1,-1,-1,-1);
            advanceFrame(animate);
        }
        else if (layer == 5)
        {
            drawPartial(canvas,animate);
        }
        else if (layer == 7)
        {
            // The sprite is skipped outside screen y -40 to 370, and for config[6] 2, but the path
            // icon is always drawn. The icon frame is lastAim plus 9 per icon set.
            if (GameCanvas.toScreenY(posY) > -40 && GameCanvas.toScreenY(posY) < 320 + 50 &&
                config[6] != 2)
            {
                GameCanvas.sprites[spriteSet].draw(canvas, anim, frame,
                        GameCanvas.toScreenX(posX),
                        GameCanvas.toScreenY(posY), facing);
            }
            GameCanvas.drawSpriteAnim(17, lastAim + (GameCanvas.slotIndex * 9), GameCanvas.lastTime,
                    GameCanvas.toScreenX(target.pos[0]),
                    GameCanvas.toScreenY(target.pos[1]));

            advanceFrame(animate);
        }
        else if (layer == 8 || layer == 18)
        {
            // Actor.current is set up here because the offset below needs it.
            if (Actor.current == null) Actor.initTrack();

            int [] shake;
            int screenX = 0;
            int screenY = 0;

            //Remaining lives above the actor
            if (layer == 18)
            {
                screenY = GameCanvas.toScreenY(posY) - 35;
                screenX = GameCanvas.toScreenX(posX) - 8;
                // Three life icons 6 units apart, frame 11 for each one left and 12 for each lost.
                // With 1 hit, the first two show 11 and the third 12.
                for (int i = 0; i < 3; i++)
                {
                    GameCanvas.drawSpriteAnim(32, ((i < 3 - GameCanvas.actionMode) ? 11 : 12), GameCanvas.lastTime, screenX, screenY);
                    screenX += 6;
                }
            }

            //Get offset position
            shake = Actor.shakeOffset();
            screenX = GameCanvas.toScreenX(posX + shake[0]);
            screenY = GameCanvas.toScreenY(posY + shake[1]);

            if (GameCanvas.showPickup)
            {
                GameCanvas.drawSpriteAnim(19, 20, GameCanvas.lastTime, screenX, screenY - 30);
            }
            GameCanvas.sprites[spriteSet].draw(canvas, anim, frame, screenX, screenY, facing);
            advanceFrame(animate);

            if (GameCanvas.showDelivery)
            {
                // The delivery arrow goes on whichever side of screen x 120 has more room.
                if (screenX < 120)
                {
                    GameCanvas.drawSpriteAnim(19, 19, GameCanvas.lastTime , screenX + 25, screenY - 15);
                }
                else
                {
                    GameCanvas.drawSpriteAnim(19, 21, GameCanvas.lastTime , screenX - 15, screenY - 15);
                }
            }
        }
        else if (layer == 13)
        {
            //Remaining lives above the master actor
            int screenY = GameCanvas.boss.posY - 35;
            int screenX = GameCanvas.boss.posX - 8;
            for (int i = 0; i < 3; i++)
            {
                GameCanvas.drawSpriteAnim(32, ((i < 3 - GameCanvas.actionMode) ? 11 : 12), GameCanvas.lastTime,
                        screenX, screenY);
                screenX += 6;
            }

            if (GameCanvas.inMenu)
            {
                if (GameCanvas.player != null && GameCanvas.player.held &&
                    GameCanvas.actionMode == 0 && GameCanvas.boss.state == 6)
                {
                    GameCanvas.drawSpriteAnim(19, 20, GameCanvas.lastTime, GameCanvas.boss.posX,
                            GameCanvas.boss.posY - 35);
                }
            }

            //Timer dial at the first segment
            int dialX = GameCanvas.toScreenX(GameCanvas.activeTrack.actors[0].pos[0]) - 9;
            int dialY = GameCanvas.toScreenY(GameCanvas.activeTrack.actors[0].pos[1]) - 9;

            canvas.setColor(0xFF0000);
            canvas.fillArc(dialX,dialY,18,18,0,360);

            canvas.setColor(0x00FF00);
            int dialAngle;
            // The dial gains 12 degrees per whole second of a 30000 ms timer, or 36 per second of
            // a 10000 ms grace timer. Seconds are truncated first, so 15999 ms gives 15 * 12 =
            // 180.
            dialAngle = ((GameCanvas.bonusTime <= 0L) ? (int)(GameCanvas.waitMs /
                    1000L * 360L / 30L) :
                        (int)(GameCanvas.bonusTime /
                                1000L * 360L / 10L ));
            if (dialAngle >= 270)
            {
                canvas.setColor(0x00FF00);
                canvas.fillArc(dialX,dialY,18,18,0,(dialAngle - 270));
                canvas.fillArc(dialX,dialY,18,18,0,-270);
            }
            else
            {
                canvas.setColor(0x00FF00);
                canvas.fillArc(dialX,dialY,18,18,0,(dialAngle + 90));
                canvas.setColor(0xFF0000);
                canvas.fillArc(dialX,dialY,18,18,0, 90);
            }

            GameCanvas.sprites[22].paint(canvas, 260, dialX + 9, dialY + 9,
                    Sprite.ANIM_FRAMES[0]);

            GameCanvas.sprites[spriteSet].draw(canvas, anim, frame, posX, posY,
                    facing);
            advanceFrame(animate);
        }
        else if (layer == 16 || layer == 17)
        {
            //Remaining lives above the actor
            int screenY = GameCanvas.toScreenY(posY) - 35;
            int screenX = GameCanvas.toScreenX(posX) - 8;
            for (int i = 0; i < 3; i++)
            {
                GameCanvas.drawSpriteAnim(32, ((i < 3 - GameCanvas.actionMode) ? 11 : 12), GameCanvas.lastTime,
                        screenX, screenY);
                screenX += 6;
            }

            screenX = GameCanvas.toScreenX(posX);
            screenY = GameCanvas.toScreenY(posY);
            GameCanvas.sprites[spriteSet].draw(canvas, anim, frame, screenX, screenY, facing);
            advanceFrame(animate);
        }
        else if (layer == 0 && GameCanvas.player != null && GameCanvas.player.showHint)
        {
            int screenX;
            int screenY;
            if (GameCanvas.player.state == 0)
            {
                screenY = GameCanvas.toScreenY(GameCanvas.player.getBottom());
                screenX = GameCanvas.toScreenX(GameCanvas.player.pos [0]);
                GameCanvas.drawSpriteAnim(32, 6, GameCanvas.lastTime, screenX, screenY);
            }
            advanceFrame(animate);
        }
        else
        {
            GameCanvas.sprites[spriteSet].draw(canvas, anim, frame, posX, posY,
                    facing);
            advanceFrame(animate);
        }
        // The mode 12 panel is drawn after the sprite, so it sits on top.
        if (layer == 12)
        {
            GameCanvas.drawRectBox(0,-1,0,306,240,14);
        }
    }


    //Advances animations
    private void advanceFrame(boolean animate)
    {
        if (animate && !GameCanvas.isPaused())
        {
            advanceAnim();
            advanceAltAnim();
            // After the current animation finishes, up to two follow-on animations are taken from
            // altFrames[1] and altFrames[2]. An entry of -1 keeps the current animation but still
            // uses up its slot. altFrames needs at least three entries, and setAnim clears it, so
            // it must be set after the setAnim call it should follow. altIndex is not reset here
            // or in setAnim.
            if (altFrames != null && animDone && altIndex < 2)
            {
                altIndex++;
                if (altFrames[altIndex] != -1)
                {
                    anim = altFrames[altIndex];
                    frame = 0;
                    frameTick = 0;
                    tick = 0;
                    animDone = false;
                }
            }
        }
    }

    //Updates the main animation
    private void advanceAnim()
    {
        //Doesn't update if not running
        int delay;
        if (frameTick < 0) return;
        tick++;
        // Cleared on every advance, so animDone reads true only from the advance that passes the
        // last frame until the next advance. A frame whose delay is 0 returns just below with
        // animDone false and never moves on, so a wait on animDone never ends there.
        animDone = false;

        //Not timed
        if ((delay = GameCanvas.sprites[spriteSet].frameDelay(anim,frame)) == 0) return;

        //Count ticks
        frameTick++;
        // A frame stays up for delay ticks: with a delay of 3, frameTick goes 1, 2, 3 and the
        // frame changes at 3.
        if (delay > frameTick) return;

        //Animate
        frameTick = 0;
        frame++;

        //Wrap or stop at the end
        if (frame >= GameCanvas.sprites[spriteSet].frameCount(anim))
        {
            // A looping animation restarts at frame 0. Otherwise it holds the last frame, and
            // animDone is set again at the end of each later delay period.
            frame = (loop ? 0 : frame - 1);
            animDone = true;
        }
    }

    //Updates the secondary animation
    private void advanceAltAnim()
    {
        //Doesn't update if not running
        int delay;
        // The secondary animation is off while nextAnim or nextTick is negative. It shares the
        // loop flag with the main animation and never sets animDone.
        if (nextTick < 0 || nextAnim < 0) return;
        altTick++;

        //Not timed
        if ((delay = GameCanvas.sprites[spriteSet].frameDelay(nextAnim,nextFrame)) == 0) return;

        //Count ticks
        nextTick++;
        if (delay > nextTick) return;

        //Animate
        nextTick = 0;
        nextFrame++;

        //Wrap or stop at the end
        if (nextFrame >= GameCanvas.sprites[spriteSet].frameCount(nextAnim))
        {
            nextFrame = (loop ? 0 : nextFrame - 1);
        }
    }
}
