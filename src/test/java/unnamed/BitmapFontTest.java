/*
 * Checks BitmapFont by drawing into a blank 20x12 image inside MicroEmulator. Each pixel becomes a
 * letter by its colour, so whole pictures compare as strings against the rows that rows() builds.
 * One font over strip.png, with no spacing, serves every test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class BitmapFontTest {

	/** strip.png: a is 2 px red, b 3 px green, c 4 px blue, all 5 px high */
	private static BitmapFont font;

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start(8081);
		// Widths 2, 3, 4 give offsets 0, 2, 5 into the strip.
		font = new BitmapFont("/strip.png", "abc", new int[] { 2, 3, 4 }, 0);
	}

	/** Draws on a blank 20x12 image; returns its rows, a letter a colour. */
	private static String draw(String text, int x, int y, int anchor) {
		Image image = Image.createImage(20, 12);
		font.drawString(image.getGraphics(), text, x, y, anchor);
		StringBuffer rows = new StringBuffer();
		int[] rgb = new int[20];
		for (int row = 0; row < 12; ++row) {
			image.getRGB(rgb, 0, 20, 0, row, 20, 1);
			for (int i = 0; i < 20; ++i) {
				// In the result r, g and b are colours, not characters: glyph a shows as rr, b as
				// ggg, c as bbbb.
				int c = rgb[i] & 0xFFFFFF;
				rows.append(c == 0xFF0000 ? 'r' : c == 0x00FF00 ? 'g'
						: c == 0x0000FF ? 'b' : '.');
			}
			rows.append('\n');
		}
		return rows.toString();
	}

	private static String rows(String blank, String text, int top) {
		StringBuffer rows = new StringBuffer();
		for (int row = 0; row < 12; ++row)
			rows.append(row >= top && row < top + 5 ? text : blank).append('\n');
		return rows.toString();
	}

	@Test
	public void eachCharacterIsCutFromItsOffsetAtItsWidth() {
		assertEquals(5, font.getHeight());
		assertEquals(rows("....................", ".bbbbrrgggrr........", 0),
				draw("caba", 1, 0, Graphics.TOP | Graphics.LEFT));
	}

	@Test
	public void anchorsPlaceTheTextAsMidpDoes() {
		// Centred at 10, the 9 px of abc start at 10 - 9/2 = 6; at bottom right, x = 20 - 9 = 11
		// and y = 12 - 5 = 7.
		assertEquals(rows("....................", "......rrgggbbbb.....", 2),
				draw("abc", 10, 2, Graphics.TOP | Graphics.HCENTER));
		assertEquals(rows("....................", "...........rrgggbbbb", 7),
				draw("abc", 20, 12, Graphics.BOTTOM | Graphics.RIGHT));
	}
}
