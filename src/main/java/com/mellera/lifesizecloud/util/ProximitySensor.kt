package com.mellera.lifesizecloud.util

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import timber.log.Timber

/**
 * Listens to the proximity sensor and runs the listener on each change.
 */
class ProximitySensor private constructor(
    context: Context,
    private val onSensorStateListener: () -> Unit
) : SensorEventListener {

    private val mSensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private var mProximitySensor: Sensor? = null
    private var mLastStateReportIsNear = false

    /** Start listening. Does nothing on a device without a proximity sensor. */
    fun start() {
        val sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) ?: run {
            Timber.d("No proximity sensor")
            return
        }
        mProximitySensor = sensor
        mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    /** Stop listening. */
    fun stop() {
        mSensorManager.unregisterListener(this)
    }

    /** Whether the last reading was near. */
    fun sensorReportsNearState(): Boolean {
        return mLastStateReportIsNear
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Readings below the sensor's maximum range count as near.
        mLastStateReportIsNear = event.values[0] < mProximitySensor!!.maximumRange
        Timber.d("Proximity sensor near: %s", mLastStateReportIsNear)
        onSensorStateListener()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    companion object {
        fun create(context: Context, sensorStateListener: () -> Unit): ProximitySensor {
            return ProximitySensor(context, sensorStateListener)
        }
    }
}
