// Stand-in for the WebRTC Java API's org.webrtc.MediaStream (libjingle's Android build needs native code that a
// desktop JVM cannot load): only what com.torrolio.webrtc.WebRtcClient uses. No media is made; signalling only.
package org.webrtc;

import java.util.LinkedList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new LinkedList<>();
    private final String label;

    MediaStream(String label) {
        this.label = label;
    }

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }

    public String label() {
        return label;
    }
}
