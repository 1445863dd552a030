/*
 * A single-line text field that draws a framed box and shows its text either plainly or as stars,
 * with brighter colours when focused.
 */
package unnamed;

import com.lorvitor.GameCanvas;

import javax.microedition.lcdui.Graphics;

public final class PasswordField extends UiItem {
	public PasswordField(String text, int maxLength, boolean masked) {
		System.out.println("Edit " + mask(text, masked));
		this.text = text;
		this.maxLength = 1024;
		this.masked = masked;

		height = GameCanvas.lineHeights[0];
	}

	public final boolean isSelectable() {
		return true;
	}

	public final String getText() {
		return text;
	}

	public final void paint(Graphics g, int baseX, int baseY, boolean isFocused) {
		int x = baseX + this.x;
		int y = baseY + this.y;

		g.setColor(0x804000);
		// The border colour fills the whole box, and the 1 px inset fill that follows leaves it
		// visible only as a frame.
		g.fillRect(x, y, width, getHeight());
		
		g.setColor(isFocused ? 0xffffff : 0xc0c0c0);
		g.fillRect(x + 1, y + 1, width - 2, getHeight() - 2);

		String s = mask(text, masked);
		g.setColor(isFocused ? 0xff8000 : 0x804000);
		g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Returns a run of stars as long as the text, capped at 24: "abc" gives three stars, and a
	 * 30-character text gives 24.
	 */
	public static final String mask(String str, boolean masked) {
		if (!masked) return str;
		String stars = "************************";
		if (str.length() < stars.length()) return stars.substring(0, str.length());
		else return stars;
	}

	public boolean masked;
	public String text;
	public int maxLength;
}
