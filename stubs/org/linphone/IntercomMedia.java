/*
 * Stand-in for the intercom vendor's IntercomMedia (video decoder and audio device over linphone):
 * there is no media engine here, so frames are accepted and dropped, and no audio is captured.
 */
package org.linphone;

public class IntercomMedia {
    private static final IntercomMedia instance = new IntercomMedia();

    public static IntercomMedia getInstance() {
        return instance;
    }

    public void intercomVideoStart(String local, String remote) {
    }

    public void intercomVideoDecode(byte[] frame) {
    }

    public void intercomVideoStop() {
    }

    public void intercomAudioStart1(String codec, int rate, int channels) {
    }

    public void intercomSetAudioData(byte[] data) {
    }

    public int intercomGetAudioData(byte[] buffer) {
        return 0;
    }
}
