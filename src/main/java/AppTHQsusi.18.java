import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// MIDlet class that keeps the game's state and drawing code in static members.
public class AppTHQsusi extends MIDlet implements Runnable
{
    private static boolean   initialized = false;
    protected static Graphics screenGraphics;
    protected static int     screenWidth;
    protected static int     screenHeight;

    private static int       frameIndex;
    private static int[]     bufferInts     = new int[72];
    protected static final Object[] stringTable = new Object[0x1b];
    private static FadeController[] effects =
        new FadeController[1];
    private static boolean   paused;
    private static int       []              colOffsets =
        {0, 3, 0};
    private static int       []              activeIndices =
        {-1, -1, -1};
    private static final int []              lookupTable =
        new int[0x201];
    private static int       []              colorTable = new int[0x81];
    private static int[] counters;
    private static boolean audioLoaded2;
    private static boolean busy;
    private static byte[][] byteTable;
    private static short[][] tileMap;
    private static long startTime;
    private static byte[][] byteRows;
    private static byte[][] animations;
    private static short[] fontWidths;
    private static int comboCount2;
    private static int currentPage;
    private static int menuY;
    private static Image images[];
    static int frameCounter3;
    private static final GameTimer timer;
    private static int currentScreen2;
    private static int nextScreen;
    private static int colorTable3[];
    private static int defaultSize;
    private static int hudState;
    private static int endTime;
    private static int introPhase;
    private static int focusIndex2;
    private static int lightPhase;
    private static boolean paused2;
    private static int cameraX;
    private static int cameraY;
    private static int repeatCount;
    static StringBuffer textBuffer;
    private static boolean bonusActive;
    private static int bonusRate;
    private static int colorInactive;
    private static int bestScore;
    private static int totalScore;
    private static int baseScore;
    private static int scoreBase;
    private static int hintCount;
    private static int cursorCol;
    private static int cursorRow;
    private static boolean showHint;
    private static boolean reversed;
    private static byte[] columnIndex;
    private static int colorE;
    private static int[][] gridValues;
    private static int dpState;
    private static boolean canUseItem;
    private static boolean menuDrawn;
    private static int scrollSmooth;
    private static int prevSelection;
    private static int itemSpacing;
    private static int comboCount3;
    private static int nextBonusTime;
    private static int comboStart;
    private static int itemCount2;
    private static int highlightColor;
    private static int selectedIndex2;
    private static int[] labelIds;
    private static int camY;
    private static int camX2;
    private static int camTargetY;
    private static int camTargetX;
    private static int [] vertX;
    private static int [] vertY;
    private static int [] vertZ;
    private static int [] screenXs;
    private static int[] screenYs;
    private static int viewX;
    private static int viewY;
    private static int viewZ;
    private static int projX;
    private static int projY;
    private static int rotM00;
    private static int rotM01;
    private static int rotM02;
    private static int rotM10;
    private static int rotM11;
    private static int rotM12;
    private static int rotM20;
    private static int rotM21;
    private static int rotM22;
    private static String fallbackLabel;
    private static String fallbackText;

    /**
     * Draws a progress bar from fromValue to toValue percent, limited by the loaded progress,
     * and a percentage label unless the current screen is 1.
     * Param: graphics: The graphics that the progress meter will be drawn on
     * Param: fromValue: The left side of the meter's progression
     * Param: toValue: The right side of the meter's progression
     */
    private static void drawProgress(Graphics graphics, int fromValue, int toValue) {
		// Bar coordinates are on a 296-pixel scale. Example: 20..60 gives meterLength 296*40/100 =
		// 118 and fromPosition 20*296/100 = 59.
		int meterLength = 296 * (toValue - fromValue)/100;
		int fromPosition = fromValue*296/100;
		int fromValue2 = fromValue;
		int counterValue = counters[1];
		int counterMax;
		// An empty counter (counters[0] == 0) counts as 1/1, i.e. complete, and avoids dividing by
		// zero.
		if((counterMax = counters[0]) == 0) {
            counterValue = 1;
            counterMax = 1;
        }
		// Fraction done in 10-bit fixed point, 1024 = all. 3 of 4 gives 768, and 296*768 >> 10 =
		// 222 pixels.
		int i3 = (counterValue << 10)/counterMax;
		Graphics graphics2 = graphics;
		drawPacked(3378575913254925L, 0, 0);
        int zero = 0x0;
		setColor(zero);
		drawBar(graphics2, 0, 0, fromPosition, screenHeight);
        int meterWidth = (meterLength*i3 >> 10);

        // Never draw past the amount loaded so far.
        int meterProgress = getProgress();
		int progressMax = 1000;
        // getProgress() is on a 0..1000 scale, so 500 caps a 296 meter at 148.
        meterWidth = meterWidth>meterProgress*meterLength/progressMax?
            meterProgress*meterLength/progressMax:
            meterWidth;
		drawBar(graphics2, fromPosition, 0, meterWidth, screenHeight);
		zero = 0x0;
		graphics.setColor(zero);
		drawRectangle(graphics, 0, 0, fromPosition+meterWidth-1, screenHeight-1);

        if(currentScreen2 != 1) {
            int nonzeroZero = 0x1;
            // Percentage is taken against the full 296 width, then offset by fromValue. The <<10
            // keeps precision through the division: width 148 gives (151552/296 = 512)*100 >> 10 =
            // 50.
            int value = fromValue2+(
                (meterWidth << 10)/296*100 >> 10
            );
            setText(String.valueOf(value));
            textBuffer.append("%");
            String s3 = textBuffer.toString();
            int textNonzero1 = 0x3;
            drawTextCentered(nonzeroZero, s3, textNonzero1);
        }
		// Closes the drawPacked state opened at the start of this method.
		popTransform();
	}

