// Stand-in for WebRTC (org.webrtc): a data channel. It is CONNECTING until its PeerConnection pairs it
// with a channel of the peer connection in this process (see PeerConnection): when the connection gets
// a peer, or when the channel's observer is registered while it has one. Then both ends are OPEN, each
// end's sent bytes reach the other end's observer, and closing one end closes both.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {

    public static class Init {
        public boolean ordered = true;
        public int maxRetransmitTimeMs = -1;
        public int maxRetransmits = -1;
        public String protocol = "";
        public boolean negotiated;
        public int id = -1;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final PeerConnection connection;
    private final String label;
    private final int id;
    private State state = State.CONNECTING;
    /** The other end, once open. */
    private DataChannel remote;
    private Observer observer;

    DataChannel(PeerConnection connection, String label, int id) {
        this.connection = connection;
        this.label = label;
        this.id = id;
    }

    /**
     * A CONNECTING channel then opens if its connection has a peer.
     */
    public void registerObserver(Observer observer) {
        this.observer = observer;
        if (state == State.CONNECTING) {
            connection.openDataChannels();
        }
    }

    public void unregisterObserver() {
        observer = null;
    }

    public String label() {
        return label;
    }

    public int id() {
        return id;
    }

    public State state() {
        return state;
    }

    /**
     * Hands a copy of the bytes to the other end's observer; false unless the channel is open.
     */
    public boolean send(Buffer buffer) {
        if (state != State.OPEN) {
            return false;
        }
        final ByteBuffer copy = ByteBuffer.allocate(buffer.data.remaining());
        copy.put(buffer.data.duplicate()).flip();
        if (remote.observer != null) {
            remote.observer.onMessage(new Buffer(copy, buffer.binary));
        }
        return true;
    }

    /** Turns CONNECTING to OPEN and tells the observer, if one is registered yet. */
    void open(DataChannel remote) {
        this.remote = remote;
        state = State.OPEN;
        if (observer != null) {
            observer.onStateChange();
        }
    }

    /**
     * Closes this end and then the other.
     */
    public void close() {
        if (state == State.CLOSED) {
            return;
        }
        state = State.CLOSED;
        if (observer != null) {
            observer.onStateChange();
        }
        if (remote != null) {
            remote.close();
        }
    }

    /**
     * Closes the channel without telling its observer, which is dropped.
     */
    public void dispose() {
        observer = null;
        state = State.CLOSED;
    }
}
