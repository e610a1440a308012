/*
 * Stand-in for com.samsung.util.AudioClip, the Samsung phone's device API that no registry
 * serves. It keeps the clip it was given and whether it is playing; it makes no sound.
 */
package com.samsung.util;

public class AudioClip
{
    public final int type;
    public final byte[] data;
    public final int offset;
    public final int length;
    public boolean playing;

    public AudioClip(int type, byte[] data, int offset, int length) {
        this.type = type;
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public void play(int loop, int volume) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
