/*
 * Hosts the React Native screen and connects it to Android window events for calls: orientation,
 * picture-in-picture, screen-capture consent and document-picker results. Most native events reach
 * JavaScript as named events sent through mReactContext. That context can still be null when
 * onCreate runs, so a listener fills it in once React initialises, and most handlers either check
 * it or hand it to ReactNativeEventUtil. Picture-in-picture state is shared with
 * MainApplication.mode, and a broadcast receiver exists only while the window is in PiP.
 * setupMediaProjection must run before requestScreenCapturePermission, and a WebRTCBridge must be
 * supplied through setWebRTCBridge before onUserLeaveHint can start PiP.
 */
package com.mellera.lifesizecloud

import android.app.AppOpsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.content.res.Configuration
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.zennevik.mobile.core.utils.DeviceUtils.isAtLeastOreo
import com.zennevik.mobile.core.utils.DeviceUtils.isAtLeastPie
import com.zennevik.mobile.core.utils.ReactNativeEventUtil
import com.microsoft.appcenter.distribute.Distribute
import com.mellera.lifesizecloud.managers.PresentationNotificationsManager
import com.mellera.lifesizecloud.reactNative.FileViewer
import com.mellera.lifesizecloud.reactNative.LSDocumentPicker
import com.mellera.lifesizecloud.reactNative.WebRTCBridge
import com.mellera.lifesizecloud.reactNative.WebRTCSurfaceView
import timber.log.Timber

class MainActivity : ReactActivity() {

    /**
     * Video views kept here for other classes to read; canEnterPiPMode requires
     * remoteVideoViewInstance to be non-null.
     */
    var localVideoViewInstance: WebRTCSurfaceView? = null
    var remoteVideoViewInstance: WebRTCSurfaceView? = null
    var presentationVideoViewInstance: WebRTCSurfaceView? = null
    /**
     * Holds the Intent returned by the screen-capture consent screen. It is written only in
     * onActivityResult, and it is stored even when the user declines, in which case it may be
     * null.
     */
    var screenSharePermissionData: Intent? = null
        private set

    private var mMediaProjectionManager: MediaProjectionManager? = null
    private var mMediaProjection: MediaProjection? = null
    /**
     * True while the system screen-capture consent screen is open. While it is set, both PiP
     * checks return false, and onActivityResult clears it.
     */
    private var mIsRequestingScreenCapture = false
    private var mApplication: MainApplication? = null
    private var mPipReceiver: BroadcastReceiver? = null
    private var mWebRTCBridge: WebRTCBridge? = null
    private var mReactContext: ReactContext? = null
    private var mReactInstanceEventListener: ReactInstanceEventListener? = null
    private var mActivityIsFocused = false

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    override fun getMainComponentName(): String? {
        return "Zennevik"
    }

    /**
     * Returns the instance of the [ReactActivityDelegate]. There the RootView is created and
     * you can specify the renderer you wish to use - the new renderer (Fabric) or the old renderer
     * (Paper).
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate {
        return DefaultReactActivityDelegate(
            this,
            mainComponentName,  // If you opted-in for the New Architecture, we enable the Fabric Renderer.
            DefaultNewArchitectureEntryPoint.fabricEnabled
        )
    }

    /**
     * The order matters here: setReactContext must run before handleLaunchIntent and the other
     * steps so the context and its listener are in place. Tablets get free rotation, and phones
     * keep the orientation declared for the activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setReactContext()

        checkPlayServices()

        checkForAppCenterUpdates()

        handleLaunchIntent(intent, true)

        if (isTablet(this)) {
            enableOrientationChanges()
        }

        setupMediaProjection()
    }

    /**
     * currentReactContext is null if React has not started yet. The listener then supplies the
     * context when it is ready and pushes the current orientation. It is attached to the shared
     * instance manager, so onDestroy must remove it.
     */
    private fun setReactContext() {
        mApplication = applicationContext as MainApplication
        val reactInstanceManager =
            reactNativeHost.reactInstanceManager
        mReactContext = reactInstanceManager.currentReactContext
        mReactInstanceEventListener = object : ReactInstanceEventListener {
            override fun onReactContextInitialized(context: ReactContext) {
                mReactContext = context
                ReactNativeEventUtil.sendOrientation(mReactContext)
            }
        }
        reactInstanceManager.addReactInstanceEventListener(mReactInstanceEventListener!!)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Timber.d("onConfigurationChanged: %s", newConfig)
        super.onConfigurationChanged(newConfig)

        onOrientationChanged(newConfig)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        Timber.d("onWindowFocusChanged: %s", hasFocus)
        super.onWindowFocusChanged(hasFocus)

        mActivityIsFocused = hasFocus
    }

