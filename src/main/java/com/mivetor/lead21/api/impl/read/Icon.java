/*
 * Adds an amount and nested child icons to a CoachItem, so icons form a tree.
 */
package com.mivetor.lead21.api.impl.read;

import java.util.ArrayList;
import java.util.List;

/**
 * An animated icon of a coach page.
 */
public class Icon extends CoachItem {
	public float amount;
	public List<Icon> children = new ArrayList<Icon>();
}
