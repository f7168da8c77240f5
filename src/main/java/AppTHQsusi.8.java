import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet whose state is held in static fields, so only one instance's data exists at a time.
 * paintScreen draws every screen, chosen by currentScreen2.
 */
public class AppTHQsusi  extends MIDlet implements Runnable
{

    private static boolean initialized = false;
    private static Object  lock = new Object();
    private static byte    dataBuffer[];
    /**
     * Timer time at which the test overlay was triggered. 0 means the overlay is off. It is
     * compared against timer.getElapsed() at the end of paintScreen.
     */
    private static int     frameCounter;
    protected static Graphics screenGraphics;
    protected static int   screenWidth;
    protected static int   screenHeight;
    private static  int    gameStage;
    private static  int    frameIndex;
    /**
     * Int stack indexed by stackTop. paintScreen empties it and pushes the logical width and
     * height at the start of each redraw, so a redraw starts with two entries.
     */
    private static  int    bufferInts[] = new int[72];
    private static  int    stackTop;
    protected static final Object stringTable[] = new Object[27];
    private static  TrackInfo      slots[] = new TrackInfo[27];
    private static  FadeController effects[] = new FadeController[1];
    private static  boolean       paused;
    /**
     * Index 1 is the level drawn as a 0..4 bar on screen 40. It starts at 3.
     */
    private static  int           channelLevel[] = { 0, 3, 0 };
    private static  int           activeIndices[] = { -1, -1, -1 };
    private static final int lookupTable[] = new int[513];
    private static  int           colorTable[] = new int[129];
    private static  int           counters[];
    private static  byte          animationData2[][];
    private static  byte          dataBuffer3[];
    private static  byte          charWidths[][];
    private static  short         tileMap[][];
    private static  String        fontCharset;
    private static  int           fontIndex;
    private static  int           fallSpeed;
    private static  long          startTime;
    private static  long          heldKeysMask;
    private static  long          elapsedMs;
    private static  byte          activeFlags[];
    private static  byte          codeBytes[];
    private static  byte          keyFlags[];
    private static  int           glyphGroupCount;
    private static  int           languageIndex;
    private static  String        statusText;
    private static  int           comboCount2;
    private static  int           lastComboCount;
    private static  int           currentPage;
    private static  int           cursorX3;
    private static  int           cursorY2;
    private static  int           busyCounter;
    private static  Image         images[];
    private static  int           imageIndex;
    /**
     * Progress value at which imageIndex last advanced. Screen 85 uses it to time the next image.
     */
    private static  int           imageTimestamp;
    private static final GameTimer timer;
    private static  int           currentScreen2;
    private static  int           nextScreen;
    private static  int           hudState;
    /**
     * endTime - hudState is the span that several screens divide by to scale progress. It must be
     * nonzero whenever those screens are drawn.
     */
    private static  int           endTime;
    /**
     * Timer elapsed value from the previous paint. The endTime check at the top of paintScreen
     * therefore lags by one frame.
     */
    private static  int           introPhase;
    private static  boolean       dirty2;
    private static  boolean       redrawAll;
    private static  boolean       actionDone;
    private static  Control       activeHandler;
    private static  int           focusIndex2;
    private static  boolean       hasSelection;
    private static  boolean       paused2;
    private static  boolean       frameStarted;
    private static  boolean       debugMode;
    private static  byte          activeFlags2[];
    private static  int           repeatCount;
    private static  boolean       needsRedraw2;
    static StringBuffer  textBuffer;
    private static  boolean       bonusActive;
    private static  byte          challengeB[];
    private static  byte          challengeC[];
    private static  int           levelIndex2;
    private static  int           currentScore;
    private static  int           lastMenuId;
    private static  int           hintCount;
    private static  int           board[];
    private static  boolean       showHint;
    private static  int           pendingAction2;
    private static  byte          columnCountA;
    private static  byte          columnIndex[];
    static int           screenHeight2;
    /**
     * Timer time from which screen 109 counts 5500 ms. -1 or 0 disables the check, so it fires at
     * most once per arming.
     */
    private static  int           idleTimer;
    static int           currentNote;
    private static int[][]         gridValues;
    private static  boolean       filterMode;
    private static  int           menuState;
    private static  boolean       flagP;
    private static  boolean       flagT;
    private static  int           lastOption;
    private static  String        optionLabelA;
    private static  int           lastOptionB;
    private static  String        currentLabel;
    private static  int           lastPage;
    private static  Image         iconImage;
    /**
     * Step counter for the result animation on screen 25. It advances once per 300 ms, and steps
     * 6..8 are skipped straight to 9.
     */
    private static  int           comboCount3;
    private static  int           nextBonusTime;
    private static  int           comboStart;
    private static  int           itemCount2;
    private static  int           selectedIndex2;
    private static  byte          iconData[];
    private static  int           labelIds[];
    private static  int           listOffsets[];
    private static  int           scrollPos;
    private static  String        fallbackLabel;
    private static  String        fallbackText;

