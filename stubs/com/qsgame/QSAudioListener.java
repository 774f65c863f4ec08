package com.qsgame;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/** Stand-in for the audio listener: it logs the headset-plug broadcasts that the activity gets. */
public class QSAudioListener {
    private final Activity activity;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("QSAudioListener", "headset state " + intent.getIntExtra("state", -1));
        }
    };

    public QSAudioListener(Activity activity) {
        this.activity = activity;
    }

    public void registerReceiver() {
        activity.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    public void unregisterReceiver() {
        activity.unregisterReceiver(receiver);
    }
}
