package com.garvadex.shop.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the answer and reject taps of RingtoneService's notification and starts the service
 * with init's answer or reject string as the action, which the service re-sends as a broadcast.
 */
public class NotificationClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, RingtoneService.class);
        serviceIntent.setAction(intent.getStringExtra("action"));
        context.startService(serviceIntent);
    }
}
