/*
 * Paints a block of text lines in one colour, one line height apart, aligned left, centred or
 * right within the item's width. MenuItem reuses its fields.
 */
package unnamed;

import com.lorvitor.GameCanvas;

import javax.microedition.lcdui.Graphics;

public class TextItem extends UiItem {
	/** Alignment of text lines: 1 left, 2 centred, 3 right */
	public int alignment = 1;

	/** Text lines */
	public String[] lines;

	/** Text color */
	public int color;

	public void paint(Graphics g, int baseX, int baseY, boolean isFocused) {
		int x = baseX + this.x;
		int y = baseY + this.y;
		
		int clipY = g.getClipY();
		int clipBottom = clipY + g.getClipHeight();
		// The clip is widened to the full screen width while its vertical band is kept, so lines
		// wider than the item are not cut off; an alignment value other than 1 to 3 draws nothing.
		g.setClip(0, clipY, GameCanvas.screenWidth, clipBottom - clipY);
		g.setColor(color);

		if (alignment == 1) {
			for (int i = 0; i < lines.length; i ++) {
				g.drawString(lines[i], x, y + i * GameCanvas.lineHeights[0], Graphics.TOP | Graphics.LEFT);
			}
		} else if (alignment == 2) {
			// With x at 10 and a width of 100, the centre anchor is 60, and right alignment
			// anchors at 110.
			int xc = x + width / 2;
			for (int i = 0; i < lines.length; i ++) {
				g.drawString(lines[i], xc, y + i * GameCanvas.lineHeights[0], Graphics.HCENTER | Graphics.TOP);
			}
		} else if (alignment == 3) {
			int xc = x + width;
			for (int i = 0; i < lines.length; i ++) {
				g.drawString(lines[i], xc, y + i * GameCanvas.lineHeights[0],
						Graphics.RIGHT | Graphics.TOP);
			}
		}
	}
}
