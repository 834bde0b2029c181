package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A font cut from one strip image: the glyphs stand side by side in the
 * order of the characters, each as wide as its entry in widths.
 */
public final class BitmapFont {

	private Image image;

	private String characters;

	private int[] widths;

	private int[] offsets;

	/** extra pixels left after each character drawn */
	private int spacing;

	public BitmapFont(String image, String characters, int[] widths,
			int spacing) throws IOException {
		this.image = Image.createImage(image);
		this.characters = characters;
		this.widths = widths;
		this.spacing = spacing;
		offsets = new int[widths.length];
		for (int i = 1; i < widths.length; ++i)
			offsets[i] = offsets[i - 1] + widths[i - 1];
	}

	public final int getHeight() {
		return image.getHeight();
	}

	private int stringWidth(String text) {
		int width = 0;
		for (int i = 0; i < text.length(); ++i) {
			int index = characters.indexOf(text.charAt(i));
			if (index >= 0)
				width += widths[index] + spacing;
		}
		return width;
	}

	/**
	 * Draws text with the anchor's point at x, y, as Graphics.drawString does.
	 */
	public final void drawString(Graphics g, String text, int x, int y,
			int anchor) {
		if ((anchor & Graphics.HCENTER) != 0)
			x -= stringWidth(text) / 2;
		else if ((anchor & Graphics.RIGHT) != 0)
			x -= stringWidth(text);
		if ((anchor & Graphics.BOTTOM) != 0)
			y -= getHeight();
		for (int i = 0; i < text.length(); ++i) {
			int index = characters.indexOf(text.charAt(i));
			if (index >= 0) {
				g.drawRegion(image, offsets[index], 0, widths[index],
						getHeight(), Sprite.TRANS_NONE, x, y, Graphics.TOP
								| Graphics.LEFT);
				x += widths[index] + spacing;
			}
		}
	}
}