    /** Fills a bar section with a darker band along the bottom of the screen. */
    private static void drawBar(Graphics graphics,
            int x, int y, int width, int height2)
	{
		int colorBack = 0xaa4b9a;
		graphics.setColor(colorBack);
		fillRectangle(graphics, x, 0, width, height2);
		colorBack = 0x781b68;
		graphics.setColor(colorBack);

        // The dark band is a third of the height, capped at 99 and anchored to the screen bottom.
        // 240 gives 80; 320 gives 106, capped to 99.
        int barHeight = height2 / 3;
        int bh2 = clamp(barHeight, 0, 99);
		fillRectangle(graphics, x,
                screenHeight-bh2, width, bh2);
	}

    /** Decodes an image with colorE patched into bytes 3..5 of the format header. */
    private static Image renderImage(byte[] format, byte[] data,
            int width, int height,
			byte[] result)
    {
        int colorE = AppTHQsusi.colorE;
        // Bytes 3..5 are put back after decoding, so the caller's format array is unchanged on
        // return. format needs at least 6 bytes.
        byte saved0 = format[3];
        byte saved1 = format[4];
        byte saved2 = format[5];
        // High, middle and low bytes of colorE; any bits above 24 are dropped.
        format[3] = (byte)(colorE >> 16);
        format[4] = (byte)(colorE >>  8);
        format[5] = (byte)(colorE);
        Image image = decodeImage(
                result, width, height, format, data, 0);
        format[3] = saved0;
        format[4] = saved1;
        format[5] = saved2;
        return image;
    }

    /**
     * Moves the selection by the vertical key direction and keeps it within 0..itemCount2-1.
     */
    private static void updateScroll() {
		
		int keyBits2;
		int direction;
		if ((direction = keyDeltaY(keyBits2 = getInputFlags(false)))!=0)
        {
			selectedIndex2+=direction;
			// Any move resets startTime and clears the key bits.
			startTime = 0;
			clearKeyBits();
		}
		selectedIndex2 = clamp(selectedIndex2, 0,
                itemCount2-1);
	}

    /**
     * Draws the selected label centred between two arrow sprites (sprite 30).
     * @param title optional title (null = none)
     */
    private static void showMessage(String title)
    {
        Graphics graphics = screenGraphics;
        long composite3  = 85920317461L;
        drawPacked(composite3, 0, 0);
        int zero = 0;
        setColor(zero);

        int getExtra2 = highlightColor;
        int random15     = selectedIndex2;
        // selectedIndex2 must be a valid index into labelIds; updateScroll keeps it within
        // 0..itemCount2-1.
        int itemIndex  = labelIds[random15];
        String s3       = getName(itemIndex);
        int zeroX        = 0;
        int anchorX      = screenWidth  >> 1;
        int anchorY      = screenHeight >> 1;
        int anchorFlags  = 3;
        drawText(zeroX, s3, anchorX, anchorY, anchorFlags);
        int width2     = getTextWidth(zeroX, s3);
        int width3     = width2 >> 1;
        int width1     = screenWidth  >> 1;
        // Arrows sit 18 px outside the text edges. Width 240 and text 100 give arrows at 120-50-18
        // = 52 and 120+50+18 = 188.
        int leftExtra     = width1 - width3 - 18;
        Graphics graphics2 = graphics;
        int i3         = 0x1e;
        int arrowX     = leftExtra;
        int arrowY     = screenHeight >> 1;
        int i4         = getExtra2;
        drawSpriteFlipped(graphics2, i3, arrowX, arrowY, i4);
        Graphics graphics3 = graphics;
        i3 = 0x1e;
        arrowX = (screenWidth>>1)+(width2>>1)+18;
        arrowY = screenHeight>>1;
        i4 = getExtra2;
        drawSpriteFlipped(
                graphics3, i3, arrowX, arrowY, i4);
        // Pops the state from drawPacked above; the title is drawn after it, outside that state.
        popTransform();

        if (title != null)
            drawTitle(title);
    }

