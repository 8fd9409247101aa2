// Stand-in for the WebRTC Java API's org.webrtc.AudioSource (libjingle's Android build needs native code that a
// desktop JVM cannot load): only what com.torrolio.webrtc.WebRtcClient uses. No media is made; signalling only.
package org.webrtc;

public class AudioSource {
    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }
}
