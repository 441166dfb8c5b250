package com.norlaza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.LinearLayout;

import com.norlaza.Shelf.R;
import java.util.ListIterator;

public class NorlazaShelf extends FrameLayout {

	/**
	 * These fields refer to the shared static catalogs on BookCatalog, not to copies.
	 */
	BookCatalog mSoundBookCatalog = BookCatalog.mSoundBookCatalog;
	BookCatalog mCartonBookCatalog = BookCatalog.mCartonBookCatalog;
	private BookCatalog mCurBookList = BookCatalog.mMyBookList;

	class BookShelfPane extends LinearLayout {

		MyListView mListView;
		MyListView mListView2;

		public BookShelfPane(Context context) {
			super(context);
		}

		class ShelfGallery extends Gallery {

			private float mLastMotionX;
			private float mLastMotionY;
			private int mTouchSlop;

			public ShelfGallery(Context context) {
				super(context);
				
				ViewConfiguration configuration = ViewConfiguration.get(getContext());
				mTouchSlop = configuration.getScaledTouchSlop();
				this.setSpacing(20);
				this.setAnimationDuration(300);

				MultiShelfAdapter adapter = new MultiShelfAdapter();
				this.setAdapter(adapter);
			}

			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				final int action = ev.getAction();

				final float x = ev.getX();
				final float y = ev.getY();
				switch (action) {

				case MotionEvent.ACTION_DOWN:
					mLastMotionX = x;
					mLastMotionY = y;
					break;

				case MotionEvent.ACTION_MOVE:
					// The absolute value of xDist exceeds the non-negative slop before the
					// division runs, so xDist is never zero there. The ratio is integer division:
					// 15/20 gives 0 and is intercepted, while 20/20 gives 1 and is not.
					final int xDist = (int) (mLastMotionX - x);
					final int yDist = (int) (mLastMotionY - y);
			
					// Intercept mostly horizontal drags beyond the touch slop
					if ((Math.abs(xDist) > mTouchSlop) && (Math.abs(yDist/xDist) < 1))
						return true;
					break;
				}
				return false;
			}

			public void fling(int nVelocity) {
				// Only a horizontal velocity is passed; the motion events are null and the
				// vertical velocity is 0.
				super.onFling(null, null, nVelocity, 0);
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return super.onTouchEvent(event);
			}
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return super.onSingleTapUp(e);
			}



			class MultiShelfAdapter extends BaseAdapter  {

				@Override
				public int getCount() {
					// There are exactly two pages, and getView returns the two existing list views
					// instead of convertView. Any other position yields null.
					return 2;
				}

				@Override
				public Object getItem(int position) {
					return null;
				}

