/*
 * Holds one float x,y pair; the fixed serialVersionUID keeps points written earlier readable as
 * long as the fields stay the same.
 */
package com.norlaza;

import java.io.Serializable;

/**
 * A point of a doodle line in document coordinates; serializable so that Doodle.saveFile can write it.
 */
public class MyPointF implements Serializable {
	private static final long serialVersionUID = 1L;
	public float x;
	public float y;

	public MyPointF()
	{
	}

	public MyPointF(float x, float y)
	{
		this.x = x;
		this.y = y;
	}
}
