/*
 * Stores freehand strokes as a list of lines and draws them onto a Canvas through a current
 * matrix. Input points are mapped through the inverse of that matrix before storage, and drawing
 * maps them back, so strokes follow later setMatrix changes. A stroke is built by startLine, then
 * addPoint and endLine; addPoint only extends the last line, so points sent with no line started
 * are dropped. saveFile writes a four-int header and then the serialized list; loadFile skips the
 * header and replaces the list. I/O errors are printed and swallowed, and a failed load leaves the
 * list as it was.
 */
package com.norlaza;

import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.ListIterator;

class Doodle {
	/**
	 * Written first in every saved file; loadFile reads it and discards it.
	 */
	private static final int magic=1954086913;
	ArrayList<DoodleLine> mLineList=new ArrayList<DoodleLine>();	
	int mWidth;
	int mHeight;
	Paint mPaint=new Paint();
	Matrix mCurMatrix=new Matrix();
	/**
	 * Kept in step with mCurMatrix by setMatrix and used to map screen input back into stored
	 * coordinates.
	 */
	Matrix mInvertMatrix=new Matrix();
	void setMatrix(Matrix m)
	{
		mCurMatrix.set(m);
		// If m cannot be inverted, invert returns false and mInvertMatrix keeps its previous
		// value.
		m.invert(mInvertMatrix);
	}
	/**
	 * Returns a new point and leaves the argument unchanged; with a scale-by-2 matrix, (3,4)
	 * becomes (6,8).
	 */
	MyPointF mapMyPointF(MyPointF point)
	{
		MyPointF ptNew=new MyPointF();
		float[] pts={point.x,point.y};
		mCurMatrix.mapPoints(pts);
		ptNew.x=pts[0];
		ptNew.y=pts[1];
		return ptNew;
	}
	MyPointF inverseMapMyPointF(MyPointF point)
	{
		MyPointF ptNew=new MyPointF();
		float[] pts={point.x,point.y};
		mInvertMatrix.mapPoints(pts);
		ptNew.x=pts[0];
		ptNew.y=pts[1];
		return ptNew;
	}
	boolean isEmpty()
	{
		return mLineList.size()==0;
	}
	void saveFile(File file) 
	{
		try {
			FileOutputStream fos = new FileOutputStream(file);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeInt(magic);
			oos.writeInt(mWidth);
			oos.writeInt(mHeight);
			// Reserved slot that is always zero; loadFile reads four ints so the list read stays
			// aligned.
			oos.writeInt(0);
			oos.writeObject(mLineList);
			oos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void loadFile(File file) 
	{
		try {
			FileInputStream fis = new FileInputStream(file);
			ObjectInputStream ois = new ObjectInputStream(fis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					String name = desc.getName();
					// Any other class named in the stream stops the load with
					// InvalidClassException, which is caught below as an IOException.
					if (!name.equals(ArrayList.class.getName())
							&& !name.equals(DoodleLine.class.getName())
							&& !name.equals(MyPointF.class.getName()))
						throw new InvalidClassException(name, "Unexpected class in doodle file");
					return super.resolveClass(desc);
				}
			};
			// header: magic, width, height, reserved
			ois.readInt();
			ois.readInt();
			ois.readInt();
			ois.readInt();
			// Replaces the whole list; the width and height in the header are read but not stored.
			mLineList = (ArrayList<DoodleLine>) ois.readObject();
			ois.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
	}
	public void addPoint(int x,int y)
	{
		addPoint(new MyPointF(x,y));
	}
	public void addPoint(MyPointF point)
	{
		DoodleLine line=getLastLine();
		if(line==null) return;
		point=inverseMapMyPointF(point);
		MyPointF pt_last=line.getLastPoint();
		// Skips a point equal to the previous one, so a touch that does not move adds nothing.
		if(pt_last == null ||( pt_last.x!=point.x || pt_last.y!=point.y) )
			line.addPoint(point);
	}
	void startLine(int x,int y,int nPenColor,int nPenWidth)
	{
		startLine(new MyPointF(x,y),nPenColor,nPenWidth);
	}
	void startLine(MyPointF point,int nPenColor,int nPenWidth)
	{
		DoodleLine line=new DoodleLine();
		line.setPenColor(nPenColor);
		line.setPenWidth(nPenWidth);
		mLineList.add(line);
		// The new line was added to the list first, so getLastLine inside addPoint finds it.
		addPoint(point);
	}
	void endLine(int x,int y)
	{
		endLine(new MyPointF(x,y));
	}
	void endLine(MyPointF point)
	{
		addPoint(point);
	}
	void endLine()
	{
		DoodleLine line=getLastLine();
		// A stroke with fewer than two points, such as a tap with no movement, is dropped
		// entirely.
		if(line!=null && line.getCount()<2)
			removeLast();
	}
	DoodleLine getLastLine()
	{
		return mLineList.size()==0?null:mLineList.get(mLineList.size()-1);
	}
	void removeLast()
	{
		if(mLineList.size()==0) return;
		mLineList.remove(mLineList.size()-1);
	}
	void removeAll()
	{
		// Removing the list from itself empties it.
		mLineList.removeAll(mLineList);
	}
	public void onDraw(Canvas canvas) {
		ListIterator<DoodleLine> it = mLineList.listIterator();
		while (it.hasNext()) {
			DoodleLine line=it.next();
        	mPaint.setAntiAlias(true);
        	mPaint.setColor(line.getPenColor());
        	mPaint.setStrokeWidth(line.getPenWidth());
    		mPaint.setAntiAlias(true);
    		PathEffect pe = null;
    		Xfermode xfermode = null;
    		// Reset on every pass because the dot drawing below switches the shared paint to FILL.
    		mPaint.setStyle(Paint.Style.STROKE);
    		// Brush strokes get rounded corners with radius width/8, e.g. width 16 gives radius 2;
    		// color 0 clears pixels instead of painting.
    		if(line.isBrush())
    			pe = new CornerPathEffect(line.getPenWidth()/8.0f); 
    		else
    			xfermode=new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    		mPaint.setPathEffect(pe);
    		mPaint.setXfermode(xfermode);

			int nPointCount=line.getCount();
			if (nPointCount<1) continue;
			else if (nPointCount == 1) {
				// A single eraser point draws nothing; a single brush point becomes a dot as wide
				// as the pen.
				if(line.isBrush()) {
					mPaint.setStyle(Paint.Style.FILL);
					MyPointF pt = line.getLastPoint();
					pt=mapMyPointF(pt);
					canvas.drawCircle(pt.x,pt.y,
							line.getPenWidth() / 2.0f, mPaint);
				}
			} 
			else {
				Path linePath = line.getPath();
				// getPath builds a new Path on each call, so transforming it in place leaves the
				// stored points unchanged.
				linePath.transform(mCurMatrix);
				canvas.drawPath(linePath, mPaint);
				// Round caps at both ends, each with a radius of half the pen width.
				if(line.isBrush()) {
					mPaint.setStyle(Paint.Style.FILL);
					MyPointF pt = mapMyPointF(line.getFirstPoint());
					canvas.drawCircle(pt.x, pt.y,
							line.getPenWidth() / 2.0f, mPaint);
					pt = mapMyPointF(line.getLastPoint());
					canvas.drawCircle(pt.x, pt.y,
							line.getPenWidth() / 2.0f, mPaint);
				}
			}		        		
		}
	}
}
