// Stand-in for WebRTC (org.webrtc): a data channel. It is open from the start; sent bytes are
// counted in bufferedAmount as there is no peer to deliver them to.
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
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final String label;
    private final int id;
    private State state = State.OPEN;
    private long bufferedAmount;
    private Observer observer;

    DataChannel(String label, int id) {
        this.label = label;
        this.id = id;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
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

    public long bufferedAmount() {
        return bufferedAmount;
    }

    /**
     * False unless the channel is open.
     */
    public boolean send(Buffer buffer) {
        if (state != State.OPEN) {
            return false;
        }
        final long previousAmount = bufferedAmount;
        bufferedAmount += buffer.data.remaining();
        if (observer != null) {
            observer.onBufferedAmountChange(previousAmount);
        }
        return true;
    }

    public void close() {
        if (state == State.CLOSED) {
            return;
        }
        state = State.CLOSED;
        if (observer != null) {
            observer.onStateChange();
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
