/*
 * Acts as the single entry point of a book reading SDK. A UI-thread init stores the context, a
 * main-looper handler and an app key read from manifest meta-data; after that, getInstance lazily
 * builds one object that registers a content observer on the downloads provider. Book info queries
 * and download result reports are posted as JSON through a Volley queue. Book archives are
 * enqueued with a DownloadManager and tracked in a map keyed by download URL. Provider changes are
 * forwarded to a lazily started background handler thread, which reads each download's status,
 * reports progress to listeners, unzips finished archives into the data folder and saves the book
 * to the local database.
 */
package com.mivetor.lead21.api;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.mivetor.lead21.api.impl.activity.BookReaderActivity;
import com.mivetor.lead21.api.impl.http.LeadVolley;
import com.mivetor.lead21.api.impl.read.BookPageCoach;
import com.mivetor.lead21.api.impl.read.BookPreviewCoach;
import com.mivetor.lead21.api.impl.utils.LeadConfig;
import com.mivetor.lead21.api.impl.utils.LeadUtils;
import com.mivetor.lead21.api.impl.utils.Logtag;
import com.mivetor.lead21.api.provider.Lead21ORM;
import com.mivetor.lead21.api.unity.Book;
import com.mozillaonline.providers.DownloadManager;
import com.mozillaonline.providers.downloads.Downloads;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Configuration lives in static fields and download state in the instance, so init must run before
 * the first getInstance: the field initializers below read the static context and main handler.
 */
public final class Lead21 {

    private static final String TAG = Lead21.class.getSimpleName();

    //========== ::Action
    public static final String ACTION_OPEN_BOOK = "com.mivetor.lead21.ACTION_OPEN_BOOK";
    public static final String ACTION_CLOSE_BOOK = "com.mivetor.lead21.ACTION_CLOSE_BOOK";
    public static final String ACTION_READ_PROGRESS = "com.mivetor.lead21.ACTION_READ_PROGRESS";

    //========== ::Receiver extras
    public static final String EXTRA_BOOK_ID = "extra_book_id";
    public static final String EXTRA_FILE_ID = "extra_file_id";
    public static final String EXTRA_BOOK_NAME = "extra_book_name";
    public static final String EXTRA_TIMESTAMP = "extra_timestamp";

    public static final String EXTRA_ERROR_STATUS = "extra_error_status";

    public static final String EXTRA_READ_PAGES = "extra_read_pages";
    public static final String EXTRA_TOTAL_PAGES = "extra_total_pages";

    /**
     * Assigned only in getInstance, so the observer registered by the constructor is registered
     * once per process.
     */
    private static Lead21 instance;

    /**
     * Stored exactly as passed to init; also read by the instance field initializers and by
     * ApiJsonRequest when it builds headers.
     */
    private static Context context;
    private static Handler mainHandler;
    private static String appKey;
    /**
     * Replaced only when setServerUrl accepts a value; while null, getServerUrl falls back to its
     * built-in address.
     */
    private static String serverUrl = null;

    public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");
    /**
     * Set by init; getInstance refuses to build the instance until it is true.
     */
    private static boolean initialized = false;

    //============================== Books Download Fields
    //URL -> Book
    private ConcurrentHashMap<String, Book> downloadingBooks = new ConcurrentHashMap<String, Book>();

    /**
     * Copy-on-write lets the download thread iterate listeners while the UI adds or removes them
     * without a ConcurrentModificationException.
     */
    private CopyOnWriteArraySet<OnDownloadBookListener> listeners =
            new CopyOnWriteArraySet<OnDownloadBookListener>();

    //============================== BookPage Fields
    private BookPreviewCoach previewCoach;
    private BookPageCoach onlineCoach;

    //=============================== Download fields
    private boolean contentChanged = false;

    /**
     * Both are null until the first provider change, and again after releaseDownload finds
     * activeIds empty.
     */
    private Handler downloadHandler;
    private HandlerThread downloadThread;

