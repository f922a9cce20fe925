package com.cydedex.talkback;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.cydedex.support.util.Logger;

/**
 * Records the microphone for the talk channel: between start() and stop() a worker thread reads
 * 8 kHz mono 16-bit PCM in 20 ms buffers (320 bytes) and hands each to the listener, on that
 * thread. The caller holds the RECORD_AUDIO permission.
 */
public class TalkbackHelper {

    public interface TalkbackDataListener {
        void onTalkData(byte[] buffer, int length);
    }

    private static final int SAMPLE_RATE = 8000;
    private static final int FRAME_BYTES = 320;

    private volatile TalkbackDataListener listener;
    private volatile boolean recording = false;
    private volatile Thread worker;

    public TalkbackHelper(TalkbackDataListener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        if (recording) {
            return;
        }
        recording = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "talkback-record");
        worker.start();
    }

    private void record() {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord recorder = null;
        try {
            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, FRAME_BYTES * 4));
            recorder.startRecording();
        } catch (RuntimeException e) {
            Logger.info("talkback: microphone unavailable " + e.getMessage());
            if (recorder != null) {
                recorder.release();
            }
            recording = false;
            return;
        }
        byte[] buffer = new byte[FRAME_BYTES];
        while (recording && worker == Thread.currentThread()) {
            int read = recorder.read(buffer, 0, FRAME_BYTES);
            if (read < 0) {
                break;
            }
            TalkbackDataListener l = listener;
            if (read > 0 && l != null) {
                l.onTalkData(buffer, read);
            }
        }
        try {
            recorder.stop();
        } catch (IllegalStateException e) {
            // never started
        }
        recorder.release();
    }

    public synchronized void stop() {
        recording = false;
        worker = null;
    }

    /** Stops recording and drops the listener; the helper is not used again. */
    public void release() {
        listener = null;
        stop();
    }
}
