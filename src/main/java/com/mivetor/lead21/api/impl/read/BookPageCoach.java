/*
 * Carries one coach page as a Parcelable: its name, its pages string, its left and right image
 * paths, its audio path and its timed CoachItems.
 */
package com.mivetor.lead21.api.impl.read;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A coach page: its spread, images, audio and timed items.
 */
public class BookPageCoach implements Parcelable {
	public static final Parcelable.Creator CREATOR = new BookPageCoachCreator();

	public String name;
	public String pages;
	public String imagePathLeft;
	public String imagePathRight;
	public String audioPath;
	public List<CoachItem> coachItems = new ArrayList<CoachItem>();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(pages);
		dest.writeString(imagePathLeft);
		dest.writeString(imagePathRight);
		dest.writeString(audioPath);
		// writeList stores each item with writeValue, which writes a CoachItem, Highlight or Icon
		// as a Serializable.
		dest.writeList(coachItems);
	}

	@Override
	public String toString() {
		return "BookPageCoach [name=" + name + ", pages=" + pages + ", imagePathLeft="
				+ imagePathLeft + ", imagePathRight=" + imagePathRight + ", audioPath="
				+ audioPath + ", coachItems=" + coachItems + "]";
	}
}
