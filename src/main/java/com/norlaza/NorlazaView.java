/*
 * Fits the reader's page bitmap into the view with one matrix, which also places the page's
 * Doodle, and draws both on black. showPage is the single entry for a new page or a new size: it
 * recomputes the fit, swaps the doodle only on a page change, and shows that page's SWF or video
 * in the web or video child. Taps on the outer thirds and horizontal flings call turn, which
 * follows the book's reading direction. startDoodle and closeDoodle add and remove the editing
 * view on top.
 */
package com.norlaza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norlaza.Shelf.R;

import java.io.File;

/**
 * Shows the open book page by page through NorlazaReader, fitted to the view. SWF pages show in
 * MyWebView and video pages in MyVideoView, both from the local server on 8080; the help and the
 * doodles lie over the page.
 */
public class NorlazaView extends FrameLayout implements GestureDetector.OnGestureListener {
	NorlazaReader mReader;
	int mPageIndex = 0;
	Bitmap mPageBitmap;
	RectF mPageRect = new RectF();
	Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	Doodle mDoodle;
	boolean mShowDoodle = true;
	DoodleView mDoodleView;
	MyWebView mWebView;
	MyVideoView mVideoView;
	ImageView mHelpView;
	GestureDetector mGestureDetector;

	public NorlazaView(Context context, NorlazaReader reader) {
		super(context);
		mReader = reader;
		// FrameLayout skips onDraw by default; without this the page would never be drawn.
		setWillNotDraw(false);
		mGestureDetector = new GestureDetector(context, this);

		mWebView = new MyWebView(context);
		mWebView.setVisibility(View.GONE);
		mWebView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only the control bar at the bottom of the page reaches the SWF; other touches turn
				// pages.
				return !mWebView.isInVideoBar((int) event.getX(), (int) event.getY()) && onTouchEvent(event);
			}
		});
		addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mVideoView = new MyVideoView(context);
		mVideoView.setVisibility(View.GONE);
		addView(mVideoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mHelpView = new ImageView(context);
		mHelpView.setImageResource(R.drawable.help_start);
		mHelpView.setBackgroundColor(0xaa151515);
		mHelpView.setVisibility(View.GONE);
		mHelpView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				v.setVisibility(View.GONE);
			}
		});
		// Children are added in the order web, video, help, so the help covers both; a doodle view
		// added later lies above all three.
		addView(mHelpView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The reader gets the new size before showPage asks it for the page image.
		NorlazaReader.SetViewSize(w, h);
		showPage(mPageIndex);
	}

	void showPage(int nPageIndex) {
		Point size = mReader.GetPageSize(nPageIndex);
		// Example: a 1200x800 view and a 600x800 page give a scale of min(2, 1) = 1 and an x
		// offset of (1200 - 600) / 2 = 300, so the page fills x 300..900.
		float fScale = Math.min((float) getWidth() / size.x, (float) getHeight() / size.y);
		Matrix m = new Matrix();
		m.setScale(fScale, fScale);
		m.postTranslate((getWidth() - size.x * fScale) / 2, (getHeight() - size.y * fScale) / 2);
		m.mapRect(mPageRect, new RectF(0, 0, size.x, size.y));
		mPageBitmap = mReader.ReadPageImage(nPageIndex, false);

		// A new size keeps the page's doodle as it is; another page loads its own.
		if (mDoodle == null || nPageIndex != mPageIndex) {
			mDoodle = new Doodle();
			mDoodle.mWidth = size.x;
			mDoodle.mHeight = size.y;
			File file = getDoodleFile(nPageIndex);
			if (file.exists())
				mDoodle.loadFile(file);
		}
		mDoodle.setMatrix(m);
		mPageIndex = nPageIndex;

		// The old page's media is stopped and hidden first, so a page without an SWF shows only
		// its bitmap.
		mVideoView.stopPlay();
		mVideoView.setVisibility(View.GONE);
		mWebView.setVisibility(View.GONE);
		String strSwf = mReader.GetPageSwf(nPageIndex);
		if (strSwf != null && !strSwf.isEmpty()) {
			String strUrl = "http://127.0.0.1:8080/" + strSwf;
			Rect rect = new Rect();
			mPageRect.round(rect);
			Point ptVideo = new Point();
			if (mReader.GetVideoSize(strSwf, ptVideo) != 0) {
				// The video is fitted into the page and centred there.
				fScale = Math.min(rect.width() / (float) ptVideo.x, rect.height() / (float) ptVideo.y);
				int dx = (int) (rect.width() - ptVideo.x * fScale) / 2;
				int dy = (int) (rect.height() - ptVideo.y * fScale) / 2;
				// setMargin takes distances from each view edge. Example: a page rect spanning
				// 300..900 in a 1200-wide view, with a video fitted at dx 0, gives a left margin
				// of 300 and a right margin of 300.
				mVideoView.setMargin(new Rect(rect.left + dx, rect.top + dy, getWidth() - rect.right + dx,
						getHeight() - rect.bottom + dy));
				mVideoView.setVisibility(View.VISIBLE);
				mVideoView.play(Uri.parse(strUrl));
			} else {
				mWebView.setVideoRect(rect);
				mWebView.setVisibility(View.VISIBLE);
				// The size goes into the query as width=W+height=H+, joined with plus signs.
				mWebView.loadUrl(strUrl + "?width=" + rect.width() + "+height=" + rect.height() + "+");
			}
		}
		invalidate();
	}

	File getDoodleFile(int nPageIndex) {
		// Doodles are stored under the book's id, with one file per page index.
		return new File(DoodleView.sDataPath + "/" + mReader.GetBookId(), String.valueOf(nPageIndex));
	}

	/**
	 * nStep 1 is a tap at the right or a fling to the left: the next page of a left-to-right book.
	 */
	void turn(int nStep) {
		// A non-zero direction mirrors every turn, so in such a book a tap on the right third goes
		// to the previous index.
		if (mReader.GetDirection() != 0)
			nStep = -nStep;
		int n = mPageIndex + nStep;
		if (n >= 0 && n < mReader.GetPageCount())
			showPage(n);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		if (mPageBitmap != null)
			canvas.drawBitmap(mPageBitmap, null, mPageRect, mPaint);
		// While editing, the doodle is drawn even if showDoodle has hidden it.
		if (mShowDoodle || isDoodle()) {
			// A layer of its own, so the eraser clears strokes and not the page.
			int nLayer = canvas.saveLayer(mPageRect, null);
			mDoodle.onDraw(canvas);
			canvas.restoreToCount(nLayer);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mGestureDetector.onTouchEvent(event);
		// Every event is taken, so the detector sees whole gestures from down to up.
		return true;
	}

	void showHelpView() {
		mHelpView.setVisibility(View.VISIBLE);
	}

	boolean isDoodle() {
		return mDoodleView != null;
	}

	void startDoodle() {
		if (isDoodle())
			return;
		mDoodleView = new DoodleView(getContext());
		// The editor shares this Doodle object, so its strokes appear in onDraw at once and are
		// saved by closeDoodle.
		mDoodleView.data = mDoodle;
		mDoodleView.setParent(this);
		addView(mDoodleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		invalidate();
	}

	void closeDoodle() {
		File file = getDoodleFile(mPageIndex);
		// The book's folder may not exist until its first doodle is saved.
		file.getParentFile().mkdirs();
		mDoodle.saveFile(file);
		removeView(mDoodleView);
		mDoodleView = null;
		invalidate();
	}

	void showDoodle() {
		mShowDoodle = !mShowDoodle;
		invalidate();
	}

	public void onStart() {
		mVideoView.onStart();
	}

	public void onResume() {
		mVideoView.onResume();
	}

	public void onPause() {
		mVideoView.onPause();
	}

	public void onStop() {
		mVideoView.onStop();
	}

	public void onDestroy() {
		mVideoView.onDestroy();
	}

	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		// The left and right thirds turn pages; the middle does nothing.
		if (e.getX() < getWidth() / 3)
			turn(-1);
		else if (e.getX() > getWidth() * 2 / 3)
			turn(1);
		return true;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Only mostly horizontal flings turn; a leftward fling has negative velocity and moves
		// forward.
		if (Math.abs(velocityX) > Math.abs(velocityY))
			turn(velocityX < 0 ? 1 : -1);
		return true;
	}
}
