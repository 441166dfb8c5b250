/*
 * Opens one book folder, sorts its files by type into images, screen-reader XML and MP3, preview
 * and online coach XML and MP3, and page-list text, then parses the XML into maps keyed by file
 * name. A CurlView draws the pages through the inner PageProvider, which builds bitmaps from the
 * image files named in pageList. After every size change or page turn, refreshPageIndex turns the
 * curl index into a page position, picks the left and right page names, and finds the preview
 * playlist and online coach for that page. Screen-reader clips are decrypted into a private cache
 * file before MediaPlayer opens them. loadBookFiles has to run before updateLayoutScale and any
 * page refresh, because both read the lists it fills.
 */
package com.mivetor.lead21.api.impl.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivetor.lead21.api.Lead21;
import com.mivetor.lead21.api.R;
import com.mivetor.lead21.api.impl.curl.CurlPage;
import com.mivetor.lead21.api.impl.curl.CurlView;
import com.mivetor.lead21.api.impl.read.BookCoverView;
import com.mivetor.lead21.api.impl.read.BookPageCoach;
import com.mivetor.lead21.api.impl.read.BookPreviewCoach;
import com.mivetor.lead21.api.impl.read.GFile;
import com.mivetor.lead21.api.impl.read.XmlParserCoach;
import com.mivetor.lead21.api.impl.read.XmlParserPlaylist;
import com.mivetor.lead21.api.impl.read.XmlParserPlaylist.Playlist;
import com.mivetor.lead21.api.impl.read.XmlParserScreenReader;
import com.mivetor.lead21.api.impl.read.XmlParserScreenReader.Block;
import com.mivetor.lead21.api.impl.read.XmlParserScreenReader.Flow;
import com.mivetor.lead21.api.impl.read.XmlParserScreenReader.Page;
import com.mivetor.lead21.api.impl.read.XmlParserScreenReader.Word;
import com.mivetor.lead21.api.impl.utils.LeadUtils;
import com.mivetor.lead21.api.impl.utils.Logtag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.util.EncodingUtils;

/**
 * Both the cover view and the curl view report back through the BookCoverView.Callback methods
 * below (page turns, word taps, control-bar requests). Each of them ends in refreshPageIndex or in
 * audio playback.
 */
public class BookReaderActivity extends Activity implements BookCoverView.Callback {

    /**
     * Actions sent only through LocalBroadcastManager. The open action goes out at the end of
     * onCreate, and again with an error extra when loading or refreshing fails. The close action
     * goes out from onDestroy.
     */
    public static final String ACTION_CLOSE_BOOK = "com.mivetor.lead21.ACTION_CLOSE_BOOK";
	public static final String ACTION_OPEN_BOOK = "com.mivetor.lead21.ACTION_OPEN_BOOK";
	public static final String ACTION_READ_PROGRESS = "com.mivetor.lead21.ACTION_READ_PROGRESS";

	private static final String LOG_TAG = BookReaderActivity.class.getSimpleName();

	/**
	 * Extra keys used in the outgoing broadcasts. openBook uses its own plain keys ("book_id" and
	 * so on), and onCreate reads those back.
	 */
	public static final String EXTRA_BOOK_ID = "extra_book_id";
	public static final String EXTRA_FILE_ID = "extra_file_id";
	public static final String EXTRA_BOOK_NAME = "extra_book_name";
	public static final String EXTRA_TIMESTAMP = "extra_timestamp";

	public static final String EXTRA_READ_PAGES = "extra_read_pages";
	public static final String EXTRA_TOTAL_PAGES = "extra_total_pages";
	
	/**
	 * Set only by sendOpenBookErrorBroadcast, always to -100. Receivers can use it to tell a
	 * failed open from a normal one.
	 */
	public static final String EXTRA_ERROR_STATUS = "extra_error_status";

	private String[] pageNameArray = null;
	/**
	 * Page base names without suffix, in the order given by the pagelist text. readTxtSdcardFile
	 * pads this list with "blank" to an even length, and a leading "blank" turns on
	 * blankFirstPage.
	 */
	private List<String> pageList = new ArrayList<String>();
	/**
	 * All page images, sorted by name in loadBookFiles and possibly rotated there.
	 * updateLayoutScale measures the first entry, and refreshPageIndex indexes this list by
	 * readingProgress.
	 */
	private List<GFile> imageFiles = new ArrayList<GFile>();
	/**
	 * 图片文件名到图片文件的映射
	 */
	private HashMap<String, GFile> imageFileMap = new HashMap<String, GFile>();
	List<Flow> flows = new ArrayList<Flow>();

	/**
	 * 屏幕阅读器的 音频文件
	 */
	private List<GFile> screenReaderAudioFiles = new ArrayList<GFile>();
	/**
	 * 屏幕阅读器的 xml 文件
	 */
	private List<GFile> screenReaderXmlFiles = new ArrayList<GFile>();
	/**
	 * 预览示范的 playlist xml 文件
	 */
	private List<GFile> playlistXmlFiles = new ArrayList<GFile>();
	/**
	 * 预览示范的 coach xml 文件
	 */
	private List<GFile> coachXmlFiles = new ArrayList<GFile>();
	private List<GFile> ocPlaylistFiles = new ArrayList<GFile>();
	/**
	 * Online coach XML files. loadBookFiles parses them into onlineCoachMap.
	 */
	private List<GFile> ocCoachFiles = new ArrayList<GFile>();

	/**
	 * Parsed screen-reader pages, keyed by the XML file name including its ".xml" suffix.
	 */
	HashMap<String, Page> screenReaderPages = new HashMap<String, Page>();

	/**
	 * Preview playlists keyed by XML file name. currentPlaylistId holds one of these keys.
	 */
	private HashMap<String, Playlist> playlists = new HashMap<String, Playlist>();
	/**
	 * Coach data keyed by XML file name. refreshPageIndex matches a key against the current image
	 * name to pick currentCoach.
	 */
	private HashMap<String, BookPageCoach> previewCoachXmlMap = new HashMap<String, BookPageCoach>();
	private HashMap<String, BookPageCoach> onlineCoachMap = new HashMap<String, BookPageCoach>();
	/**
	 * 屏幕阅读器 MP3 文件名到路径的映射，按 Flow 的 clipName 查找
	 */
	HashMap<String, String> screenReaderAudioPaths = new HashMap<String, String>();
	/**
	 * MP3 file name to path for preview coach audio. BookPreviewCoach receives this same map
	 * object in onCreate.
	 */
	private HashMap<String, String> previewCoachAudioMap = new HashMap<String, String>();

	/**
	 * MP3 file name to path for online coach audio. refreshPageIndex derives the name from the
	 * coach XML key.
	 */
	private HashMap<String, String> onlineCoachAudioMap = new HashMap<String, String>();

	/**
	 * Starts as the progress passed in the intent. After each refresh it is the pageList position
	 * of the left (or only) page shown.
	 */
	int readingProgress = 0;
	/**
	 * Overwritten by every PageProvider.getPageCount call, so it holds the count for whichever
	 * view mode was current then.
	 */
	int pageCount;

	/**
	 * Book padding as a fraction of screen width (marginX) or height (marginY).
	 * SizeChangedListener passes these to CurlView.setMargins.
	 */
	float marginX = 0f;
	float marginY = 0f;

	int paddingY = 0;
	int paddingX = 0;
	float scale = 1f;
	float defaultScale = 0.725f;
	/**
	 * Book image size in pixels. updateLayoutScale replaces these defaults with the bounds of the
	 * first image, and both coach screens receive them.
	 */
	float bookWidth = 993f;
	float bookHeight = 1200f;
	int screenWidth = 720;
	int screenHeight = 1280;

	static final int MODE_NONE = 0;
	static final int MODE_PORTRAIT = 1;
	static final int MODE_LANDSCAPE = 2;

