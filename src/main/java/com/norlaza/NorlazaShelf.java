package com.norlaza;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.io.File;

public class NorlazaShelf extends FrameLayout {
	private int mLeftPaneWidth = 220;
	private int mLogoHeight = 100;
	
	private int mCatalogBottomHeight = 110;
	private int mHeaderHeight = 40;
	
	private LinearLayout mShelfView;
	private BookCatalogView3 mBookCatalog;
	PopupWindow popup;
	boolean mOnlineShelf = true;
	
	/**
	 * Static, so after one "yes" to the mobile-network prompt no instance of the shelf asks again
	 * for the rest of the process.
	 */
	static boolean mAskDownload = true;
	
    public NorlazaShelf(Context context) {    
        super(context);
        
        // get device info
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        
        // The factor of zero gives the left pane a width of 0, so mLogoHeight below also comes out
        // as 0.
        mLeftPaneWidth = (int)(dm.widthPixels * 0);
        // Scales with screen width, e.g. 1280 px wide gives 102 px.
        mCatalogBottomHeight = (int)(dm.widthPixels * 0.08);
        mLogoHeight = (int)(mLeftPaneWidth * 0.45);
        
        // Scales with screen height, e.g. 800 px high gives 64 px.
        mHeaderHeight = (int)(dm.heightPixels * 0.08);
        	
        // mHandler is a field initializer and has already run before this body, so it is non-null
        // here. Catalog events are routed through it to the UI thread.
        BookCatalog.mHandler = mHandler;
        
        // init views        
	    mShelfPane = new BookShelfPane(context);
	    mLeftPane = new BookCatalogPane(context);
	    mShelfView = new LinearLayout(context);
	    mShelfView.addView(mLeftPane);
	    mShelfView.addView(mShelfPane);
	    this.addView(mShelfView);
	    // layout
	    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(mLeftPaneWidth, LayoutParams.MATCH_PARENT);
	    mLeftPane.setLayoutParams(lparams);
	    
	    LinearLayout.LayoutParams sparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    mShelfPane.setLayoutParams(sparams);
	    
	    // The overlays are added after mShelfView so they draw on top of it. They start hidden
	    // until one of the show methods is called.
	    mActivationView = new ActivationView(getContext());
	    this.addView(mActivationView);
	    mActivationView.setVisibility(View.INVISIBLE);
	    
	    mHelpView = new HelpView(getContext());
	    this.addView(mHelpView);
	    mHelpView.setVisibility(View.INVISIBLE);
    }   
    
    /**
     * Returns 0 for no network, 1 for mobile and 2 for Wi-Fi. Any other connected type also
     * returns 0 and is treated as offline.
     */
    int getNetworkType() {
    	ConnectivityManager connectMgr = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
     	NetworkInfo info = connectMgr.getActiveNetworkInfo();
     	if (info != null) { 
    		if (info.getType() == ConnectivityManager.TYPE_MOBILE) return 1;
    		if (info.getType() == ConnectivityManager.TYPE_WIFI) return 2;
    	}
    	return 0;
    }
    
