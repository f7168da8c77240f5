import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQsusi extends MIDlet implements Runnable {
  private static boolean activeFlag = false;
  
  protected static int state;
  
  private static int[] slotValues = new int[72];
  
  private static boolean pendingFlag;
  
  private static int[] currentSettings = { 0, 3, 0 };
  
  private static int[] defaultSettings = { 0, 3, 0 };
  
  private static int[] pendingSettings = { -1, -1, -1 };
  
  private static String[] textCache = new String[513];
  
  private static byte[] recordBuffer;
  
  private static boolean dataLoaded;
  
  private static byte[][] resourceData;
  
  private static byte[][] imageData;
  
  private static Image[] images;
  
  private static boolean resourcesReady;
  
  private static byte[] paletteData;
  
  private static short[][] frameTable;
  
  private static byte[][] fontInfo;
  
  private static Font[] fonts;
  
  private static char[] charMap;
  
  private static String pendingText;
  
  private static long startTime;
  
  private static byte[][] tableData;
  
  private static byte[][] tableColumnSizes;
  
  private static short[] tableRowCounts;
  
  private static int[] pixelBuffer;
  
  private static int translucentColor;
  
  private static int languageCount;
  
  private static String languageCode;
  
  private static int languageIndex;
  
  private static String availableLanguages;
  
  private static int savedClipX;
  
  private static int savedClipY;
  
  private static int savedClipWidth;
  
  private static int savedClipHeight;
  
  private static final Control[] controls;
  
  private static short[] lineLengths;
  
  private static char currentStyle;
  
  private static int maxLineWidth;
  
  private static String[] localizedTexts;
  
  private static int activeControlRow;
  
  private static int[] tempValues;
  
  private static int entryCount;
  
  private static int gameValue6;
  
  private static int gameValue7;
  
  private static byte[] entries;
  
  private static int statValue3;
  
  private static int statValue5;
  
  private static int statValue4;
  
  private static int statValue6;
  
  private static boolean statFlag;
  
  private static int statValue10;
  
  private static int statValue9;
  
  private static int spareValue;
  
  private static int statValue7;
  
  private static int statValue8;
  
  private static int statValue11;
  
  private static int statValue12;
  
  static boolean[] unlockFlags;
  
  private static int statValue1;
  
  private static int statValue2;
  
  private static int gameValue12;
  
  private static int statValue13;
  
  private static int[] groupTotals;
  
  private static int[][] groupValues;
  
  private static int gameValue4;
  
  private static int gameValue5;
  
  private static boolean gameFlag9;
  
  static int gameValue8;
  
  private static boolean gameFlag8;
  
  private static boolean gameFlag2;
  
  private static boolean gameFlag1;
  
  private static int gameValue9;
  
  private static int gameValue10;
  
  private static boolean gameFlag3;
  
  private static boolean gameFlag6;
  
  private static boolean gameFlag4;
  
  private static boolean gameFlag5;
  
  private static int gameValue1;
  
  private static int gameValue2;
  
  private static int gameValue3;
  
  private static int gameValue11;
  
  private static boolean gameFlag7;
  
  private static Image bufferImage;
  
  // Serializes the named record into the record buffer and stores it as record 1 of its record store.
  private static void saveRecord(String name) {
    String storeName = new StringBuffer().append("susi").append(name).toString();
    try {
      byte[] buffer = recordBuffer;
      int length;
      if (name.equals("la")) {
        length = 0;
        buffer[length++] = (byte)languageIndex;
      } else if (name.equals("gd")) {
        int offset = 0;
        offset = writeBoolean(buffer, offset, gameFlag1);
        offset = writeBoolean(buffer, offset, gameFlag2);
        offset = writeBoolean(buffer, offset, gameFlag3);
        offset = writeBoolean(buffer, offset, gameFlag4);
        offset = writeBoolean(buffer, offset, gameFlag5);
        offset = writeBoolean(buffer, offset, gameFlag6);
        offset = writeInt(buffer, offset, gameValue1);
        offset = writeInt(buffer, offset, gameValue2);
        offset = writeInt(buffer, offset, gameValue3);
        offset = writeInt(buffer, offset, gameValue4);
        offset = writeInt(buffer, offset, gameValue5);
        offset = writeInt(buffer, offset, gameValue6);
        offset = writeInt(buffer, offset, gameValue7);
        // The number of entry bytes depends on entryCount, so every field after them shifts; a
        // reader must know the same count to find those fields.
        for (int index = 0; index < entryCount; index++)
          offset = writeByte(buffer, offset, entries[index]); 
        offset = writeInt(buffer, offset, gameValue8);
        offset = writeInt(buffer, offset, gameValue9);
        offset = writeInt(buffer, offset, gameValue10);
        offset = writeBoolean(buffer, offset, gameFlag7);
        offset = writeInt(buffer, offset, gameValue11);
        offset = writeInt(buffer, offset, gameValue12);
        for (int index = 0; index < 64; index++)
          offset = writeBoolean(buffer, offset, unlockFlags[index]); 
        offset = writeBoolean(buffer, offset, gameFlag8);
        offset = writeBoolean(buffer, offset, gameFlag9);
        // writeByte returns the offset after the byte, so the trailing settings byte is counted in
        // the record length.
        length = writeByte(buffer, offset, (byte)currentSettings[1]);
      } else if (name.equals("susigf")) {
        int offset = 0;
        offset = writeInt(buffer, offset, statValue1);
        offset = writeInt(buffer, offset, statValue2);
        offset = writeInt(buffer, offset, statValue3);
        offset = writeInt(buffer, offset, statValue4);
        offset = writeInt(buffer, offset, statValue5);
        offset = writeInt(buffer, offset, statValue6);
        offset = writeInt(buffer, offset, statValue7);
        offset = writeInt(buffer, offset, statValue8);
        offset = writeInt(buffer, offset, statValue9);
        offset = writeInt(buffer, offset, statValue10);
        offset = writeInt(buffer, offset, statValue11);
        offset = writeInt(buffer, offset, statValue12);
        offset = writeInt(buffer, offset, statValue13);
        offset = writeBoolean(buffer, offset, statFlag);
        // The 7x7 grid is written row by row, calling getGridCell with column first.
        for (int row = 0; row < 7; row++) {
          for (int column = 0; column < 7; column++)
            offset = writeByte(buffer, offset, (byte)getGridCell(column, row)); 
        } 
        // Each of the 3 groups is its total followed by its 7 values, 32 bytes per group.
        for (int group = 0; group < 3; group++) {
          offset = writeInt(buffer, offset, groupTotals[group]);
          for (int index = 0; index < 7; index++)
            offset = writeInt(buffer, offset, groupValues[group][index]); 
        } 
        length = offset;
      } else {
        length = 0;
      } 
      RecordStore store;
      // The record store is created on first use, so the first save adds the record (which RMS
      // numbers 1) and every later save overwrites record 1 in place.
      if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() == 0) {
        store.addRecord(recordBuffer, 0, length);
      } else {
        store.setRecord(1, recordBuffer, 0, length);
      } 
      store.closeRecordStore();
    } catch (Exception exception) {}
  }
  
  private static boolean readBoolean(byte[] data, int offset) {
    if (data[offset] != 0)
      return true; 
    return false;
  }
  
  private static byte readByte(byte[] data, int offset) {
    return data[offset];
  }
  
  private static int readInt(byte[] data, int offset) {
    // Big-endian; the unmasked first byte only fills the top 8 bits, so bytes FF 00 00 01 give
    // -16777215.
    return data[offset] << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
  }
  
  private static short readShort(byte[] data, int offset) {
    // Signed, so FF FE gives -2, where readUnsignedShort gives 65534.
    return (short)(data[offset] << 8 | data[offset + 1] & 0xFF);
  }
  
  private static int readUnsignedShort(byte[] data, int offset) {
    return (data[offset] & 0xFF) << 8 | data[offset + 1] & 0xFF;
  }
  
  private static int writeBoolean(byte[] data, int offset, boolean value) {
    data[offset++] = (byte)(value ? 1 : 0);
    return offset;
  }
  
  private static int writeByte(byte[] data, int offset, int value) {
    data[offset++] = (byte)value;
    return offset;
  }
  
  private static int writeInt(byte[] data, int offset, int value) {
    data[offset++] = (byte)(value >> 24);
    data[offset++] = (byte)(value >> 16);
    data[offset++] = (byte)(value >> 8);
    data[offset++] = (byte)value;
    return offset;
  }
  
  // Tables are stored column by column; each column has its own byte width and the first byte is signed.
  private static int readPackedValue(int table, int row, int column) {
    byte[] data = tableData[table];
    int rowCount = tableRowCounts[table] & 0xFFFF;
    byte size = tableColumnSizes[table][column];
    int offset = 0;
    // Columns are stored one after another, so a column starts after all rows of the earlier ones;
    // with 10 rows and earlier column widths 1 and 2, column 2 starts at byte 30.
    for (int previous = 0; previous < column; previous++)
      offset += rowCount * tableColumnSizes[table][previous]; 
    int position = offset + row * size;
    int value = 0;
    for (int index = 0; index < size; index++) {
      int part = data[position + index];
      // Only the first byte keeps its sign, so a 2-byte cell 0xFF 0x10 reads as -240.
      if (index > 0)
        part &= 0xFF; 
      value = value << 8 | part;
    } 
    return value;
  }
  
  /**
   * Fixed point with 12 fraction bits: 1 becomes 4096.
   */
  static final int toFixed(int value) {
    return value << 12;
  }
  
  private static int fixedMul(int first, int second) {
    // The product is formed in a long so large operands don't overflow before the shift; 2.0 * 1.5
    // is 8192 * 6144 >> 12 = 12288.
    return (int)((long)first * second >> 12);
  }
  
  private static Image loadImage(String path) {
    try {
      return Image.createImage(path);
    } catch (Exception exception) {
      return null;
    } 
  }
  
  private static void drawImageDirect(Graphics graphics, Image image, int x, int y, int anchor, int manipulation) {
    DirectUtils.getDirectGraphics(graphics).drawImage(image, x, y, anchor, manipulation);
  }
  
  // Builds an RGB image from palette indices, applying rotation (bits 0-1) and vertical (bit 3) and horizontal (bit 2) mirroring.
  private static Image createIndexedImage(byte[] pixels, int width, int height, byte[] palette, byte[] alpha, int transform) {
    int[] rgb = pixelBuffer;
    int alphaCount = 0;
    // The alpha table starts with a 4-byte big-endian count; the per-index alpha bytes begin at
    // offset 8.
    if (alpha != null)
      alphaCount = (alpha[0] & 0xFF) << 24 | (alpha[1] & 0xFF) << 16 | (alpha[2] & 0xFF) << 8 | alpha[3] & 0xFF; 
    boolean rotated = (transform & 0x3) == 1 || (transform & 0x3) == 3;
    int outWidth = rotated ? height : width;
    int outHeight = rotated ? width : height;
    byte[] source;
    // An untransformed image reads the source pixels directly without a copy.
    if (transform == 0) {
      source = pixels;
    } else {
      byte[] transformed = new byte[width * height];
      switch (transform & 0x3) {
        // Source (x, y) goes to row outHeight-x-1, column y, so the top-right pixel lands at the
        // top-left; a 4x2 image becomes 2x4.
        case 1:
          for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++)
              transformed[(outHeight - x - 1) * outWidth + y] = pixels[y * width + x]; 
          } 
          break;
        case 2:
          for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++)
              transformed[(height - y - 1) * width + (width - x - 1)] = pixels[y * width + x]; 
          } 
          break;
        case 3:
          // Source (x, y) goes to row x, column outWidth-y-1, so the top-left pixel lands at the
          // top-right.
          for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++)
              transformed[x * outWidth + (outWidth - y - 1)] = pixels[y * width + x]; 
          } 
          break;
        default:
          System.arraycopy(pixels, 0, transformed, 0, width * height);
          break;
      } 
      // Both mirrors work in output coordinates, after the rotation.
      if ((transform & 0x8) != 0) {
        int half = outHeight >> 1;
        for (int x = 0; x < outWidth; x++) {
          for (int y = 0; y < half; y++) {
            int top = y * outWidth + x;
            int bottom = (outHeight - y - 1) * outWidth + x;
            byte swap = transformed[top];
            transformed[top] = transformed[bottom];
            transformed[bottom] = swap;
          } 
        } 
      } 
      if ((transform & 0x4) != 0) {
        int half = outWidth >> 1;
        for (int y = 0; y < outHeight; y++) {
          for (int x = 0; x < half; x++) {
            int left = y * outWidth + x;
            int right = y * outWidth + outWidth - x - 1;
            byte swap = transformed[left];
            transformed[left] = transformed[right];
            transformed[right] = swap;
          } 
        } 
      } 
      source = transformed;
    } 
    for (int y = 0; y < outHeight; y++) {
      for (int x = 0; x < outWidth; x++) {
        int rowStart = y * outWidth;
        int index = source[rowStart + x] & 0xFF;
        int alphaIndex = index + 8;
        int paletteIndex = index * 3;
        // Indices below the alpha count take their own alpha; otherwise index 0 is fully
        // transparent and all other indices are opaque (0xFF000000).
        rgb[rowStart + x] = ((index < alphaCount) ? ((alpha[alphaIndex] & 0xFF) << 24) : ((index == 0) ? 0 : -16777216)) | (palette[paletteIndex] & 0xFF) << 16 | (palette[paletteIndex + 1] & 0xFF) << 8 | palette[paletteIndex + 2] & 0xFF;
      } 
    } 
    // pixelBuffer is shared and must hold at least outWidth * outHeight entries.
    return Image.createRGBImage(pixelBuffer, outWidth, outHeight, true);
  }
  
  static final void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
    int color;
    // Drawing is opaque unless the color's RGB equals translucentColor's, in which case
    // translucentColor's alpha is used.
    if (((color = graphics.getColor() | 0xFF000000) & 0xFFFFFF) == (translucentColor & 0xFFFFFF))
      color = translucentColor; 
    DirectUtils.getDirectGraphics(graphics).fillTriangle(x1, y1, x2, y2, x3, y3, color);
  }
  
  private void changeLanguage(int index) {
    // Language data is reloaded and the text cache cleared only when a language was already set;
    // the first choice just sets and saves it.
    boolean firstSelection = (languageCode == null);
    setLanguage(index);
    saveRecord("la");
    if (!firstSelection) {
      closeLanguageData();
      openLanguageData();
      for (int i = 0; i < 513; i++)
        textCache[i] = null; 
      System.gc();
    } 
  }
  
  private static String getText(int id) {
    int language;
    if (languageCode == null) {
      language = 0;
    } else {
      language = indexOfItem("en,de,es,fr,it", languageCode);
    } 
    // Each text holds one comma-separated entry per language in the order en,de,es,fr,it; with no
    // language set the first entry is used.
    return getItem(localizedTexts[id], language, ',');
  }
  
  private static String getLanguageName(int index) {
    return getItem("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", indexOfItem("en,de,es,fr,it", getItem(availableLanguages, index, ',')), ',');
  }
  
  private static int indexOfItem(String list, String item) {
    int count = countItems(list);
    for (int i = 0; i < count; i++) {
      if (getItem(list, i, ',').equals(item))
        return i; 
    } 
    return -1;
  }
  
  private static int countItems(String list) {
    int count = 0;
    int position = -1;
    // Every comma found, except one at position 0, counts, plus one for the final search that
    // returns -1; "en,de,es,fr,it" counts 5.
    do {
      if ((position = list.indexOf(",", position + 1)) != 0)
        count++; 
    } while (position != -1);
    return count;
  }
  
  private static void detectLanguage() {
    String locale;
    if ((locale = getLocaleLanguage()) != null)
      for (int i = 0; i < languageCount; i++) {
        if (getItem(availableLanguages, i, ',').equals(locale)) {
          setLanguage(i);
          return;
        } 
      }  
    // -1 marks that no device language matched the available ones.
    languageIndex = -1;
  }
  
  private static String getLocaleLanguage() {
    String locale = null;
    try {
      locale = System.getProperty("microedition.locale");
    } catch (Exception exception) {}
    if (locale != null && !locale.equals("")) {
      int separator;
      // The region part is dropped, so "de-DE" or "de_DE" becomes "de".
      if ((separator = locale.indexOf('-')) == -1)
        separator = locale.indexOf('_'); 
      if (separator != -1)
        locale = locale.substring(0, separator); 
      if (!locale.equals("") && "en,de,es,fr,it".indexOf(locale) != -1) {
        if (locale.equals("ml"))
          locale = "en"; 
        return locale;
      } 
    } 
    return null;
  }
  
  // Selects a language, wrapping around at both ends of the list.
  private static void setLanguage(int index) {
    // Wraps by one step only: -1 selects the last language and languageCount selects the first.
    if (index < 0)
      index = languageCount - 1; 
    if (index >= languageCount)
      index = 0; 
    languageIndex = index;
    languageCode = getItem(availableLanguages, languageIndex, ',');
  }
  
  static final void saveClip(Graphics graphics) {
    savedClipX = graphics.getClipX();
    savedClipY = graphics.getClipY();
    savedClipWidth = graphics.getClipWidth();
    savedClipHeight = graphics.getClipHeight();
  }
  
  static final void restoreClip(Graphics graphics) {
    setClip(graphics, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
  }
  
  private static void setClip(Graphics graphics, int x, int y, int width, int height) {
    graphics.setClip(x, y, width, height);
  }
  
  static final void clipRect(Graphics graphics, int x, int y, int width, int height) {
    graphics.clipRect(x, y, width, height);
  }
  
  private static void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
    graphics.drawLine(x1, y1, x2, y2);
  }
  
  static final void setColor(Graphics graphics, int color) {
    graphics.setColor(color);
  }
  
  private static void drawRect(Graphics graphics, int x, int y, int width, int height) {
    graphics.drawRect(x, y, width, height);
  }
  
  static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
    // Sizes of zero or less draw nothing.
    if (width > 0 && height > 0)
      graphics.fillRect(x, y, width, height); 
  }
  
  static final void drawOval(Graphics graphics, int x, int y, int width, int height) {
    graphics.drawArc(x, y, width, height, 0, 360);
  }
  
  private static void fillOval(Graphics graphics, int x, int y, int width, int height) {
    graphics.fillArc(x, y, width, height, 0, 360);
  }
  
  static final void drawArc(Graphics graphics, int x, int y, int width, int height, int startAngle, int arcAngle) {
    graphics.drawArc(x, y, width, height, startAngle, arcAngle);
  }
  
  private static void drawHorizontalLine(Graphics graphics, int x1, int y, int x2) {
    graphics.drawLine(x1, y, x2, y);
  }
  
  static final void drawVerticalLine(Graphics graphics, int x, int y1, int y2) {
    graphics.drawLine(x, y1, x, y2);
  }
  
  private static int rgb(int red, int green, int blue) {
    return red << 16 | green << 8 | blue;
  }
  
  // Linear blend of two colors, amount in 0..256.
  static final int blendColor(int from, int to, int amount) {
    // Red and blue are blended together in one int, since green's masked-out gap keeps them apart,
    // and green separately; blending 0x000000 to 0xFF00FF at 128 gives 0x7F007F.
    return (from & 0xFF00FF) + (((to & 0xFF00FF) - (from & 0xFF00FF)) * amount >> 8) & 0xFF00FF | (from & 0xFF00) + (((to & 0xFF00) - (from & 0xFF00)) * amount >> 8) & 0xFF00;
  }
  
  private static Control getActiveControl() {
    int entry;
    // Column 2 of table 0 holds a type in the low byte, where 1 marks a control, and the control
    // slot in the next byte.
    if (((entry = readPackedValue(0, activeControlRow, 2)) & 0xFF) != 1)
      return null; 
    return controls[entry >> 8 & 0xFF];
  }
  
  private static void registerControl(Control control, int slot, long time, int value, int unused, int parameter) {
    // The third configure argument is always 0, and the unused argument is ignored.
    control.configure(time, value, 0, parameter);
    controls[slot] = control;
  }
  
  private static void drawWrappedText(Graphics graphics, int x, int y, int width, int height, String text, int font, int fontStyle, int anchor) {
    drawWrappedText(graphics, 0, y, width, height, text, font, fontStyle, anchor, true);
  }
  
  static final void drawWrappedText(Graphics graphics, int x, int y, int width, int height, String text, int font, int fontStyle, int anchor, boolean checkFormatting) {
    boolean formatted = false;
    if (checkFormatting)
      formatted = hasFormatting(text); 
    int totalHeight = layoutLines(width, height, text, font, fontStyle);
    int start = 0;
    int currentFont = -1;
    short lineLength;
    for (int line = 0; line < 20 && (lineLength = lineLengths[line]) >= 0; line++) {
      // The font is resolved again at each line start because formatting codes may switch it.
      int lineHeight = getLineHeight(currentFont = resolveFont(currentFont, text, start, font, fontStyle));
      // The vertical offset is applied once, before the first line: with height 100, total 40 and
      // line height 20, bit 0x2 moves y down by 50 - 20 + 10 = 40.
      if (line == 0)
        if ((anchor & 0x2) != 0) {
          y = y + (height >> 1) - (totalHeight >> 1) + (lineHeight >> 1);
        } else if ((anchor & 0x20) != 0) {
          y = y + height - totalHeight + lineHeight;
        }  
      drawTextLine(graphics, currentFont, text, start, lineLength, -1, x, y, anchor, formatted, width);
      y += lineHeight;
      start += lineLength;
    } 
  }
  
  // Splits the text into at most 20 lines; returns the total height, or more than the available height if it overflows.
  static final int layoutLines(int width, int height, String text, int font, int fontStyle) {
    int totalHeight = 0;
    int position = 0;
    int line = 0;
    int currentFont = -1;
    int length = text.length();
    // Stops once the lines used reach the height, so the last line may overflow it; a result above
    // height signals the text did not fit.
    while (line < 20 && position < length && totalHeight < height) {
      int lineHeight = getLineHeight(currentFont = resolveFont(currentFont, text, position, font, fontStyle));
      lineLengths[line] = (short)measureLine(currentFont, width, text, position);
      totalHeight += lineHeight;
      position += lineLengths[line];
      line++;
    } 
    // Hitting 20 lines counts as overflow even if the text ended there.
    if (line >= 20)
      return height + 1; 
    // -1 ends the drawing loop; a full 20-line layout needs no marker because that loop stops at
    // 20.
    for (; line < 20; line++)
      lineLengths[line] = -1; 
    return totalHeight;
  }
  
  // Returns how many characters from start fit on one line, breaking at spaces, hyphens, soft hyphens or a '|'.
  static final int measureLine(int font, int maxWidth, String text, int start) {
    int length;
    if ((length = text.length()) >= 1 && start < length) {
      int breakPosition = -1;
      boolean lineBreak = false;
      int position = start;
      int kerning = 0;
      scanStyle(text, start - 2);
      // Italic style starts the line with a 32-pixel indent.
      int width = ('i' == currentStyle) ? 32 : 0;
      while (!lineBreak && width < maxWidth && position < length) {
        char ch;
        // Text in braces is a formatting code and takes no width; each 't' inside moves to the
        // next 32-pixel tab stop, for example from 40 to 64.
        if ((ch = text.charAt(position)) == '{') {
          position++;
          for (; ch != '}' && position < length; position++) {
            if ((ch = text.charAt(position)) == 't')
              width = width / 32 + 1 << 5; 
          } 
          continue;
        } 
        int widthBefore = width + kerning;
        byte kerningMode;
        // Kerning applies only to fonts whose first info byte is 1, and each character's kerning
        // is added before the next character's width.
        kerning = ((kerningMode = fontInfo[font][0]) != 0 && kerningMode == 1) ? getKerning(font, ch) : 0;
        width = widthBefore + getCharWidth(font, ch);
        if (ch != ' ' && ch != '\t') {
          // A hyphen allows a break after it unless it follows a space or a closing brace.
          if (position > 0 && ch == '-' && width < maxWidth) {
            char previous;
            if ((previous = text.charAt(position - 1)) != ' ' && previous != '}') {
              breakPosition = position;
              if (width > maxLineWidth)
                maxLineWidth = width; 
            } 
            position++;
            continue;
          } 
          // A soft hyphen or zero-width space that fits marks a break and takes no width; its
          // width and kerning are taken back off.
          if ((ch != '\u00ad' && ch != '\u200b') || width >= maxWidth) {
            // '|' forces a line break and is consumed with the line.
            if (ch == '|') {
              lineBreak = true;
              position++;
              continue;
            } 
            if (0 < width && width < maxWidth)
              position++; 
            continue;
          } 
          breakPosition = position;
          if (width > maxLineWidth)
            maxLineWidth = width; 
          position++;
          width -= getCharWidth(font, ch) + kerning;
          continue;
        } 
        if (position < length - 1) {
          char next;
          // A space before a digit allows a break only when the previous character is not a digit,
          // which keeps digit groups on one line.
          if ((next = text.charAt(position + 1)) >= '0' && next <= '9') {
            char previous;
            if (position > 0 && ((previous = text.charAt(position - 1)) < '0' || previous > '9')) {
              breakPosition = position;
              if (width > maxLineWidth)
                maxLineWidth = width; 
            } 
          } else if (next != ':' && next != '?' && next != '!') {
            breakPosition = position;
            if (width > maxLineWidth)
              maxLineWidth = width; 
          } 
        } else {
          breakPosition = position;
          if (width > maxLineWidth)
            maxLineWidth = width; 
        } 
        position++;
      } 
      skipSpaces: {
        // Spaces at the cut are taken onto this line; otherwise the line goes back to just after
        // the last break, or is cut mid-word if no break was found.
        if (!lineBreak && position < length) {
          char ch;
          if ((ch = text.charAt(position)) == ' ' || ch == '\t')
            while (true) {
              if ((ch != ' ' && ch != '\t') || position >= length)
                break skipSpaces; 
              position++;
              if (position < length)
                ch = text.charAt(position); 
            }  
          if (breakPosition > -1)
            position = breakPosition + 1; 
        } 
      } 
      // maxLineWidth keeps the widest line measured so far and is never reset here.
      if (width < maxWidth && width > maxLineWidth)
        maxLineWidth = width; 
      return position - start;
    } 
    return 0;
  }
}
