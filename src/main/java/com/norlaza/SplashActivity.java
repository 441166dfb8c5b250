/*
 * Shows a splash screen for the reader app, creates the device's system ID through NorlazaService,
 * and then replaces itself with NorlazaShelfActivity after a short delay. If the ID cannot be
 * created, the splash stays up, draws a red error text, and any touch ends the process. A login
 * view built from LoginView, LoginFrame and MyButton runs login or device binding on worker
 * threads. Those threads hand every UI change back to the main thread through the shared handler.
 * The login result decides whether to show a tip, ask to bind, or save the user and open the
 * shelf.
 */
package com.norlaza;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.norlaza.Shelf.R;

import java.io.File;

public class SplashActivity extends Activity{
	SplashView splash;
	/**
	 * Built while the activity is constructed on the main thread. Every Runnable posted to it,
	 * including those from the login worker threads, therefore runs where views may be touched.
	 */
	Handler handler = new Handler();
	/**
	 * Set only when createUID fails. SplashView reads it to draw the error text and to exit on a
	 * tap.
	 */
	boolean UIDNotFound = false;
	boolean NetConnected = false;
	@TargetApi(11)
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// A fade in from alpha 0 to 1 and a fade out from 1 to 0, each lasting 2000 ms. The
		// flipper uses them whenever it switches children through showNext.
		Animation anim1 = new AlphaAnimation(0.0f, 1.0f);
		Animation anim2 = new AlphaAnimation(1.0f, 0.0f);
		
		anim1.setDuration(2000); 
	    anim2.setDuration(2000);
		
		// SplashView paints its own background in onDraw, so it shows something even with no child
		// views.
		splash = new SplashView(this);
		setContentView(splash);
		
        splash.setInAnimation(anim1);
        splash.setOutAnimation(anim2);

        //是否联网登陆
        NetConnected = checkNet(this);
        
        //获取系统标识
        if (!NorlazaService.createUID(this)) {
        	// Returning here skips startShelf, so the activity stays on the splash. The flag is
        	// set inside onCreate, before the view is first drawn, so the first frame already
        	// shows the error.
        	UIDNotFound = true;
        	return;
        }
        
        //指定设备不做统计
        if (NorlazaService.uid.compareTo("3214484550")==0||
        	NorlazaService.uid.compareTo("1462599514")==0){
        	// A compareTo result of 0 means the strings are equal, so statistics are switched off
        	// only for these two uid values.
        	MyStatService.enableStat(false);
        }
        
