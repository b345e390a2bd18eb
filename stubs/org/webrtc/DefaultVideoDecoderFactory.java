// Stand-in for WebRTC (org.webrtc): the default video decoders (hardware where it can). Nothing is
// decoded here.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
