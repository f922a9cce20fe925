package com.cydedex.talkback;

/**
 * One buffer of microphone audio for the talk channel (8 kHz mono 16-bit PCM).
 */
public class TalkbackData {

    public final byte[] data;
    public final int length;

    public TalkbackData(byte[] buffer, int length) {
        this.data = new byte[length];
        System.arraycopy(buffer, 0, this.data, 0, length);
        this.length = length;
    }
}
