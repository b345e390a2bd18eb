// Stand-in for WebRTC (org.webrtc): the software video encoders, VP8 and VP9.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return softwareCodecs().toArray(new VideoCodecInfo[0]);
    }

    static List<VideoCodecInfo> softwareCodecs() {
        final List<VideoCodecInfo> codecs = new ArrayList<>();
        codecs.add(new VideoCodecInfo("VP8", Collections.emptyMap()));
        codecs.add(new VideoCodecInfo("VP9", Collections.emptyMap()));
        return codecs;
    }
}
