/*
 * Converts WebRTC session descriptions, transceivers, senders, receivers and tracks into React
 * Native bridge maps, and parses direction strings and option maps back into WebRTC types.
 * Serialization nests: the per-connection state holds a list of transceiver maps, each holding a
 * receiver and a sender map, and each of those holds a track map. The object keeps no state apart
 * from its log tag, so its functions can be called in any order.
 */
package com.zennevik.mobile.core.webrtc

import android.util.Log
import android.util.SparseArray

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.zennevik.mobile.core.utils.WebRTCUtils

import java.util.ArrayList
import java.util.Locale

import org.webrtc.MediaStreamTrack
import org.webrtc.RtpReceiver
import org.webrtc.RtpSender
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription

object RtpTransceiverUtils {

    private const val TAG = "RtpTransceiverUtils"

    /**
     * Builds a map whose type is the canonical form of the description type, next to the raw SDP
     * text.
     */
    fun getSerializedSdp(sdp: SessionDescription): WritableMap {
        val res = Arguments.createMap()
        res.putString("sdp", sdp.description)
        res.putString("type", sdp.type.canonicalForm())
        return res
    }

    /**
     * Maps the four directions to their lowercase SDP-style names, and gives null for anything
     * else, including a null direction, after logging it.
     */
    private fun getSerializedDirection(direction: RtpTransceiver.RtpTransceiverDirection?): String? {
        return when (direction) {
            RtpTransceiver.RtpTransceiverDirection.INACTIVE ->
                return "inactive"
            RtpTransceiver.RtpTransceiverDirection.RECV_ONLY ->
                return "recvonly"
            RtpTransceiver.RtpTransceiverDirection.SEND_ONLY ->
                return "sendonly"
            RtpTransceiver.RtpTransceiverDirection.SEND_RECV ->
                return "sendrecv"
            else -> {
                Log.e(TAG, "Invalid direction: $direction")
                return null
            }
        }
    }

    /**
     * Does the reverse of getSerializedDirection, so "sendonly" gives SEND_ONLY; any other string
     * is logged and gives null.
     */
    fun parseDirection(src: String): RtpTransceiver.RtpTransceiverDirection? {

        return when (src) {
            "recvonly" -> RtpTransceiver.RtpTransceiverDirection.RECV_ONLY
            "sendrecv" -> RtpTransceiver.RtpTransceiverDirection.SEND_RECV
            "sendonly" -> RtpTransceiver.RtpTransceiverDirection.SEND_ONLY
            "inactive" -> RtpTransceiver.RtpTransceiverDirection.INACTIVE
            else -> {
                Log.e(TAG, "Invalid direction: $src")
                return null
            }
        }
    }

    /**
     * Starts from SEND_RECV and no stream ids, and overrides each default only when its key is
     * present with a non-null value.
     */
    fun parseTransceiverOptions(options: ReadableMap?): RtpTransceiver.RtpTransceiverInit {
        var direction: RtpTransceiver.RtpTransceiverDirection? = RtpTransceiver.RtpTransceiverDirection.SEND_RECV
        val streamIds = ArrayList<String>()
        if (options != null) {
            if (options.hasKey("direction")) {
                val directionValue = options.getString("direction")
                if (directionValue != null) {
                    // A string that parseDirection does not recognise makes direction null here,
                    // and that null is what goes into the init.
                    direction = RtpTransceiverUtils.parseDirection(directionValue)
                }
            }
            if (options.hasKey("streamIds")) {
                val streamIdsValue = options.getArray("streamIds")
                if (streamIdsValue != null) {
                    val size = streamIdsValue.size()
                    // Copies the stream ids in array order, so an array of two ids gives a list of
                    // two ids in the same order.
                    for(i in 0 until size) {
                        streamIds.add(streamIdsValue.getString(i))
                    }
                }
            }
        }
        return RtpTransceiver.RtpTransceiverInit(direction, streamIds)
    }

