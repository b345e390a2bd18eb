// Stand-in for WebRTC (org.webrtc): the sending half of a transceiver and its local track.
package org.webrtc;

import java.util.List;

public class RtpSender {
    private final String id;
    private final String kind;
    private MediaStreamTrack track;
    List<String> streamIds;

    RtpSender(String id, String kind, MediaStreamTrack track, List<String> streamIds) {
        this.id = id;
        this.kind = kind;
        this.track = track;
        this.streamIds = streamIds;
    }

    public String id() {
        return id;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public List<String> getStreamIds() {
        return streamIds;
    }

    /**
     * Replaces the sent track (null sends nothing); false for a track of the other kind. The
     * stand-in never disposes tracks, so takeOwnership changes nothing.
     */
    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        if (track != null && !track.kind().equals(kind)) {
            return false;
        }
        this.track = track;
        return true;
    }
}
