/*
 * Tests presenting: screen sharing through the media-projection permission and foreground service,
 * and sharing a document chosen with the system picker. Each flow starts from a launched
 * MainActivity and calls a React module as JavaScript would. It then feeds a result back with
 * ShadowActivity.receiveResult and checks the intents the activity started and the events sent to
 * JavaScript by name. Documents answers every query with one fixed row, so the picker's metadata
 * lookup has a name, size and type to report.
 */
package com.mellera.lifesizecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.mellera.lifesizecloud.reactNative.LSDocumentPicker;
import com.mellera.lifesizecloud.reactNative.WebRTCBridge;
import com.mellera.lifesizecloud.services.ZennevikMediaProjectionService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowService;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class PresentationTest {

    /**
     * Logged each time screen capture is actually stopped; counting it shows that a stop while
     * already stopped logs nothing.
     */
    private static final String STOPPED = "Screen capture media projection stopped";

    @Test // Job 7: a granted screen-capture permission runs the presentation service in the foreground; a denial stops presenting.
    public void screenCapturePermission() throws Exception {
        MainActivity activity = TestApp.launch().get();
        ReactContext context = TestApp.reactContext(activity);
        WebRTCBridge bridge = TestApp.module(activity, WebRTCBridge.class);
        bridge.requestScreenCapturePermission();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9, request.requestCode);
        // Only the component is compared, because the screen-capture intent is created anew and is
        // not the same object.
        assertEquals(((MediaProjectionManager) activity.getSystemService(Activity.MEDIA_PROJECTION_SERVICE))
                .createScreenCaptureIntent().getComponent(), request.intent.getComponent());

        Intent grant = new Intent();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, grant);
        // assertSame checks identity: the activity keeps the very Intent it was granted.
        assertSame(grant, activity.getScreenSharePermissionData());
        // Robolectric only records the service start, so the test builds the service from that
        // intent and drives it itself.
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("ACTION_START_FOREGROUND_SERVICE", start.getAction());
        ServiceController<ZennevikMediaProjectionService> service =
                Robolectric.buildService(ZennevikMediaProjectionService.class, start).create().startCommand(0, 1);
        // The shadow is kept so the later stop can be checked on this same service instance.
        ShadowService shadow = shadowOf(service.get());
        Notification notification = shadow.getLastForegroundNotification();
        assertEquals("Presentation active", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Cancelling notification 5 and firing its deleteIntent mimics the user dismissing it. A
        // notification with the same extras is then showing under id 5 again.
        notifications.cancel(5);
        notification.deleteIntent.send();
        // The delete intent is delivered through the main looper, so the looper is idled before
        // checking.
        TestApp.idle();
        assertEquals(notification.extras.toString(), shadowOf(notifications).getNotification(5).extras.toString());
        // Dismissing the notification does not tell JavaScript to stop presenting.
        assertTrue(TestApp.events(context, "WEBRTC_stopPresentation").isEmpty());

        bridge.requestScreenCapturePermission();
        // A cancelled second request sends WEBRTC_stopPresentation and a stop command for the
        // service.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, TestApp.events(context, "WEBRTC_stopPresentation").size());
        Intent stop = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("ACTION_STOP_FOREGROUND_SERVICE", stop.getAction());
        // The stop intent is run on the same service instance with start id 2.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.isStoppedBySelf());
        // A sticky restart redelivers no intent.
        assertEquals(android.app.Service.START_STICKY, service.get().onStartCommand(null, 0, 3));
    }

    @Test // Job 7: getUserMedia with a desktop source captures the screen; JavaScript stops and restarts it.
    public void desktopGetUserMediaCapturesScreen() {
        List<String> logged = new ArrayList<>();
        Timber.Tree tree = new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                logged.add(message);
            }
        };
        // A separate tree counts the STOPPED message and is uprooted in finally, so other tests
        // are unaffected.
        Timber.plant(tree);
        try {
            MainActivity activity = TestApp.launch().get();
            WebRTCBridge bridge = TestApp.module(activity, WebRTCBridge.class);
            bridge.requestScreenCapturePermission();
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent());
            // Screen capture is chosen by chromeMediaSource "desktop" inside video.mandatory, with
            // maxWidth, maxHeight and maxFrameRate rather than the camera's width or minWidth
            // keys.
            JavaOnlyMap mandatory = new JavaOnlyMap();
            mandatory.putString("chromeMediaSource", "desktop");
            mandatory.putInt("maxWidth", 1280);
            mandatory.putInt("maxHeight", 720);
            mandatory.putInt("maxFrameRate", 15);
            JavaOnlyMap video = new JavaOnlyMap();
            video.putMap("mandatory", mandatory);
            JavaOnlyMap constraints = new JavaOnlyMap();
            constraints.putBoolean("audio", true);
            constraints.putMap("video", video);
            // settled collects whichever of resolve or reject arrives; a rejection stores a
            // String, and the cast below then fails.
            List<Object> settled = new ArrayList<>();
            bridge.getUserMedia(constraints, new Promise() {
                @Override
                public void resolve(Object value) {
                    settled.add(value);
                }

                @Override
                public void reject(String code, String message) {
                    settled.add(message);
                }
            });
            // The resolved array's first item is the new stream's id, which is the key into
            // bridge.localMediaStreams.
            String streamId = ((ReadableArray) settled.get(0)).getString(0);
            assertEquals(1, bridge.localMediaStreams.get(streamId).videoTracks.size());

            // Clearing earlier service starts makes the next getNextStartedService return the stop
            // caused here.
            shadowOf(activity.getApplication()).clearStartedServices();
            bridge.stopScreenCapture();
            assertEquals(1, Collections.frequency(logged, STOPPED));
            assertEquals("ACTION_STOP_FOREGROUND_SERVICE", shadowOf(activity.getApplication()).getNextStartedService().getAction());
            // A second stop while already stopped logs nothing; start followed by stop logs the
            // message again, giving two in all.
            bridge.stopScreenCapture();
            bridge.startScreenCapture();
            bridge.stopScreenCapture();
            assertEquals(2, Collections.frequency(logged, STOPPED));
        } finally {
            Timber.uproot(tree);
        }
    }

    @Test // Job 8: a picked document reaches JavaScript with its metadata and opens in a viewer; a failed pick stops presenting.
    public void pickedDocumentIsSentAndOpened() {
        Robolectric.setupContentProvider(Documents.class, "docs");
        MainActivity activity = TestApp.launch().get();
        ReactContext context = TestApp.reactContext(activity);
        LSDocumentPicker picker = TestApp.module(activity, LSDocumentPicker.class);
        picker.pick(null);
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(41, pick.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("*/*", pick.intent.getType());

        Uri document = Uri.parse("content://docs/slides.pdf");
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(document));
        // Name and size come from the provider's query row and the type from its getType; size
        // arrives as a double.
        ReadableMap picked = (ReadableMap) TestApp.events(context, "documentPicked").get(0);
        assertEquals(document.toString(), picked.getString("uri"));
        assertEquals("application/pdf", picked.getString("type"));
        assertEquals("slides.pdf", picked.getString("name"));
        assertEquals(2048.0, picked.getDouble("size"), 0);
        // After sending the event, the activity opens the document in a viewer with request code
        // 1.
        IntentForResult viewer = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, viewer.requestCode);
        assertEquals(Intent.ACTION_VIEW, viewer.intent.getAction());
        assertEquals(document, viewer.intent.getData());
        assertEquals("application/pdf", viewer.intent.getType());

        JavaOnlyMap options = new JavaOnlyMap();
        options.putString("type", "application/pdf");
        picker.pick(options);
        pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("application/pdf", pick.intent.getType());
        // A cancelled pick sends WEBRTC_stopPresentation and no documentPicked event.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, TestApp.events(context, "WEBRTC_stopPresentation").size());
        picker.pick(null);
        // RESULT_OK without a data URI is treated as a failed pick as well.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals(2, TestApp.events(context, "WEBRTC_stopPresentation").size());
        assertEquals(1, TestApp.events(context, "documentPicked").size());
    }

    public static class Documents extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every URI and projection gets the same single row, with the two OpenableColumns the
            // picker reads.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {"slides.pdf", 2048L});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "application/pdf";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // insert, delete and update change nothing and only complete the ContentProvider
            // contract.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
