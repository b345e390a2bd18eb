/*
 * Static helpers for the WebRTC native code: thread and device logging, an assertion, H264 checks,
 * lookup of a peer connection by observer id, and conversion of JavaScript configuration and
 * constraint maps into WebRTC objects. parseRTCConfiguration uses parseIceServer and getString;
 * parseMediaConstraints uses addConstraints and getConstraintValue. The parsers read a key only
 * when its bridge type matches, and otherwise keep WebRTC's defaults or skip the key. A null map
 * still gives an object with defaults. The class keeps no state beyond the codec name constant.
 */
package com.zennevik.mobile.core.utils;

import android.os.Build;
import android.util.SparseArray;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.zennevik.mobile.core.webrtc.PeerConnectionObserver;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoEncoderFactory;

import timber.log.Timber;

public final class WebRTCUtils {

    private static final String H264 = "H264";

    /**
     * Private, so the class is never instantiated; every member is static.
     */
    private WebRTCUtils() {
    }

    /**
     * Logs and returns the name and id of the calling thread.
     */
    public static String getThreadSignature() {
        final Thread thread = Thread.currentThread();
        final String signature = "Thread: " + thread.getName() + " (id " + thread.getId() + ")";
        Timber.d("%s", signature);
        return signature;
    }

    /**
     * Same as getThreadSignature, in the "@[name=..., id=...]" form used inside longer log lines.
     */
    public static String getThreadInfo() {
        final Thread thread = Thread.currentThread();
        final String info = "@[name=" + thread.getName() + ", id=" + thread.getId() + "]";
        Timber.d("%s", info);
        return info;
    }

    public static void logDeviceInfo(String tag) {
        // Writes one debug line under the given tag with the SDK level and the Build identifiers;
        // nothing is returned.
        Timber.tag(tag).d("Android SDK: %d, Release: %s, Brand: %s, Device: %s, Id: %s, Hardware: %s, "
                        + "Manufacturer: %s, Model: %s, Product: %s",
                Build.VERSION.SDK_INT, Build.VERSION.RELEASE, Build.BRAND, Build.DEVICE, Build.ID,
                Build.HARDWARE, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT);
    }

    public static void assertIsTrue(boolean condition) {
        // Unlike Java's assert statement, this check runs whether or not assertions are enabled,
        // and AssertionError is an Error, so catch (Exception) does not catch it.
        if (!condition) {
            throw new AssertionError("Expected condition to be true");
        }
    }

    /**
     * Hardware codecs are used for H264 only. Any other codec (VP8 by default) is encoded in
     * software.
     */
    public static boolean isHwAccelerationDisabled(String codec) {
        // The match ignores case, so "h264" also keeps hardware; null or "VP8" gives true.
        return !H264.equalsIgnoreCase(codec);
    }

