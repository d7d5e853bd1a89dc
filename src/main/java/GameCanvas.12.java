import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
   public static GloftWOBL midlet2;
   public static boolean paused;
   public static int mode2;
   public static long frameTime;
   public static long lastTime;
   public static boolean musicStarted;
   public static int keyState;
   public static int level;
   public static boolean drawPending;
   public static boolean dirty2;
   public static boolean hasBonus;
   public static boolean pendingLoad;
   public static boolean hasHint;
   public static boolean fastMode;
   public static final int ACTION_A;
   public static final int ACTION_B;
   public static final int MODE_PAUSE;
   public static final int MODE_MENU;
   public static final int BOTTOM_MARGIN;
   public static int dropDelay;
   static final int[] LEVEL_OFFSETS;
   static final int[] ITEM_IDS;
   static final int[] ANIM_FRAMES;
   static int cheatIndex;
   static int cheatMode;
   public static boolean fullRedraw;
   static Vector activeActors;
   static Vector activeEntities;
   static Actor player;
   static Vector actorList;
   static Vector effects;
   static Vector actorGroups;
   static Vector baseObjects;
   public static int distance;
   public static int curPos;
   public static int hintTimer;
   static Panel[] buttonList;
   static Panel boss;
   static Vector pending;
   static Panel activeTrack;
   static Panel baseStats;
   static int stageIndex;
   static Vector cards;
   public static long elapsedMs;
   public static int score;
   public static boolean autoAdvance;
   public static int actionMode;
   public static boolean busy;
   public static boolean hasSave;
   public static boolean aligned;
   static int countdownTicks;
   public static String[] labels;
   public static final int attackRange;
   public static int cameraX;
   public static int scrollOffset2;
   public static int fadeTarget2;
   public static int cardsLeft;
   public static boolean blocked;
   public static int displayedScore;
   public static Sprite[] sprites;
   public static Image[] images;
   public static byte[] infoData;
   public static boolean[] condState;
   public static boolean[] condResult;
   public static int[] layoutB;
   public static int[] flags;
   public static int gameMode;
   public static int segmentCount;
   public static String hintText;
   public static int countA;
   public static int countB;
   public static int introFrames;
   public static int[] mapGrid;
   public static int battleMode;
   public static int bonus;
   public static int lastMenu;
   public static int randomSeed;
   public static int progressA;
   public static int bonusCount2;
   public static boolean levelAborted;
   public static int[][] menuItems;
   public static int scrollCenter;
   public static int counter;
   public static int minY;
   public static int enemyLimit;
   public static int comboLevel;
   public static int comboTimer2;
   public static int currentLevel;
   public static boolean crashed;
   public static boolean bossMode;
   public static int slotIndex;
   static int animMode;
   public static boolean hasHelp;
   public static int hitX;
   public static int hitY;
   public static byte[] saveData;
   public static int maxChain;
   public static boolean bossDefeated;
   static Player player2;
   static int bossSlot;
   public static boolean hasPendingInput;
   public static int inputDelay;

   private static void buildHint() throws Exception {
      introFrames = 0;
      countA = 0;
      countB = 0;
      sprites[8] = null;
      evalConditions();

      // Each of the 159 slots is a 9-byte record in infoData: byte 0 is the resource type, byte 1
      // its index, byte 2 the condition that decides whether it stays loaded. A slot that ends up
      // false is released by clearSlot, except slot 21, which is never released here.
      for(int idx = 0; idx < 159; ++idx) {
         condResult[idx] = condState[infoData[idx * 9 + 2]];
         // The one-shot flags dirty2, hasBonus, pendingLoad, hasHint and fastMode each force one
         // fixed slot to stay loaded for this pass and are then reset, so they have to be set
         // again before the next call.
         if (dirty2 && idx == 31) {
            condResult[idx] = true;
            dirty2 = false;
         }

         if (hasBonus && idx == 32) {
            condResult[idx] = true;
            hasBonus = false;
         }

         if (pendingLoad && idx == 9) {
            condResult[idx] = true;
            pendingLoad = false;
         }

         if (hasHint && idx == 7) {
            condResult[idx] = true;
            hasHint = false;
         }

         if (fastMode && idx == 10) {
            condResult[idx] = true;
            fastMode = false;
         }

         if (sprites[0] == null && idx == 3) {
            condResult[idx] = true;
         }

         // The slot picked by slotIndex is always kept, whatever its condition says.
         if (idx == 11 + slotIndex) {
            condResult[idx] = true;
         }

         // introFrames ends up as the number of slots kept.
         if (condResult[idx]) {
            ++introFrames;
         } else if (idx != 21) {
            clearSlot(idx);
         }
      }

      sprites[31].cachedImages[1] = null;
      collectGarbage();
      hintText = "";
      // saveData[35] makes the first hint a fixed message that appears only once; the flag is
      // saved right away so a restart doesn't show it again.
      if (saveData[35] == 0) {
         hintText = hintText + labels[72];
         hintText = hintText + "^^";
         hintText = hintText + labels[75];
         saveData[35] = 1;
         saveGame(true);
      } else {
         int roll;
         // At 60 or above a general tip is picked. At 20 or below with animMode 1, a tip for the
         // current slot is picked. Every other roll picks one of the first three level tips.
         if ((roll = MathUtil.random(0, 100)) >= 60) {
            hintText = hintText + labels[72];
            hintText = hintText + "^^";
            hintText = hintText + labels[LevelCodes.tipIds[MathUtil.random(0, LevelCodes.tipIds.length - 1)]];
         } else if (roll <= 20 && animMode == 1) {
            hintText = hintText + labels[74];
            hintText = hintText + "^^";
            hintText = hintText + labels[121 + slotIndex];
         } else {
            hintText = hintText + labels[73];
            hintText = hintText + "^^";
            hintText = hintText + labels[LevelCodes.levelTipIds[MathUtil.random(0, 2)]];
         }
      }
   }

   private static void clearSlot(int slot) throws Exception {
        int base = slot * 9;
        byte type = infoData[base + 0];
        byte index = infoData[base + 1];
        // Type 0 drops an image, type 1 a sprite, and type 3 the shared MathUtil tables. Type 2
        // and unknown types keep nothing to release.
        switch(type) {
        case 0:
           images[index] = null;
           break;
        case 1:
           sprites[index] = null;
           break;
        case 2:
        default:
           break;
        case 3:
           MathUtil.tableData = null;
           MathUtil.tableIndex = null;
           MathUtil.tableOffsets = null;
        }

   }

   private static void allocateGrid() {
      // The grid is allocated once and reused, so later callers get the previous contents, not
      // zeros.
      if (mapGrid == null) {
         mapGrid = new int[3600];
      }

   }

   private static void updateGame2() {
        // Outcomes are only evaluated while battleMode is 0. Once it is 1 (goal met) or 2
        // (failed), it stays that way in this method.
        if (battleMode == 0) {
           if (gameMode == 0) {
              battleMode = checkStartCondition();
           } else if (gameMode == 3) {
              battleMode = checkSurviveCondition();
           } else if (gameMode == 2) {
              if (flags[1] == 0) {
                 battleMode = checkWaveCondition();
              } else {
                 battleMode = checkEscortCondition();
              }
           } else if (gameMode == 1) {
              battleMode = checkClearCondition();
           } else if (gameMode == 4) {
              battleMode = checkDefendCondition();
           }

           if (battleMode == 1 || battleMode == 2) {
              comboLevel = 0;
              comboTimer2 = 0;
              // On levels 54–56 a failure is cancelled and play goes on. Only the matching
              // animation is shown, depending on whether distance ran out or the score went too
              // far ahead.
              if (currentLevel >= 54 && currentLevel <= 56 && battleMode == 2) {
                 battleMode = 0;
                 if (distance <= 0) {
                    setAnimation(41);
                 }

                 if (displayedScore > Actor.travelled + MODE_PAUSE) {
                    setAnimation(56);
                 }

                 return;
              }

              autoAdvance = false;
              crashed = true;
              // enemyLimit is kept in the save data as four big-endian bytes
              saveData[144] = (byte)(enemyLimit >> 24 & 255);
              saveData[145] = (byte)(enemyLimit >> 16 & 255);
              saveData[146] = (byte)(enemyLimit >> 8 & 255);
              saveData[147] = (byte)(enemyLimit & 255);
              saveGame(true);
           }

           if (battleMode == 2 && gameMode == 3) {
              MathUtil.set(player.velocity, 0, 0);
              player.state = 1;
           }

           // The block further down repeats this outcome setup guarded by levelAborted, so it runs
           // exactly once even if the outcome was decided on an earlier frame while an animation
           // was still playing.
           if (battleMode > 0) {
              if (!isAnimating()) {
                 hintTimer = 100;
                 playSound(battleMode == 1 ? 6 : 1, 1);
                 countdownTicks = 50;
                 fadeTarget2 = cameraX;
                 if (battleMode == 1) {
                    if (!blocked) {
                       cardsLeft = -1;
                    }
                 } else {
                    cardsLeft = 0;
                 }
              }
           } else {
              // The hasPendingInput latch flips each time distance crosses a quarter of curPos, so
              // the cue plays once per crossing and not every frame. For example, with curPos 400
              // the threshold is 100.
              if (distance < curPos / 4 && !hasPendingInput) {
                 isTouchActive();
                 hasPendingInput = true;
                 playSound(bonus, 1);
              }

              if (distance >= curPos / 4 && hasPendingInput) {
                 isTouchActive();
                 hasPendingInput = false;
              }

              if (inputDelay < 2) {
                 if (bonus != -1 && bossSlot != bonus) {
                    playSound(bonus, 1);
                    if (musicStarted) {
                       ++inputDelay;
                    }
                 }

                 if (player2 != null && bonus != -1 && player2.getState() != 400 && bossSlot == bonus) {
                    isTouchActive();
                    playSound(bonus, 1);
                    if (player2.getState() == 400) {
                       ++inputDelay;
                    }
                 }
              } else if (player2 != null && bonus != -1 && player2.getState() != 400 && bossSlot == bonus) {
                 inputDelay = 3;
              }

              if (distance < curPos / 4 && !hasHelp && busy) {
                 setAnimation(55);
                 hasHelp = true;
                 saveData[25] = 1;
                 saveGame(true);
              }
           }

           // Fifteen seconds after elapsedMs, the speed mode goes back to its default.
           if (getNow() - elapsedMs > 15000L) {
              Actor.speedMode = Actor.defaultSpeedMode;
           }
        }

        // The non-short-circuit | evaluates both sides, which is harmless because both are plain
        // comparisons.
        boolean followBase = (gameMode == 0 && flags[10] != 1) | gameMode == 4;
        if (battleMode != 0 && followBase) {
           Actor.shaking = false;
           Actor base;
           int offsetX = (base = (Actor)baseObjects.elementAt(0)).pos[0] - Actor.anchorX;
           int offsetY = base.pos[1] - Actor.anchorY;
           if (offsetX != 0 || offsetY != 0) {
              for(int i = 0; i < activeEntities.size(); ++i) {
                 Actor entity;
                 (entity = (Actor)activeEntities.elementAt(i)).pos[0] = MathUtil.approach(entity.pos[0], 12288, entity.pos[0] - offsetX);
                 entity.updateBox();
                 entity.hitBox = entity.computeHitBox();
              }
           }
        }

        if (battleMode > 0 && !isAnimating() && !levelAborted) {
           hintTimer = 100;
           playSound(battleMode == 1 ? 6 : 1, 1);
           countdownTicks = 50;
           fadeTarget2 = cameraX;
           if (battleMode == 1) {
              if (!blocked) {
                 cardsLeft = -1;
              }
           } else {
              cardsLeft = 0;
           }

           levelAborted = true;
        }

        // The base speed is converted with 4096/25. For example, a base of 50 gives -8192, and the
        // negative sign scrolls the world backwards.
        Actor.scrollSpeed = -(Actor.baseScrollSpeed * 4096 / 25);
        // The bonus term grows as distance drops below curPos. A bonusDivisor of 0 turns the bonus
        // off and avoids a division by zero.
        if (Actor.bonusDivisor != 0) {
           int extra = Actor.bonusScrollSpeed * (curPos - distance) / (Actor.bonusDivisor * 1000);
           Actor.scrollSpeed -= extra * 4096 / 25;
        }

        // A zero speed is replaced by a fixed non-zero value, so the scene never stops scrolling.
        if (Actor.scrollSpeed == 0) {
           Actor.scrollSpeed = -6553;
        }

        try {
           // With hasSave set, outcomes and scrolling are still computed, but the per-mode update
           // is skipped.
           if (hasSave) {
              return;
           }

           if (gameMode == 0) {
              updateLevel();
           } else if (gameMode == 3) {
              updateSpawn();
           } else if (gameMode == 2) {
              updateBattle();
           } else if (gameMode == 1) {
              updateClear();
           } else if (gameMode == 4) {
              updateGame();
           }
        } catch (Exception e) {
           e.printStackTrace();
        }

   }

   private static int checkStartCondition() {
      byte result = 0;
      // No outcome can be decided while an animation is playing.
      if (isAnimating()) {
         return 0;
      } else {
         if (!(flags[10] == 1) && displayedScore > Actor.travelled + MODE_PAUSE && !bossDefeated && !(flags[10] == 1)) {
            return 2;
         } else {
            // With flags[15] set, the goal is chain length and a count of type randomSeed instead
            // of distance travelled.
            if (flags[15] == 1) {
               if (gameMode == 0 && flags[15] == 1) {
                  maxChain = countUnitsOfType(4);
                  bonusCount2 = countUnitsOfType(randomSeed);
               }

               if (maxChain >= lastMenu && bonusCount2 >= progressA) {
                  return 1;
               }

               if (distance <= 0) {
                  return 2;
               }

               return 0;
            } else if (distance > 0) {
               boolean reached = false;
               // With flags[10] set, both the front and back must reach |flags[0]| while grounded
               // and moving. The player is then removed; it leaves effects only if its state is 0.
               if (flags[10] == 1) {
                  if (Actor.frontTravelled >= MathUtil.toFixed(Math.abs(flags[0])) && Actor.backTravelled >= MathUtil.toFixed(Math.abs(flags[0])) && !Actor.airborne && !Actor.stopped) {
                     reached = true;
                     if (player != null && player.state != 3) {
                        if (player.state == 0) {
                           pauseTracks();
                           spawnSprite(0, player.pos[0], player.pos[1], 2, 0);
                           spawnSprite(0 + MathUtil.random(1, 2), player.pos[0], player.pos[1], 2, 0);
                        }

                        activeActors.removeElement(player);
                        player = null;
                     }
                  }
               } else if (Actor.travelled >= MathUtil.toFixed(Math.abs(flags[0]))) {
                  reached = true;
               }

               if (reached) {
                  result = 1;
               }

               if (actionMode >= 4) {
                  result = 1;
               }
            } else if (!blocked || actionMode >= 4) {
               result = 2;
            } else {
               boss.setState(3, 6);
               boss.targetX = MathUtil.toFixed(120);
               boss.targetY = MathUtil.toFixed(160);
            }

            if (result == 1) {
               // The tutorial for the first cleared level is skipped on levels 54–56 and shown
               // only once, as recorded in saveData[39].
               if ((currentLevel < 54 || currentLevel > 56) && saveData[39] == 0 && !levelAborted) {
                  setAnimation(8);
                  saveData[39] = 1;
                  saveGame(true);
               }

               maxChain = countUnitsOfType(4);
            }

            if (Actor.hintActive && result == 1) {
               Actor.hintVisible = false;
               Actor.hintDone = true;
            }

            return result;
         }
      }
   }

   private static int checkDefendCondition() {
        byte result = 0;
        if(distance > 0) {
           if(!bossMode) {
              if(displayedScore > Actor.travelled + MODE_PAUSE && !bossDefeated) {
                 return 2;
              }

              if(Actor.travelled >= MathUtil.toFixed(Math.abs(flags[1]))) {
                 if(!levelAborted && saveData[21] == 0) {
                    setAnimation(23);
                    saveData[21] = 1;
                    saveGame(true);
                 }

                 result = 1;
              }
           } else {
              if(actionMode >= 3) {
                 result = 1;
              }

              // In boss mode, falling behind means the chaser's anchor dropping below cameraX -
              // attackRange after the countdown has run out.
              if(Actor.chaser != null && countdownTicks <= 0) {
                 if(Actor.chaser.anchor() < cameraX - attackRange) {
                    result = 2;
                 }
              }
           }
        } else {
           result = 2;
        }

        if(result == 1) {
           maxChain = countUnitsOfType(4);
        }

        return result;
   }

   private static int checkClearCondition() {
      byte result = 0;
      if (distance > 0) {
         // The level is cleared only when no queued units and no active actors remain.
         if (actorList.size() <= 0 && activeActors.isEmpty()) {
            if (!levelAborted && saveData[22] == 0) {
               setAnimation(26);
               saveData[22] = 1;
               saveGame(true);
            }

            result = 1;
         }
      } else {
         result = 2;
      }

      return result;
   }

   private static int checkEscortCondition() {
      byte result = 0;
      // When distance runs out, the track is sent away once. The outcome is decided only when it
      // reaches state 9: a win if actionMode is 3, otherwise a failure.
      if (distance <= 0 && activeTrack.state != 2 && activeTrack.state != 9) {
         activeTrack.setState(2, 6);
         activeTrack.targetX = 120;
         activeTrack.targetY = 160;
      }

      if (activeTrack.state == 9) {
         if (actionMode == 3) {
            result = 1;
         } else {
            result = 2;
         }
      }

      return result;
   }

   private static int checkWaveCondition() {
        byte result = 0;
        if(distance > 0) {
           if(allSlotsFilled()) {
              maxChain = Math.max(maxChain, countUnitsOfType(4));
              // When all goals are met, the track starts leaving once. baseStats enters from the
              // side that params[6] selects: from x 290 moving left, or from -48 moving right.
              if(activeTrack.state != 2) {
                 activeTrack.setState(2, 10);
                 buttonList[0].setState(0, 5);
                 buttonList[1].setState(0, 5);
                 baseStats.posY = activeTrack.posY;
                 if(activeTrack.params[6] == 1) {
                    baseStats.leadActor = activeTrack.actors[activeTrack.actors.length - 1];
                 } else {
                    baseStats.leadActor = activeTrack.actors[0];
                 }

                 baseStats.state = 1;
                 if(activeTrack.params[6] == 1) {
                    baseStats.direction = -1;
                    baseStats.facing = 1;
                    baseStats.posX = 290;
                 } else {
                    baseStats.direction = 1;
                    baseStats.facing = 0;
                    baseStats.posX = -48;
                 }
              }
           }

           // The wave mode is won once every pending stage has been used.
           if(stageIndex >= pending.size()) {
              result = 1;
           }
        } else {
           result = 2;
           activeTrack.setState(3, 20);
        }

        return result;
   }

   public static boolean isSoundOn() {
        // The attached count is all entities minus the base and the track's own params[15] actors.
        // It is capped at the goal params[0].
        menuItems[0][0] = activeEntities.size() - 1 - activeTrack.params[15];
        if(menuItems[0][0] >= activeTrack.params[0]) {
           menuItems[0][1] = 1;
           menuItems[0][0] = activeTrack.params[0];
           return true;
        } else {
           return false;
        }
   }

   public static boolean allSlotsFilled() {
        byte filled = 0;

        for(int slot = 0; slot < menuItems.length; ++slot) {
           // Row slot matches track param slot. A goal of 0 counts as met without counting
           // anything.
           if(activeTrack.params[slot] == 0) {
              menuItems[slot][1] = 1;
           } else {
              menuItems[slot][1] = 0;
              if(slot == 0) {
                 // While Actor.stopped is set, the attached count is frozen at its last value.
                 if(!Actor.stopped) {
                    menuItems[slot][0] = activeEntities.size() - 1 - activeTrack.params[15];
                 }

                 if(saveData[23] == 0 && activeTrack.state == 1 && flags[1] == 0) {
                    setAnimation(27);
                    saveData[23] = 1;
                    showMarker(0, 19, 22, hitX, hitY, 1);
                 }
              } else {
                 // Rows 1–5 count the largest group of unit type slot-1.
                 menuItems[slot][0] = countUnitsOfType(slot - 1);
                 if(saveData[24] == 0 && activeTrack.state == 1 && flags[1] == 0) {
                    setAnimation(28);
                    saveData[24] = 1;
                    showMarker(0, 19, 22, hitX, hitY, 1);
                 }
              }

              if(menuItems[slot][0] >= activeTrack.params[slot]) {
                 menuItems[slot][1] = 1;
                 menuItems[slot][0] = activeTrack.params[slot];
              }
           }

           if(menuItems[slot][1] == 1) {
              ++filled;
           }
        }

        // True only when all 6 rows are met, which relies on menuItems having exactly 6 rows as
        // built in enterLevel.
        return filled == 6;
   }

   public static void enterLevel(int stage) {
        activeTrack = (Panel)pending.elementAt(stage);
        layoutB = new int[5];

        for(int i = 0; i < 5; ++i) {
           layoutB[i] = activeTrack.params[10 + i];
        }

        actorList = new Vector();
        actorList.addElement(createNextUnit());
        actorList.addElement(createNextUnit());
        actorList.addElement(createNextUnit());

        // Everything but element 0, the base, is removed and its cells cleared before the new
        // stage's actors are added.
        while(activeEntities.size() > 1) {
           Actor last;
           clearCells(last = (Actor)activeEntities.elementAt(activeEntities.size() - 1));
           activeEntities.removeElementAt(activeEntities.size() - 1);
        }

        activeTrack.actors = new Actor[activeTrack.params[15]];
        int index = 0;
        // Cards are taken in sequence. segmentCount moves past them, so the next stage continues
        // from where this one stopped.
        int end = segmentCount + activeTrack.params[15];
        int baseY = ((Actor)baseObjects.elementAt(0)).anchor();

        for(int i = segmentCount; i < end; ++i) {
           activeTrack.actors[index] = (Actor)cards.elementAt(i);
           activeTrack.actors[index].updateBox();
           int frame = activeTrack.actors[index].currentFrame();
           // Re-bases y on the base's anchor while keeping the card's offset from its frame's own
           // y origin.
           activeTrack.actors[index].pos[1] = baseY + (activeTrack.actors[index].pos[1] - activeTrack.actors[index].frameOffsetsY[frame]);
           activeTrack.actors[index].updateBox();
           activeTrack.actors[index].owner = activeTrack;
           activeEntities.addElement(activeTrack.actors[index]);
           ++index;
           ++segmentCount;
        }

        Actor.refreshAll();
        menuItems = new int[6][2];
        // params[6] == 1 packs the actors right-to-left, each one's right edge touching the
        // previous one's left edge. The other branch packs left-to-right.
        if(activeTrack.params[6] == 1) {
           scrollOffset2 = 0;
           activeTrack.leadActor = activeTrack.actors[0];
           int edge;
           int start = edge = activeTrack.actors[activeTrack.actors.length - 1].right() - activeTrack.actors[activeTrack.actors.length - 1].pos[0];
           int far = 0;

           for(int i = activeTrack.actors.length - 1; i >= 0; --i) {
              int rightExtent = activeTrack.actors[i].right() - activeTrack.actors[i].pos[0];
              int leftExtent = activeTrack.actors[i].pos[0] - activeTrack.actors[i].left();
              activeTrack.actors[i].pos[0] = edge - rightExtent;
              edge = activeTrack.actors[i].pos[0] - leftExtent;
              activeTrack.actors[i].updateBox();
              if(i == 0) {
                 far = edge;
              }
           }

           scrollCenter = (start + far) / 2;
        } else {
           scrollOffset2 = -MathUtil.toFixed(240);
           activeTrack.leadActor = activeTrack.actors[activeTrack.actors.length - 1];
           int edge;
           int start = edge = activeTrack.actors[activeTrack.actors.length - 1].left() - activeTrack.actors[activeTrack.actors.length - 1].pos[0];
           int far = 0;

           // Worked example: two actors with left extent 10 and right extent 20 give start -10,
           // positions 0 and 30, and far 50. scrollCenter is then (50 + -10) / 2 = 20.
           for(int i = 0; i < activeTrack.actors.length; ++i) {
              int rightExtent = activeTrack.actors[i].right() - activeTrack.actors[i].pos[0];
              int leftExtent = activeTrack.actors[i].pos[0] - activeTrack.actors[i].left();
              activeTrack.actors[i].pos[0] = edge + leftExtent;
              edge = activeTrack.actors[i].pos[0] + rightExtent;
              activeTrack.actors[i].updateBox();
              if(i == activeTrack.actors.length - 1) {
                 far = edge;
              }
           }

           scrollCenter = (far + start) / 2;
        }

        activeTrack.direction = 0;
        activeTrack.step = 0;
        activeActors.removeAllElements();
        activeTrack.timeLimit = activeTrack.params[7];
   }

   public static int countUnitsOfType(int type) {
        int largest = 0;

        for(int i = 0; i < actorGroups.size(); ++i) {
           Vector group;
           Actor first;
           // Type 4 matches every group.
           if((group = (Vector)actorGroups.elementAt(i)).size() != 0 && ((first = (Actor)group.elementAt(0)).type == type || type == 4) && largest < group.size()) {
              largest = group.size();
           }
        }

        // A group of one is not a chain, so it counts as 0. For example, sizes {1,3} give 3, and
        // only {1} gives 0.
        if(largest == 1) {
           largest = 0;
        }

        return largest;
   }

   private static int checkSurviveCondition() {
      byte result = 0;
      if (distance > 0) {
         if (flags[3] == 0) {
            // The survive goal needs counter to equal flags[0] exactly.
            if (counter == flags[0] && flags[3] == 0) {
               if (!levelAborted && saveData[20] == 0) {
                  setAnimation(21);
                  saveData[20] = 1;
                  saveGame(true);
               }

               result = 1;
            }
         } else if (actionMode >= 4) {
            result = 1;
         }
      } else if (flags[3] == 0 || actionMode >= 4) {
         result = 2;
      } else {
         boss.setState(3, 6);
         boss.targetX = MathUtil.toFixed(120);
         boss.targetY = Panel.groundY;
      }

      return result;
   }

   private static void drawEntities() {
        int time = (int)lastTime;
        // In mode 60, time is pinned to 0 so every animation holds its first frame.
        if(mode2 == 60) {
           time = 0;
        }

        for(int i = 0; i < baseObjects.size(); ++i) {
           Actor base;
           int screenX = getLevelCost((base = (Actor)baseObjects.elementAt(i)).pos[0]);
           int screenY = getStarCount(base.pos[1]);
           int[] offset;
           // Warping is applied before shaking, so the shake offset is added on top of the warped
           // position.
           if(Actor.warpLevel > 0) {
              offset = Actor.warp(screenX, screenY);
              screenX = offset[0];
              screenY = offset[1];
           }

           if(Actor.shaking) {
              offset = Actor.shakeOffset();
              screenX += getLevelCost(offset[0]);
              screenY -= MathUtil.fromFixed(offset[1]);
           }

           if(gameMode == 2) {
              // Each slot owns 9 frames in sprite 15, so frame n for slot s is n + s * 9.
              drawSpriteAnim(15, 7 + slotIndex * 9, time, 120, screenY);
           } else {
              byte frame = 5;
              if(base.spriteId == 38) {
                 frame = 6;
              }

              if(base.spriteId == 37) {
                 frame = 7;
              }

              if(base.spriteId == 39) {
                 frame = 8;
              }

              drawSpriteAnim(15, frame + slotIndex * 9, time, screenX, screenY + 0);
           }

           if(gameMode == 4) {
              screenY = 98;
              drawSpriteAnim(15, 0 + slotIndex * 9, time, 6, 98);
              drawSpriteAnim(15, 0 + slotIndex * 9, time, 234, 98);
           }

           if(gameMode == 0 && flags[10] == 1) {
              drawSpriteAnim(16, 13, time, screenX, screenY);
           }
        }

   }

   private static void drawRangeIndicator() {
        if(gameMode == 0 && flags[10] == 1) {
           Actor actor;
           int[] from = MathUtil.copy((actor = (Actor)baseObjects.elementAt(0)).pos);
           int[] to = MathUtil.copy((actor = (Actor)baseObjects.elementAt(1)).pos);
           int[] dir;
           MathUtil.normalize(dir = MathUtil.subtract(from, to));
           int[] side;
           MathUtil.perpendicular(side = MathUtil.copy(dir));
           MathUtil.scale(side, 40960);
           MathUtil.scale(dir, 2048);
           MathUtil.add(to, dir);
           int top;
           // minY only ever decreases here, so the gauge stays at the highest point it has
           // reached.
           if((top = getStarCount(to[1]) - 30) < minY) {
              minY = top;
           }

           int frame = 1;
           int tilt;
           // tilt is the distance of balance from its centre value of 524288. Frame 2 starts above
           // 131072 and frame 4 above 196608, and a tilt within ±8192 shows frame 0.
           if((tilt = Math.abs(Actor.balance - 524288)) > 262144) {
              frame = 4;
           } else if(tilt > 196608) {
              frame = 4;
           } else if(tilt > 196608) {
              frame = 3;
           } else if(tilt > 131072) {
              frame = 2;
           } else if(MathUtil.inRange(tilt, -8192, 8192)) {
              frame = 0;
           }

           if(tilt >= 524288) {
              frame = 4;
           }

           drawSpriteAnim(3, frame, lastTime, getLevelCost(to[0]), minY);
           // The warning label appears in the same range as frame 4.
           if(tilt > 196608) {
              drawText(labels[229], 120, minY + 16, 17, 0);
           }

           // The needle gets the signed deviation, so it shows direction as well as size.
           drawNeedle(getLevelCost(to[0]), minY + 8, Actor.balance - 524288);
        }

   }
}
