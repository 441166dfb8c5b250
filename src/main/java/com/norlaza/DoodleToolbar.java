/*
 * Builds a doodling toolbar strip with a left sign area, a center group of brush, color and eraser
 * buttons, and a right group of undo and clear buttons. The brush, color and eraser buttons each
 * hold an index into a size or color table. Tapping one of them opens a shared popup with a
 * twelve-button pane of the same style, and picking a pane button copies its index back to the
 * toolbar button. Brush and eraser are checked in turn through setBrush, and the owning view reads
 * mode, color and widths through the getters. Undo, redo and clear respond only once
 * setButtonClickListener wires them to a DoodleView.
 */
package com.norlaza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.norlaza.Shelf.R;

class DoodleToolbar extends LinearLayout
{

	LinearLayout signPart;
	LinearLayout centerPart;
	LinearLayout rightPart;
	/**
	 * Sizes in pixels at density 1; the constructor scales them up on denser screens before any
	 * part reads them.
	 */
	public int mHeight = 91;
	public int mSignWidth = 91;
	public int mRightWidth = 200;

	/**
	 * Label text size for every button; it is scaled in the constructor before any button is
	 * created, because MyButton reads it while being built.
	 */
	private int mTextHeight = 15;
	private Paint mPaint = new Paint();
    /**
     * Twelve ARGB colors, indexed 0 to 11 by the color button and the color pane buttons.
     */
    private int[] mArrColor = {-1303773, -957407, -398288, -7617217, -16739516, -16732690, -11839518, -14010481,
    		   	       	       -10146672, -1, -9671056, -16777216 };
    /**
     * Twelve stroke widths, indexed 0 to 11; brush and eraser widths both come from this table.
     */
    private int[] mArrBrush = {2,4,6,8,10,12,14,16,18,20,24,28};
    enum ButtonStyle{
    	outer,
    	brush,
    	color,
    	eraser,
    };
    /**
     * Popup content made of two centered rows of six buttons of one style, each button showing its
     * own index, drawn over the pane background bitmap.
     */
    class MyPane extends LinearLayout
    {
    	public MyPane(Context context,ButtonStyle nStyle) 
    	{
			super(context);
 			setWillNotDraw(false);
			setGravity(Gravity.CENTER);
		    setOrientation(VERTICAL);
		    
		    LinearLayout lineOne = new LinearLayout(context);
		    LinearLayout lineTwo = new LinearLayout(context);
		    lineOne.setGravity(Gravity.CENTER);
		    lineTwo.setGravity(Gravity.CENTER);
		    this.addView(lineOne);
		    this.addView(lineTwo);

			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT ,LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			lp.setMargins(5, 0, 5, 0);

	    	// All twelve buttons share this listener: it finds the toolbar button of the same
	    	// style through getButton, copies the tapped index into it, repaints it only if the
	    	// index changed, and then closes the popup.
	    	View.OnClickListener btnListener = new OnClickListener()
	    	{	
				public void onClick(View v) 
				{
					final MyButton btn = (MyButton)v;
					int nIndex = btn.getIndex();

					MyButton b = getButton(btn.getButtonStyle());
					
					if ( nIndex != b.getIndex() )
					{
				     	b.setIndex(nIndex);
				     	b.invalidate();
					}

					
					popup.dismiss();
				}
			};	
		    
			for( int i=0; i<12; i++ )
			{
				MyButton btn = new MyButton(context,nStyle,i,null);
				btn.setLayoutParams(lp);
				btn.setOnClickListener(btnListener);
				// Indices 0 to 5 go in the first row and 6 to 11 in the second.
				if ( i < 6 )
					lineOne.addView(btn);
				else
					lineTwo.addView(btn);
			}
		}

