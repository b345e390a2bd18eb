// Stand-in for WebRTC (org.webrtc): one statistics entry with its type, time and members; the report
// keeps it under its id.
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final long timestampUs;
    private final String type;
    private final Map<String, Object> members;

    public RTCStats(long timestampUs, String type, Map<String, Object> members) {
        this.timestampUs = timestampUs;
        this.type = type;
        this.members = members;
    }

    public double getTimestampUs() {
        return timestampUs;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getMembers() {
        return members;
    }
}
