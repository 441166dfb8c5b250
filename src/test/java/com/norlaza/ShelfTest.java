/*
 * Drives the shelf activity under Robolectric by writing book files and saved lists to the
 * emulated sdcard, launching the activity and reading the pane's catalog list and view state back.
 * start() begins each test: it writes the files, launches, fetches the shelf view and its pane,
 * then idles so the catalog's worker threads can post their results. The before and after hooks
 * both wipe the norlaza directory and the static catalogs. Helpers tap covers at computed pixel
 * positions, send back keys and menu clicks, and search the view tree for a text.
 */
package com.norlaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.norlaza.Shelf.R;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The shelf through NorlazaShelfActivity as the splash starts it: first launch, loading the books, packages, the menu and deleting. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
    /**
     * Set only by start(); tearDown tears the activity down only when a test got that far.
     */
    ActivityController<NorlazaShelfActivity> controller;
    NorlazaShelf shelf;
    NorlazaShelf.BookShelfPane pane;

    @Before
    public void wipe() {
        // Runs both before and after each test, so leftovers from a failed test are gone too.
        rm(new File("/sdcard/norlaza"));
        BookCatalog.clear(); // the catalogs are static: forget the books of earlier tests
    }

    /** Writes the given books into book2 and starts the shelf. */
    void start(String... bookIds) throws Exception {
        File dir = new File(BookCatalog.sBookPath);
        dir.mkdirs();
        for (String id : bookIds) {
            // Each book file is a text header line naming the id, followed by a zip with one
            // "title" entry holding the title text.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(("< archive id=\"" + id + "\">\n").getBytes(StandardCharsets.UTF_8));
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("title"));
                zip.write(("书" + id).getBytes(StandardCharsets.UTF_8));
            }
            Files.write(new File(dir, id + ".norlaza").toPath(), bytes.toByteArray());
        }
        controller = launch();
        shelf = shelfView(controller.get());
        pane = pane(shelf);
        idle();
    }

    /** Starts the shelf activity as the splash does. */
    static ActivityController<NorlazaShelfActivity> launch() {
        Thread.currentThread().setName("main");
        Intent intent = new Intent("android.intent.action.VIEW")
                .setClass(RuntimeEnvironment.getApplication(), NorlazaShelfActivity.class);
        // setup() runs create, start and resume, so the shelf is attached and laid out when this
        // returns.
        return Robolectric.buildActivity(NorlazaShelfActivity.class, intent).setup();
    }

    static NorlazaShelf shelfView(Activity activity) {
        // The shelf is the first child of the content frame, and the pane the second child of the
        // shelf's first child; a change to either layout breaks these casts.
        return (NorlazaShelf) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static NorlazaShelf.BookShelfPane pane(NorlazaShelf shelf) {
        return (NorlazaShelf.BookShelfPane) ((ViewGroup) shelf.getChildAt(0)).getChildAt(1);
    }

    @After
    public void tearDown() {
        if (controller != null)
            controller.pause().stop().destroy();
        wipe();
    }

    static void rm(File f) {
        File[] files = f.listFiles();
        // listFiles returns null for a plain file or a missing path, which ends the recursion;
        // children go first because delete fails on a non-empty directory.
        if (files != null)
            for (File c : files)
                rm(c);
        f.delete();
    }

    /** Runs the main looper while the catalog's threads post their messages. */
    static void idle() throws InterruptedException {
        // Fifteen rounds of 100 ms looper time and 20 ms real sleep: the looper time fires posted
        // delays, while the sleeps give background threads wall-clock time to finish and post.
        // That is 1.5 s of looper time for about 0.3 s of real time.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static ArrayList<String> ids(NorlazaShelf.BookShelfPane pane) {
        ArrayList<String> ids = new ArrayList<String>();
        for (BookCatalog c : pane.getList())
            ids.add(c.bookId);
        return ids;
    }

    /** Touches item i of the cover shelf at its centre (covers 100 px wide at mdpi, mNewCoverSpace apart as drawn). */
    static View touch(NorlazaShelf.BookShelfPane pane, int i, int action) {
        NorlazaShelf.BookShelfPane.MyListView list = pane.mListView;
        View row = list.getChildAt(i / list.mCols);
        // x is the left margin, plus column times (cover width + spacing), plus half a cover; y is
        // 72 px above the row's bottom. With mCols = 4, i = 5 lands in row 1, column 1: x =
        // mBeginLeft + 100 + mNewCoverSpace + 50.
        int x = list.mBeginLeft + (i % list.mCols) * (100 + list.mNewCoverSpace) + 50, y = list.mRowHeight - 22 - 50;
        // The event goes to the row view, not to the list, with down time 0 and no meta state.
        row.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
        return row;
    }

    static void tap(NorlazaShelf.BookShelfPane pane, int i) throws Exception {
        touch(pane, i, MotionEvent.ACTION_DOWN);
        touch(pane, i, MotionEvent.ACTION_UP);
        idle();
    }

    void click(View v) throws Exception {
        v.performClick();
        idle();
    }

    static TextView findText(View v, String text) {
        // Depth-first search returning the first TextView whose text matches exactly, leading
        // spaces included; null when none does.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = findText(((ViewGroup) v).getChildAt(i), text);
            if (t != null)
                return t;
        }
        return null;
    }

    @Test
    public void firstLaunchShowsHelpAndSampleBooks() throws Exception {
        start();
        // With no book files at all, the first launch shows help and the two sample books.
        assertEquals(View.VISIBLE, shelf.mHelpView.getVisibility());
        assertTrue(ids(pane).containsAll(java.util.Arrays.asList("Li000000001", "Li000000002")));
    }

    @Test
    public void shelfShowsBook2AndSavedLists() throws Exception {
        // Wb... is a package of two books; Wc... is known only from the saved list and its code.
        File info = new File(BookCatalog.sBookInfoPath), lists = new File(BookCatalog.sBookListPath);
        // The .qrcode file in the info path gives the Wc entry a name; each mybooklist line holds
        // an id and a number after ';'.
        info.mkdirs();
        lists.mkdirs();
        Files.write(new File(info, "Wc0000000011.qrcode").toPath(),
                "WBOOK&ID=Wc0000000011&Name=5qC35Lmm5LiA&N=1&-&-&-&-".getBytes());
        Files.write(new File(lists, "mybooklist").toPath(), "Wc0000000011;1\nWb0000000011;2\n".getBytes());
        start("Wa0000000011", "Wb0000000011", "Wb0000000012");
        // Wa, which is only in book2, comes first, then the saved list's order; Wb0000000011 and
        // Wb0000000012 show as one package entry under the first id.
        assertEquals(java.util.Arrays.asList("Wa0000000011", "Wc0000000011", "Wb0000000011"), ids(pane));
        BookCatalog pack = pane.getList().get(2);
        assertTrue(pack.isPackage());
        assertEquals(2, pack.getCount());
        assertTrue(pane.getList().get(0).loaded());
        // The Wc entry has no book file, so it is listed but not loaded.
        assertFalse(pane.getList().get(1).loaded());
        assertTrue(pane.mListView.getChildCount() > 0);
    }

    @Test
    public void shelfLoadsShortBookId() throws Exception {
        start("Wa0000000011", "Wd00000001"); // a 10-digit code's book
        assertEquals(java.util.Arrays.asList("Wa0000000011", "Wd00000001"), ids(pane));
    }

    @Test
    public void openPackageAndBackThenExitDialog() throws Exception {
        start("Wa0000000011", "Wb0000000011", "Wb0000000012");
        // Tapping the package entry opens it: the list becomes its two member books and the header
        // shows the return button.
        tap(pane, ids(pane).indexOf("Wb0000000011"));
        assertEquals(java.util.Arrays.asList("Wb0000000011", "Wb0000000012"), ids(pane));
        assertNotNull(pane.mHeader.mReturnButton.getParent());
        NorlazaShelfActivity activity = controller.get();
        // The first back leaves the package, giving two entries again (Wa and the package) and the
        // guide button.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(2, ids(pane).size());
        assertNotNull(pane.mHeader.mGuideButton.getParent());
        // A second back at the top level asks for confirmation instead of finishing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否确定退出？", shadowOf(dialog).getMessage().toString());
        // The negative button dismisses the dialog and keeps the activity running.
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void menuSwitchesSpinesAndOnlineShelfAndBatchDeletes() throws Exception {
        start("Wa0000000011", "Wa0000000021", "Wa0000000031");
        NorlazaShelfActivity activity = controller.get();
        // a flick to the left shows the spines, the menu brings the covers back
        long t = SystemClock.uptimeMillis();
        pane.mViewPager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 100, 0));
        // Moves go from x 250 down to 40 in 30 px steps, with times from t + 5 (x = 250) to t + 26
        // (x = 40), so the pager sees a fast leftward drag and settles on page 1, the spines.
        for (int x = 250; x >= 40; x -= 30)
            pane.mViewPager.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 - x / 10, MotionEvent.ACTION_MOVE, x, 100, 0));
        pane.mViewPager.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 20, 100, 0));
        idle();
        assertEquals(1, pane.mViewPager.getCurrentItem());
        shadowOf(activity).clickMenuItem(R.id.switchSpineShelf);
        idle();
        assertEquals(0, pane.mViewPager.getCurrentItem());

        // local shows only the downloaded books of an online catalog; my shelf lists them all
        BookCatalog online = BookCatalog.mSoundBookCatalog, a = new BookCatalog(), b = new BookCatalog();
        a.bookId = "2a";
        b.bookId = "2b";
        a.mLoadState = BookCatalog.LoadState.Loaded;
        online.removeAll();
        online.addChild(a);
        online.addChild(b);
        online.sendMessage(BookCatalog.UPDATEBOOKSHELF);
        idle();
        assertEquals(2, ids(pane).size());
        shadowOf(activity).clickMenuItem(R.id.switchShelf);
        idle();
        assertEquals(java.util.Arrays.asList("2a"), ids(pane));
        // Reloading my list brings back the three books start() wrote.
        BookCatalog.mMyBookList.load();
        idle();
        assertEquals(3, ids(pane).size());

        // about shows the version and the device id
        shadowOf(activity).clickMenuItem(R.id.about);
        Intent about = shadowOf(activity).getNextStartedActivity();
        // The bitmap's size matters only for drawing; the check reads the first text drawn, which
        // is the version line.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        Robolectric.buildActivity(AboutActivity.class, about).setup().get().findViewById(android.R.id.content).draw(canvas);
        assertEquals("点点书架 for Android 版本v1.0 （id:" + NorlazaService.uid + "）", shadowOf(canvas).getDrawnTextEvent(0).text);

        shadowOf(activity).clickMenuItem(R.id.batchDelete);
        assertNotNull(pane.mHeader.mOkButton.getParent());
        // In batch-delete mode a tap marks the book instead of opening it; cancel clears the mark
        // and restores the guide button.
        tap(pane, 1);
        assertTrue(pane.getList().get(1).isDelete());
        click(pane.mHeader.mCancelButton);
        assertEquals(3, ids(pane).size());
        assertFalse(pane.getList().get(1).isDelete());
        assertNotNull(pane.mHeader.mGuideButton.getParent());

        shadowOf(activity).clickMenuItem(R.id.batchDelete);
        tap(pane, 1);
        // OK removes the marked book from the list and deletes its file.
        click(pane.mHeader.mOkButton);
        assertEquals(java.util.Arrays.asList("Wa0000000011", "Wa0000000031"), ids(pane));
        assertFalse(new File(BookCatalog.sBookPath, "Wa0000000021.norlaza").exists());
    }

    @Test
    public void longPressMenuDeletesBook() throws Exception {
        start("Wa0000000011", "Wa0000000021");
        // Idling 1.5 s of looper time between down and up passes the long-press timeout, so the
        // release shows the popup instead of opening the book.
        touch(pane, 1, MotionEvent.ACTION_DOWN);
        idle();
        touch(pane, 1, MotionEvent.ACTION_UP);
        assertTrue(shelf.popup.isShowing());
        // The popup's delete item text begins with three spaces.
        click(findText(shelf.popup.getContentView(), "   删除"));
        assertEquals(java.util.Arrays.asList("Wa0000000011"), ids(pane));
        assertFalse(new File(BookCatalog.sBookPath, "Wa0000000021.norlaza").exists());
    }
}
