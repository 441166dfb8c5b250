/*
 * Loads screen-reader data for one page. When parsed data with flows exists under the page's XML
 * name, it feeds the cover view, makes the first flow current, plays its audio and rebuilds the
 * flow list. Otherwise it clears that state.
 */
package com.mivetor.lead21.api.impl.activity;

import com.mivetor.lead21.api.impl.read.XmlParserScreenReader;

class ReaderPageLoadTask implements Runnable {
	final BookReaderActivity activity;
	final String pageName;

	ReaderPageLoadTask(BookReaderActivity activity, String pageName) {
		this.activity = activity;
		this.pageName = pageName;
	}

	@Override
	public void run() {
		String pageName = this.pageName;
		String XMLName;
		// Only the text after the last dot is replaced, so "p01.page.jpg" becomes "p01.page.xml".
		// A name with no dot gets ".xml" appended.
		if (pageName.contains(".")) {
			XMLName = this.pageName.substring(0, this.pageName.lastIndexOf(".")) + ".xml";
		} else {
			XMLName = this.pageName + ".xml";
		}
		if (activity.screenReaderPages.containsKey(XMLName) && activity.screenReaderPages.get(XMLName) != null
				&& !activity.screenReaderPages.get(XMLName).flows.isEmpty()) {
			XmlParserScreenReader.Page fst = activity.screenReaderPages.get(XMLName);
			activity.firstPage = fst;
			activity.coverView.setPageData(fst);
			activity.currentFlow = fst.flows.get(0);
			String audioName = activity.currentFlow.clipName;
			// Audio plays only when the clip name maps to a non-null path. The flow list is
			// rebuilt afterwards, skipping null flows.
			if (activity.screenReaderAudioPaths.containsKey(audioName) && activity.screenReaderAudioPaths.get(audioName) != null) {
				activity.playAudioFile(activity.screenReaderAudioPaths.get(audioName));
			}
			activity.flows.clear();
			for (XmlParserScreenReader.Flow flow : fst.flows) {
				if (flow != null) {
					activity.flows.add(flow);
				}
			}
		} else {
			activity.firstPage = null;
			activity.coverView.setPageData(null);
			activity.currentFlow = null;
			activity.currentAudioPath = null;
			activity.flows.clear();
		}
	}
}