    /**
     * A null track gives an empty map rather than null, so callers can always nest the result.
     */
    fun getSerializedTrack(track: MediaStreamTrack?): ReadableMap {
        val trackInfo = Arguments.createMap()
        if (track == null) {
            Log.i(TAG, "Cannot serialize null track")
            return trackInfo
        }
        trackInfo.putString("id", track.id())
        if (track.kind() == "video") {
            trackInfo.putString("label", "Video")
        } else if (track.kind() == "audio") {
            trackInfo.putString("label", "Audio")
        } else {
            // An unrecognised kind still gets its id, kind, enabled and readyState fields; only
            // the label is missing.
            Log.e(TAG, "Unknown kind: ${track.kind()}")
        }
        trackInfo.putString("kind", track.kind())
        trackInfo.putBoolean("enabled", track.enabled())
        // The track state enum name is lowercased with Locale.ROOT, so LIVE becomes "live"
        // whatever the device locale is.
        trackInfo.putString("readyState", track.state().toString().lowercase(Locale.ROOT))
        // Set to true for every track, both on senders and on receivers.
        trackInfo.putBoolean("remote", true)
        return trackInfo
    }

    /**
     * Gives the receiver id together with its track, which is serialized as an empty map when the
     * receiver has no track.
     */
    fun getSerializedReceiver(receiver: RtpReceiver): ReadableMap {
        val receiverInfo = Arguments.createMap()

        receiverInfo.putString("id", receiver.id())
        receiverInfo.putMap("track", getSerializedTrack(receiver.track()))

        return receiverInfo
    }

    private fun getSerializedSender(sender: RtpSender): ReadableMap {
        val senderInfo = Arguments.createMap()

        senderInfo.putString("id", sender.id())
        senderInfo.putMap("track", getSerializedTrack(sender.track()))

        return senderInfo
    }

    fun getSerializedTransceiver(id: String, transceiver: RtpTransceiver): ReadableMap {
        val transceiverInfo = Arguments.createMap()

        // The mid is only set once negotiation has assigned one, so the mid key is left out while
        // it is null.
        val mid = transceiver.mid
        val currentDirection = transceiver.currentDirection

        transceiverInfo.putString("id", id)
        if (mid != null) {
            transceiverInfo.putString("mid", mid)
        }

        // Direction of media associated with the transceiver.
        val direction = transceiver.direction
        val directionAsSerialized = getSerializedDirection(direction)
        transceiverInfo.putString("direction", directionAsSerialized)

        // Negotiated direction, only present once it is known.
        if (currentDirection != null) {
            // Reads currentDirection from the transceiver a second time; the value checked above
            // only decides whether the key is written.
            val currentDirection2 = transceiver.currentDirection
            val currentDirectionAsSerialized = getSerializedDirection(currentDirection2)
            transceiverInfo.putString("currentDirection", currentDirectionAsSerialized)
        }

        // Indicates whether the transceiver has been stopped.
        val isStopped = transceiver.isStopped
        transceiverInfo.putBoolean("isStopped", isStopped)

        // Receiver and sender, each with its ID and serialized track.
        val receiver = transceiver.receiver
        val receiverInfo = getSerializedReceiver(receiver)
        transceiverInfo.putMap("receiver", receiverInfo)

        val sender = transceiver.sender
        val senderInfo = getSerializedSender(sender)
        transceiverInfo.putMap("sender", senderInfo)

        return transceiverInfo
    }

    /**
     * Looks up both the peer connection and its observer under the same pcId, and the cast fails
     * if that entry is not a PeerConnectionObserver.
     */
    fun getSerializedTransceiverState(pcId: Int, peerConnectionObservers: SparseArray<*>): ReadableMap {
        val peerConnection = WebRTCUtils.getPeerConnection(peerConnectionObservers, pcId)
        val observer = peerConnectionObservers[pcId] as PeerConnectionObserver
        val transceivers = Arguments.createArray()
        // Transceivers are only listed in unified mode; otherwise the result still has a
        // transceivers key, but its array is empty.
        if (observer.isUnifiedMode) {
            for (transceiver in peerConnection.transceivers) {
                // The id comes from the observer, not from the transceiver, so the serialized id
                // matches the one the observer keeps for that transceiver.
                val transceiverId = observer.resolveTransceiverId(transceiver)
                val transceiverInfo = getSerializedTransceiver(transceiverId, transceiver)
                transceivers.pushMap(transceiverInfo)
            }
        }
        val result = Arguments.createMap()
        result.putArray("transceivers", transceivers)
        return result
    }
}