    /**
     * Tells JavaScript whether the layout is landscape. It reports true only when both the React
     * context's configuration and newConfig are landscape. For example, if React still reports
     * portrait and newConfig is landscape, isLandscape is false. The accelerometer rotation
     * setting is only logged. Nothing is sent while the window lacks focus or no React context
     * exists.
     */
    private fun onOrientationChanged(newConfig: Configuration?) {
        val enabled = Settings.System.getInt(
            contentResolver,
            Settings.System.ACCELEROMETER_ROTATION, 0
        ) == 1
        Timber.d("Rotation enabled: %s", enabled)
        if (newConfig == null || mReactContext == null || !mActivityIsFocused) {
            Timber.d("Could not set orientation...")
            return
        }
        val reactIsLandscape =
            mReactContext!!.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        Timber.d("Rotation current... %s", reactIsLandscape)
        val nativeIsLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        Timber.d("Rotation requested... %s", nativeIsLandscape)
        val map = Arguments.createMap()
        val isLandscape = reactIsLandscape && nativeIsLandscape
        map.putBoolean("isLandscape", isLandscape)
        ReactNativeEventUtil.sendEvent(mReactContext, "WEBRTC_orientationChanged", map)
    }

    val isPictureInPictureModeEnabled: Boolean
        get() {
            // Picture-in-picture is refused while React is not attached to a live activity and
            // bridge, while screen-capture consent is pending, or while the activity is finishing.
            if (mReactContext == null || !mReactContext!!.hasCurrentActivity() || !mReactContext!!.hasActiveCatalystInstance() || mIsRequestingScreenCapture || isFinishing) {
                return false
            }
            val appOpsManager = mReactContext!!
                .getSystemService(APP_OPS_SERVICE) as AppOpsManager
            // Before Oreo this always reports false. From Oreo on, it checks whether the user has
            // allowed the picture-in-picture app op for this app's own uid.
            return if (isAtLeastOreo) {
                (appOpsManager.checkOpNoThrow(
                    AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    Process.myUid(),
                    mReactContext!!.packageName
                ) == AppOpsManager.MODE_ALLOWED)
            } else {
                false
            }
        }

    /**
     * All three conditions must hold: a remote video view exists, the screen is interactive, and
     * PiP is allowed. For example, a call with the screen off returns false even when PiP is
     * permitted.
     */
    fun canEnterPiPMode(): Boolean {
        if (mReactContext == null || mIsRequestingScreenCapture) {
            Timber.d("canEnterPipMode: %s", false)
            return false
        }
        val pipEnabled = isPictureInPictureModeEnabled
        val powerManager =
            getSystemService(POWER_SERVICE) as PowerManager
        val powerOn = powerManager.isInteractive
        val canPip = remoteVideoViewInstance != null && powerOn && pipEnabled
        Timber.d("canEnterPipMode: %s", canPip)
        return canPip
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration
    ) {
        Timber.d(
            "onPipModeChanged....isInPictureInPictureMode, newConfig: %s, %s",
            isInPictureInPictureMode, newConfig
        )
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)

