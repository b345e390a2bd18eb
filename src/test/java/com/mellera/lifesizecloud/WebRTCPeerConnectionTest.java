/*
 * Drives two peer connections, 1 and 2, inside one bridge through negotiation, transceivers, data
 * channels and audio muting, and checks the promises the bridge settles and the events it sends to
 * JavaScript. describe creates an offer or answer on one connection and sets it as that
 * connection's local description; the test then hands the returned session to the other connection
 * as its remote description, so a full exchange is describe(true, 1, 2), set remote on 2,
 * describe(false, 2, 1), set remote on 1. Events are read back by name from the React context, and
 * states turns them into "id:value" strings so their order can be compared. The static flag set by
 * disableOnAddTrack is reset after each test.
 */
package com.mellera.lifesizecloud;

import static com.mellera.lifesizecloud.TestApp.list;
import static com.mellera.lifesizecloud.TestApp.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mellera.lifesizecloud.TestApp.RecordingPromise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.mellera.lifesizecloud.reactNative.WebRTCBridge;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.RtpReceiver;

@RunWith(RobolectricTestRunner.class)
public class WebRTCPeerConnectionTest {

    private MainActivity activity;
    private WebRTCBridge b;

    /**
     * Launches the activity and takes the bridge module from it; each test calls this first.
     */
    private void launch() {
        activity = TestApp.launch().get();
        b = TestApp.module(activity, WebRTCBridge.class);
    }

    private List<Object> events(String name) {
        return TestApp.events(TestApp.reactContext(activity), name);
    }

    /** "id:value" of each event of that name. */
    private List<String> states(String name, String key) {
        List<String> s = new ArrayList<>();
        for (Object e : events(name)) {
            s.add(((ReadableMap) e).getInt("id") + ":" + ((ReadableMap) e).getString(key));
        }
        return s;
    }

    /**
     * Resolves getUserMedia for audio alone and returns the id of the stream's first audio track;
     * the stream stays in the bridge's map.
     */
    private String audioTrack() {
        RecordingPromise p = new RecordingPromise();
        b.getUserMedia(map("audio", true), p);
        return b.localMediaStreams.get(((ReadableArray) p.value).getString(0)).audioTracks.get(0).id();
    }

    /**
     * Creates the description on connection from, checks its type and sets it locally, which must
     * resolve with a map holding a state key; the caller applies the returned session to the other
     * side.
     */
    private ReadableMap describe(boolean offer, int from, int to) {
        RecordingPromise created = new RecordingPromise();
        if (offer) {
            b.peerConnectionCreateOffer(from, map(), created);
        } else {
            b.peerConnectionCreateAnswer(from, map(), created);
        }
        // The create promise resolves with a map whose session entry holds the type and sdp.
        ReadableMap sdp = created.map().getMap("session");
        assertEquals(offer ? "offer" : "answer", sdp.getString("type"));
        RecordingPromise local = new RecordingPromise();
        b.peerConnectionSetLocalDescription(sdp, from, local);
        assertTrue(local.map().hasKey("state"));
        return sdp;
    }

    @After
    public void tearDown() {
        // mOnAddTrackDisabled is static, so without this reset one test's disableOnAddTrack call
        // would suppress track events in every later test.
        WebRTCBridge.mOnAddTrackDisabled = false;
    }

