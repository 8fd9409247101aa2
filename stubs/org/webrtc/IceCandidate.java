// Stand-in for the WebRTC Java API's org.webrtc.IceCandidate (libjingle's Android build needs native code that a
// desktop JVM cannot load): only what com.torrolio.webrtc.WebRtcClient uses. No media is made; signalling only.
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
