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
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norlaza.Shelf.R;
import java.util.ArrayList;

public class NorlazaShelf extends FrameLayout {
	PopupWindow popup;
	private int mLeftPaneWidth = 220;
	private int mHeaderHeight = 40;
	boolean mOnlineShelf = true;
	/**
	 * The shelf starts on my book list.
	 */
	private BookCatalog mCurBookList = BookCatalog.mMyBookList;

	class BookShelfPane extends LinearLayout {
		private int mCoverSize;
		private int mCoverSpaceX;
		private int mCoverSpaceY;
		private float mCoverZoom;
		private float mSpineZoom;
		private int mButtonSize;
		int mDetailWidth;
		int mDetailHeight;
		boolean mBatchDelete;
		
		Bitmap bmHeader;
		Bitmap bmLeft;
		Bitmap bmRight;
		
		class BookShelfHeader extends LinearLayout {
			MyButton mGuideButton;
			MyButton mReturnButton;
			MyButton mScanButton;
			MyButton mOkButton;
			MyButton mCancelButton;

			private Paint mPaint = new Paint();
			LinearLayout rightLayout;
			public BookShelfHeader(Context context) {
				super(context);
				// A LinearLayout skips onDraw by default; this makes the background and title
				// draw.
				setWillNotDraw(false);

	            setGravity(Gravity.BOTTOM | Gravity.LEFT);
	            // Example: the default header height of 40 gives 16 px text.
	            mPaint.setTextSize(mHeaderHeight / 2.5f);	            
	            mPaint.setTextAlign(Paint.Align.CENTER);

	            mGuideButton = new MyButton(context, R.drawable.btn_guide); 
	            mGuideButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showGuideView();
					}
				});
	            // The guide and return buttons share these params; only one of them is in the
	            // header at a time.
	            LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
	            lp.setMargins(5,0, 0,0);	            
	            mGuideButton.setLayoutParams(lp);	            
	            addView(mGuideButton);	

	            mReturnButton = new MyButton(context, R.drawable.btn_return, R.drawable.btn_return_hi);

	            rightLayout = new LinearLayout(context);
	            // Filling the remaining width lets RIGHT gravity push its buttons to the right
	            // edge.
	            rightLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	            rightLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	            addView(rightLayout);
	            
	            mScanButton = new MyButton(context, R.drawable.btn_scan, R.drawable.btn_scan_hi);
	            
	            mOkButton = new MyButton(context, R.drawable.btn_ok, R.drawable.btn_ok_hi); 
	            
	            mCancelButton = new MyButton(context, R.drawable.btn_cancel, R.drawable.btn_cancel_hi); 
	            
