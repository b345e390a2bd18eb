/*
 * Exercises PushNotificationBridge through a launched app. It covers calendar notifications
 * scheduled as exact alarms, device tokens reported to JavaScript as PUSH_DEVICE_TOKEN_RECEIVED
 * events, and the exact-alarm permission check. Each test instance launches MainActivity in its
 * field initialisers and takes the React context and the bridge from it. Work posted to the main
 * looper is run with TestApp.idle before its effects are asserted.
 */
package com.mellera.lifesizecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.mellera.lifesizecloud.reactNative.PushNotificationBridge;
import com.mellera.lifesizecloud.services.ZennevikGcmListenerService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationBridgeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Field initialisers run for each test instance, so each test gets a freshly launched activity
     * and React context.
     */
    private final ActivityController<MainActivity> controller = TestApp.launch();
    private final ReactContext context = TestApp.reactContext(controller.get());
    private final PushNotificationBridge bridge = TestApp.module(controller.get(), PushNotificationBridge.class);

    @After
    public void showAgain() {
        bridge.setCalendarNotificationVisibility(true);
    }

    private void schedule(String id) {
        JavaOnlyMap info = new JavaOnlyMap();
        // fireDate goes in as a double, as JavaScript numbers arrive, and is expected back
        // unchanged as the alarm's trigger time in milliseconds.
        info.putDouble("fireDate", 1900000000000d);
        info.putString("alertBody", "Standup");
        info.putString("alertAction", "Join now");
        info.putString("calendarEntryId", id);
        info.putString("extension", "1001");
        bridge.scheduleLocalNotification(info);
    }

    private List<String> tokens() {
        List<String> tokens = new ArrayList<>();
        // Collects every token event in arrival order, so tokens from earlier registrations stay
        // in the list and the test indexes past them.
        for (Object data : TestApp.events(context, "PUSH_DEVICE_TOKEN_RECEIVED")) {
            tokens.add(((ReadableMap) data).getString("deviceToken"));
        }
        return tokens;
    }

    private void deregister() throws InterruptedException {
        // Any thread that appears after deregisterDevice is joined for up to 5 seconds, so the
        // next registerDevice does not run alongside it.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        bridge.deregisterDevice();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                thread.join(5000);
            }
        }
    }

    private static void newToken(Intent intent) {
        Robolectric.buildService(ZennevikGcmListenerService.class, intent).create().startCommand(0, 1);
        // Idling delivers what the service posted to the main looper before the caller reads
        // events.
        TestApp.idle();
    }

    // Job 12: a scheduled calendar notification, fired, cancelled, dismissed and turned off.
    @Test
    public void calendarNotifications() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowNotificationManager shown =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        schedule("e1");
        // Scheduling sets an RTC_WAKEUP alarm allowed while idle, at exactly the given fireDate.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(1900000000000L, alarm.triggerAtTime);
        assertTrue(alarm.allowWhileIdle);
        // Firing and idling posts id 3, with alertBody as title, alertAction as text and a
        // calendar URI made of entry id and extension.
        alarms.fireAlarm(alarm);
        TestApp.idle();
        Notification notification = shown.getNotification(3);
        assertEquals("Standup", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Join now", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("zennevik://calendar/e1/1001", shadowOf(notification.contentIntent).getSavedIntent().getDataString());
        bridge.dismissPushNotifications();
        assertEquals(0, shown.size());
        schedule("e2");
        // The fired alarm is gone, so e2 leaves exactly one scheduled alarm, which
        // cancelScheduledNotifications then removes.
        assertEquals(1, alarms.getScheduledAlarms().size());
        bridge.cancelScheduledNotifications();
        assertEquals(0, alarms.getScheduledAlarms().size());
        // With calendar notifications off, scheduling sets no alarm.
        bridge.setCalendarNotificationVisibility(false);
        schedule("e3");
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    // Job 13: tokens reach JavaScript from registerDevice and, while resumed, from the messaging service.
    @Test
    public void pushRegistration() throws InterruptedException {
        // Deregistering first gets a token for this test. Clearing started services leaves
        // getNextStartedService with the service that registerDevice starts.
        deregister();
        shadowOf(app).clearStartedServices();
        bridge.registerDevice();
        TestApp.idle();
        String token = tokens().get(0);
        Intent issued = shadowOf(app).getNextStartedService();
        // Replaying that intent through the messaging service while resumed reports the same token
        // a second time.
        newToken(issued);
        assertEquals(List.of(token, token), tokens());
        deregister();
        bridge.registerDevice();
        TestApp.idle();
        assertNotEquals(token, tokens().get(2));
        // While paused, a replayed token intent adds no event, so the count stays at 3. After
        // resume, a NEW_TOKEN intent's token extra is reported as is.
        controller.pause();
        newToken(issued);
        assertEquals(3, tokens().size());
        controller.resume();
        newToken(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "t9"));
        assertEquals("t9", tokens().get(3));
    }

    // Job 15: the exact-alarm permission check and its settings page.
    @Test
    public void alarmPermission() {
        List<Object> answers = new ArrayList<>();
        // With exact alarms refused, the callback gets false as its only argument. The page opened
        // is the exact-alarm request screen for this app's package.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        bridge.checkAlarmPermission(args -> answers.add(args[0]));
        assertEquals(List.of(false), answers);
        bridge.openAlarmAndReminderIntent();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, intent.getAction());
        assertEquals("package:com.mellera.lifesizecloud", intent.getDataString());
    }
}
