import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQsusi extends MIDlet implements Runnable
{
	private static boolean libraryLoaded = false;
	private static Display display;
	private static AppTHQsusi instance;
	private static Object lock2 = new Object();
	private static byte[] buffer0;
	protected static Graphics g;
	protected static int SCREEN_WIDTH;
	private static int[] animationData20 = new int[0x48];
	private static final int[] eventQueue = new int[0x10];
	private static int eventCount;
	protected static final Object[] stringTable2 = new Object[0x1b];
	private static TrackInfo[] slots = new TrackInfo[0x1b];
	private static FadeController[] freeTracks = new FadeController[1];
	private static boolean[] channelEnabled = { false, true, false };
	private static boolean audioIndexLoaded;
	private static int[] channelLevel = { 0, 3, 0 };
	private static int[] colOffsets = { 0, 3, 0 };
	private static boolean[] channelChanged = new boolean[3];
	private static int[] activeIndices = { -1, -1, -1 };

	// Applies to channel 1 only.
	private static void setChannelVolume(int volume)
	{
		if (channelLevel[1] == volume)
			return;

		int oldVolume = channelLevel[1];
		if (volume == 0 && oldVolume != 0)
		{
			setChannelState(false, 1);

			channelLevel[1] = volume;

			return;
		}
		else
		if (volume != 0 && oldVolume == 0)
		{
			// Seeding colOffsets makes setChannelState restore this volume instead of the old one.
			colOffsets[1] = volume;

			setChannelState(true, 1);

			return;
		}

		// Only a change between two non-zero levels lands here and flags the channel.
		channelChanged[1] = true;
		channelLevel[1] = volume;
	}

	private static void enableChannel(boolean on)
	{
		setChannelState(on, 1);
	}

	static final boolean isChannelEnabled()
	{
		return channelEnabled[1];
	}

	private static final void queueEvent(int type, int id, int param, int duration)
	{
		int eventId = packEvent(type, id, param, duration);
		// When the 16 slots are full, the event is dropped.
		if (eventCount < eventQueue.length)
			eventQueue[eventCount++] = eventId;
	}

	// Layout: type in bits 28-31, id in bits 22-27, param from bit 15, duration in the low bits.
	private static final int packEvent(int type, int id, int param, int duration)
	{
		// Fields are not masked, so each must fit its slot: id 0 to 63, param below 128, duration
		// below 32768. Readers take the duration with 0x7fff.
		return (type << 28) | (id << 22) | (param << 15) | duration;
	}

	private static final void clearEvents(int count, int type, int id)
	{
		// Only the first count entries are scanned, and -1 matches any type or id. Cleared entries
		// become 0 and eventCount is unchanged.
		for (int i = 0; i < count; ++i)
			if ((type == -1 || ((eventQueue[i] & 0xf0000000) >> 28) == type) && (id == -1 || ((eventQueue[i] & 0xfc00000) >> 22) == id))
				eventQueue[i] = 0;
	}

	private static final boolean isEnabled(int channel)
	{
		return channelEnabled[channel];
	}

	private static final void stopAllPlayers()
	{
		for (int i = 0; i < freeTracks.length; ++i)
			if (freeTracks[i] != null && freeTracks[i].isPlaying(true))
				freeTracks[i].fadeOut(0);

		// Only channel 1's active index is cleared.
		activeIndices[1] = -1;
	}

	private static final void releaseSlot(int event)
	{
		// Event type minus 4 gives the channel, matching playChannel's channel + 4. An id of 63
		// matches every track on that channel.
		int k = (event & 0xfc00000) >> 22;
		int fadeMs = event & 0x7fff;
		int channel = ((event & 0xf0000000) >> 28) - 4;

		for (int j = 0; j < freeTracks.length; ++j)
			if (freeTracks[j] != null && freeTracks[j].isPlaying(true) && freeTracks[j].getTrack().baseVolume == channel && (k == 63 || freeTracks[j].getTrack().resourceIndex == k))
				freeTracks[j].fadeOut(fadeMs);

		if (channel != 0)
			activeIndices[channel] = -1;
	}

	static boolean isChannelChanged(int channel)
	{
		return channelChanged[channel];
	}

	private static void loadAudioIndex()
	{
		if (!audioIndexLoaded)
		{
			DataInputStream in = null;
			try
			{
				in = new DataInputStream(instance.getClass().getResourceAsStream("/audio"));

				in.skipBytes(3);
				int numTracks = in.readUnsignedByte();

				int dataLength = 4;
				int dataOffset;

				int fadeOutMs;
				for (int i = 0; i < numTracks; ++i)
				{
					++dataLength;
					if (in.readBoolean())
					{
						boolean loop = in.readBoolean();

						int baseVolume = in.readUnsignedByte();
						int volume = in.readUnsignedByte();
						int flags = in.readUnsignedByte();
						boolean skipPlay = in.readBoolean();
						int fadeInMs = in.readByte();

						dataLength += 6;

						// A fadeInMs byte of -1 means the entry owns its data. Any other value
						// names an earlier entry whose data offset is shared, and that entry must
						// already be loaded.
						int actualOffset = fadeInMs;

						if (fadeInMs == -1)
							actualOffset = i;

						// Here fadeOutMs holds the byte offset of this entry's data-size field,
						// which readSlotData seeks to. For example, a 4-byte header plus a first
						// entry with its own 100-byte block gives offset 4+1+6 = 11, and the next
						// entry starts at 11+4+100 = 115.
						fadeOutMs = dataLength;
						if (actualOffset != i)
							fadeOutMs = slots[actualOffset].fadeOutMs;

						slots[i] = new TrackInfo(i, baseVolume, volume, flags, loop, skipPlay, actualOffset, fadeOutMs);

						if (fadeInMs == -1)
						{
							dataOffset = in.readInt();
							in.skipBytes(dataOffset);
							dataLength += 4 + dataOffset;
						}
					}
				}
				in.close();

				for (int i2 = 0; i2 < freeTracks.length; ++i2)
					freeTracks[i2] = new AudioTrack();
			}
			catch (Exception e) {}

			// This is set even when reading failed, so loading is never retried.
			audioIndexLoaded = true;
		}
	}

	private static final byte[] readSlotData(TrackInfo track)
	{
		try
		{
			// The stream only moves forward. audioOffset is the current position, so slots must be
			// read in increasing offset order.
			dataStream.skipBytes(track.fadeOutMs - audioOffset);
			int size = dataStream.readInt();
			byte[] data = new byte[size];

			readFully(dataStream, data, 0, size);
			audioOffset = track.fadeOutMs + 4 + size;

			return data;
		}
		catch (Exception e) {}

		return null;
	}

	private static final boolean isSlotLinked(int baseIndex, int index)
	{
		return (stringTable2[index] == null && slots[index] != null && slots[index].fadeInMs == baseIndex);
	}

	/**
	 * This handles one slot per call and returns true once all are done and the stream is closed.
	 */
	private static boolean loadNextSlot()
	{
		if (audioPosition < slots.length)
		{
			boolean isBase = isSlotUsable(audioPosition);
			boolean needData = stringTable2[audioPosition] == null && isBase;

			boolean hasLinks = false;
			for (int i1 = audioPosition + 1; i1 < slots.length; ++i1)
			{
				if (isSlotLinked(audioPosition, i1))
				{
					hasLinks = true;
					break;
				}
			}
			if (needData || hasLinks)
			{
				Object data;

				// Data is needed or links exist at this point. With no need for it, this reuses
				// the owner's loaded array, so linked slots share the same object.
				if (!needData && (!hasLinks || stringTable2[audioPosition] != null))
					data = stringTable2[audioPosition];
				else
					data = readSlotData(slots[audioPosition]);

				if (needData)
					stringTable2[audioPosition] = data;

				if (hasLinks)
					for (int i1 = audioPosition + 1; i1 < slots.length; ++i1)
						if (isSlotLinked(audioPosition, i1))
							stringTable2[i1] = data;
			}

			// counters[1] counts usable slots processed, whether or not data was read.
			if (isBase)
				++counters[1];

			++audioPosition;
		}

		if (audioPosition == slots.length)
		{
			if (dataStream != null)
			{
				try
				{
					dataStream.close();
				}
				catch (Exception e) {}

				dataStream = null;
			}

			return true;
		}

		return false;
	}

	static final void playChannel(int channel)
	{
		if (channel != 1 && channel != 2)
			return;

		int currentIndex = activeIndices[channel];
		if (currentIndex == -1)
			return;

		TrackInfo trackInfo = slots[currentIndex];
		if (trackInfo == null)
			return;

		FadeController fadeController = findPlayer(currentIndex);
		if (fadeController == null)
			return;

		int volume = fadeController.targetVolume;
		// The stop for every track on the channel (id 63, no fade) is queued ahead of the restart
		// of a looping track at its current target volume.
		queueEvent(channel + 4, 63, 0, 0);
		if (trackInfo.loop)
			queueEvent(channel + 1, currentIndex, volume, 0);
	}

	private static boolean isSlotUsable(int index)
	{
		return (slots[index] != null && (lookupFlags(7, index, 0) & flagMask) != 0);
	}

	private static final FadeController findPlayer(int index)
	{
		for (int i = 0; i < freeTracks.length; ++i)
		{
			FadeController player = freeTracks[i];
			if (player != null && player.getTrack() != null && player.getTrack().resourceIndex == index && player.isPlaying(true))
				return player;
		}

		return null;
	}

	private static final void setChannelState(boolean on, int channel)
	{
		if (on == channelEnabled[channel])
			return;

		channelEnabled[channel] = on;

		if (on)
		{
			// This restores the remembered level, or 3 if none was kept.
			if (colOffsets[channel] != 0)
				channelLevel[channel] = colOffsets[channel];
			else
				channelLevel[channel] = 3;

			if (channel == 0)
				return;

			for (int i = 0; i < freeTracks.length; ++i)
			{
				if (freeTracks[i] != null && freeTracks[i].getTrack() != null && freeTracks[i].getTrack().baseVolume == channel)
				{
					freeTracks[i].resume();
					channelChanged[channel] = true;
				}
			}

			return;
		}

		// The level is kept in colOffsets so enabling again restores it. Channel 0 has no tracks
		// here and is stopped through a queued event instead.
		colOffsets[channel] = channelLevel[channel];
		channelLevel[channel] = 0;

		if (channel == 0)
		{
			queueEvent(4, 63, 0, 0);
			return;
		}

		for (int k = 0; k < freeTracks.length; ++k)
		{
			if (freeTracks[k] != null && freeTracks[k].getTrack() != null && freeTracks[k].getTrack().baseVolume == channel)
			{
				freeTracks[k].resetTrack(false);
				channelChanged[channel] = false;
			}
		}
	}

	static final int getChannelLevel(int channel)
	{
		return channelLevel[channel];
	}
	private static String[] stringTable = new String[0x201];
	private static final int[] stringOffsets = new int[0x201];
	private static String getReferences;
	private static int[] sineTable = new int[0x81];
	private static int[] counters;
	private static byte[] buffer11;
	private static DataInputStream dataStream;
	private static int flagMask;
	private static int audioPosition;
	private static int audioOffset;
	private static boolean loopPlayback;
	private static boolean libraryLoaded5;
	private static boolean libraryLoaded3;
	private static boolean libraryLoaded4;
	private static byte[][] animationData2;
	private static byte[][] charWidths;
	private static byte[][] animationData4;
	private static int[] animationData13;
	private static String languageSuffix;
	private static boolean libraryLoaded6;
	private static int[] buffer1;
	private static int keyDownState;

	static final String getString(int index)
	{
		if (index < 0)
			return null;

		return stringTable[index];
	}

	private static String getLabel(int index)
	{
		// Indices from 61 go to the extra labels, shifted so 61 becomes 1.
		if (index >= 61)
			return getExtraLabel(index + 1 - 61);

		return stringTable[index + 24];
	}

	// Reads the string file header and records where each string entry starts.
	private static void loadStringIndex()
	{
		try
		{
			DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream("/susi" + languageSuffix));

			in.readUnsignedByte();
			in.readUnsignedByte();
			in.readUnsignedByte();
			int count = in.readUnsignedShort();
			// Three header bytes plus the count short make 5. Each entry is an id short, a size
			// short, then the payload. The recorded offset points at the size field. For example,
			// the first entry records 7, and with size 10 the next id starts at 19. An offset of 0
			// marks a string the file does not have.
			int offset = 5;

			for (int i = 0; i < count; i++)
			{
				int id = in.readUnsignedShort();
				offset += 2;
				stringOffsets[id] = offset;
				int size = in.readUnsignedShort();
				in.skipBytes(size);
				offset += size + 2;
			}

			in.close();
		}
		catch (Exception e) {}
	}

	private static int countMissingStrings()
	{
		int missing = 0;

		for (int i = 0; i < stringTable.length; i++)
		{
			// Strings outside the mask are dropped, so changing flagMask unloads them.
			if ((lookupFlags(5, i, 0) & flagMask) != 0)
			{
				if (stringTable[i] == null && stringOffsets[i] != 0)
					missing++;
			}
			else
				stringTable[i] = null;
		}

		return missing;
	}

	private static void openNameStream()
	{
		if (dataStream == null)
		{
			dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/susi" + languageSuffix));
			audioOffset = 0;
			audioPosition = -1;
			advanceSlot();
		}
	}

	private static boolean readNextName()
	{
		boolean found = false;

		while (audioPosition < stringTable.length && !found)
		{
			try
			{
				dataStream.skipBytes(stringOffsets[audioPosition] - audioOffset);
				int size = dataStream.readUnsignedShort();

				if (stringTable[audioPosition] == null)
				{
					stringTable[audioPosition] = dataStream.readUTF();
					counters[1]++;
					found = true;
				}
				else
					dataStream.skipBytes(size);

				// This sets the position to the end of the entry, so the next skip is relative to
				// it.
				audioOffset = stringOffsets[audioPosition] + 2 + size;
				advanceSlot();
			}
			catch (Exception e) {}
		}

		if (audioPosition == stringTable.length)
		{
			try
			{
				dataStream.close();
			}
			catch (Exception e) {}

			dataStream = null;

			return true;
		}

		return false;
	}

	// Checks every text against the limits in "/$check" and builds a report of the failures.
	private static void checkTexts()
	{
		// A second call only clears the report and repaints.
		if (getReferences != null)
		{
			getReferences = null;
			requestRepaint(true);
			return;
		}

		int savedMask = flagMask;

		// A mask of -1 loads every string for the check. The saved mask is restored afterwards and
		// the normal set is reloaded.
		flagMask = -1;

		countMissingStrings();

		openNameStream();

		while (!readNextName())
			;

		StringBuffer error = new StringBuffer();
		StringBuffer sb2 = new StringBuffer();

		try
		{
			DataInputStream d = new DataInputStream(instance.getClass().getResourceAsStream("/$check"));

			for (short itemIndex = d.readShort(); itemIndex != -1; itemIndex = d.readShort())
			{
				byte numStates = d.readByte();

				sb2.setLength(0);

				for (int state = 0; state < numStates; state++)
				{
					byte valueType = d.readByte();
					int category = d.readUnsignedByte();

					byte fontIndex = d.readByte();
					byte altFontIndex = fontIndex;

					if (valueType != 0)
						altFontIndex = d.readByte();

					String text = getString(itemIndex);

					if (text != null)
					{
						boolean longText = valueType == 2;
						boolean wrapped = valueType != 0;

						// Upper 16 bits hold the width limit, lower 16 bits the height limit.
						long limits;
						switch (category)
						{
							case 2:
								limits = 85920317461L;
								break;
							case 3:
								limits = 20971760L;
								break;
							case 6:
								limits = 20971585L;
								break;
							case 11:
								limits = 5911236522147979L;
								break;
							case 12:
								limits = 7881561358204950L;
								break;
							case 15:
								limits = 3378644623032338L;
								break;
							case 19:
								limits = 3378490013909006L;
								break;
							default:
								limits = -1L;
								break;
						}

						// Default -1 gives 65535 for both limits. A limit of 0 disables that width
						// or height test below.
						int maxHeight = (int) limits & 0xffff;
						int maxWidth = (int) (limits >> 16) & 0xffff;

						// Codes: 2 missing glyph, 3 line broken at a non-break character, 4 too
						// wide, 5 too tall, 6 too many lines.
						int resultCode;
						if (charWidths[altFontIndex][0] == 1 && hasMissingGlyph(text, altFontIndex))
							resultCode = 2;
						else
						if (charWidths[fontIndex][0] == 1 && hasMissingGlyph(text, fontIndex))
							resultCode = 2;
						else
						if (wrapped)
						{
							if (!longText && measureTextHeight(maxWidth, maxHeight, text, altFontIndex, fontIndex) > maxHeight)
								resultCode = 5;
							else
							{
								int issue = measureTextIssue(text, maxWidth, altFontIndex, fontIndex, longText);
								if (issue != 0)
									resultCode = issue;
								else
								{
									boolean isNumericBaseline = text.indexOf("{h}") >= 0;
									int latinBaseline = getFontHeight(isNumericBaseline ? altFontIndex : fontIndex);
									resultCode = latinBaseline > maxHeight && maxHeight > 0 ? 5 : 0;
								}
							}
						}
						else
						if (getTextWidth(fontIndex, text) > maxWidth && maxWidth > 0)
							resultCode = 4;
						else
						if (getFontHeight(fontIndex) > maxHeight && maxHeight > 0)
							resultCode = 5;
						else
							resultCode = 0;

						if (resultCode != 0)
						{
							if (sb2.length() != 0)
								sb2.append(",");

							sb2.append(state);
							sb2.append(":");
							sb2.append(resultCode);
						}
					}
				}

				if (sb2.length() != 0)
				{
					if (error.length() != 0)
						error.append("; ");

					// The report reads like "12=0:4,1:5; 40=2:2", giving item, then state:code
					// pairs.
					error.append(itemIndex);
					error.append("=");
					error.append(sb2);
				}
			}

			d.close();

			System.gc();

			try
			{
				Thread.sleep(50L);
			}
			catch (Exception _e) {}
		}
		catch (Exception _e) {}

		flagMask = savedMask;

		countMissingStrings();

		openNameStream();

		while (!readNextName())
			;

		getReferences = error.toString();
	}

	private static void drawReport(Graphics graphics, int w, int h)
	{
		if (getReferences != null)
		{
			// An empty report means every check passed and shows a green band. A failed check
			// fills the screen red with wrapped text.
			if (getReferences.length() > 0)
			{
				graphics.setColor(0xff0000);
				fillRectangle(graphics, 0, 0, w, h);
				graphics.setColor(0x00ffffff);

				int length = getReferences.length();
				Font f = graphics.getFont();
				int p = 0;
				int yy = 0;
				int dY = f.getHeight();
				while (p < length)
				{
					String text = getReferences;
					int line_length = length - p;
					int wrappedLength;

					findBreak:
					{
						int space = text.indexOf(' ', p);
						if (space >= 0)
						{
							while (f.substringWidth(text, p, space - p) < w && space < length)
							{
								line_length = space - p + 1;
								if ((space = text.indexOf(' ', space + 1)) < 0)
								{
									space = length;
									if (f.substringWidth(text, p, space - p) < w)
									{
										wrappedLength = length - p;
										break findBreak;
									}
								}
							}
						}
						wrappedLength = line_length;
					}

					graphics.drawSubstring(getReferences, p, wrappedLength, 0, yy * dY, 0);
					p += wrappedLength;
					yy++;
				}
			}
			else
			{
				graphics.setColor(0x0000ff00);
				fillRectangle(graphics, 0, 0, w, h >> 1);
			}
		}
	}

	private static void advanceSlot()
	{
		// This skips strings outside the mask or absent from the file.
		for (++audioPosition; audioPosition < stringTable.length && ((lookupFlags(5, audioPosition, 0) & flagMask) == 0 || stringOffsets[audioPosition] == 0); ++audioPosition)
		;
	}

	private static final int measureTextIssue(String s, int threshold, int wide, int narrow, boolean longText)
	{
		int length = s.length();
		int startChar = 0;
		int charsToDraw = -1;
		int w = 0;

		while (startChar < length)
		{
			charsToDraw = pickWidth(charsToDraw, s, startChar, wide, narrow);
			int len = measureLine(charsToDraw, threshold, s, startChar);

			// A zero-length line would loop forever, so measuring stops.
			if (len == 0)
				break;

			++w;

			startChar += len;

			if (startChar >= length)
				break;

			char char_ = s.charAt(startChar - 1);

			if (char_ != ' ' && char_ != '-' && char_ != 0x00ad && char_ != 0x200b && char_ != '|')
				return 3;
		}

		// Long texts allow up to 170 lines and others up to 20.
		if (longText && w > 170 || !longText && w > 20)
			return 6;

		return 0;
	}

	private static String unescapeUnicode(String s)
	{
		StringBuffer sb = new StringBuffer();

		if (s != null)
		{
			int current = s.indexOf("\\u");
			int last = -2;

			for (int length = s.length(); current < length && current >= 0; current = s.indexOf("\\u", current + 1))
			{
				if (current > 0)
					sb.append(s.substring(last >= 0 ? last + 6 : 0, current));

				sb.append(String.valueOf((char) Short.parseShort(s.substring(current + 2, current + 6).trim(), 16)));

				last = current;
			}

			if (last > 0)
				sb.append(s.substring(last + 6));
			else
			if (last == -2)
				sb.append(s);
		}

		return sb.toString();
	}

	private static int signum(int x)
	{
		return (x == 0 ? 0 : (x < 0 ? -1 : 1));
	}

	private static int abs(int a)
	{
		return (a < 0 ? -a : a);
	}

	static final int max(int a, int b)
	{
		return ((a > b) ? a : b);
	}

	static final int min(int a, int b)
	{
		return ((a < b) ? a : b);
	}

	static final int clamp(int a, int min, int max)
	{
		if (a < min)
			return min;
		else
		if (a > max)
			return max;

		return a;
	}

	private static int isqrt(int i)
	{
		int result = 0;

		// Bitwise square root gives the floor, for example isqrt(10) = 3, for non-negative input.
		for (int j = (1 << 28); j != 0; j >>= 2)
		{
			int k = result + j;
			result >>= 1;
			if (k <= i)
			{
				i -= k;
				result += j;
			}
		}

		return result;
	}

	static final int cos(int angle, int radius)
	{
		// Adding 128, a quarter turn, turns sine into cosine.
		return sine(angle + 128, radius);
	}

	// Fixed-point sine over a 512-step circle, scaled by the given value.
	static final int sine(int angle, int scale)
	{
		// Angles wrap at 512. Each 128-step quarter mirrors the 129-entry table, and the result is
		// entry times scale divided by 65536.
		angle &= 0x1ff;
		long value = 0;
		switch (angle >> 7)
		{
			case 0:
				value = sineTable[angle];
				break;
			case 1:
				value = sineTable[256 - angle];
				break;
			case 2:
				value = -sineTable[angle - 256];
				break;
			case 3:
				value = -sineTable[512 - angle];
				break;
		}

		return (int) (value * scale >> 16);
	}

	static final int randomBelow(int range)
	{
		// range must be positive.
		return abs(GameTimer.rand()) % range;
	}

	// Replaces a marker of the form {<number>} with the given text.
	static final void replaceMarker(StringBuffer buffer, int number, String source)
	{
		for (int x = 0; x < buffer.length(); x++)
		{
			if (buffer.charAt(x) == '{')
			{
				int value = 0;
				int i = x + 1;

				// Only two digits fit before the closing brace: "{12}" is replaced, but in "{123}"
				// the brace is never examined.
				while (i < x + 4 && i < buffer.length())
				{
					int digit = buffer.charAt(i) - '0';
					if (digit >= 0 && digit < 10)
					{
						value = value * 10 + digit;
						i++;
						continue;
					}

					if (digit == ('}' - '0') && value == number)
					{
						i++;

						buffer.delete(x, i);
						buffer.insert(x, source);
						// This moves past the inserted text so markers inside source are not
						// expanded.
						x += source.length() - 1;
					}

					break;
				}
			}
		}
	}

	private static String splitField(String input, int pos, char sep)
	{
		int length = input.length();
		int x2;

		for (int x = 0; x < length - 1; x = x2 + 1)
		{
			if ((x2 = input.indexOf(',', x)) == -1)
				x2 = length;

			// pos is zero-based. For example, pos 1 of "a,b,c" gives "b", and null comes back past
			// the last field.
			if (pos == 0)
				return input.substring(x, x2);

			pos--;
		}

		return null;
	}

	private static int keyDeltaX(int keys)
	{
		// Opposite bits cancel to 0.
		return ((keys & 2) == 0 ? 0 : 1) + ((keys & 8) == 0 ? 0 : -1);
	}

	private static int keyDeltaY(int keys)
	{
		return ((keys & 4) == 0 ? 0 : 1) + ((keys & 1) == 0 ? 0 : -1);
	}

	private static boolean isOnLeftSide(int x, int y, int x1, int y1, int x2, int y2)
	{
		// Long products avoid overflow. Collinear points count as on the left.
		return ((long) (x1 - x) * (y2 - y) - (long) (x2 - x) * (y1 - y)) <= 0L;
	}

	private static int getFlagMask()
	{
		return flagMask;
	}

	private static int readResourceSize(String path)
	{
		int filesize = 0;
		try
		{
			DataInputStream in = new DataInputStream(instance.getClass().getResourceAsStream(path));
			// A single read returns at most buffer11.length bytes, -1 for an empty resource, and 0
			// on failure.
			filesize = in.read(buffer11);
			in.close();
		}
		catch (Exception _e) {}

		return filesize;
	}

}
