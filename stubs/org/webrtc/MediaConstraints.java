// Stand-in for the WebRTC Java API's org.webrtc.MediaConstraints (libjingle's Android build needs native code that a
// desktop JVM cannot load): only what com.torrolio.webrtc.WebRtcClient uses. No media is made; signalling only.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaConstraints {
    public final List<KeyValuePair> mandatory = new LinkedList<>();
    public final List<KeyValuePair> optional = new LinkedList<>();

    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
