/*
 * Runs audio-only WebRTC calls with several remote clients: one local microphone stream is built
 * once, and a Peer connection per remote id is kept in a map and negotiated through signalling
 * messages sent over the NetworkClient. startCall broadcasts an init; a client receiving init
 * creates a peer and sends an offer, the offer's receiver replies with an answer, and ICE
 * candidates are relayed as they are gathered. Each offer or answer, whether sent or received, is
 * rewritten so ISAC heads the audio format list and carries a 16 kbps maxaveragebitrate parameter.
 * stopCall closes all connections and restores the audio mode saved by startCall.
 */
package com.torrolio.webrtc;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.util.Log;

import com.torrolio.core.network.NetworkActionManager;
import com.torrolio.core.network.NetworkMessage;
import com.torrolio.core.network.WebRTCMessage;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioSource;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class WebRtcClient {
    private PeerConnectionFactory factory;
    private MediaStream localStream;
    /**
     * Indexed by the slot passed to createPeer. Every call here passes 1.
     */
    private boolean[] peerSlots = new boolean[2];
    /**
     * Keyed by remote client id, so there is one connection per id; an init from a known id
     * replaces the existing peer.
     */
    private HashMap<String, Peer> peers = new HashMap<>();
    private LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
    private MediaConstraints audioConstraints = new MediaConstraints();
    private AudioManager audioManager;
    /**
     * Set by startCall and restored by stopCall.
     */
    private int savedAudioMode = AudioManager.MODE_CURRENT;
    /**
     * While false, onMessage drops all signalling; setEnabled toggles it and also starts or stops
     * the call.
     */
    private boolean enabled = true;
    private String ownId;
    private NetworkActionManager.NetworkClient networkClient;

    /**
     * Sets the WebRTC audio processing flags before creating the factory, then registers the ICE
     * servers and constraints shared by every Peer and builds the local stream each Peer adds.
     */
    public WebRtcClient(Context context, String ownId, NetworkActionManager.NetworkClient networkClient) {
        audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        this.ownId = ownId;
        this.networkClient = networkClient;

        // Initializing WebRTC library
        Log.e("WebRTCClient", "initialize webrtc factory");
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
        WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(true);
        // On API 16 and above the library's own echo canceller is enabled only when the platform
        // AcousticEchoCanceler is unavailable; on older versions it is always enabled.
        if (WebRtcAudioUtils.runningOnJellyBeanOrHigher()) {
            if (isEchoCancelerAvailable()) {
                Log.e("WebRTCClient", "aucoutic echo yes");
            } else {
                Log.e("WebRTCClient", "aucoutic echo no");
                WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
            }
        } else {
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
        }
        WebRtcAudioUtils.setDefaultSampleRateHz(16000);
        PeerConnectionFactory.initializeAndroidGlobals(context, true, false, true);
        Log.e("WebRTCClient", "initialized global factory");
        factory = new PeerConnectionFactory();
        Log.e("WebRTCClient", "" + WebRtcAudioUtils.useWebRtcBasedAcousticEchoCanceler());
        Log.e("WebRTCClient", "" + WebRtcAudioUtils.useWebRtcBasedNoiseSuppressor());
        Log.e("WebRTCClient", "initialized webrtc factory");
        iceServers.add(new PeerConnection.IceServer("stun:23.21.150.121"));
        iceServers.add(new PeerConnection.IceServer("stun:stun.l.google.com:19302"));
        // These constraints ask to receive audio but not video, and the same object is passed to
        // createPeerConnection, createOffer and createAnswer.
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        audioConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));

        // Create local audio stream
        createLocalStream();
    }

    /**
     * The annotation lifts the API-level check; the only caller invokes this after
     * runningOnJellyBeanOrHigher returns true, as AcousticEchoCanceler needs API 16.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private boolean isEchoCancelerAvailable() {
        return AcousticEchoCanceler.isAvailable();
    }

    /**
     * Builds the single local stream with one audio track; every Peer adds this same stream in its
     * constructor, so it must exist before any peer is created.
     */
    private void createLocalStream() {
        localStream = factory.createLocalMediaStream("ARDAMS");
        MediaConstraints mediaConstraints = new MediaConstraints();
        AudioSource audioSource = factory.createAudioSource(mediaConstraints);
        localStream.addTrack(factory.createAudioTrack("ARDAMSa0", audioSource));
    }

    public void sendMessage(WebRTCMessage message) {
        networkClient.send(NetworkMessage.MessageType.webrtc, message);
    }

    /**
     * Dispatches on the message type string compared with the enum names; unknown types are
     * dropped.
     */
    public void onMessage(WebRTCMessage message) {
        if (enabled) {
            if (message.type.equals(WebRTCMessage.Type.answer.name())) {
                Peer peer = peers.get(message.from);
                // An answer only applies to a peer this client already created, so one from an
                // unknown id is ignored.
                if (peer == null) {
                    return;
                }
                String data = message.data;
                // The remote SDP gets the same codec rewrite as the local one before it is
                // applied.
                String sdpString = preferCodec(data, "ISAC", true);
                data = setCodecBitrate("ISAC", false, sdpString, 16);
                SessionDescription sdp = new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(message.type), data);
                peer.connection.setRemoteDescription(peer, sdp);
            } else if (message.type.equals(WebRTCMessage.Type.offer.name())) {
                Peer peer = peers.get(message.from);
                // An offer from an unknown id creates the peer on demand; createAnswer reports
                // asynchronously to Peer.onCreateSuccess, which sends the answer back.
                if (peer == null) {
                    peer = createPeer(message.from, 1);
                }
                String data = message.data;
                String sdpString = preferCodec(data, "ISAC", true);
                data = setCodecBitrate("ISAC", false, sdpString, 16);
                SessionDescription sdp = new SessionDescription(
                        SessionDescription.Type.fromCanonicalForm(message.type), data);
                peer.connection.setRemoteDescription(peer, sdp);
                peer.connection.createAnswer(peer, audioConstraints);
            } else if (message.type.equals(WebRTCMessage.Type.candidate.name())) {
                Peer peer = peers.get(message.from);
                // Candidates arriving before a remote description is set are dropped rather than
                // queued.
                if (peer != null && peer.connection.getRemoteDescription() != null) {
                    IceCandidate candidate = new IceCandidate(
                            message.id, message.label, message.data);
                    peer.connection.addIceCandidate(candidate);
                }
            } else if (message.type.equals(WebRTCMessage.Type.init.name())) {
                // A repeated init from a known id closes and replaces the old connection, so the
                // new offer starts a fresh negotiation.
                if (peers.containsKey(message.from)) {
                    removePeer(message.from);
                }
                Peer peer = createPeer(message.from, 1);
                peer.connection.createOffer(peer, audioConstraints);
            }
        }
    }

    /**
     * Registers the peer under its id and marks its slot as used; HashMap.put overwrites any entry
     * already held for that id.
     */
    private Peer createPeer(String id, int slot) {
        Peer peer = new Peer(id, slot);
        peers.put(id, peer);
        peerSlots[slot] = true;
        return peer;
    }

    /**
     * Expects id to be registered; closes its connection, then frees its map entry and its slot.
     */
    private void removePeer(String id) {
        Peer peer = peers.get(id);
        peer.connection.close();
        peers.remove(peer.remoteId);
        peerSlots[peer.slot] = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Enabling starts a new call and broadcasts init; disabling closes and clears every peer and
     * restores audio settings.
     */
    public void setEnabled(boolean value) {
        enabled = value;
        if (enabled) {
            startCall();
        } else {
            stopCall();
        }
    }

    /**
     * Saves the current audio mode before switching to speakerphone in communication mode, so
     * stopCall can restore it. The init addressed to all makes each receiving enabled client
     * create a peer and send an offer back.
     */
    public void startCall() {
        savedAudioMode = audioManager.getMode();
        audioManager.setSpeakerphoneOn(true);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // Raise WebRTC call for current user:
        Log.e("WebSocket", "init webrtc");
        WebRTCMessage wrtcMessage = new WebRTCMessage();
        wrtcMessage.from = ownId;
        wrtcMessage.to = "all";
        wrtcMessage.type = WebRTCMessage.Type.init.name();
        sendMessage(wrtcMessage);
    }

    public void stopCall() {
        // Closes every connection before clearing the map, then restores the saved audio mode,
        // unmutes the microphone and turns the speakerphone off.
        Collection<Peer> set = peers.values();
        for (Peer peer : set) {
            peer.connection.close();
        }
        peers.clear();
        audioManager.setMode(savedAudioMode);
        audioManager.setMicrophoneMute(false);
        audioManager.setSpeakerphoneOn(false);
    }

    /**
     * Serves as both connection observer and SDP observer, so offer and answer results and ICE
     * events for one remote id all arrive in this object.
     */
    private class Peer implements PeerConnection.Observer, SdpObserver {
        private PeerConnection connection;
        private String remoteId;
        private int slot;

        public Peer(String remoteId, int slot) {
            Log.d("WebRTCClient", "new Peer: " + remoteId + " " + slot);
            // Created with the shared ICE servers, audio constraints and this peer as observer;
            // the local stream is added before any offer or answer is made.
            this.connection = factory.createPeerConnection(iceServers, audioConstraints, this);
            this.remoteId = remoteId;
            this.slot = slot;
            connection.addStream(localStream);
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // The rewritten SDP is what goes to the remote side, while the unmodified sdp is set
            // locally; offers and answers both pass here, with the message type taken from sdp.
            String data = sdp.description;
            String sdpString = preferCodec(data, "ISAC", true);
            data = setCodecBitrate("ISAC", false, sdpString, 16);
            WebRTCMessage message = new WebRTCMessage();
            message.from = ownId;
            message.to = remoteId;
            message.type = sdp.type.canonicalForm();
            message.data = data;
            sendMessage(message);
            connection.setLocalDescription(this, sdp);
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String s) {
        }

        @Override
        public void onSetFailure(String s) {
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            // Only DISCONNECTED removes the peer; every other state, FAILED among them, is ignored
            // here.
            if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
                removePeer(remoteId);
            }
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            WebRTCMessage message = new WebRTCMessage();
            message.from = ownId;
            message.to = remoteId;
            message.type = WebRTCMessage.Type.candidate.name();
            // The candidate's sdp, sdpMid and sdpMLineIndex go into data, id and label, which
            // onMessage reads back in that order to rebuild the IceCandidate.
            message.data = candidate.sdp;
            message.id = candidate.sdpMid;
            message.label = candidate.sdpMLineIndex;
            sendMessage(message);
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            Log.d("WebRTCClient", "onAddStream " + mediaStream.label());
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            Log.d("WebRTCClient", "onRemoveStream " + mediaStream.label());
            // Losing the remote stream also closes and removes the peer.
            removePeer(remoteId);
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }
    }

    /**
     * Returns the SDP unchanged when the codec has no rtpmap line; otherwise returns the lines
     * rejoined with CRLF after either extending an existing fmtp line or inserting a new one.
     */
    private static String setCodecBitrate(
            String codec, boolean isVideo, String sdpDescription, int bitrateKbps) {
        String[] lines = sdpDescription.split("\r\n");
        int rtpmapIndex = -1;
        String codecRtpMap = null;
        // Search for codec rtpmap in format
        // a=rtpmap:<payload type> <encoding name>/<clock rate>
        // [/<encoding parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        // The codec name goes into the regex unescaped, so it must hold no regex metacharacters;
        // only the first matching rtpmap line is used.
        Pattern codecPattern = Pattern.compile(regex);
        for (int i = 0; i < lines.length; i++) {
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
                rtpmapIndex = i;
                break;
            }
        }
        if (codecRtpMap == null) {
            Log.w("WebRTCClient", "No rtpmap for " + codec + " codec");
            return sdpDescription;
        }
        Log.d("WebRTCClient", "Found " + codec + " rtpmap " + codecRtpMap + " at " + lines[rtpmapIndex]);

        // Check if a=fmtp string already exist in remote SDP for this codec and
        // update it with new bitrate parameter.
        regex = "^a=fmtp:" + codecRtpMap + " \\w+=\\d+.*[\r]?$";
        // Matches an fmtp line for that payload type only if it already begins with a name=number
        // parameter; the first such line gets the bitrate appended after a semicolon.
        Pattern codecPatternTwo = Pattern.compile(regex);

        boolean mustAddAttribute = true;
        for (int i = 0; i < lines.length; i++) {
            Matcher codecMatcher = codecPatternTwo.matcher(lines[i]);
            if (codecMatcher.matches()) {
                Log.d("WebRTCClient", "Found " + codec + " " + lines[i]);
                if (isVideo) {
                    lines[i] += "; x-google-start-bitrate=" + bitrateKbps;
                } else {
                    // Audio bitrate is written in bits per second: 16 kbps becomes
                    // maxaveragebitrate=16000.
                    lines[i] += "; maxaveragebitrate=" + bitrateKbps * 1000;
                }
                Log.d("WebRTCClient", "Update remote SDP line: " + lines[i]);
                mustAddAttribute = false;
                break;
            }
        }
        if (!mustAddAttribute) {
            StringBuilder newSdpDescription = new StringBuilder();
            for (String line : lines) {
                newSdpDescription.append(line).append("\r\n");
            }
            return newSdpDescription.toString();
        }
        // Add bitrate attribute after a=rtpmap line for this codec.
        StringBuilder newSdpDescription = new StringBuilder();
        for (int i = 0; i < lines.length; ++i) {
            newSdpDescription.append(lines[i]).append("\r\n");
            // Append new a=fmtp line if no such line exist for a codec.
            if (mustAddAttribute && i == rtpmapIndex) {
                String bitrateSet;
                if (isVideo) {
                    bitrateSet = "a=fmtp:" + codecRtpMap + " " + "x-google-start-bitrate=" + bitrateKbps;
                } else {
                    bitrateSet = "a=fmtp:" + codecRtpMap + " " + "maxaveragebitrate=" + bitrateKbps * 1000;
                }
                Log.d("WebRTCClient", "Add remote SDP line: " + bitrateSet);
                newSdpDescription.append(bitrateSet).append("\r\n");
            }
        }
        return newSdpDescription.toString();
    }

    /**
     * Moves the codec's payload type to the front of the format list on the audio or video m-line,
     * keeping the other formats in order; returns the input unchanged when the m-line or the
     * rtpmap is missing.
     */
    private static String preferCodec(
            String sdpDescription, String codec, boolean isAudio) {
        String[] lines = sdpDescription.split("\r\n");
        int mLineIndex = -1;
        String codecRtpMap = null;
        // a=rtpmap:<payload type> <encoding name>/<clock rate> [/<encoding
        // parameters>]
        String regex = "^a=rtpmap:(\\d+) " + codec + "(/\\d+)+[\r]?$";
        Pattern codecPattern = Pattern.compile(regex);
        String mediaDescription = "m=video ";
        if (isAudio) {
            mediaDescription = "m=audio ";
        }
        // The scan stops as soon as both an m-line of the requested kind and a matching rtpmap
        // have been seen; the rtpmap may come before or after the m-line.
        for (int i = 0; (i < lines.length)
                && (mLineIndex == -1 || codecRtpMap == null); i++) {
            if (lines[i].startsWith(mediaDescription)) {
                mLineIndex = i;
                continue;
            }
            Matcher codecMatcher = codecPattern.matcher(lines[i]);
            if (codecMatcher.matches()) {
                codecRtpMap = codecMatcher.group(1);
            }
        }
        if (mLineIndex == -1) {
            Log.w("WebRTCClient", "No " + mediaDescription + " line, so can't prefer " + codec);
            return sdpDescription;
        }
        if (codecRtpMap == null) {
            Log.w("WebRTCClient", "No rtpmap for " + codec);
            return sdpDescription;
        }
        Log.d("WebRTCClient", "Found " + codec + " rtpmap " + codecRtpMap + ", prefer at "
                + lines[mLineIndex]);
        // Example: m=audio 9 UDP/TLS/RTP/SAVPF 111 103 104 with ISAC at 103 becomes m=audio 9
        // UDP/TLS/RTP/SAVPF 103 111 104: the first three fields are copied, then the payload, then
        // the rest without it.
        String[] origLineParts = lines[mLineIndex].split(" ");
        // Fewer than four fields means there is no format list, so the line is kept as is and only
        // logged.
        if (origLineParts.length > 3) {
            StringBuilder newMLine = new StringBuilder();
            int origPartIndex = 0;
            // Format is: m=<media> <port> <proto> <fmt> ...
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(origLineParts[origPartIndex++]).append(" ");
            newMLine.append(codecRtpMap);
            for (; origPartIndex < origLineParts.length; origPartIndex++) {
                if (!origLineParts[origPartIndex].equals(codecRtpMap)) {
                    newMLine.append(" ").append(origLineParts[origPartIndex]);
                }
            }
            lines[mLineIndex] = newMLine.toString();
            Log.d("WebRTCClient", "Change media description: " + lines[mLineIndex]);
        } else {
            Log.e("WebRTCClient", "Wrong SDP media description format: " + lines[mLineIndex]);
        }
        // Lines are rejoined with CRLF, so the result ends in CRLF even when the input did not.
        StringBuilder newSdpDescription = new StringBuilder();
        for (String line : lines) {
            newSdpDescription.append(line).append("\r\n");
        }
        return newSdpDescription.toString();
    }
}
