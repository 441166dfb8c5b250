/*
 * Keeps the screen-reader highlight in step with the audio. While the player is playing, it finds
 * each block of the current flow whose first word's time span contains the player position, then
 * has the cover view draw it. It then reposts the progress task after 100 ms.
 */
package com.mivetor.lead21.api.impl.activity;

import com.mivetor.lead21.api.impl.read.XmlParserScreenReader;

import java.util.List;

class ReaderHighlightTask implements Runnable {
	final BookReaderActivity activity;

	ReaderHighlightTask(BookReaderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()) {
			if (activity.currentFlow != null) {
				List<XmlParserScreenReader.Block> blocks = activity.currentFlow.blocks;
				for (int i = 0; i < blocks.size(); i++) {
					XmlParserScreenReader.Block block = blocks.get(i);
					// Only a block's first word times it, and the span excludes both ends. Blocks
					// with no words are skipped.
					if (block.words.size() > 0) {
						XmlParserScreenReader.Word firstWord = block.words.get(0);
						if (firstWord != null && activity.mediaPlayer.getCurrentPosition() > firstWord.start
								&& activity.mediaPlayer.getCurrentPosition() < firstWord.end) {
							activity.coverView.drawCurrentBlock(activity.currentFlow, i);
						}
					}
				}
			}
			activity.uiHandler.postDelayed(activity.playProgressTask, 100);
		}
	}
}
