/*
 * Robolectric tests of the Lead21 SDK against StubServers. Each test resets the singleton,
 * initialises the SDK on a thread named main, and records download events as strings. Asynchronous
 * work is awaited by idling the main looper in idleUntil and by flushOrm for the database worker.
 * Tests that point the server URL elsewhere always restore it in finally.
 */
package com.mivetor.lead21.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.mivetor.lead21.api.impl.activity.BookReaderActivity;
import com.mivetor.lead21.api.impl.utils.LeadUtils;
import com.mivetor.lead21.api.provider.Lead21ORM;
import com.mivetor.lead21.api.unity.Book;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubservers.StubServers;

@RunWith(RobolectricTestRunner.class)
public class Lead21Test {
    /**
     * The list is copy-on-write because events may be added while a test is reading it.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    Lead21 lead;

    @Before
    public void setUp() throws Exception {
        StubServers.start();
        // LeadUtils.getDataPath returns null unless storage reads as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Field f = Lead21.class.getDeclaredField("instance"); // one SDK per app, as each test has its own app
        f.setAccessible(true);
        f.set(null, null);
        // init checks the name of the calling thread, as the first test shows.
        Thread.currentThread().setName("main");
        Lead21.init(RuntimeEnvironment.getApplication());
        lead = Lead21.getInstance();
        lead.addOnDownloadBookListeners(recorder(events));
    }

    static Lead21.OnDownloadBookListener recorder(List<String> events) {
        return new Lead21.OnDownloadBookListener() {
            public void onDownloadStarted(Book b) { events.add("started " + b.fileId); }
            // Only 95 and 100 keep their number, so assertions do not depend on the exact
            // intermediate percentages.
            public void onProgress(Book b, int p, String m) { events.add(p == 100 || p == 95 ? "progress " + p : "progress"); }
            public void onDownloadFinished(Book b) { events.add("finished " + b.fileId); }
            public void onDownloadFailed(Book b) { events.add("failed " + b.fileId); }
            public void onDownloadPaused(Book b) { events.add("paused " + b.fileId); }
            public void onDownloadRemoved(Book b) { events.add("removed " + b.fileId); }
        };
    }

    void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each pass checks the ten-second limit, runs all due main-looper work, then sleeps 20 ms
        // so background threads can post more. The failure message carries the events seen so far.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out: " + events, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void flushOrm() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        Lead21ORM.sWorker.post(latch::countDown);
        // Used as a barrier before reading saved books. The await result is ignored, so a stuck
        // worker shows up only in the assertions that follow.
        latch.await(5, TimeUnit.SECONDS);
    }

    static Book book(long id, String fileId) {
        Book b = new Book();
        b.bookId = id;
        b.fileId = fileId;
        b.title = "T" + id;
        return b;
    }

    List<Book> request(String... ids) throws InterruptedException {
        List<Object> result = new ArrayList<>();
        lead.requestBookInfo(Arrays.asList(ids), new Lead21.RequestBookInfoListener() {
            public void onFailed(Lead21.RequestError e) { result.add(e); }
            public void onSuccess(List<Book> books) { result.add(books); }
        });
        idleUntil(() -> !result.isEmpty());
        // The first callback decides: a list is returned, and a RequestError becomes null.
        return result.get(0) instanceof List ? (List<Book>) result.get(0) : null;
    }

    @Test
    public void initNeedsTheMainThreadAndReadsTheAppKey() throws Exception {
        Thread.currentThread().setName("worker");
        // The same init fails when called from a thread not named main.
        assertThrows(IllegalStateException.class, () -> Lead21.init(RuntimeEnvironment.getApplication()));
        Thread.currentThread().setName("main");
        request("1");
        // The most recent server call must carry the app key in its JSON body.
        assertTrue(StubServers.calls().get(StubServers.calls().size() - 1).contains("\"app_key\":\"norlaza-shelf\""));
    }

    @Test
    public void requestBookInfoGivesTheKnownBooksOrFails() throws Exception {
        // The server does not know 99, so it is dropped; the test does not rely on the order of
        // the two books.
        List<Book> books = request("2", "1", "99");
        assertEquals(2, books.size());
        Book b = books.get(0).bookId == 2 ? books.get(0) : books.get(1);
        assertEquals("Green Hills/F0002/2/3/Nature/B", b.title + "/" + b.fileId + "/" + b.grade + "/" + b.unit + "/" + b.theme + "/" + b.level);
        try {
            Lead21.setServerUrl("https://teach.server.example"); // taken, and no secure server here
            assertNull(request("1"));
            Lead21.setServerUrl("http://teach.server.example:9081/none"); // 404
            assertNull(request("1"));
            Lead21.setServerUrl("http://service.bookshelf.example/Update/Update2.xml?"); // an XML body
            assertNull(request("1"));
        } finally {
            // The server URL is static and outlives the test, so it is put back.
            Lead21.setServerUrl("http://teach.server.example:9081");
        }
    }

    @Test
    public void downloadUnzipsSavesAndTellsTheServer() throws Exception {
        Book b = request("1").get(0);
        // Server calls recorded after this snapshot belong to the download.
        int calls = StubServers.calls().size();
        lead.addOnDownloadBookListeners(recorder(new ArrayList<>())); // the server is told once all the same
        lead.startDownloadBook(b);
        // The downloading flag is already set when startDownloadBook returns.
        assertTrue(lead.isBookDownloading(b));
        idleUntil(() -> !lead.isBookDownloading(b)); // its last step
        assertEquals(Arrays.asList("started F0001", "progress 95", "progress 100", "finished F0001"),
                events.stream().filter(e -> !e.equals("progress")).toList());
        Activity shelf = Robolectric.buildActivity(Activity.class).setup().get();
        lead.readBook(shelf, b, 0); // the reader finds the sample book's page list
        // The reader is built from the intent that the shelf activity started.
        Activity reader = Robolectric.buildActivity(BookReaderActivity.class, shadowOf(shelf).getNextStartedActivity()).setup().get();
        assertEquals(Arrays.asList("0001", "0002"), ReflectionHelpers.getField(reader, "pageList"));
        // After unzipping, the zip is gone and the book counts as downloaded.
        assertFalse(new File(LeadUtils.getDataPath(), "F0001.zip").exists());
        assertTrue(lead.isBookDownloaded(b));
        flushOrm();
        assertEquals(Arrays.asList("F0001"), lead.getLocalBooks().stream().map(x -> x.fileId).toList());
        idleUntil(() -> StubServers.calls().size() > calls + 1);
        // The short wait gives a second notify time to arrive if one were sent, so the count of
        // one below is meaningful.
        Thread.sleep(300);
        List<String> after = StubServers.calls().subList(calls, StubServers.calls().size());
        // A notify with status 1 must appear exactly once among the calls made since the snapshot.
        assertEquals(1, after.stream().filter(c -> c.contains("/api/book/download/notify") && c.contains("\"status\":\"1\"")).count());
    }

    @Test
    public void failedPausedResumedAndRemovedDownloads() throws Exception {
        lead.startDownloadBook(book(1, "F0002")); // the server knows no such pair
        idleUntil(() -> events.contains("failed F0002"));
        Book b = book(1, "F0001");
        lead.startDownloadBook(b);
        // Pausing right after starting stops the download before any zip is left on disk.
        lead.pauseDownloadBook(b);
        idleUntil(() -> events.contains("paused F0001"));
        assertFalse(lead.isBookDownloading(b));
        assertFalse(new File(LeadUtils.getDataPath(), "F0001.zip").exists());
        lead.startDownloadBook(b);
        lead.pauseDownloadBook(b);
        lead.resumeDownloadBook(b);
        idleUntil(() -> events.contains("finished F0001"));
        // The pause that resume undoes adds no paused event; only the first pause is counted.
        assertEquals(1, events.stream().filter(e -> e.startsWith("paused")).count());
        lead.startDownloadBook(b);
        lead.removeDownload(b);
        idleUntil(() -> events.contains("removed F0001"));
        assertFalse(lead.isBookDownloading(b));
        // Removing a download also deletes the book's folder.
        assertFalse(new File(LeadUtils.getDataPath(), "F0001").exists());
    }

    @Test
    public void aDownloadThatIsNoZipFails() throws Exception {
        Book b = book(1, "F0001");
        try {
            Lead21.setServerUrl("http://service.bookshelf.example/Update/Update2.xml?"); // an XML body
            lead.startDownloadBook(b);
            idleUntil(() -> events.contains("failed F0001"));
        } finally {
            Lead21.setServerUrl("http://teach.server.example:9081");
        }
        // A failed download is no longer reported as downloading.
        assertFalse(lead.isBookDownloading(b));
    }

    @Test
    public void localBooksDropGoneFoldersAndDelete() throws Exception {
        Book a = book(1, "A"), b = book(2, "B"), c = book(3, "C");
        a.grade = 2;
        for (Book x : new Book[]{a, b, c}) {
            // Three rows are saved, but only A and B get folders.
            Lead21ORM.BookData.save(RuntimeEnvironment.getApplication(), x);
        }
        new File(LeadUtils.getDataPath(), "A").mkdirs();
        new File(LeadUtils.getDataPath(), "B").mkdirs();
        flushOrm();
        // C has no folder and is left out; A, the only book with grade 2, is listed after B.
        assertEquals(Arrays.asList("B", "A"), lead.getLocalBooks().stream().map(x -> x.fileId).toList());
        lead.deleteLocalBooks(Arrays.asList(b));
        flushOrm();
        // Deleting removes B's folder, and B leaves the list.
        assertFalse(new File(LeadUtils.getDataPath(), "B").exists());
        assertEquals(Arrays.asList("A"), lead.getLocalBooks().stream().map(x -> x.fileId).toList());
        new File(LeadUtils.getDataPath(), "C").mkdirs(); // C's row went with its folder
        assertEquals(1, lead.getLocalBooks().size());
    }

    @Test
    public void readBookOpensTheReader() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        lead.readBook(activity, book(1, "F0001"), 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BookReaderActivity.class.getName(), intent.getComponent().getClassName());
        // The reader is started with the book's fileId as its folder name.
        assertEquals("F0001", intent.getStringExtra("book_folder_name"));
    }
}
