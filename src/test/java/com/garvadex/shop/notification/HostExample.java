/*
 * Drives the module under Robolectric from text commands. start() registers Page as the launcher,
 * gives the default ringtone media info, launches Page and binds a new module instance to it.
 * call() then either invokes an annotated method by reflection, with JSON-parsed arguments and a
 * printing callback, or taps a view of a posted notification. settle() then pumps the main looper
 * and the service lifecycle until a pass changes nothing. printed and running are shared with
 * NotificationTest, and start() must run before any call.
 */
package com.garvadex.shop.notification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

/**
 * The host example: does the uni-app host's part for this module, and no more, on Robolectric's
 * Android. Run it as {@code mvn -q test -Dtest=HostExample -Dcalls=FILE}. Each line of FILE is a JS
 * call (the method name, then its arguments as JSON) or {@code tap NOTIFY_ID VIEW_ID_NAME}. It prints
 * each callback payload as {@code METHOD -> JSON} and each activity Android was asked to start as
 * {@code activity -> INTENT}.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /** The host's page, which is also the app's launcher activity. */
    public static class Page extends Activity {
    }

    /**
     * Every printed line in order; tests read the last one.
     */
    final List<String> printed = new ArrayList<>();
    /**
     * One controller per service class name, as Android keeps one instance per service.
     */
    final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    Application app;
    Activity page;
    notification module;
    /**
     * Counts up across all services, so each onStartCommand gets a new id.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            // Blank lines in the file are skipped.
            if (!line.isBlank()) {
                call(line);
            }
        }
    }

    void start() {
        app = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName(app, Page.class);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // Without Page declared with a MAIN/LAUNCHER filter, getLaunchIntentForPackage would find
        // no launch activity for this package.
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
        // ShadowMediaPlayer needs media info for a data source before it can be prepared; here the
        // duration is 30000 ms with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        page = Robolectric.buildActivity(Page.class).setup().get();
        module = new notification();
        module.mUniSDKInstance = new UniSDKInstance(page);
    }

    void call(String line) throws Exception {
        // The limit of 2 keeps the rest of the line whole, e.g. clearMessage 1 "t" gives
        // "clearMessage" and 1 "t".
        String[] words = line.trim().split("\\s+", 2);
        String arguments = words.length > 1 ? words[1] : "";
        if (words[0].equals("tap")) {
            String[] target = arguments.split("\\s+");
            // For "tap 10000002 iv_answer" the view id is read by reflection from the static field
            // iv_answer, then the view is clicked in the inflated notification.
            shown(Integer.parseInt(target[0])).findViewById(R.id.class.getField(target[1]).getInt(null)).performClick();
        } else {
            invoke(words[0], arguments);
        }
        settle();
    }

    private void invoke(String name, String arguments) throws Exception {
        // Reads JSON values one after another until EOF, so 1 "t" yields [1, "t"] and an empty
        // string yields none.
        DefaultJSONParser parser = new DefaultJSONParser(arguments);
        List<Object> values = new ArrayList<>();
        while (parser.lexer.token() != JSONToken.EOF) {
            values.add(parser.parse());
        }
        // The first public method with this name and the annotation is used.
        for (Method method : notification.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] parameters = new Object[types.length];
                Iterator<Object> next = values.iterator();
                for (int i = 0; i < types.length; i++) {
                    // Callback parameters take no value from the list, and any missing value is
                    // cast from null.
                    parameters[i] = types[i] == UniJSCallback.class ? callback(name)
                            : TypeUtils.cast(next.hasNext() ? next.next() : null, types[i], ParserConfig.getGlobalInstance());
                }
                method.invoke(module, parameters);
                return;
            }
        }
        throw new IllegalArgumentException("no @UniJSMethod " + name);
    }

    private UniJSCallback callback(String method) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                // Prints METHOD -> JSON, e.g. init -> {"init":true}.
                print(method + " -> " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                // A keep-alive result is printed the same way as a single one.
                invoke(data);
            }
        };
    }

    private void print(String line) {
        System.out.println(line);
        printed.add(line);
    }

    /** The custom view of active notification {@code id}, as the shade shows it; a tap sends its PendingIntent. */
    View shown(int id) {
        for (StatusBarNotification sbn : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (sbn.getId() == id) {
                // Inflates the notification's custom view onto page, and the handler sends each
                // clicked PendingIntent directly, as the shade would.
                return sbn.getNotification().contentView.apply(page, null, (view, pendingIntent, response) -> {
                    try {
                        pendingIntent.send();
                    } catch (Exception e) {
                        // pendingIntent.send() throws a checked exception, which the handler can't
                        // throw, so it is wrapped.
                        throw new IllegalStateException(e);
                    }
                    // Returning true marks the click as handled.
                    return true;
                });
            }
        }
        throw new IllegalArgumentException("no active notification " + id);
    }

    /** Does what Android would after a call: runs services that were started or stopped, and the main looper. */
    void settle() throws ClassNotFoundException {
        ShadowApplication android = shadowOf(app);
        // Repeats because one pass can start services whose broadcasts start or stop others. It
        // ends after a pass with no change.
        for (boolean changed = true; changed; ) {
            // Idling first runs posted work and broadcasts before the service queues are read.
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            for (Intent intent; (intent = android.getNextStoppedService()) != null; changed = true) {
                stop(intent.getComponent().getClassName());
            }
            for (Intent intent; (intent = android.getNextStartedService()) != null; changed = true) {
                ServiceController<? extends Service> service = running.get(intent.getComponent().getClassName());
                if (service != null) {
                    // A running service gets only another onStartCommand, as Android delivers a
                    // new start to the live instance; otherwise it is built, created and started.
                    service.get().onStartCommand(intent, 0, ++startId);
                } else {
                    running.put(intent.getComponent().getClassName(), Robolectric.buildService(
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                            .create().startCommand(0, ++startId));
                }
            }
            // Iterates over a copy because stop() removes entries from running.
            for (String name : new ArrayList<>(running.keySet())) {
                if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
                    stop(name);
                    changed = true;
                }
            }
        }
        // Activity starts are printed only after services have settled, once each.
        for (Intent intent; (intent = android.getNextStartedActivity()) != null; ) {
            print("activity -> " + intent.toInsecureString());
        }
    }

    private void stop(String name) {
        // Unknown names are ignored; known ones are removed before being destroyed.
        ServiceController<? extends Service> service = running.remove(name);
        if (service != null) {
            service.destroy();
        }
    }
}
