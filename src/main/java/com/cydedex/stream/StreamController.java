/*
 * Plays device audio on its own thread. start launches a worker that opens an AudioTrack. The
 * worker then takes frames from a queue that writeAudioData fills with copies while playing and
 * running are both set. For each written frame, the listener gets the bytes and the lowest and
 * highest sample. stop posts an empty frame; the worker then stops and releases the track.
 */
package com.cydedex.stream;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays the device's audio: 8 kHz mono 16-bit PCM frames written by the player are queued and
 * played on a worker thread while playing is on. Each played frame is reported with the range of
 * its samples.
 */
public class StreamController {

    public interface StreamListener {
        void onStreamData(byte[] data, int size);

        void onRangeChanged(int min, int max);

        void onError(int code, String error);
    }

    private static final int SAMPLE_RATE = 8000;

    private final LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
    private StreamListener listener;
    private volatile boolean playing = false;
    private volatile boolean running = false;
    private Thread worker;
    private AudioTrack track;

    public void setListener(StreamListener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "stream-audio");
        worker.start();
    }

    private void loop() {
        int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        try {
            track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 3200), AudioTrack.MODE_STREAM);
            track.play();
        } catch (RuntimeException e) {
            if (track != null) {
                track.release();
            }
            if (listener != null) {
                listener.onError(1, e.getMessage());
            }
            running = false;
            return;
        }
        while (running) {
            byte[] frame;
            try {
                frame = queue.take();
            } catch (InterruptedException e) {
                break;
            }
            // An empty frame is the marker that stop offers. The running check also ends the loop
            // for a frame taken after stop cleared the flag.
            if (!running || frame.length == 0) {
                break;
            }
            track.write(frame, 0, frame.length);
            StreamListener l = listener;
            if (l != null) {
                l.onStreamData(frame, frame.length);
                int min = Short.MAX_VALUE;
                int max = Short.MIN_VALUE;
                // Samples are little-endian: bytes 0x34, 0x12 give 0x1234 = 4660, and the short
                // cast restores the sign, so 0x00, 0x80 give -32768; an odd last byte is skipped.
                for (int i = 0; i + 1 < frame.length; i += 2) {
                    int s = (short) ((frame[i] & 0xff) | (frame[i + 1] << 8));
                    min = Math.min(min, s);
                    max = Math.max(max, s);
                }
                l.onRangeChanged(min, max);
            }
        }
        track.stop();
        track.release();
        track = null;
    }

    /** Frames are queued only while playing; others are dropped. */
    public void writeAudioData(byte[] data, int length) {
        if (playing && running && data != null && length > 0) {
            // The copy keeps each queued frame apart from the caller's buffer, which may change
            // after this returns.
            byte[] copy = new byte[length];
            System.arraycopy(data, 0, copy, 0, length);
            queue.offer(copy);
        }
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
        if (!playing) {
            queue.clear();
        }
    }

    public synchronized void stop() {
        playing = false;
        if (running) {
            running = false;
            queue.clear();
            // The empty frame wakes the worker if it is blocked in take.
            queue.offer(new byte[0]);
        }
    }

    public void release() {
        stop();
        listener = null;
    }
}
