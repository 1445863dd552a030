/*
 * A one-line item drawn as centred "< >" text and stepped left or right by key or pointer. Each
 * step updates an index and notifies the overlay.
 */
package unnamed;

import com.lorvitor.GameCanvas;
import com.lorvitor.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SelectorItem extends UiItem {
	public final boolean isSelectable() {
		return true;
	}

	private int index;

	public final int getHeight() {
		return GameCanvas.lineHeights[0];
	}

	public final String getText() {
		return null;
	}

	public final void handleKey(int keyCode) {
		int gameAction = -1;
		// If the key has no game action, gameAction stays -1 and nothing changes.
		try { gameAction = Main.canvas.getGameAction(keyCode); } catch (Exception e) { System.out.println("Cannot get gameAction."); }

		// the option list is never assigned
		Object[] options = null;
		if (gameAction == Canvas.RIGHT) {
			// The index moves by one and is kept between 0 and half the option array length minus
			// one.
			if (index < options.length / 2 - 1) {
				index ++;
				GameCanvas.overlay.noop();
			}
		} else if (gameAction == Canvas.LEFT) {
			if (index > 0) {
				index --;
				GameCanvas.overlay.noop();
			}
		}
	}

	public final void handlePointer(int x) {
		// A tap on the left half sends key 4, and any other tap sends key 6; getGameAction
		// normally maps these to LEFT and RIGHT.
		if (x < width / 2) handleKey(Canvas.KEY_NUM4);
		else               handleKey(Canvas.KEY_NUM6);
	}

	public final void paint(Graphics g, int baseX, int baseY, boolean isFocused) {
		int x = baseX + this.x;
		int y = baseY + this.y;
		
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(isFocused ? 0xff8000 : 0x804000);
		StringBuffer sb = new StringBuffer("< ");
		sb.append((String) null);
		sb.append(" >");
		g.drawString(sb.toString(), x + width / 2, y, Graphics.HCENTER | Graphics.TOP);
	}
}
