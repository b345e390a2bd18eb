/*
 * Checks what happens when the app starts: MainActivity launched through TestApp, logging through
 * Timber, crash handling and deep links. JUnit creates a fresh instance for each test, and each
 * test plants a recording Timber tree before it runs and uproots it after. As a result, logged and
 * thrown hold only that test's Timber calls, in order. Each call adds one entry to both lists,
 * with a null throwable when none was given. Events the native side sent to JavaScript are read
 * back by name through TestApp.events.
 */
package com.mellera.lifesizecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.mellera.lifesizecloud.util.ZennevikUncaughtExceptionHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final List<String> logged = new ArrayList<>();
    private final List<Throwable> thrown = new ArrayList<>();
    /**
     * Priority and message are recorded next to the throwable, so logged.get(i) and thrown.get(i)
     * describe the same Timber call.
     */
    private final Timber.Tree tree = new Timber.Tree() {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            logged.add(priority + " " + message);
            thrown.add(t);
        }
    };

    @Before
    public void plant() {
        Timber.plant(tree);
    }

    @After
    public void uproot() {
        // Timber's planted trees are static, so a tree left planted would keep recording into a
        // finished test's lists.
        Timber.uproot(tree);
    }

    @Test // Job 1: the app starts, creates every package's module and sends the orientation.
    public void startCreatesModulesAndSendsOrientation() {
        ReactContext context = TestApp.reactContext(TestApp.launch().get());
        List<String> names = new ArrayList<>();
        for (NativeModule module : context.getNativeModules()) {
            names.add(module.getName());
        }
        // The list is compared in order, so changing the order in which packages or modules are
        // registered fails this test.
        assertEquals(Arrays.asList("PushNotificationBridge", "WebRTCBridge", "NativeInfo", "Vibrate", "LSDocumentPicker"), names);
        // Index 0 is the first orientation event, sent during launch under the default test
        // configuration.
        ReadableMap orientation = (ReadableMap) TestApp.events(context, "WEBRTC_orientationChanged").get(0);
        assertFalse(orientation.getBoolean("isLandscape"));
    }

    @Test // Job 2: the release tree lets only warnings and errors reach logcat.
    public void releaseLoggingKeepsWarningsAndErrors() {
        // Nothing is launched here, so the tree filtering logcat must already be planted when
        // Robolectric creates the application for this test.
        Timber.d("d-line");
        Timber.i("i-line");
        Timber.w("w-line");
        Timber.e("e-line");
        Timber.wtf("a-line");
        List<String> logcat = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logcat.add(item.type + " " + item.msg);
        }
        assertTrue(logcat.contains(Log.WARN + " w-line"));
        assertTrue(logcat.contains(Log.ERROR + " e-line"));
        for (String line : logcat) {
            // The pattern matches the debug, info and assert lines. ShadowLog keeps everything
            // written to Log, so any of these appearing means the tree let it through.
            assertFalse(line, line.matches(".*[dia]-line"));
        }
    }

    @Test // Job 3: an uncaught exception is logged, then handed to the previous handler.
    public void crashIsLoggedAndHandedOn() {
        // The process-wide default handler is swapped out and restored in finally, so later tests
        // inherit neither the recording lambda nor the registered handler.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handed = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed.add(e));
        try {
            // register runs after the recording lambda is installed, because the assertion expects
            // the crash to be handed on to that lambda.
            ZennevikUncaughtExceptionHandler.INSTANCE.register();
            RuntimeException crash = new RuntimeException("boom");
            // The installed default handler is called directly instead of throwing, so the test
            // thread keeps running.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(Arrays.asList(crash), handed);
            // Index 0 relies on nothing having been logged through Timber before the crash in this
            // test.
            assertTrue(logged.get(0).startsWith(Log.ERROR + " Uncaught exception in thread " + Thread.currentThread().getName()));
            assertEquals(crash, thrown.get(0));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test // Job 5: a later intent with data reaches JavaScript as "url"; the launch intent does not.
    public void deepLinksReachJavaScript() {
        // The first launch is torn down, so the controller built next is the only running
        // MainActivity.
        TestApp.launch().pause().stop().destroy();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("zennevik://calendar/1/2"))).create().start().resume();
        TestApp.idle();
        ReactContext context = TestApp.reactContext(controller.get());
        assertTrue(TestApp.events(context, "url").isEmpty());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("zennevik://calendar/3/4")));
        // An intent without data sends nothing, which is why exactly one "url" event is expected.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        List<Object> urls = TestApp.events(context, "url");
        assertEquals(1, urls.size());
        assertEquals("zennevik://calendar/3/4", ((ReadableMap) urls.get(0)).getString("url"));
    }

    @Test // Job 27: Play services are missing under Robolectric and App Center updates are off.
    public void startChecksPlayServicesAndAppCenter() {
        MainActivity activity = TestApp.launch().get();
        // Both messages are searched for anywhere in logged, because launch logs other lines as
        // well.
        assertTrue(logged.contains(Log.ERROR + " This device is not supported."));
        assertTrue(logged.contains(Log.INFO + " Appcenter updates enabled: false"));
        assertFalse(activity.checkPlayServices());
    }
}
