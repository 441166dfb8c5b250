// Stands in for the native library libNorlazaReader (com.norlaza.NorlazaReader's natives), as a Robolectric shadow.
package shadows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import org.apache.commons.io.IOUtils;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A book file is one text line, {@code < archive id="BOOKID">} (more attributes may follow), a '\n',
 * then a zip. Entry names are matched ignoring case, with '\' and '/' alike. Entries, all optional:
 * "title" and "series" (UTF-8 text); "thumb" and "spine" (cover and spine images: Open copies them to
 * /sdcard/norlaza/data/thumb2|spine2/BOOKID.jpg when those are missing); "page0", "page1", ... (page
 * images, in order; the first gives the book size); "pageN.<ext>" (page N's SWF, HTML or MP4 video
 * page, served by name; a video's first video track header (tkhd) gives its size); "direction" (a
 * number, 0 if absent); the background music "bgmusic.*"; any other file by name.
 */
@Implements(className = "com.norlaza.NorlazaReader")
public class ShadowNorlazaReader {

    private static final byte[] KEY = "NlzR8k3q".getBytes(StandardCharsets.US_ASCII);
    private static final Map<String, Map<String, byte[]>> books = new HashMap<String, Map<String, byte[]>>();
    static String uid;
    static int viewWidth, viewHeight;

    @Implementation
    protected static synchronized String Open(String filename) {
        try {
            byte[] data = Files.readAllBytes(new File(filename).toPath());
            int eol = 0;
            while (eol < data.length && data[eol] != '\n') eol++;
            String head = new String(data, 0, eol, StandardCharsets.UTF_8);
            String prefix = "< archive id=\"";
            int end = head.indexOf('"', prefix.length());
            if (!head.startsWith(prefix) || end < 0 || eol == data.length) return "";
            String bookId = head.substring(prefix.length(), end);
            Map<String, byte[]> entries = new HashMap<String, byte[]>();
            ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data, eol + 1, data.length - eol - 1));
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
                entries.put(norm(e.getName()), IOUtils.toByteArray(zis));
            }
            books.put(bookId, entries);
            copyOut(entries.get("thumb"), "/sdcard/norlaza/data/thumb2/" + bookId + ".jpg");
            copyOut(entries.get("spine"), "/sdcard/norlaza/data/spine2/" + bookId + ".jpg");
            return bookId;
        } catch (IOException e) {
            return "";
        }
    }

    private static void copyOut(byte[] data, String path) throws IOException {
        File file = new File(path);
        if (data != null && !file.exists()) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
        }
    }

    private static String norm(String name) {
        return name.replace('\\', '/').toLowerCase();
    }

    private static synchronized byte[] entry(String bookId, String name) {
        Map<String, byte[]> entries = books.get(bookId);
        return entries == null || name == null ? null : entries.get(norm(name));
    }

    private static String text(String bookId, String name) {
        byte[] data = entry(bookId, name);
        return data == null ? null : new String(data, StandardCharsets.UTF_8).trim();
    }

    @Implementation
    protected static synchronized void CloseFile(String bookId) {
        books.remove(bookId);
    }

    @Implementation
    protected static boolean SetUID(String id) {
        uid = id;
        return true;
    }

    @Implementation
    protected static boolean SetViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        return true;
    }

    /** Action 0 encrypts, 1 decrypts: a XOR with a fixed key, so each undoes the other. */
    @Implementation
    protected static byte[] EnDeCrypt2(byte[] bytes, int action) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            out[i] = (byte) (bytes[i] ^ KEY[i % KEY.length]);
        }
        return out;
    }

    @Implementation
    protected String GetTitle(String bookId) {
        return text(bookId, "title");
    }

    @Implementation
    protected String GetSeriesTitle(String bookId) {
        return text(bookId, "series");
    }

    @Implementation
    protected synchronized String GetBgMusic(String bookId) {
        Map<String, byte[]> entries = books.get(bookId);
        if (entries != null) {
            for (String name : entries.keySet()) {
                if (name.startsWith("bgmusic")) return name;
            }
        }
        return "";
    }

    @Implementation
    protected int GetDirection(String bookId) {
        String s = text(bookId, "direction");
        return s == null ? 0 : Integer.parseInt(s);
    }

    /** length 0 reads to the end; past the end gives an empty array, a missing entry null. */
    @Implementation
    protected byte[] ReadFile(String bookId, String filename, int length, int offset) {
        byte[] data = entry(bookId, filename);
        if (data == null) return null;
        int from = Math.min(offset, data.length);
        int n = length == 0 ? data.length - from : Math.min(length, data.length - from);
        byte[] out = new byte[n];
        System.arraycopy(data, from, out, 0, n);
        return out;
    }

    /** A null buffer answers the entry's size (0 if missing); else fills it and answers the count. */
    @Implementation
    protected int Read(String bookId, String filename, byte[] buffer, int length, int offset) {
        byte[] data = entry(bookId, filename);
        if (data == null) return 0;
        if (buffer == null) return data.length;
        int n = Math.max(0, Math.min(Math.min(length, buffer.length), data.length - offset));
        System.arraycopy(data, offset, buffer, 0, n);
        return n;
    }

    @Implementation
    protected int GetPageCount(String bookId) {
        int n = 0;
        while (entry(bookId, "page" + n) != null) n++;
        return n;
    }

    @Implementation
    protected int[] GetPageSize(String bookId, int index) {
        byte[] data = entry(bookId, "page" + index);
        if (data == null) return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        return new int[] {opts.outWidth, opts.outHeight};
    }

    @Implementation
    protected int[] GetBookSize(String bookId) {
        return GetPageSize(bookId, 0);
    }

    @Implementation
    protected Bitmap ReadPageImage(String bookId, int index, boolean degraded) {
        byte[] data = entry(bookId, "page" + index);
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /** Draws page index scaled into bm. */
    @Implementation
    protected boolean GetPageImage(String bookId, int index, Bitmap bm, boolean degraded) {
        Bitmap page = ReadPageImage(bookId, index, degraded);
        if (page == null) return false;
        new Canvas(bm).drawBitmap(page, null, new Rect(0, 0, bm.getWidth(), bm.getHeight()), null);
        return true;
    }

    @Implementation
    protected synchronized String GetPageSwf(String bookId, int index) {
        Map<String, byte[]> entries = books.get(bookId);
        if (entries != null) {
            for (String name : entries.keySet()) {
                if (name.startsWith("page" + index + ".")) return name;
            }
        }
        return "";
    }

    /** {width, height, 1} from the MP4's first tkhd box with a width; null if none. */
    @Implementation
    protected static int[] GetVideoSize(String bookId, String filename) {
        byte[] d = entry(bookId, filename);
        for (int i = 4; d != null && i + 4 < d.length; i++) {
            if (d[i] == 't' && d[i + 1] == 'k' && d[i + 2] == 'h' && d[i + 3] == 'd') {
                int at = i + 4 + (d[i + 4] == 1 ? 88 : 76);
                if (at + 8 > d.length) return null;
                int w = ((d[at] & 0xff) << 8) | (d[at + 1] & 0xff);
                int h = ((d[at + 4] & 0xff) << 8) | (d[at + 5] & 0xff);
                if (w > 0) return new int[] {w, h, 1};
            }
        }
        return null;
    }
}