    /**
     * Same layout as showMessage, but with the arrow sprite 28.
     * @param title optional title
     */
    private static void showSmallMessage(String title)
    {
        Graphics graphics = screenGraphics;
        long composite3  = 85920317461L;
        drawPacked(composite3, 0, 0);
        int zero = 0;
        setColor(zero);

        int getExtra2 = highlightColor;
        int random15     = selectedIndex2;
        int itemIndex  = labelIds[random15];
        String s3       = getName(itemIndex);
        int zeroX        = 0;
        int anchorX      = screenWidth  >> 1;
        int anchorY      = screenHeight >> 1;
        int anchorFlags  = 3;
        drawText(zeroX, s3, anchorX, anchorY, anchorFlags);
        int width2     = getTextWidth(zeroX, s3);
        int width3     = width2 >> 1;
        int width1     = screenWidth  >> 1;
        int leftExtra     = width1 - width3 - 18;
        Graphics graphics2 = graphics;
        // 32 - 4 = 28, the only difference from showMessage.
        int i3         = 32 - 4;
        int arrowX     = leftExtra;
        int arrowY     = screenHeight >> 1;
        int i4         = getExtra2;
        drawSpriteFlipped(graphics2, i3, arrowX, arrowY, i4);
        Graphics graphics3 = graphics;
        i3 = 32 - 4;
        arrowX = (screenWidth>>1)+(width2>>1)+18;
        arrowY = screenHeight>>1;
        i4 = getExtra2;
        drawSpriteFlipped(
                graphics3, i3, arrowX, arrowY, i4);
        popTransform();

        if (title != null)
            drawTitle(title);
    }


    /**
     * Draws a horizontally scrolling list of labels that keeps the selected one centred.
     * @param title  screen title (may be null)
     * @param isList  if true only the title is drawn
     */
    private static void drawList(String title, boolean isList)
    {
        if(takePendingRedraw())
        {
            drawCurrentScene();
            if(currentScreen2 == 33)
            {
                Graphics dg = screenGraphics;
                int trackIdx = currentPage + sumPageSizes(menuY);
                int sx = screenWidth >> 1;
                int sy = 89;
                // Clip is screenHeight/32 limited to 6..24; 320 gives 10.
                int clip = clamp(screenHeight >> 5, 6, 24);
                // Advances 6 per frame and wraps below 512, so it runs 0..510.
                int step = (frameCounter3 * 6) % 512;
                drawMenuItems(dg, trackIdx, sx, sy, step, clip,
                        false, false);
                drawInfoPanel(dg, trackIdx,
                        screenWidth >> 1, 125);
            }
        }
        if(prevSelection != readRegister())
            prevSelection = readRegister();
        if(isList)
        {
            long patNeedSave = 85920317461L;
            drawPacked(patNeedSave, 0, 0);
            int zero = 0;
            setColor(zero);
            popTransform();
            drawTitle(title);
        }
        else
        {
            String s = title;
            long composite3 = 85920317461L;
            drawPacked(composite3, 0, 0);
            int zero = 0;
            setColor(zero);

            int regSize = getRegisterSize();
            int register = readRegister();

            int px = screenWidth >> 1;
            int selectedSum = 0;
            // Sums spacing plus width of every item before the selected one, then half the
            // selected width, giving the selected centre. Spacing 10 and widths 40, 60 with
            // register 1 give 10+40+30 = 80.
            for(int k = 0; k < register; k++)
            {
                selectedSum += itemSpacing;
                int w = getItemWidth(k, null);
                selectedSum += w;
            }
            selectedSum += getItemWidth(register, null) >> 1;
            selectedSum <<= 10;
            // Ease the scroll position toward the selected item (10-bit fixed point).
            scrollSmooth += (selectedSum - scrollSmooth) >> 2;
            // Screen centre minus the eased centre puts the selected item in the middle once the
            // easing settles.
            px -= scrollSmooth >> 10;

            for (int i1 = 0; i1 < regSize; i1++) {
                String curr = getRegisterLabel(i1);
                // Labels equal to strings 72 and 73 are shown as fallbackLabel and fallbackText.
                if ((curr.equals(getName(72)))) {
                    curr = fallbackLabel;
                }
                if ((curr.equals(getName(73)))) {
                    curr = fallbackText;
                }
                int liWidth = getItemWidth(i1, curr);
                int a = px + liWidth;
                // Only items that overlap the screen horizontally are drawn.
                if (a > 0 && px < screenWidth) {
                    int c = readRegister();
                    int c2 = 0;
                    if (c == i1) {
                        c2 = 1;
                    }
                    int h = 0;
                    // The region is widened by one spacing and shifted left by half of it, and the
                    // text is inset by the same half.
                    drawRegion(px - (itemSpacing >> 1), 0, liWidth + itemSpacing, screenHeight);
                    int zeroX = itemSpacing >> 1;
                    int zeroY = 0;
                    int drawWidth = screenWidth;
                    int drawHeight = screenHeight;
                    int layoutMode = 6;
                    drawWrappedText(screenGraphics,
                            zeroX, zeroY, drawWidth, drawHeight, curr, h, (c2 != 0) ? 0x0 : 0x1, layoutMode, true);
                    popTransform();
                }
                selectedSum = itemSpacing;
                px += liWidth + selectedSum;
            }
            popTransform();

            if(s != null)
                drawTitle(s);
        }
    }

