/*
 * Hosts a doodle toolbar and turns single-finger touches into strokes on a Doodle model. A touch
 * down starts a line with the toolbar's current color and pen width, moves add points, and lifting
 * the finger ends the line. A second finger ends the line and stops drawing until that gesture
 * finishes. The toolbar's undo and clear buttons call the model and then repaint the parent view,
 * so data and setParent must both be set before any touch or button press.
 */
package com.norlaza;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

class DoodleView extends LinearLayout implements GestureDetector.OnGestureListener,GestureDetector.OnDoubleTapListener
{
	public static final String sDataPath = "/sdcard/norlaza/data/doodle";
	
//	0:None
//	1:Draw
//	2:Zoom
	
	static final int O_None = 0;
	static final int O_Draw = 1;
	static final int O_Zoom = 2;
	
	/**
	 * Current touch mode, one of the three constants above.
	 */
	int mOperation = O_None;
	
	View parent;
	
	Bitmap mBitmap;
	Canvas mCanvas;
    Paint mPaint;

	Doodle data;
	
	GestureDetector mGestureDetector;
	DoodleToolbar mToolbar;

	public DoodleView(Context context) 
	{
		super(context);
		
		mGestureDetector = new GestureDetector(context, this);
		
		setWillNotDraw(false);

		mToolbar = new DoodleToolbar(context);
		// The toolbar height is its density-scaled mHeight.
		mToolbar.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,mToolbar.mHeight));
		this.addView(mToolbar);

		// Instance field initializers run before this constructor body, so the listener fields
		// exist by this point.
		mToolbar.setButtonClickListener(this);
		
		mPaint = new Paint();
		// Paint that clears pixels instead of painting them.
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}
	
	void setParent( View v )
	{
		parent = v;
	}

	int getColor()
	{
		// Eraser mode yields color 0, which is fully transparent.
		return (mToolbar.isBrush() ? mToolbar.getColor() : 0x0);
	}

	int getBrush()
	{
		return mToolbar.getBrush();
	}
	
	int getEraser()
	{
		return mToolbar.getEraser();
	}
	
	int getPenWidth()
	{
		// Brush width while drawing, eraser width otherwise.
		return (mToolbar.isBrush() ? getBrush() : getEraser());
	}

	void refresh()
	{
		parent.postInvalidate();
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent event)
	{
			int x = (int )event.getX();
			int y = (int )event.getY();
			
			// Masking the action exposes the pointer down and pointer up events of a second
			// finger.
			switch( event.getAction() & MotionEvent.ACTION_MASK )
			{
			case MotionEvent.ACTION_DOWN:
				mOperation = O_Draw;
				data.startLine(x,y,getColor(), getPenWidth() );
				break;
				
			case MotionEvent.ACTION_POINTER_DOWN:
				mOperation = O_Zoom;
				data.endLine();
				break;
				
			case MotionEvent.ACTION_MOVE:
				if ( mOperation == O_Draw )
				{
					data.addPoint(x,y);
					refresh();
				}
				else if ( mOperation == O_Zoom )
				{
                 
				}
				
				break;
				
			case MotionEvent.ACTION_POINTER_UP:
				mOperation = O_None;
				break;
				
			case MotionEvent.ACTION_UP:
				// Only an unfinished stroke is ended here; after a second finger, the line was
				// already ended on pointer down.
				if ( mOperation == O_Draw )
				{
					mOperation = O_None;
					data.endLine(x,y);
					refresh();
				}
				break;
				
			default:
				break;
			}
        
        // Consuming every event keeps the moves and the final up of this gesture coming to this
        // view.
        return true;
    }
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		
		if ( changed )
		{
			int width = right - left;
			int height = bottom - top;
		}
	}
	
	/**
	 * Drops the last stroke from the model and repaints.
	 */
	OnClickListener btnUndoClick = new OnClickListener()
	{
		public void onClick(View v) 
		{
			data.removeLast();
			refresh();
		}
	};

	OnClickListener btnRedoClick = new OnClickListener()
	{
		public void onClick(View v) 
		{
			refresh();
		}
	};
	
	OnClickListener btnClearClick = new OnClickListener()
	{
		public void onClick(View v) 
		{ 
			// Empties the model before repainting, so the parent draws no strokes.
			data.removeAll();
			refresh();
		}
	};

	@Override
	protected void onDraw(Canvas canvas) 
	{
		super.onDraw(canvas);
	}

	public boolean onDoubleTap(MotionEvent e) 
	{
		return false;
	}

	public boolean onDoubleTapEvent(MotionEvent e) 
	{
		return false;
	}

	public boolean onSingleTapConfirmed(MotionEvent e) 
	{
		return false;
	}

	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) 
	{
		return false;
	}

	public void onLongPress(MotionEvent e) 
	{
		
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) 
	{
		
	}

	public boolean onSingleTapUp(MotionEvent e) 
	{
		return false;
	}
}
