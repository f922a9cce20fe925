package com.libcore;

/**
 * Stand-in for the native video SDK's per-handle callback: events (ZEventCode ordinals with a
 * JSON text), decoded YUV or RGB frames, audio, raw stream data and the playback clock.
 */
public interface ChannelObserver {

    void OnChannelEvent(int code, String content, int channel);

    void OnVideoData(byte[] y, byte[] u, byte[] v, int width, int height, int linesize);

    void OnRGBData(int[] data, int width, int height, int linesize);

    void OnAudioData(byte[] data, int size);

    void OnRawData(byte[] data, int width, int height);

    void OnAbsoluteTime(int time);
}
