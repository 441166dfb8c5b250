/*
 * Wraps a native reading library, which the static block loads once per process. An instance holds
 * the handle string returned by Open, set either by OpenFile or by the String constructor. Each
 * per-book wrapper forwards that handle to the matching native method, so the handle must be set
 * before those wrappers are called. Variable-size reads first ask the native side for a length
 * with a null buffer, then read into an array rounded up to eight bytes. Static natives such as
 * SetUID, SetViewSize and GetThumbs need no open book.
 */
package com.norlaza;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

/**
 * Wrapper over the native NorlazaReader library. The bookId returned by Open is the handle passed
 * to every per-book native call.
 */
public class NorlazaReader
{
    private String bookId;
    /**
     * Set only by callers through setExpiryDay; nothing in this class fills it from the native
     * side.
     */
    private int expiryDay;

    static {
        System.loadLibrary("NorlazaReader");
    }

    public NorlazaReader(String bookId){
        this.bookId = bookId;
    }

    boolean isFreeBook()
    {
        return bookId.startsWith("Li");
    }

    public NorlazaReader()
    {
    }

    public String GetBookId() {
        return bookId;
    }

    public Boolean OpenFile(String strBookFileName)
    {
        // currentThreadTimeMillis counts only this thread's running time, so the logged figure
        // leaves out any time spent blocked inside Open.
        long tick = SystemClock.currentThreadTimeMillis();
        bookId = Open(strBookFileName);
        Log.d("OpenFile",
                String.valueOf(SystemClock.currentThreadTimeMillis() - tick));
        // An empty handle is reported as failure, but the field keeps the empty value, so later
        // per-book calls receive it.
        if (bookId.isEmpty()){
            return false;
        }
        return true;
    }

    public String GetSeriesTitle()
    {
        return GetSeriesTitle(bookId);
    }

    public String GetTitle()
    {
        return GetTitle(bookId);
    }

    public String GetBgMusic()
    {
        return GetBgMusic(bookId);
    }

    public boolean SaveFile(String strFileName, String strNewFileName)
    {
        return SaveFile(bookId, strFileName, strNewFileName);
    }

    public int GetPageCount()
    {
        return GetPageCount(bookId);
    }

    public int GetDirection()
    {
        return GetDirection(bookId);
    }

