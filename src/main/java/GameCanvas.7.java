import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static GloftWOBL midlet;
    public static Graphics g;
    public static boolean active;
    public static int mode2;
    public static long lastFrameTime;
    public static long frameStartTime;
    public static boolean musicStarted;
    public static boolean visible;
    public static int tickCount;
    public static int frameCount;
    public static int stepCount;
    public static int loopCount;
    public static int phase;
    public static boolean loaded;
    public static boolean started;
    public static boolean ready;
    public static boolean pending;
    public static int timer;
    public static boolean locked;
    public static boolean blocked;
    public static int scrollOffset;
    public static int fadeTarget;
    public static boolean hasFocus;
    public static boolean fireHeld;
    public static boolean firstRun;
    static final int[] lookupTable;
    public static boolean hasPendingItem;
    public static boolean hasPendingLevel;
    public static int subState;
    public static byte[] saveBuffer;
    public static boolean updating;
    public static int stackDepth;
    public static int[][] menuTable;
    public static int cursorX;
    public static boolean aligned;
    public static int cursorY;
    public static int transitionStep;
    public static int dragY;
    public static int dragState;
    public static int barPosition;
    public static int barOffset;
    public static boolean dirtyScreen;
    public static boolean compactLayout;
    public static boolean backPressed;
    public static boolean fromMenu;
    static int actionTimer;
    static int bonusCount;
    static int chainCount;
    static int menuScroll;
    public static int lastKey;
    public static String[] labels;
    public static Sprite[] sprites;
    public static int gameMode;
    public static boolean frameReady;
    public static int countA;
    public static int currentLevel;
    public static final int[] highlightIds;
    public static int slotIndex;
    static int animMode;
    public static boolean hintShown;
    public static byte[] saveData;
    public static boolean gameOver4;
    public static int[] cache;
    public static int animId;
    public static int animState;
    public static int labelBaseY;
    public static long lastDrawTime;
    public static long idleTimeout;

    // Handles menu input for the current screen.
    private void handleInput() {
        switch (subState) {
            case 1:
                if (isKeyLatched(1025)) {
                    if (bonusCount > 0) {
                        bonusCount--;
                        cursorX = 0;
                    }
                    // The window ignores the first two rows: it only moves up when bonusCount is 2
                    // or more and sits above menuScroll + 2. It is clamped so it never goes below
                    // 0.
                    if (bonusCount < menuScroll + 2 && bonusCount >= 2) {
                        --menuScroll;
                        if (menuScroll < 0) {
                            menuScroll = 0;
                        }
                    }
                }
                if (isKeyLatched(65538)) {
                    if (bonusCount < MenuData.mainItemCount - 1) {
                        bonusCount = bonusCount + 1;
                        cursorX = 0;
                    }
                    if (bonusCount == 2) {
                        menuScroll = 0;
                    }
                    // Scrolls one row once the cursor is three rows past the window top, counted
                    // after the first two rows. E.g. bonusCount 5, menuScroll 0 gives 5 - 0 - 2 =
                    // 3, so menuScroll becomes 1.
                    if (bonusCount > 1 && bonusCount - menuScroll - 2 >= 3) {
                        if (bonusCount < MenuData.mainItemCount) {
                            menuScroll = menuScroll + 1;
                        }
                    }
                }
                if (isKeyLatched(2105360) && (transitionStep == 6 || transitionStep == 0)) {
                    isTouchActive();
                    resetMenu(0);
                }
                // Selection takes effect only when transitionStep is 6 and dragY is 1.
                // resetMenu(1) runs first on every path, including the default return.
                if ((transitionStep == 6) && (dragY == 1)) {
                    resetMenu(1);
                    switch (MenuData.mainItems[bonusCount]) {
                        case 2:
                            startFromMenu(0);
                            gameOver4 = false;
                            break;
                        default:
                            return;
                        case 3:
                            pushState();
                            subState = 16;
                            fromMenu = true;
                            bonusCount = 0;
                            menuScroll = 0;
                            gameOver4 = true;
                            return;
                        case 7:
                            pushState();
                            subState = 6;
                            compactLayout = true;
                            bonusCount = 0;
                            return;
                        case 8:
                            pushState();
                            subState = 4;
                            compactLayout = true;
                            bonusCount = 0;
                            return;
                        case 9:
                            pushState();
                            subState = 5;
                            bonusCount = 0;
                            // 400 - 125 = 275, the upper end of the range screen 5 keeps
                            // barPosition in.
                            barPosition = 400 - 125;
                            dirtyScreen = true;
                            return;
                        case 10:
                            pushState();
                            subState = 3;
                            // bonusCount 1 preselects the dialog row that just pops back, so a
                            // stray confirm does not commit.
                            bonusCount = 1;
                            break;
                        case 34:
                            pushState();
                            subState = 26;
                            bonusCount = 0;
                            menuScroll = 0;
                            // Row 0 of the story menu depends on saveData[26]: 0 shows item 16,
                            // otherwise item 1. This must be set before subState 26 handles a
                            // confirm.
                            if (saveData[26] == 0) {
                                MenuData.storyItems[0] = 16;
                            } else {
                                MenuData.storyItems[0] = 1;
                            }
                            // A failed load is swallowed so the screen still opens. sprites[32]
                            // stays null and the load is tried again next time.
                            try {
                                if (sprites[32] == null) {
                                    runCommand(35);
                                }
                            } catch (Exception exc) {
                            }
                            gameOver4 = false;
                            return;
                    }
                    return;
                }
                return;
            case 2:
                if (isKeyLatched(1025) && bonusCount > 0) {
                    bonusCount--;
                    cursorX = 0;
                }
                if (isKeyLatched(65538) && bonusCount < MenuData.pauseItemCount - 1) {
                    bonusCount++;
                    cursorX = 0;
                }
                // Four-row window: scrolls down when the cursor reaches the fifth visible row and
                // back up when it moves above the window top.
                if (bonusCount - menuScroll >= 4 && bonusCount < MenuData.pauseItemCount) {
                    menuScroll++;
                }
                if ((bonusCount < menuScroll) && (bonusCount >= 0)) {
                    --menuScroll;
                }
                // Fire is accepted here only while cursorY is 2. The action runs later, when
                // actionTimer reads 0.
                if (isKeyLatched(2105360) && (cursorY == 2)) {
                    dirtyScreen = false;
                    actionTimer = 6;
                    isTouchActive();
                    resetMenu(0);
                }
                // Runs once per countdown: actionTimer is parked at -1 so this block does not
                // repeat on the following frames.
                if (actionTimer == 0) {
                    actionTimer = -1;
                    if (MenuData.pauseItems[bonusCount] == 47) {
                        aligned = false;
                    } else {
                        resetMenu(2);
                    }
                }
                if ((transitionStep == 6) && (dragY == 1)) {
                    resetMenu(1);
                    switch (MenuData.pauseItems[bonusCount]) {
                        default:
                            break;
                        case 7:
                            pushState();
                            subState = 6;
                            compactLayout = false;
                            bonusCount = 1;
                            break;
                        case 8:
                            pushState();
                            subState = 4;
                            compactLayout = false;
                            bonusCount = 0;
                            break;
                        case 10:
                            pushState();
                            subState = 3;
                            bonusCount = 1;
                            break;
                        // Items 48, 49, 51 and 10 all open the same dialog. The pushed row tells
                        // case 3 which one was picked.
                        case 48:
                            pushState();
                            subState = 3;
                            bonusCount = 1;
                            break;
                        case 49:
                            pushState();
                            subState = 3;
                            bonusCount = 1;
                            break;
                        case 51:
                            pushState();
                            subState = 3;
                            bonusCount = 1;
                            break;
                    }
                }
                if (isKeyLatched(1048576) && (cursorY == 2)) {
                    aligned = false;
                    cursorY = 2;
                    return;
                }
                return;
            case 3:
                dirtyScreen = true;
                if (isKeyLatched(1025) || isKeyLatched(65538)) {
                    bonusCount = bonusCount == 1 ? 0 : 1;
                }
                if (isKeyLatched(2105360)) {
                    // Confirmation dialog: the action comes from the row pushed last. Column 0 is
                    // the screen it was opened from (1, 4 or 2 are handled here) and column 1 is
                    // the row selected there, since popState restores columns 0, 1 and 2 into
                    // subState, bonusCount and menuScroll.
                    if (menuTable[stackDepth - 1][0] == 1) {
                        if (bonusCount == 0) {
                            mode2 = 8;
                        }
                        if (bonusCount == 1) {
                            popState();
                            subState = menuTable[stackDepth][0];
                            bonusCount = menuTable[stackDepth][1];
                            menuScroll = menuTable[stackDepth][2];
                            cursorX = 0;
                            return;
                        }
                    } else if (menuTable[stackDepth - 1][0] == 4) {
                        // The options screen's row 0 pops back and then calls resetState. No
                        // return follows, so the bonusCount == 1 test below reads the restored
                        // value.
                        if (bonusCount == 0) {
                            popState();
                            subState = menuTable[stackDepth][0];
                            bonusCount = menuTable[stackDepth][1];
                            menuScroll = menuTable[stackDepth][2];
                            resetState();
                        }
                        if (bonusCount == 1) {
                            popState();
                            subState = menuTable[stackDepth][0];
                            bonusCount = menuTable[stackDepth][1];
                            menuScroll = menuTable[stackDepth][2];
                            cursorX = 0;
                            return;
                        }
                    } else if (menuTable[stackDepth - 1][0] == 2) {
                        // Opened from subState 2: the row index stored in column 1 picks the
                        // action. Row 1 of the dialog always pops back; row 0 commits.
                        if (menuTable[stackDepth - 1][1] == MenuData.retryItem) {
                            if (bonusCount == 0) {
                                clearStateStack();
                                setMusicOn(false);

                                // A gameMode outside 0 to 4 leaves mode2 unchanged, so the stack
                                // is cleared and music stopped with no new mode.
                                if (gameMode == 0) {
                                    g.setColor(0x5B66F5);
                                    g.fillRect(0, 0, 240, 25);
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
                            if (bonusCount == 1) {
                                popState();
                                subState = menuTable[stackDepth][0];
                                bonusCount = menuTable[stackDepth][1];
                                menuScroll = menuTable[stackDepth][2];
                                cursorX = 0;
                                return;
                            }
                        } else if (menuTable[stackDepth - 1][1] == MenuData.mainMenuItem) {
                            if (bonusCount == 0) {
                                clearStateStack();
                                lastKey = -1;
                                hasFocus = true;
                                mode2 = 61;
                                countA = 0;
                            }
                            if (bonusCount == 1) {
                                popState();
                                subState = menuTable[stackDepth][0];
                                bonusCount = menuTable[stackDepth][1];
                                menuScroll = menuTable[stackDepth][2];
                                cursorX = 0;
                                return;
                            }
                        } else if (menuTable[stackDepth - 1][1] == MenuData.restartItem) {
                            if (bonusCount == 0) {
                                fireHeld = true;
                                mode2 = 61;
                                countA = 0;
                                clearStateStack();
                            }
                            if (bonusCount == 1) {
                                popState();
                                subState = menuTable[stackDepth][0];
                                bonusCount = menuTable[stackDepth][1];
                                menuScroll = menuTable[stackDepth][2];
                                cursorX = 0;
                                return;
                            }
                        } else if (menuTable[stackDepth - 1][1] == MenuData.exitItem) {
                            if (bonusCount == 0) {
                                mode2 = 8;
                            }
                            if (bonusCount == 1) {
                                popState();
                                subState = menuTable[stackDepth][0];
                                bonusCount = menuTable[stackDepth][1];
                                menuScroll = menuTable[stackDepth][2];
                                cursorX = 0;
                                return;
                            }
                        }
                    }
                }
                return;
            case 4:
                if (isKeyLatched(1025)) {
                    if (bonusCount > 0) {
                        bonusCount--;
                        cursorX = 0;
                    }
                }
                if (isKeyLatched(65538)) {
                    // Upper bound is 1 with compactLayout and 0 without, e.g. (2 - 1) - 1 = 0 when
                    // compactLayout is false.
                    if (bonusCount < (compactLayout ? 2 : 1) - 1) {
                        bonusCount++;
                        cursorX = 0;
                    }
                }
                if (isKeyLatched(2105360)) {
                    actionTimer = 6;
                }

                // Back sets backPressed and waits for the transition, then pops. Any other
                // finished transition opens the confirmation dialog with row 1 preselected.
                if ((transitionStep == 6) && (dragY == 1)) {

                    resetMenu(1);
                    if (backPressed) {
                        backPressed = false;
                        popState();
                        subState = menuTable[stackDepth][0];
                        bonusCount = menuTable[stackDepth][1];
                        menuScroll = menuTable[stackDepth][2];
                    } else {
                        pushState();
                        subState = 3;
                        bonusCount = 1;
                    }
                }
                if ((actionTimer == 0)) {
                    actionTimer = -1;
                    switch (MenuData.optionItems[bonusCount]) {
                        case 20:
                            if (musicStarted) {
                                isTouchActive();
                            }

                            // Toggles music. Sound 5 plays only when this press turned it on.
                            musicStarted = !musicStarted;

                            if (musicStarted) {
                                playSound(5, 1);
                            }
                            break;
                        case 25:
                            if (musicStarted) {
                                isTouchActive();
                                playSound(5, 1);
                            }
                            resetMenu(2);
                            break;
                        case 56:
                            if (musicStarted) {
                                isTouchActive();
                                playSound(5, 1);
                            }

                            // Cycles saveData[0] through 0, 1, 2 and saves right away, e.g. 2 goes
                            // to (2 + 1) % 3 = 0.
                            saveData[0] = (byte) ((saveData[0] + 1) % 3);
                            saveGame(true);
                            break;
                        default:
                            break;
                    }
                }
                if (isKeyLatched(1048576)) {
                    backPressed = true;
                    resetMenu(2);
                    return;
                }
                return;
            case 5:
                // Holding 1025 raises barPosition by 10. Past 400 - 125 = 275 it wraps to 400 -
                // 303 - barOffset = 97 - barOffset.
                if (isHeld(1025)) {
                    barPosition += 10;
                    if (barPosition > 400 - 125) {
                        barPosition = 400 - 303 - barOffset;
                    }
                }
                if (isHeld(65538)) {
                    barPosition -= 10;

                }
                // Checked every frame, so a bar below 97 - barOffset wraps to 275 whichever key
                // moved it.
                if (barPosition < 400 - 303 - barOffset) {
                    barPosition = 400 - 125;
                }
                if (isKeyLatched(1048576)) {
                    popState();
                    subState = menuTable[stackDepth][0];
                    bonusCount = menuTable[stackDepth][1];
                    menuScroll = menuTable[stackDepth][2];
                    cursorX = 0;
                    return;
                }
                return;
            case 6:
                if (isKeyLatched(1025)) {
                    // Outside compactLayout the cursor cannot go above row 1, so row 0 is never
                    // selectable. The lower limit is 5 in both layouts.
                    if (compactLayout) {
                        if (bonusCount > 0) {
                            bonusCount--;
                            cursorX = 0;
                        }
                    } else if (bonusCount > 1) {
                        bonusCount--;
                        cursorX = 0;
                    }
                }
                if (isKeyLatched(65538)) {
                    if (compactLayout) {
                        if (bonusCount < 5) {
                            bonusCount++;
                            cursorX = 0;
                        }
                    } else if (bonusCount < 5) {
                        bonusCount++;
                        cursorX = 0;
                    }
                }
                if (isKeyLatched(2105360) && dirtyScreen) {
                    resetMenu(0);
                }
                if (isKeyLatched(1048576) && dirtyScreen) {
                    resetMenu(2);
                    backPressed = true;
                }
                if ((transitionStep == 6) && (dragY == 1)) {
                    resetMenu(1);
                    if (backPressed) {
                        backPressed = false;
                        if (compactLayout) {

                            // From the main menu, back returns to main-menu row mainItems.length -
                            // 4 with the window three rows above it. E.g. length 9 gives
                            // bonusCount 5 and menuScroll 2, and a negative result is floored at
                            // 0.
                            clearStateStack();
                            subState = 1;
                            bonusCount = MenuData.mainItems.length - 4;
                            if (bonusCount > 0) {

                                menuScroll = ((bonusCount - 1) - 2) >= 0 ? ((bonusCount - 1) - 2) : 0;
                            }
                        } else {
                            // From the pause menu the return spot is fixed at subState 2, row 3,
                            // scroll 1 rather than the values read back from menuTable.
                            popState();
                            subState = 2;
                            bonusCount = 3;
                            menuScroll = 1;
                        }
                        return;
                    }
                    switch (MenuData.extrasItems[bonusCount]) {
                        case 4:
                            pushState();
                            subState = 25;
                            break;
                        case 27:
                            pushState();
                            subState = 7;
                            scrollOffset = 0;
                            dirtyScreen = true;
                            break;
                        case 28:
                            pushState();
                            subState = 9;
                            dirtyScreen = true;
                            break;
                        case 29:
                            pushState();
                            subState = 8;
                            dirtyScreen = true;
                            break;
                        case 32:
                            pushState();
                            subState = 10;
                            dirtyScreen = true;
                            // Loads sprites[20] and initialises MathUtil once. Case 10 drops
                            // sprites[20] again on exit only in compactLayout, so the next visit
                            // reloads it.
                            try {
                                if (sprites[20] == null) {
                                    runCommand(23);
                                    MathUtil.init();
                                }
                            } catch (Exception ex) {
                            }
                            break;
                        case 33:
                            pushState();
                            subState = 11;
                            scrollOffset = 0;
                            dirtyScreen = true;
                            break;
                        default:
                            break;
                    }
                    // Every extras entry starts its screen at menuScroll 0.
                    menuScroll = 0;
                    return;
                }
                return;
            case 7:
                if (isKeyLatched(65538) && fadeTarget > 0) {
                    // Steps of 10 can overshoot fadeTarget by up to 9 before the next press snaps
                    // back to it. The same holds below 0 going up.
                    if (scrollOffset < fadeTarget) {
                        scrollOffset += 10;
                    } else {
                        scrollOffset = fadeTarget;
                    }
                }
                if (isKeyLatched(1025) && fadeTarget > 0) {
                    if (scrollOffset > 0) {
                        scrollOffset -= 10;
                    } else {
                        scrollOffset = 0;
                    }
                }
                // menuScroll cycles through four pages, 0..3, wrapping both ways. Paging resets
                // scrollOffset to the top.
                if (isKeyLatched(4100)) {
                    if (menuScroll >= 1) {
                        menuScroll--;
                    } else {
                        menuScroll = 3;
                    }
                    scrollOffset = 0;
                }
                if (isKeyLatched(16392)) {
                    if (menuScroll + 1 < 4) {
                        menuScroll++;
                    } else {
                        menuScroll = 0;
                    }
                    scrollOffset = 0;
                }
                if (isKeyLatched(1048576)) {
                    popState();
                    subState = menuTable[stackDepth][0];
                    bonusCount = menuTable[stackDepth][1];
                    menuScroll = menuTable[stackDepth][2];
                    resetMenu(1);
                    return;
                }
                return;
            case 8:
            case 9:
                if (isKeyLatched(1048576)) {
                    popState();
                    subState = menuTable[stackDepth][0];
                    bonusCount = menuTable[stackDepth][1];
                    menuScroll = menuTable[stackDepth][2];
                    resetMenu(1);
                    return;
                }
                return;
            case 10:
                // Six cells in rows of three (compactLayout) or two. Vertical keys move one row
                // and wrap. E.g. with 3 columns, 0 wraps up to 3 and 3 + 3 = 6 wraps down to 0;
                // with 2 columns, 0 wraps up to 4.
                int columns = 3;
                if (!compactLayout) {
                    columns = 2;
                }
                if (isKeyLatched(4100)) {
                    if (menuScroll >= columns) {
                        menuScroll -= columns;
                    } else {
                        menuScroll = 6 - columns;
                    }
                }
                if (isKeyLatched(16392)) {
                    if (menuScroll + columns < 6) {
                        menuScroll += columns;
                    } else {
                        menuScroll = 0;
                    }
                }
                if (isKeyLatched(1048576)) {
                    popState();
                    subState = menuTable[stackDepth][0];
                    bonusCount = menuTable[stackDepth][1];
                    menuScroll = menuTable[stackDepth][2];
                    if (compactLayout) {
                        sprites[20] = null;
                    }
                    resetMenu(1);
                    return;
                }
                return;
            case 11:
                if (isKeyLatched(65538) && fadeTarget > 0) {
                    if (scrollOffset < fadeTarget) {
                        scrollOffset += 10;
                    } else {
                        scrollOffset = fadeTarget;
                    }
                }
                if (isKeyLatched(1025) && fadeTarget > 0) {
                    if (scrollOffset > 0) {
                        scrollOffset -= 10;
                    } else {
                        scrollOffset = 0;
                    }
                }
                // menuScroll cycles through seven pages, 0..6.
                if (isKeyLatched(4100)) {
                    if (menuScroll >= 1) {
                        menuScroll--;
                    } else {
                        menuScroll = 6;
                    }
                    scrollOffset = 0;
                }
                if (isKeyLatched(16392)) {
                    if (menuScroll + 1 < 7) {
                        menuScroll++;
                    } else {
                        menuScroll = 0;
                    }
                    scrollOffset = 0;
                }
                if (isKeyLatched(1048576)) {
                    popState();
                    subState = menuTable[stackDepth][0];
                    bonusCount = menuTable[stackDepth][1];
                    menuScroll = menuTable[stackDepth][2];
                    resetMenu(1);
                    return;
                }
                return;
            case 13:
                dirtyScreen = true;
                // bonusCount cycles 0..7 with wrap-around in both directions.
                if (isKeyLatched(4100)) {
                    if (bonusCount > 0) {
                        bonusCount--;
                    } else {
                        bonusCount = 7;
                    }
                    cursorX = 0;
                }
                if (isKeyLatched(16392)) {
                    if (bonusCount < 7) {
                        bonusCount++;
                    } else {
                        bonusCount = 0;
                    }
                    cursorX = 0;
                }
                if (isKeyLatched(1048576)) {
                    popState();
                    subState = menuTable[stackDepth][0];
                    bonusCount = menuTable[stackDepth][1];
                    menuScroll = menuTable[stackDepth][2];
                    resetMenu(1);
                    return;
                }
                return;
            case 14:
                if (isKeyLatched(1048576)) {
                    popState();
                    subState = menuTable[stackDepth][0];
                    bonusCount = menuTable[stackDepth][1];
                    menuScroll = menuTable[stackDepth][2];
                    cursorX = 0;
                    return;
                }
                return;
            case 15:
                slotIndex = bonusCount;
                // While the byte at 57 + saveData[141] equals 2, saveData[141] advances by one
                // each frame. It is capped at 6, so the highest byte read here is 57 + 6 = 63.
                if (saveData[57 + saveData[141]] == 2) {
                    saveData[141] = (byte) (saveData[141] + 1);
                    if (saveData[141] > 6) {
                        saveData[141] = 6;
                    }
                }
                if (isKeyLatched(1025)) {
                    if (bonusCount > 0) {
                        bonusCount--;
                        cursorX = 0;
                    }
                    slotIndex = bonusCount;
                }
                if (isKeyLatched(65538)) {
                    if (bonusCount < 3) {
                        bonusCount++;
                        cursorX = 0;
                    }
                    slotIndex = bonusCount;
                }
                if (bonusCount - menuScroll >= 4 && bonusCount < 4) {
                    menuScroll++;
                }
                if (bonusCount < menuScroll && bonusCount >= 0) {
                    --menuScroll;
                }
                if (isKeyLatched(1048576)) {
                    backPressed = true;
                    resetMenu(2);
                }
                if (isKeyLatched(2105360)) {
                    // Only slots up to saveData[141] can be chosen; a higher row shows the message
                    // instead of confirming.
                    if (bonusCount <= saveData[141]) {
                        actionTimer = 6;
                        resetMenu(0);
                    } else {
                        resetMessageTimer();
                    }
                }
                if ((transitionStep == 6) && (dragY == 1)) {
                    resetMenu(1);
                    if (backPressed) {
                        backPressed = false;
                        subState = 26;
                        if (saveData[26] == 0) {
                            MenuData.storyItems[0] = 16;
                        } else {
                            MenuData.storyItems[0] = 1;
                        }
                        bonusCount = 0;
                        menuScroll = 0;
                        return;
                    }
                    // Slot 0 skips the saveData[141] check and is always playable. Other slots are
                    // checked again below before saving.
                    if (slotIndex == 0) {
                        mode2 = 9;
                        saveData[41 + slotIndex] = 1;
                        saveData[142] = 1;
                        saveGame(true);
                        return;
                    }
                    if (bonusCount > saveData[141]) {
                        return;
                    }
                    mode2 = 9;
                    saveData[41 + slotIndex] = 1;
                    if (slotIndex > saveData[141]) {
                        saveData[141] = (byte) slotIndex;
                    }
                    saveData[142] = 1;
                    saveGame(true);
                    return;
                }
                return;

            case 16:
                // lastKey records the screen that was last handling input.
                lastKey = subState;

                if (isKeyLatched(1025) && bonusCount > 0) {
                    bonusCount--;
                    cursorX = 0;
                }
                if (isKeyLatched(65538) && bonusCount < 7) {
                    bonusCount++;
                    cursorX = 0;
                }

                // Five-row window over the eight rows 0..7. E.g. bonusCount 5 with menuScroll 0
                // scrolls to 1.
                if (bonusCount - menuScroll >= 5 && bonusCount < 8) {
                    menuScroll++;
                }
                if (bonusCount < menuScroll && bonusCount >= 0) {
                    --menuScroll;
                }
                if (isKeyLatched(2105360)) {
                    if (checkMission(bonusCount, 1)) {
                        resetMenu(0);
                    } else {
                        resetMessageTimer();
                    }
                }
                if ((transitionStep == 6) && (dragY == 1)) {
                    resetMenu(1);
                    // Back clears the whole stack and returns to main-menu row 2 with the window
                    // at the top.
                    if (backPressed) {
                        backPressed = false;
                        clearStateStack();
                        subState = 1;
                        lastKey = -1;
                        bonusCount = 2;
                        menuScroll = 0;
                        gameOver4 = false;
                        playSound(0, 1);
                    } else {
                        switch (MenuData.collectionItems[bonusCount]) {
                            case 36:
                                subState = 17;
                                break;
                            case 37:
                                subState = 20;
                                break;
                            case 38:
                                subState = 18;
                                break;
                            case 39:
                                subState = 19;
                                break;
                            case 40:
                                subState = 21;
                                break;
                            case 41:
                                startFromMenu(5);
                                break;
                            case 42:
                                startFromMenu(6);
                                break;
                            case 43:
                                subState = 22;
                                break;
                            case 44:
                                startFromMenu(7);
                                break;
                            default:
                                break;
                        }
                        menuScroll = 0;
                        bonusCount = 0;
                    }
                }
                // Back is ignored in a frame where fire is also latched, so a confirm takes
                // priority.
                if (isKeyLatched(1048576) && !isKeyLatched(2105360)) {
                    resetMenu(2);
                    fromMenu = false;
                    backPressed = true;
                    return;
                }
                return;
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
                lastKey = subState;

                // Screens 17 to 21 have five rows; screen 22 has four.
                int itemCount = 5;
                if (subState == 22) {
                    itemCount = 4;
                }
                if (isKeyLatched(1025) && bonusCount > 0) {
                    bonusCount--;
                    cursorX = 0;
                }
                if (isKeyLatched(65538) && bonusCount < itemCount - 1) {
                    bonusCount++;
                    cursorX = 0;
                }
                if (bonusCount - menuScroll >= 5 && bonusCount < itemCount) {
                    menuScroll++;
                }
                if (bonusCount < menuScroll && bonusCount >= 0) {
                    --menuScroll;
                }
                if (isKeyLatched(2105360)) {
                    // The && binds tighter than ||, so screen 22 always proceeds and screens 17 to
                    // 21 proceed only if checkCompletion passes. The index packs five rows per
                    // screen, e.g. subState 19 with bonusCount 2 gives (19 - 17) * 5 + 2 = 12.
                    if (checkCompletion((subState - 17) * 5 + bonusCount, 1, 1) && subState != 22
                            || (subState == 22)) {
                        resetMenu(0);
                    } else {
                        resetMessageTimer();
                    }
                }
                if ((transitionStep == 6) && (dragY == 1)) {
                    resetMenu(1);
                    if (backPressed) {
                        backPressed = false;
                        // Each sub-screen returns to its own row on the list screen, with the
                        // window one row above it, clamped to 0..3. E.g. screen 22 gives
                        // bonusCount 7, then 6, then menuScroll 3.
                        if (subState == 22) {
                            bonusCount = 7;
                        } else if (subState == 17) {
                            bonusCount = 0;
                        } else if (subState == 20) {
                            bonusCount = 4;
                        } else if (subState == 18) {
                            bonusCount = 3;
                        } else if (subState == 19) {
                            bonusCount = 1;
                        } else if (subState == 21) {
                            bonusCount = 2;
                        }
                        menuScroll = bonusCount;
                        if (bonusCount > 0) {
                            menuScroll = bonusCount - 1;
                        }
                        if (menuScroll > 3) {
                            menuScroll = 3;
                        }
                        subState = 16;
                    } else {
                        drawMenuBox(subState, bonusCount);
                    }
                }
                if ((isKeyLatched(1048576))) {
                    resetMenu(2);
                    backPressed = true;
                    return;
                }
                return;
            case 23:

                if (isKeyLatched(4100)) {
                    // bonusCount cycles 0..3. Adding 4 before % 4 keeps it non-negative, e.g. (0 -
                    // 1 + 4) % 4 = 3. Changing entry resets the bar to 400 - 159 = 241 and
                    // dragState to 0.
                    bonusCount = (bonusCount - 1 + 4) % 4;
                    barPosition = 400 - 159;
                    dragState = 0;
                }
                if (isKeyLatched(16392)) {
                    bonusCount = (bonusCount + 1) % 4;
                    barPosition = 400 - 159;
                    dragState = 0;
                }
                // The bar moves only when the byte at 57 + bonusCount is positive. Going past 241
                // wraps to 400 - 285 - dragState = 115 - dragState, and anything below that wraps
                // back to 241.
                if (((isHeld(1025) || isPressedIn(106, 94, 48, 35, false))) && saveData[57 + bonusCount] > 0) {
                    barPosition += 10;
                    if (barPosition > 400 - 159) {
                        barPosition = 400 - 285 - dragState;
                    }
                }
                if (((isHeld(65538) || isPressedIn(106, 273, 48, 35, false))) && saveData[57 + bonusCount] > 0) {
                    barPosition -= 10;
                }
                if (barPosition < 400 - 285 - dragState) {
                    barPosition = 400 - 159;
                }
                if (isKeyLatched(1048576)) {
                    resetMenu(1);
                    popState();
                    subState = menuTable[stackDepth][0];
                    bonusCount = menuTable[stackDepth][1];
                    menuScroll = menuTable[stackDepth][2];
                    return;
                }
                return;
            case 24:
                dirtyScreen = true;
                if (isKeyLatched(4100)) {
                    // bonusCount cycles 0..7 and chainCount stays 0..1. Changing bonusCount resets
                    // chainCount.
                    bonusCount = (bonusCount - 1 + 8) % 8;
                    chainCount = 0;
                }
                if (isKeyLatched(16392)) {
                    bonusCount = (bonusCount + 1) % 8;
                    chainCount = 0;
                }
                if (isKeyLatched(1025)) {
                    if (chainCount > 0) {
                        chainCount--;
                    }
                }
                if (isKeyLatched(65538)) {
                    if (chainCount < 1) {
                        chainCount++;
                    }
                }

                if (isKeyLatched(1048576)) {
                    resetMenu(1);
                    popState();
                    subState = menuTable[stackDepth][0];
                    bonusCount = menuTable[stackDepth][1];
                    menuScroll = menuTable[stackDepth][2];

                    // Writes the 32 working bytes back to saveData[102..133], the same range
                    // copied into saveBuffer when screen 24 was opened from story item 109, then
                    // saves.
                    for (int i = 0; i < 4 * 8; i++) {
                        saveData[102 + i] = saveBuffer[i];
                    }
                    saveGame(true);
                    return;
                }
                return;
            case 25:
                if (isKeyLatched(1025)) {
                    if (bonusCount > 0) {
                        bonusCount--;
                        cursorX = 0;
                    }
                }
                if (isKeyLatched(65538)) {
                    if (bonusCount < 1) {
                        bonusCount++;
                        cursorX = 0;
                    }
                }
                if (isKeyLatched(2105360)) {
                    actionTimer = 6;
                    resetMenu(0);
                }
                if ((transitionStep == 6) && (dragY == 1)) {
                    resetMenu(1);
                    if (backPressed) {
                        backPressed = false;
                        subState = 6;
                        compactLayout = true;
                        bonusCount = 0;
                    } else {

                        // slotIndex is forced to 0, so setCondFlag(2, 1 << 0) passes 1.
                        slotIndex = 0;

                        mode2 = 4;
                        animMode = 0;
                        // Item ids 60, 61 and 62 choose currentLevel 54, 55 and 56. Any other id
                        // keeps the current value.
                        switch (MenuData.modeItems[bonusCount]) {
                            case 60:
                                currentLevel = 54;
                                break;
                            case 61:
                                currentLevel = 55;
                                break;
                            case 62:
                                currentLevel = 56;
                                break;
                            default:
                                break;
                        }
                        hasPendingItem = false;
                        hasPendingLevel = false;
                        // An exception here is printed and ignored; bonusCount is still reset and
                        // mode2 is already 4.
                        try {
                            setCondFlag(0, 3);
                            setCondFlag(2, 1 << slotIndex);
                            buildHint();
                        } catch (Exception exc) {
                            exc.printStackTrace();
                        }
                        bonusCount = 0;
                    }
                }
                if (isKeyLatched(1048576)) {
                    resetMenu(2);
                    backPressed = true;
                    return;
                }
                return;
            case 26:
                if (isKeyLatched(1025)) {
                    if (bonusCount > 0) {
                        bonusCount--;
                        cursorX = 0;
                    }
                    // Moves the window up once the cursor sits above menuScroll + 1, and only
                    // while bonusCount is at least 1.
                    if ((bonusCount < menuScroll + 1) && (bonusCount >= 1)) {
                        --menuScroll;
                    }
                }
                if (isKeyLatched(65538)) {
                    if (bonusCount < 4) {
                        bonusCount++;
                        cursorX = 0;
                    }
                    System.out.println(bonusCount);
                    if (bonusCount == 1) {
                        menuScroll = 0;
                    }
                    if (bonusCount > 0) {

                        // Scrolls once the cursor is three rows below the first visible row after
                        // the top. E.g. bonusCount 4, menuScroll 0 gives 4 - 0 - 1 = 3, so
                        // menuScroll becomes 1.
                        int rowsBelowTop = (bonusCount - menuScroll - 1);
                        if (rowsBelowTop >= 3) {
                            if (bonusCount < 5) {
                                menuScroll = menuScroll + 1;
                            }
                        }
                    }
                }
                if (isKeyLatched(1048576)) {
                    backPressed = true;
                    resetMenu(2);
                }
                if ((isKeyLatched(2105360)) && ((transitionStep == 6) || (transitionStep == 0))) {
                    // Rows 4 and up stay locked, showing the message, unless saveData[143] is 1.
                    // Confirm is accepted only while transitionStep is 6 or 0.
                    if ((saveData[143] != 1) && (bonusCount >= 4)) {
                        resetMessageTimer();
                    } else {
                        actionTimer = 6;
                        resetMenu(0);
                    }
                }
                if ((transitionStep == 6) && (dragY == 1)) {
                    resetMenu(1);
                    if (backPressed) {
                        backPressed = false;
                        enterMenu();
                        // Set after enterMenu, so row 1 is what the returned screen starts on.
                        bonusCount = 1;
                        playSound(0, 1);
                        return;
                    }
                    switch (MenuData.storyItems[bonusCount]) {
                        case 1:
                            subState = 15;
                            bonusCount = 0;
                            menuScroll = 0;
                            hasPendingLevel = false;
                            return;
                        case 16:
                            bonusCount = 0;
                            menuScroll = 0;
                            subState = 27;
                            dirtyScreen = true;
                            hintShown = true;
                            setAnimation(34);
                            hasPendingLevel = false;
                            firstRun = true;
                            return;
                        case 106:
                            pushState();
                            dirtyScreen = true;
                            readFromBuffer(saveData, 184);
                            subState = 14;
                            menuScroll = 0;
                            return;
                        case 107:
                            pushState();
                            dirtyScreen = true;
                            writeLevelGrid(saveData, 216);
                            subState = 13;
                            bonusCount = 0;
                            menuScroll = 0;
                            return;
                        case 108:
                            pushState();
                            dirtyScreen = true;
                            try {
                                if (sprites[32] == null) {
                                    runCommand(35);
                                    MathUtil.init();
                                }
                            } catch (Exception exc) {
                            }
                            subState = 23;
                            barPosition = 400 - 159;
                            dragState = 0;
                            bonusCount = 0;
                            menuScroll = 0;
                            return;
                        case 109:
                            pushState();
                            dirtyScreen = true;
                            subState = 24;
                            // Screen 24 edits a copy of saveData[102..133], which is written back
                            // and saved only when that screen is left with the 1048576 key.
                            for (int i = 0; i < 32; i++) {
                                saveBuffer[i] = saveData[102 + i];
                            }
                            chainCount = 0;
                            bonusCount = 0;
                            menuScroll = 0;
                            return;
                        case 110:
                            pushState();
                            dirtyScreen = true;
                            subState = 28;
                            barPosition = 400 - 100;
                            compactLayout = false;
                            return;
                        default:
                            break;
                    }
                    return;
                }
                return;
            case 27:
                // This screen only takes input while animating, once getNow() - lastDrawTime
                // exceeds idleTimeout, and with animId 35 in animState 2. Uses isPressed rather
                // than isKeyLatched.
                if (isAnimating() && (getNow() - lastDrawTime) > idleTimeout && animId == 35 && animState == 2) {
                    drawFooter(-1, -1, false);
                    // drawSlotLabel sees transitionStep as -1 while drawing. The saved value is
                    // put back afterwards so the screen's transition state carries on unchanged.
                    int savedStep = transitionStep;
                    transitionStep = -1;

                    drawSlotLabel(120, labelBaseY - 25, 0, labels[11]);
                    drawSlotLabel(120, labelBaseY + 15, 1, labels[12]);
                    transitionStep = savedStep;
                    this.handleModeButtons();
                    if (isPressed(1025)
                            || isPressed(65538)) {
                        bonusCount = bonusCount == 1 ? 0 : 1;
                    }
                    if (isPressed(2105360)) {
                        // cache is cleared on both choices. Row 0 starts level 54 in slot 0; the
                        // other row sets currentLevel to -1, writes 2 to saveData[27] and saves.
                        cache = null;
                        if (bonusCount == 0) {
                            slotIndex = 0;
                            mode2 = 4;
                            animMode = 1;
                            currentLevel = 54;
                            firstRun = false;
                            try {
                                setCondFlag(0, 3);
                                setCondFlag(2, 1 << slotIndex);
                                buildHint();
                            } catch (Exception exc) {
                                exc.printStackTrace();
                            }
                        } else {
                            currentLevel = -1;
                            animMode = 1;
                            setAnimation(42);
                            saveData[27] = 2;
                            saveGame(true);
                        }
                        return;
                    }
                }
                return;
            case 28:
                if (!isAnimating()) {
                    // Leaves on the 1048576 key while frameReady is false, or by itself once
                    // barPosition drops to 200 - barOffset. Entry from story item 110 starts it at
                    // 300.
                    if ((isPressed(1048576) && !frameReady) || (barPosition <= 200 - barOffset)) {
                        // The four highlight sprites are released on every exit path, before the
                        // branch.
                        for (int i = 0; i < 4; i++) {
                            sprites[highlightIds[i]] = null;
                        }
                        // compactLayout was set to false on entry from story item 110, so that
                        // path pops back. The true case goes to enterMenu instead.
                        if (compactLayout) {
                            enterMenu();
                            return;
                        } else {
                            popState();

                            subState = menuTable[stackDepth][0];
                            bonusCount = menuTable[stackDepth][1];
                            menuScroll = menuTable[stackDepth][2];
                            cursorX = 0;
                            return;
                        }
                    }
                }
                return;
            default:
                return;
        }
    }
}
