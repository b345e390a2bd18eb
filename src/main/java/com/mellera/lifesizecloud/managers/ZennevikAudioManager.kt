package com.mellera.lifesizecloud.managers

import android.Manifest
import android.annotation.TargetApi
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioManager.OnAudioFocusChangeListener
import android.os.Build
import android.os.Handler

import androidx.core.content.ContextCompat

import com.zennevik.mobile.core.utils.WebRTCUtils
import com.mellera.lifesizecloud.util.ProximitySensor

import timber.log.Timber

/**
 * BLUETOOTH_CONNECT, which isBtHeadsetConnected and the Bluetooth receiver check, is an API 31 (S)
 * permission.
 */
@TargetApi(Build.VERSION_CODES.S)
class ZennevikAudioManager private constructor(
    private val mContext: Context,
    /** Callback method for changes in audio device state (number of devices).  */
    private val mOnStateChangeListener: Runnable
) {

    /**
     * BluetoothClass.Device values (major plus minor class). ACL connect or disconnect events from
     * devices of any other class are ignored.
     */
    private val SUPPORTED_BLUETOOTH_DEVICES: MutableSet<Int?> = HashSet(
        setOf(
            BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO,
            BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE,
            BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES,
            BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
        )
    )

    /** Delay for Bluetooth headset pairing in milliseconds.  */
    private val BLUETOOTH_PAIRING_DELAY_MS = 1500

    private var mAudioFocusChangeListener: OnAudioFocusChangeListener? = null
    private val mAudioManager: AudioManager?

    /** Keeps track of all possible audio devices.  */
    enum class AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH_HEADSET
    }

    /**
     * MODE_INVALID until start() stores the real mode. close() can only restore after start() has
     * run, because both are guarded by mIsInitialized.
     */
    private var mSavedAudioMode = AudioManager.MODE_INVALID
    private val mDefaultAudioDevice = AudioDevice.SPEAKER_PHONE

    /** Keeps track of all possible audio devices.  */
    private val mAudioDevices: MutableSet<AudioDevice> = HashSet()
    private var mSavedIsSpeakerPhoneOn = false
    private var mSavedIsMicrophoneMute = false
    private var mIsInitialized = false
    /** Returns the currently selected audio device.  */
    var selectedAudioDevice: AudioDevice? = null
        private set

    private var mWiredHeadsetReceiver: BroadcastReceiver? = null
    private var mBluetoothHeadsetReceiver: BroadcastReceiver? = null

    private var mProximitySensor: ProximitySensor? = null
    private var mAudioDeviceCallback: AudioDeviceCallback? = null

    /**
     * The proximity sensor is created here but not started. onAudioManagerChangedState starts it
     * only when exactly speaker and earpiece are available.
     */
    init {
        mAudioManager = mContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mProximitySensor = ProximitySensor.create(
            mContext
        ) { this.onProximitySensorChangedState() }
        WebRTCUtils.logDeviceInfo("ZennevikAudioManager")
    }

    private val isBtHeadsetConnected: Boolean
                /** Returns whether a Bluetooth headset is connected; false if the BLUETOOTH_CONNECT
                 * permission has not been granted.  */
                get() {
                    // All three must hold: adapter enabled, at least one bonded device, and the
                    // HEADSET profile connected. A missing adapter or permission, or a
                    // SecurityException, yields false.
                    try {
                        val bluetoothAdapter = getBluetoothAdapter(
                            mContext
                        )
                        if (bluetoothAdapter != null && ContextCompat.checkSelfPermission(
                                mContext,
                                Manifest.permission.BLUETOOTH_CONNECT
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            val bluetoothHeadsetState =
                                (bluetoothAdapter.isEnabled
                                        && !bluetoothAdapter.bondedDevices.isEmpty() && bluetoothAdapter.getProfileConnectionState(
                                    BluetoothProfile.HEADSET
                                ) == BluetoothProfile.STATE_CONNECTED)
                            Timber.d("isBtHeadsetConnected: %s", bluetoothHeadsetState)
                            return bluetoothHeadsetState
                        } else {
                            return false
                        }
                    } catch (e: SecurityException) {
                        Timber.e(e, "isBtHeadsetConnected failed with exception")
                        return false
                    }
                }

    /** Method called when the proximity sensor changes states.  */
    private fun onProximitySensorChangedState() {
        Timber.d("onProximitySensorChangedState")

        // Only do proximity sensor checks if we have both an earpiece and the speakerphone to
        // transfer to. If either is not available then leave it for the user to change.
        if (mAudioDevices.size != 2 || !mAudioDevices.contains(AudioDevice.EARPIECE)
            || !mAudioDevices.contains(AudioDevice.SPEAKER_PHONE)
        ) {
            return
        }

        // If speakerPhone and earpiece are available transfer audio based on proximity sensor state.
        if (mProximitySensor != null) {
            if (mProximitySensor!!.sensorReportsNearState()) {
                if (selectedAudioDevice != AudioDevice.EARPIECE) {
                    setAudioDevice(AudioDevice.EARPIECE)
                    Timber.d("set audio out: earpiece")
                }
                return
            }
        }

        if (selectedAudioDevice != AudioDevice.SPEAKER_PHONE) {
            setAudioDevice(AudioDevice.SPEAKER_PHONE)
            Timber.d("set audio out: speaker")
        }
    }

    fun start() {
        Timber.d("Audio start")
        // A repeated start() returns early, so the saved state always comes from the first start()
        // since the last close().
        if (mIsInitialized) {
            return
        }
        // Store current audio state so we can restore it when close() is called.
        mSavedAudioMode = mAudioManager!!.getMode()
        mSavedIsSpeakerPhoneOn = mAudioManager.isSpeakerphoneOn()
        mSavedIsMicrophoneMute = mAudioManager.isMicrophoneMute()
        // close() drops the proximity sensor, so a start() after it creates a new one.
        if (mProximitySensor == null) {
            mProximitySensor = ProximitySensor.create(mContext) { this.onProximitySensorChangedState() }
        }

        // This listener only logs. Gaining or losing focus never changes routing.
        mAudioFocusChangeListener = OnAudioFocusChangeListener { focusChange: Int ->
            val typeOfChange: String?
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> typeOfChange = "AUDIOFOCUS_GAIN"
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> typeOfChange = "AUDIOFOCUS_GAIN_TRANSIENT"
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE -> typeOfChange =
                    "AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE"
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> typeOfChange =
                    "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK"
                AudioManager.AUDIOFOCUS_LOSS -> typeOfChange = "AUDIOFOCUS_LOSS"
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> typeOfChange = "AUDIOFOCUS_LOSS_TRANSIENT"
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> typeOfChange =
                    "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK"
                AudioManager.AUDIOFOCUS_NONE -> typeOfChange = "AUDIOFOCUS_INVALID"
                else -> typeOfChange = "AUDIOFOCUS_INVALID"
            }
            Timber.d("onAudioFocusChange: " + typeOfChange)
        }

        // Request audio playout focus (without ducking) and install listener for changes in focus.
        val result = mAudioManager.requestAudioFocus(
            mAudioFocusChangeListener,
            AudioManager.STREAM_VOICE_CALL,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        )
        // A refused focus request is only logged, and start() goes on to set up the call anyway.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Timber.d("Audio focus request granted for VOICE_CALL streams")
        } else {
            Timber.e("Audio focus request failed")
        }
        mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION)
        // Always disable microphone mute during a WebRTC call.
        setMicrophoneMute(false)

        // In the device selection a wired headset wins over Bluetooth, but SCO is started here
        // whenever a Bluetooth headset is connected.
        if (isBtHeadsetConnected) {
            updateAudioDeviceState(hasWiredHeadset(), true)
            startBluetoothAudioConnection()
        } else {
            updateAudioDeviceState(hasWiredHeadset(), false)
        }

        // Register receivers for broadcast intents related to adding/removing a
        // wired headset (Intent.ACTION_HEADSET_PLUG) or a Bluetooth headset.
        registerForWiredHeadsetIntentBroadcast()
        registerForBluetoothHeadsetIntentBroadcast()

        // Listen for audio devices being added or removed.
        registerAudioDeviceCallback()

        // Set last, so a close() before start() finishes does nothing.
        mIsInitialized = true
    }


    fun close() {
        Timber.d("Audio close")

        if (!mIsInitialized) {
            return
        }

        // Unregister receiver for broadcast intents related to adding/removing a
        // wired headset and Bluetooth headset.
        unregisterWiredHeadsetIntentBroadcast()
        unregisterBluetoothHeadsetIntentBroadcast()
        mAudioManager!!.unregisterAudioDeviceCallback(mAudioDeviceCallback)
        mAudioDeviceCallback = null
        stopBluetoothAudioConnection()
        // Restores mode, speakerphone and mute in the same order start() saved them.
        mAudioManager.setMode(mSavedAudioMode)
        setSpeakerphoneOn(mSavedIsSpeakerPhoneOn)
        setMicrophoneMute(mSavedIsMicrophoneMute)
        mAudioManager.abandonAudioFocus(mAudioFocusChangeListener)
        mAudioFocusChangeListener = null
        Timber.d("Abandoned audio focus for VOICE_CALL streams")

        if (mProximitySensor != null) {
            mProximitySensor!!.stop()
            // Once this is null, onAudioManagerChangedState skips the sensor until start() creates
            // a new one.
            mProximitySensor = null
        }

        mIsInitialized = false
    }

    /** Switches audio to the given device.  */
    private fun setAudioDevice(device: AudioDevice) {
        Timber.d("setAudioDevice: %s", device)
        // Precondition: the device must already be in mAudioDevices. updateAudioDeviceState adds
        // it before calling here.
        WebRTCUtils.assertIsTrue(mAudioDevices.contains(device))

        when (device) {
            AudioDevice.SPEAKER_PHONE -> {
                // Communication mode, as start() sets it.
                mAudioManager!!.setMode(AudioManager.MODE_IN_COMMUNICATION)
                setSpeakerphoneOn(true)
                stopBluetoothAudioConnection()
                selectedAudioDevice = AudioDevice.SPEAKER_PHONE
            }
            AudioDevice.EARPIECE -> {
                setSpeakerphoneOn(false)
                stopBluetoothAudioConnection()
                selectedAudioDevice = AudioDevice.EARPIECE
            }
            // Keeps the call settings: communication mode, speakerphone off and microphone on. It
            // does not stop SCO.
            AudioDevice.WIRED_HEADSET -> {
                mAudioManager!!.setMode(AudioManager.MODE_IN_COMMUNICATION)
                setSpeakerphoneOn(false)
                setMicrophoneMute(false)
                selectedAudioDevice = AudioDevice.WIRED_HEADSET
            }
            AudioDevice.BLUETOOTH_HEADSET -> {
                setSpeakerphoneOn(false)
                startBluetoothAudioConnection()
                selectedAudioDevice = AudioDevice.BLUETOOTH_HEADSET
            }
        }
        // Update the proximity sensor and notify the listener.
        onAudioManagerChangedState()
    }

    private fun startBluetoothAudioConnection() {
        if (mAudioManager != null) {
            mAudioManager.setBluetoothScoOn(true)
            mAudioManager.startBluetoothSco()
        }
    }

    private fun stopBluetoothAudioConnection() {
        if (mAudioManager != null) {
            mAudioManager.setBluetoothScoOn(false)
            mAudioManager.stopBluetoothSco()
        }
    }

    private fun registerForWiredHeadsetIntentBroadcast() {
        val filter = IntentFilter(Intent.ACTION_HEADSET_PLUG)

        /** Receiver which handles changes in wired headset availability.  */
        mWiredHeadsetReceiver = object : BroadcastReceiver() {
            // Defaults passed to getIntExtra. A missing "state" or "microphone" extra reads as
            // unplugged or no mic.
            private var STATE_UNPLUGGED = 0
            private val STATE_PLUGGED = 1
            private var HAS_NO_MIC = 0
            private val HAS_MIC = 1

            override fun onReceive(context: Context, intent: Intent) {
                val state = intent.getIntExtra("state", STATE_UNPLUGGED)
                val microphone = intent.getIntExtra("microphone", HAS_NO_MIC)
                val name = intent.getStringExtra("name")
                val threadInfo = WebRTCUtils.getThreadInfo()
                val action = intent.action
                val stateString =
                    if (state == STATE_UNPLUGGED) "unplugged" else "plugged"
                val microphoneString = if (microphone == HAS_MIC) "mic" else "no mic"
                // ACTION_HEADSET_PLUG is sticky, so registering in start() delivers the current
                // state at once and this receiver runs right after start().
                Timber.d("BroadcastReceiver.onReceive" + threadInfo + ": " + "a=" + action + ", s=" + stateString + ", m=" + microphoneString + ", n="
                            + name + ", device=" + selectedAudioDevice + ", sb=" + isInitialStickyBroadcast
                )
                // Both the broadcast's state and the device list must report a headset. A USB
                // audio device counts through hasWiredHeadset().
                val hasWiredHeadset = state == STATE_PLUGGED && hasWiredHeadset()
                val hasBluetoothHeadset = isBtHeadsetConnected
                // When the already selected external device is still present, selection and
                // listener notification are skipped.
                if ((hasWiredHeadset && selectedAudioDevice == AudioDevice.WIRED_HEADSET) || (hasBluetoothHeadset && selectedAudioDevice == AudioDevice.BLUETOOTH_HEADSET)) {
                    Timber.d("Audio state change ignored")
                    return
                }
                updateAudioDeviceState(hasWiredHeadset, hasBluetoothHeadset)
            }
        }

        mContext.registerReceiver(mWiredHeadsetReceiver, filter)
    }

    private fun registerForBluetoothHeadsetIntentBroadcast() {
        val connectedFilter =
            IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED)

        val disconnectFilter =
            IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED)

        val stateFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)

        /** Receiver which handles changes in BT headset availability.  */
        mBluetoothHeadsetReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                if (intent != null && intent.action != null) {
                    if ((BluetoothDevice.ACTION_ACL_CONNECTED == intent.action)
                        || (BluetoothDevice.ACTION_ACL_DISCONNECTED == intent.action)
                    ) {
                        if (intent.hasExtra(BluetoothDevice.EXTRA_DEVICE)) {
                            val device =
                                intent.getParcelableExtra<BluetoothDevice>(
                                    BluetoothDevice.EXTRA_DEVICE
                                )
                            // Reading bluetoothClass needs BLUETOOTH_CONNECT. Without it, or
                            // without a device, the event is dropped.
                            val btClass =
                                if (device != null && ContextCompat.checkSelfPermission(
                                        mContext,
                                        Manifest.permission.BLUETOOTH_CONNECT
                                    ) == PackageManager.PERMISSION_GRANTED
                                ) device.bluetoothClass
                                else null
                            if (btClass != null && isSupportedBtAudioDevice(btClass.deviceClass)) {
                                delayedAudioDeviceStateChange()
                            }
                        }
                    } else if ((BluetoothAdapter.ACTION_STATE_CHANGED == intent.action)) {
                        // Only STATE_TURNING_OFF triggers a re-check. The -1 default matches no
                        // adapter state.
                        if (intent.getIntExtra(
                                BluetoothAdapter.EXTRA_STATE,
                                -1
                            ) == BluetoothAdapter.STATE_TURNING_OFF
                        ) {
                            delayedAudioDeviceStateChange()
                        }
                    }
                }
            }
        }

        // One receiver is registered with three filters. The single unregisterReceiver call in
        // close() removes all three registrations.
        mContext.registerReceiver(mBluetoothHeadsetReceiver, connectedFilter)
        mContext.registerReceiver(mBluetoothHeadsetReceiver, disconnectFilter)
        mContext.registerReceiver(mBluetoothHeadsetReceiver, stateFilter)
    }

    private fun registerAudioDeviceCallback() {
        val audioDeviceCallback: AudioDeviceCallback = object : AudioDeviceCallback() {
            // Any added or removed device, even one unrelated to routing, rebuilds the device set
            // from scratch and reselects.
            override fun onAudioDevicesAdded(addedDevices: Array<AudioDeviceInfo>) {
                updateAudioDeviceState(hasWiredHeadset(), isBtHeadsetConnected)
            }

            override fun onAudioDevicesRemoved(removedDevices: Array<AudioDeviceInfo>) {
                updateAudioDeviceState(hasWiredHeadset(), isBtHeadsetConnected)
            }
        }

        if (mAudioManager != null) {
            // With a null handler, callbacks arrive on the main looper.
            mAudioManager.registerAudioDeviceCallback(audioDeviceCallback, null)
            mAudioDeviceCallback = audioDeviceCallback
        }
    }

    private fun delayedAudioDeviceStateChange() {
        // The Handler binds to the calling thread's looper, the receiver's thread here. Each event
        // posts its own update, so three events within 1500 ms cause three updates.
        Handler().postDelayed(
            { updateAudioDeviceState(hasWiredHeadset(), isBtHeadsetConnected) },
            BLUETOOTH_PAIRING_DELAY_MS.toLong()
        )
    }


    private fun unregisterWiredHeadsetIntentBroadcast() {
        if (mWiredHeadsetReceiver != null) {
            mContext.unregisterReceiver(mWiredHeadsetReceiver)
            mWiredHeadsetReceiver = null
        }
    }

    private fun unregisterBluetoothHeadsetIntentBroadcast() {
        if (mBluetoothHeadsetReceiver != null) {
            mContext.unregisterReceiver(mBluetoothHeadsetReceiver)
            mBluetoothHeadsetReceiver = null
        }
    }

    /** Sets the speaker phone mode.  */
    private fun setSpeakerphoneOn(on: Boolean) {
        Timber.d("setSpeakerPhoneOn: %s", on)
        // Skips the AudioManager call when the state already matches.
        val wasOn = mAudioManager!!.isSpeakerphoneOn()
        if (wasOn == on) {
            return
        }
        mAudioManager.setSpeakerphoneOn(on)
    }

    /** Sets the microphone mute state.  */
    private fun setMicrophoneMute(on: Boolean) {
        // `on` means muted. No call is made when the state already matches.
        val wasMuted = mAudioManager!!.isMicrophoneMute()
        if (wasMuted == on) {
            return
        }
        mAudioManager.setMicrophoneMute(on)
    }

    /** Gets the current earpiece state.  */
    private fun hasEarpiece(): Boolean {
        // Earpiece presence is inferred from the telephony feature. Devices without it get
        // speakerphone only.
        return mContext.packageManager.hasSystemFeature(
            PackageManager.FEATURE_TELEPHONY
        )
    }

    /**
     * Checks whether a wired or USB headset is connected or not.
     * This is not a valid indication that audio playback is actually over
     * the wired headset as audio routing depends on other conditions.
     */
    private fun hasWiredHeadset(): Boolean {
        var hasWired = false
        // GET_DEVICES_ALL covers both inputs and outputs. The loop does not stop at a match, so
        // every device type gets logged.
        val devices = mAudioManager!!.getDevices(AudioManager.GET_DEVICES_ALL)
        for (device in devices) {
            val type = device.getType()
            Timber.d("found device type: " + type)
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                Timber.d("hasWiredHeadset: found wired headset")
                hasWired = true
            } else if (type == AudioDeviceInfo.TYPE_USB_DEVICE || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                Timber.d("hasWiredHeadset: found USB audio device")
                hasWired = true
            }
        }
        Timber.d("hasWiredHeadset: %s", hasWired)
        return hasWired
    }

    /** Updates list of possible audio devices and make new device selection.  */
    private fun updateAudioDeviceState(
        hasWiredHeadset: Boolean, hasBluetoothHeadset: Boolean
    ) {
        Timber
            .d("updateAudioDeviceState: %s, %s", hasWiredHeadset, hasBluetoothHeadset)
        // Update the set of available audio devices.
        mAudioDevices.clear()

        if (hasWiredHeadset) {
            // If a wired headset is connected, then it is the only possible option.
            mAudioDevices.add(AudioDevice.WIRED_HEADSET)
            setAudioDevice(AudioDevice.WIRED_HEADSET)
        } else if (hasBluetoothHeadset) {
            mAudioDevices.add(AudioDevice.BLUETOOTH_HEADSET)
            setAudioDevice(AudioDevice.BLUETOOTH_HEADSET)
        } else {
            // No wired headset and no Bluetooth, hence the audio-
            // device list can contain speaker phone (on a tablet), or speaker phone and earpiece.
            mAudioDevices.add(AudioDevice.SPEAKER_PHONE)
            if (hasEarpiece()) {
                mAudioDevices.add(AudioDevice.EARPIECE)
            }
            // Speakerphone is always chosen first, even when an earpiece exists. The proximity
            // sensor may later move audio to the earpiece.
            setAudioDevice(AudioDevice.SPEAKER_PHONE)
        }
        Timber.d("mAudioDevices: " + mAudioDevices)
    }

    /** Called each time the selected audio device has been set.  */
    private fun onAudioManagerChangedState() {
        val hasWiredHeadset = hasWiredHeadset()
        Timber.d(
            "onAudioManagerChangedState: devices=" + mAudioDevices + ", selected=" + selectedAudioDevice + " hasWired " + hasWiredHeadset
        )

        // Enable the proximity sensor if there are no wired/bluetooth audio devices available.
        if (mProximitySensor != null) {
            if (mAudioDevices.contains(AudioDevice.BLUETOOTH_HEADSET) || mAudioDevices.contains(
                    AudioDevice.WIRED_HEADSET
                )
            ) {
                Timber.d("Stop proximity sensor")
                mProximitySensor!!.stop()
            } else {
                // Size 2 arises only in the speaker-plus-earpiece case. Speaker alone (size 1)
                // logs an error and leaves the sensor as it was.
                if (mAudioDevices.size == 2) {
                    WebRTCUtils.assertIsTrue(
                        mAudioDevices.contains(AudioDevice.EARPIECE) && mAudioDevices.contains(
                            AudioDevice.SPEAKER_PHONE
                        )
                    )
                    Timber.d("Start proximity sensor")
                    mProximitySensor!!.start()
                } else {
                    Timber.e("Invalid device list")
                }
            }
        }

        // Runs after every setAudioDevice, including reselection of the same device.
        if (mOnStateChangeListener != null) {
            // Run callback to notify a listening client. The client can then
            // use public getters to query the new state.
            mOnStateChangeListener.run()
        }
    }


    /**
     * Checks if the passed class type is a supported Bluetooth device.
     *
     * @param deviceClass the Bluetooth Class to be checked
     * @return true if class is a supported Bluetooth device, false otherwise.
     */
    private fun isSupportedBtAudioDevice(deviceClass: Int): Boolean {
        Timber.d("isSupportedBtAudioDevice: %s", SUPPORTED_BLUETOOTH_DEVICES.contains(deviceClass))
        return SUPPORTED_BLUETOOTH_DEVICES.contains(deviceClass)
    }

    /**
     * Looks up the adapter through BluetoothManager on every call. isBtHeadsetConnected calls this
     * on each check. It is null on a device without Bluetooth.
     */
    fun getBluetoothAdapter(context: Context): BluetoothAdapter? {
        val bluetoothManager =
            context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?

        return bluetoothManager?.adapter
    }

    companion object {
        /**
         * The only way to construct an instance, since the constructor is private.
         */
        fun create(
            context: Context,
            deviceStateChangeListener: Runnable
        ): ZennevikAudioManager {
            return ZennevikAudioManager(context, deviceStateChangeListener)
        }
    }
}
