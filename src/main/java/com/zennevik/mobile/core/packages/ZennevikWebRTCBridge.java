package com.zennevik.mobile.core.packages;

import com.facebook.react.bridge.WritableMap;

/**
 * What a peer connection observer needs from the WebRTC native module: fresh stream ids and a
 * way to send events to JavaScript.
 */
public interface ZennevikWebRTCBridge {

    /**
     * A stream id not yet used by any local or remote stream.
     */
    String getNextStreamUUID();

    void sendEvent(String eventName, WritableMap params);
}