    @Test // 19: offer and answer between connections 1 and 2, the events, ICE candidates, stats and close
    public void connectionsNegotiate() {
        launch();
        String audio = audioTrack();
        b.peerConnectionInit(map(), 1);
        b.peerConnectionInit(map(), 2);
        RecordingPromise t = new RecordingPromise();
        // Connection 1 gets an audio transceiver sending the local track in stream s and a
        // receive-only video one, which 2 then sees as recvonly.
        b.peerConnectionAddTransceiver(1, map("trackId", audio, "init", map("streamIds", list("s"))), t);
        b.peerConnectionAddTransceiver(1, map("type", "video", "init", map("direction", "recvonly")), new RecordingPromise());
        RecordingPromise early = new RecordingPromise();
        // Before any remote offer an answer cannot be created, so the promise rejects with
        // WEBRTC_CREATE_ANSWER_ERROR.
        b.peerConnectionCreateAnswer(1, map(), early);
        assertEquals("WEBRTC_CREATE_ANSWER_ERROR", early.code);

        ReadableMap offer = describe(true, 1, 2);
        RecordingPromise remote = new RecordingPromise();
        b.peerConnectionSetRemoteDescription(offer, 2, remote);
        assertEquals("recvonly", remote.transceiver(0).getString("direction"));
        ReadableMap answer = describe(false, 2, 1);
        RecordingPromise applied = new RecordingPromise();
        b.peerConnectionSetRemoteDescription(answer, 1, applied);
        // After the answer, the first transceiver keeps the id from the add promise, gets mid 0
        // and a current direction of sendonly.
        ReadableMap sent = applied.transceiver(0);
        assertEquals(t.map().getString("id"), sent.getString("id"));
        assertEquals("0", sent.getString("mid"));
        assertEquals("sendonly", sent.getString("currentDirection"));
        assertEquals(audio, sent.getMap("sender").getMap("track").getString("id"));

        // Signaling follows the exchange: 1 holds a local offer, 2 a remote offer, then 2 turns
        // stable after its answer and 1 after applying it.
        assertEquals(Arrays.asList("1:have-local-offer", "2:have-remote-offer", "2:stable", "1:stable"),
                states("peerConnectionSignalingStateChanged", "signalingState"));
        assertEquals(Arrays.asList("1:checking", "2:checking", "2:connected", "1:connected"),
                states("peerConnectionIceConnectionChanged", "iceConnectionState"));
        // The first track event comes from connection 2: the audio sent in stream s, which also
        // gives a single peerConnectionAddedStream for 2.
        ReadableMap track = (ReadableMap) events("peerConnectionOnTrack").get(0);
        assertEquals(2, track.getInt("id"));
        assertEquals("audio", track.getMap("receiver").getMap("track").getString("kind"));
        assertEquals("live", track.getMap("receiver").getMap("track").getString("readyState"));
        assertEquals("s", track.getArray("streams").getMap(0).getString("streamId"));
        assertEquals(Arrays.asList("2:s"), states("peerConnectionAddedStream", "streamId"));

        ReadableMap candidate = ((ReadableMap) events("peerConnectionGotICECandidate").get(0)).getMap("candidate");
        assertEquals("0", candidate.getString("sdpMid"));
        assertEquals(0, candidate.getInt("sdpMLineIndex"));
        assertTrue(candidate.getString("candidate").startsWith("candidate:"));
        RecordingPromise known = new RecordingPromise();
        b.peerConnectionAddICECandidate(candidate, 2, known);
        assertEquals(true, known.value);

        RecordingPromise stats = new RecordingPromise();
        b.peerConnectionGetStats(1, stats);
        // Stats are keyed by object id; RTCTransceiver_0 is the audio transceiver added first.
        ReadableMap first = stats.map().getMap("RTCTransceiver_0");
        assertEquals("transceiver", first.getString("type"));
        assertEquals("audio", first.getString("kind"));

        // After close, connection 1 is gone: adding a candidate resolves false instead of
        // rejecting, createOffer rejects with the message peerConnection is null, and getStats
        // uses that text as its code.
        b.peerConnectionClose(1);
        assertTrue(states("peerConnectionSignalingStateChanged", "signalingState").contains("1:closed"));
        RecordingPromise gone = new RecordingPromise();
        b.peerConnectionAddICECandidate(candidate, 1, gone);
        assertEquals(false, gone.value);
        RecordingPromise none = new RecordingPromise();
        b.peerConnectionCreateOffer(1, map(), none);
        assertEquals("peerConnection is null", none.message);
        RecordingPromise noStats = new RecordingPromise();
        b.peerConnectionGetStats(1, noStats);
        assertEquals("peerConnection is null", noStats.code);
    }

