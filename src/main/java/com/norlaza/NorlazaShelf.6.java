package com.norlaza;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norlaza.Shelf.R;
import java.util.ArrayList;

public class NorlazaShelf extends FrameLayout {
	PopupWindow popup;
	private int mLeftPaneWidth = 220;
	private BookCatalog mCurBookList = BookCatalog.mMyBookList;
		
	class BookShelfPane extends LinearLayout {
		MyListView mListView;
		MyListView mListView2;
		
		Bitmap bmProgress_pause, bmProgress_start ;
		
		int mDetailWidth, mDetailHeight;
		
		boolean mLongPressed = false;
		boolean mBatchDelete = false;
		
		class MyViewPager extends ViewPager {
			MyPagerAdapter mPagerAdapter = new MyPagerAdapter();
			public MyViewPager(Context context) {
				super(context);
				setAdapter(mPagerAdapter);
			}
			class MyPagerAdapter extends PagerAdapter {
				@Override
				public int getCount() {
					// The pager always holds exactly two pages, the two list views.
					return 2;
				}

				@Override
				public boolean isViewFromObject(View view, Object object) {
					return (view == object);
				}

				@Override
				public Object instantiateItem(ViewGroup container, int position){
					if (position == 0){
						container.addView(mListView);
						// The view itself is the page key, which isViewFromObject compares by
						// identity.
						return mListView;
					}else{
						container.addView(mListView2);
						return mListView2;
					}
				}
					
			}
		}
		
		class MyListView extends ListView implements GestureDetector.OnGestureListener {
			private int mItemWidth = 100, mItemHeight = 135;
			private int mItemSpaceX = 60;
			int mCols, mRows;
			int mBeginLeft;
			int mRowHeight;
			int mMaxRows;			
			int mItemCount = 0;

			class BookShelf2 extends LinearLayout implements View.OnDragListener {
				int mRow = 0;
				int mSelItem = -1;
				private Paint mPaint3 = new Paint();
				private Paint mPaint4 = new Paint();
				
				int mLastX = 0, mLastY = 0;
								
				protected void drawProgress(Canvas canvas, BookCatalog book, Rect rect) {
					if (book.loading() || book.waiting())
						canvas.drawBitmap(bmProgress_pause, null, rect, null);
					else 
						canvas.drawBitmap(bmProgress_start, null, rect, null);
					// mLoadPercent is a fraction from 0 to 1: 0.25 sweeps 90 degrees here and
					// shows 25 in the label.
					float fAngle = book.mLoadPercent*360;
					float fRadian = (float) (fAngle*Math.PI/180);
					int cx = rect.centerX(), cy = rect.centerY();
					if (book.loading()){
						mPaint3.setColor(0xFFFF9017);
					}else{
						mPaint3.setColor(0xFF00FF00);
					}
					canvas.save();
					// Rotating by -90 makes the arc start at twelve o'clock instead of three.
					canvas.rotate(-90, cx, cy);
					canvas.drawArc(new RectF(rect), 0, fAngle, false, mPaint3);
					canvas.restore();
					
					// Label size is a third of the icon width, for example 20 px for a 60 px icon;
					// the label sits just below the icon.
					int nTextSize = (int) (rect.width()/3f);
					mPaint4.setTextSize(nTextSize);
					mPaint4.setColor(0xFFFFFFFF);
					if (book.loading()){
						String strProgress = String.format("下载中%d%%", (int)(book.mLoadPercent*100));
						canvas.drawText(strProgress, cx, rect.bottom + nTextSize + 3, mPaint4);
					}else if (book.waiting()){
						canvas.drawText("等待下载", cx, rect.bottom + nTextSize + 3, mPaint4);
					}else if (book.mLoadPercent == 0.0f){
						canvas.drawText("未下载", cx, rect.bottom + nTextSize + 3, mPaint4);
					}else{
						canvas.drawText("下载暂停", cx, rect.bottom + nTextSize + 3, mPaint4);
					}
				}
				
				@Override
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			        int h = MeasureSpec.getSize(heightMeasureSpec);
			        final int measuredWidth = widthSize;
			        // Height is always one shelf row, whatever the parent offers; only the width
			        // follows the spec.
			        final int measuredHeight = mRowHeight;

					setMeasuredDimension(measuredWidth, measuredHeight);
				}

				@Override
				protected void onLayout(boolean changed, int l, int t, int r, int b) {
					super.onLayout(changed, l, t, r, b);
				}
				
				@Override
				protected void onCreateContextMenu(ContextMenu menu) {
					super.onCreateContextMenu(menu);
				};
				
