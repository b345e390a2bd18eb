// Stand-in for WebRTC (org.webrtc): decodes VP8, VP9 and H264 (high and constrained baseline).
package org.webrtc;

import java.util.List;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        final List<VideoCodecInfo> codecs = SoftwareVideoEncoderFactory.softwareCodecs();
        DefaultVideoEncoderFactory.addH264(codecs);
        return codecs.toArray(new VideoCodecInfo[0]);
    }
}
