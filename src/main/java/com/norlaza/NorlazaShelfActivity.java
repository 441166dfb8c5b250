/*
 * Main shelf screen: it starts the local HTTP server, shows the shelf view, prepares the app
 * identity and book catalog, and then checks for updates and for book codes that arrive by launch
 * intent, clipboard or QR scan. Each way in ends at BookCatalog.getRoot().getBookByCode, which
 * imports the book and reports success. Opening a book either hands it to Lead21 or loads a
 * NorlazaReader, shares it with ElementalHttpServer through a static field and starts the viewer
 * activity. A popup built from nested layout classes lets the user change the password, with the
 * server call on a worker thread and the result posted back to the UI.
 */
package com.norlaza;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mivetor.lead21.api.Lead21;
import com.norlaza.Shelf.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NorlazaShelfActivity extends Activity
	implements View.OnTouchListener
{
	/**
	 * Custom shelf view that is the whole content view; key presses go to it first, and menu
	 * actions such as spine view or batch delete are forwarded to it.
	 */
	private NorlazaShelf shelf;
	/**
	 * Password popup currently shown, kept so the popup's own buttons and the result callback can
	 * dismiss it.
	 */
	PopupWindow popup;
	/**
	 * Connectivity receiver registered at the end of onCreate and unregistered in onDestroy, so
	 * both calls stay paired over the activity's life.
	 */
	ConnectionChangeReceiver mConnReceiver = new ConnectionChangeReceiver();
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The asset manager must be set before startService so the server can serve bundled assets
		// as soon as it runs.
		ElementalHttpServer.assetManager = getAssets();
		ElementalHttpServer.startService();
		shelf = new NorlazaShelf(this);
		// First run is detected by the absence of the marker file "h1" in the private files
		// directory; it is created now, so only the first launch sees bFirstOpen true.
		File f = new File(getFilesDir().getPath() + "/h1");
		boolean bFirstOpen = (!f.exists());			//是否第一次打开应用程序
		if(bFirstOpen)
		{
			try
			{
				f.createNewFile();
			}
			catch (IOException e)
			{
				// If the marker can't be created the error is only printed, and the next launch is
				// treated as a first launch again.
				e.printStackTrace();
			}
			// Help is shown on the shelf before it becomes the content view.
			shelf.showHelpView();
		}
		setContentView(shelf);
		checkOldApp();
		// The uid is created here because MyStatService.onOpen reads NorlazaService.uid at the
		// end of onCreate.
		NorlazaService.createUID(this);
		NorlazaService.getAppDir(this);
        Lead21.init(this);
		// The catalog is initialised after the app directory and Lead21 are set up, and the preset
		// books are loaded only after this init and only on first run.
		BookCatalog.getRoot().init();
		if(bFirstOpen)
			BookCatalog.getRoot().loadPrebook(getAssets());		//第一次打开应用时加载预置的样书
		System.gc();
		Log.d("onCreate","Shelf");
		autoCheckUpdate();			//自动检查更新
		this.getIntentData();       //获取外部的Intent
		MyStatService.init();
		MyStatService.onOpen(this, NorlazaService.uid);
		// Registered last so the receiver never fires before the shelf and catalog exist.
		registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	/**
	 * Builds the names of all installed packages and checks membership; returns false when the
	 * package manager gives null.
	 */
	private boolean isAppExisted(Context c, String pakName){
		PackageManager pm = c.getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(0);
		List<String> pckNames = new ArrayList<String>();
			if(packs != null){
				for(int i=0; i<packs.size(); i++){
					String pack = packs.get(i).packageName;
					pckNames.add(pack);
				}
			}
		return pckNames.contains(pakName);
	} 
	/**
	 * Prompts to uninstall the older package with the fixed id "com.Triworks.Norlaza.Shelf" if it
	 * is still installed; "是" starts uninstall through UpdateManager, "否" only closes the dialog.
	 */
	void checkOldApp()
	{
		if(isAppExisted(this, "com.Triworks.Norlaza.Shelf"))
			new AlertDialog.Builder(this).setMessage("检测到旧版本软件尚未卸载，请确认卸载。").setPositiveButton("是", new DialogInterface.OnClickListener()
	    	{
	    		public void onClick(DialogInterface dialog, int which)
	    		{
	    			dialog.dismiss();
	    			UpdateManager.uninstallApp(NorlazaShelfActivity.this, "com.Triworks.Norlaza.Shelf");
	    		}
	
			}).setNegativeButton("否", new DialogInterface.OnClickListener()
	    	{
	    		public void onClick(DialogInterface dialog, int which)
	    		{
	    			dialog.dismiss();
	    		}
	
			}).show();
	}
	/**
	 * Imports a book whose code is the whole data string of the launching intent; with no intent
	 * or no data nothing happens, and a failed import shows a toast.
	 */
	void getIntentData()
	{
		Intent intent = this.getIntent();
		if(intent != null) 
		{
			intent.getAction();
			String strData = intent.getDataString();
			if(strData != null)
			{
				Log.d("onResume",strData);
				// substring(0) gives the same text, so the full data string is the code, with no
				// prefix removed.
				String strCode = strData.substring(0);
				if(!BookCatalog.getRoot().getBookByCode(strCode,false))
					Toast.makeText(this,"您导入点击书失败！", Toast.LENGTH_LONG).show();
			}
		}
		
	}
	/**
	 * Scans installed packages for "com.adobe.flashplayer" and prints its version name to standard
	 * output when it is found.
	 */
	void checkFlashVersion()
	{
		List<PackageInfo> infoList  = getPackageManager().getInstalledPackages(PackageManager.GET_SERVICES);
		PackageInfo flashInfo = null;
		for (PackageInfo info : infoList) 
		{
			if ("com.adobe.flashplayer".equals(info.packageName))
			{
				flashInfo = info;
				System.out.println("name" + flashInfo.versionName);
			}
		}	
	}

	/**
	 * Returns the app's versionName, or "" when it is missing, empty, or lookup throws; callers
	 * pass it to UpdateManager as the current version.
	 */
	public static String getAppVersionName(Context context) {
	    String versionName = "";
	    try {
	        // ---get the package info---
	        PackageManager pm = context.getPackageManager();
	        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
	        versionName = pi.versionName;
	        if (versionName == null || versionName.length() <= 0) {
	            return "";
	        }
	    } catch (Exception e) {
	        Log.e("VersionInfo", "Exception", e);
	    }
	    return versionName;
	}

	/**
	 * The shelf gets the key first; only when it doesn't consume it does Back or Home bring up an
	 * exit confirmation, and other keys fall through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean r = false;
		if(shelf.onKeyDown(keyCode, event))
			r = true;
		else
		{
			// While the exit dialog is shown r stays false; finish() runs only when the user picks
			// "是".
			if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
				new AlertDialog.Builder(this).setMessage("是否确定退出？").setPositiveButton("是", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						finish();
					}
				}).setNegativeButton("否", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				}).show();
			else
				r = super.onKeyDown(keyCode, event);
		}
		return r;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}
	/**
	 * Each time the activity returns to the foreground, the clipboard is checked for a copied book
	 * import string.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onResume()
	{
		super.onResume();
		MyStatService.onResume(this);
    	ClipboardManager cmb = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
		// An empty clipboard or one without plain text or HTML ends the check at once.
		if(!cmb.hasPrimaryClip())
			return;
		String type = cmb.getPrimaryClipDescription().getMimeType(0);
		if(!cmb.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) &&
				!cmb.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))
			return;
		
		ClipData cdText = cmb.getPrimaryClip();
	    for (int i = 0; i < cdText.getItemCount(); i++) 
	    {  
	    	ClipData.Item itm = cdText.getItemAt(i);
	    	if(itm.getText() == null)
	    		continue;
        	String strCode = itm.getText().toString();
        	if(strCode == null)
        		continue;
        	// Only 12-character text starting with "Dg" qualifies; for example "Dg0123456789"
        	// gives the 10-character code "0123456789" below.
        	if(strCode.length() != 12 || !strCode.startsWith("Dg"))
        		continue;
        	final String strNewCode = strCode.substring(2);						//要导入的码
        	
        	// The tip shows the full copied text, prefix included, while the import uses the
        	// stripped code.
        	String strTip = String.format("检测到您复制了导入电子书字符串【%s】，请确认是否导入？", strCode);
        	
        	new AlertDialog.Builder(this).setMessage(strTip).setPositiveButton("是", new DialogInterface.OnClickListener()
	    	{
	    		public void onClick(DialogInterface dialog, int which)
	    		{
	    			dialog.dismiss();
	    			if(!BookCatalog.getRoot().getBookByCode(strNewCode,false))
	    				Toast.makeText(NorlazaShelfActivity.this, "您导入点击书失败！", Toast.LENGTH_LONG).show();
	    		}
	
			}).setNegativeButton("否", new DialogInterface.OnClickListener()
	    	{
	    		public void onClick(DialogInterface dialog, int which)
	    		{
	    			dialog.dismiss();
	    		}
	
			}).show();

        	// The clipboard is replaced with empty plain text so the same string does not prompt
        	// again on the next resume.
        	ClipData textCd = ClipData.newPlainText("ttt", "");
        	cmb.setPrimaryClip(textCd);
        	// Stops after the first matching item, so at most one dialog is shown per resume.
        	break;
	    }
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		MyStatService.onPause(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// The catalog's exit handling runs before the receiver is removed and before the framework
		// teardown in super.onDestroy().
		BookCatalog.getRoot().onExit();
		unregisterReceiver(mConnReceiver);
		super.onDestroy();
	}

    /**
     * Treats the device as a pad when its diagonal is at least 6 inches, from pixels divided by
     * dpi on each axis; e.g. 1080x1920 at 480 dpi gives 2.25 and 4 inches, sqrt(5.0625 + 16) ≈
     * 4.59, so false.
     */
    private boolean isPad() 
    {
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // 屏幕宽度
        float screenWidth = display.getWidth();
        // 屏幕高度
        float screenHeight = display.getHeight();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        // 屏幕尺寸
        double screenInches = Math.sqrt(x + y);
        // 大于6尺寸则为Pad
        if (screenInches >= 6.0) 
        {
            return true;
        }
        return false;
    }
    /**
     * Consumes every touch on any view it is attached to; for the shelf the release coordinates
     * are read but not used further.
     */
    public boolean onTouch(View view, MotionEvent event)
    {
    	if(view == shelf)
    	{
    		int action = event.getAction();
    		if(action == MotionEvent.ACTION_UP)
    		{
    			int x = (int)event.getX();
    			int y = (int)event.getY();
    		}
    		return true;
    	}
    	return true;
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) 
    {
    }
    /**
     * Only the About item has an action here, and every item id is reported as handled.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
    	switch (item.getItemId()) 
    	{
    	case R.id.about:
    		showAbout();
    		break;
    	}
    	return true;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Offline mode picks a separate menu resource, so the items handled below depend on which
        // menu was inflated.
        MenuInflater inflater = getMenuInflater();
        if(AppSetting.isOffline())
            inflater.inflate(R.menu.menu_shelf_offline, menu);
        else
        	inflater.inflate(R.menu.menu_shelf, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	if(AppSetting.isOffline())
    	{
    	}
    	return true;
    }
    
    /**
     * Dispatches each menu id either to an activity helper or directly to the shelf; unknown ids
     * are still reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	switch (item.getItemId()) 
    	{
    	case R.id.about:
    		showAbout();
    		break;
    	case R.id.checkUpdate:
    		checkUpdate();
    		break;
    	case R.id.scan:
    		scan();
    		break;
    	case R.id.switchShelf:
    		switchShelf();
    		break;
    	case R.id.switchSpineShelf:
    		shelf.switchSpineShelf();
    		break;
    	case R.id.batchDelete:
    		shelf.onBatchDelete();
    		break;
    	case R.id.modifyPwd:
    		modifyPwd();
    		break;
    	}
        return true;
    }
    /**
     * Starts the QR capture activity with request code 0; its answer comes back in
     * onActivityResult.
     */
    void scan()
    {
    	Intent intent = new Intent();
        intent.setClass(this, com.norlaza.Zxing.CaptureActivity.class);
        this.startActivityForResult(intent, 0);
    }
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data)
    {
        // Only result code 20 is handled, reading the scanned text from the "code" extra; other
        // results pass straight to super.
        if(20 == resultCode)
        {
        	Bundle bundle = data.getExtras();
			// 显示扫描到的内容
        	String strCode = bundle.getString("code");
        	// Unlike the intent and clipboard paths, the scan path passes true as the second
        	// argument of getBookByCode.
        	if(!BookCatalog.getRoot().getBookByCode(strCode,true))
        		Toast.makeText(this,"您扫描的不是" + getString(R.string.norlaza) + "识别码！", Toast.LENGTH_LONG).show();
        }
        
         super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Maps the active network to 1 for mobile, 2 for Wi-Fi, and 0 for no network or any other
     * type; the update checks below skip work on 0.
     */
    int getNetworkType()
    {
        ConnectivityManager connectMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);    
        NetworkInfo mNetworkInfo = connectMgr.getActiveNetworkInfo();    
        if (mNetworkInfo != null) 
        {
        	if(mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
        		return 1;
        	if(mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
        		return 2;
        }
        return 0;
    }
    void switchShelf()
    {
    	shelf.switchShelf();
    }
    
    /**
     * Automatic check run from onCreate; it differs from checkUpdate only by the extra true
     * argument given to UpdateManager.
     */
    void autoCheckUpdate()
    {
    	if(getNetworkType() == 0)
    		return;
    	String strCurVersion = getAppVersionName(this);
      	final UpdateManager um = new UpdateManager(this, strCurVersion, true);
      	um.checkUpdate();
    }
    void checkUpdate()
    {
    	if(getNetworkType() == 0)
    		return;
    	String strCurVersion = getAppVersionName(this);
      	final UpdateManager um = new UpdateManager(this, strCurVersion);
      	um.checkUpdate();
    }
    /**
     * Shows the password popup centred over the shelf at a fixed 549x356 pixels; focusable so its
     * text fields can take keyboard input.
     */
    void modifyPwd()
    {
    	ModifyPasswordView contentView = new ModifyPasswordView(this);
    	popup = new PopupWindow(contentView, 549,356);
    	popup.setFocusable(true);
    	// A fully transparent background lets the custom-drawn popup image show through.
    	popup.setBackgroundDrawable(new ColorDrawable(0));
    	try
    	{
    		// Showing can throw if the shelf isn't attached to a window yet, so the error is only
    		// printed.
    		popup.showAtLocation(shelf, Gravity.CENTER, 0,0);
    		popup.update();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
	/**
	 * Static so the reader outlives this call; it is also handed to ElementalHttpServer, which the
	 * viewer activity depends on.
	 */
	static NorlazaReader reader = null;
	/**
	 * Returns false only when NorlazaReader cannot open the book file; in every other case it
	 * returns true after starting a reader.
	 */
	boolean openNorlaza(BookCatalog catalog)
	{
		boolean r = true;
		String strBookFileName = catalog.getFilePath();
		// Lead books are opened by Lead21 and always return true. Other books go through
		// NorlazaReader.
		if(catalog.isLeadBook())
		{
            Lead21.getInstance().readBook(this, catalog.getLeadBookInfo(), 0);
		}
		else
		{
            reader = new NorlazaReader();
    		if(!reader.OpenFile(strBookFileName))
    			return false;
    		
    		// Expiry is taken from the catalog entry before the reader is published to the server.
    		reader.setExpiryDay(catalog.expiryDay);
    		
    		ElementalHttpServer.reader = reader;
    	    Intent intent = new Intent(Intent.ACTION_VIEW);
    		intent.setClass(this, NorlazaViewerActivity.class);  
    	    startActivity(intent);
    	    overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
		return r;
	}
	void showAbout()
	{
    	Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(this, AboutActivity.class);  
	    startActivity(intent);
	}
	/**
	 * Encodes str as a 300x300 QR code straight into pixel form; WriterException from the encoder
	 * is passed on to the caller.
	 */
	public Bitmap Create2DCode(String str) throws WriterException 
    {
        //生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
        BitMatrix matrix = new MultiFormatWriter().encode(str, BarcodeFormat.QR_CODE, 300, 300);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        //二维矩阵转为一维像素数组,也就是一直横着排了
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) 
        {
            for (int x = 0; x < width; x++) 
            {
                // Set modules become opaque black; unset ones keep the array's default 0, which is
                // fully transparent in ARGB_8888, not white.
                if (matrix.get(x, y))
                    pixels[y * width + x] = 0xff000000;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    
    /**
     * Password change form; its fields are filled in by the inner MyFrame constructor, which
     * builds all the widgets.
     */
    class ModifyPasswordView extends LinearLayout
	{
    	TextView mLabelPwd;
    	TextView mLabelPwd1;
    	TextView mLabelPwd2;
    	TextView mLabelTip;
    	EditText mEditPwd;
    	EditText mEditPwd1;
    	EditText mEditPwd2;

    	MyButton mBtnOk;
    	MyButton mBtnCancel;
    	MyFrame frame;
    	
		/**
		 * The frame is created before the button listeners are added, because constructing MyFrame
		 * is what assigns mBtnOk and mBtnCancel.
		 */
		public ModifyPasswordView(Context context)
		{
			super(context);
			DisplayMetrics dm = new DisplayMetrics();    
			NorlazaShelfActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);    
			int widthPixels = dm.widthPixels;
			int heightPixels = dm.heightPixels;
			frame = new MyFrame(context);
			this.addView(frame);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			frame.setLayoutParams(lp);
			mBtnOk.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						onOk();
					}
				});

			mBtnCancel.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						onCancel();
					}
				});
		}
		/**
		 * Silently ignores the request when any field is empty or the two new passwords differ;
		 * otherwise the server call runs on a new thread so the UI isn't blocked.
		 */
		void onOk()
		{
			String strPwd = mEditPwd.getText().toString();
			String strNewPwd = mEditPwd1.getText().toString();
			String strNewPwd2 = mEditPwd2.getText().toString();
			if(strPwd.isEmpty() || strNewPwd.isEmpty() || strNewPwd2.isEmpty())
				return;
			if(strNewPwd.compareTo(strNewPwd2) != 0)
				return;
			Thread t = new Thread(){
				public void run()
				{
					UserInfo ui = UserInfo.getInstance();
					// The result is posted back to the view's UI thread only when modifyPwd
					// returns true; when it returns false nothing is shown.
					if(ui.modifyPwd(strPwd, strNewPwd))
					{
						ModifyPasswordView.this.post(showMessageThread);
					}
				}
			};
			t.start();
		}
		void onCancel()
		{
			NorlazaShelfActivity.this.popup.dismiss();
		}
		@Override
		public void onDraw(Canvas canvas)
		{
			// The background bitmap is decoded on every draw and stretched to fill the whole view.
			Bitmap bmBg = BitmapFactory.decodeResource(getResources(),R.drawable.modify_pwd_bg);

			int nWidth = this.getWidth();
			int nHeight = this.getHeight();
			Rect rect = new Rect(0, 0, nWidth, nHeight);
			canvas.drawBitmap(bmBg, null, rect, null);
			int dx = (nWidth - bmBg.getWidth())/2;
			int dy = (nHeight - bmBg.getHeight())/2;
			rect.set(dx, dy, nWidth - dx, nHeight - dy);
		}

	    @Override
	    public boolean onTouchEvent(MotionEvent event)
	    {
	        int action = event.getAction();

	        switch (action) 
	        {
	        case MotionEvent.ACTION_DOWN:
	        	break;
	        case MotionEvent.ACTION_UP:
	            break;
	        case MotionEvent.ACTION_CANCEL:
	        	break;
	        case MotionEvent.ACTION_MOVE:
	            break;
	        }
	        return super.onTouchEvent(event);
	    }
	    
		/**
		 * Runs on the UI thread after a change request: result 1 means success, showing a toast
		 * and closing the popup; any other result shows the tip text in red.
		 */
		Runnable showMessageThread = new Runnable(){
			public void run()
			{
				UserInfo ui = UserInfo.getInstance();
				switch(ui.getResult())
				{
				case 1:
					Toast.makeText(ModifyPasswordView.this.getContext(), "修改成功！", Toast.LENGTH_SHORT).show();
					NorlazaShelfActivity.this.popup.dismiss();
					break;
				default:
					mLabelTip.setText(ui.getTipText());
					break;
				}
			}
		};

	    @Override
	    protected void onLayout (boolean changed, int left, int top, int right, int bottom)
	    {
	    	super.onLayout(changed, left, top, right, bottom);
	    }
		/**
		 * Inner layout holding a right-aligned vertical pane of five rows: three
		 * label-and-password rows, a tip row and a button row.
		 */
		class MyFrame extends LinearLayout
		{
			LinearLayout pwdline;
			LinearLayout pwdline1;
			LinearLayout pwdline2;
			LinearLayout tipline;
			LinearLayout btnline;

			public MyFrame(Context context)
			{
				super(context);
				// LinearLayout skips onDraw by default, so this is needed for the background below
				// to be drawn.
				this.setWillNotDraw(false);

				LinearLayout pane = new LinearLayout(context);
				this.addView(pane);
				pane.setOrientation(VERTICAL);
				pane.setGravity(Gravity.RIGHT);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				// Margins of 30, 50, 150 and 50 pixels keep the fields inside the background
				// image's area.
				lp.setMargins(30, 50, 150, 50);
				pane.setLayoutParams(lp);

				pwdline = new LinearLayout(context);
				pwdline1 = new LinearLayout(context);
				pwdline2 = new LinearLayout(context);
				tipline = new LinearLayout(context);
				btnline = new LinearLayout(context);
				btnline.setGravity(Gravity.CENTER_VERTICAL);
				pane.addView(pwdline);
				pane.addView(pwdline1);
				pane.addView(pwdline2);
				pane.addView(tipline);
				pane.addView(btnline);

				LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp1.gravity = Gravity.RIGHT;
				lp1.setMargins(0, 0, 0, 5);

				// The button row alone fills the parent's height, with its buttons centred
				// vertically.
				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				lp2.gravity = Gravity.RIGHT;
				pwdline.setLayoutParams(lp1);
				pwdline1.setLayoutParams(lp1);
				pwdline2.setLayoutParams(lp1);
				tipline.setLayoutParams(lp1);
				btnline.setLayoutParams(lp2);

				mLabelPwd = new TextView(context);
				mLabelPwd1 = new TextView(context);
				mLabelPwd2 = new TextView(context);
				mLabelPwd.setText("原密码  ");
				mLabelPwd1.setText("新密码  ");
				mLabelPwd2.setText("确认密码  ");
				mLabelPwd.setTextColor(Color.BLACK);
				mLabelPwd.setTextSize(20);
				mLabelPwd1.setTextColor(Color.BLACK);
				mLabelPwd1.setTextSize(20);
				mLabelPwd2.setTextColor(Color.BLACK);
				mLabelPwd2.setTextSize(20);
				mEditPwd = new EditText(context);
				mEditPwd.setWidth(200);

				mEditPwd.setSingleLine();
				// Each field masks its input; all three are single-line and 200 pixels wide.
				mEditPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				mEditPwd1 = new EditText(context);
				mEditPwd1.setWidth(200);
				mEditPwd1.setSingleLine();
				mEditPwd1.setTransformationMethod(PasswordTransformationMethod.getInstance());
				mEditPwd2 = new EditText(context);
				mEditPwd2.setWidth(200);
				mEditPwd2.setSingleLine();
				mEditPwd2.setTransformationMethod(PasswordTransformationMethod.getInstance());
				mLabelTip = new TextView(context);
				mLabelTip.setWidth(200);
				mLabelTip.setTextColor(Color.RED);
				mLabelTip.setTextSize(20);
				mBtnOk = new MyButton(context,R.drawable.modify_pwd_ok);
				mBtnCancel = new MyButton(context,R.drawable.modify_pwd_cancel);
				LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				lp3.gravity = Gravity.CENTER_VERTICAL;
				mBtnOk.setLayoutParams(lp3);
				mBtnCancel.setLayoutParams(lp3);
				pwdline.addView(mLabelPwd);
				pwdline.addView(mEditPwd);
				pwdline1.addView(mLabelPwd1);
				pwdline1.addView(mEditPwd1);
				pwdline2.addView(mLabelPwd2);
				pwdline2.addView(mEditPwd2);
				tipline.addView(mLabelTip);
				btnline.addView(mBtnOk);
				btnline.addView(mBtnCancel);
			}

			@Override
			public void onDraw(Canvas canvas)
			{
				Bitmap bmBg = BitmapFactory.decodeResource(getResources(),R.drawable.modify_pwd_bg);

				int nWidth = this.getWidth();
				int nHeight = this.getHeight();
				Rect rect = new Rect(0, 0, nWidth, nHeight);
				canvas.drawBitmap(bmBg, null, rect, null);
			}
		}

	}
    /**
     * Image-based button; the two-argument form shows a fixed image, while the three-argument form
     * swaps to a highlight image while pressed.
     */
    class MyButton extends ImageView
	{
		public MyButton(Context context, int nResId)
		{
			super(context);
			this.setImageResource(nResId);
		}
		public MyButton(Context context, int nResId, int nResId_hi)
		{
			super(context);
			resId = nResId;
			resId_hi = nResId_hi;
			this.setImageResource(nResId);
			this.setOnTouchListener(new OnTouchListener()
				{
					public boolean onTouch(View v, MotionEvent event)
					{
						if(event.getAction() == MotionEvent.ACTION_DOWN)
							setImageResource(resId_hi);
						else if(event.getAction() == MotionEvent.ACTION_UP)
							setImageResource(resId);
						// Returning false lets the normal click listener still receive the touch.
						return false;
					}
				});
		}
		private int resId, resId_hi;
		
	    @Override
	    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	    {
	        // The measure spec parts are read, but sizing is left entirely to ImageView.
	        int childWidthSize = MeasureSpec.getSize(widthMeasureSpec);
	        int childHeightSize = MeasureSpec.getSize(heightMeasureSpec);
	        int childWidthMode = MeasureSpec.getMode(widthMeasureSpec);
	        int childHeightMode = MeasureSpec.getMode(heightMeasureSpec);
	        //measure
	        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
	    }

		@Override
		public void onDraw(Canvas canvas)
		{
			super.onDraw(canvas);
		}
	}
}
