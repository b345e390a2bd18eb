// Stand-in for WebRTC (org.webrtc): a sender and receiver pair that shares one m= line. Its mid is
// set once a description places it, its current direction once an answer is applied.
package org.webrtc;

import java.util.List;

public class RtpTransceiver {

    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

    public static final class RtpTransceiverInit {
        final RtpTransceiverDirection direction;
        final List<String> streamIds;

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
            this.direction = direction;
            this.streamIds = streamIds;
        }
    }

    final String kind;
    private final RtpSender sender;
    private final RtpReceiver receiver;
    RtpTransceiverDirection direction;
    RtpTransceiverDirection currentDirection;
    String mid;
    /** The mid written for it in a local offer that is not applied yet. */
    String offeredMid;
    boolean stopped;
    /** Whether the observer has been told about the remote track. */
    boolean remoteTrackReported;

    RtpTransceiver(String kind, RtpTransceiverDirection direction, RtpSender sender, RtpReceiver receiver) {
        this.kind = kind;
        this.direction = direction;
        this.sender = sender;
        this.receiver = receiver;
    }

    public String getMid() {
        return mid;
    }

    public RtpSender getSender() {
        return sender;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }

    public boolean isStopped() {
        return stopped;
    }

    public RtpTransceiverDirection getDirection() {
        return direction;
    }

    /**
     * Null until an answer has been applied, and again once stopped.
     */
    public RtpTransceiverDirection getCurrentDirection() {
        return currentDirection;
    }

    /**
     * False once stopped.
     */
    public boolean setDirection(RtpTransceiverDirection direction) {
        if (stopped) {
            return false;
        }
        this.direction = direction;
        return true;
    }

    /**
     * Ends the remote track; the transceiver no longer sends or receives.
     */
    public void stop() {
        stopped = true;
        currentDirection = null;
        receiver.track().end();
    }
}
