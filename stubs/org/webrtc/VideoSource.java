// Stand-in for WebRTC (org.webrtc): the source of a local video track. Its capturer observer makes
// it LIVE when its capturer starts and ENDED when the capturer stops.
package org.webrtc;

public class VideoSource extends MediaSource {

    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            setState(success ? State.LIVE : State.ENDED);
        }

        @Override
        public void onCapturerStopped() {
            setState(State.ENDED);
        }
    };

    VideoSource() {
        super(State.INITIALIZING);
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }
}
