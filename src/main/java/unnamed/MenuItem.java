/*
 * Draws a selectable button with a tiled background and its text lines, and reports activation to
 * its listener. FIRE and onSelect send action 1, and a pointer tap sends action 0. When focused,
 * the button takes a lighter fill, a different tile and a 2 px text shift.
 */
package unnamed;

import com.lorvitor.GameCanvas;
import com.lorvitor.Main;
import com.lorvitor.MainScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuItem extends TextItem {
	
	public final boolean isSelectable() {
		return true;
	}

	public int selectedColor;

	/**
	 * One line height per text line plus 6; with 14 px lines and 2 lines this gives 34.
	 */
	public final int getHeight() {
		return GameCanvas.lineHeights[0] * lines.length + 6;
	}

	public final void keyPressed(int keyCode) {
		if (Main.canvas.getGameAction(keyCode) == Canvas.FIRE) {
			if (listener != null) listener.onItemAction(this, 0x1);
		}
	}

	public final void handlePointer(int x) {
		if (listener != null) listener.onItemAction(this, 0x0);
	}

	public final void onSelect() {
		if (listener != null) listener.onItemAction(this, 0x1);
	}

	public final void paint(Graphics g, int baseX, int baseY, boolean isFocused) {
		int x = baseX + this.x;
		int y = baseY + this.y;

		int clipY = g.getClipY();
		int clipBottom = clipY + g.getClipHeight();
		
		int height;
		// The tiled band is capped at 16 px tall, while the text below is centred over the full
		// height.
		int buttonHeight = Math.min(height = getHeight(), 16);
		
		int clipTop = Math.max(y, clipY);
		int clipHeight = Math.min(y + buttonHeight, clipBottom) - clipTop;

		int leftWidth = width;

		g.setColor(isFocused ? 0x007d7d7d : 0x006c6c6c);
		g.fillRect(x, y, width, buttonHeight);
		
		// Tiles in 16 px columns, each clipped to its column, and the last column is trimmed to
		// the width left: a width of 40 gives 16, 16 and 8. Focus shifts the image 32 px left, so
		// a different tile shows.
		for (int i = x; i < x + width; i += 16) {
			g.setClip(i, clipTop, leftWidth >= 16 ? 16 : leftWidth, clipHeight);
			g.drawImage(MainScreen.tileImage, i - (isFocused ? 32 : 0), y - 32, Graphics.TOP | Graphics.LEFT);
			leftWidth -= 16;
		}
		
		if (isFocused) x += 2;

		
		// Restores a full-width clip band so the text can run past the tiled area.
		g.setClip(0, clipY, GameCanvas.screenWidth, clipBottom - clipY);
		int fontHeight = GameCanvas.lineHeights[0];
		int offsetY = y + (height - fontHeight * lines.length) / 2;

		g.setColor(isFocused ? selectedColor : color);
		g.setFont(GameCanvas.fonts[0]);
		for (int i = 0; i < lines.length; i ++) {
			g.drawString(lines[i], x, offsetY + i * fontHeight, Graphics.TOP | Graphics.LEFT);
		}
	}
}