    public Bitmap GetCoverThumb()
    {
        // Reads the book's internal entry named thumb and decodes it as an encoded image. Returns
        // null when the entry is missing or empty.
        byte[] buffer = ReadFile("thumb");
        if (buffer == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
    }

    public byte[] ReadFile(String strFileName)
    {
        // Turns both a null and an empty result into null, so callers only test for one case.
        byte[] data = ReadFile(bookId, strFileName, 0, 0);
        if (data == null || data.length == 0) {
            return null;
        }
        return data;
    }

    public byte[] Read(String strFileName)
    {
        // This is a size probe: a null buffer with zero length asks only for the entry's size, and
        // zero or a negative value means there is nothing to read.
        int nSize = Read(bookId, strFileName, null, 0, 0);
        if (nSize <= 0) {
            return null;
        }

        // The buffer handed to the native read is rounded up to a multiple of 8, so a 13-byte
        // entry gets a 16-byte buffer. The copy below trims it back to the bytes actually read.
        nSize = AlignSize(nSize);
        byte[] data = new byte[nSize];
        int nDataSize = Read(bookId, strFileName, data, nSize, 0);
        if (nDataSize < nSize) {
            byte[] dataExact = new byte[nDataSize];
            System.arraycopy(data, 0, dataExact, 0, nDataSize);
            return dataExact;
        }
        return data;
    }

    // Rounds up to a multiple of 8 bytes
    private int AlignSize(int n) {
        // For example, 13 % 8 = 5, so 13 + 8 - 5 = 16, while 16 stays 16.
        if (n % 8 > 0) {
            n = (n + 8 - n % 8);
        }
        return n;
    }

    public byte[] ReadFile(String strFileName, int nLen, int nOffset)
    {
        return ReadFile(bookId, strFileName, nLen, nOffset);
    }

    public Bitmap ReadImage(String strFileName, int nNewWidth, int nNewHeight)
    {
        // createBitmap reads nNewWidth times nNewHeight ARGB ints from this array, row by row.
        int[] data = ReadImage(bookId, strFileName, nNewWidth, nNewHeight);

        if (data == null || data.length == 0) {
            return null;
        }

        Bitmap bm = null;
        // Running out of memory leaves bm null, so callers see the same result as for a missing
        // image.
        try {
            bm = Bitmap.createBitmap(data, nNewWidth, nNewHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
        }
        return bm;
    }

    public Bitmap ReadImage(String strFileName)
    {
        // Uses the same size probe and 8-byte rounding as Read, but decodes only the first
        // nDataSize bytes instead of copying them out.
        int nSize = Read(bookId, strFileName, null, 0, 0);
        if (nSize <= 0) {
            return null;
        }

        nSize = AlignSize(nSize);
        byte[] data = new byte[nSize];
        int nDataSize = Read(bookId, strFileName, data, nSize, 0);
        Bitmap bm = null;
        try {
            bm = BitmapFactory.decodeByteArray(data, 0, nDataSize);
        } catch (OutOfMemoryError e) {
        } finally {
            // Requests a garbage collection after every decode attempt, whether it succeeded or
            // not.
            System.gc();
        }
        return bm;
    }

    public Bitmap ReadPageImage(int nPageIndex, boolean lowQuality)
    {
        return ReadPageImage(bookId, nPageIndex, lowQuality);
    }

    public boolean CheckPageBuffer(int nPageIndex)
    {
        return CheckPageBuffer(bookId, nPageIndex);
    }

    public boolean GetPageImage(int nPageIndex, Bitmap bm, boolean lowQuality)
    {
        return GetPageImage(bookId, nPageIndex, bm, lowQuality);
    }

    public Point GetBookSize()
    {
        Point ptSize = new Point();
        int[] ints = GetBookSize(bookId);
        // A null result leaves the point at 0,0; otherwise the first two entries become x and y.
        if (ints != null) {
            ptSize.x = ints[0];
            ptSize.y = ints[1];
        }

        return ptSize;
    }

    public Point GetPageSize(int nPageIndex)
    {
        Point ptSize = new Point();
        int[] ints = GetPageSize(bookId, nPageIndex);
        if (ints != null) {
            ptSize.x = ints[0];
            ptSize.y = ints[1];
        }

        return ptSize;
    }

    public int GetVideoSize(String strFileName, Point ptSize)
    {
        int nType = 0;
        // The native array holds x, y and a type code. Without it, ptSize is left unchanged and 0
        // is returned.
        int[] ints = GetVideoSize(bookId, strFileName);
        if (ints != null) {
            ptSize.x = ints[0];
            ptSize.y = ints[1];
            nType = ints[2];
        }

        return nType;
    }

    public String GetPageSwf(int nPageIndex)
    {
        return GetPageSwf(bookId, nPageIndex);
    }

    public int GetFileLength(String strFileName)
    {
        // Uses the same null-buffer probe as Read, returning the length without copying any data.
        return Read(bookId, strFileName, null, 0, 0);
    }

    public int Read(String strFileName, byte[] buffer, int nSize, int nOffset)
    {
        return Read(bookId, strFileName, buffer, nSize, nOffset);
    }

    public boolean isAuthorized() {
        // BookCatalog decides authorization from the handle alone.
        return BookCatalog.isAuthorized(bookId);
    }

    public int getFreePages() {
        return 0;
    }

    public int getExpiryDay() {
        return expiryDay;
    }

    public void setExpiryDay(int nDay){
        expiryDay = nDay;
    }

    /**
     * The natives below are bound by name to the library loaded above. Parameters named bookId
     * expect the handle returned by Open.
     */
    public static native boolean SetUID(String uid);

    public static native String EnDeCrypt(String input, int action);

    public static native byte[] EnDeCrypt2(byte[] bytes, int action);

    public native String GetUID();

    public native boolean SetKey(String bookId, String key, String pwd);

    public static native boolean SetViewSize(int ViewWidth, int ViewHeight);

    public static native boolean SetViewRect(int left, int top, int right, int bottom);

    public static native int[] GetVideoSize(String bookId, String filename);

    public static native String Open(String filename);

    public native String GetSeriesTitle(String bookId);

    public native String GetTitle(String bookId);

    public native String GetBgMusic(String bookId);

    public native boolean SaveFile(String bookId, String strFileName, String strNewFileName);

    public native byte[] ReadFile(String bookId, String filename, int length, int offset);

    public native int Read(String bookId, String filename, byte[] buffer, int length, int offset);

    public native int[] ReadImage(String bookId, String filename, int width, int height);

    public native int GetPageCount(String bookId);

    public native int[] GetPageSize(String bookId, int index);

    public native int[] GetBookSize(String bookId);

    public native int GetDirection(String bookId);

    public static native boolean TestFileExist(String filename);

    public native Bitmap ReadPageImage(String bookId, int index, boolean degraded);

    public native boolean CheckPageBuffer(String bookId, int index);

    public native boolean GetPageImage(String bookId, int index, Bitmap bm, boolean degraded);

    public static native Bitmap[] GetThumbs(String[] pathes, boolean bigThumb, int maxThumbs);

    public static native Bitmap GetThumb(String filename);

    public native String GetPageSwf(String bookId, int index);

    public static native Bitmap GetSurfaceCache(Surface sf);

    /**
     * There is no instance wrapper for closing, so callers pass GetBookId() themselves when they
     * are done with a book.
     */
    public static native void CloseFile(String bookId);

}