    /**
     * Redraws the menu when the selection changed or a redraw is pending:
     * the scene, the optional title and the scroll list.
     * @param title optional banner title
     */
    private static void drawMenuScreen(String title)
    {
        boolean changed = false;
        if(prevSelection != readRegister())
        {
            changed = true;
            prevSelection = readRegister();
        }
        // Nothing is drawn unless the selection changed or a redraw is pending.
        if(changed || takePendingRedraw())
        {
            if(takePendingRedraw())
            {
                drawCurrentScene();
                if(title != null)
                {
                    long packed = 85920317461L;
                    drawPacked(packed, 0, 0);
                    int black = 0;
                    setColor(black);

                    String s5 = title;
                    drawWrappedText(
                            screenGraphics, 0, 0,
                            screenWidth, screenHeight, s5, 0, 0, 3, true);
                    popTransform();
                }
            }
            drawScrollList(
                    readRegister(), getRegisterSize(),
                    null, null, false);
        }
    }


    /**
     * Draws a small triangle of six vertical lines.
     * @param x  centre X
     * @param y  centre Y
     * @param expand  if true, grow outward; else shrink inward
     */
    private static void drawSpinner(Graphics graphics,
            int x, int y, boolean expand)
    {
        int xx = x - 3;
        int step = 0;
        if (!expand)
            step = 5;

        // Six lines from x-3 to x+2. Half-heights run 0..5 when expanding and 5..0 otherwise.
        for (int i = 0; i < 6; i++)
        {
            drawVerticalLine(graphics, xx, y - step, y + step);
            xx++;
            if(expand)  step++;
            else            step--;
        }
    }


    /** Draws the complete current scene (title screen or game board). */
    private static void drawCurrentScene()
    {
        // dpState 0 draws the title screen, 5 the frame, any other value the board.
        if(dpState == 0)
            drawTitleScreen();
        else if(dpState == 5)
            drawFrame();
        else
            drawBoard();
    }

    /** Main title screen: sky background, title graphic, menu buttons. */
    private static void drawTitleScreen()
    {
        Graphics dg = screenGraphics;
        drawScene(dg, 0, 0x101d2f, 0x2b718b, true);
        SceneRenderer.drawSun(0x101d2f, 0x2b718b, 1024, -3, true);

        // A y position despite the name: screenHeight-95, e.g. 225 at 320.
        int centreX  = screenHeight - 38 - 57;
        int clipH    = screenHeight - 38;
        saveClip(dg);
        // Only sprite 0x3a is clipped to 320 (0x140) wide and screenHeight-38 tall; sprite 0x3b is
        // drawn after restoreClip, unclipped.
        clipRect(dg, 0, 0, 0x140, clipH);
        drawSprite(dg, 0x3a, screenWidth >> 1, centreX);
        restoreClip(dg);

        drawSprite(dg, 0x3b, screenWidth >> 1, centreX);
        menuDrawn = true;
        drawScore();


        // The bonus text appears only with bonusActive on screen 29.
        if(bonusActive && currentScreen2 == 29)
        {
            String bonusText    = getName(0x200);
            int bx = 1;
            int bx2 = screenWidth  >> 1;
            int by = 10;
            drawText(bx, bonusText, bx2, by, 0x3);
        }

        Graphics dg2     = screenGraphics;
        int oldStyle     = -1;
        drawLabels(dg2, oldStyle);
        return;
    }

    /** Redraws the title screen when a redraw is pending. */
    private static void refreshTitle()
    {
        boolean redraw;
        if ((redraw = takePendingRedraw()) )
            drawTitleScreen();
        return;
    }

    /**
     * Redraws the scene and a popup box when a redraw is pending.
     */
    private static void showPopup(
            String popupType, String title,
            boolean renderUI)
    {
        if(takePendingRedraw())
        {
            drawCurrentScene();
            drawPopupBox(popupType, true, false);
        }
    }

    /**
     * Redraws the scene, a popup box and an optional title when a redraw is pending.
     */
    private static void showPopupWithNote(
            String popupType, String title)
    {
        if(takePendingRedraw())
        {
            drawCurrentScene();
            drawPopupBox(popupType, true, true);
            if(title != null)
                drawTitle(title);
        }
    }


