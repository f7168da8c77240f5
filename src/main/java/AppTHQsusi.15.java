import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable {
    private static boolean initialized = false;
    protected static int screenWidth;
    private static int gameStage;
    protected static final Object[] stringTable = new Object[9 * 3];
    private static int[] colOffsets = {0, 3, 0};
    private static int[] activeIndices = {-1, -1, -1};
    private static byte[] dataBuffer2;
    private static int[] colorTable2;
    private static int comboCount;
    private static int comboTimer;
    private static long startTime;
    private static byte[] codeBytes;
    private static int[] levelLengths;
    private static int maxLineWidth;
    private static int focusIndex;
    private static int[] heights;
    private static GameTimer timer;
    private static int[] colorTable3;
    private static boolean debugMode;
    private static int[] frameDurations;
    private static int animTicks;
    private static int repeatCount;
    private static boolean needsRedraw2;
    static StringBuffer textBuffer;
    private static boolean bonusActive;
    private static boolean hasPointer;
    private static boolean hasSaveData;
    private static byte[] challengeB;
    private static boolean locked;
    private static boolean altText;
    private static int lastTick;
    private static int checksumHigh;
    private static int leftMax;
    private static int[] board;
    private static int[] boardBackup;
    private static int itemCount;
    private static boolean[] cellDirty;
    private static byte[] levelData;
    private static byte[] kinds;
    private static byte[] groups;
    private static int curIndex;
    private static int baseX;
    private static int[] metaObjectX;
    private static int[] metaObjectY;
    private static int screenWidth3;
    private static int stepX;
    private static int barSpanA;
    private static int barSpanB;
    private static int bottomEdge;
    private static int centerX;
    private static int centerY;
    static boolean[] visibleFlags;
    private static byte columnCount;
    private static int camX;
    static int cameraX5;
    static int currentNote;
    static int hp;
    static int hudPadding;
    static boolean comboActive;
    private static int speed;
    private static boolean boardDirty;
    private static int moveCount;
    private static byte[] moveRows;
    private static byte[] moveCols;
    private static byte[] moveDirX;
    private static byte[] moveDirY;
    private static byte[] moveScores;
    private static int[] order;
    private static int[] sortKeys;
    private static int extraSeed;
    private static int itemTotal;
    private static int[] recipeData;
    private static int[] columnOffsets;
    private static int[][] gridValues;
    private static boolean[] flagsDone;
    private static int blockedMask;
    private static int knownMask;
    private static GameTimer timer2;
    private static String currentLabel;
    private static Image cursorImage;
    private static Image iconImage;
    private static Image cursorImage2;
    private static int selIndex;
    private static int infoX;

    private static int flashLevel;

    private static int flashDecay;

	static final boolean drawItem(Graphics g, int spriteId, int x, int y, int anchor) {
		if (spriteId == -1) {
			return false;
		} else {
            int width = getSpriteWidth(spriteId);
            // x is the sprite's centre. The sprite is drawn only if some part of it falls within
            // 0..320, so false also means it was culled.
            if (x + (width >> 1) > 0 && x - (width >> 1) < 320) {
				// These sprites ignore the given y and are drawn at 0.
				if (spriteId == 89 || spriteId == 152 || spriteId == 82 || spriteId == 103 || spriteId == 104 || spriteId == 105 || spriteId == 95 || spriteId == 144 || spriteId == 145 || spriteId == 164 || spriteId == 165 || spriteId == 166 || spriteId == 167) {
					y = 0;
				}

				int count;
				if (spriteId == 143) {
					// Sprites 143 and 153 are tiled upward from y in steps of 123 and 72 pixels,
					// ending at the first copy placed at or above the top. For example, y = 300
					// with sprite 143 draws at 300, 177 and 54.
					count = y / 123 + 1;
					for (int k = 0; k < count; ++k) {
                        drawSpriteFlipped(g, spriteId, x, y, anchor);
						y -= 123;
					}
				} else if (spriteId == 153) {
					count = y / 72 + 1;
                    for (int k = 0; k < count; ++k) {
                        drawSpriteFlipped(g, spriteId, x, y, anchor);
                        y -= 72;
                    }
				} else {
                    drawSpriteFlipped(g, spriteId, x, y, anchor);
				}

				return true;
			} else {
				return false;
			}
		}
    }

    static final int viewOffset(int layer)
	{
		int offset = 0;
		// scale is scroll progress as a 12-bit fraction. camX with its low 12 bits cleared is
		// divided by screenWidth3 - 320. For example, camX = 480<<12 and screenWidth3 = 1280 give
		// 480*4096/960 = 2048, which is half way.
		int scale = (camX >> 12 << 12) / (screenWidth3 - 320);
		switch(layer)
		{
		case 0:
			offset = camX >> 12;
			break;
        case 1:
            // Each parallax layer moves its own span (width - 240 + 2*baseX) by that fraction.
            // With scale 2048, stepX 1000 and baseX 0 this gives (760*2048)>>12 = 380. Layers not
            // listed return 0.
            offset = (stepX - 240 + (baseX << 1)) * scale >> 12;
			break;
		case 2:
            offset = (barSpanA - 240 + (baseX << 1)) * scale >> 12;
			break;
        case 3:
            offset = (barSpanB - 240 + (baseX << 1)) * scale >> 12;
			break;
        case 4:
            offset = (bottomEdge - 240 + (baseX << 1)) * scale >> 12;
			break;
        case 5:
            offset = (centerX - 240 + (baseX << 1)) * scale >> 12;
			break;
        case 6:
            offset = (centerY - 240 + (baseX << 1)) * scale >> 12;
			break;
        }
	    return offset;
    }

    private static void drawPanel(Graphics g, int layer, int x, int y, int w, int h) {
        // animTicks is held at 655 while the strips are drawn and put back afterwards. repeatCount
        // is overwritten to keep the old value.
        repeatCount = animTicks;
        int step = clamp(6, 1, 99);
        int h2 = getSpriteHeight(49);
        animTicks = 655;
        int delta = timer2.getElapsed() >> 1;

        // Draws sprite 49 in horizontal strips, each shifted by a wobble offset.
        for(int i = 0; i < h2; i += step) {
            saveClip(g);
            // Each strip is 192 wide, centred on x, and step tall. The clip is restored for each
            // strip, so clips do not nest.
            clipRect(g, x - 96, y + i, 192, step);
            // Each strip gets a random phase plus half the elapsed time, so the wobble moves over
            // time.
            drawSpriteFlipped(g, 49, x + sine(nextRandom(512) + delta, 2), y + (h2 >> 1), w);
            restoreClip(g);
        }
        animTicks = repeatCount;
    }

    /**
     * speed = 100 - flag, so flag 30 gives 70. checksumHigh follows delay only while unlocked or
     * in the win state.
     */
    private static void setDelay(int flag, int delay) {
        speed = 100 - flag;
        leftMax = delay;
        if(!locked || isWinState()) {
            checksumHigh = leftMax;
        }
    }

    // Insertion sort of the move indices by their scores.
    private static void sortIndices() {
        for(int i = 0; i < moveCount; ++i) {
            order[i] = i;
            sortKeys[i] = moveScores[i];
        }

        // The sort is ascending and stable, because the strict > keeps equal scores in the order
        // they were made. order[0] is the move whose rule matched earliest, and moves with no
        // match (127) come last. moveScores itself is not changed.
        for(int i = 1; i < moveCount; ++i) {
            int key = sortKeys[i];
            int idx = order[i];

            int j;
            for(j = i - 1; j >= 0 && sortKeys[j] > key; --j) {
                sortKeys[j + 1] = sortKeys[j];
                order[j + 1] = order[j];
            }

            sortKeys[j + 1] = key;
            order[j + 1] = idx;
        }
    }

    private static void buildPaths(boolean stopEarly) {
        // Nothing happens when the board is unchanged and only a quick check was asked for. A full
        // scan (stopEarly false) always runs.
        if(boardDirty || !stopEarly) {
            int moves = 0;
            moveCount = 0;
            // The board is saved once. Each trial shift below changes it, and restoreBoard puts it
            // back before the next direction, so no trial sees another's changes.
            backupBoard();
            for(int row = 0; row < 7; ++row) {
                for(int col = 0; col < 7; ++col) {
                    for(int d = 0; d < 4; ++d) {
                        int dx;
                        int dy;
                        switch(d) {
                        case 0:
                            dx = 1;
                            dy = 0;
                            break;
                        case 1:
                            dx = -1;
                            dy = 0;
                            break;
                        case 2:
                            dx = 0;
                            dy = 1;
                            break;
                        default:
                            dx = 0;
                            dy = -1;
                        }

                        curIndex = getCell(col, row);
                        resetTile(col, row);
                        if(dx != 0) {
                            shiftColumn(row, dx);
                        }

                        if(dy != 0) {
                            shiftRow(col, dy);
                        }

                        setCellDirection(curIndex, col, row, dx, dy);
                        int runs = countRuns(col, row, dx, dy);
                        if(runs > 0) {
                            int runLen = runs;
                            int moveDy = dy;
                            int moveDx = dx;
                            int moveRow = row;
                            int moveCol = col;

                            // One move entry is recorded per item in kinds/groups, and all of them
                            // share this cell and direction.
                            for(int k = 0; k < itemCount; ++k) {
                                // At most 50 moves are kept. Later runs still add to moves but
                                // record nothing.
                                if(moveCount >= 50) {
                                    break;
                                }

                                byte group = groups[k];
                                byte kind = kinds[k];
                                // hasRun is 1 only when countRuns found more than one run.
                                int hasRun = runLen > 1 ? 1 : 0;
                                byte priority = 127;
                                byte kindValue = kind;
                                byte groupValue = group;

                                // The first rule that matches gives the move's priority; 127 if none does.
                                find_priority:
                                for(int step = 0; step < 9; ++step) {
                                    switch(step) {
                                        case 0:
                                            if(kindValue == 5) {
                                                priority = (byte) step;
                                                break find_priority;
                                            }
                                            break;
                                        case 1:
                                            if (kindValue == 4) {
                                                priority = (byte) step;
                                                break find_priority;
                                            }
                                            break;
                                        case 2:
                                            if (kindValue == 3 && hasRun != 0) {
                                                priority = (byte) step;
                                                break find_priority;
                                            }
                                            break;
                                        case 3:
                                            // checkAdjacent gets the group as its 1..7 column and
                                            // the kind as the amount. It asks whether this move
                                            // would complete a placed unit of type 0.
                                            if (kindValue == 3 && checkAdjacent(0, groupValue, kindValue)) {
                                                priority = (byte) step;
                                                break find_priority;
                                            }
                                            break;
                                        case 4:
                                            if (groupValue == 5 || groupValue == 9) {
                                                priority = (byte) step;
                                                break find_priority;
                                            }
                                            break;
                                        case 5:
                                            if (kindValue == 3 && checkAdjacent(2, groupValue, kindValue) && !checkAdjacent(1, groupValue, kindValue)) {
                                                priority = (byte) step;
                                                break find_priority;
                                            }
                                            break;
                                        case 6:
                                            if (kindValue == 3 && !checkAdjacent(1, groupValue, kindValue)) {
                                                priority = (byte) step;
                                                break find_priority;
                                            }
                                            break;
                                        case 7:
                                            if (groupValue == 7) {
                                                priority = (byte) step;
                                                break find_priority;
                                            }
                                            break;
                                        case 8:
                                            if (groupValue == 6) {
                                                priority = (byte) step;
                                                break find_priority;
                                            }
                                    }
                                }

                                moveRows[moveCount] = (byte) moveCol;
                                moveCols[moveCount] = (byte) moveRow;
                                moveDirX[moveCount] = (byte) moveDx;
                                moveDirY[moveCount] = (byte) moveDy;
                                moveScores[moveCount] = priority;
                                ++moveCount;
                            }

                            moves += runs;
                        }

                        restoreBoard();
                    }

                    // moves adds up over the whole board. With stopEarly the scan ends once more
                    // than one run has been found, checked after all four directions of a cell,
                    // and the move list is then partial.
                    if(stopEarly && moves > 1) {
                        boardDirty = false;
                        return;
                    }
                }
            }

            // Clearing this makes later quick checks skip the scan until the board is marked dirty
            // again.
            boardDirty = false;
        }
    }

    private static void updateMask(int index, boolean known) {
        // The index is always unblocked. known is only ever set here and is never cleared.
        blockedMask = setBit(blockedMask, index, false);
        if(known) {
            knownMask = setBit(knownMask, index, true);
        }
    }

    private static void placeUnits(boolean force) {
        for(int i = 0; i < extraSeed; ++i) {
            // flagsDone ends true only for slots that get a new unit on this call.
            flagsDone[i] = false;
            if(columnOffsets[i] == -1 || force) {
                // This retries until the index is known and no other slot holds it. It needs at
                // least extraSeed known indices, or it never ends. With force, slots after i are
                // compared by the values they held before this call.
                do {
                    boolean retry = false;
                    // This picks an index in [0, itemTotal). For example, itemTotal 20 gives
                    // randomBelow(160) >> 3, which is 0..19.
                    columnOffsets[i] = randomBelow(itemTotal << 3) >> 3;
                    if(!testBit(knownMask, columnOffsets[i])) {
                        retry = true;
                    }

                    if(!retry) {
                        for(int j = 0; j < extraSeed; ++j) {
                            if(j != i && columnOffsets[i] == columnOffsets[j]) {
                                retry = true;
                            }
                        }
                    }

                    if(!retry) {
                        break;
                    }
                } while(true);

                // A new unit starts with no progress in any of its seven columns.
                for(int col = 0; col < 7; ++col) {
                    gridValues[i][col] = 0;
                }

                flagsDone[i] = true;
                lastTick = timer.getElapsed();
                if(debugMode) {
                    needsRedraw2 = true;
                }
            }
        }
    }

    /**
     * Unlike placeUnits, this takes unitId as given, with no knownMask or duplicate check. extra
     * is not read.
     */
    private static void setFirstUnit(int unitId, int extra) {
        columnOffsets[0] = unitId;
        for(int col = 0; col < 7; ++col) {
            gridValues[0][col] = 0;
        }

        flagsDone[0] = true;
        lastTick = timer.getElapsed();
        if(debugMode) {
            needsRedraw2 = true;
        }
    }

    /**
     * This is also true when extraSeed is 0.
     */
    private static boolean allUnplaced() {
        for(int i = 0; i < extraSeed; ++i) {
            if(columnOffsets[i] != -1) {
                return false;
            }
        }

        return true;
    }

    private static boolean isFree(int index) {
        if(!testBit(blockedMask, index)) {
            return true;
        }
        return false;
    }

    private static int countMatching(int id) {
        int count = 0;

        for(int i = 0; i < itemTotal; ++i) {
            // An id of -1 counts every known item.
            if(testBit(knownMask, i) && (getType(i) == id || id == -1)) {
                ++count;
            }
        }

        return count;
    }

    /**
     * This is true for zero or one known item of type focusIndex.
     */
    private static boolean isUnique() {
        int count = countMatching(focusIndex);
        return count <= 1;
    }

    private static String getName2(int id) {
        return getName(recipeData[id * 16 + 1]);
    }

    private static int getNameId(int id) {
        return recipeData[id * 16 + 1];
    }

    /**
     * The listed codes are templates. Marker 0 takes valueA, and code 167 also fills marker 1 with
     * valueB. The string is built in the shared textBuffer, so the next setText overwrites it.
     * Other codes return the plain name.
     */
    private static String getDescription(int id) {
        int code = recipeData[id * 16 + 2];
        switch(code) {
            case 152:
                setText(getName(code));
                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                return textBuffer.toString();
            case 153:
                setText(getName(code));
                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                return textBuffer.toString();
            case 156:
                setText(getName(code));
                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                return textBuffer.toString();
            case 157:
                setText(getName(code));
                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                return textBuffer.toString();
            case 158:
                setText(getName(code));
                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                return textBuffer.toString();
            case 166:
                setText(getName(code));
                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                return textBuffer.toString();
            case 167:
                setText(getName(code));
                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                replaceMarker(textBuffer, 1, String.valueOf(getValueB(id)));
                return textBuffer.toString();
            default:
                return getName(code);
        }
    }

    private static int getFlags(int id) {
        return recipeData[id * 16 + 14];
    }

    /**
     * This is the flags word without bit 0.
     */
    private static int getHalfFlags(int id) {
        return recipeData[id * 16 + 14] >> 1;
    }

    /**
     * recipeData holds 16 ints per id. Index 0 is the type, 1 the name id, 2 the description code,
     * 3 and 5 command ids paired with values at 4 and 6, 7..13 the seven stat requirements, 14 the
     * flags and 15 the level. Here attr is 0..6.
     */
    private static int getStat(int unit, int attr) {
        return recipeData[unit * 16 + 7 + attr];
    }

    private static int getType(int id) {
        return recipeData[id * 16];
    }

    private static int getValueA(int id) {
        return recipeData[id * 16 + 4];
    }

    private static int getValueB(int id) {
        return recipeData[id * 16 + 6];
    }

    private static int findIndexById(int id) {
        // The search runs three records past itemTotal, so recipeData must hold itemTotal + 3
        // records. The first match wins, and -1 means none.
        for(int i = 0; i < itemTotal + 3; ++i) {
            if(getNameId(i) == id) {
                return i;
            }
        }

        return -1;
    }

    private static int getLevel(int id) {
        return recipeData[id * 16 + 15];
    }

    /**
     * attr is 1-based (1..7). Only units that require that attribute (a positive stat) get the
     * delta, and empty slots (-1) are skipped.
     */
    private static void addProgress(int attr, int delta) {
        for(int i = 0; i < extraSeed; ++i) {
            if(columnOffsets[i] != -1) {
                int unit = columnOffsets[i];
                int check = getStat(unit, attr - 1);
                if(check > 0) {
                    gridValues[i][attr - 1] += delta;
                }
            }
        }
    }

    /**
     * unit is a slot index into columnOffsets/gridValues, not a recipe id. A unit is satisfied
     * when every column reaches its requirement. A surplus is allowed, and a zero requirement is
     * always met.
     */
    private static boolean isSatisfied(int unit) {
        int id = columnOffsets[unit];

        for(int col = 0; col < 7; ++col) {
            int need = getStat(id, col);
            int have = gridValues[unit][col];
            if(need - have > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * row 1..7 selects progress column row-1, and any other value gives false. delta is added only
     * for the test and taken off again, so gridValues is unchanged on return.
     */
    private static boolean checkAdjacent(int type, int row, int delta) {
        if(row > 0 && row < 8) {
            for(int i = 0; i < extraSeed; ++i) {
                if(columnOffsets[i] != -1) {
                    int unit = columnOffsets[i];
                    if(getType(unit) == type) {
                        gridValues[i][row - 1] += delta;
                        boolean satisfied = isSatisfied(i);
                        gridValues[i][row - 1] -= delta;
                        if(satisfied) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    private static void showInfo(int id) {
        showMessage(getName2(id), 0, 3000, true);

        // altText picks one string of each pair, and some ids use the same pair the other way
        // round (120 and 140, for example). For an id not listed, textBuffer stays as it was and
        // that text is shown as line 1.
        switch(getNameId(id)) {
            case 119:
                if(altText) {
                    setText(getName(181));
                } else {
                    setText(getName(180));
                }

                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                break;
            case 120:
            case 149:
                if(altText) {
                    setText(getName(186));
                } else {
                    setText(getName(187));
                }

                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                break;
            case 121:
                if(altText) {
                    setText(getName(182));
                } else {
                    setText(getName(183));
                }

                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                break;
            case 122:
                if(altText) {
                    setText(getName(189));
                } else {
                    setText(getName(188));
                }
                break;
            case 123:
                if(altText) {
                    setText(getName(190));
                } else {
                    setText(getName(191));
                }
                break;
            case 124:
                if(altText) {
                    setText(getName(193));
                } else {
                    setText(getName(192));
                }
                break;
            case 125:
                if(altText) {
                    setText(getName(182));
                } else {
                    setText(getName(183));
                }

                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                break;
            case 126:
                if(altText) {
                    setText(getName(194));
                } else {
                    setText(getName(195));
                }
                break;
            case 127:
                if(altText) {
                    setText(getName(197));
                } else {
                    setText(getName(196));
                }
                break;
            case 128:
                if(altText) {
                    setText(getName(198));
                } else {
                    setText(getName(199));
                }
                break;
            case 129:
                setText(getName(206));
                break;
            case 130:
            case 151:
                setText(getName(207));
                break;
            case 131:
                setText(getName(208));
                break;
            case 132:
                setText(getName(204));
                break;
            case 133:
                setText(getName(209));
                break;
            case 134:
                setText(getName(210));
                break;
            case 135:
                setText(getName(205));
                break;
            case 136:
                setText(getName(211));
                break;
            case 137:
                setText(getName(212));
                break;
            case 138:
                setText(getName(213));
                break;
            case 139:
                if(altText) {
                    setText(getName(200));
                } else {
                    setText(getName(201));
                }
                break;
            case 140:
                if(altText) {
                    setText(getName(187));
                } else {
                    setText(getName(186));
                }

                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                break;
            case 141:
                if(altText) {
                    setText(getName(184));
                } else {
                    setText(getName(185));
                }

                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                break;
            case 142:
                if(altText) {
                    setText(getName(202));
                } else {
                    setText(getName(203));
                }

                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                replaceMarker(textBuffer, 1, String.valueOf(getValueB(id)));
                break;
            case 143:
                if(altText) {
                    setText(getName(188));
                } else {
                    setText(getName(189));
                }
                break;
            case 144:
                if(altText) {
                    setText(getName(187));
                } else {
                    setText(getName(186));
                }

                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                break;
            case 145:
                if(altText) {
                    setText(getName(184));
                } else {
                    setText(getName(185));
                }

                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
                break;
            case 146:
                if(altText) {
                    setText(getName(196));
                } else {
                    setText(getName(197));
                }
                break;
            case 147:
                if(altText) {
                    setText(getName(195));
                } else {
                    setText(getName(194));
                }
                break;
            case 148:
                if(altText) {
                    setText(getName(199));
                } else {
                    setText(getName(198));
                }
                break;
            case 150:
                if(altText) {
                    setText(getName(180));
                } else {
                    setText(getName(181));
                }

                replaceMarker(textBuffer, 0, String.valueOf(getValueA(id)));
        }

        showMessage(textBuffer.toString(), 1, 3000, true);
        selIndex = Palettes.nightColors[getType(id)];
        infoX = blendColor(selIndex, 0, 80);

        // Each time info is shown, the flash restarts at 270 with no decay yet.
        flashLevel = 270;
		flashDecay = 0;
        // Slots 3 and 5 hold command ids, with -1 meaning none. Each runs with its own value, from
        // slot 4 or 6.
        int a = recipeData[id * 16 + 3];
        if(a != -1) {
            applyCommand(a, getValueA(id));
        }

        a = recipeData[id * 16 + 5];
        if(a != -1) {
            applyCommand(a, getValueB(id));
        }
    }

}
