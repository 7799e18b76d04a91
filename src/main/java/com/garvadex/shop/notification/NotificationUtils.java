/*
 * Posts one message notification for the app, either as a plain title and text or through a custom
 * layout, after making sure that a notification channel exists for the current channel id. The
 * channel id is mutable static state: setChannelId replaces it for every later call in the
 * process. Whichever id was set last is used both to create the channel and to build the
 * notification. Both show methods post under the same fixed notify id, so a new notification
 * replaces the one before instead of stacking.
 */
package com.garvadex.shop.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

public class NotificationUtils {
    /**
     * Not final: setChannelId overwrites it for the whole process, and channel creation and
     * posting both read whatever value is current at call time.
     */
    private static String CHANNEL_ID = "message_channel";
    private static final String CHANNEL_NAME = "消息通知";
    private static final String CHANNEL_DESCRIPTION = "消息通知通道";
    /**
     * Shared by both show methods, so the plain notification and the custom one replace each other
     * rather than appearing side by side.
     */
    private static final int NOTIFY_ID = 1;

    /**
     * 创建高优先级通知渠道（Android 8.0+）
     */
    public static void createHighPriorityChannel(Context context) {
        // Channels exist only from API 26; below that the builder's priority stands in for the
        // channel importance, so nothing is created. Each show method calls this before posting,
        // so repeated calls with the same id are expected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription(CHANNEL_DESCRIPTION);
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Changes the channel for all later posts in the process; channels already created under an
     * earlier id stay registered, since nothing here deletes them.
     */
    public static void setChannelId(String chanid) {
        CHANNEL_ID = chanid;
    }

    /**
     * 显示高优先级消息通知
     */
    public static void showMessageNotification(Context context, String title, String content, int resID) {
        // Called on every post, so the channel exists under the id that is current at this moment
        // even if the caller never created it.
        createHighPriorityChannel(context);

        // 设置点击通知后的跳转意图
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // NEW_TASK is needed because the context need not be an activity; CLEAR_TOP makes an
        // existing instance of the launch activity come forward instead of a copy being stacked on
        // top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with UPDATE_CURRENT reuses the same PendingIntent on each post and
        // refreshes its intent; IMMUTABLE is required when targeting API 31 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Log.e("aaaa", "aaa" + (resID > 0 ? resID : android.R.drawable.ic_notification_overlay));
        // A resID of 0 or below falls back to a platform drawable, e.g. resID 0 gives the overlay
        // icon, so a small icon is always set.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(resID > 0 ? resID : android.R.drawable.ic_notification_overlay)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(pendingIntent)
                .setOngoing(false)
                .setAutoCancel(true);

        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the same id replaces any notification already shown by either method of
        // this class.
        manager.notify(NOTIFY_ID, builder.build());
    }

    /**
     * 显示高优先级消息通知
     */
    public static void showCustomerNotification(Context context, String title, String content, int resID) {
        createHighPriorityChannel(context);

        // The layout and both text views come from the module's own resource ids; unlike the plain
        // variant, no content intent is attached here.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification);
        remoteViews.setTextViewText(R.id.tv_title,title);
        remoteViews.setTextViewText(R.id.tv_content,content);

        // DecoratedCustomViewStyle keeps the system header, with icon and app name, around the
        // custom layout.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(resID > 0 ? resID : android.R.drawable.ic_notification_overlay)
                .setCustomContentView(remoteViews)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle() )
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setOngoing(false)
                .setAutoCancel(true);

        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFY_ID, builder.build());
    }
}
