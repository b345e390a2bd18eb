/*
 * Provides the client of an Android analytics SDK: a Builder gathers options and produces a
 * BrasarioPX, which checks its key, creates modules and registers activity lifecycle callbacks.
 * Public calls such as identify, screen and custom check their input on the caller thread, then
 * queue a task on a single-thread event executor. That task builds a payload through
 * dispatchEvent, which adds device context, visitor, session, global and screen data, and hands
 * the payload to each enabled module through forwardEvent. Remote settings are loaded from a
 * cache, fetched on a separate network executor, rescheduled through a dedicated handler thread
 * and applied on the main thread. Shared state such as settings, activityState, modules and
 * startedActivityCount is read and replaced by public methods, lifecycle callbacks and executor
 * tasks alike.
 */
package com.brasario.px.mobile;

import analytics.sdk.internal.core.AdvertisingIdTask;
import analytics.sdk.internal.core.ApiClient;
import analytics.sdk.internal.core.ApiConfig;
import analytics.sdk.internal.core.AppEvent;
import analytics.sdk.internal.core.AppState;
import analytics.sdk.internal.core.ApplySettingsTask;
import analytics.sdk.internal.core.BooleanPreference;
import analytics.sdk.internal.core.CustomEvent;
import analytics.sdk.internal.core.DefaultUiDelegate;
import analytics.sdk.internal.core.DeviceContext;
import analytics.sdk.internal.core.EngagementEvent;
import analytics.sdk.internal.core.EngagementIntegration;
import analytics.sdk.internal.core.EngagementListener;
import analytics.sdk.internal.core.EngagementModuleFactory;
import analytics.sdk.internal.core.EngagementReporter;
import analytics.sdk.internal.core.EventLoop;
import analytics.sdk.internal.core.EventProperties;
import analytics.sdk.internal.core.IdentifyEvent;
import analytics.sdk.internal.core.Integration;
import analytics.sdk.internal.core.IntegrationModuleFactory;
import analytics.sdk.internal.core.InteractionEventTask;
import analytics.sdk.internal.core.InteractionModuleFactory;
import analytics.sdk.internal.core.JsonParser;
import analytics.sdk.internal.core.Module;
import analytics.sdk.internal.core.Payload;
import analytics.sdk.internal.core.RemoteSettings;
import analytics.sdk.internal.core.ScreenEvent;
import analytics.sdk.internal.core.SdkBootstrap;
import analytics.sdk.internal.core.SessionManager;
import analytics.sdk.internal.core.UiDelegateManager;
import analytics.sdk.internal.core.WindowCallbackInstaller;
import analytics.sdk.internal.core.ui.WindowCallbackWrapper;
import analytics.sdk.internal.core.ui.WindowListener;
import analytics.sdk.internal.core.util.Utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Window;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class BrasarioPX {
    /**
     * Tags of every client built in this process. build() adds a tag while holding a lock on this
     * list and throws on a duplicate, and shutdown() removes it, so a tag can be reused only after
     * its client is shut down.
     */
    public static final List<String> clientTags = new ArrayList<>(1);

    static {
        // Runs once, when the class is first initialised, before any client can be built.
        new SdkBootstrap();
    }

    /**
     * Refresh defaults are in seconds. getNextRefreshTime and getRetryDelayMillis convert them,
     * giving 600,000 ms and 60,000 ms when the remote settings carry no override.
     */
    public static final long DEFAULT_REFRESH_INTERVAL =
            TimeUnit.MINUTES.toSeconds(10L);
    public static final long DEFAULT_REFRESH_RETRY =
            TimeUnit.MINUTES.toSeconds(1L);

    /**
     * Only post(Runnable) is used with this handler in this class, and a posted runnable runs
     * directly. handleMessage is therefore reached only by a plain message, which fails fast.
     */
    public static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper()) {
        @Override public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    throw new AssertionError("Unknown handler message received: " + msg.what);
            }
        }
    };

    @SuppressLint("StaticFieldLeak")
    public static volatile BrasarioPX instance = null;

    public final ApiClient apiClient;
    public final JsonParser jsonParser;
    /**
     * Disk cache of remote settings. The constructor and the startup task read it, and
     * fetchSettings both reads and writes it.
     */
    public final RemoteSettings.Cache settingsProvider;

    /**
     * Executor that runs the settings download. fetchSettings blocks on its Future, and shutdown()
     * stops it only when it is a Utils.BackgroundExecutorService.
     */
    public final ExecutorService networkExecutor;
    /**
     * Hosts settingsHandler, on which SettingsRefreshTask runs; it is null for an invalid client.
     */
    public final HandlerThread settingsThread;
    public final Logger logger;
    /**
     * The product id. It must match the key pattern checked in the constructor, and it is
     * formatted into the settings URL.
     */
    public final String apiKey;
    /**
     * Tag that names this client's shared preferences and its entry in clientTags.
     */
    public final String productTag;
    public final boolean trackCrashes;

    /**
     * Receives failures of public calls. callMethodName is the reporting method (identify, screen,
     * custom, flush, shutdown or Builder), parameters holds the inputs, and reason is the
     * exception message, which may be null.
     */
    public interface ExceptionHandler {
        void onExceptionOccurred(String callMethodName, ValueMap parameters, String reason);
    }

    /**
     * Runs on the settings handler thread. On success it replaces settings and posts
     * ApplySettingsTask to the main thread. On failure it reschedules itself after the retry delay
     * of the settings still in use, for example 60,000 ms when no refreshRetry is set. Because
     * fetchSettings blocks, this thread stays busy until the download ends.
     */
    public class SettingsRefreshTask implements Runnable {
        @Override public void run() {
            logger.subLog("scheduled").debug("Requesting settings");
            RemoteSettings result = fetchSettings();
            if (result != null) {
                settings = result;
                MAIN_HANDLER.post(new ApplySettingsTask(BrasarioPX.this));
            } else {
                logger.debug("failed to download new settings. schedule in milli: "+getRetryDelayMillis(settings));
                scheduleSettingsUpdate(BrasarioPX.this, getRetryDelayMillis(settings));
            }
        }
    }

    /**
     * Queues a SettingsRefreshTask on px.settingsHandler after delay milliseconds and tags the
     * message with what code 123, so hasMessages can find one already waiting. A call made while
     * one is pending is ignored, even if its delay is shorter. px must be a valid client, since an
     * invalid client has no settingsHandler.
     */
    public static void scheduleSettingsUpdate(final BrasarioPX px, long delay) {
        // Only one pending settings update is kept at a time.
        if (!px.settingsHandler.hasMessages(123)) {
            px.logger.debug("Setting next update: %s ms.", delay);
            Message msg = Message.obtain(px.settingsHandler, px.new SettingsRefreshTask());
            msg.what = 123;
            px.settingsHandler.sendMessageDelayed(msg, delay);
        } else {
            px.logger.debug("Setting next update already exists. waiting");
        }
    }

    /**
     * Default uncaught-exception handler installed by installCrashHandler. It records the crash,
     * then passes the exception to the handler it replaced so app-level handlers still run, and
     * finally exits the process.
     */
    public class CrashHandler implements Thread.UncaughtExceptionHandler {
        /**
         * setEnable(false) restores this handler when the crash handler is removed.
         */
        public final Thread.UncaughtExceptionHandler previousHandler;

        public CrashHandler(Thread.UncaughtExceptionHandler previousHandler) {
            this.previousHandler = previousHandler;
        }

        /**
         * dispatchEvent runs synchronously on the crashing thread and may wait on the advertising
         * id latch. For APP_CRASHED it stores the payload with a blocking commit instead of
         * sending it, so the write finishes before System.exit. restoreCrashReport forwards the
         * stored payload on the next start.
         */
        @Override public void uncaughtException(Thread thread, Throwable throwable) {
            if (BrasarioPX.this.enabled()) {
                // Crash data nests under crashEventData: the exception class name, its message,
                // one string per stack frame and the thread name. A null throwable or a null
                // thread leaves those keys out.
                EventProperties crashData = new EventProperties();
                ValueMap valueMap = new ValueMap();
                if (throwable != null) {
                    valueMap.put("name", throwable.getClass().getName());
                    valueMap.put("reason", throwable.getMessage());
                    List<String> callStack = new ArrayList<>();
                    for (StackTraceElement stackTraceElement : throwable.getStackTrace()) {
                        callStack.add(stackTraceElement.toString());
                    }
                    valueMap.put("callStack", callStack);
                }
                if (thread != null) {
                    valueMap.put("threadName", thread.getName());
                }
                crashData.put("crashEventData", valueMap);
                AppEvent.Builder event = new AppEvent.Builder();
                event.type = Payload.Type.APP_CRASHED;
                event.setProperties(crashData);
                BrasarioPX.this.dispatchEvent(event);
            }
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
            System.exit(1);
        }
    }

    /**
     * A single object that the constructor registers with the session manager and that is passed
     * to the UI delegate manager when tap tracking starts. Its callbacks route engagement and
     * interaction signals either to the modules or into events.
     */
    public class EngagementCallbacks implements EngagementIntegration.Callbacks, SessionManager.Listener, EngagementReporter, EngagementListener, UIDelegate.InteractionReport {

        public EngagementCallbacks() { }

        /**
         * Calls onNewSession on each enabled module. A module that throws is skipped so the others
         * still run.
         */
        public void notifyModulesEnd(){
            List<Module> modules = BrasarioPX.this.modules;
            if (modules != null) {
                for (final Module m : modules) {
                    try {
                        if (m.isEnabled()) {
                            m.onNewSession();
                        }
                    } catch (final Throwable e) {
                    }
                }
            }

        }

        /**
         * Sends state code 2 with the dismissed engagement id to each enabled module and ignores
         * failures module by module.
         */
        @Override public void onEngagementDismissed(final String engagementId) {
            logger.info("engagement dismiss");
            List<Module> modules = BrasarioPX.this.modules;
            if (modules != null) {
                for (final Module m : modules) {
                    if (m.isEnabled()) {
                        try {
                            m.onEngagementState(2, engagementId);
                        } catch (final Throwable e) {
                        }
                    }
                }
            }

        }

        /**
         * Only TAP interactions go further, and only when tap tracking was enabled on the builder
         * and remote auto-capture allows clicks (default true). The capture runs on the event
         * executor through InteractionEventTask, with the tree builder passed in a map under the
         * key builder. Argument and shutdown errors are thrown to the caller, not reported.
         */
        @Override public void onInteractionHappened(String eventName, final UIDelegate.TreeBuilder builder, final int pointersNumber) {
            if (trackTapEvents && "TAP".equals(eventName)) {
                BrasarioPX px = BrasarioPX.this;
                Payload.Type clickType = Payload.Type.TAP;
                if (!px.isValid) {
                    px.logger.error(null, "Client is invalid. look above to find out why");
                } else {
                    RemoteSettings.AutoCapture autoCapture = px.settings.tracking().autoCapture();
                    if (autoCapture.isEnabled() && autoCapture.getBoolean("clicks", true)) {
                        px.ensureNotShutdown();
                        if (builder == null) {
                            throw new IllegalArgumentException("TreeBuilder must be provided.");
                        }
                        if (clickType != Payload.Type.TAP) {
                            throw new IllegalArgumentException("Event type must be click");
                        }
                        if (pointersNumber <= 0) {
                            throw new IllegalArgumentException("Number of pointers can't be zero");
                        }
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("builder", builder);
                        px.eventExecutor.submit(new InteractionEventTask(px, params, pointersNumber, clickType));
                    }
                }
            }
        }

        /**
         * Log events only print the message held in properties. Other events are converted from
         * JSON to a map and dispatched as engagement events on the event executor, where tracking
         * is checked again because settings may change before the task runs. Errors are logged and
         * never rethrown. ENGAGEMENTVIEWED also sends state code 1 with the engagement's
         * engagementId to enabled modules, whether or not tracking is enabled.
         */
        @Override public void reportEngagementEvents(final JSONObject engagement, final EngagementReporter.Event event, final JSONObject properties) {
            logger.verbose("EngagementLog - %s - reportEngagementEvents (pre-generating-payload): event: %s, engagement: %s, properties: %s", EngagementCallbacks.class.getSimpleName(), event, engagement, properties);
            try{
                if (settings.tracking().isEnabled()) {
                    ensureNotShutdown();
                    if (event == EngagementReporter.Event.log) {
                        String message = ((properties != null) ? properties.optJSONObject("message").toString() : "");
                        logger.info(message);
                    } else {
                        eventExecutor.submit(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!settings.tracking().isEnabled()) return;
                                    Map<String,Object> propertiesMap = null;
                                    if (properties != null) {
                                        propertiesMap = jsonParser.fromJson(properties.toString());
                                    }
                                    dispatchEvent(new EngagementEvent.Builder(engagement, propertiesMap));
                                    logger.verbose("EngagementLog - creating engagement event: %s, engagement: %s, payload: %s", event, engagement, propertiesMap);
                                } catch (Exception e) {
                                    logger.error(e, "Error sending Engagement Event");
                                }
                            }
                        });
                    }
                }
            } catch(Exception ex) {
                logger.error(ex, "Error sending Engagement Event");
            }
            if (EngagementReporter.Event.ENGAGEMENTVIEWED == event) {
                String contentId = engagement.optString("engagementId", null);
                List<Module> modules = BrasarioPX.this.modules;
                if (modules != null) {
                    for (final Module m : modules) {
                        if (m.isEnabled())
                        try {
                            m.onEngagementState(1, contentId);
                        } catch (final Throwable e) {
                        }
                    }
                }
            }
        }

        /**
         * Returns true as soon as any module's canShowEngagement accepts. It returns false when
         * there are no modules or none of them accepts.
         */
        public boolean allModulesAccept(JSONObject engagement) {
            boolean anyAccept = false;
            List<Module> modules = BrasarioPX.this.modules;
            if (modules != null) {
                // Stops asking modules once one of them accepts.
                for (final Module m : modules) {
                    anyAccept = anyAccept || m.canShowEngagement(engagement);
                }
            }
            return anyAccept;
        }
    }

    /**
     * Collects the options for one client. The constructors check context and product id, each
     * setter checks its own value, and build() fills in defaults and wires the collaborators
     * together.
     */
    public static class Builder {
        public Context context;
        public String productId;
        public LogLevel logLevel;
        public boolean deviceIdEnabled = true;
        public String tag;
        public Crypto crypto;
        public SessionManager.Factory settingsFactory;
        /**
         * Default 20; the setter accepts 1 to 250.
         */
        public int flushQueueSize = 20;
        /**
         * In milliseconds; 30,000 by default.
         */
        public long flushInterval = TimeUnit.SECONDS.toMillis(30);
        public boolean trackLifecycle = true;
        public boolean trackCrashes = false;
        public boolean recordScreenViews = true;
        public boolean trackTapEvents = false;
        public String proxy = null;
        /**
         * In milliseconds. build() casts it to int for ApiConfig, as it does readTimeout.
         */
        public long connectionTimeout = TimeUnit.SECONDS.toMillis(15);
        public long readTimeout = TimeUnit.SECONDS.toMillis(20);

        /**
         * Create a {@link Builder} for creating {@link BrasarioPX} instances.
         *
         * @param context application context
         * @param productId BrasarioPX product id
         */
        public Builder(Context context, String productId){
            this(context, productId, null);
        }
        /**
         * Validation errors go to handler when one is given, and the failing value is left unset.
         * Without a handler they are thrown.
         */
        public Builder(Context context, String productId, ExceptionHandler handler) {
            // The INTERNET check runs before the context is stored, and the product id check runs
            // after it. With a handler, a bad product id therefore leaves context set but
            // productId null.
            try {
                if (context == null){
                    throw new IllegalArgumentException("Context must not be null.");
                }
                if (!Utils.hasPermission(context, "android.permission.INTERNET")) {
                    throw new IllegalArgumentException("INTERNET permission is required."); }

                this.context = context;
                if (context.getApplicationContext() == null) {
                    throw new IllegalArgumentException("Application context must not be null.");
                }
                if (Utils.isNullOrEmpty(productId)) {
                    throw new IllegalArgumentException("Product Id must not be null or empty.");
                }
                this.productId = productId;
            }  catch (Exception e){
                if(handler != null){
                    ValueMap valueMap = new ValueMap();
                    valueMap.put("productId", productId);
                    valueMap.put("context", context);
                    handler.onExceptionOccurred("Builder", valueMap, e.getMessage());
                } else if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
            }

        }

        /**
         * If set, the library will attempt to collect the "Device ID" from the device. If not, the
         * library will generate a new "Device ID" and persist it in the device memory.
         *
         * @param enabled true by default
         */
        public Builder collectDeviceId(boolean enabled) {
            this.deviceIdEnabled = enabled;
            return this;
        }

        /**
         * Configure the connect timeout, bounded between 5 and 30 seconds.
         */
        public Builder connectionTimeout(int timeout, TimeUnit timeUnit) {
            connectionTimeout = Utils.boundedMillis(timeout, timeUnit, 5L, TimeUnit.SECONDS, 30L, TimeUnit.SECONDS);
            return this;
        }

        /**
         * Sets the {@link Crypto} passed to the client.
         */
        public Builder crypto(Crypto crypto) {
            if (crypto == null) throw new IllegalArgumentException("Crypto must not be null.");
            this.crypto = crypto;
            return this;
        }

        /**
         * The maximum amount of time before events in the queue are flushed to the REST API. The
         * default is 30 seconds.
         */
        public Builder flushInterval(long timeout, TimeUnit timeUnit) {
            if (timeUnit == null) throw new IllegalArgumentException("timeUnit must not be null.");
            if (timeout <= 0) throw new IllegalArgumentException("flushInterval must be greater than zero.");
            // Stored in milliseconds; for example, 2 minutes becomes 120,000.
            flushInterval = timeUnit.toMillis(timeout);
            return this;
        }

        /**
         * The maximum number of events before events in the queue are flushed to the REST API. The
         * default is 20 and the maximum is 250.
         */
        public Builder flushQueueSize(int maximumSize) {
            // The valid range is 1 to 250, so zero is rejected as well as negative values.
            if (maximumSize <= 0) {
                throw new IllegalArgumentException("flushQueueSize must be greater than or equal to zero.");
            }
            if (maximumSize > 250) {
                throw new IllegalArgumentException("flushQueueSize must be less than or equal to 250.");
            }
            flushQueueSize = maximumSize;
            return this;
        }

        /**
         * Control the level at which debugging information is printed to logcat. By default, this
         * is {@link LogLevel#NONE}.
         */
        public Builder logLevel(LogLevel level) {
            if (level == null) throw new IllegalArgumentException("LogLevel must not be null.");
            logLevel = level;
            return this;
        }

        /**
         * build() hands this host to ApiConfig.setProxy. The default, null, is passed through
         * unchanged.
         */
        public Builder proxy(String proxyHost) {
            proxy = proxyHost;
            return this;
        }

        /** Configure the read timeout. */
        public Builder readTimeout(int timeout, TimeUnit timeUnit){
            // Unlike connectionTimeout, no bounds are applied here. The millisecond value is cast
            // to int in build().
            readTimeout = timeUnit.toMillis(timeout);
            return this;
        }

        /**
         * When enabled, the library will automatically record views for your screens.
         * If you set this to false, you can record screen views yourself using
         * {@link BrasarioPX#screen(String)}.
         *
         * @param enabled true by default
         */
        public Builder recordScreenViews(boolean enabled){
            this.recordScreenViews = enabled;
            return this;
        }

        /**
         * If set then SDK will record user taps.
         *
         * @param enabled false by default
         */
        public Builder shouldTrackTapEvents(boolean enabled){
            this.trackTapEvents = enabled;
            return this;
        }

        /**
         * Tag for your client to differentiate from others in your app process.
         *
         * <p>
         * Must be called before {@link #build()} is called.
         */
        public Builder tag(String tag) {
            if (Utils.isNullOrEmpty(tag)) {
                throw new IllegalArgumentException("tag must not be null or empty.");
            }
            // The tag namespaces this client's preferences and is checked against clientTags in
            // build(), which falls back to the product id when no tag is set.
            this.tag = tag;
            return this;
        }

        /**
         * When enabled, the library will automatically record the following application lifecycle events:
         * Application Installed, Application Opened, Application Updated, Application Backgrounded.
         * @param enabled Whether application lifecycle events should be tracked. true by default
         */
        public Builder trackApplicationLifecycleEvents(boolean enabled){
            this.trackLifecycle = enabled;
            return this;
        }

        /**
         * When enabled, the library will track uncaught exceptions
         * @param enabled Whether exceptions should be tracked. false by default
         */
        public Builder trackApplicationCrash(boolean enabled){
            this.trackCrashes = enabled;
            return this;
        }

        /**
         * Create a {@link BrasarioPX} client.
         *
         * @see BrasarioPX#with(Context)
         */
        public BrasarioPX build() {

            // A client without its own tag is keyed by its product id, so two untagged clients for
            // the same product collide in the check below.
            if (Utils.isNullOrEmpty(tag)) {
                tag = productId;
            }
            // The tag is reserved before the rest of the client is assembled.
            synchronized (clientTags) {
                if (clientTags.contains(tag)) {
                    throw new IllegalStateException("Duplicate brasarioPX client created with tag: " + tag
                                + ". If you want to use multiple BrasarioPX clients, use a different productId or "
                                + "set a tag via the builder during construction.");
                }
                clientTags.add(tag);
            }

            if (logLevel == null){
                logLevel = LogLevel.NONE;
            }

            if (crypto == null) {
                crypto = Crypto.none();
            }

            // The constructor casts this factory to SessionManager.DefaultFactory, so any factory
            // set here must be of that type.
            if (settingsFactory == null){
                settingsFactory = SessionManager.DEFAULT_FACTORY;
            }

            // Becomes networkExecutor, on which settings downloads run. shutdown() stops it
            // because of its type.
            Utils.BackgroundExecutorService executor = new Utils.BackgroundExecutorService();

            ApiConfig config = new ApiConfig("https://collector.example");
            config.setProxy(proxy);
            // Timeouts are in milliseconds; the int cast keeps any value up to about 24 days.
            config.connectTimeout = (int) connectionTimeout;
            config.readTimeout = (int) readTimeout;

            EventLoop eventLoop = new EventLoop();
            JsonParser jsonParser = JsonParser.INSTANCE;

            ApiClient apiClient = new ApiClient(productId, config);

            // A ClassCastException is thrown if the application context is not an Application.
            Application application = (Application) context.getApplicationContext();
            // The settings cache and the enabled flag are both namespaced by the tag. The flag
            // reads as true until it is first written.
            RemoteSettings.Cache settingsProvider =
                new RemoteSettings.Cache(application, jsonParser, tag);
            BooleanPreference enabledSetting =
                new BooleanPreference(Utils.getSharedPreferences(application, tag), "enabled", true);

            Logger logger = Logger.with(logLevel);
            String deviceId;
            SharedPreferences sharedPreferences = Utils.getSharedPreferences(context, tag);
            Context ctx = context;
            
            // Fallback order: ANDROID_ID, then Build.SERIAL, then the telephony device id (which
            // needs READ_PHONE_STATE and the telephony feature). Last comes a random UUID stored
            // under brasario_device_id, so it stays the same across launches.
            if (deviceIdEnabled){
                deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (Utils.isNullOrEmpty(deviceId)
                        || "9774d56d682e549c".equals(deviceId)
                        || "unknown".equals(deviceId)
                        || "000000000000000".equals(deviceId)) {
                    // Missing or placeholder Android ID: fall back to the serial number.
                    deviceId = Build.SERIAL;
                    if (Utils.isNullOrEmpty(deviceId)){
                        // Then to the telephony device id, then to a stored random id.
                        if ((ctx.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                                == PackageManager.PERMISSION_GRANTED)
                                && ctx.getPackageManager()
                                .hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                            TelephonyManager tm =
                                    (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                            // getDeviceId may also return null or an empty value, which falls
                            // through to the stored id below.
                            deviceId = tm.getDeviceId();

                        }
                        if (Utils.isNullOrEmpty(deviceId)){
                            deviceId = sharedPreferences.getString("brasario_device_id", null);
                            if (deviceId == null){
                                deviceId = UUID.randomUUID().toString();
                                sharedPreferences.edit().putString("brasario_device_id", deviceId).apply();
                            }
                        }
                    }
                }
            } else {
                // With collection disabled, the hardware lookups are skipped and the stored random
                // id is used. This is the same preference key the enabled path falls back to.
                deviceId = sharedPreferences.getString("brasario_device_id", null);
                if (deviceId == null){
                    deviceId = UUID.randomUUID().toString();
                    sharedPreferences.edit().putString("brasario_device_id", deviceId).apply();
                }
            }

            // dispatchEvent copies this device context into every payload.
            DeviceContext deviceContext = DeviceContext.create(application, deviceId);


            // dispatchEvent waits on this latch for up to 15 seconds before it builds each
            // payload. Counting it down at once when the advertising id client class is absent
            // means events are not delayed.
            CountDownLatch advertisingIdLatch = new CountDownLatch(1);
            if (Utils.isOnClassPath("com.google.android.gms.ads.identifier.AdvertisingIdClient")) {
                new AdvertisingIdTask(deviceContext, advertisingIdLatch, logger).execute(
                        application);
            } else {
                logger.debug("Not collecting advertising ID because com.google.android.gms.ads.identifier.AdvertisingIdClient was not found on the classpath.");
                advertisingIdLatch.countDown();
            }

            // Only the engagement integration is registered; IntegrationModuleFactory wraps the
            // list below.
            List<Integration.Factory> integrationFactories= new ArrayList<Integration.Factory>(1);
            integrationFactories.add(EngagementIntegration.FACTORY);

            // Single-thread executor that becomes eventExecutor. Queued identify, screen, custom
            // and app events, and the startup settings task, therefore run one at a time in
            // submission order.
            ExecutorService executorService = Executors.newSingleThreadExecutor();

            // The constructor creates the modules in this order, and every dispatch and lifecycle
            // callback visits them in this order.
            List<Module.Factory> coreModules = new ArrayList<Module.Factory>(3);
            coreModules.add(IntegrationModuleFactory.create(integrationFactories));
            coreModules.add(new EngagementModuleFactory());
            coreModules.add(new InteractionModuleFactory());

            // The default UI delegate and the client share the same AppState, so both see the
            // current screen and activity.
            AppState activityState = new AppState();

            // Arguments must follow the constructor's order. productId fills the apiKey parameter,
            // and the tag becomes productTag.
            return new BrasarioPX(context, executor, eventLoop, deviceContext, logger, tag, Collections.unmodifiableList(coreModules), activityState, apiClient, jsonParser, settingsProvider, productId, flushQueueSize, flushInterval, executorService, trackLifecycle, trackCrashes, recordScreenViews, trackTapEvents, advertisingIdLatch, enabledSetting, crypto, settingsFactory, new DefaultUiDelegate(activityState));
        }



    }

    /**
     * Lazily builds the shared client from the product id in the brasario_px_product_id string
     * resource, falling back to manifest meta-data with the same key. Double-checked locking on
     * the volatile field means the client is created only once.
     */
    public static BrasarioPX with(Context context) {
        if (instance == null) {
            // A context is required only when the singleton is first created. Later calls return
            // the existing client without looking at it.
            if (context == null) {
                throw new IllegalArgumentException("Context must not be null.");
            }
            synchronized (BrasarioPX.class) {
                if (instance == null) {
                    // Product id from resources, falling back to the manifest meta-data.
                    String productId = Utils.getResourceString(context, "brasario_px_product_id");
                    // An empty resource falls back to the manifest meta-data. If neither source
                    // holds an id, the Builder constructor throws because no handler is given.
                    if (TextUtils.isEmpty(productId)) {
                        try {
                            productId = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData
                                    .getString("brasario_px_product_id");
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                            productId = null;
                        }
                    }
                    Builder builder = new Builder(context, productId);
                    try {
                        String packageName = context.getPackageName();
                        // Debuggable apps log at INFO. For other apps the level stays unset, and
                        // build() uses NONE.
                        if ((context.getPackageManager().getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                            builder.logLevel(LogLevel.INFO);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    instance = builder.build();
                }
            }
        }
        return instance;
    }

    /**
     * Must run before the first with() call for with() to return this client instead of building
     * one. A second call throws.
     */
    public static void setSingletonInstance(BrasarioPX px) {
        synchronized (BrasarioPX.class) {
            if (instance != null) {
                throw new IllegalStateException("Singleton instance already exists.");
            }
            instance = px;
        }
    }

    /** Enables or disables event publishing. */
    public void setEnable(boolean enabled) {
        // The choice is persisted, so it survives restarts, and it is mirrored into the
        // activityState snapshot.
        if (!isValid) {
            logger.error(null, "Client is invalid. look above to find out why");
            return;
        }
        BooleanPreference enabledSetting = this.enabledSetting;
        enabledSetting.preferences.edit().putBoolean(enabledSetting.key, enabled).apply();
        AppState.Snapshot current = activityState.current;
        activityState.current =
            new AppState.Snapshot(
                enabled, current.screen, current.activity());

        // Enabling installs the crash handler only if the settings and the builder also allow
        // crash tracking. Disabling restores the wrapped handler, but only when ours is still the
        // default.
        if (enabled) {
            installCrashHandler();
        } else {
            Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
            if (currentHandler instanceof CrashHandler) {
                Thread.setDefaultUncaughtExceptionHandler(((CrashHandler) currentHandler).previousHandler);
            }
        }
    }

    /** Check whether publishing has been enabled. */
    public boolean enabled() {
        // An invalid client reports disabled. Otherwise the persisted flag is read on every call.
        if (!isValid) { return false; }
        return enabledSetting.get();
    }

    public void addUiDelegate(final UIDelegate uiDelegate){
        uiDelegateManager.add(uiDelegate);
    }

    /**
     * Delegates are keyed by their container view class, so this removes whichever delegate is
     * registered for that class.
     */
    public void removeUiDelegate(final UIDelegate uiDelegate){
        if (uiDelegate != null) {
            uiDelegateManager.delegates.remove(uiDelegate.getContainerViewClass());
        }
    }

    /**
     * Clears this tag's preferences file, forgets the session, server user id and identify id, and
     * writes a fresh visitor id, so the next event starts as a new anonymous visitor. Each module
     * then receives Reset, including disabled ones, unlike with flush.
     */
    public void reset() {
        if (!isValid) {
            logger.error(null, "Client is invalid. look above to find out why");
            return;
        }
        Utils.getSharedPreferences(application, productTag).edit().clear().apply();
        SessionManager sessionManager = this.sessionManager;
        sessionManager.session = null;
        sessionManager.serverUserId = null;
        sessionManager.identifyId = null;
        SharedPreferences.Editor editor = sessionManager.preferences.edit();
        editor.remove("px-session-id").remove("px-session-timestamp").remove("px-brasario-id").remove("px-identify-id")
                .remove("px-visitor-id");
        // The new visitor id is assigned to the session manager and persisted in the same edit.
        editor.putString("px-visitor-id", sessionManager.visitorId = UUID.randomUUID().toString());
        editor.apply();
        List<Module> modules = this.modules;
        if (modules != null) {
            for (Module m : modules) {
                m.handle(Module.Command.Reset);
            }
        }
    }

    public void flush() {
        flush((ExceptionHandler)null);
    }

    /** Flush the event queue. */
    public void flush(ExceptionHandler handler) {
        // Sends Flush only to enabled modules. After shutdown, ensureNotShutdown throws, and the
        // error goes to the log and the handler.
        if (!isValid) {
            logger.error(null, "Client is invalid. look above to find out why");
            return;
        }
        try {
            ensureNotShutdown();
        
            if (modules != null) {
                for (final Module m : modules) {
                    if (m.isEnabled()) {
                        m.handle(Module.Command.Flush);
                    }
                }
            }
        } catch (Exception ex) {
            reportError(handler, "flush", new ValueMap(), ex);
        }
    }

    /** Stop all event processing. */
    public void shutdown(){shutdown((ExceptionHandler)null);}
    
    /** Stop all event processing. */
    public void shutdown(ExceptionHandler handler) {
        if (!isValid) {
            logger.error(null, "Client is invalid. look above to find out why");
            return;
        }
        
        try {
            // The singleton from with() or setSingletonInstance lives as long as the process, so a
            // request to stop it is reported as an error instead.
            if (this == instance) {
                throw new UnsupportedOperationException(
                        "Default singleton instance cannot be shutdown.");
            }
            // A second call returns here, so modules receive Shutdown only once.
            if (isShutdown) return;
            
            if (modules != null) {
                for (final Module m : modules)
                    m.handle(Module.Command.Shutdown);
            }

            // Lifecycle callbacks are unregistered before the executors stop, so activity events
            // no longer add work to them.
            application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            // eventExecutor.shutdown() lets already submitted events finish but rejects new ones.
            // networkExecutor is stopped only when it is the SDK's own background executor.
            // Quitting settingsThread drops any queued settings refresh.
            eventExecutor.shutdown();
            if (networkExecutor instanceof Utils.BackgroundExecutorService) {
                networkExecutor.shutdown();
            }
            eventLoop.thread.quit();
            settingsThread.quit();
            isShutdown = true;
            synchronized (clientTags) {
                // Frees the tag so a new client can be built with it.
                clientTags.remove(productTag);
            }
        } catch (Exception ex) {
            reportError(handler, "shutdown", new ValueMap(), ex);
        }
    }

    /** Returns the {@link Application} used to create this client. */
    public Application getApplication() {
        return application;
    }

    /** Returns the {@link Logger} for this client instance using the specified subName */
    public Logger logger(String subname) {
        return logger.subLog(subname);
    }

    /** Returns the {@link LogLevel} being used by this client instance. */
    public LogLevel getLogLevel() {
        return logger.logLevel;
    }

    /** {@link #identify(User, Account)} with null account.*/
    public void identify(User user) {
        identify(user, null, null);
    }

    /** {@link #identify(User, ExceptionHandler)} with null account.*/
    public void identify(User user, ExceptionHandler handler) {
        identify(user, null, handler);
    }

    /** {@link #identify(User, Account, ExceptionHandler)} with name user as parameter*/
    public void identify(String username){
        // Any exception, including one from the User constructor, is dropped without logging; the
        // overload that takes a handler reports it.
        try {
            identify(new User(username), null, null);
        } catch (Exception ex) {
        }
    }

    /** {@link #identify(User, Account, ExceptionHandler)} with name user as parameter*/
    public void identify(String username, ExceptionHandler handler){
        try {
            identify(new User(username), null, handler);
        } catch (Exception ex) {
            ValueMap valueMap = new ValueMap();
            valueMap.put("user", null);
            valueMap.put("account", null);
            reportError(handler, "identify", valueMap, ex);
        }
    }

    /** {@link #identify(User, Account, ExceptionHandler)} without handler*/
    public void identify(User user, Account account) {
        identify(user, account, null);
    }

    /**
     * Associate all future calls with a given user.
     */
    public void identify(final User user, final Account account, final ExceptionHandler handler) {
        if (!isValid) {
            logger.error(null, "Client is invalid. look above to find out why");
            return;
        }
        try {

            // When remote tracking is off, the call does nothing and reports nothing.
            if (settings.tracking().isEnabled()) {
                ensureNotShutdown();

                // Checks run on the caller thread so failures reach the handler; the event itself
                // is built later on the event executor.
                if (Utils.isNullOrEmpty(user) || Utils.isNullOrEmpty(user.identifyId())){
                    throw new IllegalArgumentException("User identify Id must be provided.");
                }
                if (account != null) {
                    if (Utils.isNullOrEmpty(account.id())) {
                        throw new IllegalArgumentException(
                            "Account Id must be provided when using account.");
                    }
                }

                eventExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Tracking is checked again because settings may be replaced between
                            // submit and run.
                            if (!settings.tracking().isEnabled()) return;
                            IdentifyEvent.Builder i = new IdentifyEvent.Builder();

                            Utils.assertNotNull(user, "user");
                            // The copies are taken when the task runs, so changes the caller makes
                            // before then are included. dispatchEvent later compares the identify
                            // id with the stored one.
                            i.user = user.unmodifiableCopy();
                            if (account != null){
                                Utils.assertNotNull(account, "account");
                                i.account = account.unmodifiableCopy();
                            }
                            dispatchEvent(i);
                        } catch (Exception ex) {
                            logger.error(ex, "Error sending Identify Event");
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ValueMap valueMap = new ValueMap();
            valueMap.put("user", user);
            valueMap.put("account", account);
            reportError(handler, "identify", valueMap, ex);
        }
    }


    /** {@link #screen(ScreenEventData, ExceptionHandler)} without handler*/
    public void screen(ScreenEventData eventData) {
        sendScreenEvent(eventData, false, null);
    }

    /** The screen methods let you record whenever a user sees a screen in your mobile app.*/
    public void screen(final ScreenEventData eventData, final ExceptionHandler handler) {
        sendScreenEvent(eventData, false, handler);
    }

    /** derived from {@link #screen(ScreenEventData, ExceptionHandler)} */
    public void screen(String screenName) {
        screen(screenName, (Map<String, Object>) null);
    }

    /** derived from {@link #screen(ScreenEventData, ExceptionHandler)} */
    public void screen(String screenName, ExceptionHandler handler) {
        screen(screenName, (Map<String, Object>) null, handler);
    }

    /** derived from {@link #screen(ScreenEventData, ExceptionHandler)} */
    public void screen(String screenName, Map<String, Object> properties) {
        try {
            // Exceptions caught here can only come from building ScreenEventData, because
            // sendScreenEvent catches its own. They are logged without a callback.
            sendScreenEvent(new ScreenEventData(screenName).putProperties(properties), false, null);
        } catch (Exception ex){
            reportError(null, "screen", new ValueMap(), ex);
        }
    }

    /** derived from {@link #screen(ScreenEventData, ExceptionHandler)} */
    public void screen(String screenName, Map<String, Object> properties, ExceptionHandler handler) {
        try {
            sendScreenEvent(new ScreenEventData(screenName).putProperties(properties), false, handler);
        } catch (Exception ex) {
            ValueMap valueMap = new ValueMap();
            valueMap.put("eventData", null);
            reportError(handler, "screen", valueMap, ex);
        }
    }

    /**
     * trackImplicitScreen is true only for screens recorded by onActivityStarted. Such events are
     * marked automatic, and they are dropped when the task runs if auto-capture or its pages flag
     * is off.
     */
    public final void sendScreenEvent(final ScreenEventData screenEventData, final boolean trackImplicitScreen, final ExceptionHandler handler) {
        if (!isValid) {
            logger.error(null, "Client is invalid. look above to find out why");
            return;
        }
        try {
            if (settings.tracking().isEnabled()) {
                ensureNotShutdown();

                if (Utils.isNullOrEmpty(screenEventData) || Utils.isNullOrEmpty(screenEventData.screenName())) {
                    throw new IllegalArgumentException("Name must be provided.");
                }

                // The current screen is replaced synchronously, before the event is queued. Events
                // dispatched afterwards carry its properties even if this screen event is later
                // dropped.
                AppState.Snapshot current = activityState.current;
                activityState.current =
                        new AppState.Snapshot(
                                current.enabled, screenEventData, current.activity());

                eventExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!settings.tracking().isEnabled()) return;
                            if (trackImplicitScreen) {
                                RemoteSettings.AutoCapture autoCapture = settings.tracking().autoCapture();
                                if (!autoCapture.isEnabled() || !autoCapture.getBoolean("pages", true)) return;
                            }

                            ScreenEvent.Builder s = new ScreenEvent.Builder();
                            Utils.assertNotNull(screenEventData, "ScreenEventData");
                            s.screen = screenEventData;

                            if (trackImplicitScreen) {
                                // Mark this screen view as automatic if necessary.
                                s.markAutomatic();
                            }

                            // Modules hear about the screen only after its event has been
                            // dispatched, on the event executor thread.
                            dispatchEvent(s);

                            if (modules != null) {
                                for (final Module m : modules) {
                                    try {
                                        if (m.isEnabled())
                                        m.onScreen(screenEventData);
                                    } catch (final Throwable e) {
                                    }
                                }
                            }
                            
                        } catch (Exception ex) {
                            logger.error(ex, "Error sending Screen Event");
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ValueMap valueMap = new ValueMap();
            valueMap.put("eventData", screenEventData);
            reportError(handler, "screen", valueMap, ex);
        }
    }

    /** {@link #custom(String, Map, ExceptionHandler)} with properties as null*/
    public void custom(String event) {
        sendCustomEvent(event, null, false, null);
    }

    /** derived from {@link #custom(String, Map, ExceptionHandler)} */
    public void custom(String event, ExceptionHandler handler) {
        sendCustomEvent(event, null, false, handler);
    }

    /** derived from {@link #custom(String, Map, ExceptionHandler)} */
    public void custom(String event, Map<String, Object> properties) {
        sendCustomEvent(event, properties, false, null);
    }

    /**
     * Record the action your users perform. Every action triggers an event, which also has
     * properties you can provide.
     */
    public void custom(String event, Map<String, Object> properties, ExceptionHandler handler) {
        sendCustomEvent(event, properties, false, handler);
    }

    /**
     * Follows the same flow as sendScreenEvent: the tracking, shutdown and name checks run on the
     * caller thread, and building and dispatch run on the event executor.
     */
    public final void sendCustomEvent(final String event, final Map<String, Object> properties, final boolean trackImplicitEvent, final ExceptionHandler handler) {
        if (!isValid) {
            logger.error(null, "Client is invalid. look above to find out why");
            return;
        }
        try {
            if (settings.tracking().isEnabled()) {
                ensureNotShutdown();
                if (Utils.isNullOrEmpty(event)) {
                    throw new IllegalArgumentException("EventName must not be null or empty.");
                }

                eventExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!settings.tracking().isEnabled()) return;
                            CustomEvent.Builder evt = new CustomEvent.Builder(event);
                            if (properties != null) {
                                Utils.assertNotNull(properties, "properties");
                                // The properties are copied when the task runs, not when custom is
                                // called, so the caller's map must stay unchanged until then.
                                // Insertion order is kept.
                                evt.properties = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(properties));
                            }
                            if (trackImplicitEvent) {
                                // Mark this event as automatic if necessary.
                                evt.markAutomatic();
                            }

                            dispatchEvent(evt);
                        } catch (Exception ex) {
                            logger.error(ex, "Error sending Custom Event");
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ValueMap valueMap = new ValueMap();
            valueMap.put("eventName", event);
            valueMap.put("properties", properties);
            reportError(handler, "custom", valueMap, ex);
        }
    }

    /**
     * dispatchEvent merges this context into the properties of every payload it builds from now
     * on, including events already queued. Passing null stops the merging.
     */
    public void setGlobalContext(GlobalContextData newContext) {
        if (!isValid) {
            logger.error(null, "Client is invalid. look above to find out why");
            return;
        }

        globalContext = newContext;

    }

    public GlobalContextData getGlobalContext() {return this.globalContext;}

    public final Application application;
    public final DeviceContext deviceContext;
    public final boolean isValid;

    public final Crypto crypto;

    // Non-null only until the constructor has finished; events are buffered here meanwhile.
    public ArrayBlockingQueue<Payload> pendingEvents = new ArrayBlockingQueue<Payload>(50);
    public boolean pendingFlag = false;


    public final UiDelegateManager uiDelegateManager;

    public EngagementCallbacks engagementCallbacks;

    // Session Manager
    public SessionManager sessionManager;

    /**
     * Null until the constructor creates the modules, and it stays null for an invalid client,
     * which is why the loops check it.
     */
    public List<Module> modules = null;

    public GlobalContextData globalContext;
    /**
     * Holds a Snapshot of the enabled flag, the current screen and the current activity. Writers
     * replace the whole snapshot rather than changing it.
     */
    public AppState activityState;
    public final boolean trackTapEvents;
    public final boolean trackAppLifecycle;
    /**
     * Set by trackAppOpened. The first start sends APP_OPENED with fromBackground false; later
     * opens are sent only on return from background.
     */
    public boolean appOpenedSent = false;
    public final BooleanPreference enabledSetting;

    public final long flushInterval;
    public final int flushQueueSize;
    /**
     * Single-thread executor from build(). All event tasks and the startup settings task run on it
     * in submission order.
     */
    public final ExecutorService eventExecutor;
    public final EventLoop eventLoop;
    /**
     * build() counts it down at once when the advertising id client class is absent. dispatchEvent
     * waits on it for up to 15 seconds.
     */
    public final CountDownLatch advertisingIdLatch;
    /**
     * The constructor sets it to an empty map, and the startup task and SettingsRefreshTask
     * replace it. Most event paths read tracking() from it.
     */
    public RemoteSettings settings;
    public Handler settingsHandler;
    // Number of started activities from this application
    public int startedActivityCount;

    /**
     * Volatile so that ensureNotShutdown on any thread sees the flag set by shutdown().
     */
    public volatile boolean isShutdown;

    /**
     * Null for an invalid client. It is registered in the constructor and unregistered by
     * shutdown().
     */
    public final Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    public static boolean setPendingFlag(BrasarioPX px, boolean flag){
        px.pendingFlag = flag;
        return flag;
    }

    public BrasarioPX(Context context, ExecutorService networkExecutor,
                EventLoop eventLoop, final DeviceContext deviceContext, Logger logger, final String productTag, final List<Module.Factory> moduleFactories, final AppState activityState, ApiClient apiClient, JsonParser jsonParser, RemoteSettings.Cache settingsProvider, String apiKey, int flushQueueSize, long flushInterval, ExecutorService executorService, final boolean trackAppLifecycle, boolean trackCrashes, final boolean recordScreenViews, boolean trackTapEvents, CountDownLatch advertisingIdLatch, BooleanPreference enabledSetting, Crypto crypto, SessionManager.Factory sessionManagerFactory, UIDelegate uiDelegate) {
        // The key must match the whole pattern: AP-abc123-3 and AP-abc123-3-7 pass, AP-abc123-4
        // fails. A failing key leaves the client inert.
        isValid=Pattern.compile("^(AP)-([a-zA-Z0-9]+)-(3-[0-9]|3)$").matcher(apiKey).find();
        // Application
        application = ((context.getApplicationContext() == null) ?
                (Application) context : (Application) context.getApplicationContext());

        this.networkExecutor = networkExecutor;
        this.eventLoop = eventLoop;
        this.deviceContext = deviceContext;
        this.logger = logger;
        this.productTag = productTag;
        this.apiClient =apiClient;
        this.jsonParser = jsonParser;
        this.settingsProvider = settingsProvider;
        this.apiKey = apiKey;
        this.flushQueueSize = flushQueueSize;
        this.flushInterval = flushInterval;
        this.advertisingIdLatch = advertisingIdLatch;
        this.enabledSetting = enabledSetting;
        this.eventExecutor = executorService;
        this.crypto = crypto;
        this.trackAppLifecycle = trackAppLifecycle;
        this.trackCrashes = trackCrashes;
        this.trackTapEvents = trackTapEvents;
        this.activityState = activityState;
        // The snapshot starts from the persisted enabled flag.
        activityState.setEnabled(enabledSetting.get());
        this.uiDelegateManager = new UiDelegateManager(activityState);
        this.uiDelegateManager.add(uiDelegate);

        this.engagementCallbacks = new EngagementCallbacks();

        // An invalid client stops here with no modules, settings, session manager or lifecycle
        // callbacks. identify, screen, custom, flush, shutdown and the other methods that use
        // these fields check isValid first and log instead.
        if (!isValid) {
            logger.error(null, "Invalid: Cannot initialize with invalid API Key " + apiKey);
            this.settingsHandler = null;
            this.settingsThread = null;
            this.lifecycleCallbacks = null;
            return;
        }

        if (apiClient != null) {
            apiClient.setListener(new ApiClient.Listener() {
            });
        }

        // Legacy values are copied into the tag's preferences before anything else in the
        // constructor reads preferences.
        migrateSharedPreferences();

        // The field is still null here, so it always becomes an empty map. The cached settings
        // loaded below go only to the session manager and the modules.
        if (this.settings == null)
            this.settings = new RemoteSettings(new LinkedHashMap<String, Object>());

        // A factory that is not a SessionManager.DefaultFactory causes a ClassCastException.
        SessionManager createdSessionManager = ((SessionManager.DefaultFactory) sessionManagerFactory).create(application, this.productTag);
        createdSessionManager.addListener(engagementCallbacks);
        sessionManager = createdSessionManager;

        RemoteSettings initialSettings = this.settings;
        if (this.settingsProvider != null && initialSettings.isEmpty()) {
            initialSettings = (RemoteSettings) this.settingsProvider.load();
        }
        sessionManager.applySettings(initialSettings);

        // core event payload processors
        modules = new ArrayList<Module>(3);
        for (Module.Factory factory : moduleFactories) {
            modules.add(factory.create(initialSettings, this, this.activityState));
        }

        // Drains events buffered before the modules existed. peek comes before poll because
        // forwardEvent delivers only events it still finds in the queue. Once the queue is set to
        // null, every event is delivered directly.
        if(pendingEvents != null){
            while (!pendingEvents.isEmpty()) {
                forwardEvent(pendingEvents.peek());
                pendingEvents.poll();
            }
            pendingEvents = null;
        }


        // Dedicated thread for scheduled refreshes; scheduleSettingsUpdate posts to
        // settingsHandler on its looper.
        settingsThread = new HandlerThread("settings-update");
        settingsThread.start();
        settingsHandler = new Handler(settingsThread.getLooper());

        // Load cached settings, refresh them from the server when missing or stale.
        eventExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Example: a cached timestamp of 1,000,000 ms with no refreshInterval makes the
                // next refresh due at 1,600,000 ms. At or after that time a fetch is tried, and
                // its result replaces the cache only if it is not empty. The fetch blocks this
                // executor thread, so events queued meanwhile wait.
                BrasarioPX px = BrasarioPX.this;
                RemoteSettings loaded = (RemoteSettings) px.settingsProvider.load();
                if (Utils.isNullOrEmpty(loaded)) {
                    loaded = px.fetchSettings();
                } else if (px.getNextRefreshTime(loaded) <= System.currentTimeMillis()) {
                    RemoteSettings fetched = px.fetchSettings();
                    if (!Utils.isNullOrEmpty(fetched)) {
                        loaded = fetched;
                    }
                }
                if (Utils.isNullOrEmpty(loaded)) {
                    loaded = new RemoteSettings(new LinkedHashMap<String, Object>());
                }
                px.settings = loaded;
                MAIN_HANDLER.post(new ApplySettingsTask(BrasarioPX.this));
            }
        });

        logger.verbose("Created BrasarioPX client for project with tag:%s.", productTag);

        // These callbacks drive app lifecycle events, automatic screens, tap tracking and module
        // notifications. They keep startedActivityCount and intent extras up to date so that no
        // activity is counted twice.
        lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

            public final AtomicBoolean firstActivityCreated =
                    new AtomicBoolean(false);

            @Override
            public void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {
                if (activity != null) {
                    // onActivityDestroyed removes this created-handled extra.
                    activity.getIntent().putExtra("px_activity_created_handled", true);
                }
                // Records only the first created activity; onActivityResumed later overwrites it
                // with the resumed one.
                if (activityState.current.activity() == null) {
                    AppState.Snapshot current = activityState.current;
                    activityState.current =
                            new AppState.Snapshot(
                                    current.enabled, current.screen, activity);
                }

                //use this place as lifecycle entry point of application
                if (!firstActivityCreated.getAndSet(true)) {
                    if (trackAppLifecycle) {
                        BrasarioPX px = BrasarioPX.this;
                        PackageInfo info = getAppPackageInfo(px.application);
                        String version = info.versionName;
                        int build = info.versionCode;

                        // Get the stored previous version and build, if it exists.
                        SharedPreferences sharedPreferences = Utils.getSharedPreferences(px.application, px.productTag);
                        // Example: with no stored build, APP_INSTALLED is sent. With stored build
                        // 5 and current build 6, APP_UPDATED is sent with the previous version and
                        // build 5. Equal builds send nothing. In all three cases the current
                        // values are then stored.
                        String previousVersion = sharedPreferences.getString("version", null);
                        int previousBuild = sharedPreferences.getInt("build", -1);
                        if (previousBuild == -1) {
                            // If there is no previous build known, infer that this app is newly installed.
                            if (px.trackAppLifecycle) {
                                px.sendAppEvent(Payload.Type.APP_INSTALLED, new EventProperties().putValue("version", version)
                                        .putValue("build", Integer.valueOf(build)));
                            }
                        } else if (build != previousBuild) {
                            if (px.trackAppLifecycle) {
                                // If there is a previous build known and it is different, we know that it is updated.
                                px.sendAppEvent(Payload.Type.APP_UPDATED, new EventProperties().putValue("version", version)
                                        .putValue("build", Integer.valueOf(build))
                                        .putPreviousVersion(previousVersion)
                                        .putPreviousBuild(previousBuild));
                            }
                        }

                        // Save the new values in the cache.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("version", version);
                        editor.putInt("build", build);
                        editor.apply();
                    }
                }

                notifyModules(Module.LifecycleEvent.ActivityCreated, activity, savedInstanceState);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // onActivityStopped sets this flag when the activity stopped for a configuration
                // change. The recreated activity's start then skips app-opened, counting and
                // automatic screen tracking, but modules are still notified.
                boolean isFromRestart = activity != null && activity.getIntent() != null && activity.getIntent().getBooleanExtra("com.brasario.px.mobile.isFromRestart", false);
                if (!isFromRestart) {
                    BrasarioPX px = BrasarioPX.this;
                    if (!px.appOpenedSent) {
                        // The background check runs before this activity is counted, so a count of
                        // 0 means the app is returning from background.
                        trackAppOpened(px, false);
                    } else {
                        if(isInBackground(px)){
                            trackAppOpened(BrasarioPX.this, true);
                        }
                    }

                    // The started-handled extra keeps one activity from being counted twice;
                    // onActivityStopped removes it when it decrements the count.
                    if (activity != null && activity.getIntent() != null && !activity.getIntent().getBooleanExtra("px_activity_started_handled", false)) {
                        BrasarioPX.this.startedActivityCount++;
                    }

                    if(px.trackTapEvents) {
                        px.uiDelegateManager.startTrackingUserInteractions(px.engagementCallbacks, activity);
                    }

                    // An empty listener list when modules exist, otherwise null.
                    // WindowCallbackInstaller wraps the window callback, and onActivityStopped
                    // unwraps it.
                    List<WindowListener> windowListeners;
                    if(px.modules != null){
                        windowListeners = new ArrayList<WindowListener>();
                    } else {
                        windowListeners = null;
                    }
                    WindowCallbackInstaller.install(activity, windowListeners);

                    // automatic screen tracking
                    RemoteSettings.AutoCapture autoCapture = BrasarioPX.this.settings.tracking().autoCapture();
                    // Requires remote auto-capture with pages (default true) and recordScreenViews
                    // from the builder. sendScreenEvent checks auto-capture again when its task
                    // runs.
                    if (autoCapture.isEnabled() && autoCapture.getBoolean("pages", true) && recordScreenViews) {
                        PackageManager packageManager = activity.getPackageManager();
                        try {
                            // The screen name is the activity's manifest label. A missing activity
                            // entry becomes an AssertionError.
                            ActivityInfo activityInfo = packageManager.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
                            CharSequence activityLabel = activityInfo.loadLabel(packageManager);

                            Intent intent = activity.getIntent();

                            ScreenEventData eventData = new ScreenEventData(activityLabel.toString())
                                    .putScreenClass(activity.getClass().getName());
                            // Add the intent data if applicable
                            if (intent != null) {
                                eventData.putIntentAction(intent.getAction());
                                Uri data = intent.getData();
                                if (data != null) {
                                    eventData.putIntentData(data.toString());
                                }
                                Bundle extras = intent.getExtras();
                                // Set the intent extras as event properties.
                                if (extras != null && !extras.isEmpty()) {
                                    // Every extra becomes a screen property under its own key,
                                    // including the px_ and com.brasario flags this class has
                                    // already stored on the intent.
                                    ValueMap properties = new ValueMap();
                                    for (String key : extras.keySet()) {
                                        properties.put(key, extras.get(key));
                                    }
                                    eventData.putProperties(properties);
                                }
                            }
                            px.sendScreenEvent(eventData, true, null);
                        } catch (PackageManager.NameNotFoundException e) {
                            throw new AssertionError("Activity Not Found: " + e.toString());
                        }
                    }

                    if (activity != null) {
                        activity.getIntent().putExtra("px_activity_started_handled", true);
                    }
                }
                notifyModules(Module.LifecycleEvent.ActivityStarted, activity, null);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (activity != null) {
                    activity.getIntent().putExtra("px_activity_resumed_handled", true);
                }

                // Mark this as the resumed activity.
                AppState.Snapshot current = activityState.current;
                activityState.current =
                        new AppState.Snapshot(
                                current.enabled, current.screen, activity);

                notifyModules(Module.LifecycleEvent.ActivityResumed, activity, null);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Modules hear about the stop before the window callback is unwrapped.
                notifyModules(Module.LifecycleEvent.ActivityStopped, activity, null);

                // restore the original window callback
                Window window = activity.getWindow();
                if (window != null) {
                    Window.Callback callback = window.getCallback();
                    if (callback instanceof WindowCallbackWrapper) {
                        WindowCallbackWrapper cb = (WindowCallbackWrapper) callback;
                        // The original callback is restored and the wrapper is emptied, so it
                        // holds no listeners or delegate once the activity stops.
                        window.setCallback(cb.delegate);
                        cb.listeners.clear();
                        cb.delegate = null;
                    }
                }

                Intent activityIntent = activity.getIntent();
                // Only decrement for activities counted in onActivityStarted, so the counter never goes negative.
                // A configuration change keeps the count, since the recreated activity is not counted again.
                boolean isStartHandled = activityIntent.getBooleanExtra("px_activity_started_handled", false);
                if (isStartHandled && !activity.isChangingConfigurations()) {
                    BrasarioPX.this.startedActivityCount--;
                    activityIntent.removeExtra("px_activity_started_handled");
                    activityIntent.removeExtra("com.brasario.px.mobile.isEngagementFromRestart");
                }

                // On a configuration change, restart flags are set so the recreated activity's
                // start is skipped. Otherwise the flags are cleared, and APP_BACKGROUNDED is sent
                // when no started activity is left. The flags are written only when the intent has
                // extras.
                boolean isChangingConfig = activity.isChangingConfigurations();
                if (isChangingConfig) {
                    if (activityIntent.getExtras() != null) {
                        activityIntent.putExtra("com.brasario.px.mobile.isFromRestart", true);
                        activityIntent.putExtra("com.brasario.px.mobile.isEngagementFromRestart", true);
                    }
                } else {
                    if (activityIntent.getExtras() != null) {
                        activityIntent.putExtra("com.brasario.px.mobile.isFromRestart", false);
                        activityIntent.putExtra("com.brasario.px.mobile.isEngagementFromRestart", false);
                        activityIntent.putExtra("com.brasario.px.mobile.isInFullScreen", false);
                    }

                    BrasarioPX px = BrasarioPX.this;
                    // Example: with two activities started, the count is 2. Stopping one leaves 1
                    // and sends nothing; stopping the second reaches 0 and sends APP_BACKGROUNDED.
                    if (px.startedActivityCount == 0) {
                        px.sendAppEvent(Payload.Type.APP_BACKGROUNDED, null);
                    }
                }
            }

            // Calls each enabled module in list order and swallows anything it throws, so one
            // failing module stops neither the others nor the callback.
            public final void notifyModules(Module.LifecycleEvent eventType, Activity activity, Bundle outState) {
                List<Module> modules = BrasarioPX.this.modules;
                if (modules != null) {
                    for (Module module : modules) {
                        try {
                            if (module.isEnabled()) {
                                module.onLifecycleEvent(eventType, activity, outState);
                            }
                        } catch (final Throwable e){
                        }
                    }
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                notifyModules(Module.LifecycleEvent.ActivityDestroyed, activity,null);
                if (activity != null && activity.getIntent() != null)
                    activity.getIntent().removeExtra("px_activity_created_handled");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity != null) {
                    // Clears the resumed-handled flag that onActivityResumed sets.
                    activity.getIntent().removeExtra("px_activity_resumed_handled");
                }
                notifyModules(Module.LifecycleEvent.ActivityPaused, activity,null);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outstate) {
                notifyModules(Module.LifecycleEvent.ActivitySaveInstanceState, activity, outstate);
            }
        };
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);

        // install the crash handler
        installCrashHandler();

        // send a crash report if is there and the app was restarted
        restoreCrashReport();

        // replay the lifecycle for an activity used as the creating context
        if (context instanceof Activity) {
            // The creating activity was created, started and resumed before the callbacks were
            // registered, so those three calls are replayed in that order.
            Activity activity = (Activity) context;
            lifecycleCallbacks.onActivityCreated(activity, null);
            lifecycleCallbacks.onActivityStarted(activity);
            lifecycleCallbacks.onActivityResumed(activity);
        }


    }

    /**
     * Throws IllegalStateException after shutdown(). The public event methods catch it and report
     * it, while onInteractionHappened lets it propagate.
     */
    public final void ensureNotShutdown() {
        // Don't store any work if the client has been shutdown.
        if (isShutdown) {
            throw new IllegalStateException("Cannot enqueue messages after client is shutdown.");
        }
    }

    /**
     * Runs on whichever thread calls it, usually the event executor, and may block for up to 15
     * seconds on the advertising id latch. Nothing happens unless both the persisted enabled flag
     * and remote tracking are on.
     */
    public void dispatchEvent(final Payload.Builder<?, ?> eventBuilder) {
        if (!isValid) {
            logger.error(null, "Client is invalid. look above to find out why");
            return;
        }
        if (enabledSetting.get() && settings.tracking().isEnabled()) {
            // wait for advertising ID but not too long
            try {
                advertisingIdLatch.await(15L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                logger.error(e, "Thread interrupted while waiting for advertising ID.");
            }
            if (advertisingIdLatch.getCount() == 1L)
                logger.debug("Advertising ID may not be collected because the API did not respond within 15 seconds.");

            // Copy the context so it can be used without concurrent modification by other threads.
            DeviceContext contextCopy = new DeviceContext(deviceContext);
            // The second copy is wrapped unmodifiable and then copied again into the builder, so
            // the payload holds its own map.
            LinkedHashMap<String, Object> contextMap = new LinkedHashMap<String, Object>(contextCopy);
            DeviceContext context = new DeviceContext(Collections.unmodifiableMap(contextMap));

            Utils.assertNotNull(context, "context");
            eventBuilder.context = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(context));
            eventBuilder.self();

            // visitorId and sessionId are required and come from the session manager; serverUserId
            // is set only when it is present.
            String visitorId = sessionManager.getVisitorId();
            Utils.assertNotNull(visitorId, "visitorIdId");
            eventBuilder.visitorId = visitorId;
            eventBuilder.self();

            String serverUserId = sessionManager.serverUserId;
            if (!Utils.isNullOrEmpty(serverUserId)) {
                Utils.assertNotNull(serverUserId, "brasarioId");
                eventBuilder.serverUserId = serverUserId;
                eventBuilder.self();
            }

            String sessionId = sessionManager.getSessionId();
            Utils.assertNotNull(sessionId, "sessionId");
            eventBuilder.sessionId = sessionId;
            eventBuilder.self();

            if (Utils.isNullOrEmpty(eventBuilder.serverUserId) && Utils.isNullOrEmpty(eventBuilder.visitorId)) {
                throw new NullPointerException("either brasarioId or visitorId is required");
            }
            if (Utils.isNullOrEmpty(eventBuilder.sessionId)) {
                throw new NullPointerException("sessionId is required");
            }
            // Builders without a message id or timestamp get a random UUID and the current time.
            if (Utils.isNullOrEmpty(eventBuilder.messageId)) {
                eventBuilder.messageId = UUID.randomUUID().toString();
            }
            if (eventBuilder.timestamp == null) {
                eventBuilder.timestamp = new Date();
            }
            if (Utils.isNullOrEmpty(eventBuilder.context)) {
                eventBuilder.context = Collections.emptyMap();
            }

            // The payload is created from the fields set above; global and screen properties are
            // added to it afterwards.
            Payload payload = eventBuilder.create(eventBuilder.messageId, eventBuilder.timestamp, eventBuilder.context,
                    eventBuilder.serverUserId, eventBuilder.visitorId, eventBuilder.sessionId, eventBuilder.options);

            // Include the globals in the properties.
            if (globalContext != null) {
                EventProperties properties = payload.properties();
                if (properties == null) {
                    properties = new EventProperties();
                    payload.setProperties(properties);
                }
                properties.include(globalContext);
            }
            // Include the current screen, except for screen calls which carry their own.
            if (activityState.current.screen != null && payload.type() != Payload.Type.SCREEN) {
                EventProperties properties = payload.properties();
                if (properties == null) {
                    properties = new EventProperties();
                    payload.setProperties(properties);
                }
                properties.include(activityState.current.screen);
            }

            // A payload is kept only if every module's shouldProcess accepts it. && stops asking
            // after the first rejection, and a rejected payload skips the rest of this method.
            boolean allModulesAccept = true;
            for (Module m : modules) {
                allModulesAccept = allModulesAccept && m.shouldProcess(payload);
            }
            if (allModulesAccept) {
                // Move the context values to the top level of the payload.
                DeviceContext ctx = payload.getValueMap("context", DeviceContext.class);
                // Context entries become top-level keys of the payload, and the nested context
                // entry is removed.
                payload.setContext(null);
                payload.putAll(ctx);

                logger.verbose("Created payload %s.", payload);

                // Tracking is checked again because settings may have been replaced while the
                // payload was being built.
                if (settings.tracking().isEnabled()) {

                    if (Payload.Type.APP_CRASHED == payload.type()) {
                        // Store crash reports in the shared preferences; they are sent on the next start.
                        String json = jsonParser.toJson(payload);
                        SharedPreferences.Editor editor = Utils.getSharedPreferences(application, this.productTag).edit();
                        editor.putString("brasario_crash_report", json);
                        // commit writes synchronously, which matters because the crash handler
                        // exits the process right after dispatching.
                        editor.commit();
                    } else {
                        boolean newUser = false;
                        if (Payload.Type.IDENTIFY == payload.type()) {
                            // A different identify id starts a new visitor.
                            SessionManager manager = sessionManager;
                            EventProperties properties = payload.properties();
                            String identifyId = properties.getValueMap("user", User.class).identifyId();
                            // Example: identifying with id u1 after id u2 resets the session and
                            // visitor id and stores u1. Identifying with u1 again changes nothing.
                            if (!identifyId.equals(manager.identifyId)) {
                                manager.identifyId = identifyId;
                                manager.session = null;
                                SharedPreferences.Editor editor = manager.preferences.edit();
                                editor.remove("px-session-id").remove("px-session-timestamp")
                                    .remove("px-identify-id")
                                    .remove("px-visitor-id");
                                editor.putString("px-visitor-id", manager.visitorId = UUID.randomUUID().toString());
                                editor.putString("px-identify-id", manager.identifyId);
                                editor.apply();

                                newUser = true;
                            }
                        }
                        // The payload is forwarded before the session is touched again.
                        // getSessionId is then called only for its effect on the session manager,
                        // and its result is unused.
                        forwardEvent(payload);
                        if(newUser){
                            sessionManager.getSessionId();
                        }
                    }
                }
            }
        }

    }

    /**
     * Until the constructor drains the queue, new events are buffered instead of delivered, and
     * offer drops them without notice once 50 are waiting. An event found in the queue is
     * delivered, which the constructor's drain relies on.
     */
    public final void forwardEvent(Payload event){

        boolean deliver = false;
        if(pendingEvents == null || pendingEvents.contains(event)){
            deliver = true;
        }
        else {
            pendingEvents.offer(event);
        }

        if(deliver){
            List<Module> modules = this.modules;
            if (modules != null) {
                    for (final Module m : modules) {
                        try {
                            // Only enabled modules process the event. A failure is logged at info
                            // level, and the next module still runs.
                            if (m.isEnabled())
                                m.process(event);
                        } catch (final Throwable e) {
                            logger.info("forwardEvent: Error - "+e);
                        }
                    }

            }
        }
    }

    /**
     * Logs first, then passes the exception message, which may be null, to the optional callback.
     */
    public final void reportError(ExceptionHandler callback, String methodName, ValueMap parameters, Exception ex) {
        if(logger != null){
            logger.error(ex, ex.getMessage()); }
        if(callback != null){
            callback.onExceptionOccurred(methodName, parameters, ex.getMessage()); }
    }

    /**
     * The app auto-capture flag (default true) is checked when this is called, and tracking is
     * checked when the task runs. Null properties become an empty set.
     */
    public final void sendAppEvent(final Payload.Type eventCode, final EventProperties properties){
        RemoteSettings.AutoCapture autoCapture = settings.tracking().autoCapture();
        if (!autoCapture.isEnabled() || !autoCapture.getBoolean("app", true)) return;

        eventExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!settings.tracking().isEnabled()) return;
                    EventProperties eventProperties = properties == null ? new EventProperties() : properties;
                    AppEvent.Builder event = new AppEvent.Builder();
                    event.type = eventCode;
                    event.setProperties(eventProperties);
                    dispatchEvent(event);
                } catch (Throwable e) {
                    logger.error(e, "Error sending App Event");
                }
            }
        });
    }

    /**
     * The stored payload is forwarded directly, not through dispatchEvent, so it is not enriched
     * again and keeps the context of the crashed run. Parse or delivery failures are swallowed,
     * and the report is removed either way, so a bad report is not tried again.
     */
    public final void restoreCrashReport() {
        SharedPreferences pref = Utils.getSharedPreferences(application, this.productTag);

        // Send up any previous crash errors.
        try {
            String json = pref.getString("brasario_crash_report", null);
            if (!Utils.isNullOrEmpty(json)) {
                // The constructor calls this after clearing the pending queue, so the report goes
                // straight to the modules.
                forwardEvent((AppEvent) ValueMap.wrap(jsonParser.fromJson(json), AppEvent.class));
            }
        } catch (Throwable e){
        }

        // Remove it after sending, so we don't keep sending
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("brasario_crash_report");
        editor.apply();
    }

    /**
     * Runs the download on networkExecutor and blocks the calling thread on get() until it ends.
     * The fresh map is merged with the cached settings through Utils.merge and stamped with the
     * current time, which getNextRefreshTime reads; the result is then saved to the cache and
     * returned. An interruption or a failed task yields null; other exceptions from submit or save
     * propagate.
     */
    public final RemoteSettings fetchSettings() {
        try {
            RemoteSettings fetched = networkExecutor.submit(new Callable<RemoteSettings>() {
                @Override
                public RemoteSettings call() throws Exception {
                    logger.subLog("network").debug("downloadSettings starts");
                    ApiClient.Connection connection = null;
                    try {
                        // ApiConfig.SETTINGS_URL_FORMAT embeds the API key in the settings URL.
                        connection = apiClient.openConnection(String.format(ApiConfig.SETTINGS_URL_FORMAT, apiKey), ApiClient.Connection.Kind.SETTINGS);
                        Map<String, Object> map = jsonParser.fromJson(Utils.readFully(connection.input));
                        logger.subLog("network").debug("settings arrived: %s", map);
                        RemoteSettings cached = (RemoteSettings) settingsProvider.load();
                        if (cached != null) {
                            map = Utils.merge(map, cached);
                        }
                        map.put("timestamp", System.currentTimeMillis());
                        return new RemoteSettings(map);
                    } finally {
                        // The connection is closed even when reading or parsing fails.
                        Utils.closeQuietly(connection);
                    }
                }
            }).get();
            settingsProvider.save(fetched);
            return fetched;
        } catch (InterruptedException e) {
            logger.error(e, "Thread interrupted while fetching settings.");
        } catch (ExecutionException e) {
            logger.error(e, "Unable to fetch settings. Retrying in %s sec.", DEFAULT_REFRESH_RETRY);
        }
        return null;
    }

    /**
     * Throws AssertionError if the package manager cannot find the running app's own package.
     */
    public static PackageInfo getAppPackageInfo(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError("Package not found: " + context.getPackageName());
        }
    }

    /**
     * Three conditions must all hold: the persisted enabled flag, crashReportingEnabled in the
     * current settings, and trackCrashes from the builder. During construction, settings is still
     * the empty map unless the startup task has already replaced it.
     */
    public final void installCrashHandler() {
        if (enabledSetting.get()
            && settings.crashReportingEnabled()
            && trackCrashes) {

            // Keep the current crash handler so it is still called after ours.
            Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            // Skipping when our handler is already the default keeps repeated calls, such as
            // setEnable(true), from wrapping it twice.
            if (!(previousHandler instanceof CrashHandler)) {
                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(previousHandler));
            }
        }
    }

    /**
     * appOpenedSent is set even when sendAppEvent returns early because auto-capture of app events
     * is off, so a suppressed first open is not sent later.
     */
    public static void trackAppOpened(BrasarioPX px, boolean fromBackground) {
        if(px.trackAppLifecycle) {
            PackageInfo info = getAppPackageInfo(px.application);
            String version = info.versionName;
            int build = info.versionCode;

            px.sendAppEvent(Payload.Type.APP_OPENED, new EventProperties().putValue("version", version)
                    .putValue("build", Integer.valueOf(build))
                    .putValue("fromBackground", Boolean.valueOf(fromBackground)));
            px.appOpenedSent = true;

        }
    }

    /**
     * Example: a timestamp of 1,000,000 ms and a refreshInterval of 300 s give 1,300,000 ms. A
     * missing timestamp counts as 0, which makes a refresh due at once; a missing interval counts
     * as 600 s.
     */
    public long getNextRefreshTime(RemoteSettings settings) {
        return settings.getLong("timestamp", 0L) + TimeUnit.SECONDS.toMillis(settings.refreshOptions().getLong("refreshInterval", DEFAULT_REFRESH_INTERVAL));
    }

    /**
     * refreshRetry is in seconds: 90 becomes 90,000 ms, and without it the delay is 60,000 ms.
     */
    public long getRetryDelayMillis(RemoteSettings settings) {
        return TimeUnit.SECONDS.toMillis(settings.refreshOptions().getLong("refreshRetry", DEFAULT_REFRESH_RETRY));
    }

    /**
     * Runs on the UI thread of the activity in the current snapshot, and does nothing when no
     * activity is recorded. Each enabled module is called, and one that throws does not stop the
     * rest.
     */
    public void enterEditingMode(final Intent previewIntent){
        if (modules != null) {
            Activity activity = activityState.current.activity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (final Module m : modules) {
                            if (m.isEnabled())
                                try {
                                    m.enterEditingMode(previewIntent);
                                } catch (final Throwable e) {
                                }
                        }
                    }
                });
            }
        }

    }

    /**
     * Follows the same path as enterEditingMode: it runs on the UI thread of the current activity,
     * calls only enabled modules, and does nothing when no activity is recorded.
     */
    public void exitEditingMode(){
        if (modules != null) {
            Activity activity = activityState.current.activity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (final Module m : modules) {
                            if (m.isEnabled()) m.exitEditingMode();
                        }
                    }
                });
            }
        }

    }

    public final void migrateSharedPreferences() {
        SharedPreferences newPrefs = Utils.getSharedPreferences(application, productTag);
        // The flag defaults to true, so the copy from the legacy "brasario-px-android" file runs
        // once and the flag is then cleared. The legacy file is left untouched. Only value types
        // SharedPreferences can hold are copied.
        boolean namespaceSharedPreferences = newPrefs.getBoolean("namespaceSharedPreferences", true);

        if (namespaceSharedPreferences) {
            SharedPreferences oldPrefs = application.getSharedPreferences("brasario-px-android", Context.MODE_PRIVATE);
            SharedPreferences.Editor newPrefsEditor = newPrefs.edit();
            for (Map.Entry<String, ?> entry : oldPrefs.getAll().entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Each value is put back with the setter that matches its runtime type, and a Set
                // is put back as a set of strings.
                if (value instanceof String) {
                    newPrefsEditor.putString(key, (String) value);
                } else if (value instanceof Set) {
                    newPrefsEditor.putStringSet(key, (Set<String>) value);
                } else if (value instanceof Integer) {
                    newPrefsEditor.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    newPrefsEditor.putLong(key, (Long) value);
                } else if (value instanceof Float) {
                    newPrefsEditor.putFloat(key, (Float) value);
                } else if (value instanceof Boolean) {
                    newPrefsEditor.putBoolean(key, (Boolean) value);
                }
            }
            newPrefsEditor.apply();
            // The flag is cleared in a second edit, after the copied values have been applied.
            newPrefs.edit().putBoolean("namespaceSharedPreferences", false).apply();
        }
    }

    /**
     * Returns true before the first activity start as well as after the last stop, since both
     * leave the count at 0.
     */
    public static boolean isInBackground(BrasarioPX px) {
        return (px.startedActivityCount == 0);
    }
}
