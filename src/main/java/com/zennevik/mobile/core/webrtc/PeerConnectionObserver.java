package com.zennevik.mobile.core.webrtc;

import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.mellera.lifesizecloud.reactNative.WebRTCBridge;
import com.zennevik.mobile.core.packages.ZennevikWebRTCBridge;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.VideoTrack;

/**
 * Observer of one peer connection. Every callback is reported to JavaScript through the bridge,
 * with the connection's id under "id". It also keeps the connection's remote streams and tracks,
 * its data channels and the ids handed out for its transceivers.
 */
public class PeerConnectionObserver implements PeerConnection.Observer {

	private static final String TAG = PeerConnectionObserver.class.getSimpleName();

	/**
	 * Remote streams by react tag (from the bridge) and remote tracks by their own id.
	 */
	public final Map<String, MediaStream> remoteMediaStreams = new HashMap<>();
	public final Map<String, MediaStreamTrack> remoteMediaStreamTracks = new HashMap<>();

	private final ZennevikWebRTCBridge bridge;
	private final int id;
	private final boolean isUnifiedMode;
	private final Map<Integer, DataChannel> dataChannels = new HashMap<>();
	/**
	 * Transceiver ids keyed by the id of the transceiver's sender. WebRTC hands out new
	 * RtpTransceiver objects on every getTransceivers call, while the sender id stays the same.
	 */
	private final Map<String, String> transceiverIds = new HashMap<>();
	private PeerConnection peerConnection;

	public PeerConnectionObserver(ZennevikWebRTCBridge bridge, int id, boolean isUnifiedMode) {
		this.bridge = bridge;
		this.id = id;
		this.isUnifiedMode = isUnifiedMode;
	}

	public PeerConnection getPeerConnection() {
		return peerConnection;
	}

	public void setPeerConnection(PeerConnection peerConnection) {
		this.peerConnection = peerConnection;
	}

	public boolean isUnifiedMode() {
		return isUnifiedMode;
	}

	/**
	 * Unified Plan has no addStream, so each of the stream's tracks is added under the stream's id.
	 */
	public boolean addStream(MediaStream localStream) {
		if (peerConnection == null) {
			return false;
		}
		final List<String> streamIds = Collections.singletonList(localStream.getId());
		for (final AudioTrack track : localStream.audioTracks) {
			peerConnection.addTrack(track, streamIds);
		}
		for (final VideoTrack track : localStream.videoTracks) {
			peerConnection.addTrack(track, streamIds);
		}
		return true;
	}

	/**
	 * Unified Plan has no removeStream, so the senders that send under the stream's id are removed
	 * instead; this also works once the stream's tracks have been released from it.
	 */
	public boolean removeStream(MediaStream localStream) {
		if (peerConnection == null) {
			return false;
		}
		boolean removed = true;
		for (final RtpSender sender : peerConnection.getSenders()) {
			if (sender.track() != null && sender.getStreamIds().contains(localStream.getId())) {
				removed &= peerConnection.removeTrack(sender);
			}
		}
		return removed;
	}

