import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static GloftWOBL midlet;
    public static Graphics graphics;
    public static boolean running;
    public static int state;
    public static long frameStartTime;
    public static long lastTime;
    public static int gameState;
    public static int nextState;
    public static int previousState;
    public static int stateTimer;
    public static boolean stateChanged;
    public static boolean paused;
    public static boolean soundEnabled;
    public static int touchX;
    public static int touchY;
    public static boolean fullRedraw;
    static Vector objectList;
    public static int objectCount;
    public static int maxObjects;
    static GameObject[] objects;
    static GameObject currentObject;
    public static int nSubState;
    public static int cursorX;
    public static boolean aligned;
    public static int cursorY;
    public static int transitionStep;
    public static int dialogTimer;
    public static boolean dirtyScreen;
    static int actionTimer;
    static int bonusCount;
    public static int textHeight;
    public static String[] labels;
    public static boolean centerText;
    public static Sprite[] sprites;
    public static int nMode;
    public static byte[] saveData;

	private static void drawSlotLabel(int i, int j, int k, String s) {
        int idleFrame = 0;
        int spareFrame = 0;
        int checkState = 0;
        int progressEntry = 0;
        int frameOffset;
        // Codes 5 and 6 in sub state 1 use the block of frames shifted by 3.
        if (nSubState == 1 && LevelCodes.codes[k] == 5 || nSubState == 1 && LevelCodes.codes[k] == 6) {
            if (sprites[18] != null) {
                idleFrame = 1;
            }
            frameOffset = 3;
        } else {
            if (sprites[18] != null) {
                idleFrame = 0;
            }
            frameOffset = 0;
            if (nSubState == 16) {
                if (!hasItemFlag(k, 1)) {
                    frameOffset = 6;
                    idleFrame = 2;
                }
                if (!hasItemFlag(k, 0)) {
                    checkState = 1;
                } else {
                    checkState = 2;
                }
            }
            if (nSubState == 17 || nSubState == 19 || nSubState == 18 || nSubState == 20 || nSubState == 21) {
                // Sub states 17 to 21 each own five consecutive flag slots. For example, sub state
                // 19 with k = 2 reads slot (19 - 17) * 5 + 2 = 12.
                if (!hasLevelFlag((nSubState - 17) * 5 + k, 1, 1)) {
                    frameOffset = 6;
                    idleFrame = 2;
                }
                if (!hasLevelFlag((nSubState - 17) * 5 + k, 1, 0)) {
                    checkState = 1;
                } else {
                    checkState = 2;
                }
            }
            if (nSubState == 22) {
                // Sub state 22 reads its flags from slot 27 upward.
                if (!hasLevelFlag(27 + k, 1, 0)) {
                    checkState = 1;
                } else {
                    checkState = 2;
                }
            }
            if (nSubState == 26 && k == 4 && saveData[143] == 0) {
                frameOffset = 6;
                idleFrame = 2;
            }
            // Progress entries use their own frames (19 to 21 animated, 4 idle), except in sub
            // state 2.
            if ((s.equals(labels[34]) || s.equals(labels[1]) || s.equals(labels[16]) || s.equals(labels[2])) && nSubState != 2) {
                progressEntry = 1;
            }
            s.equals(labels[109]);
        }
        // Only the highlighted slot animates, and only while transitionStep is outside 1..5.
        if (bonusCount == k && (transitionStep <= 0 || transitionStep > 5)) {
            // actionTimer counts down, so the frame counts up: 6 gives frame 0 and 1 gives frame
            // 5. When it reaches 0 the menu resets, except in sub states 4 and 2.
            if (actionTimer > 0) {
                if (sprites[18] != null) {
                    if (progressEntry == 1) {
                        drawSpriteAnim(18, 20, (long) (6 - actionTimer), i, j);
                    } else {
                        drawSpriteAnim(18, 1 + frameOffset, (long) (6 - actionTimer), i, j);
                    }
                }
                actionTimer--;
                if (actionTimer == 0 && nSubState != 4 && nSubState != 2) {
                    resetMenu(2);
                }
            } else if (cursorX >= 0 && cursorX < 5 && (transitionStep <= 0 || transitionStep > 5)) {
                if (sprites[18] != null) {
                    if (progressEntry == 1) {
                        drawSpriteAnim(18, 21, (long) cursorX, i, j);
                    } else {
                        drawSpriteAnim(18, 2 + frameOffset, (long) cursorX, i, j);
                    }
                }
                cursorX++;
            } else if (sprites[18] != null) {
                if (progressEntry == 1) {
                    drawSpriteAnim(18, 19, lastTime, i, j);
                } else {
                    drawSpriteAnim(18, 0 + frameOffset, lastTime, i, j);
                }
            }
        } else if (sprites[18] != null) {
            if (progressEntry == 1) {
                sprites[18].draw(graphics, 4, i, j, Sprite.ANIM_FRAMES[0]);
            } else {
                sprites[18].draw(graphics, 1 + idleFrame, i, j, Sprite.ANIM_FRAMES[0]);
            }
        }
        // List sub states ignore i. The icon is fixed at x 60, the text at x 80, and the method
        // returns before the percentage text.
        if (nSubState >= 16 && nSubState <= 22) {
            sprites[19].draw(graphics, 9, 60, j + 6, Sprite.ANIM_FRAMES[0]);
            // The overlay is drawn only when the second flag is set and the slot is not shown with
            // the dimmed frames.
            if (checkState == 2 && frameOffset == 0) {
                sprites[19].draw(graphics, 10, 60, j + 6, Sprite.ANIM_FRAMES[0]);
            }
            drawText(s, 80, j, 0, 0);
            return;
        }
        if (nSubState == 1 && LevelCodes.codes[k] == 5) {
            drawText(s, i, j, 16, 0);
            return;
        }
        if (!s.equals(labels[34]) && !s.equals(labels[1]) && !s.equals(labels[16]) || nSubState == 2) {
            if (s.equals(labels[2])) {
                drawText(s, i, j + 5, 16, 0);
                return;
            }
            drawText(s, i, j, 16, 0);
            return;
        }
        // progress entries show a completion percentage capped at 100
        if (saveData[40] * 100 / 28 >= 100) {
            drawText(s + "  " + "|2" + getPercentString("100"), i, j + 5, 16, 0);
            return;
        }
        // Truncates rather than rounds, so 27 shows as 96.
        drawText(s + "  " + "|2" + getPercentString("" + saveData[40] * 100 / 28), i, j + 5, 16, 0);
    }
	
    private static void drawShadowText(int i, int j, int k, String s) {
        int flag = 0;
        int flag2 = 0;
        int i2;
        int j2;
        // Slots above the value stored at saveData[141] use the alternate frames (shift 3
        // animated, 1 idle). Sprite 32 is also switched for every slot.
        if (k > saveData[141]) {
            i2 = 1;
            j2 = 3;
            sprites[32].boss = 1;
        } else {
            i2 = 0;
            j2 = 0;
            sprites[32].boss = 0;
        }
        if (bonusCount == k && (transitionStep <= 0 || transitionStep > 5)) {
            if (actionTimer > 0) {
                drawSpriteAnim(18, 9 + j2, (long) (6 - actionTimer), i, j);
                sprites[32].draw(graphics, 0 + k, i + 40, j, Sprite.ANIM_FRAMES[0]);
                actionTimer--;
                if (actionTimer == 0) {
                    resetMenu(2);
                }
            } else if (cursorX >= 0 && cursorX < 5 && (transitionStep <= 0 || transitionStep > 5)) {
                drawSpriteAnim(18, 11 + j2, (long) cursorX, i, j);
                drawSpriteAnim(32, 0 + k, (long) cursorX, i + 40, j);
                cursorX++;
            } else {
                drawSpriteAnim(18, 10 + j2, lastTime, i, j);
                sprites[32].draw(graphics, 0 + k, i + 40, j, Sprite.ANIM_FRAMES[0]);
            }
        } else {
            sprites[18].draw(graphics, 18 + i2, i, j, Sprite.ANIM_FRAMES[0]);
        }
        drawText(s, 45, j - 5, 0, 0);
    }

    private static void drawHeaderBar(int i) {
        graphics.setColor(0x5B66F5);
        graphics.fillRect(0, 0, 240, 43);
        drawText(labels[i], 120, 5, 8209, 0);
    }

    private static void drawTitle(int i) {
        drawText(labels[i], 120, 35, 8208, 0);
    }


    /**
     * cursorY climbs to 2 while aligned, and only then is the title drawn and true returned. When
     * not aligned it falls to 0 and then resumes the game.
     */
    private static boolean updateTimedPress(int i) {
        boolean flag = false;
        if (fullRedraw) {
        	if (nMode == 0) {
        		renderResultScreen();
        	} else if (nMode == 3) {
        		renderPauseScreen();
        	} else if (nMode == 2) {
        		renderMenuList();
        	} else if (nMode == 1) {
        		renderPlayfield();
        	} else if (nMode == 4) {
        		renderIntro();
        	}
        }
        drawFrame();
        if (aligned) {
            if (cursorY == 2) {
                flag = true;
            } else {
                cursorY++;
            }
        } else if (cursorY == 0) {
            resumeGame2();
        } else {
            cursorY--;
        }
        if (flag) {
            drawTitle(i);
        }
        return flag;
    }

    /**
     * Returns 0 outside a transition. Otherwise it gives k + j + (i * j + extra) / 2. For example,
     * i = 2, j = 35, k = 10 gives 10 + 35 + (70 + 4) / 2 = 82.
     */
    private static int computeRowY(int i, int j, int k) {
        int l = 0;
        if (transitionStep <= 0 || transitionStep > 5) {
            return 0;
        }
        for (int i1 = 0; i1 < i; i1++) {
            l += j;
        }
        if (j == 35) {
            l += 4;
        }
        if (j == 45) {
            l += 9;
        }
        l = k + j + l / 2;
        return l;
    }

    private static void resetMessageTimer() {
        dialogTimer = 20;
    }

    /**
     * dialogTimer starts at 20. For the first 10 frames input is cleared each frame. After that
     * the timer holds at 10 and the prompt arrow animates until dismissed.
     */
    private static void drawTimedMessage() {
        if (dialogTimer <= 0) {
            return;
        }
        dirtyScreen = false;
        centerText = false;
        drawWrappedText(labels[222], 120, 160, 16, 220, 0);
        centerText = true;
        // textHeight is read after the first text draw and sizes the box. The text is then drawn
        // again on top of the box.
        int textY = textHeight + 20;
        drawFrame(0, 150, 240, textY);
        drawRectBox(0, -1, 0, 150, 240, textY);
        drawWrappedText(labels[222], 120, 160, 16, 220, 0);
        drawFooter(-1, -1, true);
        if (dialogTimer > 10) {
            clearInput();
            dialogTimer--;
        } else {
            drawSpriteAnim(19, 5, lastTime, 240, 160 + textY - 10);
        }
        // A key press or a tap anywhere on the 240x320 screen closes the message, even during the
        // first 10 frames.
        if (isPressed(2105360) || isReleasedIn(0, 0, 240, 320, true)) {
            dialogTimer = 0;
        }
        // Input is cleared on close so the dismissing press is not handled again.
        if(dialogTimer == 0) {
            dirtyScreen = true;
            clearInput();
        }
    }

	
}
