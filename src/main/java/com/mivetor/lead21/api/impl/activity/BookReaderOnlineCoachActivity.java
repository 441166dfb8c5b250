/*
 * Full-screen coach screen that shows one book spread and plays its audio. onCreate copies the
 * left image, right image and audio paths from the Lead21 singleton's online coach, then sizes the
 * coach overlay from the page aspect ratio passed in the intent. Each onResume reloads the sound
 * effects, rebuilds the spread bitmap from the two decrypted page files and starts the page audio.
 * onPause releases the MediaPlayer and SoundPool, so every resume must build them again. The
 * overlay calls back through BookCoverView.Callback, and playSounds is the only callback with any
 * effect.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mivetor.lead21.api.Lead21;
import com.mivetor.lead21.api.R;
import com.mivetor.lead21.api.impl.read.BookCoverView;
import com.mivetor.lead21.api.impl.read.BookPageCoach;
import com.mivetor.lead21.api.impl.read.XmlParserScreenReader;
import com.mivetor.lead21.api.impl.utils.LeadUtils;
import com.mivetor.lead21.api.impl.utils.Logtag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class BookReaderOnlineCoachActivity extends Activity implements BookCoverView.Callback {


	/**
	 * Copied from the online coach in onCreate; buildSpreadBitmap reads the image paths and
	 * PlayAudioRunnable reads audioPath on each resume.
	 */
	String leftImagePath;
	String rightImagePath;
	String audioPath;
	
	BookPoCoachView coachCoverView;
	BookPageCoach onlineCoach;
	MediaPlayer mediaPlayer;
	Handler handler = new Handler(); 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);// Hide Title Bar
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// Full Screen
		setContentView(R.layout.activity_book_reader_coach);
		coachCoverView = (BookPoCoachView) findViewById(R.id.coach_cover_view);
		coachCoverView.setCallback(this);
		
		Intent intent = getIntent();
		if (intent != null) {
			// Paths are copied only when there is an intent; otherwise they stay null,
			// buildSpreadBitmap returns null and playAudio fails inside its catch.
			onlineCoach=Lead21.getInstance().getOnlineCoach();
			leftImagePath = onlineCoach.imagePathLeft;
			rightImagePath = onlineCoach.imagePathRight;
			audioPath = onlineCoach.audioPath;	
			
			// Missing extras default to 1.0, a square page: on a 1280x800 screen workPageWidth
			// becomes 800 and xPadding 640 - 800 = -160.
			float originBookPageWidth = intent.getFloatExtra("bookResWidth", 1.0f);
			float originBookPageHeight = intent.getFloatExtra("bookResHeight", 1.0f);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int screenW = dm.widthPixels;
			int screenH = dm.heightPixels;
			float density = dm.density;
			float serverBookPageHeight = 630f;
			// On an 800-pixel-high screen this gives 630 / 800 = 0.7875.
			float scale = serverBookPageHeight / screenH;
			// Horizontal padding: half the screen width minus the page width scaled to the screen height.
			int workPageWidth = (int) (originBookPageWidth/originBookPageHeight * screenH);
			// For a 500x630 page on 1280x800: workPageWidth = (int)(500/630*800) = 634, so
			// xPadding = 640 - 634 = 6.
			int xPadding = (screenW / 2 - workPageWidth);
			int yPadding = 0;
			Logtag.debug("!!!!!!!! scale:"+scale+",padding:"+xPadding+","+yPadding);
			coachCoverView.setPara(scale, xPadding, yPadding);
			
			
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Nulling the released player makes the next playAudio build a fresh one and attach both
		// listeners again.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Resetting the count and flag makes playSounds ignore requests until soundsLoaded is true
		// again.
		if (soundPool != null) {
			soundPool.release();
			soundPool = null;
			soundLoadCount = 0;
			soundsLoaded = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sounds, spread and audio are rebuilt on every resume because onPause released the pool
		// and player.
		loadSounds();
		ImageView iv = (ImageView) findViewById(R.id.imageView1);
		iv.setImageBitmap(buildSpreadBitmap());
		playAudioOnUiThread("");
	}

	/**
	 * Builds one bitmap holding the left page beside the right page, each decoded at half size.
	 * Returns null when either path is empty or either page cannot be read, which leaves the image
	 * view blank.
	 */
	private Bitmap buildSpreadBitmap() {
		Bitmap bmp = null;
		if (TextUtils.isEmpty(leftImagePath) || TextUtils.isEmpty(rightImagePath))
			return bmp;

		Bitmap lbmp1, rbmp1, lbmp2, rbmp2;
		lbmp1 = rbmp1 = lbmp2 = rbmp2 = null;

		// Bounds-only pass: it returns no bitmap, so lbmp1 and rbmp1 stay null, and the sizes are
		// read from the options, with the same inSampleSize of 2 as the pixel pass below.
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
			// Page files are decrypted whole in memory with the process key before any decode.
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
			rbmp1 = BitmapFactory.decodeByteArray(bytesOut2, 0, bytesOut2.length, acquireSizeOptions2);
		} catch (Exception e) {
		}

		// Widths add and the taller page sets the height: pages of 500x700 and 500x600 give a
		// 1000x700 spread.
		int w = acquireSizeOptions.outWidth + acquireSizeOptions2.outWidth;
		int h = 0;
		h = acquireSizeOptions.outHeight > acquireSizeOptions2.outHeight ? acquireSizeOptions.outHeight : acquireSizeOptions2.outHeight;
		Logtag.debug("&&&& preview bitmap w,h:" + w + "," + h);

		// Pixel pass: each file is read and decrypted a second time; a failed left page returns
		// before the spread is allocated.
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
		// The alpha byte is zero, so any area no page covers stays transparent.
		bmp.eraseColor(0x0000FF00);
		Canvas canvas = new Canvas(bmp);
		// The left page fills x 0 to its own width and is stretched to the full spread height h.
		canvas.drawBitmap(lbmp2, new Rect(0, 0, acquireSizeOptions.outWidth,
				acquireSizeOptions.outHeight), new Rect(0, 0,
				acquireSizeOptions.outWidth, h), null);
		// Freeing the left page before the right is decoded keeps only one page bitmap alive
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
		// The half-drawn spread is recycled rather than returned.
		if (rbmp2 == null) {
			bmp.recycle();
			return null;
		}
		// The right page fills the band from the left page's width to w, again stretched to height
		// h.
		canvas.drawBitmap(rbmp2, new Rect(0, 0, acquireSizeOptions2.outWidth,
				acquireSizeOptions2.outHeight), new Rect(
				acquireSizeOptions.outWidth, 0, w, h), null);
		rbmp2.recycle();
		System.gc();

		return bmp;
	}
	
	/**
	 * The argument is ignored; PlayAudioRunnable plays whatever audioPath holds when it runs, and
	 * runOnUiThread runs it at once when called on the UI thread, as from onResume.
	 */
	private void playAudioOnUiThread(String name) {
		runOnUiThread(new PlayAudioRunnable(
				 this));
	}
	
	/**
	 * Attached only when playAudio creates a player, so each new player after onPause gets both
	 * again.
	 */
	private MediaPlayer.OnPreparedListener preparedListener = new OnlineCoachPreparedListener(this);
	private MediaPlayer.OnCompletionListener completionListener = new OnlineCoachCompletionListener(this);

	/**
	 * Decrypts the file at name into a plain copy under files/.lead and prepares the player on it.
	 * prepare() is synchronous, so the calling thread waits. Any failure, including a null or
	 * missing path, is only printed.
	 */
	final void playAudio(String name) {
		try {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnPreparedListener(preparedListener);
				mediaPlayer.setOnCompletionListener(completionListener);
			}else{
				// reset returns a reused player to idle, which setDataSource requires.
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
			// A .nomedia file makes the media scanner skip this folder, so decrypted copies are
			// not indexed as media.
			File nomediaFile = new File(leadDir, ".nomedia");
			if (!nomediaFile.exists())
				nomediaFile.createNewFile();
			// The copy keeps the encrypted file's name, so replaying the same audio overwrites the
			// earlier copy.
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
	

	Runnable delayedTask = new OnlineCoachSyncTask(this);

	/**
	 * Package-private so helper classes in this package can close the screen.
	 */
	final void finishCoach() {
		finish();
	}
	
	@Override
	public void playWord(int bookId, int pageIndex, XmlParserScreenReader.Flow flow, XmlParserScreenReader.Block block,
			XmlParserScreenReader.Word word) {
	}

	@Override
	public void playSounds(List<String> soundNameList) {
		// Requests are dropped, not queued, while the pool is released or not yet marked loaded.
		if(soundPool != null) {
			if(soundsLoaded) {
				for (String name : soundNameList ) {
					// A name outside the six keys from loadSounds makes get return null, and
					// unboxing it to int throws NullPointerException.
					int soundId = soundIds.get(name);
					Logtag.debug("---> PLAY soundId:"+soundId);
		            // Left volume 1.0, right 0.5, priority 1, no loop, normal rate.
		            soundPool.play(soundId, 1.0f, 0.5f, 1, 0, 1.0f);
				}
			}
			
		}
		
	}
	
	
	/**
	 * Created in loadSounds and released in onPause, where soundsLoaded and soundLoadCount are
	 * reset; soundIds maps each effect name to its sample ID.
	 */
	private SoundPool soundPool;
	boolean soundsLoaded =false;
	HashMap<String, Integer> soundIds = new HashMap<String, Integer>();
	int soundLoadCount = 0;

	private void loadSounds() {
		// Six streams on the music stream; the listener is set before any load starts so no
		// completion is missed.
		soundPool = new SoundPool(6, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new OnlineCoachSoundLoadListener(this));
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
	 * The navigation and display callbacks below have no behaviour on this screen.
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
	public void showIconPageFlow() {
		
	}

	@Override
	public void clearDrawnMark() {
		
	}

	@Override
	public void showControlBar() {
		
	}
}