    /**
     * Paints one frame under lock. When not playing, the order is: advance the timer and run
     * screen commands, then clear this frame's input. After that it redraws the current screen if
     * needed, then adds the play-mode bar, the text box and the report on top.
     */
    static final void paintScreen(Graphics gfx, int width, int height)
    {
        // Every step below runs under the same monitor, so any other block that locks on lock
        // cannot change this state mid-frame.
        synchronized( lock )
        {
            int screen_height = height;
            int screen_width = width;
            Graphics gfx1 = gfx;
            if( !isPlaying() )
            {
                // The timer must advance before introPhase is compared. introPhase still holds the
                // previous frame's elapsed value until it is set further down.
                timer.update();
                if( introPhase >= endTime )
                    handleSlot(64);
                // The low byte of word 0 is a command run every frame. The top byte is run once,
                // after the first full redraw.
                int packedFlags = readGlyphBits(0, currentScreen2, 0);
                handleCommand2( packedFlags & 0xff );
                if( frameStarted )
                {
                    if( !hasSelection )
                    {
                        hasSelection = true;
                        // The unsigned shift keeps the top byte in 0..255 even when bit 31 is set.
                        handleCommand2(packedFlags >>> 24);
                    }
                    if( !paused2 )
                    {
                        paused2 = true;
                        // The shift applies before the mask, so this is bits 8..15 of word 1. 255
                        // means no thread to start.
                        int threadId = readGlyphBits(0, currentScreen2, 1) >> 8 & 0xff;
                        if( threadId != 255 )
                            startThread(threadId);
                    }
                }
                if( activeHandler != null )
                {
                    activeHandler.dispose();
                    updateInput();
                }
                // Input clearing happens after the commands have seen this frame's input. Without
                // it, held and pressed state would carry into the next frame.
                startTime &= ~elapsedMs;
                elapsedMs = 0L;
                heldKeysMask = 0L;
                int slot = 32;
                // Counts down from 31 to 0, so activeFlags, keyFlags and codeBytes need at least
                // 32 entries.
                while( --slot >= 0 )
                {
                    // Only the bits recorded in keyFlags are dropped from activeFlags. Other
                    // active bits survive.
                    activeFlags[slot] &= ~keyFlags[slot];
                    keyFlags[slot] = 0;
                    codeBytes[slot] = 0;
                }
            }
            setClipRect(gfx1, 0, 0, screen_width, screen_height);
            Graphics gfx2 = gfx1;
            // Set after the endTime check above, which is why that check lags one frame.
            introPhase = timer.getElapsed();
            // A nonzero low byte in word 1 forces a redraw every frame, even when dirty2 is false.
            boolean flag = (readGlyphBits(0, currentScreen2, 1) & 0xff ) != 0;
            if( dirty2 || flag || isPlaying() )
            {
                dirty2 = false;
                // actionDone holds the full-redraw request only for this frame. It is reset to
                // false after drawing.
                actionDone = redrawAll;
                redrawAll = false;
                AppTHQsusi.screenGraphics = gfx2;
                // The layout always uses a logical 320x240 area, whatever width and height were
                // passed in.
                stackTop = gameStage = frameIndex = 0;
                bufferInts[stackTop++] = screenWidth = 320;
                bufferInts[stackTop++] = screenHeight = 240;
                if( isPlaying() )
                {
                    // In play mode the whole area is cleared to black first, because screens here
                    // may draw only part of it.
                    screenGraphics.setColor(0);
                    fillRectangle(AppTHQsusi.screenGraphics, 0, 0, 320, 240);
                }
                boolean flag2;
                switch( currentScreen2 )
                {
                case 1:
                    showOrSkip(getName(11), true);
                    break;

                case 2:
                    if( takePendingRedraw() )
                    {
                        setColor(0);
                        drawMessage(null, false, false);
                        drawLabels(screenGraphics, -1);
                    }
                    break;

                case 3:
                    showOrSkip(getName(11), true);
                    break;

                case 4:
                    drawMenuScreen(getName(10));
                    break;

                case 6:
                    // Scales progress to 0..1024 (10 fractional bits). For example, 500 into a
                    // span of 1000 gives 512.
                    scrollPos = (getProgress() << 10) / (endTime - hudState);
                    if( debugMode )
                        needsRedraw2 = true;
                    drawBoard();
                    break;

                case 7:
                    drawFrame();
                    break;

                case 8:
                    drawFrame();
                    break;

                case 9:
                    drawFrame();
                    break;

                case 10:
                {
                    drawFrame();
                    // Same 0..1024 scale as scrollPos. It is not clamped here, so progress past
                    // the span gives more than 1024.
                    int fade = (getAnimationTime() << 10) / (endTime - hudState);
                    drawTransition(screenGraphics, fade);
                    break;
                }

                case 11:
                {
                    drawBoard();
                    int fade = (getProgress() << 10) / (endTime - hudState);
                    drawTransition(screenGraphics, fade);
                    break;
                }

                case 12:
                    showInfoScreen(getName(98));
                    drawLabels(screenGraphics, -1);
                    break;

                case 13:
                    showPopupNoTitle(null);
                    break;

                case 14:
                    showPopupNoTitle(null);
                    break;

                case 15:
                    showPopupNoTitle(getName(80));
                    break;

                case 16:
                {
                    flag2 = filterMode;
                    drawList(!flag2 ? getName(77) : getName(278), false);
                    // With no items, a bordered message box is drawn instead of the list.
                    if( itemCount2 > 0 )
                    {
                        drawScrollList(selectedIndex2, itemCount2, labelIds, listOffsets, true);
                        break;
                    }
                    Graphics gfx5 = screenGraphics;
                    long color = 2814960240165027L;
                    drawPacked(color, 0, 0);
                    gfx5.setColor(0);
                    drawBorder(gfx5, 1, 1, screenWidth - 2, screenHeight - 2);
                    // Each drawPacked call in these cases is matched by one popTransform before
                    // the case ends.
                    popTransform();
                    color = 5911236522147979L;
                    drawPacked(color, 0, 0);
                    drawWrappedText(gfx5, 0, 0, screenWidth, screenHeight, !flag2 ? getName(255) : getName(256), 1, 1, 3, true);
                    popTransform();
                    break;
                }

                case 17:
                    if( takePendingRedraw() )
                        drawCurrentScene();
                    flag2 = filterMode;
                    showMessage(!flag2 ? getName(77) : getName(278));
                    drawMessage(null, true, false);
                    break;

                case 18:
                    drawCurrentScene();
                    break;

                case 19:
                    showPopupNoTitle(null);
                    showMessage(getName(278));
                    break;

                case 20:
                {
                    setClipRect(screenGraphics, 0, 0, 320, 240);
                    screenGraphics.setColor(0xffffff);
                    fillRectangle(screenGraphics, 0, 0, 320, 240);

                    Font f = Font.getFont(0, 0, 0);
                    // The row height is the font height plus 2, shrunk so every language fits
                    // above the footer row. For example, a 16 px font gives rows of 18; five
                    // languages fit in 222 px, so rows stay 18 and the first row starts at 111 -
                    // 45 = 66.
                    int x1 = f.getHeight() + 2;
                    int change_height = 240 - x1;
                    // The divisor is guarded so an empty language list does not divide by zero.
                    x1 = min(x1, change_height / (glyphGroupCount == 0 ? 1 : glyphGroupCount));
                    screenGraphics.setFont(f);
                    int firstPos = change_height >> 1;
                    firstPos -= glyphGroupCount * x1 >> 1;
                    for( int i2 = 0; i2 < glyphGroupCount; i2++ )
                    {
                        String szTest = getLanguageName(i2);

                        if( languageIndex == i2 )
                        {
                            screenGraphics.setColor(0x444444);
                            fillRectangle(screenGraphics, 0, firstPos, 320, x1);
                            screenGraphics.setColor(0xffffff);
                        } else
                            screenGraphics.setColor(0x444444);
                        // Anchor 17 is HCENTER|TOP, so each name is centred on x = 160.
                        screenGraphics.drawString(szTest, 160, firstPos + 1, 17);
                        firstPos += x1;
                    }
                    // The soft-key labels are drawn only outside play mode. In play mode the
                    // bottom bar drawn after the switch covers that area.
                    if( !isPlaying() )
                    {
                        screenGraphics.setColor(0x444444);
                        String szText = getLocalizedString(1);
                        String szText2 = getLocalizedString(2);
                        // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, placing the labels in
                        // the bottom corners.
                        screenGraphics.drawString(szText, 2, 238, 36);
                        screenGraphics.drawString(szText2, 318, 238, 40);
                    }
                    break;
                }

                case 21:
                    drawBoard();
                    break;

                case 22:
                    if( lastMenuId != -1 )
                    {
                        showPopupNoTitle(getName(lastMenuId));
                        break;
                    }
                    showPopupNoTitle(null);
                    break;

                case 23:
                    drawBoard();
                    break;

                case 24:
                    drawScoreBoard(false);
                    break;

                case 25:
                    if( isLoseState() )
                    {
                        Graphics gfx5 = screenGraphics;
                        if( takePendingRedraw() )
                        {
                            drawCurrentScene();
                            drawLabels(screenGraphics, -1);
                        }
                        // Advances the animation by one step at most every 300 ms, independent of
                        // frame rate.
                        if( timer.getElapsed() > nextBonusTime )
                        {
                            nextBonusTime = timer.getElapsed() + 300;
                            comboCount3++;
                        }
                        drawDialog(gfx5, getName(247));
                        long bitfield = 5911236522147979L;
                        drawPacked(bitfield, 0, 0);

                        int lineHeight = getFontHeight(0) * 2;
                        drawText(1, getName(347 + levelIndex2), screenWidth >> 1, 0, 17);
                        setText(getName(260));
                        replaceParam(textBuffer, 0, String.valueOf(currentScore));
                        replaceParam(textBuffer, 1, String.valueOf(challengeB[levelIndex2]));
                        drawText(1, textBuffer.toString(), screenWidth >> 1, getFontHeight(0), 17);
                        int h = 0;
                        // Step 1 draws the score line with h = 0. Steps 2..4 ramp h from 0 to
                        // 1024. Step 5 and later draw it full. With no hints, the animation jumps
                        // straight to step 9.
                        if( comboCount3 > 0 )
                        {
                            if( hintCount > 0 )
                            {
                                if( comboCount3 >= 2 )
                                {
                                    if( comboCount3 < 5 )
                                    {
                                        // comboStart is reset on every frame while the step is
                                        // still 2. The ramp is therefore timed from the last frame
                                        // at step 2.
                                        if( comboCount3 == 2 )
                                            comboStart = timer.getElapsed();
                                        // The minus binds tighter than the shift, so this is
                                        // (elapsed - comboStart) * 1024 / 600. For example, 300 ms
                                        // gives 512.
                                        h = (timer.getElapsed() - comboStart << 10) / 600;
                                        h = clamp(h, 0, 1024);
                                    } else
                                    {
                                        h = 1024;
                                    }
                                }
                                drawScoreLine(gfx5, h, lineHeight, true);
                            }
                            else
                                comboCount3 = 9;
                        }
                        if( comboCount3 > 5 && comboCount3 < 9 )
                            comboCount3 = 9;
                        // The hint text appears only after step 9, below the two text lines and
                        // the score line.
                        if( comboCount3 > 9 )
                        {
                            h = lineHeight + 24 + 17;
                            if( showHint )
                                drawWrappedText(gfx5, 0, h, screenWidth, screenHeight, getName(248), 3, 3, 17, true);
                        }
                        popTransform();
                        break;
                    }
                    drawScoreBoard(true);
                    break;

                case 26:
                    showPopupNoTitle(getName(505));
                    break;

                case 27:
                    showPopupNoTitle(getName(261));
                    break;

                case 28:
                    showPopupNoTitle(null);
                    break;

                case 29:
                    drawList(null, false);
                    break;

                case 30:
                    drawList(getName(19), false);
                    break;

                case 31:
                    drawList(getName(19), false);
                    break;

                case 32:
                    drawList(getName(76), false);
                    break;

                case 33:
                    // A page change forces one full redraw, and lastPage then records the drawn
                    // page.
                    if( currentPage != lastPage )
                    {
                        lastPage = currentPage;
                        requestRedraw(true);
                    }
                    drawList(getName(76), false);
                    break;

                case 34:
                    refreshTitle();
                    break;

                case 35:
                    showPopupNoTitle(getName(60));
                    break;

                case 36:
                    showPopupNoTitle(getName(74));
                    break;

                case 37:
                    refreshTitle();
                    break;

                case 38:
                    showPopupNoTitle(getName(68));
                    break;

                case 39:
                    drawList(getName(63), false);
                    break;

                case 40:
                {
                    drawList(getName(64), true);
                    int progress = channelLevel[1];
                    Graphics gfx3c = screenGraphics;
                    // Maps level 0..4 to 0..48 px in 12 px steps. For example, level 3 gives 36.
                    int progLen = progress * 48 / 4;
                    long color2 = 85920317461L;
                    drawPacked(color2, 0, 0);
                    int progWidth = 48;
                    int progHeight = 8;
                    int px = (screenWidth >> 1) - (progWidth >> 1);
                    int py = (screenHeight >> 1) - (progHeight >> 1);
                    gfx3c.setColor(0x744198);
                    fillRectangle(gfx3c, px, py, progWidth, progHeight);
                    gfx3c.setColor(0xffffff);
                    fillRectangle(gfx3c, px, py, progLen, progHeight);
                    gfx3c.setColor(0);

                    for( int i = 0; i < 5; i++ )
                        drawVerticalLine(gfx3c, px + ((i + 1) * 12), py, py + progHeight);

                    gfx3c.setColor(0xffffff);
                    drawSpinner(gfx3c, px - 12, py + 4, true);
                    // One spinner is placed 12 px left of the bar and one 12 px right of its end.
                    drawSpinner(gfx3c, px + 48 + 12, py + 4, false);
                    popTransform();
                    drawSpriteFlipped(gfx3c, 0x2d, screenWidth >> 1, screenHeight >> 1, progress);
                    break;
                }

                case 42:
                    drawList(getName(67), false);
                    break;

                case 43:
                    // The label is rebuilt from name cursorX3 + 103 only when cursorX3 differs
                    // from lastOption.
                    if( cursorX3 != lastOption )
                    {
                        setText("");
                        textBuffer.append(getName(cursorX3 + 103));
                        optionLabelA = textBuffer.toString();
                    }
                    showPopupWithNote(optionLabelA, getName(67));
                    break;

                case 44:
                    drawMenuScreen(getName(67));
                    break;

                case 45:
                    if( cursorY2 != lastOptionB )
                    {
                        setText("");
                        textBuffer.append(getName(cursorY2 + 103));
                        currentLabel = textBuffer.toString();
                    }
                    showPopupWithNote(currentLabel, getName(67));
                    break;

                case 46:
                    showPopupWithNote(getName(103), getName(67));
                    break;

                case 47:
                    setColor(0);
                    drawLabels(screenGraphics, -1);
                    break;

                case 48:
                    showOrSkip(getName(11), true);
                    break;

                case 49:
                {
                    long color = 20971760L;
                    drawPacked(color, 0, 0);
                    setColor(0);
                    popTransform();
                    drawLabels(screenGraphics, -1);
                    break;
                }

                case 50:
                    showOrSkip(getName(11), true);
                    break;

                case 51:
                    showOrSkip(getName(11), false);
                    break;

                case 52:
                    showOrSkip(getName(11), true);
                    break;

                case 53:
                {
                    // The background is filled only in play mode or on a one-shot flagT request.
                    // flagT is cleared right after.
                    flag2 = (isPlaying() || flagT);
                    if( flag2 )
                    {
                        Graphics gfx5 = screenGraphics;
                        // White is used only when flagP is false and menuState is 2.
                        if( flagP || menuState != 2 )
                        {
                            gfx5.setColor(0);
                            fillRectangle(gfx5, 0, 0, 320, 240);
                        } else
                        {
                            gfx5.setColor(0xffffff);
                            fillRectangle(gfx5, 0, 0, 320, 240);
                        }
                    }
                    flagT = false;
                    Graphics gfx5 = screenGraphics;
                    getName(11);
                    drawProgress(gfx5, 0, 100);
                    break;
                }

                case 54:
                    showOrSkip(getName(11), false);
                    break;

                case 55:
                    showOrSkip(getName(11), true);
                    break;

                case 56:
                    showOrSkip(getName(11), true);
                    break;

                case 57:
                    showOrSkip(getName(11), true);
                    break;

                case 58:
                    showOrSkip(getName(11), true);
                    break;

                case 59:
                    showOrSkip(getName(11), true);
                    break;

                case 60:
                    showOrSkip(getName(11), true);
                    break;

                case 61:
                    showOrSkip(getName(11), true);
                    break;

                case 62:
                    showOrSkip(getName(11), true);
                    break;

                case 63:
                {
                    if( takePendingRedraw() )
                        drawCurrentScene();
                    Graphics screen7 = screenGraphics;
                    getName(11);
                    drawProgress(screen7, 0, 100);
                    break;
                }

                case 64:
                {
                    if( takePendingRedraw() )
                        drawCurrentScene();
                    Graphics screen7 = screenGraphics;
                    getName(11);
                    drawProgress(screen7, 0, 100);
                    break;
                }

                case 65:
                {
                    if( takePendingRedraw() )
                        drawFrame();
                    Graphics gfx2a = screenGraphics;
                    getName(11);
                    drawProgress(gfx2a, 0, 100);
                    break;
                }

                case 66:
                    showIfNeeded(getName(11), false);
                    break;

                case 67:
                    showIfNeeded(getName(11), true);
                    break;

                case 69:
                    showHighScores(getName(83));
                    break;

                case 70:
                    showHighScores(getName(84));
                    break;

                case 71:
                    setColor(0);
                    showDialog(null, null);
                    drawLabels(screenGraphics, -1);
                    // If Control is not ready, the screen switches to 68 through nextScreen.
                    if( !Control.isReady() )
                        nextScreen = 68;
                    break;

                case 72:
                    resetView();
                    break;

                case 73:
                    resetView();
                    break;

                case 74:
                    showPopupNoTitle(null);
                    break;

                case 75:
                {
                    counters[0] = 128;
                    int iTime = min(getProgress(), endTime - hudState);
                    // Scales progress to 0..128 against counters[0]. The min caps it at 128. For
                    // example, 500 of 2000 gives 32.
                    counters[1] = (128 * iTime) / (endTime - hudState);
                    showOrSkip(getName(11), true);
                    break;
                }

                case 76:
                    showPopup(fallbackLabel, null, false);
                    break;

                case 77:
                    showPopupNoTitle(getName(70));
                    break;

                case 78:
                    showOrSkip(getName(11), true);
                    break;

                case 79:
                    showOrSkip(getName(11), true);
                    break;

                case 80:
                    showPopupNoTitle(null);
                    break;

                case 81:
                    showPopupNoTitle(null);
                    break;

                case 82:
                    showPopupNoTitle(null);
                    break;

                case 83:
                    showPopupNoTitle(null);
                    break;

                case 84:
                    showPopup(getName(62), null, false);
                    break;

                case 85:
                {
                    int progress2 = getProgress();
                    int finalIndex = imageIndex;
                    // Steps to the next image every 3000 ms and stops at index 2, so images needs
                    // at least 3 entries.
                    if( progress2 - imageTimestamp > 3000 && finalIndex < 2 )
                        finalIndex++;
                    int centerOptionsx = 160;
                    int centerOptionsy = 120;
                    if( needsUpdate() || finalIndex != imageIndex )
                    {
                        setClipRect(AppTHQsusi.screenGraphics, 0, 0, 320, 240);
                        AppTHQsusi.screenGraphics.setColor(0xffffff);
                        fillRectangle(AppTHQsusi.screenGraphics, 0, 0, 320, 240);
                        // Anchor 3 is HCENTER|VCENTER, centring the image on the 320x240 area.
                        screenGraphics.drawImage(images[finalIndex], centerOptionsx, centerOptionsy, 3);
                        if( imageIndex != finalIndex )
                        {
                            imageIndex = finalIndex;
                            imageTimestamp = progress2;
                            // The previous image's slot is nulled once passed, and the index never
                            // moves back to it.
                            if( imageIndex > 0 )
                                images[imageIndex - 1] = null;
                        }
                    }
                    break;
                }

                case 86:
                {
                    flag2 = filterMode;
                    drawList(!flag2 ? getName(78) : getName(277), false);
                    if( itemCount2 > 0 )
                    {
                        drawScrollList(selectedIndex2, itemCount2, labelIds, listOffsets, true);
                        break;
                    }
                    Graphics gfx5 = screenGraphics;
                    long color2 = 2814960240165027L;
                    drawPacked(color2, 0, 0);
                    gfx5.setColor(0);
                    drawBorder(gfx5, 1, 1, screenWidth - 2, screenHeight - 2);
                    popTransform();
                    color2 = 5911236522147979L;
                    drawPacked(color2, 0, 0);
                    drawWrappedText(gfx5, 0, 0, screenWidth, screenHeight, !flag2 ? getName(253) : getName(254), 1, 1, 3, true);
                    popTransform();
                    break;
                }

                case 87:
                {
                    Graphics gfx5 = screenGraphics;
                    if( takePendingRedraw() )
                        drawCurrentScene();
                    flag2 = filterMode;
                    showSmallMessage(!flag2 ? getName(78) : getName(277));

                    long bitfield = 2814960240165027L;
                    drawPacked(bitfield, 0, 0);
                    gfx5.setColor(0);
                    drawBorder(gfx5, 1, 1, screenWidth - 2, screenHeight - 2);
                    bitfield = 5911236522147979L;
                    drawPacked(bitfield, 0, 0);
                    byte item = iconData[selectedIndex2];
                    int iconID = 0;
                    int x = screenWidth >> 1;
                    int y = getFontHeight(1);
                    int countIcons = 0;
                    int i = 0;
                    // Counts the stats that are above zero, so the icon row can be centred.
                    for( ; i < 7; i++ )
                        if( getStat(item, i) > 0 )
                            countIcons++;
                    // Each icon takes 21 px, which is 14 * 3 / 2. For example, 3 icons give 63 px,
                    // starting at x = 160 - 31 = 129.
                    int nWidth = ( countIcons * 14 * 3) >> 1;
                    x -= nWidth >> 1;
                    for( i = 0; i < 7; i++ )
                    {
                        if( (iconID = getStat(item, i)) <= 0 )
                            continue;

                        drawSpriteFlipped(gfx5, 22, x, y - 8, i);
                        drawText(1, String.valueOf(iconID), x + 7, y + 8, 17);
                        x += 21;
                    }
                    int textY = y * 3;
                    // The description box starts at 3 font heights and leaves 4 font heights off
                    // its height.
                    int textHeight = screenHeight - (y << 2);
                    drawWrappedText(gfx5, 0, textY, screenWidth, textHeight, getDescription(item), 1, 1, 17, true);
                    // The second icon goes 26 px below the wrapped text height, so it follows the
                    // description's length.
                    int iconY = textY + 26 + wrapText(screenWidth, textHeight, getDescription(item), 1, 1);
                    drawSpriteFlipped(gfx5, 13, screenWidth >> 1, iconY, 5);
                    // filterMode chooses getFlags over getHalfFlags, matching the title choice
                    // above.
                    drawText(1, String.valueOf(!flag2 ? getHalfFlags(item) : getFlags(item)), screenWidth >> 1, iconY + y, 17);
                    // Two pops match the two drawPacked calls made in this case.
                    popTransform();
                    popTransform();
                    break;
                }

                case 88:
                    showPopupNoTitle(null);
                    if( busyCounter == 0 )
                    {
                        showSmallMessage(getName(277));
                        break;
                    }
                    showMessage(getName(278));
                    break;

                case 89:
                    showPopupNoTitle(null);
                    showSmallMessage(getName(78));
                    break;

                case 90:
                    showPopupNoTitle(null);
                    showSmallMessage(getName(78));
                    break;

                case 91:
                    showPopupNoTitle(null);
                    showSmallMessage(getName(277));
                    break;

                case 92:
                {
                    drawList(getName(79), false);
                    Graphics gfx5 = screenGraphics;
                    long color = 2814960240165027L;
                    drawPacked(color, 0, 0);
                    gfx5.setColor(0);
                    drawBorder(gfx5, 1, 1, screenWidth - 2, screenHeight - 2);
                    popTransform();
                    color = 5911236522147979L;
                    drawPacked(color, 0, 0);
                    drawWrappedText(gfx5, 0, 0, screenWidth, screenHeight, busyCounter == 0 ? getName(257) : getName(258), 1, 1, 3, true);
                    popTransform();
                    break;
                }

                case 93:
                    drawList(getName(71), false);
                    break;

                case 94:
                    drawList(getName(69), false);
                    break;

                case 95:
                    // Screens 95 and 96 split the same 0..100 range at 50.
                    drawScreenPart(getName(11), true, 0, (100 >> 1) );
                    break;

                case 96:
                    drawScreenPart(getName(11), true, (100 >> 1), 100);
                    break;

                case 97:
                    showInfoScreen(getName(99));
                    drawLabels(screenGraphics, -1);
                    break;

                case 98:
                    if( needsUpdate() )
                        drawFrame();
                    showOverlay();
                    break;

                case 99:
                    drawFrame();
                    break;

                case 100:
                    drawScoreBoard(getLocalizedText());
                    break;

                case 101:
                    drawScoreBoard(getLocalizedText());
                    break;

                case 102:
                    drawScoreBoard(getLocalizedText());
                    break;

                case 103:
                    if( pendingAction2 != -1 )
                    {
                        showPopupNoTitle(getName(pendingAction2));
                        break;
                    }
                    showPopupNoTitle(null);
                    break;

                case 104:
                    drawFrame();
                    break;

                case 105:
                    drawScoreBoard(getLocalizedText());
                    break;

                case 106:
                    drawFrame();
                    break;

                case 107:
                    drawCurrentScene();
                    break;

                case 108:
                    if( needsUpdate() )
                        drawFrame();
                    showOverlay();
                    break;

                case 109:
                    drawFrame();
                    // Fires once, 5500 ms after idleTimer was set, then disables itself with -1.
                    if( idleTimer > 0 && timer.getElapsed() - idleTimer > 5500 )
                    {
                        idleTimer = -1;
                        refreshSlots();
                    }
                    break;

                case 110:
                    drawFrame();
                    break;

                case 111:
                    drawFrame();
                    break;

                case 112:
                    drawResultScreen(getName(275));
                    break;

                case 113:
                    drawFrame();
                    break;

                case 114:
                    showPopupNoTitle(null);
                    break;

                case 115:
                    counters[0] = 128;
                    counters[1] = (128 * min(getProgress(), endTime - hudState)) / (endTime - hudState);
                    showOrSkip(getName(11), true);
                    break;

                case 116:
                    showPopup(fallbackText, null, false);
                    break;

                default:
                    break;
                }

                // test overlay shown for 2.5 seconds after it was triggered
                if( frameCounter > 0 )
                {
                    if( frameCounter >= timer.getElapsed() - 2500 )
                    {
                        AppTHQsusi.screenGraphics.setColor(0xffffff);
                        AppTHQsusi.screenGraphics.fillRect(0, 0, 320, 240);
                        AppTHQsusi.screenGraphics.setColor(0);
                        AppTHQsusi.screenGraphics.drawString(new StringBuffer().append("TST ").append(dataBuffer != null).toString(), 160, 120, 17);

                        // Keeps requesting frames so the overlay is taken down once its time has
                        // passed.
                        requestRedraw(true);
                    } else
                    {
                        frameCounter = 0;
                    }
                }
                // screenGraphics is valid only inside this redraw block.
                AppTHQsusi.screenGraphics = null;
                actionDone = false;
                // Set after the first full redraw. This enables the one-shot commands at the top
                // of paintScreen.
                frameStarted = true;
            }
            // Runs on every paint, whether or not the screen was redrawn.
            activatePending();
            if( isPlaying() )
            {
                Graphics g = gfx;
                // Always 80, so the bar spans y = 160..239. Its rule sits at 162 and its title at
                // 166.
                int rectHeight = max(44, 80);
                g.setFont(Font.getFont(0, 0, 0));
                g.setColor(0);
                fillRectangle(g, 0, 240 - rectHeight, 320, rectHeight);
                g.setColor(0xcccccc);
                drawLine(g, 1, (240 - rectHeight) + 2, 318, (240 - rectHeight) + 2);
                g.drawString(getLocalizedString(0), 160, (240 - rectHeight) + 6, 17);
                g.drawString(getLocalizedString(3), 2, 238, 36);
            }
            int score_height = screen_height;
            int screen_id = screen_width;
            Graphics graphics = gfx1;
            if( fontCharset != null )
            {
                graphics.setColor(0x666666);
                fillRectangle(graphics, 0, 0, screen_id, score_height);
                int shadowHeight = getFontHeight(fontIndex) * 20;
                // The box is 20 font lines tall and is shifted up by 120 px per unit of fallSpeed.
                // For example, fallSpeed 2 gives -240.
                drawTextBox(graphics, 0, -((240 * fallSpeed) / 2), screen_id, shadowHeight, fontCharset, fontIndex, fontIndex, 6);
            }
            // Drawn last, so the report appears over everything else in the frame.
            drawReport(gfx, width, height);
        }
    }

}
