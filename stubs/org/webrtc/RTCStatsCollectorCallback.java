// Stand-in for WebRTC (org.webrtc): receives a statistics report.
package org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
