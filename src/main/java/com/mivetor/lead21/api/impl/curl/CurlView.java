/*
 * Keeps the index of the page on show and two CurlPage holders that the provider fills at the size
 * of one page. Every change of provider, index, mode, margins or size refills them through
 * updatePages and redraws. Pages turn flat with no animated curl: a swipe or
 * goToNextPage/goToPrePage moves the index by one and tells the BookCoverView callback. Margins
 * are fractions of the view's size, not pixels.
 */
package com.mivetor.lead21.api.impl.curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.mivetor.lead21.api.impl.read.BookCoverView;

/**
 * The page view: shows the provider's current page (one page) or spread (two pages) inside the
 * margins and turns pages on a swipe or goToNextPage/goToPrePage. In two-page mode the left side
 * is the back of the previous leaf and the right side the front of the current one.
 */
public class CurlView extends View {
	public static final int SHOW_ONE_PAGE = 1;
	public static final int SHOW_TWO_PAGES = 2;

	/**
	 * Provides the pages.
	 */
	public interface PageProvider {
		public int getPageCount();

		public void updatePage(CurlPage page, int width, int height, int index);

		public boolean isBlankFirstPage();
	}

	/**
	 * Hears the view's size changes.
	 */
	public interface SizeChangedObserver {
		public void onSizeChanged(int w, int h);
	}

	private PageProvider pageProvider;
	private SizeChangedObserver sizeChangedObserver;
	private BookCoverView.Callback callback;
	private boolean allowLastPageCurl = true;
	/**
	 * This is the index of the right (or only) page. goToNextPage may move it to the page count,
	 * one past the last page, which then shows no right page.
	 */
	private int currentIndex = 0;
	private int viewMode = SHOW_ONE_PAGE;
	private final RectF margins = new RectF();
	private final CurlPage rightPage = new CurlPage();
	private final CurlPage leftPage = new CurlPage();
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private float downX;
	private float downY;

	public CurlView(Context context) {
		super(context);
	}

	public CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPageProvider(PageProvider pageProvider) {
		this.pageProvider = pageProvider;
		currentIndex = 0;
		updatePages();
	}

	public void setSizeChangedObserver(SizeChangedObserver observer) {
		this.sizeChangedObserver = observer;
	}

	public void setAllowLastPageCurl(boolean allowLastPageCurl) {
		this.allowLastPageCurl = allowLastPageCurl;
	}

	public void setCallback(BookCoverView.Callback callback) {
		this.callback = callback;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// With no provider or no pages the index becomes 0; otherwise it is clamped into
		// 0..count-1, so with 10 pages an index of 12 gives 9 and -3 gives 0.
		int count = pageProvider == null ? 0 : pageProvider.getPageCount();
		currentIndex = Math.max(0, Math.min(index, count > 0 ? count - 1 : 0));
		updatePages();
	}

	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
		updatePages();
	}

	public void setMargins(float left, float top, float right, float bottom) {
		margins.set(left, top, right, bottom);
		updatePages();
	}

	public void onPause() {
	}

	public void onResume() {
		updatePages();
	}

	public void goToNextPage() {
		int last = pageProvider == null ? 0 : pageProvider.getPageCount() - 1;
		// With allowLastPageCurl the last page can be turned as well, leaving the index at count
		// so the right side is empty. Without it the index stops at count-1.
		if (currentIndex < last || (allowLastPageCurl && currentIndex == last)) {
			currentIndex++;
			updatePages();
			if (callback != null) {
				callback.showNext();
			}
		}
	}

	public void goToPrePage() {
		if (currentIndex > 0) {
			currentIndex--;
			updatePages();
			if (callback != null) {
				callback.showPre();
			}
		}
	}

	private RectF pageRect() {
		float w = getWidth();
		float h = getHeight();
		// Example: a 1000x600 view with left and right margins of 0.1 and top and bottom of 0.05
		// gives the rect 100,30 to 900,570.
		return new RectF(w * margins.left, h * margins.top, w * (1 - margins.right),
				h * (1 - margins.bottom));
	}

	private void updatePages() {
		// Both holders are cleared first, so a page the provider does not fill, or an early
		// return, stays blank rather than showing an old texture.
		rightPage.reset();
		leftPage.reset();
		RectF r = pageRect();
		// In two-page mode each side gets half the rect, so the 800-pixel-wide rect above gives
		// 400-pixel pages.
		int pageWidth = (int) (viewMode == SHOW_TWO_PAGES ? r.width() / 2 : r.width());
		int pageHeight = (int) r.height();
		// Before the first layout the view is 0x0, so the provider is asked for nothing until
		// onSizeChanged runs.
		if (pageProvider == null || pageWidth <= 0 || pageHeight <= 0) {
			return;
		}
		int count = pageProvider.getPageCount();
		if (currentIndex < count) {
			pageProvider.updatePage(rightPage, pageWidth, pageHeight, currentIndex);
		}
		// The left side is index-1 and is skipped on the first page, which shows only the right
		// side.
		if (viewMode == SHOW_TWO_PAGES && currentIndex > 0 && currentIndex - 1 < count) {
			pageProvider.updatePage(leftPage, pageWidth, pageHeight, currentIndex - 1);
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		if (sizeChangedObserver != null) {
			sizeChangedObserver.onSizeChanged(w, h);
		}
		updatePages();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RectF r = pageRect();
		if (viewMode == SHOW_TWO_PAGES) {
			// Splitting at centerX makes both halves match the pageWidth the provider was asked
			// for, give or take rounding.
			float mid = r.centerX();
			drawSide(canvas, leftPage, CurlPage.SIDE_BACK, new RectF(r.left, r.top, mid, r.bottom), true);
			drawSide(canvas, rightPage, CurlPage.SIDE_FRONT, new RectF(mid, r.top, r.right, r.bottom), false);
		} else {
			drawSide(canvas, rightPage, CurlPage.SIDE_FRONT, r, false);
		}
	}

	// A back side is seen from behind, so its texture is mirrored back.
	private void drawSide(Canvas canvas, CurlPage page, int side, RectF rect, boolean mirror) {
		Bitmap bitmap = page.getTexture(side);
		if (bitmap == null) {
			return;
		}
		canvas.save();
		if (mirror) {
			canvas.scale(-1, 1, rect.centerX(), rect.centerY());
		}
		// A null source rect draws the whole bitmap stretched into rect, whatever its own size.
		canvas.drawBitmap(bitmap, null, rect, paint);
		canvas.restore();
	}

	// A swipe to the left turns to the next page, to the right to the previous one; a tap shows
	// the control bar.
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			float dx = event.getX() - downX;
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			// Only the horizontal distance decides a turn. Example with a slop of 16: dx -40 turns
			// forward, dx 30 turns back, and dx 5 with a vertical move of 3 counts as a tap.
			if (dx < -slop) {
				goToNextPage();
			} else if (dx > slop) {
				goToPrePage();
			} else if (Math.abs(event.getY() - downY) <= slop && callback != null) {
				callback.showControlBar();
			}
			return true;
		default:
			return true;
		}
	}
}
