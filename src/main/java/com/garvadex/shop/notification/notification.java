/*
 * Exposes the app's notification features to the script layer as a module whose methods are called
 * by name. init must run first: it stores the default title, icon, call channel and notify ids,
 * the answer and reject broadcast actions and the mute flag, builds the CallNotification, and
 * registers a receiver that reports clicks through the init callback. The other methods read those
 * fields to start or stop RingtoneService and LiveService, to post message or call notifications,
 * and to list, clear or cancel the app's notifications and channels. Methods that use
 * callNotification throw if init has not run.
 */
package com.garvadex.shop.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;

public class notification extends UniModule {
    private static final String TAG = "notification";

    /**
     * Set by init and read by the later methods as fallbacks; before init, the strings are null
     * and resID is 0.
     */
    private String message_channel_id;
    private String call_channel_id;
    private int call_notify_id;
    private String title;
    private int resID = 0;
    private CallNotification callNotification;
    private String answer;
    private String reject;
    private BroadcastReceiver receiver;

    /**
     * init replaces this with the option value, or with false when the option is absent, so the
     * initial true is seen only if a service call comes before init.
     */
    private Boolean mute = true;

    @UniJSMethod(uiThread = false)
    public void init(JSONObject options, UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();
        this.title = options.getString("title");
        // getIntValue yields 0 when the option is missing, and the show paths treat 0 as meaning
        // the platform icon; the app icon lookup below may replace the value anyway.
        this.resID = options.getIntValue("resID");

        // call_channel_id 设一个默认值
        this.call_channel_id = options.getString("call_channel_id");
        if (this.call_channel_id == null || this.call_channel_id.isEmpty()) {
            this.call_channel_id = "CallKitChannelId";
        }
        // NotificationUtils keeps this as its static channel id, so from here on its message
        // notifications also post to the call channel id.
        NotificationUtils.setChannelId(this.call_channel_id);

        //  呼叫通知默认值
        this.call_notify_id = options.getIntValue("call_notify_id");
        // A missing or zero option, e.g. call_notify_id absent, gives 10000003.
        if (this.call_channel_id == null || this.call_notify_id == 0) {
            this.call_notify_id = 10000003;
        }
        Log.e("init resID",""+resID);
        this.answer = options.getString("answer");
        this.reject = options.getString("reject");
        // getBoolean returns null when the option is absent, which is why the field is a boxed
        // Boolean and is checked.
        this.mute = options.getBoolean("mute");
        if (this.mute == null) {
            this.mute = false;
        }

        // The local copy is what the receiver below captures and cancels on each click.
        CallNotification callNotification = this.callNotification = new CallNotification(context, null,answer ,reject , this.call_channel_id, this.call_notify_id);

        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            // The application's manifest icon overrides any resID passed in options whenever that
            // icon is positive; the options value stays only if the icon is 0 or the lookup
            // throws.
            int icon = applicationInfo.icon;
            if (icon > 0) {
                this.resID = icon;
            }

        } catch (Exception ex) {
            Log.e("fnTest", "Exception：" + ex);
        }


        IntentFilter filter = new IntentFilter();
        // Null actions are left out; if neither is set, the filter matches nothing, yet a receiver
        // is still registered.
        if (this.answer != null) {
            filter.addAction(this.answer);
        }
        if (this.reject != null) {
            filter.addAction(this.reject);
        }

