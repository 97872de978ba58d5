package common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import download.DebugLog;

/**
 * Hears the system's connectivity changes and passes the current state on to the app as the local
 * broadcast "com.learningmate.ebookreader.networkstate".
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent state = new Intent("com.learningmate.ebookreader.networkstate");
        state.putExtra("isNetworkAvailable", DebugLog.isNetworkAvailable(context));
        LocalBroadcastManager.getInstance(context).sendBroadcast(state);
    }
}
