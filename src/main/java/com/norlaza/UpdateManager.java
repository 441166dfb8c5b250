/*
 * Checks a remote XML manifest for a newer app version on a worker thread, asks the user through a
 * dialog, then downloads the APK to a fixed file with a progress notification and opens the
 * package installer. Worker threads never touch the UI directly: they post message codes to
 * `handler`, which shows toasts and the dialog on the thread that built the `UpdateManager`.
 * `checkVersion` fills `newVer` and `apkUrl` before posting `DOWNAPK_ASK`, and the dialog and
 * `downloadApk` read those fields afterwards. So the order is always check, then ask, then
 * download, then install.
 */
package com.norlaza;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.norlaza.Shelf.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class UpdateManager {
    Context context;

    /**
     * When true, the "already latest" toast is suppressed, so a silent background check only
     * speaks up when there is an update or the server fails.
     */
    private boolean mIsAuto = false;

    /**
     * Message codes sent to `handler` from worker threads. Each one that `handler` has a case for
     * maps to one toast or to the download dialog.
     */
    private static final int DOWNAPK_ASK = 5;
    private static final int CONNECT_FAIL = 1;
    private static final int ALREADY_LAST_VERSION = 2;
    private static final int DOWNAPK_FAIL = 4;
    private static final int DOWNAPKING = 3;

    /**
     * Written by `checkVersion` on a worker thread. `newVer` is read by the dialog text, and
     * `apkUrl` by `downloadApk`.
     */
    private String newVer;
    private String apkUrl;
    private String curVer;
    /**
     * Static, so the guard covers every `UpdateManager` instance at once, not just this object.
     */
    private static boolean mChecking = false;
    
    UpdateManager(Context context, String strVer) {
        this.context = context;
        this.curVer = strVer;
    }
    
    UpdateManager(Context context, String strVer, boolean bIsAuto) {
        this.context = context;
        this.curVer = strVer;
        this.mIsAuto = bIsAuto;
    }

    /**
     * Both `downLoadFile` (writer) and `openFile` (reader) get the path here, so the two always
     * agree on the same file.
     */
    File getFile() {
        File file = new File("/sdcard/norlaza/Update.apk");
        return file;
    }

    /**
     * Returns at once. The outcome arrives later as `handler` messages rather than as a return
     * value.
     */
    void checkUpdate() {
        if (mChecking) {
            return;
        }
        Thread t = new Thread() {
            @Override
            public void run() {
                mChecking = true;
                // The dialog is only requested when a strictly newer version was found. Failures
                // and "no update" post their own codes from inside `checkVersion`.
                if (checkVersion(curVer)) handler.sendEmptyMessage(DOWNAPK_ASK);
                mChecking = false;
            }
        };
        t.start();
    }

    public static void uninstallApp(Context context, String packageName) {
        Uri packageURI = Uri.parse("package:"+packageName);
        Intent uninstallIntent =new Intent(Intent.ACTION_DELETE, packageURI);
        // Needed because the `context` passed in may not be an `Activity`.
        uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(uninstallIntent);
    }
    
    /**
     * A `Handler` created with no `Looper` argument binds to the constructing thread's looper. The
     * `UpdateManager` must therefore be built on the UI thread for the toasts and dialog to work.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CONNECT_FAIL:
                    Toast.makeText(context, "连接更新服务器失败！", Toast.LENGTH_SHORT).show();
                    break;

                case ALREADY_LAST_VERSION:
                    Toast.makeText(context, "您当前版本已经是最新版本了！", Toast.LENGTH_SHORT).show();
                    break;
                    
                case DOWNAPK_ASK:
                    new AlertDialog.Builder(context).setMessage("检查到新版本" + newVer + "是否下载？")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int i) {
                                    // Download runs on a new thread using the `apkUrl` stored by
                                    // the earlier check.
                                    downloadApk();
                                }
                            }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                                // Declining only dismisses the dialog, and nothing is downloaded.
                                public void onClick(DialogInterface dialog, int i) {

                                }
                            }).show();
                    break;

                case DOWNAPK_FAIL:
                    Toast.makeText(context, "下载更新包失败！", Toast.LENGTH_SHORT).show();
                    break;

            }
        };
    };

    void downloadApk() {
        Thread t = new Thread() {
            public void run() {
                // The installer is launched only after a complete, successful download.
                if (downLoadFile(apkUrl)) {
                    openFile(getFile());
                }
            }
        };
        t.start();
    }

    /**
     * Returns true only if the manifest's version, parsed as a float, is greater than
     * `strCurVersion`. Example: "1.2" vs "1.1" gives 1.2 > 1.1, so true. Equal "1.1" vs "1.1"
     * gives false. Note that "1.10" vs "1.9" compares 1.1 < 1.9 and also gives false.
     */
    boolean checkVersion(String strCurVersion) {
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance("norlaza");
        try {
            HttpGet httpGet = new HttpGet("http://service.bookshelf.example/Update/Update2.xml");
            HttpResponse response = httpClient.execute(httpGet);
            // Any non-200 status is reported to the user as a connection failure.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                handler.sendEmptyMessage(CONNECT_FAIL);
                return false;
            }
            
            HttpEntity httpEntity = response.getEntity();
            InputStream is = httpEntity.getContent();
                
            SAXReader saxReader = SAXReader.createDefault();
            Document doc = saxReader.read(is);
            Element root = doc.getRootElement();
            newVer = root.elementText("version");
            
            // If `version` is missing, `elementText` returns null and `parseFloat` throws
            // `NullPointerException`, which the second catch handles.
            float fVersion = Float.parseFloat(newVer);
            float fCurVersion = Float.parseFloat(strCurVersion);
            if (fVersion <= fCurVersion) {
                if (!mIsAuto) handler.sendEmptyMessage(ALREADY_LAST_VERSION);
                return false;
            }
                
            // `apkUrl` is set only on the newer-version path, so it is valid whenever true is
            // returned.
            apkUrl = root.elementText("url");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (DocumentException | NumberFormatException | NullPointerException e) {
            e.printStackTrace();
        }
        finally {
            // since we are done with the HttpClient, we call its close method.  It shouldn't matter if
            // are getting a cached AndroidHttpClient or not, we call close when done
            httpClient.close();
        }
        return false;
    }


    protected boolean downLoadFile(String httpUrl) {
        final File file = getFile();
        // Any leftover APK from an earlier run is removed so the new download starts from an empty
        // file.
        if (file.exists()) {
            file.delete();
        }

        try {
            file.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
            return false;
        }
        
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance("norlaza");
        try {
            HttpGet httpGet = new HttpGet(httpUrl);
            HttpResponse response = httpClient.execute(httpGet);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                handler.sendEmptyMessage(DOWNAPK_FAIL);
                return false;
            }
            
            // `handler` has no case for this code, so it produces no visible effect.
            handler.sendEmptyMessage(DOWNAPKING);
                
            HttpEntity httpEntity = response.getEntity();
            InputStream is = httpEntity.getContent();
            long nLength = httpEntity.getContentLength();
            
            // An empty body returns false without `DOWNAPK_FAIL`. The `finally` block still closes
            // the client.
            if (nLength == 0) return false;
            
            String serviceName = Context.NOTIFICATION_SERVICE;
            //创建通知管理器NotificationManager
            NotificationManager mNotificationManager=(NotificationManager)context.getSystemService(serviceName);
            //创建通知对象
            int icon = R.drawable.icon;
            CharSequence tickerText = "更新包下载";
            long when = System.currentTimeMillis();
            
            @SuppressWarnings("deprecation")
            Notification notification = new Notification(icon,tickerText,when);
            //点击的通知执行的操作intent,目前无意义
            CharSequence contentTitle = "更新包下载";
            Intent notificationIntent = new Intent();
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0 ,
                    notificationIntent, 0);
            
            FileOutputStream fos = new FileOutputStream(file);
            // `read` returns -1 at end of stream, which ends the loop below.
            byte[] buf = new byte[512000];
            int nRead = is.read(buf);
            int nTotalCount=0;
            int nPercent=0;
            while (nRead > 0) {
                fos.write(buf, 0, nRead);
                nTotalCount += nRead;
                nRead = is.read(buf);
                
                // Integer percent of bytes received. Example: 512000 of 2000000 bytes gives
                // 51200000/2000000 = 25.
                int nTemp = (int) (nTotalCount*100/nLength);
                // The notification is only reposted when the whole-number percent changes, so
                // there are at most about 100 updates.
                if (nTemp!=nPercent) {
                    nPercent = nTemp;
                    CharSequence contentText = String.format("已下载百分之   %d",nPercent); 
                    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
                    // A fixed id 1 makes each update replace the same notification, and
                    // `cancel(1)` below removes it.
                    mNotificationManager.notify(1, notification);
                }
            }
            mNotificationManager.cancel(1);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // since we are done with the HttpClient, we call its close method.  It shouldn't matter if
            // are getting a cached AndroidHttpClient or not, we call close when done
            httpClient.close();
        }
        return true;
    }

    private void openFile(File file) {
        Intent intent = new Intent();
        // Required to start an activity from a non-`Activity` context on a background thread.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
