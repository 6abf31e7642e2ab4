/*
 * Static helpers for reading big-endian numbers from streams and byte arrays, for resources that
 * begin with an offset table, for box tests on short arrays laid out as left, top, right, bottom,
 * and for drawing digit strips and wrapped text. openDataStream fills the shared dataBuffer table,
 * and readDataLength reads that table afterwards, so it only gives valid lengths for the resource
 * opened most recently.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DataUtil {
	/**
	 * Entry end offsets, four bytes each, held as read by openDataStream and replaced by each call
	 * to it.
	 */
	public static byte[] dataBuffer;
	public static final Random random = new Random();

	/**
	 * Builds the value most significant byte first, so the bytes 00 00 01 02 give 258.
	 */
	public static int readInt(DataInputStream stream) throws Exception {
		return (stream.readByte() & 0xFF) << 24 | (stream.readByte() & 0xFF) << 16
				| (stream.readByte() & 0xFF) << 8 | stream.readByte() & 0xFF;
	}

	public static byte readRawByte(DataInputStream stream) throws Exception {
		return (byte) (stream.readByte() & 0xFF);
	}

	/**
	 * Both bytes are masked, so the result is unsigned, from 0 to 65535.
	 */
	public static int readUShort(DataInputStream stream) throws Exception {
		return (stream.readByte() & 0xFF) << 8 | stream.readByte() & 0xFF;
	}

	/**
	 * Returns -1 when the buffer is null, when the range runs past its end, or when any single
	 * read throws, end of stream included; bytes stored before the failure stay in the buffer.
	 */
	public static int readFully(DataInputStream stream, byte[] buffer, int offset, int length)
			throws Exception {
		if (buffer == null) {
			return -1;
		}

		if (offset + length > buffer.length) {
			return -1;
		}
		int k = 0;
		while (k < length) {
			try {
				buffer[(offset + k)] = stream.readByte();
				k++;
			} catch (Exception e) {
				return -1;
			}
		}
		return k;
	}

	public static byte readByte(DataInputStream stream) throws Exception {
		return stream.readByte();
	}

	public static byte byteAt(byte[] data, int index) {
		return data[index];
	}

	public static void translateBox(short[] coords, int dx, int dy) {
		coords[0] = ((short) (coords[0] + dx));
		coords[2] = ((short) (coords[2] + dx));
		coords[1] = ((short) (coords[1] + dy));
		coords[3] = ((short) (coords[3] + dy));
	}

	/**
	 * The high byte keeps its sign, so FF FE gives -2 rather than 65534.
	 */
	public static short readShort(DataInputStream stream) throws Exception {
		return (short) (stream.readByte() << 8 | stream.readByte() & 0xFF);
	}

	public static short readShortAt(byte[] data, int index) {
		return (short) ((data[index] << 8) + (data[(index + 1)] & 0xFF));
	}

	public static byte[] copyBytes(byte[] src, int offset, byte[] dest) {
		System.arraycopy(src, offset, dest, 0, dest.length);
		return dest;
	}

	/**
	 * Each step shifts the total left by eight and ORs in the next masked byte, so count 2 over 01
	 * 00 gives 256; with a count above 4 the leading bytes shift out.
	 */
	public static int readIntBE(byte[] data, int offset, int count, boolean bigEndian) {
		int value = 0;
		for (int i = 0; i < count; i++) {
			value = value << 8 | data[(offset + i)] & 0xFF;
		}
		return value;
	}

	/**
	 * Entry 0 starts at offset 0 and every later entry starts where the one before it ends; a
	 * table of 100, 250 gives entry 1 a length of 150.
	 */
	public static int readDataLength(int index) {
		int start = 0;
		if (index > 0) {
			start = readIntBE(dataBuffer, (index - 1) * 4, 4, true);
		}
		return readIntBE(dataBuffer, index * 4, 4, true) - start;
	}

	/**
	 * Reads an unsigned entry count, loads count times four table bytes into dataBuffer, then
	 * skips to the start of the requested entry, so offsets are counted from the end of the table.
	 */
	public static DataInputStream openDataStream(String path, int index)
			throws Exception {
		DataInputStream dstream = new DataInputStream(
				path.getClass().getResourceAsStream(path));

		int len = dstream.readUnsignedShort();
		dataBuffer = new byte[len * 4];
		dstream.readFully(dataBuffer, 0, len * 4);

		int begin = 0;
		if (index > 0) {
			begin = readIntBE(dataBuffer, (index - 1) * 4, 4, true);
		}
		dstream.skipBytes(begin);
		return dstream;
	}

	/**
	 * Overlap is strict, so boxes that only share an edge do not intersect, and a box whose left
	 * equals its right never intersects anything.
	 */
	public static boolean intersects(short[] rect1, short[] rect2) {
		if ((rect1[0] != rect1[2]) && (rect2[0] != rect2[2]) && (rect1[0] < rect2[2])
				&& (rect1[2] > rect2[0]) && (rect1[1] < rect2[3]) && (rect1[3] > rect2[1]))
			return true;
		return false;
	}

	/**
	 * Unlike intersects, edges are inclusive here.
	 */
	public static boolean containsPoint(short x, short y, short[] rect) {
		return (x >= rect[0]) && (x <= rect[2]) && (y >= rect[1]) && (y <= rect[3]);
	}

	/**
	 * True only when the first box lies strictly inside the second horizontally; the vertical
	 * extent is not checked.
	 */
	public static boolean isInsideX(short[] bounds1, short[] bounds2) {
		if ((bounds1[0] != bounds1[2]) && (bounds2[0] != bounds2[2])
				&& (bounds1[2] < bounds2[2]) && (bounds1[0] > bounds2[0]))
			return true;
		return false;
	}

	public static void clipToScreen(Graphics g) {
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Both ends are included and max must be at least min; max equal to min minus one divides by
	 * zero.
	 */
	public static int randomRange(int min, int max) {
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	/**
	 * Every piece is trimmed and the text after the last separator is always added, so "a,,b"
	 * gives three parts, the middle one empty, and an empty string gives one empty part.
	 */
	public static String[] splitString(String str, String sep) {
		Vector v = new Vector();
		String[] parts = null;

		int lastEnd = 0;

		int pos = str.indexOf(sep);
		while ((pos < str.length()) && (pos != -1)) {
			v.addElement(str.substring(lastEnd, pos));

			lastEnd = pos + sep.length();
			pos = str.indexOf(sep, lastEnd);
		}

		v.addElement(str.substring(lastEnd));

		parts = new String[v.size()];

		for (int i = 0; i < v.size(); i++) {
			parts[i] = ((String) v.elementAt(i)).trim();

		}

		return parts;
	}

	/**
	 * Frame 0 of the strip is the minus sign and digit d is frame d+1. When shift is 1 the number
	 * is centred: the shift binds after the addition, so it subtracts (digitWidth*len)>>1. With
	 * 42, width 10 and spacing 2, the digits go at x-10 and x+2.
	 */
	public static void drawNumber(Graphics g, Image img, int score, int x,
			int y, int digitWidth, int spacing, int shift) {
		for (byte i = 0; i < new StringBuffer().append(score).toString()
				.length(); i = (byte) (i + 1)) {
			String digit = new StringBuffer().append(score).toString()
					.substring(0 + i, i + 1);
			int betweenWidth = digitWidth;
			int digitX = x + i
					* (betweenWidth + spacing)
					- (shift == 1 ? 0
							+ betweenWidth
							* new StringBuffer().append(score).toString()
									.length() >> 1 : 0);

			int digitY = y;

			if ((digit.equals("-")) || (digit.equals("+")))
				drawDigit(g, img, 0, digitX, digitY, betweenWidth);
			else
				drawDigit(g, img, Integer.parseInt(digit) + 1,
						digitX, digitY, betweenWidth);
		}
	}

	/**
	 * Frames sit side by side in one row, so frame n starts at n*w and uses the full image height.
	 */
	private static void drawDigit(Graphics g, Image img, int digit, int x,
			int y, int w) {
		g.drawRegion(img, 0 + digit * w, 0, w, img.getHeight(), 0, x, y,
				0);
	}

	/**
	 * Two passes over the same rules: the first counts lines to size the array and the second
	 * fills it. A '|' or '\n' ends a line and is dropped. Once the running width reaches maxWidth,
	 * the line ends before the current character and i-- puts that character on the next line.
	 * With 6-pixel characters and maxWidth 20, "abcd" reaches 24 at d and gives "abc" and "d".
	 */
	public static String[] wrapText(String str, int maxWidth) {
		int lineCount = 0;
		int currentLineWidth = 0;
		for (int i = 0; i < str.length(); i++) {
			if ((str.charAt(i) == '|') || (str.charAt(i) == '\n')) {
				lineCount++;
				currentLineWidth = 0;
			} else {
				currentLineWidth += GameCanvas.smallFont.charWidth(str
						.charAt(i));
				if (currentLineWidth >= maxWidth) {
					lineCount++;
					i--;
					currentLineWidth = 0;
				}
			}
		}
		lineCount++;
		String[] lines = new String[lineCount];


		int currentLineWidth2 = 0;
		int lineIndex = 0;
		int lastBreakIndex = 0;
		for (int i = 0; i < str.length(); i++) {
			if ((str.charAt(i) == '|') || (str.charAt(i) == '\n')) {
				lines[lineIndex] = str.substring(lastBreakIndex, i);
				lastBreakIndex = i;

				lastBreakIndex++;

				currentLineWidth2 = 0;
				lineIndex++;
			} else {
				currentLineWidth2 += GameCanvas.smallFont.charWidth(str
						.charAt(i));

				if (currentLineWidth2 >= maxWidth) {
					lines[lineIndex] = str.substring(lastBreakIndex, i);
					lastBreakIndex = i;
					i--;

					currentLineWidth2 = 0;
					lineIndex++;
				}
			}
		}

		// Whatever follows the last break becomes the final line, even if it is empty.
		lines[(lines.length - 1)] = str.substring(lastBreakIndex);

		return lines;
	}
}