				@Override
				public long getItemId(int position) {
					return 0;
				}

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					if(position == 0)
						return mListView;
					else if (position == 1)
						return mListView2;
					return null;
				}

			}

		}

	}

	class BookCatalogView extends View {

		Bitmap bmSoundBook;
		Bitmap bmCarton;
		Bitmap bmStar;
		Bitmap bmDotLine;
		Bitmap bmHilight;

		private int mStartY1;
		private int mEndY1;
		private int mStartY2;
		private int mEndY2;
		private int mItemHeight;
		private Paint mPaint = new Paint();
		
		public BookCatalogView(Context context) {
			super(context);
			mPaint.setStyle(Style.FILL);
			mPaint.setTextSize(20);
			mPaint.setColor(Color.DKGRAY);
			
			bmSoundBook = BitmapFactory.decodeResource(getResources(),
					R.drawable.btn_soundbook);
			bmCarton = BitmapFactory.decodeResource(getResources(),
					R.drawable.btn_carton);
			bmStar = BitmapFactory
					.decodeResource(getResources(), R.drawable.star);
			bmDotLine = BitmapFactory.decodeResource(getResources(),
					R.drawable.dot_line);
			bmHilight = BitmapFactory.decodeResource(getResources(),
					R.drawable.btn_catalog_hi);
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			int nWidth = this.getWidth();
			int nHeight = this.getHeight();
			// Content is shifted up by this view's top offset in its parent, and the stored row
			// bounds include that shift, so hit-testing uses the same coordinates as drawing. For
			// example, with top 40 and a 60 px header bitmap, mStartY1 is 20.
			int nTop = - this.getTop();
			Rect rect = new Rect();

			rect.set(0, nTop, nWidth, nTop + bmSoundBook.getHeight() );
			canvas.drawBitmap(bmSoundBook, null, rect, mPaint);
			nTop = nTop + bmSoundBook.getHeight();
			
			mStartY1 = nTop;
			
			FontMetrics fm = mPaint.getFontMetrics();
			int nSpace = 5;
			// Row height is the text size plus 8, which is 28 px at size 20. The 5 px gap makes
			// each item 33 px.
			int nRowHeight = (int)mPaint.getTextSize() + 8; 
			mItemHeight = nRowHeight + nSpace;
			ListIterator<BookCatalog> it = mSoundBookCatalog.getData().listIterator();
			BookCatalog bcItem = null;
			while(it.hasNext()) {
				bcItem = it.next();
				// The highlight is drawn before the star and text so that it sits behind them,
				// from 3 px above the row to its bottom.
				if(mHotItem == bcItem) {
					rect.set(2,nTop - 3 ,nWidth - 2,nTop + nRowHeight);
					canvas.drawBitmap(bmHilight, null, rect, mPaint);
				}
				canvas.drawBitmap(bmStar, 0, nTop, mPaint);
				// The dotted separator goes only between rows, not after the last one.
				if(it.hasNext()) {
					canvas.drawBitmap(bmDotLine,0,nTop + nRowHeight,mPaint);
				}						
				// The baseline sits at the row bottom minus the font descent, so descenders stay
				// inside the row.
				canvas.drawText(bcItem.bookName, bmStar.getWidth(), nTop + nRowHeight - fm.descent ,mPaint);
				nTop = nTop + nRowHeight + nSpace;
			}

			mEndY1 = nTop;
			
			rect.set(0, nTop, nWidth, nTop + bmCarton.getHeight() );						
			canvas.drawBitmap(bmCarton, null, rect, mPaint);
			nTop = nTop + bmCarton.getHeight() ;
			mStartY2 = nTop;

			it = mCartonBookCatalog.getData().listIterator();
			bcItem = null;
			while(it.hasNext()) {
				bcItem = (BookCatalog)it.next();
				if(mHotItem == bcItem) {
					rect.set(2,nTop - 3 , nWidth - 2 , nTop + nRowHeight);
					canvas.drawBitmap(bmHilight, null, rect, mPaint);
				}
				canvas.drawBitmap(bmStar, 0, nTop, mPaint);
				if(it.hasNext()) {
					canvas.drawBitmap(bmDotLine,0,nTop + nRowHeight,mPaint);
				}							
				canvas.drawText(bcItem.bookName, bmStar.getWidth(), nTop + nRowHeight - fm.descent ,mPaint);
				nTop = nTop + nRowHeight + nSpace;
			}
			mEndY2 = nTop;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			super.onLayout(changed, left, top, right, bottom);
		}
		
		BookCatalog getItem(int x,int y) {
			BookCatalog rtn = null;
			if(y>mStartY1 && y< mEndY1) {
				// Each item covers one row plus the gap below it. At text size 20 that is 28 + 5 =
				// 33 px, so y = mStartY1 + 70 picks index 2. Since mEndY1 is mStartY1 plus count ×
				// 33 and the bounds are exclusive, the index stays below the list size.
				int nIndex = (y - mStartY1 )/ mItemHeight;
				rtn = mSoundBookCatalog.getChild(nIndex);
			} else if ( y> mStartY2 && y< mEndY2) {
				int nIndex = (y - mStartY2) / mItemHeight;
				rtn = mCartonBookCatalog.getChild(nIndex);
			}
			return rtn;
		}

		BookCatalog mHotItem;
		/**
		 * Returns true for every event so that MOVE and UP keep arriving after DOWN. The highlight
		 * tracks the item under the finger and is redrawn only when that item changes.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			if(event.getAction() == MotionEvent.ACTION_DOWN ) {
				mHotItem = getItem(x, y);
				this.invalidate();
			} else if(event.getAction() == MotionEvent.ACTION_MOVE ) {
				BookCatalog item = getItem(x, y) ;
				if(item != mHotItem) {
					mHotItem = item;
					this.invalidate();
				}
			} else if(event.getAction() == MotionEvent.ACTION_UP ) {
				// The highlight is cleared before invalidating, so the redraw after release shows
				// no highlighted row.
				mHotItem = null;
				BookCatalog item = getItem(x, y);
				this.invalidate();
				// The comparison is by identity. Tapping the list that is already current does not
				// load it again.
				if(item != null && mCurBookList != item) {
					item.load();
				}
			}
			return true;
		}
	}
	
	
	
	class BookCatalogView2 extends View {

		Bitmap bmStar;
		Bitmap bmDotLine;
		Bitmap bmHilight;

		private int mStartY1;
		private int mEndY1;
		private int mStartY2;
		private int mEndY2;
		private int mItemHeight;
		private Paint mPaint = new Paint();
		
		public BookCatalogView2(Context context) {
			super(context);
			mPaint.setStyle(Style.FILL);
			mPaint.setTextSize(18);
			mPaint.setColor(Color.DKGRAY);
			
			bmStar = BitmapFactory
					.decodeResource(getResources(), R.drawable.star);
			bmDotLine = BitmapFactory.decodeResource(getResources(),
					R.drawable.dot_line);
			bmHilight = BitmapFactory.decodeResource(getResources(),
					R.drawable.btn_catalog_hi);
			
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			int nWidth = this.getWidth();
			int nHeight = this.getHeight();
			int nTop = - this.getTop();
			Rect rect = new Rect();
			FontMetrics fm;

			String rtnStr = "线上书库";
			// The title baseline is 20 px below the top. Rows start after a 25 px band.
			canvas.drawText(rtnStr, 10, nTop + 5 + 15, mPaint);
			
			nTop = nTop + 25;
			mStartY1 = nTop;
			
			fm = mPaint.getFontMetrics();
			int nSpace = 5;
			int nRowHeight = (int)mPaint.getTextSize() + 8; 
			mItemHeight = nRowHeight + nSpace;
			ListIterator<BookCatalog> it = mSoundBookCatalog.getData().listIterator();
			BookCatalog bcItem = null;
			while(it.hasNext()) {
				bcItem = (BookCatalog)it.next();
				if(mHotItem == bcItem) {
					rect.set(2,nTop - 3 ,nWidth - 2,nTop + nRowHeight);
					canvas.drawBitmap(bmHilight, null, rect, mPaint);
				}
				canvas.drawBitmap(bmStar, 0, nTop, mPaint);
				// The sound list draws a separator after every row, including its last one,
				// because carton rows follow directly below it.
				canvas.drawBitmap(bmDotLine,0,nTop + nRowHeight,mPaint);
				canvas.drawText(bcItem.bookName, bmStar.getWidth(), nTop + nRowHeight - fm.descent ,mPaint);
				nTop = nTop + nRowHeight + nSpace;
			}
			mEndY1 = nTop;
			// The carton rows start right where the sound rows end, with no header between them. A
			// y equal to that shared boundary falls in neither range.
			mStartY2 = nTop;
			
			
			it = mCartonBookCatalog.getData().listIterator();
			bcItem = null;
			while(it.hasNext()) {
				bcItem = (BookCatalog)it.next();
				if(mHotItem == bcItem) {
					rect.set(2,nTop - 3 , nWidth - 2 , nTop + nRowHeight);
					canvas.drawBitmap(bmHilight, null, rect, mPaint);
				}
				canvas.drawBitmap(bmStar, 0, nTop, mPaint);
				if(it.hasNext()) {
					canvas.drawBitmap(bmDotLine,0,nTop + nRowHeight,mPaint);
				}							
				canvas.drawText(bcItem.bookName, bmStar.getWidth(), nTop + nRowHeight - fm.descent ,mPaint);
				nTop = nTop +nRowHeight+  nSpace;
			}
			mEndY2 = nTop;
			
			
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			super.onLayout(changed, left, top, right, bottom);
		}
		
		BookCatalog getItem(int x,int y) {
			BookCatalog rtn = null;
			if(y>mStartY1 && y< mEndY1) {
				int nIndex = (y - mStartY1 )/ mItemHeight;
				rtn = mSoundBookCatalog.getChild(nIndex);
			} else if ( y> mStartY2 && y< mEndY2) {
				int nIndex = (y - mStartY2) / mItemHeight;
				rtn = mCartonBookCatalog.getChild(nIndex);
			}
			return rtn;
		}

		BookCatalog mHotItem;
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			if(event.getAction() == MotionEvent.ACTION_DOWN ) {
				mHotItem = getItem(x, y);
				this.invalidate();
			} else if(event.getAction() == MotionEvent.ACTION_MOVE ) {
				BookCatalog item = getItem(x, y) ;
				if(item != mHotItem) {
					mHotItem = item;
					this.invalidate();
				}
			} else if(event.getAction() == MotionEvent.ACTION_UP ) {
				mHotItem = null;
				BookCatalog item = getItem(x, y);
				this.invalidate();
				if(item != null && mCurBookList != item) {
					item.load();
				}
			}
			return true;
		}
	}

}
