/*
 * Runs as a started service that lifts itself to the foreground with a low-importance ongoing
 * notification. The notification is built from the start intent's extras "packageName", "title",
 * "content" and "resID". Each further start rebuilds it under the same id, so only the latest text
 * shows. Tapping it opens the launch activity of the named package, and binding isn't offered.
 */
package com.garvadex.shop.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Keeps the app in the foreground with an ongoing notification that shows the title and content
 * of the latest start, until stopLiveService stops it.
 */
public class LiveService extends Service {
    private static final String CHANNEL_ID = "live_channel";
    /**
     * A fixed id, so each start replaces the shown notification instead of stacking a new one.
     */
    private static final int NOTIFICATION_ID = 10000001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IMPORTANCE_LOW lets the notification appear without sound or a heads-up popup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "后台运行",
                    NotificationManager.IMPORTANCE_LOW
            );
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(intent.getStringExtra("packageName"));
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // A missing or zero resID selects the platform icon.
        int resID = intent.getIntExtra("resID", 0);
        // Every start calls startForeground again, which refreshes the text. The notification
        // stays until the service is stopped.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("content"))
                .setSmallIcon(resID > 0 ? resID : android.R.drawable.ic_notification_overlay)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build());
        // Not restarted by the system: a restart would bring no intent to build the notification from.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
