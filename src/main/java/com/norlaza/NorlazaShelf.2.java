package com.norlaza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norlaza.Shelf.R;
import java.util.ArrayList;

public class NorlazaShelf extends FrameLayout {

	private int mHeaderHeight = 40;

	class BookShelfPane extends LinearLayout {
		final private int mBoardThick;
		final private int mSpineWidth;
		final private int mSpineHeight;
		Bitmap bmBody;
		private int mCoverSize;
		private int mCoverSpaceX;
		private int mCoverSpaceY;

		Bitmap bmSoundBook;

		Bitmap bmSpine;
		Bitmap bmHeader;
		Bitmap bmDefaultCover;
		Bitmap bmUnread;
		Bitmap bmReturn;
		Bitmap bmReturn_hi;
		Bitmap bmDownloaded;
		Bitmap bmUndownloaded;
		Bitmap bmDownload_start;
		Bitmap bmDownload_pause;
		Bitmap bmProgress_start;
		Bitmap bmProgress_start_hi;
		Bitmap bmProgress_pause;
		Bitmap bmProgress_pause_hi;
		Bitmap bmDel;
		Bitmap bmDel_hi;
		Bitmap bmLeft;
		Bitmap bmRight;

	}

	class ActivationView extends LinearLayout {
		ListView lstCode;
		EditText tvCode;
		MyButton btnActivate;
		ListAdapter mAdapter;

		ArrayList<InvitationCode> mCodeArray = new ArrayList<InvitationCode>();
		String mCodePre = null;
		int mRowHeight = 120;

		public class ListAdapter extends BaseAdapter {

			@Override
			public int getCount() {
				// The row count comes from the list's current height, not from the number of
				// codes. With a 600 px list and 120 px rows it is 5. Rows past mCodeArray.size()
				// draw only the striped background, and a list that has not been laid out yet
				// gives 0 rows.
				return getDefaultRows();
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
			public View getView(int position, View convertView,
					ViewGroup parent) {
				// Recycled rows keep their view and only get a new position.
				if (convertView == null) {
					CodeView v = new CodeView(getContext());
					v.setPos(position);
					convertView = v;
				} else {
					CodeView v = (CodeView) convertView;
					v.setPos(position);
				}
				return convertView;
			}
		}

		public class CodeView extends LinearLayout {

			Paint mPaint = new Paint();
			int pos = 0;

			public CodeView(Context context) {
				super(context);
				setWillNotDraw(false);
				mPaint.setTextSize((int) (mRowHeight / 3.5));
			}

			void setPos(int nPos) {
				pos = nPos;
			}

			@Override
			protected void onDraw(Canvas canvas) {
				super.onDraw(canvas);

				// Odd rows are white and even rows light gray, so empty rows still show stripes.
				if (pos % 2 == 1)
					canvas.drawColor(0xffffffff);
				else
					canvas.drawColor(0xffe5e4e4);

				if (pos < mCodeArray.size()) {
					InvitationCode ic = mCodeArray.get(pos);
					// The two text lines sit at 2/5 and 4/5 of the row. For a 120 px row that is y
					// 48 and y 96.
					int y = (int) (mRowHeight / 2.5);
					String str = String.format("机构名称：%s", ic.libName);
					canvas.drawText(str, 10, y, mPaint);
					str = String.format("有效期至：%s", ic.expiration);
					canvas.drawText(str, 10, y * 2, mPaint);
				}
			}

			@Override
			protected void onMeasure(int w, int h) {
				int specMode = MeasureSpec.getMode(w);
				int specSize = MeasureSpec.getSize(w);
				specMode = MeasureSpec.getMode(h);
				int specHeight = MeasureSpec.getSize(h);
				// every row has the fixed row height
				specHeight = mRowHeight;
				setMeasuredDimension(specSize, specHeight);
			}

		}

