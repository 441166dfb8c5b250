/*
 * Reacts to connectivity broadcasts. A lost network only records the time, and a mobile connection
 * always calls BookCatalog.onReconnected(TRUE). Wi-Fi passes FALSE when it returns within 3000 ms
 * of the last recorded loss, and TRUE otherwise. Other network types are ignored.
 */
package com.norlaza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionChangeReceiver extends BroadcastReceiver
{
    /**
     * Stays 0 until this receiver instance sees a loss, so a first Wi-Fi event counts as a long
     * gap. For example, a loss at t and Wi-Fi at t+1500 ms gives FALSE, while Wi-Fi at t+5000 ms
     * gives TRUE.
     */
    long lastDisconnectTime = 0;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info == null || !info.isAvailable()){
            lastDisconnectTime = System.currentTimeMillis();
            return;
        }

        if (info.getType() == ConnectivityManager.TYPE_MOBILE){
            //手机网络切换时
            BookCatalog.onReconnected(Boolean.TRUE);
        }
        else if (info.getType() == ConnectivityManager.TYPE_WIFI){
            //其他网络重连时
            if (lastDisconnectTime > 0 && System.currentTimeMillis() - lastDisconnectTime < 3000){
                BookCatalog.onReconnected(Boolean.FALSE);
            }
            else{
                BookCatalog.onReconnected(Boolean.TRUE);
            }
        }
    }
}
