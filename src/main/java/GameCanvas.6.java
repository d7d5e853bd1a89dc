import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
extends Canvas
implements Runnable {
    public static GloftWOBL midlet2;
    public static Graphics graphics;
    public static boolean paused;
    public static int mode2;
    public static long frameTime;
    public static long lastTime;
    public static boolean musicStarted;
    public static boolean dirty;
    public static int keyState;
    public static int level;
    public static int menuIndex;
    public static int menuCount;
    public static int cursorPosition;
    public static int subState2;
    public static boolean soundOn;
    public static boolean canScroll;
    public static boolean hudDirty;
    public static boolean hasBonus;
    public static boolean hasHint;
    public static int scrollOffset;
    public static int fadeTarget;
    public static boolean hasFocus;
    static final int[] ANIM_FRAMES;
    static Panel boss;
    public static boolean bonusPending;
    public static int focusIndex;
    public static boolean cheatMode2;
    public static int subState;
    public static byte[] saveBuffer;
    public static boolean hasSave;
    public static int stackDepth;
    public static int[][] menuTable;
    static int animFrame;
    public static int cursorX;
    public static boolean aligned;
    /**
     * Slide step for list rows: rows move while it is 1 to 5, and it changes by dragY each frame.
     */
    public static int transitionStep;
    /**
     * Per-frame change added to transitionStep, set to 1 or -1 by resetMenu.
     */
    public static int dragY;
    public static int dragState;
    public static int dialogTimer;
    public static int barPosition;
    public static boolean dirtyScreen;
    public static boolean compactLayout;
    static int actionTimer;
    static int bonusCount;
    static int chainCount;
    static int bonusBase;
    public static int textWidth;
    public static int textHeight;
    public static String[] labels;
    public static boolean centerText;
    public static Sprite[] sprites;
    public static String introText;
    public static byte[] saveData;
    public static int hitIndex;
    public static int columns;
    public static int hitRowCount;
    /**
     * Each used row holds [row index, y] for one drawn entry; only the first hitIndex rows are
     * filled for the current page.
     */
    public static int[][] hitRegions;

    /**
     * Draws the page chosen by subState. List pages record every drawn row in hitRegions as [row
     * index, y], with hitIndex as the count, so input handling sees the positions that were
     * painted. Cases that break instead of return fall through to the shared footer at the end.
     */
    private static void buildScreen() {
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        int selY = 0;
        int selIndex = 0;
        int spare6 = 0;
        GameCanvas.clearSlots();
        switch (subState) {
            case 1: {
                GameCanvas.drawHelp();
                int barHeight = 51;
                GameCanvas.drawHeaderBar(barHeight);
                GameCanvas.hitIndex = 0;
                GameCanvas.columns = LevelCodes.mainMenu.length - 1;
                GameCanvas.hitRowCount = 5;
                int i = GameCanvas.bonusBase + 2;
                // Rows only slide while transitionStep is 1 to 5; at 0, 6 or -1 they are drawn at
                // rest. Here rows 0 and 1 move 8 px per step towards each other and end at 98 and
                // 91 at step 5, so they cross over.
                if (GameCanvas.transitionStep > 0 && GameCanvas.transitionStep <= 5) {
                    GameCanvas.drawSlotLabel(120, 58 + GameCanvas.transitionStep * 8, 0, labels[LevelCodes.mainMenu[0]]);
                    GameCanvas.hitRegions[GameCanvas.hitIndex][0] = 0;
                    GameCanvas.hitRegions[GameCanvas.hitIndex][1] = 58 + GameCanvas.transitionStep * 8;
                    GameCanvas.hitIndex++;
                    GameCanvas.drawSlotLabel(120, 131 - GameCanvas.transitionStep * 8, 1, labels[LevelCodes.mainMenu[1]]);
                    GameCanvas.hitRegions[GameCanvas.hitIndex][0] = 1;
                    GameCanvas.hitRegions[GameCanvas.hitIndex][1] = 131 - GameCanvas.transitionStep * 8;
                    GameCanvas.hitIndex++;
                } else {
                    GameCanvas.drawSlotLabel(120, 58, 0, labels[LevelCodes.mainMenu[0]]);
                    GameCanvas.hitRegions[GameCanvas.hitIndex][0] = 0;
                    GameCanvas.hitRegions[GameCanvas.hitIndex][1] = 58;
                    GameCanvas.hitIndex++;
                    GameCanvas.drawSlotLabel(120, 131, 1, labels[LevelCodes.mainMenu[1]]);
                    GameCanvas.hitRegions[GameCanvas.hitIndex][0] = 1;
                    GameCanvas.hitRegions[GameCanvas.hitIndex][1] = 131;
                    GameCanvas.hitIndex++;
                }
                int startY = 168;
                int endY = GameCanvas.computeRowY(3, 35, startY);
                int j = GameCanvas.bonusBase + 2;
                // startY is increased before the interpolation, so the first row rests at 168 + 35
                // = 203. At transitionStep 5 every row sits at endY, and at 0 on its resting
                // place; integer division makes the steps between uneven.
                while (j < GameCanvas.bonusBase + 2 + 3) {
                    // rows slide from their resting place toward endY while the transition runs
                    int y = (startY += 35) + (endY - startY) * GameCanvas.transitionStep / 5;
                    GameCanvas.drawSlotLabel(120, y, i, labels[LevelCodes.mainMenu[i]]);
                    GameCanvas.hitRegions[GameCanvas.hitIndex][0] = i;
                    GameCanvas.hitRegions[GameCanvas.hitIndex][1] = y;
                    GameCanvas.hitIndex++;
                    if (i == GameCanvas.bonusCount) {
                        selY = y;
                        selIndex = i;
                    }
                    ++i;
                    ++j;
                }
                // transitionStep moves by dragY once per frame while it is 1 to 5. The selected
                // row is drawn again after the loop so it ends up over the rows it passes.
                // selIndex stays 0 unless the selected row is one of the loop rows, and the > 1
                // guard keeps the fixed rows 0 and 1 from being drawn twice.
                if (GameCanvas.transitionStep > 0 && GameCanvas.transitionStep <= 5) {
                    GameCanvas.transitionStep += GameCanvas.dragY;
                    if (selIndex > 1) {
                        GameCanvas.drawSlotLabel(120, selY, selIndex, labels[LevelCodes.mainMenu[selIndex]]);
                    }
                }
                // The arrow sprites (frames 1 and 2 of set 19) and the setOffset/setSlot3 points
                // use the same coordinates; change them together.
                if (dirtyScreen) {
                    if (GameCanvas.bonusCount == 0) {
                        GameCanvas.drawSpriteAnim(19, 2, lastTime, 120, 95);
                    } else if (GameCanvas.bonusCount == 1) {
                        GameCanvas.drawSpriteAnim(19, 1, lastTime, 120, 120);
                        GameCanvas.drawSpriteAnim(19, 2, lastTime, 120, 169);
                    } else {
                        if (GameCanvas.bonusBase >= 0) {
                            GameCanvas.drawSpriteAnim(19, 1, lastTime, 120, 191);
                        }
                        if (GameCanvas.bonusCount < LevelCodes.mainMenuSize - 1) {
                            GameCanvas.drawSpriteAnim(19, 2, lastTime, 120, 297);
                        }
                    }
                    // setPosition and setSize are zeroed on list pages. Only the arrow points set
                    // below stay in use.
                    GameCanvas.setPosition(0, 0);
                    GameCanvas.setSize(0, 0);
                    if (GameCanvas.bonusCount == 0) {
                        GameCanvas.setSlot3(120, 95);
                    } else if (GameCanvas.bonusCount == 1) {
                        GameCanvas.setOffset(120, 120);
                        GameCanvas.setSlot3(120, 169);
                    } else if (GameCanvas.bonusCount >= 2) {
                        GameCanvas.setOffset(120, 191);
                        GameCanvas.setSlot3(120, 297);
                    }
                }
                GameCanvas.drawFooter(-1, -1, false);
                return;
            }
            case 2: {
                // When updateTimedPress(46) returns false, input is cleared and no row or footer
                // is drawn this frame.
                if (!GameCanvas.updateTimedPress(46)) {
                    GameCanvas.clearInput();
                    return;
                }
                GameCanvas.hitIndex = 0;
                GameCanvas.columns = LevelCodes.optionsMenu.length - 1;
                GameCanvas.hitRowCount = 4;
                int startY = 72;
                int endY = GameCanvas.computeRowY(4, 33, startY);
                // Shows four rows starting at bonusBase, so LevelCodes.optionsMenu needs at least
                // bonusBase + 4 entries. At rest the rows sit at 107, 142, 177 and 212.
                int i = GameCanvas.bonusBase;
                while (i < GameCanvas.bonusBase + 4) {
                    String extra = "";
                    // Entry 20 gets a music suffix chosen by musicStarted from labels 22 and 23.
                    if (LevelCodes.optionsMenu[i] == 20) {
                        extra = musicStarted ? labels[273] + labels[22] : labels[273] + labels[23];
                    }
                    int y = (startY += 35) + (endY - startY) * GameCanvas.transitionStep / 5;
                    if (i == GameCanvas.bonusCount) {
                        selY = y;
                        selIndex = i;
                    }
                    GameCanvas.drawSlotLabel(120, y, i, labels[LevelCodes.optionsMenu[i]] + extra);
                    GameCanvas.hitRegions[GameCanvas.hitIndex][0] = i;
                    GameCanvas.hitRegions[GameCanvas.hitIndex][1] = y;
                    GameCanvas.hitIndex++;
                    ++i;
                }
                if (GameCanvas.transitionStep > 0 && GameCanvas.transitionStep <= 5) {
                    GameCanvas.transitionStep += GameCanvas.dragY;
                    GameCanvas.drawSlotLabel(120, selY, selIndex, labels[LevelCodes.optionsMenu[selIndex]]);
                }
                if (GameCanvas.dirtyScreen) {
                    if (GameCanvas.bonusBase + 4 < LevelCodes.optionsMenuSize) {
                        GameCanvas.drawSpriteAnim(19, 2, lastTime, 120, 238);
                    }
                    if (GameCanvas.bonusBase > 0) {
                        GameCanvas.drawSpriteAnim(19, 1, lastTime, 120, 90);
                    }
                    GameCanvas.setPosition(0, 0);
                    GameCanvas.setSize(0, 0);
                    GameCanvas.setOffset(120, 90);
                    GameCanvas.setSlot3(120, 238);
                }
                GameCanvas.drawFooter(-1, 1, true);
                return;
            }
            case 3: {
                int spare7 = 0;
                int textId = 0;
                // The top of the menu stack, menuTable[stackDepth - 1], decides the question text,
                // so stackDepth must be at least 1 here. Column 0 chooses the layout, and column 1
                // the action when column 0 is 2. If nothing matches, textId stays 0.
                if (GameCanvas.menuTable[GameCanvas.stackDepth - 1][0] == 1) {
                    GameCanvas.drawHelp();
                    textId = 17;
                    GameCanvas.drawHeaderBar(10);
                } else if (GameCanvas.menuTable[GameCanvas.stackDepth - 1][0] == 4) {
                    GameCanvas.drawHelp();
                    textId = 26;
                    GameCanvas.drawHeaderBar(25);
                } else if (GameCanvas.menuTable[GameCanvas.stackDepth - 1][0] == 2) {
                    if (GameCanvas.menuTable[GameCanvas.stackDepth - 1][1] == LevelCodes.restartAction) {
                        textId = 53;
                        GameCanvas.updateTimedPress(48);
                    } else if (GameCanvas.menuTable[GameCanvas.stackDepth - 1][1] == LevelCodes.quitAction) {
                        textId = 54;
                        GameCanvas.updateTimedPress(51);
                    } else if (GameCanvas.menuTable[GameCanvas.stackDepth - 1][1] == LevelCodes.exitAction) {
                        textId = 17;
                        GameCanvas.updateTimedPress(10);
                    } else if (GameCanvas.menuTable[GameCanvas.stackDepth - 1][1] == LevelCodes.resetAction) {
                        textId = 50;
                        GameCanvas.updateTimedPress(49);
                    }
                }
                GameCanvas.drawWrappedText(labels[textId], 120, 150, 16, 220, 0);
                // transitionStep is held at -1, outside the 1..5 sliding range, while the two
                // answer rows are drawn. It is then restored so a running transition carries on
                // unchanged.
                int oldTransition = GameCanvas.transitionStep;
                GameCanvas.transitionStep = -1;
                GameCanvas.drawSlotLabel(120, 190, 0, labels[11]);
                GameCanvas.drawSlotLabel(120, 230, 1, labels[12]);
                GameCanvas.transitionStep = oldTransition;
                GameCanvas.drawFooter(-1, -1, true);
                return;
            }
            case 4: {
                // Compact layout draws the help background and header bar and lists 2 rows.
                // Otherwise the title goes through updateTimedPress and only 1 row is listed.
                if (GameCanvas.compactLayout) {
                    GameCanvas.drawHelp();
                    GameCanvas.drawHeaderBar(8);
                } else {
                    GameCanvas.updateTimedPress(8);
                }
                GameCanvas.hitIndex = 0;
                GameCanvas.columns = LevelCodes.settingsMenu.length - 1;
                GameCanvas.hitRowCount = GameCanvas.compactLayout ? 2 : 1;
                Object extra = null;
                int startY = GameCanvas.compactLayout ? 85 : 90;
                int endY = GameCanvas.computeRowY(GameCanvas.compactLayout ? 2 : 1, 35, startY);
                int i = 0;
                while (i < (GameCanvas.compactLayout ? 2 : 1)) {
                    String extra2 = "";
                    if (LevelCodes.settingsMenu[i] == 20) {
                        extra2 = musicStarted ? " " + labels[22] : " " + labels[23];
                    } else if (LevelCodes.settingsMenu[i] == 56) {
                        // Entry 56 shows a label chosen by saveData[0]; a value of 1 gives
                        // labels[58].
                        extra2 = " " + labels[57 + saveData[0]];
                    }
                    int k = 35;
                    // In compact layout the gaps above and below the selected row widen from 35 to
                    // 39 px. With bonusCount 0, row 0 rests at 85 + 39 = 124 and row 1 at 124 + 39
                    // = 163.
                    if (GameCanvas.compactLayout && (GameCanvas.bonusCount == i - 1 || GameCanvas.bonusCount == i)) {
                        k = 39;
                    }
                    int y = (startY += k) + (endY - startY) * GameCanvas.transitionStep / 5;
                    if (i == GameCanvas.bonusCount) {
                        selY = y;
                        selIndex = i;
                    }
                    GameCanvas.drawSlotLabel(120, y, i, labels[LevelCodes.settingsMenu[i]] + extra2);
                    GameCanvas.hitRegions[GameCanvas.hitIndex][0] = i;
                    GameCanvas.hitRegions[GameCanvas.hitIndex][1] = y;
                    GameCanvas.hitIndex++;
                    ++i;
                }
                if (GameCanvas.transitionStep > 0 && GameCanvas.transitionStep <= 5) {
                    GameCanvas.transitionStep += GameCanvas.dragY;
                    GameCanvas.drawSlotLabel(120, selY, selIndex, labels[LevelCodes.settingsMenu[selIndex]]);
                }
                GameCanvas.drawFooter(-1, 1, true);
                return;
            }
            case 5: {
                GameCanvas.drawHelp();
                GameCanvas.drawHeaderBar(9);
                GameCanvas.drawSelector(graphics, 0, 82, 240, 178);
                // The intro text moves up 2 px per frame. barPosition is only decreased here, so
                // its starting value must be set before this page is shown. The text is drawn
                // between the drawSelector call for the band from y 82 to 260 and the one for the
                // full 240x320 area; keep that order.
                GameCanvas.barPosition -= 2;
                GameCanvas.drawWrappedText(introText, 120, GameCanvas.barPosition, 16, 220, 0);
                GameCanvas.drawSelector(graphics, 0, 0, 240, 320);
                GameCanvas.drawSpriteAnim(19, 1, lastTime, 120, 67);
                GameCanvas.drawSpriteAnim(19, 2, lastTime, 120, 275);
                GameCanvas.setPosition(0, 0);
                GameCanvas.setSize(0, 0);
                GameCanvas.setOffset(120, 67);
                GameCanvas.setSlot3(120, 275);
                break;
            }
            case 6: {
                GameCanvas.hitIndex = 0;
                GameCanvas.columns = LevelCodes.helpMenu.length - 1;
                GameCanvas.hitRowCount = 6;
                int i = 0;
                int startY = 0;
                if (GameCanvas.compactLayout) {
                    GameCanvas.drawHelp();
                    GameCanvas.drawHeaderBar(7);
                } else {
                    GameCanvas.updateTimedPress(7);
                    i = 1;
                }
                startY = 35;
                int endY = GameCanvas.computeRowY(6, 35, startY);
                int j = i;
                while (j < 6) {
                    int k = 35;
                    if (GameCanvas.compactLayout && (GameCanvas.bonusCount == j - 1 || GameCanvas.bonusCount == j)) {
                        k = 39;
                    }
                    int y = (startY += k) + (endY - startY) * GameCanvas.transitionStep / 5;
                    if (j == GameCanvas.bonusCount) {
                        selY = y;
                        selIndex = j;
                    }
                    if (!GameCanvas.compactLayout) {
                        GameCanvas.drawSlotLabel(120, y + 25, j, labels[LevelCodes.helpMenu[j]]);
                    } else {
                        GameCanvas.drawSlotLabel(120, y, j, labels[LevelCodes.helpMenu[j]]);
                    }
                    GameCanvas.hitRegions[GameCanvas.hitIndex][0] = j;
                    if (!GameCanvas.compactLayout) {
                        GameCanvas.hitRegions[GameCanvas.hitIndex][1] = y + 25;
                    } else {
                        GameCanvas.hitRegions[GameCanvas.hitIndex][1] = y;
                    }
                    GameCanvas.hitIndex++;
                    ++j;
                }
                if (GameCanvas.transitionStep > 0 && GameCanvas.transitionStep <= 5) {
                    GameCanvas.transitionStep += GameCanvas.dragY;
                    GameCanvas.drawSlotLabel(120, selY, selIndex, labels[LevelCodes.helpMenu[selIndex]]);
                }
                GameCanvas.drawFooter(-1, 1, true);
                return;
            }
            case 7: {
                int y = 278;
                if (GameCanvas.compactLayout) {
                    GameCanvas.drawHelp();
                    GameCanvas.drawHeaderBar(27);
                } else {
                    GameCanvas.updateTimedPress(27);
                    y = 245;
                }
                GameCanvas.hitIndex = 0;
                GameCanvas.columns = LevelCodes.helpPages.length - 1;
                GameCanvas.hitRowCount = 1;
                int i = GameCanvas.bonusBase;
                while (i < GameCanvas.bonusBase + 1) {
                    if (i < LevelCodes.helpPages.length) {
                        GameCanvas.fadeTarget = 0;
                        if (!GameCanvas.compactLayout) {
                            // Scrolling text is drawn inside the band from y 78 to 200, then the
                            // clip is widened to 240x303. fadeTarget = textHeight - 120 is the
                            // largest scroll offset, so text 120 px tall or shorter never shows
                            // the down arrow. Example: 300 px of text scrolls up to 180.
                            graphics.setClip(0, 78, 240, 122);
                            GameCanvas.drawWrappedText(labels[LevelCodes.helpPages[i]], 120, 80 - GameCanvas.scrollOffset, 16, 220, 0);
                            GameCanvas.fadeTarget = textHeight - 120;
                            graphics.setClip(0, 0, 240, 303);
                            if (GameCanvas.scrollOffset != 0 && GameCanvas.fadeTarget > 0) {
                                GameCanvas.drawSpriteAnim(19, 1, lastTime, 120, 80);
                            }
                            if (GameCanvas.scrollOffset != GameCanvas.fadeTarget && GameCanvas.fadeTarget > 0) {
                                GameCanvas.drawSpriteAnim(19, 2, lastTime, 120, 170);
                            }
                        } else {
                            // + binds tighter than >>, so this is the midpoint of y and 100: with
                            // y at 278 it is 189.
                            int visibleEndY = y + 100 >> 1;
                            // first pass only measures the text height
                            GameCanvas.centerText = false;
                            GameCanvas.drawWrappedText(labels[LevelCodes.helpPages[i]], 120, 100 + (i - GameCanvas.bonusBase) * 85, 16, 220, 0);
                            GameCanvas.centerText = true;
                            // Keeps the top of the centred text at or below y 100; the text is
                            // then drawn 5 px above centre. Example: textHeight 60 at midpoint 189
                            // starts at 189 - 30 - 5 = 154.
                            if (visibleEndY - textHeight / 2 < 100) {
                                visibleEndY = 100 + textHeight / 2;
                            }
                            GameCanvas.drawWrappedText(labels[LevelCodes.helpPages[i]], 120, visibleEndY - textHeight / 2 - 5, 16, 220, 0);
                        }
                        GameCanvas.hitRegions[GameCanvas.hitIndex][0] = i;
                        GameCanvas.hitRegions[GameCanvas.hitIndex][1] = 100 + (i - GameCanvas.bonusBase) * 85;
                        GameCanvas.hitIndex++;
                    }
                    ++i;
                }
                GameCanvas.drawSpriteAnim(19, 3, lastTime, 90, y);
                GameCanvas.drawText("|1" + (GameCanvas.bonusBase + 1) + " ", 117, y - 5, 32, 0);
                GameCanvas.drawText("/ 4", 117, y - 5, 0, 0);
                GameCanvas.drawSpriteAnim(19, 4, lastTime, 150, y);
                GameCanvas.setOffset(0, 0);
                GameCanvas.setSlot3(0, 0);
                // Page arrows use setPosition and setSize with the arrow coordinates and zero
                // setOffset and setSlot3, the reverse of the list pages.
                GameCanvas.setPosition(90, y);
                GameCanvas.setSize(150, y);
                break;
            }
            case 8: {
                if (GameCanvas.compactLayout) {
                    GameCanvas.drawHelp();
                    GameCanvas.drawHeaderBar(29);
                } else {
                    GameCanvas.updateTimedPress(29);
                }
                // Same clip band and scroll limit as the help pages: fadeTarget is the text height
                // minus the 120 px view.
                graphics.setClip(0, 78, 240, 122);
                GameCanvas.drawWrappedText(labels[31], 15, 120 - GameCanvas.scrollOffset, 0, 210, 0);
                GameCanvas.fadeTarget = textHeight - 120;
                graphics.setClip(0, 0, 240, 303);
                break;
            }
            case 9: {
                if (GameCanvas.compactLayout) {
                    GameCanvas.drawHelp();
                    GameCanvas.drawHeaderBar(28);
                } else {
                    GameCanvas.updateTimedPress(28);
                }
                graphics.setClip(0, 78, 240, 122);
                GameCanvas.drawWrappedText(labels[30], 15, 120 - GameCanvas.scrollOffset, 0, 210, 0);
                GameCanvas.fadeTarget = textHeight - 120;
                graphics.setClip(0, 0, 240, 303);
                break;
            }
            case 10: {
                // Compact layout shows three entries per page, 70 px apart from y 90; otherwise
                // two per page from y 130.
                int countPerRow = 3;
                int y = 278;
                int startY = 90;
                if (GameCanvas.compactLayout) {
                    GameCanvas.drawHelp();
                    GameCanvas.drawHeaderBar(32);
                } else {
                    GameCanvas.updateTimedPress(32);
                    countPerRow = 2;
                    y = 245;
                    startY = 130;
                }
                GameCanvas.hitIndex = 0;
                GameCanvas.columns = LevelCodes.legendEntries.length - 1;
                GameCanvas.hitRowCount = countPerRow;
                int i = GameCanvas.bonusBase;
                while (i < GameCanvas.bonusBase + countPerRow) {
                    int i2 = i - GameCanvas.bonusBase;
                    if (i < LevelCodes.legendEntries.length) {
                        if (sprites[18] != null) {
                            sprites[18].paint(graphics, 10, 120, startY + i2 * 70, Sprite.ANIM_FRAMES[0]);
                            sprites[18].paint(graphics, 14, 120, startY + i2 * 70, Sprite.ANIM_FRAMES[0]);
                        }
                        sprites[20].paint(graphics, 10, 38, startY + i2 * 70, Sprite.ANIM_FRAMES[0]);
                        if (i < 6) {
                            // Entries 0 to 5 get icon frames 0, 1, 2, 6, 7 and 8; from index 3 on,
                            // three frames are skipped.
                            sprites[20].paint(graphics, 0 + i + (i > 2 ? 3 : 0), 38, startY + i2 * 70, Sprite.ANIM_FRAMES[0]);
                        }
                        // Drawn once with centerText off to measure textHeight, then again half
                        // that height higher so the text is centred on the icon row.
                        centerText = false;
                        GameCanvas.drawWrappedText(labels[LevelCodes.legendEntries[i]], 70, startY + i2 * 70, 0, 145, 0);
                        centerText = true;
                        GameCanvas.drawWrappedText(labels[LevelCodes.legendEntries[i]], 70, startY + i2 * 70 - textHeight / 2 + 2, 0, 145, 0);
                        GameCanvas.hitRegions[GameCanvas.hitIndex][0] = i;
                        GameCanvas.hitRegions[GameCanvas.hitIndex][1] = 90 + i2 * 70 - textHeight / 2 + 2;
                        GameCanvas.hitIndex++;
                    }
                    ++i;
                }
                GameCanvas.drawSpriteAnim(19, 3, lastTime, 90, y);
                // The page number is bonusBase / countPerRow + 1, so with three per page a
                // bonusBase of 3 shows page 2.
                GameCanvas.drawText("|1" + (GameCanvas.bonusBase / countPerRow + 1) + " ", 117, y - 5, 32, 0);
                // The page total is 6 entries divided by countPerRow, rounded up: 2 pages at three
                // per page, 3 pages at two per page.
                GameCanvas.drawText("/ " + (6 / countPerRow + (6 % countPerRow == 0 ? 0 : 1)), 117, y - 5, 0, 0);
                GameCanvas.drawSpriteAnim(19, 4, lastTime, 150, y);
                GameCanvas.setSlot3(0, 0);
                GameCanvas.setOffset(0, 0);
                GameCanvas.setPosition(90, y);
                GameCanvas.setSize(150, y);
                break;
            }
            case 11: {
                int y = 278;
                if (GameCanvas.compactLayout) {
                    GameCanvas.drawHelp();
                    GameCanvas.drawHeaderBar(33);
                } else {
                    GameCanvas.updateTimedPress(33);
                    y = 245;
                }
                GameCanvas.hitIndex = 0;
                GameCanvas.columns = LevelCodes.tipPages.length - 1;
                GameCanvas.hitRowCount = 1;
                int modIndex = GameCanvas.bonusBase;
                while (modIndex < GameCanvas.bonusBase + 1) {
                    if (modIndex < LevelCodes.tipPages.length) {
                        GameCanvas.fadeTarget = 0;
                        if (!GameCanvas.compactLayout) {
                            graphics.setClip(0, 76, 240, 124);
                            GameCanvas.drawWrappedText(labels[LevelCodes.tipPages[modIndex]], 120, 80 - GameCanvas.scrollOffset, 16, 220, 0);
                            GameCanvas.fadeTarget = textHeight - 120;
                            graphics.setClip(0, 0, 240, 303);
                        } else {
                            int visibleEndY = y + 100;
                            int midPos = visibleEndY >> 1;
                            // first pass only measures the text height
                            GameCanvas.centerText = false;
                            GameCanvas.drawWrappedText(labels[LevelCodes.tipPages[modIndex]], 120, 100 + (modIndex - GameCanvas.bonusBase) * 85, 16, 220, 0);
                            GameCanvas.centerText = true;
                            if (midPos - textHeight / 2 < 100) {
                                midPos = 100 + textHeight / 2;
                            }
                            GameCanvas.drawWrappedText(labels[LevelCodes.tipPages[modIndex]], 120, midPos - textHeight / 2 - 5, 16, 220, 0);
                        }
                        GameCanvas.hitRegions[GameCanvas.hitIndex][0] = modIndex;
                        GameCanvas.hitRegions[GameCanvas.hitIndex][1] = 100 + (modIndex - GameCanvas.bonusBase) * 85;
                        GameCanvas.hitIndex++;
                    }
                    ++modIndex;
                }
                GameCanvas.drawSpriteAnim(19, 3, lastTime, 90, y);
                GameCanvas.drawText("|1" + (GameCanvas.bonusBase + 1) + " ", 117, y - 5, 32, 0);
                GameCanvas.drawText("/ 7", 117, y - 5, 0, 0);
                GameCanvas.drawSpriteAnim(19, 4, lastTime, 150, y);
                GameCanvas.setOffset(0, 0);
                GameCanvas.setSlot3(0, 0);
                GameCanvas.setPosition(90, y);
                GameCanvas.setSize(150, y);
                break;
            }
            case 13: {
                GameCanvas.fillScreen(5990133);
                graphics.setColor(0xFFFFFF);
                GameCanvas.drawLevelSelect();
                return;
            }
            case 14: {
                GameCanvas.drawMainMenu();
                return;
            }
            case 15: {
                GameCanvas.drawHelp();
                GameCanvas.hitIndex = 0;
                GameCanvas.columns = LevelCodes.challengeMenu.length - 1;
                GameCanvas.hitRowCount = 4;
                GameCanvas.drawHeaderBar(34);
                int startY = 40;
                int endY = GameCanvas.computeRowY(4, 45, startY);
                int i = GameCanvas.bonusBase;
                while (i < GameCanvas.bonusBase + 4) {
                    int y = (startY += 54) + (endY - startY) * GameCanvas.transitionStep / 5;
                    if (i == GameCanvas.bonusCount) {
                        selY = y;
                        selIndex = i;
                    }
                    GameCanvas.drawShadowText(120, y, i, labels[LevelCodes.challengeMenu[i]]);
                    GameCanvas.hitRegions[GameCanvas.hitIndex][0] = i;
                    GameCanvas.hitRegions[GameCanvas.hitIndex][1] = y;
                    GameCanvas.hitIndex++;
                    sprites[19].paint(graphics, 9, 25, y - 0, Sprite.ANIM_FRAMES[0]);
                    // Every challenge gets a badge (frame 9); a 2 in saveData[57 + i] adds frame
                    // 10 over it. The same bytes decide which trophy description case 23 shows.
                    if (saveData[57 + i] == 2) {
                        sprites[19].paint(graphics, 10, 25, y - 0, Sprite.ANIM_FRAMES[0]);
                    }
                    ++i;
                }
                if (GameCanvas.transitionStep > 0 && GameCanvas.transitionStep <= 5) {
                    GameCanvas.transitionStep += GameCanvas.dragY;
                    GameCanvas.drawShadowText(120, selY, selIndex, labels[LevelCodes.challengeMenu[selIndex]]);
                    sprites[19].paint(graphics, 9, 25, selY - 0, Sprite.ANIM_FRAMES[0]);
                    if (saveData[57 + selIndex] == 2) {
                        sprites[19].paint(graphics, 10, 25, selY - 0, Sprite.ANIM_FRAMES[0]);
                    }
                }
                if (GameCanvas.dirtyScreen) {
                    if (GameCanvas.bonusBase + 4 < 4) {
                        GameCanvas.drawSpriteAnim(19, 2, lastTime, 120, 292);
                    }
                    if (GameCanvas.bonusBase > 0) {
                        GameCanvas.drawSpriteAnim(19, 1, lastTime, 120, 60);
                    }
                    GameCanvas.setPosition(0, 0);
                    GameCanvas.setSize(0, 0);
                    GameCanvas.setOffset(120, 60);
                    GameCanvas.setSlot3(120, 292);
                }
                // While dialogTimer is positive, the footer gets -1 in place of 1.
                if (GameCanvas.dialogTimer > 0) {
                    GameCanvas.drawFooter(-1, -1, true);
                    return;
                }
                GameCanvas.drawFooter(-1, 1, true);
                return;
            }
            case 16: {
                GameCanvas.drawHelp();
                GameCanvas.drawHeaderBar(3);
                GameCanvas.hitIndex = 0;
                GameCanvas.columns = LevelCodes.modeMenu.length - 1;
                GameCanvas.hitRowCount = 5;
                int startY = 65;
                int endY = GameCanvas.computeRowY(6, 35, startY);
                int i = GameCanvas.bonusBase;
                while (i < GameCanvas.bonusBase + 5) {
                    int k = 35;
                    // The gaps around the selected row widen to 39 px, the same as in the compact
                    // settings list.
                    if (GameCanvas.bonusCount == i - 1 || GameCanvas.bonusCount == i) {
                        k = 39;
                    }
                    int y = (startY += k) + (endY - startY) * GameCanvas.transitionStep / 5;
                    if (i == GameCanvas.bonusCount) {
                        selY = y;
                        selIndex = i;
                    }
                    GameCanvas.drawSlotLabel(120, y, i, labels[LevelCodes.modeMenu[i]]);
                    GameCanvas.hitRegions[GameCanvas.hitIndex][0] = i;
                    GameCanvas.hitRegions[GameCanvas.hitIndex][1] = y;
                    GameCanvas.hitIndex++;
                    ++i;
                }
                if (GameCanvas.transitionStep > 0 && GameCanvas.transitionStep <= 5) {
                    GameCanvas.transitionStep += GameCanvas.dragY;
                    GameCanvas.drawSlotLabel(120, selY, selIndex, labels[LevelCodes.modeMenu[selIndex]]);
                }
                if (GameCanvas.dirtyScreen) {
                    if (GameCanvas.bonusBase + 5 < 8) {
                        GameCanvas.drawSpriteAnim(19, 2, lastTime, 120, 275);
                    }
                    if (GameCanvas.bonusBase > 0) {
                        GameCanvas.drawSpriteAnim(19, 1, lastTime, 120, 78);
                    }
                    GameCanvas.setPosition(0, 0);
                    GameCanvas.setSize(0, 0);
                    GameCanvas.setOffset(120, 78);
                    GameCanvas.setSlot3(120, 275);
                }
                if (GameCanvas.dialogTimer > 0) {
                    GameCanvas.drawFooter(-1, -1, true);
                    return;
                }
                GameCanvas.drawFooter(-1, 1, true);
                return;
            }
            case 17: 
            case 18: 
            case 19: 
            case 20: 
            case 21: 
            case 22: {
                // Case 22 lists four numbered entries and the others five; labelIdx picks the word
                // printed before each number.
                int countPerRow = 5;
                int colCount = 5;
                if (GameCanvas.subState == 22) {
                    countPerRow = 4;
                    colCount = 4;
                }
                int labelIdx = 36;
                if (GameCanvas.subState == 19) {
                    labelIdx = 39;
                } else if (GameCanvas.subState == 18) {
                    labelIdx = 38;
                } else if (GameCanvas.subState == 20) {
                    labelIdx = 37;
                } else if (GameCanvas.subState == 21) {
                    labelIdx = 40;
                } else if (GameCanvas.subState == 22) {
                    labelIdx = 45;
                }
                GameCanvas.hitIndex = 0;
                GameCanvas.columns = countPerRow - 1;
                GameCanvas.hitRowCount = 5;
                GameCanvas.drawHelp();
                GameCanvas.drawHeaderBar(3);
                int startY = 65;
                int endY = GameCanvas.computeRowY(5, 35, startY);
                int i = GameCanvas.bonusBase;
                while (i < GameCanvas.bonusBase + colCount) {
                    int k = 35;
                    if (GameCanvas.bonusCount == i - 1 || GameCanvas.bonusCount == i) {
                        k = 39;
                    }
                    int y = (startY += k) + (endY - startY) * GameCanvas.transitionStep / 5;
                    if (i == GameCanvas.bonusCount) {
                        selY = y;
                        // selIndex holds the 1-based number printed in the label, so the redraw
                        // below shows the same text as the loop did.
                        selIndex = i + 1;
                    }
                    GameCanvas.drawSlotLabel(120, y, i, labels[labelIdx] + " " + (i + 1));
                    GameCanvas.hitRegions[GameCanvas.hitIndex][0] = i;
                    GameCanvas.hitRegions[GameCanvas.hitIndex][1] = y;
                    GameCanvas.hitIndex++;
                    ++i;
                }
                if (GameCanvas.transitionStep > 0 && GameCanvas.transitionStep <= 5) {
                    GameCanvas.transitionStep += GameCanvas.dragY;
                    GameCanvas.drawSlotLabel(120, selY, selIndex, labels[labelIdx] + " " + selIndex);
                }
                if (GameCanvas.dirtyScreen) {
                    if (GameCanvas.bonusBase + 5 < countPerRow) {
                        GameCanvas.drawSpriteAnim(19, 2, lastTime, 120, 275);
                    }
                    if (GameCanvas.bonusBase > 0) {
                        GameCanvas.drawSpriteAnim(19, 1, lastTime, 120, 78);
                    }
                    GameCanvas.setPosition(0, 0);
                    GameCanvas.setSize(0, 0);
                    GameCanvas.setOffset(120, 78);
                    GameCanvas.setSlot3(120, 275);
                }
                break;
            }
            case 23: {
                GameCanvas.drawHelp();
                GameCanvas.drawHeaderBar(111);
                // A zero in saveData[57 + bonusCount] swaps the description for entry 7
                // (labels[120]), the header art for frame 30 and sprite 32 to mirror 1.
                int trophyLevel = GameCanvas.bonusCount;
                if (saveData[57 + GameCanvas.bonusCount] == 0) {
                    trophyLevel = 7;
                }
                if (trophyLevel < 7) {
                    sprites[18].paint(graphics, 29, 120, 55, Sprite.ANIM_FRAMES[0]);
                    sprites[32].mirror = 0;
                } else {
                    sprites[18].paint(graphics, 30, 120, 55, Sprite.ANIM_FRAMES[0]);
                    sprites[32].mirror = 1;
                }
                sprites[32].paint(graphics, 0 + GameCanvas.bonusCount, 130, 55, Sprite.ANIM_FRAMES[0]);
                // Picks the title label by row: 0 gives labels[64], 1 gives 66, 2 gives 67, 3
                // gives 70. Other rows add no offset, so row 4 gives 68.
                int bonusOffset = 0;
                if (GameCanvas.bonusCount == 1) {
                    bonusOffset = 1;
                }
                if (GameCanvas.bonusCount == 2) {
                    bonusOffset = 1;
                }
                if (GameCanvas.bonusCount == 3) {
                    bonusOffset = 3;
                }
                GameCanvas.drawText(labels[64 + GameCanvas.bonusCount + bonusOffset], 30, 50, 0, 0);
                GameCanvas.drawSpriteAnim(19, 3, lastTime, 25, 53);
                // Must come after the drawText above, because the right arrow and setSize are
                // placed from the textWidth it leaves behind.
                GameCanvas.drawSpriteAnim(19, 4, lastTime, 25 + textWidth + 10 + 0, 53);
                GameCanvas.setPosition(25, 55);
                GameCanvas.setSize(25 + textWidth + 10 + 0, 55);
                sprites[18].mirror = 0;
                sprites[18].paint(graphics, 31, 120, 127, Sprite.ANIM_FRAMES[0]);
                if (trophyLevel < 7) {
                    // dragState caches the measured height of the description. It is only measured
                    // while dragState is 0, so it must be reset to 0 before a different
                    // description is shown.
                    if (GameCanvas.dragState == 0) {
                        // measure the description once before scrolling it
                        GameCanvas.centerText = false;
                        GameCanvas.drawWrappedText(labels[113 + trophyLevel], 120, GameCanvas.barPosition, 16, 210, 0);
                        GameCanvas.dragState = textHeight;
                        GameCanvas.centerText = true;
                    }
                    GameCanvas.drawSelector(graphics, 0, 115, 240, 126);
                    GameCanvas.drawWrappedText(labels[113 + trophyLevel], 120, GameCanvas.barPosition, 16, 210, 0);
                    // The description moves up 2 px per frame after each draw.
                    GameCanvas.barPosition -= 2;
                    GameCanvas.drawSelector(graphics, 0, 0, 240, 320);
                    GameCanvas.drawSpriteAnim(19, 1, lastTime, 120, 117);
                    GameCanvas.drawSpriteAnim(19, 2, lastTime, 120, 267);
                    GameCanvas.setOffset(120, 117);
                    GameCanvas.setSlot3(120, 267);
                } else {
                    GameCanvas.drawWrappedText(labels[113 + trophyLevel], 120, 180, 16, 210, 0);
                }
                GameCanvas.drawFooter(-1, 1, true);
                return;
            }
            case 24: {
                GameCanvas.drawHelp();
                GameCanvas.drawHeaderBar(112);
                // Row 7 always gets the frame 29 header; rows below 7 get it only up to the index
                // stored in saveData[141].
                if ((GameCanvas.bonusCount < 7 && GameCanvas.bonusCount <= saveData[141]) || GameCanvas.bonusCount == 7) {
                    sprites[18].paint(graphics, 29, 120, 55, Sprite.ANIM_FRAMES[0]);
                    sprites[32].mirror = 0;
                } else {
                    sprites[18].paint(graphics, 30, 120, 55, Sprite.ANIM_FRAMES[0]);
                    sprites[32].mirror = 1;
                }
                if (GameCanvas.bonusCount < 7) {
                    GameCanvas.drawText(labels[64 + GameCanvas.bonusCount], 30, 50, 0, 0);
                    sprites[32].paint(graphics, 0 + GameCanvas.bonusCount, 130, 55, Sprite.ANIM_FRAMES[0]);
                } else {
                    GameCanvas.drawText(labels[52], 30, 50, 0, 0);
                    sprites[32].paint(graphics, 7, 130, 55, Sprite.ANIM_FRAMES[0]);
                }
                GameCanvas.drawSpriteAnim(19, 3, lastTime, 25, 55);
                GameCanvas.drawSpriteAnim(19, 4, lastTime, 25 + textWidth + 10 + 0, 55);
                GameCanvas.setOffset(120, 112);
                GameCanvas.setSlot3(120, 293);
                GameCanvas.setPosition(25, 55);
                GameCanvas.setSize(25 + textWidth + 10, 55);
                int startY = 144;
                int endY = 0;
                int k = 0;
                // Shows three of the four entries of row bonusCount, starting at chainCount. Each
                // entry index is bonusCount * 4 + ii, so row 2, entry 1 reads saveData[111].
                // Entries sit 60 px apart from y 144: at 144, 204 and 264.
                int ii = GameCanvas.chainCount;
                while (ii < GameCanvas.chainCount + 3) {
                    int extra = 0;
                    int index = GameCanvas.bonusCount * 4 + ii;
                    String string = "";
                    // A zero at saveData[102 + index] marks a locked entry. It gets frame 11 and
                    // the text from getLevelLabel, and index becomes 32. That value picks the icon
                    // frame and stops the marker and the saveBuffer write below. Unlocked entries
                    // draw an empty string.
                    if (saveData[102 + index] == 0) {
                        extra = 1;
                        string = GameCanvas.getLevelLabel(index);
                        index = 32;
                    }
                    // sprites[32 - 14] is sprites[18].
                    sprites[32 - 14].paint(graphics, 10 + extra, 120, startY, Sprite.ANIM_FRAMES[0]);
                    GameCanvas.drawSpriteAnim(2, index, lastTime, 20, startY - 20);
                    GameCanvas.centerText = false;
                    GameCanvas.drawWrappedText(string, 0, startY, 0, 160, 0);
                    GameCanvas.centerText = true;
                    GameCanvas.drawWrappedText(string, 65, startY - textHeight / 2 + 4, 16, 160, 0);
                    if (index < 32 && saveData[102 + index] == 1) {
                        GameCanvas.drawSpriteAnim(18, 17, lastTime, 185, startY - 9);
                    }
                    startY += 60;
                    if (index < 32) {
                        // Each unlocked entry shown sets its saveBuffer byte to 2.
                        saveBuffer[index] = 2;
                    }
                    ++ii;
                }
                if (GameCanvas.chainCount > 0) {
                    GameCanvas.drawSpriteAnim(19, 1, lastTime, 120, 112);
                }
                // chainCount + 3 < 4 only holds while chainCount is 0 or below, so the down arrow
                // shows only then.
                if (GameCanvas.chainCount + 3 < 4) {
                    GameCanvas.drawSpriteAnim(19, 2, lastTime, 120, 293);
                }
                GameCanvas.drawFooter(-1, 1, true);
                return;
            }
            case 25: {
                GameCanvas.drawHelp();
                GameCanvas.hitIndex = 0;
                GameCanvas.columns = LevelCodes.confirmMenu.length - 1;
                GameCanvas.hitRowCount = 2;
                int startY = 85;
                int endY = GameCanvas.computeRowY(2, 35, startY);
                GameCanvas.drawHeaderBar(4);
                int i = 0;
                while (i < 2) {
                    int k = 35;
                    if (GameCanvas.bonusCount == i - 1 || GameCanvas.bonusCount == i) {
                        k = 39;
                    }
                    int y = (startY += k) + (endY - startY) * GameCanvas.transitionStep / 5;
                    if (i == GameCanvas.bonusCount) {
                        selY = y;
                        selIndex = i;
                    }
                    GameCanvas.drawSlotLabel(120, y, i, labels[LevelCodes.confirmMenu[i]]);
                    GameCanvas.hitRegions[GameCanvas.hitIndex][0] = i;
                    GameCanvas.hitRegions[GameCanvas.hitIndex][1] = y;
                    GameCanvas.hitIndex++;
                    ++i;
                }
                if (GameCanvas.transitionStep > 0 && GameCanvas.transitionStep <= 5) {
                    GameCanvas.transitionStep += GameCanvas.dragY;
                    GameCanvas.drawSlotLabel(120, selY, selIndex, labels[LevelCodes.confirmMenu[selIndex]]);
                }
                GameCanvas.drawFooter(-1, 1, true);
                return;
            }
            case 26: {
                GameCanvas.drawHelp();
                GameCanvas.drawHeaderBar(34);
                GameCanvas.hitIndex = 0;
                GameCanvas.columns = LevelCodes.extrasMenu.length - 1;
                GameCanvas.hitRowCount = 4;
                // Row 0 is fixed at y 70; the three rows after it scroll from bonusBase + 1 and
                // rest at 165, 200 and 235.
                int i = GameCanvas.bonusBase + 1;
                GameCanvas.drawSlotLabel(120, 70, 0, labels[LevelCodes.extrasMenu[0]]);
                GameCanvas.hitRegions[GameCanvas.hitIndex][0] = 0;
                GameCanvas.hitRegions[GameCanvas.hitIndex][1] = 70;
                GameCanvas.hitIndex++;
                int endY = GameCanvas.computeRowY(5, 35, 70);
                int startY = 130;
                int k = GameCanvas.bonusBase + 1;
                while (k < GameCanvas.bonusBase + 1 + 3) {
                    int y = (startY += 35) + (endY - startY) * GameCanvas.transitionStep / 5;
                    GameCanvas.drawSlotLabel(120, y, i, labels[LevelCodes.extrasMenu[i]]);
                    GameCanvas.hitRegions[GameCanvas.hitIndex][0] = i;
                    GameCanvas.hitRegions[GameCanvas.hitIndex][1] = y;
                    GameCanvas.hitIndex++;
                    if (i == GameCanvas.bonusCount) {
                        selY = y;
                        selIndex = i;
                    }
                    ++i;
                    ++k;
                }
                if (GameCanvas.bonusCount == 0) {
                    GameCanvas.drawSpriteAnim(19, 2, lastTime, 120, 110);
                } else {
                    if (GameCanvas.bonusBase >= 0) {
                        GameCanvas.drawSpriteAnim(19, 1, lastTime, 120, 140);
                    }
                    if (GameCanvas.bonusCount < 4) {
                        GameCanvas.drawSpriteAnim(19, 2, lastTime, 120, 265);
                    }
                }
                if (GameCanvas.transitionStep > 0 && GameCanvas.transitionStep <= 5) {
                    GameCanvas.transitionStep += GameCanvas.dragY;
                    // The > 0 guard keeps the fixed row 0 from being drawn again when no scrolling
                    // row is selected.
                    if (selIndex > 0) {
                        GameCanvas.drawSlotLabel(120, selY, selIndex, labels[LevelCodes.extrasMenu[selIndex]]);
                    }
                }
                GameCanvas.setPosition(0, 0);
                GameCanvas.setSize(0, 0);
                if (GameCanvas.bonusCount == 0) {
                    GameCanvas.setSlot3(120, 110);
                } else {
                    GameCanvas.setOffset(120, 140);
                    GameCanvas.setSlot3(120, 265);
                }
                // No footer is drawn while isAnimating() returns true.
                if (!GameCanvas.isAnimating()) {
                    if (GameCanvas.dialogTimer > 0) {
                        GameCanvas.drawFooter(3, -1, true);
                        return;
                    }
                    GameCanvas.drawFooter(-1, 1, true);
                    return;
                }
                return;
            }
            case 27: {
                GameCanvas.drawHelp();
                GameCanvas.drawHeaderBar(34);
                GameCanvas.drawFrameBorder();
                return;
            }
            case 28: {
                GameCanvas.runIntroSequence();
                return;
            }
            default: {
                return;
            }
        }
        // Reached only by the cases that break: 5, 7, 8, 9, 10, 11 and 17 to 22.
        GameCanvas.drawFooter(-1, 1, true);
    }

    /**
     * Sets up the next menu action. Mode 1 starts transitionStep at 5 and counts it down, so rows
     * move from endY to their resting places over steps 5 to 1 and stop at 0. Any mode but 0 and 1
     * starts at 1 and counts up, so rows reach endY and leave the 1..5 range at 6. Every mode
     * clears dirtyScreen, which hides the list arrows.
     */
    private static void resetMenu(int mode) {
        switch (mode) {
            case 0: {
                // Mode 0 sets actionTimer to 6 and plays sound 5 instead of starting a slide.
                actionTimer = 6;
                isTouchActive();
                GameCanvas.playSound(5, 1);
                dirtyScreen = false;
                break;
            }
            case 1: {
                actionTimer = -1;
                dragY = -1;
                cursorX = 0;
                transitionStep = 5;
                dirtyScreen = false;
                break;
            }
            default: {
                transitionStep = 1;
                dragY = 1;
                dirtyScreen = false;
            }
        }
    }


}