    public static boolean supportsH264(VideoEncoderFactory encoderFactory) {
        // Any supported codec named H264, whatever its profile, is enough for true; an empty codec
        // list gives false.
        for (final VideoCodecInfo codecInfo : encoderFactory.getSupportedCodecs()) {
            if (H264.equalsIgnoreCase(codecInfo.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null when no observer is stored under that id.
     */
    public static PeerConnection getPeerConnection(SparseArray<?> observers, int id) {
        // SparseArray.get gives null for a missing key and null fails instanceof, so a value of
        // another type also gives null. A found observer may also give null if its connection has
        // not been set.
        final Object observer = observers.get(id);
        if (observer instanceof PeerConnectionObserver) {
            return ((PeerConnectionObserver) observer).getPeerConnection();
        }
        return null;
    }

    /**
     * Reads the W3C RTCConfiguration keys iceServers, iceTransportPolicy, bundlePolicy and
     * rtcpMuxPolicy. Unknown policy strings keep the WebRTC defaults.
     */
    public static PeerConnection.RTCConfiguration parseRTCConfiguration(ReadableMap map) {
        final List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        // Read only when iceServers is an array; otherwise the configuration starts with no
        // servers.
        if (map != null && map.hasKey("iceServers") && map.getType("iceServers") == ReadableType.Array) {
            final ReadableArray servers = map.getArray("iceServers");
            for (int i = 0; i < servers.size(); i++) {
                // Each entry is expected to be a map holding urls.
                iceServers.add(parseIceServer(servers.getMap(i)));
            }
        }
        final PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
        // A null map returns here, with every policy left at WebRTC's default.
        if (map == null) {
            return configuration;
        }

        // getString gives null for a missing or non-string value, so no branch matches. Matching
        // is case-sensitive, e.g. "RELAY" keeps the default.
        final String iceTransportPolicy = getString(map, "iceTransportPolicy");
        if ("all".equals(iceTransportPolicy)) {
            configuration.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        } else if ("relay".equals(iceTransportPolicy)) {
            configuration.iceTransportsType = PeerConnection.IceTransportsType.RELAY;
        }

        final String bundlePolicy = getString(map, "bundlePolicy");
        // Only the three W3C spellings are recognised; anything else keeps WebRTC's default bundle
        // policy.
        if ("balanced".equals(bundlePolicy)) {
            configuration.bundlePolicy = PeerConnection.BundlePolicy.BALANCED;
        } else if ("max-compat".equals(bundlePolicy)) {
            configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXCOMPAT;
        } else if ("max-bundle".equals(bundlePolicy)) {
            configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        }

        final String rtcpMuxPolicy = getString(map, "rtcpMuxPolicy");
        // Same rule as above: only "negotiate" or "require" changes the default.
        if ("negotiate".equals(rtcpMuxPolicy)) {
            configuration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.NEGOTIATE;
        } else if ("require".equals(rtcpMuxPolicy)) {
            configuration.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        }

        return configuration;
    }

    /**
     * "urls" is either one URL or a list of them.
     */
    private static PeerConnection.IceServer parseIceServer(ReadableMap server) {
        final List<String> urls = new ArrayList<>();
        // urls ["a", "b"] gives both entries in order; a single string gives a one-element list.
        if (server.getType("urls") == ReadableType.Array) {
            final ReadableArray urlArray = server.getArray("urls");
            for (int i = 0; i < urlArray.size(); i++) {
                urls.add(urlArray.getString(i));
            }
        } else {
            urls.add(server.getString("urls"));
        }
        final PeerConnection.IceServer.Builder builder = PeerConnection.IceServer.builder(urls);
        // Username and credential are set only when they are strings; the W3C credential becomes
        // WebRTC's password.
        final String username = getString(server, "username");
        if (username != null) {
            builder.setUsername(username);
        }
        final String credential = getString(server, "credential");
        if (credential != null) {
            builder.setPassword(credential);
        }
        return builder.createIceServer();
    }

    private static String getString(ReadableMap map, String key) {
        // Null for a missing key or one of another type, e.g. a number under username, so callers
        // test once for null.
        return map.hasKey(key) && map.getType(key) == ReadableType.String ? map.getString(key) : null;
    }

    /**
     * "mandatory" is a map and "optional" a list of maps. Every value becomes a string, as
     * MediaConstraints holds only strings; keys with null, map or list values are skipped.
     */
    public static MediaConstraints parseMediaConstraints(ReadableMap map) {
        final MediaConstraints constraints = new MediaConstraints();
        if (map == null) {
            return constraints;
        }
        // A section of the wrong type is left empty rather than throwing.
        if (map.hasKey("mandatory") && map.getType("mandatory") == ReadableType.Map) {
            addConstraints(constraints.mandatory, map.getMap("mandatory"));
        }
        if (map.hasKey("optional") && map.getType("optional") == ReadableType.Array) {
            final ReadableArray optional = map.getArray("optional");
            for (int i = 0; i < optional.size(); i++) {
                // Entries in optional that are not maps are skipped.
                if (optional.getType(i) == ReadableType.Map) {
                    addConstraints(constraints.optional, optional.getMap(i));
                }
            }
        }
        return constraints;
    }

    private static void addConstraints(List<MediaConstraints.KeyValuePair> target, ReadableMap map) {
        // Pairs are added in the map's iteration order; a key present in several optional maps is
        // added once for each.
        final ReadableMapKeySetIterator iterator = map.keySetIterator();
        while (iterator.hasNextKey()) {
            final String key = iterator.nextKey();
            final String value = getConstraintValue(map, key);
            if (value != null) {
                target.add(new MediaConstraints.KeyValuePair(key, value));
            } else {
                Timber.d("Skipping media constraint %s", key);
            }
        }
    }

    /**
     * Whole numbers are written without a fraction ("640", not "640.0"), as WebRTC reads integer
     * constraints from these strings.
     */
    private static String getConstraintValue(ReadableMap map, String key) {
        // Bridge numbers arrive as doubles, hence getDouble.
        switch (map.getType(key)) {
            case Boolean:
                return String.valueOf(map.getBoolean(key));
            case Number:
                final double number = map.getDouble(key);
                // 640.0 equals its rint, so the long cast gives "640"; 29.97 does not, so it stays
                // "29.97".
                return number == Math.rint(number) ? String.valueOf((long) number) : String.valueOf(number);
            case String:
                return map.getString(key);
            // Null, Map and Array values give null, which addConstraints logs and skips.
            default:
                return null;
        }
    }

    public static void addDefaultAudioConstraints(MediaConstraints constraints) {
        // Each call appends three more pairs to optional, so calling it twice adds duplicates.
        constraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        constraints.optional.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        constraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
    }
}
