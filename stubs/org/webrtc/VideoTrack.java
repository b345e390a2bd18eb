// Stand-in for WebRTC (org.webrtc): a video track and the sinks (renderers) it feeds. A local track
// follows its source: it is ENDED while its capturer is stopped.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {

    private final List<VideoSink> sinks = new ArrayList<>();
    private final VideoSource source;

    VideoTrack(String id) {
        this(id, null);
    }

    VideoTrack(String id, VideoSource source) {
        super(id, VIDEO_TRACK_KIND);
        this.source = source;
    }

    public void addSink(VideoSink sink) {
        if (!sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    @Override
    public State state() {
        return source != null && source.state() == MediaSource.State.ENDED ? State.ENDED : super.state();
    }

    @Override
    public void dispose() {
        sinks.clear();
        super.dispose();
    }
}
