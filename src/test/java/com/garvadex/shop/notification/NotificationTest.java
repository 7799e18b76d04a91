/*
 * Runs each JS call through HostExample and checks the outcome on Robolectric's notification
 * manager, audio manager, media players and the host's printed lines. JUnit makes a new instance
 * per test, so every test gets a new host whose printed and running start empty. start() records
 * each created MediaPlayer for ringing(), and stopRinging() cancels the service call after each
 * test. The ids 1, 7, 10000002 and 10000003 are the notification ids the tests expect the calls to
 * post under.
 */
package com.garvadex.shop.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

/** The module's JS calls, each as the host runs it, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * Left without its closing brace, so tests append fields: INIT + "}" passes only title, answer
     * and reject, while INIT + ",\"mute\":true}" adds mute.
     */
    private static final String INIT = "init {\"title\":\"Shop\",\"answer\":\"shop.answer\",\"reject\":\"shop.reject\"";
    /**
     * The binary name of the nested class, with $, as a ComponentName reports it.
     */
    private static final String PAGE = "com.garvadex.shop.notification.HostExample$Page";

    private final HostExample host = new HostExample();
    private final List<MediaPlayer> players = new ArrayList<>();
    private ShadowNotificationManager notifications;

    @Before
    public void start() {
        host.start();
        notifications = shadowOf(host.app.getSystemService(NotificationManager.class));
        // Players are kept in creation order, and ringing() inspects only the first.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void stopRinging() throws Exception {
        // ends RingtoneService's 3 s reposting, which would otherwise post into the next test
        host.call("cancelServiceCallNotify");
    }

    private String last() {
        // Throws if nothing has been printed yet.
        return host.printed.get(host.printed.size() - 1);
    }

    private String text(int id, int view) {
        // Reads the text from the inflated custom view of notification id.
        return ((TextView) host.shown(id).findViewById(view)).getText().toString();
    }

    private boolean ringing() {
        return !players.isEmpty() && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.STARTED
                && players.get(0).isLooping();
    }

    @Test
    public void initAnswersAndFillsDefaults() throws Exception {
        // An empty call channel id and a zero call notify id are expected to fall back to
        // CallKitChannelId, with id 10000003 for calls and id 1 for messages.
        host.call(INIT + ",\"call_channel_id\":\"\",\"call_notify_id\":0}");
        assertEquals("init -> {\"init\":true}", last());
        host.call("showCallNotify {\"title\":\"Call\",\"content\":\"Bob\"}");
        assertEquals("CallKitChannelId", notifications.getNotification(10000003).getChannelId());
        host.call("showMessageNotify {\"title\":\"Order\",\"content\":\"Paid\"}");
        assertEquals("CallKitChannelId", notifications.getNotification(1).getChannelId());
    }

    @Test
    public void appIconWinsOverResID() throws Exception {
        // Sets the app's own icon, which the test expects to be used instead of the resID given to
        // init.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName())
                .applicationInfo.icon = android.R.drawable.star_on;
        host.call(INIT + ",\"resID\":" + android.R.drawable.ic_dialog_info + "}");
        host.call("showMessageNotify {\"title\":\"Order\",\"content\":\"Paid\"}");
        assertEquals(android.R.drawable.star_on, notifications.getNotification(1).getSmallIcon().getResId());
    }

    @Test
    public void showServiceCallNotifyRingsAndShowsTheCall() throws Exception {
        host.call(INIT + "}");
        // The empty title is expected to be replaced by init's title "Shop".
        host.call("showServiceCallNotify {\"title\":\"\",\"content\":\"Ann\"}");
        assertEquals("showServiceCallNotify -> {\"status\":true}", last());
        assertTrue(ringing());
        // The service call is expected on call_channel under 10000002, apart from showCallNotify's
        // id.
        assertEquals("call_channel", notifications.getNotification(10000002).getChannelId());
        assertEquals("Shop", text(10000002, R.id.tv_title));
        assertEquals("Ann", text(10000002, R.id.tv_content));
    }

    @Test
    public void muteShowsTheCallWithoutRinging() throws Exception {
        // With mute, no MediaPlayer is expected to be created, yet the call notification is still
        // posted.
        host.call(INIT + ",\"mute\":true}");
        host.call("showServiceCallNotify {\"title\":\"Call\",\"content\":\"Ann\"}");
        assertTrue(players.isEmpty());
        assertNotNull(notifications.getNotification(10000002));
    }

    @Test
    public void refusedAudioFocusStopsTheService() throws Exception {
        // The next audio focus request fails; the test expects no player, no notification and no
        // running service.
        shadowOf(host.app.getSystemService(AudioManager.class))
                .setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        host.call(INIT + "}");
        host.call("showServiceCallNotify {\"title\":\"Call\",\"content\":\"Ann\"}");
        assertTrue(players.isEmpty());
        assertNull(notifications.getNotification(10000002));
        assertTrue(host.running.isEmpty());
    }

    @Test
    public void onlyAudioFocusLostForGoodStopsRinging() throws Exception {
        host.call(INIT + "}");
        host.call("showServiceCallNotify {\"title\":\"Call\",\"content\":\"Ann\"}");
        // The listener from the service's latest focus request.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(host.app.getSystemService(AudioManager.class))
                .getLastAudioFocusRequest().listener;
        // A transient loss is expected to keep ringing.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        host.settle();
        assertTrue(ringing());
        // A permanent loss is expected to stop ringing and remove the notification.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.settle();
        assertFalse(ringing());
        assertNull(notifications.getNotification(10000002));
    }

    @Test
    public void cancelServiceCallNotifyEndsRingingAndTheCall() throws Exception {
        // with no answer given to init, a tap on answer starts the ringing again
        host.call("init {\"title\":\"Shop\"}");
        host.call("showServiceCallNotify {\"title\":\"Call\",\"content\":\"Ann\"}");
        host.call("tap 10000002 iv_answer");
        host.call("cancelServiceCallNotify");
        // Every player is checked, because the restarted ringing may create further players.
        for (MediaPlayer player : players) {
            assertFalse(shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
        }
        // A second round with answer and reject given to init.
        host.call(INIT + "}");
        host.call("showServiceCallNotify {\"title\":\"Call\",\"content\":\"Ann\"}");
        host.call("cancelServiceCallNotify");
        assertEquals("cancelServiceCallNotify -> {\"status\":true}", last());
        assertFalse(ringing());
        assertNull(notifications.getNotification(10000002));
    }

    @Test
    public void answerAndRejectOnTheRingingCallReachInit() throws Exception {
        host.call(INIT + "}");
        host.call("showCallNotify {\"title\":\"Call\",\"content\":\"Bob\"}");
        host.call("showServiceCallNotify {\"title\":\"Call\",\"content\":\"Ann\"}");
        // Reject on the ringing call is expected to reach init's callback as clicked and also to
        // remove the showCallNotify notification 10000003.
        host.call("tap 10000002 iv_reject");
        assertEquals("init -> {\"clicked\":\"shop.reject\"}", last());
        assertNull(notifications.getNotification(10000003));
        host.call("tap 10000002 iv_answer");
        assertEquals("init -> {\"clicked\":\"shop.answer\"}", last());
    }

    @Test
    public void showCallNotifyShowsTheCallAndAnswerReachesInit() throws Exception {
        host.call(INIT + ",\"call_channel_id\":\"calls\",\"call_notify_id\":7}");
        host.call("showCallNotify {\"title\":\"Call\",\"content\":\"Bob\"}");
        assertEquals("showCallNotify -> {\"status\":true}", last());
        assertEquals("calls", notifications.getNotification(7).getChannelId());
        assertEquals("Call", text(7, R.id.tv_title));
        assertEquals("Bob", text(7, R.id.tv_content));
        host.call("tap 7 iv_answer");
        assertEquals("init -> {\"clicked\":\"shop.answer\"}", last());
        // The mask isolates the flag, so each registered receiver must be registered as not
        // exported.
        for (ShadowApplication.Wrapper receiver : shadowOf(host.app).getRegisteredReceivers()) {
            assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
        }
        // Answering is expected to remove the call.
        assertNull(notifications.getNotification(7));
    }

    @Test
    public void cancelCallNotifyRemovesTheCall() throws Exception {
        host.call(INIT + "}");
        host.call("showCallNotify {\"title\":\"Call\",\"content\":\"Bob\"}");
        host.call("cancelCallNotify {}");
        assertNull(notifications.getNotification(10000003));
    }

    @Test
    public void showMessageNotifyPostsAMessageThatOpensTheApp() throws Exception {
        host.call(INIT + "}");
        host.call("showMessageNotify {\"title\":\"Order\",\"content\":\"Paid\"}");
        assertEquals("showMessageNotify -> {\"status\":true}", last());
        Notification message = notifications.getNotification(1);
        assertEquals("Order", message.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Paid", message.extras.getString(Notification.EXTRA_TEXT));
        // The message's content intent is expected to target Page, the launcher activity.
        assertEquals(PAGE, shadowOf(message.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void getAllChannelListsTheAppsChannels() throws Exception {
        host.call(INIT + "}");
        host.call("showMessageNotify {\"title\":\"Order\",\"content\":\"Paid\"}");
        host.call("getAllChannel");
        // Exact output, with keys in the order fastjson prints them.
        assertEquals("getAllChannel -> [{\"des\":\"消息通知通道\",\"name\":\"消息通知\",\"channel_id\":\"CallKitChannelId\"}]", last());
    }

    @Test
    public void getAllMessageListsActiveNotificationsUnlessTheyAreOff() throws Exception {
        host.call(INIT + "}");
        host.call("showMessageNotify {\"title\":\"Order\",\"content\":\"Paid\"}");
        host.call("getAllMessage");
        // The extras vary, so .* matches them.
        assertTrue(last(), last().matches("getAllMessage -> \\[\\{\"extras\":\\{.*\\},\"title\":\"Order\","
                + "\"channel_id\":\"CallKitChannelId\",\"notify_id\":1,\"content\":\"Paid\"\\}\\]"));
        // With notifications turned off, getAllMessage is expected to list nothing.
        notifications.setNotificationsEnabled(false);
        host.call("getAllMessage");
        assertEquals("getAllMessage -> []", last());
    }

    @Test
    public void clearMessageCancelsByIdOrByTagAndClearAllCancelsAll() throws Exception {
        host.call(INIT + "}");
        host.call("showMessageNotify {\"title\":\"Order\",\"content\":\"Paid\"}");
        // Reposts the same notification under tag "t" and id 1; tag and id together identify it,
        // so two entries now exist.
        host.app.getSystemService(NotificationManager.class).notify("t", 1, notifications.getNotification(1));
        // An empty tag is expected to cancel only the untagged entry.
        host.call("clearMessage 1 \"\"");
        assertNull(notifications.getNotification(1));
        assertNotNull(notifications.getNotification("t", 1));
        host.call("clearMessage 1 \"t\"");
        assertEquals(0, notifications.size());
        host.call("showMessageNotify {\"title\":\"Order\",\"content\":\"Paid\"}");
        host.call("showCallNotify {\"title\":\"Call\",\"content\":\"Bob\"}");
        // clearAll is expected to remove the message and the call alike.
        host.call("clearAll");
        assertEquals(0, notifications.size());
    }

    @Test
    public void liveServiceKeepsItsNotificationUntilStopped() throws Exception {
        host.call(INIT + "}");
        host.call("startLiveService {\"title\":\"Sync\",\"content\":\"3 files\"}");
        assertEquals("startLiveService -> {\"status\":true}", last());
        // The live notification is the only one posted.
        Notification live = notifications.getAllNotifications().get(0);
        assertEquals("Sync", live.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("3 files", live.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(PAGE, shadowOf(live.contentIntent).getSavedIntent().getComponent().getClassName());
        // After the stop, settle() destroys the service and its notification goes with it.
        host.call("stopLiveService");
        assertEquals(0, notifications.size());
    }

    @Test
    public void liveServiceContentDefaultsToRunning() throws Exception {
        host.call(INIT + "}");
        // With no title and empty content, init's title and a default text are expected.
        host.call("startLiveService {\"content\":\"\"}");
        Notification live = notifications.getAllNotifications().get(0);
        assertEquals("Shop", live.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("正在运行", live.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void requestPermissionAndFnTestOpenTheAppsSettings() throws Exception {
        // The expected printed intent, whose data is the package URI of this app.
        String settings = "activity -> Intent { act=android.settings.APPLICATION_DETAILS_SETTINGS"
                + " dat=package:com.garvadex.shop.notification }";
        host.call("requestPermission");
        assertEquals(settings, last());
        // fnTest with 0 is expected to open the same settings screen.
        host.call("fnTest 0");
        assertEquals(settings, last());
    }

    @Test
    public void showAppStartsTheLaunchActivity() throws Exception {
        host.call("showApp");
        // Expected to be the MAIN intent aimed at Page.
        assertTrue(last(), last().startsWith("activity -> Intent { act=android.intent.action.MAIN"));
        assertTrue(last(), last().contains("cmp=com.garvadex.shop.notification/.HostExample$Page"));
    }

    @Test
    public void showCustomerNotificationShowsTitleAndContent() {
        // Called directly without init; shown() finds the result under id 1.
        NotificationUtils.showCustomerNotification(host.app, "Order", "Paid", 0);
        assertEquals("Order", text(1, R.id.tv_title));
        assertEquals("Paid", text(1, R.id.tv_content));
    }
}
