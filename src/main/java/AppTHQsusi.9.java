import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that keeps all game and screen state in static fields. runState 1 means running and 2
 * means paused; pauseGame and resumeGame only move between these two values.
 */
public class AppTHQsusi extends MIDlet implements Runnable {
    private static boolean started = false;
    private static GameCanvas myCanvas;
    private static Display myDisplay;
    private static AppTHQsusi main;
    protected static int commonValue;
    private static int[] partData = new int[72];
    protected static final Object[] bufferObjects = new Object[27];
    private static Resource[] indexColumns = new Resource[27];
    private static Effect[] effects = new Effect[1];
    private static boolean[] enabled = {false, true, false};
    private static boolean gameIsPaused;
    private static int[] initialValues = {0, 3, 0};
    private static byte[] byteData;
    private static boolean pendingFlag;
    private static byte[][] byteTables;
    private static short[][] shortTables;
    private static long currShTime;
    private static long lastTime;
    private static byte[] byteBuffer;
    private static int shScreenFirstIndex;
    private static int shScreenLastIndex;
    private static byte[][] dataTables;
    private static byte[][] extraTables;
    private static short[] shortData;
    private static int firstChoice;
    private static int secondChoice;
    private static String[] texts;
    private static Image[] backgrounds;
    private static volatile int runState;
    private static volatile boolean threadRunning;
    private static int[] piPanelState;
    private static final GameTimer gameTimer;
    private static int iCurrentScreen;
    private static int pendingCommand;
    private static int[] piCommands;
    private static int[] piIndex;
    private static int iItemCount2;
    private static int currAcc;
    private static int actTimeoutAcc;
    private static boolean isSceneDirty;
    private static boolean iSceneRedrawScope;
    private static boolean isTransitioning;
    private static Item buttonBox;
    private static int listSize;
    private static int listCursor;
    private static boolean hasDynamicItem;
    private static boolean sHasBeenCalled;
    private static boolean screenReady;
    private static boolean isOpeningScreen;
    private static int[] piRouteMap;
    private static boolean optionFlag;
    private static byte[] levelData;
    private static byte[] itemData;
    private static int[] scoreTable;
    static int[] values;
    static StringBuffer textBuffer;
    private static boolean dataLoaded;
    private static String messageArg;
    private static byte[] conditionData;
    private static byte[] itemStats;
    private static byte[] itemLimits;
    private static int messageId;
    private static int recordIndex;
    private static int rankIndex;
    private static int[] prices;
    private static byte[] saveData;
    private static int textId;
    static int selection;
    private static int categoryIndex;
    static int mode;
    private static String recordName;
    private static int selectedIndex;
    private static byte[] selectedItems;
    private static String resultName;
    private static int resultType;
    private static String otherResultName;
    private static int otherResultType;

    /**
     * Only runState 2 counts as paused. Any other state, including 1, reports false.
     */
    private static boolean isPaused() {
        if (runState == 2) {
            return true;
        }
        return false;
    }

    /**
     * Resets currShTime and the key bits even when the game is not paused. Everything after that
     * happens only on the move from state 2 to 1.
     */
    private static void resumeGame(boolean repaint) {
        currShTime = 0L;
        clearKeyBits();
        if (runState == 2) {
            runState = 1;
            gameTimer.resume();
            startThread(2);
            gameIsPaused = false;
            // Runs once, over the single effect slot. An empty slot is skipped.
            for (int i = 0; i < 1; i++) {
                if (effects[0] != null) {
                    effects[0].resume();
                }
            }
            // Asks for a full recreate, because the paused scene may differ from the running one.
            requestRedraw(true);
            myCanvas.repaint();
        }
    }

    /**
     * Does nothing unless the game is running. This means a second call while paused cannot stop
     * the timer twice.
     */
    private static void pauseGame() {
        if (runState == 1) {
            runState = 2;
            currShTime = 0L;
            clearKeyBits();
            gameIsPaused = true;
            for (int i = 0; i < 1; i++) {
                if (effects[0] != null) {
                    effects[0].pause(true);
                }
            }
            // The redraw is requested before the timer and thread slot 2 are stopped. The paused
            // frame is then drawn by the final repaint.
            requestRedraw(true);
            gameTimer.pause();
            clearThreadSlot(2);
            myCanvas.repaint();
        }
    }

    static final int getTicks() {
        return gameTimer.getElapsed();
    }

    /**
     * Time since the screen opened, scaled against the screen's full timeout. With no timeout the
     * span is close to Integer.MAX_VALUE, so the result stays near its start.
     */
    static final int getProgress() {
        return scaleProgress(gameTimer.getElapsed() - currAcc, actTimeoutAcc - currAcc);
    }

