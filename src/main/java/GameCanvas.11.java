import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas
  implements Runnable {

    public static GloftWOBL midlet2;

    public static Graphics graphics;

    public static boolean paused;

    public static int mode2;

    public static long frameTime;

    public static long lastTime;

    public static boolean gameOver4;

    public static long lastTickTime;

    static final int[] cheatSeqB;
    static final int[] cheatSeqC;

    static Vector activeEntities;

    static Vector actorGroups;

    public static int curPos;

    static Vector baseSprites;

    static Vector pending;

    static Vector cards;

    public static int coinCount;

    public static int barOffset;

    static int fadeStart;

    public static int textHeight;

    /**
     * Will hold all loaded strings.
     */
    public static String[] labels;

    public static boolean centerText;

    public static final int attackRange;

    public static int cameraX;

    public static boolean bossSeen;

    public static boolean blocked;

    public static Sprite[] sprites;

    public static byte[] infoData;

    public static boolean[] condResult;

    public static int[] layoutA;

    public static int[] layoutB;

    public static int[] layoutC;

    public static int[] flags;

    public static int gameMode;

    public static int segmentCount;

    /**
     * Specifies last param read.
     */
    static int lastValue;

    /**
     * Read position used by {@link #loadLevel(byte[])}.
     */
    static int dataOffset;

    /**
     * This one holds the intro text.
     */
    public static String introText;

    public static boolean frameReady;

    public static Graphics backBuffer;

    /** This one holds the hint text. */
    public static String hintText;

    public static int countA;

    public static int countB;

    public static int introFrames;

    public static int bonus;

    public static int counter;

    public static int currentLevel;

    public static int idCounter;

    public static int randomChance;

    public static boolean bossMode;

    public static int slotIndex;

    public static int cellCount;

    public static String hudText;

    public static int animStep;

    public static byte[] animFrames;

    public static byte[] animFramesAlt;

    public static byte[] frameYs;

    public static byte[] animOrder;

    public static int[] animTimings;

    public static int[][] cellLinks;

    static final int[] bossSpawnIds;

    /**
     * Parses level data: a sequence of commands, each starting with its id and one more word.
     * Unknown commands are skipped by the length word that follows.
     */
    private static void loadLevel(byte[] data) {

        dataOffset = 0;

        // parameters:
        int[] cmdParams;
        // parsed command id
        int cmdId;
        // counter for the cell arrays filled by command 7
        int intArrayCount;

        // Command 7 writes at intArrayCount into arrays that command 8 sizes to cellCount, so a
        // command 8 must come first and at most cellCount command 7 records may follow it.
        intArrayCount = 0;

        lastValue = 0;

        // accumulated y offset of command 11
        int startDelayHs;

        Actor.boundCount = 0;

        startDelayHs = 0;

        // loop through whole data length
        //
        while (dataOffset < data.length) {


            // fill in command id
            cmdId = readInt2(data, dataOffset);

            dataOffset += 2;

            // skip the next word
            //
            dataOffset += 2;

            switch (cmdId) {

                case 0:
                    int startDX;
                    int endDX;

                    gameMode = 0;

                    // get params
                    //
                    flags = readIntList(data);
                    curPos = flags[9] * 1000;

                    startDX = 1;
                    endDX = 8;
                    // leave out coordinate groups that are all zero
                    if (flags[1] == 0 && flags[2] == 0 && flags[3] == 0 && flags[4] == 0) {
                        startDX = 5;
                        endDX = 8;
                    }
                    // If both groups are all zero, startDX is 5 and endDX is 4, and the loop
                    // converts nothing.
                    if (flags[5] == 0 && flags[6] == 0 && flags[7] == 0 && flags[8] == 0) {
                        endDX = 4;
                    }
                    // move the odd entries by 120 keeping their sign, then convert to fixed point
                    for (int i = startDX; i <= endDX; i++) {
                        if (i == 1 || i == 3) {
                            // Entries 1 and 3 move toward 120 and entries 5 and 7 move away from
                            // it: 30 gives 90 and 150, -30 gives -90 and -150. A zero entry is not
                            // positive, so it becomes -120 or -120.
                            int x = 120 - Math.abs(flags[i]);
                            flags[i] = flags[i] > 0 ? x : -x;
                        }
                        if (i == 5 || i == 7) {
                            int x = 120 + Math.abs(flags[i]);
                            flags[i] = flags[i] > 0 ? x : -x;
                        }
                        flags[i] = MathUtil.toFixed(flags[i]);
                    }
                    // Music is on only when the value is exactly 1.
                    Actor.musicOn = flags[11] == 1;
                    Actor.crashed = flags[13];
                    Actor.randomChance = flags[14];
                    Actor.borderWidth = flags[12];

                    break;

                case 1:

                    gameMode = 2;
                    // Commands 12 and 18 add to these new vectors, so only entries that follow
                    // this command are collected.
                    pending = new Vector();

                    cards = new Vector();

                    flags = readIntList(data);
                    curPos = flags[0] * 1000;

                    segmentCount = 0;
                    break;

                case 2:

                    gameMode = 3;
                    // Command 11 adds its panels here, so it needs a command 2 earlier in the same
                    // data.
                    baseSprites = new Vector();
                    counter = 0;
                    flags = readIntList(data);
                    curPos = flags[1] * 1000;

                    break;

                case 3:
                    // set game mode to 1
                    gameMode = 1;
                    // get params
                    //
                    flags = readIntList(data);
                    curPos = flags[0] * 1000;

                    Actor.bannerPhase = flags[1];

                    Actor.initCards();
                    break;

                case 4:
                    layoutA = readIntList(data);
                    break;
                case 5:
                    layoutB = readIntList(data);
                    break;
                case 6:
                    layoutC = readIntList(data);
                    // lastValue comes from the most recent command 14, 19, 21, 22 or unknown
                    // command, and starts at 0 on each load, so one of those must come first and
                    // leave it between 1 and layoutC.length.
                    randomChance = layoutC[lastValue-1];
                    break;

                // 7
                case 7:
                    // offset +2
                    dataOffset += 2;

                    animOrder[intArrayCount] = (byte) readInt2(data, dataOffset);

                    // offset +2
                    dataOffset += 2;

                    // Each record keeps two timing values, at 2 * intArrayCount and the entry
                    // after it.
                    animTimings[intArrayCount * 2] = readInt2(data, dataOffset);

                    // offset +2
                    dataOffset += 2;

                    animTimings[(intArrayCount * 2) + 1] = readInt2(data, dataOffset);

                    // offset +2
                    dataOffset += 2;

                    for (int i = 0; i < 4; i++) {
                        // parse 4 next params
                        cellLinks[intArrayCount][i] = readInt2(data, dataOffset);
                        // offset +2
                        dataOffset += 2;
                    }

                    animFramesAlt[intArrayCount] = (byte) readInt2(data, dataOffset);

                    // offset +2
                    dataOffset += 2;

                    frameYs[intArrayCount] = (byte) readInt2(data, dataOffset);

                    // offset +2
                    dataOffset += 2;

                    // increase array counter
                    intArrayCount++;

                    break;

                // 8
                case 8:

                    // offset +2
                    dataOffset += 2;

                    animStep = readInt2(data, dataOffset);

                    // offset +2
                    dataOffset += 2;

                    animFrames = new byte[animStep];

                    // always nine entries, only the first animStep are kept
                    for (int i = 0; i < 9; i++) {

                        if (i < animStep) {
                            animFrames[i] = (byte) readInt2(data, dataOffset);
                        }

                        // offset +2
                        dataOffset += 2;
                    }

                    cellCount = 0;

                    // Frame counts 2, 3 and 1 give cellCount 6, six entries in each array below
                    // and 12 in animTimings.
                    for (int i = 0; i < animStep; i++) {
                        // add all counts together
                        cellCount += animFrames[i];
                    }

                    // recreate following arrays
                    //
                    animFramesAlt = new byte[cellCount];
                    frameYs = new byte[cellCount];
                    animOrder = new byte[cellCount];
                    animTimings = new int[cellCount * 2];
                    cellLinks = new int[cellCount][4];

                    // reset count for *next* use
                    intArrayCount = 0;

                    break;

                // 11
                case 11:

                    cmdParams = readIntList(data);

                    // y values are relative to the previous command 11
                    cmdParams[0] += 0;
                    // y values 10 and 5 in two command 11 records give absolute y values 10 and
                    // 15.
                    startDelayHs += cmdParams[1];
                    cmdParams[1] = startDelayHs;

                    // create actor
                    Actor actor = new Actor(new int[]{
                                MathUtil.toFixed(cmdParams[0]),
                                MathUtil.toFixed(cmdParams[1])},
                            35,
                            2);

                    actor.layout();

                    actor.active = false;

                    // add actor to storing vector
                    activeEntities.addElement(actor);

                    // create/allocate new panel
                    Panel panel = allocPanel();

                    // set panel size
                    //
                    if (cmdParams[6] == 3) {
                        panel.setSize(6, 6);
                    } else {
                        panel.setSize(28, 3);
                    }

                    // set panel state
                    panel.state = 0;

                    // set kind
                    panel.kind = 7;

                    // set x,y
                    panel.x = MathUtil.toFixed(cmdParams[0]);
                    panel.y = MathUtil.toFixed(cmdParams[1]);

                    // panel.data and cmdParams are the same array, so the writes below change
                    // both.
                    panel.data = cmdParams;

                    // make the end point absolute
                    panel.data[3] = panel.data[0] + panel.data[3];
                    // The end point stays in plain units, while x and y above are fixed point: a
                    // start x of 40 and data[3] of 20 give x2 = 60.
                    panel.data[4] = panel.data[1] + panel.data[4];

                    panel.x2 = panel.data[3];
                    panel.y2 = panel.data[4];

                    // set speed
                    panel.speed = MathUtil.toFixed(2);

                    panel.flags = 0x180000;

                    // set height
                    panel.height = panel.data[4] - panel.data[1];

                    //set panel actor
                    panel.actor = actor;

                    baseSprites.addElement(panel);

                    break;

                // 12
                case 12:

                    // store param array
                    cmdParams = readIntList(data);

                    // create/allocate new panel
                    panel = allocPanel();

                    // set panel size
                    panel.setSize(29, 15);

                    panel.state = 0;

                    // set panel kind
                    panel.kind = 9;

                    // add x,y
                    panel.x = 0;
                    panel.y = 264;

                    // set param
                    panel.data = cmdParams;

                    // fixed point, divided by four
                    panel.data[7] = MathUtil.toFixed(panel.data[7]) / 4;

                    if (panel.data[6] == -1) {
                        panel.oneShot = 1;
                    }

                    pending.addElement(panel);

                    break;

                // 13
                case 13:
                    gameMode = 4;

                    flags = readIntList(data);

                    curPos = flags[0] * 1000;

                    Actor.pendingItem = flags[2];

                    bossMode = flags[3] == 1;
                    break;

                case 14:

                    lastValue = readInt2(data, dataOffset);

                    // offset +2
                    dataOffset += 2;

                    // set fade start values
                    fadeStart = readInt2(data, dataOffset);

                    // offset inc
                    dataOffset += 2;

                    break;

                // 15
                case 15:

                    if (Actor.hudLabels == null) {
                        Actor.initCards();
                    }

                    if (gameMode == 0) {
                        // Nothing in this method clears blocked, so once a command 15 appears in
                        // mode 0, every later command 21 in the same data creates no actor.
                        blocked = true;
                    }

                    int y1 = readInt2(data, dataOffset) + 0;
                    dataOffset += 2;

                    int cardIndex = readInt2(data, dataOffset);
                    dataOffset += 2;

                    int rowIndex = readInt2(data, dataOffset);
                    dataOffset += 2;

                    int cellIndex = readInt2(data, dataOffset);
                    dataOffset += 2;

                    // unused parameter
                    dataOffset += 2;

                    int hudIndex = readInt2(data, dataOffset);
                    dataOffset += 2;

                    // write the data-arrays
                    Actor.hudLabels[rowIndex][0]++;
                    Actor.hudLabels[rowIndex][cellIndex * 2 + 1] = y1;
                    Actor.hudLabels[rowIndex][cellIndex * 2 + 2] = cardIndex;
                    Actor.activeSlots[(hudIndex * 2)] = y1;
                    Actor.activeSlots[(hudIndex * 2) + 1] = cardIndex;

                    // bannerRows only grows: it ends at the highest row seen plus one.
                    if (Actor.bannerRows <= rowIndex) {
                        Actor.bannerRows = rowIndex + 1;
                    }

                    break;

                // 16
                case 16:
                    // the first entry of linkIds counts the stored links, linkData holds three values per link
                    int linkBase = Actor.linkIds[0] * 3;
                    // linkBase is taken before the increment: the first link has base 0 and index
                    // 1, the second base 3 and index 2.
                    int linkIndex = ++Actor.linkIds[0];

                    Actor.linkIds[linkIndex] = readInt2(data, dataOffset);
                    dataOffset += 2;

                    Actor.linkData[linkBase] = readInt2(data, dataOffset);
                    dataOffset += 2;

                    Actor.linkData[linkBase + 1] = readInt2(data, dataOffset) + 0;
                    dataOffset += 2;

                    Actor.linkData[linkBase + 2] = readInt2(data, dataOffset);
                    dataOffset += 2;

                    break;

                // 18
                case 18:
                    // store all param datas into intArray
                    cmdParams = readIntList(data);

                    if(cmdParams[0] == 10) {
                        cmdParams[0] = 9;
                        cmdParams[2] -= 90;
                    }

                    // create actor
                    actor = new Actor(new int[]{0, 0}, cmdParams[0], cmdParams[1]);

                    // set actor angle
                    actor.angle = MathUtil.toFixed(cmdParams[2] * 512 / 360);
                    // set currentId and increment it
                    actor.id = idCounter++;

                    cards.addElement(actor);

                    break;

                // 19
                case 19:

                    int posX = readInt2(data, dataOffset);
                    dataOffset += 2;

                    int posY = readInt2(data, dataOffset);
                    dataOffset += 2;

                    posY += 0;

                    lastValue = readInt2(data, dataOffset);
                    dataOffset += 2;

                    int kind = readInt2(data, dataOffset);
                    dataOffset += 2;

                    // three unused parameters
                    dataOffset += 2;
                    dataOffset += 2;
                    dataOffset += 2;

                    int screenX = posX + 0;
                    screenX -= 120;

                    // Data y grows upward and screen y downward: posY 0 gives 195, and posX 120
                    // gives screen x 0.
                    drawLabel(kind, screenX, 195 - posY);

                    break;

                // 20
                case 20:
                    // store param datas
                    cmdParams = readIntList(data);

                    Actor.activeTrack = cmdParams[0];
                    if (Actor.activeTrack != 0) {
                        // A track of 25 gives -4096 and 10 gives -1638. With track 0 the previous
                        // offset stays.
                        Actor.trackOffset =  -(Actor.activeTrack * 4096 / 25);
                    }

                    Actor.stageIndex = cmdParams[1];

                    Actor.cardCount = cmdParams[2];

                    Actor.elapsedMs = cmdParams[3];

                    Actor.gameOverFlag = cmdParams[4];

                    Actor.deadlineMs = cmdParams[5];

                    Actor.scoreValue = cmdParams[7];

                    Actor.scoreTimeout = cmdParams[8] * 1000;

                    Actor.autoAdvance = cmdParams[9];

                    Actor.advanceCopy = Actor.autoAdvance;

                    Actor.lastLevel = cmdParams[10];

                    // convert into fixed point
                    Actor.speedA = MathUtil.toFixed(cmdParams[11]);
                    Actor.speedB = MathUtil.toFixed(cmdParams[12]);

                    Actor.coinTotal = MathUtil.toFixed(cmdParams[13]);

                    // Integer division: 10 gives 2.
                    Actor.widthScale = cmdParams[14] / 4;
                    Actor.heightScale = cmdParams[15] / 4;

                    coinCount = cmdParams[16];

                    break;


                // 21
                case 21:
                    cameraX = attackRange;

                    int spawnX = readInt2(data, dataOffset);
                    dataOffset += 2;

                    int spawnY = readInt2(data, dataOffset);
                    dataOffset += 2;

                    lastValue = readInt2(data, dataOffset);
                    dataOffset += 2;

                    // type
                    int actorType = readInt2(data, dataOffset);
                    dataOffset += 2;

                    // unused parameter
                    dataOffset += 2;

                    // angle in degrees, turned into fixed point
                    int angle = MathUtil.scale(MathUtil.wrap(-readInt2(data, dataOffset), 360), 2097152);
                    dataOffset += 2;

                    // 1 = locked, 2 = hostile
                    int mode = readInt2(data, dataOffset);
                    dataOffset += 2;

                    int level = readInt2(data, dataOffset);
                    dataOffset += 2;

                    // id
                    int actorId = readInt2(data, dataOffset);
                    dataOffset += 2;

                    int group = readInt2(data, dataOffset);
                    dataOffset += 2;

                    if (actorType == 4) {
                        actorType = 3;
                        // 524288 is one quarter of the 2097152 passed to MathUtil.scale above.
                        angle -= 524288;
                        spawnX -= 18;
                    }

                    if (actorType == 10) {
                        actorType = 9;
                        angle -= 524288;
                    }

                    if (actorType == 6) {
                        actorType = 5;
                    }

                    // All parameters are read before this check, so the read position stays
                    // aligned even when no actor is created.
                    if (!blocked) {

                        // create tmpActor
                        Actor tmpActor = new Actor(new int[]{0, 0}, actorType, actorId);

                        tmpActor.locked = mode == 1;

                        tmpActor.hostile = mode == 2;

                        // Each actor overwrites bossSeen, so after loading it reflects only the
                        // last command 21 that created an actor.
                        bossSeen = tmpActor.locked || tmpActor.hostile;
                        if (tmpActor.locked || tmpActor.hostile) {
                            tmpActor.targetX = -1;
                            tmpActor.targetY = -1;
                        }

                        tmpActor.dirty = true;

                        tmpActor.level = level;

                        tmpActor.pos[0] = MathUtil.toFixed(spawnX + 0 + 0);
                        // y is flipped against 195, the same as in commands 19 and 22.
                        tmpActor.pos[1] = MathUtil.toFixed(195 - (spawnY + 0));
                        // set id and increment it
                        tmpActor.id = idCounter++;
                        // orientation
                        tmpActor.angle = angle;

                        tmpActor.layout();

                        tmpActor.cells = tmpActor.buildCells();

                        tmpActor.active = false;

                        // push tmp actor to all entities
                        activeEntities.addElement(tmpActor);

                        // set actor group
                        tmpActor.group = group;

                        if (tmpActor.group >= 0) {

                            // create group vector or add to the existing one
                            if (actorGroups.size() < tmpActor.group + 1) {
                                Vector vCopy = new Vector();
                                vCopy.addElement(tmpActor);
                                actorGroups.addElement(vCopy);

                            } else {
                                Vector vCopy = (Vector) actorGroups.elementAt(tmpActor.group);
                                vCopy.addElement(tmpActor);
                            }

                        }

                        // Locked and hostile actors start active with no scroll offset. All others
                        // stay inactive.
                        if (bossSeen) {
                            tmpActor.scrollOffset = 0;
                            tmpActor.active = true;
                        }
                    }

                    break;

                // 22
                case 22:
                    int xS = readInt2(data, dataOffset);
                    dataOffset += 2;

                    int yS = readInt2(data, dataOffset);
                    dataOffset += 2;

                    lastValue = readInt2(data, dataOffset);
                    dataOffset += 2;

                    int itemC = readInt2(data, dataOffset);
                    dataOffset += 2;

                    panel = spawnSprite(0, toWorldX(xS + 0), MathUtil.toFixed(195 - yS), 5, itemC);
                    panel.state = 2;
                    panel.actor = new Actor(new int[]{panel.x, panel.y}, 34, 2);
                    panel.actor.dirty = true;
                    panel.actor.layout();

                    break;

                // 23
                case 23:
                    dataOffset += 2;
                    // read
                    int st0 = readInt2(data, dataOffset);
                    // offset inc
                    dataOffset += 2;

                    // six values per bound
                    Actor.bounds[Actor.boundCount * 6] = st0;
                    for (int k = 0; k < 5; k++) {
                        Actor.bounds[(Actor.boundCount * 6) + k + 1] = readInt2(data, dataOffset);
                        // offset inc
                        dataOffset += 2;
                    }

                    // add count
                    Actor.boundCount++;

                    break;

                default:
                    // read the parameter count
                    lastValue = readInt2(data, dataOffset);

                    // skip the count and its parameters
                    dataOffset += (lastValue + 1) * 2;
                    break;
            }
        }
    }

    private static void runCommand(int id) throws Exception {
        byte[] bs;
        int bn1_int;
        // infoData holds 9-byte records: byte 0 is the command, byte 1 the unsigned target slot,
        // bytes 3 to 6 an int with byte 3 highest, bytes 7 and 8 unsigned file numbers. Byte 2 is
        // not read.
        int cmC_idC = id * 9;
        int cmB_cmdC_id = infoData[cmC_idC + 0];
        int targBufA_o24_bitNo = infoData[cmC_idC + 1] & 0xff;
        int off = cmC_idC + 3;
        int bn0_bitset = infoData[off + 3] + (infoData[off + 2] << 8) + (infoData[off + 1] << 16) + (infoData[off + 0] << 24);
        int fileNo1 = infoData[cmC_idC + 7] & 0xff;
        int fileNo0 = infoData[cmC_idC + 8] & 0xff;
        switch (cmB_cmdC_id) {

            case 1: {
                // Slots load only once. This early return also skips collectGarbage.
                if (sprites[targBufA_o24_bitNo] != null) {
                    return;
                }
                MathUtil.log("/" + fileNo1);
                sprites[targBufA_o24_bitNo] = new Sprite();
                sprites[targBufA_o24_bitNo].load(MathUtil.readResource(fileNo0), 0, 0, -1);
                // Bits 0 to 7 pick frames, limited to the frame count, and bits 8 to 15 other than
                // exactly 1 call reset. Slot 0 never gets either.
                if (bn0_bitset != 0 && targBufA_o24_bitNo != 0) {
                    for (int i = 0; i < 8 && i < sprites[targBufA_o24_bitNo].frameCount; ++i) {
                        if ((bn0_bitset >> i & 1) != 1) continue;
                        sprites[targBufA_o24_bitNo].setFrameState(i, 0, -1, -1);
                    }
                    if ((bn0_bitset >> 8 & 0xFF) != 1) {
                        sprites[targBufA_o24_bitNo].reset();
                    }
                }
                if (targBufA_o24_bitNo == 4) {
                    sprites[4].moveTo(157, 2);
                }
                break;
            }
            case 3: {
                if (MathUtil.notice != null) {
                    return;
                }
                MathUtil.log("/0");
                MathUtil.showNotice(0, 1, 2);
                break;
            }
            case 7: {
                setMusicOn(true);
                break;
            }
            case 8:
            case 9: {
                MathUtil.log("/" + fileNo1);
                bs = MathUtil.readResource(fileNo0);
                loadLevel(bs);
                MathUtil.finish();
                break;
            }
            case 10: {
                MathUtil.log("/" + fileNo1);
                bs = MathUtil.readResource(fileNo0);
                break;
            }
            case 11: {
                MathUtil.log("/" + fileNo1);
                bs = MathUtil.readResource(fileNo0);
                setTableData(targBufA_o24_bitNo, bs);
                break;
            }
            case 12: {
                MathUtil.log("/" + fileNo1);
                bs = MathUtil.readResource(fileNo0);
                MathUtil.finish();
                MathUtil.log("/" + (fileNo1 + 1));
                byte[] txtLUT = MathUtil.readResource(fileNo0);
                int pos = 0;
                // The first two bytes are the string count, low byte first. Offsets of strings 1
                // to count-1 follow, each in two bytes, low byte first. lut[0] stays 0 for the
                // first string.
                int count = 0x00 + (txtLUT[pos++] & 0xFF) + ((txtLUT[pos++] & 0xFF) << 8);
                short[] lut = new short[count + 1];
                for (bn1_int = 0; bn1_int < count - 1; ++bn1_int) {
                    lut[bn1_int + 1] = (short) (0x00 + (txtLUT[pos++] & 0xFF) + ((txtLUT[pos++] & 0xFF) << 8));
                }
                // The end of the text closes the last string; (short) and the 0xFFFF masks keep
                // offsets up to 65535, so the text has to stay below 64 KiB.
                lut[count] = (short) bs.length;
                labels = new String[count];
                for (bn1_int = 0; bn1_int < count; ++bn1_int) {
                    // Each string ends one byte before the next offset, so one separator byte is
                    // dropped: offsets 0 and 6 give a first string of bytes 0 to 4.
                    byte[] line = new byte[(lut[bn1_int + 1] & 0xFFFF) - (lut[bn1_int] & 0xFFFF) - 1];
                    System.arraycopy(bs, lut[bn1_int] & 0xFFFF, line, 0, (lut[bn1_int + 1] & 0xFFFF) - (lut[bn1_int] & 0xFFFF) - 1);
                    labels[bn1_int] = new String(line, "UTF-8");
                }
                // labels[256] must contain "X.X.X"; it is replaced by the MIDlet-Version
                // application property, and idx of -1 would make substring throw.
                int idx = labels[256].indexOf("X.X.X");
                String version = ((MIDlet) midlet2).getAppProperty("MIDlet-Version");
                labels[256] = labels[256].substring(0, idx) + version + labels[256].substring(idx + 5, labels[256].length());
                introText = labels[256];
                // The intro text is label 256 followed by labels 257 to 264.
                for (bn1_int = 0; bn1_int < 8; ++bn1_int) {
                    introText = introText + labels[257 + bn1_int];
                }
                // With centerText false the call only measures, so barOffset gets the intro text
                // height without anything being drawn.
                centerText = false;
                drawWrappedText(introText, 0x78, 0x00, 16, 220, 0);
                centerText = true;
                barOffset = textHeight;
                break;
            }
            case 14: {
                if (id == 134) {
                    // An index past bossSpawnIds is caught and leaves bonus unchanged.
                    try {
                        bonus = bossSpawnIds[4 + slotIndex];
                    }
                    catch (Exception e) {
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        // Runs after every command except the early returns above.
        collectGarbage();
    }

    private static void fillGradient(Graphics g, int x, int y, int width, int height, int clrA, int clrB) {
        int dR1;
        int dG1;
        int dB1;
        int dA1;
        int A1 = (clrA & 0xFF000000) >>> 16;
        int R1 = (clrA & 0xFF0000) >> 8;
        int G1 = clrA & 0xFF00;
        int B1 = (clrA & 0xFF) << 8;
        int A2 = (clrB & 0xFF000000) >>> 16;
        int R2 = (clrB & 0xFF0000) >> 8;
        int G2 = clrB & 0xFF00;
        int B2 = (clrB & 0xFF) << 8;
        // Channels are held with 8 fraction bits. Integer division truncates the step, so the last
        // row can fall short of clrB: blue 0x99 to 0xFE over 320 rows steps 80/256 per row. A
        // height of 0 throws.
        int dA = (A2 - A1) / height;
        int dR = (R2 - R1) / height;
        int dG = (G2 - G1) / height;
        int dB = (B2 - B1) / height;
        int y2 = y;
        for (int i = 0; i < height; A1 += dA, R1 += dR, G1 += dG, B1 += dB, ++i, ++y2) {
            // Only rows whose alpha value is 0 are drawn, so colours with a zero top byte, as
            // passed by drawProgress, fill every row.
            if (A1 != 0) continue;
            // The integer part of each channel goes back to its byte: red to bits 16 to 23, green
            // to 8 to 15, blue to 0 to 7.
            dA1 = (R1 & 0xFF00) << 8;
            dR1 = G1 & 0xFF00;
            dG1 = B1 >> 8;
            dB1 = dA1 | dR1 | dG1;
            g.setColor(dB1);
            // drawLine covers both end points, so each row spans width + 1 pixels.
            g.drawLine(x, y2, x + width, y2);
        }
    }

    private static void drawFrame(int x, int y, int width, int height) {
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0xFFFFFF);
        // drawRect covers width + 1 pixels, hence the -1: the two outlines sit one and two pixels
        // outside the filled box.
        graphics.drawRect(x - 1, y - 1, width + 2 - 1, height + 2 - 1);
        graphics.drawRect(x - 2, y - 2, width + 4 - 1, height + 4 - 1);
    }

    private static boolean drawLoadingScreen() {
        if (currentLevel >= 54 && currentLevel <= 56) {
            // Level 54 shows 1, while levels 55 and 56 both show 2.
            hudText = labels[4] + " |1" + (currentLevel - 54 + (currentLevel == 56 ? 0 : 1));
        }
        // measure the hint text without drawing it
        centerText = false;
        drawWrappedText(hintText, 0, 0, 16, 220, 0);
        centerText = true;
        int textH = textHeight;
        int sh = textH + 20;
        // The box is the text height plus 20 and is centred on y 139: a text height of 40 gives a
        // box from 109 to 169.
        int boxY = 139 - (sh * 4 / 4 >> 1);
        drawFrame(0, boxY + 0, 240, sh * 4 / 4 - 0);
        drawWrappedText(hintText, 120, 139 - (textH >> 1), 16, 220, 0);
        centerText = false;
        drawText(hudText, 230, 139 - (textH >> 1) - 15, 32, 0);
        centerText = true;
        sprites[19].draw(graphics, 84, 240, boxY - 17, Sprite.animFrames[0]);
        drawText(hudText, 234, boxY - 17, 32, 0);

        return true;
    }

    private static void drawProgress(boolean hideInfo) {
        // Nothing is drawn until loadStep has run once.
        if (!frameReady) return;

        fillGradient(graphics, 0, 0, 240, 320, 0x021D99, 0x0FB2FE);

        // draw loading screen
        if(!hideInfo)  drawLoadingScreen();

        // This holds only when the info is shown and loading is done. Then the bar is skipped and
        // the text blinks 10 frames on, 10 off.
        if (!hideInfo && (hideInfo || countA >= introFrames)) {
            // blinking text once loading is done
            if (!hideInfo && countA >= introFrames && (countA - introFrames) % 20 < 10) {
                drawText(labels[284], 0x78, 0x12C, 16, 0);
            }
            return;
        }

        drawText(labels[132], 0x78, 0x109, 16, 0);

        // introFrames must not be 0. Step 5 of 20 gives 55, and the clip then leaves only the bar
        // right of x 65 to be painted.
        int offset = countA * 220 / introFrames;

        // progress bar
        graphics.setClip(10 + offset, 0, 240, 320);

        graphics.setColor(0xFFFFFF);
        graphics.fillRect(8, 298, 224, 7);

        graphics.setColor(0x64E5);
        graphics.fillRect(9, 299, 222, 5);

        graphics.setClip(0, 1, 240, 320);

        drawSpriteAnim(27, 0, lastTime, 10 + offset, 303);
    }

    private static void loadStep() throws Exception {
        // On the second step the back buffer is released before more data is loaded.
        if (countA == 1) {
            backBuffer = null;
            collectGarbage();
        }
        frameReady = true;
        // Entries whose condition is false are skipped; a true entry must exist at or after
        // countB.
        while (!condResult[countB]) {
            ++countB;
        }
        runCommand(countB);
        ++countA;
        ++countB;
        // Once countA reaches introFrames, finish runs on this step and on every later one.
        if (countA >= introFrames) {
            MathUtil.finish();
        }
    }
}
