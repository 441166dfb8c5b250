/*
 * Shows the book held by NorlazaShelfActivity.reader in a NorlazaView and forwards lifecycle,
 * touch, key and menu events to that view. A full wake lock is held from onResume until onPause.
 * The back key either leaves doodle mode or finishes the activity. The web view helpers and the
 * accelerometer callback are independent of the book view.
 */
package com.norlaza;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cn.sharesdk.framework.ShareSDK;

import com.norlaza.Shelf.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NorlazaViewerActivity extends Activity implements View.OnTouchListener, SensorEventListener {
     private NorlazaView bookView;
     private MyWebView webView;
     private static final int HEAP_SIZE = 6 * 1048576;
	private SensorManager mSensorManager;
	private Sensor mSensor;
	PowerManager powerManager = null;
	PowerManager.WakeLock wakeLock = null;
	void hideStatusBar(){
		// Calls disable on the statusbar system service through reflection. Any failure is only
		// logged.
		Object service = getSystemService("statusbar");
		try {
			Method m = service.getClass().getMethod("disable", int.class);
			m.invoke(service, 0x0FFFFFFF);
			} catch (NoSuchMethodException e) {
			Log.i("No such method: disable", e.toString());
			} catch (IllegalAccessException e) {
			Log.i("Illegal Access: disable", e.toString());
			} catch (InvocationTargetException e) {
			Log.d("Invocation Target Exception: disable", e.toString());
			}
	}
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // NorlazaShelfActivity.reader must already be set. It is used here and again for the book
        // id.
        bookView = new NorlazaView(this,NorlazaShelfActivity.reader);
        bookView.setOnTouchListener(this);
        //首次打开免费书时显示帮助
        File file = new File(getFilesDir().getPath()+"/h2");
        if(!file.exists() && NorlazaShelfActivity.reader.isFreeBook()){

        		try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
        		bookView.showHelpView();
        	}

        setContentView(bookView);
        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Acquired in onResume and released in onPause, keeping the screen on only while the
        // activity is in front.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                "NorlazaViewer Lock");
        
        MyStatService.onRead(this,NorlazaService.uid);
        MyStatService.onReadBook(this, NorlazaShelfActivity.reader.GetBookId());
        
        ShareSDK.initSDK(this);
        ShareSDK.getPlatformList(this);
        

    }
    


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	boolean b = false;
    	// Back or home while doodling only closes doodle mode and consumes the key. Otherwise back
    	// stops the view, finishes and slides right, and super still handles the key.
    	if((keyCode == KeyEvent.KEYCODE_BACK|| keyCode == KeyEvent.KEYCODE_HOME) && bookView.isDoodle()){
    		bookView.closeDoodle();
    		
    		b = true;
    	}else{
    		
		    if(keyCode == KeyEvent.KEYCODE_BACK)
		    {
		    	  bookView.onStop();

		          finish();
				  this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		    }
		    
			b = super.onKeyDown(keyCode, event);
    	}
       return b;
    }

	void addWebView(){
		// Requires webView to be assigned and linearLayout1 to exist in the current content view.
		// Otherwise findViewById or addView fails.
		LinearLayout ll = (LinearLayout)this.findViewById(R.id.linearLayout1);
		
		ll.addView(webView);
		webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		WebSettings webSettings = webView.getSettings();
		
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
		
		String strFileName = "file:///sdcard/download/swf_player/sample2.swf";
		String html1 = "";
		
		String str = "<p>ffff</p>";
		str += "<object width=\"300\" height=\"400\"> <param name=\"movie\" value=\"" + strFileName + "\"> " + html1 + " </object>";
		
		webView.loadUrl("about:blank");
		
		
	}

	void addMyView(){
		LinearLayout ll = (LinearLayout)this.findViewById(R.id.linearLayout1);
		ll.addView(bookView);
		bookView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		bookView.setOnTouchListener(this);
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		// Touches on bookView are always consumed, whatever the view returns. Touches on other
		// views return false.
		if(v == bookView){
			ret =  bookView.onTouchEvent(event);
			ret = true;
		}
		return ret;
	}
    @Override
    public void onConfigurationChanged(Configuration newconfig) {
        super.onConfigurationChanged(newconfig);
    }
	@Override
	public void onAccuracyChanged(Sensor s, int accuracy) {
	}
	@Override
	public void onSensorChanged(SensorEvent e) {
		
		// Reads the accelerometer axes at indices 0, 1 and 2 and only logs them.
		float x = e.values[SensorManager.DATA_X];
		   float y = e.values[SensorManager.DATA_Y];
		   float z = e.values[SensorManager.DATA_Z];
		   

		   Log.d("onSensorChanged", String.format("x:%f, y:%f, z:%f",x,y,z));  
		
	}
	class WebViewContainer extends LinearLayout{

		public WebViewContainer(Context context) {
			super(context);
			// A LinearLayout skips onDraw by default. Clearing this flag makes the opaque red fill
			// appear.
			setWillNotDraw(false);
		}
		@Override
		protected void onDraw(Canvas canvas) {
			   canvas.drawColor(0xffff0000);
		};
		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			int vw = webView.getWidth();
			int vh = webView.getHeight();
			
			int w = getWidth();
			int h = getHeight();
		}
		
	}
	class MyWebView extends WebView{

		public MyWebView(Context context) {
			super(context);
		}
		@Override
		public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate){
			return true;
		}
		public void onPause() {
			
			// pauseTimers affects every WebView in the process, not just this one.
			pauseTimers();
	        
			super.onPause();
	    }
		public void onResume() {
			
			resumeTimers();
			
			super.onResume();
	    }
	}
	protected void onPause() {
		super.onPause();
		if(webView!=null && isFinishing()){
		}
		
		// The view is paused before the wake lock is released, mirroring onResume, which resumes
		// the view before acquiring the lock.
		bookView.onPause();
		wakeLock.release();
		
		MyStatService.onPause(this);
	}
	protected void onResume() {
		super.onResume();
		bookView.onResume();

		wakeLock.acquire();
		MyStatService.onResume(this);
	}
	protected void onStart() {
		super.onStart();
		bookView.onStart();
	}
	protected void onStop() {
		super.onStop();
		bookView.onStop();
	}
	protected void onDestroy() {
		super.onDestroy();
		bookView.onDestroy();
		ShareSDK.stopSDK(this);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		    MenuInflater inflater = getMenuInflater();
		    // Returning true is what makes the inflated menu_book items appear.
		    inflater.inflate(R.menu.menu_book, menu);
		    

		    return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if(bookView.isDoodle())	{

	
		}
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId())
		{
		case R.id.doodle:
			bookView.startDoodle();
			break;
		case R.id.showDoodle:
			bookView.showDoodle();
			break;
		case R.id.about:
			showAbout();
			break;
		}
		
		
		// Returns true for every item, including ids with no case above.
		return true;
	}
	void showAbout(){
		Intent i = new Intent(Intent.ACTION_VIEW);

		// setClass names the target explicitly, so ACTION_VIEW does not go through intent
		// resolution.
		i.setClass(NorlazaViewerActivity.this,AboutActivity.class);
		startActivity(i);
	}
}
