/*
 * Full-screen preview screen that steps through a playlist of coach pages held by the Lead21
 * singleton's BookPreviewCoach. onCreate finds the playlist by the intent's playlist_id, takes the
 * coach's image list and map, wires the overlay and prev/next buttons to helper listeners, and
 * sizes the overlay from the page aspect ratio. showPage turns a playlist index into a coach XML
 * name, loadPageAssets resolves that to two page images and an audio file, and the spread is
 * rebuilt from the decrypted images. onResume redisplays currentIndex and reloads sounds; onPause
 * releases the player and sound pool.
 */
package com.mivetor.lead21.api.impl.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivetor.lead21.api.Lead21;
import com.mivetor.lead21.api.R;
import com.mivetor.lead21.api.impl.read.BookCoverView;
import com.mivetor.lead21.api.impl.read.BookPageCoach;
import com.mivetor.lead21.api.impl.read.BookPreviewCoach;
import com.mivetor.lead21.api.impl.read.GFile;
import com.mivetor.lead21.api.impl.read.XmlParserPlaylist;
import com.mivetor.lead21.api.impl.read.XmlParserScreenReader;
import com.mivetor.lead21.api.impl.utils.LeadUtils;
import com.mivetor.lead21.api.impl.utils.Logtag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class BookReaderPreviewCoachActivity extends Activity implements BookCoverView.Callback{

	
	/**
	 * Index into playlist.files of the page on screen; it starts at 0 and survives pause, so
	 * onResume reshows the same page.
	 */
	int currentIndex = 0;
	RelativeLayout controlBar;
	private Activity activity;
	private ImageView pageImageView;
	private ImageView prevButton;
	private ImageView nextButton;
	private ImageView playButton;
	private String playlistId;
	BookPoCoachView coachCoverView;
	private BookPreviewCoach previewCoach;

	
	/**
	 * Looked up once in onCreate; if no playlist is stored under the id, the first showPage call
	 * throws on its size check.
	 */
	XmlParserPlaylist.Playlist playlist;
	
	
	
	/**
	 * Per-page state, rewritten by loadPageAssets each time showPage moves to a valid index.
	 */
	BookPageCoach pageCoach;
	private String leftImagePath;
	private String rightImagePath;
	String audioPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);// Hide Title Bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// Full Screen
		setContentView(R.layout.activity_book_reader_preview_coach);
		activity=this;
		
		Intent intent = getIntent();
		if (intent != null) {
			this.playlistId = intent.getStringExtra("playlist_id");
		}
		previewCoach = Lead21.getInstance().getBookPreviewCoach();
		playlist=previewCoach.previewCoachPlaylistXmlDataMap.get(playlistId);
		
		// These replace the empty collections from the field initializers, which run before
		// onCreate.
		imageFiles = previewCoach.imageList;
		
		imageFileMap = previewCoach.imageMap;
		
		pageImageView = (ImageView) findViewById(R.id.imageView1);
		controlBar = (RelativeLayout) findViewById(R.id.control_bar);
		
		coachCoverView = (BookPoCoachView) findViewById(R.id.coach_cover_view);
		coachCoverView.setCallback(this);
		coachCoverView.setOnClickListener(new PreviewCoachClickListener(this));
		
		prevButton = (ImageView)findViewById(R.id.btn_prev);
		prevButton.setOnClickListener(new PreviewCoachPrevClickListener(this));
		
		nextButton = (ImageView)findViewById(R.id.btn_next);
		nextButton.setOnClickListener(new PreviewCoachNextClickListener(this));

		playButton = (ImageView)findViewById(R.id.btn_play);
		
		if (intent != null) {
			playlistId = intent.getStringExtra("playlist_id");
			// Missing size extras default to 1.0, a square page: on 1280x800 that gives
			// workPageWidth 800 and xPadding -160.
			float originBookPageWidth = intent.getFloatExtra("bookResWidth", 1.0f);
			float originBookPageHeight = intent.getFloatExtra("bookResHeight", 1.0f);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenW = dm.widthPixels;
			int screenH = dm.heightPixels;
			float density = dm.density;
			float serverBookPageHeight = 630f;
			// On an 800-pixel-high screen the scale is 630 / 800 = 0.7875.
			float scale = serverBookPageHeight / screenH;
			// Horizontal padding: half the screen width minus the page width scaled to the screen height.
			int workPageWidth = (int) (originBookPageWidth/originBookPageHeight * screenH);
			// A 600x630 page on a 1280x800 screen gives workPageWidth (int)(600/630*800) = 761 and
			// xPadding 640 - 761 = -121.
			int xPadding = (screenW / 2 - workPageWidth);
			int yPadding = 0;
			Logtag.debug("!!!!!!!! Preview scale:"+scale+",padding:"+xPadding+","+yPadding);
			coachCoverView.setPara(scale, xPadding, yPadding);

			
			
		}
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The page is rebuilt before sounds reload; playSounds ignores requests until soundsLoaded
		// is true again.
		showPage(currentIndex);
		loadSounds();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// After these releases, playAudio must build a new player and loadSounds a new pool on
		// resume.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
			soundLoadCount = 0;
			soundsLoaded = false;
		}
	}



	/**
	 * Slides the bar up from one bar-height below its place over 600 ms with deceleration. It only
	 * runs when the bar is not visible, and the bar is made visible right after the animation
	 * starts so it is drawn while moving.
	 */
	final void slideInControlBar() {
		if (controlBar != null && controlBar.getVisibility() != View.VISIBLE) {
			Animation anim = new TranslateAnimation(0, 0, controlBar.getMeasuredHeight(), 0);
			anim.setDuration(600);
			anim.setInterpolator(AnimationUtils.loadInterpolator(activity, android.R.anim.decelerate_interpolator));
			anim.setAnimationListener(new PreviewCoachAnimationListener(this));

			controlBar.startAnimation(anim);
			controlBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Slides the bar down by its measured height over 600 ms, with no visibility check; this
	 * method itself never changes visibility.
	 */
	final void slideOutControlBar() {
		if (controlBar != null) {
			Animation anim = new TranslateAnimation(0, 0, 0, controlBar.getMeasuredHeight());
			anim.setDuration(600);
			anim.setInterpolator(AnimationUtils.loadInterpolator(activity, android.R.anim.decelerate_interpolator));
			anim.setAnimationListener(new PreviewCoachFadeOutListener(this));

			controlBar.startAnimation(anim);
		}
	}

	void showPage(int index) {
		// Valid indexes are 0 to size - 1: with four files, -1 and 4 are ignored, and an empty
		// playlist ignores every index.
		if (index < 0 || index > playlist.files.size() - 1) {
			return;
		}
		
		// loadPageAssets must run first because it sets the image paths buildSpreadBitmap reads.
		loadPageAssets(playlist.files.get(index));
		
		// A null spread, when a page file fails, leaves the image view blank.
		pageImageView.setImageBitmap(buildSpreadBitmap());
		Logtag.debug(" 2 image view w,h:"+pageImageView.getWidth()+","+pageImageView.getHeight());
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Logtag.debug(" 3 window w,h:"+dm.widthPixels+","+dm.heightPixels+",dsity:"+dm.density);
		postPageUpdate("");
		coachCoverView.clearItems();
	}


	/**
	 * Resolves a coach XML file name to the two page image paths and the audio path for that page.
	 */
	private void loadPageAssets(String coachXmlFilename) {
		
	
		pageCoach = previewCoach.previewCoachXmlDataMap.get(coachXmlFilename);
		
		String pages=pageCoach.pages;
		// pages is split at its last comma: "12,13" gives "12" and "13", and "a,b,c" gives "a,b"
		// and "c"; with no comma, lastIndexOf is -1 and substring(0, -1) throws.
		String leftPageName=pages.substring(0, pages.lastIndexOf(','));
		String rightPageName=pages.substring(pages.lastIndexOf(',')+1, pages.length());
		
		// Entries are keyed by page name plus .jpg; a missing key makes get return null and
		// reading path throws NullPointerException.
		leftImagePath = imageFileMap.get(leftPageName+".jpg").path;
		rightImagePath = imageFileMap.get(rightPageName+".jpg").path;
		// The last extension is swapped for .mp3, so page01.xml becomes page01.mp3; a name with no
		// dot throws in substring.
		String audioName=coachXmlFilename.substring(0, coachXmlFilename.lastIndexOf('.'))+".mp3";
		audioPath = previewCoach.previewCoachAudioDataMap.get(audioName);
	}
	
	/**
	 * Draws both decrypted page images side by side into one ARGB_8888 bitmap, each decoded at
	 * inSampleSize 2. Returns null on an empty path or a failed decode: a failed left page returns
	 * before the spread exists, and a failed right page recycles it.
	 */
	private Bitmap buildSpreadBitmap() {
		Bitmap bmp = null;
		if (TextUtils.isEmpty(leftImagePath) || TextUtils.isEmpty(rightImagePath))
			return bmp;

		Bitmap lbmp1, rbmp1, lbmp2, rbmp2;
		lbmp1 = rbmp1 = lbmp2 = rbmp2 = null;

		// The bounds-only pass returns no bitmap; it fills outWidth and outHeight, which size the
		// spread and serve as source rectangles when drawing.
		BitmapFactory.Options acquireSizeOptions = new BitmapFactory.Options();
		acquireSizeOptions.inSampleSize = 2;
		acquireSizeOptions.inJustDecodeBounds = true;
		try {
			FileInputStream fin = new FileInputStream(leftImagePath);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			IOUtils.copyLarge(fin, out);
			fin.close();
			byte[] bytes = out.toByteArray();
			out.close();
			byte[] bytesOut = LeadUtils.decrypt(bytes, LeadUtils.getProcessKey());
			lbmp1 = BitmapFactory.decodeByteArray(bytesOut, 0, bytesOut.length, acquireSizeOptions);
		} catch (Exception e) {

		}
		BitmapFactory.Options acquireSizeOptions2 = new BitmapFactory.Options();
		acquireSizeOptions2.inSampleSize = 2;
		acquireSizeOptions2.inJustDecodeBounds = true;
		try {
			FileInputStream fin2 = new FileInputStream(rightImagePath);
			ByteArrayOutputStream out2 = new ByteArrayOutputStream();
			IOUtils.copyLarge(fin2, out2);
			fin2.close();
			byte[] bytes2 = out2.toByteArray();
			out2.close();
			byte[] bytesOut2 = LeadUtils.decrypt(bytes2, LeadUtils.getProcessKey());
			rbmp1 = BitmapFactory
					.decodeByteArray(bytesOut2, 0, bytesOut2.length, acquireSizeOptions2);
		} catch (Exception e) {

		}

		// Widths add and the taller page sets the height: 500x700 and 500x600 give 1000x700.
		int w = acquireSizeOptions.outWidth + acquireSizeOptions2.outWidth;
		int h = 0;
		h = acquireSizeOptions.outHeight > acquireSizeOptions2.outHeight ? acquireSizeOptions.outHeight
				: acquireSizeOptions2.outHeight;
		Logtag.debug("&&&& preview bitmap w,h:"+w+","+h);
		
		// The pixel pass reads and decrypts each file a second time.
		BitmapFactory.Options drawBmpOption = new BitmapFactory.Options();
		drawBmpOption.inSampleSize = 2;
		try {
			FileInputStream fin = new FileInputStream(leftImagePath);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			IOUtils.copyLarge(fin, out);
			fin.close();
			byte[] bytes = out.toByteArray();
			out.close();
			byte[] bytesOut = LeadUtils.decrypt(bytes, LeadUtils.getProcessKey());
			lbmp2 = BitmapFactory.decodeByteArray(bytesOut, 0, bytesOut.length, drawBmpOption);
		} catch (Exception e) {

		}
		if (lbmp2 == null)
			return bmp;

		bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// Zero alpha leaves areas no page covers transparent.
		bmp.eraseColor(0x0000FF00);
		Canvas canvas = new Canvas(bmp);
		canvas.drawBitmap(lbmp2, new Rect(0, 0, acquireSizeOptions.outWidth, acquireSizeOptions.outHeight),
				new Rect(0, 0, acquireSizeOptions.outWidth, h), null);
		// Freeing the left page before decoding the right keeps one page bitmap alive at a time
		// beside the spread.
		lbmp2.recycle();
		System.gc();
		BitmapFactory.Options drawBmpOption2 = new BitmapFactory.Options();
		drawBmpOption2.inSampleSize = 2;
		try {
			FileInputStream fin2 = new FileInputStream(rightImagePath);
			ByteArrayOutputStream out2 = new ByteArrayOutputStream();
			IOUtils.copyLarge(fin2, out2);
			fin2.close();
			byte[] bytes2 = out2.toByteArray();
			out2.close();
			byte[] bytesOut2 = LeadUtils.decrypt(bytes2, LeadUtils.getProcessKey());
			rbmp2 = BitmapFactory.decodeByteArray(bytesOut2, 0, bytesOut2.length, drawBmpOption2);
		} catch (Exception e) {

		}
		if (rbmp2 == null) {
			bmp.recycle();
			return null;
		}
		// The right page is drawn from the left page's width to w, stretched to the full height
		// like the left.
		canvas.drawBitmap(rbmp2, new Rect(0, 0,
				acquireSizeOptions2.outWidth, acquireSizeOptions2.outHeight),
				new Rect(acquireSizeOptions.outWidth, 0, w, h), null);
		rbmp2.recycle();
		System.gc();

		return bmp;
	}
	
	
	/**
	 * The argument is not used; runOnUiThread runs the task at once on the UI thread and otherwise
	 * queues it.
	 */
	private void postPageUpdate(String audioName) {
		runOnUiThread(new PreviewCoachPlayAudioTask(this));
	}
	
	Handler messageHandler = new PreviewCoachHandler(this);
	
	Handler handler = new Handler(); 
	
	Runnable pendingTask = new PreviewCoachSyncTask(this);

	MediaPlayer mediaPlayer;
	
	/**
	 * Reads the file at name whole, decrypts it with the process key, writes the plain copy under
	 * files/.lead beside a .nomedia marker and prepares synchronously on the caller's thread.
	 * Exceptions, including a null name, are printed and leave the player unprepared.
	 */
	final void playAudio(String name) {
		try {
			
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnPreparedListener(preparedListener);
				mediaPlayer.setOnCompletionListener(completionListener);
			}else{
				// A reused player must be reset before it accepts a new data source.
				mediaPlayer.reset();
			}
			
			File encryptedFile = new File(name);
			FileInputStream fis = new FileInputStream(encryptedFile);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			IOUtils.copyLarge(fis, bos);
			fis.close();
			byte[] bytes = bos.toByteArray();
			bos.close();
			
			byte[] audioDecrypted = LeadUtils.decrypt(bytes, LeadUtils.getProcessKey());
			
			File leadDir = new File(getFilesDir(), ".lead/");
			if (!leadDir.exists())
				leadDir.mkdirs();
			File nomediaFile = new File(leadDir, ".nomedia");
			if (!nomediaFile.exists())
				nomediaFile.createNewFile();
			// Using the source file's name means each replay of the same audio overwrites its
			// plain copy.
			File tempAudioFile = new File(leadDir, encryptedFile.getName());
			FileOutputStream fo = new FileOutputStream(tempAudioFile);
			fo.write(audioDecrypted);
			fo.flush();
			fo.close();
			FileDescriptor fdescriptor = new FileInputStream(tempAudioFile).getFD();
			mediaPlayer.setDataSource(fdescriptor);
			mediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Field initializers run at construction, so these exist before playAudio first attaches them,
	 * though declared below it.
	 */
	private MediaPlayer.OnPreparedListener preparedListener = new PreviewCoachPreparedListener(this);
	private MediaPlayer.OnCompletionListener completionListener = new PreviewCoachCompletionListener(this);

	
	/**
	 * Both are replaced by the coach's own collections in onCreate.
	 */
	private List<GFile> imageFiles = new ArrayList<GFile>();
	private HashMap<String, GFile> imageFileMap = new HashMap<String, GFile>();
	private final int startIndex = 0;

	/**
	 * soundPool is created in loadSounds and released in onPause, where soundLoadCount and
	 * soundsLoaded are reset; soundIds keeps the six name-to-ID entries, overwritten on each load.
	 */
	private SoundPool soundPool;
	HashMap<String, Integer> soundIds = new HashMap<String, Integer>();
	int soundLoadCount = 0;
	boolean soundsLoaded =false;
	
	
	private void loadSounds() {
		// Six streams on the music stream; the listener is registered before the loads start so
		// every completion reaches it.
		soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new PreviewCoachSoundLoadListener(this));
		int soundId = 0;
		soundId = soundPool.load(this, R.raw.star, 1);
		soundIds.put("star", soundId);
		soundId = soundPool.load(this, R.raw.question_mark, 1);
		soundIds.put("question_mark", soundId);
		soundId = soundPool.load(this, R.raw.flying_arrow, 1);
		soundIds.put("flying_arrow", soundId);
		soundId = soundPool.load(this, R.raw.drawn_oval, 1);
		soundIds.put("drawn_oval", soundId);
		soundId = soundPool.load(this, R.raw.block_arrow, 1);
		soundIds.put("block_arrow", soundId);
		soundId = soundPool.load(this, R.raw.block_arrow_series, 1);
		soundIds.put("block_arrow_series", soundId);
	
		
	}

	/**
	 * The navigation and display callbacks from the coach view do nothing here; only playSounds
	 * has an effect.
	 */
	@Override
	public void showNext() {
		
	}

	@Override
	public void showPre() {
		
	}

	@Override
	public void onPageScale() {
		
	}

	@Override
	public void playWord(int bookId, int pageIndex, XmlParserScreenReader.Flow flow, XmlParserScreenReader.Block block,
			XmlParserScreenReader.Word word) {
		
	}

	@Override
	public void playSounds(List<String> soundNameList) {
		// Requests are dropped, not queued, while the pool is missing or not yet marked loaded.
		if(soundPool != null) {
			if(soundsLoaded) {
				for (String name : soundNameList ) {
					// An unknown name makes get return null, and unboxing it to int throws
					// NullPointerException.
					int soundId = soundIds.get(name);
					Logtag.debug("---> PLAY soundId:"+soundId);
		            // Full left volume, half right volume, priority 1, played once at normal
		            // speed.
		            soundPool.play(soundId, 1.0f, 0.5f, 1, 0, 1.0f);
				}
			}
			
		}
		
	}

	@Override
	public void showIconPageFlow() {
		
	}

	@Override
	public void showControlBar() {
		
	}

	@Override
	public void clearDrawnMark() {
		
	}

}
