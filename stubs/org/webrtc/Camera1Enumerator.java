// Stand-in for WebRTC (org.webrtc): the cameras of the old android.hardware.Camera API, named by
// index and facing.
package org.webrtc;

import android.hardware.Camera;

public class Camera1Enumerator implements CameraEnumerator {

    public Camera1Enumerator(boolean captureToTexture) {
    }

    @Override
    public String[] getDeviceNames() {
        final String[] names = new String[Camera.getNumberOfCameras()];
        for (int i = 0; i < names.length; i++) {
            names[i] = "Camera " + i + (cameraInfo(i).facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? " (front)" : " (back)");
        }
        return names;
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return facing(deviceName) == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // Ignores eventsHandler and the constructor's captureToTexture flag, both of which
        // WebRTC's Camera1Capturer uses.
        return new CameraCapturer(this, deviceName);
    }

    /**
     * -1 for a name that is not one of getDeviceNames.
     */
    private int facing(String deviceName) {
        final String[] names = getDeviceNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(deviceName)) {
                return cameraInfo(i).facing;
            }
        }
        // An unknown name gives false from isFrontFacing and isBackFacing here, whereas WebRTC
        // throws IllegalArgumentException.
        return -1;
    }

    private static Camera.CameraInfo cameraInfo(int index) {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(index, info);
        return info;
    }
}