	private BookPageCoach currentCoach;
	String currentCoachKey;
	String currentPlaylistId;

	ImageButton previewCoachButton;
	ImageButton onlineCoachButton;
	TextView controlBarCover;

	LinearLayout controlBarLayout;
	RelativeLayout actionBarLayout;
	private TextView actionBarTitle;

	private ImageButton autoPlayButton;
	private AnimationDrawable autoPlayAnimation;

	/**
	 * Messages with what=1 come from clearDrawnMark. Messages with what=2 come from
	 * refreshPageIndex and updatePage.
	 */
	Handler uiHandlerMessages = new ReaderHandler(BookReaderActivity.this);
	Handler uiHandler = new Handler();
	/**
	 * Posted on uiHandler whenever screen-reader playback starts or seeks.
	 */
	Runnable playProgressTask = new ReaderHighlightTask(BookReaderActivity.this);
	boolean wordPlaying = false; // 判断在屏幕阅读器在装备播放的阶段，包括装备播放的过程
	/**
	 * Checked before any start or seek on mediaPlayer. onPause sets it back to false when the
	 * player is released.
	 */
	boolean audioPrepared = false;
	boolean audioPending = false;
	MediaPlayer mediaPlayer;

	private MediaPlayer.OnPreparedListener preparedListener = new ReaderPreparedListener(
			BookReaderActivity.this);

	private MediaPlayer.OnCompletionListener completionListener = new ReaderCompletionListener(
			BookReaderActivity.this);
	
	BookCoverView coverView;
    CurlView curlView;

	String pageListPath; // pagelist 文件路径
	String alternatesPath; // alternates 文件路径
	String currentAudioPath;

	ImageView prevButton;
	ImageView nextButton;
	private ImageView orientationButton;
	private ImageView resetSizeButton;

	/** Current page index number */
	private int currentPageIndex;

	XmlParserScreenReader.Page firstPage;

	XmlParserScreenReader.Page secondPage;

	XmlParserScreenReader.Flow currentFlow;

	private XmlParserScreenReader.Block currentBlock;

	private XmlParserScreenReader.Word currentWord;

	private String leftPageName;

	private String rightPageName;

	/**
	 * scanBookFiles uses this array by position: 0-3 are images, 4 is XML, 5 is MP3, 6 is text.
	 * Reordering the array changes how files are sorted into lists.
	 */
	private String[] fileSuffixes = { ".jpg", ".png", ".gif", ".bmp", ".xml",
			".mp3", ".txt" }; // 读取的文件后缀

	/**
	 * True when the first pageList entry is "blank". Every portrait and landscape index
	 * calculation then shifts by one page.
	 */
	boolean blankFirstPage = false;

	/**
	 * Used as the Context when loading the bar animation interpolators.
	 */
	private Activity activityRef;
	
	/**
	 * Highest reading percentage reached in this session. It only grows and is clamped to 0..100.
	 */
	private int maxProgress;

	/** Current screen mode: portrait or landscape */
    int viewMode = MODE_PORTRAIT;

    /**
     * In landscape, message 2 is sent once, from updatePage, when a full-screen-height page is
     * rendered. Switching to portrait clears this flag so the message is sent again next time.
     */
    boolean coachMessageSent = false;

    /** Book id */
    long bookId;

	/**
	 * Appended directly to LeadUtils.getDataPath() to locate the book folder, with no separator
	 * added.
	 */
	String bookFolderName;

	String bookName;

	/** Last open time */
	long lastOpenTime;

	/**
	 * Starts the reader with the extras that onCreate reads at the same keys. Missing values fall
	 * back to 0 or null there.
	 */
	public static void openBook(Activity activity, long bookId,
			String bookFolderName, String bookName, int readingProgress) {
		Intent iOpenBook = new Intent(activity, BookReaderActivity.class);
		iOpenBook.putExtra("book_id", bookId);
		iOpenBook.putExtra("book_folder_name", bookFolderName);
		iOpenBook.putExtra("book_name", bookName);
		iOpenBook.putExtra("reading_progress", readingProgress);
		activity.startActivity(iOpenBook);
	}

	/**
	 * The steps run in a fixed order. Views and the PageProvider are attached first. Book files
	 * load next, and any failure becomes an error broadcast instead of a crash. updateLayoutScale
	 * then measures the loaded first image. Finally the curl view is moved to the saved progress,
	 * and the shared lists are handed to BookPreviewCoach.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 全屏幕
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		logDeviceMetrics();

		setContentView(R.layout.activity_book_reader);
		activityRef = this;

		curlView = (CurlView) findViewById(R.id.curl);
		PageProvider pageProvider = new PageProvider();
		// imageFiles is still empty here, so this returns 0 in portrait. pageCount is set again on
		// each later getPageCount call.
		pageCount = pageProvider.getPageCount();
		curlView.setPageProvider(pageProvider);
		curlView.setSizeChangedObserver(new SizeChangedListener());
		curlView.setAllowLastPageCurl(false);
		// Set background color for area around page curl (when
		// not in fullscreen)
		curlView.setBackgroundColor(0xFF05455B);
		// The curl view shares the cover view's callback, so page turns from either view reach
		// showNext, showPre and showIconPageFlow.
		curlView.setCallback(BookReaderActivity.this);

        coverView = (BookCoverView) findViewById(R.id.cover_view);
        coverView.setCallback(BookReaderActivity.this);

        actionBarLayout = (RelativeLayout) findViewById(R.id.custom_action_bar);
        controlBarLayout = (LinearLayout) findViewById(R.id.control_bar);

		controlBarCover = (TextView) findViewById(R.id.control_bar_cover);

		prevButton = (ImageView) findViewById(R.id.btn_prev);
		prevButton.setOnClickListener(new ReaderPrevClickListener(BookReaderActivity.this));

		nextButton = (ImageView) findViewById(R.id.btn_next);
		nextButton.setOnClickListener(new NextPageClickListener(BookReaderActivity.this));

		previewCoachButton = (ImageButton) findViewById(R.id.btn_preview_coach);
		// Both coach buttons start disabled. openPreviewCoach and openOnlineCoach disable them
		// again when the current page has no coach.
		previewCoachButton.setEnabled(false);
		previewCoachButton
				.setOnClickListener(new PreviewCoachOpenClickListener(BookReaderActivity.this));

		onlineCoachButton = (ImageButton) findViewById(R.id.btn_online_coach);
		onlineCoachButton.setEnabled(false);
		onlineCoachButton
				.setOnClickListener(new OnlineCoachClickListener(BookReaderActivity.this));

		// 自动播放按钮
		autoPlayAnimation = (AnimationDrawable) getResources().getDrawable(
				R.anim.btn_auto_playing);
		autoPlayButton = (ImageButton) findViewById(R.id.btn_auto_play);
		autoPlayButton.setEnabled(true);
		autoPlayButton.setOnClickListener(new PlayToggleClickListener(BookReaderActivity.this));

		// 返回书架按钮
        ImageView backButton = (ImageView) findViewById(R.id.btn_back);
        backButton.setOnClickListener(new BackPressedClickListener(BookReaderActivity.this));
		
		// 显示生词本
		ImageView glossaryButton = (ImageView) findViewById(R.id.btn_glossary);
		glossaryButton.setOnClickListener(new ShowNextClickListener(BookReaderActivity.this));
		
		// 切换显示模式
		orientationButton = (ImageView) findViewById(R.id.btn_orientation);
		orientationButton
         .setOnClickListener(new OrientationToggleClickListener(BookReaderActivity.this));
		
		// 重置页面大小
		resetSizeButton = (ImageView) findViewById(R.id.btn_reset_size);
		resetSizeButton.setOnClickListener(new BookReaderTapListener(BookReaderActivity.this));

		Intent intent = getIntent();
        if (null != intent) {
        	// When the activity is not started through openBook, these fall back to 0 and null,
        	// and the title then uses the default string.
        	bookId = intent.getLongExtra("book_id", 0);
        	bookFolderName = intent.getStringExtra("book_folder_name");
        	bookName = intent.getStringExtra("book_name");
        	readingProgress = intent.getIntExtra("reading_progress", 0);
        }
        
        actionBarTitle = (TextView) findViewById(R.id.action_bar_title);
        if (null != actionBarTitle) {
        	if (!TextUtils.isEmpty(bookName)) {
        	   actionBarTitle.setText(bookName);
        	} else {
        	   actionBarTitle.setText(R.string.reader_action_bar_default_title);
        	}
        }

        // For example, a folder with no images makes loadBookFiles throw when it reads
        // imageFiles.get(0). That exception ends here as an error broadcast, and the activity
        // keeps running with empty lists.
        try {
        	loadBookFiles();
        } catch (Exception e) {
        	sendOpenBookErrorBroadcast();
        }
        
        // Has to come after loadBookFiles, because it reads the size of imageFiles.get(0).
        updateLayoutScale();

        curlView.setCurrentIndex(readingProgress);

        // 将图片数组给 播放预览 页面传去
        BookPreviewCoach previewCoach = new BookPreviewCoach();
        previewCoach.imageList = imageFiles;
        previewCoach.imageMap = imageFileMap;
        previewCoach.previewCoachPlaylistXmlDataMap = playlists;
        previewCoach.previewCoachXmlDataMap = previewCoachXmlMap;
        previewCoach.previewCoachAudioDataMap = previewCoachAudioMap;
        Lead21.getInstance().setBookPreviewCoach(previewCoach);
        
        lastOpenTime = System.currentTimeMillis();
        sendOpenBookBroadcast();
	}

	/**
	 * Same action and extras as the error broadcast, minus EXTRA_ERROR_STATUS. The missing extra
	 * is what marks a successful open.
	 */
	private void sendOpenBookBroadcast() {
		Intent iOpenBook = new Intent(BookReaderActivity.ACTION_OPEN_BOOK);
		iOpenBook.putExtra(EXTRA_BOOK_ID, bookId);
		iOpenBook.putExtra(EXTRA_FILE_ID, bookFolderName);
		iOpenBook.putExtra(EXTRA_BOOK_NAME, bookName);
		iOpenBook.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
		iOpenBook.putExtra(EXTRA_READ_PAGES, readingProgress);
		iOpenBook.putExtra(EXTRA_TOTAL_PAGES, pageCount);
		LocalBroadcastManager.getInstance(this).sendBroadcast(iOpenBook);
	}

