import javax.microedition.lcdui.Canvas;

// Touch and key input handling, the touch hit-test helpers, the queued action list and the
// scripted sequence step.
public final class GameCanvas extends Canvas implements Runnable {
   public static GloftWOBL midlet2;
   public static boolean paused;
   public static int mode2;
   public static long frameTime;
   public static long lastTime;
   public static int keyState;
   public static int level;
   public static int menuIndex;
   public static int menuCount;
   public static boolean soundOn;
   public static boolean canScroll;
   public static boolean dirty2;
   public static boolean dialogOpen;
   public static boolean firstRun;
   public static final int ACTION_A;
   public static final int ACTION_B;
   static final int[] ITEM_IDS;
   static Actor player;
   public static int distance;
   public static int curPos;
   static Panel boss;
   static Panel bottomPanel;
   static Panel activeTrack;
   public static int score;
   public static boolean autoAdvance;
   public static int actionMode;
   public static int cursorRow;
   public static boolean spawnReady;
   public static int focusIndex;
   public static boolean hasPendingItem;
   public static boolean hasPendingLevel;
   public static int currentMode;
   public static int subState;
   public static boolean hasSave;
   public static int[] cellState;
   public static final byte[] MAP_DATA;
   public static final int[] MAP_OFFSETS;
   public static boolean gameOver3;
   public static int stackDepth;
   public static int[][] menuTable;
   static int animFrame;
   public static int cursorX;
   public static int dialogTimer;
   public static boolean dirtyScreen;
   static int bonusCount;
   static int bonusBase;
   public static int textWidth;
   public static String[] labels;
   public static boolean centerText;
   public static boolean blocked;
   public static int displayedScore;
   public static int currentAction;
   public static boolean actionPending;
   public static int countA;
   public static int activeSlot;
   public static int currentLevel;
   public static int slotIndex;
   public static int highlightY;
   public static int itemCount;
   public static int[] cursorCell;
   public static long blinkTimer;
   static int animMode;
   static int cursorX2;
   static int cursorY2;
   public static String hudText;
   public static int hudLevel;
   public static byte[] saveData;
   public static int[] animTimings;
   public static boolean isGameReady;
   public static int[] cache;
   public static int animStart;
   public static int animEnd;
   public static int animId;
   public static int animState;
   public static int animFrameIndex;
   public static int centerX;
   public static int animCounter;
   public static int textPos;
   public static long lastDrawTime;
   public static long idleTimeout;
   public static int[] queueCodes;
   public static String[] labels2;
   public static int queueSize;
   public static int queueHead;
   public static int queuedArg;
   public static String lastLine;
   public static int lastKey2;
   public static int foregroundColor;
   public static int accentColor;
   static boolean isHighlighted;
   public static int lastRowY;
   public static int lastColX;
   public static int dragX;
   public static int dragY2;
   public static boolean isConfirm;
   public static int dragDX;
   public static int comboCount2;
   public static int bestSlot;
   public static int dragStepX;
   public static int dragStepY;
   public static int columns;
   public static int hitRowCount;
   public static int[][] hitRegions;
   public static int[][] positionTable;
   public static boolean isMuted;
   public static boolean isLocked2;
   public static boolean isSaveOk;
   public static boolean downHeld;
   public static boolean showGrid;
   public static boolean hasItems;
   public static int[][][] bossTable;
   static byte[][] bossFrames;
   private int counter;

