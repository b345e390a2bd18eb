// Stand-in for WebRTC (org.webrtc): the base of audio and video sources. A disposed source is ENDED.
package org.webrtc;

public class MediaSource {

    public enum State { INITIALIZING, LIVE, ENDED, MUTED }

    private State state;

    MediaSource(State state) {
        this.state = state;
    }

    public State state() {
        return state;
    }

    void setState(State state) {
        this.state = state;
    }

    public void dispose() {
        state = State.ENDED;
    }
}
