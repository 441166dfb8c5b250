package com.norlaza;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/*
 * Book shelf view with its shelf pane, grid and item views, and the drawing,
 * touch and download-state code for the items.
 */
public class NorlazaShelf extends FrameLayout {
	PopupWindow popup;
	private BookCatalog mCurBookList = BookCatalog.mMyBookList;
	
	class BookShelfPane extends LinearLayout {
		Bitmap bmBody;
		Bitmap bmLeft;
		Bitmap bmRight;
		Bitmap bmDefaultCover;
		Bitmap bmDel;
		Bitmap bmDel_hi;
		
		Bitmap bmDownloaded;
		Bitmap bmSoundBook;
		Bitmap bmUnread;
		Bitmap bmSpine;
		
		Bitmap bmProgress_start;
		Bitmap bmProgress_pause;
		

		private int mButtonSize;
		boolean mLongPressed;
		boolean mBatchDelete; //是否批量删除模式

		
		class MyGridView extends GridView {
			private int mItemWidth = 100;
			private int mItemHeight = 135;
			private int mItemSpaceX = 60;

			
			int mRowHeight;
			int mSelItem = -1; 
			int mNewCoverSpace;
			int mBeginLeft;
			boolean mSpineShelf; //是否使用竖着的书脊样式
			
			class BookShelfItem extends LinearLayout implements OnDragListener {
				int mPos = 0;
				private Paint mPaint;
				private Paint mPaint2 = new Paint();// for circles and progress bar
				private Paint mPaint3 = new Paint();// for arc
				private Paint mPaint4 = new Paint();// for book names and download text
				private Paint mPaint5 = new Paint();
				
				GradientDrawable shadow; // 封面边的阴影
				
				int mLastX =0;
				int mLastY =0;
				
				Map<String, Bitmap> mThumbs = new HashMap<String, Bitmap>();
				
