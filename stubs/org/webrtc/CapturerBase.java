// Stand-in for WebRTC (org.webrtc): what the stand-in's capturers share. Each reports starting and
// stopping to its CapturerObserver once; a repeated start or stop does nothing.
package org.webrtc;

import android.content.Context;

abstract class CapturerBase implements VideoCapturer {

    private CapturerObserver capturerObserver;
    boolean capturing;

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
            CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (capturing) {
            return;
        }
        capturing = true;
        capturerObserver.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() {
        if (!capturing) {
            return;
        }
        capturing = false;
        capturerObserver.onCapturerStopped();
        onStop();
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    /** Runs once capture has stopped, after the observer heard of it. */
    void onStop() {
    }
}
