import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable {
    private static boolean initialized = false;
    /**
     * Per-call time budget for loading steps, compared against GameTimer.currentTime differences.
     */
    static int frameBudget = 60;
    private static GameCanvas canvas;
    private static Display display;
    private static AppTHQsusi instance;
    private static Object lock = new Object();
    private static int frameCounter;
    protected static int screenWidth;
    private static int[] bufferInts = new int[72];
    protected static final Object[] stringTable = new Object[27];
    private static FadeController[] effects = new FadeController[1];
    private static boolean paused;
    private static final int[] lookupTable = new int[513];
    private static String resourcePath;
    private static int[] counters;
    private static byte[] dataBuffer2;
    private static DataInputStream dataStream;
    private static int cursorX;
    private static int audioPosition;
    private static int audioOffset;
    private static int[] colorTable2;
    private static boolean tutorialDone;
    private static boolean looping;
    private static boolean audioLoaded2;
    private static boolean busy;
    private static long lastInputTime;
    private static boolean busy2;
    private static boolean forceReload;
    private static byte[][] frameTables;
    private static Image[] frames;
    private static byte[] frameTypes;
    private static int comboCount;
    private static boolean hasPrevious;
    private static int comboTimer;
    private static int currentScreen;
    private static int[] heights;
    private static int nextScreen;
    private static int sideIndex;
    private static byte[][] mapData;
    private static boolean hasWon;
    private static int animationFrame;
    private static int nextAction;
    private static int challengeCount;
    private static byte[] challengeA;
    private static byte[] challengeB;
    private static byte[] challengeC;
    private static byte[] challengeD;
    private static byte[] challengeE;
    private static int levelIndex;
    private static int challengeIndex;
    private static int bestScore;
    private static int metaObjectCount;
    private static int[] metaObjectX;
    private static int[] metaObjectY;
    private static int metaLevelCount;
    private static int[] metaLevelLinks;
    private static int metaEndIndex;
    private static int cellSize;
    private static int bottomRow;
    private static int metaKeyB;
    private static int focusIndex5;
    private static int metaModeA;
    private static int metaModeB;
    private static int effectMode;
    private static int charSpacing;
    private static int columnCount2;
    private static byte[] bitmapA;
    private static byte[] bitmapB;
    private static byte[] bitmapC;
    private static byte[] bitmapD;
    private static byte columnCount;
    private static byte columnCountA;
    private static byte[] columnIndex;
    private static byte[] columnCellsA;
    private static byte columnCountB;
    private static byte[] columnCellsB;
    private static int colorA;
    private static int colorB;
    private static int colorC;
    private static int colorD;
    private static int colorE;
    private static int demonCount;
    private static byte[][] demonVectors;
    private static byte[] demonSpeeds;
    private static byte[] demonTimers;
    private static int[] demonStateA;
    private static int[] demonStateB;
    private static int[] demonStateC;
    private static int[] demonStateD;
    private static int itemTotal;
    private static int[] recipeData;
    static int activeCount;
    private static Image decodedImage5;
    private static Image cursorImage;
    private static Image bannerImage;
    private static Image decodedImage8;
    private static Image decodedImage9;
    private static Image decodedImage10;
    private static Image iconImage;
    private static Image cursorImage2;
    private static Image cursorImage3;
    private static Image decodedImage22;
    private static Image decodedImage12;
    private static Image backdrop;
    private static Image decodedImage14;
    private static Image decodedImage15;
    private static Image decodedImage16;
    private static Image decodedImage17;
    private static Image decodedImage18;
    private static Image decodedImage19;
    private static Image decodedImage23;
    private static Image decodedImage24;
    private static Image decodedImage25;
    private static Image decodedImage26;
    private static Image decodedImage27;
    private static Image decodedImage28;
    private static Image decodedImage29;
    private static Image decodedImage30;
    private static Image decodedImage31;
    private static int pendingEvents;
    private static int eventArg;

    // Handles at most one pending event per call; returns true once none are left.
    private boolean processPendingEvents() {
        // Bits are tested from the lowest up, so lower events are handled first when several are
        // pending.
        for (int event = 0; event < 32; event++) {
            int flag = 1 << event;
            boolean pending = (pendingEvents & flag) != 0;
            if (pending) {
                // The bit is cleared before the handler runs, so an event whose handler throws is
                // not retried.
                pendingEvents &= ~flag;
                counters[1] = counters[1] + 1;
            }
            if (!pending) {
                continue;
            } else {
                switch (flag) {
                    case 1:
                        saveState("gd");
                        break;
                    case 2:
                        // Each word is 4 bytes and each item 16 words; a 1024-byte resource gives
                        // 256 words, 16 items and an itemTotal of 13.
                        int recipeWords = readResourceSize("/recipedata") >> 2;
                        itemTotal = recipeWords / 16;
                        recipeData = new int[recipeWords];
                        for (int i = 0; i < recipeWords; i++) {
                            recipeData[i] = readInt(dataBuffer2, i << 2);
                        }
                        itemTotal -= 3;
                        break;
                    case 4:
                        readResourceSize("/demondata");
                        // Byte 0 is skipped; byte 1 holds the count and 5-byte records follow from
                        // byte 2 (three vector bytes, speed, timer), so 3 demons use bytes 2 to
                        // 16.
                        demonCount = dataBuffer2[1];
                        demonVectors = new byte[demonCount][3];
                        demonSpeeds = new byte[demonCount];
                        demonTimers = new byte[demonCount];
                        int offset3 = 2;
                        for (int i2 = 0; i2 < demonCount; i2++) {
                            for (int j = 0; j < 3; j++) {
                                int offset4 = offset3 + 1;
                                demonVectors[i2][j] = dataBuffer2[offset3];
                                offset3 = offset4;
                            }
                            demonSpeeds[i2] = dataBuffer2[offset3];
                            demonTimers[i2] = dataBuffer2[offset3 + 1];
                            offset3 += 2;
                        }
                        demonStateA = new int[3];
                        demonStateB = new int[3];
                        demonStateC = new int[3];
                        demonStateD = new int[3];
                        break;
                    case 8:
                        int offset5 = 0;
                        // Each object is 8 bytes, an int X then an int Y; an 80-byte resource
                        // gives 10 objects.
                        metaObjectCount = (readResourceSize("/metaobjectdata") >> 2) >> 1;
                        metaObjectX = new int[metaObjectCount];
                        metaObjectY = new int[metaObjectCount];
                        for (int i3 = 0; i3 < metaObjectCount; i3++) {
                            metaObjectX[i3] = readInt(dataBuffer2, offset5);
                            metaObjectY[i3] = readInt(dataBuffer2, offset5 + 4);
                            offset5 += 8;
                        }
                        break;
                    case 16:
                        // levelIndex counts from 1, while the entries count from 0.
                        int level = levelIndex - 1;
                        sideIndex = 0;
                        int offset6 = 0;
                        // The entry is read as rows of 49 bytes; mapData has to hold at least that
                        // many rows of 49.
                        sideIndex = readResourceEntry("/tutorialdata", level, false) / 49;
                        for (int row = 0; row < sideIndex; row++) {
                            for (int col = 0; col < 49; col++) {
                                int offset7 = offset6 + 1;
                                mapData[row][col] = dataBuffer2[offset6];
                                offset6 = offset7;
                            }
                        }
                        break;
                    case 32:
                        int index = challengeIndex;
                        int offset8 = 0;
                        int dataSize = readResourceEntry("/challengedata", index, false);
                        // Only entry 0 is parsed; any other index consumes the event without
                        // loading anything.
                        if (index == 0) {
                            int blockSize = dataSize / 4;
                            challengeCount = blockSize;
                            challengeA = new byte[blockSize];
                            challengeB = new byte[challengeCount];
                            challengeC = new byte[challengeCount];
                            challengeD = new byte[challengeCount];
                            challengeE = new byte[challengeCount];
                            // Each record is 4 bytes, read into A, B, D and E in that order.
                            for (int i4 = 0; i4 < blockSize; i4++) {
                                int offset9 = offset8 + 1;
                                challengeA[i4] = dataBuffer2[offset8];
                                int offset10 = offset9 + 1;
                                challengeB[i4] = dataBuffer2[offset9];
                                int offset11 = offset10 + 1;
                                challengeD[i4] = dataBuffer2[offset10];
                                offset8 = offset11 + 1;
                                challengeE[i4] = dataBuffer2[offset11];
                            }
                            break;
                        } else {
                            break;
                        }
                    case 64:
                        loadSaveRecord("gd");
                        break;
                    case 128:
                        saveState("susigf");
                        break;
                    case 256:
                        resetGameState();
                        saveState("gd");
                        break;
                    case 512:
                        loadSaveRecord("susigf");
                        break;
                    case 1024:
                        int level2 = activeCount;
                        int offset12 = 0;
                        metaLevelCount = 0;
                        // All 128 links are reset to -1 before the new level is read.
                        for (int i5 = 0; i5 < 128; i5++) {
                            metaLevelLinks[i5] = -1;
                        }
                        readResourceEntry("/metaleveldata", level2, false);
                        metaEndIndex = level2 + 471;
                        // Layout: three mode bytes, five RGB triples from byte 3, then charSpacing
                        // at byte 18 and the column count at byte 19, with cell bytes from byte
                        // 20.
                        int offset13 = offset12 + 1;
                        metaModeA = dataBuffer2[offset12];
                        int offset14 = offset13 + 1;
                        metaModeB = dataBuffer2[offset13];
                        int offset15 = offset14 + 1;
                        effectMode = dataBuffer2[offset14];
                        for (int group = 0; group < 5; group++) {
                            int offset16 = offset15 + 1;
                            int offset17 = offset16 + 1;
                            int offset18 = offset17 + 1;
                            // The colour bytes are masked with 255 so values above 127 stay
                            // positive.
                            int rgb = packRgb(dataBuffer2[offset15] & 255, dataBuffer2[offset16] & 255, dataBuffer2[offset17] & 255);
                            switch (group) {
                                case 0:
                                    colorA = rgb;
                                    break;
                                case 1:
                                    colorB = rgb;
                                    break;
                                case 2:
                                    colorC = rgb;
                                    break;
                                case 3:
                                    colorD = rgb;
                                    break;
                                case 4:
                                    colorE = rgb;
                                    break;
                            }
                            offset15 = offset18;
                        }
                        int offset19 = offset15 + 1;
                        charSpacing = dataBuffer2[offset15];
                        int offset20 = offset19 + 1;
                        // The count bytes are read signed; a stored value of 128 or more comes out
                        // negative and its loop reads nothing.
                        columnCount2 = dataBuffer2[offset19];
                        for (int i6 = 0; i6 < columnCount2; i6++) {
                            int offset21 = offset20 + 1;
                            encodeCell(bitmapA, i6, dataBuffer2[offset20]);
                            offset20 = offset21;
                        }
                        for (int i7 = 0; i7 < columnCount2; i7++) {
                            int offset22 = offset20 + 1;
                            encodeCell(bitmapB, i7, dataBuffer2[offset20]);
                            offset20 = offset22;
                        }
                        for (int i8 = 0; i8 < columnCount2; i8++) {
                            int offset23 = offset20 + 1;
                            encodeCell(bitmapC, i8, dataBuffer2[offset20]);
                            offset20 = offset23;
                        }
                        // The fourth array is copied raw, not passed through encodeCell.
                        for (int i9 = 0; i9 < columnCount2; i9++) {
                            int offset24 = offset20 + 1;
                            bitmapD[i9] = dataBuffer2[offset20];
                            offset20 = offset24;
                        }
                        int offset25 = offset20 + 1;
                        columnCountB = dataBuffer2[offset20];
                        for (int i10 = 0; i10 < columnCountB; i10++) {
                            int offset26 = offset25 + 1;
                            encodeCell(columnCellsB, i10, dataBuffer2[offset25]);
                            offset25 = offset26;
                        }
                        int offset27 = offset25 + 1;
                        columnCount = dataBuffer2[offset25];
                        for (int i11 = 0; i11 < columnCount; i11++) {
                            int offset28 = offset27 + 1;
                            encodeCell(columnIndex, i11, dataBuffer2[offset27]);
                            offset27 = offset28;
                        }
                        int offset29 = offset27 + 1;
                        columnCountA = dataBuffer2[offset27];
                        for (int i12 = 0; i12 < columnCountA; i12++) {
                            int offset30 = offset29 + 1;
                            encodeCell(columnCellsA, i12, dataBuffer2[offset29]);
                            offset29 = offset30;
                        }
                        // A mode outside 0 to 3 leaves both values from the previous level.
                        switch (metaModeA) {
                            case 0:
                                bottomRow = 69;
                                metaKeyB = 70;
                                break;
                            case 1:
                                bottomRow = 67;
                                metaKeyB = 68;
                                break;
                            case 2:
                                bottomRow = 74;
                                metaKeyB = 75;
                                break;
                            case 3:
                                bottomRow = 65;
                                metaKeyB = 66;
                                break;
                        }
                        switch (metaModeB) {
                            case 1:
                                focusIndex5 = 71;
                                break;
                            case 2:
                                focusIndex5 = 72;
                                break;
                            case 3:
                                focusIndex5 = 73;
                                break;
                            default:
                                // -1 is still passed to enqueue below.
                                focusIndex5 = -1;
                                break;
                        }
                        cellSize = 48;
                        enqueue(bottomRow);
                        enqueue(metaKeyB);
                        enqueue(focusIndex5);
                        break;
                    case 2048:
                        resetGameState();
                        saveState("gd");
                        break;
                    case 4096:
                        changeLocale(currentScreen);
                        readGameLink();
                        readFreeContentLink();
                        break;
                }
                if (pendingEvents == 0) {
                    return true;
                }
                return false;
            }
        }
        // Reached only when no bit was set at all.
        if (pendingEvents == 0) {
            return true;
        }
        return false;
    }

    /**
     * Same as loadScreen with no extra sound list.
     */
    private static boolean tryLoad(int id, int eventMask) {
        return loadScreen(id, eventMask, null);
    }

    // Loads resources for a screen step by step within the frame budget; returns true once everything is ready.
    private static boolean loadScreen(int id, int eventMask, int[] requiredSounds) {
        // eventArg is overwritten on every call, but its flags are queued only in the setup call
        // below; a mask passed while a load is already under way is not added to pendingEvents.
        eventArg = eventMask;
        int[] requiredSounds2 = requiredSounds;
        int id2 = id;
        boolean finishLoading = false;
        int i = 0;
        while (true) {
            if (i >= 1) {
                // While the fade effect is playing nothing loads; progress is shown as 0 of 1 and
                // the call returns false.
                break;
            } else if (effects[0] != null && effects[0].isPlaying(true)) {
                finishLoading = true;
                break;
            } else {
                i++;
            }
        }
        if (finishLoading) {
            counters[0] = 1;
            counters[1] = 0;
            return false;
        }
        long startTime = GameTimer.currentTime();
        // The first call of a load only records the start time, queues the events and drops cached
        // images, then returns; the real work starts on the next call.
        if (!busy2) {
            lastInputTime = startTime;
            // Only the low 24 bits are event flags; the top 8 bits of the mask are not queued.
            int waitMask = eventArg & 16777215;
            int messageCount = 0;
            if (waitMask != 0) {
                pendingEvents |= waitMask;
                int messageCount2 = 0;
                int bits = waitMask;
                // count the set bits
                while (bits != 0) {
                    // ~(-bits) equals bits - 1, so this clears the lowest set bit; for 0b1010 the
                    // loop runs twice, leaving 0b1000 and then 0.
                    bits &= ~(-bits);
                    messageCount2++;
                }
                messageCount = 0 + messageCount2;
            }
            // Bit 8 of the screen id keeps the cached images; without it they are all released.
            if ((id2 & 8) == 0) {
                decodedImage5 = null;
                cursorImage = null;
                bannerImage = null;
                decodedImage8 = null;
                decodedImage9 = null;
                decodedImage10 = null;
                iconImage = null;
                cursorImage2 = null;
                cursorImage3 = null;
                decodedImage22 = null;
                decodedImage12 = null;
                backdrop = null;
                decodedImage14 = null;
                decodedImage15 = null;
                decodedImage16 = null;
                decodedImage17 = null;
                decodedImage18 = null;
                decodedImage19 = null;
                decodedImage23 = null;
                decodedImage24 = null;
                decodedImage25 = null;
                decodedImage26 = null;
                decodedImage27 = null;
                decodedImage28 = null;
                decodedImage29 = null;
                decodedImage30 = null;
                decodedImage31 = null;
            }
            busy = messageCount == 0;
            if (!busy) {
                counters[0] = messageCount;
                counters[1] = 0;
            }
            busy2 = true;
            return false;
        }
        // Same id, same sound list and no forced reload mean this is the same load, so it carries
        // on; anything else falls through and plans the load again.
        if (!forceReload && id2 == cursorX) {
            boolean sameSounds;
            if (requiredSounds2 != null && colorTable2 != null) {
                sameSounds = requiredSounds2.length == colorTable2.length;
                for (int k = requiredSounds2.length - 1; sameSounds && k >= 0; k--) {
                    if (requiredSounds2[k] != colorTable2[k]) {
                        sameSounds = false;
                    }
                }
            } else {
                // Two null lists count as equal; a null list against a non-null one never does.
                sameSounds = requiredSounds2 == null && colorTable2 == null;
            }
            if (sameSounds) {
                // Loading counts as finished only when frames, sounds, texts and queued events are
                // all done and at least 1000 time units have passed since the setup call, so the
                // loading screen never closes sooner; busy2 and eventArg are then cleared so the
                // next call starts a fresh setup.
                if (tutorialDone && looping && audioLoaded2 && busy) {
                    if (startTime - lastInputTime >= 1000L) {
                        busy2 = false;
                        eventArg = 0;
                        nextScreen = 71;
                        return true;
                    }
                    return false;
                }
                // The stages run strictly in order (frames, audio, texts, events), one step at a
                // time, until the frame budget runs out; the do-while does at least one step even
                // with a zero budget.
                int budget = frameBudget;
                boolean working;
                do {
                    if (!looping) {
                        looping = loadNextFrame();
                        working = true;
                    } else if (!audioLoaded2) {
                        // The audio stream is opened once per load, and the read positions restart
                        // at zero with it.
                        if (dataStream == null) {
                            dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/audio"));
                            audioOffset = 0;
                            audioPosition = 0;
                        }
                        audioLoaded2 = loadNextSound();
                        working = true;
                    } else if (!tutorialDone) {
                        prepareTextLoad();
                        tutorialDone = loadNextText();
                        working = true;
                    } else if (!busy) {
                        busy = instance.processPendingEvents();
                        working = true;
                    } else {
                        working = false;
                    }
                } while (working && GameTimer.currentTime() - startTime < budget);
                return false;
            }
        }
        forceReload = false;
        cursorX = id2;
        if (requiredSounds2 != null) {
            if (colorTable2 == null || colorTable2.length != requiredSounds2.length) {
                colorTable2 = new int[requiredSounds2.length];
            }
            // The list is copied so later changes to the caller's array cannot affect the
            // comparison on the next call.
            System.arraycopy(requiredSounds2, 0, colorTable2, 0, requiredSounds2.length);
        } else {
            colorTable2 = null;
        }
        // With no queued events the progress counters restart; otherwise the event count from
        // setup is kept and the totals below add to it.
        if (busy) {
            counters[0] = 0;
            counters[1] = 0;
        }
        int needOutfits = 0;
        // frameTypes is reused as a mark array, so it is cleared before marking.
        for (int i2 = 0; i2 < comboCount; i2++) {
            frameTypes[i2] = 0;
        }
        for (int i3 = 0; i3 < 171; i3++) {
            boolean spriteAvailable = frameTables[i3] != null;
            boolean spriteNeeded = false;
            if (spriteAvailable) {
                // A table entry is needed when its glyph bits share a bit with the screen id, or
                // when its index is in the sound list; only entries with a table are checked.
                if ((readGlyphBits(6, i3, 0) & cursorX) != 0) {
                    spriteNeeded = true;
                } else if (colorTable2 != null) {
                    for (int k = colorTable2.length - 1; k >= 0; k--) {
                        if (colorTable2[k] == i3) {
                            spriteNeeded = true;
                            break;
                        }
                    }
                }
            }
            if (spriteNeeded) {
                int count = getRecordWord(i3);
                for (int j = 0; j < count; j++) {
                    // A frame shared by several needed entries is marked once, so it is counted
                    // and loaded once.
                    frameTypes[getRecordWordAt(i3, j)] = 1;
                }
            }
        }
        // Unmarked frames are released; marked frames that are not loaded yet add to the count of
        // frames still to load.
        for (int i4 = 0; i4 < comboCount; i4++) {
            if (frameTypes[i4] == 0) {
                frames[i4] = null;
            } else if (frames[i4] == null) {
                needOutfits++;
            }
        }
        audioPosition = 0;
        hasPrevious = true;
        looping = needOutfits == 0;
        int soundsToLoad = 0;
        for (int i5 = 0; i5 < 27; i5++) {
            boolean soundNeeded = isSlotUsable(i5);
            if (soundNeeded) {
                soundsToLoad++;
            }
            if (!soundNeeded) {
                stringTable[i5] = null;
                // Any effect still holding the track of a dropped slot is released, so no player
                // is left on data that is gone.
                for (int x = 0; x < 1; x++) {
                    if (!(effects[x] == null || effects[x].getTrack() == null)) {
                        TrackInfo track = effects[x].getTrack();
                        if (track.resourceIndex == i5) {
                            effects[x].releasePlayer();
                            effects[x].track = null;
                        }
                    }
                }
            }
        }
        audioLoaded2 = soundsToLoad == 0;
        int g3 = countAvailableNames();
        tutorialDone = g3 == 0;
        // The progress total adds frames, sounds and texts to the event count set during setup;
        // counters[1] counts handled events against it.
        counters[0] += needOutfits + soundsToLoad + g3;
        return false;
    }

    /**
     * Maps 1 to 5 onto 128 doubled each step (3 gives 512); any other flag gives -1.
     */
    private static int flagToSize(int flag) {
        int outfitIndex = -1;
        switch (flag) {
            case 1:
                outfitIndex = 128;
                break;
            case 2:
                outfitIndex = 256;
                break;
            case 3:
                outfitIndex = 512;
                break;
            case 4:
                outfitIndex = 1024;
                break;
            case 5:
                outfitIndex = 2048;
                break;
        }
        return outfitIndex;
    }

    /**
     * Loads the current screen again with event 4096 queued, which redoes the locale and both
     * links.
     */
    private static void enterSpecialScreenLoad() {
        loadScreen(cursorX, 4096, null);
    }

    /**
     * Loads the current screen again with no events queued.
     */
    private static void resetScreenLoad() {
        loadScreen(cursorX, 0, null);
    }
}
