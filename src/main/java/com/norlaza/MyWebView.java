/*
 * WebView with JavaScript and plugins enabled that can lay an alpha mask over the page, blacking
 * out everything outside a given rectangle. It also keeps a video rectangle for hit-testing that
 * video's bottom bar. setRect renders the mask at the view's current size, and onDraw paints it
 * over the page after the normal draw.
 */
package com.norlaza;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class MyWebView extends WebView {
	Bitmap mBmMask;
	Rect   mRectVideo;

	@SuppressLint("SetJavaScriptEnabled")
	public MyWebView(Context context) {
		super(context);

		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.supportZoom();
		webSettings.setPluginState(WebSettings.PluginState.ON);

		setWebChromeClient(mChromeClient);
		setWebViewClient(mWebViewClient);
	}


	void setVideoRect(Rect rect) {
		mRectVideo=new Rect(rect);
	}

	/**
	 * True when y lies in the 90px strip above the video rect's bottom edge, whatever x is; false
	 * until setVideoRect is called. With bottom 600 it accepts y from 511 to 599.
	 */
	boolean isInVideoBar(int x,int y) {
		return mRectVideo!=null&&y>mRectVideo.bottom-90&&y<mRectVideo.bottom;
	}

	// Builds a mask that blacks out everything outside rect
	void setRect(Rect rect) {
		if(mBmMask!=null) {
			mBmMask.recycle();
		}
		mBmMask=null;

		// Uses the current size, so it must run after layout; a zero width or height makes
		// createBitmap throw.
		int nWidth = getWidth();
		int nHeight = getHeight();
		
		Canvas canvas=new Canvas();
		Bitmap bm=Bitmap.createBitmap(nWidth, nHeight,Bitmap.Config.ALPHA_8);
		canvas.setBitmap(bm);
		// The DIFFERENCE clip limits drawing to the area outside rect, so rect stays transparent
		// in the mask.
		canvas.clipRect(rect, Region.Op.DIFFERENCE);
		canvas.drawColor(Color.BLACK);
		mBmMask=bm;
	}

	@Override
	public boolean requestChildRectangleOnScreen(View child, Rect rectangle,
			boolean immediate) {
		// Reports the request as handled without scrolling, so focused children do not move the
		// page.
		return true;
	}

	@Override
	@SuppressLint("NewApi")
	public void onPause() {
		super.onPause();
	}

	@Override
	@SuppressLint("NewApi")
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(mBmMask!=null) {
			canvas.drawBitmap(mBmMask, 0, 0,null);
		}
	}

	/**
	 * Looks up a public no-argument WebView method by name through reflection and invokes it on
	 * this view, logging instead of throwing when it is missing or fails.
	 */
	private void callHiddenWebViewMethod(String name) {
		try {
			Method method = WebView.class.getMethod(name);
			method.invoke(this);
		} catch (NoSuchMethodException e) {
			Log.i("No such method: " + name, e.toString());
		} catch (IllegalAccessException e) {
			Log.i("Illegal Access: " + name, e.toString());
		} catch (InvocationTargetException e) {
			Log.d("Invocation Target Exception: " + name, e.toString());
		}
	}

	/**
	 * 这是一个监听用的对象
	 */
	private WebChromeClient mChromeClient = new WebChromeClient() {

		@Override
		public void onShowCustomView(View view, //
				WebChromeClient.CustomViewCallback callback) {
			Log.d("onShowCustomView", "onShowCustomView");
		}

	};

	private WebViewClient mWebViewClient = new WebViewClient() {
	};

}
