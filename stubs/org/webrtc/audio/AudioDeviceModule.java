// Stand-in for WebRTC (org.webrtc.audio): the audio input and output device of the engine.
package org.webrtc.audio;

public interface AudioDeviceModule {
}