    /**
     * Clamped so an expired timeout reads 0 and never goes negative.
     */
    static final int getTimeLeft() {
        return max(actTimeoutAcc - gameTimer.getElapsed(), 0);
    }

    static final int getDuration() {
        return actTimeoutAcc - currAcc;
    }

    /**
     * -128 in piCommands marks an action with no bound command. Nothing runs and the result is
     * false.
     */
    private static boolean selectSlot(int actionID) {
        int iCom;
        if ((iCom = piCommands[actionID]) == -128) {
            return false;
        }
        handleSlot(iCom);
        return true;
    }

    /**
     * Stores a panel index for the current screen only and asks for a light redraw.
     */
    private static void setPendingValue(int panelIndex) {
        piPanelState[iCurrentScreen] = panelIndex;
        requestRedraw(false);
    }

    /**
     * An index at or past iItemCount2 returns the -128 sentinel instead of reading piIndex.
     */
    private static int getItemValue(int index) {
        if (iItemCount2 <= index) {
            return -128;
        }
        return piIndex[index];
    }

    /**
     * The recreate flag is sticky. A later call with false never clears a recreate already asked
     * for.
     */
    static final void requestRedraw(boolean bRecreate) {
        isSceneDirty = true;
        iSceneRedrawScope = iSceneRedrawScope || bRecreate;
    }

    /**
     * Input is refused while a transition runs or while runState is 2.
     */
    static final boolean isInputBlocked() {
        if (!isTransitioning && !isPaused()) {
            return false;
        }
        return true;
    }

