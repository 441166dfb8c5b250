/*
 * Bundles in public fields the data the preview coach needs: image files as a list and by key,
 * plus playlists, coach pages and audio entries by key.
 */
package com.mivetor.lead21.api.impl.read;

import java.util.HashMap;
import java.util.List;

/**
 * A book's preview coach data, handed from the reader to the preview coach.
 */
public class BookPreviewCoach {
	public List<GFile> imageList;
	public HashMap<String, GFile> imageMap;
	public HashMap<String, XmlParserPlaylist.Playlist> previewCoachPlaylistXmlDataMap;
	public HashMap<String, BookPageCoach> previewCoachXmlDataMap;
	public HashMap<String, String> previewCoachAudioDataMap;
}
