/*
 * Static helpers for a MIDP game: text wrapping and measuring with inline #rrggbb colour codes,
 * resource, text and record-store I/O, image and digit-strip drawing with hand-computed anchors,
 * PNG palette swapping, colour blending, random and easing maths, a degree-indexed fixed-point
 * sine table, and blocking screen-wipe transitions. Nearly every method is stateless and works
 * only on its arguments and the Graphics it is given. The shared state is one Random, the sine
 * table filled once in the static initializer, and stepSize, which is read from
 * GameScreen.screenWidth when the class loads. The text routines (drawWrappedText, measureText,
 * countLines) skip colour codes with the same rule, so their widths and line counts agree.
 */
package unnamed;

import game.GameMIDlet;
import game.GameScreen;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class GameUtils {
	/**
	 * Face 0, style 0 and size 8 are the MIDP FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL constants;
	 * the text drawing and measuring methods below all use this font.
	 */
	public static final Font defaultFont = Font.getFont(0, 0, 8);

	/**
	 * Cached once and used as the line advance, so wrapped text moves down by exactly this amount
	 * for each line.
	 */
	public static final int fontHeight = defaultFont.getHeight();

	////

	public static String[] wrapText(final String s, final Font font,
			final int width) {
		// Walks the original characters and counts one pixel of spacing plus the glyph width for
		// each. When the running width passes the limit, a '\n' goes before that character; ii
		// counts how many were inserted so the index into sb stays in step. For example, with
		// width 10 and 4-pixel glyphs, "abc" gives widths 5, 10, 15, so a break goes before 'c'
		// and the result is {"ab", "c"}.
		if (s != null && font != null) {
			final StringBuffer sb = new StringBuffer(s);
			final char[] schars = s.toCharArray();
			int gl = 0; // cumulative graphic line length
			int ii = 0;
			int lbreak = 0;
			for (int i = 0; i < schars.length; ++i) {
				if (schars[i] == '\n') {
					++lbreak;
					gl = 0;
				} else {
					gl += 1 + font.charWidth(schars[i]);
					if (gl > width) {
						sb.insert(i + ii, '\n');
						++lbreak;
						++ii;
						gl = font.charWidth(schars[i]) + 1;
					}
				}
			}
			// The final line counts too, and the trailing '\n' lets splitLines cut every line the
			// same way, with lbreak as the exact number of pieces.
			++lbreak;
			sb.append('\n');
			return splitLines(sb.toString(), '\n', lbreak);
		}

		// Null text or font still returns a one-element array, so callers can index [0] without a
		// null check.
		return new String[] { "BUG split: " + s };
	}

	private static String[] splitLines(final String s, final char separator,
			int count) {
		// A positive count from the caller is trusted; otherwise lines are counted as newlines
		// plus one.
		if (count <= 0) {
			count = 1;
			int i = -1;
			while ((i = s.indexOf('\n', i + 1)) >= 0) {
				++count;
			}
			if (count < 0) {
				return new String[] { s };
			}
		}
		final String[] splited = new String[count];
		int sp;
		String remain = s;
		// Each pass cuts everything before the next '\n' and drops it with the separator. When no
		// separator is left, the rest fills the slot unchanged.
		for (int ii = 0; ii < count; ii++) {
			sp = remain.indexOf('\n');
			if (sp == -1) {
				splited[ii] = remain;
			} else {
				splited[ii] = remain.substring(0, sp);
				remain = remain.substring(sp + 1);
			}
		}

		return splited;
	}

	////

	public static void sleep(final long millis) {
		// Zero or negative durations return at once without touching Thread.sleep.
		if (millis <= 0) {
			return;
		}
		try {
			Thread.sleep(millis);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null is accepted and close errors are swallowed, so this can run in finally blocks without
	 * masking the main exception.
	 */
	public static void closeInputStream(final InputStream is) {
		if (is == null) {
			return;
		}
		try {
			is.close();
		} catch (final Exception e) {
		}
	}

	public static void closeOutputStream(final OutputStream os) {
		if (os == null) {
			return;
		}
		try {
			os.close();
		} catch (final Exception e) {
		}
	}

	////

	public static byte[] readResource(final String path) {
		if (path == null) {
			return null;
		}

		// Resolving through the String class makes a leading-'/' path absolute from the JAR root.
		// Null means the resource is missing.
		final InputStream is = path.getClass().getResourceAsStream(path);
		if (is == null) {
			return null;
		}

		// The data is copied in 1000-byte chunks because the resource size is not known ahead of
		// time.
		final byte[] auBuf = new byte[1000];
		int nRead;
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			while ((nRead = is.read(auBuf)) != -1) {
				baos.write(auBuf, 0, nRead);
			}
			// Read errors fall through to the null return; both streams are closed in either case.
			return baos.toByteArray();
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			closeInputStream(is);
			closeOutputStream(baos);
		}

		return null;
	}

	public static void drawImage(final Graphics gr, final Image img,
			final int x, final int y, final int anchor) {
		if (img != null) {
			gr.drawImage(img, x, y, anchor);
		}
	}

	/**
	 * Draws the whole image through drawImageRegion so that a transform can be used together with
	 * any anchor.
	 */
	public static void drawImageAligned(final Graphics g, final Image im,
			final int transform, final int x, final int y, final int anchor) {
		if (im == null) {
			return;
		}
		final int srcx = 0;
		final int srcy = 0;
		final int width = im.getWidth();
		final int height = im.getHeight();
		drawImageRegion(g, im, srcx, srcy, width, height, transform, x, y, anchor);
	}

	/**
	 * The anchor is resolved here, and drawRegion then always gets TOP|LEFT. For a 90° or 270°
	 * rotation the drawn box is the source region with width and height swapped.
	 */
	public static void drawImageRegion(final Graphics g, final Image img,
			final int x_src, final int y_src, final int width,
			final int height, final int trans, int x_dest, int y_dest,
			final int alig) {
		if (img == null) {
			return;
		}

		int w = width, h = height;
		// For example, a 20x10 region at (50,50) with ROT90 and HCENTER|VCENTER becomes 10x20 and
		// is drawn from (45,40).
		if ((trans == Sprite.TRANS_ROT90) || (trans == Sprite.TRANS_ROT270)) {
			w = height;
			h = width;
		}
		if ((alig & Graphics.RIGHT) != 0) {
			x_dest -= w;
		} else if ((alig & Graphics.HCENTER) != 0) {
			x_dest -= w >> 1;
		}
		if ((alig & Graphics.BOTTOM) != 0) {
			y_dest -= h;
		} else if ((alig & Graphics.VCENTER) != 0) {
			y_dest -= h >> 1;
		}
		g.drawRegion(img, x_src, y_src, width, height, trans, x_dest, y_dest,
				Graphics.LEFT | Graphics.TOP);
	}

	////

	public static int manhattanDistance(final int x0, final int y0,
			final int x1, final int y1) {
		return Math.abs(x0 - x1) + Math.abs(y0 - y1);
	}

	public static int absDiff(final int n1, final int n2) {
		return Math.abs(n1 - n2);
	}

	/**
	 * Returns {x, y, width, height}; pair it with restoreClip around any clipRect call, because
	 * clipRect can only shrink the current clip.
	 */
	public static int[] saveClip(final Graphics g) {
		final int[] iClip = new int[4];
		iClip[0] = g.getClipX();
		iClip[1] = g.getClipY();
		iClip[2] = g.getClipWidth();
		iClip[3] = g.getClipHeight();
		return iClip;
	}

	public static void restoreClip(final Graphics g, final int[] iClip) {
		g.setClip(iClip[0], iClip[1], iClip[2], iClip[3]);
	}

	/**
	 * A missing leading '/' is added so the path is always read from the JAR root. A missing or
	 * unreadable image gives null.
	 */
	public static Image loadImage(String path) {
		if (path == null) {
			return null;
		}
		if (!path.startsWith("/")) {
			path = "/" + path;
		}

		try {
			return Image.createImage(path);
		} catch (final IOException e) {
		}

		return null;
	}

	/**
	 * A blank or unreadable palette falls back to the plain image. Only missing image bytes give
	 * null.
	 */
	public static Image loadRecoloredImage(final String path,
			final String palettePath) {
		if (path == null) {
			return null;
		}
		if (palettePath == null || palettePath.trim().length() == 0) {
			return loadImage(path);
		}
		final byte[] auPal = readResource(palettePath);
		if (auPal == null) {
			return loadImage(path);
		}

		final byte[] auData = readResource(path);
		if (auData == null) {
			return null;
		}

		return createPatchedImage(auData, auPal);
	}

	/**
	 * The image bytes are treated as a PNG. The PLTE chunk is found by its type tag; the four
	 * bytes before it are the big-endian chunk length. The new palette overwrites the chunk data
	 * in place, so the caller's image array is changed. The chunk CRC, which covers the type tag
	 * and data, is then recomputed so the decoder accepts the result. The new palette is expected
	 * to be no longer than the old one.
	 */
	public static Image createPatchedImage(final byte[] image, final byte[] with) {
		if (image == null || with == null) {
			return null;
		}
		if (image != null && with != null) {
			byte[] auPal = with;
			byte[] data;
			if ((data = image) != null) {
				int old_pal_size = 0;
				int pal_index = 0;// old pal start index
				found: {
					for (int i = 0; i < data.length; i++) {
						if (data[i] == 'P' && data[i + 1] == 'L'
								&& data[i + 2] == 'T' && data[i + 3] == 'E') {
							pal_index = i + 4;
							old_pal_size = (data[i - 4] << 24 | (data[i - 3] & 0xFF) << 16
									| (data[i - 2] & 0xFF) << 8 | (data[i - 1] & 0xFF));
							break found;
						}
					}
					pal_index = -1;
				}
				// With no PLTE chunk, the bytes are decoded unchanged.
				if (pal_index >= 0) {
					System.arraycopy(auPal, 0, data, pal_index, auPal.length);

					// The CRC starts at the 'P' of "PLTE" and covers the four tag bytes plus
					// old_pal_size data bytes, the same span the PNG standard defines.
					final int iCRC = Crc32.checksum(data, pal_index
							- "PLTE".length(), old_pal_size + "PLTE".length());
					final int iOffset = pal_index + old_pal_size;
					// The CRC is written big-endian into the four bytes right after the chunk
					// data.
					data[iOffset] = (byte) (iCRC >> 8 * 3);
					data[iOffset + 1] = (byte) (iCRC >> 8 * 2);
					data[iOffset + 2] = (byte) (iCRC >> 8 * 1);
					data[iOffset + 3] = (byte) (iCRC);
				}
			}
		}

		return Image.createImage(image, 0, image.length);
	}

	/**
	 * Maps a sign-extended byte value back to 0..255, for example -1 to 255 and -128 to 128.
	 */
	public static int toUnsignedInt(final int i) {
		int n = i;
		if (n < 0) {
			n += 256;
		}
		return n;
	}

	public static short byteToUnsignedShort(final byte i) {
		short n = i;
		if (n < 0) {
			n += 256;
		}
		return n;
	}

	/**
	 * Keeps the low 8 bits and maps 128..255 to -128..-1, for example 200 to -56 and 300 (low byte
	 * 44) to 44.
	 */
	public static byte toSignedByte(final int i) {
		int n = i & 255;
		if (n > 127) {
			n = -(256 - n);
		}
		return (byte) n;
	}

	public static int drawNumber(final Graphics g, final Image img,
			final int num, final int dest_x, final int dest_y, final int alig) {
		return drawSignedNumber(g, img, num, dest_x, dest_y, alig, false);
	}

	/**
	 * img is a strip of 13 equal cells: digits 0-9, then plus at cell 10, minus at 11 and the
	 * separator at 12. Digits are drawn right to left from dest_x, each right-anchored. Returns
	 * the total width, sign cell included.
	 */
	public static int drawSignedNumber(final Graphics g, final Image img,
			final int n, int dest_x, int dest_y, final int alig,
			final boolean bPositiveSign) {
		if (img == null) {
			return 0;
		}
		final int iStep = img.getWidth() / 13;
		final int iHeight = img.getHeight();

		int length = 1;
		int iTmpnum = n;
		// Counts decimal digits by repeated division; 0 still counts as one digit.
		while ((iTmpnum /= 10) != 0) {
			++length;
		}
		// One extra cell is reserved when a sign will be drawn. For example, -42 with a 130-pixel
		// strip has iStep 10, two digits and the minus, so the width is 30.
		int iX_src = iStep * (length + (n >= 0 && !bPositiveSign ? 0 : 1));

		if ((alig & Graphics.BOTTOM) != 0) {
			dest_y -= iHeight;
		} else if ((alig & Graphics.VCENTER) != 0) {
			dest_y -= iHeight / 2;
		}

		// Drawing always goes leftward from dest_x, so LEFT shifts the start right by the full
		// width and HCENTER by half; any other value acts as right alignment. For -42 anchored
		// LEFT at x=0: '2' covers 20-30, '4' covers 10-20 and the minus covers 0-10.
		if ((alig & Graphics.LEFT) != 0) {
			dest_x += iX_src;
		} else if ((alig & Graphics.HCENTER) != 0) {
			dest_x += iX_src / 2;
		}

		int tempnum = n;

		int _n = Math.abs(n);
		int _dest_x = dest_x;

		for (int digit = 0; digit < length; ++digit) {
			/* cut the number by 10 */
			final int current_digit = _n % 10;
			_n /= 10;
			drawImageRegion(g, img, current_digit * iStep, 0, iStep, iHeight, 0,
					_dest_x, dest_y, Graphics.TOP | Graphics.RIGHT);
			_dest_x -= iStep;
		}

		// draw negative sign
		if (tempnum < 0) {
			drawImageRegion(g, img, iStep * 11, 0, iStep, iHeight, 0, _dest_x,
					dest_y, Graphics.TOP | Graphics.RIGHT);
		}
		if (tempnum >= 0 && bPositiveSign) {
			drawImageRegion(g, img, iStep * 10, 0, iStep, iHeight, 0, _dest_x,
					dest_y, Graphics.TOP | Graphics.RIGHT);
		}

		return iX_src;
	}

	// draw the separator glyph (13th cell of the digit strip)
	public static int drawNumberSeparator(final Graphics g, final Image img,
			final int dest_x, final int dest_y, final int alig) {
		if (img == null) {
			return 0;
		}
		final int iStep = img.getWidth() / 13;
		drawImageRegion(g, img, iStep * 12, 0, iStep, img.getHeight(), 0, dest_x,
				dest_y, alig);
		// Returns the cell width so the caller can advance its x past the separator.
		return iStep;
	}

	private static Random random = new Random();

	public static int randomBelow(final int nRange) {
		if (nRange == 0) {
			return 0;
		}
		// The remainder lies strictly between -nRange and nRange, so abs gives 0..|nRange|-1; a
		// zero range returns 0 instead of dividing by zero.
		return Math.abs(random.nextInt() % nRange);
	}

	public static int randomModulo(final int nRange) {
		if (nRange == 0) {
			return 0;
		}
		// Unlike randomBelow, the sign of nextInt is kept, so results range over
		// -(|nRange|-1)..|nRange|-1.
		return random.nextInt() % nRange;
	}

	/**
	 * Both ends are included and the argument order does not matter: (5,2) returns 2 plus
	 * randomBelow(4), which is 2..5.
	 */
	public static int randomRange(final int n1, final int n2) {
		final int iMin = Math.min(n1, n2);
		final int iMax = Math.max(n1, n2);

		return iMin + randomBelow(iMax - iMin + 1);
	}

	/**
	 * s must be sorted ascending. Returns a matching index, or -1 when the key is absent or s is
	 * null; no insertion point is given.
	 */
	public static int binarySearch(final short[] s, final int key) {
		if (s == null) {
			return -1;
		}

		int low = 0, high = s.length - 1, mid;
		while (low <= high) {
			mid = (low + high) / 2;
			if (s[mid] == key) {
				return mid;
			}
			if (s[mid] < key) {
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}

		return -1;
	}

	/**
	 * The resource holds a big-endian short count followed by that many strings in DataInputStream
	 * readUTF form. A missing resource, a count of zero or less, or any read error gives null.
	 */
	public static String[] readStringArray(final String path) {
		InputStream in = null;
		DataInputStream d_in = null;
		try {
			in = "".getClass().getResourceAsStream(path);
			if (in == null) {
				return null;
			}

			d_in = new DataInputStream(in);
			final short num_strs = d_in.readShort();
			if (num_strs <= 0) {
				return null;
			}

			final String[] auStr = new String[num_strs];
			for (int i = 0; i < auStr.length; i++) {
				auStr[i] = d_in.readUTF();
			}
			return auStr;
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			closeInputStream(in);
			closeInputStream(d_in);
		}

		return null;
	}

	/**
	 * Reads the same count-then-strings format as readStringArray but joins the entries with '\n',
	 * with no trailing newline.
	 */
	public static String readTextFile(final String path) {
		InputStream in = null;
		DataInputStream d_in = null;
		try {
			in = "".getClass().getResourceAsStream(path);
			if (in == null) {
				return null;
			}

			d_in = new DataInputStream(in);
			final short num_strs = d_in.readShort();
			if (num_strs <= 0) {
				return null;
			}

			final StringBuffer buf = new StringBuffer();
			for (int i = 0; i < num_strs; i++) {
				buf.append(d_in.readUTF());
				if (i != num_strs - 1) {
					buf.append("\n");
				}
			}
			return buf.toString();
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			closeInputStream(in);
			closeInputStream(d_in);
		}

		return null;
	}

	/**
	 * Each store named path holds a single record. The first save adds it, which in a new RMS
	 * store gets ID 1, and later saves overwrite ID 1. Errors are printed and the save is dropped.
	 */
	public static void saveRecord(final String path, final byte[] uiData) {
		if (uiData == null) {
			return;
		}

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(path, true);
			final int iNumRecords = rs.getNumRecords();
			if (iNumRecords == 0) {
				rs.addRecord(uiData, 0, uiData.length);
			} else { // game record already exists
				rs.setRecord(1, uiData, 0, uiData.length);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			closeStore(rs);
		}
	}

	private static void closeStore(final RecordStore rs) {
		if (rs == null) {
			return;
		}
		try {
			rs.closeRecordStore();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public static byte[] loadRecord(final String path) {
		RecordStore rs = null;
		try {
			// createIfNecessary is false, so a store that has never been saved throws; that and
			// any other failure return null.
			rs = RecordStore.openRecordStore(path, false);
			return rs.getRecord(1);
		} catch (final Exception e) {
			return null;
		} finally {
			closeStore(rs);
		}
	}

	/**
	 * Moves by |iGrow| without passing the target: (10, 3, 4) gives 6, and then (6, 3, 4) would
	 * give 2, which is clamped to 3.
	 */
	public static int moveTowards(int value, final int iTarget,
			final int iGrow) {
		final int iGrowAbs = Math.abs(iGrow);
		if (value > iTarget) {
			value -= iGrowAbs;
			if (value < iTarget) {
				value = iTarget;
			}
		} else if (value < iTarget) {
			value += iGrowAbs;
			if (value > iTarget) {
				value = iTarget;
			}
		}

		return value;
	}

	/**
	 * Each call covers half the remaining distance, using integer division that truncates toward
	 * zero, and snaps once within 2. From 0 toward 10 the values are 5, 7, 8, then 10.
	 */
	public static int easeToward(final int iCurrentVal, final int iTarget) {
		int i = iTarget;
		if (iCurrentVal != i) {
			final int iDiff = i - iCurrentVal;
			if (Math.abs(iDiff) <= 2) {
				i = iTarget;
			} else {
				i = iCurrentVal + iDiff / 2;
			}
		}
		return i;
	}

	public static int[] easeTowardPoint(final int iCurrentX,
			final int iCurrentY, final int iTargetX, final int iTargetY) {
		return new int[] { easeToward(iCurrentX, iTargetX),
				easeToward(iCurrentY, iTargetY) };
	}

	/**
	 * Draws a 4-pixel-wide vertical gauge: grey background, a white segment starting value/max of
	 * the way down and level/max tall, then a black outline. max must be nonzero. For len 52, max
	 * 100, value 25, level 50, the white part starts 12 pixels in and is 25 tall.
	 */
	public static void drawBar(final Graphics g, final int max,
			final int value, final int level, final int pos_x,
			final int pos_y, final int len) {
		// the contour and the background of the one bar
		g.setColor(0x999999);
		g.fillRect(pos_x + 1, pos_y + 1, 4, len - 2);

		// which level the bar is set to
		final int y = ((len - 2) * value) / max;
		final int height = ((len - 2) * level) / max;

		g.setColor(0xFFFFFF);
		g.fillRect(pos_x + 1, pos_y + 1 + y, 4, height);

		g.setColor(0x000000);
		g.drawRect(pos_x, pos_y, 5, len - 2);
	}

	/**
	 * max comes before min in the parameters. max is applied first, so if min exceeds max the
	 * result is min.
	 */
	public static int clampValue(final int n, final int add, final int max,
			final int min) {
		int result = n + add;

		if (result > max) {
			result = max;
		}
		if (result < min) {
			result = min;

		}
		return result;
	}

	public static int clampToRange(final int value, final int max, final int min) {
		return clampValue(0, value, max, min);
	}

	/**
	 * Builds "M/D HH:MM" in device local time; month and day are not zero-padded, so March 7 at
	 * 9:05 gives "3/7 09:05".
	 */
	public static String currentTimestamp() {
		final StringBuffer sbDate = new StringBuffer();

		final Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		// Calendar months start at 0, hence the +1.
		sbDate.append(cal.get(Calendar.MONTH) + 1);
		sbDate.append('/');
		sbDate.append(cal.get(Calendar.DAY_OF_MONTH));
		sbDate.append(' ');

		final int hour = cal.get(Calendar.HOUR_OF_DAY);
		sbDate.append(hour < 10 ? "0" : "");
		sbDate.append(hour);
		sbDate.append(':');

		final int minute = cal.get(Calendar.MINUTE);
		sbDate.append(minute < 10 ? "0" : "");
		sbDate.append(minute);

		return sbDate.toString();
	}

	/**
	 * Returns the transform combined with a horizontal flip, so calling it twice returns the
	 * original for every listed constant. Unlisted values give TRANS_NONE.
	 */
	public static int mirrorTransform(final int transform) {
		// swap x coord but not y
		switch (transform) {
		case Sprite.TRANS_MIRROR:
			return Sprite.TRANS_NONE;

		case Sprite.TRANS_NONE:
			return Sprite.TRANS_MIRROR;

		case Sprite.TRANS_ROT90:
			return Sprite.TRANS_MIRROR_ROT270;

		case Sprite.TRANS_ROT270:
			return Sprite.TRANS_MIRROR_ROT90;

		case Sprite.TRANS_MIRROR_ROT90:
			return Sprite.TRANS_ROT270;

		case Sprite.TRANS_MIRROR_ROT270:
			return Sprite.TRANS_ROT90;

		case Sprite.TRANS_MIRROR_ROT180:
			return Sprite.TRANS_ROT180;

		case Sprite.TRANS_ROT180:
			return Sprite.TRANS_MIRROR_ROT180;

		default:
			return Sprite.TRANS_NONE;
		}
	}

	/**
	 * Draws concentric one-pixel frames inward, with colors[0] outermost. drawRect covers w+1
	 * pixels, so with w=10 and three colours the frames are 10, 8 and 6 pixels wide.
	 */
	public final static void drawRectFrames(final Graphics g, final int[] colors, final int x, final int y, final int w, final int h) {
		if (colors == null){
			return;
		}
		for (int i=0; i<colors.length; i++) {
			g.setColor(colors[i]);
			g.drawRect(x + i, y + i, w - 1 - i*2, h - 1 - i*2);
		}
	}

	////

	private static short[] sineTable = null;

	/**
	 * The table has one entry per whole degree; halfTurn is 180 and quarterTurn is 90.
	 */
	private static int angleCount = 360;
	private static int halfTurn = angleCount >> 1;
	private static int quarterTurn = halfTurn >> 1;

	static {
		// Values are fixed point with 1024 standing for 1.0. They come from a step-by-step
		// oscillator instead of floating point: value carries sine scaled by step_factor*1024, and
		// acc carries the matching cosine term.
		sineTable = new short[angleCount];

		final int radian = 31415; // pi = 3.1415;
		final int decimals = 10000; // precision for the equation (see below)
		// Integer maths gives 3600000 / 2 / 31415 = 57, about one radian in degrees, which is used
		// as the step.
		final int step_factor = (angleCount * decimals) / 2 / radian;
		final int one = 1024;
		int value = 0;
		// The trace begins with entry 0 = 0; value then becomes 58368/57 = 1024, so entry 1 =
		// 1024/57 = 17, close to sin 1° × 1024 ≈ 17.9.
		int acc = step_factor * one;

		for (int angle = 0; angle < angleCount; angle++) {
			final int dangle = value / step_factor;
			sineTable[angle] = (short) dangle;
			acc -= dangle;
			value += acc / step_factor;
		}
		// Rounding builds up over 360 steps, so these two entries are pinned to their exact values
		// of 0 and -1.0.
		sineTable[180] = 0;
		sineTable[270] = -1024;
	}

	public static short sineOf(int angle) {
		// Negative angles are wrapped up first because Java's % keeps the sign; sineOf(-90) reads
		// entry 270, which is -1024.
		while (angle < 0) {
			angle += angleCount;
		}
		final int indx = angle % angleCount;
		return sineTable[indx];
	}

	public static short cosineOf(int angle) {
		while (angle < 0) {
			angle += angleCount;
		}
		// Cosine reads the sine table shifted by 90 degrees, so cosineOf(0) returns entry 90.
		final int indx = (angle + quarterTurn) % angleCount;
		return sineTable[indx];
	}

	//// transitions

	private static int stepSize = GameScreen.screenWidth / 10;

	// Close screen vertical
	public static void wipeOutVertical(final Graphics g, final GameScreen engine) {
		// Black bands grow from the top and bottom edges until they meet at centerY.
		// engine.tickFps() runs after each step, so the call blocks until the wipe is done.
		g.setColor(0x000000);
		for (int y = 0; y < GameScreen.centerY; y += stepSize) {
			g.fillRect(0, 0, GameScreen.screenWidth, y);
			g.fillRect(0, GameScreen.screenHeight - y,
					GameScreen.screenWidth, y);
			engine.tickFps();
		}
	}

	public static void wipeRevealVertical(final Graphics g,
			final GameScreen engine, final ModalScreen screen) {
		// Inverse of wipeOutVertical. The screen is repainted before each smaller pair of bands,
		// so the bands shrink away from the middle instead of leaving old black behind.
		for (int y = GameScreen.centerY; y > 0; y -= stepSize) {
			screen.paintAt(g);
			g.setColor(0x000000);
			g.fillRect(0, 0, GameScreen.screenWidth, y);
			g.fillRect(0, GameScreen.screenHeight - y,
					GameScreen.screenWidth, y);
			engine.tickFps();
		}
	}

	public static void wipeHorizontal(final Graphics g, final GameScreen engine) {
		g.setColor(0x000000);
		// Rows stepSize tall are filled alternately from the left and right edges, so the bands
		// interleave as they close.
		for (int x = 0; x < GameScreen.screenWidth; x += stepSize) {
			int cl = 0;
			for (int y = 0; y < GameScreen.screenHeight; y += stepSize, ++cl) {
				if (cl % 2 == 0) {
					g.fillRect(0, y, x, stepSize);
				} else {
					g.fillRect(GameScreen.screenWidth - x, y, x, stepSize);
				}
			}
			engine.tickFps();
		}
	}

	///// Rendering

	// draws text with #rrggbb color codes, wrapped to the clip width;
	// returns true when the end of the string was reached
	public final static boolean drawWrappedText(final Graphics g,
			final String s, int defaultColor, final int textY,
			final int clipX, final int clipY, final int clipW,
			final int clipH, final boolean cache) {
		if (s == null) {
			return true;
		}
		final int s_len = s.length();
		return drawWrappedText(g, s, s_len, defaultColor, textY, clipX,
				clipY, clipW, clipH, cache);
	}

	/**
	 * A '#' followed by six hex digits sets the colour and is never drawn; any other '#' resets to
	 * the default colour and only the '#' is skipped. Wrapping happens per character, not per
	 * word. Lines above the clip still advance y, and drawing stops at the first character whose
	 * line starts at or below the clip bottom. Returns true only when every character was
	 * consumed, so false means the text ran past the visible area.
	 */
	private final static boolean drawWrappedText(final Graphics g,
			final String s, final int s_len, int defaultColor,
			final int textY, final int clipX, final int clipY,
			final int clipW, final int clipH, final boolean cache) {
		if (s == null) {
			return true;
		}
		final int clip[] = GameUtils.saveClip(g);
		g.clipRect(clipX, clipY, clipW, clipH);

		int x = 0;
		int y = textY;

		boolean setDefaultColor = true;
		if (setDefaultColor) {
			g.setColor(defaultColor);
		}

		final StringBuffer rgbBuild = new StringBuffer();

		int i = 0;
		looprender: for (i = 0; i < Math.min(s_len, s.length()); i++) {
			final char c = s.charAt(i);

			if (c == '#') {// rgb color
				for (int iRGB = 1; iRGB < 7; iRGB++) {
					if ((i + iRGB) >= s.length()) {
						g.setColor(defaultColor);
						continue looprender;
					}
					final char c2 = s.charAt(i + iRGB);

					if (RichText.isHexDigit(c2)) {
						rgbBuild.append(c2);
					} else {
						g.setColor(defaultColor);
						rgbBuild.delete(0, rgbBuild.length());
						continue looprender;
					}
				}
				// Skips the six digits here; the loop's own i++ then steps past the last one, so
				// "#FF0000Hi" draws "Hi" in red.
				i += 6;

				g.setColor(parseHexColor(rgbBuild.toString(), defaultColor));
				rgbBuild.delete(0, rgbBuild.length());
				continue looprender;
			}

			final int char_width = GameUtils.defaultFont.charWidth(c);

			if (c == '\n') {
				x = 0;
				y += GameUtils.fontHeight;
			} else {
				// if its beyond word wrap start a new line
				if (x + char_width > clipW) {
					x = 0;
					y += GameUtils.fontHeight;
				}

				// if we're inside our clip area, paint the character
				if (y > clipY - GameUtils.fontHeight) {
					if (y >= clipY + clipH) {
						break;
					}
					g.drawChar(c, x + clipX, y, Graphics.TOP | Graphics.LEFT);
				}

				// adjust for next char
				x += char_width;
			}
		}

		GameUtils.restoreClip(g, clip);

		if (i >= s.length()) {
			return true;
		}
		return false;
	}

	/**
	 * Total width of the text on a single line with colour codes skipped, following the same rule
	 * as drawWrappedText; no wrapping is applied.
	 */
	public final static int measureText(final String s) {
		if (s == null) {
			return 0;
		}
		int acc = 0;

		looprender: for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (c == '#') {// rgb color
				for (int i_rgb = 1; i_rgb < 7; i_rgb++) {
					if ((i + i_rgb) >= s.length()) {
						continue looprender;
					}
					final char c2 = s.charAt(i + i_rgb);

					if (RichText.isHexDigit(c2)) {

					} else {
						continue looprender;
					}
				}
				i += 6;

				continue looprender;
			}

			final int char_width = GameUtils.defaultFont.charWidth(c);

			acc += char_width;
		}
		return acc;
	}

	/**
	 * Follows the wrap rule of drawWrappedText, so the result times fontHeight is the height that
	 * text will take at this width. Any non-null string, empty included, counts as at least one
	 * line.
	 */
	public final static int countLines(final String s, final int width) {
		if (s == null) {
			return 0;
		}
		int lines = 1;
		int acc = 0;

		looprender: for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (c == '#') { // rgb color
				for (int i_rgb = 1; i_rgb < 7; i_rgb++) {
					if ((i + i_rgb) >= s.length()) {
						continue looprender;
					}
					final char c2 = s.charAt(i + i_rgb);

					if (!RichText.isHexDigit(c2)) {
						continue looprender;
					}

				}
				i += 6;
				continue looprender;
			}

			final int char_width = GameUtils.defaultFont.charWidth(c);

			// move to next line
			if (c == '\n') {
				acc = 0;
				lines++;
			} else {
				if (acc + char_width > width) {
					acc = 0;
					lines++;
				}
				acc += char_width;
			}
		}
		return lines;
	}

	private static int parseHexColor(final String text, int fallback) {
		if (text == null) {
			return fallback;
		}
		try {
			// Any parse failure leaves the fallback colour in place.
			fallback = Integer.parseInt(text, 16);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return fallback;
	}

	/**
	 * Each grad entry is one row of the bar, and the background is grad.length+2 tall to leave a
	 * one-pixel border. The fill spans (length-2)*percent/100 pixels, so length 102 at 50% fills
	 * x+1..x+50.
	 */
	public static void drawGradientBar(final Graphics g, final int x,
			final int y, final int length, final int bgC,
			final int[] grad, final int percent) {

		if (grad == null) {
			return;
		}

		/* draw background color */
		g.setColor(bgC);
		g.fillRect(x, y, length, grad.length + 2);

		if (percent <= 0) {
			return;
		}

		/* draw progress bar */
		final int progress = ((length - 2) * percent) / 100;

		for (int row = 0, ly = y + 1; row < grad.length; row++, ++ly) {
			g.setColor(grad[row]);
			g.drawLine(x + 1, ly, x + progress, ly);
		}

	}

	/**
	 * pattern is ARGB data in row-major order, patternWidth pixels per row, with height
	 * pattern.length/patternWidth. It is tiled over the area with alpha applied, and the last
	 * column and row are cut short: a 25-wide area with a 10-wide pattern draws widths 10, 10 and
	 * 5.
	 */
	public static void drawPatternRgb(final Graphics g, final int[] pattern,
			final int patternWidth, final int x, final int y, final int areaWidth,
			final int areaHeight) {

		if (pattern == null || patternWidth <= 0) {
			return;
		}

		final int pHeight = pattern.length / patternWidth;

		for (int py = y; py < y + areaHeight; py += pHeight) {
			final int yOff2 = (py + pHeight > y + areaHeight) ? (y
					+ areaHeight - py)
					: pHeight;
			for (int px = x; px < x + areaWidth; px += patternWidth) {
				g.drawRGB(pattern, 0, patternWidth, px, py,
						(px + patternWidth > x + areaWidth) ? (x + areaWidth - px) : patternWidth,
						yOff2, true);
			}
		}

	}

	public static void drawImageTiled(final Graphics g, final Image img,
			final int x, final int y, final int width, final int height) {
		tileImage(g, img, x, y, width, height, 0);
	}

	public static void tileImage(final Graphics g, final Image img, final int x,
			final int y, final int width, final int height, final int transform) {
		if (img == null) {
			return;
		}
		final int img_w = img.getWidth();
		final int img_h = img.getHeight();
		tileImageRegion(g, img, 0, 0, img_w, img_h, x, y, width, height, transform);
	}

	/**
	 * Rejects regions that fall outside the image, then repeats the region across the target.
	 * Tiles at the right and bottom edges are cut by the clip, which is restored afterwards.
	 */
	private static void tileImageRegion(final Graphics g, final Image img, final int srcx,
			final int srcy, final int srcw, final int srch, final int x,
			final int y, final int width, final int height, final int transform) {
		if (img == null) {
			return;
		}
		final int rx_max = srcw;
		final int ry_max = srch;

		int rx = srcx;
		int ry = srcy;
		final int img_true_w = img.getWidth();
		final int img_true_h = img.getHeight();

		/* in case invalid */
		if (rx < 0 || ry < 0 || rx_max <= 0 || ry_max <= 0) {
			return;
		} else if ((rx + rx_max) > img_true_w || (ry + ry_max) > img_true_h) {
			return;
		}

		final int[] iClip = GameUtils.saveClip(g);

		g.clipRect(x, y, width, height);
		for (int ny = y; ny < y + height; ny += ry_max) {
			for (int nx = x; nx < x + width; nx += rx_max) {
				g.drawRegion(img, rx, ry, rx_max, ry_max,
						transform, nx, ny, Graphics.TOP
								| Graphics.LEFT);
			}
		}

		GameUtils.restoreClip(g, iClip);

	}

	////

	public static void drawTextOutline(final Graphics g, final int strokeC,
			final int textC, final String str, final int x, final int y,
			final int alig) {
		drawTextOutlineWidth(g, strokeC, textC, 1, str, x, y, alig);
	}

	public static void drawTextOutlineWidth(final Graphics g,
			final int strokeC, final int textC, final int stroke_width,
			final String str, final int x, final int y, final int alig) {
		if (str == null) {
			return;
		}
		final int str_len = str.length();
		drawOutlinedSubstring(g, strokeC, textC, stroke_width, str, 0, str_len,
				x, y, alig);

	}

	// the offset is not applied: drawing always starts at index 0
	public static void drawOutlinedSubstring(final Graphics g, final int strokeC,
			final int textC, final int stroke_width, final String str,
			final int offset, final int len, final int x, final int y,
			final int alig) {
		if (str == null) {
			return;
		}
		g.setColor(strokeC);

		// Draws the stroke colour at every offset in a square of radius stroke_width except the
		// centre: 8 copies for width 1, and 8+24 for width 2. The text colour then goes on top at
		// the exact position.
		for (int cx = 1; cx <= stroke_width; ++cx) {
			for (int nx = -cx; nx <= cx; ++nx) {
				for (int ny = -cx; ny <= cx; ++ny) {
					if (nx != 0 || ny != 0) {
						g.drawSubstring(str, 0, len, x + nx, y + ny,
								alig);
					}
				}
			}
		}

		g.setColor(textC);

		g.drawSubstring(str, 0, len, x, y, alig);

	}

	/**
	 * Moves each channel step/maxSteps of the way from base to the additive colour. The per-step
	 * delta is scaled by 100 to keep two extra digits before dividing. From 0x000000 toward
	 * 0xFF0000 with step 1 of 3, red is 25500/3/100 = 85. maxSteps must be nonzero, and alpha is
	 * dropped.
	 */
	public static int blendColor(final int cBase, final int cAdditive,
			final int step, final int maxSteps) {
		final int R = (cBase >> 16) & 0xff;
		final int G = (cBase >> 8) & 0xff;
		final int B = cBase & 0xff;

		final int R2 = (cAdditive >> 16) & 0xff;
		final int G2 = (cAdditive >> 8) & 0xff;
		final int B2 = cAdditive & 0xff;
		final int _r_add = ((R2 - R) * 100) / maxSteps;
		final int _g_add = ((G2 - G) * 100) / maxSteps;
		final int _b_add = ((B2 - B) * 100) / maxSteps;
		final int _r = clampValue(0, R + ((step * _r_add) / 100), 0xff, 0);
		final int _g = clampValue(0, G + ((step * _g_add) / 100), 0xff, 0);
		final int _b = clampValue(0, B + ((step * _b_add) / 100), 0xff, 0);

		return (_r << 16) | (_g << 8) | _b;
	}

	public static int blendColorPercent(final int cBase,
			final int cAdditive, final int percentage) {
		// The bounds return the inputs unchanged, alpha bits included. In between, 50% from
		// 0x000000 to 0xFFFFFF gives 255*50/100 = 127 per channel, that is 0x7F7F7F.
		if (percentage >= 100) {
			return cAdditive;
		} else if (percentage <= 0) {
			return cBase;
		}

		final int R = (cBase >> 16) & 0xff;
		final int G = (cBase >> 8) & 0xff;
		final int B = cBase & 0xff;

		final int R2 = (cAdditive >> 16) & 0xff;
		final int G2 = (cAdditive >> 8) & 0xff;
		final int B2 = cAdditive & 0xff;
		final int _r_add = ((R2 - R) * percentage) / 100;
		final int _g_add = ((G2 - G) * percentage) / 100;
		final int _b_add = ((B2 - B) * percentage) / 100;
		final int _r = clampValue(0, R + _r_add, 0xff, 0);
		final int _g = clampValue(0, G + _g_add, 0xff, 0);
		final int _b = clampValue(0, B + _b_add, 0xff, 0);
		return (_r << 16) | (_g << 8) | _b;
	}

	/**
	 * Passes the request to the platform through the running MIDlet; if the platform cannot handle
	 * it, the error is printed and the call returns normally.
	 */
	public static void openUrl(final String url) {
		if (url == null) {
			return;
		}
		try {
			GameMIDlet.instance.platformRequest(url);
		} catch (final ConnectionNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws one line per colour, stacked downward from y. The end point is inclusive, so each line
	 * is exactly width pixels.
	 */
	public static void drawHorizontalStripes(final Graphics g, final int[] c,
			final int x1, final int y, final int width) {
		if (c == null || width == 0) {
			return;
		}
		final int x2 = x1 + width - 1;
		for (int i = 0; i < c.length; i++) {
			final int y2 = y + i;
			g.setColor(c[i]);
			g.drawLine(x1, y2, x2, y2);
		}
	}

	/**
	 * Vertical counterpart of drawHorizontalStripes: one column per colour, moving right from x,
	 * each height pixels tall.
	 */
	public static void drawVerticalStripes(final Graphics g, final int[] colors,
			final int x, final int y, final int height) {
		if (colors == null || height == 0) {
			return;
		}
		final int y2 = y + height - 1;
		for (int i = 0; i < colors.length; i++) {
			final int x2 = x + i;
			g.setColor(colors[i]);
			g.drawLine(x2, y, x2, y2);
		}
	}

	////

	public static int rotateTransform(final int transform) {
		// cycles 0 -> 5 -> 3 -> 6 -> 0
		switch (transform) {
		// 0, 5, 3 and 6 are the Sprite constants TRANS_NONE, TRANS_ROT90, TRANS_ROT180 and
		// TRANS_ROT270, so each call turns 90 degrees clockwise. Mirrored and unknown transforms
		// reset to 0.
		case 0:
			return 5;
		case 3:
			return 6;
		case 5:
			return 3;
		case 6:
			return 0;
		}

		return 0;
	}

}
