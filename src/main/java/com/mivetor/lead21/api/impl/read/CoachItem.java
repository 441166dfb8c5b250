/*
 * Base fields of a timed coach item, shared by Highlight and Icon: an image url, a position, a
 * rotation, a time window and a mute flag.
 */
package com.mivetor.lead21.api.impl.read;

import java.io.Serializable;

/**
 * One timed item of a coach page; start and end are audio positions in milliseconds.
 */
public class CoachItem implements Serializable {
	public String url;
	public float x;
	public float y;
	public float rotation;
	public long start;
	public long end;
	public boolean muted;
}
