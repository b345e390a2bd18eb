// Stand-in for WebRTC (org.webrtc): a Unified Plan peer connection that writes and reads SDP text
// for its transceivers, with no network. Two connections of this process are peers when each one's
// remote description is the other's local description and both are connected; their data channels
// then open in pairs and carry messages between them. Observer callbacks run synchronously, on the
// calling thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.webrtc.RtpTransceiver.RtpTransceiverDirection;

public class PeerConnection {

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    /**
     * WebRTC's Observer also declares onIceConnectionReceivingChange, onIceCandidatesRemoved,
     * onRemoveStream, onTrack and onConnectionChange, none of which exist here.
     */
    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** One m= section of an SDP text. */
    private static final class MLine {
        String kind;
        boolean rejected;
        String mid;
        RtpTransceiverDirection direction = RtpTransceiverDirection.SEND_RECV;
        String streamId;
    }

    /** The connections of this process that are not closed. */
    private static final List<PeerConnection> OPEN_CONNECTIONS = new ArrayList<>();

    private final Observer observer;
    private final VideoCodecInfo[] videoCodecs;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private final List<DataChannel> dataChannels = new ArrayList<>();
    private final Map<String, MediaStream> remoteStreams = new LinkedHashMap<>();
    private final Set<String> gatheredMids = new HashSet<>();
    private final long sessionId = new Random().nextLong() >>> 1;
    private int sessionVersion;
    private String defaultRemoteStreamId;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;