    @Test // 19: transceiver direction, replaced track and stop; invalid add requests reject
    public void transceiverOperations() {
        launch();
        String audio = audioTrack();
        b.peerConnectionInit(map(), 1);
        RecordingPromise t = new RecordingPromise();
        b.peerConnectionAddTransceiver(1, map("type", "audio"), t);
        String id = t.map().getString("id");
        // A transceiver added by type alone defaults to sendrecv; each later operation resolves
        // with the transceiver list, whose first entry is checked.
        assertEquals("sendrecv", t.transceiver(0).getString("direction"));
        RecordingPromise d = new RecordingPromise();
        b.peerConnectionTransceiverSetDirection(1, id, "sendonly", d);
        assertEquals(id, d.transceiver(0).getString("id"));
        assertEquals("sendonly", d.transceiver(0).getString("direction"));
        RecordingPromise r = new RecordingPromise();
        b.peerConnectionTransceiverReplaceTrack(1, id, audio, r);
        assertEquals(audio, r.transceiver(0).getMap("sender").getMap("track").getString("id"));
        RecordingPromise s = new RecordingPromise();
        b.peerConnectionTransceiverStop(1, id, s);
        assertTrue(s.transceiver(0).getBoolean("isStopped"));

        RecordingPromise bad = new RecordingPromise();
        // An unknown type rejects with code invalid type and the type itself as the message; an
        // unknown connection id, 9, rejects with code peerConnection is null.
        b.peerConnectionAddTransceiver(1, map("type", "data"), bad);
        assertEquals("invalid type", bad.code);
        assertEquals("data", bad.message);
        RecordingPromise neither = new RecordingPromise();
        b.peerConnectionAddTransceiver(1, map(), neither);
        assertEquals("1", neither.message);
        RecordingPromise missing = new RecordingPromise();
        b.peerConnectionAddTransceiver(9, map("type", "audio"), missing);
        assertEquals("peerConnection is null", missing.code);
    }

    @Test // 19: after disableOnAddTrack a remote track is kept but sends no track event
    public void disabledOnAddTrack() {
        launch();
        // With the flag set, connection 2 still keeps the remote track in its observer and sends
        // peerConnectionAddedStream, but sends no peerConnectionOnTrack.
        b.disableOnAddTrack();
        b.peerConnectionInit(map(), 1);
        b.peerConnectionInit(map(), 2);
        b.peerConnectionAddTransceiver(1, map("type", "audio"), new RecordingPromise());
        b.peerConnectionSetRemoteDescription(describe(true, 1, 2), 2, new RecordingPromise());
        assertTrue(events("peerConnectionOnTrack").isEmpty());
        assertEquals(1, events("peerConnectionAddedStream").size());
        assertEquals(1, b.getPeerConnectionObservers().get(2).remoteMediaStreamTracks.size());
    }