    /**
     * Redraws the scene and a popup box, no title.
     */
    private static void showPopupNoTitle(String popupType)
    {
        if (takePendingRedraw())
        {
            drawCurrentScene();
            drawPopupBox(popupType, true, true);
        }
        return;
    }


    /**
     * Draws the optional banner box and a layer; the layer is drawn on every call, the rest only
     * when needsUpdate().
     */
    private static void drawResultScreen(String banner)
    {
        if(needsUpdate())
            drawCurrentScene();

        String str1 = banner;
        Graphics dg = screenGraphics;
        if (needsUpdate())
        {
            if(str1 != null)
            {
                int x2 = 0;

                // Box height is 4/3 of the font height and its bottom stays at 174. Font 15 gives
                // height 20 at y 154.
                int h2 = getFontHeight(1);
                h2 = 174 - (h2<<2)/3;
                final int w2 = getTextWidth(1,str1);
                final int y2 = h2;
                h2 = 174 - h2;
                int w2_ = w2 + 6;
                dg.setColor(0);
                fillRectangle(dg, x2, y2, w2_, h2);

                int h23 = y2 + (h2>>1);
                drawText(1, str1, (w2 >> 1) + 3, h23, 3);
            }
            drawPacked(747345281067L, 0, 0);
            int zero = 0;
            setColor(zero);
            popTransform();
        }
        drawPacked(9289447343587359L, 0, 0);
        getCurrentLayer().drawLayer(screenGraphics);
        popTransform();
    }


    /**
     * Draws a dialog box: text + border.
     * @param graphics  graphics
     * @param message  text to display
     */
    private static void drawDialog(Graphics graphics, String message)
    {
        long fillCommand = 85920317461L;
        drawPacked(fillCommand, 0, 0);
        int black = 0;
        setColor(black);
        drawWrappedText(
                graphics, 0, 0, screenWidth,
                screenHeight, message, 0, 0, 0x3, true);
        popTransform();

        fillCommand  = 2814960240165027L;
        drawPacked(fillCommand, 0, 0);
        black = 0x0;
        graphics.setColor(black);
        // Border is inset by 1 px on every side.
        drawBorder(graphics, 1, 1,
                screenWidth - 2, screenHeight - 2);
        popTransform();
    }


    /**
     * Draws the score summary step by step as comboCount3 advances,
     * or a plain popup when isSummary is false.
     */
    private static void drawScoreBoard(boolean isSummary)
    {
        Graphics graphics = screenGraphics;

        if(isSummary)
        {
            boolean dirty = takePendingRedraw();
            if(dirty)
            {
                drawCurrentScene();
                Graphics dg = screenGraphics;
                drawLabels(dg, -1);
            }

            // comboCount3 advances one step every 300 (0x12c) ticks.
            if(timer.getElapsed() > nextBonusTime)
            {
                nextBonusTime = timer.getElapsed() + 0x12c;
                comboCount3++;
            }

            String scoreLabel = getName(0xf6);
            drawDialog(graphics, scoreLabel);
            drawPacked(5911236522147979L, 0, 0);

            // Fade the values in over 600 ticks.
            if(comboCount3 > 0)
            {
                // Step 1 shows the line at alpha 0. Steps 2..4 ramp alpha from 0 to 1024 over 600
                // ticks from comboStart, set on step 2. Step 5 and later use 1024. 300 ticks in
                // gives (300<<10)/600 = 512.
                int stateX = 0;
                if(comboCount3 >= 2)
                {
                    if(comboCount3 < 5)
                    {
                        if(comboCount3 == 2)
                            comboStart = timer.getElapsed();
                        stateX = timer.getElapsed() - comboStart;
                        stateX <<= 10;
                        final int delta = stateX / 600;
                        stateX = delta;
                        stateX = clamp(stateX, 0, 1024);
                    }
                    else
                    {
                        stateX = 1024;
                    }
                }
                else
                {
                    stateX = 0;
                }
                int stateY = 0;
                drawScoreLine(graphics, stateX, stateY, false);
            }

            if(comboCount3 > 5)
            {
                if(canUseItem)
                {
                    int i3 = 0;
                    if(comboCount3 >= 7)
                    {
                        // The second line restarts the same 600-tick ramp at step 7.
                        if(comboCount3 == 7)
                            comboStart = timer.getElapsed();
                        i3 = timer.getElapsed() - comboStart;
                        i3 <<= 10;
                        final int delta = i3 / 600;
                        i3 = delta;
                        i3 = clamp(i3, 0, 1024);
                    }
                    setText(String.valueOf(totalScore));
                    if(comboCount3 > 6)
                    {
                        textBuffer.append(" +");
                        String label2 = String.valueOf(colorInactive * 10);
                        textBuffer.append(label2);
                        textBuffer.append("% = ");
                        label2 = String.valueOf((scoreBase * i3) >> 10);
                        textBuffer.append(label2);
                    }
                    final String str2 = textBuffer.toString();
                    int w2 = getTextWidth(1, str2);
                    int v3 = (screenWidth>>1) - (w2>>1) - 10;

                    Graphics g = graphics;
                    int spriteIndex = 0xd;
                    int xx = v3;
                    int yy = 0x38;
                    int combo = 5;
                    drawSpriteFlipped(
                            g, spriteIndex, xx, yy, combo);
                    int xx2 = 0x14 + xx;
                    int yy2 = 0x38;
                    combo = 0x6;
                    drawText(1, str2, xx2, yy2, combo);
                }
                else
                {
                    // Without the item line the sequence jumps to step 9, so the hint follows on
                    // the next step.
                    if(comboCount3 < 9)
                        comboCount3 = 9;
                }
            }

            // Hint line.
            if(comboCount3 > 9)
            {
                // The hint sits 48 px down plus two font heights when the item line is shown, one
                // otherwise.
                int hx = 0x30;
                if(canUseItem) hx += getFontHeight(1)<<1;
                else           hx += getFontHeight(1)<<0;

                if(showHint)
                {
                    String hintStr      = getName(0xf8);
                    int hintFlags  = 0x3;
                    int hintWidth  = 0x11;
                    int hintX      = 0;
                    boolean hintBold   = true;
                    drawWrappedText(
                            graphics, hintX, hx,
                            screenWidth, screenHeight,
                            hintStr, hintFlags, hintFlags, hintWidth, hintBold);
                }
            }

            popTransform();
        }
        else
        {
            // When isSummary is false this is only a popup with a null type.
            String p1_1 = null;
            showPopupNoTitle(p1_1);
        }
    }