    /**
     * Entries are only removed, in releaseDownload; when the map is empty after such a removal,
     * the download thread is quit.
     */
    private HashMap<Long, String> activeIds =
            new HashMap<Long, String>();

    /**
     * This initializer reads the static context, which is why getInstance demands init first; a
     * null context would throw during construction.
     */
    private DownloadManager downloadManager
            = new DownloadManager(Lead21.context.getContentResolver(),
            Lead21.context.getPackageName());

    /**
     * Its callbacks run on the main looper, because init builds mainHandler from
     * Looper.getMainLooper.
     */
    private DownloadObserver downloadObserver =
            new DownloadObserver(mainHandler);

    /**
     * Turns each provider change into a message for the background handler, so status queries and
     * unzipping stay off the main thread.
     */
    private class DownloadObserver extends ContentObserver {

        public DownloadObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "onChange: " + uri);
            // releaseDownload may have stopped the thread, so it is recreated on demand before
            // each post.
            ensureDownloadThread();
            // A change delivered without a uri carries no download id, so nothing is posted for
            // it.
            if (uri != null) {
                Message message = new Message();
                message.what = LeadMessageHandler.MSG_PROGRESS_UPDATE;
                message.obj = uri;
                downloadHandler.sendMessage(message);
                contentChanged = true;
            }
        }

    }

    /**
     * 请求异常时抛出异常
     */
    public static class RequestError extends Exception {

        /**
         * Holds only the detail message handed to Exception.
         */
        public RequestError(String detailMessage) {
            super(detailMessage);
        }

    }

    //RequestBook的回调接口
    public interface RequestBookInfoListener {

        /**
         * 请求云端Book信息失败的回调
         *
         * @param requestError 异常信息，包含了异常状态信息
         */
        public void onFailed(RequestError requestError);

        /**
         * 请求云端Book信息成功后的回调
         *
         * @param books 服务器返回的Book
         */
        public void onSuccess(List<Book> books);

    }

    /**
     * Returns null until init has run.
     */
    public static Context getContext() {
        return context;
    }

    /**
     * <pre>
     * sdk初始化，必须在主线程中初始化
     * </pre>
     *
     * @param context The context which desire to use this SDK
     */
    public static void init(Context context) {
        // The test compares the current thread's name with "main"; the handler created below is
        // bound to the main looper either way.
        if (!Thread.currentThread().getName().equals("main")) {
            throw new IllegalStateException("Lead21 MUST be initialized from UI thread");
        }
        // Kept in a static field for the rest of the process and used by every later call.
        Lead21.context = context;
        mainHandler = new Handler(Looper.getMainLooper());
        Lead21.initialized = true;
        // The key is read last, so a NameNotFoundException still leaves the SDK initialized, with
        // appKey null in every later request and download URL.
        readAppKey(context);
    }

    /**
     * <pre>
     * 设置服务器地址
     * 合法的Url开头一定是"http://"或"https://"
     * </pre>
     *
     * @param url 新的服务器地址
     */
    public static void setServerUrl(String url) {
        if (!TextUtils.isEmpty(url) && (url.startsWith("http://") || url.startsWith("https://"))) {
            serverUrl = url;
        }
    }

    /**
     * 获取serverUrl
     *
     * @return
     */
    private static String getServerUrl() {
        // Every request and download URL is built through this method, so a new server URL affects
        // only requests built after it is set.
        return !TextUtils.isEmpty(serverUrl) ? serverUrl : "http://teach.server.example:9081";
    }

    /**
     * <pre>
     * 用于读取AppKey
     * AppKey在manifest文件的meta-data中配置
     * </pre>
     *
     * @param context
     */
    private static void readAppKey(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // GET_META_DATA is needed here, otherwise the returned info carries no metaData
            // bundle.
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            //获取指定key对应的value
            appKey = info.metaData.getString("LEAD21_APPKEY");
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is only printed; appKey keeps its previous value, which is null on the
            // first init.
            e.printStackTrace();
        }
    }

    /**
     * Debug模式会开启部分日志输出
     *
     * @param debug true显示，false不显示
     */
    public static void setDebug(boolean debug) {
        // Writes a static flag, so the setting applies to everything that reads LeadConfig.DEBUG
        // after this call.
        LeadConfig.DEBUG = debug;
    }

    /* ================================= 初始化以上// ================================= */

    /**
     * 用于获取Lead21的实例
     *
     * @return
     */
    public synchronized static Lead21 getInstance() {
        // Synchronized so that concurrent first calls build one instance and register the observer
        // only once.
        if (!initialized) {
            throw new IllegalStateException("Lead21 need to be inited before use");
        }
        if (instance == null) {
            instance = new Lead21();
        }
        return instance;
    }

    private Lead21() {
        // notifyForDescendants is true so that changes to individual download row uris reach
        // onChange, which is where the download id is parsed from.
        context.getContentResolver()
                .registerContentObserver(Downloads.CONTENT_URI, true, downloadObserver);
    }

    /**
     * <pre>
     * 电子书籍云路径预览阅读回掉设置
     * </pre>
     *
     * @param coach 阅读预览回调
     */
    public void setBookPreviewCoach(BookPreviewCoach coach) {
        // Replaces any earlier coach; passing null clears it.
        this.previewCoach = coach;
    }

    /**
     * Get the BookPreviewCoach
     *
     * @return
     */
    public BookPreviewCoach getBookPreviewCoach() {
        return this.previewCoach;
    }

    /**
     * <pre>
     * 电子书籍阅读回调设置
     * </pre>
     *
     * @param coach 阅读回调
     */
    public void setOnlineCoach(BookPageCoach coach) {
        this.onlineCoach = coach;
    }

    /**
     * 用于获取设置的BookPageCoach
     *
     * @return
     */
    public BookPageCoach getOnlineCoach() {
        return this.onlineCoach;
    }

    /**
     * <pre>
     * 通过网络请求获取Book信息
     * 数据全部回调到RequestBookInfoListener中
     * </pre>
     *
     * @param ids      请求的书籍id
     * @param listener 接收回调的listener
     */
    public void requestBookInfo(List<String> ids, RequestBookInfoListener listener) {
        //Build the object(ids,app_key)
        StringBuilder stringBuilder = new StringBuilder();
        // hasOffset records that the first id is written, so commas go only between ids: ["3","7"]
        // gives "3,7", and an empty list gives an empty string.
        for (int i = 0, hasOffset = 0; i < ids.size(); i++) {
            if (hasOffset != 0) {
                stringBuilder.append(",");
            } else {
                hasOffset = 1;
            }
            stringBuilder.append(ids.get(i));
        }
        HashMap<String, String> bookMap = new HashMap<String, String>();
        bookMap.put("ids", stringBuilder.toString());
        bookMap.put("app_key", appKey);
        JSONObject paramJson = new JSONObject(bookMap);
        // Sent as a POST with the JSON body and the package-name header that ApiJsonRequest adds.
        ApiJsonRequest apiJsonRequest =
                new ApiJsonRequest(getServerUrl() + "/api/book",
                        new BookListResponseListener(this, listener),
                        new BookInfoErrorListener(this, listener),
                        paramJson);
        //Add to queue
        LeadVolley.getInstance(context).addToRequestQueue(apiJsonRequest);
    }

    /**
     * 让某个书籍开始下载
     *
     * @param book 书籍
     */
    public void startDownloadBook(Book book) {
        // The returned id is discarded; callers learn the outcome only through
        // OnDownloadBookListener.
        startDownload(context, book);
    }

    /**
     * 让某个下载中的书籍停止下载
     *
     * @param book 书籍
     */
    public void pauseDownloadBook(Book book) {
        // Rows are matched by the exact request URL, so if the server URL or app key changed after
        // the download was enqueued, no rows match and nothing is paused.
        String requestedUri = getDownloadUrl(book);
        // Ids come from the provider rather than from downloadingBooks, because several rows can
        // share one URL.
        Cursor ids = context.getContentResolver().query(
                Downloads.CONTENT_URI, new String[]{"_id"}, "uri=?", new String[]{requestedUri}, null);
        long[] longs = null;
        if (ids != null) {
            try {
                // The array is sized from getCount, so each row fills one slot; a count of zero
                // leads to no manager call.
                longs = new long[ids.getCount()];
                for (int i = 0; ids.moveToNext(); i++) {
                    longs[i] = ids.getLong(0);
                }
            } finally {
                ids.close();
            }
        }
        if (longs != null && longs.length > 0) {
            // Only the manager is asked to pause; the paused status later seen through the
            // observer is what fires onDownloadPaused.
            downloadManager.pauseDownload(longs);
        }
    }

    /**
     * 让某个暂停的下载继续下载
     *
     * @param book 书籍
     */
    public void resumeDownloadBook(Book book) {
        // Uses the same URL lookup as pauseDownloadBook; only the manager is asked to resume.
        String requestedUri = getDownloadUrl(book);
        Cursor ids = context.getContentResolver().query(
                Downloads.CONTENT_URI, new String[]{"_id"}, "uri=?", new String[]{requestedUri}, null);
        long[] longs = null;
        if (ids != null) {
            try {
                longs = new long[ids.getCount()];
                for (int i = 0; ids.moveToNext(); i++) {
                    longs[i] = ids.getLong(0);
                }
            } finally {
                ids.close();
            }
        }
        if (longs != null && longs.length > 0) {
            downloadManager.resumeDownload(longs);
        }
    }

    /**
     * <pre>
     * 移除下载（此方法的意图为删除书籍，而不是修改下载状态）
     * 被移除的书会被从ContentProvider中删除，也会删除本地的文件
     * </pre>
     *
     * @param book
     */
    public void removeDownload(Book book) {
        // Removes everything tied to the book in order: manager rows, the zip, the unpacked folder
        // with its database row, the map entry, and finally notifies listeners.
        String requestUri = getDownloadUrl(book);
        Cursor cursor = context.getContentResolver().query(
                Downloads.CONTENT_URI, new String[]{"_id"},
                "uri=?", new String[]{requestUri}, null);
        long[] ids = null;
        if (cursor != null) {
            try {
                ids = new long[cursor.getCount()];
                for (int i = 0; cursor.moveToNext(); i++) {
                    ids[i] = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        if (ids != null && ids.length > 0) {
            // All rows are removed in one call, then each id passes through releaseDownload, which
            // may also stop the download thread once no ids remain.
            downloadManager.remove(ids);
            for (long id : ids) {
                releaseDownload(id);
            }
        }

        //删除对应的sd卡上的文件
        File file = getBookFile(book.fileId + ".zip");
        // getBookFile returns null for a fileId that resolves outside the data folder, which skips
        // the delete.
        if (file != null && file.exists()) {
            file.delete();
        }

        //Try to delete the local
        this.deleteLocalBooks(Arrays.asList(book));

        //该book的整条请求移除，也就是被认为Download cancel了
        downloadingBooks.remove(requestUri);
        // onDownloadRemoved fires even when no download row or file existed for the book.
        for (OnDownloadBookListener listener : listeners) {
            listener.onDownloadRemoved(book);
        }
    }

    /**
     * <pre>
     * 下载的回调需要一个一个的添加到被管理的集合中
     * 同样的回调虽然可以添加多次，但是集合只会保留一个
     * </pre>
     *
     * @param listener 接收Download回调的listener
     */
    public void addOnDownloadBookListeners(OnDownloadBookListener listener) {
        // The set already ignores duplicates; this check also rejects null.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * <pre>
     * 与添加方法是对应的反动作，解除掉一个回调对于
     * 下载回调的监听
     * </pre>
     *
     * @param listener 想要移除的listener
     */
    public void removeOnDownloadBookListeners(OnDownloadBookListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Start, and the failures found in startDownload, are reported on the caller's thread, while
     * progress, finish, failure and pause events come from the background download thread.
     */
    public interface OnDownloadBookListener {

        public void onDownloadStarted(Book book);

        public void onProgress(Book book, int percent, String message);

        public void onDownloadFinished(Book book);

        public void onDownloadFailed(Book book);

        public void onDownloadPaused(Book book);

        public void onDownloadRemoved(Book book);

    }

    /**
     * <pre>
     * 开始下载某本书籍，下载任务交给DownloadManager
     * </pre>
     *
     * @param context 窗口
     * @param book    开始下载的书籍
     * @return 下载的ID，失败时为-1
     */
    private long startDownload(Context context, Book book) {
        // Stays 0 when the book has no fileId or the URL is empty, so in that case the caller gets
        // 0 rather than -1.
        long downloadID = 0;
        File file = null;
        // Default title, used when the book has none and in the failure log for a null book.
        String book_name = context.getString(R.string.download_book_name_default);
        if (book != null) {
            //Generate local file path
            if (!TextUtils.isEmpty(book.fileId)) {
                String fileName = book.fileId + ".zip";
                //Get Path
                String fileFolderUrl = LeadUtils.getDataPath();
                // A null data path leaves nowhere to store the zip, so it is reported as a failure
                // before anything is enqueued.
                if (fileFolderUrl == null) {
                    for (OnDownloadBookListener listener : listeners) {
                        listener.onDownloadFailed(book);
                    }
                    return -1;
                }
                file = getBookFile(fileName);
                // A zip left over from an earlier attempt is deleted, so the manager writes a
                // fresh file to the same destination.
                if (file != null && file.exists()) {
                    file.delete();
                }
            }
            //Generate the book name
            if (!TextUtils.isEmpty(book.title)) {
                book_name = book.title;
            }
            //Generate the download url
            String url = getDownloadUrl(book);
            Logtag.warn(" Download book file " + book.fileId);
            //Start to download
            if (!TextUtils.isEmpty(url) && file != null) {
                //Generate Request && Set required download data(utils)
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType("application/zip");
                //Set download title
                request.setTitle(context.getString(R.string.download_book_name, book_name));
                request.setVisibleInDownloadsUi(true);
                request.setShowRunningNotification(true);
                //Set the destination file
                request.setDestinationUri(Uri.fromFile(file));
                // Same header name and value the JSON requests send, apart from letter case.
                request.addRequestHeader("X-Requested-By", Lead21.context.getPackageName());
                //Start to download
                downloadID = downloadManager.enqueue(request);
                //Record it
                if (downloadID > 0) {
                    // Keyed by URL because handleDownloadStatus later reads the row's uri column
                    // and looks the book up with it.
                    downloadingBooks.put(url, book);
                    for (OnDownloadBookListener listener : listeners) {
                        listener.onDownloadStarted(book);
                    }
                }
            }
        } else {
            // With a null book, listeners receive null as the failed book.
            for (OnDownloadBookListener listener : listeners) {
                listener.onDownloadFailed(book);
            }
            Logtag.warn(" Download failed book is " + book_name);
            return -1;
        }
        return downloadID;
    }

    //Get the download url of book
    private static String getDownloadUrl(Book book) {
        // This exact string is both the key into downloadingBooks and the value matched against
        // the provider's uri column.
        return String.format(getServerUrl() + "/api/book/download?book_id=%s&file_id=%s&app_key=%s",
                String.valueOf(book.bookId), book.fileId, appKey);
    }

    /**
     * 图书是否正在下载的判断
     *
     * @param book
     * @return
     */
    public boolean isBookDownloading(Book book) {
        // Compares bookId, not the URL, so a book counts as downloading when any tracked entry has
        // the same id.
        if (book != null) {
            Iterator<Book> iterator = downloadingBooks.values().iterator();
            while (iterator.hasNext()) {
                Book next = iterator.next();
                if (next.bookId == book.bookId) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * <pre>
     * 判断这本书籍是否下载完成
     * </pre>
     *
     * @param book
     * @return
     */
    public boolean isBookDownloaded(Book book) {
        // Downloaded means the unpacked folder exists; a leftover zip or database row alone does
        // not count.
        return hasBookFiles(book);
    }

    /**
     * <pre>
     * 开始阅读一本书籍
     * </pre>
     *
     * @param activity
     * @param book
     * @param lastPage
     */
    public void readBook(Activity activity, Book book, int lastPage) {
        // lastPage is passed to the reader activity unchanged.
        BookReaderActivity.openBook(activity, book.bookId,
                book.fileId, book.title, lastPage);
    }

    /**
     * <pre>
     * 获取本地已经安装的电子书
     * 数据库中记录了的书籍如果本地文件夹不存在，则从数据库中删除
     * </pre>
     */
    public List<Book> getLocalBooks() {
        List<Book> list = new ArrayList<Book>();
        ContentResolver contentResolver = context.getContentResolver();
        Set<Book> delete_book = new HashSet<Book>();
        // Rows are sorted by grade and then by title, which is also the order of the returned
        // list.
        Cursor cursor = contentResolver.query(
                Lead21ORM.BookData.CONTENT_URI, Lead21ORM.BookData.BOOK_PROJECTION,
                null, null, "grade, title");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    //Recover the book
                    Book book = Lead21ORM.BookData.recoverBookByCursor(cursor);
                    if (book != null) {
                        //Check book contains files
                        if (!hasBookFiles(book)) {
                            //This type of book should delete in database
                            delete_book.add(book);
                        } else {
                            list.add(book);
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        //Do delete
        if (delete_book.size() > 0) {
            for (Book book : delete_book) {
                // Deletes only the database row, since the folder is already gone.
                Lead21ORM.BookData.delete(context, book);
            }
        }
        Log.d(TAG, "getLocalBooks: " + list.size());
        return list;
    }

    /**
     * Delete books in local device
     *
     * @param list
     */
    public void deleteLocalBooks(List<Book> list) {
        if (list != null && list.size() > 0) {
            for (Book book : list) {
                //From database
                Lead21ORM.BookData.delete(context, book);
                //From local device
                File file = getBookFile(book.fileId);
                if (file != null) {
                    if (file.exists()) {
                        LeadUtils.deleteFolder(file);
                    }
                }
            }
        }
    }

    /**
     * Check the book has contains files
     *
     * @param book the book info object
     * @return if the book has exist local files return true ! else return false
     */
    private boolean hasBookFiles(Book book) {
        // A plain file with the fileId name does not count; only a directory does.
        File file = getBookFile(book.fileId);
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                return true;
            }
        }
        return false;
    }

    //Resolve a name inside the data folder, null if it points outside of it
    private static File getBookFile(String name) {
        // Both paths are canonicalized, so names that climb out of base with ".." or through
        // symlinks are refused; for example "../x.zip" resolves above base and yields null.
        String base = LeadUtils.getDataPath();
        File file = new File(base, name);
        File dir = new File(base, "");
        try {
            String dirPath = dir.getCanonicalPath();
            // Adding the separator stops a sibling such as base2 from passing a prefix check
            // against base.
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }
            if (!file.getCanonicalPath().startsWith(dirPath)) {
                return null;
            }
        } catch (IOException e) {
            // A name that cannot be canonicalized is refused in the same way as one that escapes
            // the folder.
            return null;
        }
        return file;
    }

    /*
     * Init the thread for data download
     */
    private synchronized void ensureDownloadThread() {
        // Synchronized with releaseDownload, so one method cannot clear the thread while the other
        // is building it.
        if (downloadThread == null) {
            try {
                downloadThread = new HandlerThread("download");
                downloadThread.start();
                // Bound to the new thread's looper, so messages posted from onChange are handled
                // on that thread.
                downloadHandler = new LeadMessageHandler(this, downloadThread.getLooper());
            } catch (Exception e) {
                Logtag.error("lead error:" + e);
                e.printStackTrace();
            }
        }
    }

    //Entry point for LeadMessageHandler to handle an updated download
    static void dispatchDownloadUpdate(Lead21 lead, Uri uri) {
        // Static package-level bridge that lets the handler class reach the private update method.
        lead.handleDownloadUpdate(uri);
    }

    /**
     * Download updated caller
     *
     * @param uri Uri of updated download
     */
    private void handleDownloadUpdate(Uri uri) {
        Logtag.debug("Downloading updated: " + uri);
        long downloadId = 0;
        if (uri != null) {
            try {
                // parseId reads the last path segment; when that is not a number, the exception is
                // swallowed and id 0 is queried.
                downloadId = ContentUris.parseId(uri);
            } catch (Exception e) {
            }
            handleDownloadStatus(downloadId);
        }
    }

    //Handle the download event, returns true while the download is still running
    private boolean handleDownloadStatus(long downloadId) {
        // Filtering by one id yields at most one row; if moveToFirst fails, needNext stays false.
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor == null) {
            return false;
        }
        boolean needNext = false;
        try {
            if (cursor.moveToFirst()) {
                int i_status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                String request_url = cursor.getString(cursor.getColumnIndexOrThrow("uri"));
                long l_downloaded_size = cursor.getLong(cursor.getColumnIndexOrThrow("bytes_so_far"));
                long l_total_size = cursor.getLong(cursor.getColumnIndexOrThrow("total_size"));
                // Downloads not started through startDownload on this instance have no map entry
                // and are ignored.
                Book book = downloadingBooks.get(request_url);
                if (book == null) {
                    return false;
                }
                // The destination is rebuilt from fileId, because the path is not read from the
                // cursor.
                File file = getBookFile(book.fileId + ".zip");
                if (file == null) {
                    return false;
                }
                //8: successful
                if (i_status == 8) {
                    //Unzip the folder then dispatch the callback
                    //The progress has two parts: 95% download + 5% unzip
                    for (OnDownloadBookListener listener : listeners) {
                        // Reports the download share of progress scaled to 95; for example, 4000
                        // of 4000 bytes gives 95.
                        listener.onProgress(book, (int) ((l_downloaded_size * 95) / l_total_size),
                        "");
                    }
                    /******************************
                     * Unzip the file
                     ******************************/
                    try {
                        String folder = LeadUtils.getDataPath();
                        // forceMkdir creates the data folder when it is missing and throws
                        // IOException when it cannot, which leads to the failure branch.
                        FileUtils.forceMkdir(new File(folder));
                        // A .nomedia file tells the Android media scanner to skip this folder.
                        File noMediaFile = new File(folder, ".nomedia");
                        if (!noMediaFile.exists()) {
                            noMediaFile.createNewFile();
                        }
                        //Unzip the file to a folder
                        LeadUtils.unZipToFolder(file.getAbsolutePath(), folder);
                        //End the unzip and invoke the callback
                        for (OnDownloadBookListener listener : listeners) {
                            //The message is left empty
                            listener.onProgress(book, 100, "");
                            // onDownloadFinished fires before the zip is deleted and the book is
                            // saved, so a getLocalBooks call made from inside the callback does
                            // not list the book yet.
                            listener.onDownloadFinished(book);
                        }
                        // The server is told about success and failure, but not about pauses.
                        notifyDownloadResult(book, true);
                        //Delete the zip tightly
                        file.delete();
                        //Save to database
                        Lead21ORM.BookData.save(context, book);
                        // Once the entry is removed, later change notifications for this id find
                        // no book and return early.
                        if (downloadingBooks.containsKey(request_url)) {
                            downloadingBooks.remove(request_url);
                        }
                        needNext = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        for (OnDownloadBookListener listener : listeners) {
                            listener.onDownloadFailed(book);
                        }
                        downloadingBooks.remove(request_url);
                        // On this path the zip and the manager row are left in place.
                        needNext = false;
                    }
                //16: failed
                } else if (i_status == 16) {
                    //Try to delete the file
                    if (file.exists()) {
                        file.delete();
                    }
                    // Removes the manager row and may stop the download thread if no ids remain.
                    releaseDownload(downloadId);
                    //Call the failed callback
                    for (OnDownloadBookListener listener : listeners) {
                        listener.onDownloadFailed(book);
                    }
                    notifyDownloadResult(book, false);
                    if (downloadingBooks.containsKey(request_url)) {
                        downloadingBooks.remove(request_url);
                    }
                    needNext = false;
                //4: paused
                } else if (i_status == 4) {
                    //Try to delete the file
                    if (file.exists()) {
                        file.delete();
                    }
                    // As with failure, the row is released and the partial zip deleted, but no
                    // server notification is sent.
                    releaseDownload(downloadId);
                    if (downloadingBooks.containsKey(request_url)) {
                        downloadingBooks.remove(request_url);
                    }
                    //Call the paused callback
                    for (OnDownloadBookListener listener : listeners) {
                        listener.onDownloadPaused(book);
                    }
                    needNext = false;
                } else {
                    // Any other status counts as still running; needNext tells
                    // scheduleDownloadCheck to check again.
                    needNext = true;
                    // An unknown total of 0 reports 0 percent; otherwise integer division applies,
                    // so 500 of 1000 bytes gives 47.
                    for (OnDownloadBookListener listener : listeners) {
                        //The message is left empty
                        //Only 95% here, the rest is left for unzipping
                        listener.onProgress(
                                book,
                                l_total_size > 0 ? (int) ((l_downloaded_size * 95) / l_total_size) : 0, "");
                    }

                }
            }
        } finally {
            // Closed on every path, including the early returns inside the try.
            cursor.close();
        }

        return needNext;
    }

    private synchronized void releaseDownload(long downloadId) {
        // Ids of 0 or below are ignored, which covers the id 0 used by handleDownloadUpdate for
        // unparsable uris.
        if (downloadId > 0) {
            downloadManager.remove(new long[]{downloadId});
            activeIds.remove(downloadId);
            if (activeIds.isEmpty() && downloadThread != null) {
                // Quitting the looper drops pending messages; the next provider change recreates
                // the thread and handler through ensureDownloadThread.
                downloadThread.getLooper().quit();
                downloadThread = null;
                downloadHandler = null;
            }
        }
    }

    /**
     * Handles the current status of one download and, while it is still running, posts a
     * MSG_CHECK_PROGRESS message carrying the id to the download handler after 500 ms.
     */
    final void scheduleDownloadCheck(long downloadId) {
        if (downloadId > 0) {
            if (handleDownloadStatus(downloadId)) {
                Message message = new Message();
                message.what = LeadMessageHandler.MSG_CHECK_PROGRESS;
                message.obj = downloadId;
                downloadHandler.sendMessageDelayed(message, 500);
            }
        }
    }

    /**
     * 通知下载的结果，最终结果需要在后端看到
     * api:
     * POST /api/book/download/notify
     *
     * @param book       下载的书籍
     * @param success    是否下载成功
     */
    private void notifyDownloadResult(Book book, boolean success) {
        HashMap<String, String> queryMap = new HashMap<String, String>();

        // Status is sent as the string "1" or "0", and the book is identified only by file_id, not
        // by bookId.
        queryMap.put("status", success ? "1" : "0");
        queryMap.put("file_id", book.fileId);
        queryMap.put("app_key", appKey);

        JSONObject paramObject = new JSONObject(queryMap);
        // Same POST form as requestBookInfo; the success and error listeners receive only this
        // instance.
        ApiJsonRequest apiJsonRequest = new ApiJsonRequest(getServerUrl() + "/api/book/download/notify",
                new DownloadReportSuccessListener(this),
                new DownloadReportErrorListener(this), paramObject);
        LeadVolley.getInstance(context).addToRequestQueue(apiJsonRequest);
    }

    /**
     * Fixes the method to POST with a JSON body and supplies its own header map.
     */
    private static class ApiJsonRequest extends JsonObjectRequest {

        public ApiJsonRequest(String url, Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener, JSONObject jsonRequest) {
            super(Method.POST, url, jsonRequest, listener, errorListener);
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> params = new HashMap<String, String>();
            // Differs in letter case from the download request's header name; HTTP header names
            // are case-insensitive.
            params.put("x-Requested-By", context.getPackageName());
            return params;
        }
    }

}