    	/**
    	 * Keeps the parent's measure modes but replaces both sizes with the background bitmap's,
    	 * so the pane matches the popup, which the toolbar constructor sizes to the same bitmap.
    	 */
    	@Override
    	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    	{
    		int specMode = MeasureSpec.getMode(widthMeasureSpec);
    		int specSize = MeasureSpec.getSize(widthMeasureSpec);
    		int nMemberSpecMode = MeasureSpec.getMode(heightMeasureSpec);
    		int nMemberSpecSize = MeasureSpec.getSize(heightMeasureSpec);

			specSize = mBmpBg.getWidth();
    		nMemberSpecSize = mBmpBg.getHeight();

    		super.onMeasure( MeasureSpec.makeMeasureSpec(specSize, specMode), MeasureSpec.makeMeasureSpec(nMemberSpecSize, nMemberSpecMode) );
    	}

    	@Override
    	protected void onDraw(Canvas canvas)
    	{
    		canvas.drawBitmap(mBmpBg, 0, 0, null);
    	}

    };
    
    /**
     * Toolbar or pane button drawn from a normal and a highlighted bitmap, highlighted while
     * checked or pressed, with an optional label under it; styles other than outer also draw a
     * sample of the table entry at mIndex on top.
     */
    class MyButton extends View
    {
		private ButtonStyle mButtonStyle = ButtonStyle.outer;
		private int mIndex = 0;
		Bitmap bm;
		Bitmap bm_hi;
		boolean mChecked = false;
		boolean mMouseDown = false;
		String label;
		Paint mPaint = new Paint();
		Paint mPaint2;

		public MyButton(Context context,int nResId)
		{
			super(context);
		}

		private int resId;
		private int resId_hi;

