package com.norlaza;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.ViewFlipper;

import com.norlaza.Shelf.R;
import java.util.ArrayList;
import java.util.ListIterator;

public class NorlazaShelf extends FrameLayout {

	class BookCatalogPane extends LinearLayout
	{
		Bitmap bmLogo;
		private Paint mPaint = new Paint();
		Bitmap bmBg;
		private MyButton mBtnMyShelf, mBtnDownloadList;

		public BookCatalogPane(Context context) {
			super(context);
			setWillNotDraw(false);
			Resources res = getResources();
			bmBg = BitmapFactory.decodeResource(res, R.drawable.bg_catalog);
			
			setOrientation(VERTICAL);			
			LogoView logo = new LogoView(context);
			addView(logo);			
			logo.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mLogoHeight));
			
			LinearLayout catalogLayout = new LinearLayout(context);
			addView(catalogLayout);
			catalogLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			catalogLayout.setOrientation(VERTICAL);
    		catalogLayout.setGravity(Gravity.BOTTOM);
    		// Sets the outer shelf's catalog field as a side effect of building the pane.
    		mBookCatalog = new BookCatalogView3(context);
    		catalogLayout.addView(mBookCatalog);
    		mBookCatalog.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    		int nBottomHeight = mCatalogBottomHeight;
    		if (AppSetting.isOffline())
    			nBottomHeight = 0; // the bottom button row gets no height when offline
    		
    		// The two buttons sit in separate table rows, each with 5 px top and bottom margins.
    		// With the 110 px bottom height each is 45 px tall and (int)(45 * 168 / 43.0) = 175 px
    		// wide, and 2 * (45 + 10) fills the 110 px.
    		int nButtonHeight = nBottomHeight / 2 - 10;
    		int nButtonWidth = (int)(nButtonHeight * 168 / 43.0);
    		mBtnMyShelf = new MyButton(context, R.drawable.btn_myshelf,  R.drawable.btn_myshelf_hi);    		
    		
    		mBtnDownloadList = new MyButton(context, R.drawable.btn_downloadlist, R.drawable.btn_downloadlist_hi);
    		