		public ActivationView(Context context) {
			super(context);

			Bitmap bm = BitmapFactory.decodeResource(getResources(),
					R.drawable.activate);
			// Rows are half again as tall as the activate image. An 80 px image gives 120 px rows,
			// a 144 px return button and 34 px text.
			mRowHeight = (int) (bm.getHeight() * 1.5);

			setWillNotDraw(false);
			setBackgroundColor(0xffffffff);
			setOrientation(VERTICAL);
			setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			int nReturnWidth = (int) (mRowHeight * 1.2);
			LinearLayout ll = new LinearLayout(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, mRowHeight);
			ll.setLayoutParams(lp);
			ll.setGravity(Gravity.CENTER_VERTICAL);
			ll.setWillNotDraw(false);
			ll.setBackgroundColor(0xffefeeee);
			addView(ll);

			TextView tv1 = new TextView(context);
			tv1.setText("返 回");
			tv1.setTextSize(22);
			tv1.setTextColor(Color.DKGRAY);
			tv1.setBackgroundColor(0xffdddcdd);
			tv1.setLayoutParams(new LinearLayout.LayoutParams(nReturnWidth,
					mRowHeight));
			tv1.setGravity(Gravity.CENTER);
			tv1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivationView.this.setVisibility(View.INVISIBLE);
				}
			});
			ll.addView(tv1);

			tv1 = new TextView(context);
			tv1.setText("激活码管理");
			tv1.setTextSize(26);
			tv1.setTextColor(0xff000000);
			tv1.setGravity(Gravity.CENTER);
			lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			// The right margin equals the return button's width. This balances the title so it is
			// centered across the full bar width.
			lp.rightMargin = nReturnWidth;
			tv1.setLayoutParams(lp);
			ll.addView(tv1);

