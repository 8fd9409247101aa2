// Stand-in for the WebRTC Java API's org.webrtc.AudioTrack (libjingle's Android build needs native code that a
// desktop JVM cannot load): only what com.torrolio.webrtc.WebRtcClient uses. No media is made; signalling only.
package org.webrtc;

public class AudioTrack {
    private final String id;
    final AudioSource source;

    AudioTrack(String id, AudioSource source) {
        this.id = id;
        this.source = source;
    }
}
