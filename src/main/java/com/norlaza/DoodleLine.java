/*
 * Holds one stroke: pen width, pen color and an ordered list of points, serialized as part of a
 * Doodle file. The first and last point are null for an empty stroke, and the points can be turned
 * into a connected Path or into a flat array of segment endpoints.
 */
package com.norlaza;

import android.graphics.Path;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.ListIterator;

class DoodleLine implements Serializable {
	/**
	 * Files written with a different value fail to load with InvalidClassException.
	 */
	private static final long serialVersionUID = 2L;
	private int penWidth;
    private int penColor;
    private ArrayList<MyPointF> mPointList=new ArrayList<MyPointF>();

    public int getPenWidth() {
        return penWidth;
    }
    public void setPenWidth(int nPenWidth) {
		this.penWidth=nPenWidth;
    }
    public int getPenColor() {
        return penColor;
    }
    public void setPenColor(int nPenColor) {
		this.penColor=nPenColor;
    }
    public ArrayList<MyPointF> getPointList()
    {
    	// Returns the live list, so changes made by callers change the stroke.
    	return mPointList;
    }
    public void setPointList(ArrayList<MyPointF> list)
    {
    	mPointList=list;
    }
    void addPoint(MyPointF point)
    {
    	mPointList.add(point);
    }
    MyPointF getFirstPoint()
    {
    	return mPointList.size()==0?null:mPointList.get(0);
    }
    MyPointF getLastPoint()
    {
    	return mPointList.size()==0?null:mPointList.get(mPointList.size()-1);
    }
    int getCount()
    {
    	return mPointList.size();
    }
    /**
     * For n points returns 4*(n-1) floats; e.g. 3 points give 8, as segment (p0,p1) then (p1,p2);
     * one point gives an empty array, and none gives null.
     */
    float[] getPoints()
    {
        int i = 0;
        int nSize = getCount();
        float pts[];
        if(nSize==0)
        	pts=null;
        else {
            // one segment (x1,y1,x2,y2) per pair of consecutive points
            pts= new float[(nSize - 1) * 4];
            ListIterator<MyPointF> it = mPointList.listIterator();
            // Each loop pass writes the segment from pt to the next point, so inner points appear
            // twice.
            MyPointF pt = it.next();
            while (it.hasNext()) {

                pts[i++] = pt.x;
                pts[i++] = pt.y;
                pt = it.next();
                pts[i++] = pt.x;
                pts[i++] = pt.y;
            }
        }
        return pts;
    }
    Path getPath()
    {
    	Path path=new Path();
        int nSize = getCount();
        // An empty stroke yields an empty Path, and a single point yields only a moveTo.
        if(nSize!=0) {
	        ListIterator<MyPointF> it = mPointList.listIterator();
	        MyPointF pt = it.next();
	        path.moveTo(pt.x, pt.y);
	        while (it.hasNext()) {
	        	pt=it.next();
	        	path.lineTo(pt.x, pt.y);
	        }
        }
    	return path;
    }
    boolean isBrush()
    {
    	// Color 0 marks an eraser stroke; any other value draws.
    	return penColor!=0;
    }
}