    		TableLayout bottomLayout = new TableLayout(context);
    		catalogLayout.addView(bottomLayout);
    		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, nBottomHeight);
    		lp.bottomMargin = 5;
    		bottomLayout.setLayoutParams(lp);
    		TableLayout.LayoutParams lp2 = new TableLayout.LayoutParams(nButtonWidth, nButtonHeight);
    		lp2.topMargin = 5;
    		lp2.bottomMargin = 5;
    		bottomLayout.addView(mBtnMyShelf, lp2);
    		bottomLayout.addView(mBtnDownloadList, lp2);
    		
    		mBtnMyShelf.setOnClickListener(new OnClickListener() {
    			public void onClick(View v){
    				mMyBookList.load();
    			}
    		});
    		mBtnDownloadList.setOnClickListener(new OnClickListener() {
    			public void onClick(View v){
    				mDownloadList.load();
    			}
    		});
		}
		@Override
		public void onDraw(Canvas canvas) {
			int nWidth = getWidth();
			int nHeight = getHeight();
			// The background is stretched over the whole pane, ignoring its aspect ratio.
			if (bmBg != null){
				Rect src = new Rect(0, 0, bmBg.getWidth(), bmBg.getHeight());
				Rect dst = new Rect(0, 0, nWidth, nHeight);
				canvas.drawBitmap(bmBg, src, dst, mPaint);
			}
		}
		
		class LogoView extends View {
			public LogoView(Context context) {
				super(context);
				Resources res = getResources();
		    	// Fills the pane's bmLogo field, which LogoView.onDraw relies on being set here.
		    	bmLogo = BitmapFactory.decodeResource(res, R.drawable.logo);
		    }
			
			@Override
			public void onDraw(Canvas canvas) {
				int nWidth = getWidth();
				int nHeight = getHeight();
				int nLogoWidth = bmLogo.getWidth();
				int nLogoHeight = bmLogo.getHeight();
				Rect dst = new Rect();
				// fit the logo into the view keeping its aspect ratio
				float r1 = (float)nLogoWidth / nLogoHeight;
				float r2 = (float)nWidth / nHeight;
				
				// For example, a 400x100 logo in a 300x100 view gives r1 = 4 > r2 = 3, so it is
				// drawn 300x75 with 12 px above and below.
				if (r1 > r2) {
					nLogoWidth = nWidth;
					nLogoHeight = (int)(nWidth / r1);
				} else {
					nLogoWidth = (int)(nHeight * r1);
					nLogoHeight = nHeight;
				}
				
				int nLeft = (nWidth - nLogoWidth) / 2;
				int nTop = (nHeight - nLogoHeight) / 2;				
				dst.set(nLeft, nTop, nLeft + nLogoWidth, nTop + nLogoHeight);
				canvas.drawBitmap(bmLogo, null, dst, null);
			}
			
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((NorlazaShelfActivity)getContext()).showAbout();
				}
				// Consumes every touch event. The context must be a NorlazaShelfActivity or the
				// cast fails on press.
				return true;
			}
		}
	}
	
	class BookCatalogView3 extends LinearLayout implements GestureDetector.OnGestureListener {
		Bitmap bmHilight;	
		Bitmap bmStar, bmDotLine, bmTab_hi;
		ViewFlipper flipper;
		BookCatalogList soundbookList, cartonbookList;
		BookCatalogTab mCatalogTab;
		MyGallery gallery;

		public BookCatalogView3(Context context) {
			super(context);
			// Must run before BookCatalogTab is built, because its constructor reads bmTab_hi for
			// the tab size.
			initResource();
			gestureDetector = new GestureDetector(context, this);
			setOrientation(VERTICAL);
			mCatalogTab = new BookCatalogTab(context);
			addView(mCatalogTab);			
			mCatalogTab.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			soundbookList  = new BookCatalogList(context, mSoundBookCatalog);
			cartonbookList = new BookCatalogList(context, mCartonBookCatalog);
			gallery = new MyGallery(context);
			addView(gallery);
			gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View v,
						int position, long id) {
					// Gallery position 0 is the sound-book list and 1 the cartoon list, matching
					// the adapter, so the tab follows every swipe.
					mCatalogTab.setTab(position);					
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> v) {					
				}
			});
			setLongClickable(true);
		}
		
		/**
		 * Clears the highlight on the list that is not shown, so a tap never leaves a hot item on
		 * both pages.
		 */
		void onItemChanged() {
			int nTab = mCatalogTab.getTab(); 			
			BookCatalogList list;
			list = getAnotherList();
			list.disableHotItem();
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
		protected void onLayout(boolean changed,	int l, int t, int r, int b) {
			// Needs API 11, as annotated. The top is pinned to 0 before the children are laid out.
			setTop(0);
			
			super.onLayout(changed, l, t, r, b);
		}
		
		private int mTabWidth = 0, mTabHeight = 38;
		void initResource() {
			bmTab_hi = BitmapFactory.decodeResource(getResources(), R.drawable.tab_hi);
			bmStar   = BitmapFactory.decodeResource(getResources(), R.drawable.star);
			bmDotLine = BitmapFactory.decodeResource(getResources(), R.drawable.dot_line); //点点点
			bmHilight = BitmapFactory.decodeResource(getResources(), R.drawable.btn_catalog_hi);
			
		}
		
		BookCatalogList getCurrentList() {
			int nTab = mCatalogTab.getTab(); 
			return nTab == 0 ? soundbookList : cartonbookList;
		}
		
		BookCatalogList getAnotherList() {
			int nTab = mCatalogTab.getTab(); 
			return nTab == 1 ? soundbookList : cartonbookList;
		}
		
		void update() {
			soundbookList.postInvalidate();
			cartonbookList.postInvalidate();
		}
		
		void update(BookCatalog c) {
			BookCatalogList list = getCurrentList();
			list.invalidate();
			
		}
		
		void setHotItem(BookCatalog c) {
			soundbookList.mHotItem = c;
		}
		
		private GestureDetector gestureDetector;
		
		void onShowSoundBookCatalog() {
			// A positive velocity moves the gallery back to position 0, and a negative one moves
			// it forward to position 1.
			gallery.fling(2000);
		}
		
		void onShowCartonBookCatalog(){
			gallery.fling(-2000);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return super.onTouchEvent(event);
		}

		@Override
		public boolean onDown(MotionEvent e) {			
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			float x1 = e1.getX();
			float x2 = e2.getX();
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
		class BookCatalogList extends View {
			BookCatalog mCatalogList;
			private Paint mPaint = new Paint();					
			private int mStartY1, mEndY1, mSpaceHeight = 14, mFontHeight = 18, mItemHeight = 60;
			BookCatalog mHotItem;
			
			public BookCatalogList(Context context, BookCatalog list) {
				super(context);
				mCatalogList = list;				
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				// At width 1920 or more, density 3.0 scales only by 2 (18 → 36, 14 → 28) and other
				// densities scale by density. At 1280 wide and density 2.0 the scale is 1.2 (18 →
				// 21, 14 → 16). Every other screen keeps the base pixel sizes.
				if (dm.widthPixels >= 1920) {
					if (dm.density == 3.0f) {
						mFontHeight = (int)(mFontHeight * 2.0);
						mSpaceHeight = (int)(mSpaceHeight * 2.0);
					} else {
						mFontHeight = (int)(mFontHeight * dm.density);						
						mSpaceHeight = (int)(mSpaceHeight * dm.density);
					}
				}else if (dm.widthPixels == 1280 && dm.density == 2.0f) {
					mFontHeight = (int)(mFontHeight * 1.2);
					mSpaceHeight = (int)(mSpaceHeight * 1.2);
				}
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setTextSize(mFontHeight);
				mPaint.setColor(0xff444444);
			}
			
			void disableHotItem() {
				mHotItem = null;
			}
			
			@Override
			public void onDraw(Canvas canvas) {
				// Thread CPU time, logged as the cost of one draw.
				long tick = SystemClock.currentThreadTimeMillis();		
				int nWidth = getWidth();
				
				int nStartX = 0;
				int nTop = 0;
				Rect rect = new Rect();
				int nStartX2 = nStartX;
				mStartY1 = nTop;
				Paint.FontMetrics fmMetrics = mPaint.getFontMetrics();
				
				int nTabHeight = (int)mPaint.getTextSize(); 
				// Row height is text size plus spacing plus a 5 px gap. This is the same step
				// onDraw adds to nTop, and getItem divides by it. With the base sizes that is 18 +
				// 14 + 5 = 37 px, so a tap at y = 80 picks child 2.
				mItemHeight = (nTabHeight + mSpaceHeight) + 5;
				// The star is scaled to the row height keeping its aspect ratio, and the label
				// text starts right after it.
				int nStarWidth = (int)((float)(nTabHeight + mSpaceHeight)/bmStar.getHeight() * bmStar.getWidth()); 
				ArrayList<BookCatalog> list = new ArrayList<BookCatalog>(); 
				// Iterates over a copy, so the loop sees the children as they were when the draw
				// started.
				list.addAll(mCatalogList.getData());
				ListIterator<BookCatalog> it = list.listIterator();
				while (it.hasNext()) {
					BookCatalog childCatalog = it.next();
					
					if (mHotItem == childCatalog) {
						rect.set(2, nTop - 3, nWidth - 2, nTop + nTabHeight + mSpaceHeight);
						canvas.drawBitmap(bmHilight, null, rect, mPaint);
					}				
					rect.set(nStartX2, nTop, nStarWidth, nTop + nTabHeight + mSpaceHeight);
					canvas.drawBitmap(bmStar, null, rect, mPaint);
					// The dotted separator goes only between rows, never under the last one.
					if (it.hasNext()) {
						canvas.drawBitmap(bmDotLine, 0, (float)(nTop + nTabHeight + mSpaceHeight), mPaint);
					}
					
					int nChildCount;
					// Online shows each catalog's total count; otherwise it shows only the
					// downloaded count.
					if (mOnlineShelf)
						nChildCount = childCatalog.getTotalCount();
					else
						nChildCount = childCatalog.getDownloadTotalCount();					
					
					String strText = String.format("%s(%d)",childCatalog.bookName, nChildCount);
					// The baseline is raised by the font descent plus 4 px so descenders stay
					// inside the row.
					canvas.drawText(strText, nStarWidth, nTop + nTabHeight + mSpaceHeight - fmMetrics.descent - 4, mPaint);				
					nTop += (nTabHeight + mSpaceHeight) + 5;
				}
				mEndY1 = nTop;
				tick = SystemClock.currentThreadTimeMillis() - tick;
				Log.d("onCatalogDraw", String.valueOf(tick));
			}
			
			
			@Override
			protected void onMeasure(int widthMeasureSpec,
					int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			
			@Override
			protected void onLayout(boolean changed, int left, int top,
					int right, int bottom) {
				super.onLayout(changed, left, top, right, bottom);
			}
			
			public BookCatalog getItem(int x, int y) {
				BookCatalog item = null;
				// mStartY1 and mEndY1 are set only in onDraw, so before the first draw both are 0
				// and every tap returns null. The bounds are strict, so a y equal to the first
				// row's top misses.
				if (y > mStartY1 && y < mEndY1) {
					int nIndex = (y - mStartY1)/mItemHeight;
					item = mCatalogList.getChild(nIndex);
					if (item != null) {
						mHotItem = item;
						invalidate();
					}
				}
				return item;
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				return super.onTouchEvent(event);
			}
		}
		
		class MyGallery extends Gallery {
			public MyGallery(Context context) {
				super(context);
				setSpacing(20);
				setAnimationDuration(300);
				CatalogListAdapter adapter = new CatalogListAdapter();
				setAdapter(adapter);
			}
			
			public void fling(int nVelocity) {
				super.onFling(null, null, nVelocity, 0);
			}
			
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return super.onTouchEvent(event);
			}
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int x = (int)e.getX();
				int y = (int)e.getY();
				// A hit here also makes the item the hot item of the current list.
				BookCatalog item = getCurrentList().getItem(x, y);
				if (item != null) {
					onItemChanged();
					item.load();
				}
				return super.onSingleTapUp(e);
			}
		}

		class CatalogListAdapter extends BaseAdapter {

			@Override
			public int getCount() {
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
			public View getView(int position, View convertView, ViewGroup parent) {
				// Always returns the same two list instances and ignores convertView, so each page
				// is one view kept for the gallery's life.
				if (position == 0) 
					return soundbookList;
				else if (position == 1)
					return cartonbookList;	
				return null;				
			}
		}
		
		
		class BookCatalogTab extends LinearLayout {
			private Paint mPaint = new Paint();
			
			public BookCatalogTab(Context context) {
				super(context);
				// These outer fields size both tab buttons, and TabButton.onMeasure reports them,
				// so both buttons measure the same.
				mTabWidth  = bmTab_hi.getWidth();
				mTabHeight = bmTab_hi.getHeight();
				mPaint.setStyle(Paint.Style.FILL);
				// This is only an initial size; TabButton.onDraw resets it for each button.
				mPaint.setTextSize(mTabHeight / 2);
				mPaint.setTextAlign(Paint.Align.CENTER);
				mPaint.setColor(Color.BLACK);
				setGravity(Gravity.CENTER);
				tb1 = new TabButton(context, "有声绘本");
				tb2 = new TabButton(context, "漫画绘本");
				addView(tb1);
				addView(tb2);
				tb1.setChecked(true);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				tb1.setLayoutParams(lp);
				tb2.setLayoutParams(lp);
				tb1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The click only flings the gallery. The checked state changes afterwards,
						// when the gallery's onItemSelected callback calls setTab.
						if (tb1.isChecked() == false) {
							onShowSoundBookCatalog();
						}
					}
				});
				
				tb2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (tb1.isChecked() == true) {
							onShowCartonBookCatalog();
						}
					}
				});
				
			}
			TabButton tb1, tb2;	
			int getTab() {
				// The tab index is read from tb1 alone, and 0 means the sound-book tab.
				return tb1.isChecked() ? 0 : 1;
			}
			
			void setTab(int nIndex) {
				tb1.setChecked(nIndex == 0);
				tb2.setChecked(nIndex != 0);
				tb1.invalidate();
				tb2.invalidate();
				invalidate();
			}
			
			/**
			 * With only two tabs, next and previous both simply toggle.
			 */
			void setNextTab() {
				if (tb1.isChecked())
					setTab(1);
				else
					setTab(0);
			}
			
			void setPreviousTab() {
				if (tb1.isChecked())
					setTab(1);
				else
					setTab(0);
			}
			
			@Override
			public void onDraw(Canvas canvas) {
				int nWidth = getWidth();
				int nHeight = getHeight();
			}
			
			class TabButton extends View {
				boolean mChecked = false;
				String mText;
                public TabButton(Context context, String str) {
					super(context);
					mText = str;
				}
                
                boolean  isChecked() {
                	return mChecked;
                }
                
                void setChecked(boolean bChecked) {
                	mChecked = bChecked;
                }
                
				@Override
				public void onDraw(Canvas canvas) {
					int nWidth = getWidth();
					int nHeight = getHeight();
					// The highlight is inset by 3 px on the right and bottom.
					Rect rect = new Rect(0,0, nWidth - 3, nHeight - 3);
					if (mChecked) {
						canvas.drawBitmap(bmTab_hi, null, rect, null);
					}
					// Both buttons share this paint, so the size is reset on every draw: 55% of
					// the height, with the baseline at 65%. The text is centred horizontally
					// because the paint aligns to centre.
					mPaint.setTextSize(nHeight * 0.55f);
					canvas.drawText(mText, (int)(nWidth / 2), nHeight*0.65f, mPaint);
				}
				
				@Override
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					int nMode1 = MeasureSpec.getMode(widthMeasureSpec);
					int nWidth = MeasureSpec.getSize(widthMeasureSpec);
					int nMode2 = MeasureSpec.getMode(heightMeasureSpec);
					int nHeight = MeasureSpec.getSize(heightMeasureSpec);
					if (mTabWidth == 0) {
						int nNewWidth = nWidth / 2;
						int nNewHeight = (int)(mTabHeight * nNewWidth / mTabWidth);
						mTabWidth = nNewWidth;
						mTabHeight = nNewHeight;
					}
					setMeasuredDimension(mTabWidth, mTabHeight); 
				}
			}
			
		
		}
		
		Runnable setPreviousTab = new Runnable() {
			@Override
			public void run() {
				mCatalogTab.setPreviousTab();
			}			
		};
		
		Runnable setNextTab = new Runnable() {
			@Override
			public void run() {
				mCatalogTab.setNextTab();
			}
		};
	}	
	
	class MyButton extends ImageView {
		private int resId;
		private int resId_hi;
		
		/**
		 * This constructor sets no touch listener, so the button has no pressed image.
		 */
		public MyButton(Context context, int nResId) {
			super(context);
			setImageResource(nResId);
		}
		
		public MyButton(Context context, int nResId, int nResId_hi) {
			super(context);
			resId = nResId;
			resId_hi = nResId_hi;
			setImageResource(nResId);
			setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Shows the highlight image while pressed. Returning false lets the normal
					// click handling still run.
					if (event.getAction() == MotionEvent.ACTION_DOWN)
						setImageResource(resId_hi);
					else if (event.getAction() == MotionEvent.ACTION_UP)
						setImageResource(resId);
					return false;
				}
			} );
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int nMode1 = MeasureSpec.getMode(widthMeasureSpec);
			int nWidth = MeasureSpec.getSize(widthMeasureSpec);
			int nMode2 = MeasureSpec.getMode(heightMeasureSpec);
			int nHeight = MeasureSpec.getSize(heightMeasureSpec);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		}
		
		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);

		}
	}
    
    private int mLogoHeight = 100, mCatalogBottomHeight = 110;
    private BookCatalogView3 mBookCatalog; 
    
    boolean mOnlineShelf = true;
    BookCatalog mSoundBookCatalog = BookCatalog.mSoundBookCatalog;
    BookCatalog mCartonBookCatalog= BookCatalog.mCartonBookCatalog;
    BookCatalog mMyBookList= BookCatalog.mMyBookList;
    BookCatalog mDownloadList= BookCatalog.mDownloadList;
	
}
