package com.lordetra.android.presentain.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lordetra.android.presentain.helpers.InternetUtil;

/**
 * Receives the system's connectivity changes and, when a connection is up, sends the app's
 * inet_connected broadcast, on which the lists reload.
 */
public class ConnectionReceiver extends BroadcastReceiver {

    public final static String INET_CONNECTED_BRDCST = "com.moc.android.presentain.inet_connected";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (InternetUtil.getInstance(context).isOnline()) {
            context.sendBroadcast(new Intent(INET_CONNECTED_BRDCST));
        }
    }
}
