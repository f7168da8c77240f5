import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable {
	private static boolean initialized = false;
	protected static int screenWidth;
	private static int[] baseValues = {0, 3, 0};
	private static int[] selectedIds = {-1, -1, -1};
	private static final int[] lookupTable = new int[513];
	private static int[] shortTable = new int[129];
	private static int frameCount;
	private static boolean soundOn;
	private static int touchX;
	private static int touchY;
	private static int keyState;
	private static int keyPressed;
	private static int keyReleased;
	private static int lastKey;
	private static long lastFrameTime;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static final GameTimer timer;
	private static int currentScreen2;
	private static int nextScreen;
	private static int[] rowValues;
	private static int hudState;
	private static int endTime;
	private static boolean needsRepaint;
	private static byte[] slotKinds;
	static int[] cellX;
	static int[] cellY;
	private static int[] slotTimers;
	private static boolean[] slotVisible;
	private static int slotCount;
	static StringBuffer textBuffer;
	private static boolean gameEnded;
	private static boolean menuOpen;
	private static boolean soundEnabled;
	private static boolean vibrationEnabled;
	private static int lastIndex;
	private static byte[] weights;
	private static int pendingBonus;
	private static int bonusCount;
	private static int selX;
	private static int selY;
	// 7x7 board; each cell keeps the tile type in its low byte and the slot index in the next byte
	private static int[] board;
	private static int[] boardBackup;
	private static boolean[] unlockedLevels;
	static boolean roundOver;
	private static boolean allReady;
	private static boolean viewLocked;
	private static int phase;
	private static int phaseStartTime;
	private static boolean phaseInit;
	private static int offsetX;
	private static int offsetY;
	private static int pendingAction2;
	private static int pendingParam;
	private static int leftLimit;
	private static int rightLimit;
	private static int marginX;
	private static int marginY;
	private static int columnWidth;
	private static int boardLeft;
	private static int columnsWidth;
	private static int worldWidth;
	private static int worldSixth;
	private static int worldQuarter;
	private static int worldHalf;
	private static int edgeInset;
	private static int stepLong;
	private static int stepMedium;
	private static int stepShort;
	private static int levelBonus;
	private static int columnCount;
	private static byte[] levelData;
	private static byte[] columnItems;
	static boolean[] flagsFilled;
	private static byte difficulty;
	private static int camX;
	private static int cameraTargetY;
	static int cameraY3;
	private static int cameraX2;
	private static int followX;
	static int cameraX4;
	static int targetY;
	private static int panMinX;
	private static int panMaxX;
	private static int groundAdjust;
	static int floorY;
	private static int startX;
	private static int selectedIndex;
	static int focusIndex6;
	private static int shakeCount;
	private static int idleTimer;
	private static int resumeX;
	private static byte[] trackA;
	private static byte[] trackB;
	private static byte[] trackC;
	private static byte[] trackD;
	private static byte[] trackE;
	private static byte[] trackF;
	private static byte[] trackG;
	private static byte[] trackH;
	private static byte[] trackI;
	private static byte[] trackJ;
	private static byte[] trackK;
	static int sfxMode;
	private static byte[] trackL;
	static int phaseTimer;
	private static int trackNoteLeft;
	private static boolean trackLoops;
	private static boolean holdFlag;
	static int currentNote;
	private static int groundY;
	static int playerSlot;
	static int playerState;
	static int velocityX;
	static int velocityY;
	static int idleTicks2;
	static int bonusScroll;
	private static boolean modified;
	private static boolean[] achievements;
	private static int countdown;
	static int restarts;
	private static int modeIndex;
	private static boolean canMove;
	private static boolean canJump;
	private static boolean canUseItem;
	private static boolean flagP;
	private static String statusText;
	private static Image backgroundImage;
	private static Image tilesImage;
	private static Image spritesImage;
	private static Image fontImage;
	private static Image iconsImage;
	private static Image logoImage;
	private static int globalX;
	private static int globalY;

	/**
	 * Refills every type-8 cell with a random non-8 tile, avoiding runs of three and spawning
	 * effects. Returns true when at least one cell was refilled.
	 */
	private static boolean canPlaceAny() {
		int n;
		if ((n = processCells((byte) 8, (byte) 127, true, true, 8, true)) > 0) {
			return true;
		}
		return false;
	}

	private static void clearCells() {
		for (int y = 0; y < 7; ++y) {
			for (int x = 0; x < 7; ++x) {
				setTileType((byte) 0, x, y);
				setTileFlag((byte) (-1), x, y);
			}
		}
	}

	/**
	 * A selection at (0, 0) turns on both scoring and spawn effects for the refill of empty cells.
	 * force refills every cell with random tiles, never type 9 and without effects.
	 */
	private static void queueTurn(final boolean checkMatch, final boolean safeMode, final boolean force) {
		boolean fromAny = false;
		boolean toAny = false;
		if (selX == 0 && selY == 0) {
			fromAny = true;
			toAny = true;
		}
		if (force) {
			processCells((byte) 127, (byte) 127, true, true, 9, false);
			return;
		}
		if (checkMatch) {
			processCells((byte) 0, (byte) 127, true, fromAny, -1, toAny);
			return;
		}
		applyMove((byte) 127, (byte) 127, true, true);
	}

	private static void applyMove(final byte targetType, final byte newType, final boolean avoidMatches, final boolean scoreFlag) {
		processCells(targetType, newType, avoidMatches, scoreFlag, -1, false);
	}

	// Refills the cells holding targetType (127: every cell, 125: types below 5, 126: types 5 and up)
	// with newType (127: random, 125: random below 5, 126: random 5 and up); returns the number of cells filled.
	private static int processCells(final byte targetType, final byte newType, final boolean avoidMatches, final boolean scoreFlag, final int excludedType, final boolean spawnEffect) {
		int placed = 0;
		for (int y = 0; y < 7; ++y) {
			for (int x = 0; x < 7; ++x) {
				// With targetType 127 the type check is skipped, so every cell is taken. For 125
				// and 126 the type is replaced by the code itself when it falls in that range, so
				// the equality test below passes.
				int tile = (targetType == 127) ? 0 : getTileType(x, y);
				if (targetType == 125 && tile < 5) {
					tile = targetType;
				}
				if (targetType == 126 && tile >= 5) {
					tile = targetType;
				}
				if (targetType == 127 || tile == targetType) {
					if (spawnEffect) {
						int slot;
						// A cell that owns a slot spawns its effect at the slot's position. A cell
						// without one gets a type-8 effect at the cell's projected screen point,
						// converted to 12-bit fixed point.
						if ((slot = getTileFlag(x, y)) != -1) {
							queueTimedEvent(getTileType(x, y), cellX[slot], cellY[slot]);
						} else {
							projectCell(x, y);
							queueTimedEvent(8, globalX << 12, globalY << 12);
						}
					}
					// Frees the cell's slot before refilling so the slot is not left without a
					// tile.
					if (getTileType(x, y) != 0) {
						clearTile(x, y);
					}
					while (true) {
						byte chosen;
						if (avoidMatches) {
							// Re-rolls until the tile would not complete a run of three: two equal
							// tiles on one side, or one equal tile on each side. For example, if
							// the row reads A A _ and A is drawn, it is rolled again.
							do {
								if (newType == 127) {
									chosen = randomTile();
								} else if (newType == 125) {
									chosen = pickLowTile();
								} else if (newType == 126) {
									chosen = pickHighTile();
								} else {
									chosen = newType;
								}
								setTileType(chosen, x, y);
							} while ((hasMatchingRunX(x, y, 2, true) | hasMatchingRunY(x, y, 2, true) | hasMatchingRunX(x, y, 2, false) | hasMatchingRunY(x, y, 2, false))
									|| (hasMatchingRunX(x, y, 1, true) && hasMatchingRunX(x, y, 1, false))
									|| (hasMatchingRunY(x, y, 1, true) && hasMatchingRunY(x, y, 1, false)));
						} else if (newType == 127) {
							chosen = randomTile();
						} else if (newType == 125) {
							chosen = pickLowTile();
						} else if (newType == 126) {
							chosen = pickHighTile();
						} else {
							chosen = newType;
						}
						// Keeps drawing until the pick is not excludedType and is not type 6 while
						// canUseItem is false. A fixed newType equal to excludedType, or a fixed 6
						// while canUseItem is false, can never pass, so callers must not combine
						// them.
						boolean rejected = false;
						if (!canUseItem && chosen == 6) {
							rejected = true;
						}
						if ((chosen != excludedType || excludedType == -1) && !rejected) {
							++placed;
							placeTile(chosen, x, y, scoreFlag);
							break;
						}
					}
				}
			}
		}
		return placed;
	}

	/**
	 * Cumulative weights against a roll of 0..99. With weights 30, 30, 40, a roll of 45 passes 30
	 * but not 60, so the result is type 2. A roll at or above the total returns 127.
	 */
	private static byte randomTile() {
		final int roll = randomBelow(100);
		int sum = 0;
		for (int i = 0; i < weights.length; ++i) {
			sum += weights[i];
			if (roll < sum) {
				return (byte) (i + 1);
			}
		}
		return (byte) 127;
	}

	/**
	 * Loops until a type below 5 comes up, so at least one low type must have a nonzero weight.
	 */
	private static byte pickLowTile() {
		byte kind;
		while ((kind = randomTile()) >= 5) {}
		return kind;
	}

	/**
	 * 127 counts as high, so this also accepts the fallback when the weights sum below 100.
	 */
	private static byte pickHighTile() {
		byte kind;
		while ((kind = randomTile()) < 5) {}
		return kind;
	}

	/**
	 * Pushes each coordinate to the board edge (0 or 6) in the direction of a nonzero dx or dy
	 * before writing the cell.
	 */
	private static void setCellDirection(final int kind, int x, int y, final int dx, final int dy) {
		if (dx > 0) {
			x = 6;
		}
		if (dx < 0) {
			x = 0;
		}
		if (dy > 0) {
			y = 6;
		}
		if (dy < 0) {
			y = 0;
		}
		setCell(kind, x, y);
	}

	private static void backupBoard() {
		System.arraycopy(board, 0, boardBackup, 0, board.length);
	}

	private static void restoreBoard() {
		System.arraycopy(boardBackup, 0, board, 0, board.length);
	}

	/**
	 * Each cell is filled before the cells after it, so tiles pack toward the side opposite (dx,
	 * dy) in their original order. A row 0 A 0 B with dx = 1 becomes A 0 0 B, then A B 0 0.
	 */
	private static void shiftBoard(final int dx, final int dy) {
		if (dx == 0 && dy == 0) {
			return;
		}
		final boolean forwardX = dx >= 0;
		final boolean forwardY = dy >= 0;
		for (int y = forwardY ? 0 : 6; forwardY ? (y < 7) : (y >= 0); y += (forwardY ? 1 : -1)) {
			for (int x = forwardX ? 0 : 6; forwardX ? (x < 7) : (x >= 0); x += (forwardX ? 1 : -1)) {
				slideTile(x, y, dx, dy);
			}
		}
	}

	private static void shiftRow(final int y, final int dx) {
		final boolean forward = dx >= 0;
		for (int x = forward ? 0 : 6; forward ? (x < 7) : (x >= 0); x += (forward ? 1 : -1)) {
			slideTile(x, y, dx, 0);
		}
	}

	private static void shiftColumn(final int x, final int dy) {
		final boolean forward = dy >= 0;
		for (int y = forward ? 0 : 6; forward ? (y < 7) : (y >= 0); y += (forward ? 1 : -1)) {
			slideTile(x, y, 0, dy);
		}
	}

	// Moves the nearest tile found in direction (dx, dy) into the empty cell at (x, y).
	private static void slideTile(final int x, final int y, final int dx, final int dy) {
		if (getTileType(x, y) == 0) {
			boolean found = false;
			int x2 = x;
			int y2 = y;
			int type;
			do {
				x2 += dx;
				y2 += dy;
				if (x2 >= 0 && y2 >= 0 && x2 < 7 && y2 < 7) {
					if ((type = getTileType(x2, y2)) != 0) {
						found = true;
					}
				} else {
					// Leaving the board stops the search with nothing found.
					type = 127;
				}
			} while (type == 0);
			if (found) {
				final int temp = getCell(x, y);
				setCell(getCell(x2, y2), x, y);
				setCell(temp, x2, y2);
			}
		}
	}

	private static void placeTile(final byte kind, final int x, final int y, final boolean flag) {
		setTileType(kind, x, y);
		int bestIndex;
		if ((bestIndex = findPathScore(kind, x, y, flag)) != -1) {
			setTileFlag((byte) bestIndex, x, y);
			return;
		}
		setTileFlag((byte) (-1), x, y);
	}

	private static void clearTile(final int x, final int y) {
		int slot;
		if ((slot = getTileFlag(x, y)) != -1) {
			removeSlot(slot);
		}
		setTileType((byte) 0, x, y);
		setTileFlag((byte) (-1), x, y);
	}

	private static void resetTile(final int x, final int y) {
		setTileType((byte) 0, x, y);
		setTileFlag((byte) (-1), x, y);
	}

	private static void setCell(final int kind, final int x, final int y) {
		modified = true;
		board[7 * y + x] = kind;
	}

	private static int getCell(final int x, final int y) {
		return board[7 * y + x];
	}

	private static void setTileType(final byte kind, final int x, final int y) {
		modified = true;
		final int cell = 7 * y + x;
		// Only the low byte changes, so the slot index in the next byte is kept.
		board[cell] = board[cell] & ~0xff | kind & 0xff;
	}

	/**
	 * Unlike setTileType and setCell, this does not set modified. -1 is stored as 0xff and read
	 * back as -1 through the byte cast.
	 */
	private static void setTileFlag(final byte dir, final int x, final int y) {
		final int cell = 7 * y + x;
		board[cell] = board[cell] & ~0xff00 | (dir & 0xff) << 8;
	}

	private static int getTileType(final int x, final int y) {
		// The byte cast sign-extends, so the stored type fits -128..127.
		return (byte) board[7 * y + x];
	}

	private static int getFlagOf(final int value) {
		return (byte) (value >> 8);
	}

	private static int getTileFlag(final int x, final int y) {
		return (byte) (board[7 * y + x] >> 8);
	}

	private static int setBit(final int word, final int bit, final boolean on) {
		if (on) {
			return word | (1 << bit);
		}
		return word & ~(1 << bit);
	}

	private static boolean testBit(final int word, final int index) {
		// The unsigned shift makes bit 31 testable too.
		if (((word >>> index) & 0x1) == 0x1) {
			return true;
		}
		return false;
	}

	/**
	 * forward looks toward x = 0. Every one of the count cells next to (x, y) must match, and the
	 * run fails at the board edge.
	 */
	private static boolean hasMatchingRunX(final int x, final int y, final int count, final boolean forward) {
		final int startType = getTileType(x, y);
		for (int i = 0; i < count; ++i) {
			int nx;
			if ((nx = x + (forward ? (-1) : 1) * (i + 1)) < 0 || nx >= 7) {
				return false;
			}
			if (!tilesMatch(getTileType(nx, y), startType)) {
				return false;
			}
		}
		return true;
	}

	private static boolean hasMatchingRunY(final int x, final int y, final int count, final boolean forward) {
		final int startType = getTileType(x, y);
		for (int i = 0; i < count; ++i) {
			int ny;
			if ((ny = y + (forward ? (-1) : 1) * (i + 1)) < 0 || ny >= 7) {
				return false;
			}
			if (!tilesMatch(getTileType(x, ny), startType)) {
				return false;
			}
		}
		return true;
	}

	// Types 5 and 9 match each other; two type-8 tiles never match.
	private static boolean tilesMatch(final int a, final int b) {
		if (a == 0 || b == 0) {
			return false;
		}
		if ((a == 5 && b == 9) || (b == 5 && a == 9)) {
			return true;
		}
		if (a == 8 && b == 8) {
			return false;
		}
		return a == b;
	}

	private static byte toTileCode(final int code) {
		// 9 is coded as 5, the type it matches in tilesMatch.
		if (code == 9) {
			return 5;
		}
		return (byte) code;
	}

	private static void initLevel() {
		countdown = 5;
		phase = -1;
		allReady = false;
		roundOver = false;
		lastIndex = -1;
		resetEventState(false, false, false);
		reset();
		boardLeft = 0;
		selectedIndex = -1;
		final int oldLeft = boardLeft;
		final int oldTop = groundY;
		marginX = 960;
		marginY = 720;
		columnsWidth = columnWidth * columnCount;
		boardLeft = marginX;
		worldSixth = (worldWidth = columnsWidth + (marginX << 1)) / 6;
		worldQuarter = worldWidth / 4;
		worldHalf = worldWidth / 2;
		stepShort = 300;
		stepMedium = 600;
		stepLong = 1200;
		edgeInset = 22;
		groundAdjust = -13;
		// groundY = 171 - 13 - 3 = 155 and floorY = 155 + 76 = 231. With columnWidth 100 and
		// columnCount 6, worldWidth = 600 + 1920 = 2520, leftLimit = 1010 and rightLimit = 1010 +
		// 500 + 62 = 1572.
		floorY = (groundY = 171 + groundAdjust - 3) + 76;
		startX = 240;
		final int baseY = (groundY - 98 - 24) << 12;
		cameraX4 = baseY;
		targetY = baseY;
		followX = baseY;
		rightLimit = (leftLimit = boardLeft + (columnWidth >> 1)) + (columnCount - 1) * columnWidth + 62;
		// groundY is still 0 on the first layout, so nothing is moved then.
		if (oldTop != 0) {
			// move the already placed objects along with the new layout (12-bit fixed point)
			final int shiftX = (boardLeft - oldLeft) << 12;
			final int shiftY = (groundY - oldTop) << 12;
			offsetX += shiftX;
			offsetY += shiftY;
			for (int slot = 0; slot < 75; ++slot) {
				// A slotKinds value of -1 marks a free slot among the 75.
				if (slotKinds[slot] != -1) {
					cellX[slot] += shiftX;
					cellY[slot] += shiftY;
				}
			}
		}
		refreshSlots();
		int columnX = boardLeft + (columnWidth >> 1);
		for (int column = 0; column < columnCount; ++column) {
			// columnItems holds the item index plus one; 0 means the column is empty.
			if (columnItems[column] > 0) {
				spawnObject((byte) 5, columnX << 12, groundY << 12, columnItems[column] - 1, 1, column, 0, (byte) 1);
			}
			columnX += columnWidth;
		}
		// A resume point left of the first column counts as a fresh start. That start grants the
		// level bonus and enters phase 1 after 500 ms.
		if (resumeX < leftLimit) {
			resumeX = 0;
		}
		boolean clampPlayer = false;
		if (resumeX == 0) {
			pendingBonus = levelBonus;
			startTrack(0, true);
			setDelayedState(1, 500);
		} else {
			pendingBonus = 0;
			setDelayedState(0, 0);
			if (!isPlayerInBounds()) {
				clampPlayer = true;
			}
		}
		final int spawnX = resumeX == 0 ? startX : resumeX;
		playerSlot = spawnObject((byte) 4, spawnX << 12, groundY << 12, 0, 0, 0, 0, (byte) 1);
		playerState = 1;
		startTrack(0, true);
		// A resumed player outside the columns is pulled back to the nearest limit.
		if (clampPlayer) {
			if (resumeX < leftLimit) {
				cellX[playerSlot] = leftLimit << 12;
			}
			if (resumeX > rightLimit) {
				cellX[playerSlot] = rightLimit << 12;
			}
		}
		// Puts the camera 160 px left of the player, in 12-bit fixed point.
		cameraX2 = camX = cellX[playerSlot] - (160 << 12);
		panMaxX = panMinX = -(320 << 12);
		cameraTargetY = 0;
		cameraY3 = 0;
		velocityX = 0;
		velocityY = 0;
		viewLocked = false;
		setScrollRow(0);
	}

	private static void handleGameState() {
		if (allReady) {
			if (gameEnded) {
				nextScreen = 79;
				return;
			}
			startTrack(0, true);
			setDelayedState(4, 500);
			return;
		}
		setPendingState(-1, 339);
	}

	private static void resetPlayState() {
		idleTimer = -3;
		++restarts;
		for (int i = 0; i < 64; ++i) {
			flagsFilled[i] = false;
		}
		resumeX = 0;
	}

	private static void resetIdleTimer() {
		idleTimer = timer.getElapsed();
	}

	private static void setPendingState(final int nextState, final int waitTime) {
		pendingAction2 = -1;
		pendingParam = waitTime;
		nextScreen = 70;
	}

	private static void runScriptAction(final int type) {
		switch (type) {
			case 1:
				canMove = true;
				updateMask(findIndexById(119), true);
				updateMask(findIndexById(120), true);
				return;
			case 2:
				canJump = true;
				canUseItem = true;
				return;
			case 3:
				setCellMark(0, true);
				setCellMark(1, true);
				return;
			case 4:
				updateMask(findIndexById(139), true);
				return;
			case 5:
				updateMask(findIndexById(129), true);
				break;
			default:
				break;
		}
	}

	private static void setDelayedState(final int nextState, final int waitTime) {
		// phaseStartTime lies waitTime ms ahead, which delays the phase.
		phase = nextState;
		phaseStartTime = timer.getElapsed() + waitTime;
		phaseInit = true;
	}

	private static void setScrollRow(final int row) {
		if (row != modeIndex) {
			modeIndex = row;
		}
	}

	private static void startTrack(final int track, final boolean loop) {
		sfxMode = track;
		phaseTimer = 0;
		trackLoops = loop;
		holdFlag = true;
		trackNoteLeft = 0;
	}

	private static void advanceTrack() {
		byte[] a;
		int length;
		// frames each note is held
		int mult = 1;
		switch (sfxMode) {
			case 0: a = trackA; length = trackA.length; mult = 8; break;
			case 1: a = trackB; length = trackB.length; mult = 2; break;
			case 2: a = trackC; length = trackC.length; mult = 4; break;
			case 3: a = trackD; length = trackD.length; mult = 3; break;
			case 4: a = trackE; length = trackE.length; mult = 3; break;
			case 5: a = trackF; length = trackF.length; break;
			case 6: a = trackG; length = trackG.length; mult = 3; break;
			case 7: a = trackK; length = trackK.length; mult = 2; break;
			case 8: a = trackI; length = trackI.length; mult = 2; break;
			case 9: a = trackJ; length = trackJ.length; mult = 5; break;
			case 10: a = trackL; length = trackL.length; mult = 7; break;
			case 11: a = trackH; length = trackH.length; mult = 3; break;
			case 12: a = trackK; length = trackK.length; mult = 3; break;
			// sfxMode must be 0..12, or the array read below fails.
			default: a = null; length = 0; break;
		}
		// The note is read before the counter can advance, and startTrack leaves the counter at 0.
		// So with mult 8, note 0 lasts one call and each later note lasts 8 calls.
		--trackNoteLeft;
		currentNote = a[phaseTimer];
		if (trackNoteLeft <= 0) {
			if (++phaseTimer >= length) {
				if (trackLoops) {
					phaseTimer = 0;
				} else {
					// A non-looping track stays on its last note and clears holdFlag.
					--phaseTimer;
					holdFlag = false;
				}
			}
			trackNoteLeft = mult;
		}
	}

	private void resetSession() {
		flagP = false;
		showMessage(0);
		activateSprite(2, 100, 0);
		startTrack(6, false);
	}

	private static void startIntro() {
		flagP = true;
		startTrack(10, true);
		idleTicks2 = 0;
	}

	private static void updateView() {
		// Once a one-shot track other than 6 has ended, the looping track 0 takes over.
		if (!holdFlag && sfxMode != 6) {
			startTrack(0, true);
		}
		if (sfxMode == 1) {
			startTrack(0, true);
		}
		if (focusIndex6 != -1) {
			cameraX2 = cellX[focusIndex6] - (160 << 12);
			switch (currentScreen2) {
				case 7: {
					panMinX = panMaxX = -(320 << 12);
					break;
				}
				case 8: {
					if (currentScreen2 == 8) {
						// Five sixths of the span: with a span of 6000 ms this is 5000. Horizontal
						// panning starts once less than 5000 ms is left, and vertical panning
						// below 3000 ms. Both move at 240 px per second, with a 48 px vertical
						// base.
						final int twarpWait = endTime - hudState - (endTime - hudState) / 6;
						if (getTimeLeft() < twarpWait) {
							if (getTimeLeft() < (endTime - hudState) >> 1) {
								cameraY3 = (48 + 240 * (((endTime - hudState) >> 1) - getTimeLeft()) / 1000) << 12;
							}
							followX = cameraX4 - ((240 * (twarpWait - getTimeLeft()) / 1000) << 12);
							if (sfxMode == 6) {
								startTrack(11, true);
							}
						} else {
							followX = cameraX4;
						}
						bonusScroll += 48;
						++shakeCount;
						panMinX = panMaxX = -(320 << 12);
					}
					break;
				}
				case 104: {
					panMaxX = panMinX = 640 << 12;
					if (isNearTarget()) {
						nextScreen = 76;
					}
					break;
				}
				case 106: {
					cameraY3 = 48 << 12;
					followX = 48 << 12;
					if (isNearTarget()) {
						panMaxX = 160 << 12;
					}
					break;
				}
				default: {
					shakeCount = 0;
					cameraY3 = 0;
					followX = cameraX4;
					panMaxX = -(320 << 12);
					break;
				}
			}
		}
		advanceTrack();
		updateCamera(currentScreen2 == 98 || currentScreen2 == 10);
	}

	// True once the camera is within four pixels (12-bit fixed point) of its target on both axes.
	private static boolean isNearTarget() {
		if (abs(camX - cameraX2) <= 16384 && abs(cameraTargetY - cameraY3) <= 16384) {
			return true;
		}
		return false;
	}
}