    /**
     * Draws a score line: sprite + amount, optionally with the bonus percentage.
     * @param graphics  graphics
     * @param alpha  fade factor (0..1024)
     * @param y  y position above the line
     * @param forScore  if true show only hintCount scaled by alpha
     */
    private static void drawScoreLine(Graphics graphics,
            int alpha, int y, boolean forScore)
    {
        int adjY = y + 0x18;
        if(forScore)
        {
            // Scales hintCount by alpha/1024: 200 at alpha 512 shows 100.
            int valueXA = hintCount * alpha;
            setText(String.valueOf(valueXA >> 10));
        }
        else
        {
            setText(String.valueOf(baseScore));
            // The bonus part appears only from step 2, when alpha starts to ramp.
            if(comboCount3 > 1)
            {
                textBuffer.append(" +");
                textBuffer.append(String.valueOf(bonusRate * 10));
                textBuffer.append("% = ");
                textBuffer.append(String.valueOf(
                        hintCount * alpha >> 10));
            }
        }
        final String i_ = textBuffer.toString();
        int w2 = getTextWidth(1, i_);
        // The sprite sits 10 px left of where centred text would start; the text starts 20 px
        // after the sprite.
        int xPos = (screenWidth>>1) - (w2>>1) - 0xa;

        Graphics g2 = graphics;
        int spriteId5 = 0xd;
        int xPos2 = xPos;
        int xPos3 = adjY;
        int anchorFlags5 = 6;
        drawSpriteFlipped(g2, spriteId5, xPos2, xPos3, anchorFlags5);
        xPos2 = 1;
        xPos3 = xPos + 0x14;
        anchorFlags5 = adjY;
        int textFlags5 = 6;
        drawText(xPos2, i_, xPos3, anchorFlags5, textFlags5);
        return ;
    }


    /**
     * Redraws the title screen if needed and shows a dialog with string 71.
     */
    private static void showHighScores(String title)
    {
        boolean str1   = takePendingRedraw();
        if(str1)
            drawTitleScreen();

        int highDetail = 71;
        String wHigh    = getName(highDetail);
        showDialog(title, wHigh);

        boolean continueLoading = Control.isReady();
        if(!continueLoading)
        {
            // Sets nextScreen to 68 while Control is not ready.
            nextScreen = 0x22 * 2;

        }
        return;
    }


    /**
     * Shows an empty dialog and the labels.
     */
    private static void resetView()
    {
        boolean continueLoading = Control.isReady();
        if (!continueLoading)
            nextScreen = 0x22 * 2;
        continueLoading = takePendingRedraw();
        if ((continueLoading))
        {
            int color = 0;
            setColor(color);
        }
        showDialog(null, null);
        Graphics dg = screenGraphics;
        final int style = -1;
        drawLabels(dg, style);
        return;
    }


    /**
     * Draws the full progress bar when showBar is set.
     */
    private static void showOrSkip(String wMsg, boolean arg1)
    {
        // Always the full 0..100 range.
        drawScreenPart(wMsg, arg1, 0, 0x64);
        return;
    }

