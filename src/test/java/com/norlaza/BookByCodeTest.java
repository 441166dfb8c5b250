/*
 * Tests adding a book by code to the shelf: from a copied string, from a view intent on a QR link,
 * from a bar code or book id, and from QR strings, with the licence server answered by
 * StubServers. A Start host drives the shelf activity and its looper, and ids reads the book ids
 * shown on the shelf. The book catalog is static, so wipe deletes the data folder and resets the
 * catalog's static fields before and after each test. The tests check server calls, toasts, which
 * books stay on the shelf, and the daily limit on non-free books.
 */
package com.norlaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubservers.StubServers;

/** A book added by code, copied or linked, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class BookByCodeTest {
    /**
     * Toast texts the tests expect: REFUSED when the server refuses a book, LIMIT when the day's
     * count of added books is used up.
     */
    static final String REFUSED = "未授权", LIMIT = "您今天添加的点击书已达到最大数量，请明天再试！";
    Start host = new Start();
    BookCatalog root = BookCatalog.getRoot();

    @Before
    @After
    public void wipe() {
        ShelfTest.rm(new File("/sdcard/norlaza"));
        newProcess();
    }

    /** What a new process starts with: no books, and no count of the day but the one in files/td. */
    static void newProcess() {
        BookCatalog.clear();
        BookCatalog.mEnterDay = -1;
        BookCatalog.mTodayDownloadCount = 0;
    }

    /**
     * Ids of the books shown on the shelf pane of the host's top activity.
     */
    List<String> ids() {
        return ShelfTest.ids(ShelfTest.pane(ShelfTest.shelfView(host.top())));
    }

    /** Runs the host until the licence server was asked for the code's book info and its refusal took the book away. */
    void refused(String code, String bookId) throws Exception {
        // The trailing "&" requires the code to be the whole query value, so a longer code
        // starting with the same text does not match.
        BooleanSupplier done = () -> !BookCatalog.mBookList.containsKey(bookId)
                && StubServers.calls().stream().anyMatch(c -> c.contains("GetQrCodeInfo.aspx?" + code + "&"));
        host.run(10000, done);
        // Repeats the check after the run, since run can return at the 10000 ms limit with the
        // condition still false.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void copiedCodeAsksAndYesImports() throws Exception {
        ClipboardManager cm = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        cm.setPrimaryClip(ClipData.newPlainText("code", "DgWc00000001"));
        // Opening the shelf with a copied string starting with Dg prompts to import it.
        host.shelf();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("检测到您复制了导入电子书字符串【DgWc00000001】，请确认是否导入？", shadowOf(dialog).getMessage().toString());
        // The clipboard is emptied once the prompt is shown.
        assertEquals("", cm.getPrimaryClip().getItemAt(0).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The Dg prefix is dropped: the server is asked for Wc00000001.
        refused("Wc00000001", "Wc00000001");
        // The book is first reported added, then removed on the server's refusal.
        assertTrue(ShadowToast.showedToast("您成功添加一本点击书！") && ShadowToast.showedToast(REFUSED));
        assertFalse(ids().contains("Wc00000001"));
    }

    @Test
    public void viewIntentOfQrLinkAddsBook() throws Exception {
        host.shelf();
        String link = "http://t.shelfhost.example/GetQrCodeInfo.aspx?qrcode=";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link + "SBOOK&ID=Wv0000000011&Name=" + UrlBase64.encode("链接书")));
        // The QR link must resolve to the exported shelf activity for other apps to open it.
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertEquals(NorlazaShelfActivity.class.getName(), ri.activityInfo.name);
        assertTrue(ri.activityInfo.exported);
        host.launch(view.setClassName(ri.activityInfo.packageName, ri.activityInfo.name), false);
        // The whole qrcode value, ID and encoded Name included, is sent to the server.
        refused("SBOOK&ID=Wv0000000011&Name=" + UrlBase64.encode("链接书"), "Wv0000000011");
        assertTrue(ShadowToast.showedToast("您成功添加点击书《链接书》！") && ShadowToast.showedToast(REFUSED));
        assertFalse(ids().contains("Wv0000000011"));
        // A qrcode value that is not a book string is refused with a failure toast.
        host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link + "HELLO")).setClassName(ri.activityInfo.packageName, ri.activityInfo.name), false);
        assertEquals("您导入点击书失败！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void codeDispatchAndEan13CheckDigit() throws Exception {
        host.shelf();
        // By the EAN-13 rule, 0036000291452 has weighted sum 0+0+3+18+0+0+0+6+9+3+4+15=58, so its
        // check digit is 2.
        assertTrue(root.getBookByCode("036000291452", false)); // 12 digits: UPC-A, as EAN-13 with a leading 0
        refused("0036000291452", "0036000291452");
        // Weighted sum 9+21+8+0+3+0+6+12+0+18+1+15=93 gives check digit 7.
        assertTrue(root.getBookByCode("9780306406157", false));
        refused("9780306406157", "9780306406157");
        assertTrue(root.getBookByCode("Wk00000001", false)); // 10 characters: a book id
        refused("Wk00000001", "Wk00000001");
        // Invalid codes below must be refused before any request: the number of server calls stays
        // the same after 300 ms.
        int calls = StubServers.calls().size();
        assertFalse(root.getBookByCode("036000291453", false));
        assertFalse(root.getBookByCode("9780306406158", false));
        assertFalse(root.getBookByCode("HELLO", false));
        host.run(300, () -> false);
        assertEquals(calls, StubServers.calls().size());
    }

    @Test
    public void qrCodesParsedIntoBooksAndPackages() throws Exception {
        host.shelf();
        String name = UrlBase64.encode("二维码书");
        // Text before WBOOK is skipped; N=2 with four following dash fields is accepted, and with
        // three fields it is refused.
        assertTrue(root.getBookByQrCode("x WBOOK&ID=Wp0000000011&Name=" + name + "&N=2&-&-&-&-", false, false));
        assertFalse(root.getBookByQrCode("WBOOK&ID=Wq0000000011&Name=" + name + "&N=2&-&-&-", false, false));
        for (String kind : new String[] { "SBOOK", "PBOOK", "DBOOK" })
            assertTrue(root.getBookByQrCode(kind + "&ID=" + kind + "001&Name=" + name, false, false));
        // A string without Name is refused.
        assertFalse(root.getBookByQrCode("SBOOK&ID=Ws0000000011", false, false));
        host.run(500, () -> false);
        List<String> ids = ids();
        BookCatalog pack = BookCatalog.mMyBookList.getChild(ids.indexOf("Wp0000000011"));
        // The WBOOK string becomes a package of N=2 books named from the decoded Name.
        assertTrue(pack.isPackage());
        assertEquals(2, pack.getCount());
        assertEquals("二维码书", pack.bookName);
        assertFalse(ids.contains("Wq0000000011") || ids.contains("Ws0000000011"));
        for (String kind : new String[] { "SBOOK", "PBOOK", "DBOOK" })
            assertEquals("二维码书", BookCatalog.mBookList.get(kind + "001").bookName);
        // Adding the same book again still returns true but ends with the book-exists toast.
        assertTrue(root.getBookByQrCode("SBOOK&ID=SBOOK001&Name=" + name, false, false));
        host.run(200, () -> false);
        assertEquals("您添加的点击书《二维码书》已存在！", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Writes the XML wrapped in a root element, in plain UTF-8, into the book's info file,
     * creating its folder first.
     */
    void info(BookCatalog book, String xml) throws Exception {
        book.getBookInfoFile().getParentFile().mkdirs();
        Files.write(book.getBookInfoFile().toPath(), ("<root>" + xml + "</root>").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void bookInfoRefusalsAndWrongSign() throws Exception {
        host.shelf();
        for (String id : new String[] { "Wa", "Wb", "Wc", "Wd" })
            root.getBookByQrCode("SBOOK&ID=" + id + "0000000011&Name=" + UrlBase64.encode(id), false, false);
        host.run(300, () -> false);
        BookCatalog a = BookCatalog.mBookList.get("Wa0000000011"), b = BookCatalog.mBookList.get("Wb0000000011"),
                c = BookCatalog.mBookList.get("Wc0000000011"), d = BookCatalog.mBookList.get("Wd0000000011");
        // a has an error only, so it is removed; b's error has a code and c is in the download
        // list, so both stay without book info.
        info(a, "<error>拒绝甲</error>");
        info(b, "<error>拒绝乙</error><code>1</code>");
        info(c, "<error>拒绝丙</error>");
        BookCatalog.mDownloadList.addChild(c);
        // d's info is complete, but its sign does not verify, so it gets neither authorization nor
        // a deadline file.
        info(d, "<bookinfo><bookid>Wd0000000011</bookid><bookname>书</bookname><libraryid>1</libraryid><libraryname>馆</libraryname>"
                + "<NorlaZaUrl>http://books.example/d.norlaza</NorlaZaUrl><coverUrl>-</coverUrl><spineUrl>-</spineUrl>"
                + "<bookExpDate>2099-01-01</bookExpDate><bookContent>-</bookContent><key>k</key><sign>0123</sign></bookinfo>");
        for (BookCatalog book : new BookCatalog[] { a, b, c, d })
            assertFalse(book.readBookInfo());
        host.run(500, () -> false);
        for (String refusal : new String[] { "拒绝甲", "拒绝乙", "拒绝丙" })
            assertTrue(ShadowToast.showedToast(refusal));
        List<String> ids = ids();
        assertFalse(ids.contains("Wa0000000011"));
        assertTrue(ids.containsAll(java.util.Arrays.asList("Wb0000000011", "Wc0000000011", "Wd0000000011")));
        assertFalse(b.hasBookInfo() || c.hasBookInfo());
        assertFalse(BookCatalog.isAuthorized("Wd0000000011") || d.getDeadlineFile().exists());
    }

    @Test
    public void tenNonFreeBooksADayAcrossRestart() throws Exception {
        host.shelf();
        for (int i = 0; i < 10; i++)
            assertTrue(root.getBookByQrCode("SBOOK&ID=Wn00" + i + "&Name=" + UrlBase64.encode("书" + i), false, false));
        host.run(300, () -> false);
        assertFalse(ShadowToast.showedToast(LIMIT));
        // The eleventh non-free book still returns true but is refused with LIMIT and kept off the
        // shelf.
        assertTrue(root.getBookByQrCode("SBOOK&ID=Wn010&Name=" + UrlBase64.encode("书10"), false, false));
        // Li010, which the test treats as free, is still added after the limit.
        assertTrue(root.getBookByQrCode("SBOOK&ID=Li010&Name=" + UrlBase64.encode("免费书"), false, false));
        host.run(300, () -> false);
        assertEquals(LIMIT, ShadowToast.getTextOfLatestToast());
        assertFalse(ids().contains("Wn010"));
        assertTrue(ids().contains("Li010"));

        // a new process: the activity ends, the statics start again, the count comes back from files/td
        host.top().finish();
        host.run(300, () -> false);
        newProcess();
        // A new host after the reset of the statics must restore the count, so the eleventh book
        // is still refused.
        host = new Start();
        host.shelf();
        ShadowToast.reset();
        assertTrue(root.getBookByQrCode("SBOOK&ID=Wn011&Name=" + UrlBase64.encode("书11"), false, false));
        host.run(300, () -> false);
        assertEquals(LIMIT, ShadowToast.getTextOfLatestToast());
        assertFalse(ids().contains("Wn011"));
    }
}
