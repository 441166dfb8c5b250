package com.norlaza;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Shelf view that draws a catalog's books as rows of covers or spines on a bitmap shelf; the popup
 * field holds the last shelf menu shown.
 */
public class NorlazaShelf extends FrameLayout{
	PopupWindow popup;
	private BookCatalog mCurBookList = BookCatalog.mMyBookList;
	class BookShelfPane extends LinearLayout
	{
		Bitmap bmBody;
		Bitmap bmDefaultCover;
		Bitmap bmDel;
		Bitmap bmDel_hi;
		Bitmap bmDownloaded;
		Bitmap bmLeft;
		Bitmap bmRight;
		Bitmap bmSoundBook;
		Bitmap bmSpine;
		Bitmap bmUnread;
		private int mButtonSize;
		boolean mBatchDelete;
		boolean mLongPressed;
		
		class MyListView extends ListView implements GestureDetector.OnGestureListener
		{
			class BookShelf2 extends LinearLayout implements View.OnDragListener
			{
				int mRow= 0;
				int mSelItem = -1;
				private Paint mPaint;
				private Paint mPaint2= new Paint();
				private Paint mPaint3= new Paint();
				private Paint mPaint4 = new Paint();
				private Paint mPaint5 = new Paint();
				GradientDrawable shadow;
	
				int mLastX =0;
				int mLastY = 0;
				public BookShelf2(Context context) {
					super(context);
					// LinearLayout is a ViewGroup and skips onDraw by default; without this the
					// shelf and covers would never paint.
					setWillNotDraw(false);
					mPaint = new Paint();
					// 设置绘制风格，取值有：FILL, FILL_AND_STROKE, STROKE
					mPaint.setStyle(Style.FILL);				
					mPaint.setColor(Color.WHITE);
					// 设置字号，单位是像素
					mPaint.setTextSize(15);// 所设置的Paint也可用于measureText()方法
					// 设置文本的水平对齐方式。水平取值有：LEFT，CENTER和RIGHT
					mPaint.setTextAlign(Align.CENTER);
					
					mPaint2.setColor(Color.WHITE);
					mPaint2.setStyle(Style.FILL);
					mPaint2.setAntiAlias(true);
					// The alpha only lasts until the next setColor, which replaces it with the
					// color's own alpha.
					mPaint2.setAlpha(185);
					mPaint3.setColor(0xFFFF9017);//橙色
					mPaint3.setStrokeWidth(6);
					mPaint3.setAntiAlias(true);
					mPaint3.setStyle(Style.STROKE);
					mPaint4.setTextAlign(Align.CENTER);
					mPaint4.setAntiAlias(true);
					mPaint4.setTextSize(20);
					mPaint4.setColor(Color.BLACK);
					mPaint5.setColor(Color.BLACK);
					mPaint5.setStyle(Style.FILL);
					// Translucent black used to dim covers of books that are not loaded yet.
					mPaint5.setAlpha(145);
					
					// Drop shadow fading left to right from translucent grey to fully transparent.
					int startColor =  0xb0333333;
	                int endColor = 0x00333333;
	                int cols[] = new int[] { startColor, endColor };
					shadow = new GradientDrawable(
					          Orientation.LEFT_RIGHT, cols);
					shadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);
					setOnDragListener(this);
					