		/**
		 * Image button built from drawable resource ids; its style stays outer.
		 */
		public MyButton(Context context,int nResId,int nResId_hi,String text)
		{
			super(context);
			
			setClickable(true);
			mPaint.setTextSize(mTextHeight);
			mPaint.setColor(0xDDDDDDDD);
			mPaint.setTextAlign(Paint.Align.CENTER);

			resId = nResId;
			resId_hi = nResId_hi;

			label = text;

			bm = BitmapFactory.decodeResource(getResources(), resId );
			// A nonpositive highlight id that differs from the normal id reuses the normal bitmap
			// instead of decoding a second one.
			if( resId_hi <= 0 && resId_hi != resId )
			{
				bm_hi = bm;
			}
			else
			{
				bm_hi = BitmapFactory.decodeResource(getResources(), resId_hi );
			}
			
			// Tracks the press state only to drive the highlight; returning false lets the view's
			// own click handling still receive the events.
			this.setOnTouchListener(new OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					if ( event.getAction() == MotionEvent.ACTION_DOWN )
					{
						mMouseDown = true;
						postInvalidate();
					}
					else if ( event.getAction() == MotionEvent.ACTION_UP )
					{
						mMouseDown = false;
						postInvalidate();
					}
					return false;
				}
			});
		}

		int getResId()
		{
			return resId;
		}

		/**
		 * Sample button for the panes and the center group; it takes the shared border bitmaps, so
		 * those must be decoded before any such button is built.
		 */
		public MyButton(Context context,ButtonStyle nStyle,int nIndex, String text)
		{
			super(context);
			
			setClickable(true);
			mPaint.setTextSize(mTextHeight);
			mPaint.setTextAlign(Paint.Align.CENTER);
			mPaint.setColor(0xDDDDDDDD);

			mPaint2 = new Paint();
			mPaint2.setAntiAlias(true);
			mPaint2.setStyle(Paint.Style.FILL);
			mButtonStyle = nStyle;
			mIndex = nIndex;
			bm = mBmpBtnBorder;
			bm_hi = mBmpBtnBorder_hi;
			
			label = text;
			
			this.setOnTouchListener(new OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					if ( event.getAction() == MotionEvent.ACTION_DOWN )
					{
						mMouseDown = true;
						postInvalidate();
					}
					else if ( event.getAction() == MotionEvent.ACTION_UP )
					{
						mMouseDown = false;
						postInvalidate();
					}
					return false;
				}
			});
		}
		
		/**
		 * Width is the larger of the bitmap width and the label width plus 3, and a label adds one
		 * text size of height; a 60-pixel bitmap with a label measuring 70.2 gives ceil 71 plus 3,
		 * so a width of 74.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int nWidth = bm.getWidth();
			int nHeight = bm.getHeight();

			int nTextWidth;

			if (label != null)
			{
				nTextWidth = (int) Math.ceil( mPaint.measureText(label) );
	
				nTextWidth += 3;
				if (nTextWidth > nWidth)
					nWidth = nTextWidth;
	
				nHeight += mPaint.getTextSize();
			}

			setMeasuredDimension(nWidth,nHeight);
		}
		
		
	    @Override
	    public void onDraw(final Canvas canvas)
	    {
	       super.onDraw(canvas);
	       
	       int nWidth = getWidth();
	       int nHeight = getHeight();

	       // The bitmap is centered horizontally at the top, and the label, if any, sits below it.
	       if ( mButtonStyle == ButtonStyle.outer )
	       {        
		       if ( mChecked || mMouseDown )
		    	   canvas.drawBitmap(bm_hi, ( nWidth - bm.getWidth() ) / 2, 0, mPaint);
		       else
		    	   canvas.drawBitmap(bm, ( nWidth - bm.getWidth() ) / 2, 0, mPaint);
		       
	       }
	       else
	       {
		       if ( mChecked || mMouseDown )
		       {
		    	   canvas.drawBitmap(bm_hi, ( nWidth - bm.getWidth() ) / 2, 0, mPaint);
		       }
		       else
		       {
		    	   canvas.drawBitmap(bm, ( nWidth - bm.getWidth() ) / 2, 0, mPaint);
		       }
		       
		       // Center of the bitmap area, one pixel right of the view's middle.
		       int cx = nWidth / 2 + 1;
			   int cy = bm.getHeight() / 2;
		       switch( mButtonStyle )
		       {
		       case brush:
					mPaint2.setColor(0xDDDDDDDD);
					// The radius is half the table width: index 2 gives width 6 and radius 3.
					canvas.drawCircle( cx, cy, mArrBrush[mIndex] / 2.0f, mPaint2);
		    	   break;
		    	   
		       case color:
		    	    // The square's half-side is 5 less than half the bitmap height: a 60-pixel
		    	    // bitmap gives cy 30, dd 25 and a 50-pixel square.
		    	    int dd=cy-5;
		    	    RectF rect = new RectF( cx-dd ,cy-dd ,cx+dd , cy+dd );
	   	    	    
	    	    	mPaint2.setColor( mArrColor[mIndex] );
		    	    
		    	    canvas.drawRoundRect(rect, 2, 2, mPaint2);
	    	    	
		    	   break;
		    	   
		       case eraser:
		    	   Bitmap bmEraser = mArrEraser[mIndex];
					
		    	   canvas.drawBitmap(bmEraser, ( nWidth - bmEraser.getWidth() ) / 2,0, mPaint);
		    	   break;
		       }
	       }


	       // The baseline sits 3 pixels above the bottom, inside the extra text height that
	       // onMeasure adds.
	       if (label != null)
	        canvas.drawText(label, nWidth / 2, nHeight - 3, mPaint);
	    }
	    

		/**
		 * Only stores the flag; callers such as setBrush must repaint the button themselves.
		 */
		void setCheck(boolean bCheck)
		{
			mChecked = bCheck;
		}
		
		boolean isChecked()
		{
			return mChecked;
		}
		
		ButtonStyle getButtonStyle()
		{
			return mButtonStyle;
		}
		
		int getIndex()
		{
			return this.mIndex;
		}
		
		void setIndex( int nIndex )
		{
			this.mIndex = nIndex;
		}
		
    };
	/**
	 * A single popup serves all three panes; showCustomPane swaps its content.
	 */
	PopupWindow popup;
	MyPane mBrushPane ;
	MyPane mColorPane ;
	MyPane mEraserPane ;
	
	public final Bitmap mBmpBtnBorder;
	public final Bitmap mBmpBtnBorder_hi;
	private Bitmap mBmpBg;
	private Bitmap[] mArrEraser = new Bitmap[12];
	private MyButton mBtnSign;
	private MyButton mBtnBrush;
	private MyButton mBtnColor;
	private MyButton mBtnEraser;
	private MyButton mBtnUndo;
	private MyButton mBtnRedo;
	private MyButton mBtnClear;
	
	/**
	 * Maps a pane style to its toolbar button; the outer style yields null.
	 */
	MyButton getButton(ButtonStyle nStyle)
	{
		MyButton b = null;
		
		switch(nStyle)
		{
		case brush:
			b = mBtnBrush;
			break;
		case color:
			b = mBtnColor;
			break;
		case eraser:
			b = mBtnEraser;
			break;
		}

		return b;
	}

	public DoodleToolbar(Context context) 
	{
		super(context);

		// Scaling happens only above density 1: at 1.5, mHeight 91 becomes 136 after truncation.
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		if( dm.density > 1.0 )
		{
			mHeight = (int)(mHeight * dm.density);
			mSignWidth = (int)(mSignWidth * dm.density);
			mRightWidth = (int)(mRightWidth * dm.density);
			mTextHeight = (int)(mTextHeight * dm.density);
		}

		// These bitmaps are decoded before the panes below are built, because the pane buttons
		// take the border bitmaps and pane measuring uses mBmpBg.
		mBmpBtnBorder = BitmapFactory.decodeResource(getResources(), R.drawable.btn_border );    
		mBmpBtnBorder_hi = BitmapFactory.decodeResource(getResources(), R.drawable.btn_border_hi );    
		// the twelve eraser drawables have consecutive resource ids
		for( int i=0; i<12; i++ )
		    mArrEraser[i] = BitmapFactory.decodeResource(getResources(), R.drawable.eraser01 + i );
		mBmpBg =  BitmapFactory.decodeResource(getResources(), R.drawable.pane_ty );
	
		popup = new PopupWindow(mBmpBg.getWidth(),mBmpBg.getHeight());
		
		mBrushPane = new MyPane(getContext(),ButtonStyle.brush);
		mColorPane = new MyPane(getContext(),ButtonStyle.color);
		mEraserPane = new MyPane(getContext(),ButtonStyle.eraser);

		// Tapping the pane outside its buttons just closes the popup.
		View.OnClickListener paneListener = new OnClickListener()
		{
			public void onClick(View v) 
			{
				popup.dismiss();
			}
		};
		
		mBrushPane.setOnClickListener(paneListener);
		mColorPane.setOnClickListener(paneListener);
		mEraserPane.setOnClickListener(paneListener);
		
		setWillNotDraw(false);

		signPart = new LinearLayout(context);
		centerPart = new LinearLayout(context);
		rightPart = new LinearLayout(context);
		
	    this.addView(signPart);
	    this.addView(centerPart);
	    this.addView(rightPart);
	    
	    mBtnSign = new MyButton(context, R.drawable.doodle, R.drawable.doodle, "涂鸦");
	    
	    // The starting indices select width 6 for the brush, the last color, and width 14 for the
	    // eraser.
	    mBtnBrush = new MyButton(context, ButtonStyle.brush, 2,"画笔|Brush");
	    mBtnColor = new MyButton(context, ButtonStyle.color, 11, "颜色|Color");
	    mBtnEraser = new MyButton(context, ButtonStyle.eraser, 6, "橡皮擦|Eraser"); 
	    
	    mBtnUndo = new MyButton(context, R.drawable.undo, R.drawable.undo_hi, null);	    
	    mBtnRedo = new MyButton(context, R.drawable.redo, R.drawable.redo_hi, null);	    
	    mBtnClear = new MyButton(context, R.drawable.clear, R.drawable.clear_hi, null);	    
	    
	    // Drawing starts in brush mode.
	    mBtnBrush.setCheck(true);

	    LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
	    lp.gravity = Gravity.CENTER;

	    LayoutParams lp2 = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
	    lp2.gravity = Gravity.CENTER;
	    lp2.setMargins(20, 0, 20, 0);
	    
	    mBtnSign.setLayoutParams(lp);
	    mBtnBrush.setLayoutParams(lp2);
	    mBtnColor.setLayoutParams(lp2);
	    mBtnEraser.setLayoutParams(lp2);
	    mBtnUndo.setLayoutParams(lp);
	    mBtnRedo.setLayoutParams(lp);
	    mBtnClear.setLayoutParams(lp);
	    
	    signPart.setGravity(Gravity.CENTER);
	    centerPart.setGravity(Gravity.CENTER);	    
	    rightPart.setGravity(Gravity.CENTER);	    

	    signPart.addView(mBtnSign); 

	    centerPart.addView(mBtnBrush);	    
	    centerPart.addView(mBtnColor);	    
	    centerPart.addView(mBtnEraser);	

	    rightPart.addView(mBtnUndo);	    
	    rightPart.addView(mBtnClear);
	    
	    // A tap on an unchecked brush only switches to brush mode; a tap while it is already
	    // checked opens its size pane.
	    mBtnBrush.setOnClickListener(new OnClickListener()
	    {	
			public void onClick(View v) 
			{
				if ( mBtnBrush.isChecked() )
					showCustomPane(v,mBrushPane);
				else
					setBrush(true);
			}
		});
	    
	    // Color applies in either mode, so its pane opens on every tap.
	    mBtnColor.setOnClickListener(new OnClickListener()
	    {	
			public void onClick(View v) 
			{
				showCustomPane(v,mColorPane);
			}
		});

	    mBtnEraser.setOnClickListener(new OnClickListener()
	    {	
			public void onClick(View v) 
			{
				if ( mBtnEraser.isChecked() )
					showCustomPane(v,mEraserPane);
				else
					setBrush(false);
			}
		});

	}
	
	
	/**
	 * Must be called after construction for undo, redo and clear to respond; the listeners act on
	 * the given view's data.
	 */
	void setButtonClickListener( DoodleView v )
	{
		mBtnUndo.setOnClickListener(v.btnUndoClick);
		mBtnRedo.setOnClickListener(v.btnRedoClick);
		mBtnClear.setOnClickListener(v.btnClearClick);
	}
	
	int getColor()
	{
		// Each getter maps a button's current index through a twelve-entry table.
		return mArrColor[mBtnColor.getIndex()];
	}

	int getBrush()
	{
		return mArrBrush[mBtnBrush.getIndex()];
	}
	
	/**
	 * Eraser width comes from the same width table as the brush, indexed by the eraser button.
	 */
	int getEraser()
	{
		return mArrBrush[mBtnEraser.getIndex()];
	}
	
	/**
	 * Checks exactly one of brush and eraser and repaints both.
	 */
	void setBrush(boolean bEnable)
	{
		mBtnBrush.setCheck(bEnable);
		mBtnEraser.setCheck(bEnable==true?false:true);
    	
		mBtnBrush.postInvalidate();
		mBtnEraser.postInvalidate();
	}
	
	boolean isBrush()
	{
		return mBtnBrush.isChecked();
	}

	/**
	 * Sets the pane as content on every call, gives the popup a transparent background drawable
	 * and shows it below the anchor, 150 pixels left and 10 down; a failure to show is printed and
	 * ignored.
	 */
	void showCustomPane(View v, View pane)
	{
		popup.setContentView( pane );
		popup.setFocusable(true);
		
		popup.setBackgroundDrawable(new ColorDrawable(0));

		try 
		{
			popup.showAsDropDown(v, -150, 10);
			popup.update();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The left and right parts have fixed widths and the center takes the rest: at 800 wide with
	 * widths 91 and 200, the center spans 91 to 600 and the right part 600 to 800.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
	{
		signPart.layout(0, 0, mSignWidth, bottom - top );
		centerPart.layout(mSignWidth, 0, right - left - mRightWidth, bottom - top);
		rightPart.layout( right - left - mRightWidth,0,right - left,bottom - top);
 	}
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		canvas.drawColor(0xdd111111);
	 }
	
	@Override
	protected void onMeasure(	int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
	}

}
