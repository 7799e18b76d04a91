/*
 * Builds and posts one ongoing, high-priority call notification whose custom view shows a title
 * and content and has three tap targets: the content image reopens the app's launch activity, and
 * the answer and reject images send the constructor's action strings. The constructor fixes the
 * ringtone, channel and notification id. showNotification creates the ringing channel (Android O
 * and later), posts under notifyId and then reports to the optional callback. cancelNotification
 * removes whatever is posted under that same id.
 */
package com.garvadex.shop.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * The call notification that init sets up: title, content, answer and reject on a ringing channel.
 * Answer and reject broadcast init's action strings within the app.
 */
public class CallNotification {
    private final Context context;
    /**
     * Never null after construction; it is used only as the channel's sound.
     */
    private final Uri ringtoneUri;
    private final String answer;
    private final String reject;
    private final String channelId;
    /**
     * Serves both as the id the notification is posted and cancelled under and as the request code
     * of the answer and reject PendingIntents.
     */
    private final int notifyId;

    public CallNotification(Context context, Uri ringtoneUri, String answer, String reject, String channelId, int notifyId) {
        this.context = context;
        // null means the default ringtone, the one RingtoneService plays too
        this.ringtoneUri = ringtoneUri != null ? ringtoneUri : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        this.answer = answer;
        this.reject = reject;
        this.channelId = channelId;
        this.notifyId = notifyId;
    }

    /**
     * A resID of zero or below falls back to a platform icon, and a null callback is skipped.
     */
    public void showNotification(String title, String content, int resID, UniJSCallback callback) {
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Once a channel id exists, Android keeps its first sound and importance, so a later
        // instance with the same channelId and another ringtone still rings with the first one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    "来电通知",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setSound(ringtoneUri, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build());
            manager.createNotificationChannel(channel);
        }

        // The layout must hold tv_title, tv_content, iv_content, iv_answer and iv_reject, because
        // each id is addressed below.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification);
        remoteViews.setTextViewText(R.id.tv_title, title);
        remoteViews.setTextViewText(R.id.tv_content, content);

        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE states the mutability that Android 12 and later require. Request code 0
        // with FLAG_UPDATE_CURRENT means every call reuses one launch PendingIntent.
        remoteViews.setOnClickPendingIntent(R.id.iv_content, PendingIntent.getActivity(
                context, 0, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Answer and reject share request code notifyId but differ in action, so Android keeps
        // them as two separate PendingIntents rather than merging them.
        remoteViews.setOnClickPendingIntent(R.id.iv_answer, actionIntent(answer));
        remoteViews.setOnClickPendingIntent(R.id.iv_reject, actionIntent(reject));

        // DecoratedCustomViewStyle keeps the system header and icon around the custom view.
        // Because the notification is ongoing, the user can't swipe it away, so it stays until
        // cancelNotification or a cancel by this id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(resID > 0 ? resID : android.R.drawable.ic_notification_overlay)
                .setCustomContentView(remoteViews)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true);
        // Posting again under the same notifyId replaces the shown call instead of adding a second
        // one.
        manager.notify(notifyId, builder.build());

        if (callback != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", true);
            callback.invoke(jsonObject);
        }
    }

    /**
     * A broadcast of the action to this app alone, where init's receiver listens for it.
     */
    private PendingIntent actionIntent(String action) {
        // setPackage keeps the broadcast inside this app, so a receiver registered as not exported
        // still gets it.
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, notifyId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void cancelNotification() {
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the untagged notification with this id is cancelled, and an id that isn't posted is
        // ignored.
        manager.cancel(notifyId);
    }
}