    /**
     * piRouteMap holds, for each screen, the screen to go back to, with 0 meaning none. With
     * bAddToRoute false, a target that has no back link records the current screen. A target that
     * already has one clears the chain from the current screen back to it, keeping the target's
     * own link.
     */
    private static final void openPage(int iScreenToShow, boolean bAddToRoute) {
        int iLastScreen = iCurrentScreen;
        if (!bAddToRoute) {
            if (piRouteMap[iScreenToShow] != 0) {
                // Unwind the route back to the requested screen
                int iNextScreen;
                for (int iScreen = iLastScreen; iScreen != iScreenToShow && iScreen != 0; iScreen = iNextScreen) {
                    iNextScreen = piRouteMap[iScreen];
                    piRouteMap[iScreen] = 0;
                }
            } else {
                piRouteMap[iScreenToShow] = iLastScreen;
            }
        } else {
            // With bAddToRoute true, only the back link of the screen being left is cleared.
            piRouteMap[iLastScreen] = 0;
        }
        isOpeningScreen = true;
        // Read while iCurrentScreen is still the old screen. Bits 24-31 and 8-15 are the leave
        // commands of that screen, and bits 16-23 are read again below for the new one.
        int iVal = getScreenData(0, iCurrentScreen, 0);
        // The top-byte command is skipped if hasDynamicItem is already set. The flag is set before
        // the second leave command runs and is cleared once the new screen is current.
        if (!hasDynamicItem) {
            applyCommand(iVal >>> 24);
            hasDynamicItem = true;
        }
        applyCommand(iVal >> 8 & 0xff);
        if (buttonBox != null) {
            Item.release();
        }
        buttonBox = null;
        listSize = 0;
        listCursor = 0;
        resetLayout();
        shScreenFirstIndex = 0;
        shScreenLastIndex = 0;
        // The screen only changes after the old button, list and layout are reset. The entry
        // command below therefore runs against a clean screen.
        iCurrentScreen = iScreenToShow;
        hasDynamicItem = false;
        screenReady = false;
        sHasBeenCalled = false;
        applyCommand(getScreenData(0, iCurrentScreen, 0) >> 16 & 0xff);
        int iType;
        // The low byte of field 2 gives the screen type: 1 is a button with text, 2 is a list.
        if ((iType = getScreenData(0, iCurrentScreen, 2) & 0xff) == 1) {
            Item mButton = createItem();
            buttonBox = mButton;
            int iMeta = getScreenData(0, iCurrentScreen, 2) >> 16 & 0xff;
            String sStartText;
            // A meta byte of 0 means each screen builds its own text. Any other value selects
            // string iMeta + 84, so meta 3 shows string 87.
            if (iMeta == 0) {
                switch (iCurrentScreen) {
                    case 13:
                        sStartText = getString(273);
                        break;
                    case 14:
                        sStartText = getString(274);
                        break;
                    case 15:
                        sStartText = getInfoText();
                        break;
                    case 17:
                        {
                            beginText(getString(241));
                            byte item = selectedItems[selectedIndex];
                            replaceArg(textBuffer, 1, String.valueOf(getScore(item)));
                            replaceArg(textBuffer, 2, String.valueOf(itemStats[item]));
                            // A limit of -1 is shown as "--" instead of a number.
                            if (itemLimits[item] == -1) {
                                replaceArg(textBuffer, 3, "--");
                            } else {
                                replaceArg(textBuffer, 3, String.valueOf(itemLimits[item]));
                            }
                            sStartText = textBuffer.toString();
                            break;
                        }
                    case 19:
                        {
                            byte item = selectedItems[selectedIndex];
                            beginText(getString(252));
                            // Value grows by 25 per item step. Item 0 shows 50 and item 2 shows
                            // 100.
                            replaceArg(textBuffer, 0, String.valueOf(50 + item * 25));
                            sStartText = textBuffer.toString();
                            break;
                        }
                    case 22:
                        sStartText = getString(messageId);
                        break;
                    case 24:
                        sStartText = getString(249);
                        break;
                    case 25:
                        sStartText = "";
                        break;
                    case 26:
                        beginText("");
                        if (recordIndex != -1) {
                            textBuffer.append(getString(506));
                            replaceArg(textBuffer, 0, getRecordText(recordIndex));
                        }
                        if (rankIndex != -1) {
                            textBuffer.append(getString(507));
                            replaceArg(textBuffer, 0, getString(347 + rankIndex));
                        }
                        sStartText = textBuffer.toString();
                        break;
                    case 27:
                        sStartText = getInfoText();
                        break;
                    case 28:
                        sStartText = getString(249);
                        break;
                    case 36:
                        sStartText = getString(20);
                        break;
                    case 38:
                        {
                            String version;
                            // getAppProperty returns null for a missing attribute, so a fixed
                            // placeholder is used.
                            if ((version = main.getAppProperty("MIDlet-Version")) == null) {
                                version = "Not available";
                            }
                            String name;
                            if ((name = main.getAppProperty("MIDlet-Name")) == null) {
                                name = "Not available";
                            }
                            beginText(getString(102));
                            replaceArg(textBuffer, 0, version);
                            replaceArg(textBuffer, 1, name);
                            sStartText = textBuffer.toString();
                            break;
                        }
                    case 43:
                        // Choice 0 falls back to the default text. Choice 2 shows string 90.
                        sStartText = firstChoice == 0 ? getDefaultText() : getString(88 + firstChoice);
                        break;
                    case 45:
                        sStartText = secondChoice == 0 ? getDefaultText() : getString(88 + secondChoice);
                        break;
                    case 46:
                        sStartText = getDefaultText();
                        break;
                    case 69:
                        sStartText = getString(96);
                        break;
                    case 70:
                        sStartText = getString(97);
                        break;
                    case 71:
                        sStartText = getString(100);
                        break;
                    case 72:
                        sStartText = getString(96);
                        break;
                    case 73:
                        sStartText = getString(97);
                        break;
                    case 74:
                        sStartText = getString(510);
                        break;
                    case 76:
                        beginText(null);
                        if (resultType == 1) {
                            textBuffer.append(getString(112));
                        } else {
                            textBuffer.append(getString(111));
                        }
                        replaceArg(textBuffer, 0, resultName);
                        sStartText = textBuffer.toString();
                        break;
                    case 77:
                        sStartText = getString(21);
                        break;
                    case 80:
                        sStartText = getString(508);
                        break;
                    case 81:
                        sStartText = getString(509);
                        break;
                    case 82:
                        sStartText = getString(511);
                        break;
                    case 83:
                        sStartText = getString(510);
                        break;
                    case 84:
                        {
                            beginText(null);
                            textBuffer.append(getString(111));
                            replaceArg(textBuffer, 0, messageArg);
                            sStartText = textBuffer.toString();
                            break;
                        }
                    case 87:
                        sStartText = "";
                        break;
                    case 88:
                        sStartText = getString(280);
                        break;
                    case 89:
                        sStartText = hasSaveData() ? getString(267) : getString(266);
                        break;
                    case 90:
                        {
                            byte item = selectedItems[selectedIndex];
                            beginText(getString(250));
                            replaceArg(textBuffer, 0, String.valueOf(getPrice(item)));
                            sStartText = textBuffer.toString();
                            break;
                        }
                    case 91:
                        {
                            byte item = selectedItems[selectedIndex];
                            beginText(getString(251));
                            replaceArg(textBuffer, 0, String.valueOf(getAmount(item)));
                            sStartText = textBuffer.toString();
                            break;
                        }
                    case 98:
                        sStartText = getString(323);
                        break;
                    case 100:
                        sStartText = getString(getMapped(11, categoryIndex) + 486);
                        break;
                    case 101:
                        switch (categoryIndex) {
                            case 3:
                                sStartText = getString(497);
                                break;
                            case 8:
                                sStartText = getString(498);
                                break;
                            case 11:
                                sStartText = getString(499);
                                break;
                            case 17:
                                sStartText = getString(500);
                                break;
                            case 30:
                                sStartText = getString(501);
                                break;
                            // Only categories 3, 8, 11, 17 and 30 have a text; the rest get null.
                            default:
                                sStartText = null;
                                break;
                        }
                        break;
                    case 102:
                        sStartText = getString(getSetting(3) + 502);
                        break;
                    case 103:
                        sStartText = getString(textId);
                        break;
                    case 105:
                        sStartText = getString(424 + categoryIndex);
                        break;
                    case 108:
                        // Mode 0 shows string 324.
                        sStartText = getString(323 + mode + 1);
                        break;
                    case 112:
                        sStartText = getString(276);
                        break;
                    case 114:
                        sStartText = getString(510);
                        break;
                    case 116:
                        beginText(null);
                        if (otherResultType == 1) {
                            textBuffer.append(getString(112));
                        } else {
                            textBuffer.append(getString(111));
                        }
                        replaceArg(textBuffer, 0, otherResultName);
                        sStartText = textBuffer.toString();
                        break;
                    default:
                        sStartText = null;
                        break;
                }
            } else {
                sStartText = getString(iMeta + 84);
            }
            mButton.setText(sStartText);
        } else if (iType == 2) {
            listSize = getRegisterSize();
            listCursor = readRegister();
            // Keep the stored cursor inside the list
            if (listCursor >= listSize) {
                // The corrected cursor is written back so the stored value matches. An empty list
                // leaves -1 here.
                listCursor = listSize - 1;
                writeRegister(listCursor);
            }
        }
        applyToggles();
        // The timer is updated first so currAcc is the time at which this screen opened.
        gameTimer.update();
        currAcc = gameTimer.getElapsed();
        // The timeout is reset only when the condition in slot 64 holds; otherwise the previous
        // actTimeoutAcc stays. The top 16 bits of field 1 are unsigned. For example, currAcc 1000
        // with duration 500 gives a timeout at 1500, and 0 means no timeout.
        if (checkCondition(findSlotValue(64) & 0xff)) {
            int duration;
            if ((duration = getScreenData(0, iCurrentScreen, 1) >>> 16) > 0) {
                actTimeoutAcc = currAcc + duration;
            } else {
                actTimeoutAcc = Integer.MAX_VALUE;
            }
        }
        isOpeningScreen = false;
        // A full recreate is asked for only when the screen actually changed.
        requestRedraw(iLastScreen != iScreenToShow);
    }

