import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static GloftWOBL midlet;
    public static Graphics graphics;          // 画笔

    public static boolean running;
    public static int mode;
    public static long frameTime;
    public static long lastTime;
    public static int keyState;
    public static int level;
    public static int menuIndex;
    public static boolean fastMode;
    public static boolean paused;
    public static boolean aligned;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static boolean fireHeld;
    static final int[] sizeTable;
    static Vector activeActors;
    static Actor player;
    static Vector actorList;
    static Vector pendingActors;
    static Controller[] buttonList;
    static Controller aiStats;
    public static long startTime;
    public static boolean autoPlay;
    public static boolean pauseRequested;
    public static long pauseTime;
    public static int actionMode;
    public static long carryTime;
    public static boolean forceReuse;
    public static int cursorRow;
    public static boolean hasSave;
    public static int branchChance;
    public static int subState;
    public static boolean compactLayout;
    public static int[] keyMap;
    public static final byte[] byteConstants;
    public static boolean demoMode;
    public static int barPosition;
    public static int barOffset;
    public static boolean finished;
    static int bonusCount;
    static int bonusBase;
    public static int textHeight;
    public static String[] labels;
    public static boolean centerText;
    public static int cameraX;
    public static int scrollOffset;
    public static boolean blocked;
    public static Sprite[] cellState;
    public static int[] spawnWeights;
    public static int gameMode;
    public static String introText;
    public static boolean frameReady;
    public static int stepIndex;
    public static int introFrames;
    public static int battleMode;
    public static int currentSlot;
    public static int currentLevel;
    public static int idCounter;
    public static final int[] highlightIds;
    public static final int[] bonusIds;
    public static int slotIndex;
    public static int highlightY;
    public static int cellCount;
    public static int itemCount;
    public static int[] cursorCell;
    public static long blinkTimer;
    static int animMode;
    static int curX;
    static int curY;
    static int targetX;
    static int targetY;
    static int bitfieldSeed;
    static int clipX;
    static int clipY;
    static final int[] rowCounts;
    static long introStartTime;
    static int introState;
    public static int curtainWidth;
    public static boolean hintShown;
    public static int hasItem;
    public static int textBlockHeight;
    public static boolean isBlinking;
    public static int textBlockY;
    public static byte[] saveData;
    public static int animStep;
    public static byte[] animFrames;
    public static int[] animTimings;
    public static int[][] cellLinks;    // 关卡节点连接矩阵
    public static int spawnCount;
    public static int totalScore;
    private int canvasState;

    // 从队列取出下一个角色并放入场景
    private static void startNewSession() {
        // The queue head is the template. The queue is rotated at the end, head removed and a
        // fresh unit appended, so its length stays constant.
        Actor templateActor = (Actor) actorList.elementAt(0);
        // The actor held by aiStats is reused when carryTime is positive or forceReuse is set.
        // forceReuse is cleared once used, so it forces only one reuse.
        if (carryTime <= 0L && !forceReuse) {
            player = new Actor();
            player.copyFrom(templateActor);
        } else {
            player = aiStats.actor;
            player.scoreDisplay = 0;
            aiStats.setState(1, 0);
            if (forceReuse) {
                forceReuse = false;
            }
        }
        int spawnX = MathUtil.toFixed(120 + MathUtil.random(Actor.spawnOffsetMin, Actor.spawnOffsetMax));
        MathUtil.setVector(player.position, spawnX + scrollOffset, cameraX);
        player.speed = MathUtil.toFixed(Actor.typeSpeeds[templateActor.type]);
        player.scoreDisplay = 0;
        MathUtil.setVector(player.velocity, 0, Actor.startVelocityY);
        player.prepare();
        player.cachedState = player.computeState();
        if (Actor.spawnMode == 1) {
            player.speed = 262144 * MathUtil.random(0, 8);
        }
        // Ids only ever increase, one per spawned actor.
        player.id = idCounter++;
        activeActors.addElement(player);
        actorList.removeElementAt(0);
        actorList.addElement(createUnit());
        resetTracks();
        ++spawnCount;
        Actor.counter = 0;
        int t = 0;

        // Both remembered entries are reset to -1, so the new session starts with no previous kind
        // or position.
        while (t < 2) {
            int[] kinds = Actor.lastKind;
            int[] ys = Actor.lastY;
            Actor.lastX[t] = -1;
            ys[t] = -1;
            kinds[t] = -1;
            ++t;
        }

    }

    public static void pauseTracks() {
        // The tracks are switched only when they are not already in state 3 or 0, so calling this
        // again does nothing. Only track 0's state is checked.
        if (buttonList[0].state != 3 && buttonList[0].state != 0) {
            buttonList[0].setState(3, 4);
            buttonList[1].setState(3, 4);
        }
    }

    public static void resetTracks() {
        buttonList[0].setState(1, 2);
        buttonList[1].setState(1, 2);
        resetPointers();
        clearInput();
    }

    /* ---------- 刷怪 ---------- */

    private static boolean hasPendingSpawns() {
        if (gameMode == 0 && currentLevel >= 54 && currentLevel <= 55) {
            return false;
        } else if (currentLevel == 56 && hasItem == 0) {
            return false;
        } else {
            if (blocked) {
                return false;
            } else if (isBlinking) {
                return false;
            } else {
                // The last two entries of spawnWeights are never treated as spawnable kinds.
                for (int i = 0; i < spawnWeights.length - 2; ++i) {
                    if (spawnWeights[i] > 0) {
                        return true;
                    }
                }

                return false;
            }
        }
    }


    /* ---------- 加权随机（生成单位索引） ---------- */
    private static int pickWeightedIndex() {
        int r = MathUtil.random(0, 99);
        int sum = 0, pick = 0;
        // Weights are meant to add up to 100. With {30, 0, 70, …} and r = 45, index 2 is chosen.
        // If the weights add up to no more than r, nothing matches and index 0 is returned.
        for (int i = 0; i < spawnWeights.length - 2; i++) {
            if (spawnWeights[i] > 0) {
                sum += spawnWeights[i];
                if (r < sum) {
                    pick = i;
                    break;
                }
            }
        }
        return pick;
    }


    /* ---------- 工具：三角扇填充 ---------- */
    public static void drawTriangles(Graphics g, int[] pts) {
        // pts[0] is the point count, followed by x, y pairs. The shape is filled as a fan from the
        // first point, so 3 points make one triangle and fewer than 3 draw nothing.
        if (null == pts || pts[0] < 2) return;
        int x0 = toWorldX(pts[1]), y0 = toWorldY(pts[2]);
        int count = pts[0];
        for (int i = 1; i < count - 1; i++) {
            int a = 1 + (i) * 2, b = 1 + (i + 1) * 2;
            int xa = toWorldX(pts[a]), ya = toWorldY(pts[a + 1]);
            int xb = toWorldX(pts[b]), yb = toWorldY(pts[b + 1]);
            g.fillTriangle(x0, y0, xa, ya, xb, yb);
        }
    }

    // 裁剪到 240x320 屏幕范围后再绘制像素数据
    public static void drawRGBClipped(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
        // Clipping to the 240x320 screen skips the hidden pixels through the offset. For example,
        // x = -10 and width 50 give offset + 10, width 40 and x = 0. A negative y skips whole rows
        // with scanLength * -y.
        if (x <= 0) {
            offset += -x;
            width += x;
            x = 0;
        } else if (x + width >= 240) {
            width -= x + width - 240;
        }
        if (y <= 0) {
            offset += scanLength * -y;
            height += y;
            y = 0;
        } else if (y + height >= 320) {
            height -= y + height - 320;
        }
        // A block entirely off screen ends with a width or height of zero or less, and nothing is
        // drawn.
        if (width > 0 && height > 0) {
            g.drawRGB(rgb, offset, scanLength, x, y, width, height, processAlpha);
        }
    }


    private static boolean tryPlaceTile() {
        // Placing only happens when animMode is 1. A held fire press is consumed here and counts
        // as a placement on its own.
        if (animMode == 1) {
            if (fireHeld) {
                fireHeld = false;
                return true;
            }
            if (currentLevel >= 54 && currentLevel <= 56) {
                return false;
            }
            if (saveData != null) {

                // Each slot owns 10 cell bytes from offset 61: 0 is unmarked and -1 is marked. A
                // cell is marked once, so a repeated call on the same cell changes nothing but
                // still saves.
                if (saveData[61 + slotIndex * 10 + currentSlot] == 0 && battleMode == 1) {
                    autoPlay = true;
                    saveData[61 + slotIndex * 10 + currentSlot] = -1;
                    ++saveData[40];
                    saveData[53 + slotIndex] = (byte) currentSlot;
                    int x = 0;
                    for (int i = 0; i < saveData[45 + slotIndex]; ++i) {
                        x += animFrames[i];
                    }
                    boolean complete = true;
                    // x is the index of the first cell of the current stage, the sum of the
                    // earlier stages' sizes. With animFrames {3, 4, …} and stage 1, cells 3..6 are
                    // checked. The stage counts as complete only when none of them is still 0.
                    for (int j = x; j < x + animFrames[saveData[45 + slotIndex]]; ++j) {
                        if (saveData[61 + slotIndex * 10 + j] == 0) {
                            complete = false;
                        }
                    }
                    if (complete) {
                        // The stage index stays below animStep. On the last stage, byte 57 + slot
                        // is set instead of advancing, and runStageScreen reads that as the
                        // slot-complete state (highlightY 4).
                        if (saveData[45 + slotIndex] < animStep - 1) {
                            ++saveData[45 + slotIndex];
                            saveData[49 + slotIndex] = 1;
                        } else {
                            saveData[57 + slotIndex] = 1;
                        }
                    }
                }

                // The save is written whenever saveData exists, even if no cell was marked.
                saveGame(true);
                return true;
            }

            return false;
        }
        return false;
    }


    private static void runIntroSequence() {
        // The four intro pages are loaded one per frame while the progress bar is shown. After the
        // fourth, the curtain cycle starts on page 0.
        if (cellState[highlightIds[0]] == null) {
            frameReady = true;
            stepIndex = 0;
            introFrames = 4;
        }

        if (frameReady) {
            drawProgress(true);
            try {
                runCommand(bonusIds[stepIndex]);
                cellState[highlightIds[stepIndex]].loadPart(0, 0, rowCounts[stepIndex], -1);
                cellState[highlightIds[stepIndex]].finishLoading();
            } catch (Exception e) {
            }

            stepIndex++;
            if (stepIndex == 4) {
                frameReady = false;
                stepIndex = 0;
                introState = 1;
                curtainWidth = 240;
            }
        } else {
            fillScreen(0);
            drawHud();
            if (isAnimating()) {
                drawFrameBorder();
                return;
            }

            // The text scrolls up 2 px per frame until it reaches 200 - barOffset.
            if (barPosition > 200 - barOffset) {
                drawSelector(graphics, 0, 200, 240, 100);
                barPosition -= 2;
                drawWrappedText(introText, 120, barPosition, 16, 220, 0);
            }

            drawSelector(graphics, 0, 0, 240, 200);

            drawFrame(highlightIds[stepIndex], cellState[highlightIds[stepIndex]].frames.length - 2, 120, 90, Sprite.palettes[0], 0);
            // introState 1 shrinks the strips. State 0 then holds the page for 5000 ms, and state
            // 2 grows the strips again before moving on to the next page of 4.
            if (introState == 1) {
                if (animateCurtain(true)) {
                    introState = 0;
                    introStartTime = getTime();
                }
            } else if (introState == 2) {
                if (animateCurtain(false)) {
                    introState = 1;
                    stepIndex = (stepIndex + 1) % 4;
                }
            } else if (getTime() - introStartTime > 5000L) {
                introState = 2;
                curtainWidth = 0;
            }

            drawSelector(graphics, 0, 0, 240, 320);
            drawFooter(-1, 1, true);
        }
    }

    private static boolean animateCurtain(boolean closing) {
        boolean doneAnimating = false;
        boolean alternating = true;
        graphics.setColor(0);

        int y;
        // Ten alternating 20 px strips cover y 0..199, drawn from the left and right edges in
        // turn. At 20 px per frame, a full 240 px sweep takes 12 frames.
        for (y = 0; y < 200; y += 20) {
            int x = alternating ? 0 : 240 - curtainWidth;
            graphics.fillRect(x, y, curtainWidth, 20);
            alternating = !alternating;
        }

        if (closing) {
            curtainWidth -= 20;
            if (curtainWidth <= 0) {
                curtainWidth = 0;
                doneAnimating = true;
            }
        } else {
            curtainWidth += 20;
            if (curtainWidth >= 240) {
                curtainWidth = 320;
                doneAnimating = true;
            }
        }

        return doneAnimating;
    }


    private static void runStageScreen() {
        if (cellState[highlightIds[slotIndex]] == null) {
            frameReady = true;
            stepIndex = 0;
            introFrames = 2;
        } else if (!frameReady && stepIndex >= 0) {
            stepIndex = 3;
        }

        if (frameReady) {
            drawProgress(true);
            collectGarbage();

            try {
                // Loading is split across frames, one case per call, so the progress bar can
                // redraw between steps. An exception is swallowed and stepIndex still advances, so
                // a failed step does not stall the screen.
                switch (stepIndex) {
                    case 0:
                        unloadResources();
                        if (cellState[32] != null) {
                            cellState[32] = null;
                        }
                        runCommand(bonusIds[slotIndex]);
                        break;
                    case 1:
                        runCommand(125 + slotIndex);
                        MathUtil.reset();
                        break;
                    case 2:
                        cellState[highlightIds[slotIndex]].loadPart(0, 0, -1, -1);
                        cellState[highlightIds[slotIndex]].loadPart(1, 0, -1, -1);
                        cellState[highlightIds[slotIndex]].loadPart(2, 0, -1, -1);
                        cellState[highlightIds[slotIndex]].finishLoading();
                        frameReady = false;
                }
            } catch (Exception e) {
            }
            stepIndex++;
            return;
        }
        if (stepIndex == 3) {
            targetX = 250;
            targetY = 80;
            fastMode = false;
            if (saveData[53 + slotIndex] == -1) {
                if (saveData[49 + slotIndex] == 1) {
                    highlightY = 0;
                    playSound(-1, 1);
                } else {
                    if (saveData[57 + slotIndex] == 1) {
                        highlightY = 4;
                        playSound(-1, 1);
                    } else {
                        highlightY = 1;
                    }
                }
            } else {
                highlightY = 3;
            }


            itemCount = 0;
            int i;
            // itemCount is the number of cells in stages 0 through the current stage. Stages past
            // the end of animFrames are ignored, so an out-of-range stage index cannot overrun the
            // array.
            for (i = 0; i < 0 + saveData[45 + slotIndex] + 1; i++) {
                if (i <= animFrames.length - 1) {
                    itemCount += animFrames[i];
                }
            }

            int openCell = 0;
            // openCell is the first unmarked cell. If every cell is marked, it ends on the last
            // cell, itemCount - 1. If itemCount is 0, it stays 0.
            for (i = 0; i < itemCount; i++) {
                openCell = i;
                if (saveData[61 + slotIndex * 10 + i] == 0) {
                    break;
                }
            }

            // After an autoPlay return, the cursor moves forward by at most 2 cells and never past
            // openCell. Without autoPlay, it jumps straight to openCell. autoPlay is always
            // cleared afterwards, so it affects only one entry.
            if (cursorCell[slotIndex] + 1 <= openCell && autoPlay) {
                if (cursorCell[slotIndex] + 2 <= openCell && autoPlay) {
                    cursorCell[slotIndex] += 2;
                } else {
                    cursorCell[slotIndex] += 1;
                }
            } else if (cursorCell[slotIndex] == itemCount - 1 && autoPlay) {
                cursorCell[slotIndex] -= 1;
            } else {
                cursorCell[slotIndex] = openCell;
            }

            autoPlay = false;
            targetX = 120 + animTimings[cursorCell[slotIndex] * 2];
            targetY = 160 + animTimings[cursorCell[slotIndex] * 2 + 1];
            blinkTimer = 0L;
            clearInput();
            // 从存档读取大端 32 位整数
            bitfieldSeed = 0;
            // Masking with 255 stops a negative byte from sign-extending over the higher bytes.
            // For example, bytes 00 00 01 02 give 258.
            bitfieldSeed = bitfieldSeed + ((saveData[144] & 255) << 24);
            bitfieldSeed = bitfieldSeed + ((saveData[145] & 255) << 16);
            bitfieldSeed = bitfieldSeed + ((saveData[146] & 255) << 8);
            bitfieldSeed = bitfieldSeed + (saveData[147] & 255);
            // clipX -1 slides the panel in, 0 holds it still and 1 slides it out. clipY moves 10
            // px per frame. The slide-in ends once clipY drops below -20, which is 27 frames from
            // 240.
            clipX = -1;
            clipY = 240;
            // highlightY 0 means a stage was just finished and 1 means free map navigation. 3
            // animates the cell recorded at byte 53 + slot, and 4 means the slot is finished.
            // These values come from the save flags checked above.
            stepIndex = -1;
        } else {
            fillScreen(0);
            if (clipX != 0) {
                drawSelector(graphics, clipY - 10, 0, 240 - clipY + 10, 302);
                if ((clipY < -20 && clipX == -1) || (clipY > 260 && clipX == 1)) {
                    if (clipX == -1) {
                        clipX = 0;
                    } else if (clipX == 1) {
                        // Finishing a slot moves straight on to the next slot while slotIndex is
                        // below 3. Only after that does highlightY 5 go to the ending mode.
                        if (highlightY == 4 || highlightY == 5) {
                            cellState[highlightIds[slotIndex]] = null;
                            if (clipX == 1 && slotIndex < 3) {
                                ++slotIndex;
                                return;
                            }

                            if (highlightY == 5) {
                                mode = 60;
                                subState = 28;
                                barPosition = 300;
                                saveData[143] = 1;
                                saveGame(true);
                                setAnimation(62);
                                finished = true;
                                return;
                            }

                        } else if (highlightY == 1) {
                            mode = 60;
                            subState = 15;
                            cellState[highlightIds[slotIndex]] = null;
                            clearInput();

                            try {
                                if (cellState[32] == null) {
                                    runCommand(35);
                                    MathUtil.reset();
                                }
                            } catch (Exception e) {
                            }

                            resetMenu(1);
                            bonusCount = slotIndex;
                            if (bonusCount > 0) {
                                bonusBase = bonusCount - 1;
                            } else {
                                bonusBase = 0;
                            }

                            if (bonusBase > 0) {
                                bonusBase = 0;
                            }
                        }
                        return;
                    }
                }
            } else {
                drawSelector(graphics, 0, 0, 240, 320);
            }

            drawFrame(30, 0, 120, 160, Sprite.palettes[0], 0);
            drawFrame(highlightIds[slotIndex], cellState[highlightIds[slotIndex]].frames.length - 1, 120, 160, Sprite.palettes[0], 0);
            if (clipX == 0 && highlightY != 4) {
                drawText(labels[LevelCodes.titleIds[slotIndex]], 120, 5, 8209, 0);
            }

            // 得分显示
            boolean isReturnMenu = true;
            if (highlightY == 4 || highlightY == 5 || (highlightY == 0 && blinkTimer < 60L)) {
                isReturnMenu = false;
            }

            if (isReturnMenu) {
                if (hintShown) {
                    hintShown = false;
                }

                drawText(new StringBuffer().append("|0").append(labels[140]).append(" ").append(labels[273]).append("|2").append(formatNumber(totalScore)).toString(), 0, 290, 0, 0);
            }

            int i;
            switch (highlightY) {

                case 0:
                    for (i = 0; i < cellCount; i++) {
                        if (saveData[61 + slotIndex * 10 + i] == -1) {
                            drawFrame(highlightIds[slotIndex], i, 120, 160, Sprite.palettes[0], 0);
                        } else {
                            drawFrame(highlightIds[slotIndex], i, 120, 160, Sprite.palettes[0], 1);
                        }
                    }

                    for (i = 0; i < cellCount; i++) {
                        if (i < itemCount - animFrames[saveData[45 + slotIndex]]) {
                            drawFrame(highlightIds[slotIndex], cellCount + i, 120, 160, Sprite.palettes[0], 0);
                        }
                    }
                    {
                        int t = 0;
                        if (clipX == 0) {
                            if (blinkTimer < 100L) {
                                playSound(-1, 1);
                                // The announcement is skipped by jumping blinkTimer to 60 for slot
                                // 0, or when byte 133 + slot shows it was already seen. Byte 133 +
                                // slot is set and saved once the blink phase starts.
                                if (blinkTimer == 0L && (slotIndex == 0 || (slotIndex != 0 && saveData[133 + slotIndex] == 1))) {
                                    blinkTimer = 60L;
                                }

                                if (blinkTimer < 60L) {
                                    if (blinkTimer == 0L) {
                                        textBlockHeight = 0;
                                        centerText = false;
                                        i = 0;
                                        // The label offset is uneven: slots 1 and 2 add 1 and slot
                                        // 3 adds 3. So slots 0..3 read labels 64, 66, 67 and 70.
                                        if (slotIndex == 1) {
                                            i = 1;
                                        }
                                        if (slotIndex == 2) {
                                            i = 1;
                                        }
                                        if (slotIndex == 3) {
                                            i = 3;
                                        }
                                        drawWrappedText(new StringBuffer().append(labels[141]).append(labels[64 + slotIndex + i]).append("！").toString(), 120, 90, 16, 220, 0);
                                        textBlockHeight += textHeight + 20;
                                        centerText = true;
                                        textBlockY = 60 - textBlockHeight / 2;
                                        playSound(-1, 1);
                                    }

                                    if (blinkTimer >= 6L) {
                                        t = textBlockY - textBlockHeight / 2 + 10;
                                        restoreArea(0, t - 15, 240, 50);
                                        i = 0;
                                        if (slotIndex == 1) {
                                            i = 1;
                                        }
                                        if (slotIndex == 2) {
                                            i = 1;
                                        }
                                        if (slotIndex == 3) {
                                            i = 3;
                                        }
                                        drawWrappedText(new StringBuffer().append(labels[141]).append(labels[64 + slotIndex + i]).append("！").toString(), 120, t, 16, 220, 0);
                                    }
                                } else {
                                    if (saveData[133 + slotIndex] == 0) {
                                        saveData[133 + slotIndex] = 1;
                                        saveGame(true);
                                    }

                                    // The new stage's cells are drawn on 4 frames out of every 8,
                                    // which makes them blink. t first sums the earlier stages to
                                    // find the first new cell.
                                    if (blinkTimer % 8L < 4L) {
                                        for (i = 0; i < saveData[45 + slotIndex]; i++) {
                                            t += animFrames[i];
                                        }

                                        for (i = t; i < t + animFrames[saveData[45 + slotIndex]]; i++) {
                                            drawFrame(highlightIds[slotIndex], cellCount + i, 120, 160, Sprite.palettes[0], 0);
                                        }
                                    }
                                }

                                ++blinkTimer;
                                return;
                            } else {
                                saveData[49 + slotIndex] = 0;
                                // On the last stage of any slot other than 0, the final state 5 is
                                // entered. Byte 141 stores slot + 1, capped at 6.
                                if (saveData[45 + slotIndex] >= animStep - 1 && slotIndex != 0) {
                                    if (slotIndex > 0) {
                                        highlightY = 5;
                                        if (slotIndex < 6) {
                                            setAnimation(64);
                                        } else {
                                            setAnimation(68);
                                        }
                                        saveData[141] = (byte) (slotIndex + 1);
                                        if (saveData[141] > 6) {
                                            saveData[141] = 6;
                                        }
                                    }
                                } else {
                                    highlightY = 1;
                                }
                                saveGame(true);
                            }
                        }
                        break;
                    }


                case 1:
                    drawCursorRow();
                    blinkCells(true);
                    graphics.setClip(0, 0, 240, 320);
                    if (clipX == -1) {
                        drawFooter(-1, 1, false);
                    } else if (clipX == 1) {
                        drawFooter(-1, -1, false);
                    } else {
                        drawFooter(-1, 1, false);
                        drawText(labels[284], 0, 307, 0, 0);
                    }

                    // A direction follows cellLinks[cell][0..3] only when the link lies in [0,
                    // itemCount). Negative links and links into stages not yet reached are
                    // ignored.
                    if (isPressed(1025) && cellLinks[cursorCell[slotIndex]][0] < itemCount && cellLinks[cursorCell[slotIndex]][0] >= 0) {
                        cursorCell[slotIndex] = cellLinks[cursorCell[slotIndex]][0];
                        blinkTimer = 0L;
                        targetX = 120 + animTimings[cursorCell[slotIndex] * 2];
                        targetY = 160 + animTimings[cursorCell[slotIndex] * 2 + 1];
                    }
                    if (isPressed(65538) && cellLinks[cursorCell[slotIndex]][1] < itemCount && cellLinks[cursorCell[slotIndex]][1] >= 0) {
                        cursorCell[slotIndex] = cellLinks[cursorCell[slotIndex]][1];
                        blinkTimer = 0L;
                        targetX = 120 + animTimings[cursorCell[slotIndex] * 2];
                        targetY = 160 + animTimings[cursorCell[slotIndex] * 2 + 1];
                    }
                    if (isPressed(4100) && cellLinks[cursorCell[slotIndex]][2] < itemCount && cellLinks[cursorCell[slotIndex]][2] >= 0) {
                        cursorCell[slotIndex] = cellLinks[cursorCell[slotIndex]][2];
                        blinkTimer = 0L;
                        targetX = 120 + animTimings[cursorCell[slotIndex] * 2];
                        targetY = 160 + animTimings[cursorCell[slotIndex] * 2 + 1];
                    }
                    if (isPressed(16392) && cellLinks[cursorCell[slotIndex]][3] < itemCount && cellLinks[cursorCell[slotIndex]][3] >= 0) {
                        cursorCell[slotIndex] = cellLinks[cursorCell[slotIndex]][3];
                        blinkTimer = 0L;
                        targetX = 120 + animTimings[cursorCell[slotIndex] * 2];
                        targetY = 160 + animTimings[cursorCell[slotIndex] * 2 + 1];
                    }

                    if (isPressed(2105360) && clipX != 1 && clipX != -1) {
                        highlightY = 2;
                        blinkTimer = 0L;
                        fastMode = true;
                    }

                    if (isPressed(1048576) && !fastMode) {
                        clipX = 1;
                    }
                    break;
                case 2:
                    drawCursorRow();
                    if (blinkCells(false)) {
                        clearInput();
                        initLevel();
                    }
                    break;
                case 3:
                    resetPointers();
                    for (i = 0; i < cellCount; i++) {
                        if (saveData[61 + slotIndex * 10 + i] == -1 && i != saveData[53 + slotIndex]) {
                            drawFrame(highlightIds[slotIndex], i, 120, 160, Sprite.palettes[0], 0);
                        } else {
                            drawFrame(highlightIds[slotIndex], i, 120, 160, Sprite.palettes[0], 1);
                        }
                    }

                    if (clipX == 0) {
                        int t1;
                        int t2;
                        int t3;
                        int t4;

                        if (blinkTimer < 68L) {
                            if (blinkTimer >= 10L) {
                                drawFrame(highlightIds[slotIndex], saveData[53 + slotIndex], 120, 160, Sprite.palettes[0], 0);
                                if (blinkTimer < 32L) {
                                    t1 = 160;
                                    t2 = cellState[highlightIds[slotIndex]].frameY(saveData[53 + slotIndex], 0);
                                    t3 = t1 + t2;
                                    // Between blinkTimer 10 and 31, the clip over the newly marked
                                    // cell shrinks linearly over 22 frames. At t = 10 the full
                                    // height is covered, and at t = 21 about half is. The
                                    // animation runs along the clip's bottom edge every 20 px.
                                    t1 = (int) (cellState[highlightIds[slotIndex]].frameHeight(saveData[53 + slotIndex]) * (32L - blinkTimer) / 22L);
                                    graphics.setClip(0, t3, 240, t1);
                                    drawFrame(highlightIds[slotIndex], saveData[53 + slotIndex], 120, 160, Sprite.palettes[0], 1);
                                    graphics.setClip(0, 0, 240, 320);
                                    t2 = cellState[highlightIds[slotIndex]].frameWidth(saveData[53 + slotIndex]);
                                    t4 = 120 + cellState[highlightIds[slotIndex]].frameX(saveData[53 + slotIndex]);
                                    t2 += t4;

                                    for (i = t4 + 5; i < t2; i += 20) {
                                        drawSpriteAnim(16, 10, lastTime, i, t3 + t1);
                                    }
                                }

                                if (blinkTimer >= 32L && blinkTimer == 32L) {
                                }
                            } else {
                                drawFrame(highlightIds[slotIndex], saveData[53 + slotIndex], 120, 160, Sprite.palettes[0], 1);
                            }

                            ++blinkTimer;
                        } else {
                            // After 68 frames, the next state follows the save flags in the same
                            // order as setup: stage done (0), then slot done (4), otherwise
                            // navigation (1). Byte 53 + slot is cleared so the animation runs only
                            // once.
                            highlightY = saveData[49 + slotIndex] == 1 ? 0 : (saveData[57 + slotIndex] == 1 ? 4 : 1);
                            if (highlightY == 4) {
                                playSound(-1, 1);
                                textBlockHeight = 0;
                                centerText = false;
                                drawWrappedText(labels[128], 120, 0, 16, 220, 0);
                                textBlockHeight += textHeight + 10;
                                centerText = true;
                                textBlockY = 60 - textBlockHeight / 2;
                            }

                            saveData[53 + slotIndex] = -1;
                            blinkTimer = 0L;
                            saveGame(true);
                        }

                        t1 = 0;
                        if (saveData[49 + slotIndex] == 1) {
                            t1 = animFrames[saveData[45 + slotIndex]];
                        }

                        for (i = 0; i < cellCount; i++) {
                            if (i < itemCount - t1) {
                                drawFrame(highlightIds[slotIndex], cellCount + i, 120, 160, Sprite.palettes[0], 0);
                            }
                        }
                    }
                    break;
                case 4:
                    drawSpriteAnim(30, 0, lastTime, 120, 160);
                    drawFrame(highlightIds[slotIndex], cellState[highlightIds[slotIndex]].frames.length - 1, 120, 160, Sprite.palettes[0], 0);

                    for (i = 0; i < cellCount; i++) {
                        drawFrame(highlightIds[slotIndex], i, 120, 160, Sprite.palettes[0], 0);
                    }

                    if (clipX == 0) {
                        // The completion text is shown for 80 frames, with a gap of frames 40..45.
                        // After that, slots below 6 slide out and higher slots return to
                        // navigation.
                        if (blinkTimer < 80L) {
                            ++blinkTimer;
                            if (blinkTimer < 40L) {
                                drawText("关卡完成！", 120, 130, 16, 0);
                            } else if (blinkTimer >= 46L) {
                                drawText("关卡完成！", 120, 130, 16, 0);
                                centerText = false;
                                drawWrappedText(labels[128], 120, 65 + 8, 16, 220, 0);
                                centerText = true;
                                restoreArea(0, 65, 240, textHeight + 10);
                                drawWrappedText(labels[128], 120, 65 + 8, 16, 220, 0);
                                graphics.setClip(0, 0, 240, 320);
                            }
                            break;
                        } else {
                            if (slotIndex < 6) {
                                clipX = 1;
                            } else {
                                highlightY = 1;
                            }

                            // Setting the flag to 2 instead of 0 stops the slot-complete state
                            // from being chosen again, because it is entered only when the flag is
                            // 1.
                            saveData[57 + slotIndex] = 2;
                            saveGame(true);
                            clearInput();
                            break;
                        }
                    }
                    break;
                case 5:
                    blinkCells(false);
                    if (isAnimating()) {
                        drawFrameBorder();
                        break;
                    } else {
                        clipX = 1;
                        if (slotIndex == 6) {
                            unlockRewards(30);
                        }
                        clearInput();
                    }
                    break;
            }

            if ((highlightY == 1 || highlightY == 2) && clipX == 0) {
                // The cursor moves up to 10 px per frame toward its target. Animation frame 6 is
                // shown when it has arrived, 7 while it moves right, and 8 otherwise.
                curX = MathUtil.approach(curX, 10, targetX);
                curY = MathUtil.approach(curY, 10, targetY);
                i = 8;
                if (curX < targetX) {
                    i = 7;
                }
                if (curX == targetX && curY == targetY) {
                    i = 6;
                }
                drawSpriteAnim(13, i, lastTime, 0 + curX, 0 + curY);
            }

            if (clipX != 0) {
                clipY += clipX * 10;
            }

        }
    }


}
