/*
 * Holds the textures and colors of both sides of one leaf. The setters take a side bitmask and the
 * getters a single side, and reset returns both sides to no texture on white.
 */
package com.mivetor.lead21.api.impl.curl;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * One leaf of the book: a front and a back side, each a texture or a plain color.
 */
public class CurlPage {
	public static final int SIDE_FRONT = 1;
	public static final int SIDE_BACK = 2;
	public static final int SIDE_BOTH = 3;

	private Bitmap textureFront;
	private Bitmap textureBack;
	private int colorFront = Color.WHITE;
	private int colorBack = Color.WHITE;

	public void setTexture(Bitmap texture, int side) {
		// SIDE_BOTH has both bits, so one call with it sets front and back alike; a side of 0 sets
		// neither.
		if ((side & SIDE_FRONT) != 0) {
			textureFront = texture;
		}
		if ((side & SIDE_BACK) != 0) {
			textureBack = texture;
		}
	}

	public void setColor(int color, int side) {
		if ((side & SIDE_FRONT) != 0) {
			colorFront = color;
		}
		if ((side & SIDE_BACK) != 0) {
			colorBack = color;
		}
	}

	public Bitmap getTexture(int side) {
		// Any side value other than SIDE_BACK reads the front, SIDE_BOTH included.
		return side == SIDE_BACK ? textureBack : textureFront;
	}

	public int getColor(int side) {
		return side == SIDE_BACK ? colorBack : colorFront;
	}

	void reset() {
		textureFront = null;
		textureBack = null;
		colorFront = Color.WHITE;
		colorBack = Color.WHITE;
	}
}
