// Stand-in for WebRTC (org.webrtc): the source of a local audio track; it has no microphone behind it.
package org.webrtc;

public class AudioSource extends MediaSource {
    AudioSource() {
        super(State.LIVE);
    }
}
