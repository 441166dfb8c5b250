/*
 * Builds the bookshelf screen as a FrameLayout: a catalog pane and a shelf pane sit side by side,
 * and an activation overlay and a help overlay are stacked above them, hidden at start. Catalog
 * objects report downloads, additions, removals, batch deletes and catalog fetches by sending
 * messages to mHandler, which the constructor installs as BookCatalog.mHandler. The handler
 * updates the download queue and the my-shelf list, then refreshes the shelf pane.
 * BookShelfPane.updateShelf(BookCatalog) changes which list is shown, and getList picks which of
 * its books appear according to the online/local switch. The shelf pane shows that list twice in a
 * two-page pager, once as cover rows and once as spine rows; each row fetches its thumbnails on a
 * worker thread into its own synchronized map and redraws through postInvalidate.
 */
package com.norlaza;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.norlaza.Shelf.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

/*
 * Book shelf view with its shelf pane, grid and item views, and the drawing,
 * touch and download-state code for the items.
 */
public class NorlazaShelf extends FrameLayout {
	/**
	 * The constructor replaces this default before any view is built, so the catalog pane's width,
	 * and the logo height taken from it, come from the screen width instead.
	 */
	private int mLeftPaneWidth = 220;
	private int mLogoHeight = 100;
	
	/**
	 * Height of the button row at the bottom of the catalog pane. The constructor sets it to 8% of
	 * the screen width, so a 1280 px wide screen gives 102 px. It is forced to 0 when the app runs
	 * offline.
	 */
	private int mCatalogBottomHeight = 110;
	/**
	 * Height of the shelf header. The constructor sets it to 8% of the screen height, so 800 px
	 * gives 64 px. The header text size and the help overlay's tap test also read it.
	 */
	private int mHeaderHeight = 40;
	
	private LinearLayout mShelfView;
	private BookCatalogView3 mBookCatalog;
	/**
	 * One popup slot shared by every shelf menu and detail view. Each show replaces the reference,
	 * and the dismiss callbacks close whichever popup is stored here at that moment.
	 */
	PopupWindow popup;
	/**
	 * Flipped by switchShelf. getList uses it to choose between all books and downloaded books
	 * only, and the catalog list uses it to choose which count to print.
	 */
	boolean mOnlineShelf = true;
	
	/**
	 * Static, so once the user confirms a download on a mobile network the prompt stays off for
	 * every shelf instance for the rest of the process.
	 */
	static boolean mAskDownload = true;
	
    public NorlazaShelf(Context context) {    
        super(context);
        
        // get device info
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        
        // Multiplying by 0 gives 0 px on every device, so the catalog pane gets no width and the
        // logo height, 45% of this, is also 0.
        mLeftPaneWidth = (int)(dm.widthPixels * 0);
        mCatalogBottomHeight = (int)(dm.widthPixels * 0.08);
        mLogoHeight = (int)(mLeftPaneWidth * 0.45);
        
        // Must be computed before BookShelfPane is created, because that constructor sizes its
        // header with this value.
        mHeaderHeight = (int)(dm.heightPixels * 0.08);
        	
        // Field initializers run before this constructor body, so mHandler already exists here.
        // Catalogs post every event to it from now on, and because the Handler was created on the
        // thread building this view, the events are handled on that thread's looper.
        BookCatalog.mHandler = mHandler;
        
        // init views        
	    mShelfPane = new BookShelfPane(context);
	    // BookCatalogPane's constructor also assigns mBookCatalog, which the handler calls later,
	    // so the pane must exist before any catalog message can arrive.
	    mLeftPane = new BookCatalogPane(context);
	    mShelfView = new LinearLayout(context);
	    // The left pane is added first, so it takes the leftmost slot of the horizontal
	    // LinearLayout, and the shelf pane fills the rest.
	    mShelfView.addView(mLeftPane);
	    mShelfView.addView(mShelfPane);
	    this.addView(mShelfView);
	    // layout
	    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(mLeftPaneWidth, LayoutParams.MATCH_PARENT);
	    mLeftPane.setLayoutParams(lparams);
	    
	    LinearLayout.LayoutParams sparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    mShelfPane.setLayoutParams(sparams);
	    
	    // The overlays are added after the shelf, so the FrameLayout draws them on top. They start
	    // invisible and are shown only by showActivationView, showHelpView and showGuideView.
	    mActivationView = new ActivationView(getContext());
	    this.addView(mActivationView);
	    mActivationView.setVisibility(View.INVISIBLE);
	    
	    mHelpView = new HelpView(getContext());
	    this.addView(mHelpView);
	    mHelpView.setVisibility(View.INVISIBLE);
    }   
    
    /**
     * Returns 0 when there is no active network, 1 for mobile and 2 for Wi-Fi; any other
     * connection type also gives 0. The BOOKDOWNLOAD_ASK case branches on this value.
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
    
    private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message is expected to carry a BookCatalog in obj. arg2 carries a per-message
			// detail, such as the batch-delete flag or the import result.
			BookCatalog c = (BookCatalog)msg.obj;
			int nId2 = msg.arg2;
			switch(msg.what) {
			case BookCatalog.BOOKKEYDOWNLOADED:
				// The book's key file has arrived, so the book is opened now; openNorlaza checks
				// the expiry date first.
				openNorlaza(c);
				break;
			case BookCatalog.UPDATEBOOKSHELF:
				// Switches the shelf to catalog c and rebuilds both list views.
				mShelfPane.updateShelf(c);
				break;
			case BookCatalog.THUMBDOWNLOADED:
				// A new thumbnail matters only if its catalog is the one on screen, and then only
				// a redraw is needed, not a recount.
				if (mCurBookList == c) mShelfPane.updateShelf(false);
				break;
			case BookCatalog.BOOKDOWNLOADING:
				// Progress updates redraw only when the downloading book belongs to the list
				// currently shown.
				if (mCurBookList.hasChild(c)) mShelfPane.updateShelf(false);
				break;
			case BookCatalog.CATALOGDOWNLOADING:
				mShelfPane.updateHeader();
				break;
			case BookCatalog.BOOKDOWNLOADED:
				{
					// The statistics calls come before the list changes so the counters are
					// recorded even if a later step fails.
					MyStatService.onDown(getContext(), NorlazaService.uid);
					MyStatService.onDownBook(getContext(), c.bookId);
					String strSuc = String.format("【%s】下载成功！", c.bookName);
					Toast.makeText(getContext(), strSuc, Toast.LENGTH_SHORT).show();
					// The finished book leaves the queue by id, and downloadNextBook starts the
					// next queued book so downloads run one after another.
					mDownloadList.remove(c.bookId);
					c.onListChanged();
					mDownloadList.downloadNextBook();
					// On my shelf the row layout is rebuilt, so rows rebind and fetch their
					// thumbnails again. Any other list only redraws, since its contents did not
					// change.
					if (mCurBookList == mMyBookList) mShelfPane.updateShelf(true);
					else mShelfPane.updateShelf(false);
				}
				break;
			case BookCatalog.BOOKDOWNLOADFAILED:
				{
					String str = String.format("【%s】下载失败！", c.bookName);
					Toast.makeText(getContext(), str, Toast.LENGTH_SHORT).show();
					// A failed book still advances the queue, so one failure does not stop the
					// remaining downloads.
					mDownloadList.downloadNextBook();
				}
				break;
			case BookCatalog.BOOKDOWNPAUSERESUME:
				// The toast shows only while c is still loading after the pause/resume toggle.
				if (c.loading()) {
					Toast.makeText(getContext(), "正在下载中！", Toast.LENGTH_SHORT).show();
				}
				break;
			case BookCatalog.BOOKADDED:
				{
					// add2MyShelf returns the catalog that now holds the book. If that catalog is
					// not on screen it is loaded; otherwise the current view is rebuilt to show
					// the new entry.
					BookCatalog pack = mMyBookList.add2MyShelf(c);
					c.onListChanged();
					// refresh shelf view
					if (mCurBookList != pack) pack.load();
					else mShelfPane.updateShelf(true);
				}
				break;
			case BookCatalog.BOOKREMOVED:
				// The download is stopped before the files are deleted below.
				if (c.loading()) c.stopDownload();
				// Inside a set other than the my-shelf root object, the set's bookId follows one
				// of its books. If that book is being removed and another remains, the id moves to
				// the second child. For example, a set [A, B, C] with bookId A becomes bookId B.
				if (mCurBookList != mMyBookList && mCurBookList.getCount() > 1 && mCurBookList.bookId == c.bookId) {
					BookCatalog secondBook = mCurBookList.getChild(1);
					mCurBookList.bookId = secondBook.bookId;
				}
				mCurBookList.removeBook(c);
				// also drop it from the download list
				mDownloadList.removeBook(c);
				c.deleteBook();
				c.onListChanged();
				// A set left empty is removed from its parent and the parent is shown. Otherwise
				// the current list is rebuilt in place.
				if (mCurBookList != mMyBookList && mCurBookList.getCount() == 0) {
					BookCatalog parent = mCurBookList.parentCatalog;
					parent.removeBook(mCurBookList);
					mShelfPane.updateShelf(parent);
				}
				else mShelfPane.updateShelf(true);
				break;
			case BookCatalog.BOOKBATCHDELETED:
				{
					// arg2 > 0 marks a confirmed delete (the header's OK button sends true) and 0
					// marks a cancel (Cancel sends false); batchDelete receives this flag.
					boolean bDelete = (msg.arg2 > 0);
					c.batchDelete(bDelete);
					mBookCatalog.update();
					if (mCurBookList == c) {
						// A sub-folder of my shelf emptied by the delete is dropped from
						// mMyBookList and the my-shelf root is loaded. The root itself, or a
						// folder with books left, is refreshed: fully after a delete, redraw only
						// after a cancel.
						if (!c.isMyShelfRoot() && c.getCount() == 0) {
							mMyBookList.remove(c.bookId);
							mMyBookList.load();
						}
						else mShelfPane.updateShelf(bDelete);
					}
				}
				break;
			case BookCatalog.BOOKDOWNLOAD_ASK:
				{
					int nNetType = getNetworkType();
					// An already-loaded book needs no download, so this case does nothing for it.
					if (c.loaded()) ;
					else if (nNetType == 0) {
						// With no network the book is marked Stopped so its button shows the idle
						// state again, and a toast explains why.
						c.mLoadState = BookCatalog.LoadState.Stopped;
						mShelfPane.updateShelf(false);
						Toast.makeText(getContext(), "您当前没有网络，不能下载书籍！", Toast.LENGTH_SHORT).show();
					}
					else if (nNetType == 1 && mAskDownload) {
		                // A final copy is needed because the dialog listeners are anonymous
		                // classes that run after this method returns.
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
			case BookCatalog.BOOKIMPORTED:
				// arg2 is 1 for a successful import, 2 when the daily import limit is reached, and
				// 3 for a book received from a share, which only updates statistics.
				if (nId2 == 1) {
					String strName = c.getBookName();
					// The message names the book when getBookName returns a name that is not the
					// very same string object as the id; otherwise a generic success message is
					// shown.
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
			case BookCatalog.BOOKEXISTED:
				Toast.makeText(getContext(), "您添加的点击书《" + c.getBookName() + "》已存在！", Toast.LENGTH_LONG).show();
				break;
			case BookCatalog.CATALOGDOWNLOADED:
				// With arg2 equal to UPDATEBOOKSHELF, c is a freshly fetched child catalog. It is
				// attached to its parent and the catalog list redraws; the shelf itself is not
				// switched.
				if (nId2 == BookCatalog.UPDATEBOOKSHELF) {
					c.parentCatalog.addChild(c);
					mBookCatalog.update(c);
					// When offline and c is the first child of the catalog with id 1, c is
					// highlighted in the sound-book list and loaded, so that catalog opens without
					// a tap.
					if (AppSetting.isOffline() && c.parentCatalog.id == 1 && c.parentCatalog.getCount() == 1) {
						mBookCatalog.setHotItem(c);
						c.load();
					}
				}
				else {
					// Any other completed catalog fetch redraws both catalog lists and shows c on
					// the shelf.
					mBookCatalog.update();
					mShelfPane.updateShelf(c);
				}
				break;
			case BookCatalog.CATALOG_ERROR:
				// The catalog's bookDesc carries the error text in this message.
				Toast.makeText(getContext(), c.bookDesc, Toast.LENGTH_LONG).show();
				break;
			case BookCatalog.CATALOG_RECONNECTED:
				// arg2 == 1 is passed on as a boolean flag.
				mDownloadList.onReconnected(nId2 == 1);
				break;
			}
			super.handleMessage(msg);
		}    	
    };
    /**
     * These fields copy the static BookCatalog references once, when the view is constructed. The
     * shelf starts on my shelf.
     */
    BookCatalog mSoundBookCatalog = BookCatalog.mSoundBookCatalog;
    BookCatalog mCartoonBookCatalog = BookCatalog.mCartoonBookCatalog;
    BookCatalog mMyBookList = BookCatalog.mMyBookList;
    BookCatalog mDownloadList = BookCatalog.mDownloadList;
    private BookCatalog mCurBookList = BookCatalog.mMyBookList;
    private BookShelfPane mShelfPane;
    private BookCatalogPane mLeftPane;
    
    void openNorlaza(BookCatalog c) {
    	// An expired book is refused before anything else changes.
    	if (!c.checkDate()) {
			Toast.makeText(getContext(), "电子书已过期！", Toast.LENGTH_LONG).show();
			return;
    	}
		// Thumbnail loading is stopped and the cached thumbnails of the current list are released
		// before the reader opens.
		mCurBookList.stopLoadThumbs();
		mCurBookList.removeThumbs();
		
		// The context must be a NorlazaShelfActivity, or this cast throws. When the activity
		// refuses to open the book, the key file is deleted, so the next tap finds no key and
		// onItemClick downloads it again.
		if (!((NorlazaShelfActivity)getContext()).openNorlaza(c)) {
			File file = c.getKeyFile();
			file.delete();			
		}
		else {
			// clear the new-book marker and refresh the shelf
			final BookCatalog book = c;
			// The new-book marker is deleted off the UI thread. The refresh goes back through
			// sendMessage(UPDATEBOOKSHELF).
			Thread t = new Thread() {
				@Override 
				public void run() {
					File file = book.getNewFile();
					// The refresh message is sent only when a new-book marker existed, so opening
					// an already-seen book does not rebuild the shelf.
					if (file.exists()) {
						file.delete();
						book.mNewFile = false;						
						mCurBookList.sendMessage(BookCatalog.UPDATEBOOKSHELF);
					}
				}
			};
			t.start();
		}
    }
    
    public void onBatchDelete() {
    	// Batch delete is offered only on my shelf; on any other list the call does nothing.
    	if (mCurBookList.isMyShelf()) {
    		mShelfPane.enterBatchDelete();
    	}
    }
    
    void switchShelf() { 
    	// Flipping the switch redraws the catalog counts. My shelf and the download list ignore
    	// the switch in getList, so only catalog lists are reloaded.
    	mOnlineShelf = !mOnlineShelf;
    	mBookCatalog.update();
    	if (mCurBookList.isMyShelf() || mCurBookList.isDownloadList()) {}
    	else {
    		mShelfPane.onSwitchShelf();
    	}
    }
    void switchSpineShelf() {
    	// Toggles the pager between the cover page and the spine page.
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
    boolean onReturn() { 
    	// Inside a set, or a sub-folder of my shelf, the parent catalog is loaded and true is
    	// returned, so the back key is used up. At a top-level list, false lets the activity
    	// handle back.
    	if (mCurBookList.isPackage() || (mCurBookList.isMyShelf() && !mCurBookList.isMyShelfRoot())) {
    		BookCatalog parent = mCurBookList.parentCatalog;
    		parent.load();
    		return true;
    	}
    	return false;
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is handled here, and only through onReturn.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return onReturn();
		}
		return false;
	}
	
	HelpView mHelpView;
	void showHelpView() { 
		// Shows the help overlay at whatever page index it currently holds.
		mHelpView.setVisibility(VISIBLE);		
	}
	void showGuideView() {
		// setGuide moves the overlay to guide page 1 before it becomes visible, so the guide pages
		// appear instead of the button hints.
		mHelpView.setGuide();
		mHelpView.setVisibility(VISIBLE);		
	}
	
	ActivationView mActivationView;
	void showActivationView() { mActivationView.setVisibility(VISIBLE); }
	
	/**
	 * Refreshes the download list every 500 ms while it is shown. When another list is shown it
	 * does not post itself again, so the loop ends by itself. updateShelf(BookCatalog) removes any
	 * pending run before posting, so only one chain runs at a time.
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
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches that no child consumes stop here instead of reaching the views underneath.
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

	/**
	 * Right-hand pane: a header above a two-page pager. Page 0 shows the current list as cover
	 * rows and page 1 as spine rows. It loads the shelf bitmaps once and holds the sizes,
	 * batch-delete flag and long-press flag that all rows read.
	 */
	class BookShelfPane extends LinearLayout {
		/**
		 * Height in pixels of the front board at the bottom of each shelf row. It is drawn
		 * unscaled and is included in every row height.
		 */
		final private int mBoardThick;
		/**
		 * Size of the spine image, 54 by 477. mSpineZoom scales it so one spine is half the screen
		 * height.
		 */
		final private int mSpineWidth;
		final private int mSpineHeight;
		Bitmap bmBody;
		/**
		 * Cover box size in dp. calcRows multiplies it by the screen density to get pixels.
		 */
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
		

		private int mButtonSize;
		/**
		 * Set when a long press opens the book menu, and cleared on the next touch down or up. The
		 * grid cell skips drawing the pressed book while it is set.
		 */
		boolean mLongPressed;
		/**
		 * In batch-delete mode, rows draw a delete marker on every book of my shelf, and a tap
		 * toggles that book's mark instead of opening it.
		 */
		boolean mBatchDelete; //是否批量删除模式

		
		/**
		 * Grid of single-book cells: each cell is a BookShelfItem that draws a one-item board for
		 * the book at its position. It shares the pane's bitmaps and flags, and keeps its own
		 * layout fields and selected index.
		 */
		class MyGridView extends GridView {
			private int mItemWidth = 100;
			private int mItemHeight = 135;
			private int mItemSpaceX = 60;

			
			int mRowHeight;
			/**
			 * Index of the touched book in getList, or -1 when nothing is selected.
			 */
			int mSelItem = -1; 
			int mNewCoverSpace;
			int mBeginLeft;
			boolean mSpineShelf; //是否使用竖着的书脊样式
			
			public MyGridView(Context context, boolean bSpineShelf) {
				super(context);
				mSpineShelf = bSpineShelf;
				setAdapter(new ShelfAdapter());
			}
			
