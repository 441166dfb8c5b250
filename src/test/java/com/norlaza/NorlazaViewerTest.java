/*
 * Opens hand-made books in NorlazaViewerActivity the way the shelf does, then checks the viewer's
 * behaviour. open() writes the archive head line and a zip of named entries to the book's file and
 * writes a deadline file signed for the current uid. It then lets openNorlaza build the intent and
 * starts the viewer from it, returning the NorlazaView inside. The touch helpers send taps and
 * three-point strokes, and paths() counts the strokes a view draws by overriding Canvas.drawPath.
 * The tests cover page turns and direction, the help overlay, doodles, video pages, the partial
 * file entity of the local HTTP server and the wake lock.
 */
package com.norlaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import com.norlaza.Shelf.R;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import stubservers.StubServers;

/** The viewer as NorlazaShelfActivity.openNorlaza starts it, on books made by hand. */
@RunWith(RobolectricTestRunner.class)
public class NorlazaViewerTest {
    NorlazaShelfActivity shelf;
    ActivityController<NorlazaViewerActivity> viewer;
    /**
     * Files open() wrote; tearDown deletes them.
     */
    List<File> made = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Doodles saved by earlier runs would otherwise show up as strokes on these books' pages.
        FileUtils.deleteDirectory(new File("/sdcard/norlaza/data/doodle"));
        StubServers.start();
        Thread.currentThread().setName("main");
        shelf = Robolectric.setupActivity(NorlazaShelfActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        for (File f : made)
            f.delete();
    }