    /**
     * msg.obj must always be a BookCatalog, because it is cast before the switch. arg2 carries a
     * per-message detail code.
     */
    private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			BookCatalog c = (BookCatalog)msg.obj;
			int nId2 = msg.arg2;
			switch(msg.what) {
			case 7:
				openNorlaza(c);
				break;
			case 1:
				mShelfPane.updateShelf(c);
				break;
			case 3:
				if (mCurBookList == c) mShelfPane.updateShelf(false);
				break;
			case 5:
				if (mCurBookList.hasChild(c)) mShelfPane.updateShelf(false);
				break;
			case 20:
				mShelfPane.updateHeader();
				break;
			case 4:
				{
					MyStatService.onDown(getContext(), NorlazaService.uid);
					MyStatService.onDownBook(getContext(), c.bookId);
					String strSuc = String.format("【%s】下载成功！", c.bookName);
					Toast.makeText(getContext(), strSuc, Toast.LENGTH_SHORT).show();
					// The book is removed before downloadNextBook, so the list no longer holds it
					// when the next download starts.
					mDownloadList.remove(c.bookId);
					c.onListChanged();
					mDownloadList.downloadNextBook();
					if (mCurBookList == mMyBookList) mShelfPane.updateShelf(true);
					else mShelfPane.updateShelf(false);
				}
				break;
			case 6:
				{
					String str = String.format("【%s】下载失败！", c.bookName);
					Toast.makeText(getContext(), str, Toast.LENGTH_SHORT).show();
					// On failure the book stays in the list, but the queue still moves on.
					mDownloadList.downloadNextBook();
				}
				break;
			case 8:
				if (c.loading()) {
					Toast.makeText(getContext(), "正在下载中！", Toast.LENGTH_SHORT).show();
				}
				break;
			case 17:
				{
					BookCatalog pack = mMyBookList.add2MyShelf(c);
					c.onListChanged();
					// refresh shelf view
					if (mCurBookList != pack) pack.load();
					else mShelfPane.updateShelf(true);
				}
				break;
			case 18:
				if (c.loading()) c.stopDownload();
				// If the deleted book's id is the one the package uses as its own id, the package
				// takes child 1's id. The count above 1 check makes sure child 1 exists.
				if (mCurBookList != mMyBookList && mCurBookList.getCount() > 1 && mCurBookList.bookId == c.bookId) {
					BookCatalog secondBook = mCurBookList.getChild(1);
					mCurBookList.bookId = secondBook.bookId;
				}
				mCurBookList.removeBook(c);
				// also drop it from the download list
				mDownloadList.removeBook(c);
				c.deleteBook();
				c.onListChanged();
				// A package emptied by the delete is removed from its parent, and the parent is
				// shown instead. The my-shelf root is never removed this way.
				if (mCurBookList != mMyBookList && mCurBookList.getCount() == 0) {
					BookCatalog parent = mCurBookList.parentCatalog;
					parent.removeBook(mCurBookList);
					mShelfPane.updateShelf(parent);
				}
				else mShelfPane.updateShelf(true);
				break;
			case 19:
				{
					// arg2 > 0 means delete; otherwise it is passed on as false.
					boolean bDelete = (msg.arg2 > 0);
					c.batchDelete(bDelete);
					mBookCatalog.update();
					if (mCurBookList == c) {
						if (!c.isMyShelfRoot() && c.getCount() == 0) {
							mMyBookList.remove(c.bookId);
							mMyBookList.load();
						}
						else mShelfPane.updateShelf(bDelete);
					}
				}
				break;
			case 21:
				{
					int nNetType = getNetworkType();
					if (c.loaded()) ;
					else if (nNetType == 0) {
						c.mLoadState = BookCatalog.LoadState.Stopped;
						mShelfPane.updateShelf(false);
						Toast.makeText(getContext(), "您当前没有网络，不能下载书籍！", Toast.LENGTH_SHORT).show();
					}
					else if (nNetType == 1 && mAskDownload) {
		                final BookCatalog book = c;
		        		new AlertDialog.Builder(getContext())
		        		.setMessage("当前网络是移动网络，是否确定下载书籍？")
		        		.setPositiveButton("是", new DialogInterface.OnClickListener() {			 
		        		    @Override
		        		    public void onClick(DialogInterface dialog, int i) {
		        		        dialog.dismiss();
		        		        mAskDownload = false;
		        		        book.loadBook();
		        		    }
		        		}).setNegativeButton("否", new DialogInterface.OnClickListener() {			 
		        		    @Override
		        		    public void onClick(DialogInterface dialog, int i) {
		        		        dialog.dismiss();
		        		        book.mLoadState = BookCatalog.LoadState.Stopped;
		        		        mShelfPane.updateShelf(false);
		        		    }
		        		}).show();
		        	}
					else c.loadBook();
				}
				break;
			case 23:
				// arg2 1 means added, 2 means the daily limit was reached, and 3 records share
				// statistics.
				if (nId2 == 1) {
					String strName = c.getBookName();
					if (strName != null && c.bookId != strName) {
						Toast.makeText(getContext(), "您成功添加点击书《" + strName + "》！", Toast.LENGTH_LONG).show();
					}
					else {
						Toast.makeText(getContext(), "您成功添加一本点击书！", Toast.LENGTH_LONG).show();
					}
				}
				else if (nId2 == 2) 
					Toast.makeText(getContext(), "您今天添加的点击书已达到最大数量，请明天再试！", Toast.LENGTH_LONG).show();
				else if (nId2 == 3) {
					MyStatService.onGetShare(getContext(), NorlazaService.uid);
					MyStatService.onGetShareBook(getContext(), c.bookId);
				}
				break;
			case 22:
				Toast.makeText(getContext(), "您添加的点击书《" + c.getBookName() + "》已存在！", Toast.LENGTH_LONG).show();
				break;
			case 2:
				if (nId2 == 1) {
					c.parentCatalog.addChild(c);
					mBookCatalog.update(c);
					// In offline mode, the first child added to catalog id 1 becomes the hot item
					// and is loaded.
					if (AppSetting.isOffline() && c.parentCatalog.id == 1 && c.parentCatalog.getCount() == 1) {
						mBookCatalog.setHotItem(c);
						c.load();
					}
				}
				else {
					mBookCatalog.update();
					mShelfPane.updateShelf(c);
				}
				break;
			case 256:
				Toast.makeText(getContext(), c.bookDesc, Toast.LENGTH_LONG).show();
				break;
			case 512:
				mDownloadList.onReconnected(nId2 == 1);
				break;
			}
			super.handleMessage(msg);
		}    	
    };
    BookCatalog mSoundBookCatalog = BookCatalog.mSoundBookCatalog;
    BookCatalog mCartonBookCatalog = BookCatalog.mCartonBookCatalog;
    BookCatalog mMyBookList = BookCatalog.mMyBookList;
    BookCatalog mDownloadList = BookCatalog.mDownloadList;
    private BookCatalog mCurBookList = BookCatalog.mMyBookList;
    private BookShelfPane mShelfPane;
    private BookCatalogPane mLeftPane;
    
    void openNorlaza(BookCatalog c) {
    	if (!c.checkDate()) {
			Toast.makeText(getContext(), "电子书已过期！", Toast.LENGTH_LONG).show();
			return;
    	}
		// Thumbnails are only released after the expiry check passes, so an expired book leaves
		// the shelf unchanged.
		mCurBookList.stopLoadThumbs();
		mCurBookList.removeThumbs();
		
		// When opening fails, the book's key file is deleted.
		if (!((NorlazaShelfActivity)getContext()).openNorlaza(c)) {
			File file = c.getKeyFile();
			file.delete();			
		}
		else {
			// clear the new-book marker and refresh the shelf
			final BookCatalog book = c;
			// The new-book marker is deleted off the UI thread. The refresh goes back through
			// sendMessage(1).
			Thread t = new Thread() {
				@Override 
				public void run() {
					File file = book.getNewFile();
					if (file.exists()) {
						file.delete();
						book.mNewFile = false;						
						mCurBookList.sendMessage(1);
					}
				}
			};
			t.start();
		}
    }
    
    public void onBatchDelete() {
    	if (mCurBookList.isMyShelf()) {
    		mShelfPane.enterBatchDelete();
    	}
    }
    
    void switchShelf() { 
    	mOnlineShelf = !mOnlineShelf;
    	mBookCatalog.update();
    	// My shelf and the download list do not change with the online/offline switch.
    	if (mCurBookList.isMyShelf() || mCurBookList.isDownloadList()) {}
    	else {
    		mShelfPane.onSwitchShelf();
    	}
    }
    void switchSpineShelf() {
    	mShelfPane.onSwitchSpineShelf();
    }
    boolean isSpineShelf() {
    	return false;
    }
    boolean isOnlineShelf() {
    	return mOnlineShelf;
    }
    public boolean isMyShelf() {
    	return mCurBookList.isMyShelf();
    }
    /**
     * Returns false at the top level, so the back key falls through to the activity.
     */
    boolean onReturn() { 
    	if (mCurBookList.isPackage() || (mCurBookList.isMyShelf() && !mCurBookList.isMyShelfRoot())) {
    		BookCatalog parent = mCurBookList.parentCatalog;
    		parent.load();
    		return true;
    	}
    	return false;
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return onReturn();
		}
		return false;
	}
	
	HelpView mHelpView;
	void showHelpView() { 
		mHelpView.setVisibility(VISIBLE);		
	}
	void showGuideView() {
		mHelpView.setGuide();
		mHelpView.setVisibility(VISIBLE);		
	}
	
	ActivationView mActivationView;
	void showActivationView() { mActivationView.setVisibility(VISIBLE); }
	
	/**
	 * Reposts itself every 500 ms while the download list is current, and stops once another list
	 * is shown.
	 */
	Runnable updateThread = new Runnable() {		
		@Override
		public void run() {
			System.out.println("updateThread");
			if (mCurBookList.isDownloadList()) {
				mShelfPane.updateShelf(false);
				mHandler.postDelayed(updateThread, 500);
			}
		}		
	};
	
	/**
	 * Consumes every touch so it does not reach views beneath the shelf.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return true;
    }
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
    	int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
    	int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
    	int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
     	
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	super.onLayout(changed, l, t, r, b);
    }
}
