/*
 * Draws numbers and fractions from two bitmap font strips, each loaded as one image. drawNumber
 * and drawFraction split values into glyph numbers (a nonzero digit d becomes d + 10, a zero
 * becomes 20) and append the font index and a width entry. drawGlyphs then walks that array, looks
 * up each glyph's strip position and width in the static offsets table, and cuts it out of the
 * strip with a clip rectangle. The constructor must have run before any drawing, since drawGlyphs
 * reads the images and the cached heights.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer {
	/**
	 * Indexed by font index, 0 or 1, matching the two rows of offsets.
	 */
	private Image images[];
	/**
	 * Cached image heights, used as every glyph's clip height and for vertical anchoring.
	 */
	private int[] heights;
	// per glyph: source x in the high 16 bits, width in the low 16 bits
	private static int[][] offsets;

	static {
		// Rows are read as offsets[fontIndex][glyph - 1], so glyph 1 uses the first entry and
		// glyph 0 never reaches the table.
		offsets = (new int[][] {
				{ 2, 196610, 393218, 524290, 655367, 1114113, 1245187,
						1507335, 1966084, 2228228, 2490373, 2818054, 3211270,
						3604487, 4063238, 4456454, 4849670, 5242886, 5636102,
						6029318, 6488069, 6946821, 7405573, 7798789, 8257541,
						8650756, 8978437, 9437189, 9895938, 10158083, 10551301,
						10944514, 11206664, 11862021, 12320773, 12779525,
						13238277, 13697027, 13893637, 14221316, 14548997,
						14942214, 15335432, 15859718, 16252934, 16646150,
						17039368, 17563654, 18022406, 18481158, 18939910,
						19398661, 19791879, 20316166, 20774914, 21037060,
						21495815, 21954566, 22347784, 22937606, 23396359,
						23920646, 24379399, 24903686, 25362438, 25821190,
						26279942, 26673160, 27197449, 27787271, 28246023,
						28770311, 1966082 },
				{ 3, 196611, 393219, 589827, 786439, 1245187, 1441798, 1835017,
						2424837, 2752517, 3080197, 3407879, 3866631, 4325383,
						4784135, 5242887, 5701639, 6160391, 6619143, 7077895,
						7536647, 7995399, 8454150, 8847367, 9306119, 9764869,
						10092551, 10551303, 11010051, 11206660, 11468807,
						11927555, 12124171, 12845063, 13303815, 13762567,
						14221319, 14680069, 15007751, 15466501, 15794183,
						16252935, 16711691, 17432583, 17891335, 18350087,
						18808841, 19398664, 19922953, 20512777, 21102600,
						21626886, 22020105, 22609929, 23199747, 23396359,
						23855113, 24444936, 24969225, 25559049, 26148873,
						26738696, 27262985, 27852809, 28442632, 28966921,
						29556745, 30146569, 30736397, 31588361, 32178184,
						32702473, 2424834 } });
	}

	public FontRenderer() {
		images = new Image[2];
		try {
			images[0] = Image.createImage("/font0.png");
			images[1] = Image.createImage("/font1.png");
		} catch (Exception ex) {
		}
		heights = new int[2];
		heights[0] = images[0].getHeight();
		heights[1] = images[1].getHeight();
	}

	/**
	 * Builds the glyphs for the numerator then the denominator with no leading zeros, for values up to 999;
	 * a value of 0 still yields a single zero glyph.
	 */
	public final void drawFraction(Graphics g, int fontIndex, int numerator, int denominator,
			int x, int y) {
		int numeratorDigits = 0;
		// The divisor walks 100, 10, 1, so i = 1, 2, 3 picks the hundreds, tens and units digit.
		int divisor = 100;
		int numeratorGlyphs[] = null;
		int i;
		int digit;
		for (i = 1; i < 4; i++) {
			digit = numerator / divisor;
			numerator %= divisor;
			if (digit != 0) {
				digit = toGlyph(digit);
				if (numeratorDigits == 0) {
					// The first nonzero digit fixes the length: three digits at i = 1, one at i =
					// 3. Later digits go to index i - 4 + numeratorDigits, which for a three-digit
					// value gives 0, 1, 2.
					numeratorDigits = 4 - i;
					// The array has one spare slot holding glyph 10, which lands between the two
					// numbers once these entries are copied over the front of the second array
					// later.
					numeratorGlyphs = new int[numeratorDigits + 1];
					numeratorGlyphs[numeratorDigits] = 10;
				}
				numeratorGlyphs[i - 4 + numeratorDigits] = digit;
			} else {
				// Zeros after the first nonzero digit are kept as glyph 20, while leading zeros
				// are dropped.
				if (numeratorDigits != 0) {
					numeratorGlyphs[i - 4 + numeratorDigits] = toGlyph(digit + 10);
				} else if (i == 3) {
					// Only the units position can arrive here with no array yet, so the units
					// digit is stored even when it is zero.
					digit = toGlyph(digit + 10);
					numeratorDigits = 4 - i;
					numeratorGlyphs = new int[numeratorDigits + 1];
					numeratorGlyphs[numeratorDigits] = 10;
					numeratorGlyphs[i - 4 + numeratorDigits] = digit;
				}
			}
			divisor /= 10;
		}

		int denominatorDigits = 0;
		divisor = 100;
		int fractionGlyphs[] = null;
		for (i = 1; i < 4; i++) {
			digit = denominator / divisor;
			denominator %= divisor;
			if (digit != 0) {
				digit = toGlyph(digit);
				if (denominatorDigits == 0) {
					denominatorDigits = 4 - i;
					// Sized for the denominator digits after the copied numerator part, plus the font
					// index and width entries that drawGlyphs reads from the end.
					fractionGlyphs = new int[denominatorDigits + numeratorGlyphs.length + 2];
					fractionGlyphs[denominatorDigits + numeratorGlyphs.length] = fontIndex;
					fractionGlyphs[denominatorDigits + numeratorGlyphs.length + 1] = 10;
				}
				// For 7/12 the numerator array is {17, 10}; here 12 fills indices 2 and 3 with 11
				// and 12, ahead of the font index at 4 and 10 at 5.
				fractionGlyphs[i - 4 + denominatorDigits + numeratorGlyphs.length] = digit;
			} else {
				if (denominatorDigits != 0) {
					fractionGlyphs[i - 4 + denominatorDigits + numeratorGlyphs.length] = toGlyph(digit + 10);
				} else if (i == 3) {
					digit = toGlyph(digit + 10);
					denominatorDigits = 4 - i;
					fractionGlyphs = new int[denominatorDigits + numeratorGlyphs.length + 2];
					fractionGlyphs[denominatorDigits + numeratorGlyphs.length] = fontIndex;
					fractionGlyphs[denominatorDigits + numeratorGlyphs.length + 1] = 10;
					fractionGlyphs[i - 4 + denominatorDigits + numeratorGlyphs.length] = digit;
				}
			}
			divisor /= 10;
		}

		// Copying the numerator, separator included, into the front slots completes the array, so
		// 7/12 ends as {17, 10, 11, 12, fontIndex, 10}.
		for (i = 0; i < numeratorGlyphs.length; i++) {
			fractionGlyphs[i] = numeratorGlyphs[i];
		}

		// Anchor 20 is Graphics.TOP | LEFT, and drawGlyphs tests none of those bits, so drawing
		// starts at x, y unshifted and the width entry goes unused.
		drawGlyphs(g, fractionGlyphs, x, y, 20);
	}

	/**
	 * Draws number (0 to 999) without leading zeros; 0 yields one zero glyph, e.g. 45 gives
	 * glyphs 14, 15 then the font index and 10.
	 */
	public final void drawNumber(Graphics g, int fontIndex, int number,
			int x, int y) {
		int digitCount = 0;
		int j;
		int digit;
		int digits[] = (int[]) null;
		int divisor = 100;
		for (j = 1; j < 4; j++) {
			digit = number / divisor;
			number %= divisor;
			if (digit != 0) {
				digit = toGlyph(digit);
				if (digitCount == 0) {
					// The array holds the digits, then the font index, then the constant 10 in the
					// width slot that drawGlyphs reads.
					digits = new int[(digitCount = 4 - j) + 2];
					digits[digitCount] = fontIndex;
					digits[digitCount + 1] = 10;
				}
				digits[j - 4 + digitCount] = digit;
			} else {
				if (digitCount != 0) {
					digits[j - 4 + digitCount] = toGlyph(digit + 10);
				} else if (j == 3) {
					digit = toGlyph(digit + 10);
					digits = new int[(digitCount = 4 - j) + 2];
					digits[digitCount] = fontIndex;
					digits[digitCount + 1] = 10;
					digits[j - 4 + digitCount] = digit;
				}
			}
			divisor /= 10;
		}

		drawGlyphs(g, digits, x, y, 20);
	}

	// the last two entries hold the font index and the total width
	public final void drawGlyphs(Graphics g, int glyphs[], int x, int y, int anchor) {
		int fontIndex = glyphs[glyphs.length - 2];
		int totalWidth = glyphs[glyphs.length - 1];
		// The tested bits match Graphics.BOTTOM (0x20), VCENTER (2), RIGHT (8) and HCENTER (1).
		// Bottom and right shift by the full height or width, and the centre flags shift by half.
		if ((anchor & 0x20) != 0) {
			y -= heights[fontIndex];
		} else if ((anchor & 2) != 0) {
			y -= heights[fontIndex] / 2;
		}
		if ((anchor & 8) != 0) {
			x -= totalWidth;
		} else if ((anchor & 1) != 0) {
			x -= totalWidth / 2;
		}

		for (int i = 0; i < glyphs.length - 2; i++) {
			// Glyph 0 draws nothing and only advances the pen by five pixels.
			if (glyphs[i] == 0) {
				x += 5;
				continue;
			}
			int entry = offsets[fontIndex][glyphs[i] - 1];
			int srcX = entry >> 16 & 0xffff;
			int width = entry & 0xffff;
			// The clip limits drawing to the glyph's box, and shifting the strip left by srcX
			// brings the glyph's column to x; 0x14 is TOP | LEFT.
			g.setClip(x, y, width, heights[fontIndex]);
			g.drawImage(images[fontIndex], x - srcX, y, 0x14);
			x += width;
		}

	}

	/**
	 * Callers pass digit + 10 for a zero digit, so zero maps to 20 while 1 to 9 map to 11 to 19.
	 */
	private static int toGlyph(int digit) {
		return digit + 10;
	}
}
