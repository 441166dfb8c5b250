// Stands in for the Baidu mobile statistics service: keeps what it is told, readable back, and sends nothing.
package com.baidu.mobstat;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

public class StatService {

    public static String appKey;
    public static String appChannel;
    /** The page being shown (onResume), null after onPause. */
    public static Context resumed;
    /** Each event as "eventId|label|count". */
    public static final List<String> events = new ArrayList<String>();

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static void setAppChannel(String channel) {
        appChannel = channel;
    }

    public static void onResume(Context context) {
        resumed = context;
    }

    public static void onPause(Context context) {
        resumed = null;
    }

    public static void onEvent(Context context, String eventId, String label) {
        onEvent(context, eventId, label, 1);
    }

    public static synchronized void onEvent(Context context, String eventId, String label, int acc) {
        events.add(eventId + "|" + label + "|" + acc);
    }
}