    /**
     * Draws the progress bar from fromPosition to toValue percent.
     */
    private static void drawScreenPart(String wMsg, boolean arg1,
            int fromPosition, int toValue)
    {
        boolean continueLoading = takePendingRedraw();
        if(continueLoading)
        {
            int color = 0;
            setColor(color);
        }
        if(arg1)
            drawProgress(
                screenGraphics, fromPosition, toValue);
    }

    /**
     * Draws the full progress bar when showBar is set.
     */
    private static void showIfNeeded(String wMsg, boolean showBar)
    {
        if(showBar)
            drawProgress(screenGraphics, 0, 100);
        return;
    }


    // =========================================================================
    // 3D projection helpers (10-bit fixed point)
    // =========================================================================

    /**
     * Sets the rotation matrix to identity.
     */
    private static void resetMatrix()
    {
        // Identity in 10-bit fixed point, 1024 = 1.0.
        rotM00 = 1024;
        rotM01 = 0;
        rotM02 = 0;
        rotM10 = 0;
        rotM11 = 1024;
        rotM12 = 0;
        rotM20 = 0;
        rotM21 = 0;
        rotM22 = 1024;
    }

    /**
     * Transforms a 3D world-space point (wx, wy, wz) into view space.
     */
    private static void transformVertex(int wx, int wy, int wz)
    {
        // Each output uses a column of the matrix, so this applies the transpose of rot. Each term
        // is shifted separately, and a coordinate up to about 2,097,152 in size times 1024 still
        // fits in an int.
        viewX = (rotM00 * wx >> 10)
              + (rotM10 * wy >> 10)
              + (rotM20 * wz >> 10);
        viewY = (rotM01 * wx >> 10)
              + (rotM11 * wy >> 10)
              + (rotM21 * wz >> 10);
        viewZ = (rotM02 * wx >> 10)
              + (rotM12 * wy >> 10)
              + (rotM22 * wz >> 10);
    }

    /**
     * Projects view-space point (viewX, viewY, viewZ) to screen coords.
     */
    private static void projectVertex()
    {
        // Depth is offset by 0x2d000 (184320, i.e. 180 in 10-bit units), so viewZ must stay above
        // -184320 or this divides by zero or flips. Example: viewX 92160 at viewZ 0 gives
        // 92160*1024/184320 = 512. The result is not offset to the screen centre here.
        projX = (viewX << 10) / (viewZ + 0x2d000);
        projY = (viewY << 10) / (viewZ + 0x2d000);
    }

    /**
     * Sets the vertex at pointIdx to world coordinates.
     */
    private static void setVertex(int pointIdx,
            int x, int y, int z)
    {
        vertX[pointIdx] = x;
        vertY[pointIdx] = y;
        vertZ[pointIdx] = z;
    }