    /**
     * Like selectSlot, but it also clears the key bits so the same press is not handled again.
     */
    private static final boolean activateSlot(int actionID) {
        if (piCommands[actionID] != -128) {
            selectSlot(actionID);
            clearKeyBits();
            return true;
        }
        return false;
    }

    private static boolean activatePending() {
        if (pendingCommand != -1) {
            return handleSlot(pendingCommand);
        }
        return false;
    }

    /**
     * pendingCommand is cleared first, so a pending command runs at most once.
     */
    private static boolean handleSlot(int act) {
        pendingCommand = -1;
        if (listSize > 0) {
            int previousCursor = listCursor;
            // On these list screens every handled command steps the cursor before the command
            // itself is checked. Screen 44 steps forward and the others step back.
            switch (iCurrentScreen) {
                case 16:
                case 32:
                case 33:
                case 42:
                case 86:
                case 92:
                case 94:
                    listCursor = prevCursorIndex(listCursor, listSize, true);
                    break;
                case 44:
                    listCursor = nextCursorIndex(listCursor, listSize, true);
                    break;
                default:
                    break;
            }
            // The register is written only when the cursor moved.
            if (listCursor != previousCursor) {
                requestRedraw(false);
                writeRegister(listCursor);
            }
        }
        // A command owned by the screen's button is consumed here and never reaches the slot
        // table.
        if (buttonBox != null && buttonBox.getCommand() == act) {
            buttonBox.activate();
            updateInput();
            return true;
        }
        int screen = iCurrentScreen;
        int slotValue;
        // Slot value layout: the low byte is a condition, bits 8-15 a command, and bits 16 and up
        // the handler argument. A failed condition stops here with false.
        if (!checkCondition((slotValue = findSlotValue(act)) & 0xff)) {
            return false;
        }
        applyCommand(slotValue >> 8 & 0xff);
        // Only run the action when the command did not switch screens
        if (screen == iCurrentScreen) {
            return handleCommand(slotValue >> 16);
        }
        return false;
    }
}