	public String addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
		return resolveTransceiverId(peerConnection.addTransceiver(mediaType, init));
	}

	public String addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
		return resolveTransceiverId(peerConnection.addTransceiver(track, init));
	}

	/**
	 * The same transceiver gets the same id on every call; an unseen one gets a new id.
	 */
	public String resolveTransceiverId(RtpTransceiver transceiver) {
		final String senderId = transceiver.getSender().id();
		String transceiverId = transceiverIds.get(senderId);
		if (transceiverId == null) {
			transceiverId = UUID.randomUUID().toString();
			transceiverIds.put(senderId, transceiverId);
		}
		return transceiverId;
	}

	/**
	 * Null when the connection has no transceiver with that id.
	 */
	public RtpTransceiver getTransceiver(String transceiverId) {
		for (final RtpTransceiver transceiver : peerConnection.getTransceivers()) {
			if (transceiverId.equals(transceiverIds.get(transceiver.getSender().id()))) {
				return transceiver;
			}
		}
		return null;
	}

	/**
	 * Resolves a map of stats id to that stats object's fields: its type, its timestamp (in
	 * milliseconds, as in the W3C API) and its members.
	 */
	public void getStats(Promise promise) {
		peerConnection.getStats(report -> {
			final WritableMap statsMap = Arguments.createMap();
			for (final Map.Entry<String, RTCStats> entry : report.getStatsMap().entrySet()) {
				final RTCStats stats = entry.getValue();
				final WritableMap statsInfo = Arguments.createMap();
				statsInfo.putString("type", stats.getType());
				statsInfo.putDouble("timestamp", stats.getTimestampUs() / 1000.0);
				for (final Map.Entry<String, Object> member : stats.getMembers().entrySet()) {
					putStatsValue(statsInfo, member.getKey(), member.getValue());
				}
				statsMap.putMap(entry.getKey(), statsInfo);
			}
			promise.resolve(statsMap);
		});
	}

	/**
	 * Stats members are booleans, numbers, strings, arrays of those, or maps of numbers.
	 */
	private static void putStatsValue(WritableMap map, String key, Object value) {
		if (value instanceof Boolean) {
			map.putBoolean(key, (Boolean) value);
		} else if (value instanceof Number) {
			map.putDouble(key, ((Number) value).doubleValue());
		} else if (value instanceof Object[]) {
			final WritableArray array = Arguments.createArray();
			for (final Object item : (Object[]) value) {
				if (item instanceof Boolean) {
					array.pushBoolean((Boolean) item);
				} else if (item instanceof Number) {
					array.pushDouble(((Number) item).doubleValue());
				} else {
					array.pushString(String.valueOf(item));
				}
			}
			map.putArray(key, array);
		} else if (value instanceof Map) {
			final WritableMap innerMap = Arguments.createMap();
			for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				putStatsValue(innerMap, String.valueOf(entry.getKey()), entry.getValue());
			}
			map.putMap(key, innerMap);
		} else {
			map.putString(key, String.valueOf(value));
		}
	}

	/**
	 * The config keys are those of JavaScript's RTCDataChannelInit. The channel is kept by its id,
	 * which JavaScript then uses to send on it and close it.
	 */
	public void createDataChannel(String label, ReadableMap config) {
		final DataChannel.Init init = new DataChannel.Init();
		if (config != null) {
			if (config.hasKey("id")) {
				init.id = config.getInt("id");
			}
			if (config.hasKey("ordered")) {
				init.ordered = config.getBoolean("ordered");
			}
			if (config.hasKey("maxRetransmits")) {
				init.maxRetransmits = config.getInt("maxRetransmits");
			}
			if (config.hasKey("maxPacketLifeTime")) {
				init.maxRetransmitTimeMs = config.getInt("maxPacketLifeTime");
			}
			if (config.hasKey("protocol")) {
				init.protocol = config.getString("protocol");
			}
			if (config.hasKey("negotiated")) {
				init.negotiated = config.getBoolean("negotiated");
			}
		}
		final DataChannel dataChannel = peerConnection.createDataChannel(label, init);
		if (dataChannel == null) {
			Log.e(TAG, "createDataChannel() failed for label " + label);
			return;
		}
		keepDataChannel(dataChannel);
	}

	private void keepDataChannel(DataChannel dataChannel) {
		final int channelId = dataChannel.id();
		dataChannels.put(channelId, dataChannel);
		dataChannel.registerObserver(new DataChannelObserver(channelId, dataChannel));
	}

	/**
	 * type "text" sends the string as UTF-8; type "binary" sends the bytes of a base64 string.
	 */
	public void dataChannelSend(int channelId, String data, String type) {
		final DataChannel dataChannel = dataChannels.get(channelId);
		if (dataChannel == null) {
			Log.d(TAG, "dataChannelSend() no data channel with id " + channelId);
			return;
		}
		final byte[] bytes;
		final boolean binary;
		if ("text".equals(type)) {
			bytes = data.getBytes(StandardCharsets.UTF_8);
			binary = false;
		} else if ("binary".equals(type)) {
			bytes = Base64.decode(data, Base64.NO_WRAP);
			binary = true;
		} else {
			Log.e(TAG, "dataChannelSend() unknown type " + type);
			return;
		}
		dataChannel.send(new DataChannel.Buffer(ByteBuffer.wrap(bytes), binary));
	}

	public void dataChannelClose(int channelId) {
		final DataChannel dataChannel = dataChannels.remove(channelId);
		if (dataChannel == null) {
			Log.d(TAG, "dataChannelClose() no data channel with id " + channelId);
			return;
		}
		releaseDataChannel(dataChannel);
	}

	private static void releaseDataChannel(DataChannel dataChannel) {
		dataChannel.close();
		dataChannel.unregisterObserver();
		dataChannel.dispose();
	}

	/**
	 * Closes the connection, then releases its data channels and remote streams.
	 */
	public void close() {
		peerConnection.close();
		for (final DataChannel dataChannel : dataChannels.values()) {
			releaseDataChannel(dataChannel);
		}
		dataChannels.clear();
		for (final MediaStream stream : remoteMediaStreams.values()) {
			stream.dispose();
		}
		remoteMediaStreams.clear();
		remoteMediaStreamTracks.clear();
	}

	/**
	 * The W3C form of a WebRTC state: lowercase, with dashes, e.g. HAVE_LOCAL_OFFER gives
	 * "have-local-offer".
	 */
	private static String toW3CState(Enum<?> state) {
		return state.name().toLowerCase(Locale.ROOT).replace('_', '-');
	}

	private WritableMap createParams() {
		final WritableMap params = Arguments.createMap();
		params.putInt("id", id);
		return params;
	}

	@Override
	public void onIceCandidate(IceCandidate iceCandidate) {
		final WritableMap candidate = Arguments.createMap();
		candidate.putString("candidate", iceCandidate.sdp);
		candidate.putInt("sdpMLineIndex", iceCandidate.sdpMLineIndex);
		candidate.putString("sdpMid", iceCandidate.sdpMid);
		final WritableMap params = createParams();
		params.putMap("candidate", candidate);
		bridge.sendEvent("peerConnectionGotICECandidate", params);
	}

	@Override
	public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
		final WritableMap params = createParams();
		params.putString("iceConnectionState", toW3CState(iceConnectionState));
		bridge.sendEvent("peerConnectionIceConnectionChanged", params);
	}

	@Override
	public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
		final WritableMap params = createParams();
		params.putString("iceGatheringState", toW3CState(iceGatheringState));
		bridge.sendEvent("peerConnectionIceGatheringChanged", params);
	}

	@Override
	public void onSignalingChange(PeerConnection.SignalingState signalingState) {
		final WritableMap params = createParams();
		params.putString("signalingState", toW3CState(signalingState));
		bridge.sendEvent("peerConnectionSignalingStateChanged", params);
	}

	@Override
	public void onRenegotiationNeeded() {
		bridge.sendEvent("peerConnectionOnRenegotiationNeeded", createParams());
	}

	@Override
	public void onAddStream(MediaStream mediaStream) {
		final WritableMap params = createParams();
		putStreamInfo(params, mediaStream);
		bridge.sendEvent("peerConnectionAddedStream", params);
	}

	/**
	 * The track and its streams are kept in any case; the report to JavaScript is left out while
	 * WebRTCBridge has onAddTrack disabled.
	 */
	@Override
	public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
		final MediaStreamTrack track = receiver.track();
		remoteMediaStreamTracks.put(track.id(), track);
		final WritableArray streams = Arguments.createArray();
		for (final MediaStream mediaStream : mediaStreams) {
			final WritableMap streamInfo = Arguments.createMap();
			putStreamInfo(streamInfo, mediaStream);
			streams.pushMap(streamInfo);
		}
		if (WebRTCBridge.mOnAddTrackDisabled) {
			return;
		}
		final WritableMap params = createParams();
		params.putMap("receiver", RtpTransceiverUtils.INSTANCE.getSerializedReceiver(receiver));
		params.putArray("streams", streams);
		bridge.sendEvent("peerConnectionOnTrack", params);
	}

	@Override
	public void onDataChannel(DataChannel dataChannel) {
		keepDataChannel(dataChannel);
		final WritableMap dataChannelInfo = Arguments.createMap();
		dataChannelInfo.putInt("id", dataChannel.id());
		dataChannelInfo.putString("label", dataChannel.label());
		final WritableMap params = createParams();
		params.putMap("dataChannel", dataChannelInfo);
		bridge.sendEvent("peerConnectionDidOpenDataChannel", params);
	}

	/**
	 * Keeps the remote stream (under its existing react tag, or a new one from the bridge) and its
	 * tracks, and writes streamId, streamReactTag and the serialized tracks into the map.
	 */
	private void putStreamInfo(WritableMap map, MediaStream mediaStream) {
		String streamReactTag = findStreamReactTag(mediaStream);
		if (streamReactTag == null) {
			streamReactTag = bridge.getNextStreamUUID();
			remoteMediaStreams.put(streamReactTag, mediaStream);
		}
		final WritableArray tracks = Arguments.createArray();
		for (final AudioTrack track : mediaStream.audioTracks) {
			remoteMediaStreamTracks.put(track.id(), track);
			tracks.pushMap(RtpTransceiverUtils.INSTANCE.getSerializedTrack(track));
		}
		for (final VideoTrack track : mediaStream.videoTracks) {
			remoteMediaStreamTracks.put(track.id(), track);
			tracks.pushMap(RtpTransceiverUtils.INSTANCE.getSerializedTrack(track));
		}
		map.putString("streamId", mediaStream.getId());
		map.putString("streamReactTag", streamReactTag);
		map.putArray("tracks", tracks);
	}

	private String findStreamReactTag(MediaStream mediaStream) {
		for (final Map.Entry<String, MediaStream> entry : remoteMediaStreams.entrySet()) {
			if (entry.getValue() == mediaStream) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Reports one data channel's state changes and messages. Event "id" is the channel's id;
	 * the connection's id goes under "peerConnectionId".
	 */
	private class DataChannelObserver implements DataChannel.Observer {

		private final int channelId;
		private final DataChannel dataChannel;

		DataChannelObserver(int channelId, DataChannel dataChannel) {
			this.channelId = channelId;
			this.dataChannel = dataChannel;
		}

		private WritableMap createChannelParams() {
			final WritableMap params = Arguments.createMap();
			params.putInt("id", channelId);
			params.putInt("peerConnectionId", id);
			return params;
		}

		@Override
		public void onStateChange() {
			final WritableMap params = createChannelParams();
			params.putString("state", toW3CState(dataChannel.state()));
			bridge.sendEvent("dataChannelStateChanged", params);
		}

		@Override
		public void onMessage(DataChannel.Buffer buffer) {
			final byte[] bytes = new byte[buffer.data.remaining()];
			buffer.data.get(bytes);
			final WritableMap params = createChannelParams();
			if (buffer.binary) {
				params.putString("type", "binary");
				params.putString("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
			} else {
				params.putString("type", "text");
				params.putString("data", new String(bytes, StandardCharsets.UTF_8));
			}
			bridge.sendEvent("dataChannelReceiveMessage", params);
		}
	}
}