    /**
     * Updates the camera target from the cursor, steps the camera angles toward
     * that target, rebuilds the rotation matrix and projects all vertices.
     */
    private static void updateCamera()
    {
        int ty = 0;
        int tx    = 0;
        if(!reversed)
        {
            // Cursor column 0..6 maps to -512..512 in 10-bit units: (col<<10)/6 - 512, so col 3
            // gives 0 and col 6 gives 512.
            int scrollX_offset = cursorCol << 10;
            scrollX_offset /= 6;
            scrollX_offset = -512 + scrollX_offset;
            int scrollZ_offset = cursorRow << 10;
            scrollZ_offset /= 6;
            scrollZ_offset = -512 + scrollZ_offset;

            // Row offset -512..512 gives tx of -10..10. ty is row*15*col >> 18, e.g. 512*15*512 >>
            // 18 = 15, so it spans -15..15.
            tx = scrollZ_offset * 10;
            tx >>= 9;
            ty = scrollZ_offset * 15;
            ty = ty * scrollX_offset;
            ty >>= 9;
            ty >>= 9;
        }
        else
        {
            // In reversed mode ty grows by 12 from the previous target on every call, so the
            // camera keeps turning.
            tx    = 5;
            ty = camTargetY + 12;
        }

        // Set camera target.
        camTargetX    = tx;
        camTargetY = ty;

        // Step camera angles toward target.
        int i2 = camX2 - camTargetX;
        final int j2 = camY - camTargetY;
        // Each call moves half the remaining distance, at least 1 and at most 32 (0x20), then
        // snaps once within 1. A gap of 100 moves 32, 10 moves 5, 3 moves 1.
        if(abs(i2) > 1)
        {
            int sign = signum(i2);
            camX2 -= sign * clamp(abs(i2)>>1, 1, 0x20);
        }
        else camX2 = camTargetX;

        if(abs(j2) > 1)
        {
            int sign = signum(j2);
            camY -= sign * clamp(abs(j2)>>1, 1, 0x20);
        }
        else camY = camTargetY;

        // Rotate about the X axis by -25 - camX2.
        resetMatrix();
        int i_ = -25 - camX2;
        int m00 = rotM00;
        int m01 = rotM01;
        int m02 = rotM02;
        int m10 = rotM10;
        int m11 = rotM11;
        int m12 = rotM12;
        int m20 = rotM20;
        int m21 = rotM21;
        int m22 = rotM22;
        int sinX = sine(i_, 1024);
        int cosX = cos(i_, 1024);
        resetMatrix();
        rotM11 = cosX;
        rotM12 = sinX;
        rotM21 = -sinX;
        rotM22 = cosX;

        // New matrix = rotation × previous matrix; three products are summed before the single
        // >>10, which stays within int for entries up to 1024.
        int m00u = rotM00 * m00;
        m00u += rotM01 * m10;
        m00u += rotM02 * m20;
        m00u >>= 10;
        int m01u = rotM00 * m01;
        m01u += rotM01 * m11;
        m01u += rotM02 * m21;
        m01u >>= 10;
        int m02u = rotM00 * m02;
        m02u += rotM01 * m12;
        m02u += rotM02 * m22;
        m02u >>= 10;
        int m10u = rotM10 * m00;
        m10u += rotM11 * m10;
        m10u += rotM12 * m20;
        m10u >>= 10;
        int m11u = rotM10 * m01;
        m11u += rotM11 * m11;
        m11u += rotM12 * m21;
        m11u >>= 10;
        int m12u = rotM10 * m02;
        m12u += rotM11 * m12;
        m12u += rotM12 * m22;
        m12u >>= 10;
        int m20u = rotM20 * m00;
        m20u += rotM21 * m10;
        m20u += rotM22 * m20;
        m20u >>= 10;
        int m21u = rotM20 * m01;
        m21u += rotM21 * m11;
        m21u += rotM22 * m21;
        m21u >>= 10;
        int m22u = rotM20 * m02;
        m22u += rotM21 * m12;
        m22u += rotM22 * m22;
        m22u >>= 10;

        rotM00 = m00u;
        rotM01 = m01u;
        rotM02 = m02u;
        rotM10 = m10u;
        rotM11 = m11u;
        rotM12 = m12u;
        rotM20 = m20u;
        rotM21 = m21u;
        rotM22 = m22u;

        // Rotate about the Z axis by camY.
        i_    = camY;
        m00 = rotM00;
        m01 = rotM01;
        m02 = rotM02;
        m10 = rotM10;
        m11 = rotM11;
        m12 = rotM12;
        m20 = rotM20;
        m21 = rotM21;
        m22 = rotM22;
        sinX = sine(i_, 1024);
        cosX = cos(i_, 1024);
        resetMatrix();
        rotM00 = cosX;
        rotM01 = sinX;
        rotM10 = -sinX;
        rotM11 = cosX;

        m00u = rotM00 * m00;
        m00u += rotM01 * m10;
        m00u += rotM02 * m20;
        m00u >>= 10;
        m01u = rotM00 * m01;
        m01u += rotM01 * m11;
        m01u += rotM02 * m21;
        m01u >>= 10;
        m02u = rotM00 * m02;
        m02u += rotM01 * m12;
        m02u += rotM02 * m22;
        m02u >>= 10;
        m10u = rotM10 * m00;
        m10u += rotM11 * m10;
        m10u += rotM12 * m20;
        m10u >>= 10;
        m11u = rotM10 * m01;
        m11u += rotM11 * m11;
        m11u += rotM12 * m21;
        m11u >>= 10;
        m12u = rotM10 * m02;
        m12u += rotM11 * m12;
        m12u += rotM12 * m22;
        m12u >>= 10;
        m20u = rotM20 * m00;
        m20u += rotM21 * m10;
        m20u += rotM22 * m20;
        m20u >>= 10;
        m21u = rotM20 * m01;
        m21u += rotM21 * m11;
        m21u += rotM22 * m21;
        m21u >>= 10;
        m22u = rotM20 * m02;
        m22u += rotM21 * m12;
        m22u += rotM22 * m22;
        m22u >>= 10;

        rotM00 = m00u;
        rotM01 = m01u;
        rotM02 = m02u;
        rotM10 = m10u;
        rotM11 = m11u;
        rotM12 = m12u;
        rotM20 = m20u;
        rotM21 = m21u;
        rotM22 = m22u;

        // Project all vertices to the screen.
        for(int k2 = 0; k2 < 61; k2++)
        {
            // vertX, vertY, vertZ, screenXs and screenYs must each hold at least 61 entries.
            int wx    = vertX[k2];
            int wy    = vertY[k2];
            int wz = vertZ[k2];
            transformVertex(wx, wy, wz);
            projectVertex();
            screenXs[k2] = projX;
            screenYs[k2] = projY;
        }
    }

}
