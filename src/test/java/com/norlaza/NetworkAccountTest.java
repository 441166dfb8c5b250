/*
 * Starts the app through Start as the host would, then checks what follows from network and
 * account events. A Wi-Fi broadcast after a loss restarts failed downloads, while a mobile one
 * stops running ones. An update document newer than the app leads to an APK download and an
 * install intent, and an old package prompts an uninstall. The password popup changes the password
 * on the stub server or shows the refusal, and the open event reaches statistics unless the uid is
 * excluded. overlay() points the stub servers at a temp folder through the stubs.data property, so
 * a test can supply one served file of its own.
 */
package com.norlaza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import com.baidu.mobstat.StatService;
import com.norlaza.BookCatalog.LoadState;
import com.norlaza.Shelf.R;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import stubservers.StubServers;

/** Reconnect, update, password and statistics, from the start as the host launches the app. */
@RunWith(RobolectricTestRunner.class)
public class NetworkAccountTest {
    final Start host = new Start();
    /**
     * The current test's temp stubs.data folder, deleted by wipe.
     */
    File overlay;

    /**
     * Runs before and after each test, so state left by a failing test does not reach the next.
     */
    @Before
    @After
    public void wipe() throws Exception {
        ShelfTest.rm(new File("/sdcard/norlaza"));
        BookCatalog.clear();
        if (overlay != null)
            ShelfTest.rm(overlay);
        // Undoes overlay().
        System.clearProperty("stubs.data");
        NorlazaService.uid = null;
        // Statistics are switched on and the recorded events cleared, so each test sees only its
        // own events.
        MyStatService.enableStat(true);
        StatService.events.clear();
    }

