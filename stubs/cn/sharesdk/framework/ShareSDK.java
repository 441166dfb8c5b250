// Stands in for the ShareSDK social sharing library: a plain stand-in with no share platforms.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static boolean started;

    public static void initSDK(Context context) {
        started = true;
    }

    public static String[] getPlatformList(Context context) {
        return new String[0];
    }

    public static void stopSDK(Context context) {
        started = false;
    }
}
