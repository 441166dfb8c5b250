/*
 * Adds a width and a height to a CoachItem, giving it a rectangle.
 */
package com.mivetor.lead21.api.impl.read;

/**
 * A highlight of a coach page.
 */
public class Highlight extends CoachItem {
	public float width;
	public float height;
}
