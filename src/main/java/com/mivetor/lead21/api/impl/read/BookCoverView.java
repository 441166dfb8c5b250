/*
 * Keeps up to two Page records from XmlParserScreenReader, one per half of a spread, and maps
 * their word and flow coordinates to view pixels through toX and toY. The reader sets scale,
 * padding and pageSize, hands pages in with setPageData or setPageDataTwo, and marks the block
 * being read with drawCurrentBlock; taps become Callback calls.
 */
package com.mivetor.lead21.api.impl.read;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.mivetor.lead21.api.impl.read.XmlParserScreenReader.Block;
import com.mivetor.lead21.api.impl.read.XmlParserScreenReader.Flow;
import com.mivetor.lead21.api.impl.read.XmlParserScreenReader.Page;
import com.mivetor.lead21.api.impl.read.XmlParserScreenReader.Word;

import java.util.List;

/**
 * The transparent overlay over the page view: draws the current block's highlight and the flows'
 * icons from the screen reader data (page units, divided by scale, offset by the padding) and
 * takes the taps on a word or an icon; other touches go to the page view below.
 */
public class BookCoverView extends View {

	public interface Callback {
		public void playWord(int speed, int pageIndex, Flow flow, Block block, Word word);

		public void onPageScale();

		public void showNext();

		public void showPre();

		public void playSounds(List<String> paths);

		public void showControlBar();

		public void showIconPageFlow();

		public void clearDrawnMark();
	}

	private static final float ICON_RADIUS = 12f;

	private Callback callback;
	private float scale = 1f;
	private int paddingX;
	private int paddingY;
	private int pageSize;
	/**
	 * Slot 0 holds the single page or the left half; slot 1 holds the right half, or null when
	 * there is one page.
	 */
	private final Page[] pages = new Page[2];
	private Flow currentFlow;
	private int currentBlock = -1;
	private boolean iconsShown;
	private final Paint blockPaint = new Paint();
	private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BookCoverView(Context context) {
		this(context, null);
	}

	public BookCoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		blockPaint.setColor(Color.argb(80, 255, 200, 0));
		iconPaint.setColor(Color.argb(200, 0, 120, 255));
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	public void setScale(float scale) {
		this.scale = scale;
		invalidate();
	}

	public void setPadding(int x, int y) {
		paddingX = x;
		paddingY = y;
		invalidate();
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setPageData(Page page) {
		setPageDataTwo(page, null);
	}

	public void setPageDataTwo(Page first, Page second) {
		pages[0] = first;
		pages[1] = second;
		// New pages drop the icons and the highlight of the old ones.
		iconsShown = false;
		clearDrawingMark();
	}

	public void drawCurrentBlock(Flow flow, int blockIndex) {
		currentFlow = flow;
		currentBlock = blockIndex;
		invalidate();
	}

	public void drawIconPageFlow() {
		iconsShown = true;
		invalidate();
	}

	public void clearDrawingMark() {
		currentFlow = null;
		currentBlock = -1;
		invalidate();
	}

	private int pageOf(Flow flow) {
		// A flow that is not found in the second page is drawn on the first, even when it is in
		// neither.
		return pages[1] != null && pages[1].flows.contains(flow) ? 1 : 0;
	}

	private float toX(int page, float x) {
		// Example: paddingX 20, pageSize 500 and scale 2 put x 300 on page 1 at 20 + 500 + 150 =
		// 670.
		return paddingX + page * pageSize + x / scale;
	}

	private float toY(float y) {
		return paddingY + y / scale;
	}

	private RectF wordRect(int page, Word word) {
		return new RectF(toX(page, word.xMin), toY(word.yMin), toX(page, word.xMax), toY(word.yMax));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (currentFlow != null && currentBlock >= 0 && currentBlock < currentFlow.blocks.size()) {
			int page = pageOf(currentFlow);
			for (Word word : currentFlow.blocks.get(currentBlock).words) {
				canvas.drawRect(wordRect(page, word), blockPaint);
			}
		}
		if (iconsShown) {
			for (int p = 0; p < pages.length; p++) {
				if (pages[p] != null) {
					for (Flow flow : pages[p].flows) {
						canvas.drawCircle(toX(p, flow.x), toY(flow.y), ICON_RADIUS, iconPaint);
					}
				}
			}
		}
	}

	// Touches on a word or an icon are taken and played on the tap; the rest go below.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// Pages, flows and then words are searched in order, and each flow's icon is tested before
		// its words, so the first match wins where they overlap.
		for (int p = 0; p < pages.length; p++) {
			if (pages[p] == null) {
				continue;
			}
			for (Flow flow : pages[p].flows) {
				float dx = x - toX(p, flow.x);
				float dy = y - toY(flow.y);
				// Squared distances avoid a square root: a touch 9 across and 8 down from the
				// centre gives 145, just outside the radius of 12 (144).
				if (dx * dx + dy * dy <= ICON_RADIUS * ICON_RADIUS) {
					if (event.getAction() == MotionEvent.ACTION_UP && callback != null) {
						callback.showIconPageFlow();
					}
					// A hit is taken on every action, the down event included, so the rest of the
					// gesture comes here; only the up event acts.
					return true;
				}
				for (Block block : flow.blocks) {
					for (Word word : block.words) {
						if (wordRect(p, word).contains(x, y)) {
							if (event.getAction() == MotionEvent.ACTION_UP && callback != null) {
								callback.playWord(0, p, flow, block, word);
							}
							return true;
						}
					}
				}
			}
		}
		// Returning false on the down event leaves the rest of that gesture to the views below, so
		// a press that starts off a word plays nothing even if it ends on one.
		return false;
	}
}
