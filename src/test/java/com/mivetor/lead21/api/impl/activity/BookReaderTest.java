/*
 * Tests the book reader end to end on a book folder written into the data path before each test,
 * opened through Lead21.readBook from a bare shelf activity. setUp writes every page image, page
 * list, read-aloud script and coach file through put, and registers a receiver that keeps every
 * read-progress broadcast. open and start then carry each test from the shelf into the reader and
 * its coach activities by replaying the intent the previous activity launched. touch and idling of
 * the main looper drive input and timers, and the tests check the page label, player state, coach
 * items and bar visibility.
 */
package com.mivetor.lead21.api.impl.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivetor.lead21.api.Lead21;
import com.mivetor.lead21.api.R;
import com.mivetor.lead21.api.impl.utils.LeadUtils;
import com.mivetor.lead21.api.unity.Book;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The reader, started through Lead21.readBook, on a book folder made by hand. */
@RunWith(RobolectricTestRunner.class)
public class BookReaderTest {
	/**
	 * One page of read-aloud script with a clip and two words; "Hi" spans 0-900 ms and box x
	 * 30-90, "you" spans 1000-1900 ms and box x 100-160, both at y 30-60.
	 */
	static final String SR = "<page><flow iconxy=\"10,10\" label=\"a\"><clip name=\"c1.mp3\"/>"
			+ "<block><word start=\"0\" end=\"900\" xMin=\"30\" xMax=\"90\" yMin=\"30\" yMax=\"60\">Hi</word></block>"
			+ "<block><word start=\"1000\" end=\"1900\" xMin=\"100\" xMax=\"160\" yMin=\"30\" yMax=\"60\">you</word></block>"
			+ "</flow></page>";
	/**
	 * Coach page template whose pages attribute is filled by String.format; the icon and the
	 * highlight are both live from 0 to 9000 ms.
	 */
	static final String COACH = "<page name=\"n\" pages=\"%s\"><icon url=\"star.swf\" x=\"10\" y=\"10\" start=\"0\" end=\"9000\"/>"
			+ "<highlight url=\"underline.swf\" x=\"5\" y=\"5\" width=\"50\" height=\"10\" start=\"0\" end=\"9000\"/></page>";

	/**
	 * Folder of the book under test, set in setUp and used by put and by the tests that delete and
	 * restore pages.
	 */
	File book;
	/**
	 * Every read-progress broadcast seen since setUp, in arrival order; tests read the last one.
	 */
	List<Intent> progress = new ArrayList<Intent>();