				@Override
				public boolean onTouchEvent(MotionEvent event) {
					int x = (int)event.getX();
					int y = (int)event.getY();
					int nItem;
					if (event.getAction() == MotionEvent.ACTION_DOWN){
						mLongPressed = false;
						// The item under the finger is recorded on down and hit-tested again on
						// up, so mSelItem ends as the item under the release point.
						mSelItem = getSelItem(x,y);
						mLastX = x;
						mLastY = y;
						return super.onTouchEvent(event);
					}
					else if (event.getAction() == MotionEvent.ACTION_MOVE){
							return super.onTouchEvent(event);
					}
					else if (event.getAction() == MotionEvent.ACTION_UP){
						nItem = getSelItem(x,y);		
						mLongPressed = false;
						mSelItem = nItem;
						mLastX = x;
						mLastY = y;
						return super.onTouchEvent(event);
					}
					return super.onTouchEvent(event);
				}

				void stopDownload(){
					// Only a running download is moved to Stopped; -1 or any other state leaves
					// things as they are.
					if (mSelItem >= 0){
							BookCatalog c = mCurBookList.getChild(mSelItem);
							if (c != null && c.mLoadState == BookCatalog.LoadState.Loading)
								c.mLoadState = BookCatalog.LoadState.Stopped;
					}
				}
				
				boolean isInButton(int x, int y) {
					// Uses the same column arithmetic and vertical band as getSelItem, so the
					// button is tested against the cover of the column under the touch.
					int nCol = (int) Math.floor((x-mBeginLeft)/(mItemWidth+mItemSpaceX));
					int nLeft = mBeginLeft + (mItemWidth+mItemSpaceX)*nCol; 
					Rect rect = new Rect();
					rect.left = nLeft;
					rect.right = mItemWidth + nLeft;
					rect.top = mRowHeight - mItemHeight - 22;
					rect.bottom = rect.top + mItemHeight;
					return (getButtonRect(rect).contains(x, y));
				}
				
				int getSelItem(int x, int y) {
					int nIndex;
					if (mRow < mRows){
						// A hit must fall in the band from mItemHeight + 22 px above the row
						// bottom down to 22 px above it; anything above or below returns -1.
						if (y < (mRowHeight - mItemHeight - 22)) return -1;
						// Integer division happens before Math.floor, so a touch left of
						// mBeginLeft still truncates to column 0; the x > mBeginLeft test below
						// rejects it. With 100 + 60 = 160 px per column, x - mBeginLeft = 330
						// gives column 2.
						int nCol = (int) Math.floor((x-mBeginLeft)/(mItemWidth+mItemSpaceX));
						if (y > mRowHeight - 22) return -1;
						int nMax = mBeginLeft + mItemWidth + (mItemWidth+mItemSpaceX)*nCol;
						if (x > mBeginLeft && x < nMax && nCol < mCols){
							// Items fill rows left to right, so row 2, column 1 with 4 columns is
							// item 9; an index past mItemCount is an empty slot and yields -1.
							nIndex = mRow * mCols + nCol; 
							return (nIndex >= mItemCount) ? -1 : nIndex; 
						}
					}
					return -1;
				}
				void onItemClick(BookCatalog c){
					if (c.isBook()) {
						// In the download list, taps on books do nothing.
						if (mCurBookList.isDownloadList())
							return;
						// In batch delete on my shelf, a tap only toggles the delete mark and
						// repaints.
						if (mCurBookList.isMyShelf()
								&& mBatchDelete){
							c.setDelete(!c.isDelete());
							invalidate();
						}else{
							boolean bExisted = c.isBookExisted();
							// A present book opens only when its key file exists; otherwise the
							// key is fetched first.
							if (bExisted){
								if (c.getKeyFile().exists())
									openNorlaza(c);
								else
									c.loadNorlazaKey();
							}
							else if (c.mLoadState == BookCatalog.LoadState.Unload){
							}
						}
					}else{
						c.load();
					}
				}

