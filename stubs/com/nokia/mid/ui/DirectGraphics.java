/*
 * Stand-in for com.nokia.mid.ui.DirectGraphics from Nokia's UI API, which no package registry
 * serves. Drawing hands on to MicroEmulator's MIDP 2.0: Graphics.drawRegion with the Sprite
 * transforms, Image.getRGB and Graphics.drawRGB. Pixels are exchanged in the 4444 ARGB format
 * only, one nibble per channel.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.device.DisplayGraphics;

public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 0x2000;

	/** Turns the image 90 degrees counter-clockwise. */
	public static final int ROTATE_90 = 90;

	/** Turns the image 270 degrees counter-clockwise. */
	public static final int ROTATE_270 = 270;

	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int transform = Sprite.TRANS_NONE;
		if (manipulation == FLIP_HORIZONTAL) {
			transform = Sprite.TRANS_MIRROR;
		} else if (manipulation == ROTATE_90) {
			transform = Sprite.TRANS_ROT270;
		} else if (manipulation == ROTATE_270) {
			transform = Sprite.TRANS_ROT90;
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	/**
	 * Reads pixels of the mutable image this Graphics draws on. MIDP gives a Graphics no way to
	 * its image, so the image is asked of MicroEmulator's DisplayGraphics and read by getRGB.
	 */
	public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
			int height, int format) {
		int[] argb = new int[width * height];
		((DisplayGraphics) g).getImage().getRGB(argb, 0, width, x, y, width, height);
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = argb[row * width + col];
				pixels[offset + row * scanlength + col] = (short) (((p >>> 16) & 0xF000)
						| ((p >>> 12) & 0x0F00) | ((p >>> 8) & 0x00F0) | ((p >>> 4) & 0x000F));
			}
		}
	}

	/**
	 * Draws 4444 ARGB pixels; each nibble n becomes the byte n * 0x11. Without transparency every
	 * pixel is drawn opaque.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
			int y, int width, int height, int manipulation, int format) {
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + col];
				argb[row * width + col] = (((p >> 12) & 0xF) * 0x11000000)
						| (((p >> 8) & 0xF) * 0x110000) | (((p >> 4) & 0xF) * 0x1100)
						| ((p & 0xF) * 0x11);
			}
		}
		g.drawRGB(argb, 0, width, x, y, width, height, transparency);
	}
}
