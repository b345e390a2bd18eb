/*
 * Selects a camera from a WebRTC CameraEnumerator according to a React Native constraints map,
 * then wraps the resulting capturer for starting, stopping, switching and disposing. The
 * constructor fixes width, height and frame rate once. It then tries cameras with the requested
 * facing before falling back to any camera at all. Every other method acts on that single
 * capturer. startCapture and switchCamera assume a camera was found, while stopCapture and dispose
 * check for null first.
 */
package com.zennevik.mobile.core.webrtc;

import android.util.Log;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;

import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.VideoCapturer;

public class VideoCaptureController {

	private static final String TAG = VideoCaptureController.class.getSimpleName();

	private static final int DEFAULT_WIDTH = 1280;
	private static final int DEFAULT_HEIGHT = 720;
	private static final int DEFAULT_FPS = 30;

	private CameraVideoCapturer mVideoCapturer;
	private final int width;
	private final int height;
	private final int fps;

	/**
	 * facingMode "environment" asks for a back camera; anything else, or no constraints, for a
	 * front one. When no camera has that facing, the first camera that opens is used. The capture
	 * format is width/height/frameRate, else mandatory minWidth/minHeight/minFrameRate, else
	 * 1280x720 at 30 fps.
	 */
	public VideoCaptureController(CameraEnumerator enumerator, ReadableMap constraints) {
		// Only a map-typed "mandatory" entry is read; an entry of any other type is treated as
		// absent, so getInt below receives null.
		ReadableMap mandatory;
		if (constraints != null
				&& constraints.hasKey("mandatory")
				&& constraints.getType("mandatory") == ReadableType.Map) {
			mandatory = constraints.getMap("mandatory");
		} else {
			mandatory = null;
		}
		// Top-level keys win over mandatory minimums: {width: 640, mandatory: {minWidth: 320}}
		// gives 640, {mandatory: {minWidth: 320}} gives 320, and a string width "640" with no
		// mandatory map gives 1280.
		width = getInt(constraints, "width", getInt(mandatory, "minWidth", DEFAULT_WIDTH));
		height = getInt(constraints, "height", getInt(mandatory, "minHeight", DEFAULT_HEIGHT));
		fps = getInt(constraints, "frameRate", getInt(mandatory, "minFrameRate", DEFAULT_FPS));

		// A facingMode that is not a string, such as an array, also selects the front camera.
		final boolean frontFacing = constraints == null
				|| !constraints.hasKey("facingMode")
				|| constraints.getType("facingMode") != ReadableType.String
				|| !"environment".equals(constraints.getString("facingMode"));

		final String[] deviceNames = enumerator.getDeviceNames();
		for (String deviceName : deviceNames) {
			// A capturer that comes back null is skipped, and the search continues with the next
			// matching name.
			if (frontFacing ? enumerator.isFrontFacing(deviceName) : enumerator.isBackFacing(deviceName)) {
				mVideoCapturer = enumerator.createCapturer(deviceName, null);
				if (mVideoCapturer != null) {
					Log.d(TAG, "Using camera " + deviceName);
					return;
				}
			}
		}
		// The second pass walks every name again, including those the first pass already tried and
		// failed to open.
		for (String deviceName : deviceNames) {
			mVideoCapturer = enumerator.createCapturer(deviceName, null);
			if (mVideoCapturer != null) {
				Log.d(TAG, "No camera with the requested facing, using camera " + deviceName);
				return;
			}
		}
		// mVideoCapturer stays null here, so a later startCapture or switchCamera call throws
		// NullPointerException.
		Log.e(TAG, "No camera found");
	}

	/**
	 * A null map, a missing key or a non-number value all yield defaultValue.
	 */
	private static int getInt(ReadableMap map, String key, int defaultValue) {
		return map != null && map.hasKey(key) && map.getType(key) == ReadableType.Number
				? map.getInt(key) : defaultValue;
	}

	/**
	 * Null when no camera was found.
	 */
	public VideoCapturer getVideoCapturer() {
		return mVideoCapturer;
	}

	public void startCapture() {
		// Uses the format fixed in the constructor and does no null check.
		mVideoCapturer.startCapture(width, height, fps);
	}

	/**
	 * False when there is no camera or stopping it throws.
	 */
	public boolean stopCapture() {
		if (mVideoCapturer == null) {
			return false;
		}
		try {
			mVideoCapturer.stopCapture();
		} catch (Exception e) {
			Log.e(TAG, "stopCapture failed: " + e.getMessage());
			return false;
		}
		return true;
	}

	public void switchCamera() {
		// Both callbacks only log, so the caller is never told whether the switch succeeded.
		mVideoCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
			@Override
			public void onCameraSwitchDone(boolean isFrontCamera) {
				Log.d(TAG, "Camera switched, front facing: " + isFrontCamera);
			}

			@Override
			public void onCameraSwitchError(String errorDescription) {
				Log.e(TAG, "Camera switch failed: " + errorDescription);
			}
		});
	}

	public void dispose() {
		if (mVideoCapturer != null) {
			mVideoCapturer.dispose();
			// Nulling makes a second dispose call do nothing.
			mVideoCapturer = null;
		}
	}
}
