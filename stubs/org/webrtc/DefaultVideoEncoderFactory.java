// Stand-in for WebRTC (org.webrtc): VP8 and VP9, plus H264 (high and constrained baseline
// profiles) when H264 high profile is enabled. There is no hardware encoder behind it.
package org.webrtc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {

    private final boolean enableH264HighProfile;

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
            boolean enableH264HighProfile) {
        this.enableH264HighProfile = enableH264HighProfile;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        final List<VideoCodecInfo> codecs = SoftwareVideoEncoderFactory.softwareCodecs();
        if (enableH264HighProfile) {
            addH264(codecs);
        }
        return codecs.toArray(new VideoCodecInfo[0]);
    }

    private static void addH264(List<VideoCodecInfo> codecs) {
        codecs.add(new VideoCodecInfo("H264", h264Params("640c1f")));
        codecs.add(new VideoCodecInfo("H264", h264Params("42e01f")));
    }

    private static Map<String, String> h264Params(String profileLevelId) {
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("level-asymmetry-allowed", "1");
        params.put("packetization-mode", "1");
        params.put("profile-level-id", profileLevelId);
        return params;
    }
}
