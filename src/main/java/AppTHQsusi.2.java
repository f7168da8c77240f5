import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable {
    /**
     * The loaders resolve resources through this instance's class, so it must be set before they
     * run.
     */
    private static AppTHQsusi instance;
    protected static int screenWidth;
    protected static int screenHeight;
    private static int[] bufferInts = new int[72];
    private static TrackInfo[] slots = new TrackInfo[27];
    private static boolean paused;
    private static int[] colOffsets = new int[]{0, 3, 0};
    private static int[] counters;
    private static byte[] dataBuffer2;
    private static DataInputStream dataStream;
    private static int audioPosition;
    private static int[] colorTable2;
    private static byte[][] frameTables;
    private static byte[][] frameHeaders;
    private static byte[][] animationData2;
    private static byte[][] animationExtras;
    private static Image[] frames;
    private static byte[] frameTypes;
    private static int comboCount;
    private static short[][] animationData;
    private static byte[][] glyphOffsets;
    private static int[] heights;
    private static int[] buffer;
    private static int bestScore;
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

    // Reads the entry with the given index from a resource made of length-prefixed blocks into dataBuffer2.
    private static int readResourceEntry(String path, int index, boolean flag) {
        int size = 0;
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(instance.getClass().getResourceAsStream(path));
            size = stream.readUnsignedShort();
            for (int i = 0; size > 0; ) {
                if (i != index) {
                    stream.skipBytes(size);
                    size = stream.readUnsignedShort();
                    i++;
                    continue;
                }
                stream.readFully(dataBuffer2, 0, size);
                break;
            }
            stream.close();
        } catch (Exception e) {
        }
        return size;
    }

    /**
     * readFully throws EOFException if the stream ends early, so the returned count is always the
     * full request.
     */
    private static int readBytes(DataInputStream stream, byte[] data, int offset, int count) throws IOException {
        stream.readFully(data, offset, count);
        return count;
    }

    static final void drawSprite(Graphics graphics, int index, int x, int y) {
        drawRegion(graphics, index, x, y, 0);
    }

    static final void drawRegion(Graphics graphics, int index, int x, int y, int tick) {
        // Table byte 2 is the anchor and byte 3 the timing. The words at 4 and 6 are the draw
        // offset, the words at 8 and 10 the cell width and height, and byte 12 the special mode.
        int x2 = x + readShort2(frameTables[index], 4);
        int y2 = y + readShort2(frameTables[index], 6);
        int spriteW = getSpriteWidth(index);
        int spriteH = getSpriteHeight(index);
        byte flags = frameTables[index][2];
        int frameCount = getFrameCount(index);
        int special = frameTables[index][12] & 0xFF;
        // A nonzero byte 12 bypasses animation. Cases 1-4 draw boxes, and the rest draw one
        // preloaded image centred on x2, hanging below y2 for 6-8 and standing on it otherwise.
        // Anchor 0 is treated as TOP|LEFT.
        if (special > 0) {
            switch (special) {
                case 1:
                    drawFrame(15781321, graphics, x2, y2, spriteW, spriteH, tick);
                    return;
                case 2:
                    drawFrame(15781321, graphics, x2, y2, spriteW, spriteH, tick);
                    return;
                case 3:
                    drawBevelBox(graphics, x2, y2, spriteW, spriteH, tick);
                    return;
                case 4:
                    drawBevelBox(graphics, x2, y2, spriteW, spriteH, tick);
                    return;
                case 5:
                    graphics.drawImage(decodedImage5, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 6:
                    graphics.drawImage(cursorImage, x2 - (spriteW >> 1), y2, 0);
                    return;
                case 7:
                    graphics.drawImage(bannerImage, x2 - (spriteW >> 1), y2, 0);
                    return;
                case 8:
                    graphics.drawImage(decodedImage8, x2 - (spriteW >> 1), y2, 0);
                    return;
                case 9:
                    graphics.drawImage(decodedImage9, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 10:
                    graphics.drawImage(decodedImage10, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 11:
                    graphics.drawImage(iconImage, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 12:
                    graphics.drawImage(decodedImage12, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 13:
                    graphics.drawImage(backdrop, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 14:
                    graphics.drawImage(decodedImage14, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 15:
                    graphics.drawImage(decodedImage15, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 16:
                    graphics.drawImage(decodedImage16, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 17:
                    graphics.drawImage(decodedImage17, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 18:
                    graphics.drawImage(decodedImage18, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 19:
                    graphics.drawImage(decodedImage19, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 20:
                    graphics.drawImage(cursorImage2, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 21:
                    graphics.drawImage(cursorImage3, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 22:
                    graphics.drawImage(decodedImage22, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 23:
                    graphics.drawImage(decodedImage23, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 24:
                    graphics.drawImage(decodedImage24, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 25:
                    graphics.drawImage(decodedImage25, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 26:
                    graphics.drawImage(decodedImage26, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 27:
                    graphics.drawImage(decodedImage27, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 28:
                    graphics.drawImage(decodedImage28, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 29:
                    graphics.drawImage(decodedImage29, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 30:
                    graphics.drawImage(decodedImage30, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                case 31:
                    graphics.drawImage(decodedImage31, x2 - (spriteW >> 1), y2 - spriteH, 0);
                    return;
                default:
                    return;
            }
        }
        // Frame duration: high bit means the low 7 bits are in units of ten ticks.
        int divisor;
        // The low 7 bits must be nonzero whenever the table has parts, or the division below
        // throws.
        byte timing = frameTables[index][3];
        if ((timing & 0x80) != 0) {
            divisor = (timing & 0x7F) * 10;
        } else {
            divisor = timing & 0x7F;
        }
        // Without parts, the tick itself is used as the frame or cell number.
        int frame = tick;
        byte rotations = 0;
        if (frameCount > 0) {
            // Each part is 7 bytes from offset 15: the frame number at +0, rotation bits at +2,
            // and x and y offsets at +3 and +5. With timing 0x83 (30 ticks per frame), tick 95 and
            // 4 parts select part 3 at offset 36.
            int frameOffset = 15 + (tick / divisor) % frameCount * 7;
            rotations = frameTables[index][frameOffset + 2];
            x2 += readShort2(frameTables[index], frameOffset + 3);
            y2 += readShort2(frameTables[index], frameOffset + 5);
            frame = readShort2(frameTables[index], frameOffset + 0);
        }
        boolean flag = false;
        Image image = null;
        int width = 0;
        int height = 0;
        // The test is true only with two or more image words, since the table length is 17 +
        // 7*parts + 2*words. With fewer words, image 0 is treated as a sheet of cells when it fits
        // the sprite box in neither orientation.
        if (frameTables[index].length > 15 + frameCount * 7 + 2 + 3) {
            flag = false;
        } else {
            image = getPartImage(index, 0);
            width = image.getWidth();
            height = image.getHeight();
            if (spriteW == 0 || spriteH == 0) {
                flag = false;
            } else if (width <= spriteW && height <= spriteH) {
                flag = false;
            } else if (height <= spriteW && width <= spriteH) {
                flag = false;
            } else {
                flag = true;
            }
        }
        if (flag) {
            // The image is a sheet of cells; clip to the cell and draw the whole sheet offset.
            if ((flags & 8) > 0) {
                x2 -= spriteW;
            } else if ((flags & 1) > 0) {
                x2 -= spriteW >> 1;
            }
            if ((flags & 32) > 0) {
                y2 -= spriteH;
            } else if ((flags & 2) > 0) {
                y2 -= spriteH >> 1;
            }
            int oldClipX = graphics.getClipX();
            int oldClipY = graphics.getClipY();
            int oldClipW = graphics.getClipWidth();
            int oldClipH = graphics.getClipHeight();
            int imgWidth = image.getWidth();
            int imgHeight = image.getHeight();
            // Cells run left to right, then wrap to the next row. For a 64x32 sheet with 16x16
            // cells there are 4 per row, so frame 6 starts at 32, 16. Rows past the sheet's height
            // wrap back to the top.
            int srcX = (frame % (imgWidth / spriteW)) * spriteW;
            int srcY = (frame / (imgWidth / spriteW)) * spriteH % imgHeight;
            // Clipping to the intersection of the cell and the current clip keeps neighbouring
            // cells hidden; the old clip is restored after drawing.
            int clipX2 = max(x2, oldClipX);
            int clipY2 = max(y2, oldClipY);
            setClipRect(graphics, clipX2, clipY2, min(x2 + spriteW, oldClipX + oldClipW) - clipX2, min(y2 + spriteH, oldClipY + oldClipH) - clipY2);
            boolean flag2 = false;
            int swap = 0;
            // Maps the cell's source position into the coordinates of the rotated sheet. Quarter
            // and three-quarter turns swap the sheet's width and height, which flag2 records for
            // the mirror step.
            switch (rotations & 3) {
                case 0:
                    break;
                case 1:
                    swap = srcY;
                    srcY = imgWidth - srcX - spriteW;
                    srcX = swap;
                    flag2 = true;
                    break;
                case 2:
                    srcX = imgWidth - srcX - spriteW;
                    srcY = imgHeight - srcY - spriteH;
                    break;
                case 3:
                    swap = srcX;
                    srcX = imgHeight - srcY - spriteH;
                    srcY = swap;
                    flag2 = true;
                    break;
            }
            // Mirroring reflects the cell within the rotated sheet, using the swapped dimensions
            // when flag2 is set, so the chosen cell still lands at x2, y2 under the clip.
            switch (rotations & 12) {
                case 0:
                    x2 -= srcX;
                    y2 -= srcY;
                    break;
                case 4:
                    x2 -= flag2 ? imgHeight - (srcX + spriteH) : imgWidth - (srcX + spriteW);
                    y2 -= srcY;
                    break;
                case 8:
                    x2 -= srcX;
                    y2 -= flag2 ? (imgWidth - (srcY + spriteW)) : (imgHeight - (srcY + spriteH));
                    break;
                case 12:
                    x2 -= flag2 ? imgHeight - (srcX + spriteH) : imgWidth - (srcX + spriteW);
                    y2 -= flag2 ? (imgWidth - (srcY + spriteW)) : (imgHeight - (srcY + spriteH));
                    break;
            }
            // Quarter turns go into the low bits as degrees, and the two mirror bits move up to
            // 0x2000 and 0x4000. For example, rotations 6 gives 90 | 0x2000 = 8282.
            int transform = ((rotations & 3) * 90) | ((rotations & 0xC) << 11);
            if (transform == 0) {
                graphics.drawImage(image, x2, y2, 20);
            } else {
                drawDirectImage(graphics, image, x2, y2, 20, transform);
            }
            setClipRect(graphics, oldClipX, oldClipY, oldClipW, oldClipH);
        } else {
            image = getPartImage(index, frame);
            int transform = ((rotations & 3) * 90) | ((rotations & 0xC) << 11);
            if (transform == 0) {
                // Without a sheet, the table's anchor byte is passed straight to drawImage.
                graphics.drawImage(image, x2, y2, flags);
            } else {
                drawDirectImage(graphics, image, x2, y2, flags, transform);
            }
        }
    }

    static final int getFrameCount(int index) {
        return readUnsignedShort2(frameTables[index], 13);
    }

    private static int getSpriteWidth(int index) {
        return readUnsignedShort2(frameTables[index], 8);
    }

    private static int getSpriteHeight(int index) {
        return readUnsignedShort2(frameTables[index], 10);
    }

    private static Image getPartImage(int frameIndex, int partIndex) {
        int num = getRecordWordAt(frameIndex, partIndex);
        return frames[num];
    }

    /**
     * frameTables must already hold at least as many slots as the resource has tables; this method
     * fills it but does not create it. Any exception stops loading silently and leaves the arrays
     * partly filled.
     */
    private static void loadOutfits() {
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/outfits"));
            stream.skipBytes(3);
            frameHeaders = new byte[comboCount = stream.readUnsignedShort()][];
            frameTypes = new byte[comboCount];
            frames = new Image[comboCount];
            for (int i = 0; i < comboCount; i++) {
                // Bytes 2-4 come from this record. Bytes 0, 1 and 5 are filled later from each
                // table that references the header, and when several do, the last one wins.
                byte[] header = new byte[6];
                readBytes(stream, header, 2, 3);
                frameHeaders[i] = header;
            }
            int tableCount = stream.readUnsignedShort();
            stream.readByte();
            for (int i = 0; i < tableCount; i++) {
                byte[] head = new byte[13];
                readBytes(stream, head, 0, 13);
                int partCount = stream.readUnsignedShort();
                byte[] parts = new byte[partCount * 7];
                readBytes(stream, parts, 0, partCount * 7);
                int wordCount = stream.readUnsignedShort();
                byte[] words = new byte[wordCount << 1];
                readBytes(stream, words, 0, wordCount << 1);
                // Layout: 13-byte head, part count, 7-byte parts, word count, 2-byte words.
                byte[] table = new byte[15 + partCount * 7 + 2 + (wordCount << 1)];
                frameTables[i] = table;
                System.arraycopy(head, 0, table, 0, 13);
                table[13] = (byte) (partCount >> 8);
                table[14] = (byte) partCount;
                System.arraycopy(parts, 0, table, 15, partCount * 7);
                table[15 + partCount * 7] = (byte) (wordCount >> 8);
                table[15 + partCount * 7 + 1] = (byte) wordCount;
                System.arraycopy(words, 0, table, 15 + partCount * 7 + 2, wordCount << 1);
                // The table is stored in frameTables before this loop because these helpers
                // receive only the index. Every index they yield must be below comboCount.
                int recordCount = getRecordWord(i);
                for (int j = 0; j < recordCount; j++) {
                    int index = getRecordWordAt(i, j);
                    frameHeaders[index][0] = head[0];
                    frameHeaders[index][1] = head[1];
                    frameHeaders[index][5] = head[12];
                }
            }
            int animCount = stream.readUnsignedShort();
            animationData2 = new byte[animCount][];
            animationExtras = new byte[animCount][];
            for (int i = 0; i < animCount; i++) {
                int length = stream.readUnsignedShort() * 3;
                byte[] data = new byte[length];
                readBytes(stream, data, 0, length);
                animationData2[i] = data;
                int extraLength = stream.readUnsignedShort();
                // Entries with no extras stay null in animationExtras.
                if (extraLength > 0) {
                    byte[] extra = new byte[extraLength];
                    readBytes(stream, extra, 0, extraLength);
                    animationExtras[i] = extra;
                }
            }
            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * Stops as soon as loadNextFrame returns true, so one call may cover only part of the work.
     * Returns true, after closing and dropping dataStream, only once audioPosition reaches
     * comboCount.
     */
    private static boolean finishOutfitLoad() {
        boolean num1 = false;
        for (; audioPosition < comboCount && !num1; ) {
            num1 = loadNextFrame();
        }
        if (audioPosition == comboCount) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }
            dataStream = null;
            return true;
        }
        return false;
    }
}
