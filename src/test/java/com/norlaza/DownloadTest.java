/*
 * Drives book downloads end to end under Robolectric. shelf() writes the saved book list and QR
 * code files, launches the shelf and gives each BookCatalog a download URL; taps on the round
 * buttons or direct downloadBook calls then start the fetch. Books come either from the shared
 * stub servers or from this class's own HttpServer. Its answer() serves BOOK from the requested
 * Range start and can hold an answer at holdAt until the test puts a decision in the queue. The
 * tests cover the mobile-network prompt, the key request after a download, resuming from the temp
 * file, the limit of three running downloads, pause and resume, and the no-network case.
 */
package com.norlaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubservers.StubServers;

/** Downloading a book from the shelf's round button, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * A book the stub servers serve; its saved copy must begin with the archive head carrying the
     * book's own id.
     */
    static final String STUB_BOOK = "http://tabletservice.shelfhost.example/books/B0001.norlaza";
    /** A book of 300 KB: the head the download checks, then filler. */
    static final byte[] BOOK = book();

    /**
     * Set by shelf(); tearDown pauses, stops and destroys it when a test launched one.
     */
    ActivityController<NorlazaShelfActivity> controller;
    NorlazaShelf.BookShelfPane pane;
    /**
     * Set only by serve(); tearDown stops it after releasing held answers.
     */
    HttpServer server;

    /**
     * Builds BOOK: 300 * 1024 = 307200 bytes, starting with the archive head line and filled after
     * it with the low byte of each index, so every offset holds a known byte and a misplaced
     * resume shows up in assertArrayEquals.
     */
    static byte[] book() {
        byte[] b = new byte[300 * 1024];
        byte[] head = "< archive id=\"X\">\n".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(head, 0, b, 0, head.length);
        for (int i = head.length; i < b.length; i++)
            b[i] = (byte) i;
        return b;
    }

    @Before
    public void setUp() {
        // Clears the shelf's files, the catalog and the cached host so each test starts from an
        // empty shelf.
        StubServers.start();
        ShelfTest.rm(new File("/sdcard/norlaza"));
        BookCatalog.clear();
        BookCatalog.mNorlazaHost = null;
        NorlazaShelf.mAskDownload = true; // a new process
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            for (int i = 0; i < 4; i++)
                decisions.put(false); // lets go of answers a failed test left held
            server.stop(0);
        }
        if (controller != null)
            controller.pause().stop().destroy();
        ShelfTest.rm(new File("/sdcard/norlaza"));
        BookCatalog.clear();
    }

    /** Puts the books on the shelf from the saved list and their codes, each to be fetched from url (ID: its id). */
    List<BookCatalog> shelf(String url, String... ids) throws Exception {
        // sBookInfoPath receives one .qrcode file per book, and sBookListPath receives the
        // mybooklist file that names them, one "id;1" line each.
        File info = new File(BookCatalog.sBookInfoPath), lists = new File(BookCatalog.sBookListPath);
        info.mkdirs();
        lists.mkdirs();
        String list = "";
        for (String id : ids) {
            // The code line carries the id and a UrlBase64 name; the covers later draw that name.
            Files.write(new File(info, id + ".qrcode").toPath(),
                    ("WBOOK&ID=" + id + "&Name=" + UrlBase64.encode("书" + id) + "&N=1&-&-&-&-").getBytes());
            list += id + ";1\n";
        }
        Files.write(new File(lists, "mybooklist").toPath(), list.getBytes());
        controller = ShelfTest.launch();
        pane = ShelfTest.pane(ShelfTest.shelfView(controller.get()));
        ShelfTest.idle();
        StartJobsTest.draw(pane.mListView); // the covers show the books' names
        List<BookCatalog> books = new ArrayList<>(pane.getList());
        for (BookCatalog c : books)
            c.setUrl(url.replace("ID", c.bookId));
        return books;
    }

    /**
     * Sets the network Robolectric reports as active; null means no network. Nothing is broadcast
     * here, unlike NetworkAccountTest.network.
     */
    static void network(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /**
     * Filters the stub servers' call log down to key requests for one book, matched by the path
     * and a trailing BookID parameter.
     */
    static List<String> keyCalls(String id) {
        List<String> calls = new ArrayList<>();
        for (String call : StubServers.calls())
            if (call.contains("/GetNorlaZaKey.aspx?") && call.endsWith("&BookID=" + id))
                calls.add(call);
        return calls;
    }

    @Test
    public void downloadFromShelfThenKeyAskedAndExpired() throws Exception {
        BookCatalog c = shelf(STUB_BOOK, "B0001").get(0);
        int asked = keyCalls("B0001").size(); // the stub servers' log lives as long as the JVM
        // Robolectric's default active network is mobile (asserted in
        // noNetworkToastsAndMobileAsksOncePerProcess), so this tap shows the confirmation dialog
        // instead of starting at once.
        ShelfTest.tap(pane, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("当前网络是移动网络，是否确定下载书籍？", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShelfTest.idle();
        assertEquals("【书B0001】下载成功！", ShadowToast.getTextOfLatestToast());
        File file = new File(BookCatalog.sBookPath, "B0001.norlaza");
        // Read as ISO-8859-1 so every byte maps to one char and only the head is compared.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).startsWith("< archive id=\"B0001\">"));
        assertTrue(c.loaded() && c.isNewFile() && c.getNewFile().exists());
        // Exactly one key request followed the download.
        assertEquals(asked + 1, keyCalls("B0001").size());
        assertFalse(c.getKeyFile().exists()); // the licence server refused

        ShelfTest.tap(pane, 0); // opening a book without a key asks again
        assertEquals(asked + 2, keyCalls("B0001").size());
        // Posting BOOKKEYDOWNLOADED with no key file on disk leads to the expiry toast.
        c.sendMessage(BookCatalog.BOOKKEYDOWNLOADED);
        ShelfTest.idle();
        assertEquals("电子书已过期！", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Joins each book's load state with spaces, e.g. "Loading Loading Loading Waiting".
     */
    static String states(List<BookCatalog> books) {
        String s = "";
        for (BookCatalog c : books)
            s += c.mLoadState + " ";
        return s.trim();
    }

    /** The text under book i's round button as the shelf draws it (the books of its row not downloaded). */
    String ring(int i) {
        NorlazaShelf.BookShelfPane.MyListView list = pane.mListView;
        // Rows hold mCols books, so book i lies in row i / mCols; with 3 columns, for example,
        // book 3 is the first of the second row.
        View row = list.getChildAt(i / list.mCols);
        Canvas canvas = new Canvas(Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888));
        row.draw(canvas);
        List<String> rings = new ArrayList<>();
        // Replays the canvas' text history and keeps only texts that begin or end with the
        // download word, which are the round buttons' captions.
        for (int k = 0; k < shadowOf(canvas).getTextHistoryCount(); k++) {
            String text = shadowOf(canvas).getDrawnTextEvent(k).text;
            if (text.startsWith("下载") || text.endsWith("下载"))
                rings.add(text);
        }
        return rings.get(i % list.mCols);
    }

    @Test
    public void resumeOffsetsFromTempFile() throws Exception {
        // serve() runs before shelf() as its argument, so the books' URLs carry the server's port.
        List<BookCatalog> books = shelf(serve(), "Wr0000000011", "Wr0000000021");
        BookCatalog c = books.get(0), d = books.get(1);
        // an answer cut short fails and keeps what came in the temp file; the next asks from there
        holdAt = 100 * 1024;
        decisions.put(false);
        assertFalse(c.downloadBook());
        assertTrue(c.failed());
        assertEquals(holdAt, c.getTempFile().length());
        // With no hold left for that offset, the second call asks from byte 102400 and gets the
        // remaining 204800 bytes in one go.
        assertTrue(c.downloadBook());
        assertArrayEquals(BOOK, Files.readAllBytes(c.getFile().toPath()));
        assertEquals(List.of("/Wr0000000011.norlaza bytes=0-", "/Wr0000000011.norlaza bytes=102400-"), ranges);

        // a 206 that starts elsewhere than asked fails and leaves the temp file as it was
        holdAt = -1;
        // A 1000-byte temp file makes the next request ask bytes=1000-.
        Files.write(d.getTempFile().toPath(), java.util.Arrays.copyOf(BOOK, 1000));
        // Content-Range then claims 1001 while 1000 was asked.
        shift = 1;
        assertFalse(d.downloadBook());
        assertTrue(d.failed());
        assertEquals(1000, d.getTempFile().length());
        assertFalse(d.getFile().exists());
        // a 200 (the whole file) starts again from 0
        status = 200;
        assertTrue(d.downloadBook());
        assertArrayEquals(BOOK, Files.readAllBytes(d.getFile().toPath()));
        // The request still asked from 1000; only the status told the client to restart.
        assertEquals("/Wr0000000021.norlaza bytes=1000-", ranges.get(ranges.size() - 1));
        // No download is still counted as running.
        assertEquals(0, BookCatalog.mDownloadList.mDownloadCount);
    }

    @Test
    public void threeAtOnceRestWaitAndFailureStartsNext() throws Exception {
        // Every answer stops after 20480 bytes, so the first three downloads stay running until
        // the test decides.
        holdAt = 20 * 1024;
        List<BookCatalog> books = shelf(serve(), "Wq0000000011", "Wq0000000021", "Wq0000000031", "Wq0000000041");
        // Wi-Fi avoids the mobile prompt, so each tap starts or queues a download directly.
        network(NetworkAccountTest.net(ConnectivityManager.TYPE_WIFI));
        for (int i = 0; i < 4; i++)
            ShelfTest.tap(pane, i);
        assertEquals("Loading Loading Loading Waiting", states(books));
        assertEquals("等待下载", ring(3));
        decisions.put(false); // one of the three answers is cut
        ShelfTest.idle();
        // The single false goes to whichever held answer takes first, so the failed book is found
        // by its state rather than named.
        BookCatalog failed = null;
        for (BookCatalog c : books.subList(0, 3))
            if (c.failed())
                failed = c;
        assertEquals("【书" + failed.bookId + "】下载失败！", ShadowToast.getTextOfLatestToast());
        // The failure freed a slot, so the waiting fourth book started.
        assertTrue(books.get(3).loading());
        // The two survivors plus the fourth make three.
        assertEquals(3, BookCatalog.mDownloadList.mDownloadCount);
        // Releases the three answers still held.
        for (int i = 0; i < 3; i++)
            decisions.put(true);
        ShelfTest.idle();
        assertEquals(0, BookCatalog.mDownloadList.mDownloadCount);
        for (BookCatalog c : books)
            assertTrue(c == failed ? c.failed() : c.loaded());
    }

    @Test
    public void roundButtonPausesAndResumes() throws Exception {
        // Held at 204800 of 307200 bytes, which the ring shows as 66%.
        holdAt = 200 * 1024;
        BookCatalog c = shelf(serve(), "Wp0000000011").get(0);
        network(NetworkAccountTest.net(ConnectivityManager.TYPE_WIFI));
        ShelfTest.tap(pane, 0);
        assertTrue(c.loading());
        assertEquals("下载中66%", ring(0)); // 200 of 300 KB
        // A second tap on a running download stops it.
        ShelfTest.tap(pane, 0);
        assertTrue(c.stopped());
        // Lets the held answer send the rest; the stopped download ends its reading somewhere past
        // holdAt, and the temp file keeps what arrived.
        decisions.put(true);
        ShelfTest.idle();
        assertEquals("下载暂停", ring(0));
        long kept = c.getTempFile().length();
        // The kept length is at least the held part and short of the whole book, so the resume
        // asks from a mid-file offset.
        assertTrue(kept >= holdAt && kept < BOOK.length);
        // A third tap resumes; since kept is not below holdAt, answer() does not hold and the rest
        // arrives at once.
        ShelfTest.tap(pane, 0);
        assertEquals("【书Wp0000000011】下载成功！", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(BOOK, Files.readAllBytes(c.getFile().toPath()));
        assertEquals(List.of("/Wp0000000011.norlaza bytes=0-", "/Wp0000000011.norlaza bytes=" + kept + "-"), ranges);
    }

    @Test
    public void noNetworkToastsAndMobileAsksOncePerProcess() throws Exception {
        List<BookCatalog> books = shelf(STUB_BOOK, "Wn0000000011", "Wn0000000021");
        // Saved so the same mobile network can be restored after the no-network case.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getActiveNetworkInfo();
        assertEquals(ConnectivityManager.TYPE_MOBILE, mobile.getType());
        // With no network the tap only toasts: the book stays stopped and no dialog is shown.
        network(null);
        ShelfTest.tap(pane, 0);
        assertEquals("您当前没有网络，不能下载书籍！", ShadowToast.getTextOfLatestToast());
        assertTrue(books.get(0).stopped());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        network(mobile);
        ShelfTest.tap(pane, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("当前网络是移动网络，是否确定下载书籍？", shadowOf(ask).getMessage().toString());
        // Answering no leaves the book stopped and the prompt still armed.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShelfTest.idle();
        assertTrue(books.get(0).stopped());
        ShelfTest.tap(pane, 0); // "否" asks again next time
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShelfTest.idle();
        assertTrue(books.get(0).loaded());
        ShelfTest.tap(pane, 1); // after "是" no more asking
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(books.get(1).loaded());
        assertTrue(new File(BookCatalog.sBookPath, "Wn0000000021.norlaza").exists());
    }

    // --- the test's own book server: sends BOOK from the asked Range start ---

    /** What a held answer does next: true sends the rest, false cuts it. */
    final BlockingQueue<Boolean> decisions = new LinkedBlockingQueue<>();
    /**
     * The path and Range header of every request, in arrival order; a CopyOnWriteArrayList because
     * server threads append while the test thread reads.
     */
    final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Set by the tests and read by server threads, hence volatile. status is 206 or 200; shift
     * moves the Content-Range start away from the one asked; holdAt is the byte at which an answer
     * pauses, and -1 means no pause.
     */
    volatile int status = 206, shift = 0, holdAt = -1;

    String serve() throws IOException {
        // Binds a free loopback port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Daemon threads, so a server thread blocked on decisions does not keep the JVM alive.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::answer);
        server.start();
        // Only the port comes from this server; the ID placeholder is filled in per book by
        // shelf().
        return "http://tabletservice.shelfhost.example:" + server.getAddress().getPort() + "/ID.norlaza";
    }

    void answer(HttpExchange ex) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        ranges.add(ex.getRequestURI().getPath() + " " + range);
        // For a 206 the start is the first number of the Range header, e.g. "bytes=102400-" gives
        // 102400; a 200 starts at 0 and ignores the header.
        int from = status == 200 ? 0 : Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
        if (status == 206)
            ex.getResponseHeaders().set("Content-Range", "bytes " + (from + shift) + "-" + (BOOK.length - 1) + "/" + BOOK.length);
        // Declares the full remaining length, so a body closed early falls short of it and the
        // client sees a cut answer.
        ex.sendResponseHeaders(status, BOOK.length - from);
        try (OutputStream out = ex.getResponseBody()) {
            // Only an answer starting before holdAt pauses; it first sends up to holdAt and
            // flushes, so the client has those bytes while it waits.
            if (from < holdAt) {
                out.write(BOOK, from, holdAt - from);
                out.flush();
                if (!decisions.take())
                    return; // closing short of the length cuts the answer
                // The rest continues from where the held part ended.
                from = holdAt;
            }
            out.write(BOOK, from, BOOK.length - from);
        } catch (InterruptedException e) {
            // Restores the interrupt flag when the take is interrupted.
            Thread.currentThread().interrupt();
        }
    }
}