    PeerConnection(Observer observer, VideoCodecInfo[] videoCodecs) {
        this.observer = observer;
        this.videoCodecs = videoCodecs;
        OPEN_CONNECTIONS.add(this);
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    /**
     * False once closed. With no network here, the ICE servers and policies change nothing.
     */
    public boolean setConfiguration(RTCConfiguration config) {
        return signalingState != SignalingState.CLOSED;
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
        final RtpTransceiver transceiver = newTransceiver(track.kind(), track, init.direction, init.streamIds);
        observer.onRenegotiationNeeded();
        return transceiver;
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        final String kind = mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO
                ? MediaStreamTrack.AUDIO_TRACK_KIND : MediaStreamTrack.VIDEO_TRACK_KIND;
        final RtpTransceiver transceiver = newTransceiver(kind, null, init.direction, init.streamIds);
        observer.onRenegotiationNeeded();
        return transceiver;
    }

    /**
     * Reuses a transceiver of the track's kind that has no track and has never sent (one made by a
     * remote offer, say), turning on its sending; else adds a sendrecv transceiver.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        // A track that already has a sender here just gets another one, whereas WebRTC's addTrack
        // fails for it and throws IllegalStateException; nor is a closed connection refused here,
        // as it is in WebRTC.
        for (RtpTransceiver transceiver : transceivers) {
            if (!transceiver.stopped && transceiver.kind.equals(track.kind())
                    && transceiver.getSender().track() == null && !sends(transceiver.currentDirection)) {
                transceiver.getSender().setTrack(track, false);
                transceiver.getSender().streamIds = streamIds;
                transceiver.direction = direction(true, receives(transceiver.direction));
                observer.onRenegotiationNeeded();
                return transceiver.getSender();
            }
        }
        final RtpSender sender = newTransceiver(track.kind(), track, RtpTransceiverDirection.SEND_RECV, streamIds).getSender();
        observer.onRenegotiationNeeded();
        return sender;
    }

    /**
     * Clears the sender's track and stops its transceiver's sending; false for a sender of another
     * connection.
     */
    public boolean removeTrack(RtpSender sender) {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.getSender() == sender) {
                sender.setTrack(null, false);
                transceiver.direction = direction(false, receives(transceiver.direction));
                observer.onRenegotiationNeeded();
                return true;
            }
        }
        return false;
    }

    public List<RtpTransceiver> getTransceivers() {
        return new ArrayList<>(transceivers);
    }

    public List<RtpSender> getSenders() {
        final List<RtpSender> senders = new ArrayList<>();
        for (RtpTransceiver transceiver : transceivers) {
            senders.add(transceiver.getSender());
        }
        return senders;
    }

    public List<RtpReceiver> getReceivers() {
        final List<RtpReceiver> receivers = new ArrayList<>();
        for (RtpTransceiver transceiver : transceivers) {
            receivers.add(transceiver.getReceiver());
        }
        return receivers;
    }

    /**
     * One m= line per transceiver, in the order they were added. A transceiver with no mid yet is
     * offered the lowest unused number.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // The constraints go unread, whereas WebRTC takes offer options such as IceRestart and
        // OfferToReceiveAudio from them.
        if (signalingState == SignalingState.CLOSED) {
            sdpObserver.onCreateFailure("The peer connection is closed");
            return;
        }
        final StringBuilder sdp = sessionHeader();
        // No m=application line is written for data channels, unlike WebRTC, which offers one once
        // a data channel exists.
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.mid == null && transceiver.offeredMid == null) {
                transceiver.offeredMid = unusedMid();
            }
            appendMediaSection(sdp, transceiver.kind, transceiver.stopped,
                    transceiver.mid != null ? transceiver.mid : transceiver.offeredMid,
                    transceiver.stopped ? RtpTransceiverDirection.INACTIVE : transceiver.direction,
                    transceiver.getSender());
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    /**
     * Answers each m= line of the remote offer: the local transceiver sends where it wants to send
     * and the offer receives, and receives where it wants to and the offer sends. A line with no
     * live transceiver is rejected.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState != SignalingState.HAVE_REMOTE_OFFER
                && signalingState != SignalingState.HAVE_LOCAL_PRANSWER) {
            sdpObserver.onCreateFailure("There is no remote offer to answer (signaling state " + signalingState + ")");
            return;
        }
        final StringBuilder sdp = sessionHeader();
        for (MLine line : parse(remoteDescription.description)) {
            final RtpTransceiver transceiver = transceiverFor(line);
            final boolean rejected = line.rejected || transceiver == null || transceiver.stopped;
            final RtpTransceiverDirection answered = rejected ? RtpTransceiverDirection.INACTIVE
                    : direction(sends(transceiver.direction) && receives(line.direction),
                    receives(transceiver.direction) && sends(line.direction));
            appendMediaSection(sdp, line.kind, rejected, line.mid, answered,
                    transceiver == null ? null : transceiver.getSender());
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        setDescription(sdpObserver, sdp, true);
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        setDescription(sdpObserver, sdp, false);
    }

    /**
     * True when the candidate's sdpMid, or without one its line index, names an m= line of the
     * remote description.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        // The candidate text is never parsed, whereas WebRTC's addIceCandidate returns false for a
        // candidate it cannot parse.
        if (remoteDescription == null) {
            return false;
        }
        final List<MLine> lines = parse(remoteDescription.description);
        if (candidate.sdpMid != null && !candidate.sdpMid.isEmpty()) {
            for (MLine line : lines) {
                if (line.mid.equals(candidate.sdpMid)) {
                    return true;
                }
            }
            return false;
        }
        return candidate.sdpMLineIndex >= 0 && candidate.sdpMLineIndex < lines.size();
    }

    /**
     * The channel gets the Init's id, or else the lowest id no other channel of this connection
     * has. It is CONNECTING; it opens when its observer is registered while the connection has a
     * peer, else when the connection gets one.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        // WebRTC picks a free id, even or odd by the DTLS role, and gives null on a closed
        // connection; here ids count up from 0 regardless, and a closed connection still makes a
        // channel.
        int id = init.id;
        if (id < 0) {
            id = 0;
            while (dataChannelIdTaken(id)) {
                id++;
            }
        }
        final DataChannel dataChannel = new DataChannel(this, label, id);
        dataChannels.add(dataChannel);
        if (dataChannels.size() == 1) {
            observer.onRenegotiationNeeded();
        }
        return dataChannel;
    }

    /**
     * One "transceiver" entry per transceiver, with members kind, direction and (once set) mid.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        // WebRTC's report holds peer-connection, transport, codec and RTP stream entries, none of
        // which appear here.
        final long timestampUs = System.currentTimeMillis() * 1000;
        final Map<String, RTCStats> stats = new LinkedHashMap<>();
        for (int i = 0; i < transceivers.size(); i++) {
            final RtpTransceiver transceiver = transceivers.get(i);
            final Map<String, Object> members = new LinkedHashMap<>();
            members.put("kind", transceiver.kind);
            members.put("direction", attribute(transceiver.direction));
            if (transceiver.mid != null) {
                members.put("mid", transceiver.mid);
            }
            final String id = "RTCTransceiver_" + i;
            stats.put(id, new RTCStats(timestampUs, "transceiver", members));
        }
        callback.onStatsDelivered(new RTCStatsReport(timestampUs, stats));
    }

    /**
     * Stops every transceiver, closes the data channels and reports the CLOSED signaling and ICE
     * connection states.
     */
    public void close() {
        if (signalingState == SignalingState.CLOSED) {
            return;
        }
        for (RtpTransceiver transceiver : transceivers) {
            transceiver.stop();
        }
        for (DataChannel dataChannel : dataChannels) {
            dataChannel.close();
        }
        signalingState = SignalingState.CLOSED;
        OPEN_CONNECTIONS.remove(this);
        observer.onSignalingChange(signalingState);
        setIceConnectionState(IceConnectionState.CLOSED);
    }

    private RtpTransceiver newTransceiver(String kind, MediaStreamTrack track, RtpTransceiverDirection direction,
            List<String> streamIds) {
        final String remoteTrackId = UUID.randomUUID().toString();
        final MediaStreamTrack remoteTrack = MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind)
                ? new AudioTrack(remoteTrackId) : new VideoTrack(remoteTrackId);
        final RtpTransceiver transceiver = new RtpTransceiver(kind, direction,
                new RtpSender(UUID.randomUUID().toString(), kind, track, streamIds),
                new RtpReceiver(UUID.randomUUID().toString(), remoteTrack));
        transceivers.add(transceiver);
        return transceiver;
    }

    private void setDescription(SdpObserver sdpObserver, SessionDescription description, boolean local) {
        final List<MLine> lines = parse(description.description);
        final SignalingState next = nextSignalingState(description.type, local);
        // A description with no m= line is refused here, though WebRTC accepts one, such as an
        // offer made before any transceiver or data channel exists; other malformed text that
        // WebRTC would reject is accepted as long as it has an m= line.
        if (lines.isEmpty()) {
            sdpObserver.onSetFailure("The session description has no m= line");
            return;
        }
        if (next == null) {
            sdpObserver.onSetFailure("Cannot set a " + (local ? "local " : "remote ")
                    + description.type.canonicalForm() + " in signaling state " + signalingState);
            return;
        }
        final boolean answer = description.type == SessionDescription.Type.ANSWER;
        final List<RtpTransceiver> receiving = new ArrayList<>();
        final List<String> receivingStreamIds = new ArrayList<>();
        for (MLine line : lines) {
            RtpTransceiver transceiver = transceiverFor(line);
            if (transceiver == null && !local && description.type == SessionDescription.Type.OFFER) {
                transceiver = unassociatedTransceiver(line.kind);
                if (transceiver == null && sends(line.direction) && isMediaKind(line.kind)) {
                    transceiver = newTransceiver(line.kind, null, RtpTransceiverDirection.RECV_ONLY,
                            new ArrayList<>());
                }
            }
            if (transceiver == null) {
                continue;
            }
            transceiver.mid = line.mid;
            transceiver.offeredMid = null;
            if (answer && !transceiver.stopped) {
                // The line says what its writer does; the remote side's sending is our receiving.
                transceiver.currentDirection = local ? line.direction : reverse(line.direction);
            }
            if (!local && !line.rejected && sends(line.direction) && !transceiver.remoteTrackReported) {
                transceiver.remoteTrackReported = true;
                receiving.add(transceiver);
                receivingStreamIds.add(line.streamId);
            }
        }
        if (local) {
            localDescription = description;
        } else {
            remoteDescription = description;
        }
        if (next != signalingState) {
            signalingState = next;
            observer.onSignalingChange(next);
        }
        reportRemoteTracks(receiving, receivingStreamIds);
        sdpObserver.onSetSuccess();
        if (local) {
            gatherCandidates(lines);
        }
        // WebRTC reaches CHECKING and CONNECTED only through connectivity checks on remote
        // candidates; here no candidate is needed, and CONNECTED follows as soon as an exchange
        // ends in STABLE with both descriptions set.
        if (iceConnectionState == IceConnectionState.NEW && localDescription != null) {
            setIceConnectionState(IceConnectionState.CHECKING);
        }
        if (iceConnectionState == IceConnectionState.CHECKING && signalingState == SignalingState.STABLE
                && remoteDescription != null) {
            setIceConnectionState(IceConnectionState.CONNECTED);
        }
        openDataChannels();
    }

    /**
     * The connection whose local description is this one's remote description and the other way
     * round, when both are connected (which needs both descriptions); else null.
     */
    private PeerConnection peer() {
        if (iceConnectionState != IceConnectionState.CONNECTED) {
            return null;
        }
        for (PeerConnection other : OPEN_CONNECTIONS) {
            if (other != this && other.iceConnectionState == IceConnectionState.CONNECTED
                    && other.localDescription.description.equals(remoteDescription.description)
                    && other.remoteDescription.description.equals(localDescription.description)) {
                return other;
            }
        }
        return null;
    }

    /**
     * With a peer, opens each CONNECTING channel of both connections, and gives the other
     * connection an open channel of the same label and id for it.
     */
    void openDataChannels() {
        final PeerConnection peer = peer();
        if (peer != null) {
            openDataChannels(this, peer);
            openDataChannels(peer, this);
        }
    }

    private static void openDataChannels(PeerConnection from, PeerConnection to) {
        for (DataChannel dataChannel : new ArrayList<>(from.dataChannels)) {
            if (dataChannel.state() == DataChannel.State.CONNECTING) {
                final DataChannel remote = new DataChannel(to, dataChannel.label(), dataChannel.id());
                remote.open(dataChannel);
                to.dataChannels.add(remote);
                dataChannel.open(remote);
                to.observer.onDataChannel(remote);
            }
        }
    }

    /**
     * Null when the description may not be set in the current state.
     */
    private SignalingState nextSignalingState(SessionDescription.Type type, boolean local) {
        final SignalingState haveOffer = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        final SignalingState theirOffer = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
        final SignalingState havePranswer = local ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.HAVE_REMOTE_PRANSWER;
        switch (type) {
            case OFFER:
                return signalingState == SignalingState.STABLE || signalingState == haveOffer ? haveOffer : null;
            case PRANSWER:
            case ANSWER:
                if (signalingState != theirOffer && signalingState != havePranswer) {
                    return null;
                }
                return type == SessionDescription.Type.ANSWER ? SignalingState.STABLE : havePranswer;
            default:
                return null;
        }
    }

    /**
     * Puts each newly received track into its stream (the line's msid, else one generated stream),
     * tells the observer about each track, then about each stream that is new.
     */
    private void reportRemoteTracks(List<RtpTransceiver> receiving, List<String> streamIds) {
        final List<MediaStream> newStreams = new ArrayList<>();
        final List<MediaStream> trackStreams = new ArrayList<>();
        for (int i = 0; i < receiving.size(); i++) {
            String streamId = streamIds.get(i);
            if (streamId == null) {
                if (defaultRemoteStreamId == null) {
                    defaultRemoteStreamId = UUID.randomUUID().toString();
                }
                streamId = defaultRemoteStreamId;
            }
            MediaStream stream = remoteStreams.get(streamId);
            if (stream == null) {
                stream = new MediaStream(streamId);
                remoteStreams.put(streamId, stream);
                newStreams.add(stream);
            }
            final MediaStreamTrack track = receiving.get(i).getReceiver().track();
            if (track instanceof AudioTrack) {
                stream.addTrack((AudioTrack) track);
            } else {
                stream.addTrack((VideoTrack) track);
            }
            trackStreams.add(stream);
        }
        for (int i = 0; i < receiving.size(); i++) {
            observer.onAddTrack(receiving.get(i).getReceiver(), new MediaStream[] {trackStreams.get(i)});
        }
        for (MediaStream stream : newStreams) {
            observer.onAddStream(stream);
        }
    }

    /**
     * A loopback host candidate for each m= line that has none yet.
     */
    private void gatherCandidates(List<MLine> lines) {
        final List<IceCandidate> candidates = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            final MLine line = lines.get(i);
            if (!line.rejected && gatheredMids.add(line.mid)) {
                final int foundation = gatheredMids.size();
                // Host type preference 126, local preference 65535, component 1 (RFC 8445).
                final long priority = (126L << 24) + (65535L << 8) + 255;
                candidates.add(new IceCandidate(line.mid, i, "candidate:" + foundation + " 1 udp " + priority
                        + " 127.0.0.1 " + (50000 + foundation) + " typ host generation 0"));
            }
        }
        if (candidates.isEmpty()) {
            return;
        }
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        for (IceCandidate candidate : candidates) {
            observer.onIceCandidate(candidate);
        }
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    private void setIceConnectionState(IceConnectionState state) {
        iceConnectionState = state;
        observer.onIceConnectionChange(state);
    }

    /**
     * The transceiver of the line's kind whose mid (or mid in a pending local offer) is the line's.
     */
    private RtpTransceiver transceiverFor(MLine line) {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.kind.equals(line.kind) && (line.mid.equals(transceiver.mid)
                    || transceiver.mid == null && line.mid.equals(transceiver.offeredMid))) {
                return transceiver;
            }
        }
        return null;
    }

    private RtpTransceiver unassociatedTransceiver(String kind) {
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.mid == null && !transceiver.stopped && transceiver.kind.equals(kind)) {
                return transceiver;
            }
        }
        return null;
    }

    private String unusedMid() {
        int mid = 0;
        while (midTaken(String.valueOf(mid))) {
            mid++;
        }
        return String.valueOf(mid);
    }

    private boolean midTaken(String mid) {
        for (RtpTransceiver transceiver : transceivers) {
            if (mid.equals(transceiver.mid) || mid.equals(transceiver.offeredMid)) {
                return true;
            }
        }
        return false;
    }

    private boolean dataChannelIdTaken(int id) {
        for (DataChannel dataChannel : dataChannels) {
            if (dataChannel.id() == id) {
                return true;
            }
        }
        return false;
    }

    private StringBuilder sessionHeader() {
        // WebRTC's descriptions also carry a=group:BUNDLE and a=msid-semantic session lines, which
        // this header lacks.
        return new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(++sessionVersion)
                .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    /**
     * An m= line with the kind's codecs (opus for audio, the encoder factory's for video), its mid,
     * its direction and, when it sends a track, an msid per stream id of the sender.
     */
    private void appendMediaSection(StringBuilder sdp, String kind, boolean rejected, String mid,
            RtpTransceiverDirection direction, RtpSender sender) {
        final StringBuilder codecs = new StringBuilder();
        final StringBuilder payloads = new StringBuilder();
        // Audio offers only opus, where WebRTC lists further audio codecs, and video gets no rtx,
        // rtcp-fb or extmap lines.
        if (MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind)) {
            payloads.append(" 111");
            codecs.append("a=rtpmap:111 opus/48000/2\r\n");
        } else if (MediaStreamTrack.VIDEO_TRACK_KIND.equals(kind)) {
            for (int i = 0; i < videoCodecs.length; i++) {
                final int payload = 96 + i;
                payloads.append(' ').append(payload);
                codecs.append("a=rtpmap:").append(payload).append(' ').append(videoCodecs[i].name).append("/90000\r\n");
                if (!videoCodecs[i].params.isEmpty()) {
                    final StringBuilder params = new StringBuilder();
                    for (Map.Entry<String, String> param : videoCodecs[i].params.entrySet()) {
                        params.append(params.length() == 0 ? "" : ";").append(param.getKey()).append('=').append(param.getValue());
                    }
                    codecs.append("a=fmtp:").append(payload).append(' ').append(params).append("\r\n");
                }
            }
        }
        // Sections carry no ice-ufrag, ice-pwd, fingerprint, setup or rtcp-mux lines, all of which
        // WebRTC writes.
        sdp.append("m=").append(kind).append(rejected ? " 0" : " 9").append(" UDP/TLS/RTP/SAVPF").append(payloads)
                .append("\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid)
                .append("\r\na=").append(attribute(direction)).append("\r\n");
        if (sender != null && sender.track() != null && sends(direction)) {
            final List<String> streamIds = sender.streamIds.isEmpty() ? Collections.singletonList("-") : sender.streamIds;
            for (String streamId : streamIds) {
                sdp.append("a=msid:").append(streamId).append(' ').append(sender.track().id()).append("\r\n");
            }
        }
        sdp.append(codecs);
    }

    private static List<MLine> parse(String sdp) {
        final List<MLine> lines = new ArrayList<>();
        MLine current = null;
        for (String text : sdp.split("\r?\n")) {
            if (text.startsWith("m=")) {
                final String[] fields = text.substring(2).split(" ");
                current = new MLine();
                current.kind = fields[0];
                current.rejected = fields.length > 1 && fields[1].equals("0");
                current.mid = String.valueOf(lines.size());
                lines.add(current);
            } else if (current != null && text.startsWith("a=mid:")) {
                current.mid = text.substring("a=mid:".length());
            } else if (current != null && text.startsWith("a=msid:")) {
                final String streamId = text.substring("a=msid:".length()).split(" ")[0];
                current.streamId = streamId.equals("-") ? null : streamId;
            } else if (current != null && text.startsWith("a=")) {
                for (RtpTransceiverDirection direction : RtpTransceiverDirection.values()) {
                    if (text.substring(2).equals(attribute(direction))) {
                        current.direction = direction;
                    }
                }
            }
        }
        return lines;
    }

    private static boolean isMediaKind(String kind) {
        return MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind) || MediaStreamTrack.VIDEO_TRACK_KIND.equals(kind);
    }

    private static String attribute(RtpTransceiverDirection direction) {
        switch (direction) {
            case SEND_RECV:
                return "sendrecv";
            case SEND_ONLY:
                return "sendonly";
            case RECV_ONLY:
                return "recvonly";
            default:
                return "inactive";
        }
    }

    private static boolean sends(RtpTransceiverDirection direction) {
        return direction == RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiverDirection.SEND_ONLY;
    }

    private static boolean receives(RtpTransceiverDirection direction) {
        return direction == RtpTransceiverDirection.SEND_RECV || direction == RtpTransceiverDirection.RECV_ONLY;
    }

    private static RtpTransceiverDirection direction(boolean send, boolean receive) {
        if (send) {
            return receive ? RtpTransceiverDirection.SEND_RECV : RtpTransceiverDirection.SEND_ONLY;
        }
        return receive ? RtpTransceiverDirection.RECV_ONLY : RtpTransceiverDirection.INACTIVE;
    }

    private static RtpTransceiverDirection reverse(RtpTransceiverDirection direction) {
        return direction(receives(direction), sends(direction));
    }
}