   /**
    * Runs one frame of the scripted sequence. cache holds four ints per step, and steps
    * animStart..animEnd are played in turn. animState 0 waits one frame, 1 draws the panel until
    * it is shown, 2 waits for the player, and 4 moves to the next step. Any exception is printed
    * and ends this frame, but state already changed stays changed.
    */
   private static void drawFrameBorder() {
      try {
         autoAdvance = false;
         // For example, animStart 2 gives base 8, so the target is cache[9], cache[11].
         int base = animStart * 4;
         int targetX = cache[base + 1];
         int targetY = cache[base + 3];
         isGameReady = true;
         if(animState == 0) {
            animState = 1;
         } else if(animState == 1) {
            textPos = 0;
            int step = 0;
            boolean shown = drawInfoPanel(targetX, targetY);
            // A target of (-1,-1) marks a step with no panel, so it finishes at once.
            if(targetX == -1 && targetY == -1) {
               animState = 4;
               lastDrawTime = getNow();
            } else if(shown) {
               animState = 2;
               if(44 == animId || 43 == animId || 69 == animId || 45 == animId) {
                  playSound(6, 1);
               }

               lastDrawTime = getNow();
            }
         } else if(animState == 2) {
            isGameReady = false;
            drawInfoPanel(targetX, targetY);
            // The continue prompt appears only after idleTimeout, and never for animId 35..38 or
            // 65. Those sequences cannot be skipped here.
            if(getNow() - lastDrawTime > idleTimeout && (animId < 35 || animId > 38) && animId != 65) {
               drawSpriteAnim(19, 5, lastTime, 240, centerX + 0);
               if(isPressed(2105360) || isTouchOutside()) {
                  animState = 4;
               }
            }
         }

         ++animFrameIndex;
         if(animState == 4) {
            animState = 1;
            ++animStart;
            // The last step is done. cache is dropped and touch/key state cleared first, so a tap
            // that ended the sequence is not seen again by the next screen. The animId checks
            // below then apply the sequence's one-time effects.
            if(animStart > animEnd) {
               cache = null;
               canScroll = true;
               removeEffectsOfType(1);
               resetPointers();
               clearInput();
               if(animId == 62) {
                  enqueueAction(44, 30, null);

                  // Sets every zero byte in saveData[148..183] (36 entries) to 1 and leaves
                  // nonzero bytes as they are.
                  for(int index = 148; index <= 183; ++index) {
                     if(saveData[index] == 0) {
                        saveData[index] = 1;
                     }
                  }

                  saveGame(true);
               }

               if(animId == 24) {
                  Actor.timer = 1000;
               }

               if(animId == 3) {
                  boss.setAction(5, 10);
                  boss.posX = 120;
                  boss.posY = 100;
                  // Multiplies the stored value each time this sequence finishes. For example, 100
                  // becomes 300, and a replay would give 900.
                  boss.stats[7] *= 3;
                  boss.life = boss.stats[7];
               }

               if(animId == 1 || animId == 2) {
                  boss.setAction(9, 9);
               }

               if(animId == 4) {
                  cursorRow = 0;
                  bottomPanel.status = 1;
                  bottomPanel.posX = getLevelCost(activeTrack.parts[0].position[0]);
                  bottomPanel.posY = getStarCount(activeTrack.parts[0].getY());
               }

               if(animId == 18) {
                  setAnimation(19);
                  addEffect(0, 19, 19, 40, 50, 1);
               }

               if(animId == 30) {
                  boss.changeAction(10, boss.direction);
                  boss.posX = MathUtil.toWorld(120);
                  boss.posY = MathUtil.toWorld(160);
               }

               if(animId == 31 || animId == 32) {
                  actionMode = 4;
                  boss.changeAction(9, boss.direction);
               }

               if(animId == 48 || animId == 49) {
                  actionMode = 4;
                  boss.changeAction(9, boss.direction);
               }

               if(animId == 33) {
                  boss.setAction(0, 10);
                  boss.posX = MathUtil.toWorld(Panel.anchors[0][2]);
                  boss.posY = Panel.startY;
                  spawnReady = true;
               }

               if(animId == 34) {
                  saveData[26] = 1;
                  if(saveData[27] == 1) {
                     setAnimation(35);
                  } else {
                     clearStateStack();
                     mode2 = 60;
                     subState = 15;
                     bonusCount = 0;
                     bonusBase = 0;
                  }

                  saveGame(true);
               }

               if(animId == 40) {
                  currentAction = ACTION_A;
                  actionPending = true;
               }

               if(animId == 54) {
                  spawnReady = true;
               }

               // Skipped while mode2 is already 4.
               if((animId == 42 || animId == 66) && mode2 != 4) {
                  saveGame(true);
                  if(animMode == 1) {
                     if(mode2 != 9) {
                        if(hasPendingLevel) {
                           hasPendingLevel = false;
                           mode2 = 4;
                           currentLevel = currentMode;
                           animMode = 1;
                           hudText = (new StringBuffer()).append("|0").append(labels[199]).append(" ").append(hudLevel).append(labels[273]).append("|1").append(" ").append(labels[37]).toString();
                           clearInput();

                           try {
                              setCondFlag(0, 3);
                              // One bit per slot, for example slotIndex 3 gives 8.
                              setCondFlag(2, 1 << slotIndex);
                              buildHint();
                           } catch (Exception ex) {
                              ex.printStackTrace();
                           }
                        } else if(firstRun) {
                           clearStateStack();
                           mode2 = 60;
                           subState = 15;
                           bonusCount = 0;
                           bonusBase = 0;
                           dirtyScreen = true;
                           firstRun = false;
                        } else {
                           mode2 = 61;
                           countA = 0;
                           dialogOpen = true;
                        }
                     } else {
                        highlightY = 2;
                        blinkTimer = 0L;
                        soundOn = true;
                     }
                  } else if(hasPendingItem) {
                     saveData[32] = 0;
                     startFromMenu(0);
                     hasPendingItem = false;
                  } else if(firstRun) {
                     clearStateStack();
                     mode2 = 60;
                     subState = 15;
                     bonusCount = 0;
                     bonusBase = 0;
                     dirtyScreen = true;
                     firstRun = false;
                  } else {
                     mode2 = 61;
                     countA = 0;
                  }

                  cache = null;
               }

               if(animId == 41) {
                  distance = curPos;
               }

               if(animId == 56) {
                  currentAction = ACTION_B;
                  actionPending = true;
                  displayedScore = Actor.total;
               }

               // Sequence 15 chains into 57 unless currentLevel is 56.
               if(animId == 15 && currentLevel != 56) {
                  setAnimation(57);
               }

               if(animId == 57 && focusIndex >= 0) {
                  saveData[5 + focusIndex] = 1;
                  saveGame(true);
                  // Reset to -1 so the flag for this index is written and saved only once.
                  focusIndex = -1;
               }

               // autoAdvance is cleared at the top of every call, so it is true only for the
               // single call that ended the sequence, and never while blocked.
               if(!blocked) {
                  autoAdvance = true;
               }
            }

            animFrameIndex = 0;
            animCounter = 0;
         }

         if(animId == 13) {
            centerText = false;
            drawText((new StringBuffer()).append(labels[133]).append("|1X|0").append(score).toString(), 238, 306, 16, 0);
            centerText = true;
            // The box colour swaps every 5 ticks of lastTime.
            if(lastTime % 10L < 5L) {
               // The box is sized from textWidth after the first draw. For example, textWidth 40
               // gives an outer box at x 194, 50 wide, and an inner one at x 193, 52 wide.
               drawRectBox(16760576, -1, 240 - textWidth - 6 - 0, 306, textWidth + 10 + 0, 14);
               drawRectBox(16760576, -1, 240 - textWidth - 7 - 0, 307, textWidth + 12 + 0, 12);
            } else {
               drawRectBox(6340856, -1, 240 - textWidth - 6 - 0, 306, textWidth + 10 + 0, 14);
               drawRectBox(6340856, -1, 240 - textWidth - 7 - 0, 307, textWidth + 12 + 0, 12);
            }

            drawText((new StringBuffer()).append(labels[133]).append("|1X|0").append(score).toString(), 240 - textWidth / 2 - 3 - 0 + 0, 307, 16, 0);
         }

         // isGameReady is false only after state 2 ran in this frame, so the footer is drawn only
         // while waiting for the player.
         if(!isGameReady) {
            drawFooter(-1, -1, true);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Appends one queued sequence as a pair: the code goes to queueCodes[2*i] and the arg to
    * queueCodes[2*i+1], and the label goes to labels2[i]. For example, the third entry (queueSize
    * 2) writes queueCodes[4] and queueCodes[5]. Nothing checks capacity, so both arrays must have
    * room for queueSize+1 entries or the write throws ArrayIndexOutOfBoundsException.
    */
   private static void enqueueAction(int code, int arg, String label) {
      queueCodes[queueSize << 1] = code;
      queueCodes[(queueSize << 1) + 1] = arg;
      labels2[queueSize] = label;
      ++queueSize;
   }

   /**
    * Starts at most one queued sequence per call, and only while no animation runs. Once the head
    * has passed the size, or the queue is empty, both go back to 0 so later enqueues reuse the
    * slots from the start.
    */
   private static void drawHud3() {
      if(queueHead >= queueSize || queueSize == 0) {
         queueHead = queueSize = 0;
      } else {
         if(isAnimating()) {
            return;
         }

         queuedArg = queueCodes[(queueHead << 1) + 1];
         lastLine = labels2[queueHead];
         setAnimation(queueCodes[queueHead << 1]);
         ++queueHead;
      }

   }

   /**
    * Stores the press point and clears the release point to -1. Hit tests treat -1 as no touch,
    * because every region tested starts at or above 0.
    */
   protected final void pointerPressed(int x, int y) {
      foregroundColor = x;
      accentColor = y;
      lastRowY = lastColX = -1;
      Object pending = null;
      long elapsed = 0L;
      Object previous = null;
      getTime();
   }

   /**
    * Stores the release point, clears press and drag state, and releases the key last sent from
    * touch. lastKey2 -256 then marks that no key is pending.
    */
   protected final void pointerReleased(int x, int y) {
      lastRowY = x;
      lastColX = y;
      foregroundColor = accentColor = -1;
      dragX = dragY2 = -1;
      comboCount2 = dragDX = dragStepX = dragStepY = 0;
      isConfirm = false;
      this.keyReleased(lastKey2);
      lastKey2 = -256;
   }

   /**
    * Each drag event waits about 10 ms.
    */
   protected final void pointerDragged(int x, int y) {
      Thread.yield();

      try {
         Thread.sleep(10L);
      } catch (Exception ex) {
         ;
      }

      // Uses the previous drag point. isConfirm is set only from the second drag event on, and
      // only if that point was at y 290 or above.
      if(dragX != -1 && dragY2 != -1 && dragY2 <= 290) {
         isConfirm = true;
      }

      dragX = x;
      dragY2 = y;
   }

   /**
    * Bounds are inclusive, so a 40 wide region at x 0 matches x 0..40. consume clears the point so
    * a later test in the same frame cannot match it again.
    */
   private static boolean isReleasedIn(int x, int y, int width, int height, boolean consume) {
      if(lastRowY >= x && lastRowY <= x + width && lastColX >= y && lastColX <= y + height) {
         if(consume) {
            lastRowY = lastColX = -1;
         }

         return true;
      } else {
         return false;
      }
   }

   private static boolean isPressedIn(int x, int y, int width, int height, boolean consume) {
      if(foregroundColor >= x && foregroundColor <= x + width && accentColor >= y && accentColor <= y + height) {
         if(consume) {
            foregroundColor = -1;
            accentColor = -1;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Classifies the drag from the press point into bestSlot: 0 left, 1 right, 2 up, 3 down, with
    * screen y growing downward. The larger axis wins. For example, a press at (100,100) dragged to
    * (130,90) gives dx 30, dy -10, so bestSlot is 1. If either delta is 0, bestSlot keeps its old
    * value. consume clears only the drag point, not the deltas.
    */
   private static boolean isDraggedIn(int x, int y, int width, int height, boolean consume) {
      if(dragX >= x && dragX <= x + width && dragY2 >= y && dragY2 <= y + height) {
         dragDX = dragX - foregroundColor;
         comboCount2 = dragY2 - accentColor;
         if(dragDX > 0 && comboCount2 > 0) {
            if(dragDX > comboCount2) {
               bestSlot = 1;
            } else {
               bestSlot = 3;
            }
         } else if(dragDX > 0 && comboCount2 < 0) {
            if(dragDX > Math.abs(comboCount2)) {
               bestSlot = 1;
            } else {
               bestSlot = 2;
            }
         } else if(dragDX < 0 && comboCount2 < 0) {
            if(dragDX > comboCount2) {
               bestSlot = 2;
            } else {
               bestSlot = 0;
            }
         } else if(dragDX < 0 && comboCount2 > 0) {
            if(Math.abs(dragDX) > comboCount2) {
               bestSlot = 0;
            } else {
               bestSlot = 3;
            }
         }

         if(consume) {
            dragX = -1;
            dragY2 = -1;
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Tests the drag point, but consume clears the press point.
    */
   private static boolean isDragEndedIn(int x, int y, int width, int height, boolean consume) {
      if(dragX >= x && dragX <= x + width && dragY2 >= y && dragY2 <= y + height) {
         if(consume) {
            foregroundColor = -1;
            accentColor = -1;
         }

         return true;
      } else {
         return false;
      }
   }

   private static void resetPointers() {
      foregroundColor = -1;
      accentColor = -1;
      lastRowY = -1;
      lastColX = -1;
      dragX = -1;
      dragY2 = -1;
      comboCount2 = 0;
      dragDX = 0;
      dragStepX = 0;
      dragStepY = 0;
      isConfirm = false;
   }

   /**
    * The left corner button works only while activeSlot is not -1.
    */
   private void handleSoftKeys() {
      if(activeSlot != -1 && isReleasedIn(0, 300, 40, 20, true)) {
         this.keyPressed(6);
         this.keyReleased(6);
      }

      if(isReleasedIn(200, 300, 40, 20, true)) {
         this.keyPressed(7);
         this.keyReleased(7);
      }

   }

   private void handleModeButtons() {
      // '\\' is char 92, used as the x of both buttons. Both send key 53, and the second button
      // first sets bonusCount so the confirm applies to that choice.
      if(isReleasedIn('\\', centerX + 15 - 42, 56, 30, true)) {
         if(bonusCount == 0) {
            this.keyPressed(53);
            this.keyReleased(53);
         } else {
            bonusCount = 0;
            this.keyPressed(53);
            this.keyReleased(53);
         }
      } else if(isReleasedIn('\\', centerX + 15 - 10, 56, 30, true)) {
         if(bonusCount == 1) {
            this.keyPressed(53);
            this.keyReleased(53);
         } else {
            bonusCount = 1;
            this.keyPressed(53);
            this.keyReleased(53);
         }
      }

   }

   /**
    * A release on either mode button is left for handleModeButtons and counts as no outside tap. A
    * release elsewhere above y 293 is consumed and returns true. All other cases clear the
    * pointers.
    */
   private static boolean isTouchOutside() {
      if(!isReleasedIn('\\', centerX + 15 - 42, 56, 30, false) && !isReleasedIn('\\', centerX + 15 - 10, 56, 30, false)) {
         if(isReleasedIn(0, 0, 240, 293, true)) {
            return true;
         } else {
            resetPointers();
            return false;
         }
      } else {
         resetPointers();
         return false;
      }
   }

   private static void setPosition(int x, int y) {
      int[] row = positionTable[0];
      positionTable[0][0] = x;
      row[1] = y;
   }

   private static void setSize(int x, int y) {
      int[] row = positionTable[1];
      positionTable[1][0] = x;
      row[1] = y;
   }

   private static void setOffset(int x, int y) {
      int[] row = positionTable[2];
      positionTable[2][0] = x;
      row[1] = y;
   }

   private static void setSlot3(int x, int y) {
      int[] row = positionTable[3];
      positionTable[3][0] = x;
      row[1] = y;
   }

   /**
    * A slot with a coordinate of 0 or less is off, as clearSlots leaves it. Only the first
    * matching slot sends its key.
    */
   private void handleSlotTouch() {
      if(positionTable[0][0] > 0 && positionTable[0][1] > 0 && isReleasedIn(positionTable[0][0] - 28, positionTable[0][1] - 15, 30, 30, true)) {
         this.keyPressed(52);
         this.keyReleased(52);
      } else if(positionTable[1][0] > 0 && positionTable[1][1] > 0 && isReleasedIn(positionTable[1][0], positionTable[1][1] - 15, 30, 30, true)) {
         this.keyPressed(54);
         this.keyReleased(54);
      } else if(positionTable[2][0] > 0 && positionTable[2][1] > 0 && isReleasedIn(positionTable[2][0] - 15, positionTable[2][1] - 30, 48, 35, true)) {
         this.keyPressed(50);
         this.keyReleased(50);
      } else {
         if(positionTable[3][0] > 0 && positionTable[3][1] > 0 && isReleasedIn(positionTable[3][0] - 15, positionTable[3][1] - 10, 48, 35, true)) {
            this.keyPressed(56);
            this.keyReleased(56);
         }

      }
   }

   private static void clearSlots() {
      int[] row = positionTable[0];
      positionTable[0][1] = -1;
      row[0] = -1;
      row = positionTable[1];
      positionTable[1][1] = -1;
      row[0] = -1;
      row = positionTable[2];
      positionTable[2][1] = -1;
      row[0] = -1;
      row = positionTable[3];
      positionTable[3][1] = -1;
      row[0] = -1;
   }

   private void handleInput2() {
      this.handleSoftKeys();
      switch(mode2) {
      case 2:
      case 60:
         if(!isAnimating() && dirtyScreen) {
            itemCount = 0;
            // While a dialog timer runs, any tap confirms and nothing else on this screen takes
            // input.
            if(dialogTimer > 0) {
               if(isReleasedIn(0, 0, 240, 320, true)) {
                  this.keyPressed(53);
                  this.keyReleased(53);
               }

               return;
            }

            if(subState == 3) {
               if(isReleasedIn(97, 182, 46, 24, true)) {
                  if(bonusCount == 0) {
                     this.keyPressed(53);
                     this.keyReleased(53);
                  } else {
                     bonusCount = 0;
                     this.keyPressed(53);
                     this.keyReleased(53);
                  }

                  return;
               }

               if(isReleasedIn(97, 222, 46, 24, true)) {
                  if(bonusCount == 1) {
                     this.keyPressed(53);
                     this.keyReleased(53);
                  } else {
                     bonusCount = 1;
                     this.keyPressed(53);
                     this.keyReleased(53);
                  }

                  return;
               }

               return;
            }

            if(subState == 13 || subState == 23 || subState == 24) {
               if(isDraggedIn(6, 42, 225, 226, false)) {
                  if(bestSlot > 1) {
                     // dragStepY holds the distance already turned into key events. A new key
                     // fires each time the total distance grows by more than 20 px since the last
                     // one. For example, keys fire at 25 and again past 45. Release clears the
                     // step counters.
                     if(Math.abs(comboCount2) - dragStepY > 20 && Math.abs(comboCount2) > 20) {
                        if(bestSlot == 2) {
                           this.keyPressed(56);
                           this.keyReleased(56);
                        } else {
                           this.keyPressed(50);
                           this.keyReleased(50);
                        }

                        dragStepY = Math.abs(comboCount2);
                     }

                     return;
                  }

                  if(Math.abs(dragDX) - dragStepX > 20 && Math.abs(dragDX) > 20) {
                     if(bestSlot == 0) {
                        this.keyPressed(52);
                        this.keyReleased(52);
                     } else if(bestSlot == 1) {
                        this.keyPressed(54);
                        this.keyReleased(54);
                     }

                     dragStepX = Math.abs(dragDX);
                     return;
                  }

                  return;
               } else {
                  this.handleSlotTouch();
                  return;
               }
            } else {
               if(subState != 7 && subState != 10 && subState != 11) {
                  if(subState == 5) {
                     // subState 5 reacts on press and sends no keyReleased.
                     if(positionTable[2][0] > 0 && positionTable[2][1] > 0 && isPressedIn(positionTable[2][0] - 15, positionTable[2][1] - 30, 30, 30, true)) {
                        this.keyPressed(50);
                        return;
                     }

                     if(positionTable[3][0] > 0 && positionTable[3][1] > 0 && isPressedIn(positionTable[3][0] - 15, positionTable[3][1], 30, 30, true)) {
                        this.keyPressed(56);
                        return;
                     }
                  } else {
                     if(isDraggedIn(0, 54, 240, 220, false)) {
                        // In subState 1 and 26, a drag is swallowed without scrolling until
                        // bonusCount reaches 2 or 1.
                        if(subState == 1 && bonusCount < 2) {
                           return;
                        }

                        if(subState == 26 && bonusCount < 1) {
                           return;
                        }

                        if(bestSlot > 1 && Math.abs(comboCount2) - dragStepY > 20 && Math.abs(comboCount2) > 20) {
                           if(bestSlot == 2) {
                              // Scrolls the row window. With columns 10 and hitRowCount 4,
                              // bonusBase can reach at most 7, and it never goes below 0.
                              if(bonusBase + hitRowCount <= columns) {
                                 ++bonusBase;
                                 ++bonusCount;
                              }
                           } else if(bonusBase > 0) {
                              --bonusBase;
                              --bonusCount;
                           }

                           dragStepY = Math.abs(comboCount2);
                           return;
                        }

                        return;
                     }

                     if(positionTable[2][0] > 0 && positionTable[2][1] > 0 && isReleasedIn(positionTable[2][0] - 15, positionTable[2][1] - 30, 30, 30, true)) {
                        this.keyPressed(50);
                        this.keyReleased(50);
                        return;
                     }

                     if(positionTable[3][0] > 0 && positionTable[3][1] > 0 && isReleasedIn(positionTable[3][0] - 15, positionTable[3][1], 30, 30, true)) {
                        this.keyPressed(56);
                        this.keyReleased(56);
                        return;
                     }

                     int hitX = 45;
                     int offsetY = -5;
                     int hitWidth = 150;
                     int hitHeight = 25;
                     if(subState == 15) {
                        hitX = 12;
                        offsetY = -20;
                        hitWidth = 215;
                        hitHeight = 35;
                     }

                     int row = 0;

                     while(true) {
                        if(row >= hitRowCount) {
                           break;
                        }

                        // A press only highlights the row. A release on the row selects it and
                        // confirms with key 53.
                        if(isPressedIn(hitX, hitRegions[row][1] + offsetY, hitWidth, hitHeight, false)) {
                           bonusCount = hitRegions[row][0];
                        }

                        if(isReleasedIn(hitX, hitRegions[row][1] + offsetY, hitWidth, hitHeight, false)) {
                           bonusCount = hitRegions[row][0];
                           this.keyPressed(53);
                           this.keyReleased(53);
                           resetPointers();
                           return;
                        }

                        ++row;
                     }
                  }

                  return;
               }

               if(isDraggedIn(6, 42, 225, 226, false)) {
                  if(bestSlot < 2 && Math.abs(dragDX) - dragStepX > 20 && Math.abs(dragDX) > 20) {
                     if(bestSlot == 0) {
                        this.keyPressed(52);
                        this.keyReleased(52);
                     } else if(bestSlot == 1) {
                        this.keyPressed(54);
                        this.keyReleased(54);
                     }

                     dragStepX = Math.abs(dragDX);
                     return;
                  }

                  return;
               } else {
                  this.handleSlotTouch();
                  return;
               }
            }
         }

         return;
      case 3:
      case 6:
      case 7:
      case 10:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
      case 48:
      case 49:
      case 51:
      default:
         break;
      case 5:
      case 12:
      case 13:
         if(!isHighlighted && isPressedIn(0, 12, 40, 40, false)) {
            this.keyPressed(53);
            isHighlighted = true;
         }

         // Consuming here clears the press point, so the next call sees no press and releases key
         // 53. The key stays down for one call per touch.
         if(isHighlighted && !isPressedIn(0, 12, 40, 40, true)) {
            isHighlighted = false;
            this.keyReleased(53);
         }

         if(player != null) {
            int playerX = getLevelCost(player.position[0]);
            int playerY = getStarCount(player.position[1]);
            if(!isDragEndedIn(0, 12, 40, 40, true)) {
               showGrid = true;
            }

            if(dragX < 0 || dragY2 < 0) {
               showGrid = false;
            }

            // Virtual pad around the player's screen position, with an 8 px dead zone on each
            // side. It is active only after a second drag event, and only when the drag is less
            // than 60 px above the player. Before pressing a direction, the opposite key is
            // released. The flags keep each key from being pressed or released more than once.
            if(isConfirm && showGrid && playerY - dragY2 < 60) {
               if(playerX - 8 > dragX && playerX > 0) {
                  if(isLocked2) {
                     this.keyReleased(54);
                     isLocked2 = false;
                  }

                  if(!isMuted) {
                     this.keyPressed(52);
                     isMuted = true;
                  }
               } else if(isMuted) {
                  this.keyReleased(52);
                  isMuted = false;
               }

               if(playerX + 8 < dragX && playerX < 240) {
                  if(isMuted) {
                     this.keyReleased(52);
                     isMuted = false;
                  }

                  if(!isLocked2) {
                     this.keyPressed(54);
                     isLocked2 = true;
                  }
               } else if(isLocked2) {
                  this.keyReleased(54);
                  isLocked2 = false;
               }

               if(playerY - 8 > dragY2 && playerY > 0) {
                  if(downHeld) {
                     this.keyReleased(56);
                     this.keyReleased(16777216);
                     downHeld = false;
                  }

                  if(!isSaveOk) {
                     this.keyPressed(50);
                     isSaveOk = true;
                  }
               } else if(isSaveOk) {
                  this.keyReleased(50);
                  isSaveOk = false;
               }

               if(playerY + 8 < dragY2 && playerY < 293) {
                  if(isSaveOk) {
                     this.keyReleased(50);
                     isSaveOk = false;
                  }

                  if(!downHeld) {
                     this.keyPressed(56);
                     this.keyPressed(16777216);
                     downHeld = true;
                  }
               } else if(downHeld) {
                  this.keyReleased(56);
                  this.keyReleased(16777216);
                  downHeld = false;
               }

               return;
            }

            // Outside the pad, every direction key still held is released so none stays down.
            if(isLocked2) {
               this.keyReleased(54);
               isLocked2 = false;
            }

            if(isMuted) {
               this.keyReleased(52);
               isMuted = false;
            }

            if(isSaveOk) {
               this.keyReleased(50);
               isSaveOk = false;
            }

            if(downHeld) {
               this.keyReleased(56);
               this.keyReleased(16777216);
               downHeld = false;
            }

            showGrid = false;
            return;
         }
         break;
      case 9:
         if(hasItems && !isAnimating()) {
            for(int item = 0; item < itemCount; ++item) {
               if(isReleasedIn(bossTable[slotIndex][item][1], bossTable[slotIndex][item][2], bossTable[slotIndex][item][3], bossTable[slotIndex][item][4], false)) {
                  // The first tap on an item moves the cursor to it, and a tap on the item already
                  // under the cursor confirms.
                  if(cursorCell[slotIndex] == item) {
                     this.keyPressed(53);
                     this.keyReleased(53);
                  } else {
                     cursorCell[slotIndex] = item;
                     blinkTimer = 0L;
                     // The cursor offset is a pair in animTimings, for example item 2 reads
                     // animTimings[4] and [5] around the point (120,160).
                     cursorX2 = 120 + animTimings[cursorCell[slotIndex] * 2];
                     cursorY2 = 160 + animTimings[cursorCell[slotIndex] * 2 + 1];
                  }

                  resetPointers();
                  return;
               }
            }

            return;
         }
         break;
      case 11:
      case 50:
         // Acts on touch down, and only above y 293. It falls through into case 4, which does
         // nothing.
         if(isPressedIn(0, 0, 240, 293, true)) {
            this.keyPressed(53);
            return;
         }
      case 4:
      }

   }

   private static void setTableData(int index, byte[] data) {
      // Stores the array itself, so later changes to data show through bossFrames.
      bossFrames[index] = data;
   }
}