	private void sendCloseBookBroadcast() {
		Intent iCloseBook = new Intent(BookReaderActivity.ACTION_CLOSE_BOOK);
		iCloseBook.putExtra(EXTRA_BOOK_ID, bookId);
		iCloseBook.putExtra(EXTRA_FILE_ID, bookFolderName);
		iCloseBook.putExtra(EXTRA_BOOK_NAME, bookName);
		iCloseBook.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
		LocalBroadcastManager.getInstance(this).sendBroadcast(iCloseBook);
	}

	/**
	 * 播放按钮动画桢
	 *
	 * @param playing
	 *            是否正在播放
	 */
	void updateAutoPlayButton(boolean playing) {
		if (playing) {
			autoPlayButton.setImageDrawable(autoPlayAnimation);
			autoPlayAnimation.start();
		} else {
			autoPlayAnimation.stop();
			autoPlayButton.setImageResource(R.drawable.autoplay_icon);
		}
	}

	/**
	 * 打开预览示范
	 */
	final void openPreviewCoach() {
		if (!TextUtils.isEmpty(currentPlaylistId)) {
			Intent iExercise = new Intent(BookReaderActivity.this,
					BookReaderPreviewCoachActivity.class);
			iExercise.putExtra("playlist_id",
					currentPlaylistId);
			iExercise.putExtra("bookResWidth", bookWidth);
			iExercise.putExtra("bookResHeight", bookHeight);
			startActivity(iExercise);
		} else {
			previewCoachButton.setEnabled(false);
		}
	}

	/**
	 * 打开在线示范
	 */
	final void openOnlineCoach() {
		if (null == currentCoach) {
			onlineCoachButton.setEnabled(false);
		} else {
			Lead21.getInstance().setOnlineCoach(currentCoach);
			Intent iBookReaderOnlineCoach = new Intent(BookReaderActivity.this,
					BookReaderOnlineCoachActivity.class);
			iBookReaderOnlineCoach.putExtra("bookResWidth",
					bookWidth);
			iBookReaderOnlineCoach.putExtra("bookResHeight",
					bookHeight);
			startActivity(iBookReaderOnlineCoach);
		}
	}

	@Override
	protected void onDestroy() {
		// Broadcasts the close before the Activity tears down.
		sendCloseBookBroadcast();
		super.onDestroy();
	}

	/**
	 * Writes one debug line with the raw metrics. Smallest width is the shorter side divided by
	 * density, for example 720 px / 2.0 = 360.
	 */
	private void logDeviceMetrics() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// 手机可用区域宽度
		int w = displayMetrics.widthPixels;
		// 手机可用区域高度
		int h = displayMetrics.heightPixels;
		// 手机屏幕密度
		float density = displayMetrics.density;

		String test = "";
		// 手机的实际标准宽度
		int deviceW = displayMetrics.widthPixels < displayMetrics.heightPixels ? displayMetrics.widthPixels
				: displayMetrics.heightPixels;
		// 手机实际宽度转换成的屏幕宽度
		float smallestWidth = deviceW / density;

		test += " [Gold Log] device w,h:"
				+ displayMetrics.widthPixels
				+ ","
				+ displayMetrics.heightPixels
				+ ",density:"
				+ displayMetrics.density
				+ "|densityDpi:"
				+ displayMetrics.densityDpi
				+ ","
				+ "smallestWidthDp: "
				+ smallestWidth;

