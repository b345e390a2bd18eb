// Stand-in for WebRTC (org.webrtc): the native engine's log settings. There is no native engine,
// so there is no native log to route.
package org.webrtc;

public class Logging {

    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    public static void enableLogToDebugOutput(Severity severity) {
    }
}
