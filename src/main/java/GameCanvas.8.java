import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable {

    public static  GloftWOBL      midlet2;
    public static  Graphics      graphics;
    public static  boolean       paused;
    /**
     * Current screen state; runStateMachine dispatches on it every frame, and each case both draws
     * and picks the next value.
     */
    public static  int            mode2;
    public static  long        frameTime;
    public static  long         lastTime;
    public static  boolean   musicStarted;
    public static  int         heldKeys;

    public static  int           keyState;
    public static  int              level;
    public static  int          menuIndex;
    public static  int             phase2;

    public static  boolean      hudDirty;
    public static  boolean     gameOver4;

    public static  boolean    drawPending;
    public static  boolean         dirty2;
    public static  boolean       fastMode;
    public static  int        fadeTarget;
    public static  boolean       hasFocus;
    public static  boolean       fireHeld;
    public static  boolean     dialogOpen;

    public static final int boardLeft;
    public static final int MODE_PLAY;
    public static final int BOUND_MARGIN;
    public static final int BOUND_LIMIT;
    public static final int headerHeight;

    public static  long      frameDelta;
    public static  int       speedScale;
    public static  long  fpsWindowStart;
    public static  int           fps;
    static final int[] cheatSeqC;
    static final int[] cheatSeqA;
    static final int[] cheatSeqB;
    static int cheatIndex;
    static Vector activeActors;

    static Vector activeEntities;
    static Actor player;
    static Vector actorList;
    static Vector effects;
    static Vector actorGroups;
    static Vector spawnQueue;
    public static  int       distance;

    public static  int           elapsed;
    public static  int         hintTimer;
    static Formation[] buttonList;
    static Formation activeButton;
    static Formation boss;
    static Formation activeTrack;
    public static  boolean  autoAdvance;
    public static  long      elapsedMs2;
    public static  long       bonusTime;

    public static  boolean    bonusPending;
    public static  int           cursorRow;

    public static  int       branchChance;
    public static  boolean        canMove2;

    public static  boolean  hasPendingInput;
    public static  boolean hasPendingLevel;
    public static  int           subState;
    public static  boolean   overlayActive;
    public static final byte[]  byteTable;
    public static  boolean    bossDefeated;
    public static  int            cursorX;
    public static  boolean     touchActive;
    public static  int          transitionStep;

    public static  int           dragY;
    public static  int       dialogTimer;
    public static  boolean     dirtyScreen;

    static int actionTimer;

    static int menuCursor;
    static int bonusBase;

    public static  int          introTicks;
    static Image         splashImage;
    public static  boolean     gameStarted;
    public static  int     requestedScreen;
    public static  int        screenWidth;
    public static  int       screenHeight;
    public static  int       minPosition;
    public static  int           offsetY;
    public static  int          leftBound;
    public static  int         rightBound;
    public static  int             deltaX;

    static int countdownTicks;
    static int fadeStart;
    public static  String[]        labels;
    public static final int  attackRange;
    public static final int    maxStepUp;
    public static final int  cameraStart;
    public static  int           cameraX;
    public static  int scrollOffset2;
    public static  int         cardsLeft;
    public static  boolean        paused2;
    public static  boolean        blocked;

    public static int displayedScore;
    public static  boolean   actionPending;
    public static  int           velocity;
    public static  Sprite[]       sprites;
    public static  int[]           flags;
    public static  int          gameMode;
    public static  boolean    frameReady;
    public static  Graphics  backBuffer;
    public static  int            countA;
    public static  int        introFrames;
    public static  int         battleMode;
    public static  Vector      eventQueue;
    public static  Vector     bannerItems;
    public static  boolean     levelReady;
    public static  long distanceTravelled;
    public static  int        currentLevel;
    public static  boolean        isFadeIn;
    public static  boolean        crashed;
    public static  int[][]    blockedCells;
    public static final int[] highlightIds;
    public static final int[]     bonusIds;
    public static  int             slotIndex;
    public static  byte[]          saveData;

    public static  int                 fuel;
    public static  boolean       gameOver3;
    public static  int[]       pendingList;

    public static  int                animId;
    public static  int             animState;
    public static  int                 centerX;

    public static  long      lastDrawTime;

    public static  long       idleTimeout;
    public static  int       hitRowCount;
    public static  int    hitColumnCount;
    /**
     * Each row holds a slot index and the y of its label, filled by the menu screens; hitRowCount
     * and hitColumnCount say how much of it is in use.
     */
    public static  int[][]       hitRegions;
    public static  boolean      playActive;

    /**
     * Per-frame dispatch on mode2. Several screens are staged by comparing lastTime or countA
     * against fixed values, so changing those values changes how long a screen lasts.
     */
    private void runStateMachine() {
        switch (mode2) {
            case 0: {
                fillScreen(16777215);
                if (lastTime == 1L) {
                    try {
                        // A failed load is ignored: splashImage stays null, and only the fill is
                        // drawn.
                        splashImage = Image.createImage("/net");
                    } catch (Exception ex2) {
                    }
                }
                if (lastTime == 20L) {
                    try {
                        // Cleared before loading, so a failed load leaves no image rather than the
                        // first splash.
                        splashImage = null;
                        splashImage = Image.createImage("/wsht");
                    } catch (Exception ex3) {
                    }
                }
                if (splashImage != null) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    // Anchor 3 is HCENTER | VCENTER, so the image is centred on the screen
                    // midpoint.
                    graphics.drawImage(splashImage, screenWidth >> 1,
                            screenHeight >> 1, 3);
                }
                // Setup errors are swallowed so the move to mode 1 always happens. Resetting
                // lastTime to 100 makes mode 1's animation frame offset start at 0.
                if (lastTime > 40L) {
                    try {
                        allocateGrid();
                        ensureFrames();
                        ensureData();
                        runCommand(17);
                    } catch (Exception ex) {
                    }
                    mode2 = 1;
                    lastTime = 100L;
                    countA = 0;
                    splashImage = null;
                    break;
                }
                break;
            }
            case 1: {
                fillScreen(16777215);
                drawSpriteAnim(14, 0, lastTime - 100L, 0, 0);
                try {
                    // Leaves once lastTime is more than 41 past the reset value of 100.
                    if (lastTime > 141L) {
                        mode2 = 2;
                        // Sprite 14 is dropped before the menu resources are loaded.
                        sprites[14] = null;
                        runCommand(20);
                        runCommand(25);
                        runCommand(22);
                        runCommand(21);
                        sprites[18].setFrame( 0, 0, -1, -1);
                        sprites[18].load();
                        sprites[17].setSequence(156, 2);
                        runCommand(154);
                        menuCursor = 1;
                        loadResources();

                    }
                } catch (Exception ex1) {
                }


                // -1 keeps mode 2's actionTimer == 0 check from firing until a confirm sets it to
                // 6.
                actionTimer = -1;
                break;
            }
            case 2: {
                // For the first 11 frames (introTicks 0 to 10), input is cleared and the cursor
                // forced to 1, so a key still held from the splash cannot pick an option.
                if (introTicks <= 10) {
                    clearInput();
                    menuCursor = 1;
                    ++introTicks;
                }
                hitRowCount = 2;
                hitColumnCount = 2;

                fillScreen(16777215);
                drawText(labels[130], 120, 80, 16, 0);

                drawSlotLabel(120, 120, 0, labels[11]);
                drawSlotLabel(120, 155, 1, labels[12]);

                hitRegions[0][0] = 0;
                hitRegions[0][1] = 120;
                hitRegions[1][0] = 1;
                hitRegions[1][1] = 155;

                if (isPressed(1025)) {
                    // Steps back with wrap: 0 goes to 1 and 1 goes to 0. The + 2 keeps the left
                    // operand non-negative, because Java's % keeps the sign of the dividend.
                    menuCursor = (menuCursor + 2 - 1) % 2;
                }
                if (isPressed(65538)) {
                    menuCursor = (menuCursor + 1) % 2;
                }

                if (isPressed(2105360)) {
                    actionTimer = 6;
                    transitionStep = 0;
                    // Option 0 turns music on; the choice is kept in musicStarted.
                    musicStarted = menuCursor == 0;
                    if (menuCursor == 0) {
                        playSound(5, 1);
                    }
                }

                // Runs once per confirm: after the press sets actionTimer to 6 and it has counted
                // down to 0, it is reset to -1.
                if (actionTimer == 0) {
                    mode2 = 101;
                    menuCursor = 0;
                    clearInput();
                    actionTimer = -1;
                    sprites[14] = null;
                    playSound(0, 1);
                }
                break;
            }
            case 101: {
                fillScreen(16777215);
                drawPage();
                break;
            }
            case 5: {
                // The camera moves only while both countdownTicks and cardsLeft are zero.
                if (countdownTicks == 0 && cardsLeft == 0) {
                    updateCamera();
                }
                updateGame2();
                renderResultScreen();
                // Distance and fuel change only while auto-advancing, not fading in, not in battle
                // and not crashed. frameDelta is a long, so the sums are cast back to int.
                if (!isFadeIn
                        && autoAdvance
                        && battleMode == 0
                        && !crashed) {
                    distance = (int) (distance
                            - frameDelta);
                    fuel = (int) (fuel
                            + frameDelta);
                }



                // Unlike the other play modes, mode 5 also reduces distanceTravelled whenever
                // autoAdvance is set.
                if (autoAdvance) {
                    distanceTravelled -= frameDelta;
                }

                elapsed = (int) (elapsed
                        + frameDelta);
                // The stage ends when hintTimer reaches zero. Battle goes to 47; otherwise it goes
                // to 61, with countA reset so runLoadingStep starts at step 0.
                if (hintTimer <= 0) {
                    if (battleMode == 1) {
                        mode2 = 47;
                    } else {
                        mode2 = 61;
                        countA = 0;
                    }
                }
                // Clamped after the subtraction, so distance never stays negative from one frame
                // to the next.
                if (distance < 0) {
                    distance = 0;
                }
                // Mode 5 also refuses to pause once gameOver3 is set.
                if (isPressed(2097152)
                        && !isAnimating()
                        && !gameOver3) {
                    enterPause();
                    isTouchActive();
                }
                break;
            }

            case 9: {
                runStageScreen();
                break;
            }

            case 4: {
                isTouchActive();
                // The !isAnimating() guard starts animation 35 once instead of restarting it every
                // frame.
                if (saveData[27] == 1
                        && bossDefeated
                        && !isAnimating()) {
                    setAnimation(35);
                    menuCursor = 0;
                }
                if (isAnimating()
                        && ( animId == 35
                        || animId == 42)) {
                    fillGradient(graphics, 0, 0, 240, 320,
                            138649, 1028862);
                    drawFrameBorder();
                    // The two choices appear only in state 2 of animation 35, and only once
                    // getNow() - lastDrawTime exceeds idleTimeout.
                    if (getNow() - lastDrawTime
                            > idleTimeout
                            && animId == 35
                            && animState == 2) {

                        drawFooter(-1, -1, false);

                        // Draw the two choices without a transition highlight
                        int saveTransition = transitionStep;
                        transitionStep = -1;
                        drawSlotLabel(120, centerX - 25,
                                0, labels[11]);
                        // centerX - -15 is centerX + 15, so the two rows sit 40 apart.
                        drawSlotLabel(120, centerX - -15,
                                1, labels[12]);
                        transitionStep = saveTransition;
                        // A touch release on a row first moves the cursor there if needed, then
                        // sends a key 53 press and release. Touch then goes through the same
                        // isPressed confirm path as keys.
                        if (isReleasedIn(36, 160, 164, 23, true)) {
                            if (menuCursor != 0) {
                                menuCursor = 0;
                                keyPressed(53);
                                keyReleased(53);
                            } else {
                                keyPressed(53);
                                keyReleased(53);
                            }
                        } else if (isReleasedIn(36, 199, 164, 23, true)) {
                            if (menuCursor != 1) {
                                menuCursor = 1;
                                keyPressed(53);
                                keyReleased(53);
                            } else {
                                keyPressed(53);
                                keyReleased(53);
                            }
                        }
                        if (isPressed(1025)
                                || isPressed(65538)) {
                            // With only two choices, either direction toggles.
                            menuCursor = (menuCursor == 1)
                                    ? 0 : 1;
                        }
                        if (isPressed(2105360)) {
                            pendingList = null;
                            // Choice 1 writes saveData[27] = 2, so the saveData[27] == 1 check
                            // above no longer starts the prompt. Choice 0 switches to slot 0 and
                            // level 54.
                            if (menuCursor != 0) {
                                setAnimation(42);
                                saveData[27] = 2;
                                saveGame(true);
                            } else {
                                slotIndex = 0;
                                currentLevel = 54;
                                bossDefeated = false;
                                hasPendingInput = true;
                                try {
                                    // Errors here are printed, and the save still runs.
                                    setCondFlag(0, 3);
                                    setCondFlag(2,
                                            1 << slotIndex);
                                    buildHint();
                                } catch (Exception ex6) {
                                    ex6.printStackTrace();
                                }
                                saveGame(true);
                            }
                        }
                    }
                    break;
                }
                try {
                    // One loading step per frame until countA reaches introFrames; the progress
                    // bar is drawn every frame.
                    if (countA < introFrames) {
                        loadStep();
                    }
                    drawProgress(false);
                } catch (Exception e) {
                    e.printStackTrace();
                    e.toString();
                }
                if (countA >= introFrames) {
                    // Only on the first frame after loading: input is cleared once, so keys held
                    // during loading do not skip this screen.
                    if (countA == introFrames) {
                        clearInput();
                        resetPointers();
                    }
                    if (isPressed(8208)
                            || isReleasedIn(0, 0, 240, 320, true)) {
                        backBuffer = null;

                        // gameMode picks the play mode: 0 to 5, 3 to 11, 2 to 12, 1 to 13, 4 to
                        // 50. Any other value leaves mode2 at 4.
                        if (gameMode == 0) {
                            // Mode 0 paints a 25-pixel strip across the top before the switch.
                            graphics.setColor(5990133);
                            graphics.fillRect(0, 0, 240, 25);
                            mode2 = 5;
                        } else if (gameMode == 3) {
                            mode2 = 11;
                        } else if (gameMode == 2) {
                            mode2 = 12;
                        } else if (gameMode == 1) {
                            mode2 = 13;
                        } else if (gameMode == 4) {
                            mode2 = 50;
                        }
                    }
                    // countA keeps growing past introFrames, so the == introFrames clear above
                    // cannot repeat.
                    ++countA;
                    break;
                }
                break;
            }
            case 11: {
                updateScroll();
                updateGame2();
                renderPauseScreen();
                if (!isFadeIn
                        && autoAdvance
                        && battleMode == 0
                        && !crashed) {
                    distance = (int) (distance
                            - frameDelta);
                    fuel = (int) (fuel
                            + frameDelta);
                }
                elapsed = (int) (elapsed
                        + frameDelta);
                if (hintTimer <= 0) {
                    if (battleMode == 1) {
                        mode2 = 47;
                    } else {
                        mode2 = 61;
                        countA = 0;
                    }
                }
                if (distance < 0) {
                    distance = 0;
                }
                if (isPressed(2097152)
                        && !isAnimating()) {
                    enterPause();
                    isTouchActive();
                }
                break;
            }
            case 12: {
                updateGame2();
                renderMenuList();
                if (!isFadeIn
                        && autoAdvance
                        && battleMode == 0
                        && !crashed) {
                    distance = (int) (distance
                            - frameDelta);
                    fuel = (int) (fuel
                            + frameDelta);
                    // Track kind 6 counts bonusTime down. Once it drops below zero, it is pinned
                    // at 0 and elapsedMs2 is set to 30000.
                    if (activeTrack.kind==6) {
                        bonusTime-= frameDelta;
                        if (bonusTime<0)	{
                            bonusTime = 0;
                            elapsedMs2 = 30000;
                        }
                    }
                }
                elapsed = (int) (elapsed
                        + frameDelta);
                if (hintTimer <= 0) {
                    if (battleMode == 1) {
                        mode2 = 47;
                    } else {
                        mode2 = 61;
                        countA = 0;
                    }
                }
                if (distance < 0) {
                    distance = 0;
                }
                if (isPressed(2097152)
                        && !isAnimating()) {
                    enterPause();
                    isTouchActive();
                }
                break;
            }
            case 13: {
                updateCamera();
                updateGame2();
                renderPlayfield();
                if (!isFadeIn
                        && autoAdvance
                        && battleMode == 0
                        && !crashed) {
                    distance = (int) (distance
                            - frameDelta);
                    fuel = (int) (fuel
                            + frameDelta);
                }
                elapsed = (int) (elapsed
                        + frameDelta);
                if (hintTimer <= 0) {
                    if (battleMode == 1) {
                        mode2 = 47;
                    } else {
                        mode2 = 61;
                        countA = 0;
                    }
                }
                if (distance < 0) {
                    distance = 0;
                }
                if (isPressed(2097152)
                        && !isAnimating()) {
                    enterPause();
                    isTouchActive();
                }
                break;
            }

            case 47: {
                // Levels 54 to 56 go to updateMainMenu; every other level goes to the stats
                // screen.
                if (currentLevel >= 54
                        && currentLevel <= 56) {
                    updateMainMenu();
                } else {
                    drawStatsScreen();
                }
                break;
            }
            case 50: {
                if (countdownTicks == 0 && cardsLeft == 0) {
                    updateCamera();
                }
                updateGame2();
                renderIntro();
                if (!isFadeIn
                        && autoAdvance
                        && battleMode == 0
                        && !crashed) {
                    distance = (int) (distance
                            - frameDelta);
                    fuel = (int) (fuel
                            + frameDelta);
                }
                elapsed = (int) (elapsed
                        + frameDelta);
                if (hintTimer <= 0) {
                    if (battleMode == 1) {
                        mode2 = 47;
                    } else {
                        mode2 = 61;
                        countA = 0;
                    }
                }
                if (distance < 0) {
                    distance = 0;
                }
                if (isPressed(2097152)
                        && !isAnimating()) {
                    enterPause();
                    isTouchActive();
                }
                break;
            }

            case 8: {
                paused = false;
                saveGame(true);
                break;
            }
            case 29: {
                playSound(0, 1);
                graphics.setClip(0, 0, 240, 320);
                fillScreen(5990133);
                graphics.setColor(16777215);
                sprites[35].draw(graphics, 0, 120, 160, Sprite.frames[0]);

                // Blinking prompt
                if (lastTime % 20L >= 10L) {
                    drawText(labels[284], 120, 280, 16, 0);
                }
                // Any held key or a touch release anywhere on screen leaves. Sprite 35 is freed
                // after enterMenu.
                if (heldKeys != 0
                        || isReleasedIn(0, 0, 240, 320, true)) {
                    enterMenu();
                    sprites[35] = null;
                }
                break;
            }
            case 60: {
                // Input is reset once the screen settles: no transition, no drag (dragY -1), no
                // action or dialog timer. Setting dirtyScreen keeps this from running again.
                if (transitionStep == 0
                        && dragY == -1
                        && actionTimer <= 0
                        && !dirtyScreen
                        && dialogTimer <= 0) {
                    dirtyScreen = true;
                    clearInput();
                    resetPointers();
                }
                buildScreen();
                handleInput2();
                drawTimedMessage();
                break;
            }

            case 61:
                runLoadingStep();
                break;

            default: {
                break;
            }
        }
    }

    // Releases the level's resources step by step and loads what the next screen needs.
    private static void runLoadingStep() {
        // Collects garbage at the start of every step, so memory freed by earlier steps is
        // reclaimed before the next loads.
        collectGarbage();
        introFrames = 11;
        // countA is read, then advanced. Values with no case (1, 3, 5, 7) only redraw progress,
        // which spreads the work over frames.
        switch (countA++) {
            case 0: {
                isTouchActive();


                playActive = false;
                Actor.active = false;
                paused2 = false;
                scrollOffset2 = 0;
                pendingList = null;
                Actor.bonus = 0;
                Actor.owner = null;
                activeActors = null;
                activeEntities = null;
                actorList = null;
                Actor.lastTarget = null;
                Actor.tag = null;
                // The queues are emptied before their references are dropped, so any other holder
                // of the same Vector sees them empty.
                if (eventQueue != null) {
                    eventQueue.removeAllElements();
                }
                eventQueue = null;
                if (bannerItems != null) {
                    bannerItems.removeAllElements();
                }
                bannerItems = null;
                player = null;
                effects = null;
                blockedCells = (int[][]) null;
                Actor.pathA = null;
                Actor.pathB = null;
                break;
            }
            case 2: {
                sprites[8 + slotIndex] = null;
                // The image row is cleared before the array itself is dropped.
                sprites[31].images[0] = null;
                sprites[31].images = (Image[][]) null;
                break;
            }
            case 4: {
                sprites[12] = null;
                sprites[16] = null;
                break;
            }
            case 6: {
                sprites[15] = null;
                sprites[20] = null;
                sprites[34] = null;
                // Guarded because sprite 0's images may already have been released.
                if (sprites[0].images != null) {
                    for (int i = 0;
                         i < sprites[0].images.length;
                         ++i) {
                        sprites[0].images[i] = null;
                    }
                    sprites[0].images = (Image[][]) null;
                }
                sprites[28] = null;
                sprites[29] = null;
                sprites[21] = null;
                sprites[4] = null;
                sprites[6] = null;
                sprites[7] = null;
                sprites[33] = null;
                buttonList = null;
                activeButton = null;
                collectGarbage();
                break;
            }
            case 8: {
                cameraX = cameraStart;
                actorGroups = null;
                levelReady = false;
                releasePools();
                // gameStarted decides which branches steps 11 to 13 take.
                gameStarted = needsStageScreen();
                try {
                    // Errors in a step are swallowed; countA has already advanced, so the sequence
                    // still goes on.
                    sprites[31].setSequence(
                            158, 2);
                } catch (Exception ex10) {
                }
                break;
            }
            case 9: {
                try {
                    runCommand(11);
                    sprites[8].load();
                    MathUtil.reset();
                } catch (Exception ex11) {
                }
                break;
            }
            case 10: {
                try {
                    runCommand(33);
                    runCommand(21);
                    sprites[18].setFrame( 0, 0, -1, -1);
                    sprites[18].load();
                } catch (Exception ex12) {
                }
                break;
            }
            case 11: {
                try {
                    if (gameStarted && !hasFocus && !dialogOpen) {
                        // slotIndex also indexes bonusIds and highlightIds, so it must stay within
                        // their length.
                        runCommand(125 + slotIndex);
                    }
                } catch (Exception ex13) {
                }
                break;
            }
            case 12: {
                try {
                    if (gameStarted && !hasFocus && !dialogOpen) {
                        runCommand(bonusIds[slotIndex]);
                        MathUtil.reset();
                        // Frames 0 to 2 are set before load so they are part of what gets loaded.
                        sprites[highlightIds[slotIndex]].setFrame( 0, 0, -1, -1);
                        sprites[highlightIds[slotIndex]].setFrame( 1, 0, -1, -1);
                        sprites[highlightIds[slotIndex]].setFrame( 2, 0, -1, -1);
                        sprites[highlightIds[slotIndex]].load();
                    } else if (dialogOpen && sprites[32] == null) {
                        runCommand(35);
                        MathUtil.reset();
                    }
                } catch (Exception ex14) {
                }
                break;
            }
            case 13: {
                battleMode = 0;
                try {
                    MathUtil.reset();
                } catch (Exception ex15) {
                }
                // Exit order: stage screen (mode 9); then a requested screen 16 to 22 as a mode 60
                // subState; then a pending dialog as subState 15; otherwise the menu.
                // requestedScreen is set to -1 so a request is used only once.
                if (gameStarted && !hasFocus) {
                    frameReady = false;
                    mode2 = 9;
                } else if (!hasFocus && requestedScreen >= 16 && requestedScreen <= 22) {

                    mode2 = 60;
                    subState = requestedScreen;
                    requestedScreen = -1;
                    clearStateStack();
                    menuCursor = 0;
                    bonusBase = menuCursor;
                    cursorX = 0;
                    transitionStep = 5;
                    dragY = -1;
                } else if (dialogOpen) {
                    dialogOpen = false;
                    clearStateStack();
                    mode2 = 60;
                    subState = 15;
                    menuCursor = 0;
                    bonusBase = menuCursor;
                    dirtyScreen = true;
                } else {
                    hasFocus = false;
                    mode2 = 3;
                    enterMenu();
                }
                break;
            }
        }
        // Runs after every step, including the values with no case.
        drawProgress(true);
    }


    /**
     * Let m be scale(160) in gameMode 0 with flags[10] == 1, and headerHeight otherwise. The
     * result is true while cameraX < levelWidth + m. Example: with levelWidth 400 and m 100, it is
     * true for cameraX up to 499.
     */
    public static boolean hasPassedCamera() {
        if (Actor.levelWidth > cameraX - ((gameMode == 0 && flags[10] == 1)
                ? MathUtil.scale(160) : headerHeight)) {
            return true;
        }
        return false;
    }

    // Whether the camera should advance this frame.
    public static boolean hasSaveData() {
        // gameOver3 is checked before blocked and overrides it. The camera still moves past the
        // level unless an action is pending with displayedScore at most cameraX - attackRange +
        // scale(40).
        if (gameOver3) {
            if (!hasPassedCamera()) {
                if (!actionPending || displayedScore > cameraX - attackRange + MathUtil.scale(40)) {
                    return false;
                }
            }
            return true;
        }
        if (blocked) {
            return false;
        }
        if (gameMode == 1) {
            return false;
        }
        // At or beyond scale(fadeStart), the camera stops while it is inside levelWidth plus the
        // margin.
        if (cameraX >= MathUtil.scale(fadeStart)
                && cameraX < Actor.levelWidth + ((gameMode == 0 && flags[10] == 1)
                ? MathUtil.scale(160) : headerHeight)) {
            return false;
        }
        if (cameraX >= MathUtil.scale(fadeStart) && hasPassedCamera()) {
            return false;
        }
        // Otherwise it moves while it is inside the level and short of fadeStart. It also moves
        // once it is past attackRange and the level end plus margin.
        if (Actor.levelWidth > cameraX - ((gameMode == 0 && flags[10] == 1)
                ? MathUtil.scale(160) : headerHeight)) {
            if (cameraX < MathUtil.scale(fadeStart)) {
                return true;
            }
            return false;
        } else if (cameraX > attackRange && Actor.levelWidth < cameraX - ((gameMode == 0 && flags[10] == 1)
                ? MathUtil.scale(160) : headerHeight)) {
            return true;
        }
        return false;
    }

    private static void updateCamera() {
        // When blocked, the camera follows the player's pos[1] with a scale(50) lead. The final
        // clamps below still apply.
        if (blocked) {
            if (player != null) {
                cameraX = player.pos[1] + MathUtil.scale(50);
            }
        } else {
            if (minPosition < 0) {
                minPosition = 0;
            }
            offsetY = 0;

            if (hasSaveData()) {
                // The old value is kept so the pull and player shift below use the distance
                // actually moved.
                int n = cameraX;
                cameraX = MathUtil.clamp(cameraX, maxStepUp,
                        Actor.levelWidth + ((gameMode == 0 && flags[10] == 1)
                                ? MathUtil.scale(160)
                                : headerHeight));
                if (gameMode == 4) {
                    Actor.pullX = MathUtil.approach(Actor.pullX,
                            cameraX - n);
                }
                if (gameMode == 0
                        && player != null
                        && player.mode == 0
                        && cameraX - n > 0) {
                    // Only forward moves carry the player in mode 0, so the player keeps its place
                    // relative to the view.
                    player.pos[1] +=
                            cameraX - n;
                    player.refresh();
                }
                // Sort keys depend on the camera, so they are recomputed after every move.
                for (int i = 0; i < activeEntities.size(); ++i) {
                    Actor actor;
                    (actor =
                            (Actor) activeEntities.elementAt(i)).sortKey =
                            actor.computeSortKey();
                }
            }
        }
        // Applied on every path. attackRange is applied last, so it wins if scale(fadeStart) is
        // below it.
        if (cameraX
                >= MathUtil.scale(fadeStart)) {
            cameraX = MathUtil.scale(fadeStart);
        }
        if (cameraX < attackRange) {
            cameraX = attackRange;
        }
    }

    /**
     * Requires at least one waypoint. Bounds come from the first and last waypoints and from
     * entities at index 2 and up; entries 0 and 1 are left out.
     */
    private static void updateTrackLayout() {
        Actor first = activeTrack.waypoints[0];
        Actor last = activeTrack.waypoints[activeTrack.waypoints.length - 1];


        leftBound =
                first.minX();
        rightBound = last.maxX();

        for (int i = 2; i < activeEntities.size(); ++i) {
            Actor actor3 = (Actor) activeEntities.elementAt(i);
            int minX =
                    actor3.minX();
            int maxX = actor3.maxX();
            if (minX < leftBound) {
                leftBound = minX;
            }
            if (maxX > rightBound) {
                rightBound = maxX;
            }
        }
        // Holds the old offset for now; at the end it becomes this call's movement. For tracks
        // other than kind 1, that movement is 0.
        deltaX = scrollOffset2;

        if (activeTrack.kind == 1) {
            if (player.mode != 0
                    && player.mode != 1 &&
                    activeTrack.kind == 1) {
                int pMin =
                        player.minX();
                int pMax = player.maxX();
                if (pMin < leftBound) {
                    leftBound = pMin;
                }
                if (pMax > rightBound) {
                    rightBound = pMax;
                }
            }
            // params[6] is the travel direction, 1 or -1.
            int delta =
                    activeTrack.speed * activeTrack.params[6];

            if (activeTrack.params[6] ==
                    1) {
                if (activeTrack.speed > 0) {
                    // While the track is outside the view, the scroll runs at three times speed.
                    if (scrollOffset2 > first.pos[0]
                            || scrollOffset2 <
                            last.pos[0]
                            - MathUtil.scale(240)) {
                        delta *=
                                3;
                    }
                } else if (scrollOffset2 <=
                        first.minX()
                                - MathUtil.scale(20)
                        && scrollOffset2 >=
                        last.pos[0]
                                - MathUtil.scale(240)) {
                    // Stopped inside the view: with flags[1] == 0 it takes action (3, 21). With
                    // cursorRow 1 it starts a 10000 bonus period and clears cursorRow. Otherwise
                    // it restores speed from params[7].
                    if (flags[1] == 0) {
                        activeTrack.setAction(3, 21);
                    } else if (cursorRow == 1) {
                        activeTrack.setAction(6, 3);
                        bonusTime = 0x2710L;
                        bonusPending = true;
                        cursorRow = 0;
                    } else {
                        activeTrack.speed =
                                activeTrack.params[7];
                        activeTrack.setAction(3, 7);
                    }
                } else {
                    // Otherwise it creeps by scale(6) in the track's direction.
                    delta =
                            MathUtil.scale(6);
                }
            }

            if (activeTrack.params[6] == -1) {
                if (activeTrack.speed > 0) {
                    if (scrollOffset2 > first.pos[0]
                            - leftBound
                            || scrollOffset2 <
                            last.pos[0]
                                    - MathUtil.scale(240)) {
                        delta *=
                                3;
                    }
                } else if (scrollOffset2 <=
                        first.pos[0]
                                - leftBound
                        && scrollOffset2 >=
                        last.maxX()
                                + MathUtil.scale(20)
                                - MathUtil.scale(240)) {
                    if (flags[1] == 0) {
                        activeTrack.setAction(3, 21);
                    } else if (cursorRow == 1) {
                        activeTrack.setAction(6, 3);
                        bonusTime = 0x2710L;
                        bonusPending = true;
                        cursorRow = 0;
                    } else {
                        activeTrack.speed =
                                activeTrack.params[7];
                        activeTrack.setAction(3, 7);
                    }
                } else {
                    delta =
                            -MathUtil.scale(6);
                }
            }

            // Negated, so the scroll offset moves opposite to delta's sign; speedScale is in
            // thousandths.
            velocity =
                    -MathUtil.mul(speedScale, delta) / 1000;
            scrollOffset2 +=
                    velocity;

            // Wrap the scroll around once the track has left the screen
            if (activeTrack.params[6] ==
                    1) {
                if (scrollOffset2 < leftBound -
                        MathUtil.scale(240) -
                        MathUtil.scale(50)) {
                    // There is a 50% chance to reverse direction; flags[1] == 0 always keeps the
                    // direction. branchChance becomes 100 (130 in the other direction) with 70%
                    // odds, and 70 otherwise.
                    boolean flag =
                            MathUtil.randomBetween(0, 100) < 50;

                    if (flags[1] == 0) {
                        flag = false;
                    } else {
                        boolean flag2;
                        if (flag2 =
                                MathUtil.randomBetween(0, 100) < 70) {
                            branchChance = 100;
                        } else {
                            branchChance = 70;
                        }
                    }
                    if (!flag) {
                        if (player.mode == 0
                                || player.mode == 1) {
                            // The player keeps its distance from the scroll offset. Example: pos
                            // 300 at offset -600, with rightBound + scale(50) = 450, becomes 450 +
                            // 900 = 1350.
                            player.pos[0] =
                                    rightBound + MathUtil.scale(50) + (player.pos[0] -
                                            scrollOffset2);
                            player.path =
                                    player.buildPath();
                            player.refresh();
                        }
                        scrollOffset2 =
                                rightBound + MathUtil.scale(50);
                    } else {
                        // Reversing to -1 targets the last waypoint and sets direction 1. The
                        // opposite branch targets the first waypoint and sets direction 0.
                        activeTrack.params[6] =
                                -1;
                        activeTrack.target =
                                activeTrack.waypoints[activeTrack.waypoints.length - 1];
                        if (player.mode == 0
                                || player.mode == 1) {
                            player.pos[0] =
                                    leftBound - MathUtil.scale(240) - MathUtil.scale(50) + (player.pos[0] -
                                            scrollOffset2);
                            player.path =
                                    player.buildPath();
                            player.refresh();
                        }
                        scrollOffset2 =
                                leftBound - MathUtil.scale(240) -
                                        MathUtil.scale(50);
                        activeTrack.direction =
                                1;
                    }
                }
            } else if (activeTrack.params[6] ==
                    -1 &&
                    scrollOffset2 > rightBound + MathUtil.scale(50)) {
                boolean flag =
                        MathUtil.randomBetween(0, 100) < 50;

                if (flags[1] == 0) {
                    flag = false;
                } else {
                    boolean flag2;
                    if (flag2 =
                            MathUtil.randomBetween(0, 100) < 70) {
                        branchChance = 130;
                    } else {
                        branchChance = 70;
                    }
                }
                if (!flag) {
                    if (player.mode == 0
                            || player.mode == 1) {
                        player.pos[0] =
                                leftBound - MathUtil.scale(240) -
                                        MathUtil.scale(50) + (player.pos[0] -
                                        scrollOffset2);
                        player.path =
                                player.buildPath();
                        player.refresh();
                    }
                    scrollOffset2 =
                            leftBound - MathUtil.scale(240) -
                                    MathUtil.scale(50);
                } else {
                    activeTrack.params[6] =
                            1;
                    activeTrack.target =
                            activeTrack.waypoints[0];
                    if (player.mode == 0
                            || player.mode == 1) {
                        player.pos[0] =
                                rightBound + MathUtil.scale(50) + (player.pos[0] -
                                        scrollOffset2);
                        player.path =
                                player.buildPath();
                        player.refresh();
                    }
                    scrollOffset2 =
                            rightBound + MathUtil.scale(50);
                    activeTrack.direction =
                            0;
                }
            }
        }
        deltaX =
                scrollOffset2 - deltaX;
    }

    /**
     * Returns false (not hidden) with no player, in player mode 5, or with flags[3] == 1 and boss
     * kind 0. It also returns false when left() is at most cameraX - boardLeft and right() is at
     * least cameraX - attackRange + MODE_PLAY.
     */
    private static boolean isSpriteHidden() {
        if (player == null) {
            return false;
        }
        if (player.mode == 5) {
            return false;
        }
        if (flags[3] == 1
                && boss.kind == 0) {
            return false;
        }
        if (player.left() <= cameraX - boardLeft
                && player.right() >= cameraX - attackRange + MODE_PLAY) {
            return false;
        }
        return true;
    }


}
