// Stand-in for WebRTC (org.webrtc): the software video decoders, VP8 and VP9.
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return SoftwareVideoEncoderFactory.softwareCodecs().toArray(new VideoCodecInfo[0]);
    }
}
