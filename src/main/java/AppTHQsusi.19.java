import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable {
	private static boolean started = false;
	protected static Graphics screenGraphics;
	protected static int screenWidth;
	protected static int screenHeight;
	private static int[] intBuffer = new int[72];
	protected static final Object[] resources = new Object[27];
	private static GameScreen[] screens = new GameScreen[1];
	private static boolean suspended;
	private static int[] settings = {0, 3, 0};
	private static int[] selection = {-1, -1, -1};
	private static String[] texts = new String[513];
	private static final int[] textOffsets = new int[513];
	private static byte[] data;
	private static boolean soundEnabled;
	private static boolean vibrationEnabled;
	private static short[][] tables;
	private static long startTime;
	private static byte[] buffer;
	static int frameCount;
	private static int gameState;
	private static int[] levelData;
	private static int animTimer;
	private static boolean frozen;
	private static int moveCount;
	private static byte[] pieceStates;
	private static byte[] pieceVisible;
	static int[] pieceX;
	static int[] pieceY;
	static int[] targetX;
	static int[] targetY;
	private static int[] pieceHeights;
	private static boolean[] pieceFalling;
	private static int cloudColor;
	private static int boardTimer;
	private static int[] drawOrder;
	private static int[] drawDepth;
	private static int overlayState;
	private static boolean showPointer;
	private static boolean showLowerCounter;
	private static boolean showUpperCounter;
	private static boolean showOpponent;
	private static boolean showPlayer;
	private static boolean showSelection;
	private static int selectionWidth;
	private static int selectionHeight;
	private static int upperIcon;
	private static int upperCount;
	private static int lowerIcon;
	private static int lowerCount;
	private static boolean cursorUnflipped;
	private static boolean panelsHiding;
	private static boolean showPrompt;
	private static int panelSlide;
	private static int playerEnergy;
	private static int opponentEnergy;
	private static int opponentEnergyMax;
	private static int playerEnergyMax;
	private static int opponentEnergyCap;
	private static int playerEnergyCap;
	private static int playerPortrait;
	private static int playerPortraitSize;
	private static int movePhase;
	private static int moveSubPhase;
	private static int dirX;
	private static int dirY;
	private static int cursorX;
	private static int cursorY;
	private static int selectedPiece;
	private static int targetCell;
	private static boolean charactersSwapped;
	private static boolean snapCursor;
	static int animTick;
	private static boolean playerLost;
	private static Image portraitImage;
	private static int characterFrame;
	private static int panelCenterY;
	private static int introTime;
	private static int boardOffsetX;
	private static int boardOffsetY;
	private static int boardRestY;
	private static int cursorDrawX;
	private static int cursorDrawY;
	private static int cursorTargetX;
	private static int cursorTargetY;
	private static int opponentFlash;
	private static int playerFlash;
	private static int[] projectedX;
	private static int[] projectedY;
	private static int cellWidth;
	private static int cellHeight;
	private static int boardOriginX;
	private static int boardOriginY;
	private static int boardOriginZ;
	private static int projX;
	private static int projY;
	private static int cellX;
	private static int cellY;
	private static boolean cursorMoving;

	// Draws one side face of the board between two bottom corners and the corners above them.
	private static void drawSide(Graphics graphics, int corner, int nextCorner) {
		int lift = -clamp(1, 1, 99);
		// Projected coordinates carry two fraction bits, and >> 2 turns them into whole pixels.
		int x1 = projectedX[corner] >> 2;
		int y1 = projectedY[corner] >> 2;
		int x2 = projectedX[nextCorner] >> 2;
		int y2 = projectedY[nextCorner] >> 2;
		int x3 = projectedX[corner + 4] >> 2;
		int y3 = projectedY[corner + 4] >> 2;
		if (isClockwise(x1, y1, x2, y2, x3, y3)) {
			int x4 = projectedX[nextCorner + 4] >> 2;
			int y4 = projectedY[nextCorner + 4] >> 2;
			fillQuad(graphics, boardOffsetX + x1, boardOffsetY + y1 + lift, boardOffsetX + x2, boardOffsetY + y2 + lift, boardOffsetX + x3, boardOffsetY + y3 + lift, boardOffsetX + x4, boardOffsetY + y4 + lift);
		}
	}

	/**
	 * The quad is split into triangles (1,2,3) and (2,4,3), so corners 1 and 4 must be diagonal.
	 * For the top face passed as 8,9,10,11, corners 8 and 11 are opposite.
	 */
	private static void fillQuad(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		fillTriangle(graphics, x1, y1, x2, y2, x3, y3);
		fillTriangle(graphics, x2, y2, x4, y4, x3, y3);
	}

	// Stores the screen position of a board cell in cellX and cellY.
	private static void locateCell(int column, int row) {
		// Cells start at projected index 12 on a 7x7 grid, row-major. For example, column 2, row 3
		// gives 12 + 23 = 35, and the last cell is 60.
		int index = 12 + (row * 7 + column);
		cellX = boardOffsetX + (projectedX[index] >> 2);
		cellY = boardOffsetY + (projectedY[index] >> 2);
	}

	private static void resetPieces() {
		for (int row = 0; row < 7; row++) {
			for (int column = 0; column < 7; column++) {
				int piece;
				if ((piece = pieceAt(column, row)) != -1) {
					pieceStates[piece] = 2;
					targetX[piece] = 0;
					targetY[piece] = 0;
					// Each piece restarts with a negative height of at least 16384 plus a random
					// amount, so the pieces do not land together.
					pieceHeights[piece] = -16384 - nextRandom(32768);
					if (frozen) {
						pieceFalling[piece] = true;
					}
				}
				// Every cell is refreshed here, including empty ones.
				updateCell(column, row);
			}
		}
	}

	/**
	 * Without fromCell, the start is ten cells off the board along dirX or dirY, and dirY
	 * overrides dirX when both are set. With neither set, the start is cell (3,3). Positions are
	 * passed shifted << 12.
	 */
	private static int slideToCell(int duration, int column, int row, boolean fromCell) {
		int startX = 0;
		int startY = 0;
		if (!fromCell) {
			int fromColumn = 3;
			int fromRow = 3;
			if (dirX != 0) {
				fromRow = row;
				if (dirX > 0) {
					fromColumn = column + 10;
				}
				if (dirX < 0) {
					fromColumn = column - 10;
				}
			}
			if (dirY != 0) {
				fromColumn = column;
				if (dirY > 0) {
					fromRow = row + 10;
				}
				if (dirY < 0) {
					fromRow = row - 10;
				}
			}
			setPoint3D(boardOriginX + fromColumn * cellWidth + (cellWidth >> 1), boardOriginY + fromRow * cellHeight + (cellHeight >> 1), boardOriginZ);
			project();
			startX = boardOffsetX + (projX >> 2);
			startY = boardOffsetY + (projY >> 2);
		}
		locateCell(column, row);
		if (fromCell) {
			startX = cellX;
			startY = cellY;
		}
		return interpolate((byte) 1, startX << 12, startY << 12, cellX << 12, cellY << 12, duration, 0, (byte) 1);
	}

	private static void drawGradient(Graphics graphics, int fromColor, int toColor, int x, int y, int width, int height, int bandHeight) {
		int steps = max(1, height / bandHeight);
		// Each band is one pixel taller than its spacing, which leaves no gaps from rounding. For
		// example, height 240 and bandHeight 16 give 15 steps and 16 bands spaced 15 apart, each
		// 17 high.
		int bandSize = height / steps + 1;
		for (int band = 0; band <= steps; band++) {
			int bandY = y + height * band / (steps + 1);
			int remaining = steps - band;
			// remaining + band always equals steps, which is at least 1. The weight runs from 0 on
			// the first band to 256 on the last.
			int color = blendColor(fromColor, toColor, (band << 8) / (remaining + band));
			graphics.setColor(color);
			fillRect(graphics, 0, bandY, 320, bandSize);
		}
	}

	private static void drawBoard() {
		Graphics g = screenGraphics;
		// From 129 to 319 the board eases down from 240 above its rest position. At 128 or below
		// it stays off screen.
		if (introTime > 128 && introTime < 320) {
			boardOffsetY = boardRestY - ease(240, 0, introTime - 128, 192);
		} else if (introTime <= 256) {
			boardOffsetY = -240;
		} else {
			boardOffsetY = boardRestY;
		}
		drawBackdrop(g);
		drawScenery();
		// Pieces snap to their cells when no move is in progress or when snapCursor is set.
		// Otherwise, the selected piece keeps its animated position.
		int snapPieces = movePhase != 0 && !snapCursor ? 0 : 1;
		int target = pieceIndex(targetCell);
		for (int row = 0; row < 7; row++) {
			for (int column = 0; column < 7; column++) {
				int piece;
				if ((piece = pieceAt(column, row)) != -1) {
					locateCell(column, row);
					targetX[piece] = cellX << 12;
					targetY[piece] = cellY << 12;
					if (snapPieces != 0 && (piece != selectedPiece || snapCursor)) {
						pieceX[piece] = targetX[piece];
						pieceY[piece] = targetY[piece];
					}
					if (piece != selectedPiece) {
						// During move phase 2 the targeted piece is hidden.
						if (piece == target && movePhase == 2) {
							pieceVisible[piece] = 0;
						} else {
							pieceVisible[piece] = 1;
						}
					}
				}
			}
		}
		// drawOrder is ended by -1. Depth is the piece's screen y in pixels.
		for (int n = 0; n < 75 && drawOrder[n] != -1; n++) {
			drawDepth[n] = pieceY[drawOrder[n]] >> 12;
		}
		// Insertion sort of the draw order by screen depth.
		for (int n = 1; n < 75; n++) {
			int depth = drawDepth[n];
			int piece = drawOrder[n];
			int m;
			for (m = n - 1; m >= 0 && drawDepth[m] > depth; m--) {
				drawDepth[m + 1] = drawDepth[m];
				drawOrder[m + 1] = drawOrder[m];
			}
			drawDepth[m + 1] = depth;
			drawOrder[m + 1] = piece;
		}
		Graphics graphics = screenGraphics;
		graphics.setColor(3287074);
		// The corner pairs walk the rectangle in one direction (0-1, 1-3, 3-2, 2-0). The clockwise
		// test in drawSide depends on this order.
		drawSide(graphics, 0, 1);
		drawSide(graphics, 2, 0);
		drawSide(graphics, 3, 2);
		drawSide(graphics, 1, 3);
		graphics.setColor(5127476);
		int x1 = boardOffsetX + (projectedX[0] >> 2);
		int y1 = boardOffsetY + (projectedY[0] >> 2);
		int x2 = boardOffsetX + (projectedX[1] >> 2);
		int y2 = boardOffsetY + (projectedY[1] >> 2);
		int x3 = boardOffsetX + (projectedX[2] >> 2);
		int y3 = boardOffsetY + (projectedY[2] >> 2);
		int x4 = boardOffsetX + (projectedX[3] >> 2);
		int y4 = boardOffsetY + (projectedY[3] >> 2);
		// This uses the opposite winding test to the sides, so the underside shows only when it
		// faces the viewer.
		if (!isClockwise(x1, y1, x2, y2, x3, y3)) {
			fillQuad(graphics, x1, y1, x2, y2, x3, y3, x4, y4);
		}
		graphics.setColor(15720863);
		int topX1 = boardOffsetX + (projectedX[8] >> 2);
		int topY1 = boardOffsetY + (projectedY[8] >> 2);
		int topX2 = boardOffsetX + (projectedX[9] >> 2);
		int topY2 = boardOffsetY + (projectedY[9] >> 2);
		int topX3 = boardOffsetX + (projectedX[10] >> 2);
		int topY3 = boardOffsetY + (projectedY[10] >> 2);
		int topX4 = boardOffsetX + (projectedX[11] >> 2);
		int topY4 = boardOffsetY + (projectedY[11] >> 2);
		if (!isClockwise(topX1, topY1, topX2, topY2, topX3, topY3)) {
			fillQuad(graphics, topX1, topY1, topX2, topY2, topX3, topY3, topX4, topY4);
		}
		cursorMoving = false;
		setLayer((byte) 1);
		if (showUpperCounter) {
			drawCounterPanel(g, String.valueOf(upperCount), 2, true);
		}
		if (showLowerCounter) {
			drawCounterPanel(g, String.valueOf(lowerCount), 2, false);
		}
		drawCharacters(g);
		// While the panels are shown, the pointer is drawn under the cursor. While they hide, it
		// is drawn after the cursor, on top.
		if (!panelsHiding && showPointer) {
			drawPointer(g);
		}
		setLayer((byte) 0);
		Graphics cursorGraphics = screenGraphics;
		int offsetX = 6;
		int stepX = 12;
		// The cursor sits exactly on a held piece. In phase 2, or phase 4 sub-phase 2, it rides
		// the target piece, bobbing with that piece's height. Otherwise it eases toward the cursor
		// cell.
		if (selectedPiece != -1) {
			cursorTargetX = pieceX[selectedPiece] >> 12;
			cursorTargetY = pieceY[selectedPiece] >> 12;
			cursorDrawX = cursorTargetX;
			cursorDrawY = cursorTargetY;
		} else if (movePhase != 2 && (movePhase != 4 || moveSubPhase != 2)) {
			locateCell(cursorX, cursorY);
			cursorTargetX = cellX;
			cursorTargetY = cellY;
		} else {
			int targetIndex = pieceIndex(targetCell);
			int bounce = sin((1024 - (pieceHeights[targetIndex] << 10) / 10) >> 2, 24);
			cursorTargetX = pieceX[targetIndex] >> 12;
			cursorTargetY = (pieceY[targetIndex] >> 12) - bounce;
			cursorDrawX = cursorTargetX;
			cursorDrawY = cursorTargetY;
		}
		if (snapCursor) {
			cursorDrawX = cursorTargetX;
			cursorDrawY = cursorTargetY;
		}
		int distanceX = cursorDrawX - cursorTargetX;
		int distanceY = cursorDrawY - cursorTargetY;
		if (abs(distanceX) > 1) {
			int direction = sign(distanceX);
			// Each frame the cursor closes half the gap, limited to 1-16 pixels, and snaps once
			// within 1 pixel. For example, gaps of 40, 10 and 3 move by 16, 5 and 1.
			cursorDrawX -= direction * clamp(abs(distanceX) >> 1, 1, 16);
			cursorMoving = true;
		} else {
			cursorDrawX = cursorTargetX;
		}
		if (abs(distanceY) > 1) {
			int direction = sign(distanceY);
			cursorDrawY -= direction * clamp(abs(distanceY) >> 1, 1, 16);
			cursorMoving = true;
		} else {
			cursorDrawY = cursorTargetY;
		}
		// Until the intro reaches 1024 the cursor never eases vertically.
		if (introTime < 1024) {
			cursorDrawY = cursorTargetY;
		}
		int drawX = cursorDrawX;
		int drawY = cursorDrawY - 6;
		int frame = 0;
		// The mirrored cursor uses frames 2 and 3 with negated offsets, shifted right by 73.
		if (!cursorUnflipped) {
			frame = 2;
			stepX = -12;
			offsetX = -6;
			drawX += 73;
		}
		if (showSelection) {
			// The selection is centred on the cursor, clamped to the board and then pushed back
			// inside. For example, width 3 at column 6 gives left 5 and right 8, which shift to 4
			// and 7. Edges lie on cell corners, not cell centres.
			int left = clamp(cursorX - (selectionWidth - 1 >> 1), 0, 7);
			int top = clamp(cursorY - (selectionHeight - 1 >> 1), 0, 7);
			int right = left + selectionWidth;
			int bottom = top + selectionHeight;
			int overflowX = right - 7;
			int overflowY = bottom - 7;
			if (overflowX > 0) {
				right -= overflowX;
				left -= overflowX;
			}
			if (overflowY > 0) {
				bottom -= overflowY;
				top -= overflowY;
			}
			setPoint3D(boardOriginX + left * cellWidth, boardOriginY + top * cellHeight, boardOriginZ);
			project();
			int topLeftX = boardOffsetX + (projX >> 2);
			int topLeftY = boardOffsetY + (projY >> 2);
			setPoint3D(boardOriginX + right * cellWidth, boardOriginY + top * cellHeight, boardOriginZ);
			project();
			int topRightX = boardOffsetX + (projX >> 2);
			int topRightY = boardOffsetY + (projY >> 2);
			setPoint3D(boardOriginX + right * cellWidth, boardOriginY + bottom * cellHeight, boardOriginZ);
			project();
			int bottomRightX = boardOffsetX + (projX >> 2);
			int bottomRightY = boardOffsetY + (projY >> 2);
			setPoint3D(boardOriginX + left * cellWidth, boardOriginY + bottom * cellHeight, boardOriginZ);
			project();
			int bottomLeftX = boardOffsetX + (projX >> 2);
			int bottomLeftY = boardOffsetY + (projY >> 2);
			cursorGraphics.setColor(65280);
			drawLine(cursorGraphics, topLeftX, topLeftY, topRightX, topRightY);
			drawLine(cursorGraphics, topRightX, topRightY, bottomRightX, bottomRightY);
			drawLine(cursorGraphics, bottomRightX, bottomRightY, bottomLeftX, bottomLeftY);
			drawLine(cursorGraphics, topLeftX, topLeftY, bottomLeftX, bottomLeftY);
		}
		drawSprite(cursorGraphics, 24, drawX + offsetX, drawY + 12, frame + 0);
		drawSprite(cursorGraphics, 24, drawX + offsetX + stepX, drawY, frame + 1);
		if (panelsHiding && showPointer) {
			drawPointer(g);
		}
		drawOverlay();
		drawMenu(g, -1);
		if (introTime < 192) {
			// fade runs up to 1018, so cloudY grows from 0 to about 318. At 96, fade is 512 and
			// cloudY is 160. The white cover moves down and off the screen.
			int fade = (introTime << 4) / 3;
			g.setColor(16777215);
			int cloudY = fade * 240 / 768;
			fillRect(g, 0, cloudY, 320, 240 - cloudY);
			fillCircle(g, -20, cloudY - 80, 160, 160);
			fillCircle(g, 128, cloudY - 40, 80, 80);
			fillCircle(g, 200, cloudY - 40 - 20, 80, 80);
			fillCircle(g, 266, cloudY - 40, 80, 80);
			cloudColor = 935844;
			// Five random puffs are redrawn every frame, so their edge flickers.
			for (int n = 5; n > 0; n--) {
				int size = random(40) + 10;
				fillCircle(g, random(320 - size), random(160) + cloudY - 160 - 20, size, size);
			}
		}
		if (showPrompt) {
			int bannerHeight = fontHeight(1) + 2;
			setClip(0, screenHeight - bannerHeight - (bannerHeight + 6), screenWidth, bannerHeight);
			fillClip(0);
			// The prompt is visible for 4 frames out of every 8.
			if (frameCount % 8 < 4) {
				drawText(1, getText(281), screenWidth >> 1, screenHeight >> 1, 3);
			}
			resetClip();
		}
	}

	private static void drawCharacters(Graphics graphics) {
		int barOffset = clamp(screenHeight / 20, 2, 24);
		if (showPlayer) {
			int barColor = 9494528;
			if (!frozen) {
				// The flash fades as its counter counts down each unfrozen frame. It is reset to 0
				// so it cannot keep going negative.
				if (--playerFlash > 0) {
					barColor = blendColor(barColor, 14688256, (sin(frameCount << 5, 128) + 127) * playerFlash >> 5);
				} else {
					playerFlash = 0;
				}
			}
			int position;
			// The high half holds x + 2000 (85 here) and the low half holds y + 2000.
			int x = ((position = playerPosition()) >> 16) - 2000;
			int y = (position & 0xffff) - 2000;
			if (charactersSwapped) {
				drawCharacter(graphics, x, y, true);
			} else {
				drawPortrait(graphics, playerPortrait, x, y, playerPortraitSize - 16, barOffset, false, false);
			}
			// The bar sits below the character, further down on taller screens.
			drawEnergyBar(graphics, x, y + (barOffset + 33), playerEnergy, playerEnergyMax, playerEnergyCap, barColor);
		}
		if (showOpponent) {
			int barColor = 9494528;
			if (!frozen) {
				if (--opponentFlash > 0) {
					barColor = blendColor(barColor, 14688256, (sin(frameCount << 5, 128) + 127) * opponentFlash >> 5);
				} else {
					opponentFlash = 0;
				}
			}
			int position;
			int x = ((position = opponentPosition()) >> 16) - 2000;
			int y = (position & 0xffff) - 2000;
			if (charactersSwapped) {
				int bobY = y;
				if (!frozen) {
					bobY += sin(((animTick << 4) + 255) % 512, 4);
				}
				drawSprite(graphics, 46, x, bobY, 0);
			} else {
				drawCharacter(graphics, x, y, false);
			}
			drawEnergyBar(graphics, x, y + (barOffset + 33), opponentEnergy, opponentEnergyMax, opponentEnergyCap, barColor);
		}
	}

	private static void drawCharacter(Graphics graphics, int x, int y, boolean flipped) {
		int frameOffset = 0;
		if (!frozen) {
			y += sin((animTick << 4) % 512, 4);
		}
		if (flipped) {
			frameOffset = 4;
		}
		drawSprite(graphics, 26, x, y, characterFrame + frameOffset);
	}

	// Returns the packed position: (x << 16) | (y + 2000).
	private static int playerPosition() {
		int y = 54;
		// On a loss, after 500 the player drops 240 pixels over the next 1024 along a sine ease,
		// and is hidden after 1524.
		if (gameState == 23 && playerLost && elapsed() > 500) {
			if (elapsed() > 1524) {
				showPlayer = false;
			}
			y = 54 + (240 * (1024 - sin((min(1024, elapsed() - 500) >> 3) + 128, 1024)) >> 10);
		} else if (introTime > 350 && introTime < 750) {
			// This gives a decaying bounce. At 350, the amplitude is 300 plus a 96 offset, and
			// both reach 0 at 750.
			int amplitude = 240 * (850 - introTime) * (750 - introTime) / 160000;
			y = 54 + (sin(introTime - 350 + 128, amplitude) + 24 * (750 - introTime) / 100);
		} else if (introTime <= 350) {
			y -= 240;
		}
		return 2085 << 16 | y + 2000;
	}

	// Returns the packed position: (x << 16) | (y + 2000).
	private static int opponentPosition() {
		int y = 162;
		if (gameState == 23 && !playerLost && elapsed() > 500) {
			if (elapsed() > 1524) {
				showOpponent = false;
			}
			y = 162 + (240 * (1024 - sin((min(1024, elapsed() - 500) >> 3) + 128, 1024)) >> 10);
		} else if (introTime > 300 && introTime < 700) {
			// At 300, the amplitude is 240 plus a 96 offset, and both reach 0 at 700.
			int amplitude = 240 * (700 - introTime) * (700 - introTime) / 160000;
			y = 162 + (sin(introTime - 300 + 128, amplitude) + 24 * (700 - introTime) / 100);
		} else if (introTime <= 300) {
			y -= 240;
		}
		return 2070 << 16 | y + 2000;
	}

	private static void drawEnergyBar(Graphics graphics, int x, int y, int value, int maxValue, int cap, int color) {
		int lockedWidth = 0;
		int barWidth = 60;
		// Below the cap, the right part of the bar is locked in proportion. For example, a max of
		// 30 with a cap of 60 locks 30 pixels.
		if (maxValue < cap) {
			lockedWidth = 60 - maxValue * 60 / cap;
			barWidth = 60 - lockedWidth;
		}
		int height = fontHeight(2) - 1;
		graphics.setColor(16775386);
		fillRect(graphics, x - 30, y - (height >> 1), 60, height);
		// A positive value fills at least 3 pixels, so the inner rectangle of fillWidth - 2 stays
		// visible. A positive value needs maxValue above 0.
		int fillWidth = value > 0 ? clamp(barWidth * value / maxValue, 3, 99999) : 0;
		graphics.setColor(color);
		fillRect(graphics, x - 30 + 1, y - (height >> 1) + 1, fillWidth - 2, height - 2);
		String text = String.valueOf(clamp(value, 0, 99999));
		int textRight;
		// The text's right edge follows the fill but stays between 12 and 58.
		if ((textRight = fillWidth + 3 + textWidth(2, (Object) text)) >= 60) {
			textRight = 58;
		}
		if (textRight < 12) {
			textRight = 12;
		}
		if (lockedWidth > 0) {
			graphics.setColor(15906230);
			fillRect(graphics, x + 30 - lockedWidth, y - (height >> 1), lockedWidth, height);
		}
		drawTextBox(graphics, x - 30 + 1, y - (height >> 1), textRight - 1, height - 1, text, 2, 2, 10, true);
	}

	private static void drawCounterPanel(Graphics graphics, String s, int font, boolean upper) {
		// The panel is skipped only once it is fully slid out while hiding. panelSlide runs from 0
		// to 1024.
		if (panelSlide < 1024 && panelsHiding || !panelsHiding) {
			int arrowSize = clamp(6, 6, 999);
			int padding = clamp(6, 1, 999);
			int shadow = clamp(3, 2, 999);
			int height = 26 + fontHeight(2) + shadow + (padding << 1);
			int width = 27;
			int textW;
			// The panel is at least 27 wide and grows to fit the text plus 7.
			if ((textW = textWidth(2, (Object) s) + 7) > 27) {
				width = textW;
			}
			int rightEdge = screenWidth - width;
			int x;
			// The panel stays just off the right edge until 768, then slides in over 128.
			if (introTime < 1024) {
				if (introTime > 768) {
					x = rightEdge + ease(width + 2, 0, introTime - 768, 128);
				} else {
					x = rightEdge + (width + 2);
				}
			} else if (panelsHiding) {
				x = rightEdge + (width * panelSlide >> 10);
			} else {
				x = rightEdge + (width * (1024 - panelSlide) >> 10);
			}
			int centerY = panelCenterY - (50 + (clamp(3, 1, 999) << 1));
			int y;
			int arrowFrame;
			// The upper panel sits above centerY and the lower one below it, separated by half the
			// arrow size each.
			if (upper) {
				y = centerY - ((height >> 1) + (arrowSize >> 1));
				arrowFrame = 6;
			} else {
				y = centerY + ((height >> 1) + (arrowSize >> 1));
				arrowFrame = 5;
			}
			graphics.setColor(0);
			fillRect(graphics, x, y + height - 1 - shadow, width + 1, shadow);
			drawVLine(graphics, x - 1, y + height - 1 - shadow, y + height - 3);
			int bodyHeight = height - shadow;
			graphics.setColor(16775386);
			fillRect(graphics, x, y, width, bodyHeight);
			drawVLine(graphics, x - 1, y + 1, y + bodyHeight - 2);
			drawSprite(graphics, 13, x + (width >> 1), y + 13 + padding + 2, arrowFrame);
			drawSprite(graphics, 27, x + (width >> 1), y, upper ? upperIcon : lowerIcon);
			drawString(2, graphics, s, x + (width >> 1), y + bodyHeight - fontHeight(2) - (padding >> 1), 17);
		}
	}
}