			{
				LinearLayout ll1 = new LinearLayout(context);
				ll1.setOrientation(VERTICAL);
				lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.leftMargin = 30;
				lp.rightMargin = 30;
				lp.topMargin = 30;
				lp.bottomMargin = 50;
				ll1.setLayoutParams(lp);
				ll1.setGravity(Gravity.CENTER_HORIZONTAL);
				addView(ll1);

				TextView tvLabel = new TextView(context);
				tvLabel.setText("请输入激活码");
				lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				tvLabel.setLayoutParams(lp);

				tvCode = new EditText(context);
				lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				tvCode.setLayoutParams(lp);

				LinearLayout btn1 = new LinearLayout(getContext());
				btn1.setWillNotDraw(false);
				btn1.setBackgroundColor(0xff8ec31e);
				LinearLayout.LayoutParams btn1_lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				btn1_lp.topMargin = 30;
				btn1.setLayoutParams(btn1_lp);
				btn1.setGravity(Gravity.CENTER);

				TextView tvJH = new TextView(getContext());
				tvJH.setText("激       活");
				tvJH.setTextSize(24);
				tvJH.setTextColor(Color.WHITE);
				btn1_lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				btn1_lp.topMargin = 10;
				btn1_lp.bottomMargin = 10;
				tvJH.setLayoutParams(btn1_lp);
				btn1.addView(tvJH);

				btn1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String strCode = tvCode.getText().toString();
						strCode = strCode.trim();
						// Input is trimmed first, so blank or whitespace-only input never reaches
						// the server.
						if (strCode.isEmpty()) {
							Toast.makeText(getContext(), "请输入激活码！",
									Toast.LENGTH_SHORT).show();
							return;
						}
						activateCode(strCode);
					}
				});

				ll1.addView(tvLabel);
				ll1.addView(tvCode);
				ll1.addView(btn1);

			}

			lstCode = new ListView(context);
			lstCode.setDividerHeight(0);
			mAdapter = new ListAdapter();
			LinearLayout.LayoutParams ll_lp = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lstCode.setLayoutParams(ll_lp);
			addView(lstCode);

			// Codes already known are shown as soon as the panel is built. A null list leaves the
			// array empty.
			ArrayList<InvitationCode> list = BookCatalog.mMyBookList
					.getAllCode();
			if (list != null) {
				mCodeArray.clear();
				mCodeArray.addAll(list);
			}
		}

		int getDefaultRows() {
			int nHeight = lstCode.getHeight();
			return nHeight / mRowHeight;
		}

		/**
		 * The adapter is attached only while the panel is visible. Attaching it again makes the
		 * list re-read getCount() against its height at that moment.
		 */
		@Override
		public void setVisibility(int visibility) {
			super.setVisibility(visibility);
			if (visibility == VISIBLE)
				lstCode.setAdapter(mAdapter);
			else
				lstCode.setAdapter(null);
		}

		void activateCode(final String strCode) {
			activateCode(strCode, false);
		}

		/**
		 * The server calls run on a worker thread. Every view update is posted to lstCode so it
		 * runs on the UI thread. With bForce set, the request is sent again after the user
		 * confirms it.
		 */
		void activateCode(final String strCode, final boolean bForce) {

			Thread t = new Thread() {
				@Override
				public void run() {

					if (BookCatalog.mMyBookList.activateCode(strCode, bForce)) {
						if (BookCatalog.mMyBookList.getAllCodeFromServer()) {
							ArrayList<InvitationCode> list = BookCatalog.mMyBookList
									.getAllCode();
							if (list != null) {
								mCodeArray.clear();
								mCodeArray.addAll(list);
								// The list is refreshed first. The result dialog is posted as a
								// separate message, so it appears after the refresh.
								Runnable r = new Runnable() {

									@Override
									public void run() {
										mAdapter.notifyDataSetChanged();

										Runnable r = new Runnable() {

											@Override
											public void run() {
												new AlertDialog.Builder(
														lstCode.getContext())
														.setMessage(
																BookCatalog.mMyBookList.resultStr)
														.setPositiveButton(
																"确定",
																new android.content.DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int whichButton) {
																		dialog.dismiss();
																		// The input box is cleared only after a successful
																		// activation.
																		tvCode.setText("");
																	}
																}).show();
											}
										};
										lstCode.post(r);
									}
								};
								lstCode.post(r);
							}
						}
					} else {
						// A result of 2 asks the user before a forced retry. A result of -1 means
						// the server could not be reached. Any other result shows the server's
						// message.
						final int nResult = BookCatalog.mMyBookList.resultId;
						if (nResult == 2) {
							Runnable r = new Runnable() {

								@Override
								public void run() {
									new AlertDialog.Builder(lstCode.getContext())
											.setMessage(
													BookCatalog.mMyBookList.resultStr)
											.setPositiveButton(
													"是",
													new android.content.DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															dialog.dismiss();
															activateCode(
																	strCode,
																	true);
														}
													}
											)
											.setNegativeButton(
													"否",
													new android.content.DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															dialog.dismiss();
														}
													}).show();
								}
							};
							lstCode.post(r);
						} else if (nResult != -1) {
							Runnable r = new Runnable() {

								@Override
								public void run() {
									new AlertDialog.Builder(lstCode.getContext())
											.setMessage(BookCatalog.mMyBookList.resultStr)
											.setPositiveButton("确定",
													new android.content.DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int whichButton) {
															dialog.dismiss();
														}
													}).show();
								}
							};
							lstCode.post(r);
						} else {
							Runnable r = new Runnable() {

								@Override
								public void run() {
									Toast.makeText(getContext(),
											"连接服务器失败，请检查网络是否连接！",
											Toast.LENGTH_SHORT).show();
								}
							};
							lstCode.post(r);
						}
					}

				}
			};
			t.start();
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
		}

		/**
		 * Every touch is consumed, so nothing under the panel reacts while it is shown.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return true;
		}

		@Override
		protected void onMeasure(int w, int h) {
			int specMode = MeasureSpec.getMode(w);
			int specSize = MeasureSpec.getSize(w);
			specMode = MeasureSpec.getMode(h);
			specSize = MeasureSpec.getSize(h);
			super.onMeasure(w, h);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			super.onLayout(changed, left, top, right, bottom);
		}

	}

	/**
	 * m_nIndex 0 shows the help overlay. Values 1 to 5 show guide pages, and only fling and
	 * setGuide move between them.
	 */
	class HelpView extends LinearLayout implements GestureDetector.OnGestureListener {
		private int m_nIndex = 0;
		private int m_skipWidth = 0;
		private int m_skipHeight = 0;
		private int m_pageWidth = 0;
		private int m_pageHeight = 0;

		private GestureDetector mGestureDetector;

		public HelpView(Context context) {
			super(context);
			setWillNotDraw(false);

			mGestureDetector = new GestureDetector(context, this);
		}

		void setGuide() {
			m_nIndex = 1;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {

			int nWidth = getWidth();
			int nHeight = getHeight();
			int x = (int) (event.getX());
			int y = (int) (event.getY());

			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (m_nIndex == 0) {
					Rect rcScan = new Rect(1, 1, 1, 1);
					// This must match where onDrawHelp draws the skip image: 20 px from the right
					// and 60 px from the bottom. Its size is known only after the first draw.
					// Until then the rect is empty.
					Rect rcSkip = new Rect(nWidth - m_skipWidth - 20, nHeight
							- m_skipHeight - 60, nWidth - 20, nHeight - 60);
					// A tap in the top-left square of the header switches from help to the first
					// guide page.
					if (y < mHeaderHeight && x < mHeaderHeight) {
						m_nIndex += 1;
						postInvalidate();
					} else if (rcSkip.contains(x, y)) {
						setVisibility(View.INVISIBLE);
					}
				} else {
					final int nPageWidth = 700;

					// These rects are in the coordinates of a 700 px wide guide page. Only pages 1
					// and 5 have tappable areas.
					RectF r0 = new RectF(565f, 865f, 660f, 905f);
					RectF r1 = new RectF(216f, 680f, 496f, 740f);
					RectF r2 = new RectF(216f, 778f, 496f, 838f);

					RectF r3 = new RectF(240f, 680f, 460f, 730f);
					RectF r4 = new RectF(240f, 740f, 460f, 790f);
					if (m_nIndex == 1 || m_nIndex == 5) {
						int dx = (nWidth - m_pageWidth) / 2;
						int dy = (nHeight - m_pageHeight) / 2;

						// Page rects are scaled by the drawn width and moved to the centered page.
						// For a 1050 px page the scale is 1.5, and r0 spans x 847.5 to 990 plus
						// dx. The width scale is also used vertically.
						float fScale = (float) m_pageWidth / (nPageWidth);
						Matrix m = new Matrix();
						m.setScale(fScale, fScale);
						m.postTranslate(dx, dy);
						if (m_nIndex == 1) {
							m.mapRect(r0);
							m.mapRect(r1);
							m.mapRect(r2);
							if (r0.contains(x, y)) {
								setVisibility(View.INVISIBLE);
							} else if (r1.contains(x, y)) {
								setVisibility(View.INVISIBLE);
								startWebbrowser();
							} else if (r2.contains(x, y)) {
								setVisibility(View.INVISIBLE);
								showActivationView();
							}
						} else {
							m.mapRect(r3);
							m.mapRect(r4);

							if (r3.contains(x, y)) {
								setVisibility(View.INVISIBLE);
							} else if (r4.contains(x, y)) {
								startWebbrowser();
							}
						}
					}
				}
			}

			// Returning true for every event, ACTION_DOWN included, keeps the rest of the gesture
			// coming, so the detector can see flings.
			if (mGestureDetector.onTouchEvent(event)) {
			}
			return true;
		}

		void startWebbrowser() {
			Uri uri = Uri
					.parse("http://books.example/ios/book");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			getContext().startActivity(intent);
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (m_nIndex == 0)
				onDrawHelp(canvas);
			else
				onDrawGuide(canvas, m_nIndex);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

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
			// A fling only turns pages in guide mode. A leftward fling goes forward, and the index
			// is clamped to 1..5 so resNames[nIndex - 1] stays in range.
			if (m_nIndex > 0) {
				if (e2.getX() < e1.getX()) {
					m_nIndex++;
					if (m_nIndex > 5)
						m_nIndex = 5;
					postInvalidate();
				} else {
					m_nIndex--;
					if (m_nIndex < 1)
						m_nIndex = 1;
					postInvalidate();
				}
			}

			return false;
		}

		// helps
		protected void onDrawHelp(Canvas canvas) {
			int nWidth = getWidth();
			int nHeight = getHeight();

			Rect rect = new Rect(0, 0, nWidth, nHeight);
			Paint paint = new Paint();
			paint.setColor(0xaa151515);
			int idx = 0;
			Bitmap bm_button;
			Bitmap bm;
			int x, y;
			// idx is fixed at 0, so only this branch runs.
			if (idx == 0) {
				bm_button = BitmapFactory.decodeResource(getResources(),
						R.drawable.btn_guide);
				int h = mHeaderHeight;
				int w = bm_button.getWidth() + 20;

				Rect rectScan = new Rect();
				rectScan.top = 0;
				rectScan.bottom = h;
				rectScan.left = nWidth - w;
				rectScan.right = nWidth;

				canvas.save();
				Rect r = new Rect();
				r.set(rect);
				// The header strip is left undimmed from x 0 to w, the guide button plus 20 px.
				// The rest of the header row and everything below it are darkened.
				r.left = w;
				r.bottom = rectScan.bottom;
				canvas.drawRect(r, paint);

				r.set(rect);
				r.top = rectScan.bottom;
				canvas.drawRect(r, paint);
				canvas.restore();

				bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.help_guide);
				x = bm_button.getWidth() / 2;
				y = mHeaderHeight - bm_button.getWidth() / 4;
				canvas.drawBitmap(bm, x, y, null);

			} else if (idx >= 1) {
				bm_button = BitmapFactory.decodeResource(getResources(),
						R.drawable.btn_scan);
				// 顶部右上角扫描按钮
				{
					int h = mHeaderHeight;
					int w = bm_button.getWidth() + 20;

					Rect rectScan = new Rect();
					rectScan.top = 0;
					rectScan.bottom = h;
					rectScan.left = nWidth - w;
					rectScan.right = nWidth;

					canvas.save();
					Rect r = new Rect();
					r.set(rect);
					r.right = rectScan.left;
					r.bottom = rectScan.bottom;
					canvas.drawRect(r, paint);

					r.set(rect);
					r.top = rectScan.bottom;
					canvas.drawRect(r, paint);
					canvas.restore();

					bm = BitmapFactory.decodeResource(getResources(),
							R.drawable.help_scan);
					x = nWidth - bm.getWidth() - bm_button.getWidth() / 2;
					y = mHeaderHeight - bm_button.getWidth() / 3;
					canvas.drawBitmap(bm, x, y, null);
				}
			}

			// skip button
			bm = BitmapFactory.decodeResource(getResources(),
					R.drawable.help_skip);
			// The skip image size is stored for the hit test in onTouchEvent.
			m_skipWidth = bm.getWidth();
			m_skipHeight = bm.getHeight();

			x = nWidth - bm.getWidth() - 20;
			y = nHeight - bm.getHeight() - 60;
			canvas.drawBitmap(bm, x, y, null);
		}

		// 按书页逐个切换
		protected void onDrawGuide(Canvas canvas, int nIndex) {
			int nWidth = getWidth();
			int nHeight = getHeight();

			Rect rect = new Rect(0, 0, nWidth, nHeight);
			Bitmap bm;

			// 背景
			bm = BitmapFactory.decodeResource(getResources(),
					R.drawable.guide_bg);
			// The background is stretched over the whole view.
			canvas.drawBitmap(bm, null, rect, null);

			// 书页
			int resNames[] = { R.drawable.guide_h0, R.drawable.guide_h1,
					R.drawable.guide_h2, R.drawable.guide_h3,
					R.drawable.guide_h4 };

			bm = BitmapFactory.decodeResource(getResources(),
					resNames[nIndex - 1]);
			// The page size is stored so onTouchEvent can map the page rects onto the centered
			// page.
			m_pageWidth = bm.getWidth();
			m_pageHeight = bm.getHeight();
			int x = (nWidth - m_pageWidth) / 2;
			int y = (nHeight - m_pageHeight) / 2;
			canvas.drawBitmap(bm, x, y, null);

		}
	}

}
