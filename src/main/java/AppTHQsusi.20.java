import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable {
    private static boolean initialized = false;
    private static AppTHQsusi instance;

    protected static Graphics screenGraphics;
    protected static int screenWidth, screenHeight;
    private static int[] bufferInts = new int[72];
    protected static final Object[] stringTable = new Object[27];

    private static int[] colOffsets = {0, 3, 0};
    private static final int[] lookupTable = new int[513];

    private static int[] counters;

    private static int[] colorTable2;
    private static long heldKeysMask;

    private static byte[] codeBytes;

    private static String currentLocale;

    private static final GameTimer timer;

    private static boolean paused2;

    private static int animTicks;

    private static int drawAlpha;

    private static int[] itemIds;


    private static int pendingAction;

    static StringBuffer textBuffer;

    private static int sideIndex;

    private static int animationFrame;

    private static int selectedIndex;

    private static int listOffset;

    private static int lastIndex;

    private static byte[] challengeB;
    private static byte[] challengeC;

    private static int levelIndex2;
    private static int currentScore;

    private static boolean messageLocked;

    private static boolean hideOverlay;

    private static int slideProgress;

    private static int fadeProgress;
    private static int focusIndex3;

    private static int[] boardBackup;

    private static boolean reversed;


    static int currentNote;
    private static int extraSeed;
    private static int[] columnOffsets;
    private static int[][] gridValues;

    private static boolean[] flagsDone;


    private static int idleTicks;

    private static int dpState;
    private static GameTimer timer2;

    private static boolean flagM;

    private static String currentLabel;

    private static Image iconImage;

    private static int panelWidth;

    private static int baselineY;

    private static int scrollPos;
    private static String[] labels2;

    private static int[] messageStartTimes;

    private static int[] messageDurations;

    private static boolean[] boolRows;

    private static boolean dirty;

    private static int loadingProgress;

    private static boolean changed;

    private static String fallbackLabel;
    private static String gameUrl;
    private static boolean gameLinkEnabled;

    private static String fallbackText;

    private static String freeContentUrl;
    private static boolean freeContentEnabled;
    private static int freeContentResult;


    private static void drawSlots(Graphics graphics) {
        int baseY = baselineY;
        // keep the lowest slot inside the 220 pixel area
        int extra = baseY + 50 - 220;
        // Slots are 50 pixels tall, so a baseline of 200 would reach 250; this pulls it up by 30
        // to keep the bottom at 220.
        if (extra > 0) baseY -= extra;
        int spacing = clamp(3, 1, 999);
        // shift up by the slots that are not in use
        int gap = 3 - extraSeed;
        if (gap > 0) baseY -= gap * (50 + spacing);

        baseY -= 12;

        // draw every slot, the focused one last
        for (int i = 0; i < extraSeed; i++) {
            // This order ends on focusIndex3 itself, so the focused slot is drawn over the others.
            // With extraSeed 3 and focus 1 the order is 2, 0, 1. When extraSeed is 0 the loop
            // never runs, so the modulo never divides by zero.
            int curent_col = (focusIndex3 + i + 1) % extraSeed;
            int cur_row = 50;

            // Column 0 sits lowest, and each higher column is one slot height plus spacing further
            // up.
            int cur_col_pos = baseY - (spacing + 50) * curent_col;

            // The focused slot gets the wide panel while hideOverlay is set or while slideProgress
            // is still below 1024. Otherwise it is drawn like any other slot.
            if (curent_col == focusIndex3 && (hideOverlay || !hideOverlay && slideProgress < 1024)) {

                if (columnOffsets[curent_col] != -1) {

                    int offsetX = 0;

                    // slideProgress is a fraction where 1024 means one. With panelWidth 160 and
                    // progress 512 the panel sits 80 pixels off the left edge.
                    if (hideOverlay)
                        offsetX = ((-(panelWidth) * (1024 - slideProgress)) >> 10);
                    else
                        offsetX = ((-(panelWidth) * slideProgress) >> 10);

                    int yPos = cur_col_pos;
                    int width = clamp(6, 2, 99);

                    int w = panelWidth - width;
                    int t_height = getFontHeight(2);
                    t_height += 3;

                    int h = cur_row - t_height - 4;

                    String str = getDescription(columnOffsets[curent_col]);

                    int neededH = wrapText(w, 9999, str, 2, 2);

                    // Text that does not fit makes the panel taller by the overflow plus 2. yPos
                    // moves up by half of that so the panel grows around its centre.
                    if (neededH > h) {
                        int dH = neededH - h;
                        dH += 2;
                        h += dH;
                        cur_row = 50 + dH;
                        yPos -= dH >> 1;
                    }

                    graphics.setColor(Palettes.nightColors[getType(columnOffsets[curent_col])]);
                    fillRectangle(graphics, 0 + offsetX, yPos + cur_row - 1 - 4, panelWidth, 4);

                    graphics.setColor(Palettes.dayColors[getType(columnOffsets[curent_col])]);
                    fillRectangle(graphics, 0 + offsetX, yPos, panelWidth, cur_row - 4);

                    graphics.setColor(Palettes.nightColors[getType(columnOffsets[curent_col])]);
                    drawHorizontalLine(graphics, 0 + offsetX, yPos + 1, 0 + offsetX + panelWidth);
                    drawHorizontalLine(graphics, 0 + offsetX, yPos + cur_row - 4 - 2, 0 + offsetX + panelWidth);

                    drawString(2, graphics, getName2(columnOffsets[curent_col]), 0 + offsetX + (panelWidth >> 1), yPos + 1, 17);

                    int t_width = getTextWidth(2, getName2(columnOffsets[curent_col]));

                    graphics.setColor(Palettes.nightColors[getType(columnOffsets[curent_col])]);

                    int size = clamp(8, 2, 999);

                    if (size > 6) {
                        fillCircle(graphics, 0 + offsetX + (panelWidth >> 1) - (t_width >> 1) - 7 - 7, yPos + 1 + (getFontHeight(2) >> 1) -
                                (7 >> 1), 7, 7);
                        fillCircle(graphics, 0 + offsetX + (panelWidth >> 1) + (t_width >> 1) + 7, yPos + 1 + (getFontHeight(2) >> 1) -
                                (7 >> 1), 7, 7);
                    } else {
                        fillRectangle(graphics, 0 + offsetX + (panelWidth >> 1) - (t_width >> 1) - (size << 1),
                                yPos + 1 + (getFontHeight(2) >> 1) - (size >> 1), size, size);
                        fillRectangle(graphics, 0 + offsetX + (panelWidth >> 1) + (t_width >> 1) + size,
                                yPos + 1 + (getFontHeight(2) >> 1) - (size >> 1), size, size);
                    }

                    drawWrappedText(graphics, 0 + offsetX + width, yPos + t_height, w, h, str, 2, 2, 17, true);

                    // The slot tab is attached to the panel's right edge, so it moves along with
                    // the slide.
                    drawSlot(graphics, curent_col, 0 + offsetX + panelWidth, yPos, cur_row);
                }
            } else {
                drawSlot(graphics, curent_col, 0, cur_col_pos, cur_row);
            }
        }
    }

    private static void drawSlot(Graphics graphics, int curent_col, int x, int y, int h) {
        int gap = clamp(3, 1, 999);
        int size = loadingProgress;
        if (columnOffsets[curent_col] != -1) {

            // Until scrollPos passes 768 the tab is pushed left by its full width plus 2. Between
            // 768 and 1024 that offset is scaled by computeScale.
            if (scrollPos < 1024) {
                if (scrollPos > 768) {
                    int dx = size + 2;
                    dx = computeScale(dx, 0, scrollPos - 768, 128);
                    x -= dx;
                } else {
                    x -= size + 2;
                }
            } else {
                // Finished slots slide back in as fadeProgress rises to 1024. changed is set for
                // as long as that slide lasts.
                if (flagsDone[curent_col] && fadeProgress < 1024) {
                    x -= (size * (1024 - fadeProgress)) >> 10;
                    changed = true;
                }
            }

            graphics.setColor(Palettes.nightColors[getType(columnOffsets[curent_col])]);

            fillRectangle(graphics, x, y + h - 1 - 4, size, 4);
            drawVerticalLine(graphics, x + size, y + h - 1 - 4, y + h - 3);

            // The bottom 4 pixels are the darker strip drawn above. The lighter body takes only
            // the remaining height.
            h -= 4;

            graphics.setColor(Palettes.dayColors[getType(columnOffsets[curent_col])]);

            fillRectangle(graphics, x, y, size, h);
            drawVerticalLine(graphics, x + size, y + 1, y + h - 2);

            graphics.setColor(Palettes.nightColors[getType(columnOffsets[curent_col])]);

            drawHorizontalLine(graphics, x, y + 1, x + size - 2);
            drawHorizontalLine(graphics, x, y + h - 2, x + size - 2);
            drawVerticalLine(graphics, x + size - 1, y + 2, y + h - 3);

            int statX = x + size;
            int statY = y;

            int t_offset = gap >> 1;
            statY -= t_offset;

            for (int j = 0; j < 7; j++) {
                int s;
                // Only stats above zero get an icon, so the icons stack without gaps.
                if ((s = getStat(columnOffsets[curent_col], j)) > 0) {


                    int k = clamp(s - gridValues[curent_col][j], 0, 999);
                    int off = 0;
                    // When nothing remains, the frame moves to the type's own set of 7. For type 1
                    // and stat 2 that is frame 16.
                    if (k == 0)
                        off = 7 * (getType(columnOffsets[curent_col]) + 1);
                    drawSpriteFlipped(graphics, 22, statX - getSpriteWidth(22), statY, off + j);
                    if (k > 0)
                        drawString(2, graphics,
                                String.valueOf(k), statX -
                                        (getSpriteWidth(22) + 2), statY + (getSpriteHeight(22) >> 1), 10);
                    // Icons overlap, each one two thirds of a sprite height below the last.
                    statY += (getSpriteHeight(22) << 1) / 3;
                }
            }
        }
    }

    private static void clearMessages() {
        for (int i = 0; i < 2; i++)
            labels2[i] = null;
    }

    private static void showMessage(String s, int ID, int duration, boolean flag) {
        // ID indexes the two message rows, so it must be 0 or 1. While reversed is set outside
        // state 5, new messages are dropped.
        if (dpState != 5 && reversed) return;

        labels2[ID] = s;
        messageStartTimes[ID] = timer2.getElapsed();
        messageDurations[ID] = duration;
        boolRows[ID] = flag;
    }

    private static void drawMessages() {
        if (dpState != 5 &&  messageLocked) return;

        Graphics graphics = screenGraphics;
        int curTime = timer2.getElapsed();
        // drawMessage sets dirty again, so it stays true only if some message is still showing
        // this frame.
        dirty = false;
        for (int i = 0; i < 2; i++) {
            if (labels2[i] != null) {
                if (messageStartTimes[i] + messageDurations[i] > curTime) {
                    switch (i) {
                        case 0:
                            drawMessage(graphics, labels2[i], 0, 3, curTime - messageStartTimes[i], messageDurations[i]);
                            break;
                        case 1:
                            drawMessage(graphics, labels2[i], 1, 1, curTime - messageStartTimes[i], messageDurations[i]);
                            break;
                    }
                } else {
                    // A message whose time has run out is cleared here, which frees its row.
                    labels2[i] = null;
                }
            }
        }

        if (dpState != 5 && isLoseState() && idleTicks == 1 && flagM) {
            int len = getFontHeight(3);

            int w2 = screenWidth;

            setText(getName(259));
            replaceMarker(textBuffer, 0, String.valueOf(currentScore));
            replaceMarker(textBuffer, 1, String.valueOf(challengeB[levelIndex2]));
            drawWrappedText(graphics, 0, 0, w2, len, textBuffer.toString(), 3, 3, 3, true);
        }
    }

    private static void drawMessage(Graphics graphics, String str, int layout, int color, int timeOff, int timeOn) {
        // time is the elapsed share of the duration, on a scale of 0 to 1024. Halfway through a
        // 1000 tick message it is 512. timeOn must not be 0, or the division throws.
        int time = clamp((timeOff << 10) / timeOn, 0, 1024);
        int dx = 0;

        // slide in at the start, slide out at the end
        if (time < 127)
            dx = screenWidth - sine(time, screenWidth);
        else if (time > (1024 - 128))
            dx = -sine(time - (1024 - 128), screenWidth);


        int w2 = (screenWidth * 5) / 6;
        int x = ((screenWidth - w2) >> 1);
        int y = screenHeight >> 1;

        if (dpState == 5) {
            y = screenHeight / 3;
        }

        switch (layout) {
            case 0:
                // Layout 0 ends its text at the vertical centre, so its wrapped height is
                // subtracted from y.
                drawWrappedText(graphics, x + dx, y - wrapText(w2, 9999, str, color, color), w2, screenHeight - y, str, color, color, 17, true);
                break;

            case 1:
                int width = getTextWidth(color, str);
                width += 12 + 12;
                // The box adds 12 pixels on each side of the text. Its width is capped at the wrap
                // width plus that padding.
                width = clamp(width, 0, w2 + 12 + 12);
                int t_height = wrapText(w2, 9999, str, color, color);

                int diff = clamp(3, 1, 99);

                graphics.setColor(0x000000);

                // Layout 1 uses x - dx, so it slides the opposite way from layout 0.
                fillRectangle(graphics, x - dx + (w2 >> 1) - (width >> 1), y + 12 - diff
                        , width, t_height + (diff << 1));


                drawWrappedText(graphics, x - dx, y + 12, w2, screenHeight - y, str, color, color, 17, true);
                break;
        }
        if (boolRows[layout]) changed = true;
        dirty = true;
    }

    private static void drawSparkles(Graphics graphics, int pos, int limit, int mod, int c, int t, int mod_c) {
        animTicks = (c + t);
        graphics.setColor(Palettes.gradientColors[pos]);


        for (int i = 0; i < 10; i++) {
            // Angles fall between 304 and 463 and radii between 48 and 95. The radius is scaled by
            // mod, where 1024 leaves it unchanged, and y uses twice the radius.
            int angle = (nextRandom(160) + 256 + 48);
            int incline = (nextRandom(48) + 48);
            incline = (incline * mod) >> 10;

            int x = cos(angle, incline);
            int y = sine(angle, incline << 1);


            int radius = sine(limit >> 2, nextRandom(24));
            y -= radius;

            // A sprite is drawn only for particles where i & mod_c is nonzero, and only while
            // limit is at most 800. All others become 1 or 2 pixel dots whose size comes from bits
            // of the angle.
            if (!((i & mod_c) == 0 || limit > 800)) {
                drawSpriteFlipped(graphics, pos + 15 - 1, c + x, t + y, 0);
            } else {
                fillRectangle(graphics, c + x, t + y, 1 + ((angle >> 2) & 1), 1 + ((angle >> 4) & 1));
            }
        }


    }

    private static void readGameLink() {
        String str;
        // Only the exact value "TRUE" turns the link on. The URL and name keys are looked up with
        // the current locale as a suffix.
        if ((str = ((MIDlet) instance).getAppProperty("GameLinkEnabled")) != null && "TRUE".equals(str)) {
            gameLinkEnabled = true;
        } else {
            gameLinkEnabled = false;
            return;
        }
        String locale = currentLocale;
        str = ((MIDlet) instance).getAppProperty("GameUrl-" + locale);
        gameUrl = str;
        // If no name property exists, the earlier fallbackLabel is kept.
        if ((str = ((MIDlet) instance).getAppProperty("GameLinkName-" + locale)) != null) {
            fallbackLabel = unescapeUnicode(str);
        }
    }

    private static void readFreeContentLink() {
        String str;
        if ((str = ((MIDlet) instance).getAppProperty("FreeContentLink-Enabled")) != null && "TRUE".equals(str)) {
            freeContentEnabled = true;
        } else {
            freeContentEnabled = false;
            return;
        }
        String locale = currentLocale;
        str = ((MIDlet) instance).getAppProperty("FreeContentLink-Url-" + locale);
        freeContentUrl = str;
        if ((str = ((MIDlet) instance).getAppProperty("FreeContentLink-MenuItem-" + locale)) != null) {
            fallbackText = unescapeUnicode(str);
        }
    }

    private static void loadFreeContent() {
        try {
            // Any exception is ignored, so freeContentResult keeps its previous value.
            freeContentResult = openPlatformUrl(freeContentUrl);
        } catch (Exception e) {
        }
    }

    private static void tickGame() {
        showScreen();
    }

    private void refreshGame() {
        showStartScreen();
    }
}