	/**
	 * Encodes a 30 by 50 PNG of one color, giving each page a different image.
	 */
	static byte[] png(int color) {
		Bitmap b = Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Writes LeadUtils.decrypt of the plain bytes under the process key, not the plain bytes,
	 * creating parent folders first; the pages and values the tests expect rest on the reader
	 * reading this form back.
	 */
	void put(String name, byte[] plain) throws Exception {
		File f = new File(book, name);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(LeadUtils.decrypt(plain, LeadUtils.getProcessKey()));
		out.close();
	}

	void put(String name, String plain) throws Exception {
		put(name, plain.getBytes("UTF-8"));
	}

	@Before
	public void setUp() throws Exception {
		Thread.currentThread().setName("main");
		// Reports external storage as mounted before Lead21.init, so the data path holding the
		// book is usable.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every media source reports a 5000 ms duration and no preparation delay, so the fake clip
		// bytes still prepare and play.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		Lead21.init(RuntimeEnvironment.getApplication());
		// The folder name b1 matches the fileId that open passes to readBook.
		book = new File(LeadUtils.getDataPath() + "b1");
		for (int i = 1; i <= 4; i++) {
			// Pages 0001 to 0004 are named as the page list below names them.
			put("000" + i + ".jpg", png(0xff000000 | i * 0x202020));
		}
		// CRLF-separated list of four pages: labels run 1 to 4 in portrait.
		put("b1_pagelist.txt", "0001\r\n0002\r\n0003\r\n0004");
		put("screen_reader/0001.xml", SR);
		put("screen_reader/c1.mp3", "a");
		// Lists c0003 before c0001; the playlist parser sorts its files, so the preview coach
		// opens on c0001 (pages 0001,0002) and Next moves to c0003.
		put("xml/pr/playlist_1.xml", "<tplaylist id=\"p0001\"><tspread url=\"c0003.xml\"/><tspread url=\"c0001.xml\"/></tplaylist>");
		put("xml/pr/c0001.xml", String.format(COACH, "0001,0002"));
		put("xml/pr/c0003.xml", String.format(COACH, "0003,0004"));
		put("audio/pr/c0001.mp3", "b");
		put("audio/pr/c0003.mp3", "c");
		put("xml/oc/o0001.xml", String.format(COACH, "0001,0002"));
		put("audio/oc/o0001.mp3", "d");
		// Listens on the local broadcast manager for ACTION_READ_PROGRESS and stores each intent
		// in progress.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
				new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						progress.add(intent);
					}
				}, new IntentFilter(Lead21.ACTION_READ_PROGRESS));
	}

	/**
	 * Takes and consumes the intent that from last started, checks it targets type, then creates,
	 * starts and resumes type with that intent.
	 */
	static <T extends Activity> T start(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/**
	 * Launches the reader for book 7 in folder b1 from a bare activity, then idles the main looper
	 * so work the reader posted during setup has run.
	 */
	BookReaderActivity open() {
		Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
		Book b = new Book();
		b.bookId = 7;
		b.fileId = "b1";
		Lead21.getInstance().readBook(shelf, b, 0);
		BookReaderActivity reader = start(shelf, BookReaderActivity.class);
		ShadowLooper.idleMainLooper();
		return reader;
	}

	static String label(Activity a) {
		return ((TextView) a.findViewById(R.id.control_bar_cover)).getText().toString();
	}

	static Bitmap spread(Activity coach) {
		return ((BitmapDrawable) ((ImageView) coach.findViewById(R.id.imageView1)).getDrawable()).getBitmap();
	}

	/**
	 * One down and one up at the same y, then idles the looper; equal x values make a tap,
	 * different ones a swipe.
	 */
	static void touch(View v, float fromX, float toX, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, y, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void readTurnsPagesAndReportsProgress() {
		BookReaderActivity reader = open();
		assertEquals("1", label(reader));
		reader.findViewById(R.id.btn_next).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("2", label(reader));
		// A leftward swipe from 200 to 20 turns forward, from page 2 to 3.
		touch(reader.curlView, 200, 20, 100);
		assertEquals("3", label(reader));
		reader.findViewById(R.id.btn_prev).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("2", label(reader));
		Intent last = progress.get(progress.size() - 1);
		// After stepping back to page 2, the latest report gives 2 pages read out of 4.
		assertEquals(2, last.getIntExtra(Lead21.EXTRA_READ_PAGES, 0));
		assertEquals(4, last.getIntExtra(Lead21.EXTRA_TOTAL_PAGES, 0));
	}

	@Test
	public void readAloudPlaysTheClipAndATappedWord() {
		BookReaderActivity reader = open();
		assertTrue(reader.audioPrepared);
		reader.findViewById(R.id.btn_auto_play).performClick();
		assertTrue(reader.mediaPlayer.isPlaying());
		ShadowLooper.idleMainLooper();
		// 500 ms falls inside "Hi" (0-900), so after the position poll runs the first block is
		// current.
		shadowOf(reader.mediaPlayer).setCurrentPosition(500);
		ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
		assertEquals(0, (int) (Integer) ReflectionHelpers.getField(reader.coverView, "currentBlock"));
		reader.findViewById(R.id.btn_auto_play).performClick();
		assertTrue(!reader.mediaPlayer.isPlaying());
		// Page point 130,45 is mapped through the reader's padding and scale; it lies inside the
		// box of "you" (x 100-160, y 30-60).
		touch(reader.coverView, reader.paddingX + 130 / reader.scale, reader.paddingX + 130 / reader.scale,
				reader.paddingY + 45 / reader.scale);
		assertTrue(reader.mediaPlayer.isPlaying());
		// Tapping a word seeks to that word's start, 1000 ms, and restarts playback.
		assertEquals(1000, reader.mediaPlayer.getCurrentPosition());
		assertEquals(1, (int) (Integer) ReflectionHelpers.getField(reader.coverView, "currentBlock"));
	}

	@Test
	@Config(qualifiers = "land")
	public void previewCoachPlaysSpreadsWithItemsAndSlidesItsBar() {
		BookReaderActivity reader = open();
		reader.findViewById(R.id.btn_preview_coach).performClick();
		BookReaderPreviewCoachActivity coach = start(reader, BookReaderPreviewCoachActivity.class);
		assertEquals("0001,0002", coach.pageCoach.pages);
		SoundPool pool = ReflectionHelpers.getField(coach, "soundPool");
		// Each coach sound must be reported loaded to the sound pool before sounds are played.
		for (int id : new int[] {R.raw.star, R.raw.question_mark, R.raw.flying_arrow, R.raw.drawn_oval,
				R.raw.block_arrow, R.raw.block_arrow_series}) {
			shadowOf(pool).notifyResourceLoaded(id, true);
		}
		coach.findViewById(R.id.btn_next).performClick();
		// Next advances synchronously to the second playlist entry, c0003.
		assertEquals("0003,0004", coach.pageCoach.pages);
		ShadowLooper.idleMainLooper();
		assertTrue(coach.mediaPlayer.isPlaying());
		shadowOf(coach.mediaPlayer).setCurrentPosition(100);
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		// At 100 ms plus 1500 ms of idling, both the icon and the highlight (0-9000 ms) are
		// playing, and the star icon has played its sound.
		assertEquals(2, coach.coachCoverView.getPlayItems().size());
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.star));
		// A tap shows the control bar; 4 seconds of idling hides it again.
		coach.coachCoverView.performClick();
		assertEquals(View.VISIBLE, coach.controlBar.getVisibility());
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(View.INVISIBLE, coach.controlBar.getVisibility());
	}

	@Test
	public void onlineCoachFinishesWhenItsAudioEnds() {
		BookReaderActivity reader = open();
		reader.findViewById(R.id.btn_online_coach).performClick();
		BookReaderOnlineCoachActivity coach = start(reader, BookReaderOnlineCoachActivity.class);
		assertTrue(coach.mediaPlayer.isPlaying());
		// The end of the coach audio alone makes the activity finish.
		shadowOf(coach.mediaPlayer).invokeCompletionListener();
		assertTrue(coach.isFinishing());
	}

	@Test
	@Config(qualifiers = "land")
	public void coachesShowNoSpreadWhenAPageIsMissing() throws Exception {
		BookReaderActivity reader = open();
		// Removes one page of the first spread at a time, then restores it, so each round has
		// exactly one page missing.
		for (String page : new String[] {"0002.jpg", "0001.jpg"}) {
			File f = new File(book, page);
			byte[] kept = Files.readAllBytes(f.toPath());
			f.delete();
			reader.findViewById(R.id.btn_online_coach).performClick();
			// spread casts to BitmapDrawable and calls getBitmap, so the image view must still
			// hold a BitmapDrawable whose bitmap is null.
			assertNull(spread(start(reader, BookReaderOnlineCoachActivity.class)));
			reader.findViewById(R.id.btn_preview_coach).performClick();
			assertNull(spread(start(reader, BookReaderPreviewCoachActivity.class)));
			Files.write(f.toPath(), kept);
		}
	}

	@Test
	public void orientationBackAndLandscapeBars() {
		BookReaderActivity reader = open();
		// The orientation button only requests landscape; the following lines apply the
		// configuration change in place without recreating the activity.
		reader.findViewById(R.id.btn_orientation).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+land");
		((ShadowViewRootImpl) Shadow.extract(reader.getWindow().getDecorView().getViewRootImpl())).callDispatchResized();
		ShadowLooper.idleMainLooper();
		assertEquals("1 - 2", label(reader));
		// In landscape the latest report gives 3 as the total, against 4 in portrait.
		assertEquals(3, progress.get(progress.size() - 1).getIntExtra(Lead21.EXTRA_TOTAL_PAGES, 0));
		// Back before the end asks for confirmation with read_not_finished; the positive button
		// finishes the reader.
		reader.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(reader.getString(R.string.read_not_finished), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(reader.isFinishing());
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeShowsASpreadAndHidesTheBars() {
		BookReaderActivity reader = open();
		assertEquals("1 - 2", label(reader));
		View bar = reader.findViewById(R.id.control_bar);
		// In landscape the control bar starts hidden; a tap shows it and 4 seconds of idling hide
		// it again.
		assertEquals(View.INVISIBLE, bar.getVisibility());
		touch(reader.curlView, 100, 100, 100);
		assertEquals(View.VISIBLE, bar.getVisibility());
		ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}

	@Test
	public void pagelistSplitsCrlfPadsOddCountsAndMarksABlankFirstPage() throws Exception {
		// Built but not set up, so readTxtSdcardFile runs without the activity's lifecycle.
		BookReaderActivity reader = Robolectric.buildActivity(BookReaderActivity.class).get();
		put("a_pagelist.txt", "blank\r\n0001\r\n0002");
		reader.readTxtSdcardFile(new File(book, "a_pagelist.txt").getPath());
		// Three CRLF-split entries are padded with "blank" to an even four; a first entry of
		// "blank" sets blankFirstPage.
		assertEquals(Arrays.asList("blank", "0001", "0002", "blank"), ReflectionHelpers.getField(reader, "pageList"));
		assertTrue(reader.blankFirstPage);
	}
}
