// Stand-in for WebRTC (org.webrtc): a screencast capturer. It needs no real MediaProjection; when
// capture stops, the projection callback is told the projection stopped.
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid extends CapturerBase {

    private final MediaProjection.Callback mediaProjectionCallback;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
            MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    void onStop() {
        mediaProjectionCallback.onStop();
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}