				void showDetailView(BookCatalog c) {
					// The book is reset to Unload before its detail is shown.
					c.mLoadState = BookCatalog.LoadState.Unload;
					BookDetail detail = new BookDetail(getContext(), c, getThumb(c));
					// The shared popup field is replaced on each call, so later dismiss calls act
					// on the newest popup.
					popup = new PopupWindow(detail, BookShelfPane.this.mDetailWidth, BookShelfPane.this.mDetailHeight);
			
					popup.setFocusable(true);
					popup.setOutsideTouchable(true);
					// The x offset of half the left pane width moves the popup's center to the
					// right of the pane.
					popup.showAtLocation(BookShelfPane.this, Gravity.CENTER, mLeftPaneWidth/2, 0);
					detail.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
					detail.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// Any press inside the detail view closes it; returning false lets the
							// view still handle the event.
							if (event.getAction() == MotionEvent.ACTION_DOWN){
								popup.dismiss();
							}
							return false;
						}
					});
					detail.setOnFocusChangeListener(new OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (!hasFocus)
								popup.dismiss();
						}
					}); 
				}
				
				
				class ShelfMenu extends LinearLayout {
					Paint mPaint = new Paint();
					ArrayList<MenuButton> mButtonList = new ArrayList<MenuButton>();
					
					int mTitleHeight = 0, mButtonHeight = 0;
					LinearLayout menuView;
					TextView titleView;
					BookCatalog book;
					
					Rect rectMenu = new Rect();
					
					public ShelfMenu(Context context,BookCatalog c) {
						super(context);
						book = c;
						String strTitle = book.getBookName();
						
						mPaint.setColor(0xFFFFFFFF);
						setWillNotDraw(false);
						setGravity(Gravity.CENTER);
						setOrientation(VERTICAL);
						menuView = new LinearLayout(context);
						menuView.setOrientation(VERTICAL);
						addView(menuView);
						titleView = new TextView(context);
						titleView.setGravity(Gravity.CENTER_VERTICAL);
						titleView.setTextColor(0xFF0000FF);
						titleView.setText(strTitle);
						menuView.addView(titleView);
						
						{
							MenuButton delButton = addButton(context, "   删除");
							delButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									book.sendMessage(18);
									popup.dismiss();
								}
							});
						}
						boolean bFreeBook = false;
						// With bFreeBook fixed at false, the menu holds only the delete button.
						if (bFreeBook){
							MenuButton shareButton = addButton(context, "   分享");
							shareButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									String strBookName = book.getBookName();
									String strEncodeName = UrlBase64.encode(strBookName);
									String strUrl = String.format("http://t.bookshare.example/qr?SBOOK&ID=%s&Name=%s",book.bookId,strEncodeName);
									String strContent = String.format("您的朋友与您分享了%s《%s》获取地址: %s", getContext().getString(R.string.norlaza), strBookName, strUrl);
									
									Intent intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_SUBJECT,"分享书籍");
									intent.putExtra(Intent.EXTRA_TEXT, strContent);
									
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									Intent intentTarget = Intent.createChooser(intent, "分享书籍");
									if (intentTarget != null)
										getContext().startActivity(intentTarget);
									popup.dismiss();
								}
							});
						}
						setMenuLayout();
						setButtonColor();
					}
					void setButtonColor(){
						int i = 0;
						for (MenuButton b : mButtonList){
							// Even-indexed buttons are red and odd ones black, overriding the
							// black set in addButton.
							if(i%2 == 0){
								b.setTextColor(0xFFFF0000);
							}else{
								b.setTextColor(0xFF000000);
							}
							i++;
						}
					}
					MenuButton addButton(Context context, String strName){
						MenuButton b = new MenuButton(context);
						b.setGravity(Gravity.CENTER_VERTICAL);
						b.setTextColor(0xFF000000);
						b.setText(strName);
						menuView.addView(b);
						mButtonList.add(b);
						return b;
					}
					
					protected void setMenuLayout() {
						// Sizes come from the outer shelf, so it must already be laid out. For
						// width 800: menu 640, title 115, button 128, left 80; one button gives
						// height 243.
						int nWidth = NorlazaShelf.this.getWidth(),
								nHeight = NorlazaShelf.this.getHeight();
						int nMenuWidth = nWidth*4/5;
						int nTitleHeight = (int) (nMenuWidth*0.18f);
						int nButtonHeight = (int) (nMenuWidth*0.2f);
						int nButtonCount = mButtonList.size();
						int nMenuHeight = nTitleHeight + nButtonHeight * nButtonCount ;
						int nLeft = nWidth/10,
							nRight = nLeft + nMenuWidth,
							nTop, nBottom;
						nTop = (nHeight - nMenuHeight)/2;
						nBottom = nTop + nMenuHeight;
						rectMenu.set(nLeft, nTop, nRight, nBottom);
						mTitleHeight = nTitleHeight;
						mButtonHeight = nButtonHeight;
						// Title text is 1/2.5 of the title height (46 for 115); buttons use 1.5
						// times that.
						float fTextsize = mTitleHeight/2.5f;
						{
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									nMenuWidth,
									nMenuHeight
									);
							lp.gravity = Gravity.CENTER;
							menuView.setLayoutParams(lp);
						}
						{
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									nMenuWidth,
									nTitleHeight
									);
							lp.leftMargin = 5;
							titleView.setLayoutParams(lp);
							titleView.getPaint().setTextSize(fTextsize);
						}
						{
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									nMenuWidth,
									nButtonHeight
									);
							
							for (MenuButton b : mButtonList){
								b.setLayoutParams(lp);
								b.getPaint().setTextSize(1.5f*fTextsize);
							}
						}
					}					
					@Override
					protected void onLayout(boolean changed, int l, int t, int r, int b) {
						if(changed){
	                    	int width = r - l;
	                    	int height = b - t;
						}
			            super.onLayout(changed, l, t, r, b);
					}
					@Override
					protected void onDraw(Canvas canvas) {
						super.onDraw(canvas);
						int nWidth = getWidth(),
								nHeight = getHeight();
						mPaint.setColor(0xFFFFFFFF);
						canvas.drawColor(Color.argb(185, 25, 25, 25));
						RectF rectf = new RectF(rectMenu);
						canvas.drawRoundRect(rectf,4,4, mPaint);
						
						mPaint.setColor(0xFF0000FF);
						
			            mPaint.setTextSize(25);
			            mPaint.setTextAlign(Paint.Align.CENTER);
			            mPaint.setStrokeWidth(2);
			            int nLineTop = rectMenu.top + mTitleHeight;
			            canvas.drawLine(rectMenu.left, nLineTop, rectMenu.right, nLineTop, mPaint);
			            
					}
					@Override
			        public boolean onTouchEvent(MotionEvent event) {
						int x = (int)event.getX();
						int y = (int)event.getY();
						// Touches inside the menu box are left to the buttons; outside ones are
						// consumed and close the popup on release.
						if (rectMenu.contains(x,y))
							return false;
						else{
							if (event.getAction() == MotionEvent.ACTION_UP){
								popup.dismiss();
							}
						}
					    return true;
			        }
					
					class MenuButton extends TextView {
						
				        public MenuButton(Context context) {
							super(context);
							setClickable(true);
						}


						@Override
				        public boolean onTouchEvent(MotionEvent event) {
			                // Highlights the button while pressed and clears it on release.
			                if(event.getAction() == MotionEvent.ACTION_DOWN) {
			                	setBackgroundColor(0xFF0000FF);
			                }
			                else if(event.getAction() == MotionEvent.ACTION_UP) {
			                	setBackgroundColor(Color.TRANSPARENT);
			                }            
				            return super.onTouchEvent(event);
				        }

				    }
				}
				
				class MyDragShadowBuilder extends View.DragShadowBuilder {
					Bitmap bmDrag;
					
					public MyDragShadowBuilder(View v, Bitmap bm) {
						super(v);
						bmDrag = bm;
					}
				
				    @Override
				    public void onProvideShadowMetrics (Point size, Point touch) {
				        View view = this.getView();
				        if (view != null) {
				        	// The shadow is one cover in size, held at its center.
				        	size.set(mItemWidth, mItemHeight);
				        	touch.set(size.x/2, size.y/2);
				        } else {
				            Log.e("View", "Asked for drag thumb metrics but no view");
				        }
				    }
				
				    @Override
				    public void onDrawShadow(Canvas canvas) {
				        View view = this.getView();
				        if (view != null) {
				            canvas.drawBitmap(bmDrag, null, new Rect(0, 0, mItemWidth, mItemHeight), null);
				        } else {
				            Log.e("View", "Asked to draw drag shadow but no view");
				        }
				    }
				}
			}
			
			public class ShelfAdapter extends BaseAdapter {

				@Override
				public int getCount() {
					// At least mMaxRows rows are listed so empty shelves fill the view; a null
					// catalog lists none.
					return (mCurBookList == null) ? 0 : (mRows > mMaxRows ? mRows : mMaxRows);
				}

				@Override
				public Object getItem(int pos) {
					return pos;
				}

				@Override
				public long getItemId(int pos) {
					return pos;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					BookShelf2 shelf;
					if (convertView == null) {
	    				shelf = new BookShelf2(BookShelfPane.this.getContext());
	    				shelf.setRow(position, true);
	    				shelf.setTag(mCurBookList);
	    		        convertView = shelf;
					} else {
	    				shelf = (BookShelf2) convertView;
	    				// The tag holds the catalog a row was built for, so a recycled row is
	    				// refreshed fully only when the catalog changed.
	    				boolean bUpdate = (shelf.getTag() != mCurBookList);
	    				shelf.setRow(position, bUpdate);
	    				shelf.setTag(mCurBookList);
					}
					return convertView;
				}

			}
		}
	}
}
