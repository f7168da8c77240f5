import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable {

	// ---- class fields ---------------------------------------------------------------------
	private static boolean initialized = false;
	private static int tickCount;
	protected static Graphics screenGraphics;
	protected static int screenWidth;
	protected static int screenHeight;
	private static int gameStage;
	private static Effect[] effects = new Effect[1];
	private static boolean paused;
	private static int[] colOffsets = {0, 3, 0};
	private static int[] counters;
	private static byte[] dataBuffer2;
	private static boolean busy;
	private static boolean busy2;
	private static byte[][] charWidths;
	private static short[][] tileMap;
	private static long startTime;
	private static long elapsedMs;
	private static byte[] codeBytes;
	private static short[] fontWidths;
	private static int minX;
	private static int glyphGroupCount;
	private static int languageIndex;
	private static String statusText;
	private static int savedClipX;
	private static int lifeCount;
	private static int comboCount2;
	private static int lastComboCount;
	private static Thread[] threads;
	static int frameCounter3;
	private static int currentScreen2;
	private static int nextScreen;
	private static boolean debugMode;
	private static byte[] activeFlags2;
	static int[] cellX;
	static int[] cellY;
	static int[] cellType;
	static int[] curY;
	static int[] eventC;
	private static int[] seedTable;
	private static int[] frameDurations;
	private static int animTicks;
	private static int drawAlpha;
	private static int[] buffer;
	private static int pendingAction;
	private static boolean needsRedraw2;
	private static Graphics backBuffer2;
	private static boolean ready;
	private static boolean dirty;
	private static int challengeCount;
	private static byte[] challengeD;
	private static byte[] challengeE;
	private static byte[] bonusTypes;
	private static int bestScore;
	private static int[] boardBackup;
	private static byte[] cellFlags;
	static boolean gameEnded;
	private static boolean allReady;
	private static int panX;
	private static int panY;
	private static int baseX;
	private static int metaObjectCount;
	private static int[] metaObjectX;
	private static int[] metaObjectY;
	private static int metaLevelCount;
	private static int[] metaLevelLinks;
	private static int cellSize;
	private static int baseScore2;
	private static int boardPixels;
	private static int screenWidth3;
	private static int barSpanA;
	private static int barSpanB;
	private static int fontHeight;
	private static int bottomEdge;
	private static int centerX;
	private static int centerY;
	private static int bottomRow;
	private static int metaKeyB;
	private static int columnCount2;
	private static byte[] bitmapA;
	private static byte[] bitmapB;
	private static byte[] bitmapC;
	static boolean[] visibleFlags;
	private static byte columnCountA;
	private static byte[] columnCellsA;
	private static byte columnCountB;
	private static byte[] columnCellsB;
	private static int camX;
	private static int cameraTargetY;
	static int cameraY3;
	private static int cameraX2;
	private static int followX;
	static int cameraX5;
	private static int panMinX;
	private static int panMaxX;
	private static int hudBaseY;
	static int screenHeight2;
	private static int defaultRow;
	private static int hoverIndex;
	static int focusIndex6;
	private static int hoverCell;
	private static int stepVelocity;
	private static int stepAccel;
	private static int phase2;
	private static int phaseStart;
	private static int cameraTileX;
	private static int defaultRow2;
	static int currentIndex;
	static int animState;
	private static boolean flashFlag;
	static int hp;
	private static int timerDeadline;
	private static int hudTop;
	private static int bottomPosition;
	static int hudPadding;
	private static int hudOffset;
	static int pressure;
	private static int bonusDelay;
	private static int bonusDeadline;
	private static boolean bonusPending;
	private static boolean bonusReady;
	private static int pickedIndex;
	static int dropResult;
	static int pendingAction3;
	static int pickedSlot;
	private static int[] weightValues;
	private static int[] weightCounts;
	private static int shakeAmount;
	private static int colorA;
	static int hudY;
	static int bonusX;
	static int bonusY;
	private static int itemTotal;
	private static boolean bonusArmed;
	private static int bonusTimer2;
	private static int idleTicks;
	static int activeCount;
	static int elapsedTicks;
	private static GameTimer timer2;
	private static boolean canUseItem;
	private static int bestValue;
	static int stepSize;
	private static String[] labels2;
	private static int bgColorA;
	private static int bgColorB;
	private static int fxPhase;

	// ---- game state machine --------------------------------------------------------------
	private static void resetRound() {
		allReady = true;
		hoverIndex = -1;
		focusIndex6 = -1;
		hoverCell = -1;
		for (int i = 0; i < 75; i++) {
			// -1 marks an unused slot. Only type 5 is handled.
			if (activeFlags2[i] == -1) continue;
			switch (activeFlags2[i]) {
				case 5: {
					// The entity faces the actor: -1 when the actor is to its left.
					curY[i] = (cellX[currentIndex] < cellX[i]) ? -1 : 1;
					int cell = eventC[i];
					if (!visibleFlags[cell]) allReady = false;
					int dx = (cellX[currentIndex] >> 12) - 40;
					int dwx = (cellX[i] >> 12) - 29;
					// This tests overlap between the actor's 81-px box, starting 40 px to its
					// left, and the entity's 58-px box, starting 29 px to its left. If several
					// overlap, the last one in the loop wins.
					if (dx + 81 > dwx && dx < dwx + 58) {
						boolean vis = visibleFlags[cell];
						hoverIndex = cellType[i];
						focusIndex6 = i;
						hoverCell = cell;
						if (vis) setScrollRow(2); else setScrollRow(1);
					}
					break;
				}
			}
		}
	}

	private static void updateCamera(boolean freeze) {
		cameraTileX = cellX[currentIndex] >> 12;
		int target = cellX[currentIndex];
		if (gameEnded) {
			// After gameplay starts the actor is held 248 px from the left edge, and with freeze
			// it is centred at 160 px. Otherwise the previous target is kept.
			cameraX2 = target - (248 << 12);
		} else if (freeze) {
			cameraX2 = target - (160 << 12);
		}
		int max = screenWidth3 - 320;
		// The clamp keeps the 320-px view inside the world width.
		cameraX2 = clamp(cameraX2, 0, max << 12);
		// Each call closes a quarter of the remaining gap (a third for panMinX), which eases the
		// motion in 12-bit fixed point.
		camX += (cameraX2 - camX) >> 2;
		cameraTargetY += (cameraY3 - cameraTargetY) >> 2;
		cameraX5 += (followX - cameraX5) >> 2;
		panMinX += (panMaxX - panMinX) / 3;
	}

	private static void startRound(int x) {
		startTrack(7, true);
		panX = x << 12;
	}

	private static boolean advanceSlide() {
		// The actor moves 4 px per call (16384) and snaps to panX, so it never overshoots and the
		// return value reports arrival.
		cellX[currentIndex] += 16384;
		if (cellX[currentIndex] >= panX) {
			cellX[currentIndex] = panX;
			return true;
		}
		return false;
	}

	private static void beginJump(boolean up) {
		startTrack(8, false);
		int y = up ? screenHeight2 : defaultRow2;
		panY = y << 12;
		// The horizontal step is 8 px per tick (32768). The vertical start is -12 px per tick,
		// doubled to -24 px for a downward jump.
		stepAccel = (24 << 12) / 3;
		stepVelocity = -(12 << 12);
		if (!up) stepVelocity <<= 1;
		animState = 1;
		// 0 marks the upward jump, which lands 52 px below panY and then bounces. 99 marks the
		// downward one, which ends on reaching panY.
		phase2 = up ? 0 : 99;
		phaseStart = elapsedTicks;
	}

	private static boolean updateJump() {
		// Nothing moves while elapsedTicks - phaseStart is 0 to 4.
		if (elapsedTicks - phaseStart <= 4) return false;
		if (phase2 == 0 || phase2 == 99) {
			cellX[currentIndex] += stepAccel;
			cellY[currentIndex] += stepVelocity;
			if (stepVelocity > 0) {
				int pad = (phase2 == 0) ? 52 << 12 : 0;
				if (cellY[currentIndex] > panY + pad) {
					cellY[currentIndex] = panY + pad;
					if (phase2 == 0) {
						stepVelocity /= 5;
						startTrack(12, true);
						queueSpawn(cellX[currentIndex], cellY[currentIndex]);
						queueMessage(cellX[currentIndex], cellY[currentIndex]);
						phase2 = 1;
					} else {
						return true;
					}
				}
			}
			// Gravity is 3 px per tick in 12-bit fixed point ((24<<12)>>3 = 12288).
			stepVelocity += (24 << 12) >> 3;
		}
		// When the phase-0 landing sets phase2 to 1, this block runs in the same call, so the
		// bounce starts on the landing tick.
		if (phase2 == 1) {
			stepAccel = fixedMultiply(stepAccel, 3696);
			cellY[currentIndex] += stepVelocity;
			cellX[currentIndex] += stepAccel;
			if (stepVelocity < 0 && cellY[currentIndex] < panY) {
				cellY[currentIndex] = panY;
				return true;
			}
			// Phase 1 keeps a fifth of the fall speed and takes 1.5 px per tick (6144) off it. The
			// motion reverses once that is used up, and it ends back at panY.
			stepVelocity -= (24 << 12) >> 4;
		}
		return false;
	}

	private static void enqueue(int v) {
		// metaLevelCount must be below metaLevelLinks.length before each call.
		metaLevelLinks[metaLevelCount] = v;
		metaLevelCount++;
	}

	private static void encodeCell(byte[] out, int cell, byte bodyCell) {
		if (bodyCell > 0) {
			int found = -1;
			for (int i = 0; i < metaObjectCount; i++) {
				if (metaObjectX[i] == bodyCell) { found = i; break; }
			}
			// The index is narrowed to a byte, so metaObjectCount must stay below 128 or indices
			// turn negative. When no match is found, out[cell] keeps its old value.
			byte bEmpty = (byte) found;
			if (bEmpty != -1) {
				out[cell] = bEmpty;
				int bRow = metaObjectY[bEmpty];
				boolean dup = false;
				// This linear scan keeps each row in metaLevelLinks at most once.
				for (int i = 0; i < metaLevelCount; i++) {
					if (metaLevelLinks[i] == bRow) { dup = true; break; }
				}
				if (!dup) enqueue(bRow);
			}
		} else {
			out[cell] = -1;
		}
	}

	private static void enterGameplay() {
		gameEnded = true;
		animState = -1;
		startTrack(3, true);
		setTimer(1, 250);
		pressure = 0;
		pickedIndex = -1;
		pickedSlot = -1;
		hudTop = screenHeight2 - ((cellY[currentIndex] >> 12) - 52) + 24;
		bottomPosition = 12;
		hudPadding = 12;
		hudOffset = 0;
	}

	private static void exitGameplay() {
		gameEnded = false;
		startTrack(0, true);
	}

	private static void pickNextTarget() {
		setTimer(4, 1000);
		pendingAction3 = -1;
		if (bonusArmed) bonusReady = true;
		// Nothing is picked unless a bonus is ready, or one is pending while pressure is above
		// 512.
		if (!bonusReady && (!bonusPending || pressure <= 512)) {
			pickedIndex = -1;
			dropResult = -99;
		} else {
			if (!bonusArmed) {
				// weighted pick: weightCounts holds percentages
				int roll = randomBelow(100);
				int sum = 0;
				pickedIndex = -1;
				// If the entries total no more than the roll, pickedIndex stays -1 and the
				// weightValues lookup below throws.
				for (int i = 0; i < weightCounts.length; i++) {
					sum += weightCounts[i];
					if (roll < sum) {
						pickedIndex = i;
						break;
					}
				}
			} else {
				// With a bonus armed, picks step through the entries in order and wrap to 0.
				bonusTimer2++;
				if (bonusTimer2 >= weightCounts.length) bonusTimer2 = 0;
				pickedIndex = bonusTimer2;
			}
			dropResult = weightValues[pickedIndex];
			pickedSlot = pickedIndex;
		}
		pressure = 1024;
		// dropResult ends as a positive value, -1 for an item, -2 for a challenge or -99 for
		// nothing.
		if (dropResult > 0) {
			if (dropResult > bestValue) bestValue = dropResult;
		} else if (dropResult == 0) {
			int roll = randomBelow(1000);
			// Items and challenges split evenly: a roll below 500 out of 1000 goes to an item.
			if (roll < 500) {
				int i;
				// This redraws until an entry with level -99 turns up, so at least one must exist
				// or the loop never ends.
				do {
					i = randomBelow(itemTotal);
				} while (getLevel(i) != -99);
				if (isFree(i) || countMatching(getType(i)) <= 0) {
					dropResult = -99;
					pickedSlot++;
				} else {
					updateMask(i, true);
					pendingAction3 = getNameId(i);
					dropResult = -1;
				}
			} else {
				int j;
				// This needs at least one challengeE entry equal to -99, or the loop never ends.
				do {
					j = randomBelow(challengeCount);
				} while (challengeE[j] != -99);
				if (isCellOpen(j) || activeCount <= 3) {
					dropResult = -99;
					pickedSlot++;
				} else {
					setCellMark(j, true);
					pendingAction3 = j + 347;
					dropResult = -2;
				}
			}
		}
		resetScreen();
	}

	private static void setTimer(int idx, int delta) {
		hp = idx;
		timerDeadline = timer2.getElapsed() + delta;
		flashFlag = true;
	}

	private static void startBonus() {
		bonusDelay = 1 + randomBelow(4);
		bonusDeadline = timer2.getElapsed() + randomBelow(5000);
		bonusPending = true;
		bonusReady = false;
	}

	// ---- main paint dispatcher -----------------------------------------------------------
	private static void drawFrame() {
		Graphics g = screenGraphics;
		// This is the view centre in world pixels: the camera's left edge plus half the 320-px
		// width.
		int screenLeft = (camX >> 12) + 160;
		int sw = baseX >> 1;
		int sw2 = baseX;
		if (screenLeft < sw2) {
			// Near the left end the value falls from 1024 at baseX/2 to 0 at baseX. For example,
			// baseX 200 and a centre at 150 give 1024 - (50<<10)/100 = 512. Between the two end
			// zones it is -1.
			shakeAmount = 1024 - clamp(((screenLeft - sw) << 10) / (sw2 - sw), 0, 1024);
		} else {
			int rightmost = screenWidth3 - baseX;
			sw2 = screenWidth3 - (baseX >> 1);
			if (screenLeft > rightmost) {
				// This mirrors the left side: 0 at screenWidth3 - baseX, rising to 1024 at baseX/2
				// from the right end.
				shakeAmount = clamp(((screenLeft - rightmost) << 10) / (sw2 - rightmost), 0, 1024);
			} else {
				shakeAmount = -1;
			}
		}
		if (debugMode && frameCounter3 % 2 == 0) needsRedraw2 = true;
		boolean isCutscene = currentScreen2 == 8;
		boolean isWorldMap = currentScreen2 == 9;
		boolean skipWorld = false;
		if (isCutscene) {
			int col = getProgress();
			int c0 = bgColorA, c1 = bgColorB;
			if (col > 200 && col < 400) {
				// the world is painted instead
			} else {
				if (col < 1024) {
					// col>>2 turns the first 1024 of progress into a weight of 0..255.
					c0 = blendColor(0xffffff, c0, col >> 2);
					c1 = blendColor(0xffffff, c1, col >> 2);
				}
				if (getTimeLeft() < 2048) {
					// The last 2048 of remaining time maps to the same 0..255 weight through >>3.
					c0 = blendColor(0xffffff, c0, getTimeLeft() >> 3);
					c1 = blendColor(0xffffff, c1, getTimeLeft() >> 3);
				}
				fillBackground(c0);
				g.setColor(c1);
				if (idleTicks == 1 && !isPlaying()) fxPhase += 512;
				// radius reaches from (160, 140) past the screen corner
				drawTriangles(g, 160, 140, isqrt(25600 + 19600) + 10, fxPhase, 20);
				skipWorld = true;
			}
		}
		hudY = cameraTargetY >> 12;
		if (skipWorld) {
			paintSlots((byte) 1);
			drawScreenRect(screenGraphics, 0, 0, 320, 240);
			return;
		}
		// This is true when the 320-px view overlaps the board, from baseScore2 to 94 px past its
		// right edge.
		boolean overBoard = (camX >> 12) + 320 > baseScore2 && (camX >> 12) < baseScore2 + boardPixels + 94;
		if (debugMode) {
			if (needsRedraw2) paintScene(backBuffer2);
			needsRedraw2 = false;
		}
		paintOverlay(screenGraphics);
		drawPacked(20971760L, 0, hudY);
		int cameraPos = viewOffset(2);
		// columnCountA must be at least 2. Items are spaced so the first sits at baseX and the
		// last at baseX + barSpanA.
		int step = barSpanA / (columnCountA - 1);
		int x = baseX - cameraPos;
		for (int i = 0; i < columnCountA; i++) {
			byte sp = columnCellsA[i];
			if (sp != -1) drawItem(g, metaObjectY[sp], x, 126, 0);
			x += step;
		}
		popTransform();
		paintSlots((byte) 2);
		drawPacked(20971760L, 0, hudY);
		cameraPos = viewOffset(3);
		step = barSpanB / (columnCountB - 1);
		x = baseX - cameraPos;
		for (int i = 0; i < columnCountB; i++) {
			byte sp = columnCellsB[i];
			if (sp != -1) drawItem(g, metaObjectY[sp], x, 141, 0);
			x += step;
		}
		popTransform();
		if (isWorldMap) {
			MapLayer.paint(screenGraphics);
		}
		if (overBoard) {
			drawColumnCells(screenGraphics, 1);
			drawColumnCells(screenGraphics, 0);
		} else {
			int cx = -viewOffset(0) - 6;
			int cy = 12 - hudY;
			int row = screenHeight2 - cy - 76;
			saveClip(g);
			clipRect(g, 0, 0, 320, screenHeight2 - cy - 18);
			drawItem(g, 58, cx + defaultRow, row, 0);
			drawItem(g, 58, cx + screenWidth3 - defaultRow + bonusX, row + bonusY, 0);
			restoreClip(g);
			if (currentScreen2 == 9) {
				// An event spawns every fifth frame while the far item is raised more than 57 px
				// and its top is still below the screen top.
				if (bonusY < -57 && row + bonusY > 0 && frameCounter3 % 5 == 0) {
					animTicks = frameCounter3 + 23063;
					int spawnX = screenWidth3 - defaultRow + bonusX + (nextRandom(141) - 70);
					int spawnY = row + bonusY + nextRandom(57) + 114;
					addEvent((byte) 70, spawnX << 12, spawnY << 12, 0, 0, 0, 0, (byte) 0);
				}
			} else {
				drawItem(g, 59, cx + defaultRow, row, 0);
				drawItem(g, 59, cx + screenWidth3 - defaultRow + bonusX, row, 0);
			}
			paintSlots((byte) 1);
		}
		if (overBoard) {
			drawColumnCells(screenGraphics, 2);
		}
		paintSlots((byte) 0);
		if (hoverIndex != -1 && (absValue(panMinX - panMaxX) > 16384 || currentScreen2 == 106)) {
			drawInfoPanel(screenGraphics, hoverIndex, panMinX >> 12, (cameraX5 >> 12) + 24);
		}
		drawScore();
		int screen = currentScreen2;
		if (screen != 99) clearMessages();
		drawMessages();
		drawLabels(screenGraphics, -1);
	}

	static final void drawBadge(Graphics g, int x, int y, int w, boolean bool) {
		// (elapsed>>3) % 512 wraps the phase to 0..511.
		drawMenuItems(g, x, y, w, (timer2.getElapsed() >> 3) % 512, 12, true, !bool);
	}

	static final int drawGradientCircles(Graphics g, int x, int y, int size, int step, int bgColor, int fgColor, int maxOuter) {
		int t = size;
		int result = 0;
		while (t > step) {
			// ratio runs from 0 at the outer circle toward maxOuter. For example, size 100, step
			// 20 and maxOuter 256 draw t = 100, 80, 60, 40 with ratios 0, 51, 102, 153. The method
			// returns the last colour, or 0 when size is at most step.
			int ratio = (size - t) * maxOuter / size;
			result = blendColor(fgColor, bgColor, ratio);
			g.setColor(result);
			fillCircle(g, x - (t >> 1), y - (t >> 1), t, t);
			t -= step;
		}
		return result;
	}

	private static void showOverlay() {
		Control c = getCurrentLayer();
		c.active = true;
		c.paint(screenGraphics);
	}

	// LCG-style integer hash
	private static int hashInt(int v) {
		// + binds tighter than &, so the mask covers the whole product plus 11 and the result is
		// never negative. The multiply wraps on int overflow.
		return (v ^ 0xdeece66d) * -554899859 + 11 & 0x7fffffff;
	}

	// smooth value noise: cosine blend between hashed lattice values
	static final int noiseValue(int v, int bucketLog2, int step) {
		// base and hi hash the neighbouring lattice points v>>step and (v>>step)+1. Each is cut to
		// 0..255 and then shifted down by bucketLog2.
		int base = (hashInt(v >> step) & 0xff) >> bucketLog2;
		int hi = (hashInt((v >> step) + 1) & 0xff) >> bucketLog2;
		// The phase is the position inside one lattice cell, scaled to 0..255, so step must be at
		// most 8. For example, step 4 and v 0x35 give lattice point 3, fraction 5 and phase 80.
		int phase = (v & (1 << step) - 1) << 8 - step;
		return hi + ((cos(phase, 65536) + 65535) * (base - hi) >> 17);
	}

	private static void drawScene(Graphics g, int tint, int skyTop, int skyBottom, boolean widen) {
		if (widen) {
			// widen drops the band above hudY.
			hudY = 0;
		}
		if (hudY > 0) {
			int top = shakeAmount > 512 ? 0 : blendColor(colorA, 0, 32);
			// The 48-px band ends at hudY, and anything above it gets a solid fill.
			drawBand(g, top, skyTop, 0, hudY - 48, 320, 48, stepSize);
			if (hudY > 48) {
				g.setColor(top);
				fillRectangle(g, 0, 0, 320, hudY - 48);
			}
		}
		drawRegion(0, hudY, screenWidth, screenHeight);
		drawBand(g, skyTop, skyBottom, 0, 0, 320, 126, stepSize);
		int gradTop = 7257539, gradBot = 5014935;
		if (tint > 0) {
			gradTop = blendColor(7257539, 5146250, tint >> 2);
			gradBot = blendColor(5014935, 3431014, tint >> 2);
		}
		drawBand(g, gradTop, gradBot, 0, 126, 320, 114, stepSize);
		popTransform();
	}

	private static void drawRowCells(Graphics g, int row) {
		int tileOffset = -viewOffset(row);
		int extra = 0, cy = 0;
		int minType = 0, maxType = 0;
		switch (row) {
			case 4: cy = bottomEdge; minType = 0; maxType = 2; break;
			case 5: cy = centerX; extra = fontHeight; minType = 3; maxType = 5; break;
			case 6: cy = centerY; extra = fontHeight << 1; minType = 6; maxType = 8; break;
			default: break;
		}
		animTicks = row * 216;
		for (int cx = 0; cx < 3; cx++) {
			// The three columns sit at thirds of cy, so cy 90 gives offsets 30, 60 and 90.
			int offset = cy / 3 * (cx + 1);
			int jitter = nextRandom(fontHeight);
			int x = baseX + offset + tileOffset;
			int row1 = jitter + extra + 7;
			int leftType = minType + nextRandom(maxType - minType);
			int rightType = minType + nextRandom(maxType - minType);
			drawItem(g, 50, x - 107, row1, leftType);
			drawItem(g, 50, x + 107, row1, rightType + 9);
		}
	}

	private static void drawColumnCells(Graphics g, int row) {
		int startX = baseScore2 + ((cellSize >> 1) - 1) - viewOffset(0);
		int baseY = 171 + hudY;
		int frame = -1;
		int y = 0;
		switch (row) {
			case 0: y = hudBaseY - 6; frame = 48; break;
			case 1: y = hudBaseY - 12; frame = metaKeyB; break;
			case 2: y = hudBaseY; frame = bottomRow; break;
			default: break;
		}
		if (row == 1) {
			int sx = startX;
			for (int i = 0; i < columnCount2; i++) {
				byte sp = bitmapA[i];
				if (sp != -1) drawItem(g, metaObjectY[sp], sx, baseY + y, 0);
				sx += cellSize;
			}
		}
		if (row == 0 && frame != -1) {
			animTicks = frame << 8;
			int piece = 0;
			// The loop stops 24 px past the right edge, and pieces at -25 or further left are
			// skipped.
			for (int sx = startX; sx < 344 && piece < columnCount2; sx += cellSize, piece++) {
				// nextRandom is called before the visibility test, so piece k always takes the
				// k-th value whichever pieces are off-screen.
				int kind = nextRandom(4096) >> 10;
				// The end pieces use variants 0 and 1; inner pieces use kind + 2.
				if (sx > -25) {
					if (piece == 0) drawPanel(g, 49, sx, baseY + 29, 0, 96);
					else if (piece == columnCount2 - 1) drawPanel(g, 49, sx, baseY + 29, 1, 96);
					else drawPanel(g, 49, sx, baseY + 29, kind + 2, 96);
				}
			}
		}
		if (frame != -1) {
			animTicks = frame << 8;
			int sx0 = 0;
			for (int sx = startX; sx < 344 && sx0 < columnCount2; sx += cellSize, sx0++) {
				int kind = nextRandom(4096) >> 10;
				if (sx > -25) {
					if (sx0 == 0) {
						drawSpriteFlipped(g, frame, sx, baseY, 0);
						if (row == 2 && canUseItem) drawSprite(g, 60, sx + 4, baseY + y);
					} else if (sx0 == columnCount2 - 1) {
						drawSpriteFlipped(g, frame, sx, baseY, 1);
					} else {
						drawSpriteFlipped(g, frame, sx, baseY, kind + 2);
					}
				}
			}
		}
		if (row == 1) {
			drawItem(g, 61, startX + boardPixels + (cellSize >> 3), baseY, 0);
		}
		if (row == 0 || row == 2) {
			if (row == 2) paintSlots((byte) 1);
			int sx = startX;
			for (int i = 0; i < columnCount2; i++) {
				byte sp;
				switch (row) {
					case 0: sp = bitmapB[i]; break;
					case 2: sp = bitmapC[i]; break;
					default: sp = -1;
				}
				if (sp != -1) drawItem(g, metaObjectY[sp], sx, y + baseY, 0);
				sx += cellSize;
			}
		}
	}
}
