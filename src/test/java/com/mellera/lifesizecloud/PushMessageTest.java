/*
 * Drives push handling end to end under Robolectric. Each test fakes the app's process importance,
 * feeds Firebase-style message intents through ZennevikGcmListenerService, and then inspects what
 * the shadow NotificationManager holds. Chat notifications are looked up by tag and id 2, incoming
 * calls by id 1 and missed calls by id 4. Notification actions are replayed by starting
 * CallNotificationIntentService with a PendingIntent's saved intent. The delayed missed-call step
 * is reached by advancing the main looper's clock.
 */
package com.mellera.lifesizecloud;

import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
import static android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mellera.lifesizecloud.reactNative.PushNotificationBridge;
import com.mellera.lifesizecloud.services.CallNotificationIntentService;
import com.mellera.lifesizecloud.services.ZennevikGcmListenerService;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the app's NotificationManager, so every assertion reads what the code under
     * test posted or cancelled during this test.
     */
    private final ShadowNotificationManager shown =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private PushNotificationBridge bridge;

    @After
    public void showAgain() {
        // Only the visibility test sets bridge, so the other tests skip the restore and need no
        // launched app.
        if (bridge != null) {
            bridge.setChatPushNotificationVisibility(true);
            bridge.setCallPushNotificationVisibility(true);
        }
    }

    private void inBackground(boolean background) {
        // The process list holds exactly one entry, for this app's package with pid 1. The tests
        // show pushes post notifications when it reports IMPORTANCE_CACHED and post none when it
        // reports IMPORTANCE_FOREGROUND.
        RunningAppProcessInfo info = new RunningAppProcessInfo(app.getPackageName(), 1, null);
        info.importance = background ? IMPORTANCE_CACHED : IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(info));
    }

    private static void push(String... extras) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Extras come as key/value pairs, so push("default", json) puts one extra and push() sends
        // an intent with none. An odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // create and startCommand run synchronously, so any notification is already posted when
        // push returns.
        Robolectric.buildService(ZennevikGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    private static String chat(String message, int count) {
        // The message is spliced in unescaped, so it must not contain quotes or backslashes.
        // chat("Hi", 3) yields offlineMessageCount 3, which a test reads back as
        // Notification.number.
        return "{\"type\":\"chat\",\"from\":{\"displayName\":\"Ann\",\"extension\":\"1001\"},\"message\":\""
                + message + "\",\"offlineMessageCount\":" + count + "}";
    }

    private static String call(String type, String action) {
        // Only the type and action vary. The three callData ids are what the answer action later
        // joins into the callPush URI as callData:c1/f1/s1.
        return "{\"type\":\"" + type + "\",\"action\":\"" + action + "\",\"from\":{\"displayName\":\"Ann\","
                + "\"extension\":\"1001\"},\"callData\":{\"callId\":\"c1\",\"conferenceId\":\"f1\",\"callmanagerSourceId\":\"s1\"}}";
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock and runs the tasks that come due, which is how the
        // two-second missed-call delay is reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void start(Intent intent) {
        // Runs the given intent through CallNotificationIntentService directly, as when the system
        // fires a notification's PendingIntent.
        Robolectric.buildService(CallNotificationIntentService.class, intent).create().startCommand(0, 1);
    }

    private static String text(Notification notification, String key) {
        // String.valueOf turns a missing extra into the text "null", so an expected empty string
        // means the extra was present but empty.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    // Job 9: a chat push in the background posts the chat notification.
    @Test
    public void chatPushPostsNotification() {
        inBackground(true);
        push("zennevik_v2", chat("Hi", 3), "collapse_key", "k1");
        Notification notification = shown.getNotification("k1", 2);
        assertEquals("Ann", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Hi", text(notification, Notification.EXTRA_TEXT));
        assertEquals(3, notification.number);
        assertEquals("zennevik://chatPush/1001", shadowOf(notification.contentIntent).getSavedIntent().getDataString());
    }

    // Job 9 rules: key fallback, zennevik_v2 first, no number for one message; nothing for bad or foreground pushes.
    @Test
    public void chatPushRules() {
        inBackground(true);
        // Both payload keys are present and the notification shows "New", so zennevik_v2 is read
        // before default.
        push("default", chat("Old", 1), "zennevik_v2", chat("New", 1));
        // With no collapse_key, the tag falls back to the sender's extension, "1001".
        Notification notification = shown.getNotification("1001", 2);
        assertEquals("New", text(notification, Notification.EXTRA_TEXT));
        // A count of 1 leaves number at 0, so a single message shows no count.
        assertEquals(0, notification.number);
        // Each push here must post nothing: no extras, an unrecognised key, malformed JSON, a chat
        // without message or count, a non-numeric count, and a call whose callData is a string.
        push();
        push("other", chat("Hi", 1));
        push("default", "{not json");
        push("default", "{\"type\":\"chat\",\"from\":{\"displayName\":\"Ann\",\"extension\":\"1002\"}}");
        push("default", "{\"type\":\"chat\",\"offlineMessageCount\":\"two\"}");
        push("default", "{\"type\":\"call\",\"action\":\"ring\",\"callData\":\"c1\"}");
        // In the foreground even a valid chat posts nothing, so the single notification counted
        // below is the first one.
        inBackground(false);
        push("default", chat("Hi", 1), "collapse_key", "k2");
        assertEquals(1, shown.size());
    }

    // Job 10: ring, answered elsewhere, missed two seconds later; nothing in the foreground.
    @Test
    public void callPushInBackground() {
        inBackground(false);
        push("default", call("call", "ring"));
        assertEquals(0, shown.size());
        inBackground(true);
        push("default", call("call", "ring"));
        assertEquals("Incoming call from Ann", text(shown.getNotification(1), Notification.EXTRA_TITLE));
        push("default", call("call", "callAnswered"));
        assertNull(shown.getNotification(1));
        push("default", call("call", "ring"));
        push("default", call("call", "cancelled"));
        // At 1999 ms nothing is posted under id 4 yet. One more millisecond reaches 2000 ms, when
        // the incoming call is gone and the missed call appears.
        idleFor(1999);
        assertNull(shown.getNotification(4));
        idleFor(1);
        assertNull(shown.getNotification(1));
        Notification missed = shown.getNotification(4);
        assertEquals("Missed call", text(missed, Notification.EXTRA_TITLE));
        assertEquals("Ann", text(missed, Notification.EXTRA_TEXT));
    }

    // Job 10 rules: other types and missing types are ignored; a ring removes the missed call.
    @Test
    public void callPushRules() {
        inBackground(true);
        // An unknown type, "meeting", and a payload with no type both post nothing.
        push("default", call("meeting", "ring"));
        push("default", "{\"action\":\"ring\"}");
        assertEquals(0, shown.size());
        // This cancel has no displayName, so the missed call's text comes out as the empty string.
        push("default", "{\"type\":\"call\",\"action\":\"cancelled\",\"from\":{\"extension\":\"1001\"}}");
        idleFor(2000);
        assertEquals("", text(shown.getNotification(4), Notification.EXTRA_TEXT));
        // A new ring removes the pending missed-call notification and posts the incoming one.
        push("default", call("call", "ring"));
        assertNull(shown.getNotification(4));
        assertNotNull(shown.getNotification(1));
    }

    // Job 11: answer, ignore and missed actions of the call notifications.
    @Test
    public void callNotificationActions() {
        inBackground(true);
        push("default", call("call", "ring"));
        // Replaying the tap intent cancels id 1 and opens a callPush URI built from the extension
        // and callId/conferenceId/callmanagerSourceId.
        start(shadowOf(shown.getNotification(1).contentIntent).getSavedIntent());
        assertNull(shown.getNotification(1));
        assertEquals("zennevik://callPush/1001/callData:c1/f1/s1",
                shadowOf(app).getNextStartedActivity().getDataString());
        push("default", call("call", "ring"));
        start(shadowOf(shown.getNotification(1).deleteIntent).getSavedIntent());
        assertNull(shown.getNotification(1));
        push("default", call("call", "cancelled"));
        idleFor(2000);
        // Tapping the missed call cancels id 4 and opens the missedCall URI for the caller's
        // extension.
        start(shadowOf(shown.getNotification(4).contentIntent).getSavedIntent());
        assertNull(shown.getNotification(4));
        assertEquals("zennevik://missedCall/1001", shadowOf(app).getNextStartedActivity().getDataString());
    }

    // Job 14: chat and call visibility settings turn those notifications off (they are on by default).
    @Test
    public void visibilitySettings() {
        // Kept in the field so the @After hook turns both settings back on.
        bridge = TestApp.module(TestApp.launch().get(), PushNotificationBridge.class);
        inBackground(true);
        bridge.setChatPushNotificationVisibility(false);
        bridge.setCallPushNotificationVisibility(false);
        push("default", chat("Hi", 1));
        push("default", call("call", "ring"));
        assertEquals(0, shown.size());
    }
}
