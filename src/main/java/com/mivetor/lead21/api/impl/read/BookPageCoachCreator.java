/*
 * Rebuilds a BookPageCoach from a Parcel by reading name, pages, both image paths and the audio
 * path as strings, then the coach item list, in that order; the reads must follow the same order
 * the parcel was written in.
 */
package com.mivetor.lead21.api.impl.read;

import android.os.Parcel;
import android.os.Parcelable;

final class BookPageCoachCreator implements Parcelable.Creator {
	
	@Override
	public Object createFromParcel(Parcel parcel) {
		return createCoachFromParcel(parcel);
	}

	@Override
	public Object[] newArray(int size) {
		return newCoachArray(size);
	}
	
	public BookPageCoach[] newCoachArray(int i) {
		return new BookPageCoach[i];
	}
	
	public BookPageCoach createCoachFromParcel(Parcel parcel) {
		BookPageCoach bookPageCoach = new BookPageCoach();
		bookPageCoach.name = parcel.readString();
		bookPageCoach.pages = parcel.readString();
		bookPageCoach.imagePathLeft = parcel.readString();
		bookPageCoach.imagePathRight = parcel.readString();
		bookPageCoach.audioPath = parcel.readString();
		// The CoachItem class loader is passed so the list elements, which are app classes, can be
		// resolved while unparceling.
		bookPageCoach.coachItems = parcel.readArrayList(CoachItem.class.getClassLoader());
		return bookPageCoach;
	}
	
}