    /**
     * An empty ARGB bitmap of the given size as PNG bytes, used as a page image.
     */
    static byte[] png(int w, int h) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }

    /** Writes the book in the stand-in container, signs its expiry date by hand and opens it as the shelf does. */
    NorlazaView open(String bookId, Object... entries) throws Exception {
        BookCatalog c = new BookCatalog();
        c.bookId = bookId;
        File f = new File(c.getFilePath());
        f.getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(f);
        // The head line comes first, followed directly by the zip data in the same stream.
        fos.write(("< archive id=\"" + bookId + "\">\n").getBytes());
        ZipOutputStream zos = new ZipOutputStream(fos);
        // entries alternates names and contents: a name at each even position, its bytes right
        // after.
        for (int i = 0; i < entries.length; i += 2) {
            zos.putNextEntry(new ZipEntry((String) entries[i]));
            zos.write((byte[]) entries[i + 1]);
        }
        zos.close();
        // Expiry 30 days ahead, as yyyy-MM-dd.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L * 30));
        c.getDeadlineFile().getParentFile().mkdirs();
        // The file holds the date and, after a semicolon, getMd5 of the lowercased id, the current
        // uid, the date and a fixed suffix; checkDate must accept it.
        FileUtils.writeStringToFile(c.getDeadlineFile(),
                date + ";" + c.getMd5(bookId.toLowerCase() + NorlazaService.uid + date + "xxx"), "UTF-8");
        made.add(f);
        made.add(c.getDeadlineFile());
        assertTrue(c.checkDate());
        assertTrue(shelf.openNorlaza(c));
        // Robolectric records the started intent instead of launching it, so the viewer is built
        // from it here.
        Intent intent = shadowOf(shelf).getNextStartedActivity();
        viewer = Robolectric.buildActivity(NorlazaViewerActivity.class, intent).setup();
        idle();
        // The NorlazaView is the first child of the content frame.
        return (NorlazaView) ((ViewGroup) viewer.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Down time and event time are both t, with no meta state.
     */
    static void touch(View v, int action, float x, float y, long t) {
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /**
     * A tap is a down and an up 50 ms later; the looper is then idled so posted work runs.
     */
    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, x, y, t);
        touch(v, MotionEvent.ACTION_UP, x, y, t + 50);
        idle();
    }

    /**
     * Down, move and up make three points, which the doodle keeps as one line; nothing is idled
     * here.
     */
    static void stroke(View v, float y) {
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, 100, y, t);
        touch(v, MotionEvent.ACTION_MOVE, 150, y + 20, t + 10);
        touch(v, MotionEvent.ACTION_UP, 200, y + 40, t + 20);
    }

    /** Taps the swatch where it shows in the toolbar's popup window. */
    static void pick(View swatch) {
        idle();
        // Window coordinates, because the swatch sits in a popup whose root view receives the tap;
        // 16 pixels in lands inside it.
        int[] at = new int[2];
        swatch.getLocationInWindow(at);
        tap(swatch.getRootView(), at[0] + 16, at[1] + 16);
    }

    /** Counts the strokes the view draws. */
    static int paths(View v) {
        // An array so the anonymous Canvas can count.
        final int[] n = {0};
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawPath(Path path, Paint paint) {
                n[0]++;
            }
        });
        return n[0];
    }

    @Test
    public void pagesTurnInTheBooksDirectionAndStopAtTheEnds() throws Exception {
        // page1.swf gives page 1 a web view; pages 0 and 2 are plain images.
        NorlazaView v = open("BK000000001", "page0", png(300, 400), "page1", png(300, 400), "page1.swf", new byte[8],
                "page2", png(300, 400));
        int w = v.getWidth();
        assertEquals(0, v.mPageIndex);
        assertNotNull(v.mPageBitmap);
        assertEquals(View.GONE, v.mHelpView.getVisibility());
        // Tapping the left edge on the first page stays at 0.
        tap(v, 5, 100);
        assertEquals(0, v.mPageIndex);
        tap(v, w - 5, 100);
        assertEquals(1, v.mPageIndex);
        assertEquals(View.VISIBLE, v.mWebView.getVisibility());
        String url = shadowOf(v.mWebView).getLastLoadedUrl();
        // The swf is shown through a page served by the local server on port 8080, which embeds
        // the swf by its path.
        assertTrue(url, url.startsWith("http://127.0.0.1:8080/page1.swf"));
        InputStream in = new URL(url).openStream();
        assertTrue(IOUtils.toString(in, "UTF-8").contains("<embed src=\"/page1.swf\" "));
        in.close();
        in = new URL("http://127.0.0.1:8080/page1.swf?title=%3Cb%3E").openStream();
        assertTrue(IOUtils.toString(in, "UTF-8").contains(" title=&lt;b&gt;>"));
        in.close();
        tap(v, w - 5, 100);
        // A tap past the last page keeps it at 2.
        tap(v, w - 5, 100);
        assertEquals(2, v.mPageIndex);
        assertEquals(View.GONE, v.mWebView.getVisibility());
        tap(v, 5, 100);
        assertEquals(1, v.mPageIndex);

        // direction set to 1 swaps the edges: the right edge goes back and the left goes forward.
        v = open("BK000000002", "page0", png(300, 400), "page1", png(300, 400), "direction", "1".getBytes());
        tap(v, w - 5, 100);
        assertEquals(0, v.mPageIndex);
        tap(v, 5, 100);
        assertEquals(1, v.mPageIndex);
    }

    @Test
    public void firstOpenOfAFreeBookShowsTheHelpOnce() throws Exception {
        // The help shows on the first open, and the h2 file in the app's files dir then marks it
        // as seen.
        NorlazaView v = open("Li000000001", "page0", png(300, 400));
        assertEquals(View.VISIBLE, v.mHelpView.getVisibility());
        tap(v, v.getWidth() / 2, 100);
        assertEquals(View.GONE, v.mHelpView.getVisibility());
        assertTrue(new File(shelf.getFilesDir(), "h2").exists());
        v = open("Li000000001", "page0", png(300, 400));
        assertEquals(View.GONE, v.mHelpView.getVisibility());
    }

    @Test
    public void doodlesAreDrawnKeptAndShownPerPage() throws Exception {
        NorlazaView v = open("BK000000003", "page0", png(300, 400), "page1", png(300, 400));
        // The doodle menu item switches the view into doodle mode.
        shadowOf(viewer.get()).clickMenuItem(R.id.doodle);
        idle();
        assertTrue(v.isDoodle());
        View doodleView = v.mDoodleView;
        DoodleToolbar bar = v.mDoodleView.mToolbar;
        stroke(v, 200);
        DoodleLine line = v.mDoodle.getLastLine();
        // The defaults are a black pen of width 6.
        assertEquals(3, line.getCount());
        assertEquals(0xff000000, line.getPenColor());
        assertEquals(6, line.getPenWidth());
        // The second centre button opens the colour pane, where the fifth swatch of its first row
        // is picked; the first centre button opens the brush pane, where a width from its second
        // row is picked.
        bar.centerPart.getChildAt(1).performClick();
        pick(((ViewGroup) bar.mColorPane.getChildAt(0)).getChildAt(4));
        bar.centerPart.getChildAt(0).performClick();
        pick(((ViewGroup) bar.mBrushPane.getChildAt(1)).getChildAt(5));
        stroke(v, 250);
        assertEquals(-16739516, v.mDoodle.getLastLine().getPenColor());
        assertEquals(28, v.mDoodle.getLastLine().getPenWidth());
        // After the third centre button, new lines have colour 0.
        bar.centerPart.getChildAt(2).performClick();
        stroke(v, 300);
        assertEquals(0, v.mDoodle.getLastLine().getPenColor());
        assertEquals(3, v.mDoodle.mLineList.size());
        // The first right button removes the last line; the second clears them all.
        bar.rightPart.getChildAt(0).performClick();
        assertEquals(2, v.mDoodle.mLineList.size());
        bar.rightPart.getChildAt(1).performClick();
        assertTrue(v.mDoodle.isEmpty());
        // Back to the pen for one stroke that stays on page 0.
        bar.centerPart.getChildAt(0).performClick();
        stroke(v, 200);
        assertEquals(1, paths(v));

        // Back in doodle mode only leaves doodle mode: the doodle view is detached and the
        // activity keeps running.
        viewer.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(v.isDoodle());
        assertNull(doodleView.getParent());
        assertFalse(viewer.get().isFinishing());
        // Page 1 has no strokes; going back to page 0 shows the kept one.
        tap(v, v.getWidth() - 5, 100);
        assertEquals(0, paths(v));
        tap(v, 5, 100);
        assertEquals(1, paths(v));

        // Reopening the same book loads the stroke kept for page 0.
        v = open("BK000000003", "page0", png(300, 400), "page1", png(300, 400));
        assertEquals(1, paths(v));
        // showDoodle toggles drawing of the strokes off and on.
        shadowOf(viewer.get()).clickMenuItem(R.id.showDoodle);
        assertEquals(0, paths(v));
        shadowOf(viewer.get()).clickMenuItem(R.id.showDoodle);
        assertEquals(1, paths(v));
    }

    /** An MP4 whose track header gives a 160 x 120 picture. */
    static byte[] mp4() {
        byte[] d = new byte[92];
        System.arraycopy("tkhd".getBytes(), 0, d, 4, 4);
        d[85] = (byte) 160;
        d[89] = (byte) 120;
        return d;
    }

    @Test
    public void aVideoPagePlaysWithItsControls() throws Exception {
        // Every data source reports a 60000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        NorlazaView v = open("BK000000004", "page0", png(300, 400), "page0.swf", mp4());
        MyVideoView video = v.mVideoView;
        assertEquals(View.VISIBLE, video.getVisibility());
        // The fake surface never reports itself, so each callback is told the surface was created;
        // playback starts from there.
        for (SurfaceHolder.Callback cb : shadowOf(video.mSurfaceView).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceCreated(video.mSurfaceView.getHolder());
        assertTrue(video.mp.isPlaying());
        video.mBtnPlay.performClick();
        assertFalse(video.mp.isPlaying());
        video.mBtnPlay.performClick();
        assertTrue(video.mp.isPlaying());
        MyVideoView.MyProgressBar seek = video.mProgressPane.mProgress;
        // Two seconds of main-looper time and a short real sleep let the progress updater run; 33
        // is the bar's value after 2 of the 60 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(200);
        assertEquals(33, seek.mProgress);

        // A tap on the page shows the controls, and they hide again 1.5 s later.
        tap(v, v.getWidth() / 2, 100);
        assertEquals(View.VISIBLE, video.mControlView.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.INVISIBLE, video.mControlView.getVisibility());

        // Paused so the position read back is the one the seek left.
        video.mp.pause();
        // Taps at the middle and near the right end of the bar seek to the matching parts of the
        // 60 s clip.
        tap(seek, seek.getWidth() / 2, 5);
        assertEquals(29800, video.mp.getCurrentPosition());
        tap(seek, seek.getWidth() - 5, 5);
        assertEquals(59800, video.mp.getCurrentPosition());
        tap(seek, seek.getWidth() / 2, 5);
        assertEquals(29800, video.mp.getCurrentPosition());

        // Pausing the activity pauses playback; destroying it releases the player and clears the
        // field.
        viewer.pause();
        assertFalse(video.mp.isPlaying());
        viewer.stop().destroy();
        assertNull(video.mp);
    }

    @Test
    public void aFileServedFromAnOffsetHoldsOnlyItsBytes() throws Exception {
        File f = File.createTempFile("clip", ".mp4");
        made.add(f);
        FileUtils.writeStringToFile(f, "0123456789", "UTF-8");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // From offset 4, the entity writes bytes 4 to 9 of "0123456789".
        new ElementalHttpServer.PartialFileEntity(f, 4).writeTo(bos);
        assertEquals("456789", bos.toString());
    }

    @Test
    public void aboutBackAndTheWakeLock() throws Exception {
        open("BK000000005", "page0", png(300, 400));
        NorlazaViewerActivity a = viewer.get();
        // The viewer holds a wake lock while it is shown.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        shadowOf(a).clickMenuItem(R.id.about);
        assertEquals(AboutActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Back outside doodle mode finishes the activity with the push-right exit animation.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertEquals(R.anim.push_right_out, shadowOf(a).getPendingTransitionExitAnimationResourceId());
        // Pausing releases the wake lock.
        viewer.pause();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
