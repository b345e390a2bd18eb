/*
 * React Native module that exposes push-notification and alarm controls to JavaScript. The device
 * token reaches JavaScript as a PUSH_DEVICE_TOKEN_RECEIVED event with a deviceToken field, by two
 * routes: registerDevice's Firebase instance-ID request, and a broadcast receiver for the
 * "GCM_TOKEN_RECEIVED" action. That receiver is only registered while the React host is resumed.
 * The module registers itself as a lifecycle listener, and onHostResume and onHostPause call the
 * register and unregister helpers, which share the isReceiverRegistered flag. The remaining
 * methods hand work to the chat, call and calendar notification managers, or query and open the
 * exact-alarm permission.
 */
package com.mellera.lifesizecloud.reactNative;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zennevik.mobile.core.utils.ReactNativeEventUtil;
import com.mellera.lifesizecloud.managers.CalendarNotificationsManager;
import com.mellera.lifesizecloud.managers.CallNotificationsManager;
import com.mellera.lifesizecloud.managers.ChatNotificationsManager;
import com.mellera.lifesizecloud.util.NotificationUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public class PushNotificationBridge extends ReactContextBaseJavaModule implements LifecycleEventListener {

    /**
     * getName returns this value, so JavaScript finds the module under the simple class name
     * "PushNotificationBridge".
     */
    private final String TAG = PushNotificationBridge.class.getSimpleName();

    private ReactApplicationContext mReactContext;

    private BroadcastReceiver mRegistrationBroadcastReceiver;

    /**
     * Set only after registerReceiver succeeds and cleared after unregisterReceiver, so a resume
     * or pause that repeats does not register twice or unregister a receiver that is not
     * registered.
     */
    private boolean isReceiverRegistered;

    public PushNotificationBridge(ReactApplicationContext context) {
        super(context);

        mReactContext = context;
        // Without this listener, the receiver is never registered, because only onHostResume calls
        // registerGcmReceiver.
        context.addLifecycleEventListener(this);
        // Forwards the broadcast's "token" extra under the same event name that registerDevice
        // uses, so JavaScript handles both routes with one listener; a broadcast without the extra
        // sends a null deviceToken.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                WritableMap userParams = Arguments.createMap();
                String deviceToken = intent.getStringExtra("token");
                userParams.putString("deviceToken", deviceToken);

                ReactNativeEventUtil.sendEvent(mReactContext, "PUSH_DEVICE_TOKEN_RECEIVED", userParams);
            }
        };
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public Map<String, Object> getConstants() {
        return new HashMap<>();
    }

    /**
     * Idempotent: when the flag is already set, it only logs "registered..." and leaves the
     * existing registration in place.
     */
    private void registerGcmReceiver() {
        IntentFilter intentFilter = new IntentFilter("GCM_TOKEN_RECEIVED");
        if (!isReceiverRegistered &&
                mRegistrationBroadcastReceiver != null) {
            Timber.d("registering...");
            // RECEIVER_NOT_EXPORTED exists from API 33. It keeps other apps from delivering this
            // action to the receiver; below API 33 ContextCompat does so with the app's own
            // signature permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getReactApplicationContext().registerReceiver(mRegistrationBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                ContextCompat.registerReceiver(getReactApplicationContext(), mRegistrationBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            }
            isReceiverRegistered = true;
        } else {
            Timber.d("registered...");
        }
    }

    private void unregisterGcmReceiver() {
        // Android's unregisterReceiver throws for a receiver that is not registered, so the flag
        // check keeps a pause that repeats from failing.
        if (isReceiverRegistered &&
                mRegistrationBroadcastReceiver != null) {
            Timber.d("unregistering...");
            getReactApplicationContext().unregisterReceiver(mRegistrationBroadcastReceiver);
            isReceiverRegistered = false;
        }
    }

    /**
     * Clears notifications already shown for all three kinds, while cancelScheduledNotifications
     * below only cancels pending calendar alarms.
     */
    @ReactMethod
    public void dismissPushNotifications() {
        ChatNotificationsManager.dismissChatNotifications(mReactContext);
        CallNotificationsManager.dismissCallNotifications(mReactContext);
        CalendarNotificationsManager.dismissCalendarNotifications(mReactContext);
    }

    @ReactMethod
    public void cancelScheduledNotifications() {
        CalendarNotificationsManager.cancelCalendarNotifications(mReactContext);
    }

    @ReactMethod
    public void scheduleLocalNotification(ReadableMap notificationInfo) {
        // A null map from JavaScript schedules nothing.
        if (notificationInfo != null &&
                mReactContext != null) {
            // The calendar channel is created before scheduling, so the notification has a channel
            // to post to when it fires on Android 8 and later.
            NotificationUtils.INSTANCE.createNotificationChannel(mReactContext.getApplicationContext(),
                    "zennevik_calendar_channel",
                    "Zennevik Calendar Notifications", true);

            // JavaScript numbers arrive as doubles; the cast truncates toward zero, so a fireDate
            // of 1700000000000.9 becomes 1700000000000.
            CalendarNotificationsManager.scheduleCalendarNotification(mReactContext,
                    (long) notificationInfo.getDouble("fireDate"),
                    notificationInfo.getString("alertBody"),
                    notificationInfo.getString("alertAction"),
                    notificationInfo.getString("calendarEntryId"),
                    notificationInfo.getString("extension"));
        }
    }

    @ReactMethod
    public void registerDevice() {
        // Turns Firebase auto-init back on, which deregisterDevice turns off, before requesting
        // the instance-ID token.
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // A failed request is only logged, and JavaScript receives no event.
                        if (!task.isSuccessful()) {
                            Timber.w("getInstanceId failed: %s", task.getException());
                            return;
                        }

                        if (task.getResult() != null) {
                            // Get new Instance ID token
                            String token = task.getResult().getToken();

                            WritableMap userParams = Arguments.createMap();
                            userParams.putString("deviceToken", token);
                            Timber.w("getInstanceId token received");

                            ReactNativeEventUtil.sendEvent(mReactContext, "PUSH_DEVICE_TOKEN_RECEIVED", userParams);
                        }
                    }
                });
    }

    @ReactMethod
    public void setChatPushNotificationVisibility(boolean isAppVisible) {
        ChatNotificationsManager.setChatPushNotificationVisibility(mReactContext, isAppVisible);
    }

    @ReactMethod
    public void setCallPushNotificationVisibility(boolean isAppVisible) {
        CallNotificationsManager.setCallPushNotificationVisibility(mReactContext, isAppVisible);
    }

    @ReactMethod
    public void setCalendarNotificationVisibility(boolean isAppVisible) {
        CalendarNotificationsManager.setCalendarNotificationVisibility(mReactContext, isAppVisible);
    }

    @ReactMethod
    public void deregisterDevice() {
        // Auto-init is disabled first so Firebase does not mint a new ID after the delete.
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);

        // deleteInstanceId is a blocking call that must not run on the main thread, so it runs on
        // its own thread; failures are only logged.
        new Thread(() -> {
            try {
                FirebaseInstanceId.getInstance().deleteInstanceId();
            } catch (IOException e) {
                Timber.e("deregistration failed... %s", e.getMessage());
            }
        }).start();
    }

    /**
     * Exact alarms need a user grant only from API 31 (S), so older versions always report true to
     * the callback.
     */
    @ReactMethod
    public void checkAlarmPermission(Callback responseCallback) {
        AlarmManager alarmManager = (AlarmManager) getReactApplicationContext().getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            responseCallback.invoke(alarmManager.canScheduleExactAlarms());
        } else {
            responseCallback.invoke(true);
        }
    }

    @ReactMethod
    public void openAlarmAndReminderIntent() {
        // The package URI points the exact-alarm settings screen at this app, and
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not an Activity.
        Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        final Uri uri = Uri.fromParts("package", getReactApplicationContext().getPackageName(), null);
        intent.setData(uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getReactApplicationContext().startActivity(intent);
    }

    @Override
    public void onHostResume() {
        registerGcmReceiver();
    }

    @Override
    public void onHostPause() {
        unregisterGcmReceiver();
    }

    /**
     * Nothing is released here; the receiver is already unregistered in onHostPause.
     */
    @Override
    public void onHostDestroy() {

    }
}
