/*
 * Runs the app from its launcher activity through a Start instance, using its boot, run and top to
 * reach the splash, the shelf or the scanner, then acts on the views directly. A view is drawn
 * before a tap because the tap targets are computed from sizes set while drawing, which are read
 * by reflection. Scanner tests call the fake surface holder's callbacks, feed camera preview
 * frames carrying a QR matrix, and then check the activity's result and the shelf's catalog.
 */
package com.norlaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norlaza.Shelf.R;
import com.norlaza.Zxing.CaptureActivity;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The splash, help and guide pages, activation by code and book-code scans, from the start as the host launches the app. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own activity stack and intent
     * lists.
     */
    final Start host = new Start();

    NorlazaShelf shelf() throws Exception {
        return ShelfTest.shelfView(host.shelf());
    }

    static void draw(View v) {
        // The bitmap matches the view's size; createBitmap throws when the view has not been laid
        // out and its width or height is 0.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static void touch(View v, int action, float x, float y, long t) {
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, x, y, t);
        touch(v, MotionEvent.ACTION_UP, x, y, t);
    }

    static void fling(View v, float x0, float x1) {
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, x0, 100, t);
        // One move halfway along, with 10 ms between events, so the gesture takes 20 ms.
        touch(v, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, 100, t + 10);
        touch(v, MotionEvent.ACTION_UP, x1, 100, t + 20);
    }

    /** Taps the guide page's point (x, y), given in the coordinates of a 700 px wide page. */
    static void tapPage(View help, float x, float y) {
        draw(help);
        int w = ReflectionHelpers.getField(help, "m_pageWidth"), h = ReflectionHelpers.getField(help, "m_pageHeight");
        // s scales page coordinates to pixels: a 1050 px page gives s = 1.5, so (600, 885) becomes
        // (900, 1327.5) past the centring margins.
        float s = w / 700f;
        tap(help, (help.getWidth() - w) / 2 + x * s, (help.getHeight() - h) / 2 + y * s);
    }

    static void wlan0(String state) throws Exception {
        // The test fails unless the ip command exits with 0.
        assertEquals(0, new ProcessBuilder("ip", "link", "set", "wlan0", state).inheritIO().start().waitFor());
    }

    @Test
    public void withoutWlan0SplashFailsAndTouchEndsApp() throws Exception {
        NorlazaService.uid = null;
        // The link is up again in finally even when boot throws.
        wlan0("down");
        try {
            host.boot();
        } finally {
            wlan0("up");
        }
        host.run(1000, () -> false);
        SplashActivity splash = (SplashActivity) host.top();
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888));
        // An explicit layout gives the splash a size before it is drawn.
        splash.splash.layout(0, 0, 800, 600);
        splash.splash.draw(canvas);
        assertEquals("获取系统识别ID失败！", shadowOf(canvas).getDrawnTextEvent(0).text);
        // The process is killed only after the touch.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        tap(splash.splash, 10, 10);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void firstLaunchHelpThenGuidePagesSkipAndLink() throws Exception {
        NorlazaShelf shelf = shelf();
        View help = shelf.mHelpView;
        assertEquals(View.VISIBLE, help.getVisibility());
        draw(help);
        int w = ReflectionHelpers.getField(help, "m_skipWidth"), h = ReflectionHelpers.getField(help, "m_skipHeight");
        // Taps the centre of the skip button, whose corner sits 20 px from the right edge and 60
        // px from the bottom.
        tap(help, help.getWidth() - 20 - w / 2, help.getHeight() - 60 - h / 2);
        assertEquals(View.INVISIBLE, help.getVisibility());
        shelf.showHelpView();
        // A tap at the corner moves the index from 0 to 1; two left flings bring it to 3, and one
        // right fling back to 2.
        tap(help, 5, 5);
        assertEquals(1, (int) ReflectionHelpers.getField(help, "m_nIndex"));
        fling(help, 300, 20);
        fling(help, 300, 20);
        assertEquals(3, (int) ReflectionHelpers.getField(help, "m_nIndex"));
        fling(help, 20, 300);
        assertEquals(2, (int) ReflectionHelpers.getField(help, "m_nIndex"));
        shelf.showGuideView();
        tapPage(help, 600, 885);
        assertEquals(View.INVISIBLE, help.getVisibility());
        shelf.showGuideView();
        tapPage(help, 356, 710);
        host.run(500, () -> false);
        assertEquals(View.INVISIBLE, help.getVisibility());
        // The link tap starts an intent whose class is not in the app, so the host records it in
        // outside.
        assertEquals("http://books.example/ios/book", host.outside.get(0).getDataString());
    }

    @Test
    public void activationEmptyCodeToastsAndServerRefusalShows() throws Exception {
        NorlazaShelf shelf = shelf();
        shelf.showGuideView();
        tapPage(shelf.mHelpView, 356, 808);
        NorlazaShelf.ActivationView act = shelf.mActivationView;
        assertEquals(View.VISIBLE, act.getVisibility());
        // The OK button is the third child of the code field's parent.
        View ok = ((ViewGroup) act.tvCode.getParent()).getChildAt(2);
        ok.performClick();
        assertEquals("请输入激活码！", ShadowToast.getTextOfLatestToast());
        act.tvCode.setText("ABC123");
        ok.performClick();
        // Waits up to 10 s for the dialog that shows the server's answer.
        host.run(10000, () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(BookCatalog.mMyBookList.resultStr, shadowOf(dialog).getMessage().toString());
        assertTrue(BookCatalog.mMyBookList.resultId != 1 && BookCatalog.mMyBookList.resultId != -1);
    }

    CaptureActivity scan() throws Exception {
        shadowOf(host.top()).clickMenuItem(R.id.scan);
        host.run(2000, () -> host.top() instanceof CaptureActivity);
        CaptureActivity capture = (CaptureActivity) host.top();
        SurfaceView sv = capture.findViewById(R.id.preview_view);
        // Robolectric's surface view never creates a surface by itself, so surfaceCreated is
        // called by hand.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(sv)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks())
            cb.surfaceCreated(holder);
        return capture;
    }

    /** A 640x480 preview frame (the camera's default) that shows a QR code of code, or nothing. */
    static byte[] frame(String code) throws Exception {
        // 640 × 480 × 3 / 2 = 460 800 bytes: a full-size luminance plane followed by half-size
        // colour data, all set to 255, which is white.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // A null code still encodes "-", but the loop below skips drawing it, leaving a blank
        // frame.
        BitMatrix m = new QRCodeWriter().encode(code == null ? "-" : code, BarcodeFormat.QR_CODE, 300, 300);
        // The 300 × 300 matrix is centred on the luminance plane: (640 − 300) / 2 = 170 and (480 −
        // 300) / 2 = 90.
        for (int y = 0; code != null && y < 300; y++)
            for (int x = 0; x < 300; x++)
                frame[(y + 90) * 640 + x + 170] = (byte) (m.get(x, y) ? 0 : 255);
        return frame;
    }

    static void preview(CaptureActivity capture, String code) throws Exception {
        // Hands the frame to the camera that CaptureActivity keeps in its camera field.
        shadowOf((Camera) ReflectionHelpers.getField(capture, "camera")).invokePreviewCallback(frame(code));
    }

    @Test
    public void scanDecodesBookCodeAndShelfTakesIt() throws Exception {
        shelf();
        CaptureActivity capture = scan();
        preview(capture, null);
        assertFalse(capture.isFinishing());
        preview(capture, "SBOOK&ID=Li9001&Name=" + UrlBase64.encode("小熊的书"));
        assertTrue(capture.isFinishing());
        // A valid book code finishes the capture with result code 20 and plays the beep.
        assertEquals(20, shadowOf(capture).getResultCode());
        assertTrue(shadowOf((SoundPool) ReflectionHelpers.getField(capture, "soundPool")).wasResourcePlayed(R.raw.beep));
        host.run(2000, () -> host.top() instanceof NorlazaShelfActivity);
        // Back on the shelf, the scanned book is in the catalog under the name encoded in the
        // code.
        assertEquals("小熊的书", BookCatalog.mBookList.get("Li9001").bookName);
    }

    @Test
    public void scanOfOtherCodeToastsAndBackCancels() throws Exception {
        shelf();
        // A code that is not a book code returns to the shelf with a toast.
        preview(scan(), "HELLO");
        host.run(2000, () -> host.top() instanceof NorlazaShelfActivity);
        assertEquals("您扫描的不是" + host.top().getString(R.string.norlaza) + "识别码！", ShadowToast.getTextOfLatestToast());
        CaptureActivity capture = scan();
        // Back finishes the capture with RESULT_CANCELED.
        capture.onBackPressed();
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(capture).getResultCode());
    }
}
