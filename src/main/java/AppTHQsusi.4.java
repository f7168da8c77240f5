import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Game MIDlet whose state is all held in static fields; the key handlers synchronize on lock.
 */
public class AppTHQsusi extends MIDlet implements Runnable {
private static boolean initialized = false;
private static GameCanvas canvas;
private static Object lock = new Object();
private static byte[] dataBuffer;
private static int frameCounter;
protected static int screenWidth;
private static int[] bufferInts = new int[72];
private static int eventCount;
private static boolean paused;
private static int[] colOffsets = {0, 3, 0};

private static boolean[] channelChanged = new boolean[3];

private static final int[] lookupTable = new int[513];

private static String resourcePath;

private static int[] colorTable = new int[129];

private static int[] counters;
private static byte[] dataBuffer2;
private static DataInputStream dataStream;

private static int audioPosition;

private static int[] colorTable2;
private static long lastInputTime;

private static byte[][] animationExtras;

private static Image[] frames;

private static byte[][] byteTable;

private static short[][] animationData;

private static byte[][] glyphOffsets;

private static short[][] alternateRanges;

private static byte[][] charWidths;

private static byte[][] altGlyphData;

private static short[][] tileMap;
private static Font[] fonts;
private static String fontCharset;
private static int fontIndex;
private static int fallSpeed;
private static int keySequence;
private static long startTime;
private static long heldKeysMask;
private static long elapsedMs;
private static byte[] activeFlags;
private static byte[] codeBytes;
private static byte[] keyFlags;
private static int cursorX2;
private static int cursorY;

private static int[] levelLengths;

private static int glyphGroupCount;
private static String currentLocale;
private static int languageIndex;

private static int[] heights;

private static final GameTimer timer;

private static int currentScreen2;
private static int nextScreen;

private static int[] colorTable3;

private static int[] rowOffsets;

private static int defaultSize;
private static boolean actionDone;

private static byte[] activeFlags2;

static int[] cellX;

private static int[] buffer;

private static Graphics backBuffer2;

private static byte[][] mapData;

private static boolean hasSaveData;

private static int challengeCount;

private static int hiddenMask;

private static int itemCursorB;

private static byte[] challengeC;

private static int bonusRate;

private static int gameSpeedB;

private static int colorInactive;

private static int gameSpeedD;

private static boolean locked;

private static boolean altText;

private static int checksumHigh;

private static int checksumLow;

private static int maxX;

private static int bestScore;

private static int levelB;

private static int levelC;

private static int levelD;

private static int levelE;

private static int cursorCol;

private static int cursorRow;

private static int charSpacing;

static boolean[] visibleFlags;

static int screenHeight2;

private static int hoverIndex;

private static int hoverCell;

private static int cameraTileX;

static int animState;

private static int extraSeed;

private static int itemTotal;

private static int[] columnOffsets;

private static int[][] gridValues;

private static int blockedMask;

private static int knownMask;

private static boolean cheatEnabled;

private static boolean hasCheat;

private static boolean bonusArmed;

private static int bonusTimer2;

private static int dpState;

static int activeCount;

private static boolean flagH;

private static boolean flagJ;
private static boolean flagK;

private static int colSeedA;

private static int bonusTotal;

private static boolean canMove;

private static boolean flagM;

private static boolean canJump;

private static boolean canUseItem;

private static int dragDistance;

private static int mixB;

private static int currentPage2;

private static int bestValue;

private static boolean flagP;

private static boolean flagT;

private static Image bannerImage;
    /**
     * Parses the "/fnt" resource from dataBuffer2 after readResourceSize: 3 header bytes, a group
     * count, two glyph tables and per-language overrides per group, then a font count and one
     * block per font. pos must advance exactly as the bytes were laid out, or every later field
     * shifts.
     */
    private static void loadFonts() {
        String path = "/fnt";
        readResourceSize(path);
        int pos = 3;
        int groupCount = (int) dataBuffer2[pos++];
        AppTHQsusi.animationData = new short[groupCount][];
        byteTable = new byte[groupCount][];
        alternateRanges = new short[groupCount][];
        glyphOffsets = new byte[groupCount][];
        Object ignored = null;
        for (int group = 0; group < groupCount; group++) {
            pos += 2;
            int next = loadGlyphTable(group, byteTable, AppTHQsusi.animationData, pos);
            pos = next;
            next = loadGlyphTable(group, glyphOffsets, alternateRanges, pos);
            pos = next;
            int groups = glyphGroupCount;
            int slot = 0;
            // One override block per language slot; only the block whose slot equals languageIndex
            // is written into the tables.
            while (slot < groups) {
                byte[] buf = dataBuffer2;
                int at = pos;
                byte[] bufCopy = buf;
                byte entries = buf[at];
                pos++;

                int ent = 0;
                while (ent < entries) {
                    if (slot == languageIndex) {
                        byte[] buf2 = dataBuffer2;
                        int at2 = pos;
                        // Each override entry is 4 bytes: a big-endian char, then one byte for
                        // each of the two tables.
                        char ch = (char) ((int) buf2[at2] << 8 | (int) buf2[at2 + 1] & 255);
                        pos += 2;
                        byte[] buf3 = dataBuffer2;
                        int at3 = pos;
                        byte[] buf3Copy = buf3;
                        byte valueA = buf3[at3];
                        pos++;
                        byte[] buf4 = dataBuffer2;
                        int at4 = pos;
                        byte[] buf4Copy = buf4;
                        byte valueB = buf4[at4];
                        pos++;
                        int idxA = findRangeIndex(AppTHQsusi.animationData[group], ch);
                        // Range tables are triples (first char, last char, base index), so a
                        // char's slot is base + ch - first; e.g. triple (65, 90, 10) puts 'C' (67)
                        // at 10 + 67 - 65 = 12.
                        byteTable[group][AppTHQsusi.animationData[group][idxA * 3 + 2] + ch - AppTHQsusi.animationData[group][idxA * 3]] = valueA;
                        int idxB = findRangeIndex(alternateRanges[group], ch);
                        glyphOffsets[group][alternateRanges[group][idxB * 3 + 2] + ch - alternateRanges[group][idxB * 3]] = valueB;
                    } else {
                        pos += entries << 2;
                    }
                    ent++;
                }
                slot++;
            }
        }
        int sprites = (int) dataBuffer2[pos++];
        tileMap = new short[sprites][];
        altGlyphData = new byte[sprites][];
        for (int group = 0; group < sprites; group++) {
            pos += 2;
            short size = readShort2(dataBuffer2, pos);
            pos += 2;
            // Each font block is a 2-byte length, then that many bytes of font metrics.
            charWidths[group] = new byte[size];
            System.arraycopy(dataBuffer2, pos, charWidths[group], 0, (int) size);
            pos += (int) size;
            // Bytes 0 and 12 both set to 1 mark a bitmap font that carries its own alternate glyph
            // table.
            if (charWidths[group][0] == 1 && charWidths[group][12] == 1) {
                pos = loadGlyphTable(group, altGlyphData, tileMap, pos);
            }
        }
        int fontIdx = 0;
        while (fontIdx < 6) {
            if (charWidths[fontIdx][0] == 0) {
                byte style = charWidths[fontIdx][1];
                // A byte 0 of 0 means a system font. Byte 1 packs the MIDP Font constants: face in
                // bits 5-6 (mask 96), style in bits 0-2 (mask 7) and size in bits 3-4 (mask 24).
                fonts[fontIdx] = Font.getFont(style & 96, style & 7, style & 24);
            }
            fontIdx++;
        }
    }
    /**
     * Unsigned 16-bit little-endian value from bytes 10-11; e.g. 0x34, 0x12 gives 0x1234. The
     * masks undo the sign extension of the bytes.
     */
    private static final int readAscent(byte[] bytes) {
        return 0 | 255 & (int) bytes[10] | 65280 & (int) bytes[11] << 8;
    }
    /**
     * Same little-endian form, read from bytes 7-8.
     */
    private static final int readBaseline(byte[] bytes) {
        return 0 | 255 & (int) bytes[7] | 65280 & (int) bytes[8] << 8;
    }
    /**
     * ranges[24] holds the number of triples in use. Returns -1 when no triple covers ch, so
     * callers must check for a negative index before using it.
     */
    private static int findRangeIndex(short[] ranges, char ch) {
        int k = 0;
        while (k < ranges[24]) {
            int base = k * 3;
            if (ch >= ranges[base] && ch <= ranges[base + 1]) {
                return k;
            }
            k++;
        }
        return -1;
    }
    /**
     * Returns -1 when the char lies outside every range of the font's glyph set, which is chosen
     * by byte 13.
     */
    private static final int getGlyphAdvance(int font, char ch) {
        byte setIdx = charWidths[font][13];
        int idx;
        short[] ranges;
        if ((idx = findRangeIndex(ranges = AppTHQsusi.animationData[setIdx], ch)) >= 0) {
            return (int) byteTable[setIdx][ranges[idx * 3 + 2] + ch - ranges[idx * 3]];
        }
        return -1;
    }
    /**
     * Only chars within ranges[25]..ranges[26] of the glyph set have a width; all others give 0. A
     * non-zero byte 12 adds a per-char offset on top of the sprite width.
     */
    private static final int getCharLeftBearing(int font, char ch) {
        byte[] w = charWidths[font];
        short[] ranges = AppTHQsusi.animationData[w[13]];
        short[] ranges2 = tileMap[font];
        if (ch >= ranges[25] && ch <= ranges[26]) {
            int idx;
            if (w[12] != 0 && (idx = findRangeIndex(ranges2, ch)) >= 0) {
                return (int) altGlyphData[font][ranges2[idx * 3 + 2] + ch - ranges2[idx * 3]] - (int) w[1] + getSpriteWidth(readBaseline(w));
            }
            return getSpriteWidth(readBaseline(w));
        }
        return 0;
    }
    /**
     * A negative byte 2 means the sprite width is used for chars outside the bitmap range.
     */
    private static final int getCharSpacing(int font, char ch) {
        byte[] w = charWidths[font];
        short[] ranges = AppTHQsusi.animationData[w[13]];
        if (ch >= ranges[25] && ch <= ranges[26]) {
            return (int) w[1] - getSpriteWidth(readBaseline(w));
        }
        byte spacing;
        if ((int) (spacing = w[2]) < 0) {
            return getSpriteWidth(readBaseline(w));
        }
        return (int) w[2];
    }
    /**
     * Sums widths from the last char back to the first. text must be a String or a char[];
     * anything else throws ClassCastException. '|' adds no width.
     */
    private static final int measureText2(int font, Object text, int start, int len) {
        if (len == 0) {
            return 0;
        }
        int width = 0;
        String str = null;
        char[] chars = null;
        if (text instanceof String) {
            str = (String) text;
        } else {
            chars = (char[]) (char[]) text;
        }
        int lastIdx = -1;
        int k = len - 1;
        while (k >= 0) {
            char ch;
            if ((ch = str != null ? str.charAt(start + k) : chars[start + k]) != '|') {
                if (ch == '}') {
                    // Markup between '{' and '}' takes no width
                    char ch2;
                    do {
                        k--;
                    } while ((ch2 = str != null ? str.charAt(start + k) : chars[start + k]) != '{' && k >= 0);
                    k--;
                    continue;
                } else if (ch == '\u00ad' || ch == '\u200b') {
                    k--;
                } else if (lastIdx == -1) {
                    lastIdx = k;
                }
                width += getCharLeftBearing(font, ch);
                if (k < lastIdx) {
                    width += getCharSpacing(font, ch);
                }
                k--;
            } else {
                k--;
            }
        }
        return width;
    }
    /**
     * Sprite height plus the padding bytes 3 and 4.
     */
    private static final int getLineHeight(int font) {
        byte[] bytes;
        return getSpriteHeight(readBaseline(bytes = charWidths[font])) + (int) bytes[3] + (int) bytes[4];
    }
    /**
     * Steps fontIndex through 0..5 to the next bitmap font whose two images are both present, and
     * collects its drawable chars into fontCharset. Past 5 it resets fontIndex to -1 and clears
     * the charset. The recursion is at most six levels deep.
     */
    private static void selectNextFont() {
        fontIndex++;
        fallSpeed = 0;
        if (fontIndex >= 6) {
            fontIndex = -1;
            fontCharset = null;
            requestRedraw(true);
            return;
        }
        byte flag;
        if ((int) (flag = charWidths[fontIndex][0]) == 1 && getPartImage(readBaseline(charWidths[fontIndex]), 0) != null && getPartImage(readAscent(charWidths[fontIndex]), 0) != null) {
            short[] ranges = AppTHQsusi.animationData[charWidths[fontIndex][13]];
            StringBuffer buffer = new StringBuffer();
            int k = 0;
            while (k < ranges[24]) {
                for (int code = (int) ranges[k * 3]; code <= (int) ranges[k * 3 + 1]; code++) {
                    int advance;
                    // Chars whose advance is -1 (no range) or -2 are left out of the charset.
                    if ((advance = getGlyphAdvance(fontIndex, (char) code)) != -1 && advance != -2) {
                        buffer.append((char) code);
                    }
                }
                k++;
            }
            fontCharset = buffer.toString();
        } else {
            selectNextFont();
        }
    }
    /**
     * Reports one direction at a time, in the priority up, select, down, left. The results are the
     * bit values 1, 4, 8 and 2, or 0 when none is held.
     */
    static final int getKeyState() {
        int count = 0;
        if (isUpHeld(false)) {
            return 1;
        }
        if (isSelectHeld(false)) {
            return 4;
        }
        if (isDownHeld(false)) {
            return 8;
        }
        if (isLeftHeld(false)) {
            return 2;
        }
        return 0;
    }
    /**
     * Key codes -127..127 map onto 256 bits in 32 bytes through key & 255, so negative codes use
     * the upper half. For example, -1 is byte 31 bit 7 and 53 is byte 6 bit 5. Codes outside that
     * range are never reported as set.
     */
    private static boolean isKeyBitSet(int key) {
        if (key >= -127 && key <= 127) {
            if ((activeFlags[(key & 255) >> 3] & 1 << (key & 7)) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }
    private static void clearKeyBits() {
        int idx = 32;
        while (--idx >= 0) {
            activeFlags[idx] = 0;
        }
    }
    static final int getPressTime(int key, int index) {
        int now = timer.getElapsed();
        int lastX = (int) cursorX2;
        int lastY = (int) cursorY;
        if (key == lastX && (lastX < lastY || now - lastX < 800)) {
            return -lastX;
        }
        return lastX;
    }
    /**
     * Records the press in the key bitsets and action masks. It then handles the soft keys, the
     * '*' digits '#' code entry, list cursor movement and slot dispatch, all under lock so the
     * bitsets change as a unit.
     */
    static final void onKeyPressed(int key) {
        boolean moved;
        synchronized (lock) {
            if (key == 0) {
                return;
            }
            cursorX2 = timer.getElapsed();
            int idx;
            int bit;
            if (key >= -127 && key <= 127) {
                idx = (key & 255) >> 3;
                bit = key & 7;
                // codeBytes latches the press, activeFlags shows the key as down, and any pending
                // release in keyFlags is dropped.
                codeBytes[idx] |= 1 << bit;
                activeFlags[idx] |= 1 << bit;
                keyFlags[idx] &= ~(1 << bit);
            }
            int code = key;
            boolean handled;
            // While playing, every key is consumed here; only -6 has an effect, calling pauseGame.
            if (isPlaying()) {
                if (code == -6) {
                    pauseGame(false);
                    if (currentScreen2 == 53) {
                        flagT = true;
                    }
                }
                handled = true;
            } else {
                handled = code == -6 ? selectSlot(0) ? true : selectSlot(5) : (code == -7 ? selectSlot(1) ? true : selectSlot(3) : (code == 0 ? selectSlot(3) : false));
            }
            if (handled) {
                return;
            }
            int action;
            // The 8 returned by mapKeyToAction is discarded and 8 is given only to the right key,
            // so action bit 8 always means right.
            if ((action = mapKeyToAction(code)) == 8) {
                action = 0;
            }
            if (isRightKey(code)) {
                action = 8;
            }
            if (action != 0) {
                // Uses the same latch scheme per action bit as the raw key bitsets.
                heldKeysMask |= 1L << action;
                startTime |= 1L << action;
                elapsedMs &= ~(1L << action);
            }
            // '*' starts a code, digits are collected one per nibble, '#' submits it
            int keyCopy = code;
            if (keyCopy == 42) {
                keySequence = 0;
            } else if (keyCopy == 35) {
                int seq = (int) keySequence;
                if (cheatEnabled) {
                    boolean handledCheat = true;
                    switch (seq) {
                        case 4369:
                            processCells((byte) 127, (byte) 8, false, true, -1, false);
                            break;
                        case 9256:
                            for (int k = 0; k < itemTotal; k++) {
                                blockedMask = setBit(blockedMask, k, false);
                            }
                            for (int k = 0; k < challengeCount; k++) {
                                hiddenMask = setBit(hiddenMask, k, false);
                            }
                            break;
                        case 9828:
                            canMove = true;
                            break;
                        case 10386:
                            for (int k = 0; k < itemTotal; k++) {
                                knownMask = setBit(knownMask, k, true);
                            }
                            for (int k = 0; k < challengeCount; k++) {
                                itemCursorB = setBit(itemCursorB, k, true);
                            }
                            break;
                        case 13110:
                            for (int k = 0; k < visibleFlags.length; k++) {
                                visibleFlags[k] = true;
                            }
                            break;
                        case 13112:
                            if (dpState == 5) {
                                activeCount = 14;
                                int target = 74;
                                nextScreen = 74;
                            }
                            break;
                        case 13428:
                            dragDistance += 9999;
                            break;
                        case 13939:
                            bonusArmed = true;
                            bonusTimer2 = -1;
                            break;
                        case 17192:
                            checksumLow = maxX;
                            break;
                        case 18035:
                            if (dpState != 0 && dpState != 5) {
                                checksumLow = 0;
                                checkAutoMove();
                            }
                            break;
                        case 18758:
                            if (dpState != 0 && dpState != 5) {
                                if (dpState != 4) {
                                    checksumHigh = 0;
                                    checkAutoMove();
                                    break;
                                }
                                resetRepaint();
                            }
                            break;
                        case 25496:
                            if (dpState == 5) {
                                activeCount++;
                                int target = 74;
                                nextScreen = 74;
                            }
                            break;
                        case 29491:
                            for (int k = 1; k < 8; k++) {
                                addProgress(k, 1);
                            }
                            break;
                        case 30822:
                            canPlaceAny();
                            break;
                        case 33826:
                            for (int k = 1; k < 8; k++) {
                                addProgress(k, 999);
                            }
                            setState(12, 0);
                            break;
                        case 34356:
                            canUseItem = true;
                            break;
                        case 34420:
                            canJump = true;
                            break;
                        default:
                            if (dpState != 0 && dpState != 5) {
                                // A high byte of 0x87 selects "87xy", where xy is a two-digit
                                // number; xy - 1 is used as an index below itemTotal. For example,
                                // *8705# shows entry 4.
                                if ((seq & 65280) == 34560) {
                                    int n = ((seq >> 4 & 15) * 10 + (seq & 15)) - 1;
                                    if (n >= 0 && n < itemTotal) {
                                        showInfo(n);
                                    }
                                    break;
                                }
                                // "10xy" with xy from 1 to 9 replaces the tile under the cursor
                                // with that tile type.
                                if ((seq & 65280) == 4096) {
                                    int n;
                                    if ((n = (seq >> 4 & 15) * 10 + (seq & 15)) > 0 && n < 10) {
                                        int col = (int) cursorCol;
                                        int row = (int) cursorRow;
                                        clearTile(col, row);
                                        placeTile((byte) n, col, row, true);
                                    }
                                    break;
                                }
                            }
                            // "99xy" in state 5, with xy from 1 to 15, sets activeCount to xy - 2
                            // and targets screen 78.
                            if (dpState == 5 && (seq & 65280) == 39168) {
                                int n = ((seq >> 4 & 15) * 10 + (seq & 15)) - 1;
                                if (n >= 0 && n < 15) {
                                    activeCount = n - 1;
                                    int target2 = 78;
                                    nextScreen = 78;
                                }
                                break;
                            }
                            handledCheat = false;
                            break;
                    }
                    hasCheat |= handledCheat;
                }
                // These codes work without cheatEnabled and never set hasCheat.
                if ((int) keySequence == 2168) {
                    if (dataBuffer == null) {
                        dataBuffer = new byte[2048];
                    } else {
                        dataBuffer = null;
                    }
                    frameCounter = timer.getElapsed();
                    requestRedraw(true);
                } else if ((int) keySequence == 1927 && currentLocale != null) {
                    buildReport();
                } else if ((int) keySequence == 872) {
                    selectNextFont();
                } else if ((int) keySequence == 13954) {
                    fallSpeed++;
                } else if ((int) keySequence == 13960) {
                    fallSpeed--;
                }
                // Shifting -1 keeps the high bits set, so later digits cannot match a code until
                // '*' resets the sequence.
                keySequence = -1;
            } else if (keyCopy >= 48 && keyCopy <= 57) {
                // Each digit fills one nibble, so the code reads as the hex form of the typed
                // digits; e.g. *1111# gives 0x1111 = 4369.
                keySequence = (int) ((int) (keySequence <<= 4) | keyCopy - 48);
            }
            if (activatePending()) {
                return;
            }
            // When defaultSize is non-zero, screens 4, 29-31, 39 and 93 move their index in
            // heights from directional input. A change there ends the handling of the key.
            if (defaultSize != 0) {
                int before;
                int after = before = heights[(int) currentScreen2];
                switch (currentScreen2) {
                    case 4:
                        after = nextCursorIndex(heights[(int) currentScreen2], defaultSize, true);
                        break;
                    case 29:
                    case 30:
                    case 31:
                    case 39:
                    case 93:
                        after = prevCursorIndex(heights[(int) currentScreen2], defaultSize, true);
                        break;
                }
                if (after != before) {
                    setPendingValue(after);
                    moved = true;
                } else {
                    moved = false;
                }
            } else {
                moved = false;
            }
            if (moved) {
                return;
            }
            if (action != 0) {
                int act = action;
                if ((action == 8 && activateSlot(5) ? true : (act == -8 && activateSlot(4) ? true : handleSlot(-act)))) {
                    return;
                }
            }
            handleSlot(65);
        }
    }
    /**
     * If the press was latched in codeBytes, the release is only recorded in keyFlags and the key
     * stays set in activeFlags, so a tap shorter than one poll is still seen. Otherwise the bit is
     * cleared at once.
     */
    static final void onKeyReleased(int key) {
        synchronized (lock) {
            if (key == 0) {
                return;
            }
            cursorY = timer.getElapsed();
            int idx;
            int bit;
            if (key >= -127 && key <= 127) {
                idx = (key & 255) >> 3;
                bit = key & 7;
                if ((codeBytes[idx] & 1 << bit) != 0) {
                    keyFlags[idx] |= 1 << bit;
                } else {
                    activeFlags[idx] &= ~(1 << bit);
                }
            }
            int action;
            if ((action = mapKeyToAction(key)) == 8) {
                action = 0;
            }
            if (isRightKey(key)) {
                action = 8;
            }
            if (action != 0) {
                // The same rule applies to action bits: a latched action keeps its startTime bit
                // and is marked as released in elapsedMs.
                if ((heldKeysMask & 1L << action) != 0L) {
                    elapsedMs |= 1L << action;
                } else {
                    startTime &= ~(1L << action);
                }
            }
        }
    }
    /**
     * Keeps pos within 0..max-1 by wrapping or clamping. For example, max 5, pos 4 and delta +1
     * give 0 with wrap and 4 without. Any move clears startTime and the key bits, so one press
     * moves one step.
     */
    private static int moveCursor(int pos, int max, boolean wrap, int delta) {
        if (delta != 0) {
            pos += delta;
            max--;
            if (pos < 0) {
                pos = wrap ? max : 0;
            }
            if (pos > max) {
                pos = wrap ? 0 : max;
            }
            startTime = 0L;
            clearKeyBits();
        }
        return pos;
    }
    private static int nextCursorIndex(int pos, int max, boolean wrap) {
        return moveCursor(pos, max, true, keyDeltaY(getKeyState()));
    }
    private static int prevCursorIndex(int pos, int max, boolean wrap) {
        return moveCursor(pos, max, true, keyDeltaX(getKeyState()));
    }
    /**
     * Soft keys -6 and -7 give no action, while -5 and 0 give 8, which callers drop. Codes -1..-4
     * map to fixed game actions; all other codes go to the canvas.
     */
    private static int mapKeyToAction(int key) {
        if (key == 0) {
            return 8;
        }
        if (key == -6) {
            return 0;
        }
        if (key == -7) {
            return 0;
        }
        if (key == -5) {
            return 8;
        }
        if (key == -1) {
            return 1;
        }
        if (key == -2) {
            return 6;
        }
        if (key == -3) {
            return 2;
        }
        if (key == -4) {
            return 5;
        }
        return ((FullCanvas) canvas).getGameAction(key);
    }
    /**
     * Loads record 1 of the store "susi" + name into dataBuffer2 and decodes it by name. A missing
     * or empty store, or any exception, passes name to runCommand instead. openRecordStore with
     * false throws rather than returning null when the store is absent, so that case ends in the
     * catch.
     */
    private static void loadSaveRecord(String name) {
        String recordName = new StringBuffer().append("susi").append(name).toString();
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(recordName, false)) == null) {
                runCommand(name);
                return;
            }
            if (store.getNumRecords() == 0) {
                runCommand(name);
                return;
            }
            // getRecord throws when the record is longer than dataBuffer2, and the catch covers
            // that case too.
            store.getRecord(1, dataBuffer2, 0);
            byte[] record = dataBuffer2;
            int start = 0;
            byte[] bytes = record;
            String type = name;
            if (name.equals("la")) {
                int pos = 0;
                byte[] bytes1 = bytes;
                languageIndex = (int) bytes[pos++];
                int offset = pos;
            } else if (type.equals("gd")) {
                // "gd" layout: 6 booleans, 7 ints, challengeCount bytes, 3 ints, a boolean, 2
                // ints, 64 visibility booleans, 2 booleans and a volume byte. Ints are 4 bytes
                // each, and the order must match the order in which the record was written.
                int pos = 0;
                byte[] bytes1 = bytes;
                int offset = pos;
                byte[] bytes2 = bytes;
                flagK = readBoolean(bytes, offset);
                offset++;
                flagJ = readBoolean(bytes2, offset);
                offset++;
                canMove = readBoolean(bytes2, offset);
                offset++;
                canJump = readBoolean(bytes2, offset);
                offset++;
                canUseItem = readBoolean(bytes2, offset);
                offset++;
                flagM = readBoolean(bytes2, offset);
                offset++;
                dragDistance = readInt(bytes2, offset);
                offset += 4;
                mixB = readInt(bytes2, offset);
                offset += 4;
                currentPage2 = readInt(bytes2, offset);
                offset += 4;
                blockedMask = readInt(bytes2, offset);
                offset += 4;
                knownMask = readInt(bytes2, offset);
                offset += 4;
                hiddenMask = readInt(bytes2, offset);
                offset += 4;
                itemCursorB = readInt(bytes2, offset);
                offset += 4;
                int idx = 0;
                while (idx < challengeCount) {
                    byte[] challenge = challengeC;
                    int tmp = offset;
                    byte[] bytes3 = bytes2;
                    challenge[idx] = bytes2[tmp];
                    idx++;
                    offset++;
                }
                activeCount = readInt(bytes2, offset);
                offset += 4;
                colSeedA = readInt(bytes2, offset);
                offset += 4;
                bonusTotal = readInt(bytes2, offset);
                offset += 4;
                flagP = readBoolean(bytes2, offset);
                offset++;
                bestValue = readInt(bytes2, offset);
                offset += 4;
                cameraTileX = readInt(bytes2, offset);
                offset += 4;
                int flagIdx = 0;
                while (flagIdx < 64) {
                    visibleFlags[flagIdx] = readBoolean(bytes2, offset);
                    flagIdx++;
                    offset++;
                }
                int idx2 = offset;
                flagH = readBoolean(bytes1, idx2);
                idx2++;
                hasCheat = readBoolean(bytes1, idx2);
                idx2++;
                int tmp2 = idx2;
                byte[] bytes4 = bytes1;
                byte setting = bytes1[tmp2];
                idx2++;
                setChannelVolume((int) setting);
                int end = idx2;
            } else if (type.equals("susigf")) {
                // "susigf" layout: 13 ints, a boolean, a 7x7 tile grid stored row by row, then 3
                // groups of one offset and 7 values.
                int pos = 0;
                byte[] bytes1 = bytes;
                int offset = pos;
                byte[] bytes2 = bytes;
                hoverIndex = readInt(bytes, offset);
                offset += 4;
                hoverCell = readInt(bytes2, offset);
                offset += 4;
                bonusRate = readInt(bytes2, offset);
                offset += 4;
                colorInactive = readInt(bytes2, offset);
                offset += 4;
                gameSpeedB = readInt(bytes2, offset);
                offset += 4;
                gameSpeedD = readInt(bytes2, offset);
                offset += 4;
                levelB = readInt(bytes2, offset);
                offset += 4;
                levelC = readInt(bytes2, offset);
                offset += 4;
                checksumLow = readInt(bytes2, offset);
                offset += 4;
                checksumHigh = readInt(bytes2, offset);
                offset += 4;
                levelD = readInt(bytes2, offset);
                offset += 4;
                levelE = readInt(bytes2, offset);
                offset += 4;
                extraSeed = readInt(bytes2, offset);
                offset += 4;
                altText = readBoolean(bytes2, offset);
                offset++;
                int row = 0;
                while (row < 7) {
                    for (int col = 0; col < 7; col++) {
                        int tmp = offset;
                        byte[] bytes3 = bytes2;
                        setTileType(bytes2[tmp], col, row);
                        offset++;
                    }
                    row++;
                }
                int idx = 0;
                while (idx < 3) {
                    columnOffsets[idx] = readInt(bytes2, offset);
                    offset += 4;
                    for (int col2 = 0; col2 < 7; col2++) {
                        gridValues[idx][col2] = readInt(bytes2, offset);
                        offset += 4;
                    }
                    idx++;
                }
                // locked is set only after a complete "susigf" read.
                locked = true;
                int endOffset = offset;
            }
            store.closeRecordStore();
            return;
        } catch (Exception ex) {
            runCommand(name);
            return;
        }
    }
}
