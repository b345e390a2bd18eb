/*
 * Sets up the application-wide React Native host and process-level services. The host assembles
 * the autolinked packages plus the app's own, and loads the "index" bundle with Hermes on the old
 * architecture. onCreate initialises SoLoader, installs a logging tree that keeps only warnings
 * and errors, and registers an uncaught-exception handler. The public mode field is shared state
 * that MainActivity writes and reads to track whether the app is in picture-in-picture.
 */
package com.mellera.lifesizecloud

import android.annotation.SuppressLint
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.TIRAMISU
import android.util.Log
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.zennevik.mobile.core.packages.NativeInfoPackage
import com.zennevik.mobile.core.packages.VibratePackage
import com.zennevik.mobile.core.utils.WebRTCUtils
import com.mellera.lifesizecloud.reactNative.BeaconSecureClientPackage
import com.mellera.lifesizecloud.reactNative.DocumentPickerPackage
import com.mellera.lifesizecloud.reactNative.PushNotificationPackage
import com.mellera.lifesizecloud.reactNative.WebRTCPackage
import com.mellera.lifesizecloud.util.ZennevikUncaughtExceptionHandler
import com.zoontek.rnpermissions.RNPermissionsPackage
import timber.log.Timber

open class MainApplication : Application(), ReactApplication {
    @JvmField
    var mode = 0

    private val mReactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> { // THREAD - Log thread signature
            WebRTCUtils.getThreadSignature()
            // PackageList supplies the autolinked packages into a mutable list, and the manual
            // packages are appended after them.
            val packages: MutableList<ReactPackage> = PackageList(this).packages
            // Packages that cannot be auto linked go here.
            packages.add(PushNotificationPackage())
            packages.add(WebRTCPackage())
            packages.add(NativeInfoPackage())
            packages.add(VibratePackage())
            packages.add(DocumentPickerPackage())
            packages.add(RNPermissionsPackage())
            packages.add(BeaconSecureClientPackage())
            return packages
        }

        override fun getJSMainModuleName(): String {
            return "index"
        }

        // With developer support off, the JavaScript bundle is not loaded from a development
        // server.
        override fun getUseDeveloperSupport(): Boolean {
            return false
        }

        override val isNewArchEnabled: Boolean = false
        override val isHermesEnabled: Boolean = true
    }

    override fun getReactNativeHost(): ReactNativeHost {
        return mReactNativeHost
    }

    override val reactHost: ReactHost
        get() = getDefaultReactHost(applicationContext, reactNativeHost)

    override fun onCreate() {
        super.onCreate()

        checkForCrashes()

        // SoLoader must be initialised before React Native loads its native libraries.
        SoLoader.init(this, OpenSourceMergedSoMapping)
        Timber.plant(ReleaseTree())

        ZennevikUncaughtExceptionHandler.register()
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag", "WrongConstant")
    override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter): Intent? {
        // Applies only to the two-argument overload called on the application context. It adds
        // RECEIVER_NOT_EXPORTED when both the device and the app target are at least Android 13,
        // and otherwise registers unchanged.
        return if (SDK_INT >= TIRAMISU && applicationInfo.targetSdkVersion >= TIRAMISU) {
            super.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        } else {
            super.registerReceiver(receiver, filter)
        }
    }

    private fun checkForCrashes() {
    }

    private class ReleaseTree : Timber.Tree() {
        /**
         * Verbose, debug and info messages are dropped. Warn and error messages go to Log with the
         * tag and message only. Other priorities, such as ASSERT, match no branch and are also
         * dropped.
         */
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            if (priority == Log.VERBOSE || priority == Log.DEBUG || priority == Log.INFO) {
                return
            }
            when (priority) {
                Log.WARN -> Log.w(tag, message)
                Log.ERROR -> Log.e(tag, message)
            }
        }
    }
}