        Log.d("onCreate","splash");
        startShelf();
    }
    
	protected void onResume() {
		super.onResume();
	}

    @Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	void init(){
	}
    
	/**
	 * Callers include the worker threads in onOk and onBindDevice. The switch to the shelf is
	 * posted through handler, which was created with the activity and so runs on the main thread.
	 */
	void startShelf(){
		// The thread only schedules the switch. postDelayed may be called from any thread, and the
		// 300 ms delay counts from the moment of posting.
		Thread t = new Thread(){
			public void run(){
		        handler.postDelayed(startShelfThread, 300);
			}
		};
		t.start();
	}
	
	Runnable startShelfThread = new Runnable(){
		public void run(){
			// Finishing the splash before starting the shelf keeps it off the back stack, so Back
			// from the shelf does not return here.
			finish();
	        Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setClass(SplashActivity.this, NorlazaShelfActivity.class);
	        startActivity(intent);
		}
	};
	
	File getUserInfoFile(){
    	// A file named .user in the app's private files directory. UserInfo.saveUser writes to it
    	// after a successful login or bind.
    	return new File(this.getFilesDir().getPath() + "/.user");
	}
	
	void getSignature(){
        PackageInfo packageInfo;
		try {
			// GET_SIGNATURES makes the returned info carry the signing signatures.
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signatures = packageInfo.signatures;
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the stack trace is printed and the method simply
			// returns.
			e.printStackTrace();
		}
	}
	
    /**
     * The no-argument form uses the activity as context. The login worker thread calls it just
     * before logging in.
     */
    public boolean checkNet(){
    	return checkNet(this);
    }
    
    public boolean checkNet(Context context){
    	// The result is true only when the service exists, an active network is reported, and that
    	// network is both connected and in state CONNECTED. Any exception, such as a missing
    	// network-state permission, leaves it false.
    	boolean result = false;
    	try{
    		ConnectivityManager nw = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    		if (nw!=null){
		    	NetworkInfo info = nw.getActiveNetworkInfo();
		    	if (info!=null&&info.isConnected()&&info.getState()==NetworkInfo.State.CONNECTED)
		    		result = true;
    		}
    	}catch(Exception e){}
    	return result;
    }
    
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back or Home kills the whole process instead of only finishing this activity. Other keys
		// get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME){
			android.os.Process.killProcess(android.os.Process.myPid());
		}
        return super.onKeyDown(keyCode, event);
	}
	
	Runnable showLoginThread = new Runnable(){
		public void run(){
	        // Advances the flipper to its next child, using the fades set in onCreate.
	        splash.showNext();
		}
	};
	
	Runnable directEnd = new Runnable(){
		public void run(){
        		Toast.makeText(SplashActivity.this, "获取系统识别ID失败！", Toast.LENGTH_SHORT).show();
        	try {
				// The half-second sleep blocks whichever thread runs this Runnable, then the
				// process is killed.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            android.os.Process.killProcess(android.os.Process.myPid());
		}
	};
	
	void getIntentData(){
        Intent intent = getIntent();
        // With no launching intent or no data string, nothing is imported.
        if (intent==null)
        	return;
    	String action = intent.getAction();
    	String code = intent.getDataString();
    	if (code==null)
    		return;
    	Log.d("onResume",code);
    	// substring(0) keeps the whole data string, which is then used as the book code.
    	code = code.substring(0);
        	BookCatalog root = BookCatalog.getRoot();
	    	// The catalog root looks the code up. A false result shows a long toast.
	    	if (!root.getBookByCode(code,false))
        		Toast.makeText(this, "您导入点击书失败！", Toast.LENGTH_LONG).show();
	}
	
	class SplashView extends ViewFlipper{
		public SplashView(Context context){
			super(context);
			
			// A ViewGroup skips onDraw by default. This call enables it so the splash images get
			// painted.
			setWillNotDraw(false);
		}
		
		public void onDraw(Canvas canvas){
			int nWidth = getWidth();
			int nHeight = getHeight();
			Rect rect = new Rect(0,0,nWidth,nHeight);
			Bitmap bmBg = BitmapFactory.decodeResource(getResources(), R.drawable.splash);
			// With a null source rectangle, the whole splash bitmap is stretched over the full
			// view, ignoring its aspect.
			canvas.drawBitmap(bmBg, null, rect, null);
			
			{
				// Shrinks rect to the splash bitmap's aspect ratio and centres it. For an 800x600
				// bitmap (scale 1.333) in a 1280x720 view (ratio 1.778), left becomes (1280-960)/2
				// = 160 and right becomes 1120. For a 600x800 view (ratio 0.75), top becomes
				// (800-450)/2 = 175 and bottom becomes 625.
				float fScale = (float)bmBg.getWidth() / (float)bmBg.getHeight();
				if ((float)nWidth / (float)nHeight > fScale){
					rect.left = (int)((nWidth - nHeight*fScale)/2.0f);
					rect.right -= rect.left;
				}else{
					rect.top = (int)((nHeight - nWidth/fScale)/2.0f);
					rect.bottom -= rect.top;
				}
				// splash_art is drawn into the rectangle computed from the splash bitmap's aspect,
				// not its own.
				bmBg = BitmapFactory.decodeResource(getResources(), R.drawable.splash_art);
				canvas.drawBitmap(bmBg, null, rect, null);
			}
			
			if (UIDNotFound){
				Paint paint = new Paint();
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setTextSize(50);
				paint.setColor(0xFFFF0000);
				// With CENTER alignment, x is the text's midpoint, 30 px right of centre. y is the
				// baseline, 100 px below centre.
				canvas.drawText("获取系统识别ID失败！", nWidth/2+30, nHeight/2+100, paint);
			}
		}
		
		public boolean onTouchEvent(MotionEvent event){
			// When the ID is missing, the first finger-down anywhere on the splash ends the
			// process.
			if (UIDNotFound&&event.getAction()==MotionEvent.ACTION_DOWN)
				android.os.Process.killProcess(android.os.Process.myPid());
			return super.onTouchEvent(event);
		}
		
	}
	
	class LoginView extends LinearLayout{
		EditText mEditUser;
		TextView mLabelUser;
		EditText mEditPwd;
		TextView mLabelPwd;
		TextView mLabelTip;
		MyButton mBtnOk;
		MyButton mBtnCancel;
		LoginFrame frame;
		
		public LoginView(Context context){
			super(context);
			
			DisplayMetrics dm = new DisplayMetrics();   
			getWindowManager().getDefaultDisplay().getMetrics(dm);       
			int widthPixels = dm.widthPixels;     
			int heightPixels = dm.heightPixels;
			
			// Constructing LoginFrame assigns the buttons and edit fields of this LoginView. The
			// listeners below must come after this line, or mBtnOk and mBtnCancel would still be
			// null.
			frame = new LoginFrame(context);
			addView(frame);
			LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			// Margins are raw pixels (left 400, top 150, right 400, bottom 300) and are not scaled
			// by screen density.
			lp.setMargins(400, 150, 400, 300);//l,t,r,b
			frame.setLayoutParams(lp);
			
	        mBtnOk.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					onOk();
				}});
	        mBtnCancel.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					onCancel();
				}});
		}

		/**
		 * An inner class of LoginView. Its constructor fills the outer view's widget fields rather
		 * than fields of its own.
		 */
		class LoginFrame extends LinearLayout{
			LinearLayout userline;
			LinearLayout pwdline;
			LinearLayout tipline;
			LinearLayout btnline;
			
			public LoginFrame(Context context){
				super(context);
				setWillNotDraw(false);

				LinearLayout pane = new LinearLayout(context);
				addView(pane);
	            pane.setOrientation(LinearLayout.VERTICAL);
	            pane.setGravity(Gravity.RIGHT);
	            LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	            lp.setMargins(150, 50, 50, 50);//l,t,r,b
	            pane.setLayoutParams(lp);
	            
				userline = new LinearLayout(context);
				pwdline  = new LinearLayout(context);
				tipline  = new LinearLayout(context);
				btnline  = new LinearLayout(context);
				btnline.setGravity(Gravity.CENTER_VERTICAL);
			    pane.addView(userline);
			    pane.addView(pwdline);
			    pane.addView(tipline);
			    pane.addView(btnline);
			    
			    LayoutParams lpTool1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			    lpTool1.gravity = Gravity.RIGHT;
			    lpTool1.setMargins(0, 0, 0, 5);
			    // Only the button row fills the parent's height, and its gravity centres the
			    // buttons vertically.
			    LayoutParams lpTool2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
			    lpTool2.gravity = Gravity.RIGHT;
			    userline.setLayoutParams(lpTool1);
			    pwdline.setLayoutParams(lpTool1);
			    tipline.setLayoutParams(lpTool1);
			    btnline.setLayoutParams(lpTool2);
			    
			    mLabelUser = new TextView(context);
			    mLabelPwd = new TextView(context);
			    
			    mLabelUser.setText("帐号  ");
			    mLabelPwd.setText("密码  ");
			    
			    mLabelUser.setTextColor(0xFF000000);
			    mLabelUser.setTextSize(20);
			    mLabelPwd.setTextColor(0xFF000000);
			    mLabelPwd.setTextSize(20);
			    
			    mEditUser = new EditText(context);
			    mEditUser.setWidth(200);
			    mEditUser.setSingleLine();
			    mEditPwd  = new EditText(context);
			    mEditPwd.setWidth(200);
			    mEditPwd.setSingleLine();
			    mEditPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
			    UserInfo ui = UserInfo.getInstance();
			    // Prefills the account field with the user id held by the UserInfo singleton.
			    mEditUser.setText(ui.getUserId());
			    
			    mLabelTip = new TextView(context);
			    mLabelTip.setWidth(250);
			    mLabelTip.setTextColor(0xFFFF0000);
			    mLabelTip.setTextSize(20);
			    
			    // The two-argument MyButton constructor is used, so these buttons have no
			    // pressed-image swap.
			    mBtnOk  = new MyButton(context,R.drawable.login_ok);
			    mBtnCancel = new MyButton(context,R.drawable.login_cancel);
			    
			    LayoutParams lpTool3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			    lpTool3.gravity = Gravity.CENTER_VERTICAL;
			    
			    mBtnOk.setLayoutParams(lpTool3);
			    mBtnCancel.setLayoutParams(lpTool3);
			    
			    userline.addView(mLabelUser);
			    userline.addView(mEditUser);
			    pwdline.addView(mLabelPwd);
			    pwdline.addView(mEditPwd);
			    tipline.addView(mLabelTip);
			    btnline.addView(mBtnOk);
			    btnline.addView(mBtnCancel);
			}
			
			public void onDraw(Canvas canvas){
				// Stretches the login bitmap over the frame's full size.
				Bitmap bmBg = BitmapFactory.decodeResource(getResources(), R.drawable.login);
				int nWidth = getWidth();
				int nHeight = getHeight();
				Rect rect = new Rect(0,0,nWidth,nHeight);
				
				canvas.drawBitmap(bmBg, null, rect, null);
			}
		}
		
		public void onDraw(Canvas canvas){
			Bitmap bmBg = BitmapFactory.decodeResource(getResources(), R.drawable.login);
			int nWidth = getWidth();
			int nHeight = getHeight();
			Rect rect = new Rect(0,0,nWidth,nHeight);
			// Centres the login bitmap at its natural size. For a 1000x800 view and a 600x400
			// bitmap, dx = dy = 200, giving rect (200,200,800,600). A bitmap larger than the view
			// makes dx negative, so the rect extends past the edges.
			int dx = (nWidth-bmBg.getWidth())/2;
			int dy = (nHeight-bmBg.getHeight())/2;
			rect.set(dx, dy, nWidth-dx, nHeight-dy);
			
			canvas.drawBitmap(bmBg, null, rect, null);
		}
		
		public boolean onTouchEvent(MotionEvent event){
			if (UIDNotFound&&event.getAction()==MotionEvent.ACTION_DOWN){
			}
			return super.onTouchEvent(event);
		}
		
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom){
			super.onLayout(changed,left,top,right,bottom);
		}
		
		Runnable chooseDialogThread = new Runnable(){
			public void run(){
				// Posted through handler, so the dialog is built on the main thread. Yes dismisses
				// it and starts binding, while No only dismisses it.
				new AlertDialog.Builder(LoginView.this.getContext())
				.setMessage("您需要申请绑定账号才能继续，是否确定绑定？")
				.setPositiveButton("是",new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						LoginView.this.onBindDevice();
					}
					
				})
				.setNegativeButton("否",new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
			}
		};
		
		/**
		 * Written by a worker thread just before showMessageThread is posted. The Runnable reads
		 * whatever value is current when it runs on the main thread.
		 */
		String mMessage;
		Runnable showMessageThread = new Runnable(){
			public void run(){
				mLabelTip.setText(mMessage);
			}
		};
		
		void onBindDevice(){
	    	// bindDevice runs off the main thread. Its outcome reaches the UI only through handler
	    	// posts or startShelf.
	    	Thread t = new Thread(){
			    public void run(){
				    UserInfo ui = UserInfo.getInstance();
				    if (ui.bindDevice()){
				    	// When bindDevice returns false, nothing is shown and the view stays as it
				    	// is. Result 1 saves the user and opens the shelf.
				    	switch(ui.getResult()){
						default:
							mMessage = ui.getTipText();
							handler.post(showMessageThread);
							break;
						case 1:
							ui.saveUser(getUserInfoFile());
							startShelf();
							break;
				    	}
		        	}
	    		}
	    	};
	    	t.start();
		}
		
		void onOk(){
			final String strUser = mEditUser.getText().toString();
			final String strPwd = mEditPwd.getText().toString();
			// An empty account or password returns silently, with no tip shown.
			if (strUser.isEmpty()||strPwd.isEmpty())
				return;
			
			UserInfo ui = UserInfo.getInstance();
	    	Thread t = new Thread(){
			    public void run(){
			    	// Connectivity is sampled once per attempt and passed to login. It also
			    	// decides whether the user file is written.
			    	boolean bNet = checkNet();
			    	
				    UserInfo ui = UserInfo.getInstance();
				    // A false return from login ends the attempt with no visible feedback.
				    if (!ui.login(strUser, strPwd, bNet))
			    		return;
			    	switch(ui.getResult()){
					// Result 3 asks whether to bind the account before continuing.
					case 3:
						handler.post(chooseDialogThread);
						break;
					default:
						mMessage = ui.getTipText();
						handler.post(showMessageThread);
						break;
					case 1:
						// When offline, the shelf still opens, but the user file is not written.
						if (bNet)
							ui.saveUser(getUserInfoFile());
						startShelf();
						break;
			    	}
	    		}
	    	};
	    	t.start();
		}
		
		void onCancel(){
			// Cancelling ends the whole process rather than just closing the view.
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	//login
	class MyButton extends ImageView{
		private int resId;
		private int resId_hi;
		
		/**
		 * This form sets no touch listener, and resId and resId_hi stay 0.
		 */
		public MyButton(Context context, int nResId){
			super(context);
        	setImageResource(nResId);
		}
		
		public MyButton(Context context, int nResId,int nResId_hi){
			super(context);
			
			resId = nResId;
			resId_hi = nResId_hi;
        	setImageResource(nResId);
        	
        	// Swaps to the highlight image on finger-down and back to the normal image on
        	// finger-up. Returning false lets click handling still run.
        	setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction()==event.ACTION_DOWN){
						setImageResource(resId_hi);
					}else if (event.getAction()==event.ACTION_UP){
						setImageResource(resId);
					}
					
					return false;
				}});
		}
		
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The measure specs are read, but sizing is left to ImageView through the super call.
            int x = MeasureSpec.getMode(widthMeasureSpec);
            int y = MeasureSpec.getSize(widthMeasureSpec);
            
            x = MeasureSpec.getMode(heightMeasureSpec);
            y = MeasureSpec.getSize(heightMeasureSpec);
            
            
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        public void onDraw(Canvas canvas){
        	super.onDraw(canvas);
        }
	}
}