        // On entering PiP, JavaScript is notified, mode is set to 2, and a receiver for
        // "pip_action" broadcasts is created. That receiver maps extra_control 1 to a mute toggle
        // and 2 to ending the call. Any other value, including a missing extra, which reads as 0,
        // is ignored.
        if (isInPictureInPictureMode) {
            ReactNativeEventUtil.sendEvent(mReactContext, "WEBRTC_enteredPipMode", Arguments.createMap())

            mApplication?.mode = 2
            mPipReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    Timber.d("pipModeChanged onReceive: %s, %s", context, intent)
                    if ("pip_action" != intent.action) {
                        return
                    }
                    when (intent.getIntExtra("extra_control", 0)) {
                        1 -> ReactNativeEventUtil.sendEvent(
                            mReactContext,
                            "WEBRTC_toggleMuteFromPip",
                            Arguments.createMap()
                        )

                        2 -> ReactNativeEventUtil.sendEvent(
                            mReactContext,
                            "WEBRTC_endCallFromPip",
                            Arguments.createMap()
                        )
                    }
                }
            }

            // The receiver is registered as not exported, so broadcasts from other apps cannot
            // reach it. Below Android 13 ContextCompat guards it with the app's own signature
            // permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(
                    mPipReceiver,
                    IntentFilter("pip_action"),
                    RECEIVER_NOT_EXPORTED
                )
            } else {
                ContextCompat.registerReceiver(
                    this,
                    mPipReceiver,
                    IntentFilter("pip_action"),
                    ContextCompat.RECEIVER_NOT_EXPORTED
                )
            }
        } else {
            // On leaving PiP, cleanup runs only if a receiver was registered, so mode changes to 1
            // only in that case.
            val receiver = mPipReceiver
            if (receiver != null) {
                mApplication?.mode = 1
                unregisterReceiver(receiver)
                mPipReceiver = null
            }
        }
        // Runs on both entering and leaving PiP, so JavaScript receives the new orientation after
        // the window resizes.
        onOrientationChanged(newConfig)
    }

    /**
     * Acts only while mode is 2, which is set on entering PiP. The activity is started from the
     * React context, which is not an activity, so FLAG_ACTIVITY_NEW_TASK is required.
     */
    fun leavePictureInPictureMode() {
        if (mReactContext != null && mApplication != null && mApplication?.mode == 2) {
            mReactContext!!.startActivity(
                Intent(this, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                )
            )
        }
    }

    /**
     * Masks the size bits out of screenLayout, so both the large and xlarge size classes count as
     * tablets.
     */
    private fun isTablet(context: Context): Boolean {
        return (context.resources.configuration.screenLayout and
                Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    /**
     * Called when the user navigates away, for example by pressing Home. PiP is requested only if
     * a bridge has been set through setWebRTCBridge.
     */
    override fun onUserLeaveHint() {
        Timber.d("onUserLeaveHint")
        super.onUserLeaveHint()
        if (mWebRTCBridge != null) {
            mWebRTCBridge!!.enterPictureInPictureMode()
        }
    }

    override fun onPause() {
        Timber.d("onPause")
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        isServiceRunning
    }

    override fun onDestroy() {
        Timber.d("onDestroy")
        if (mMediaProjection != null) {
            mMediaProjection!!.stop()
            mMediaProjection = null
        }
        // Detaches the listener added in setReactContext so the shared instance manager stops
        // calling back into this destroyed activity.
        mReactInstanceEventListener?.let { reactNativeHost.reactInstanceManager.removeReactInstanceEventListener(it) }
        super.onDestroy()
    }

    private val isServiceRunning: Unit
        private get() {
        }

    fun disableOrientationChanges() {
        // The requested orientation ends as NOSENSOR, with PORTRAIT applied just before it.
        requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
        requestedOrientation = SCREEN_ORIENTATION_NOSENSOR
    }

    fun enableOrientationChanges() {
        // UNSPECIFIED hands the orientation choice back to the system, so rotation follows the
        // device.
        requestedOrientation = SCREEN_ORIENTATION_UNSPECIFIED
    }

    /**
     * Returns false for any result other than SUCCESS, but logs only when the error is one the
     * user can resolve.
     */
    fun checkPlayServices(): Boolean {
        val apiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = apiAvailability.isGooglePlayServicesAvailable(this)
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                Timber.e("This device is not supported.")
            }
            return false
        }
        return true
    }

    private fun checkForAppCenterUpdates() {
        // get() waits on the future from the Distribute SDK, and the value is only logged.
        val isEnabled: Boolean = Distribute.isEnabled().get()
        Timber.i("Appcenter updates enabled: %s", isEnabled)
    }

    private fun setupMediaProjection() {
        mMediaProjectionManager =
            application.getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
    }

    /**
     * Requires setupMediaProjection to have run, otherwise the !! throws. The result comes back
     * through onActivityResult under MEDIA_PROJECTION_REQUEST_CODE.
     */
    fun requestScreenCapturePermission() {
        mIsRequestingScreenCapture = true
        val intent = mMediaProjectionManager!!.createScreenCaptureIntent()
        startActivityForResult(intent, MEDIA_PROJECTION_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // On RESULT_OK the presentation service is started, if a React context exists, and the
        // method returns. Every other result, including cancellation, falls through to stop the
        // presentation and notify JavaScript.
        if (requestCode == MEDIA_PROJECTION_REQUEST_CODE) {
            mIsRequestingScreenCapture = false
            Timber.d("WebRTC screenShareRequest: %s", resultCode)
            screenSharePermissionData = data
            if (resultCode == RESULT_OK) {
                if (mReactContext != null) {
                    PresentationNotificationsManager.startPresentationService(
                        mReactContext!!.applicationContext
                    )
                }
                return
            }
            if (data == null || resultCode != RESULT_OK) {
                PresentationNotificationsManager.stopPresentationService(mReactContext)
                ReactNativeEventUtil.sendEvent(mReactContext, "WEBRTC_stopPresentation", Arguments.createMap())
            }
        }
        // Results for request code 41 are treated as document-picker results. The picked URI's
        // metadata is sent to JavaScript and the file is opened. A missing React context, or one
        // that is not a ReactApplicationContext, throws inside the try block and leads to the same
        // stop-presentation path as a failed pick.
        if (requestCode == 41) {
            Timber.d("LSDocumentPicker request: %s", resultCode)
            if (data != null && resultCode == RESULT_OK) {
                try {
                    val uri = data.data
                    ReactNativeEventUtil.sendEvent(
                        mReactContext, "documentPicked", LSDocumentPicker.toMapWithMetadata(
                            uri, mReactContext as ReactApplicationContext
                        )
                    )
                    val fileViewer = FileViewer(mReactContext as ReactApplicationContext, this)
                    if (uri != null) {
                        fileViewer.open(uri.toString(), 1)
                    }
                } catch (e: Exception) {
                    PresentationNotificationsManager.stopPresentationService(mReactContext)
                    ReactNativeEventUtil.sendEvent(mReactContext, "WEBRTC_stopPresentation", Arguments.createMap())
                    Timber.w("LSDocumentPicker failed to read file")
                }
            } else {
                PresentationNotificationsManager.stopPresentationService(mReactContext)
                ReactNativeEventUtil.sendEvent(mReactContext, "WEBRTC_stopPresentation", Arguments.createMap())
                Timber.w("LSDocumentPicker request failed")
            }
        }
    }

    /**
     * Every new intent goes through handleLaunchIntent instead of straight to the superclass, so
     * only intents carrying data reach React's onNewIntent handling.
     */
    override fun onNewIntent(intent: Intent) {
        handleLaunchIntent(intent, false)
    }

    private fun handleLaunchIntent(intent: Intent?, initialRequest: Boolean) {
        Timber.d("handleLaunchIntent: %s, %s", intent, initialRequest)
        // The launch intent from onCreate is never forwarded. A later intent is passed to the
        // superclass only when it has a data URI.
        if (intent != null && intent.data != null && !initialRequest) {
            super.onNewIntent(intent)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun setWebRTCBridge(bridge: WebRTCBridge?) {
        mWebRTCBridge = bridge
    }

    override fun onAttachedToWindow() {
        // From Pie on, rootWindowInsets supplies any display cutout, and it is only logged here.
        // On older versions cutout is null.
        val cutout =
            if (isAtLeastPie) window.decorView.rootWindowInsets.displayCutout else null
        Timber.d("Display cutout found: %s", cutout)
    }

    companion object {
        /**
         * Distinguishes the screen-capture consent result from the document-picker code 41 in
         * onActivityResult.
         */
        private const val MEDIA_PROJECTION_REQUEST_CODE = 9
    }
}
