import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class CommonUtil {
	/**
	 * Maps a signed byte value to 0..255, e.g. -1 becomes 255; non-negative values pass through
	 * unchanged.
	 */
	public static int toUnsigned(int b) {
		if (b < 0)
			b = 256 + b;
		return b;
	}

	/**
	 * Inverse of toUnsigned, e.g. 200 becomes -56; values below 128 are unchanged.
	 */
	public static byte toSignedByte(int b) {
		if (b >= 128)
			b = b - 256;
		return (byte) b;
	}

	public static int max(int a, int b) {
		if (a > b)
			return a;
		return b;
	}

	public static int min(int a, int b) {
		if (a < b)
			return a;
		return b;
	}

	/**
	 * high fills the upper 32 bits and low the lower ones, e.g. packLong(5, 1) is 0x100000005. A
	 * negative low is sign-extended, which lowers the upper word by one.
	 */
	public static long packLong(int low, int high) {
		return ((long) high << 32) + low;
	}

	/**
	 * Both ranges are inclusive, so touching ends count as overlap, e.g. 0..5 and 5..9.
	 */
	public static boolean rangesOverlap(int minA, int maxA, int minB, int maxB) {
		if (minA < minB) {
			if (maxA < minB)
				return false;
			return true;
		}
		if (maxB < minA)
			return false;
		return true;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Graphics.drawRect covers w + 1 pixels, so one is subtracted to outline exactly w by h.
	 */
	public static void drawRect(Graphics g, int x, int y, int w, int h) {
		g.drawRect(x, y, w - 1, h - 1);
	}

	public static void drawCornerPixels(ClippedCanvas cc, int x, int y, int w, int h, int color) {
		cc.fillPixel(x, y, color);
		cc.fillPixel(x + w - 1, y, color);
		cc.fillPixel(x, y + h - 1, color);
		cc.fillPixel(x + w - 1, y + h - 1, color);
	}

	public static void drawHLine(Graphics g, int x, int y, int w) {
		g.drawLine(x, y, x + w - 1, y);
	}

	public static void drawVLine(Graphics g, int x, int y, int h) {
		g.drawLine(x, y, x, y + h - 1);
	}

	/**
	 * Heights 1 and 2 are drawn as lines and need a positive width; any other height fills the
	 * rectangle.
	 */
	public static void fillRect(Graphics g, int x, int y, int w, int h) {
		if (h == 1) {
			if (w > 0)
				g.drawLine(x, y, x + w - 1, y);
		} else if (h == 2) {
			if (w > 0) {
				g.drawLine(x, y, x + w - 1, y);
				g.drawLine(x, y + 1, x + w - 1, y + 1);
			}
		} else {
			g.fillRect(x, y, w, h);
		}
	}

	// Draws text wrapped to a width and returns the number of characters consumed.
	public static int drawWrappedText(Graphics g, Font font, char[] chars, int start, int drawX, int drawY,
			int wrapWidth, int maxVisibleLines, boolean skipLeadingSpaces) {
		// Drawing stops after maxVisibleLines lines.
		int scanPos = start;
		int totalLen = chars.length;
		int fontHeight = font.getHeight();
		int lineIdx = 0;
		int lineStart;
		nextLine: while (scanPos < totalLen) {
			if (skipLeadingSpaces) {
				// With skipLeadingSpaces set, spaces at the start of a line are skipped but still count
				// as consumed.
				while (scanPos < totalLen && chars[scanPos] == 32) {
					scanPos++;
				}
			}
			lineStart = scanPos;
			while (true) {
				if (scanPos == totalLen) {
					if (scanPos != lineStart)
						g.drawChars(chars, lineStart, scanPos - lineStart, drawX, drawY + fontHeight * lineIdx, 20);
					break;
				}
				// A newline ends the line and is consumed but not drawn.
				if (chars[scanPos] == 10) {
					scanPos++;
					g.drawChars(chars, lineStart, scanPos - lineStart - 1, drawX, drawY + fontHeight * lineIdx, 20);
					break;
				}
				// The line breaks before the character that would push its width past wrapWidth.
				if (font.charsWidth(chars, lineStart, scanPos - lineStart + 1) > wrapWidth) {
					g.drawChars(chars, lineStart, scanPos - lineStart, drawX, drawY + fontHeight * lineIdx, 20);
					break;
				}
				scanPos++;
			}
			lineIdx++;
			if (lineIdx >= maxVisibleLines) {
				break;
			}
			continue nextLine;
		}
		// Adding the result to start gives where the next page starts.
		return scanPos - start;
	}

	public static Random random;

	public static int nextRandom() {
		// The unsigned shift drops the sign bit, so the result is always in 0..2^31-1.
		return random.nextInt() >>> 1;
	}

	public static void writeString(ByteWriter writer, String str) {
		byte[] bytes = str.getBytes();
		try {
			// The length is written as one byte, so only its low 8 bits are kept.
			writer.write(bytes.length);
			writer.write(bytes, 0, bytes.length);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