        // A later init unregisters the receiver of the one before, so a click reaches only the
        // latest callback. Not exported: only this app's own broadcasts reach it.
        if (this.receiver != null) {
            context.unregisterReceiver(this.receiver);
        }
        ContextCompat.registerReceiver(context, this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String actionValue = intent.getAction();
                // A click cancels the call notification and reports the action string under
                // clicked; invokeAndKeepAlive keeps the init callback usable for the init result
                // and every later click.
                if (callback != null && actionValue != null) {
                    callNotification.cancelNotification();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("clicked", actionValue);
                    callback.invokeAndKeepAlive(jsonObject);
                }
            }
        }, filter, ContextCompat.RECEIVER_NOT_EXPORTED);


        // The first message this callback receives is init set to true; click events then arrive
        // on the same callback.
        if (callback != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("init", true);
            callback.invokeAndKeepAlive(jsonObject);
        }
    }

    @UniJSMethod(uiThread = false)
    public void showServiceCallNotify(JSONObject options, UniJSCallback callback) {

        // Stops any RingtoneService already running before starting a new one with the current
        // options.
        cancelServiceCallNotify(null);
        String title = options.getString("title");
        if (title == null || title.isEmpty()) {
            // An empty or missing title falls back to the one from init; content has no fallback
            // and is passed as given, even when null.
            title = this.title;
        }
        String content = options.getString("content");

        Context context = mUniSDKInstance.getContext();
        Intent serviceIntent = new Intent(context, RingtoneService.class);
        serviceIntent.putExtra("mute", this.mute);
        serviceIntent.putExtra("title", title);
        serviceIntent.putExtra("content", content);
        serviceIntent.putExtra("resID", this.resID);
        serviceIntent.putExtra("answer", this.answer);
        serviceIntent.putExtra("reject", this.reject);

        // From API 26 the start must go through startForegroundService, after which the service
        // has to call startForeground, which RingtoneService does on its ringing path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }

        if (callback != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", true);
            // invoke, not invokeAndKeepAlive, so this callback is answered once.
            callback.invoke(jsonObject);
        }

    }

    @UniJSMethod(uiThread = false)
    public void cancelServiceCallNotify(UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();
        Intent serviceIntent = new Intent(context, RingtoneService.class);
        // Stopping runs the service's onDestroy, which ends the ringtone and the repost loop and
        // drops its foreground notification.
        context.stopService(serviceIntent);
        if (callback != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", true);
            callback.invoke(jsonObject);
        }

    }


    @UniJSMethod(uiThread = false)
    public void showCallNotify(JSONObject options, UniJSCallback callback) {
        String title = options.getString("title");
        if (title == null || title.isEmpty()) {
            title = this.title;
        }
        String content = options.getString("content");
        // Throws if init has not run, because callNotification is created only there; the callback
        // is handed on to CallNotification.
        this.callNotification.showNotification(title, content, this.resID, callback);
    }

    @UniJSMethod(uiThread = false)
    public void cancelCallNotify(JSONObject options, UniJSCallback callback) {
        this.callNotification.cancelNotification();
    }


    @UniJSMethod(uiThread = false)
    public void showMessageNotify(JSONObject options, UniJSCallback callback) {
        String title = options.getString("title");
        if (title == null || title.isEmpty()) {
            title = this.title;
        }
        Log.e("resID",""+resID);
        String content = options.getString("content");
        // Posts under the channel id that init gave NotificationUtils, or under NotificationUtils'
        // own default if init never ran.
        NotificationUtils.showMessageNotification(mUniSDKInstance.getContext(), title, content, this.resID);


        if (callback != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", true);
            callback.invoke(jsonObject);
        }
    }


    @UniJSMethod(uiThread = false)
    public void fnTest(int options, UniJSCallback callback) {
        // Ignores both arguments and only opens the app's settings page.
        requestPermission();
    }


    @UniJSMethod(uiThread = false)
    public void requestPermission() {
        Context context = mUniSDKInstance.getContext();
        // Opens the system details page for this app, where the user can change its permissions
        // and notification settings by hand.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    // 获取 app 全部 notify_channel_id
    @UniJSMethod(uiThread = false)
    public void getAllChannel(UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Stays null below API 26, so the callback then receives an empty array.
        List<NotificationChannel> channels = null;
        // 检查SDK版本，渠道API从Android 8.0(API 26)引入
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 在Android 8.0及以上版本使用此方法
            channels = notificationManager.getNotificationChannels();
        }

        JSONArray channelDataArray = new JSONArray();
        if (channels != null) {
            for (NotificationChannel channel : channels) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // 获取ID和名称
                    JSONObject channelData = new JSONObject();
                    channelData.put("channel_id", channel.getId());
                    channelData.put("name", channel.getName());
                    channelData.put("des", channel.getDescription());
                    channelDataArray.add(channelData);
                    Log.e("ChannelInfo", "ID: " + channel.getId() + ", Name: " + channel.getName() + ":" + channel.getDescription() + "");
                }
            }
        }

        if (callback != null) {
            // Each entry holds channel_id, name and des for one of the app's channels.
            callback.invoke(channelDataArray);
        }
    }

    @UniJSMethod(uiThread = false)
    public void stopLiveService() {
        Context context = mUniSDKInstance.getContext();
        Intent serviceIntent = new Intent(context, LiveService.class);
        context.stopService(serviceIntent);
    }


    @UniJSMethod(uiThread = false)
    public void startLiveService(JSONObject options, UniJSCallback callback) {

        String title = options.getString("title");
        if (title == null || title.isEmpty()) {
            title = this.title;
        }
        String content = options.getString("content");
        if (content == null || content.isEmpty()) {
            // Unlike showServiceCallNotify, missing or empty content here gets a default text.
            content = "正在运行";
        }

        Context context = mUniSDKInstance.getContext();
        Intent serviceIntent = new Intent(context, LiveService.class);
        // LiveService receives the icon, both texts and this app's package name as extras.
        serviceIntent.putExtra("resID", this.resID);
        serviceIntent.putExtra("title", title);
        serviceIntent.putExtra("content", content);
        serviceIntent.putExtra("packageName", context.getPackageName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }

        if (callback != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", true);
            callback.invoke(jsonObject);
        }

    }


    // 清除所有通知
    @UniJSMethod(uiThread = false)
    public void clearAll() {
        Context context = mUniSDKInstance.getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted; a notification held by a running
        // foreground service stays until that service stops.
        notificationManager.cancelAll();
    }

    // 显示app
    @UniJSMethod(uiThread = false)
    public void showApp() {
        Context context = mUniSDKInstance.getContext();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        context.startActivity(launchIntent);
    }

    // 获取所有消息通知
    @UniJSMethod(uiThread = false)
    public void getAllMessage(UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        JSONArray array = new JSONArray();
        // With notifications disabled, or without a manager, the callback receives an empty array
        // rather than an error.
        if (notificationManager != null && notificationManager.areNotificationsEnabled()) {

            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
            String packageName = context.getPackageName();

            for (StatusBarNotification sbn : activeNotifications) {

                // 检查包名是否匹配
                if (packageName.equals(sbn.getPackageName())) {
                    JSONObject statusBarNotification = new JSONObject();
                    statusBarNotification.put("notify_id", sbn.getId());
                    statusBarNotification.put("tag", sbn.getTag());

                    Notification notification = sbn.getNotification();
                    statusBarNotification.put("channel_id", notification.getChannelId());

                    Bundle extras = notification.extras;

                    // Read with getString, so a value stored as a CharSequence that is not a
                    // String yields null.
                    String title = extras.getString(Notification.EXTRA_TITLE);
                    String content = extras.getString(Notification.EXTRA_TEXT);
                    statusBarNotification.put("title", title);
                    statusBarNotification.put("content", content);

                    statusBarNotification.put("extras", extras);

                    array.add(statusBarNotification);
                }


            }
        }
        Log.e("channelData", "" + array);
        if (callback != null) {
            // Each entry holds notify_id, tag, channel_id, title, content and extras; the id and
            // tag are the pair that clearMessage takes.
            callback.invoke(array);
        }
    }

    //清除通知
    @UniJSMethod(uiThread = false)
    public void clearMessage(int notify_id, String tag) {
        Context context = mUniSDKInstance.getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted with a tag is cancelled only by the same tag and id pair, so the
        // id-only form is used only when no tag is given.
        if (tag == null || tag.isEmpty()) {
            notificationManager.cancel(notify_id);
        } else {
            notificationManager.cancel(tag, notify_id);
        }
    }
}
