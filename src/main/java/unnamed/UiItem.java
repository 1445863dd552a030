package unnamed;

import com.lorvitor.GameCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Base class for panel items. Positions are relative to the offsets passed to paint.
 */
public class UiItem {
	/** Indicates if item can be selected by keyboard */
	public boolean isSelectable() {
		return false;
	}

	public int getHeight() {
		return height;
	}

	public String getText() {
		return null;
	}

	public void keyPressed(int keyCode) {}

	public void handlePointer(int x) {
		// By default a pointer tap forwards key 5 to the overlay.
		GameCanvas.overlay.keyPressed(Canvas.KEY_NUM5);
	}

	public void onSelect() {}

	public void handleKey(int keyCode) {}

	/**
	 * Paints item
	 * 
	 * @param g
	 *            Graphics object
	 * @param baseX
	 *            X offset added to the item's x
	 * @param baseY
	 *            Y offset added to the item's y
	 * @param isFocused
	 *            True if item is focused
	 */
	public void paint(Graphics g, int baseX, int baseY, boolean isFocused) {}

	public int x;

	public int y;

	/**
	 * Read when the item is constructed, so the overlay and its item panel must exist before any
	 * item is created.
	 */
	public int width = GameCanvas.overlay.itemPanel.width;

	public int height;

	public String label = "";

	public ItemListener listener;
}
