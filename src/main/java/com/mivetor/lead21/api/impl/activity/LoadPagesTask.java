/*
 * Loads screen-reader data for a two-page spread into the activity: both pages' non-null flows go
 * into its flow list, the first page's opening flow (else the second's) becomes current, and its
 * clip plays when a path is mapped to it. The page data is then stored on the activity and passed
 * to the cover view.
 */
package com.mivetor.lead21.api.impl.activity;

import com.mivetor.lead21.api.impl.read.XmlParserScreenReader.Flow;
import com.mivetor.lead21.api.impl.read.XmlParserScreenReader.Page;

class LoadPagesTask implements Runnable {
	final BookReaderActivity activity;
	final String firstPage;
	final String secondPage;

	LoadPagesTask(BookReaderActivity activity, String firstPage,
			String secondPage) {
		super();
		this.activity = activity;
		this.firstPage = firstPage;
		this.secondPage = secondPage;
	}

	@Override
	public void run() {
		Page firstPageData = null;

		// Screen reader data is keyed by the page name with an .xml extension
		String key = firstPage;
		// Only the last dot starts the extension, so "a.b.png" becomes "a.b.xml" and "page3"
		// becomes "page3.xml"; a null page name throws here.
		if (firstPage.contains(".")) {
			key = firstPage.substring(0, firstPage.lastIndexOf(".")) + ".xml";
		} else {
			key = firstPage + ".xml";
		}

		// Cleared before either page is read so flows from the previous spread do not linger;
		// first-page flows are added before second-page ones.
		activity.flows.clear();
		if (activity.screenReaderPages.containsKey(key)
				&& activity.screenReaderPages.get(key) != null
				&& !activity.screenReaderPages.get(key).flows.isEmpty()) {
			firstPageData = activity.screenReaderPages.get(key);
			for (Flow flow : firstPageData.flows) {
				if (flow != null) {
					activity.flows.add(flow);
				}
			}
		}

		Page secondPageData = null;
		key = secondPage;
		if (secondPage.contains(".")) {
			key = secondPage.substring(0, secondPage.lastIndexOf(".")) + ".xml";
		} else {
			key = secondPage + ".xml";
		}

		if (activity.screenReaderPages.containsKey(key)
				&& activity.screenReaderPages.get(key) != null
				&& !activity.screenReaderPages.get(key).flows.isEmpty()) {
			secondPageData = activity.screenReaderPages.get(key);
			for (Flow flow : secondPageData.flows) {
				if (flow != null) {
					activity.flows.add(flow);
				}
			}
		}

		if (firstPageData != null) {
			activity.currentFlow = firstPageData.flows.get(0);
			String audioKey = activity.currentFlow.clipName;
			if (activity.screenReaderAudioPaths.containsKey(audioKey)
					&& activity.screenReaderAudioPaths.get(audioKey) != null) {
				activity.playAudioFile(activity.screenReaderAudioPaths
						.get(audioKey));
			}
		} else if (secondPageData != null) {
			activity.currentFlow = secondPageData.flows.get(0);
			String audioKey = activity.currentFlow.clipName;
			if (activity.screenReaderAudioPaths.containsKey(audioKey)
					&& activity.screenReaderAudioPaths.get(audioKey) != null) {
				activity.playAudioFile(activity.screenReaderAudioPaths
						.get(audioKey));
			}
		} else {
			// Neither page has flows, so no flow or audio path is left current from an earlier
			// spread.
			activity.currentFlow = null;
			activity.currentAudioPath = null;
		}

		activity.firstPage = firstPageData;
		activity.secondPage = secondPageData;
		activity.coverView.setPageDataTwo(firstPageData, secondPageData);
	}
}
