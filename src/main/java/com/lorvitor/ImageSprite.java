/*
 * Draws a loaded image cropped to the item's rectangle, with the anchor choosing which part of the
 * image shows. The image arrives later through onLoad from the loader thread, and paint draws
 * nothing until then. For example, with a width of 16 and anchorX = 16, columns 16 to 31 of the
 * image show.
 */
package com.lorvitor;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import unnamed.UiItem;

/**
 * Image based sprite.
 */
public final 
class ImageSprite extends UiItem implements LoadListener {
	private Image image;
	private int anchorX;
	private int anchorY;

	public ImageSprite(int id, int x, int y, int width, int height, int anchorX, int anchorY) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;

		this.anchorX = anchorX;
		this.anchorY = anchorY;

		Loader.request(Loader.Type_Image, id, id, this);
	}

	public final void paint(Graphics g, int offsetX, int offsetY, boolean focused) {
		if (image == null) return;

		int xx = offsetX + x;
		int yy = offsetY + y;

		g.setClip(xx, yy, width, height);
		g.drawImage(image, xx - anchorX, yy - anchorY, Graphics.TOP | Graphics.LEFT);
	}

	public synchronized final void onLoad(int type, int id, Object result) {
		image = (Image)result;
	}


}