		Logtag.debug(test);
	}

	/**
	 * Converts the curl index between single-page and spread numbering, then requests the other
	 * orientation. The resize that follows reaches SizeChangedListener, which sets landscape mode
	 * and refreshes. Nothing happens when width equals height.
	 */
	final void toggleOrientation() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// 手机可用区域宽度
		int w = displayMetrics.widthPixels;
		// 手机可用区域高度
		int h = displayMetrics.heightPixels;
		// 手机屏幕密度
		float density = displayMetrics.density;
		logDeviceMetrics();

		if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
			// 至横向
			actionBarLayout.setVisibility(View.INVISIBLE);
			controlBarLayout.setVisibility(View.INVISIBLE);

			int index = curlView.getCurrentIndex();
			if (blankFirstPage) {
				// Single-page to spread. Without a blank first page, page 5 becomes spread (5+2)/2
				// = 3. With one, page 5 becomes spread (5+1)/2 = 3.
				curlView.setCurrentIndex((index + 1) / 2);
			} else {
				curlView.setCurrentIndex((index + 2) / 2);
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			orientationButton.setImageResource(R.drawable.orientation_port);
		} else if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
			// 至纵向
			actionBarLayout.setVisibility(View.VISIBLE);
			controlBarLayout.setVisibility(View.VISIBLE);
			viewMode = MODE_PORTRAIT;
			int index = curlView.getCurrentIndex();
			if (blankFirstPage) {
				// Spread to single page, inverting the step above. Spread 3 becomes page 3*2-1 = 5
				// with a blank first page, or page 3*2-2 = 4 without.
				curlView.setCurrentIndex(index * 2 - 1);
			} else {
				curlView.setCurrentIndex(index * 2 - 2);
			}

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			orientationButton.setImageResource(R.drawable.orientation_land);
		}

		logDeviceMetrics();
	}

	/**
	 * Computes the page scale, padding and margins for the current orientation from the first
	 * image's pixel size. The cover view and the curl margins depend on them. If that image cannot
	 * be read, the previous bookWidth and bookHeight are kept (993x1200 on the first run).
	 */
	private void updateLayoutScale() {

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// 手机可用区域宽度
		int w = displayMetrics.widthPixels;
		// 手机可用区域高度
		int h = displayMetrics.heightPixels;
		// 手机屏幕密度
		float density = displayMetrics.density;

		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;

		if (imageFiles != null && !imageFiles.isEmpty()) {

			GFile gf = imageFiles.get(0);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Only outWidth and outHeight are filled in; no pixel memory is allocated for the
			// bitmap.
			opts.inJustDecodeBounds = true;
			try {

				// 从文件获取数据并读入
				FileInputStream fis = new FileInputStream(gf.path);

				// 用于接收输出数据的流, 这里仅仅是一个简单的内存缓存流
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				IOUtils.copyLarge(fis, os); // 读入到内存
				fis.close(); // 不要忘记关闭流

				// 要输出的数据,
				byte[] outputData = os.toByteArray();

				os.close(); // 记得关闭缓存流

				// 解密
				byte[] data = LeadUtils.decrypt(outputData, LeadUtils.getProcessKey());

				// 只读取图片尺寸
				BitmapFactory.decodeByteArray(data, 0, data.length, opts);

				bookWidth = opts.outWidth;
				bookHeight = opts.outHeight;
				Logtag.debug(" ***>>>>>  "
						+ "options w,h"
						+ opts.outWidth
						+ ","
						+ opts.outHeight);
			} catch (Exception e) {

			}
		} else {
			Logtag.debug("image load faild!");
		}
		// 书的宽高比
		float bRatio = bookWidth / bookHeight;

		// 手机的实际标准宽度
		int deviceW = displayMetrics.widthPixels < displayMetrics.heightPixels ? displayMetrics.widthPixels
				: displayMetrics.heightPixels;
		// 手机实际宽度转换成的屏幕宽度
		float smallestWidth = deviceW / density;

		// Reset first, so padding from the other orientation cannot carry over. In each branch
		// only one axis gets padding.
		marginX = 0;
		marginY = 0;
		paddingX = 0;
		paddingY = 0;

		scale = 1;
		if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
			// 书在横向模式显示的比率
			scale = 630f / h;

			// 书在横向模式 左右 的 padding
			paddingX = w / 2 - (int) (h * bRatio);

			marginX = (float) paddingX / w;
			Logtag.debug("==> landscape mMarginX:" + marginX);

		} else {
			// 书在竖向模式显示的比率
			scale = 522f / w;

			// 书在竖向模式 上下 的 padding
			paddingY = (h - (int) (w / bRatio)) / 2;
			marginY = (float) paddingY / h;
		}

		Logtag.debug("*** Coor scale:" + scale + "," + "padding:" + paddingX
				+ "," + paddingY);

		coverView.setScale(scale);
		coverView.setPadding(paddingX, paddingY);

	}

	/**
	 * Slides the bar down by its own measured height over 600 ms. The visibility change is left to
	 * ReaderControlsFadeOutListener.
	 */
	final void hideControlBar() {
		if (controlBarLayout != null) {
			Animation hideControlBar = new TranslateAnimation(0.0f, 0.0f, 0.0f,
					controlBarLayout.getMeasuredHeight());
			hideControlBar.setDuration(600);
			hideControlBar.setInterpolator(AnimationUtils.loadInterpolator(
					activityRef, android.R.anim.decelerate_interpolator));
            hideControlBar.setAnimationListener(new ReaderControlsFadeOutListener(BookReaderActivity.this));
			controlBarLayout.startAnimation(hideControlBar);
		}
	}

	/**
	 * Runs only while the bar is not visible. VISIBLE is set right after the animation starts, so
	 * the slide-in can be seen.
	 */
	private void showControlBar2() {
		if (controlBarLayout != null) {
			if (controlBarLayout.getVisibility() != View.VISIBLE) {
				Animation showControlBar = new TranslateAnimation(0.0f, 0.0f,
						controlBarLayout.getMeasuredHeight(), 0.0f);
				showControlBar.setDuration(600);
				showControlBar.setInterpolator(AnimationUtils.loadInterpolator(
						activityRef, android.R.anim.decelerate_interpolator));
                showControlBar.setAnimationListener(new ReaderControlsShowListener(BookReaderActivity.this));
				controlBarLayout.startAnimation(showControlBar);
				controlBarLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Slides the action bar upward by its measured height. ReaderPanelFadeOutListener handles the
	 * end of the animation.
	 */
	final void hideActionBar() {
		if (actionBarLayout != null) {
			Animation hideActionBar = new TranslateAnimation(0.0f, 0.0f, 0.0f,
					-actionBarLayout.getMeasuredHeight());
			hideActionBar.setDuration(600);
			hideActionBar.setInterpolator(AnimationUtils.loadInterpolator(
					activityRef, android.R.anim.decelerate_interpolator));
			hideActionBar.setAnimationListener(new ReaderPanelFadeOutListener(BookReaderActivity.this));
			actionBarLayout.startAnimation(hideActionBar);
		}
	}

	private void showActionBar() {
		if (actionBarLayout != null) {
			if (actionBarLayout.getVisibility() != View.VISIBLE) {
				Animation showActionBar = new TranslateAnimation(0.0f, 0.0f,
						-actionBarLayout.getMeasuredHeight(), 0.0f);
				showActionBar.setDuration(600);
				showActionBar.setInterpolator(AnimationUtils.loadInterpolator(
						activityRef, android.R.anim.decelerate_interpolator));
				showActionBar.setAnimationListener(new ReaderPanelShowListener(BookReaderActivity.this));
				actionBarLayout.startAnimation(showActionBar);
				actionBarLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Releases the player on every pause. audioPrepared is cleared so that no start or seek is
	 * attempted until playAudioFile builds a new player.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		curlView.onPause();
		if (null != mediaPlayer) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			audioPrepared = false;
		}
	}

	final void pauseAudio() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}

	/**
	 * Re-renders the current page and coach lookup each time the activity resumes. Failures are
	 * reported the same way as in onCreate.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		curlView.onResume();
        try {
        	refreshPageIndex();
        } catch (Exception e) {
        	sendOpenBookErrorBroadcast();
        }
	}

	// 读取所有书籍的文件
	private void loadBookFiles() {
		File bookDir = new File(LeadUtils.getDataPath() + bookFolderName);
		Logtag.debug(" --> load book path:" + bookDir.getPath());

		scanBookFiles(bookDir);
		Logtag.debug("" + imageFiles.size());

		Comparator<GFile> comparator = new ComparatorPic();

		// File.listFiles gives no defined order, so sorting is what makes page and clip order
		// match the names.
		Collections.sort(imageFiles, comparator);

		Collections.sort(screenReaderAudioFiles, comparator);
		Collections.sort(screenReaderXmlFiles, comparator);
		Collections.sort(playlistXmlFiles, comparator);
		Collections.sort(coachXmlFiles, comparator);
		Collections.sort(ocCoachFiles, comparator);

		// 第一张图片名包含 0000 时
		if (imageFiles.get(0).name.contains("0000")) {
			GFile g1 = imageFiles.get(0);
			// 将第一页移到最后 再将最后一页移到第一页
			GFile g2 = imageFiles.get(imageFiles.size() - 1);
			imageFiles.remove(0);
			imageFiles.remove(imageFiles.size() - 1);
			imageFiles.add(imageFiles.size(), g1);
			imageFiles.add(0, g2);
		}

		for (GFile gFile : screenReaderXmlFiles) {

			if (!TextUtils.isEmpty(gFile.path)) {
				XmlParserScreenReader xmlParser = new XmlParserScreenReader(
						gFile.path);
				Page pageParsed = xmlParser.parser();
				if (null != pageParsed) {
					screenReaderPages.put(gFile.name, pageParsed);
				}
			}
		}

		for (GFile gFile : playlistXmlFiles) {
			XmlParserPlaylist xmlParserPlaylist = new XmlParserPlaylist(
					gFile.path);
			Playlist playlistParsed = xmlParserPlaylist.parser();
			if (null != playlistParsed) {
				playlists.put(gFile.name, playlistParsed);
			}
		}

		for (GFile gFile : coachXmlFiles) {
			XmlParserCoach xmlParserCoach = new XmlParserCoach(gFile.path);
			BookPageCoach previewCoachParsed = xmlParserCoach.parser();
			if (null != previewCoachParsed) {
				previewCoachXmlMap.put(gFile.name, previewCoachParsed);
			}
		}

		for (GFile gFile : ocCoachFiles) {
			XmlParserCoach xmlParserCoach = new XmlParserCoach(gFile.path);
			BookPageCoach onlineCoachParsed = xmlParserCoach.parser();
			if (null != onlineCoachParsed) {
				onlineCoachMap.put(gFile.name, onlineCoachParsed);
			}
		}
	}

	/**
	 * True only on the last page of the current mode, for example index 9 when pageCount is 10.
	 */
	public boolean isFinishedRead() {
		return (curlView.getCurrentIndex() + 1) == pageCount;
	}

	/**
	 * 播放屏幕阅读器的音频
	 * @param audioPath
	 */
	void playAudioFile(String audioPath) {
		try {
			if (mediaPlayer == null) {

				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnPreparedListener(preparedListener);
				mediaPlayer.setOnCompletionListener(completionListener);
			} else {
				mediaPlayer.reset();
			}

			File audioFile = new File(audioPath);

			// 从文件获取数据并读入
			FileInputStream fis = new FileInputStream(audioFile);

			// 用于接收输出数据的流, 这里仅仅是一个简单的内存缓存流
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			IOUtils.copyLarge(fis, os); // 读入到内存
			fis.close(); // 不要忘记关闭流

			// 要输出的数据,
			byte[] outputData = os.toByteArray();

			os.close(); // 记得关闭缓存流

			// 解密
			byte[] data = LeadUtils.decrypt(outputData, LeadUtils.getProcessKey());

			// 解密后的音频写入带 .nomedia 的隐藏文件夹
			File leadCache = new File(getFilesDir(), ".lead/");
			if (!leadCache.exists()) {
				leadCache.mkdirs();
			}

			// By convention, media scanners skip any folder that contains a file named .nomedia.
			File noMediaCache = new File(leadCache, ".nomedia");

			if (!noMediaCache.exists()) {
				noMediaCache.createNewFile();
			}

			File tempAudioFile = new File(leadCache, audioFile.getName());
			FileOutputStream fos = new FileOutputStream(tempAudioFile);

			fos.write(data);
			fos.flush();
			fos.close();

			FileInputStream fileInputStream = new FileInputStream(
					tempAudioFile);
			mediaPlayer.setDataSource(fileInputStream.getFD());

			mediaPlayer.prepare();
			currentAudioPath = audioPath;

			Logtag.debug(" play audioPath:" + currentAudioPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 播放屏幕阅读器的其中一个单词
	 * @param speed
	 * @param pageIndex
	 * @param flow
	 * @param block
	 * @param word
	 */
	@Override
	public void playWord(int speed, int pageIndex, Flow flow, Block block,
			Word word) {
		if (null != flow) {
			if (screenReaderAudioPaths.containsKey(flow.clipName)
					&& !TextUtils.isEmpty(screenReaderAudioPaths
							.get(flow.clipName))) {
				wordPlaying = true;
				currentPageIndex = pageIndex;
				currentFlow = flow;
				currentBlock = block;
				currentWord = word;

				if (!TextUtils.isEmpty(currentAudioPath)) {
					if (!currentAudioPath.equals(screenReaderAudioPaths
							.get(currentFlow.clipName))) {
						playAudioFile(screenReaderAudioPaths
								.get(currentFlow.clipName));
					} else {
						highlightCurrentWord();
					}
				} else {
					playAudioFile(screenReaderAudioPaths.get(currentFlow.clipName));
				}
			}
		}
	}

	/**
	 * 高亮屏幕阅读器单词
	 */
	final void highlightCurrentWord() {
		wordPlaying = false;
		if (null != mediaPlayer && audioPrepared) {
			if (!mediaPlayer.isPlaying()) {
				mediaPlayer.start();
			}

			mediaPlayer.seekTo((int) currentWord.start);
			coverView.drawCurrentBlock(currentFlow, currentFlow.blocks.indexOf(currentBlock));
			uiHandler.post(playProgressTask);
		}
	}

	/**
	 * Replays the loaded clip from position 0. Without a prepared player nothing happens.
	 */
	public void playScreenReader() {
		if (null != mediaPlayer && audioPrepared) {
			if (!mediaPlayer.isPlaying()) {
				mediaPlayer.start();
			}
			mediaPlayer.seekTo(0);
			uiHandler.post(playProgressTask);
		}
	}

	// 递归读取图书目录下的文件
	private void scanBookFiles(File dir) {
		Logtag.debug("check file: " + dir.getAbsolutePath() + ", existed: " + dir.exists());

		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File ff = files[i];
					scanBookFiles(ff);
				}
			}
		} else if (dir.isFile()) {
			GFile gf = null;
			int pointAt = dir.getName().lastIndexOf(".");
			// 只处理带后缀名的文件
			if (pointAt > -1 && pointAt < dir.getName().length()) {
				String suffix = dir.getName().substring(pointAt,
						dir.getName().length());

				// jpg, png, gif, bmp
				if (suffix.equals(fileSuffixes[0])
						|| suffix.equals(fileSuffixes[1])
						|| suffix.equals(fileSuffixes[2])
						|| suffix.equals(fileSuffixes[3])) {

					// 跳过 highlights 和 icons 目录下的图片
					if (dir.getPath().contains("/highlights/")
							|| dir.getPath().contains("/icons/")) {
					} else {
						gf = new GFile();
						gf.name = dir.getName();
						gf.path = dir.getPath();
						imageFiles.add(gf);

						imageFileMap.put(gf.name, gf);
					}
				}
				// XML
				else if (suffix.equals(fileSuffixes[4])) {
					gf = new GFile();
					gf.name = dir.getName();
					gf.path = dir.getPath();

					Logtag.debug("path:" + dir.getPath());

					// 在线示范 /xml/oc/
					if (dir.getPath().contains("/xml/oc/")) {
						Logtag.debug("--> xml/oc:" + dir.getPath());
						Logtag.debug("--> file.getName():" + dir.getName());

						if (dir.getName().contains("playlist_")) {
							// 在线示范 Playlist
							ocPlaylistFiles.add(gf);
						} else {
							// 在线示范 Coach
							ocCoachFiles.add(gf);
						}
					}else if (dir.getPath().contains("/xml/pr/")) {

						if (dir.getName().contains("playlist_")) {
							// 预览 Playlist
							playlistXmlFiles.add(gf);
						} else {
							// 预览 Coach
							coachXmlFiles.add(gf);
						}
					}
					// 屏幕阅读器 /screen_reader/*.xml
					else if (dir.getPath().contains("/screen_reader/")) {
						screenReaderXmlFiles.add(gf);
					}

				}
				// MP3
				else if (suffix.equals(fileSuffixes[5])) {
					gf = new GFile();
					gf.name = dir.getName();
					gf.path = dir.getPath();

					if (dir.getPath().contains("/audio/oc/")) {
						onlineCoachAudioMap.put(dir.getName(), dir.getPath());
					}else if (dir.getPath().contains("/audio/pr/")) {
						previewCoachAudioMap.put(dir.getName(), dir.getPath());
					} else if (dir.getPath().contains("/screen_reader/")) {
						// 屏幕阅读器 /screen_reader/*.mp3
						screenReaderAudioFiles.add(gf);
						screenReaderAudioPaths.put(dir.getName(), dir.getPath());
					}
				}
				// TXT
				else if (suffix.equals(fileSuffixes[6])) {
					gf = new GFile();
					gf.name = dir.getName();
					gf.path = dir.getPath();

					Logtag.debug("--> file.getName():" + dir.getName());
					Logtag.debug("    file.getPath():" + dir.getPath());

					// Text files are read and parsed while scanning, so pageList is complete
					// before loadBookFiles sorts anything.
					if (dir.getPath().contains("_pagelist.txt")) {
						pageListPath = dir.getPath();
						this.readTxtSdcardFile(pageListPath);
					} else if (dir.getPath().contains("_alternates.txt")) {
						alternatesPath = dir.getPath();
						this.readTxtSdcardFile(alternatesPath);
					}
				}

			}

		}
	}

	/**
	 * Reads and decrypts the file as UTF-8. For a pagelist it splits the text on CRLF into
	 * pageList and returns the empty remainder; for other files it returns the full text. Read
	 * errors leave the content empty.
	 */
	public String readTxtSdcardFile(String pagePath) {
		String txtContent = "";
		try {
			// 从文件获取数据并读入
			FileInputStream fis = new FileInputStream(pagePath);

			// 用于接收输出数据的流, 这里仅仅是一个简单的内存缓存流
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			IOUtils.copyLarge(fis, os); // 读入到内存
			fis.close(); // 不要忘记关闭流

			// 要输出的数据,
			byte[] outputData = os.toByteArray();

			os.close(); // 记得关闭缓存流

			// 解密
			byte[] data = LeadUtils.decrypt(outputData, LeadUtils.getProcessKey());

			txtContent = EncodingUtils.getString(data, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logtag.debug(">>:" + txtContent);

		// 按行拆分 pagelist，得到页面名列表
		if (pagePath.endsWith("pagelist.txt")) {
			// Splits only on "\r\n". Example: "0001\r\n0002\r\n0003" gives 0001 and 0002 here, and
			// 0003 is added below as the remainder. Text with bare "\n" line ends stays one entry.
			while (txtContent.contains("\r\n")) {
				String pageName = txtContent
						.substring(0, txtContent.indexOf('\r'));
				txtContent = txtContent
						.substring(txtContent.indexOf('\n') + 1);
				pageList.add(pageName);
			}
			if (!TextUtils.isEmpty(txtContent)) {
				pageList.add(txtContent);
				txtContent = "";
			}

			// Pads to an even count so the last spread has a partner. Three names become four, the
			// fourth being "blank".
			if (pageList.size() % 2 == 1) {
				pageList.add("blank");
			}

		}
		// Runs for every text file read, not only the pagelist, but only pageList's first entry
		// decides the flag.
		if (null != pageList && !pageList.isEmpty()) {
			if (pageList.get(0).equals("blank")) {
				blankFirstPage = true;
			}
		}
		return txtContent;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return curlView.getCurrentIndex();
	}

	/**
	 * Hands rendering to ReaderPageLoadTask on the UI thread.
	 */
	private void showSinglePage(String leftImageNameWithoutSuffix) {
		runOnUiThread(new ReaderPageLoadTask(this, leftImageNameWithoutSuffix));
	}

	private void showSpreadPages(
			final String leftImageNameWithoutSuffix,
			final String rightImageNameWithoutSuffix) {
		runOnUiThread(new LoadPagesTask(this, leftImageNameWithoutSuffix, rightImageNameWithoutSuffix));
	}

	private boolean isLandscape() {
		return viewMode == MODE_LANDSCAPE;
	}

	/**
	 * Turns the curl index into readingProgress, clamps it, and chooses the page names to show. It
	 * then updates the best percentage and looks up the preview playlist and online coach for the
	 * image at readingProgress. Exceptions are left to the callers, which turn them into error
	 * broadcasts.
	 */
	private void refreshPageIndex() {
		if (null != coverView) {
			if (!pageList.isEmpty()) {
	
				if (isLandscape()) {
					if (blankFirstPage) {
						// Spread k starts at page 2k-1 with a blank first page and 2k-2 without.
						// Example: spread 3 without a blank starts at page 4.
						readingProgress = curlView.getCurrentIndex() * 2 - 1;
					} else {
						readingProgress = curlView.getCurrentIndex() * 2 - 2;
					}
				} else {
					readingProgress = curlView.getCurrentIndex();
				}
				
				// Example: page 4 of pageCount 10 gives (4+1)/10*100 = 50.
				float readingPercent = (float) (readingProgress + 1) / pageCount * 100f;
				
				if (maxProgress < readingPercent){
					maxProgress = (int)readingPercent;
				}
	
				Logtag.debug("progress -->" + readingPercent + ",mReadingProgress ----> " + maxProgress);
	
				if (maxProgress < 0) {
					maxProgress = 0;
				} else if (maxProgress > 100) {
					maxProgress = 100;
				}
	
				if (readingProgress < 0) {
					readingProgress = 0;
				}
	
				if (isLandscape()) {
					// Keeps room for a right page. With 10 names, progress 9 is pulled back to 8.
					if ((readingProgress + 1) > pageList.size() - 1)  {
						readingProgress = pageList.size() - 2;
					}
				} else {
					if (readingProgress > pageList.size() - 1) {
						readingProgress = pageList.size() - 1;
					}
				}
	
	            // With a blank first page, pageList[0] is the blank, so the left page is
	            // readingProgress+1 and the right page is +2. Otherwise they are readingProgress
	            // and +1. A position past the end shows "blank".
	            if (isLandscape()) {
	                if (blankFirstPage) {
	                    if (readingProgress + 1 >= 0 && readingProgress + 1 <= pageList.size() - 1) {
	                        leftPageName = pageList.get(readingProgress + 1);
	                    } else {
	                        leftPageName = "blank";
	                    }

	                    if (readingProgress + 2 >= 0 && readingProgress + 2 <= pageList.size() - 1) {
	                        rightPageName = pageList.get(readingProgress + 2);
	                    } else{
	                        rightPageName = "blank";
	                    }

	                    // 第 0 页左侧为空白页，右侧展示第 1 张图片
	                    if (readingProgress == 0) {
	                        leftPageName = "blank";
	                        rightPageName = pageList.get(readingProgress + 1);
	                    }

	                }else{
	                    leftPageName = pageList.get(readingProgress);
	                    if (readingProgress + 1 >= 0 && readingProgress + 1 <= pageList.size() - 1) {
	                        rightPageName = pageList.get(readingProgress + 1);
	                    } else {
	                        rightPageName = "blank";
	                    }
	                }

					showSpreadPages(leftPageName, rightPageName);
				} else {
	                // In portrait the blank slot is skipped, so page 0 shows pageList[1].
	                if (blankFirstPage) {
	                    if (readingProgress + 1 >= 0 && readingProgress + 1 <= pageList.size() - 1) {
	                        leftPageName = pageList.get(readingProgress + 1);
	                    } else {
	                        leftPageName = "blank";
	                    }
	                } else {
	                    leftPageName = pageList.get(readingProgress);
	                }

					showSinglePage(leftPageName);
				}

				Logtag.debug(" < !!! udpate page index: " + readingProgress + " >");
				currentPlaylistId = null;
				currentCoachKey = null;

				// Uses the sorted image list by position, not the page name chosen above, to match
				// coaches. An image name shorter than four characters before its suffix makes
				// substring throw.
				GFile gf = imageFiles.get(readingProgress);

				String currentImageName = gf.name;
				String currentImageNameWithoutSuffix = currentImageName.substring(0,
						currentImageName.lastIndexOf('.'));

				// 查找当前页的预览示范
				for (Map.Entry<String, Playlist> lessonEntry : playlists.entrySet()) {
					Playlist lesson = lessonEntry.getValue();

					// 取后 4 位数对比
					String temp = currentImageNameWithoutSuffix.substring(currentImageNameWithoutSuffix.length() - 4, currentImageNameWithoutSuffix.length());

					Log.d("Coach", currentImageNameWithoutSuffix + ", " + temp);
					if (lesson.id.contains(temp)) {


						currentPlaylistId = lessonEntry.getKey();

						break;
					}
				}

				// Picks the first online coach key that contains the whole image name without
				// suffix.
				for (String keyName : onlineCoachMap.keySet()) {
					if (keyName.contains(currentImageNameWithoutSuffix)) {
						currentCoachKey = keyName;

						break;
					}
				}

				// == 设置当前页的在线示范
				if (!TextUtils.isEmpty(currentCoachKey)) {
					currentCoach = onlineCoachMap.get(currentCoachKey);

					// 刷新对应页码的图片
					String pages = currentCoach.pages;
					String leftPageName = pages.substring(0,
							pages.lastIndexOf(','));
					String rightPageName = pages.substring(
							pages.lastIndexOf(',') + 1, pages.length());

					currentCoach.imagePathLeft = imageFileMap.get(leftPageName
							+ ".jpg").path;
					currentCoach.imagePathRight = imageFileMap.get(rightPageName
							+ ".jpg").path;

					// 刷新在线示范 MP3 路径
					String audioName = currentCoachKey.substring(0,
							currentCoachKey.lastIndexOf('.'))
							+ ".mp3";

					currentCoach.audioPath = onlineCoachAudioMap.get(audioName);

				}

				// In landscape, before updatePage has sent its one message, nothing is sent here.
				// Otherwise any queued message 2 is dropped and a new one sent, so at most one is
				// pending.
				if (isLandscape() && !coachMessageSent) {
				} else {
					if (uiHandlerMessages.hasMessages(2)) {
						uiHandlerMessages.removeMessages(2);
					}
					uiHandlerMessages.sendEmptyMessage(2);
				}
			}
		}
	}

	@Override
	public void onPageScale() {

	}
	
	/**
	 * 显示下一页
	 */
	@Override
	public void showNext() {
		try {
        	refreshPageIndex();
        } catch (Exception e) {
        	sendOpenBookErrorBroadcast();
        }
	}
	
	/**
	 * Sent on the open action so listeners still get the book identity and progress. Error status
	 * -100 marks the failure.
	 */
	private void sendOpenBookErrorBroadcast() {
		Intent iOpenBook = new Intent(BookReaderActivity.ACTION_OPEN_BOOK);
		iOpenBook.putExtra(EXTRA_BOOK_ID, bookId);
		iOpenBook.putExtra(EXTRA_FILE_ID, bookFolderName);
		iOpenBook.putExtra(EXTRA_BOOK_NAME, bookName);
		iOpenBook.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
		iOpenBook.putExtra(EXTRA_READ_PAGES, readingProgress);
		iOpenBook.putExtra(EXTRA_TOTAL_PAGES, pageCount);
		iOpenBook.putExtra(EXTRA_ERROR_STATUS, -100);
		LocalBroadcastManager.getInstance(this).sendBroadcast(iOpenBook);
	}

	/**
	 * 显示上一页
	 */
	@Override
	public void showPre() {
        try {
        	refreshPageIndex();
        } catch (Exception e) {
        	sendOpenBookErrorBroadcast();
        }
	}

	@Override
	public void playSounds(List<String> paths) {}

	/**
	 * 显示控制条
	 */
	@Override
	public void showControlBar() {
        if (viewMode == MODE_LANDSCAPE) {
            showActionBar();
            showControlBar2();
        }
	}

	@Override
	public void showIconPageFlow() {
        try {
        	refreshPageIndex();
        } catch (Exception e) {
        	sendOpenBookErrorBroadcast();
        }
	}

	@Override
	public void clearDrawnMark() {
		if (uiHandlerMessages.hasMessages(1)) {
			uiHandlerMessages
					.removeMessages(1);
		}
		uiHandlerMessages.sendEmptyMessage(1);
	}
	
	@Override
    public void onBackPressed() {
		if (isFinishedRead()) {
            super.onBackPressed();
		} else {
			showExitDialog();
		}
	}
	
	private void showExitDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setTitle(R.string.warning)
	       .setMessage(R.string.read_not_finished)
	       .setPositiveButton(R.string.confirm_exit_read,
	    		new DismissAndFinishListener(BookReaderActivity.this))
	       .setNegativeButton(R.string.back_to_read,
               new DismissDialogListener(BookReaderActivity.this));
		AlertDialog exitDialog = dialogBuilder.create();
		exitDialog.show();
	}

	/**
	 * CurlView size changes.
	 */
	private class SizeChangedListener implements CurlView.SizeChangedObserver {
		@Override
		public void onSizeChanged(int w, int h) {
			// Recomputed on every size change, so the margins match the new orientation before
			// they are applied.
			updateLayoutScale();
			Logtag.debug("onSizeChanged --> mMarginX:" + marginX + "|mMarginY:" + marginY);

			// Landscape uses side margins and hides both bars, while portrait uses top and bottom
			// margins and shows them. The margins come from updateLayoutScale above.
			if (w > h) {
				viewMode = MODE_LANDSCAPE;
				curlView.setViewMode(CurlView.SHOW_TWO_PAGES);
				curlView.setMargins(marginX, 0, marginX, 0);
				actionBarLayout.setVisibility(View.INVISIBLE);
				controlBarLayout.setVisibility(View.INVISIBLE);
			} else {
				viewMode = MODE_PORTRAIT;
				curlView.setViewMode(CurlView.SHOW_ONE_PAGE);
				curlView.setMargins(0, marginY, 0, marginY);
				actionBarLayout.setVisibility(View.VISIBLE);
				controlBarLayout.setVisibility(View.VISIBLE);
				// 重置 横向的字幕等
				coachMessageSent = false;
			}

            // Refreshes after the view mode and margins are set, because refreshPageIndex reads
            // viewMode.
            try {
            	refreshPageIndex();
            } catch (Exception e) {
            	sendOpenBookErrorBroadcast();
            }
		}
	}

	/**
	 * Curl view bitmap provider.
	 */
	private class PageProvider implements CurlView.PageProvider {

		@Override
		public int getPageCount() {
			// Example with 18 images: portrait gives 18 (17 with a blank first page). Landscape
			// gives 18/2 + 1 = 10 spreads (9 with a blank), and 17 images also give 9 + 1 = 10.
			// The extra spread is needed because spread 0 pairs a blank with the first page.
			int count = 0;
			switch (viewMode) {
            case MODE_PORTRAIT: {
	            // 初始化书本的页数

	            if (null != imageFiles) {
					count = imageFiles.size();
	                if (blankFirstPage) {
                        count -= 1;
                    }
	            }
                break;
            }
            case MODE_LANDSCAPE: {
	            if (null != imageFiles) {
					if ((imageFiles.size() % 2) > 0) {
						count = imageFiles.size() / 2 + 1;
					} else {
						count = imageFiles.size() / 2;
					}

					count += 1;
	            }

	            if (blankFirstPage) {
	            	count -= 1;
	            }
	            break;
	        }
            default:
            	break;
			}

			pageCount = count;
			return count;
		}

		@Override
		public void updatePage(CurlPage page, int width, int height, int index) {

			Logtag.debug(" ***     1 ++> w,h:" + width + "," + height + ", page index:" + index);
			Logtag.debug(" ***!!!! 1 ++> mViewMode:" + viewMode + ",mScreenHeight:" + screenHeight);

			coverView.setPageSize(width);

	        // Sends message 2 once per landscape session, on the first page rendered at full
	        // screen height.
	        if (isLandscape() && !coachMessageSent) {
	        	if (height == screenHeight) {
			        if (uiHandlerMessages.hasMessages(2)) {
                        uiHandlerMessages.removeMessages(2);
                    }
	        		uiHandlerMessages.sendEmptyMessage(2);

	        		coachMessageSent = true;
	        	}
	        }

			if (null != imageFiles) {
				if (!imageFiles.isEmpty()) {
					// The range is checked against the image count before the blank shift is
					// added.
					if (index >= 0 && index <= imageFiles.size() - 1) {

						switch (viewMode) {
						// 单页模式
						case MODE_PORTRAIT: {
                            if (blankFirstPage) {
                                index = index + 1;
                            }

							if (index < pageList.size()) {
	                            Bitmap front = renderPageBitmap(width, height, pageList.get(index) + ".jpg", 1);
	                            if (null != front) {
	                                // The same image covers both sides. The back is tinted
	                                // half-transparent white (alpha 127).
	                                page.setTexture(front, CurlPage.SIDE_BOTH);
	                                page.setColor(Color.argb(127, 255, 255, 255), CurlPage.SIDE_BACK);
	                            }
	                        }
							break;
						}
						// 双页模式
						case MODE_LANDSCAPE: {
                            if (blankFirstPage)
                                index = index + 1;

                            String frontImg;
                            // Spread k shows pageList[2k-1] and pageList[2k]. Spread 0 without a
                            // blank shows "blank" and pageList[0]. A "blank" name with no matching
                            // image makes renderPageBitmap return null, and that null is set as
                            // the texture.
                            if (index * 2 - 1 >= 0 && index * 2 - 1 <= pageList.size() - 1) {
                                frontImg = pageList.get(index * 2 - 1);
                            } else {
                                frontImg = "blank";
                            }

                            String backImg;
                            if (index * 2 >= 0 && index * 2 <= pageList.size() - 1) {
                                backImg = pageList.get(index * 2);
                            } else {
                                backImg = "blank";
                            }

                            Logtag.debug("====>" + index + ",frontImg:" + frontImg);
                            Logtag.debug("====>backImg:" + backImg);

                            Bitmap firstBmp = renderPageBitmap(width, height, frontImg + ".jpg", 1);
                            // The right page is rendered mirrored (pageIndex 2) and used as the
                            // back side of the curl page.
                            Bitmap secondBmp = renderPageBitmap(width, height, backImg + ".jpg", 2);

                            page.setTexture(firstBmp, CurlPage.SIDE_FRONT);
                            page.setTexture(secondBmp, CurlPage.SIDE_BACK);
                            break;
                        }

                        default:
                            break;
						}
					}
				}
			}
		}

		/**
		 * 
		 * @param w
		 *            需要渲染成 bitmap 的 宽
		 * @param h
		 *            需要渲染成 bitmap 的 高
		 * @param pageNameWithSuffix
		 *            需要渲染的页面名，例如 0017.jpg
		 * @param pageIndex
		 *            需要渲染的在当前视图中的页面位置，2 时水平翻转
		 * @return 渲染后的 bitmap，失败时为 null
		 */
		private Bitmap renderPageBitmap(int w, int h, String pageNameWithSuffix,
				int pageIndex) {
			Bitmap pageBitmap = null;

			if (!TextUtils.isEmpty(pageNameWithSuffix)) {
				if (null != imageFileMap) {
					if (!imageFileMap.isEmpty()) {
						if (imageFileMap.containsKey(pageNameWithSuffix)) {

							GFile gFile = imageFileMap
									.get(pageNameWithSuffix);

							if (null == gFile) {
								return pageBitmap;
							}

							// 设置options，用在解码bitmap的时候，例如设置inSampleSize
							BitmapFactory.Options options = new BitmapFactory.Options();
							// Decodes at half width and half height, a quarter of the pixels.
							options.inSampleSize = 2;

							Bitmap decoded;
							try {
								// 从文件获取数据并读入
								FileInputStream fis = new FileInputStream(
										gFile.path);

								// 用于接收输出数据的流, 这里仅仅是一个简单的内存缓存流
								ByteArrayOutputStream os = new ByteArrayOutputStream();
								IOUtils.copyLarge(fis, os); // 读入到内存
								fis.close(); // 不要忘记关闭流

								// 要输出的数据,
								byte[] outputData = os.toByteArray();

								os.close(); // 记得关闭缓存流

								// 解密
								byte[] data = LeadUtils.decrypt(outputData, LeadUtils.getProcessKey());

								decoded = BitmapFactory.decodeByteArray(data, 0,
										data.length, options);
							} catch (Exception e) {
								return pageBitmap;
							}

							if (2 == pageIndex) {
								// 翻转图片用的Matrix
								Matrix matrix = new Matrix();
								matrix.postScale(-1, 1); // 水平翻转
								Bitmap nbr = Bitmap.createBitmap(decoded, 0, 0,
										decoded.getWidth(), decoded.getHeight(), matrix,
										true);
								decoded.recycle();

								// 手动进行系统gc
								System.gc();

								decoded = nbr;
							}

							// 创建一个宽高与页面相同的空 Bitmap
							pageBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

							// 透明底色
							pageBitmap.eraseColor(0x0000FF00);

							// 将空 Bitmap 作为底板
							Canvas canvas = new Canvas(pageBitmap);

							// 解码出的图片作为前景
							Drawable drawable = new BitmapDrawable(decoded);
							// 底板
							Rect bounds = new Rect(0, 0, w - 0, h - 0);

							// 按图片宽高比缩放并居中
							int drawWidth = bounds.width() + 0;
							// Fits the image by width first and falls back to height if it would
							// overflow. Example: 500x600 on 600x800 gives 600x720, offset 40 from
							// the top, so the bounds are (0,40)-(600,760).
							int drawHeight = drawable.getIntrinsicHeight() * drawWidth / drawable.getIntrinsicWidth();
							if (drawHeight > bounds.height() + 0) {
								drawHeight = bounds.height() + 0;
								drawWidth = drawable.getIntrinsicWidth() * drawHeight / drawable.getIntrinsicHeight();
							}

							bounds.left += (bounds.width() - drawWidth) / 2 - 0;
							bounds.right = drawWidth
									+ bounds.left + 0 + 0;
							bounds.top += (bounds.height() - drawHeight) / 2 - 0;
							bounds.bottom = drawHeight
									+ bounds.top + 0 + 0;

							Paint mFramePaint = new Paint();
							mFramePaint.setColor(Color.RED);

							// 先画红色底框
							canvas.drawRect(bounds, mFramePaint);

							// 边距（当前为 0）
							bounds.left += 0;
							bounds.right -= 0;
							bounds.top += 0;
							bounds.bottom -= 0;

							// 画 Bitmap
							drawable.setBounds(bounds);
							drawable.draw(canvas);

							// Frees the decoded bitmap once it has been drawn onto the page
							// bitmap; only the page bitmap is returned.
							if (decoded != null) {
								decoded.recycle();
							}

							System.gc();
						}
					}
				}
			}

			return pageBitmap;
		}

		// 是否创建一张空白页到书本中
		@Override
		public boolean isBlankFirstPage() {
			return blankFirstPage;
		}
	}

	/**
	 * 按文件名排序
	 */
	public class ComparatorPic implements Comparator<GFile> {
		@Override
		public int compare(GFile af, GFile bf) {
			return af.name.compareTo(bf.name);
		}
	}

}
