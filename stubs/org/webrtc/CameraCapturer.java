// Stand-in for WebRTC (org.webrtc): the capturer both camera enumerators make. It opens no camera;
// it tracks which of the enumerator's cameras it uses and whether it is capturing.
package org.webrtc;

import java.util.Arrays;

class CameraCapturer extends CapturerBase implements CameraVideoCapturer {

    private final CameraEnumerator enumerator;
    private String cameraName;

    CameraCapturer(CameraEnumerator enumerator, String cameraName) {
        this.enumerator = enumerator;
        this.cameraName = cameraName;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    /**
     * Moves to the enumerator's next camera, after the last one back to the first.
     */
    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
        final String[] deviceNames = enumerator.getDeviceNames();
        if (deviceNames.length < 2) {
            if (switchEventsHandler != null) {
                switchEventsHandler.onCameraSwitchError("No camera to switch to: " + deviceNames.length + " camera(s)");
            }
            return;
        }
        cameraName = deviceNames[(Arrays.asList(deviceNames).indexOf(cameraName) + 1) % deviceNames.length];
        if (switchEventsHandler != null) {
            switchEventsHandler.onCameraSwitchDone(enumerator.isFrontFacing(cameraName));
        }
    }
}