	            mReturnButton.setLayoutParams(lp);	            
	            mReturnButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onReturn();
					}
				});
	            
	            LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	            lp1.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
	            lp1.setMargins(0,0, 0,0);
	            LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	            lp2.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
	            lp2.setMargins(0,0, 10,0);
	            mScanButton.setLayoutParams(lp2);
	            mOkButton.setLayoutParams(lp1);            
	            mCancelButton.setLayoutParams(lp2);
	            
	            rightLayout.addView(mScanButton);	            
	            mScanButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((NorlazaShelfActivity)getContext()).scan();		
					}
				});

	            mOkButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Batch mode is turned off before the result is sent; OK passes true and
						// Cancel passes false.
						enableBatchDelete(false);
						mCurBookList.sendBatchMessage(true);
					}
				});
	            mCancelButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						enableBatchDelete(false);
						mCurBookList.sendBatchMessage(false);
					}
				});
			}
			@Override
			public void onDraw(Canvas canvas) {
				//draw header background bitmap
	            int nWidth = getWidth();
	            int nHeight = getHeight();	            
				Rect rect = new Rect(0, 0, nWidth, nHeight);
	            // A null source rect stretches the whole bitmap over the header.
	            canvas.drawBitmap(bmHeader, null, rect, mPaint);
	            
	            String strText = "NorlaZa";
	            String strLibrary = UserInfo.getInstance().getLibrary();
	            if(strLibrary != null){
	            	strText += String.format("(%s)", strLibrary);
	            }
	            
	            if (mCurBookList != null)
	            {
	            	if(!AppSetting.isOffline() && !mCurBookList.isMyShelf() && !mCurBookList.isDownloadList()){
	            		strText += mOnlineShelf ? "(线上)" : "(本地)";
	            	}
	            	if (mCurBookList.parentCatalog != null && mCurBookList.parentCatalog.bookName != null){
		            	strText += " - 套书";
		            }
		            else
		            {
	            		strText += " - " + mCurBookList.bookName; 
		            }
	            }
	            
	            if (mBatchDelete) {
	            }
	            // the header always shows the fixed shelf title
	            strText = "点点书架";
	            // The baseline sits about half the text size below centre, moved up 3 px. Example:
	            // height 40, text 16 gives y = 25.
	            canvas.drawText(strText, nWidth/2, (nHeight + mPaint.getTextSize())/2 - 3, mPaint);
			}
			void updateLayout(boolean bChildList)
	        {			
				onEnterChildList(bChildList);
				postInvalidate();
	        }			
	        
	        void onEnterChildList(boolean bChildList)
	        {
	        	// Rebuilds the header: the return button replaces the guide button in a child
	        	// list, and rightLayout is always added last so it takes the remaining width.
	        	this.removeAllViews();
	        	if(bChildList)
	        		addView(mReturnButton);
	        	else
	        		addView(mGuideButton);
        		addView(rightLayout);        		
	        }
	        
	        void onSetBatchDelete(boolean bEnable)
	        {
	        	if(bEnable)
	        		addBatchButton();
	        	else{
	        		// Leaving batch mode shows only rightLayout until onEnterChildList runs again.
	        		this.removeAllViews();
	        		addView(rightLayout);
	        	}
	        }
			/**
			 * In batch mode OK and Cancel replace every header child, including the scan button.
			 */
			void addBatchButton() {	        	
				this.removeAllViews();        		
				addView(mOkButton);         
	            addView(mCancelButton);
	        }
		}		
		
		class MyListView extends ListView implements GestureDetector.OnGestureListener {
			private GestureDetector gestureDetector;
			private int mItemWidth = 100;
			private int mItemHeight = 135;
		    private int mItemSpaceX = 60;
		    private int mItemSpaceY = 30;
		    int mItemCount = 0;
			int mRowHeight;
			int mCols;
			int mMaxRows;
			int mRows;
			int mNewCoverSpace;
			int mBeginLeft;
			ShelfAdapter mShelfAdapter;
			boolean mSpineShelf;
			public MyListView(Context context, boolean bSpineShelf) {
				super(context);
				mSpineShelf = bSpineShelf;
				mShelfAdapter = new ShelfAdapter();
				setAdapter(mShelfAdapter);
				setDividerHeight(0);
			}
			
	        void update()
	        {
	        	// Metrics must be refreshed before the adapter is notified, because getCount reads
	        	// the item count.
	        	calcRows(); 
	        	mShelfAdapter.notifyDataSetChanged();
	        }
	        
	        void onDataChanged()
	        {
	        	mShelfAdapter.notifyDataSetChanged();
	        }
	        
	        void calcRows()
	        {
				int nWidth = getWidth();
				int nHeight = getHeight();
	        	// Before the first layout the size is 0, so the previous metrics are kept.
	        	if(nWidth == 0 || nHeight == 0)
	        		return;
	        	calcRows(nWidth, nHeight);
	        }
	        /**
	         * Needs bmLeft and bmRight set; their widths are taken off the pane width.
	         */
	        void calcRows(int nWidth, int nHeight)
	        {
	        	if(mSpineShelf){
	        		// Spine items are 54 x 477 scaled by mSpineZoom and set 1 px apart.
	        		mItemWidth = (int)(54*mSpineZoom);
	        		mItemHeight = (int)(477*mSpineZoom);
	        		mItemSpaceX = 1;
	        		mItemSpaceY = 60;
	        	}
	        	else{
	        		mItemWidth = (int)(mCoverSize*mCoverZoom);
	        		mItemHeight = (int)(mCoverSize*mCoverZoom);	
	        		mItemSpaceX = mCoverSpaceX;
	        		mItemSpaceY = mCoverSpaceY;
	        		// The item buttons are one third of the cover width.
	        		mButtonSize = mItemWidth/3;
	        	}
	            // Every row gets a fixed 22 px on top of the item height and vertical gap.
	            mRowHeight = mItemHeight + mItemSpaceY + 22;
	            
	            int nPaneWidth = nWidth - bmLeft.getWidth() - bmRight.getWidth();
	            //calculate how many cols can display
	            mCols = Math.round((float)(nPaneWidth - mItemSpaceX)/(mItemWidth + mItemSpaceX));
	            
	            //calculate how many rows are needed and how many can display
	            mItemCount = getList().size();
	            // Rounds up so a partly filled last row still counts. Example: 10 items in 4
	            // columns gives 3 rows; an empty list gives 0.
	            mRows  = (int)Math.ceil((float)mItemCount/mCols);
	            // Also rounds up, so a row cut off at the bottom still counts as shown. Example:
	            // height 700, row height 202 gives 4.
	            mMaxRows = (int)Math.ceil((float)nHeight/mRowHeight);
	            
	            // Spreads the space left after the covers over mCols+1 gaps, minus 10 px. Example:
	            // pane 1000, item 100, 6 cols gives (1000 - 600 - 10)/7 = 55.7, rounded to 56.
	            mNewCoverSpace = Math.round((float)(nPaneWidth - mItemWidth*mCols - 10)/(mCols+1));
	            // mBeginLeft centres the block of mCols items and mCols-1 gaps across the full
	            // width, bitmaps included. Example: nWidth 1080, item 100, space 56, 6 cols gives
	            // (56 + 1080 - 156*6)/2 = 100.
	            mBeginLeft = (mNewCoverSpace + nWidth - (mItemWidth+mNewCoverSpace)*mCols)/2;
	        }
			
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return  super.onTouchEvent(event);
			}
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
		}
			
		class MyGridView extends GridView
		{
			private int mItemWidth = 100;
			private int mItemHeight = 135;
			int mItemCount = 0;

			public class ShelfAdapter extends BaseAdapter {
				@Override
				public int getCount() {
					if(mCurBookList == null)
						return 0;
					return mItemCount;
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
					// A new item always binds with a forced update; a recycled one reloads only
					// when its tag shows a different catalog.
					if (convertView == null) {
						BookShelfItem shelf = new BookShelfItem(BookShelfPane.this.getContext());
						shelf.setPos(position, true);
						shelf.setTag(mCurBookList);
						convertView = shelf;
					}
					else {
						BookShelfItem shelf = (BookShelfItem)convertView;
						Object o = shelf.getTag();
						//force an update when the book list changed
						boolean bUpdate = (o != mCurBookList);
						shelf.setPos(position, bUpdate);
						shelf.setTag(mCurBookList);
					}
						
					return convertView;
				}				
			}	
			
			class BookShelfItem extends LinearLayout implements View.OnDragListener {
				
				void onItemClick(BookCatalog c)
				{
					// Entries that are not books are loaded on click. In the download list, clicks
					// on books do nothing.
					if(c.isBook()){
						if(!mCurBookList.isDownloadList()){
							// On my shelf in batch mode a click only toggles the delete mark.
							if(mCurBookList.isMyShelf() && mBatchDelete){
								c.setDelete(!c.isDelete());
								invalidate();
							}
							else{
								boolean bExisted = c.isBookExisted();
								// An existing book opens only if its key file exists; otherwise
								// the key is loaded first.
								if(bExisted){
									if(c.getKeyFile().exists())
										openNorlaza(c);
									else
										c.loadNorlazaKey();
								}
								else if(c.mLoadState == BookCatalog.LoadState.Unload){
								}
							}
						}
					}
					else{
						c.load();
					}
				}
				
				void showDetailView(BookCatalog c)
				{
					// The load state is reset to Unload each time the detail view is shown.
					c.mLoadState = BookCatalog.LoadState.Unload;
					BookDetail detail = new BookDetail(getContext(), c, getThumb(c));
					popup = new PopupWindow(detail, mDetailWidth, mDetailHeight);
					popup.setFocusable(true);
					popup.setOutsideTouchable(true);
					// The x offset moves the popup right of centre by half the left pane width,
					// 110 px by default.
					popup.showAtLocation(BookShelfPane.this, Gravity.CENTER, mLeftPaneWidth/2, 0);
					detail.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
					detail.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent e) {
							if(e.getAction() == MotionEvent.ACTION_DOWN)
								popup.dismiss();
							// Returning false leaves the touch unconsumed after the popup is
							// dismissed.
							return false;
						}
					});
					detail.setOnFocusChangeListener(new OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if(!hasFocus)
								popup.dismiss();
						}
					});
				}
				
				class ShelfMenu extends LinearLayout 
				{
					Paint mPaint = new Paint();
					ArrayList<MenuButton> mButtonList = new ArrayList<MenuButton>();
					int mTitleHeight = 0;
					int mButtonHeight = 0;
					Rect rectMenu = new Rect();
					BookCatalog book;
					LinearLayout menuView;
					TextView titleView;
					public ShelfMenu(Context context, BookCatalog c){
						super(context);
						book = c;
						String strTitle = book.getBookName();
						mPaint.setColor(Color.WHITE);
						// Needed here too so the dimmed backdrop and the menu box are drawn.
						setWillNotDraw(false);
						setGravity(Gravity.CENTER);
						setOrientation(LinearLayout.VERTICAL);
						menuView = new LinearLayout(context);
						menuView.setOrientation(LinearLayout.VERTICAL);
						
						titleView = new TextView(context);
						titleView.setGravity(Gravity.CENTER_VERTICAL);
						titleView.setTextColor(Color.BLUE);
						titleView.setText(strTitle);
						menuView.addView(titleView);
						
						MenuButton delButton = addButton(context, "   删除");
						delButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								book.sendMessage(18);
								popup.dismiss();
							}
						});
						
						boolean bFreeBook = false;
						if(bFreeBook){
							MenuButton shareButton = addButton(context, "   分享");
							shareButton.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {                       
									String strBookName = book.getBookName();
									String strEncodeName = UrlBase64.encode(strBookName);                    
									String strUrl = String.format("http://share.example/qr?SBOOK&ID=%s&Name=%s", 
											book.bookId, strEncodeName);
									String strContent = String.format("您的朋友与您分享了%s《%s》获取地址: %s", 
											getContext().getString(R.string.norlaza), strBookName, strUrl);
									Intent intent = new Intent(Intent.ACTION_SEND); 
									intent.setType("text/plain"); 
									intent.putExtra(Intent.EXTRA_SUBJECT, "分享书籍"); 
									intent.putExtra(Intent.EXTRA_TEXT, strContent);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									Intent intentTarget = Intent.createChooser(intent, "分享书籍");
									if(intentTarget != null)
										getContext().startActivity(intentTarget);
									popup.dismiss();
								}				
							});
						}
						setButtonColor();					
					}
					
					void setButtonColor(){
						int i=0;
						// Text colours alternate: even positions red, odd positions black.
						for(MenuButton b : mButtonList){
							if(i%2 == 0)
								b.setTextColor(Color.RED);
							else
								b.setTextColor(Color.BLACK);
							i++;
						}
					}
					MenuButton addButton(Context context, String strName)
					{
						MenuButton b = new MenuButton(context);
						b.setGravity(Gravity.CENTER_VERTICAL);
						b.setTextColor(Color.BLACK);
						b.setText(strName);
						menuView.addView(b);
						mButtonList.add(b);
						return b;
					}
					
					@Override
					protected void onLayout(boolean changed, int left, int top, int right,
							int bottom) {
							// The menu geometry is recomputed only when the bounds change.
							if (changed) {
								int nWidth = right - left;
								int nHeight = bottom - top;
								// The menu is 4/5 of the width with 1/10 on the left, so it sits
								// centred. Example: width 500 gives a menu 400 wide at left 50, a
								// title 72 high and buttons 80 high.
								int nMenuWidth = nWidth * 4 / 5;
								int nTitleHeight = (int)(nMenuWidth * 0.18f);
								int nButtonHeight = (int)(nMenuWidth * 0.2f);
								int nButtonCount = mButtonList.size();
								int nMenuHeight = nTitleHeight + nButtonHeight * nButtonCount;
								int nLeft = nWidth / 10;
								int nRight = nLeft + nMenuWidth;
								int nTop = (nHeight - nMenuHeight)/2;
								int nBottom = nTop + nMenuHeight;
								rectMenu.set(nLeft, nTop, nRight, nBottom);
								
								mTitleHeight = nTitleHeight;
								mButtonHeight = nButtonHeight;
								
								// Example: a 72 px title gives 28.8 px title text and 43.2 px
								// button text.
								float fTextsize = mTitleHeight / 2.5f;
								
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(nMenuWidth, nMenuHeight);
				            	lp.gravity = Gravity.CENTER;
								menuView.setLayoutParams(lp);
								
								lp = new LinearLayout.LayoutParams(nMenuWidth, nTitleHeight);
							    lp.leftMargin = 5;
								titleView.setLayoutParams(lp);
								titleView.getPaint().setTextSize(fTextsize);
								
								lp = new LinearLayout.LayoutParams(nMenuWidth, nButtonHeight);
								
								for(MenuButton b : mButtonList){
									b.setLayoutParams(lp);
									b.getPaint().setTextSize(1.5f * fTextsize);
								}
								addView(menuView);
							}
							super.onLayout(changed, left, top, right, bottom);
					}

					@Override
					protected void onDraw(Canvas canvas) {	
						super.onDraw(canvas);
						
						int nWidth = getWidth();
						int nHeight = getHeight();
						
						mPaint.setColor(Color.WHITE);
						
						// Dims the whole popup behind the menu box.
						canvas.drawColor(Color.argb(185, 25, 25, 25)); 

						RectF rectf = new RectF(rectMenu);
						
						canvas.drawRoundRect(rectf, 4f, 4f, mPaint);
						mPaint.setColor(Color.BLUE);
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
						// a release outside the menu closes the popup
						boolean b = (!rectMenu.contains(x, y));
						if(b && (event.getAction() == MotionEvent.ACTION_UP)){
							popup.dismiss();
						}
						// Touches inside the menu return false and stay unconsumed; a release
						// outside closes the popup.
						return b;
					}

					class MenuButton extends TextView {
						public MenuButton(Context context){
							super(context);
							setClickable(true);
						}
						
						@Override
						public boolean onTouchEvent(MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								setBackgroundColor(Color.BLUE);
							}
							else if (event.getAction() == MotionEvent.ACTION_UP) {
								setBackgroundColor(Color.TRANSPARENT);
							}
							// Calling super keeps click handling after the pressed highlight is
							// set.
							return super.onTouchEvent(event);
						}
					}	
				}

				class MyDragShadowBuilder extends DragShadowBuilder {
					Bitmap bmDrag;
					public MyDragShadowBuilder(View view, Bitmap bm) {
						super(view);
						bmDrag = bm;
					}
					@Override
					public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
			            // Defines local variables
			            View view = getView();

			            if (view != null) {

			                // Sets the shadow size to the size of one shelf item
			                shadowSize.set(mItemWidth, mItemHeight);                

			                // Sets the location of the touch point in these coordinates to
			                // the center of the drag shadow square
			                shadowTouchPoint.set(shadowSize.x / 2, shadowSize.y / 2); 
			            } else {
			                Log.e(VIEW_LOG_TAG,
			                    "Asked for drag thumb metrics but no view");                
			            }
					}
					@Override
					public void onDrawShadow(Canvas canvas) {
			            // Defines local variables
			            View view = getView();

			            // If the view is present, draws the drag bitmap in the canvas
			            if (view != null) {
			            	// The bitmap is scaled to the same item size reported in
			            	// onProvideShadowMetrics.
			            	canvas.drawBitmap(bmDrag, null, new Rect(0, 0, mItemWidth, mItemHeight), null);
			            } else {
			                Log.e(VIEW_LOG_TAG, "Asked to draw drag shadow but no view");                
			            }

			        }
				}
			}
		}
	}
}
