/*
 * Plays a cached .y4m file through a WebRTC FileVideoCapturer, using React Native constraints for
 * capture size and frame rate. The constructor locates the file and reads the settings.
 * startCapture and stopCapture use an open flag so each acts once per state. dispose releases the
 * capturer.
 */
package com.zennevik.mobile.core.webrtc;

import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.zennevik.mobile.core.utils.FileUtil;

import java.io.File;
import java.io.IOException;

import org.webrtc.FileVideoCapturer;

public class FileCaptureController {

	private static final String TAG = FileCaptureController.class.getSimpleName();

	private FileVideoCapturer mFileVideoCapturer;
	private boolean mFileCaptureOpen;
	/**
	 * Defaults are 640x360 at 30 fps. Each is replaced only when its key is present in the
	 * "mandatory" map.
	 */
	private int width = 640;
	private int height = 360;
	private int fps = 30;

	public FileCaptureController(
			ReadableMap constraints, ReactContext reactContext) {
		ReadableMap mandatory;
		if (constraints != null
				&& constraints.hasKey("mandatory")
				&& constraints.getType("mandatory") == ReadableType.Map) {
			mandatory = constraints.getMap("mandatory");
		} else {
			mandatory = null;
		}

		// If the file lookup throws IOException, the capturer stays null, and later start and stop
		// calls do nothing and return true.
		try {
			if (reactContext != null && mFileVideoCapturer == null) {
				File file = FileUtil.getCacheFile(reactContext
						, "frank.y4m");
				mFileVideoCapturer = new FileVideoCapturer(file.getAbsolutePath());
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}

		if (mandatory != null) {
			// The min* values become the exact capture settings. For example, minWidth 1280 with
			// no minHeight gives 1280x360.
			width = mandatory.hasKey("minWidth")
					? mandatory.getInt("minWidth") : width;
			height = mandatory.hasKey("minHeight")
					? mandatory.getInt("minHeight") : height;
			fps = mandatory.hasKey("minFrameRate")
					? mandatory.getInt("minFrameRate") : fps;
		}
	}

	public void dispose() {
		if (mFileVideoCapturer != null) {
			mFileVideoCapturer.dispose();
			// Nulling the field makes a second dispose call do nothing.
			mFileVideoCapturer = null;
		}
	}

	public FileVideoCapturer getFileVideoCapturer() {
		return mFileVideoCapturer;
	}
	
	public boolean startCapture() {
		try {
			// A start while capture is already open skips the capturer call and still returns
			// true.
			if (mFileVideoCapturer != null && !mFileCaptureOpen) {
				mFileVideoCapturer.startCapture(width, height, fps);
				mFileCaptureOpen = true;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return false;
		}
		return true;
	}

	public boolean stopCapture() {
		try {
			if (mFileVideoCapturer != null && mFileCaptureOpen) {
				mFileVideoCapturer.stopCapture();
				mFileCaptureOpen = false;
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			// On failure, the open flag keeps its earlier value.
			return false;
		}
		return true;
	}
}