				// clears the selected item when a drag ends
				@Override
				public boolean onDrag(View v, DragEvent event) {
					int action = event.getAction();
					switch (action) {
					case DragEvent.ACTION_DROP:
						Log.d("onDrag", "ACTION_DROP");
						break;
					case DragEvent.ACTION_DRAG_ENDED:
						mSelItem = -1; // clear selected item
						break;
					}
					// Returning false means later events of this drag are not delivered to this
					// listener, but DRAG_ENDED still arrives, so the selection is cleared.
					return false;
				}
				
				
				void showShelfMenu(BookCatalog c) {
					ShelfMenu sm = new ShelfMenu(getContext(), c);
					int nWidth = BookShelfPane.this.getWidth();
					int nHeight = BookShelfPane.this.getHeight();
					popup = new PopupWindow(sm, nWidth, nHeight);
					popup.setContentView(sm);
					popup.setFocusable(true);
					// A background drawable is set so the focusable popup can be dismissed by
					// outside touch or back; a fully transparent colour keeps the menu's own look.
					popup.setBackgroundDrawable(new ColorDrawable(0x0));
					
					// If the popup cannot be shown, the error is only printed and the menu does
					// not appear.
					try {
					popup.showAtLocation(BookShelfPane.this,
							Gravity.CENTER, 0, 0);
					popup.update();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				void setPos(int nPos, boolean bUpdate) {
					if ( mPos != nPos || bUpdate ) {
						;
					}
					mPos = nPos; 
					if ( !mThumbs.isEmpty() ) {
						Map<String, Bitmap> map = new HashMap<String, Bitmap>();
						//get current book list
						ArrayList<BookCatalog> list = getList();
						list.size();
						//keep only the cover of the book at the new position
						BookCatalog item = list.get(nPos);
						Bitmap bmCover = mThumbs.get(item.bookId);
						if ( bmCover != null )
							map.put(item.bookId, bmCover);
						mThumbs.clear();
						mThumbs.putAll(map);
					} 
					if ( mThumbs.size() > 0 ) {
						loadThumb();
					}
				}

				
				Bitmap getThumb(BookCatalog item) {
					// When no cover is cached, the spine or default cover bitmap is used instead.
					Bitmap bm = mThumbs.get(item.bookId);
					if ( bm == null ) 
						if ( mSpineShelf )
							bm = bmSpine;
						else 
							bm = bmDefaultCover;

					return bm;
				}

				Boolean hasThumb(String bookId) { return null != mThumbs.get(bookId); }
		
				void loadThumb() { 
					Thread t = new Thread() {
						@Override
						public void run(){
							// mPos is read when the thread runs, not when it is started, so a
							// setPos in between changes which cover is loaded.
							int nStart = mPos;
							ArrayList<BookCatalog> list = getList();
							mCurBookList.loadThumbs(list, nStart, 1, mSpineShelf, mThumbs);
							// This runs off the UI thread, so postInvalidate is used instead of
							// invalidate.
							postInvalidate();
						} };
					t.start();
				}	
				
				
				@Override
				protected void onDraw(Canvas canvas) {
					super.onDraw(canvas);
					int nWidth = getWidth(); // 宽
					int nHeight = getHeight(); // 高
					
					Rect src = null;
					Rect dst = null;
					Rect src_left = null;
					Rect src_right = null;
					
					int nBodyTop;
					int nBodyWidth = bmBody.getWidth();
					int nBodyHeight = bmBody.getHeight();
					int nRows = 1;
					
					nBodyTop = 0;
					// 书架之底片出上部
					
					src = new Rect(0, 0, nBodyWidth, nBodyHeight-22);				
					// The body bitmap is split 22 pixels from its bottom. The upper part stretches
					// over the row minus 22 and the 22-pixel strip is drawn unscaled-high at the
					// row bottom, so the shelf edge keeps its thickness whatever the row height.
					Rect src_b = new Rect(0,nBodyHeight-22, nBodyWidth, nBodyHeight); 
					Rect src_left_b = new Rect(0, nBodyHeight-22, nBodyWidth, nBodyHeight);
					Rect src_right_b = new Rect(0, nBodyHeight-22, nBodyWidth, nBodyHeight);
					src_left = new Rect(0, 0, nBodyWidth, nBodyHeight - 22);
					src_right = new Rect(0, 0, nBodyWidth, nBodyHeight - 22);
					dst = new Rect(0, nBodyTop, nWidth, mRowHeight + nBodyTop);
					
					for ( int i = 0; i < nRows; i++ ) {
						//set body
						dst.set(0, nBodyTop, nWidth, mRowHeight + nBodyTop-22);
						canvas.drawBitmap(bmBody, src, dst, mPaint);
			      //set left book leg
						dst.top = dst.bottom - mRowHeight;
						dst.right = dst.left + bmLeft.getWidth();
						canvas.drawBitmap(bmLeft, src_left, dst, mPaint);
			      //set right book leg
						dst.left = nWidth - bmRight.getWidth();
						dst.right = nWidth;
						canvas.drawBitmap(bmRight, src_right, dst, mPaint);
						//set bottom
						dst.set(0, mRowHeight + nBodyTop-22, nWidth, mRowHeight + nBodyTop);
						canvas.drawBitmap(bmBody, src_b, dst, mPaint);
						// set left leg in bottom
						dst.right = dst.left + bmLeft.getWidth();
						canvas.drawBitmap(bmLeft, src_left_b, dst, mPaint);
						//set right leg in bottom
						dst.left = nWidth - bmRight.getWidth();
						dst.right = nWidth;
						canvas.drawBitmap(bmRight, src_right_b, dst, mPaint);

						nBodyTop += mRowHeight;
					}
					
					// draw icon
	         if ( mCurBookList != null ) {
	        	 	int nLeft = mBeginLeft;
				 // Covers stand on the top of the 22-pixel shelf edge. isInButton assumes this
				 // same placement when it rebuilds the cover rectangle.
				 int nCurTop = mRowHeight-22;
				 	Rect dstImage = new Rect();
	        	 	ArrayList<BookCatalog> aryChildren = getList();
	        	 	aryChildren.size();
				 	
				 	int idx = mPos;
				 	
						// While an item is long pressed and selected, it is not drawn in its slot.
						if ( !(mLongPressed && mSelItem == idx) ) {
							BookCatalog item = aryChildren.get(idx);
							dstImage.set(nLeft, nCurTop - mItemHeight, nLeft + mItemWidth, nCurTop);
							nLeft += mItemWidth + mNewCoverSpace;
							// Draw an item to be a book or an icon/picture.
							drawItem(canvas, item, dstImage);
						}
				} 
					
				}
				void drawItem(Canvas canvas, BookCatalog item, Rect dstImage) {
			         	int nWidth = getWidth(); // 宽
						int nHeight = getHeight(); // 高
						int nBodyWidth = bmBody.getWidth();
						int nBodyHeight = bmBody.getHeight();
						String strName;
		            	 	boolean isDownloadList = mCurBookList.isDownloadList(); 
		            	 	boolean isMyBookList = mCurBookList.isMyShelf(); 
		            	 	boolean isOffline = AppSetting.isOffline();
		            	 	Bitmap bmCover = getThumb(item);
		               	int nCoverWidth = bmCover.getWidth();
		            	 	int nCoverHeight = bmCover.getHeight();
		            	 	// The cover is fitted inside mItemWidth x mItemHeight while keeping
		            	 	// its aspect ratio. With 100x135 (ratio 0.74), a 200x200 cover is
		            	 	// wider, so it becomes 100x100 and its top moves down to keep it on
		            	 	// the shelf line. A 90x150 cover (ratio 0.6) becomes 81x135 and is
		            	 	// centred by shifting left by (100-81)/2 = 9.
		            	 	float fWHScale = (float)nCoverWidth/nCoverHeight;
		            	 	float fScale = (float)mItemWidth / mItemHeight;
		            	 	//adjust the book cover size
		            	 	if ( fWHScale > fScale ) {
		            	 		nCoverWidth = mItemWidth;
		            	 		nCoverHeight = (int)(mItemWidth/fWHScale);
		            	 		dstImage.top = dstImage.bottom - nCoverHeight;
		            	 	} else {
		            	 		nCoverWidth = (int)(mItemHeight * fWHScale);
		            	 		nCoverHeight = mItemHeight;
		            	 		dstImage.left += (dstImage.width() - nCoverWidth ) /2;
		            	 		dstImage.right = dstImage.left + nCoverWidth;
		             	}
			    			shadow.setBounds(dstImage.right, dstImage.top+5, dstImage.right+5, dstImage.bottom);
			    			shadow.draw(canvas);		            	 		
			            	canvas.drawBitmap(bmCover, null, dstImage, null);
		             
		             if ( !item.isBook() ) { // directory
		            	 if ( isMyBookList) {
	            	 		if ( item.isNewFile() ) {
	            	 			canvas.drawBitmap(bmUnread, dstImage.right - bmDownloaded.getWidth() + 0, dstImage.top+0, null);
	            	 		}
		            	 	if ( item.isSoundBook() ) {
		            	 		canvas.drawBitmap(bmSoundBook, dstImage.left-5, dstImage.bottom-bmSoundBook.getHeight()+2, null);
	            	 		}
		            	} else {		            	 	
		            	 	//书籍目录显示是否下载过所有书
		            	 	if ( !isOffline && item.hasBookDownloaded() )
		            	 		canvas.drawBitmap(bmDownloaded, dstImage.right - bmDownloaded.getWidth() + 0, dstImage.top + 0, null);
		            	 	if ( item.isSoundBook() ) {
		            	 		canvas.drawBitmap(bmSoundBook, dstImage.left-5, dstImage.bottom-bmSoundBook.getHeight()+2, null);
	            	 		}	                	 		
	            	 	}
		            	 
		            	 	// A directory with no cached cover shows the fixed label instead of a
		            	 	// name.
		            	 	if ( !hasThumb(item.bookId) ) {
		            	 		strName = "套书";
		            	 		drawBookName(canvas, strName, dstImage, mSpineShelf);
		            	 	}
		            	 
		            	 	//to draw a circle number in top-right
		            	 	Paint.FontMetrics fm = mPaint.getFontMetrics();
		            	 	String strId = String.valueOf(item.getCount());
		            	 	float fNumWidth = mPaint.measureText(strId);
		            	 	float fNumHeight = fm.bottom-fm.top;
							// The badge radius is half the larger of text width and line height.
							// For text 10 wide and 16 high it is 8, and the white ring below is
							// drawn at 10.
							fNumWidth = Math.max(fNumWidth, fNumHeight) / 2;;
							float x = dstImage.right, y = dstImage.top;
							if ( mSpineShelf ) {
								x = dstImage.left+dstImage.width()/2;
								y -= 5;
							}
							mPaint2.setColor(0xffffffff);
							canvas.drawCircle(x, y, fNumWidth+2, mPaint2);
							mPaint2.setColor(0xffff0000); //fill redcolor
							canvas.drawCircle(x, y, fNumWidth, mPaint2);
		            	 	canvas.drawText(strId, x-1, y + (fm.descent-fm.ascent)/2 - 3, mPaint);
		               }
		            else { //item is a book
		            	if ( isDownloadList ) {
		    					Rect rectProgress = new Rect();
		    					// The bar sits in the 22-pixel strip below the cover: its bottom
		    					// is 18 below the cover and it is 8 high. Its filled width is the
		    					// percent fraction times the width, so 0.5 of 100 gives 50.
		    					rectProgress.bottom = dstImage.bottom + 22 - 4; 
		    					rectProgress.top = rectProgress.bottom - 8; 
		    					rectProgress.left = dstImage.left;
		    					rectProgress.right = dstImage.right;
		    					mPaint2.setColor(0xffffffff);
		    					canvas.drawRect(rectProgress, mPaint2);
		    					rectProgress.right = rectProgress.left + (int) (rectProgress.width() * item.mLoadPercent);
		    					if ( item.failed() )
		    						mPaint2.setColor(0xffff0000);
		    					else
		    						mPaint2.setColor(0xff00ff00);
		    					canvas.drawRect(rectProgress, mPaint2);
		             } else if ( isMyBookList ) {
		            	 	//书籍下载前显示空白
		            	 	if ( !item.loaded() )
		            	 		canvas.drawRect(dstImage, mPaint5);
		            	 	//如果书籍封面不在缓存，绘制书名，否则书名已经在封面上了
		            	 	if ( !hasThumb(item.bookId) ) {
		            	 		strName = item.getBookName();
		            	 		drawBookName(canvas, strName, dstImage, mSpineShelf);
		            	 	}
		            	 	//大圈按钮
		            	 	if ( !item.loaded() ) {
			            	 	Rect rectBtn = getButtonRect(dstImage);
			            	 	drawProgress(canvas, item, rectBtn);
		            	 	}
			            	 if ( item.isNewFile() ) {
	            	 			canvas.drawBitmap(bmUnread, dstImage.right - bmDownloaded.getWidth() + 0, dstImage.top+0, null);
	            	 		}
		            	 	//绘制左下角音频文件标志
			            	 if ( item.isSoundBook() ) {
		            	 		canvas.drawBitmap(bmSoundBook, dstImage.left-5, dstImage.bottom-bmSoundBook.getHeight()+2, null);
	            	 		}
			            	 
			            	 //批量删除时，绘制删除图标
			            	 if ( mBatchDelete ) {
			            		 // The delete icon is centred on the top-right corner of the
			            		 // cover. Flat covers are shifted left by half the cover width,
			            		 // and the highlighted icon marks items chosen for deletion.
			            		 int xN = dstImage.right-bmDel.getWidth()/2, yN = dstImage.top-bmDel.getHeight()/2;
			            		 //平放的书，调整位置
			            		 if ( !mSpineShelf )
			            			 xN -= dstImage.width()/2;
			            		 if ( item.isDelete() )
			            			 canvas.drawBitmap(bmDel_hi, xN,  yN, null);
			            		 else
			            			 canvas.drawBitmap(bmDel, xN, yN, null);
			            	 }
		            } else { // other book lists
			            	 if ( !isOffline && item.loaded() )
								canvas.drawBitmap(bmDownloaded, dstImage.right - bmDownloaded.getWidth() + 0, dstImage.top + 0, null);
			            	 if ( item.isSoundBook() ) {
		            	 		canvas.drawBitmap(bmSoundBook, dstImage.left-5, dstImage.bottom-bmSoundBook.getHeight()+2, null);
	            	 		}
		            } 
	            }
				}
				
				Rect getButtonRect(Rect rect) {
					Rect rectNew = new Rect(rect);
	     			int nSize = mButtonSize;
					rectNew.left = rect.centerX() - nSize/2;
					if ( !mSpineShelf ) {
					} 
					rectNew.right = rectNew.left + nSize;
					// The button is an mButtonSize square centred horizontally, with its top a
					// quarter size above the cover centre. For size 40 and centre y 100 it spans
					// 90 to 130.
					rectNew.top = rect.centerY() - nSize/4; // 中央偏上四分之一按钮高度
					rectNew.bottom = rectNew.top + nSize;
					return rectNew;
				}
				
				protected void drawBookName(Canvas c, String strName, Rect rectImage, boolean bVertical) {
		   		 	if ( bVertical ) { //被摆正的书边上的名字
		   		 		int x = rectImage.centerX() ;
						int y = rectImage.top + rectImage.height()/4;
						float TextSize = rectImage.height() / 12 ;
						// The vertical name is drawn one character per line, at most 9 characters
						// (indices 0 to 8), in a smaller size when longer than 8.
						if ( strName.length() > 8 ) {
							TextSize = rectImage.height() / 14;
						}
						mPaint4.setTextSize(TextSize);
						for ( int idx = 0; idx < strName.length() && idx <= 8; idx++ ) {
							String txt = strName.substring(idx, idx+1);
							c.drawText(txt, x, y, mPaint4);
							y += (int) TextSize;
						}
		   		 	} else { // 平放的书名
						float TextSize = rectImage.width() / 5.0F;
						mPaint4.setTextSize(TextSize);
						int x = rectImage.centerX();
						int y = rectImage.centerY() - mButtonSize/4 - (int) TextSize-5;
						// The flat name uses one line up to 4 characters, 3 plus the rest up to 7,
						// and 4 plus 4 for exactly 8. Longer names show characters 4 to 8 plus
						// "..", so "ABCDEFGHIJK" gives "ABCD" and "EFGHI..".
						if ( strName.length() <= 4 )
							c.drawText(strName, x, y, mPaint4);
						else if ( strName.length() < 8 ) {
								c.drawText(strName.substring(0, 3), x, y, mPaint4);
								y += (int) TextSize;
								c.drawText(strName.substring(3), x, y, mPaint4);
						} else { //strName.length() >= 8 
							c.drawText(strName.substring(0, 4), x, y, mPaint4);
							y += (int) TextSize;
							if ( strName.length() == 8 )
							   c.drawText(strName.substring(4), x, y, mPaint4);
							else //strName.length() > 8 , cut the tail, show only 9 chars
		                c.drawText(strName.substring(4, 9)+"..", x, y, mPaint4);
						}
		   		 		
		   		 	}

				}
				
				protected void drawProgress(Canvas canvas, BookCatalog book, Rect rectImage) {
					//绘制下载按钮
					if ( !book.loading() && !book.waiting() ) {
						canvas.drawBitmap(bmProgress_start, null, rectImage, null);
					}
					else {
						canvas.drawBitmap(bmProgress_pause, null, rectImage, null);
					}
					// mLoadPercent is used as a fraction from 0 to 1: 0.25 gives a 90 degree arc
					// and "25%".
					float fAngle = 360 * book.mLoadPercent;
					float radian = (float) (fAngle * Math.PI / 180);
					int cX = rectImage.centerX() ;
					int cY = rectImage.centerY() ;

					//利用mPaint3画进度弧
					if ( book.loading() )
					   mPaint3.setColor(0xffff9017);
					else
					   mPaint3.setColor(0xff00ff00);
					canvas.save();

			       // Rotating by -90 makes the arc start at twelve o'clock. save and restore keep
			       // the rotation from affecting the text drawn after it.
			       canvas.rotate(-90F, cX, cY);
					canvas.drawArc(new RectF(rectImage), 0, fAngle, false, mPaint3);
					canvas.restore();	
					
					int nTextSize = (int)( rectImage.width() / 3.0F ); 
					mPaint4.setTextSize(nTextSize);
					mPaint4.setColor(0xffffffff);
					
					String info;
					if ( book.loading() ) {
						int progress = (int) (book.mLoadPercent * 100);
						info = String.format("下载中%d%%", progress);
						canvas.drawText(info, cX, rectImage.bottom + nTextSize + 3, mPaint4);
					} else if ( book.waiting() ) {
							info = "等待下载";
							canvas.drawText(info, cX, rectImage.bottom + nTextSize + 3, mPaint4);	
					} else {
							if ( book.mLoadPercent == 0 )
								info = "未下载";
							else
								info = "下载暂停";
							canvas.drawText(info, cX, rectImage.bottom + nTextSize + 3, mPaint4);
					}	
				}

				@Override
				protected void onMeasure(int widthMeasureSpec,
						int heightMeasureSpec) {
					int widthMode = MeasureSpec.getMode(widthMeasureSpec);
					int widthSize = MeasureSpec.getSize(widthMeasureSpec);

					int heightMode = MeasureSpec.getMode(heightMeasureSpec);
					int heightSize = MeasureSpec.getSize(heightMeasureSpec);
					int nWidth = mItemWidth;
					int nHeight = mRowHeight;

					// The measure specs are ignored; the item is always one item wide and one row
					// high.
					setMeasuredDimension(nWidth, nHeight);
				}
				
				@Override
				protected void onLayout(boolean changed, int left, int top,
						int right, int bottom) {
					super.onLayout(changed, left, top, right, bottom);
				}
				
				@Override
				protected void onCreateContextMenu(ContextMenu menu) {
					super.onCreateContextMenu(menu);
				}

				@Override
				public boolean onTouchEvent(MotionEvent event) {
					
					int x = (int) event.getX(), y = (int) event.getY();

					if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
						mLongPressed = false;
						mSelItem = getSelItem(x, y);
						mLastX = x;
						mLastY = y;
					}  else if (event.getAction() == MotionEvent.ACTION_MOVE) { 
					}
					else if (event.getAction() == MotionEvent.ACTION_UP) {
						int idx = getSelItem(x, y);
						mLongPressed = false;
							mSelItem = idx;
							mLastX = x;
							mLastY = y;
					}
					return super.onTouchEvent(event);

				}
				void stopDownload(){
					if ( mSelItem >= 0 ) {
						BookCatalog c = mCurBookList.getChild(mSelItem);
						// Only a book that is currently loading is switched to stopped; other
						// states are left as they are.
						if ( c != null && c.mLoadState == BookCatalog.LoadState.Loading )
							c.mLoadState = BookCatalog.LoadState.Stopped;
					}
				}
				boolean isInButton(int x, int y) {
					// The column is found from x with a step of item width plus spacing. With
					// mBeginLeft 20, width 100 and spacing 60, x 200 gives column 1 at left 180.
					// Only one row is assumed.
					int nCol = (int)Math.floor((x-mBeginLeft)/(mItemWidth+mItemSpaceX));
					int nLeft = mBeginLeft+(mItemWidth+mItemSpaceX)*nCol;
					Rect rect = new Rect();
					rect.left = nLeft;
					rect.right  = nLeft + mItemWidth;
					rect.top = mRowHeight - mItemHeight - 22;
					rect.bottom = rect.top + mItemHeight;
					Rect rectB = getButtonRect(rect);
					return rectB.contains(x, y);
				}
	
				int getSelItem(int x, int y) {
					return -1;	
			   }
			}
		}
	}
}