			/**
			 * One grid cell. It draws the shelf board and the book at mPos with its overlays, and
			 * caches that book's cover in mThumbs, filled by a worker thread. Touch handling
			 * stores the selected index and touch point before the click listeners read them.
			 */
			class BookShelfItem extends LinearLayout implements OnDragListener {
				int mPos = 0;
				private Paint mPaint;
				/**
				 * The other paints are kept as fields and set up once in the constructor, so
				 * drawing does not allocate them per frame.
				 */
				private Paint mPaint2 = new Paint();// for circles and progress bar
				private Paint mPaint3 = new Paint();// for arc
				private Paint mPaint4 = new Paint();// for book names and download text
				private Paint mPaint5 = new Paint();
				
				GradientDrawable shadow; // 封面边的阴影
				
				int mLastX =0;
				int mLastY =0;
				
				/**
				 * Synchronized because loadThumb's worker thread writes into the map while onDraw
				 * reads it on the UI thread.
				 */
				Map<String, Bitmap> mThumbs = Collections.synchronizedMap(new HashMap<String, Bitmap>());
				
				public BookShelfItem(Context context) {
					super(context);
					setWillNotDraw(false);
					mPaint = new Paint();
					mPaint.setStyle(Style.FILL);
					mPaint.setColor(Color.WHITE);
					mPaint.setTextSize(15);
					mPaint.setTextAlign(Align.CENTER);
					mPaint2.setColor(Color.WHITE);
					mPaint2.setStyle(Style.FILL);
					mPaint2.setAntiAlias(true);
					mPaint3.setColor(0xFFFF9017);
					mPaint3.setStrokeWidth(6);
					mPaint3.setAntiAlias(true);
					mPaint3.setStyle(Style.STROKE);
					mPaint4.setTextAlign(Align.CENTER);
					mPaint4.setAntiAlias(true);
					mPaint4.setTextSize(20);
					mPaint4.setColor(Color.BLACK);
					mPaint5.setColor(Color.BLACK);
					mPaint5.setStyle(Style.FILL);
					mPaint5.setAlpha(145);
					// Dark gray fading to transparent from left to right. drawItem places it as a
					// 5 px strip along the cover's right edge.
					shadow = new GradientDrawable(Orientation.LEFT_RIGHT, new int[] { 0xb0333333, 0x00333333 });
					setOnDragListener(this);
					// A long press acts only when a book index was recorded by the touch handler.
					// On my shelf it opens the menu for a book, not a folder. On the download list
					// it asks whether to cancel. Returning false otherwise lets the normal click
					// run.
					setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							if (mSelItem < 0)
								return false;
							if (mCurBookList.isMyShelf()) {
								BookCatalog c = mCurBookList.getChild(mSelItem);
								if (c.isBook()) {
									mLongPressed = true;
									showShelfMenu(c);
									return true;
								}
							} else if (mCurBookList.isDownloadList()) {
								new AlertDialog.Builder(getContext()).setMessage("是否取消下载？")
								.setPositiveButton("是", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										stopDownload();
									}
								}).setNegativeButton("否", null).show();
								return true;
							}
							return false;
						}
					});
					// A loaded book opens through onItemClick. For a book not yet loaded, a tap
					// inside the round progress button, tested with the point saved by
					// onTouchEvent, toggles pause and resume and asks for a shelf refresh.
					setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (mSelItem < 0)
								return;
							BookCatalog c = getList().get(mSelItem);
							if (c.loaded())
								onItemClick(c);
							else if (isInButton(mLastX, mLastY)) {
								c.pauseResume();
								mCurBookList.sendMessage(BookCatalog.UPDATEBOOKSHELF);
							}
						}
					});
				}
				
				// clears the selected item when a drag ends
				@Override
				public boolean onDrag(View v, DragEvent event) {
					// Every drag event is reported as not handled; the only effect is clearing the
					// selection when a drag ends.
					int action = event.getAction();
					switch (action) {
					case DragEvent.ACTION_DROP:
						Log.d("onDrag", "ACTION_DROP");
						break;
					case DragEvent.ACTION_DRAG_ENDED:
						mSelItem = -1; // clear selected item
						break;
					}
					return false;
				}
				
				
				void showShelfMenu(BookCatalog c) {
					// The popup covers the whole pane with a transparent background, so ShelfMenu
					// paints its own dim layer and catches taps outside its box. Focusable lets
					// the popup take key and touch focus.
					ShelfMenu sm = new ShelfMenu(getContext(), c);
					int nWidth = BookShelfPane.this.getWidth();
					int nHeight = BookShelfPane.this.getHeight();
					popup = new PopupWindow(sm, nWidth, nHeight);
					popup.setContentView(sm);
					popup.setFocusable(true);
					popup.setBackgroundDrawable(new ColorDrawable(0x0));
					
					// An exception from showing the popup is printed and ignored, so the shelf
					// keeps working without the menu.
					try {
					popup.showAtLocation(BookShelfPane.this,
							Gravity.CENTER, 0, 0);
					popup.update();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				/**
				 * Called whenever the adapter binds this cell to a position. Only the cached cover
				 * of the book now at nPos is kept and every other cover is dropped, so a recycled
				 * cell never draws a stale cover. If nothing is left cached, loading starts.
				 */
				void setPos(int nPos, boolean bUpdate) {
					if ( mPos != nPos || bUpdate ) {
						;
					}
					mPos = nPos; 
					if ( !mThumbs.isEmpty() ) {
						Map<String, Bitmap> map = new HashMap<String, Bitmap>();
						//get current book list
						ArrayList<BookCatalog> list = getList();
						list.size();
						//keep only the cover of the book at the new position
						BookCatalog item = list.get(nPos);
						Bitmap bmCover = mThumbs.get(item.bookId);
						if ( bmCover != null )
							map.put(item.bookId, bmCover);
						mThumbs.clear();
						mThumbs.putAll(map);
					} 
					if ( mThumbs.isEmpty() ) {
						loadThumb();
					}
				}

				
				/**
				 * When no cover is cached, this returns the shared spine or default-cover bitmap,
				 * so drawing always has a bitmap to scale.
				 */
				Bitmap getThumb(BookCatalog item) {
					Bitmap bm = mThumbs.get(item.bookId);
					if ( bm == null ) 
						if ( mSpineShelf )
							bm = bmSpine;
						else 
							bm = bmDefaultCover;

					return bm;
				}

				Boolean hasThumb(String bookId) { return null != mThumbs.get(bookId); }
		
				/**
				 * Each call starts a new thread that asks the current list to load one thumbnail,
				 * starting at mPos, into mThumbs, then requests a redraw on the UI thread with
				 * postInvalidate.
				 */
				void loadThumb() { 
					Thread t = new Thread() {
						@Override
						public void run(){
							int nStart = mPos;
							ArrayList<BookCatalog> list = getList();
							mCurBookList.loadThumbs(list, nStart, 1, mSpineShelf, mThumbs);
							postInvalidate();
						} };
					t.start();
				}	
				
				
				@Override
				protected void onDraw(Canvas canvas) {
					super.onDraw(canvas);
					int nWidth = getWidth(); // 宽
					int nHeight = getHeight(); // 高
					
					Rect src = null;
					Rect dst = null;
					Rect src_left = null;
					Rect src_right = null;
					
					int nBodyTop;
					int nBodyWidth = bmBody.getWidth();
					int nBodyHeight = bmBody.getHeight();
					int nRows = 1;
					
					nBodyTop = 0;
					// 书架之底片出上部
					
					src = new Rect(0, 0, nBodyWidth, nBodyHeight-mBoardThick);				
					Rect src_b = new Rect(0,nBodyHeight-mBoardThick, nBodyWidth, nBodyHeight); 
					Rect src_left_b = new Rect(0, nBodyHeight-mBoardThick, nBodyWidth, nBodyHeight);
					Rect src_right_b = new Rect(0, nBodyHeight-mBoardThick, nBodyWidth, nBodyHeight);
					src_left = new Rect(0, 0, nBodyWidth, nBodyHeight - mBoardThick);
					src_right = new Rect(0, 0, nBodyWidth, nBodyHeight - mBoardThick);
					dst = new Rect(0, nBodyTop, nWidth, mRowHeight + nBodyTop);
					
					for ( int i = 0; i < nRows; i++ ) {
						//set body
						dst.set(0, nBodyTop, nWidth, mRowHeight + nBodyTop-mBoardThick);
						canvas.drawBitmap(bmBody, src, dst, mPaint);
			      //set left book leg
						dst.top = dst.bottom - mRowHeight;
						dst.right = dst.left + bmLeft.getWidth();
						canvas.drawBitmap(bmLeft, src_left, dst, mPaint);
			      //set right book leg
						dst.left = nWidth - bmRight.getWidth();
						dst.right = nWidth;
						canvas.drawBitmap(bmRight, src_right, dst, mPaint);
						//set bottom
						dst.set(0, mRowHeight + nBodyTop-mBoardThick, nWidth, mRowHeight + nBodyTop);
						canvas.drawBitmap(bmBody, src_b, dst, mPaint);
						// set left leg in bottom
						dst.right = dst.left + bmLeft.getWidth();
						canvas.drawBitmap(bmLeft, src_left_b, dst, mPaint);
						//set right leg in bottom
						dst.left = nWidth - bmRight.getWidth();
						dst.right = nWidth;
						canvas.drawBitmap(bmRight, src_right_b, dst, mPaint);

						nBodyTop += mRowHeight;
					}
					
					// draw icon
	         if ( mCurBookList != null ) {
	        	 	int nLeft = mBeginLeft;
				 // The top edge of the board is the baseline every cover stands on; the cover box
				 // spans mItemHeight above it.
				 int nCurTop = mRowHeight-mBoardThick;
				 	Rect dstImage = new Rect();
	        	 	ArrayList<BookCatalog> aryChildren = getList();
	        	 	aryChildren.size();
				 	
				 	int idx = mPos;
				 	
						if ( !(mLongPressed && mSelItem == idx) ) {
							BookCatalog item = aryChildren.get(idx);
							dstImage.set(nLeft, nCurTop - mItemHeight, nLeft + mItemWidth, nCurTop);
							nLeft += mItemWidth + mNewCoverSpace;
							// Draw an item to be a book or an icon/picture.
							drawItem(canvas, item, dstImage);
						}
				} 
					
				}
				/**
				 * Fits the cover into the item box without distortion, then adds overlays by item
				 * type and list type. A wider cover fills the width and stays bottom-aligned; a
				 * taller one fills the height and is centred. For a 100×135 box, a 200×200 cover
				 * becomes 100×100, and a 100×200 cover becomes 67×135 shifted right by 16.
				 */
				void drawItem(Canvas canvas, BookCatalog item, Rect dstImage) {
			         	int nWidth = getWidth(); // 宽
						int nHeight = getHeight(); // 高
						int nBodyWidth = bmBody.getWidth();
						int nBodyHeight = bmBody.getHeight();
						String strName;
		            	 	boolean isDownloadList = mCurBookList.isDownloadList(); 
		            	 	boolean isMyBookList = mCurBookList.isMyShelf(); 
		            	 	boolean isOffline = AppSetting.isOffline();
		            	 	Bitmap bmCover = getThumb(item);
		               	int nCoverWidth = bmCover.getWidth();
		            	 	int nCoverHeight = bmCover.getHeight();
		            	 	float fWHScale = (float)nCoverWidth/nCoverHeight;
		            	 	float fScale = (float)mItemWidth / mItemHeight;
		            	 	//adjust the book cover size
		            	 	if ( fWHScale > fScale ) {
		            	 		nCoverWidth = mItemWidth;
		            	 		nCoverHeight = (int)(mItemWidth/fWHScale);
		            	 		dstImage.top = dstImage.bottom - nCoverHeight;
		            	 	} else {
		            	 		nCoverWidth = (int)(mItemHeight * fWHScale);
		            	 		nCoverHeight = mItemHeight;
		            	 		dstImage.left += (dstImage.width() - nCoverWidth ) /2;
		            	 		dstImage.right = dstImage.left + nCoverWidth;
		             	}
			    			// The shadow is drawn before the cover so it shows only to the right
			    			// of the cover's right edge, 5 px wide, starting 5 px below its top.
			    			shadow.setBounds(dstImage.right, dstImage.top+5, dstImage.right+5, dstImage.bottom);
			    			shadow.draw(canvas);		            	 		
			            	canvas.drawBitmap(bmCover, null, dstImage, null);
		             
		             // A folder shows the unread and sound marks on my shelf, or the downloaded
		             // and sound marks elsewhere. It shows a placeholder title when it has no
		             // cover, and always a count badge.
		             if ( !item.isBook() ) { // directory
		            	 if ( isMyBookList) {
	            	 		if ( item.isNewFile() ) {
	            	 			// The unread mark is placed with the downloaded mark's width, so
	            	 			// both marks share the same top-right anchor.
	            	 			canvas.drawBitmap(bmUnread, dstImage.right - bmDownloaded.getWidth() + 0, dstImage.top+0, null);
	            	 		}
		            	 	if ( item.isSoundBook() ) {
		            	 		canvas.drawBitmap(bmSoundBook, dstImage.left-5, dstImage.bottom-bmSoundBook.getHeight()+2, null);
	            	 		}
		            	} else {		            	 	
		            	 	//书籍目录显示是否下载过所有书
		            	 	if ( !isOffline && item.hasBookDownloaded() )
		            	 		canvas.drawBitmap(bmDownloaded, dstImage.right - bmDownloaded.getWidth() + 0, dstImage.top + 0, null);
		            	 	if ( item.isSoundBook() ) {
		            	 		canvas.drawBitmap(bmSoundBook, dstImage.left-5, dstImage.bottom-bmSoundBook.getHeight()+2, null);
	            	 		}	                	 		
	            	 	}
		            	 
		            	 	if ( !hasThumb(item.bookId) ) {
		            	 		strName = "套书";
		            	 		drawBookName(canvas, strName, dstImage, mSpineShelf);
		            	 	}
		            	 
		            	 	//to draw a circle number in top-right
		            	 	Paint.FontMetrics fm = mPaint.getFontMetrics();
		            	 	String strId = String.valueOf(item.getCount());
		            	 	float fNumWidth = mPaint.measureText(strId);
		            	 	float fNumHeight = fm.bottom-fm.top;
							fNumWidth = Math.max(fNumWidth, fNumHeight) / 2;;
							float x = dstImage.right, y = dstImage.top;
							if ( mSpineShelf ) {
								x = dstImage.left+dstImage.width()/2;
								y -= 5;
							}
							mPaint2.setColor(0xffffffff);
							canvas.drawCircle(x, y, fNumWidth+2, mPaint2);
							mPaint2.setColor(0xffff0000); //fill redcolor
							canvas.drawCircle(x, y, fNumWidth, mPaint2);
		            	 	// The baseline is the centre plus half the ascent-to-descent span,
		            	 	// minus 3 px, which puts the digits roughly in the middle of the disc.
		            	 	canvas.drawText(strId, x-1, y + (fm.descent-fm.ascent)/2 - 3, mPaint);
		               }
		            else { //item is a book
		            	if ( isDownloadList ) {
		    					// Progress bar on the download list: 8 px tall, ending 4 px above
		    					// the bottom of the board. A white track is drawn first, then a
		    					// fill of width × mLoadPercent, so 0.37 on a 100 px cover fills 37
		    					// px. The fill is red after a failure and green otherwise.
		    					Rect rectProgress = new Rect();
		    					rectProgress.bottom = dstImage.bottom + mBoardThick - 4; 
		    					rectProgress.top = rectProgress.bottom - 8; 
		    					rectProgress.left = dstImage.left;
		    					rectProgress.right = dstImage.right;
		    					mPaint2.setColor(0xffffffff);
		    					canvas.drawRect(rectProgress, mPaint2);
		    					rectProgress.right = rectProgress.left + (int) (rectProgress.width() * item.mLoadPercent);
		    					if ( item.failed() )
		    						mPaint2.setColor(0xffff0000);
		    					else
		    						mPaint2.setColor(0xff00ff00);
		    					canvas.drawRect(rectProgress, mPaint2);
		             } else if ( isMyBookList ) {
		            	 	//书籍下载前显示空白
		            	 	if ( !item.loaded() )
		            	 		canvas.drawRect(dstImage, mPaint5);
		            	 	//如果书籍封面不在缓存，绘制书名，否则书名已经在封面上了
		            	 	if ( !hasThumb(item.bookId) ) {
		            	 		strName = item.getBookName();
		            	 		drawBookName(canvas, strName, dstImage, mSpineShelf);
		            	 	}
		            	 	//大圈按钮
		            	 	if ( !item.loaded() ) {
			            	 	Rect rectBtn = getButtonRect(dstImage);
			            	 	drawProgress(canvas, item, rectBtn);
		            	 	}
			            	 if ( item.isNewFile() ) {
	            	 			canvas.drawBitmap(bmUnread, dstImage.right - bmDownloaded.getWidth() + 0, dstImage.top+0, null);
	            	 		}
		            	 	//绘制左下角音频文件标志
			            	 if ( item.isSoundBook() ) {
		            	 		canvas.drawBitmap(bmSoundBook, dstImage.left-5, dstImage.bottom-bmSoundBook.getHeight()+2, null);
	            	 		}
			            	 
			            	 //批量删除时，绘制删除图标
			            	 if ( mBatchDelete ) {
			            		 // The delete marker is centred on the cover's top-right corner.
			            		 // On the cover shelf it is moved left by half the cover width, so
			            		 // it sits over the top centre.
			            		 int xN = dstImage.right-bmDel.getWidth()/2, yN = dstImage.top-bmDel.getHeight()/2;
			            		 //平放的书，调整位置
			            		 if ( !mSpineShelf )
			            			 xN -= dstImage.width()/2;
			            		 if ( item.isDelete() )
			            			 canvas.drawBitmap(bmDel_hi, xN,  yN, null);
			            		 else
			            			 canvas.drawBitmap(bmDel, xN, yN, null);
			            	 }
		            } else { // other book lists
			            	 // On catalog lists a downloaded book gets the downloaded mark, except
			            	 // offline.
			            	 if ( !isOffline && item.loaded() )
								canvas.drawBitmap(bmDownloaded, dstImage.right - bmDownloaded.getWidth() + 0, dstImage.top + 0, null);
			            	 if ( item.isSoundBook() ) {
		            	 		canvas.drawBitmap(bmSoundBook, dstImage.left-5, dstImage.bottom-bmSoundBook.getHeight()+2, null);
	            	 		}
		            } 
	            }
				}
				
				/**
				 * Square button of side mButtonSize, centred horizontally, with its top a quarter
				 * of the size above the cover's centre. For a cover spanning 0–100 in both
				 * directions and a size of 33: left 34, right 67, top 42, bottom 75.
				 */
				Rect getButtonRect(Rect rect) {
					Rect rectNew = new Rect(rect);
	     			int nSize = mButtonSize;
					rectNew.left = rect.centerX() - nSize/2;
					if ( !mSpineShelf ) {
					} 
					rectNew.right = rectNew.left + nSize;
					rectNew.top = rect.centerY() - nSize/4; // 中央偏上四分之一按钮高度
					rectNew.bottom = rectNew.top + nSize;
					return rectNew;
				}
				
				protected void drawBookName(Canvas c, String strName, Rect rectImage, boolean bVertical) {
		   		 	// Vertical names go one character per line, starting a quarter of the way
		   		 	// down, for at most 9 characters. Text size is the height /12, or /14 for
		   		 	// names longer than 8: a 240 px spine gives 20 px, or 17 px for a 10-character
		   		 	// name, of which 9 are drawn.
		   		 	if ( bVertical ) { //被摆正的书边上的名字
		   		 		int x = rectImage.centerX() ;
						int y = rectImage.top + rectImage.height()/4;
						float TextSize = rectImage.height() / 12 ;
						if ( strName.length() > 8 ) {
							TextSize = rectImage.height() / 14;
						}
						mPaint4.setTextSize(TextSize);
						for ( int idx = 0; idx < strName.length() && idx <= 8; idx++ ) {
							String txt = strName.substring(idx, idx+1);
							c.drawText(txt, x, y, mPaint4);
							y += (int) TextSize;
						}
		   		 	} else { // 平放的书名
						// Flat covers use a text size of the cover width /5, with the first line
						// placed above the download button. Names of up to 4 characters take one
						// line; 5 to 7 split after 3; exactly 8 split 4+4; longer names show 4,
						// then the next 5 plus "..". So "ABCDEFGHIJK" prints "ABCD" and "EFGHI..".
						float TextSize = rectImage.width() / 5.0F;
						mPaint4.setTextSize(TextSize);
						int x = rectImage.centerX();
						int y = rectImage.centerY() - mButtonSize/4 - (int) TextSize-5;
						if ( strName.length() <= 4 )
							c.drawText(strName, x, y, mPaint4);
						else if ( strName.length() < 8 ) {
								c.drawText(strName.substring(0, 3), x, y, mPaint4);
								y += (int) TextSize;
								c.drawText(strName.substring(3), x, y, mPaint4);
						} else { //strName.length() >= 8 
							c.drawText(strName.substring(0, 4), x, y, mPaint4);
							y += (int) TextSize;
							if ( strName.length() == 8 )
							   c.drawText(strName.substring(4), x, y, mPaint4);
							else //strName.length() > 8 , cut the tail, show only 9 chars
		                c.drawText(strName.substring(4, 9)+"..", x, y, mPaint4);
						}
		   		 		
		   		 	}

				}
				
				/**
				 * Shows a start icon when the book is idle and a pause icon while it is loading or
				 * waiting. The arc covers 360 × mLoadPercent degrees; rotating the canvas −90°
				 * about the centre starts it at the top and runs it clockwise, so 0.25 draws a
				 * quarter arc. The arc is orange while loading and green otherwise.
				 */
				protected void drawProgress(Canvas canvas, BookCatalog book, Rect rectImage) {
					//绘制下载按钮
					if ( !book.loading() && !book.waiting() ) {
						canvas.drawBitmap(bmProgress_start, null, rectImage, null);
					}
					else {
						canvas.drawBitmap(bmProgress_pause, null, rectImage, null);
					}
					float fAngle = 360 * book.mLoadPercent;
					float radian = (float) (fAngle * Math.PI / 180);
					int cX = rectImage.centerX() ;
					int cY = rectImage.centerY() ;

					//利用mPaint3画进度弧
					if ( book.loading() )
					   mPaint3.setColor(0xffff9017);
					else
					   mPaint3.setColor(0xff00ff00);
					// save and restore keep the rotation from affecting the status text drawn
					// afterwards.
					canvas.save();

			       canvas.rotate(-90F, cX, cY);
					canvas.drawArc(new RectF(rectImage), 0, fAngle, false, mPaint3);
					canvas.restore();	
					
					// The status text is a third of the button width and is drawn under the
					// button. It shows the percentage while loading, a waiting label when queued,
					// a not-downloaded label at 0%, and a paused label otherwise.
					int nTextSize = (int)( rectImage.width() / 3.0F ); 
					mPaint4.setTextSize(nTextSize);
					mPaint4.setColor(0xffffffff);
					
					String info;
					if ( book.loading() ) {
						int progress = (int) (book.mLoadPercent * 100);
						info = String.format("下载中%d%%", progress);
						canvas.drawText(info, cX, rectImage.bottom + nTextSize + 3, mPaint4);
					} else if ( book.waiting() ) {
							info = "等待下载";
							canvas.drawText(info, cX, rectImage.bottom + nTextSize + 3, mPaint4);	
					} else {
							if ( book.mLoadPercent == 0 )
								info = "未下载";
							else
								info = "下载暂停";
							canvas.drawText(info, cX, rectImage.bottom + nTextSize + 3, mPaint4);
					}	
				}

				/**
				 * Each cell is always one item wide and one row high, whatever the parent offers.
				 */
				@Override
				protected void onMeasure(int widthMeasureSpec,
						int heightMeasureSpec) {
					int widthMode = MeasureSpec.getMode(widthMeasureSpec);
					int widthSize = MeasureSpec.getSize(widthMeasureSpec);

					int heightMode = MeasureSpec.getMode(heightMeasureSpec);
					int heightSize = MeasureSpec.getSize(heightMeasureSpec);
					int nWidth = mItemWidth;
					int nHeight = mRowHeight;

					setMeasuredDimension(nWidth, nHeight);
				}
				
				@Override
				protected void onLayout(boolean changed, int left, int top,
						int right, int bottom) {
					super.onLayout(changed, left, top, right, bottom);
				}
				
				@Override
				protected void onCreateContextMenu(ContextMenu menu) {
					super.onCreateContextMenu(menu);
				}

				/**
				 * Records the index and point on both down and up before calling super. The click
				 * and long-click callbacks that super triggers afterwards then read the current
				 * selection and tap position.
				 */
				@Override
				public boolean onTouchEvent(MotionEvent event) {
					
					int x = (int) event.getX(), y = (int) event.getY();

					if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
						mLongPressed = false;
						mSelItem = getSelItem(x, y);
						mLastX = x;
						mLastY = y;
					}  else if (event.getAction() == MotionEvent.ACTION_MOVE) { 
					}
					else if (event.getAction() == MotionEvent.ACTION_UP) {
						int idx = getSelItem(x, y);
						mLongPressed = false;
							mSelItem = idx;
							mLastX = x;
							mLastY = y;
					}
					return super.onTouchEvent(event);

				}
				/**
				 * Only a book that is currently Loading is switched to Stopped; any other state is
				 * left unchanged.
				 */
				void stopDownload(){
					if ( mSelItem >= 0 ) {
						BookCatalog c = mCurBookList.getChild(mSelItem);
						if ( c != null && c.mLoadState == BookCatalog.LoadState.Loading )
							c.mLoadState = BookCatalog.LoadState.Stopped;
					}
				}
				/**
				 * Finds the column from x, using integer division, then rebuilds that column's
				 * cover box at the row's cover band and tests the point against its button square.
				 * With mBeginLeft 20, a 100 px item and 56 px gaps, x = 200 gives column 1 and a
				 * box starting at 176.
				 */
				boolean isInButton(int x, int y) {
					int nCol = (int)Math.floor((x-mBeginLeft)/(mItemWidth+mNewCoverSpace));
					int nLeft = mBeginLeft+(mItemWidth+mNewCoverSpace)*nCol;
					Rect rect = new Rect();
					rect.left = nLeft;
					rect.right  = nLeft + mItemWidth;
					rect.top = mRowHeight - mItemHeight - mBoardThick;
					rect.bottom = rect.top + mItemHeight;
					Rect rectB = getButtonRect(rect);
					return rectB.contains(x, y);
				}
	
				int getSelItem(int x, int y) {
					return -1;	
			   }
				
				/**
				 * A book on any list but the download list either toggles its delete mark (my
				 * shelf in batch mode) or, if its file exists, opens when the key file is present,
				 * or else fetches the key, whose arrival opens it through BOOKKEYDOWNLOADED. A
				 * folder is loaded instead.
				 */
				void onItemClick(BookCatalog c)
				{
					if(c.isBook()){
						if(!mCurBookList.isDownloadList()){
							if(mCurBookList.isMyShelf() && mBatchDelete){
								c.setDelete(!c.isDelete());
								invalidate();
							}
							else{
								boolean bExisted = c.isBookExisted();
								if(bExisted){
									if(c.getKeyFile().exists())
										openNorlaza(c);
									else
										c.loadNorlazaKey();
								}
								else if(c.mLoadState == BookCatalog.LoadState.Unload){
								}
							}
						}
					}
					else{
						c.load();
					}
				}
				
				/**
				 * Resets the book's state to Unload and shows its details in a popup 2/3 of the
				 * screen wide and half as high, centred and shifted by half the left pane width.
				 * The popup closes on the first touch down inside it or when it loses focus.
				 */
				void showDetailView(BookCatalog c)
				{
					c.mLoadState = BookCatalog.LoadState.Unload;
					BookDetail detail = new BookDetail(getContext(), c, getThumb(c));
					popup = new PopupWindow(detail, mDetailWidth, mDetailHeight);
					popup.setFocusable(true);
					popup.setOutsideTouchable(true);
					popup.showAtLocation(BookShelfPane.this, Gravity.CENTER, mLeftPaneWidth/2, 0);
					detail.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
					detail.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent e) {
							if(e.getAction() == MotionEvent.ACTION_DOWN)
								popup.dismiss();
							return false;
						}
					});
					detail.setOnFocusChangeListener(new OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if(!hasFocus)
								popup.dismiss();
						}
					});
				}
				
				/**
				 * Book menu drawn over the whole pane: a dim layer, and a white rounded box 4/5 of
				 * the width holding the title and the buttons. The box's size is worked out in
				 * onLayout once the real size is known, and menuView is only attached then. A tap
				 * released outside the box closes the popup.
				 */
				class ShelfMenu extends LinearLayout 
				{
					Paint mPaint = new Paint();
					ArrayList<MenuButton> mButtonList = new ArrayList<MenuButton>();
					int mTitleHeight = 0;
					int mButtonHeight = 0;
					Rect rectMenu = new Rect();
					BookCatalog book;
					LinearLayout menuView;
					TextView titleView;
					public ShelfMenu(Context context, BookCatalog c){
						super(context);
						book = c;
						String strTitle = book.getBookName();
						mPaint.setColor(Color.WHITE);
						setWillNotDraw(false);
						setGravity(Gravity.CENTER);
						setOrientation(LinearLayout.VERTICAL);
						menuView = new LinearLayout(context);
						menuView.setOrientation(LinearLayout.VERTICAL);
						
						titleView = new TextView(context);
						titleView.setGravity(Gravity.CENTER_VERTICAL);
						titleView.setTextColor(Color.BLUE);
						titleView.setText(strTitle);
						menuView.addView(titleView);
						
						// addButton places each button under the title in the order added and also
						// keeps it in mButtonList, which layout and colouring walk later.
						MenuButton delButton = addButton(context, "   删除");
						delButton.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The removal itself happens in the shelf handler, so the menu
								// only sends the message and closes.
								book.sendMessage(BookCatalog.BOOKREMOVED);
								popup.dismiss();
							}
						});
						
						boolean bFreeBook = false;
						if(bFreeBook){
							MenuButton shareButton = addButton(context, "   分享");
							shareButton.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {                       
									String strBookName = book.getBookName();
									String strEncodeName = UrlBase64.encode(strBookName);                    
									String strUrl = String.format("http://share.example/qr?SBOOK&ID=%s&Name=%s", 
											book.bookId, strEncodeName);
									String strContent = String.format("您的朋友与您分享了%s《%s》获取地址: %s", 
											getContext().getString(R.string.norlaza), strBookName, strUrl);
									Intent intent = new Intent(Intent.ACTION_SEND); 
									intent.setType("text/plain"); 
									intent.putExtra(Intent.EXTRA_SUBJECT, "分享书籍"); 
									intent.putExtra(Intent.EXTRA_TEXT, strContent);
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									Intent intentTarget = Intent.createChooser(intent, "分享书籍");
									if(intentTarget != null)
										getContext().startActivity(intentTarget);
									popup.dismiss();
								}				
							});
						}
						setButtonColor();					
					}
					
					/**
					 * Buttons alternate red for even positions and black for odd ones, so the
					 * first, Delete, is red.
					 */
					void setButtonColor(){
						int i=0;
						for(MenuButton b : mButtonList){
							if(i%2 == 0)
								b.setTextColor(Color.RED);
							else
								b.setTextColor(Color.BLACK);
							i++;
						}
					}
					MenuButton addButton(Context context, String strName)
					{
						MenuButton b = new MenuButton(context);
						b.setGravity(Gravity.CENTER_VERTICAL);
						b.setTextColor(Color.BLACK);
						b.setText(strName);
						menuView.addView(b);
						mButtonList.add(b);
						return b;
					}
					
					@Override
					protected void onLayout(boolean changed, int left, int top, int right,
							int bottom) {
							// Sizes follow the menu width: for a 1000 px wide view the box is 800
							// wide, the title 144 and each button 160 high, so one button gives a
							// 304 px box, 100 px from the left and vertically centred. Titles use
							// 144/2.5 = 57.6 px text and buttons 1.5 times that.
							if (changed) {
								int nWidth = right - left;
								int nHeight = bottom - top;
								int nMenuWidth = nWidth * 4 / 5;
								int nTitleHeight = (int)(nMenuWidth * 0.18f);
								int nButtonHeight = (int)(nMenuWidth * 0.2f);
								int nButtonCount = mButtonList.size();
								int nMenuHeight = nTitleHeight + nButtonHeight * nButtonCount;
								int nLeft = nWidth / 10;
								int nRight = nLeft + nMenuWidth;
								int nTop = (nHeight - nMenuHeight)/2;
								int nBottom = nTop + nMenuHeight;
								rectMenu.set(nLeft, nTop, nRight, nBottom);
								
								mTitleHeight = nTitleHeight;
								mButtonHeight = nButtonHeight;
								
								float fTextsize = mTitleHeight / 2.5f;
								
								LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(nMenuWidth, nMenuHeight);
				            	lp.gravity = Gravity.CENTER;
								menuView.setLayoutParams(lp);
								
								lp = new LinearLayout.LayoutParams(nMenuWidth, nTitleHeight);
							    lp.leftMargin = 5;
								titleView.setLayoutParams(lp);
								titleView.getPaint().setTextSize(fTextsize);
								
								lp = new LinearLayout.LayoutParams(nMenuWidth, nButtonHeight);
								
								for(MenuButton b : mButtonList){
									b.setLayoutParams(lp);
									b.getPaint().setTextSize(1.5f * fTextsize);
								}
								// menuView is attached only once, on the first layout with a size
								// change, because its layout params depend on the size computed
								// here.
								if (menuView.getParent() == null)
									addView(menuView);
							}
							super.onLayout(changed, left, top, right, bottom);
					}

					@Override
					protected void onDraw(Canvas canvas) {	
						super.onDraw(canvas);
						
						int nWidth = getWidth();
						int nHeight = getHeight();
						
						mPaint.setColor(Color.WHITE);
						
						// Dims everything behind the box with a translucent dark fill before the
						// white box is painted.
						canvas.drawColor(Color.argb(185, 25, 25, 25)); 

						RectF rectf = new RectF(rectMenu);
						
						canvas.drawRoundRect(rectf, 4f, 4f, mPaint);
						mPaint.setColor(Color.BLUE);
						mPaint.setTextSize(25);
						mPaint.setTextAlign(Paint.Align.CENTER);
						mPaint.setStrokeWidth(2);
						// Blue divider along the bottom edge of the title area.
						int nLineTop = rectMenu.top + mTitleHeight;
						canvas.drawLine(rectMenu.left, nLineTop, rectMenu.right, nLineTop, mPaint);
					}	
					
					@Override
					public boolean onTouchEvent(MotionEvent event) {
						int x = (int)event.getX();
						int y = (int)event.getY();
						// a release outside the menu closes the popup
						boolean b = (!rectMenu.contains(x, y));
						if(b && (event.getAction() == MotionEvent.ACTION_UP)){
							popup.dismiss();
						}
						return b;
					}

					/**
					 * A clickable text row that turns blue on press and clears on release. It
					 * still passes the event to TextView so the click listener fires.
					 */
					class MenuButton extends TextView {
						public MenuButton(Context context){
							super(context);
							setClickable(true);
						}
						
						@Override
						public boolean onTouchEvent(MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								setBackgroundColor(Color.BLUE);
							}
							else if (event.getAction() == MotionEvent.ACTION_UP) {
								setBackgroundColor(Color.TRANSPARENT);
							}
							return super.onTouchEvent(event);
						}
					}	
				}

				/**
				 * Drag shadow of one item's size, touched at its centre, painting the given bitmap
				 * scaled into that box.
				 */
				class MyDragShadowBuilder extends DragShadowBuilder {
					Bitmap bmDrag;
					public MyDragShadowBuilder(View view, Bitmap bm) {
						super(view);
						bmDrag = bm;
					}
					@Override
					public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
			            // Defines local variables
			            View view = getView();

			            if (view != null) {

			                // Sets the shadow size to the size of one shelf item
			                shadowSize.set(mItemWidth, mItemHeight);                

			                // Sets the location of the touch point in these coordinates to
			                // the center of the drag shadow square
			                shadowTouchPoint.set(shadowSize.x / 2, shadowSize.y / 2); 
			            } else {
			                Log.e(VIEW_LOG_TAG,
			                    "Asked for drag thumb metrics but no view");                
			            }
					}
					@Override
					public void onDrawShadow(Canvas canvas) {
			            // Defines local variables
			            View view = getView();

			            // If the view is present, draws the drag bitmap in the canvas
			            if (view != null) {
			            	canvas.drawBitmap(bmDrag, null, new Rect(0, 0, mItemWidth, mItemHeight), null);
			            } else {
			                Log.e(VIEW_LOG_TAG, "Asked to draw drag shadow but no view");                
			            }

			        }
				}
			}
			/**
			 * The number of cells the grid's adapter reports; the adapter returns 0 instead
			 * whenever there is no current list.
			 */
			int mItemCount = 0;

			public class ShelfAdapter extends BaseAdapter {
				@Override
				public int getCount() {
					if(mCurBookList == null)
						return 0;
					return mItemCount;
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
				public View getView(int position, View convertView, ViewGroup parent) {
					// New cells are bound with a forced update. A recycled cell compares its tag,
					// the list it last showed, with the current list, so switching lists marks the
					// rebind as an update. The tag is then set to the current list.
					if (convertView == null) {
						BookShelfItem shelf = new BookShelfItem(BookShelfPane.this.getContext());
						shelf.setPos(position, true);
						shelf.setTag(mCurBookList);
						convertView = shelf;
					}
					else {
						BookShelfItem shelf = (BookShelfItem)convertView;
						Object o = shelf.getTag();
						//force an update when the book list changed
						boolean bUpdate = (o != mCurBookList);
						shelf.setPos(position, bUpdate);
						shelf.setTag(mCurBookList);
					}
						
					return convertView;
				}				
			}	
		}
		/**
		 * Pixel scale factors for covers and spines, set in the BookShelfPane constructor and used
		 * by calcRows.
		 */
		private float mCoverZoom;
		private float mSpineZoom;
		int mDetailWidth;
		int mDetailHeight;
		
		/**
		 * Header bar: the background bitmap with a centred title, a left button (guide at a
		 * top-level list, return inside a child list) and a right-aligned group holding the scan
		 * button. In batch-delete mode every child is replaced by OK and Cancel.
		 */
		class BookShelfHeader extends LinearLayout {
			MyButton mGuideButton;
			MyButton mReturnButton;
			MyButton mScanButton;
			MyButton mOkButton;
			MyButton mCancelButton;

			private Paint mPaint = new Paint();
			LinearLayout rightLayout;
			public BookShelfHeader(Context context) {
				super(context);
				setWillNotDraw(false);

	            setGravity(Gravity.BOTTOM | Gravity.LEFT);
	            // Title text is 1/2.5 of the header height, so a 64 px header gets 25.6 px text.
	            mPaint.setTextSize(mHeaderHeight / 2.5f);	            
	            mPaint.setTextAlign(Paint.Align.CENTER);

	            mGuideButton = new MyButton(context, R.drawable.btn_guide); 
	            mGuideButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showGuideView();
					}
				});
	            LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
	            lp.setMargins(5,0, 0,0);	            
	            mGuideButton.setLayoutParams(lp);	            
	            addView(mGuideButton);	

	            // The return button is created but not added here; onEnterChildList swaps it in
	            // place of the guide button.
	            mReturnButton = new MyButton(context, R.drawable.btn_return, R.drawable.btn_return_hi);

	            // The right group fills the remaining width and right-aligns its contents, which
	            // keeps the scan button at the far edge.
	            rightLayout = new LinearLayout(context);
	            rightLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	            rightLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	            addView(rightLayout);
	            
	            mScanButton = new MyButton(context, R.drawable.btn_scan, R.drawable.btn_scan_hi);
	            
	            mOkButton = new MyButton(context, R.drawable.btn_ok, R.drawable.btn_ok_hi); 
	            
	            mCancelButton = new MyButton(context, R.drawable.btn_cancel, R.drawable.btn_cancel_hi); 
	            
	            mReturnButton.setLayoutParams(lp);	            
	            mReturnButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onReturn();
					}
				});
	            
	            // The OK button gets no margins and the Cancel and scan buttons a 10 px right
	            // margin, so the Cancel button and the scan button keep a gap from the screen
	            // edge.
	            LayoutParams lp1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	            lp1.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
	            lp1.setMargins(0,0, 0,0);
	            LayoutParams lp2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	            lp2.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
	            lp2.setMargins(0,0, 10,0);
	            mScanButton.setLayoutParams(lp2);
	            mOkButton.setLayoutParams(lp1);            
	            mCancelButton.setLayoutParams(lp2);
	            
	            rightLayout.addView(mScanButton);	            
	            mScanButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						((NorlazaShelfActivity)getContext()).scan();		
					}
				});

	            mOkButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Batch mode is closed first so the header and rows return to normal; the
						// message then makes the handler delete the marked books (true) or clear
						// the marks (false).
						enableBatchDelete(false);
						mCurBookList.sendBatchMessage(true);
					}
				});
	            mCancelButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						enableBatchDelete(false);
						mCurBookList.sendBatchMessage(false);
					}
				});
			}
			@Override
			public void onDraw(Canvas canvas) {
				//draw header background bitmap
	            int nWidth = getWidth();
	            int nHeight = getHeight();	            
				Rect rect = new Rect(0, 0, nWidth, nHeight);
	            canvas.drawBitmap(bmHeader, null, rect, mPaint);
	            
	            String strText = "NorlaZa";
	            String strLibrary = UserInfo.getInstance().getLibrary();
	            if(strLibrary != null){
	            	strText += String.format("(%s)", strLibrary);
	            }
	            
	            if (mCurBookList != null)
	            {
	            	if(!AppSetting.isOffline() && !mCurBookList.isMyShelf() && !mCurBookList.isDownloadList()){
	            		strText += mOnlineShelf ? "(线上)" : "(本地)";
	            	}
	            	if (mCurBookList.parentCatalog != null && mCurBookList.parentCatalog.bookName != null){
		            	strText += " - 套书";
		            }
		            else
		            {
	            		strText += " - " + mCurBookList.bookName; 
		            }
	            }
	            
	            if (mBatchDelete) {
	            }
	            // the header always shows the fixed shelf title
	            strText = "点点书架";
	            // The baseline (height + text size)/2 − 3 roughly centres the text: a 64 px header
	            // with 25.6 px text puts it at 41.8.
	            canvas.drawText(strText, nWidth/2, (nHeight + mPaint.getTextSize())/2 - 3, mPaint);
			}
			void updateLayout(boolean bChildList)
	        {			
				// Children are rebuilt first and the header then redraws, because the title drawn
				// in onDraw can change with the new list.
				onEnterChildList(bChildList);
				postInvalidate();
	        }			
	        
	        void onEnterChildList(boolean bChildList)
	        {
	        	// All children are removed and re-added so the left button always comes before the
	        	// right group.
	        	this.removeAllViews();
	        	if(bChildList)
	        		addView(mReturnButton);
	        	else
	        		addView(mGuideButton);
        		addView(rightLayout);        		
	        }
	        
	        void onSetBatchDelete(boolean bEnable)
	        {
	        	if(bEnable)
	        		addBatchButton();
	        	else{
	        		// Leaving batch mode puts back only the right group. enableBatchDelete then
	        		// calls updateShelf(BookCatalog), which restores the left button through
	        		// updateLayout.
	        		this.removeAllViews();
	        		addView(rightLayout);
	        	}
	        }
			void addBatchButton() {	        	
				// In batch mode the header holds only OK and Cancel; the scan button is hidden
				// with the right group.
				this.removeAllViews();        		
				addView(mOkButton);         
	            addView(mCancelButton);
	        }
		}		
		
		/**
		 * Vertical list of shelf rows; each row is a BookShelf2 that shows mCols books. calcRows
		 * turns the view size into item size, columns, spacing and row counts. The adapter reports
		 * enough rows to fill the screen even when few books exist. A mostly horizontal fling
		 * toggles the cover and spine pages.
		 */
		class MyListView extends ListView implements GestureDetector.OnGestureListener {
			private GestureDetector gestureDetector;
			private int mItemWidth = 100;
			private int mItemHeight = 135;
		    private int mItemSpaceX = 60;
		    private int mItemSpaceY = 30;
		    int mItemCount = 0;
			int mRowHeight;
			int mCols;
			int mMaxRows;
			int mRows;
			int mNewCoverSpace;
			int mBeginLeft;
			ShelfAdapter mShelfAdapter;
			boolean mSpineShelf;
			public MyListView(Context context, boolean bSpineShelf) {
				super(context);
				mSpineShelf = bSpineShelf;
				gestureDetector = new GestureDetector(context, this);
				mShelfAdapter = new ShelfAdapter();
				setAdapter(mShelfAdapter);
				setDividerHeight(0);
			}
			
	        /**
	         * Recomputes the geometry and then rebinds the rows; the rebind makes each row refetch
	         * its thumbnails.
	         */
	        void update()
	        {
	        	calcRows(); 
	        	mShelfAdapter.notifyDataSetChanged();
	        }
	        
	        void onDataChanged()
	        {
	        	mShelfAdapter.notifyDataSetChanged();
	        }
	        
	        void calcRows()
	        {
				int nWidth = getWidth();
				int nHeight = getHeight();
	        	// Before the first layout the size is 0, so nothing is computed here;
	        	// onSizeChanged posts an update for when the size is known.
	        	if(nWidth == 0 || nHeight == 0)
	        		return;
	        	calcRows(nWidth, nHeight);
	        }
	        /**
	         * Spine rows use the scaled 54×477 spine with 1 px gaps and 60 px shelf space; cover
	         * rows use a square box of 100 dp with 60/30 px spacing. mButtonSize is a pane field
	         * that only the cover branch sets, so the spine list uses the value left by the cover
	         * list's last calcRows.
	         */
	        void calcRows(int nWidth, int nHeight)
	        {
	        	if(mSpineShelf){
	        		mItemWidth = (int)(mSpineWidth*mSpineZoom);
	        		mItemHeight = (int)(mSpineHeight*mSpineZoom);
	        		mItemSpaceX = 1;
	        		mItemSpaceY = 60;
	        	}
	        	else{
	        		mItemWidth = (int)(mCoverSize*mCoverZoom);
	        		mItemHeight = (int)(mCoverSize*mCoverZoom);	
	        		mItemSpaceX = mCoverSpaceX;
	        		mItemSpaceY = mCoverSpaceY;
	        		mButtonSize = mItemWidth/3;
	        	}
	            // Row height is the item, the space above it and the board. At density 2 a cover
	            // row is 200 + 30 + 22 = 252 px.
	            mRowHeight = mItemHeight + mItemSpaceY + mBoardThick;
	            
	            int nPaneWidth = nWidth - bmLeft.getWidth() - bmRight.getWidth();
	            //calculate how many cols can display
	            mCols = Math.round((float)(nPaneWidth - mItemSpaceX)/(mItemWidth + mItemSpaceX));
	            
	            //calculate how many rows are needed and how many can display
	            mItemCount = getList().size();
	            // Rows needed round up: 10 books in 4 columns need 3. mMaxRows is how many rows
	            // the height can show, also rounded up, so a partly visible row counts.
	            mRows  = (int)Math.ceil((float)mItemCount/mCols);
	            mMaxRows = (int)Math.ceil((float)nHeight/mRowHeight);
	            
	            // Gaps are spread evenly: round((1200 − 800 − 10) / 5) = 78. The left start then
	            // centres the block: (78 + 1280 − 278 × 4) / 2 = 123, so the last cover ends at
	            // 1157, leaving 123 px on the right too.
	            mNewCoverSpace = Math.round((float)(nPaneWidth - mItemWidth*mCols - 10)/(mCols+1));
	            mBeginLeft = (mNewCoverSpace + nWidth - (mItemWidth+mNewCoverSpace)*mCols)/2;
	        }
			
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				// The gesture detector sees every event first for fling detection; the list still
				// handles scrolling through super.
				gestureDetector.onTouchEvent(event);
				return  super.onTouchEvent(event);
			}
			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}
			/**
			 * One shelf row: it draws the board and the books at indexes mRow × mCols up to mCols
			 * further, and caches those books' covers. Touch handling stores the selected index
			 * and touch point for the click and long-click callbacks.
			 */
			class BookShelf2 extends LinearLayout implements View.OnDragListener
			{
				int mRow= 0;
				int mSelItem = -1;
				private Paint mPaint;
				private Paint mPaint2= new Paint();
				private Paint mPaint3= new Paint();
				private Paint mPaint4 = new Paint();
				private Paint mPaint5 = new Paint();
				GradientDrawable shadow;
	
				int mLastX =0;
				int mLastY = 0;
				public BookShelf2(Context context) {
					super(context);
					setWillNotDraw(false);
					mPaint = new Paint();
					// 设置绘制风格，取值有：FILL, FILL_AND_STROKE, STROKE
					mPaint.setStyle(Style.FILL);				
					mPaint.setColor(Color.WHITE);
					// 设置字号，单位是像素
					mPaint.setTextSize(15);// 所设置的Paint也可用于measureText()方法
					// 设置文本的水平对齐方式。水平取值有：LEFT，CENTER和RIGHT
					mPaint.setTextAlign(Align.CENTER);
					
					mPaint2.setColor(Color.WHITE);
					mPaint2.setStyle(Style.FILL);
					mPaint2.setAntiAlias(true);
					mPaint2.setAlpha(185);
					mPaint3.setColor(0xFFFF9017);//橙色
					mPaint3.setStrokeWidth(6);
					mPaint3.setAntiAlias(true);
					mPaint3.setStyle(Style.STROKE);
					mPaint4.setTextAlign(Align.CENTER);
					mPaint4.setAntiAlias(true);
					mPaint4.setTextSize(20);
					mPaint4.setColor(Color.BLACK);
					mPaint5.setColor(Color.BLACK);
					mPaint5.setStyle(Style.FILL);
					mPaint5.setAlpha(145);
					
					int startColor =  0xb0333333;
	                int endColor = 0x00333333;
	                int cols[] = new int[] { startColor, endColor };
					shadow = new GradientDrawable(
					          Orientation.LEFT_RIGHT, cols);
					shadow.setGradientType(GradientDrawable.LINEAR_GRADIENT);
					setOnDragListener(this);
					
					setOnLongClickListener(new OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							// On my shelf a long press on a book opens the menu; on the download
							// list it asks whether to cancel the pressed download. Returning false
							// lets the normal click proceed.
							if(mCurBookList.isMyShelf())
							{
								if(mSelItem>=0)
								{
									BookCatalog c = mCurBookList.getChild(mSelItem);
									if(c.isBook())
									{
										mLongPressed = true;
										showShelfMenu(c);
									     return true;
									}

								}

							}else if(mCurBookList.isDownloadList()){
								if(mSelItem>=0)
								{
									new AlertDialog.Builder(getContext())
									.setMessage("是否取消下载？")
									.setPositiveButton("是", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													dialog.dismiss();
													stopDownload();
												}
											})
									.setNegativeButton("否", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).show();
									return true;
								}
							}
							return false;
						}
					});
					// 设置点击侦听器
					setOnClickListener(new View.OnClickListener() {
						// 点击事件处理方法
						public void onClick(View v) {

							Log.d("BookShelf", "onClick");
							// Uses the index and point saved by onTouchEvent. A loaded book opens
							// through onItemClick; otherwise only a tap on the progress button
							// toggles pause and resume.
							if(mSelItem>=0)
							{
								ArrayList<BookCatalog> list = getList();
								final BookCatalog c = list.get(mSelItem);
								if(c!=null)
								{
									if(c.loaded()){
										onItemClick(c);
									}
									else if(isInButton(mLastX,mLastY))
									{
										Log.d("BookShelf", "onClickButton");
										c.pauseResume();
										
										mCurBookList.sendMessage(BookCatalog.UPDATEBOOKSHELF);
									}

								}
							}
								
									
						}

					});
				}

				@Override
				public boolean onDrag(View v, DragEvent event) {
					 final int action = event.getAction();

				      switch(action) {
				      case DragEvent.ACTION_DROP:
				         Log.d("onDrag", "ACTION_DROP");
				         break;
				      case DragEvent.ACTION_DRAG_ENDED:
				         // After a drag the selection is cleared and the whole list recomputed and
				         // rebound.
				         mSelItem = -1;
				         MyListView.this.update();
				         break;
				      }

				      return false;
				}
				
				void showShelfMenu(BookCatalog c) {
					// Same full-pane transparent popup as the grid cell, but this ShelfMenu sizes
					// itself in its constructor from the shelf view's current size.
					final ShelfMenu sm = new ShelfMenu(getContext(), c);
					
					int nWidth = BookShelfPane.this.getWidth();
					int nHeight = BookShelfPane.this.getHeight();
					
					popup = new PopupWindow(sm, nWidth, nHeight);
					popup.setContentView(sm);
					popup.setFocusable(true);
					popup.setBackgroundDrawable(new ColorDrawable(0));
					try {
						popup.showAtLocation(BookShelfPane.this, Gravity.CENTER, 0, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
						
				}
				
				/**
				 * Keeps only the cached covers of this row's books and drops the rest, so a
				 * recycled row never shows another row's covers. If fewer than mCols covers
				 * remain, loading starts. For example, with 4 columns and 10 books, row 2 holds
				 * indexes 8 and 9 only, so it always reloads when bound.
				 */
				void setRow(int nRow,boolean bUpdate)
				{
					if(mRow == nRow &&!bUpdate )
					{
					}
					mRow = nRow;
					if(!mThumbs.isEmpty()){
						Map<String, Bitmap> map= new HashMap<String, Bitmap>();
						ArrayList<BookCatalog> list = getList();
						int nCount  = list.size();
						for(int i=0; i<mCols; i++)
						{	
							int nIndex = mRow*mCols+i;
							if(nIndex >=nCount)
								break;
							BookCatalog item = list.get(nIndex);
							Bitmap bm = mThumbs.get(item.bookId);
							if(bm!=null)
								map.put(item.bookId, bm);
						}
						mThumbs.clear();
						mThumbs.putAll(map);
					}
					if(mThumbs.size()!=mCols ){
						loadThumb();
				
					}


				}
				/**
				 * With no cached cover, returns the shared spine or default-cover bitmap, so
				 * drawItem never scales a null bitmap.
				 */
				Bitmap getThumb(BookCatalog item)
				{
					Bitmap bm = mThumbs.get(item.bookId);
					if(bm==null){
						if(mSpineShelf)
							bm = bmSpine;
						else
							bm =bmDefaultCover;					
					}
					return bm;
				}
				Boolean hasThumb(String bookId)
				{
					return mThumbs.get(bookId)!=null;
				}
				/**
				 * A new thread per call asks the current list for mCols thumbnails starting at
				 * this row's first index, writes them into mThumbs, then schedules a redraw on the
				 * UI thread.
				 */
				void loadThumb()
				{
					Thread t = new Thread(){
						public void run(){
							int nStart = mRow* mCols;
							ArrayList<BookCatalog> list = getList();
							NorlazaShelf.this.mCurBookList.loadThumbs(list,nStart,mCols, mSpineShelf,mThumbs);
							postInvalidate();
						}
					};
					t.start();

				}
				
				/**
				 * Synchronized because the loader thread writes into it while onDraw and setRow
				 * read and replace its contents on the UI thread.
				 */
				Map<String, Bitmap> mThumbs = Collections.synchronizedMap(new HashMap<String, Bitmap>());

				// 覆盖onDraw用于绘制
				protected void onDraw(Canvas canvas) {
					super.onDraw(canvas);
					int nWidth = getWidth();
					int nHeight = getHeight();
					int nBodyLeft = 0;
					int nBodyTop =  0;
					int nBodyWidth = bmBody.getWidth();
					int nBodyHeight = bmBody.getHeight();
					int nRows = 1;
					Rect src = new Rect(0,0,nBodyWidth,nBodyHeight-mBoardThick);
					Rect src_b = new Rect(0,nBodyHeight-mBoardThick,nBodyWidth,nBodyHeight);
					Rect src_left = new Rect(0,0,nBodyWidth,nBodyHeight-mBoardThick);
					Rect src_left_b = new Rect(0,nBodyHeight-mBoardThick,nBodyWidth,nBodyHeight);
					Rect src_right = new Rect(0,0,nBodyWidth,nBodyHeight-mBoardThick);
					Rect src_right_b = new Rect(0,nBodyHeight-mBoardThick,nBodyWidth,nBodyHeight);
					Rect dst = new Rect(nBodyLeft,nBodyTop,nWidth,mRowHeight+nBodyTop);
					for(int i=0; i<nRows; i++)
					{
						dst.set(nBodyLeft,nBodyTop,nWidth,mRowHeight+nBodyTop-mBoardThick);
						canvas.drawBitmap(bmBody, src, dst, mPaint);
						dst.top = dst.bottom-mRowHeight;
						dst.right = dst.left + bmLeft.getWidth();
						canvas.drawBitmap(bmLeft, src_left, dst, mPaint);
						dst.left = nWidth - bmRight.getWidth();
						dst.right = nWidth;
						canvas.drawBitmap(bmRight, src_right, dst, mPaint);
						
						dst.set(nBodyLeft,mRowHeight+nBodyTop-mBoardThick,nWidth,mRowHeight+nBodyTop);
						canvas.drawBitmap(bmBody, src_b, dst, mPaint);
						dst.right = dst.left + bmLeft.getWidth();
						canvas.drawBitmap(bmLeft, src_left_b, dst, mPaint);
						dst.left = nWidth - bmRight.getWidth();
						dst.right = nWidth;
						canvas.drawBitmap(bmRight, src_right_b, dst, mPaint);
						nBodyTop += mRowHeight;
					}					
					if(mCurBookList!=null)
					{
						int nLeft = mBeginLeft;
						int nBottom = mRowHeight-mBoardThick;
						Rect rect = new Rect();
						ArrayList<BookCatalog> list = getList();
						int nCount  = list.size();
						for(int i =0; i< mCols; i++)
						{
							int nIndex = mRow*mCols+i;
							if(nIndex >=nCount)
								break;
							BookCatalog item = list.get(nIndex);
						
							rect.set(nLeft, nBottom - mItemHeight, nLeft+mItemWidth, nBottom);
							nLeft += mItemWidth + mNewCoverSpace;
							drawItem(canvas,item,rect);
						}
					}
				}
	
				/**
				 * Fits the cover into the item box like the grid cell: a wider cover fills the
				 * width bottom-aligned, a taller one fills the height centred. A 300×400 cover in
				 * a 200×200 box becomes 150×200 starting 25 px in. Overlays then follow the item
				 * and list type.
				 */
				void drawItem(Canvas canvas,BookCatalog item,Rect dst)
				{
					int nWidth = getWidth();
					int nHeight = getHeight();
					int nBodyWidth = bmBody.getWidth();
					int nBodyHeight = bmBody.getHeight();
					boolean isDownloadList = mCurBookList.isDownloadList();
					boolean isMyBookList = mCurBookList.isMyShelf();
					boolean isOffline = AppSetting.isOffline();
					Bitmap bmCover = getThumb(item);
					int nCoverWidth = bmCover.getWidth();
					int nCoverHeight = bmCover.getHeight();
					float bmCoverRatio = (float)nCoverWidth/nCoverHeight;
					float mItemRatio = (float)mItemWidth/mItemHeight;
					
					if(bmCoverRatio>mItemRatio){
						// 按宽度缩放，底部对齐
						nCoverWidth = mItemWidth;
						nCoverHeight = (int)(nCoverWidth/bmCoverRatio);
						dst.top = dst.bottom - nCoverHeight;
					}else{
						// 按高度缩放，水平居中
						nCoverWidth = (int)(mItemHeight*bmCoverRatio);
						nCoverHeight = mItemHeight;
						dst.left += (dst.width()-nCoverWidth)/2;
						dst.right = dst.left+nCoverWidth;
					}
					
					//阴影
					shadow.setBounds(dst.right, dst.top+5, dst.right+5, dst.bottom);
					shadow.draw(canvas);
					//封面
					canvas.drawBitmap(bmCover, null, dst, null);
					// Folder overlays: unread and sound marks on my shelf, downloaded and sound
					// marks elsewhere, a placeholder title when it has no cover, and a count badge
					// at the top-right corner, or the top centre on spines.
					if (!item.isBook()) {
						//文件夹
						if(isMyBookList){
							if(item.isNewFile()){
								canvas.drawBitmap(bmUnread,
										dst.right - bmDownloaded.getWidth() + 0, dst.top + 0,
										null);
							}
							if (item.isSoundBook()) {
								canvas.drawBitmap(bmSoundBook,
										dst.left - 5, 
										dst.bottom - bmSoundBook.getHeight() + 2, null);
							}
						}else{
							if(!isOffline&&item.hasBookDownloaded()){
								canvas.drawBitmap(bmDownloaded,
										dst.right - bmDownloaded.getWidth() + 0, dst.top + 0,
										null);
							}
							if (item.isSoundBook()) {
								canvas.drawBitmap(bmSoundBook,
										dst.left - 5, 
										dst.bottom - bmSoundBook.getHeight() + 2, null);
							}

						}
						if(!hasThumb(item.bookId))
						{
							String strName = "套书";
							drawBookName(canvas,strName,dst,mSpineShelf);
						}
						//文件夹数字
						Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
						String s = String.valueOf(item.getCount());
						float fTextWidth = mPaint.measureText(s);
						float fTextHeight = (fontMetrics.bottom-fontMetrics.top);
						// Badge radius is half the larger text dimension; a white disc 2 px wider
						// is drawn first to outline the red one.
						float size = Math.max(fTextWidth,fTextHeight)/2;
						float cx = dst.right;
						float cy = dst.top;
						if(mSpineShelf)
						{
							cx = dst.left+dst.width()/2;
							cy-=5;
						}
						mPaint2.setColor(Color.WHITE);
						canvas.drawCircle(cx, cy, size+2, mPaint2);
						mPaint2.setColor(Color.RED);
						canvas.drawCircle(cx, cy, size, mPaint2);
						canvas.drawText(s, cx-1,
								cy+(fontMetrics.descent-fontMetrics.ascent)/2-3, mPaint);
					} else {
						//书
						if(isDownloadList){
							//下载进度条
							dst.bottom = dst.bottom+mBoardThick-4;
							dst.top = dst.bottom-8;
							mPaint2.setColor(Color.WHITE);
							canvas.drawRect(dst,mPaint2);
							// The fill width is the track width times the load fraction, red after
							// a failure and green otherwise.
							dst.right = dst.left +(int)(dst.width()*item.mLoadPercent);
							if(item.failed())
								mPaint2.setColor(Color.RED);
							else
								mPaint2.setColor(Color.GREEN);
							canvas.drawRect(dst,mPaint2);
							
						}else if (isMyBookList) {
							// A book not yet downloaded is dimmed and gets the round download
							// button with status text; a missing cover is replaced by the printed
							// title.
							if(!item.loaded()){
								canvas.drawRect(dst,mPaint5);
							}
							if(!hasThumb(item.bookId))
							{
								String strName = item.getBookName();
								drawBookName(canvas,strName,dst,mSpineShelf);
							}
							if(!item.loaded()){
								
								Rect rect = getButtonRect(dst);
								drawProgress(canvas,item,rect);
								
							}
							
							//前台图标
							if(item.isNewFile()){
								canvas.drawBitmap(bmUnread,
										dst.right - bmDownloaded.getWidth() + 0, dst.top + 0,
										null);
							}
							if (item.isSoundBook()) {
								canvas.drawBitmap(bmSoundBook,
										dst.left - 5, 
										dst.bottom - bmSoundBook.getHeight() + 2, null);
							}
							// The delete marker is centred on the top-right corner, or over the
							// top centre on the cover shelf. The highlighted bitmap marks books
							// chosen for deletion.
							if(mBatchDelete)
							{
								int left = dst.right - bmDel.getWidth()/2;
								int top = dst.top - bmDel.getHeight()/2;
								if(!mSpineShelf)
									left -= dst.width()/2;
								if(item.isDelete())
								{
									canvas.drawBitmap(bmDel_hi, left, top, null);
								}else{
									canvas.drawBitmap(bmDel, left, top, null);
								}							
							}
						}else{
							if(!isOffline&&item.loaded()){
								canvas.drawBitmap(bmDownloaded,
										dst.right - bmDownloaded.getWidth() + 0, dst.top + 0,
										null);
							}
							if (item.isSoundBook()) {
								canvas.drawBitmap(bmSoundBook,
										dst.left - 5, 
										dst.bottom - bmSoundBook.getHeight() + 2, null);
							}
						}
					}							
				}
	
				/**
				 * Square button of side mButtonSize, centred horizontally, with its top a quarter
				 * of the size above the box's centre.
				 */
				Rect getButtonRect(Rect rect)
				{
					Rect rectNew = new Rect(rect);
					int nSize = mButtonSize;
					rectNew.left = rect.centerX()-nSize/2;
					if(!mSpineShelf)
					{
					}
					rectNew.right = rectNew.left+nSize;
					rectNew.top = rect.centerY() - nSize/4;
					rectNew.bottom = rectNew.top+nSize;
					return rectNew;
				}
				/**
				 * Wraps titles by the same rules as the grid cell. A 6-character name on a flat
				 * cover prints the first 3 characters, then the other 3, one text height lower.
				 */
				protected void drawBookName(Canvas canvas,String strName,Rect rect,boolean bVertical)
				{
					if(bVertical)
					{
						int x = rect.centerX();
						int y = rect.top +rect.height()/4;
						float fTextSize =rect.height()/12; 
						if(strName.length()>8)
							fTextSize=rect.height()/14; 
						mPaint4.setTextSize(fTextSize);
						for(int i=0; i <strName.length() &&i<=8; i++){
							canvas.drawText(strName.substring(i, i+1),x,y,mPaint4);
							y+=(int)fTextSize;
						}
					}else{
						float fTextSize = rect.width()/5.0f; 
						mPaint4.setTextSize(fTextSize);
						int x = rect.centerX();
						int y = rect.centerY()-mButtonSize/4-(int)fTextSize-5;
						if (strName.length() <= 4) {
							canvas.drawText(strName, x, y, mPaint4);
						} else if (strName.length() < 8) {
							canvas.drawText(strName.substring(0, 3), x, y, mPaint4);
							y += (int)fTextSize;
							canvas.drawText(strName.substring(3), x, y, mPaint4);
						} else {
							canvas.drawText(strName.substring(0, 4), x, y, mPaint4);
							y += (int)fTextSize;
							if (strName.length() == 8)
								canvas.drawText(strName.substring(4), x, y, mPaint4);
							else
								canvas.drawText(strName.substring(4, 9) + "..", x, y, mPaint4);
						}
					}
				}
								
				/**
				 * The icon is pause while loading or waiting, and start otherwise. The arc starts
				 * at the top, after the −90° rotation about the button centre, and sweeps 360 ×
				 * the load fraction degrees: orange while loading, green otherwise.
				 */
				protected void drawProgress(Canvas canvas, BookCatalog book, Rect rect) {
					if (book.loading() || book.waiting())
						canvas.drawBitmap(bmProgress_pause, null, rect, null);
					else 
						canvas.drawBitmap(bmProgress_start, null, rect, null);
					float fAngle = book.mLoadPercent*360;
					float fRadian = (float) (fAngle*Math.PI/180);
					int cx = rect.centerX(), cy = rect.centerY();
					if (book.loading()){
						mPaint3.setColor(0xFFFF9017);
					}else{
						mPaint3.setColor(0xFF00FF00);
					}
					canvas.save();
					canvas.rotate(-90, cx, cy);
					canvas.drawArc(new RectF(rect), 0, fAngle, false, mPaint3);
					canvas.restore();
					
					// Status text a third of the button width, 3 px plus one text height below the
					// button: the percentage while loading, a waiting label when queued, a
					// not-downloaded label at 0%, and a paused label in between.
					int nTextSize = (int) (rect.width()/3f);
					mPaint4.setTextSize(nTextSize);
					mPaint4.setColor(0xFFFFFFFF);
					if (book.loading()){
						String strProgress = String.format("下载中%d%%", (int)(book.mLoadPercent*100));
						canvas.drawText(strProgress, cx, rect.bottom + nTextSize + 3, mPaint4);
					}else if (book.waiting()){
						canvas.drawText("等待下载", cx, rect.bottom + nTextSize + 3, mPaint4);
					}else if (book.mLoadPercent == 0.0f){
						canvas.drawText("未下载", cx, rect.bottom + nTextSize + 3, mPaint4);
					}else{
						canvas.drawText("下载暂停", cx, rect.bottom + nTextSize + 3, mPaint4);
					}
				}
				
				@Override
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			        int h = MeasureSpec.getSize(heightMeasureSpec);
			        final int measuredWidth = widthSize;
			        // Every row takes the full offered width and exactly one row height, so the
			        // list scrolls in whole shelf rows.
			        final int measuredHeight = mRowHeight;

					setMeasuredDimension(measuredWidth, measuredHeight);
				}

				@Override
				protected void onLayout(boolean changed, int l, int t, int r, int b) {
					super.onLayout(changed, l, t, r, b);
				}
				
				@Override
				protected void onCreateContextMenu(ContextMenu menu) {
					super.onCreateContextMenu(menu);
				};
				
				@Override
				public boolean onTouchEvent(MotionEvent event) {
					int x = (int)event.getX();
					int y = (int)event.getY();
					int nItem;
					// The selection and point are stored on down and up before super runs, because
					// the click and long-click callbacks that super triggers read them.
					if (event.getAction() == MotionEvent.ACTION_DOWN){
						mLongPressed = false;
						mSelItem = getSelItem(x,y);
						mLastX = x;
						mLastY = y;
						return super.onTouchEvent(event);
					}
					else if (event.getAction() == MotionEvent.ACTION_MOVE){
							return super.onTouchEvent(event);
					}
					else if (event.getAction() == MotionEvent.ACTION_UP){
						nItem = getSelItem(x,y);		
						mLongPressed = false;
						mSelItem = nItem;
						mLastX = x;
						mLastY = y;
						return super.onTouchEvent(event);
					}
					return super.onTouchEvent(event);
				}

				/**
				 * Only a book that is currently Loading is switched to Stopped; any other state is
				 * left unchanged.
				 */
				void stopDownload(){
					if (mSelItem >= 0){
							BookCatalog c = mCurBookList.getChild(mSelItem);
							if (c != null && c.mLoadState == BookCatalog.LoadState.Loading)
								c.mLoadState = BookCatalog.LoadState.Stopped;
					}
				}
				
				/**
				 * Rebuilds the cover box of the column under x at the row's cover band and tests
				 * the point against that box's button square.
				 */
				boolean isInButton(int x, int y) {
					int nCol = (int) Math.floor((x-mBeginLeft)/(mItemWidth+mNewCoverSpace));
					int nLeft = mBeginLeft + (mItemWidth+mNewCoverSpace)*nCol; 
					Rect rect = new Rect();
					rect.left = nLeft;
					rect.right = mItemWidth + nLeft;
					rect.top = mRowHeight - mItemHeight - mBoardThick;
					rect.bottom = rect.top + mItemHeight;
					return (getButtonRect(rect).contains(x, y));
				}
				
				int getSelItem(int x, int y) {
					int nIndex;
					// A hit needs a row that has books, a y inside the cover band (from the
					// covers' top to the board's top), and an x inside a cover rather than a gap.
					// With mBeginLeft 123, 200 px covers and 78 px gaps, x = 500 is column 1,
					// whose cover ends at 601, so row 1 gives index 5; an index at or past the
					// item count gives −1.
					if (mRow < mRows){
						if (y < (mRowHeight - mItemHeight - mBoardThick)) return -1;
						// Integer division happens before Math.floor, so a touch left of
						// mBeginLeft still truncates to column 0; the x > mBeginLeft test below
						// rejects it. With 100 + 56 = 156 px per column, x - mBeginLeft = 330
						// gives column 2.
						int nCol = (int) Math.floor((x-mBeginLeft)/(mItemWidth+mNewCoverSpace));
						if (y > mRowHeight - mBoardThick) return -1;
						int nMax = mBeginLeft + mItemWidth + (mItemWidth+mNewCoverSpace)*nCol;
						if (x > mBeginLeft && x < nMax && nCol < mCols){
							nIndex = mRow * mCols + nCol; 
							return (nIndex >= mItemCount) ? -1 : nIndex; 
						}
					}
					return -1;
				}
				/**
				 * A book does nothing on the download list, toggles its delete mark on my shelf in
				 * batch mode, and otherwise opens when its file and key exist or fetches the key
				 * first. A folder is loaded.
				 */
				void onItemClick(BookCatalog c){
					if (c.isBook()) {
						if (mCurBookList.isDownloadList())
							return;
						if (mCurBookList.isMyShelf()
								&& mBatchDelete){
							c.setDelete(!c.isDelete());
							invalidate();
						}else{
							boolean bExisted = c.isBookExisted();
							if (bExisted){
								if (c.getKeyFile().exists())
									openNorlaza(c);
								else
									c.loadNorlazaKey();
							}
							else if (c.mLoadState == BookCatalog.LoadState.Unload){
							}
						}
					}else{
						c.load();
					}
				}

				/**
				 * Resets the book to Unload and shows a detail popup of the pane's detail size,
				 * centred and shifted by half the left pane width. The first touch down or a loss
				 * of focus closes it.
				 */
				void showDetailView(BookCatalog c) {
					c.mLoadState = BookCatalog.LoadState.Unload;
					BookDetail detail = new BookDetail(getContext(), c, getThumb(c));
					popup = new PopupWindow(detail, BookShelfPane.this.mDetailWidth, BookShelfPane.this.mDetailHeight);
			
					popup.setFocusable(true);
					popup.setOutsideTouchable(true);
					popup.showAtLocation(BookShelfPane.this, Gravity.CENTER, mLeftPaneWidth/2, 0);
					detail.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
					detail.setOnTouchListener(new OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN){
								popup.dismiss();
							}
							return false;
						}
					});
					detail.setOnFocusChangeListener(new OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (!hasFocus)
								popup.dismiss();
						}
					}); 
				}
				
				
				/**
				 * Book menu over the whole pane, like the grid cell's menu, but sized at once in
				 * the constructor from the shelf view's width and height. The shelf must already
				 * be laid out when the menu opens, or every size comes out 0.
				 */
				class ShelfMenu extends LinearLayout {
					Paint mPaint = new Paint();
					ArrayList<MenuButton> mButtonList = new ArrayList<MenuButton>();
					
					int mTitleHeight = 0, mButtonHeight = 0;
					LinearLayout menuView;
					TextView titleView;
					BookCatalog book;
					
					Rect rectMenu = new Rect();
					
					public ShelfMenu(Context context,BookCatalog c) {
						super(context);
						book = c;
						String strTitle = book.getBookName();
						
						mPaint.setColor(0xFFFFFFFF);
						setWillNotDraw(false);
						setGravity(Gravity.CENTER);
						setOrientation(VERTICAL);
						menuView = new LinearLayout(context);
						menuView.setOrientation(VERTICAL);
						// menuView is attached at once here because setMenuLayout gives it its
						// layout params in the constructor.
						addView(menuView);
						titleView = new TextView(context);
						titleView.setGravity(Gravity.CENTER_VERTICAL);
						titleView.setTextColor(0xFF0000FF);
						titleView.setText(strTitle);
						menuView.addView(titleView);
						
						{
							MenuButton delButton = addButton(context, "   删除");
							delButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									book.sendMessage(BookCatalog.BOOKREMOVED);
									popup.dismiss();
								}
							});
						}
						boolean bFreeBook = false;
						if (bFreeBook){
							MenuButton shareButton = addButton(context, "   分享");
							shareButton.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									String strBookName = book.getBookName();
									String strEncodeName = UrlBase64.encode(strBookName);
									String strUrl = String.format("http://t.bookshare.example/qr?SBOOK&ID=%s&Name=%s",book.bookId,strEncodeName);
									String strContent = String.format("您的朋友与您分享了%s《%s》获取地址: %s", getContext().getString(R.string.norlaza), strBookName, strUrl);
									
									Intent intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_SUBJECT,"分享书籍");
									intent.putExtra(Intent.EXTRA_TEXT, strContent);
									
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									Intent intentTarget = Intent.createChooser(intent, "分享书籍");
									if (intentTarget != null)
										getContext().startActivity(intentTarget);
									popup.dismiss();
								}
							});
						}
						// Layout must follow the button additions, because the box height counts
						// the buttons in mButtonList.
						setMenuLayout();
						setButtonColor();
					}
					void setButtonColor(){
						int i = 0;
						for (MenuButton b : mButtonList){
							if(i%2 == 0){
								b.setTextColor(0xFFFF0000);
							}else{
								b.setTextColor(0xFF000000);
							}
							i++;
						}
					}
					MenuButton addButton(Context context, String strName){
						MenuButton b = new MenuButton(context);
						b.setGravity(Gravity.CENTER_VERTICAL);
						b.setTextColor(0xFF000000);
						b.setText(strName);
						menuView.addView(b);
						mButtonList.add(b);
						return b;
					}
					
					protected void setMenuLayout() {
						int nWidth = NorlazaShelf.this.getWidth(),
								nHeight = NorlazaShelf.this.getHeight();
						// Same proportions as the grid cell's menu: on a 1280×800 view the box is
						// 1024 wide, with a 184 px title and 204 px buttons, so one button gives a
						// 388 px box at x 128, y 206.
						int nMenuWidth = nWidth*4/5;
						int nTitleHeight = (int) (nMenuWidth*0.18f);
						int nButtonHeight = (int) (nMenuWidth*0.2f);
						int nButtonCount = mButtonList.size();
						int nMenuHeight = nTitleHeight + nButtonHeight * nButtonCount ;
						int nLeft = nWidth/10,
							nRight = nLeft + nMenuWidth,
							nTop, nBottom;
						nTop = (nHeight - nMenuHeight)/2;
						nBottom = nTop + nMenuHeight;
						rectMenu.set(nLeft, nTop, nRight, nBottom);
						mTitleHeight = nTitleHeight;
						mButtonHeight = nButtonHeight;
						float fTextsize = mTitleHeight/2.5f;
						{
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									nMenuWidth,
									nMenuHeight
									);
							lp.gravity = Gravity.CENTER;
							menuView.setLayoutParams(lp);
						}
						{
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									nMenuWidth,
									nTitleHeight
									);
							lp.leftMargin = 5;
							titleView.setLayoutParams(lp);
							titleView.getPaint().setTextSize(fTextsize);
						}
						{
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									nMenuWidth,
									nButtonHeight
									);
							
							for (MenuButton b : mButtonList){
								b.setLayoutParams(lp);
								b.getPaint().setTextSize(1.5f*fTextsize);
							}
						}
					}					
					@Override
					protected void onLayout(boolean changed, int l, int t, int r, int b) {
						if(changed){
	                    	int width = r - l;
	                    	int height = b - t;
						}
			            super.onLayout(changed, l, t, r, b);
					}
					@Override
					protected void onDraw(Canvas canvas) {
						super.onDraw(canvas);
						int nWidth = getWidth(),
								nHeight = getHeight();
						mPaint.setColor(0xFFFFFFFF);
						// Translucent dark layer over the whole popup, then the white box and the
						// blue divider under the title.
						canvas.drawColor(Color.argb(185, 25, 25, 25));
						RectF rectf = new RectF(rectMenu);
						canvas.drawRoundRect(rectf,4,4, mPaint);
						
						mPaint.setColor(0xFF0000FF);
						
			            mPaint.setTextSize(25);
			            mPaint.setTextAlign(Paint.Align.CENTER);
			            mPaint.setStrokeWidth(2);
			            int nLineTop = rectMenu.top + mTitleHeight;
			            canvas.drawLine(rectMenu.left, nLineTop, rectMenu.right, nLineTop, mPaint);
			            
					}
					@Override
			        public boolean onTouchEvent(MotionEvent event) {
						int x = (int)event.getX();
						int y = (int)event.getY();
						// Inside the box, false lets the touch go no further; outside it is
						// consumed and a release closes the popup.
						if (rectMenu.contains(x,y))
							return false;
						else{
							if (event.getAction() == MotionEvent.ACTION_UP){
								popup.dismiss();
							}
						}
					    return true;
			        }
					
					class MenuButton extends TextView {
						
				        public MenuButton(Context context) {
							super(context);
							setClickable(true);
						}


						@Override
				        public boolean onTouchEvent(MotionEvent event) {
			                // Blue background while pressed, cleared on release; the event still
			                // reaches TextView so the click fires.
			                if(event.getAction() == MotionEvent.ACTION_DOWN) {
			                	setBackgroundColor(0xFF0000FF);
			                }
			                else if(event.getAction() == MotionEvent.ACTION_UP) {
			                	setBackgroundColor(Color.TRANSPARENT);
			                }            
				            return super.onTouchEvent(event);
				        }

				    }
				}
				
				/**
				 * Drag shadow of one item's size, held at its centre, painting the given bitmap
				 * scaled into that box.
				 */
				class MyDragShadowBuilder extends View.DragShadowBuilder {
					Bitmap bmDrag;
					
					public MyDragShadowBuilder(View v, Bitmap bm) {
						super(v);
						bmDrag = bm;
					}
				
				    @Override
				    public void onProvideShadowMetrics (Point size, Point touch) {
				        View view = this.getView();
				        if (view != null) {
				        	size.set(mItemWidth, mItemHeight);
				        	touch.set(size.x/2, size.y/2);
				        } else {
				            Log.e("View", "Asked for drag thumb metrics but no view");
				        }
				    }
				
				    @Override
				    public void onDrawShadow(Canvas canvas) {
				        View view = this.getView();
				        if (view != null) {
				            canvas.drawBitmap(bmDrag, null, new Rect(0, 0, mItemWidth, mItemHeight), null);
				        } else {
				            Log.e("View", "Asked to draw drag shadow but no view");
				        }
				    }
				}
	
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
				// 横向滑动为主时切换书脊/封面书架
				if(Math.abs(velocityX/velocityY)>2){
					switchSpineShelf();
					return true;
				}
				return false;
			}
			
			public class ShelfAdapter extends BaseAdapter {

				@Override
				public int getCount() {
					// Reports whichever is larger, rows needed or rows that fit on screen, so 1
					// book in 4 columns on a screen with room for 3 rows still shows 3 boards.
					return (mCurBookList == null) ? 0 : (mRows > mMaxRows ? mRows : mMaxRows);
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
				public View getView(int position, View convertView, ViewGroup parent) {
					BookShelf2 shelf;
					if (convertView == null) {
	    				shelf = new BookShelf2(BookShelfPane.this.getContext());
	    				shelf.setRow(position, true);
	    				shelf.setTag(mCurBookList);
	    		        convertView = shelf;
					} else {
	    				shelf = (BookShelf2) convertView;
	    				// The tag holds the list the row last showed; a different current list
	    				// marks the rebind as an update.
	    				boolean bUpdate = (shelf.getTag() != mCurBookList);
	    				shelf.setRow(position, bUpdate);
	    				shelf.setTag(mCurBookList);
					}
					return convertView;
				}

			}
		}
		MyListView mListView;
		MyListView mListView2;
		
		/**
		 * Pager with exactly two pages: 0 is the cover list and 1 the spine list. instantiateItem
		 * adds the existing list view to the container and returns it as the page key.
		 */
		class MyViewPager extends ViewPager {
			MyPagerAdapter mPagerAdapter = new MyPagerAdapter();
			public MyViewPager(Context context) {
				super(context);
				setAdapter(mPagerAdapter);
			}
			class MyPagerAdapter extends PagerAdapter {
				@Override
				public int getCount() {
					return 2;
				}

				@Override
				public boolean isViewFromObject(View view, Object object) {
					// Page keys are the list views themselves, so a view belongs to a page only if
					// it is that object.
					return (view == object);
				}

				@Override
				public Object instantiateItem(ViewGroup container, int position){
					if (position == 0){
						container.addView(mListView);
						return mListView;
					}else{
						container.addView(mListView2);
						return mListView2;
					}
				}
					
			}
		}

		BookShelfHeader mHeader;
		MyViewPager mViewPager;

		/**
		 * Loads every shelf bitmap once, so all rows and cells share the same Bitmap objects.
		 */
		public BookShelfPane(Context context) {
			super(context);
			mBoardThick = 22;
			mSpineWidth = 54;
			mSpineHeight = 477;
			Resources res = getResources();
			bmBody = BitmapFactory.decodeResource(res, R.drawable.shelf_body);
			bmLeft = BitmapFactory.decodeResource(res, R.drawable.shelf_left);
			bmRight = BitmapFactory.decodeResource(res, R.drawable.shelf_right);
			bmHeader = BitmapFactory.decodeResource(res, R.drawable.shelf_header);
			bmDefaultCover = BitmapFactory.decodeResource(res, R.drawable.default_book_cover);
			bmSpine = BitmapFactory.decodeResource(res, R.drawable.spine);
			bmSoundBook = BitmapFactory.decodeResource(res, R.drawable.soundbook);
			bmUnread = BitmapFactory.decodeResource(res, R.drawable.unread);
			bmReturn = BitmapFactory.decodeResource(res, R.drawable.btn_return);
			bmReturn_hi = BitmapFactory.decodeResource(res, R.drawable.btn_return_hi);
			bmDownloaded = BitmapFactory.decodeResource(res, R.drawable.downloaded);
			bmUndownloaded = BitmapFactory.decodeResource(res, R.drawable.undownloaded);
			bmDownload_start = BitmapFactory.decodeResource(res, R.drawable.download_start);
			bmDownload_pause = BitmapFactory.decodeResource(res, R.drawable.download_pause);
			bmProgress_start = BitmapFactory.decodeResource(res, R.drawable.progress_start);
			bmProgress_start_hi = BitmapFactory.decodeResource(res, R.drawable.progress_start_hi);
			bmProgress_pause = BitmapFactory.decodeResource(res, R.drawable.progress_pause);
			bmProgress_pause_hi = BitmapFactory.decodeResource(res, R.drawable.progress_pause_hi);
			bmDel = BitmapFactory.decodeResource(res, R.drawable.btn_del);
			bmDel_hi = BitmapFactory.decodeResource(res, R.drawable.btn_del_hi);

			// Covers are 100 dp squares; a row of spines takes half the screen height.
			DisplayMetrics dm = res.getDisplayMetrics();
			mCoverSize = 100;
			mCoverSpaceX = 60;
			mCoverSpaceY = 30;
			mCoverZoom = dm.density;
			// Spine zoom makes one spine half the screen height: an 800 px tall screen gives
			// 400/477 ≈ 0.839, so spines are 45×400 px. The detail popup is 2/3 of the width by
			// half the height.
			mSpineZoom = dm.heightPixels / 2f / mSpineHeight;
			mDetailWidth = dm.widthPixels * 2 / 3;
			mDetailHeight = dm.heightPixels / 2;

			setOrientation(VERTICAL);
			mHeader = new BookShelfHeader(context);
			// The header is added before the pager, so the vertical layout puts it on top with a
			// fixed height, and the pager fills the rest.
			addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight));
			// Page 0 is the cover shelf, page 1 the spine shelf.
			mListView = new MyListView(context, false);
			mListView2 = new MyListView(context, true);
			mViewPager = new MyViewPager(context);
			addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		/**
		 * Shows catalog c; the only place that sets mCurBookList.
		 */
		void updateShelf(BookCatalog c) {
			mCurBookList = c;
			// a child list shows the return button instead of the guide button, as onReturn tests
			mHeader.updateLayout(c.isPackage() || (c.isMyShelf() && !c.isMyShelfRoot()));
			// Showing the download list restarts the 500 ms refresh loop; the pending run is
			// removed first so repeated shows never run two loops.
			if (c.isDownloadList()) {
				mHandler.removeCallbacks(updateThread);
				mHandler.post(updateThread);
			}
			updateShelf(true);
		}

		/**
		 * true after the list changed: the rows are recomputed and rebound, so their thumbnails
		 * reload; false only redraws progress and marks.
		 */
		void updateShelf(boolean bReload) {
			if (bReload) {
				// The cover list is recomputed before the spine list, so the button size the cover
				// geometry sets is ready when the spine list uses it.
				mListView.update();
				mListView2.update();
			} else {
				mListView.onDataChanged();
				mListView2.onDataChanged();
			}
		}

		void updateHeader() {
			mHeader.invalidate();
		}

		void enterBatchDelete() {
			enableBatchDelete(true);
		}

		void enableBatchDelete(boolean bEnable) {
			// Entering batch mode only redraws with delete markers. Leaving it goes through
			// updateShelf(BookCatalog), so the header gets its guide or return button back and the
			// rows rebuild.
			mBatchDelete = bEnable;
			mHeader.onSetBatchDelete(bEnable);
			if (bEnable)
				updateShelf(false);
			else
				updateShelf(mCurBookList); // gives the header its guide or return button back
		}

		void onSwitchShelf() {
			// Reloads both lists with the new online/local choice and redraws the header.
			updateShelf(true);
			updateHeader();
		}

		void onSwitchSpineShelf() {
			// With two pages, 1 − current switches 0 to 1 and 1 to 0.
			mViewPager.setCurrentItem(1 - mViewPager.getCurrentItem());
		}

		/**
		 * Item i is mCurBookList.getChild(i) except on the local shelf of an online catalog, which
		 * lists only its downloaded books.
		 */
		ArrayList<BookCatalog> getList() {
			if (mOnlineShelf || mCurBookList.isMyShelf() || mCurBookList.isDownloadList())
				return mCurBookList.getData();
			return mCurBookList.getData(true);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// calcRows needs the lists' size, which they get later in this layout pass
			post(new Runnable() {
				@Override
				public void run() {
					updateShelf(true);
				}
			});
		}

		/**
		 * Horizontal gallery of the two list views with its own drag interception, 20 px spacing
		 * and 300 ms animations.
		 */
		class ShelfGallery extends Gallery {

			private float mLastMotionX;
			private float mLastMotionY;
			private int mTouchSlop;

			public ShelfGallery(Context context) {
				super(context);
				
				ViewConfiguration configuration = ViewConfiguration.get(getContext());
				mTouchSlop = configuration.getScaledTouchSlop();
				this.setSpacing(20);
				this.setAnimationDuration(300);

				MultiShelfAdapter adapter = new MultiShelfAdapter();
				this.setAdapter(adapter);
			}

			@Override
			public boolean onInterceptTouchEvent(MotionEvent ev) {
				final int action = ev.getAction();

				final float x = ev.getX();
				final float y = ev.getY();
				switch (action) {

				case MotionEvent.ACTION_DOWN:
					mLastMotionX = x;
					mLastMotionY = y;
					break;

				case MotionEvent.ACTION_MOVE:
					final int xDist = (int) (mLastMotionX - x);
					final int yDist = (int) (mLastMotionY - y);
			
					// Intercept mostly horizontal drags beyond the touch slop
					if ((Math.abs(xDist) > mTouchSlop) && (Math.abs(yDist/xDist) < 1))
						return true;
					break;
				}
				return false;
			}

			public void fling(int nVelocity) {
				// Runs Gallery's fling logic with no motion events, only a horizontal velocity.
				super.onFling(null, null, nVelocity, 0);
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return super.onTouchEvent(event);
			}
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return super.onSingleTapUp(e);
			}



			class MultiShelfAdapter extends BaseAdapter  {

				@Override
				public int getCount() {
					return 2;
				}

				@Override
				public Object getItem(int position) {
					return null;
				}

				@Override
				public long getItemId(int position) {
					return 0;
				}

				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// Position 0 returns the cover list and 1 the spine list; the same view
					// objects are returned on every call.
					if(position == 0)
						return mListView;
					else if (position == 1)
						return mListView2;
					return null;
				}

			}

		}

	}

	/**
	 * Full-screen activation page: a title bar with a return button, a code field with an activate
	 * button, and a striped list of stored codes. Activation runs on a worker thread and its
	 * results are posted back to the list view's thread. It consumes every touch so the shelf
	 * underneath never sees one.
	 */
	class ActivationView extends LinearLayout {
		ListView lstCode;
		EditText tvCode;
		MyButton btnActivate;
		ListAdapter mAdapter;

		ArrayList<InvitationCode> mCodeArray = new ArrayList<InvitationCode>();
		String mCodePre = null;
		/**
		 * Default row height, replaced in the constructor by 1.5 times the height of the activate
		 * bitmap; the title bar, list rows and text sizes all follow it.
		 */
		int mRowHeight = 120;

		public class ListAdapter extends BaseAdapter {

			@Override
			public int getCount() {
				// The list shows as many rows as fit its height, not one per code, so rows past
				// the last code draw as empty stripes. A 600 px list with 120 px rows shows 6
				// rows; before layout the height is 0, so 0 rows.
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

				// Odd rows are white and even rows light gray, which gives the striped look.
				if (pos % 2 == 1)
					canvas.drawColor(0xffffffff);
				else
					canvas.drawColor(0xffe5e4e4);

				if (pos < mCodeArray.size()) {
					InvitationCode ic = mCodeArray.get(pos);
					// Two text lines, at 2/5 and 4/5 of the row height: with 120 px rows,
					// baselines 48 and 96, and text 120/3.5 ≈ 34 px.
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
			// An 80 px tall bitmap gives 120 px rows.
			mRowHeight = (int) (bm.getHeight() * 1.5);

			setWillNotDraw(false);
			setBackgroundColor(0xffffffff);
			setOrientation(VERTICAL);
			setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// The return button is 1.2 row heights wide, and the title takes the same right
			// margin, so its centred text lines up with the middle of the bar.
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
					// Return only hides the overlay; the entered text and the code list stay as
					// they were.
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

				TextView tvActivate = new TextView(getContext());
				tvActivate.setText("激       活");
				tvActivate.setTextSize(24);
				tvActivate.setTextColor(Color.WHITE);
				btn1_lp = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				btn1_lp.topMargin = 10;
				btn1_lp.bottomMargin = 10;
				tvActivate.setLayoutParams(btn1_lp);
				btn1.addView(tvActivate);

				btn1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String strCode = tvCode.getText().toString();
						// Surrounding spaces are trimmed first, so a code of spaces only counts as
						// empty and triggers the warning toast.
						strCode = strCode.trim();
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

			// Starts from the codes the my-shelf list already holds; when it returns null, the
			// list stays empty until an activation succeeds.
			ArrayList<InvitationCode> list = BookCatalog.mMyBookList
					.getAllCode();
			if (list != null) {
				mCodeArray.clear();
				mCodeArray.addAll(list);
			}
		}

		int getDefaultRows() {
			int nHeight = lstCode.getHeight();
			// Integer division drops a partly visible row: 650/120 gives 5.
			return nHeight / mRowHeight;
		}

		@Override
		public void setVisibility(int visibility) {
			super.setVisibility(visibility);
			// The adapter is attached only while visible, so its row count is taken from the list
			// height each time the page opens.
			if (visibility == VISIBLE)
				lstCode.setAdapter(mAdapter);
			else
				lstCode.setAdapter(null);
		}

		void activateCode(final String strCode) {
			activateCode(strCode, false);
		}

		/**
		 * On a worker thread, activates the code, then refetches all codes from the server, copies
		 * them in and posts a list refresh followed by a result dialog that clears the field. On
		 * failure, result 2 asks whether to force and retries with bForce true; any other id
		 * except −1 shows the server's text; −1 shows a connection toast.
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
								Runnable r = new Runnable() {

									@Override
									public void run() {
										mAdapter.notifyDataSetChanged();

										// The result dialog is posted from inside the refresh
										// runnable, so it runs only after the list has been
										// notified.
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

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Consumes every touch that reaches the overlay, so nothing leaks to the shelf behind
			// it.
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
	 * Help overlay with two modes. Index 0 darkens the screen except for the header button and
	 * shows a hint and a skip button. Indexes 1 to 5 show guide pages that flings step through.
	 * Taps are tested against hotspots defined in the coordinates of a 700 px wide page and scaled
	 * to the drawn page.
	 */
	class HelpView extends LinearLayout implements GestureDetector.OnGestureListener {
		/**
		 * 0 for the hint screen, 1 to 5 for the guide page being shown; setGuide and onFling
		 * change it.
		 */
		private int m_nIndex = 0;
		/**
		 * Size of the skip image, recorded when the hint screen is drawn and used by the tap test.
		 */
		private int m_skipWidth = 0;
		private int m_skipHeight = 0;
		/**
		 * Size of the current guide page image, recorded when it is drawn and used to map the tap
		 * hotspots.
		 */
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
					Rect rcSkip = new Rect(nWidth - m_skipWidth - 20, nHeight
							- m_skipHeight - 60, nWidth - 20, nHeight - 60);
					// On the hint screen, a release in the top-left square one header-height wide
					// moves to guide page 1; a release on the skip image, 20 px from the right and
					// 60 px from the bottom, hides the overlay.
					if (y < mHeaderHeight && x < mHeaderHeight) {
						m_nIndex += 1;
						postInvalidate();
					} else if (rcSkip.contains(x, y)) {
						setVisibility(View.INVISIBLE);
					}
				} else {
					// Hotspots are given in the coordinates of a 700 px wide page image and mapped
					// by scaling to the drawn page width, then moving by the centring offset. A
					// 560 px page gives a scale of 0.8, so a hotspot spanning 216–496 px becomes
					// 172.8–396.8 px before the offset.
					final int nPageWidth = 700;

					RectF r0 = new RectF(565f, 865f, 660f, 905f);
					RectF r1 = new RectF(216f, 680f, 496f, 740f);
					RectF r2 = new RectF(216f, 778f, 496f, 838f);

					RectF r3 = new RectF(240f, 680f, 460f, 730f);
					RectF r4 = new RectF(240f, 740f, 460f, 790f);
					// Only pages 1 and 5 have hotspots. On page 1 they close the overlay, close it
					// and open the browser, or close it and show the activation page; on page 5
					// they close it or open the browser.
					if (m_nIndex == 1 || m_nIndex == 5) {
						int dx = (nWidth - m_pageWidth) / 2;
						int dy = (nHeight - m_pageHeight) / 2;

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

			// The gesture detector is fed afterwards so flings can turn guide pages; every event
			// is consumed.
			if (mGestureDetector.onTouchEvent(event)) {
			}
			return true;
		}

		void startWebbrowser() {
			Uri uri = Uri
					.parse("http://books.example/ios/book");
			// Opens the fixed page in whatever app handles ACTION_VIEW for it.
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
			// Flings act only in guide mode. A leftward fling moves to the next page, capped at 5;
			// a rightward one goes back, stopping at 1.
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
				r.left = w;
				r.bottom = rectScan.bottom;
				canvas.drawRect(r, paint);

				r.set(rect);
				r.top = rectScan.bottom;
				canvas.drawRect(r, paint);
				canvas.restore();

				bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.help_guide);
				// The hint image is drawn half a button width in and a quarter button width above
				// the header's bottom, so it points at the uncovered button.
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
			// The tap test reads these sizes, so the skip area only becomes active after the hint
			// screen has been drawn once.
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
			canvas.drawBitmap(bm, null, rect, null);

			// 书页
			int resNames[] = { R.drawable.guide_h0, R.drawable.guide_h1,
					R.drawable.guide_h2, R.drawable.guide_h3,
					R.drawable.guide_h4 };

			bm = BitmapFactory.decodeResource(getResources(),
					resNames[nIndex - 1]);
			m_pageWidth = bm.getWidth();
			m_pageHeight = bm.getHeight();
			int x = (nWidth - m_pageWidth) / 2;
			int y = (nHeight - m_pageHeight) / 2;
			canvas.drawBitmap(bm, x, y, null);

		}
	}

	/**
	 * Single-column catalog list: the sound-book header image and its entries, then the cartoon
	 * header and its entries. onDraw records each group's vertical span and the row pitch, and
	 * getItem and onTouchEvent use them to map a y position to an entry.
	 */
	class BookCatalogView extends View {

		Bitmap bmSoundBook;
		Bitmap bmCartoon;
		Bitmap bmStar;
		Bitmap bmDotLine;
		Bitmap bmHilight;

		private int mStartY1;
		private int mEndY1;
		private int mStartY2;
		private int mEndY2;
		private int mItemHeight;
		private Paint mPaint = new Paint();
		
		public BookCatalogView(Context context) {
			super(context);
			mPaint.setStyle(Style.FILL);
			mPaint.setTextSize(20);
			mPaint.setColor(Color.DKGRAY);
			
			bmSoundBook = BitmapFactory.decodeResource(getResources(),
					R.drawable.btn_soundbook);
			bmCartoon = BitmapFactory.decodeResource(getResources(),
					R.drawable.btn_carton);
			bmStar = BitmapFactory
					.decodeResource(getResources(), R.drawable.star);
			bmDotLine = BitmapFactory.decodeResource(getResources(),
					R.drawable.dot_line);
			bmHilight = BitmapFactory.decodeResource(getResources(),
					R.drawable.btn_catalog_hi);
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			int nWidth = this.getWidth();
			int nHeight = this.getHeight();
			// Drawing starts at minus this view's top, so content is placed relative to the
			// parent's top edge.
			int nTop = - this.getTop();
			Rect rect = new Rect();

			rect.set(0, nTop, nWidth, nTop + bmSoundBook.getHeight() );
			canvas.drawBitmap(bmSoundBook, null, rect, mPaint);
			nTop = nTop + bmSoundBook.getHeight();
			
			mStartY1 = nTop;
			
			FontMetrics fm = mPaint.getFontMetrics();
			int nSpace = 5;
			// Rows are the text size plus 8 px, with 5 px between them: 20 px text gives 28 px
			// rows and a 33 px pitch, which getItem divides by.
			int nRowHeight = (int)mPaint.getTextSize() + 8; 
			mItemHeight = nRowHeight + nSpace;
			ListIterator<BookCatalog> it = mSoundBookCatalog.getData().listIterator();
			BookCatalog bcItem = null;
			while(it.hasNext()) {
				bcItem = it.next();
				if(mHotItem == bcItem) {
					// The touched entry gets a highlight slightly taller and narrower than its row
					// before the star and text are drawn over it.
					rect.set(2,nTop - 3 ,nWidth - 2,nTop + nRowHeight);
					canvas.drawBitmap(bmHilight, null, rect, mPaint);
				}
				canvas.drawBitmap(bmStar, 0, nTop, mPaint);
				// A dotted line goes under every entry except the last one of each group.
				if(it.hasNext()) {
					canvas.drawBitmap(bmDotLine,0,nTop + nRowHeight,mPaint);
				}						
				canvas.drawText(bcItem.bookName, bmStar.getWidth(), nTop + nRowHeight - fm.descent ,mPaint);
				nTop = nTop + nRowHeight + nSpace;
			}

			mEndY1 = nTop;
			
			rect.set(0, nTop, nWidth, nTop + bmCartoon.getHeight() );						
			canvas.drawBitmap(bmCartoon, null, rect, mPaint);
			nTop = nTop + bmCartoon.getHeight() ;
			mStartY2 = nTop;

			it = mCartoonBookCatalog.getData().listIterator();
			bcItem = null;
			while(it.hasNext()) {
				bcItem = it.next();
				if(mHotItem == bcItem) {
					rect.set(2,nTop - 3 , nWidth - 2 , nTop + nRowHeight);
					canvas.drawBitmap(bmHilight, null, rect, mPaint);
				}
				canvas.drawBitmap(bmStar, 0, nTop, mPaint);
				if(it.hasNext()) {
					canvas.drawBitmap(bmDotLine,0,nTop + nRowHeight,mPaint);
				}							
				canvas.drawText(bcItem.bookName, bmStar.getWidth(), nTop + nRowHeight - fm.descent ,mPaint);
				nTop = nTop + nRowHeight + nSpace;
			}
			mEndY2 = nTop;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			super.onLayout(changed, left, top, right, bottom);
		}
		
		BookCatalog getItem(int x,int y) {
			BookCatalog rtn = null;
			// Only y strictly inside a group's span counts. The index is the offset divided by the
			// pitch: with the group starting at 100 and a 33 px pitch, y = 170 gives (70)/33 = 2.
			if(y>mStartY1 && y< mEndY1) {
				int nIndex = (y - mStartY1 )/ mItemHeight;
				rtn = mSoundBookCatalog.getChild(nIndex);
			} else if ( y> mStartY2 && y< mEndY2) {
				int nIndex = (y - mStartY2) / mItemHeight;
				rtn = mCartoonBookCatalog.getChild(nIndex);
			}
			return rtn;
		}

		BookCatalog mHotItem;
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			// Down highlights the entry under the finger, move follows it, and up clears the
			// highlight and loads the entry released on, unless it is already the shown list.
			if(event.getAction() == MotionEvent.ACTION_DOWN ) {
				mHotItem = getItem(x, y);
				this.invalidate();
			} else if(event.getAction() == MotionEvent.ACTION_MOVE ) {
				BookCatalog item = getItem(x, y) ;
				if(item != mHotItem) {
					mHotItem = item;
					this.invalidate();
				}
			} else if(event.getAction() == MotionEvent.ACTION_UP ) {
				mHotItem = null;
				BookCatalog item = getItem(x, y);
				this.invalidate();
				if(item != null && mCurBookList != item) {
					item.load();
				}
			}
			return true;
		}
	}
	
	
	
	/**
	 * Same list as BookCatalogView but with a text title instead of header images and no separate
	 * cartoon header; the cartoon entries follow the sound entries directly. Hit testing uses the
	 * same recorded spans and pitch.
	 */
	class BookCatalogView2 extends View {

		Bitmap bmStar;
		Bitmap bmDotLine;
		Bitmap bmHilight;

		private int mStartY1;
		private int mEndY1;
		private int mStartY2;
		private int mEndY2;
		private int mItemHeight;
		private Paint mPaint = new Paint();
		
		public BookCatalogView2(Context context) {
			super(context);
			mPaint.setStyle(Style.FILL);
			mPaint.setTextSize(18);
			mPaint.setColor(Color.DKGRAY);
			
			bmStar = BitmapFactory
					.decodeResource(getResources(), R.drawable.star);
			bmDotLine = BitmapFactory.decodeResource(getResources(),
					R.drawable.dot_line);
			bmHilight = BitmapFactory.decodeResource(getResources(),
					R.drawable.btn_catalog_hi);
			
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			
			int nWidth = this.getWidth();
			int nHeight = this.getHeight();
			int nTop = - this.getTop();
			Rect rect = new Rect();
			FontMetrics fm;

			String rtnStr = "线上书库";
			canvas.drawText(rtnStr, 10, nTop + 5 + 15, mPaint);
			
			nTop = nTop + 25;
			mStartY1 = nTop;
			
			fm = mPaint.getFontMetrics();
			int nSpace = 5;
			// 18 px text gives 26 px rows and a 31 px pitch.
			int nRowHeight = (int)mPaint.getTextSize() + 8; 
			mItemHeight = nRowHeight + nSpace;
			ListIterator<BookCatalog> it = mSoundBookCatalog.getData().listIterator();
			BookCatalog bcItem = null;
			while(it.hasNext()) {
				bcItem = it.next();
				if(mHotItem == bcItem) {
					rect.set(2,nTop - 3 ,nWidth - 2,nTop + nRowHeight);
					canvas.drawBitmap(bmHilight, null, rect, mPaint);
				}
				canvas.drawBitmap(bmStar, 0, nTop, mPaint);
				// The sound list draws a separator after every row, including its last one,
				// because cartoon rows follow directly below it.
				canvas.drawBitmap(bmDotLine,0,nTop + nRowHeight,mPaint);
				canvas.drawText(bcItem.bookName, bmStar.getWidth(), nTop + nRowHeight - fm.descent ,mPaint);
				nTop = nTop + nRowHeight + nSpace;
			}
			mEndY1 = nTop;
			// The cartoon rows start right where the sound rows end, with no header between them. A
			// y equal to that shared boundary falls in neither range.
			mStartY2 = nTop;
			
			
			it = mCartoonBookCatalog.getData().listIterator();
			bcItem = null;
			while(it.hasNext()) {
				bcItem = it.next();
				if(mHotItem == bcItem) {
					rect.set(2,nTop - 3 , nWidth - 2 , nTop + nRowHeight);
					canvas.drawBitmap(bmHilight, null, rect, mPaint);
				}
				canvas.drawBitmap(bmStar, 0, nTop, mPaint);
				if(it.hasNext()) {
					canvas.drawBitmap(bmDotLine,0,nTop + nRowHeight,mPaint);
				}							
				canvas.drawText(bcItem.bookName, bmStar.getWidth(), nTop + nRowHeight - fm.descent ,mPaint);
				nTop = nTop +nRowHeight+  nSpace;
			}
			mEndY2 = nTop;
			
			
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right,
				int bottom) {
			super.onLayout(changed, left, top, right, bottom);
		}
		
		BookCatalog getItem(int x,int y) {
			BookCatalog rtn = null;
			if(y>mStartY1 && y< mEndY1) {
				int nIndex = (y - mStartY1 )/ mItemHeight;
				rtn = mSoundBookCatalog.getChild(nIndex);
			} else if ( y> mStartY2 && y< mEndY2) {
				int nIndex = (y - mStartY2) / mItemHeight;
				rtn = mCartoonBookCatalog.getChild(nIndex);
			}
			return rtn;
		}

		BookCatalog mHotItem;
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			if(event.getAction() == MotionEvent.ACTION_DOWN ) {
				mHotItem = getItem(x, y);
				this.invalidate();
			} else if(event.getAction() == MotionEvent.ACTION_MOVE ) {
				BookCatalog item = getItem(x, y) ;
				if(item != mHotItem) {
					mHotItem = item;
					this.invalidate();
				}
			} else if(event.getAction() == MotionEvent.ACTION_UP ) {
				mHotItem = null;
				BookCatalog item = getItem(x, y);
				this.invalidate();
				if(item != null && mCurBookList != item) {
					item.load();
				}
			}
			return true;
		}
	}

	/**
	 * Left pane: background image, logo, catalog tabs and lists, and at the bottom buttons that
	 * load my shelf or the download list. Its constructor assigns the outer mBookCatalog, which
	 * the message handler calls.
	 */
	class BookCatalogPane extends LinearLayout
	{
		Bitmap bmLogo;
		private Paint mPaint = new Paint();
		Bitmap bmBg;
		private MyButton mBtnMyShelf, mBtnDownloadList;

		public BookCatalogPane(Context context) {
			super(context);
			setWillNotDraw(false);
			Resources res = getResources();
			bmBg = BitmapFactory.decodeResource(res, R.drawable.bg_catalog);
			
			setOrientation(VERTICAL);			
			LogoView logo = new LogoView(context);
			addView(logo);			
			logo.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, mLogoHeight));
			
			LinearLayout catalogLayout = new LinearLayout(context);
			addView(catalogLayout);
			catalogLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			catalogLayout.setOrientation(VERTICAL);
    		catalogLayout.setGravity(Gravity.BOTTOM);
    		mBookCatalog = new BookCatalogView3(context);
    		catalogLayout.addView(mBookCatalog);
    		mBookCatalog.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    		// Offline, the bottom row gets no height.
    		int nBottomHeight = mCatalogBottomHeight;
    		if (AppSetting.isOffline())
    			nBottomHeight = 0; // the bottom button row gets no height when offline
    		
    		// Button height is half the bottom row minus 10, and the width is that height scaled
    		// by 168/43. A 102 px row gives 41 px height and 160 px width.
    		int nButtonHeight = nBottomHeight / 2 - 10;
    		int nButtonWidth = (int)(nButtonHeight * 168 / 43.0);
    		mBtnMyShelf = new MyButton(context, R.drawable.btn_myshelf,  R.drawable.btn_myshelf_hi);    		
    		
    		mBtnDownloadList = new MyButton(context, R.drawable.btn_downloadlist, R.drawable.btn_downloadlist_hi);
    		
    		TableLayout bottomLayout = new TableLayout(context);
    		catalogLayout.addView(bottomLayout);
    		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, nBottomHeight);
    		lp.bottomMargin = 5;
    		bottomLayout.setLayoutParams(lp);
    		TableLayout.LayoutParams lp2 = new TableLayout.LayoutParams(nButtonWidth, nButtonHeight);
    		lp2.topMargin = 5;
    		lp2.bottomMargin = 5;
    		bottomLayout.addView(mBtnMyShelf, lp2);
    		bottomLayout.addView(mBtnDownloadList, lp2);
    		
    		mBtnMyShelf.setOnClickListener(new OnClickListener() {
    			public void onClick(View v){
    				mMyBookList.load();
    			}
    		});
    		mBtnDownloadList.setOnClickListener(new OnClickListener() {
    			public void onClick(View v){
    				mDownloadList.load();
    			}
    		});
		}
		@Override
		public void onDraw(Canvas canvas) {
			int nWidth = getWidth();
			int nHeight = getHeight();
			// The background is stretched over the whole pane when it decoded.
			if (bmBg != null){
				Rect src = new Rect(0, 0, bmBg.getWidth(), bmBg.getHeight());
				Rect dst = new Rect(0, 0, nWidth, nHeight);
				canvas.drawBitmap(bmBg, src, dst, mPaint);
			}
		}
		
		class LogoView extends View {
			public LogoView(Context context) {
				super(context);
				Resources res = getResources();
		    	// The logo bitmap is stored in the pane's field, so the pane and this view share
		    	// it.
		    	bmLogo = BitmapFactory.decodeResource(res, R.drawable.logo);
		    }
			
			@Override
			public void onDraw(Canvas canvas) {
				int nWidth = getWidth();
				int nHeight = getHeight();
				int nLogoWidth = bmLogo.getWidth();
				int nLogoHeight = bmLogo.getHeight();
				Rect dst = new Rect();
				// fit the logo into the view keeping its aspect ratio
				float r1 = (float)nLogoWidth / nLogoHeight;
				float r2 = (float)nWidth / nHeight;
				
				if (r1 > r2) {
					nLogoWidth = nWidth;
					nLogoHeight = (int)(nWidth / r1);
				} else {
					nLogoWidth = (int)(nHeight * r1);
					nLogoHeight = nHeight;
				}
				
				int nLeft = (nWidth - nLogoWidth) / 2;
				int nTop = (nHeight - nLogoHeight) / 2;				
				dst.set(nLeft, nTop, nLeft + nLogoWidth, nTop + nLogoHeight);
				canvas.drawBitmap(bmLogo, null, dst, null);
			}
			
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					((NorlazaShelfActivity)getContext()).showAbout();
				}
				// Consumes every touch event. The context must be a NorlazaShelfActivity or the
				// cast fails on press.
				return true;
			}
		}
	}
	
	/**
	 * Catalog area: a two-tab bar above a gallery whose two pages are the sound-book and
	 * cartoon-book lists. Selecting a gallery page checks the matching tab; tapping an unchecked
	 * tab flings the gallery there. A single tap in the gallery loads the entry under it from the
	 * current page's list.
	 */
	class BookCatalogView3 extends LinearLayout implements GestureDetector.OnGestureListener {
		Bitmap bmHilight;	
		Bitmap bmStar, bmDotLine, bmTab_hi;
		ViewFlipper flipper;
		BookCatalogList soundbookList, cartoonbookList;
		BookCatalogTab mCatalogTab;
		MyGallery gallery;

		public BookCatalogView3(Context context) {
			super(context);
			initResource();
			gestureDetector = new GestureDetector(context, this);
			setOrientation(VERTICAL);
			mCatalogTab = new BookCatalogTab(context);
			addView(mCatalogTab);			
			mCatalogTab.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			
			soundbookList  = new BookCatalogList(context, mSoundBookCatalog);
			cartoonbookList = new BookCatalogList(context, mCartoonBookCatalog);
			gallery = new MyGallery(context);
			addView(gallery);
			// The gallery drives the tabs: every page selection, by fling or by swipe, sets the
			// matching tab.
			gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View v,
						int position, long id) {
					mCatalogTab.setTab(position);					
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> v) {					
				}
			});
			setLongClickable(true);
		}
		
		void onItemChanged() {
			// Clears the highlight in the page not shown, so only one list shows a highlighted
			// entry.
			int nTab = mCatalogTab.getTab(); 			
			BookCatalogList list;
			list = getAnotherList();
			list.disableHotItem();
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
		protected void onLayout(boolean changed,	int l, int t, int r, int b) {
			// setTop needs API 11 or later, hence the TargetApi annotation; it resets the view's
			// top to 0 before children are placed.
			setTop(0);
			
			super.onLayout(changed, l, t, r, b);
		}
		
		private int mTabWidth = 0, mTabHeight = 38;
		void initResource() {
			bmTab_hi = BitmapFactory.decodeResource(getResources(), R.drawable.tab_hi);
			bmStar   = BitmapFactory.decodeResource(getResources(), R.drawable.star);
			bmDotLine = BitmapFactory.decodeResource(getResources(), R.drawable.dot_line); //点点点
			bmHilight = BitmapFactory.decodeResource(getResources(), R.drawable.btn_catalog_hi);
			
		}
		
		BookCatalogList getCurrentList() {
			int nTab = mCatalogTab.getTab(); 
			// Tab 0 is the sound-book list and tab 1 the cartoon-book list.
			return nTab == 0 ? soundbookList : cartoonbookList;
		}
		
		BookCatalogList getAnotherList() {
			int nTab = mCatalogTab.getTab(); 
			return nTab == 1 ? soundbookList : cartoonbookList;
		}
		
		void update() {
			// Both lists redraw, since the online/local counts and entries can change in either.
			soundbookList.postInvalidate();
			cartoonbookList.postInvalidate();
		}
		
		void update(BookCatalog c) {
			// Only the list on the current tab redraws, whichever catalog is passed in.
			BookCatalogList list = getCurrentList();
			list.invalidate();
			
		}
		
		void setHotItem(BookCatalog c) {
			// Only the sound-book list receives the highlight; the offline auto-open path in the
			// handler uses this.
			soundbookList.mHotItem = c;
		}
		
		private GestureDetector gestureDetector;
		
		void onShowSoundBookCatalog() {
			// A positive velocity moves the gallery to page 0 (sound books) and a negative one to
			// page 1 (cartoon books).
			gallery.fling(2000);
		}
		
		void onShowCartoonBookCatalog(){
			gallery.fling(-2000);
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return super.onTouchEvent(event);
		}

		@Override
		public boolean onDown(MotionEvent e) {			
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			float x1 = e1.getX();
			float x2 = e2.getX();
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}
		
		/**
		 * One catalog page: each child catalog drawn as a star, a dotted separator and
		 * "name(count)". The count is the total or the downloaded total depending on mOnlineShelf.
		 * getItem maps a y position to a child and highlights it.
		 */
		class BookCatalogList extends View {
			BookCatalog mCatalogList;
			private Paint mPaint = new Paint();					
			private int mStartY1, mEndY1, mSpaceHeight = 14, mFontHeight = 18, mItemHeight = 60;
			BookCatalog mHotItem;
			
			public BookCatalogList(Context context, BookCatalog list) {
				super(context);
				mCatalogList = list;				
				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				// Text and spacing scale with the screen: at least 1920 px wide doubles them at
				// density 3.0 and multiplies by the density otherwise; exactly 1280 px at density
				// 2.0 gives ×1.2. So 1920 px at density 2 turns 18/14 into 36/28.
				if (dm.widthPixels >= 1920) {
					if (dm.density == 3.0f) {
						mFontHeight = (int)(mFontHeight * 2.0);
						mSpaceHeight = (int)(mSpaceHeight * 2.0);
					} else {
						mFontHeight = (int)(mFontHeight * dm.density);						
						mSpaceHeight = (int)(mSpaceHeight * dm.density);
					}
				}else if (dm.widthPixels == 1280 && dm.density == 2.0f) {
					mFontHeight = (int)(mFontHeight * 1.2);
					mSpaceHeight = (int)(mSpaceHeight * 1.2);
				}
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setTextSize(mFontHeight);
				mPaint.setColor(0xff444444);
			}
			
			void disableHotItem() {
				mHotItem = null;
			}
			
			@Override
			public void onDraw(Canvas canvas) {
				// Times each draw in thread CPU time and logs it under the onCatalogDraw tag.
				long tick = SystemClock.currentThreadTimeMillis();		
				int nWidth = getWidth();
				
				int nStartX = 0;
				int nTop = 0;
				Rect rect = new Rect();
				int nStartX2 = nStartX;
				mStartY1 = nTop;
				Paint.FontMetrics fmMetrics = mPaint.getFontMetrics();
				
				int nTabHeight = (int)mPaint.getTextSize(); 
				// The pitch is text size plus spacing plus 5, so 18 + 14 + 5 = 37 px; the star is
				// scaled to the row height keeping its aspect ratio.
				mItemHeight = (nTabHeight + mSpaceHeight) + 5;
				int nStarWidth = (int)((float)(nTabHeight + mSpaceHeight)/bmStar.getHeight() * bmStar.getWidth()); 
				// Drawing walks a copy of the catalog's children, so changes to that data during
				// the draw do not affect this loop.
				ArrayList<BookCatalog> list = new ArrayList<BookCatalog>(); 
				list.addAll(mCatalogList.getData());
				ListIterator<BookCatalog> it = list.listIterator();
				while (it.hasNext()) {
					BookCatalog childCatalog = it.next();
					
					if (mHotItem == childCatalog) {
						rect.set(2, nTop - 3, nWidth - 2, nTop + nTabHeight + mSpaceHeight);
						canvas.drawBitmap(bmHilight, null, rect, mPaint);
					}				
					rect.set(nStartX2, nTop, nStarWidth, nTop + nTabHeight + mSpaceHeight);
					canvas.drawBitmap(bmStar, null, rect, mPaint);
					if (it.hasNext()) {
						canvas.drawBitmap(bmDotLine, 0, (float)(nTop + nTabHeight + mSpaceHeight), mPaint);
					}
					
					int nChildCount;
					if (mOnlineShelf)
						nChildCount = childCatalog.getTotalCount();
					else
						nChildCount = childCatalog.getDownloadTotalCount();					
					
					String strText = String.format("%s(%d)",childCatalog.bookName, nChildCount);
					canvas.drawText(strText, nStarWidth, nTop + nTabHeight + mSpaceHeight - fmMetrics.descent - 4, mPaint);				
					nTop += (nTabHeight + mSpaceHeight) + 5;
				}
				mEndY1 = nTop;
				tick = SystemClock.currentThreadTimeMillis() - tick;
				Log.d("onCatalogDraw", String.valueOf(tick));
			}
			
			
			@Override
			protected void onMeasure(int widthMeasureSpec,
					int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			
			@Override
			protected void onLayout(boolean changed, int left, int top,
					int right, int bottom) {
				super.onLayout(changed, left, top, right, bottom);
			}
			
			public BookCatalog getItem(int x, int y) {
				BookCatalog item = null;
				if (y > mStartY1 && y < mEndY1) {
					// The index is the offset from the top divided by the pitch: with a 37 px
					// pitch, y = 80 gives index 2. A found item also becomes the highlighted entry
					// and triggers a redraw.
					int nIndex = (y - mStartY1)/mItemHeight;
					item = mCatalogList.getChild(nIndex);
					if (item != null) {
						mHotItem = item;
						invalidate();
					}
				}
				return item;
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				return super.onTouchEvent(event);
			}
		}
		
		/**
		 * Gallery for the two catalog pages, with 20 px spacing and 300 ms animations.
		 */
		class MyGallery extends Gallery {
			public MyGallery(Context context) {
				super(context);
				setSpacing(20);
				setAnimationDuration(300);
				CatalogListAdapter adapter = new CatalogListAdapter();
				setAdapter(adapter);
			}
			
			public void fling(int nVelocity) {
				// Runs Gallery's fling with no motion events, only a horizontal velocity; the tab
				// callers pass +2000 and −2000.
				super.onFling(null, null, nVelocity, 0);
			}
			
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return super.onTouchEvent(event);
			}
			
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int x = (int)e.getX();
				int y = (int)e.getY();
				// Uses the tap position from the gallery event to find the entry in the list
				// currently shown; a hit clears the other page's highlight and loads that catalog.
				BookCatalog item = getCurrentList().getItem(x, y);
				if (item != null) {
					onItemChanged();
					item.load();
				}
				return super.onSingleTapUp(e);
			}
		}

		class CatalogListAdapter extends BaseAdapter {

			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Returns the same two list objects every time, ignoring convertView, so each page
				// keeps its highlight and touch spans.
				if (position == 0) 
					return soundbookList;
				else if (position == 1)
					return cartoonbookList;	
				return null;				
			}
		}
		
		
		/**
		 * Two tab buttons centred in a row; tb1 checked means tab 0. A click on the unchecked tab
		 * only flings the gallery, and the gallery's selection listener then calls setTab, so the
		 * checked state always follows the gallery.
		 */
		class BookCatalogTab extends LinearLayout {
			private Paint mPaint = new Paint();
			
			public BookCatalogTab(Context context) {
				super(context);
				// Both tabs take the size of the highlight bitmap, stored in the outer fields that
				// TabButton.onMeasure reads.
				mTabWidth  = bmTab_hi.getWidth();
				mTabHeight = bmTab_hi.getHeight();
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setTextSize(mTabHeight / 2);
				mPaint.setTextAlign(Paint.Align.CENTER);
				mPaint.setColor(Color.BLACK);
				setGravity(Gravity.CENTER);
				tb1 = new TabButton(context, "有声绘本");
				tb2 = new TabButton(context, "漫画绘本");
				addView(tb1);
				addView(tb2);
				tb1.setChecked(true);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				tb1.setLayoutParams(lp);
				tb2.setLayoutParams(lp);
				tb1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (tb1.isChecked() == false) {
							onShowSoundBookCatalog();
						}
					}
				});
				
				tb2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (tb1.isChecked() == true) {
							onShowCartoonBookCatalog();
						}
					}
				});
				
			}
			TabButton tb1, tb2;	
			int getTab() {
				return tb1.isChecked() ? 0 : 1;
			}
			
			void setTab(int nIndex) {
				// Exactly one tab is checked after this call, and both buttons redraw to show it.
				tb1.setChecked(nIndex == 0);
				tb2.setChecked(nIndex != 0);
				tb1.invalidate();
				tb2.invalidate();
				invalidate();
			}
			
			void setNextTab() {
				// With two tabs, moving to the next tab and moving to the previous tab both switch
				// to the other one.
				if (tb1.isChecked())
					setTab(1);
				else
					setTab(0);
			}
			
			void setPreviousTab() {
				if (tb1.isChecked())
					setTab(1);
				else
					setTab(0);
			}
			
			@Override
			public void onDraw(Canvas canvas) {
				int nWidth = getWidth();
				int nHeight = getHeight();
			}
			
			/**
			 * Tab label that draws the highlight bitmap only when checked, with text at 55% of its
			 * height and its baseline at 65%.
			 */
			class TabButton extends View {
				boolean mChecked = false;
				String mText;
                public TabButton(Context context, String str) {
					super(context);
					mText = str;
				}
                
                boolean  isChecked() {
                	return mChecked;
                }
                
                void setChecked(boolean bChecked) {
                	mChecked = bChecked;
                }
                
				@Override
				public void onDraw(Canvas canvas) {
					int nWidth = getWidth();
					int nHeight = getHeight();
					Rect rect = new Rect(0,0, nWidth - 3, nHeight - 3);
					if (mChecked) {
						canvas.drawBitmap(bmTab_hi, null, rect, null);
					}
					mPaint.setTextSize(nHeight * 0.55f);
					canvas.drawText(mText, (int)(nWidth / 2), nHeight*0.65f, mPaint);
				}
				
				@Override
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					int nMode1 = MeasureSpec.getMode(widthMeasureSpec);
					int nWidth = MeasureSpec.getSize(widthMeasureSpec);
					int nMode2 = MeasureSpec.getMode(heightMeasureSpec);
					int nHeight = MeasureSpec.getSize(heightMeasureSpec);
					if (mTabWidth == 0) {
						int nNewWidth = nWidth / 2;
						int nNewHeight = (int)(mTabHeight * nNewWidth / mTabWidth);
						mTabWidth = nNewWidth;
						mTabHeight = nNewHeight;
					}
					// Both buttons measure to the shared tab size, whatever the parent offers.
					setMeasuredDimension(mTabWidth, mTabHeight); 
				}
			}
			
		
		}
		
		/**
		 * Runnables that switch tabs, for posting from other threads or delayed calls.
		 */
		Runnable setPreviousTab = new Runnable() {
			@Override
			public void run() {
				mCatalogTab.setPreviousTab();
			}			
		};
		
		Runnable setNextTab = new Runnable() {
			@Override
			public void run() {
				mCatalogTab.setNextTab();
			}
		};
	}	
	
	/**
	 * Image button that shows its highlight image while pressed and its normal image after
	 * release. Only the two-image constructor installs this behaviour; the one-image form shows
	 * one fixed image.
	 */
	class MyButton extends ImageView {
		private int resId;
		private int resId_hi;
		
		public MyButton(Context context, int nResId) {
			super(context);
			setImageResource(nResId);
		}
		
		public MyButton(Context context, int nResId, int nResId_hi) {
			super(context);
			resId = nResId;
			resId_hi = nResId_hi;
			setImageResource(nResId);
			setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN)
						setImageResource(resId_hi);
					else if (event.getAction() == MotionEvent.ACTION_UP)
						setImageResource(resId);
					// Returning false leaves the event to the normal touch handling, so click
					// listeners on the button still fire.
					return false;
				}
			} );
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int nMode1 = MeasureSpec.getMode(widthMeasureSpec);
			int nWidth = MeasureSpec.getSize(widthMeasureSpec);
			int nMode2 = MeasureSpec.getMode(heightMeasureSpec);
			int nHeight = MeasureSpec.getSize(heightMeasureSpec);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		}
		
		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);

		}
	}
}
