import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable {
   private static boolean initialized = false;
   protected static Graphics screenGraphics;
   protected static int screenWidth;
   protected static int screenHeight;
   private static int layoutLeft;
   private static int layoutTop;
   private static int[] tileTable = new int[72];
   private static int layoutRight;
   private static int layoutBottom;
   protected static final Object[] assetSlots = new Object[27];
   private static FadeController[] fadeControllers = new FadeController[1];
   private static int[] defaultSettings = {0, 3, 0};
   private static int[] slotIndices = {-1, -1, -1};
   private static final int[] angleTable = new int[513];
   private static int[] curveTable = new int[129];
   private static int[] palette;
   private static byte[] resourceData;
   private static int inputState;
   private static int inputRepeat;
   private static int inputLatch;
   private static boolean soundOn;
   private static boolean vibrationOn;
   private static int menuIndex;
   private static int menuOffset;
   private static int menuCount;
   private static int menuTop;
   private static String statusText;
   private static int textScroll;
   private static int selectedItemCategory;
   private static int pageIndex;
   private static int pageCount;
   private static int rowIndex;
   private static int rowCount;
   private static int columnIndex;
   private static int selectedUpgradeCategory;
   private static int optionIndex;
   private static int optionCount;
   private static int optionTop;
   /**
    * volatile, so a write from one thread is visible to reads in another without locking.
    */
   private static volatile int loadProgress;
   private static int[] scoreTable;
   private static final GameTimer gameTimer;
   private static int previousAction;
   private static int pendingAction;
   private static int[] actionQueue;
   private static Control control;
   private static boolean needsRedraw;
   /**
    * positions and startPositions hold 12 fractional bits; >> 12 gives whole units.
    */
   static int[] positions;
   static int[] startPositions;
   static int[] targetPositions;
   private static boolean musicOn;
   private static boolean introShown;
   private static boolean saveNeeded;
   private static boolean exitRequested;
   private static int pendingEffect;
   private static int pendingPopup;
   private static int itemCount;
   private static int lockedItems;
   private static int ownedItems;
   private static byte[] itemCategories;
   private static byte[] itemLevels;
   private static boolean itemsLoaded;
   private static int leftWeight;
   private static int rightWeight;
   private static int widthFactor;
   private static int heightFactor;
   private static int hintLevel;
   private static boolean rotated;
   private static int offsetY;
   private static int offsetX;
   private static int maxOffsetX;
   private static int maxOffsetY;
   private static int currentStep;
   private static int rotatedSteps;
   private static int normalSteps;
   private static int[] upgradeLevels;
   private static int[] upgradeCategories;
   private static byte[] upgradeTextIds;
   private static byte[] upgradePrices;
   private static boolean bonusUnlocked;
   private static boolean introActive;
   private static boolean rewardPending;
   private static boolean hintShown;
   private static boolean introMessageShown;
   private static int phase;
   private static int phaseStartTime;
   private static boolean phaseEntered;
   private static int finishPosition;
   private static int minPosition;
   private static int maxPosition;
   private static int phaseMessageId;
   private static int cellSize;
   private static int trackStart;
   private static int trackEnd;
   private static int lastCell;
   private static byte[] profileData;
   private static byte[] settingsData;
   private static byte[] progressData;
   private static byte[] statsData;
   static int eventCount;
   private static int currentSpeed;
   static int baseSpeed;
   private static int scrollOffset;
   private static int finishMargin;
   private static int scrollDirection;
   private static int currentPosition;
   private static int currentCell;
   static int animationState;
   private static boolean animationHeld;
   private static int startPosition;
   static int playerIndex;
   static int moveDirection;
   private static boolean stageEntered;
   static int stage;
   private static int stageStartTime;
   private static int peakHeight;
   private static int landingHeight;
   static int height;
   private static int climbSpeed;
   static int brightness;
   private static int flashesLeft;
   private static int nextFlashTime;
   private static int fadeEndTime;
   private static boolean flashing;
   private static boolean fadingIn;
   static int jumpResult;
   private static int upgradeCount;
   private static int lockedUpgrades;
   private static int ownedUpgrades;
   private static boolean shopMode;
   private static int tickCounter;
   private static int screenState;
   private static int menuState;
   static int remainingMoves;
   private static int displayedScore;
   static int frameCount;
   private static GameTimer frameTimer;
   private static boolean bonusActive;
   private static int queuedHint;
   private static boolean effectsEnabled;
   private static int coins;
   private static int experience;
   private static int level;
   private static int[] segmentLengths;
   private static boolean purchaseMade;
   private static Image backgroundImage;
   private static Image overlayImage;
   private static Image iconImage;
   private static Image frameImage;
   private static int listCount;
   private static int listSelection;
   private static byte[] listIds;
   private static int[] listTextIds;
   private static int[] listValues;
   private static boolean[] heldButtons;
   private static boolean hintsSuppressed;

   private static void applyEffect(int effect, int amount) {
      int oldOffsetX = offsetX;
      int oldOffsetY = offsetY;
      switch (effect) {
         case 0:
            // rotated swaps the axis each effect acts on. Effects 0 and 1 move Y normally and X
            // when rotated; effects 2 and 3 do the reverse.
            if (rotated) {
               offsetX -= amount;
            } else {
               offsetY -= amount;
            }
            break;
         case 1:
            if (rotated) {
               offsetX += amount;
            } else {
               offsetY += amount;
            }
            break;
         case 2:
            if (rotated) {
               offsetY -= amount;
            } else {
               offsetX -= amount;
            }
            break;
         case 3:
            if (rotated) {
               offsetY += amount;
            } else {
               offsetX += amount;
            }
            break;
         case 4:
            if (rotated) {
               // When the subtraction goes negative, the overshoot is added to the other counter
               // (subtracting a negative), and this counter is left negative.
               if ((rotatedSteps -= amount) < 0) {
                  normalSteps -= rotatedSteps;
               }
            } else if ((normalSteps -= amount) < 0) {
               rotatedSteps -= normalSteps;
            }
            break;
         case 5:
            if (rotated) {
               rotatedSteps += amount;
            } else {
               normalSteps += amount;
            }
            break;
         case 7:
            heldButtons[0] = false;
            heldButtons[1] = false;
            if (rotated) {
               rotatedSteps++;
            } else {
               normalSteps++;
            }

            scheduleEffect(16, 0);
            break;
         case 8:
            releaseButtons();
            if (rotated) {
               rotatedSteps++;
            } else {
               normalSteps++;
            }
            break;
         case 9:
            if (rotated) {
               // amount is a 10-bit fixed-point factor: 1024 keeps the offset and 512 halves it
               // (300 * 512 >> 10 = 150).
               offsetY = offsetY * amount >> 10;
            } else {
               offsetX = offsetX * amount >> 10;
            }
            break;
         case 10:
            if (rotated) {
               offsetX = offsetX * amount >> 10;
            } else {
               offsetY = offsetY * amount >> 10;
            }
            break;
         case 11:
            // move halfway towards the limit
            if (rotated) {
               int distance = maxOffsetX - offsetX;
               offsetX += distance >> 1;
            } else {
               int distance = maxOffsetY - offsetY;
               offsetY += distance >> 1;
            }
            break;
         case 12:
            if (rotated) {
               maxOffsetY >>= 1;
            } else {
               maxOffsetX >>= 1;
            }
            break;
         case 13:
            if (rotated) {
               offsetX = maxOffsetX;
            } else {
               offsetY = maxOffsetY;
            }
            break;
         case 14:
            if (rotated) {
               offsetY = 0;
            } else {
               offsetX = 0;
            }
            break;
         case 15:
            if (rotated) {
               widthFactor <<= 1;
            } else {
               heightFactor <<= 1;
            }
            break;
         case 16:
            if (rotated) {
               heightFactor <<= 1;
            } else {
               widthFactor <<= 1;
            }
            break;
         case 17:
            leftWeight = 3;
            rightWeight = 3;
            scheduleEffect(17, 100);
            break;
         case 18:
            leftWeight = 1;
            rightWeight = 7;
            scheduleEffect(17, 100);
            break;
         case 19:
            leftWeight = 7;
            rightWeight = 1;
            scheduleEffect(17, 100);
            break;
         case 20:
            startAnimation((byte) 125, (byte) 126, true, true, -1, true);
            if (rotated) {
               rotatedSteps++;
            } else {
               normalSteps++;
            }
            break;
         case 21:
            if (effectsEnabled) {
               startAnimation((byte) 6, (byte) 5, false, true, -1, true);
               if (rotated) {
                  rotatedSteps++;
               } else {
                  normalSteps++;
               }

               scheduleEffect(22, 400);
            }
            break;
         case 22:
            setOverlay(true);
            if (rotated) {
               rotatedSteps++;
            } else {
               normalSteps++;
            }
            break;
         case 23:
            startAnimation((byte) 7, (byte) 5, false, true, -1, true);
            if (rotated) {
               rotatedSteps++;
            } else {
               normalSteps++;
            }

            scheduleEffect(22, 400);
            break;
         case 24:
            for (int slot = 1; slot < 8; slot++) {
               setStock(slot, 999);
            }

            scheduleEffect(12, 100);
            break;
         default:
            break;
      }

      // This comparison runs before the clamp, so an effect that pushes an offset below zero still
      // notifies even if the clamp then leaves the offset unchanged. Only one edge is reported per
      // call, and X takes precedence over Y.
      if (offsetX < oldOffsetX) {
         notifyEdge(1, 18);
      } else if (offsetY < oldOffsetY) {
         notifyEdge(2, 18);
      }

      // Both offsets are clamped to [0, max] after every effect, so effects may overshoot freely.
      // This also pulls an offset back inside when effect 12 halves its limit.
      offsetX = clamp(offsetX, 0, maxOffsetX);
      offsetY = clamp(offsetY, 0, maxOffsetY);
   }

   /**
    * count must not exceed segmentLengths.length; a count of 0 returns 0.
    */
   private static int sumSegments(int count) {
      int sum = 0;

      for (int index = 0; index < count; index++) {
         sum += segmentLengths[index];
      }

      return sum;
   }

   private static void setScreenState(int state) {
      screenState = state;
   }

   /**
    * Level 1 gives 10 and level 5 gives 26.
    */
   private static int levelBonus(int level) {
      return 10 + 4 * (level - 1);
   }

   /**
    * Level 1 costs 200 and level 3 costs 380, using the same formula as levelPrice but for the
    * current level.
    */
   private static int currentLevelPrice() {
      return 200 + (level - 1) * 90;
   }

   private static int levelPrice(int level) {
      return 200 + (level - 1) * 90;
   }

   /**
    * This is one and a half times the level's requirement. Integer division drops the half, so a
    * requirement of 15 gives 22.
    */
   private static int levelReward(int level) {
      return experienceForLevel(level) * 3 / 2;
   }

   /**
    * Eight units per level; level 5 gives 40.
    */
   private static int levelUnits(int level) {
      return level << 3;
   }

   private static int experienceForLevel(int level) {
      // 12-bit fixed point
      int factor = 40960 + 2048 * (level - 1);
      return fixedMul(level << 12, factor) >> 12;
   }

   /**
    * Gives the cumulative requirement to reach a level; level 0 or below gives 0. The cost grows
    * linearly with level, and updateLevel calls this once per loop pass.
    */
   private static int totalExperience(int level) {
      int sum = 0;

      for (int current = 1; current <= level; current++) {
         sum += experienceForLevel(current);
      }

      return sum;
   }

   /**
    * Several levels can be gained in one call, because the loop repeats until the cumulative
    * requirement for level + 1 exceeds experience. The cap is applied after the loop, so a call
    * that starts at 99 and crosses the next threshold returns false.
    */
   private static boolean updateLevel() {
      int oldLevel = level;
      int available;
      int needed;
      do {
         available = experience;
         if ((needed = totalExperience(level + 1)) <= available) {
            level++;
         }
      } while (needed <= available);

      if (level > 99) {
         level = 99;
      }

      return oldLevel != level;
   }

   private static void applyStepHint() {
      switch (currentStep) {
         case 3:
            hintLevel = 2;
            return;
         case 8:
            setHintStage(1);
            return;
         case 11:
            hintLevel = 4;
            return;
         case 17:
            hintLevel = 5;
            break;
         default:
            break;
      }
   }

   private static boolean isAtStart() {
      return remainingMoves == 0 && currentPosition == 0;
   }

   private static void updatePlay() {
      frameTimer.update();
      frameCount++;
      // These are reset every frame before onCellEvent(0), so event counting and speed start fresh
      // each frame.
      eventCount = 0;
      currentSpeed = baseSpeed;
      // This is 320 whole units in 12-bit fixed point, negated.
      scrollOffset = -(320 << 12);
      int oldScore = displayedScore;
      onCellEvent(0);
      // The phase switch is skipped until gameTimer's elapsed time exceeds phaseStartTime. Camera,
      // sprites and HUD below still update on every frame.
      if (gameTimer.getElapsed() > phaseStartTime) {
         switch (phase) {
            case 0:
               if (phaseEntered) {
                  startPositions[playerIndex] = startPosition << 12;
                  phaseEntered = false;
               }

               if (!hintsSuppressed) {
                  // The intro text is shown once, and only on a frame with no effect, hint, queued
                  // hint or reward waiting.
                  if (introActive
                     && !introMessageShown
                     && pendingEffect == -1
                     && hintLevel == 0
                     && queuedHint == 0
                     && !rewardPending) {
                     showMessage(getText(268), 0, 3000, false);
                     showMessage(getText(269), 1, 3000, false);
                     introMessageShown = true;
                  }

                  if (pendingPopup != -1) {
                     showPopup();
                  }

                  if (pendingEffect != -1) {
                     triggerEffect(-1, pendingEffect);
                     pendingEffect = -1;
                  }

                  // While hintLevel stays above zero, successive frames alternate between firing
                  // the hint effect and queuing action 75. Levels 1 to 5 map to effects 0, 2, 4, 6
                  // and 8; any other level fires nothing but is still marked shown.
                  if (hintLevel > 0) {
                     if (!hintShown) {
                        int hintEffect;
                        switch (hintLevel) {
                           case 1:
                              hintEffect = 0;
                              break;
                           case 2:
                              hintEffect = 2;
                              break;
                           case 3:
                              hintEffect = 4;
                              break;
                           case 4:
                              hintEffect = 6;
                              break;
                           case 5:
                              hintEffect = 8;
                              break;
                           default:
                              hintEffect = -1;
                              break;
                        }

                        if (hintEffect != -1) {
                           triggerEffect(-1, hintEffect);
                        }

                        hintShown = true;
                     } else {
                        hintShown = false;
                        pendingAction = 75;
                     }
                  }

                  // A queued hint takes over only once no hint is active; queuedHint is not
                  // cleared here.
                  if (queuedHint > 0 && hintLevel == 0) {
                     hintLevel = queuedHint;
                     hintShown = false;
                  }

                  if (rewardPending) {
                     pendingAction = 77;
                     rewardPending = false;
                  }
               }

               int input = readInput(false);
               int direction = directionOf(input);
               if (direction != 0) {
                  moveDirection = direction;
                  // The clamp receives only constants, so the factor is the same every frame. With
                  // a factor of 24 and direction 1, the step is 16384 / 19 = 862 (truncated) times
                  // 24 = 20688, just over 5 units in 12-bit fixed point. Dividing first drops the
                  // remainder, and truncation toward zero keeps direction -1 exactly opposite.
                  int step = (direction << 14) / 19 * clamp(24, 14, 999);
                  positions[playerIndex] += step;
                  if (animationState != 1) {
                     setAnimation(1, true);
                  }
               } else if (animationState == 1 || !animationHeld) {
                  setAnimation(0, true);
               }

               // currentPosition keeps the unclamped whole-unit value for the rest of this frame,
               // even when the position is pulled back to minPosition or maxPosition. The cell
               // computed below can therefore lie outside the track for one frame.
               if ((currentPosition = positions[playerIndex] >> 12) < minPosition) {
                  positions[playerIndex] = minPosition << 12;
                  if (animationState == 1) {
                     setAnimation(0, true);
                  }
               }

               if (currentPosition > maxPosition) {
                  positions[playerIndex] = maxPosition << 12;
                  if (animationState == 1) {
                     setAnimation(0, true);
                  }
               }

               // cellSize must be nonzero. Division truncates toward zero, so positions up to
               // cellSize - 1 units left of trackStart also count as cell 0. Both events fire on
               // the same frame when lastCell is 0.
               if ((currentCell = (currentPosition - trackStart) / cellSize) == 0) {
                  onCellEvent(3);
               }

               if (currentCell == lastCell) {
                  onCellEvent(4);
               }
               break;
            // Phases 1 to 3 form a return sequence: transition out, scroll to 70 units before
            // trackStart, transition back, show phaseMessageId's text, then resume play in phase
            // 0.
            case 1:
               if (phaseEntered) {
                  if (remainingMoves == 0) {
                     setCountdown(0);
                     queueSound(1, 100, 1000);
                  }

                  startTransition(true);
                  phaseEntered = false;
               }

               if (isTransitionDone()) {
                  setPhase(2, 0);
               }
               break;
            case 2:
               if (phaseEntered) {
                  startScroll(trackStart - 70);
                  phaseEntered = false;
               }

               if (isScrollDone()) {
                  setPhase(3, 0);
               }
               break;
            case 3:
               if (phaseEntered) {
                  startTransition(false);
                  phaseEntered = false;
               }

               if (isTransitionDone()) {
                  setAnimation(9, false);
                  showMessage(getText(phaseMessageId), 0, 3000, false);
                  setPhase(0, 0);
               }
               break;
            // Phases 4 to 7 form the finish sequence: transition out, scroll to 94 units before
            // the finish point, transition in, place the player at trackEnd - finishMargin, then
            // wait in phase 7.
            case 4:
               if (phaseEntered) {
                  startTransition(true);
                  phaseEntered = false;
               }

               if (isTransitionDone()) {
                  setPhase(5, 0);
               }
               break;
            case 5:
               scrollDirection = -2;
               if (phaseEntered) {
                  startScroll(trackEnd - finishMargin - 94);
                  phaseEntered = false;
               }

               if (isScrollDone()) {
                  setPhase(6, 0);
               }
               break;
            case 6:
               if (phaseEntered) {
                  // Shift binds looser than minus, so this is (trackEnd - finishMargin) << 12.
                  finishPosition = trackEnd - finishMargin << 12;
                  startTransition(false);
                  phaseEntered = false;
               }

               if (isTransitionDone()) {
                  positions[playerIndex] = finishPosition;
                  setAnimation(9, false);
                  setCountdown(0);
                  queueSound(6, 100, 0);
                  setPhase(7, 0);
               }
               break;
            case 7:
               // After 1500 ms in phase 7, pendingAction is set to 74 on every frame. finishRound
               // runs on every phase-7 frame regardless.
               if (gameTimer.getElapsed() - phaseStartTime > 1500) {
                  pendingAction = 74;
               }

               finishRound();
               break;
            default:
               break;
         }
      }

      updateCamera();
      updateSprites(true);
      updateHud();
      // The display is redrawn only when displayedScore differs from its value at the start of the
      // frame.
      if (oldScore != displayedScore) {
         refreshDisplay();
      }
   }

   private void updateJump() {
      frameTimer.update();
      frameCount++;
      updateCamera();
      updateSprites(false);
      // Stage delays are measured on frameTimer, whereas updatePlay gates its phases on gameTimer.
      if (frameTimer.getElapsed() > stageStartTime) {
         switch (stage) {
            case 1:
               // The clamp receives only constants, so the climb speed grows by the same amount
               // each frame until the peak.
               climbSpeed += clamp(3, 1, 99);
               if ((height += climbSpeed) > peakHeight) {
                  brightness = 1024;
                  height = peakHeight;
                  setAnimation(2, true);
                  // The target is 88 whole units ahead in the facing direction, in 12-bit fixed
                  // point.
                  setTarget(positions[playerIndex] + (88 << 12) * moveDirection);
                  spawnParticles((byte) 68, 0, 0, 0, 0, 0, 0, (byte) 0);
                  setStage(2, 250);
                  return;
               }
               break;
            case 2:
               // Starting from 1024, brightness reaches zero after 16 frames (16 * 64).
               if ((brightness -= 64) < 0) {
                  brightness = 0;
                  setStage(3, 250);
                  return;
               }
               break;
            case 3:
               if (stageEntered) {
                  endJump();
                  refreshDisplay();
                  stageEntered = false;
               }

               if (flashing) {
                  if ((brightness -= 128) < 0) {
                     brightness = 0;
                  }

                  if (frameTimer.getElapsed() > nextFlashTime) {
                     nextFlashTime = frameTimer.getElapsed() + random(5000);
                     // flashesLeft is decremented until it goes negative, so a starting count of n
                     // gives n + 1 flashes before the fade-in begins.
                     flashesLeft--;
                     brightness = 255;
                  }

                  if (flashesLeft < 0) {
                     flashing = false;
                     fadingIn = true;
                     // The fade-in lasts 250 ms plus a random extra, with brightness rising 200
                     // per frame up to 1024.
                     fadeEndTime = frameTimer.getElapsed() + 250 + random(250);
                  }
               }

               if (fadingIn) {
                  if (frameTimer.getElapsed() > fadeEndTime) {
                     endJump();
                  } else if ((brightness += 200) > 1024) {
                     brightness = 1024;
                  }
               }
               // Stage 3 always returns here without calling setStage, so this method never moves
               // out of it.
               return;
            case 4:
               // This is true only on the first descent frame, while height still equals the peak
               // value set in stage 1.
               if (height == peakHeight) {
                  setAnimation(4, true);
               }

               // target is set once when the descent passes the midpoint
               boolean wasBelowMiddle = height < peakHeight + landingHeight >> 1;
               height -= 6;
               // + binds tighter than >>, so the midpoint is (peakHeight + landingHeight) / 2. The
               // XOR is true only on the frame the height crosses it.
               if (wasBelowMiddle ^ height < peakHeight + landingHeight >> 1) {
                  setTarget(positions[playerIndex] + (88 << 12) * moveDirection);
               }

               if (height < landingHeight) {
                  height = landingHeight;
                  setStage(5, 250);
                  return;
               }
               break;
            case 5:
               // -99 marks no result: the result animation is skipped and stage 7 follows after
               // 250 ms. Otherwise the result animation plays through stage 6, reaching stage 7
               // after two 1000 ms waits.
               if (jumpResult != -99) {
                  setAnimation(5, false);
                  setStage(6, 1000);
                  return;
               }

               setAnimation(2, true);
               setStage(7, 250);
               return;
            case 6:
               setStage(7, 1000);
               return;
            case 7:
               // Coins are added only once, on entering stage 7, and only for a positive result.
               if (stageEntered) {
                  refreshDisplay();
                  if (jumpResult > 0) {
                     coins += jumpResult;
                  }

                  stageEntered = false;
               }
               break;
            default:
               break;
         }
      }
   }

   private static void updateIdle() {
      frameTimer.update();
      frameCount++;
      finishRound();
   }

   private static void restartTimer() {
      frameTimer.reset();
      tickCounter = 0;
      setCountdown(1000);
   }

   private static void buildItemList() {
      listCount = 0;
      int category = selectedItemCategory;
      // Owned mode lists the category's owned items, with the item index as the value. Shop mode
      // lists items neither locked nor owned, priced 50 + 25 * item (item 4 costs 150). The list
      // arrays must have room for every matching item.
      if (!shopMode) {
         for (int item = 0; item < itemCount; item++) {
            if (itemCategories[item] == category && hasBit(ownedItems, item)) {
               // The id is stored as a byte, so item indices above 127 read back negative.
               listIds[listCount] = (byte) item;
               listTextIds[listCount] = item + 347;
               listValues[listCount] = item;
               listCount++;
            }
         }
      } else {
         for (int item = 0; item < itemCount; item++) {
            if (itemCategories[item] == category
               && !hasBit(lockedItems, item)
               && !hasBit(ownedItems, item)) {
               listIds[listCount] = (byte) item;
               listTextIds[listCount] = item + 347;
               listValues[listCount] = 50 + item * 25;
               listCount++;
            }
         }
      }

      refreshDisplay();
   }

   private static void clearPurchase() {
      purchaseMade = false;
   }

   private static void buildUpgradeList() {
      listCount = 0;
      int category = selectedUpgradeCategory;
      if (!shopMode) {
         for (int upgrade = 0; upgrade < upgradeCount; upgrade++) {
            if (categoryOfUpgrade(upgrade) == category && hasBit(ownedUpgrades, upgrade)) {
               listIds[listCount] = (byte) upgrade;
               listTextIds[listCount] = upgradeTextId(upgrade);
               listValues[listCount] = upgradeLevel(upgrade);
               listCount++;
            }
         }
      } else {
         for (int upgrade = 0; upgrade < upgradeCount; upgrade++) {
            if (categoryOfUpgrade(upgrade) == category && !hasBit(lockedUpgrades, upgrade) && !hasBit(ownedUpgrades, upgrade)) {
               listIds[listCount] = (byte) upgrade;
               listTextIds[listCount] = upgradeTextId(upgrade);
               listValues[listCount] = upgradePrice(upgrade);
               listCount++;
            }
         }
      }

      refreshDisplay();
   }

   private static void buyUpgrade() {
      byte upgrade = listIds[listSelection];
      int price = upgradePrice(upgrade);
      ownedUpgrades = setBit(ownedUpgrades, upgrade, true);
      // The price is deducted unconditionally. listSelection must point at an entry built by
      // buildUpgradeList.
      coins -= price;
      purchaseMade = true;
   }

   private static boolean isBonusReady() {
      return bonusUnlocked && bonusActive;
   }

   private static boolean isResultScreen() {
      return screenState == 5;
   }

   private static void enterSubMenu() {
      menuState = 2;
   }

   private static boolean isInSubMenu() {
      return menuState == 2;
   }

   private static void drawTopCurtain() {
      Graphics graphics = screenGraphics;
      graphics.setColor(16772761);
      int inset = 0;

      // Each row is one pixel lower and one pixel narrower on each side, giving a stepped
      // triangle. A 176-pixel width yields 88 rows.
      for (int width = screenWidth - 1; width >= 0; width -= 2) {
         drawLine(graphics, inset, inset, inset + width, inset);
         inset++;
      }

      graphics.setColor(0);
      // Two black lines run from the top corners and meet at the bottom centre.
      drawLine(graphics, 0, 1, screenWidth / 2 - 1, screenHeight - 1);
      drawLine(graphics, screenWidth - 1, 1, screenWidth / 2, screenHeight - 1);
   }

   private static void drawBottomCurtain() {
      Graphics graphics = screenGraphics;
      graphics.setColor(16772761);
      int inset = 0;

      for (int width = screenWidth - 1; width >= 0; width -= 2) {
         // This is the same staircase as the top curtain, rising from two pixels above the bottom
         // edge.
         drawLine(graphics, inset, screenHeight - inset - 2, inset + width, screenHeight - inset - 2);
         inset++;
      }

      graphics.setColor(0);
      drawLine(graphics, 0, screenHeight - 1, screenWidth, screenHeight - 1);
   }

   private static void drawLevelBars(Graphics graphics, int x, int y, int width, int barHeight, int filledBars) {
      // The remainder of width / 4 is dropped, and bars are laid from the right, bar 4 first. With
      // width 30, bars sit at x + 21, 14, 7 and 0, each one pixel narrower than its 7-pixel slot.
      int barWidth = width / 4;
      int barX = x + barWidth * 3;

      for (int bar = 4; bar > 0; bar--) {
         // Bars numbered up to filledBars are lit and get a black base line. filledBars 0 leaves
         // all four unlit; 4 or more lights them all.
         graphics.setColor(bar <= filledBars ? 16777215 : 7618968);
         fillRect(graphics, barX, y, barWidth - 1, barHeight - 1);
         if (bar <= filledBars) {
            graphics.setColor(0);
            drawLine(graphics, barX, y + barHeight - 1, barX + barWidth - 2, y + barHeight - 1);
         }

         barX -= barWidth;
      }
   }

   private static void drawBox(int color, Graphics graphics, int x, int y, int width, int boxHeight, int inner) {
      graphics.setColor(color);
      drawRect(graphics, x, y, width - 1, boxHeight - 2);
      // Any nonzero inner fills the interior, inset by two pixels.
      if (inner != 0) {
         fillRect(graphics, x + 2, y + 2, width - 4, boxHeight - 5);
      }
   }

   private static int oscillate(int base, int unused, int time, int period) {
      int phaseTime = wrap(time, period);
      int angle = 0 - base;
      // period must be nonzero. For phaseTime in [0, period), the first argument runs from 0 to
      // 127.
      return base + scale((phaseTime << 7) / period, cosine(angle)) * sine(angle);
   }
}
