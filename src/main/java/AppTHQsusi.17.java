import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable {
    private static boolean initialized = false;
    private static Display display;
    private static AppTHQsusi instance;

    protected static Graphics screenGraphics;
    protected static int screenWidth;
    protected static int screenHeight;

    private static int[] bufferInts = new int[72];
    private static int stackTop;
    private static int eventCount;

    protected static final Object[] stringTable = new Object[0x1b];
    private static TrackInfo[] slots = new TrackInfo[0x1b];

    private static boolean[] channelEnabled = { false, true, false };
    private static boolean paused;

    private static int[] channelLevel = { 0, 3, 0 };
    private static int[] colOffsets = { 0, 3, 0 };
    private static int[] counters;
    private static int cursorX;

    private static int[] colorTable2;
    private static int comboCount;

    private static byte[][] byteTable;
    private static short[][] tileMap;
    private static byte[][] byteRows;
    private static short[] fontWidths;
    private static Image[] images;

    private static volatile int frameCounter2;
    private static final GameTimer timer;
    private static int currentScreen2;
    private static int nextScreen;
    private static int[] colorTable3;

    private static boolean paused2;
    private static boolean debugMode;
    static StringBuffer textBuffer;
    private static int challengeCount;

    private static int challengeMask;
    private static byte[] challengeE;
    private static byte[] columnIndex;
    private static int animTick;

    private static byte[][] demonVectors;
    private static byte[] demonSpeeds;
    private static byte[] demonTimers;
    private static int[] demonStateA;
    private static int[] demonStateB;
    private static int[] demonStateC;
    private static int[] demonStateD;
    private static int itemTotal;
    private static int[][] gridValues;
    private static int itemMask;
    private static boolean filterMode;
    private static int overlayMode;

    static int elapsedTicks;
    private static GameTimer timer2;
    private static boolean canUseItem;
    private static int dragDistance;
    private static int mixB;
    private static int currentPage2;
    private static int bestValue;
    private static boolean bonusFlag;
    private static boolean menuDrawn;
    private static int scrollTop;
    private static int visibleRows;
    private static int rowOffset;
    private static Image cursorImage;
    private static Image decodedImage12;
    private static Image decodedImage14;
    private static boolean[] boolRows;
    private static String fallbackLabel;
    private static String fallbackText;

    private static void drawTriangles(Graphics graphics, int x, int y,
        int radius, int angle, int phase) {
        for (int i1 = 0; i1 < 10; i1++) {
            final int dx1 = interpolateHeightOffset(angle, radius);
            final int dy1 = interpolateHeight(angle, radius);
            // Each triangle advances the angle by two steps of 6553, so the ten triangles cover
            // 131060 angle units in all.
            angle += 6553;
            final int dx2 = interpolateHeightOffset(angle, radius);
            final int dy2 = interpolateHeight(angle, radius);
            angle += 6553;
            fillTriangleColored(graphics, x, y,
                    x + dx1, y + dy1, x + dx2, y + dy2);
        }

    }

    // Linear interpolation between two table entries; the low 8 bits of the angle are the fraction.
    private static int interpolateHeight(final int angle, final int radius) {
        final int d1 = sine(angle >> 8, radius);
        // Precedence makes this (angle + 256) >> 8, the next table index, and multiplies before
        // shifting. For angle 0x1280 it reads entries 0x12 and 0x13 and returns the value halfway
        // between them, since the fraction is 0x80.
        return d1 + ((sine(angle + 256 >> 8, radius) - d1)
                    * (angle & 255) >> 8);
    }

    private static int interpolateHeightOffset(final int angle, final int radius) {
        // Shifts the angle by 32768, which is 128 table steps of 256.
        return interpolateHeight(angle + 32768, radius);
    }

    /**
     * Returns true once after drawMenuItems set the flag and clears it; otherwise defers to
     * needsUpdate.
     */
    private static boolean takePendingRedraw() {
        if (menuDrawn) {
            menuDrawn = false;
            return true;
        }

        return needsUpdate();
    }

    private static void drawBorder(final Graphics graphics,
        final int x, final int y, final int width, final int height) {
        fillRectangle(graphics, 1, 1, width, height);
        drawHorizontalLine(graphics, 2, 0, width + 1 - 2);
        drawHorizontalLine(graphics, 2, height + 1, width + 1 - 2);
    }

    private static void showMessage(String text,
        final boolean flag, final boolean withLevel) {
        final Graphics screen = screenGraphics;
        final Control layer;
        if ((layer = getCurrentLayer()) != null) {
            final int lineH;
            if (withLevel) {
                lineH = wrapText(278, 99999, Control.getText(), 0, 1);
            } else {
                // 99999 forces the full-height branches below whenever the text is not measured.
                lineH = 99999;
            }

            if (text != null) {
                pushTransform(85920317461L, 0, 0);
                setColor(0);
                drawWrappedText(screen, 0, 0, screenWidth,
                    screenHeight, text, 0, 0, 3, false);
                popTransform();
            }

            int y;
            // Centres a block of height lineH in a 139-pixel area; lineH 59 gives y = 40. Taller
            // blocks are clamped to 0.
            if ((y = 139 - lineH >> 1) < 0) {
                y = 0;
            }

            // Both branches leave one transform on the stack for the popTransform that follows.
            if (lineH < 139) {
                drawRegion(10, y + 49, 300, lineH + 24);
            } else {
                pushTransform(2814960240165027L, 0, 0);
            }

            screen.setColor(0);
            drawBorder(screen, 1, 1, screenWidth - 2, screenHeight - 2);
            popTransform();
            if (lineH < 139) {
                drawRegion(21, y + 61, 278, lineH);
            } else {
                pushTransform(5911236522147979L, 0, 0);
            }

            layer.active = flag;
            layer.draw(screen, 0, y);
            popTransform();
            pushTransform(42785064044462089L, 0, 0);
            if (Control.canScrollDown()) {
                drawTopBorder();
            }

            popTransform();
            pushTransform(42784419799367689L, 0, 0);
            if (Control.canScrollUp()) {
                drawBottomBorder();
            }

            popTransform();
        }
    }

    private static void showDialog(String text,
        final String title) {
        final Graphics screen = screenGraphics;
        final Control layer;
        if ((layer = getCurrentLayer()).isFullScreen()) {
            pushTransform(2814960240165027L, 0, 0);
            screen.setColor(0);
            drawBorder(screen, 1, 1, screenWidth - 2, screenHeight - 2);
            popTransform();
            if (text != null) {
                pushTransform(85920317461L, 0, 0);
                setColor(0);
                drawWrappedText(screen, 0, 0, screenWidth,
                    screenHeight, text, 0, 0, 3, false);
                popTransform();
            }

            pushTransform(5911236522147979L, 0, 0);
            layer.active = true;
            layer.drawFullScreen(screen);
            popTransform();
        } else {
            // Layers that are not full-screen are shown through showMessage without measuring the
            // text.
            showMessage(text, true, false);
        }

        if (title != null) {
            drawTitle(title);
        }
    }

    private static String describeCell(int cell) {
        setText("");
        boolean first = true;
        for (int j = 0; j < 3; j++) {
            final byte value;
            // Entry value v names string 226 + v - 1. Positive entries are joined with an
            // apostrophe, and a row with none gives an empty string.
            if ((value = demonVectors[cell][j]) > 0) {
                if (!first) {
                    textBuffer.append("'");
                }

                textBuffer.append(getName(226 + (value - 1)));
                first = false;
            }
        }

        // textBuffer is shared, so the text must be copied out before the next setText call.
        return textBuffer.toString();
    }

    private static String buildLabel() {
        setText(getName(88));
        replaceMarker(textBuffer, 0, getName(101));
        return textBuffer.toString();
    }

    private static String buildStats() {
        final int total = itemTotal,
            challenges = challengeCount;
        setText(getName(240));
        replaceMarker(textBuffer, 0, String.valueOf(currentPage2));
        replaceMarker(textBuffer, 1, String.valueOf(currentOffsetX()));
        replaceMarker(textBuffer, 2, String.valueOf(getDelay(true)));
        replaceMarker(textBuffer, 3, String.valueOf(mixB));
        // Marker 4 shows what remains to reach the next page, or "-" from page 99 on.
        if (currentPage2 < 99) {
            replaceMarker(textBuffer, 4, String.valueOf(cumulativeSize(currentPage2 + 1) - mixB));
        } else {
            replaceMarker(textBuffer, 4, "-");
        }

        StringBuffer sb = textBuffer;
        int count = 0;

        // Counts the indices below itemTotal whose bit is clear in itemMask; the loop below does
        // the same for challenges.
        for (int i = 0; i < itemTotal; i++) {
            if (!testBit(itemMask, i)) {
                count++;
            }
        }

        replaceMarker(sb, 5, String.valueOf(count));
        replaceMarker(textBuffer, 8, String.valueOf(total));
        sb = textBuffer;
        count = 0;

        for (int i = 0; i < challengeCount; i++) {
            if (!testBit(challengeMask, i)) {
                count++;
            }
        }

        replaceMarker(sb, 6, String.valueOf(count));
        replaceMarker(textBuffer, 9, String.valueOf(challenges));
        replaceMarker(textBuffer, 7, String.valueOf(bestValue));
        return textBuffer.toString();
    }

    private static void drawMenuItems(Graphics graphics,
        int row, int x, int y, int angle, int radius,
        boolean plain, boolean highlight) {
        // Debug mode fixes the start angle at 70 and turns off the bobbing offset.
        if (debugMode) {
            angle = 70;
        }

        int count = 0;

        for (int i1 = 0; i1 < 3; i1++) {
            if (demonVectors[row][i1] > 0) {
                count++;
            }
        }

        // Divides by the number of positive entries in the row; a row with none throws
        // ArithmeticException. Three sprites sit 170 angle units apart, two sit 256 apart.
        final int step = 512 / count;
        // A single sprite gets zero radius on both axes, so it sits exactly at (x, y).
        final int colBase = count == 1 ? 0 : radius;
        final int colY = count == 1 ? 0 : 29;

        for (int i1 = 0; i1 < 3; i1++) {
            byte value;
            if ((value = demonVectors[row][i1]) > 0) {
                final int cellX = cos(angle, colBase);
                final int cellY = sine(angle, colY);
                int offY = 0;
                if (!debugMode) {
                    offY = sine((elapsedTicks << 4) + angle, 4);
                }

                int offX = 0;

                // On screen 8 the sprites wobble by up to 48 pixels, scaled by progress capped at
                // 1024; progress 512 halves the wobble to 24.
                if (currentScreen2 == 8 ? true : false) {
                    int scale = min(1024, getProgress());

                    offX = 0
                        + (cos(animTick * 5, 48) * scale >> 10);
                    offY += cos(animTick * 7, 48) * scale >> 10;
                }

                angle += step;
                demonStateA[i1] = x + cellY + offX;
                demonStateB[i1] = y + cellX + offY;
                demonStateC[i1] = i1;
                demonStateD[i1] = cellX;
            } else {
                demonStateC[i1] = i1;
                // Empty entries get depth -999 so the sort moves them to the front; the draw loop
                // skips them because their value is not positive.
                demonStateD[i1] = -999;
            }
        }

        // Insertion sort of the sprite order by depth, so nearer sprites are drawn last.
        final int[] keys = demonStateD;
        final int[] order = demonStateC;
        final int length = order.length;

        for (int i1 = 1; i1 < length; i1++) {
            final int ki = keys[i1];
            final int oi = order[i1];

            int j;
            // Strict comparison keeps the sort stable, so sprites at equal depth keep their index
            // order.
            for (j = i1 - 1; j >= 0 && keys[j] > ki; j--) {
                keys[j + 1] = keys[j];
                order[j + 1] = order[j];
            }

            keys[j + 1] = ki;
            order[j + 1] = oi;
        }

        // Without plain, the last sprite drawn, or the only one, gets flip mode 1 and all others
        // get 0.
        int remaining = count - 1;

        for (int m = 0; m < 3; m++) {
            int idx;
            byte value;

            if ((value = demonVectors[row][idx = order[m]])
                    > 0) {
                int frame;
                frame = (value - 1) % 14;

                if (!plain) {
                    drawSpriteFlipped(graphics, frame
                         + 31, demonStateA[idx],
                            demonStateB[idx],
                            count != 1 && remaining != 0 ? 0 : 1);
                    remaining--;
                } else {
                    drawSpriteFlipped(graphics, frame
                             + 31, demonStateA[idx],
                            demonStateB[idx],
                            highlight ? 1 : 0);
                }
            }
        }

        // Marks a pending redraw that the next takePendingRedraw call consumes.
        if (overlayMode == 0) {
            menuDrawn = true;
        }
    }

    private static void drawTitle(String text) {
        // The bar is 20 pixels tall at the top edge, and the text is centred in a box 6 pixels
        // wider than the text.
        int y = 20 - getFontHeight(1);
        int width = getTextWidth(1, (Object) text);
        Graphics graphics = screenGraphics;
        graphics.setColor(0);
        fillRectangle(screenGraphics, 0, y, width + 6, 20 - y);
        drawText(1, text, 3 + (width >> 1),
            y + (20 - y >> 1), 3);
    }

    private static int measureLabel(int index, String text) {
        if (text == null) {
            text = getRegisterLabel(index);
        }

        if (text.equals(getName(72))) {
            text = fallbackLabel;
        }

        if (text.equals(getName(73))) {
            text = fallbackText;
        }

        // Font 0 for the selected entry, font 1 otherwise.
        final int match;
        return getTextWidth((match = readRegister() == index ? 1 : 0) != 0 ? 0 : 1,
            (Object) text);
    }

    private static void drawScrollList(final int index, final int count,
        final int[] names, final int[] values, final boolean extra) {
        final boolean noValues = values == null ? true : false;
        pushTransform(2814960240165027L, 0, 0);
        final Graphics screen = screenGraphics;
        screen.setColor(0);
        drawBorder(screenGraphics, 1, 1, screenWidth - 2, screenHeight - 2);
        popTransform();
        // First keeps the selected index inside the window, then keeps the window from running
        // past the end. With count 5, 4 visible rows and index 4, scrollTop becomes 1; with count
        // 3 it is max(0, -1), which is 0.
        if (index < scrollTop) {
            scrollTop = index;
        }

        if (index >= scrollTop + visibleRows) {
            scrollTop = index - visibleRows + 1;
        }

        if (scrollTop + visibleRows > count) {
            scrollTop = max(0, count - visibleRows);
        }

        final int rows = min(visibleRows, count);
        final int rel = index - scrollTop;
        // The low 16 bits of the packed row region hold the row height.
        drawRegion(11, 61 + (rel
                * ((int) 7881561358204950L & 0xffff) + rowOffset), 298, 22);
        setColor(6184542);
        popTransform();
        pushTransform(5911236522147979L, 0, 0);

        for (int i1 = 0; i1 < rows; i1++) {
            final int itemRow = i1 + scrollTop;
            final Graphics gc = screenGraphics;
            final int selectedFlag = itemRow == index ? 1 : 0;
            pushTransform(7881561358204950L, 0,
                i1 * ((int) 7881561358204950L & 0xffff) + rowOffset);
            String label;

            if (names != null) {
                label = getName(names[itemRow]);
            } else {
                label = getRegisterLabel(itemRow);
            }

            int x = 0;
            // Labels are centred only when there is no value column.
            if (noValues) {
                final int w1;
                w1 = getTextWidth(1, (Object) label);
                x = screenWidth / 2 - w1 / 2;
            }

            final int itemValue;
            final int flags;
            // Only item value 40 gets flags, 0x20005000 with channelLevel[1]; its low 12 bits are
            // channelLevel[1] alone, so that becomes the sprite's flip mode. Every other value
            // gives 0 and takes the plain-text branch.
            if (((flags = (itemValue = getItemValue(itemRow)) == 40 ? 0x20005000
                        | channelLevel[1] : 0) & 0xf0000000)
                    == 536870912) {
                final int spriteId = selectedFlag != 0 ? 12 : 11;
                final int left;
                final int textX;
                textX = (left = x - (getSpriteWidth(spriteId) / 2 + 2))
                        + drawText(1, label, left, screenHeight / 2, 6);
                final int top;
                drawSpriteFlipped(screenGraphics, spriteId,
                    textX + 4,
                        (top = (screenHeight - getSpriteHeight(spriteId)) / 2),
                            flags & 4095);
                if (selectedFlag != 0) {
                    gc.setColor(16777215);
                    drawSpinner(gc, screenWidth
                            - (getSpriteWidth(spriteId) >> 1),
                                screenHeight >> 1, false);
                    drawSpinner(gc, getSpriteWidth(spriteId) >> 1, screenHeight >> 1, true);
                }
            } else if ((flags & 0xf0000000) == 268435456) {
                final int spriteId = selectedFlag != 0 ? 10 : 9;
                final int left = x - (getSpriteWidth(spriteId) / 2 + 2);
                drawSpriteFlipped(screenGraphics, spriteId,
                    left, (screenHeight - getSpriteHeight(spriteId)) / 2 + 1,
                        flags & 1);
                drawText(1, label, left + (getSpriteWidth(spriteId) + 4),
                    screenHeight / 2, 6);
            } else {
                drawText(1, label, x, screenHeight / 2, 6);
                // values is indexed by row, so it must hold at least count entries.
                if (values != null) {
                    if (currentScreen2 == 86
                            || currentScreen2 == 16 && filterMode) {
                        final String valueText = String.valueOf(values[itemRow]);
                        drawText(1, valueText, screenWidth, screenHeight >> 1, 10);
                        if (selectedFlag != 0) {
                            drawSprite(gc, 23,
                                screenWidth - getTextWidth(1, (Object) valueText) - 10,
                                    screenHeight >> 1);
                        }
                    }

                    if (currentScreen2 == 16 && !filterMode) {
                        drawSpriteFlipped(gc, 29, screenWidth - 12, screenHeight >> 1,
                            isItemReady(values[itemRow]) ? 0 : 1);
                    }
                }
            }

            popTransform();
        }

        popTransform();
        // Scroll indicators appear only when rows are hidden above or below the window.
        if (scrollTop > 0) {
            pushTransform(42784419799367689L, 0, 0);
            drawBottomBorder();
            popTransform();
        }

        if (scrollTop < count - visibleRows) {
            pushTransform(42785064044462089L, 0, 0);
            drawTopBorder();
            popTransform();
        }

    }

    private static void drawInfoPanel(Graphics graphics, int index, int x, int y) {
        final int lineH = getFontHeight(1) + 1;
        final int width = lineH << 3;
        final int height = lineH << 2;
        final int half = lineH >> 1;
        final int margin = clamp(3, 2, 99);
        int y2 = y + getFontHeight(3);

        // Pulls the panel up so its bottom stays at 220. For example, font height 15 gives lineH
        // 16 and a 128x64 panel; y2 = 180 becomes 156.
        if (y2 + height > 220) {
            y2 -= y2 + height - 220;
        }

        drawRegion(x - (width >> 1), y2, width, height);
        setColor(0);

        final int slotA = index;
        setText(getName(262));
        replaceMarker(textBuffer, 0, String.valueOf(demonSpeeds[slotA]));
        drawText(1, textBuffer.toString(),
            margin, half, 20);

        final int slotB = index;
        setText(getName(264));
        replaceMarker(textBuffer, 0,
            String.valueOf(levelOffset(demonSpeeds[slotB])));
        drawText(1, textBuffer.toString(),
            margin, half + lineH, 20);

        final int slotC = index;
        setText(getName(263));
        replaceMarker(textBuffer, 0,
            String.valueOf(rowHeight(demonSpeeds[slotC])));
        drawText(1, textBuffer.toString(),
            screenWidth - margin, half, 24);

        final int slotD = index;
        setText(getName(265));
        // The timer is shown doubled; the speed on the right is shown multiplied by 8.
        replaceMarker(textBuffer, 0, String.valueOf(demonTimers[slotD] << 1));
        drawText(1, textBuffer.toString(),
            screenWidth - margin, half + lineH, 24);

        drawSpriteFlipped(graphics, 22,
            margin, half + (lineH << 1), 6);

        drawText(1, String.valueOf(pageWidth(demonSpeeds[index])),
            margin + 14 + margin, half + (lineH << 1) + 8, 6);

        if (canUseItem) {
            byte speed;
            final String s = String.valueOf((speed = demonSpeeds[index]) << 3);
            final int w1;
            w1 = getTextWidth(1, (Object) s);

            drawSpriteFlipped(graphics, 22,
                screenWidth - margin - w1 - 14 - margin,
                    half + (lineH << 1), 5);

            drawText(1, s, screenWidth - margin,
                half + (lineH << 1) + 8, 10);
        }

        // Ends the panel region, so the cell description below is drawn in the caller's
        // coordinates above the panel.
        popTransform();
        final int y3 = y2 - (getFontHeight(3) - half);
        drawText(3, describeCell(index), x, y3, 17);
    }

    private static void drawLabels(Graphics graphics, int index) {
        String leftLabel;
        // On screen 4, while the register is below 1, the left label is fixed to name 48.
        if (currentScreen2 == 4 && readRegister()
                    < 1 ? true : false) {
            leftLabel = getName(48);
        } else {
            int id;
            // -128 means no entry: the left label falls back to slot 5 and the right to slot 3,
            // and it is omitted if the fallback is also -128.
            if ((id = colorTable3[0]) == -128) {
                id = colorTable3[5];
            }

            leftLabel = id == -128 ? null : lookupString(id);
        }

        int id;
        if ((id = colorTable3[1]) == -128) {
            id = colorTable3[3];
        }

        final String rightLabel = id == -128 ? null : lookupString(id);

        pushTransform(944913776659L, 0, 0);
        final int color = -1;
        if (color != -1) {
            pushTransform(944913776659L, 0, 0);
            setColor(color);
            popTransform();
        }

        popTransform();
        drawTag(graphics, 2, rightLabel, false);
        drawTag(graphics, 2, leftLabel, true);
    }

    private static void drawTag(final Graphics graphics, final int row,
        final String text, final boolean alignLeft) {
        if (text != null) {
            final int tagH = getFontHeight(2) + 2;
            final int tagW = getTextWidth(2, (Object) text) + 24;
            // Tags are vertically centred on y = 229 and inset 6 pixels from either side of a
            // 320-pixel width, with 24 pixels of padding around the text.
            final int y = 229 - (tagH >> 1);
            final int x;
            if (alignLeft) {
                x = 6;
            } else {
                x = 320 - tagW - 6;
            }

            drawRegion(x, y, tagW, tagH);
            final int kind;
            // Overlay mode draws a black tag with font 1; otherwise the tag is light with font 2.
            if (overlayMode != 0) {
                graphics.setColor(0);
                kind = 1;
            } else {
                graphics.setColor(16775386);
                kind = 2;
            }

            fillRectangle(graphics, 1, 0, screenWidth - 2, screenHeight);
            drawVerticalLine(graphics, 0, 1, screenHeight - 2);
            drawVerticalLine(graphics, screenWidth - 1, 1, screenHeight - 2);
            drawTextCentered(kind, text, 3);
            popTransform();
        }
    }

    static final void drawCaption(final Graphics graphics,
        String text,
        final int x,
        final int y,
        final int top,
        final int width) {
        final int textW = getTextWidth(1, (Object) text) + 24;
        final int pad = clamp(3, 1, 99);
        graphics.setColor(0);
        // The box is 24 pixels wider than the text, centred on width / 2, and pad pixels taller
        // than the wrapped text on both top and bottom.
        fillRectangle(graphics, 0 + (width >> 1) - (textW >> 1),
            top - pad, textW, wrapText(width, 9999, text, 1, 1) + (pad << 1));
        drawWrappedText(graphics, 0, top, width, screenHeight - top,
            text, 1, 1, 17, true);
    }

    private static void drawScore() {
        // Same as canUseItem && (bonusFlag || overlayMode != 0).
        if (canUseItem && (bonusFlag && overlayMode == 0 || overlayMode != 0)) {
            final Graphics screen = screenGraphics;
            pushTransform(72057594041991184L, 0, 0);
            // The clamp is stored back into dragDistance, so the value stays capped after drawing.
            if (dragDistance > 99999) {
                dragDistance = 99999;
            }

            final int textW = drawText(5,
                    String.valueOf(dragDistance), screenWidth, screenHeight >> 1, 10);
            // The icon sits 10 pixels left of the right-aligned number.
            drawSprite(screen, 23, screenWidth - (textW + 10), screenHeight >> 1);
            popTransform();
        }
    }

    private static void showLoading(final String text) {
        if (takePendingRedraw()) {
            setColor(0);
        }

        drawRegion(12, 12, screenWidth - 24, screenHeight - 24);
        drawTextBlock(screenGraphics, 0, 0, screenWidth, screenHeight, text, 1, 1, 3);
        final int progress = getProgress();
        final int timeLeft = getTimeLeft();
        // Fade level for the loading screen: 1024 minus progress while progress is under 1024,
        // then 0 until timeLeft falls below 2023, then 2024 minus timeLeft (timeLeft 1500 gives
        // 524), and fully black below 1000.
        final int i = progress < 1024
            ? 1024 - progress
            : (timeLeft < 1000
                    ? 1024
                    : timeLeft < 2023
                        ? 2024 - timeLeft
                        : 0);
        drawFade(screenGraphics, i);
        popTransform();
    }

    // Darkens the current region; alpha runs from 0 (none) to 1024 (fully black).
    private static void drawFade(final Graphics graphics, int alpha) {
        // Anything above 1022 is drawn as an opaque black fill instead of a translucent one.
        if (alpha > 1022) {
            graphics.setColor(0);
            fillRectangle(graphics, 0, 0, screenWidth, screenHeight);
            return;
        }
        if (alpha > 0) {
            // Keeps the top two bits of the 0..1022 fade level as the alpha byte of an ARGB black
            // for DirectGraphics; for example 512 gives 128, so 0x80000000 is half-transparent
            // black, and 1022 gives 255.
            alpha = alpha >> 2 << 24 | 0;

            final int w = screenWidth;
            final int screenH = screenHeight;
            final int color = alpha;
            final int h2 = screenH;
            final int w2 = w;

            final Graphics graphics1 = graphics;
            int translateX = graphics1.getTranslateX();
            int translateY = graphics1.getTranslateY();
            // Translation is removed so the rectangle can be compared with the clip in device
            // coordinates; every exit path below restores it.
            graphics1.translate(-translateX, -translateY);
            int left = translateX + 0;
            int top = translateY + 0;
            int clipX = graphics1.getClipX();
            int clipY = graphics1.getClipY();
            int clipWidth = graphics1.getClipWidth();
            int clipHeight = graphics1.getClipHeight();
            int clipRight = clipWidth + clipX;
            int clipBottom = clipHeight + clipY;
            int right = left + w2;
            int bottom = top + h2;
            if (left >= clipRight || top >= clipBottom
                || right <= clipX
                || bottom
                    <= clipY) {
                graphics1.translate(translateX, translateY);
                return;
            }

            if (left < clipX) {
                left = clipX;
            }

            if (top < clipY) {
                top = clipY;
            }

            if (right > clipRight) {
                right = clipRight;
            }

            if (bottom > clipBottom) {
                bottom = clipBottom;
            }

            final int dw2 = right - left;
            final int dh2 = bottom - top;
            if (dw2 > 0 && dh2 > 0) {
                // Two translucent triangles cover the clipped rectangle.
                setClipRect(graphics1, 0, 0, 320, 240);
                DirectGraphics directGraphics;
                (directGraphics = DirectUtils.getDirectGraphics(graphics1)).fillTriangle(left - 1, top, left + dw2, top, left + dw2, top + dh2, color);
                directGraphics.fillTriangle(left - 1, top, left + dw2, top + dh2, left - 1, top + dh2, color);
                setClipRect(graphics1, clipX, clipY, clipWidth, clipHeight);
            }

            graphics1.translate(translateX, translateY);
        }
    }
}