					setOnLongClickListener(new OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							if(mCurBookList.isMyShelf())
							{
								if(mSelItem>=0)
								{
									BookCatalog c = mCurBookList.getChild(mSelItem);
									if(c.isBook())
									{
										mLongPressed = true;
										showShelfMenu(c);
									     return true;
									}

								}

							}else if(mCurBookList.isDownloadList()){
								if(mSelItem>=0)
								{
									new AlertDialog.Builder(getContext())
									.setMessage("是否取消下载？")
									.setPositiveButton("是", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													dialog.dismiss();
													stopDownload();
												}
											})
									.setNegativeButton("否", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).show();
									return true;
								}
							}
							return false;
						}
					});
					// 设置点击侦听器
					setOnClickListener(new View.OnClickListener() {
						// 点击事件处理方法
						public void onClick(View v) {

							Log.d("BookShelf", "onClick");
							if(mSelItem>=0)
							{
								ArrayList<BookCatalog> list = getList();
								final BookCatalog c = list.get(mSelItem);
								if(c!=null)
								{
									// Loaded books open; unloaded ones react only when the last
									// touch point falls inside the pause/resume button.
									if(c.loaded()){
										onItemClick(c);
									}
									else if(isInButton(mLastX,mLastY))
									{
										Log.d("BookShelf", "onClickButton");
										c.pauseResume();
										
										mCurBookList.sendMessage(1);
									}

								}
							}
								
									
						}

					});
				}

				@Override
				public boolean onDrag(View v, DragEvent event) {
					 final int action = event.getAction();

				      switch(action) {
				      case DragEvent.ACTION_DROP:
				         Log.d("onDrag", "ACTION_DROP");
				         break;
				      case DragEvent.ACTION_DRAG_ENDED:
				         mSelItem = -1;
				         MyListView.this.update();
				         break;
				      }

				      // Always returns false, so the ordinary click and long-click handling still
				      // runs.
				      return false;
				}
				
				void showShelfMenu(BookCatalog c) {
					final ShelfMenu sm = new ShelfMenu(getContext(), c);
					
					int nWidth = BookShelfPane.this.getWidth();
					int nHeight = BookShelfPane.this.getHeight();
					
					// The popup covers the whole pane. A background drawable is set so back or an
					// outside touch can dismiss it, and color 0 keeps that background transparent.
					popup = new PopupWindow(sm, nWidth, nHeight);
					popup.setContentView(sm);
					popup.setFocusable(true);
					popup.setBackgroundDrawable(new ColorDrawable(0));
					// If showing fails, the exception is printed and no menu appears instead of
					// the app crashing.
					try {
						popup.showAtLocation(BookShelfPane.this, Gravity.CENTER, 0, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
						
				}
				
				void setRow(int nRow,boolean bUpdate)
				{
					if(mRow == nRow &&!bUpdate )
					{
					}
					mRow = nRow;
					// Keeps only the thumbnails of the current row's books, so the cache never
					// holds more than mCols entries.
					if(!mThumbs.isEmpty()){
						Map<String, Bitmap> map= new HashMap<String, Bitmap>();
						ArrayList<BookCatalog> list = getList();
						int nCount  = list.size();
						for(int i=0; i<mCols; i++)
						{	
							// Flat index of the row's slot, e.g. row 2 with 4 columns covers items
							// 8 to 11.
							int nIndex = mRow*mCols+i;
							if(nIndex >=nCount)
								break;
							BookCatalog item = list.get(nIndex);
							Bitmap bm = mThumbs.get(item.bookId);
							if(bm!=null)
								map.put(item.bookId, bm);
						}
						mThumbs.clear();
						mThumbs.putAll(map);
					}
					// On a last, partly filled row the cache is always smaller than mCols, so
					// thumbnails are requested again on every call.
					if(mThumbs.size()!=mCols ){
						loadThumb();
				
					}


				}
				Bitmap getThumb(BookCatalog item)
				{
					Bitmap bm = mThumbs.get(item.bookId);
					if(bm==null){
						if(mSpineShelf)
							bm = bmSpine;
						else
							bm =bmDefaultCover;					
					}
					return bm;
				}
				Boolean hasThumb(String bookId)
				{
					return mThumbs.get(bookId)!=null;
				}
				void loadThumb()
				{
					// Thumbnails load off the UI thread; postInvalidate is used because invalidate
					// may only be called from the UI thread.
					Thread t = new Thread(){
						public void run(){
							// Row and columns are read when the thread runs, so a row change
							// before then loads the newer row.
							int nStart = mRow* mCols;
							ArrayList<BookCatalog> list = getList();
							NorlazaShelf.this.mCurBookList.loadThumbs(list,nStart,mCols, mSpineShelf,mThumbs);
							postInvalidate();
						}
					};
					t.start();

				}
				
				Map<String, Bitmap> mThumbs = new HashMap<String, Bitmap>();

				// 覆盖onDraw用于绘制
				protected void onDraw(Canvas canvas) {
					super.onDraw(canvas);
					int nWidth = getWidth();
					int nHeight = getHeight();
					int nBodyLeft = 0;
					int nBodyTop =  0;
					int nBodyWidth = bmBody.getWidth();
					int nBodyHeight = bmBody.getHeight();
					int nRows = 1;
					// The body bitmap is split: all but its bottom 22 px is stretched over the
					// row, and the 22 px ledge strip is drawn at its own height under it.
					Rect src = new Rect(0,0,nBodyWidth,nBodyHeight-22);
					Rect src_b = new Rect(0,nBodyHeight-22,nBodyWidth,nBodyHeight);
					Rect src_left = new Rect(0,0,nBodyWidth,nBodyHeight-22);
					Rect src_left_b = new Rect(0,nBodyHeight-22,nBodyWidth,nBodyHeight);
					Rect src_right = new Rect(0,0,nBodyWidth,nBodyHeight-22);
					Rect src_right_b = new Rect(0,nBodyHeight-22,nBodyWidth,nBodyHeight);
					Rect dst = new Rect(nBodyLeft,nBodyTop,nWidth,mRowHeight+nBodyTop);
					for(int i=0; i<nRows; i++)
					{
						dst.set(nBodyLeft,nBodyTop,nWidth,mRowHeight+nBodyTop-22);
						canvas.drawBitmap(bmBody, src, dst, mPaint);
						dst.top = dst.bottom-mRowHeight;
						dst.right = dst.left + bmLeft.getWidth();
						canvas.drawBitmap(bmLeft, src_left, dst, mPaint);
						dst.left = nWidth - bmRight.getWidth();
						dst.right = nWidth;
						canvas.drawBitmap(bmRight, src_right, dst, mPaint);
						
						dst.set(nBodyLeft,mRowHeight+nBodyTop-22,nWidth,mRowHeight+nBodyTop);
						canvas.drawBitmap(bmBody, src_b, dst, mPaint);
						dst.right = dst.left + bmLeft.getWidth();
						canvas.drawBitmap(bmLeft, src_left_b, dst, mPaint);
						dst.left = nWidth - bmRight.getWidth();
						dst.right = nWidth;
						canvas.drawBitmap(bmRight, src_right_b, dst, mPaint);
						nBodyTop += mRowHeight;
					}					
					if(mCurBookList!=null)
					{
						int nLeft = mBeginLeft;
						// Covers stand on top of the 22 px ledge.
						int nBottom = mRowHeight-22;
						Rect rect = new Rect();
						ArrayList<BookCatalog> list = getList();
						int nCount  = list.size();
						for(int i =0; i< mCols; i++)
						{
							int nIndex = mRow*mCols+i;
							if(nIndex >=nCount)
								break;
							BookCatalog item = list.get(nIndex);
						
							rect.set(nLeft, nBottom - mItemHeight, nLeft+mItemWidth, nBottom);
							nLeft += mItemWidth + mNewCoverSpace;
							drawItem(canvas,item,rect);
						}
					}
				}
	
				/**
				 * Scales the cover into dst and changes dst in place; onDraw resets the rect for
				 * every item.
				 */
				void drawItem(Canvas canvas,BookCatalog item,Rect dst)
				{
					int nWidth = getWidth();
					int nHeight = getHeight();
					int nBodyWidth = bmBody.getWidth();
					int nBodyHeight = bmBody.getHeight();
					boolean isDownloadList = mCurBookList.isDownloadList();
					boolean isMyBookList = mCurBookList.isMyShelf();
					boolean isOffline = AppSetting.isOffline();
					Bitmap bmCover = getThumb(item);
					int nCoverWidth = bmCover.getWidth();
					int nCoverHeight = bmCover.getHeight();
					// Fits the cover inside the item box. With a 100x135 box (ratio 0.74), a
					// 200x200 cover becomes 100x100, bottom-aligned. A 90x180 cover becomes 67x135
					// and shifts right by 16.
					float bmCoverRatio = (float)nCoverWidth/nCoverHeight;
					float mItemRatio = (float)mItemWidth/mItemHeight;
					
					if(bmCoverRatio>mItemRatio){
						// 按宽度缩放，底部对齐
						nCoverWidth = mItemWidth;
						nCoverHeight = (int)(nCoverWidth/bmCoverRatio);
						dst.top = dst.bottom - nCoverHeight;
					}else{
						// 按高度缩放，水平居中
						nCoverWidth = (int)(mItemHeight*bmCoverRatio);
						nCoverHeight = mItemHeight;
						dst.left += (dst.width()-nCoverWidth)/2;
						dst.right = dst.left+nCoverWidth;
					}
					
					//阴影
					shadow.setBounds(dst.right, dst.top+5, dst.right+5, dst.bottom);
					shadow.draw(canvas);
					//封面
					canvas.drawBitmap(bmCover, null, dst, null);
					if (!item.isBook()) {
						//文件夹
						if(isMyBookList){
							if(item.isNewFile()){
								// Placed by bmDownloaded's width, so it lines up with that badge
								// only when both bitmaps are equally wide.
								canvas.drawBitmap(bmUnread,
										dst.right - bmDownloaded.getWidth() + 0, dst.top + 0,
										null);
							}
							if (item.isSoundBook()) {
								canvas.drawBitmap(bmSoundBook,
										dst.left - 5, 
										dst.bottom - bmSoundBook.getHeight() + 2, null);
							}
						}else{
							if(!isOffline&&item.hasBookDownloaded()){
								canvas.drawBitmap(bmDownloaded,
										dst.right - bmDownloaded.getWidth() + 0, dst.top + 0,
										null);
							}
							if (item.isSoundBook()) {
								canvas.drawBitmap(bmSoundBook,
										dst.left - 5, 
										dst.bottom - bmSoundBook.getHeight() + 2, null);
							}

						}
						if(!hasThumb(item.bookId))
						{
							String strName = "套书";
							drawBookName(canvas,strName,dst,mSpineShelf);
						}
						//文件夹数字
						Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
						String s = String.valueOf(item.getCount());
						float fTextWidth = mPaint.measureText(s);
						float fTextHeight = (fontMetrics.bottom-fontMetrics.top);
						// Badge radius is half the larger of text width and height; the white disc
						// is 2 px wider to form a ring.
						float size = Math.max(fTextWidth,fTextHeight)/2;
						float cx = dst.right;
						float cy = dst.top;
						if(mSpineShelf)
						{
							cx = dst.left+dst.width()/2;
							cy-=5;
						}
						// Replaces the constructor's alpha, so both circles draw opaque.
						mPaint2.setColor(Color.WHITE);
						canvas.drawCircle(cx, cy, size+2, mPaint2);
						mPaint2.setColor(Color.RED);
						canvas.drawCircle(cx, cy, size, mPaint2);
						canvas.drawText(s, cx-1,
								cy+(fontMetrics.descent-fontMetrics.ascent)/2-3, mPaint);
					} else {
						//书
						if(isDownloadList){
							//下载进度条
							dst.bottom = dst.bottom+22-4;
							dst.top = dst.bottom-8;
							mPaint2.setColor(Color.WHITE);
							canvas.drawRect(dst,mPaint2);
							// mLoadPercent acts as a fraction: 0.5 fills half the bar, and 1 fills
							// all of it.
							dst.right = dst.left +(int)(dst.width()*item.mLoadPercent);
							if(item.failed())
								mPaint2.setColor(Color.RED);
							else
								mPaint2.setColor(Color.GREEN);
							canvas.drawRect(dst,mPaint2);
							
						}else if (isMyBookList) {
							if(!item.loaded()){
								canvas.drawRect(dst,mPaint5);
							}
							if(!hasThumb(item.bookId))
							{
								String strName = item.getBookName();
								drawBookName(canvas,strName,dst,mSpineShelf);
							}
							if(!item.loaded()){
								
								Rect rect = getButtonRect(dst);
								drawProgress(canvas,item,rect);
								
							}
							
							//前台图标
							if(item.isNewFile()){
								canvas.drawBitmap(bmUnread,
										dst.right - bmDownloaded.getWidth() + 0, dst.top + 0,
										null);
							}
							if (item.isSoundBook()) {
								canvas.drawBitmap(bmSoundBook,
										dst.left - 5, 
										dst.bottom - bmSoundBook.getHeight() + 2, null);
							}
							if(mBatchDelete)
							{
								// The delete mark is centered on the cover's top-right corner on
								// the spine shelf, and on its top center otherwise.
								int left = dst.right - bmDel.getWidth()/2;
								int top = dst.top - bmDel.getHeight()/2;
								if(!mSpineShelf)
									left -= dst.width()/2;
								if(item.isDelete())
								{
									canvas.drawBitmap(bmDel_hi, left, top, null);
								}else{
									canvas.drawBitmap(bmDel, left, top, null);
								}							
							}
						}else{
							if(!isOffline&&item.loaded()){
								canvas.drawBitmap(bmDownloaded,
										dst.right - bmDownloaded.getWidth() + 0, dst.top + 0,
										null);
							}
							if (item.isSoundBook()) {
								canvas.drawBitmap(bmSoundBook,
										dst.left - 5, 
										dst.bottom - bmSoundBook.getHeight() + 2, null);
							}
						}
					}							
				}
	
				Rect getButtonRect(Rect rect)
				{
					Rect rectNew = new Rect(rect);
					int nSize = mButtonSize;
					// A square of mButtonSize, centered horizontally, with its top a quarter size
					// above center. A center of (150,200) and size 40 gives left 130, top 190.
					rectNew.left = rect.centerX()-nSize/2;
					if(!mSpineShelf)
					{
					}
					rectNew.right = rectNew.left+nSize;
					rectNew.top = rect.centerY() - nSize/4;
					rectNew.bottom = rectNew.top+nSize;
					return rectNew;
				}
				protected void drawBookName(Canvas canvas,String strName,Rect rect,boolean bVertical)
				{
					if(bVertical)
					{
						int x = rect.centerX();
						int y = rect.top +rect.height()/4;
						// One character per line from a quarter of the height down. Names longer
						// than 8 use a smaller size, and at most 9 characters are drawn.
						float fTextSize =rect.height()/12; 
						if(strName.length()>8)
							fTextSize=rect.height()/14; 
						mPaint4.setTextSize(fTextSize);
						for(int i=0; i <strName.length() &&i<=8; i++){
							canvas.drawText(strName.substring(i, i+1),x,y,mPaint4);
							y+=(int)fTextSize;
						}
					}else{
						float fTextSize = rect.width()/5.0f; 
						mPaint4.setTextSize(fTextSize);
						int x = rect.centerX();
						// The baseline sits above the button's top so the name does not overlap
						// the progress button.
						int y = rect.centerY()-mButtonSize/4-(int)fTextSize-5;
						// Up to 4 characters take one line; 5 to 7 split 3 and the rest; exactly 8
						// split 4 and 4. Longer names show characters 5 to 9 followed by "..".
						if (strName.length() <= 4) {
							canvas.drawText(strName, x, y, mPaint4);
						} else if (strName.length() < 8) {
							canvas.drawText(strName.substring(0, 3), x, y, mPaint4);
							y += (int)fTextSize;
							canvas.drawText(strName.substring(3), x, y, mPaint4);
						} else {
							canvas.drawText(strName.substring(0, 4), x, y, mPaint4);
							y += (int)fTextSize;
							if (strName.length() == 8)
								canvas.drawText(strName.substring(4), x, y, mPaint4);
							else
								canvas.drawText(strName.substring(4, 9) + "..", x, y, mPaint4);
						}
					}
				}
	
			}
			private int mItemWidth = 100;
			private int mItemHeight = 135;
			int mRowHeight;
			int mNewCoverSpace;
			int mCols;
	
			int mBeginLeft;
			boolean mSpineShelf;

			@Override
			public void onShowPress(MotionEvent e) {
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				// 横向滑动为主时切换书脊/封面书架
				if(Math.abs(velocityX/velocityY)>2){
					switchSpineShelf();
					return true;
				}
				return false;
			}

		}
	}
}
