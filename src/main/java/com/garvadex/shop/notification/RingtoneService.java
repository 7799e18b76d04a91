/*
 * Foreground service that rings for an incoming call: it takes audio focus, loops a ringtone, and
 * keeps a custom call notification with answer and reject buttons in the foreground. Each start
 * reads its settings from the intent extras, but an intent that carries an action is only re-sent
 * as a broadcast, without ringing. While the timer field is set, the notification is rebuilt and
 * re-posted every three seconds. onDestroy clears that field so the loop stops at its next tick,
 * then releases the player and gives up audio focus. A permanent loss of audio focus stops the
 * service.
 */
package com.garvadex.shop.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.util.Timer;
import java.util.TimerTask;

public class RingtoneService extends Service implements AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = "RingtoneService";
    /**
     * Channel for the call notification, created in onCreate with its own sound turned off so that
     * only the MediaPlayer rings.
     */
    private static final String CHANNEL_ID = "call_channel";
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;

    /**
     * Used on every startForeground call, so each repost updates the one notification; it is also
     * the request code of the answer and reject PendingIntents.
     */
    private static final int NOTIFICATION_ID = 10000002;

    /**
     * Non-null while the repost loop should keep running; replaced on each start that rings, set
     * to null in onDestroy.
     */
    private Timer timer;
    /**
     * Broadcast action strings taken from the start intent and passed to NotificationClickReceiver
     * by the answer and reject buttons; they keep the last value received and stay empty until a
     * start supplies them.
     */
    private String ACTION_ANSWER = "";
    private String ACTION_REJECT = "";


    @Override
    public void onCreate() {
        super.onCreate();
        // The channel has to exist before the first startForeground on API 26 and later, so it is
        // created once here rather than on each start.
        createNotificationChannel();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    }

    public boolean isHuaweiDevice() {
        // Upper-cases the manufacturer first, so the substring match ignores case.
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        Log.e("manufacturer", manufacturer);
        return manufacturer.contains("HUAWEI");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Focus is requested on every start, including starts that only forward an action; the
        // result is checked only on the ringing path below. This service is the focus listener, so
        // onAudioFocusChange receives later changes.
        int result = audioManager.requestAudioFocus(
                this,
                AudioManager.STREAM_RING,
                AudioManager.AUDIOFOCUS_GAIN);
        // Defaults for extras the intent lacks: the system ringtone, sound on, empty title and
        // content, and resID 0, which later maps to the platform icon.
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        Boolean mute = false;
        String title = "";
        String content = "";
        int resID = 0;
        if (intent != null) {
            if (intent.hasExtra("mute")) {
                mute = intent.getBooleanExtra("mute", false);
            }
            if (intent.hasExtra("ringtoneUri")) {
                // If the extra is present but holds no Uri, this becomes null, and the ring is
                // skipped below while the notification still shows.
                ringtoneUri = intent.getParcelableExtra("ringtoneUri");
            }
            if (intent.hasExtra("title")) {
                title = intent.getStringExtra("title");
            }
            if (intent.hasExtra("content")) {
                content = intent.getStringExtra("content");
            }
            if (intent.hasExtra("resID")) {
                resID = intent.getIntExtra("resID", 0);
            }
            // These overwrite the fields only when the extra is present, so a start without them
            // keeps the actions from an earlier start.
            if (intent.hasExtra("reject")) {
                ACTION_REJECT = intent.getStringExtra("reject");
            }

            if (intent.hasExtra("answer")) {
                ACTION_ANSWER = intent.getStringExtra("answer");
            }

            if (intent.hasExtra("source")) {
                Log.e("source","source:"+intent.getStringExtra("source"));
            }

        }

        // 安全检查Intent
        if (intent != null) {
            // A start with an action only relays that action as a broadcast with no extras; it
            // neither rings nor calls startForeground.
            String action = intent.getAction();
            if (action != null) {
                // 转发为广播
                sendBroadcast(new Intent(action));
            } else {
                // 音频焦点获取
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    // mute skips only the sound; the notification loop still starts.
                    if (ringtoneUri != null && !mute) {
                        startRingtone(ringtoneUri);
                    }
                    // The field has to be set before the call below, because
                    // delayedStartForeground posts nothing while timer is null.
                    timer = new Timer();
                    delayedStartForeground(title, content, resID);
                } else {
                    // Without focus nothing rings or posts, and the service stops itself.
                    stopSelf();
                }
            }
        }


        // START_STICKY asks the system to recreate the service after it is killed; such a restart
        // may pass a null intent, which the checks above turn into a no-op.
        return START_STICKY;
    }


    /**
     * Posts the call notification through startForeground and then schedules itself on the timer
     * after 3000 ms, so the notification is rebuilt at 0 s, 3 s, 6 s and so on until timer becomes
     * null. Every run after the first happens on the Timer's background thread.
     */
    private void delayedStartForeground(String title, String content, int resID) {
        // Read once: onDestroy may clear the field on the main thread while a tick runs here.
        Timer timer = this.timer;
        // Once onDestroy has nulled the field, the next tick ends the chain: it neither posts nor
        // reschedules.
        if (timer != null) {
            if (isHuaweiDevice()) {
                startForeground(NOTIFICATION_ID, buildCustomerNotification(title, content, resID));
            } else {
                startForeground(NOTIFICATION_ID, buildCustomerNotification(title, content, resID));
            }
            // Each run schedules exactly one successor, so a chain has at most one pending task at
            // a time.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    delayedStartForeground(title, content, resID);
                }
            }, 3000);
        }
    }


    /**
     * Any failure during setup, such as an unreadable Uri, is logged and stops the whole service,
     * whose onDestroy then releases the player and focus.
     */
    private void startRingtone(Uri ringtoneUri) {
        try {
            // A start while ringing would otherwise leave the player before looping, unreleased.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();
            // The stream type and the attributes below both mark the playback as a ringtone;
            // attributes must be set before prepare to take effect.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            mediaPlayer.setLooping(true);

            // 设置音频属性
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            mediaPlayer.setAudioAttributes(audioAttributes);

            mediaPlayer.setDataSource(this, ringtoneUri);
            // prepare is synchronous and blocks the calling thread until the source is ready;
            // looping was set above, so playback repeats until stop.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            Log.e(TAG, "Error playing ringtone", e);
            stopSelf();
        }
    }

    /**
     * Builds the ongoing call notification from the custom layout: title and content text, a tap
     * on the content image that opens the app's launch activity, and answer and reject buttons
     * that send broadcasts to NotificationClickReceiver carrying the current action strings.
     */
    private Notification buildCustomerNotification(String title, String content, int resID) {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification);
        // 每次需要更改的时候，重新设置一下
        remoteViews.setTextViewText(R.id.tv_title, title);
        remoteViews.setTextViewText(R.id.tv_content, content);


        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Marks the launch under the key source as coming from this notification.
        launchIntent.putExtra("source", "notification_click");

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        remoteViews.setOnClickPendingIntent(R.id.iv_content, pendingIntent);


        Intent answerIntent = new Intent(this, NotificationClickReceiver.class);
        // The answer and reject intents differ only by action, so even with the same request code
        // they resolve to separate PendingIntents; UPDATE_CURRENT then refreshes the action extra
        // on each rebuild.
        answerIntent.setAction("ACTION_ANSWER");
        answerIntent.putExtra("action", ACTION_ANSWER);
        PendingIntent answerPendingIntent = PendingIntent.getBroadcast(
                this,
                NOTIFICATION_ID,
                answerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        remoteViews.setOnClickPendingIntent(R.id.iv_answer, answerPendingIntent);

        Intent rejectIntent = new Intent(this, NotificationClickReceiver.class);
        rejectIntent.setAction("ACTION_REJECT");
        rejectIntent.putExtra("action", ACTION_REJECT);
        PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(
                this,
                NOTIFICATION_ID,
                rejectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        remoteViews.setOnClickPendingIntent(R.id.iv_reject, rejectPendingIntent);


        // Ongoing keeps the user from swiping it away, and PUBLIC visibility shows the full
        // content on the lock screen; the channel's HIGH importance governs how it appears on API
        // 26 and later.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(resID > 0 ? resID : android.R.drawable.ic_notification_overlay)
                .setCustomContentView(remoteViews)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
    }


    private Notification buildTestNotification(String title, String content, int resID) {
        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.test);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(resID > 0 ? resID : android.R.drawable.ic_notification_overlay)
                .setCustomContentView(remoteViews)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
    }

    private Notification buildNotification(String title, String content, int resID) {
        // 获取启动Intent

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIntent.putExtra("source", "notification_click");

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // 接听操作Intent
        Intent answerIntent = new Intent(this, NotificationClickReceiver.class);
        answerIntent.setAction("ACTION_ANSWER");
        answerIntent.putExtra("action", ACTION_ANSWER);
        PendingIntent answerPendingIntent = PendingIntent.getBroadcast(
                this,
                NOTIFICATION_ID,
                answerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // 拒绝操作Intent
        Intent rejectIntent = new Intent(this, NotificationClickReceiver.class);
        rejectIntent.setAction("ACTION_REJECT");
        rejectIntent.putExtra("action", ACTION_REJECT);

        PendingIntent rejectPendingIntent = PendingIntent.getBroadcast(
                this,
                NOTIFICATION_ID,
                rejectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(content)
                .setSmallIcon(resID > 0 ? resID : android.R.drawable.ic_notification_overlay)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .addAction(0, "接听", answerPendingIntent)
                .addAction(0, "挂断", rejectPendingIntent)
                .build();
    }


    /**
     * Sound is set to null so the channel adds no sound of its own and the looping MediaPlayer is
     * the only ring. A channel's sound cannot be changed once it exists, so edits here reach only
     * devices where it is created fresh.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "来电通知",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("用于显示来电通知");
            channel.enableLights(true);
            channel.setSound(null, null); // 禁用通道自带声音

            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only a permanent loss stops the service; transient losses, e.g.
        // AUDIOFOCUS_LOSS_TRANSIENT, leave the ringtone playing.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // 其他应用获取音频焦点时停止播放
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // The player is stopped before release, and the field is nulled so that a later
        // startRingtone does not release it again.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Clearing this ends the repost loop at its next tick; see delayedStartForeground.
        timer = null;
        // Gives back the focus requested in onStartCommand, so other audio can resume.
        audioManager.abandonAudioFocus(this);
        Log.d(TAG, "Service destroyed");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // With null returned, clients can only start and stop the service, never bind to it.
        return null; // 非绑定服务
    }
}