    /** A stubs.data folder of the test's own, holding the given file. */
    void overlay(String rel, String text) throws Exception {
        overlay = Files.createTempDirectory("stubs").toFile();
        System.setProperty("stubs.data", overlay.getPath());
        if (rel != null) {
            new File(overlay, rel).getParentFile().mkdirs();
            Files.write(new File(overlay, rel).toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Sets the active network and broadcasts the connectivity change so the app's receivers react,
     * then runs the host for 200 with a condition that never holds, only to let that reaction
     * happen.
     */
    void network(NetworkInfo info) throws Exception {
        DownloadTest.network(info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run(200, () -> false);
    }

    /**
     * A connected NetworkInfo of the given type.
     */
    static NetworkInfo net(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    /**
     * Puts a book on the download list in a given state without a shelf tap, so the network
     * reaction can be checked on it alone.
     */
    static BookCatalog download(String id, LoadState state) {
        BookCatalog b = new BookCatalog(BookCatalog.CATALOG_BOOK);
        b.bookId = id;
        b.setUrl("http://tabletservice.shelfhost.example/books/" + id + ".norlaza");
        b.mLoadState = state;
        BookCatalog.mDownloadList.addChild(b);
        return b;
    }

    AlertDialog dialog(String message) throws Exception {
        // Waits for any dialog, then asserts by its message that it is the expected one.
        host.run(10000, () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void wifiSoonAfterLossRestartsFailedDownloadsAndMobileStopsRunningOnes() throws Exception {
        overlay("shelf/books/N0001/title", "书N0001"); // a book of its own, so other tests' key calls for B0001 stay theirs
        host.shelf();
        BookCatalog failed = download("N0001", LoadState.Failed), running = download("N0002", LoadState.Loading);
        // Loss first, then Wi-Fi: the failed book restarts and completes while the loading one
        // keeps loading.
        network(null);
        network(net(ConnectivityManager.TYPE_WIFI));
        host.run(10000, () -> failed.loaded());
        assertTrue(new File(BookCatalog.sBookPath, "N0001.norlaza").exists());
        assertEquals(LoadState.Loading, running.mLoadState);
        // Switching to mobile stops the running download.
        network(net(ConnectivityManager.TYPE_MOBILE));
        assertEquals(LoadState.Stopped, running.mLoadState);
    }

    @Test
    public void newerVersionOnStartDownloadsApkThenStartsInstaller() throws Exception {
        // An update document naming version 2.0, so the app finds a newer version at start.
        overlay("www/service.bookshelf.example/Update/Update2.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<root><version>2.0</version><url>http://service.bookshelf.example/Update/Norlaza.apk</url></root>");
        host.shelf();
        dialog("检查到新版本2.0是否下载？").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // host.outside collects intents aimed outside the app; the first one is the installer's.
        host.run(10000, () -> !host.outside.isEmpty());
        Intent install = host.outside.get(0);
        File apk = new File("/sdcard/norlaza/Update.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
        // The saved APK must match, byte for byte, the file the stub server serves from the stubs
        // data folder.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/www/service.bookshelf.example/Update/Norlaza.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void oldAppPromptsUninstallAndMenuCheckOfSameVersionToastsLatest() throws Exception {
        // A package of this name installed makes the shelf ask for its removal at start.
        PackageInfo old = new PackageInfo();
        old.packageName = "com.Triworks.Norlaza.Shelf";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
        NorlazaShelfActivity shelf = host.shelf();
        dialog("检测到旧版本软件尚未卸载，请确认卸载。").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(500, () -> !host.outside.isEmpty());
        assertEquals(Intent.ACTION_DELETE, host.outside.get(0).getAction());
        assertEquals("package:com.Triworks.Norlaza.Shelf", host.outside.get(0).getDataString());
        // With no overlay the menu check finds no newer version.
        shadowOf(shelf).clickMenuItem(R.id.checkUpdate);
        host.run(10000, () -> ShadowToast.getLatestToast() != null);
        assertEquals("您当前版本已经是最新版本了！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateAnswerWithoutVersionLeavesTheMenuCheckWorking() throws Exception {
        // An update document without a version element.
        overlay("www/service.bookshelf.example/Update/Update2.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><root/>");
        // Calls are counted before the launch, so only this launch's request for the update
        // document is awaited.
        int calls = StubServers.calls().size();
        NorlazaShelfActivity shelf = host.shelf();
        host.run(10000, () -> StubServers.calls().stream().skip(calls).anyMatch(c -> c.contains("Update2.xml")));
        // A further short run so the answer is handled before the file is removed.
        host.run(500, () -> false);
        // Without the overlay file, the menu check must still run and toast, so the earlier answer
        // without a version left the check usable.
        new File(overlay, "www/service.bookshelf.example/Update/Update2.xml").delete();
        shadowOf(shelf).clickMenuItem(R.id.checkUpdate);
        host.run(10000, () -> ShadowToast.getLatestToast() != null);
        assertEquals("您当前版本已经是最新版本了！", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the password popup from the menu and returns its content view.
     */
    NorlazaShelfActivity.ModifyPasswordView modifyPwd(NorlazaShelfActivity shelf) {
        shadowOf(shelf).clickMenuItem(R.id.modifyPwd);
        return (NorlazaShelfActivity.ModifyPasswordView) shelf.popup.getContentView();
    }

    /**
     * Fills in the old, new and repeated password, then presses OK.
     */
    static void ok(NorlazaShelfActivity.ModifyPasswordView v, String pwd, String pwd1, String pwd2) {
        v.mEditPwd.setText(pwd);
        v.mEditPwd1.setText(pwd1);
        v.mEditPwd2.setText(pwd2);
        v.mBtnOk.performClick();
    }

    @Test
    public void modifyPasswordChangesItOnServerAndClosesPopup() throws Exception {
        // An empty overlay, so the users.txt the stub server writes lands in the temp folder.
        overlay(null, null);
        NorlazaShelfActivity shelf = host.shelf();
        // The demo account must be logged in before the change is sent.
        assertTrue(UserInfo.getInstance().login("demo", "demo", true));
        ok(modifyPwd(shelf), "demo", "new", "new");
        host.run(10000, () -> !shelf.popup.isShowing());
        assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
        // users.txt must start with the user and the new password.
        assertTrue(new String(Files.readAllBytes(new File(overlay, "users.txt").toPath()), StandardCharsets.UTF_8)
                .startsWith("demo,new,"));
    }

    @Test
    public void modifyPasswordSendsNothingIncompleteOrDifferingAndShowsRefusal() throws Exception {
        overlay(null, null);
        NorlazaShelfActivity shelf = host.shelf();
        UserInfo.getInstance().login("demo", "demo", true);
        NorlazaShelfActivity.ModifyPasswordView v = modifyPwd(shelf);
        int calls = StubServers.calls().size();
        // An empty confirmation, then a mismatching one: neither may reach the server, as the
        // unchanged call count shows.
        ok(v, "demo", "new", "");
        ok(v, "demo", "new", "new2");
        host.run(500, () -> false);
        assertEquals(calls, StubServers.calls().size());
        // A wrong old password does reach the server; its refusal shows in the tip label and the
        // popup stays open.
        ok(v, "wrong", "new", "new");
        host.run(10000, () -> v.mLabelTip.getText().length() > 0);
        assertEquals("用户名或密码错误", v.mLabelTip.getText().toString());
        assertTrue(shelf.popup.isShowing());
        // Nothing was written for the refused change.
        assertFalse(new File(overlay, "users.txt").exists());
    }

    @Test
    public void openEventWithUidReachesStatistics() throws Exception {
        host.shelf();
        // The open event joins the name, the uid and 1 with bars.
        assertTrue(StatService.events.contains("open|" + NorlazaService.uid + "|1"));
    }

    @Test
    public void excludedUidSendsNoStatistics() throws Exception {
        NorlazaService.uid = "3214484550"; // as createUID leaves it for the splash to read
        host.shelf();
        assertTrue(StatService.events.isEmpty());
    }
}
