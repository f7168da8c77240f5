import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable {

    private static boolean initialized = false;
    private static AppTHQsusi instance;
    protected static Graphics screenGraphics;
    protected static int screenWidth;
    protected static int screenHeight;
    private static int[] bufferInts = new int[72];
    private static Entity[] entities = new Entity[27];

    private static int[] colOffsets = {
        0x0, 0x3, 0x0};

    private static int[] counters;
    private static byte[] dataBuffer2;
    private static DataInputStream dataStream;
    private static int audioPosition;
    private static byte[][] frameTables;
    private static byte[][] frameHeaders;
    private static byte[][] animationData2;
    private static byte[][] animationExtras;
    private static Image[] frames;
    private static byte[] frameTypes;
    private static boolean hasPrevious;
    private static byte[] dataBuffer3;
    private static int comboTimer;
    private static int dropTimer;
    private static boolean needsRedraw;
    private static byte[][] glyphOffsets;
    private static short[][] alternateRanges;
    private static byte[][] charWidths;
    private static Font[] fonts;
    private static char[] charBuffer;
    private static int[] levelLengths;
    private static int[] heights;
    private static int[] levelLengths2;
    private static boolean paused2;
    private static int[] buffer;
    private static int charHeight;
    private static int charSpacing;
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
    private static Image backdropImage;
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

    private static boolean loadNextFrame() {
        boolean success = false;
        try {
            if (dataStream == null) {
                dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
                dataStream.skipBytes(5);
            }
            int frameId = getFrameId(audioPosition);
            if (audioPosition != 0 && getFrameId(audioPosition - 1) != frameId) {
                needsRedraw = false;
                if (hasPrevious) {
                    // skip the pixel data of the previous image block
                    comboTimer = dataStream.readUnsignedShort();
                    dropTimer = dataStream.readUnsignedShort();
                    int skipCount = comboTimer * dropTimer;
                    dataStream.skipBytes(skipCount);
                }
                hasPrevious = true;
            }
            boolean needsUpdate = isFrameShared(frameId, audioPosition);
            if (frameTypes[audioPosition] == 1 && frames[audioPosition] == null) {
                hasPrevious = false;
                int imageSlot;
                boolean imageLoaded = needsUpdate;
                int paletteIndex = (frameHeaders[audioPosition][0] & 0xff) << 8 | frameHeaders[audioPosition][1] & 0xff;
                int format = frameHeaders[audioPosition][2] & 0xff;
                if (!imageLoaded) {
                    comboTimer = dataStream.readUnsignedShort();
                    dropTimer = dataStream.readUnsignedShort();
                    needsRedraw = true;
                    dataBuffer3 = dataBuffer2;
                    readBytes(dataStream, dataBuffer3, 0, comboTimer * dropTimer);
                }
                byte[] palette = animationData2[paletteIndex];
                byte[] extras = animationExtras[paletteIndex];
                Image drawnImage = null;
                if ((imageSlot = frameHeaders[audioPosition][5] & 0xff) > 0) {
                    // images with a slot number go into their own field instead of the frame table
                    switch (imageSlot) {
                        case 5:
                            decodedImage5 = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        case 6:
                            cursorImage = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        case 7:
                            bannerImage = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        case 8:
                            decodedImage8 = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        case 9:
                            decodedImage9 = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        case 10:
                            decodedImage10 = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        case 11:
                            iconImage = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        case 12:
                            decodedImage12 = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        case 13:
                            backdropImage = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        case 14:
                            decodedImage14 = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        case 15:
                            decodedImage15 = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        case 16:
                            decodedImage16 = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        case 17:
                            decodedImage17 = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        case 18:
                            decodedImage18 = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        case 19:
                            decodedImage19 = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        case 20:
                            cursorImage2 = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        case 21:
                            cursorImage3 = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        case 22:
                            decodedImage22 = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        case 23:
                            decodedImage23 = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        case 24:
                            decodedImage24 = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        case 25:
                            decodedImage25 = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        case 26:
                            decodedImage26 = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        case 27:
                            decodedImage27 = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        case 28:
                            decodedImage28 = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        case 29:
                            decodedImage29 = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        case 30:
                            decodedImage30 = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        case 31:
                            decodedImage31 = renderImage(palette, extras, comboTimer, dropTimer, dataBuffer3);
                            break;
                        default:
                            break;
                    }
                } else {
                    drawnImage = decodeImage(dataBuffer3, comboTimer, dropTimer, palette, extras, format);
                }
                ++counters[1];
                frames[audioPosition] = drawnImage;
                success = true;
            }
        } catch (Exception e) {
        }
        ++audioPosition;

        return success;
    }

    private static boolean isFrameShared(int frame, int frameIndex) {
        if (needsRedraw && frameIndex > 0 && frame == getFrameId(frameIndex - 1)) {
            if (frames[frameIndex - 1] != null) {
                return true;
            }
            return isFrameShared(frame, frameIndex - 1);
        }
        return false;
    }

    private static int getFrameId(int frameIndex) {
        return (frameHeaders[frameIndex][3] & 0xff) << 8 | frameHeaders[frameIndex][4] & 0xff;
    }

    private static int getRecordWord(int frame) {
        byte[] table = frameTables[frame];
        int offset = 15 + getFrameCount(frame) * 7;
        return (table[offset] & 0xff) << 8 | table[offset + 1] & 0xff;
    }

    private static int getRecordWordAt(int frame, int recordIndex) {
        byte[] table = frameTables[frame];
        int base = 15 + getFrameCount(frame) * 7;
        int recordCount = (table[base] & 0xff) << 8 | table[base + 1] & 0xff;
        int offset = base + 2 + (recordIndex % recordCount) * 2;
        return (table[offset] & 0xff) << 8 | table[offset + 1] & 0xff;
    }

    private static int drawText(int fontIndex, String text, int x, int y, int anchor) {
        return drawString(fontIndex, screenGraphics, text, x, y, anchor);
    }

    private static int drawStyledText(int fontIndex, Graphics graphics, Object text, int charIndex, int charCount, int x, int y, int flags) {
        switch (charWidths[fontIndex][0]) {
            case 0:
                if (charCount == 0) {
                    return 0;
                }
                int color = (charWidths[fontIndex][2] & 0xff) << 16 | (charWidths[fontIndex][3] & 0xff) << 8 | charWidths[fontIndex][4] & 0xff;
                graphics.setColor(color);
                Font font = fonts[fontIndex];
                graphics.setFont(font);
                if ((flags & 0x2) != 0) {
                    flags ^= 0x2;
                    flags |= 0x10;
                    y -= getFontHeight(fontIndex) / 2;
                }
                y += charWidths[fontIndex][6];
                boolean isString = text instanceof String;
                byte spacing;
                if ((spacing = charWidths[fontIndex][5]) != 0) {
                    int origX = x;
                    while (charCount > 0) {
                        char ch = isString ? ((String) text).charAt(charIndex) : ((char[]) (char[]) text)[charIndex];
                        graphics.drawChar(ch, x, y, flags);
                        x += font.charWidth(ch) + spacing;
                        ++charIndex;
                        --charCount;
                    }
                    return x - origX - spacing;
                }
                if (isString) {
                    String str = (String) text;
                    if (charBuffer == null || charBuffer.length < str.length()) {
                        charBuffer = new char[max(1000, str.length())];
                    }
                    str.getChars(0, str.length(), charBuffer, 0);
                    graphics.drawChars(charBuffer, charIndex, charCount, x, y, flags);
                    return font.substringWidth(str, charIndex, charCount);
                }
                graphics.drawChars((char[]) (char[]) text, charIndex, charCount, x, y, flags);
                return font.charsWidth((char[]) (char[]) text, charIndex, charCount);

            case 1:
                if (charCount == 0) {
                    return 0;
                }
                byte[] data = charWidths[fontIndex];
                boolean isString2 = text instanceof String;
                int drawY = y + data[3];
                int glyphSprite = getGlyphSprite(data);
                int overlaySprite = getOverlaySprite(data);
                boolean hasOverlay = data[9] != 0;
                int strHeight = getLineHeight(fontIndex);
                int cellWidth = getSpriteWidth(glyphSprite);
                byte overlayOffset = data[6];
                if ((flags & 0x8) > 0) {
                    x -= measureText2(fontIndex, text, charIndex, charCount);
                } else if ((flags & 0x1) > 0) {
                    x -= measureText2(fontIndex, text, charIndex, charCount) >> 1;
                }
                if ((flags & 0x20) > 0) {
                    drawY -= strHeight;
                } else if ((flags & 0x2) > 0) {
                    drawY -= strHeight >> 1;
                } else if ((flags & 0x40) > 0) {
                    drawY -= strHeight - data[4];
                }
                int startX = x;
                int extraSpacing = 0;
                for (int j = charIndex; j < charIndex + charCount; ++j) {
                    int charX = x + extraSpacing;
                    char ch = isString2 ? ((String) text).charAt(j) : ((char[]) (char[]) text)[j];
                    int glyph = getGlyphAdvance(fontIndex, ch);
                    extraSpacing = getCharSpacing(fontIndex, ch);
                    if (glyph == -2) {
                        // missing glyph: draw a red box
                        graphics.setColor(16711680);
                        fillRectangle(graphics, charX, drawY, cellWidth, strHeight);
                    } else if (glyph != -1) {
                        drawSpriteFlipped(graphics, glyphSprite, charX, drawY, glyph);
                        if (hasOverlay) {
                            byte rangeSet = charWidths[fontIndex][13];
                            short[] ranges = alternateRanges[rangeSet];
                            int rangeIndex = findRangeIndex(ranges, ch);
                            byte overlay = rangeIndex >= 0
                                    ? glyphOffsets[rangeSet][ranges[rangeIndex * 3 + 2] + ch - ranges[rangeIndex * 3]]
                                    : (byte) -1;
                            if (overlay != -1) {
                                drawSpriteFlipped(graphics, overlaySprite, charX, drawY + overlayOffset, overlay);
                            }
                        }
                    }
                    x = charX + getCharLeftBearing(fontIndex, ch);
                    if (glyph == -1 && j == charIndex + charCount - 1) {
                        x += extraSpacing;
                    }
                }
                if (charCount == 0) {
                    return 0;
                }
                return x - startX;
        }
        return 0;
    }

    private static int drawString(int fontIndex, Graphics graphics, String text, int x, int y, int anchor) {
        return drawStyledText(fontIndex, graphics, text, 0, text.length(), x, y, anchor);
    }

    private static int getCharAdvance(int fontIndex, char ch) {
        int val;
        switch (charWidths[fontIndex][0]) {
            case 0:
                val = fonts[fontIndex].charWidth(ch);
                break;
            case 1:
                val = getCharLeftBearing(fontIndex, ch);
                break;
            default:
                val = 0;
                break;
        }
        return val;
    }

    private static int getTextWidth(int fontIndex, Object text) {
        return text instanceof String ? measureText(fontIndex, text, '\u0000', ((String) text).length()) : measureText(fontIndex, text, '\u0000', ((char[]) (char[]) text).length);
    }

    private static int measureText(int fontIndex, Object charArray, int charIndex, int charCount) {
        switch (charWidths[fontIndex][0]) {
            case 0:
                if (charCount == 0) {
                    return 0;
                }
                boolean isString = charArray instanceof String;
                int endIndex = charIndex + charCount;
                boolean inBrace = (isString ? ((String) charArray).charAt(charIndex) : ((char[]) (char[]) charArray)[charIndex]) == '{';
                // skip leading {...} markup blocks
                while (charIndex < endIndex && inBrace) {
                    charIndex++;
                    if ((inBrace = (isString ? ((String) charArray).charAt(charIndex) : ((char[]) (char[]) charArray)[charIndex]) != '}') || ++charIndex >= endIndex) {
                        continue;
                    }
                    inBrace = (isString ? ((String) charArray).charAt(charIndex) : ((char[]) (char[]) charArray)[charIndex]) == '{';
                }
                charCount = endIndex - charIndex;
                if ((isString ? ((String) charArray).charAt(charIndex + charCount - 1) : ((char[]) (char[]) charArray)[charIndex + charCount - 1]) == '\u0020') {
                    --charCount;
                }
                byte spacing = charWidths[fontIndex][5];
                int width = charArray instanceof String ? fonts[fontIndex].substringWidth((String) charArray, charIndex, charCount) : fonts[fontIndex].charsWidth((char[]) (char[]) charArray, charIndex, charCount);
                return width + spacing * (charCount - 1);

            case 1:
                return measureText2(fontIndex, charArray, charIndex, charCount);
            default:
                return 0;
        }
    }

    static final int getFontHeight(int fontIndex) {
        switch (charWidths[fontIndex][0]) {
            case 0:
                return fonts[fontIndex].getHeight();

            case 1:
                return getLineHeight(fontIndex);
        }
        return 0;
    }

    private static boolean hasMissingGlyph(String text, int fontIndex) {
        int len = text.length();
        for (int i = 0; i < len; ++i) {
            char ch;
            switch (ch = text.charAt(i)) {
                case 123:
                case 124:
                case 125:
                case 173:
                case 8203:
                    continue;
            }
            int idx = getGlyphAdvance(fontIndex, ch);
            if (idx != -2) {
                continue;
            }
            return true;
        }
        return false;
    }

    private static final int loadGlyphTable(int nfontIndex, byte[][] glyphIndexTables, short[][] alternateCharTables, int p4) {
        int glyphCount = readShort2(dataBuffer2, (p4 += 2) - 2);
        if (glyphCount > 0) {
            short[] charTable = alternateCharTables[nfontIndex] = new short[27];
            glyphIndexTables[nfontIndex] = new byte[glyphCount];
            int offset = 0;
            byte rangeCount = dataBuffer2[p4++];
            for (int i = 0; i < rangeCount; ++i) {
                int rangeStart = readShort2(dataBuffer2, p4);
                p4 += 2;
                int rangeEnd = readShort2(dataBuffer2, p4);
                p4 += 2;
                System.arraycopy(dataBuffer2, p4, glyphIndexTables[nfontIndex], offset, rangeEnd - rangeStart + 1);
                p4 += rangeEnd - rangeStart + 1;
                charTable[i * 3] = (short) rangeStart;
                charTable[i * 3 + 1] = (short) rangeEnd;
                charTable[i * 3 + 2] = (short) offset;
                offset += rangeEnd - rangeStart + 1;
            }
            // range count, first char and last char of the table
            charTable[+24] = (short) rangeCount;
            charTable[+25] = charTable[0];
            charTable[+26] = charTable[--rangeCount * 3 + 1];
        }
        return p4;
    }
}