    @Test // 20: a data channel of connection 1 opens on its peer 2 and carries text and binary there
    public void dataChannels() {
        launch();
        RecordingPromise media = new RecordingPromise();
        b.getUserMedia(map("audio", true), media);
        b.peerConnectionInit(map(), 1);
        b.peerConnectionInit(map(), 2);
        // Adding the stream to 1 fires renegotiation-needed for 1; the exchange after it gives the
        // transport the data channel runs on.
        b.peerConnectionAddStream(((ReadableArray) media.value).getString(0), 1);
        assertEquals(1, ((ReadableMap) events("peerConnectionOnRenegotiationNeeded").get(0)).getInt("id"));
        b.peerConnectionSetRemoteDescription(describe(true, 1, 2), 2, new RecordingPromise());
        b.peerConnectionSetRemoteDescription(describe(false, 2, 1), 1, new RecordingPromise());

        b.createDataChannel(1, "chat", map());
        // In this event id is the receiving connection, 2, while in dataChannelStateChanged id is
        // the channel id, so the first state event is 1's channel opening.
        ReadableMap opened = (ReadableMap) events("peerConnectionDidOpenDataChannel").get(0);
        assertEquals(2, opened.getInt("id"));
        assertEquals("chat", opened.getMap("dataChannel").getString("label"));
        int channel = opened.getMap("dataChannel").getInt("id");
        assertEquals(Arrays.asList(channel + ":open"), states("dataChannelStateChanged", "state"));
        // Binary data is passed as a base64 string and arrives on 2 as the same string, with the
        // type kept.
        b.dataChannelSend(1, channel, "h\u00e9", "text");
        b.dataChannelSend(1, channel, "AQID", "binary");
        assertEquals("[{id=0, peerConnectionId=2, type=text, data=h\u00e9}, {id=0, peerConnectionId=2, type=binary, data=AQID}]",
                events("dataChannelReceiveMessage").toString());
        // Closing on 1 gives closed events for both ends after 1's open, and 2's end had sent no
        // open state event.
        b.dataChannelClose(1, channel);
        assertEquals("[{id=0, peerConnectionId=1, state=open}, {id=0, peerConnectionId=1, state=closed}, "
                + "{id=0, peerConnectionId=2, state=closed}]", events("dataChannelStateChanged").toString());
    }

    @Test // 22: disableAudioOutputStreams mutes and unmutes the audio receivers of every connection
    public void remoteAudioMute() throws Exception {
        launch();
        b.peerConnectionInit(map(), 1);
        b.peerConnectionInit(map(), 2);
        b.peerConnectionAddTransceiver(1, map("type", "video"), new RecordingPromise());
        b.peerConnectionAddTransceiver(1, map("type", "audio"), new RecordingPromise());
        b.peerConnectionAddTransceiver(2, map("type", "audio"), new RecordingPromise());
        // disableAudioOutputStreams is private, so the test reaches it by reflection.
        Method mute = WebRTCBridge.class.getDeclaredMethod("disableAudioOutputStreams", boolean.class);
        mute.setAccessible(true);
        mute.invoke(b, true);
        // Receivers come in order 1's video, 1's audio, 2's audio; muting disables only the two
        // audio ones and unmuting enables all three.
        assertEquals(Arrays.asList(true, false, false), receiversEnabled());
        mute.invoke(b, false);
        assertEquals(Arrays.asList(true, true, true), receiversEnabled());
    }

    /**
     * Collects each receiver track's enabled flag for connection 1 then 2, in getReceivers order.
     */
    private List<Boolean> receiversEnabled() {
        List<Boolean> enabled = new ArrayList<>();
        for (int id = 1; id <= 2; id++) {
            for (RtpReceiver r : b.getPeerConnectionObservers().get(id).getPeerConnection().getReceivers()) {
                enabled.add(r.track().enabled());
            }
        }
        return enabled;
    }

    @Test // rules: descriptions are rejected in the wrong signaling state and for a missing connection
    public void descriptionErrors() {
        launch();
        b.peerConnectionInit(map(), 1);
        RecordingPromise wrongState = new RecordingPromise();
        // A fresh connection is stable, so a remote answer is out of order: it rejects and no
        // signaling event is sent. A local description for connection 3, never set up, rejects
        // with the set-local error code.
        b.peerConnectionSetRemoteDescription(map("type", "answer", "sdp", "v=0\r\nm=audio 9 X 111\r\n"), 1, wrongState);
        assertEquals("WEBRTC_SET_REMOTE_DESCRIPTION_ERROR", wrongState.code);
        assertTrue(events("peerConnectionSignalingStateChanged").isEmpty());
        RecordingPromise noConnection = new RecordingPromise();
        b.peerConnectionSetLocalDescription(map("type", "offer", "sdp", ""), 3, noConnection);
        assertEquals("WEBRTC_SET_LOCAL_DESCRIPTION_ERROR", noConnection.code);
    }
}
