import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable {
    private static boolean initialized = false;
    // 每幀目標時間（毫秒）
    static int frameBudget = 60;
    private static GameCanvas canvas;
    private static Display display;
    private static AppTHQsusi instance;
    private static Object lock = new Object();
    private static byte[] dataBuffer;
    protected static int screenWidth;
    protected static int screenHeight;
    private static int frameIndex;
    private static int[] bufferInts = new int[72];
    private static int stackTop;
    // 事件格式：28-31位為指令，22-27位為資源編號，15-21位與0-14位為參數
    private static final int[] eventQueue = new int[16];
    private static int eventCount;
    protected static final Object[] stringTable = new Object[27];
    private static TrackInfo[] slots = new TrackInfo[27];
    private static FadeController[] effects = new FadeController[1];
    private static boolean[] channelEnabled = {false, true, false};
    private static boolean paused;
    private static int[] channelLevel = {0, 3, 0};
    private static boolean[] channelChanged = new boolean[3];
    private static int[] activeIndices = {-1, -1, -1};
    private static int[] colorTable2;
    private static byte[] dataBuffer3;
    private static boolean needsRedraw;
    private static byte[][] byteTable;
    private static short[][] tileMap;
    private static byte[] activeFlags;
    private static byte[][] byteRows;
    private static byte[][] animations;
    private static int[] levelLengths;
    private static int glyphGroupCount;
    private static String statusText;
    private static final Control[] layers;
    // 目前行的對齊標籤（l、c、i），無則為 0
    private static char lastChar;
    private static int registerA;
    private static int currentPage;
    private static int menuY;
    private static int cursorX3;
    private static int cursorY2;
    private static int busyCounter;
    private static int focusIndex;
    private static int currentScreen;
    private static Thread[] threads;
    static int frameCounter3;
    private static volatile boolean loading;
    private static int[] heights;
    private static final GameTimer timer;
    private static int currentScreen2;
    private static int[] rowOffsets;
    private static int defaultSize;
    private static boolean dirty2;
    private static boolean redrawAll;
    private static boolean actionDone;
    static boolean[] visibleFlags;
    private static byte columnCount;
    static int screenHeight2;
    static int activeCount;
    private static int[] levelOffsets;
    private static boolean[] boolRows;

    /** 逐行繪製已斷行的文字 */
    static final void drawLines(Graphics graphics, int height, int yOffset, String strIn, int position, short[] breakPoints, int localX, int localXOffset, int numLines, int defLangIndex, int pageIndex, int align, boolean pageSkip) {
        int langIndex = -1;
        for (int current = 0; current < numLines; current++) {
            // breakPoints holds one character count per line, starting at localXOffset. position
            // moves forward by each count.
            short width = breakPoints[localXOffset + current];
            // Sets lastChar to the alignment tag in force for this line.
            readCharAt(strIn, position + width - 2);
            // The font chosen for one line carries over to the next, unless the next line starts a
            // new '|' segment.
            langIndex = pickWidth(langIndex, strIn, position, defLangIndex, pageIndex);
            // With fewer than six ints on the stack, the clip is the full 320x240 area. Otherwise
            // the top entry's first two and last two ints are used.
            drawWrappedText(graphics, langIndex, strIn, position, width, localX, 0, yOffset, align, pageSkip,
                    unpackY((stackTop < 6) ? packRect(0, 0, 320, 240) : packRect(bufferInts[stackTop - 6], bufferInts[stackTop - 5], bufferInts[stackTop - 2], bufferInts[stackTop - 1])));
            yOffset += (getFontHeight(langIndex));
            position += width;
        }
    }

    /** 設定參數字型 */
    static final int pickWidth(int fontIndex, String str, int startIndex, int indexA, int indexB) {
        int strLen = str.length();
        // On the first line the segment start is unknown, so the scan goes back to the nearest
        // '|'. It picks indexA if "{h}" opens that segment (at index 0 or right after '|').
        if (fontIndex < 0) {
            if (strLen - startIndex > 2) {
                char B = str.charAt(startIndex + 1);
                char C = str.charAt(startIndex + 2);
                for (int current = startIndex; current >= 0; current--) {
                    char A = str.charAt(current);
                    if (A == '{' && B == 'h' && C == '}' && (current == 0 || str.charAt(current - 1) == '|')) {
                        return indexA;
                    }
                    if (A == '|') {
                        return indexB;
                    }
                    C = B;
                    B = A;
                }
            }
            return indexB;
        } else if (startIndex > 0 && str.charAt(startIndex - 1) != '|') {
            return fontIndex;
        } else {
            if (strLen - startIndex > 2 && str.charAt(startIndex) == '{' && str.charAt(startIndex + 1) == 'h' && str.charAt(startIndex + 2) == '}') {
                return indexA;
            } else {
                return indexB;
            }
        }
    }

    static final int indexOfTag(String s, char tag, int from, int to) {
        int pos;
        int next;
        // 123 is '{'. A match must be the whole "{tag}" and must lie below to, which is why pos
        // stops at to - 2.
        for (pos = s.indexOf(123, from); pos >= from && pos < to - 2; pos = s.indexOf(123, pos + 3)) {
            next = pos;
            if (s.charAt(++next) == tag) {
                ++next;
                if (s.charAt(next) == '}') {
                    return pos;
                }
            }
        }
        return -1;
    }

    /** 文字中是否含有軟連字號或零寬空格 */
    static final boolean hasSoftHyphen(String str) {
        // 173 is U+00AD (soft hyphen) and 8203 is U+200B (zero-width space).
        return str.indexOf(173) >= 0 || str.indexOf(8203) >= 0;
    }

    /** 畫一行文字 */
    private static final void drawWrappedText(Graphics g, int t, String s, int strOffset, int strLen, int textWidth, int x, int y, int align, boolean pageSkip, int textAreaWidth) {
        int len, spaceWidth, pos;
        spaceWidth = strLen;
        if (textWidth >= 0) {
            spaceWidth = textWidth;
        }
        // Trailing spaces, tabs and '|' are not drawn.
        while (spaceWidth > 0) {
            char currentChar = s.charAt(strOffset + spaceWidth - 1);
            if ((currentChar != ' ') && (currentChar != '\t') && (currentChar != '|')) {
                break;
            }
            spaceWidth--;
        }
        if (pageSkip) {
            int lineCount = 0;
            StringBuffer buffer = new StringBuffer();
            while (lineCount < spaceWidth) {
                char currentLineChar = s.charAt(strOffset + lineCount);
                // Both break marks are dropped, except as the last visible character: a soft
                // hyphen there shows as '-', a zero-width space as ' '.
                if ((currentLineChar == '\u00ad') || (currentLineChar == '\u200b')) {
                    if (lineCount == (spaceWidth - 1)) {
                        if (currentLineChar == '\u00ad') {
                            buffer.append('-');
                        } else {
                            buffer.append(' ');
                        }
                    }
                } else {
                    buffer.append(currentLineChar);
                }
                lineCount++;
            }
            s = buffer.toString();
            strLen = spaceWidth = s.length();
            strOffset = 0;
        }
        int end = strOffset + spaceWidth;
        // Text after an "{r}" tag is drawn separately, by the recursive call at the end.
        if ((len = indexOfTag(s, 'r', strOffset, end)) >= strOffset) {
            end = len + 3;
        }
        if (lastChar != 0) {
            // Align bits follow Graphics: 1 is HCENTER, 4 is LEFT, 8 is RIGHT. -13 clears LEFT and
            // RIGHT; -10 clears HCENTER and RIGHT.
            if (lastChar == 'c') {
                align |= 1;
                align &= -13;
            } else {
                align |= 4;
                align &= -10;
                if (lastChar == 'i') {
                    pos = s.indexOf("{i}", strOffset);
                    int hasInlineIcon;
                    if (pos > strOffset && pos < strOffset + spaceWidth) {
                        hasInlineIcon = s.charAt(pos - 1) != '}' ? 1 : 0;
                    } else {
                        hasInlineIcon = 0;
                    }
                    // An {i} line is indented 32 pixels unless "{i}" appears inside the line after
                    // a character other than '}'.
                    if (hasInlineIcon == 0) {
                        x += 32;
                    }
                }
            }
        }
        if ((align & 1) != 0) {
            // Centering is done by moving x by half the spare width and then anchoring LEFT.
            x += (textAreaWidth - measureText(t, s, strOffset, strLen)) >> 1;
            align &= -2;
            align |= 4;
        } else if ((align & 8) != 0) {
            x += textAreaWidth;
        }
        pos = strOffset;
        for (int brace = s.indexOf(123, pos); brace >= 0 && brace < end; brace = s.indexOf(123, pos)) {
            x += drawTextRun(t, g, s, pos, brace - pos, x, y, align);
            pos = s.indexOf(125, pos);
            if (pos >= 0 && pos < end) {
                if (s.charAt(pos - 1) == 't') {
                    // A {t} tag moves x to the next multiple of 32. Example: 40 gives 64, and 64
                    // gives 96.
                    x = x / 32 + 1 << 5;
                }
                pos++;
            } else {
                pos = end;
                break;
            }
        }
        drawTextRun(t, g, s, pos, end - pos, x, y, align);
        if (end < strOffset + spaceWidth) {
            // The part after "{r}" is drawn with no alignment tag, from x 0, anchored RIGHT|TOP
            // (24). lastChar is restored afterwards for the following lines.
            char savedChar = lastChar;
            lastChar = 0;
            drawWrappedText(g, t, s, end, spaceWidth + strOffset - end, textWidth, 0, y, 24, pageSkip, textAreaWidth);
            lastChar = savedChar;
        }
    }

    private static final void readCharAt(String text, int position) {
        // The nearest '|' ends any earlier tag, so an {l}, {c} or {i} tag lasts only until the
        // next '|'.
        for (int i = position; i >= 0; i--) {
            char ch = text.charAt(i);
            if (ch == '|') {
                lastChar = '\0';
                return;
            }
            if (ch == '}' && i > 1 && text.charAt(i - 2) == '{') {
                char ch2 = text.charAt(i - 1);
                if (ch2 == 'l' || ch2 == 'c' || ch2 == 'i') {
                    lastChar = ch2;
                    return;
                }
            }
        }
        lastChar = '\0';
    }

    /** Control實體化 */
    private static Control createSlot() {
        return new Control(2);
    }

    /** 系統變數句柄讀取 */
    private static int readRegister() {
        // currentScreen2 picks which variable is read. Any id without its own case indexes
        // heights.
        switch (currentScreen2) {
            case 16:
                return registerA;
            case 32:
                return menuY;
            case 33:
                return currentPage;
            case 42:
                return cursorX3;
            case 44:
                return cursorY2;
            case 86:
                return focusIndex;
            case 92:
                return busyCounter;
            case 94:
                return currentScreen;
            default:
                return heights[currentScreen2];
        }
    }

    /** 系統變數句柄寫入 */
    private static void writeRegister(int value) {
        int oldValue = readRegister();
        switch (currentScreen2) {
            case 16:
                registerA = value;
                break;
            case 32:
                menuY = value;
                break;
            case 33:
                currentPage = value;
                break;
            case 42:
                cursorX3 = value;
                break;
            case 44:
                cursorY2 = value;
                break;
            case 86:
                focusIndex = value;
                break;
            case 92:
                busyCounter = value;
                break;
            case 94:
                currentScreen = value;
                break;
            default:
                setPendingValue(value);
                break;
        }

        // refreshSlots runs only when the value actually changes. Writing the same value again
        // does nothing more.
        if (value != oldValue) {
            refreshSlots();
        }
    }

    /** 系統變數句柄大小 */
    private static int getRegisterSize() {
        // The number of choices for the selected variable. Case 33 depends on the page in menuY,
        // so menuY must be a valid index into levelOffsets.
        switch (currentScreen2) {
            case 16:
                return 3;
            case 32:
                return activeCount + 1;
            case 33:
            {
                int pageID = menuY;
                return levelOffsets[pageID];
            }
            case 42:
                return 8;

            case 44:
                return 8;

            case 86:
                return 3;

            case 92:
                return 2;

            case 94:
                return glyphGroupCount;
            default:
                return defaultSize;
        }
    }

    /** 系統變數句柄 */
    private static String getRegisterLabel(int pointer) {
        String label;
        switch (currentScreen2) {
            case 16:
                label = getName(pointer + 113);
                break;
            case 32:
                label = getName(pointer + 471);
                break;
            case 33:
                // Page entries are numbered across all pages, so the pointer is offset by the
                // sizes of the pages before menuY.
                label = describeCell(pointer + sumPageSizes(menuY));
                break;
            case 42:
                label = getName(pointer + 103);
                break;

            case 44:
                label = getName(pointer + 103);
                break;

            case 86:
                label = getName(pointer + 116);
                break;

            case 92:
                label = getName(pointer + 345);
                break;

            case 94:
            {
                // pointer must be below glyphGroupCount.
                String[] temp = new String[glyphGroupCount];
                for (int i = 0; i < glyphGroupCount; i++) {
                    temp[i] = getLanguageName(i);
                }
                label = temp[pointer];
                break;
            }
            default:
                label = lookupString(rowOffsets[pointer]);
                break;
        }

        return label;
    }

    public final void run() {
        int index;

        // Each thread finds its role from its slot in threads. A thread found in no slot of 0-4
        // ends at once.
        synchronized (threads) {
            Thread t = Thread.currentThread();
            int found = -1;
            for (int k = 0; k < 5; k++) {
                if (threads[k] == t) {
                    found = k;
                    break;
                }
            }
            index = found;
            if (found == -1) {
                return;
            }
        }

        try {
            switch (index) {
                case 2: {
                    // The frame loop runs until slot 2 no longer holds this thread. destroyApp
                    // clears that slot, and the loop ends after the current frame.
                    while (!isNotCurrentThread(2)) {
                        long frameStart = GameTimer.currentTime();
                        synchronized (lock) {
                            // 每個循環增加計數器
                            frameCounter3++;

                            // 處理音訊事件
                            if (eventCount != 0) {
                                // Pass 1, 從最後開始刪
                                for (int idx = eventCount - 1; idx >= 0; idx--) {
                                    // Bits 22-27 hold the resource id; the all-ones value 63
                                    // stands for "any id" and becomes -1. Example: 0x5FC00000 is
                                    // command 5 with id -1.
                                    int audioID = (eventQueue[idx] & 0xfc00000) >> 22;
                                    if (audioID == 63) {
                                        audioID = -1;
                                    }
                                    // Only commands 2, 5 and 7 act here. Walking newest to oldest,
                                    // a 5 passes both kind 2 and its own kind to clearEvents, and
                                    // a 7 passes -1 for both.
                                    switch ((eventQueue[idx] & 0xf0000000) >> 28) {
                                        case 2:
                                            clearEvents(idx, 2, audioID);
                                            break;
                                        case 5:
                                            clearEvents(idx, 2, -1);
                                            clearEvents(idx, 5, audioID);
                                            break;
                                        case 7:
                                            clearEvents(idx, -1, -1);
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                // Pass 2, 播放實際資料
                                int temp_count = eventCount;
                                // The bound is fixed before the loop, so if queueEvent appends
                                // during this pass, the new entries wait for the next frame.
                                for (int idx = 0; idx < temp_count; idx++) {
                                    switch ((eventQueue[idx] & 0xf0000000) >> 28) {
                                        case 2: {
                                            int event = eventQueue[idx];
                                            int current_audioID = (event & 0xfc00000) >> 22;
                                            int current_fadeout_time = (event & 0x3f8000) >> 15;
                                            int current_fadein_time = event & 0x7fff;
                                            int current_event_code = (event & 0xf0000000) >> 28;
                                            int channel = current_event_code - 1;
                                            boolean done;
                                            // done means the entry is zeroed and dropped in pass
                                            // 3. When it stays false, the event stays queued and
                                            // is retried next frame.
                                            handled: {
                                                if (slots[current_audioID] == null) {
                                                    done = true;
                                                    break handled;
                                                }
                                                if (current_event_code != 1) {
                                                    // The id is not current on channel 1 or 2, but the
                                                    // one controller is already playing it, so it only
                                                    // refades and records the id as active.
                                                    if (current_audioID != activeIndices[1] && current_audioID != activeIndices[2]) {
                                                        for (int k = 0; k < 1; k++) {
                                                            if (effects[0] != null && effects[0].isPlaying(true)
                                                                    && effects[0].getTrack().resourceIndex == current_audioID) {
                                                                findPlayer(current_audioID).fadeTo(current_fadein_time, current_fadeout_time);
                                                                activeIndices[channel] = current_audioID;
                                                                done = true;
                                                                break handled;
                                                            }
                                                        }
                                                    } else {
                                                        // The id is already active. It refades if a player
                                                        // exists and audio is not paused, otherwise it waits
                                                        // in the queue.
                                                        if (!paused) {
                                                            FadeController player;
                                                            if ((player = findPlayer(current_audioID)) != null) {
                                                                player.fadeTo(current_fadein_time, current_fadeout_time);
                                                                done = true;
                                                                break handled;
                                                            }
                                                        }
                                                        done = false;
                                                        break handled;
                                                    }
                                                } else if (paused) {
                                                    done = true;
                                                    break handled;
                                                }
                                                if (!paused && channelEnabled[channel] && channelLevel[channel] != 0) {
                                                    // A sound already active on this channel whose
                                                    // player is louder than the new track's volume keeps
                                                    // its place, and the new event is dropped.
                                                    if (channel != 0 && activeIndices[channel] != -1 && findPlayer(activeIndices[channel]).getVolume() > slots[current_audioID].volume) {
                                                        done = true;
                                                    } else {
                                                        FadeController fc = null;
                                                        for (int k = 0; k < 1; k++) {
                                                            FadeController candidate;
                                                            // An idle controller that already holds this track
                                                            // is restarted in place. An idle controller holding
                                                            // another track is kept in fc for reuse.
                                                            if ((candidate = effects[0]) != null && !candidate.isPlaying(true)) {
                                                                if (candidate.getTrack() == slots[current_audioID]) {
                                                                    if (candidate.startPlayback(current_fadein_time, current_fadeout_time)) {
                                                                        if (channel != 0) {
                                                                            activeIndices[channel] = current_audioID;
                                                                        }
                                                                        done = true;
                                                                        break handled;
                                                                    }
                                                                    done = false;
                                                                    break handled;
                                                                }
                                                                fc = candidate;
                                                            }
                                                        }
                                                        if (fc == null) {
                                                            // 沒有繼續播放，我們嘗試選一個控制器
                                                            TrackInfo wanted = slots[current_audioID];
                                                            int baseVol = wanted.volume;
                                                            int keepBase = wanted.baseVolume;
                                                            int victim = -1;
                                                            int lowest = Integer.MAX_VALUE;
                                                            for (int k = 0; k < 1; k++) {
                                                                if (effects[0] != null && effects[0].isPlaying(true)) {
                                                                    int vol = effects[0].getVolume();
                                                                    int otherBase = effects[0].getTrack().baseVolume;
                                                                    // A playing controller is taken over when its volume
                                                                    // does not exceed the wanted volume. If it has a
                                                                    // nonzero baseVolume and the wanted track has zero,
                                                                    // it must be strictly lower. Example: wanted 50/base
                                                                    // 0 replaces a player at 50/base 0, but not one at
                                                                    // 50/base 1.
                                                                    if (otherBase == 0 && vol <= baseVol && vol <= lowest
                                                                            || otherBase != 0 && keepBase == 0 && vol < baseVol && vol < lowest
                                                                            || otherBase != 0 && keepBase != 0 && vol <= baseVol && vol < lowest) {
                                                                        victim = 0;
                                                                    }
                                                                }
                                                            }
                                                            if (victim != -1) {
                                                                // 搶用該控制器，必要時把原本的循環音重新排入
                                                                boolean looped = effects[0].getTrack().loop;
                                                                int curAudioID = effects[0].getTrack().resourceIndex;
                                                                int curBaseVolume = effects[0].getTrack().baseVolume;
                                                                int curTargetVolume = effects[0].targetVolume;
                                                                // The taken controller is released first, with
                                                                // command baseVolume + 4 for its own id.
                                                                releaseSlot(packEvent(curBaseVolume + 4, curAudioID, 0, 0));
                                                                // A looping track is queued again at its target
                                                                // volume so it can resume later. This is skipped if
                                                                // a stop-all, a release for it, or a replay of it is
                                                                // already queued.
                                                                if (looped && curBaseVolume != keepBase) {
                                                                    boolean canRequeue = true;
                                                                    for (int k = 0; k < eventCount; k++) {
                                                                        int otherCode = (eventQueue[k] & 0xf0000000) >> 28;
                                                                        int otherID = (eventQueue[k] & 0xfc00000) >> 22;
                                                                        if (otherCode == 7 || otherCode == curBaseVolume + 4
                                                                                && (otherID == -1 || otherID == curAudioID)
                                                                                || otherCode == curBaseVolume + 1 && otherID == curAudioID) {
                                                                            canRequeue = false;
                                                                            break;
                                                                        }
                                                                    }
                                                                    if (canRequeue) {
                                                                        queueEvent(curBaseVolume + 1, curAudioID, curTargetVolume, 0);
                                                                    }
                                                                }
                                                                fc = effects[0];
                                                            }
                                                        }
                                                        if (fc != null) {
                                                            fc.setTrack(slots[current_audioID]);
                                                            if (fc.startPlayback(current_fadein_time, current_fadeout_time)) {
                                                                if (channel != 0) {
                                                                    activeIndices[channel] = current_audioID;
                                                                }
                                                                done = true;
                                                            } else {
                                                                done = false;
                                                            }
                                                        } else {
                                                            done = false;
                                                        }
                                                    }
                                                } else {
                                                    // With audio paused, the channel disabled or its
                                                    // level at 0, a looping track stays queued and a
                                                    // one-shot track is dropped.
                                                    done = !slots[current_audioID].loop;
                                                }
                                            }
                                            if (done) {
                                                eventQueue[idx] = 0;
                                            }
                                            break;
                                        }
                                        case 5:
                                            releaseSlot(eventQueue[idx]);
                                            eventQueue[idx] = 0;
                                            break;
                                        case 7:
                                            stopAllPlayers();
                                            eventQueue[idx] = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                // Pass 3, 刪除之前動作過的事件
                                int i = 0;
                                // Zeroed entries are removed by shifting later ones left, so the
                                // order of the rest is kept and eventCount ends as the count of
                                // survivors. An event that packs to 0 is treated as already
                                // consumed.
                                temp_count = eventCount;
                                eventCount = 0;
                                while (i < temp_count) {
                                    if (eventQueue[i] == 0) {
                                        int j = i + 1;
                                        for (; j < temp_count; j++) {
                                            eventQueue[j - 1] = eventQueue[j];
                                        }
                                        eventQueue[temp_count - 1] = 0;
                                        temp_count--;
                                        i--;
                                    } else {
                                        eventCount++;
                                    }
                                    i++;
                                }
                            }
                            // The controller advances its fade every frame, but only while it is
                            // playing.
                            for (int k = 0; k < 1; k++) {
                                FadeController player;
                                if ((player = effects[0]) != null && player.isPlaying(true)) {
                                    player.update();
                                }
                            }

                            // The change flags last exactly one frame.
                            for (int k = 0; k < 3; k++) {
                                channelChanged[k] = false;
                            }
                        }

                        // Sleep for whatever is left of frameBudget, never below 10 ms. Example:
                        // 60 budget, 45 ms of work gives 15; 55 ms of work gives 10.
                        int elapsed = (int) (GameTimer.currentTime() - frameStart);
                        ((Canvas) canvas).repaint();
                        int delay = max(10, frameBudget - elapsed);
                        try {
                            Thread.sleep(delay);
                        } catch (Exception e1) {
                        }
                    }
                    break;
                }
                case 4: {
                    try {
                        sleepFor(500);
                    } catch (Exception e1) {
                    }

                    loadFonts();
                    loadOutfits();
                    initLayer(new Control(0), 0, 5911236522147979L, 1, 0, 12);
                    initLayer(createSlot(), 1, 9289447343587359L, 1, 0, 12);
                    Control layer = new Control(1);
                    layer.setEnabled(true);
                    layer.persistent = true;
                    layer.preloaded = true;
                    initLayer(layer, 2, 5911236522147979L, 1, 0, -128);
                    initLayer(createSlot(), 3, 5348101885329479L, 1, 0, 12);
                    Control sharedLayer = new Control(0);
                    sharedLayer.shared = true;
                    initLayer(sharedLayer, 4, 5911236522147979L, 4, 0, 12);
                    loadAudioIndex();
                    loadNameIndex();
                    // Waits until getProgress comes within 100 of 9000. Example: a progress of
                    // 3000 sleeps 6000 ms, then checks again.
                    for (int awakeTime = 9000 - getProgress(); awakeTime >= 100; awakeTime = 9000 - getProgress()) {
                        try {
                            sleepFor(awakeTime);
                        } catch (Exception e1) {
                        }
                    }
                    // Held under lock so the frame loop never sees loading set before
                    // handleSlot(73) has run.
                    synchronized (lock) {
                        handleSlot(73);
                        loading = true;
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e1) {
        }

        synchronized (threads) {
            // The slot is cleared only if it still holds this thread, so a thread started into
            // that slot later is not wiped.
            if (!isNotCurrentThread(index)) {
                clearThreadSlot(index);
            }
        }
    }

    private static boolean isNotCurrentThread(int slot) {
        synchronized (threads) {
            return threads[slot] != Thread.currentThread();
        }
    }

    private static void clearThreadSlot(int slot) {
        synchronized (threads) {
            threads[slot] = null;
        }
    }

    private static void startThread(int slot) {
        Thread thread = new Thread(instance);
        // Priority 1 is Thread.MIN_PRIORITY.
        thread.setPriority(1);
        // The slot is filled before start(), so run() can already find its own thread there.
        synchronized (threads) {
            threads[slot] = thread;
        }

        thread.start();
    }

    private static void sleepFor(int millis) {
        // Sleeps again until the deadline has passed, since a sleep can return early or throw.
        // Times are truncated to int on both sides, so the difference stays consistent.
        int start = (int) GameTimer.currentTime();
        for (int remaining = start + millis - (int) GameTimer.currentTime(); remaining >= 0; remaining = start + millis - (int) GameTimer.currentTime()) {
            try {
                Thread.sleep(remaining);
            } catch (Exception e1) {
            }
        }
    }

    public void destroyApp(boolean unconditional) {
        // Taking lock keeps this from running in the middle of a frame. Players are stopped only
        // once loading has finished.
        synchronized (lock) {
            timer.reset();
            clearThreadSlot(2);
            if (loading) {
                stopAllPlayers();
                showScreen();
            }
        }
    }
}
