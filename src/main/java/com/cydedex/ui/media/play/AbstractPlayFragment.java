/*
 * Base fragment for video playback that builds a player, a play view and a stream controller
 * through the subclass hooks createPlayer and createPlayView, then receives decoded frames, raw
 * stream bytes, audio and state changes through the PlayerCallback and StreamListener methods.
 * initPlayer, run from onActivityCreated, creates the player with this fragment as its callback
 * and registers the fragment as the stream controller's listener. Snapshots come from the play
 * view and go to MediaSaver, with a shutter sound and a toast on the result; above API 29,
 * saveSnapshotToGallery inserts them into MediaStore instead. When a save-data setting is on,
 * onRawData or onVideoData copies each frame into a queue that a background thread drains into one
 * file. release tears all of this down and may run twice.
 */
package com.cydedex.ui.media.play;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.MediaItem;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.helper.MediaSaveCallbacks;
import com.cydedex.helper.MediaSaver;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.callback.PlayerCallback;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.stream.StreamController;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.CacheFileUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.playview.AbsPlayView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

@SuppressLint("HandlerLeak")
public abstract class AbstractPlayFragment extends BaseFragment implements PlayerCallback, StreamController.StreamListener {
    /** 画面控件 */
    protected AbsPlayView playView = null;
    /** 播放器 */
    protected VideoPlayer player = null;
    /** 码流控制器 */
    protected StreamController streamController = null;

    /**总流量统计*/
    protected long totalBytes = 0;

    /**
     * Time in ms of the last snapshot call that passed the 200 ms throttle in snapshot;
     * captureSnapshot neither checks nor updates it.
     */
    protected long lastSnapTime = 0;
    private boolean audioEnabled = false;
    /**
     * Number of MediaSaver saves started by takeSnapshot whose result has not yet come back; a new
     * snapshot is skipped while two are pending.
     */
    private int pendingSnapCount = 0;

    /**
     * Sample id from SoundPool.load; 0 means no sample is loaded, which makes initSound rebuild
     * the pool.
     */
    private int soundId = 0;
    private SoundPool soundPool = null;

    private Thread writerThread;

    /**
     * 1 writes raw stream bytes from onRawData to a .h264 file, 2 writes Y planes from onVideoData
     * to a .y file, and 0 tells the writer loop to stop.
     */
    private int saveMode;
    /**
     * Unbounded hand-off between the frame callbacks and the writer thread; release clears it and
     * drops it.
     */
    private LinkedBlockingQueue<FrameData> frameQueue;

    /**
     * Set only in save mode 2 by onVideoSizeChanged and otherwise left at 0; used in the .y file
     * name and as the snapshot size in saveToGallery.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    /**
     * Static, so it is shared by every instance in the process; initPlayer only ever sets it to
     * true.
     */
    private static boolean saveData = false;

    /**
     * Holds one frame's bytes; the callbacks copy the data before queuing, so the queued array is
     * separate from the one they were passed.
     */
    public class FrameData {
        public byte[] data;

        public FrameData(byte[] data) {
            this.data = data;
        }
    }


    /**
     * Starts one thread that opens the output file once and writes each dequeued frame in queue
     * order until saveMode drops to 0. take() blocks while the queue is empty, so release both
     * zeroes saveMode and interrupts the thread to get it out of that wait.
     */
    private void startFrameWriter() {
        writerThread = new Thread(new Runnable() {
            @Override
            public void run() {

                String filePath;
                // The width and height in the name are the only record of the plane size; for
                // example, a 640x360 stream gives test_y_datas_640_360_<millis>.y.
                if (saveMode == 2) {
                    filePath = CacheFileUtil.getDirPath("/shoai/photo/") + "test_y_datas_" + videoWidth + "_" + videoHeight + "_" + System.currentTimeMillis() + ".y";
                } else {
                    filePath = CacheFileUtil.getDirPath("/shoai/photo/") + "test_raw_datas_" + System.currentTimeMillis() + ".h264";

                }
                Logger.info("file path = " + filePath);
                try {
                    if (null != frameQueue) {
                        FileOutputStream fos = new FileOutputStream(filePath);
                        try {
                        // saveMode is read again on each pass; an interrupt only prints a stack
                        // trace and loops back here, where a 0 ends the loop.
                        while (saveMode > 0) {
                            if (null != frameQueue) {
                                try {
                                    FrameData frameData = frameQueue.take();
                                    if (null != frameData && null != frameData.data) {
                                        fos.write(frameData.data);
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        } finally {
                            // Closing in finally releases the file whether the loop ends normally
                            // or a write throws.
                            fos.close();
                        }
                    }
                } catch (FileNotFoundException e) {
                    Logger.info("file not found");
                } catch (IOException e) {
                    Logger.info("io exception");
                }
            }
        });
        writerThread.start();
    }


    public interface SnapshotCallback {
        void onSnapshotResult(boolean success, MediaItem item);
    }

    public interface SaveCallback {
        void onSaved(boolean success, MediaItem item);
    }

    /**
     * Adds feedback to the MediaSaver path: a shutter sound and a toast while the fragment is
     * still active, then the caller's callback. The return value is takeSnapshot's, not the save
     * result, which arrives later through the callback.
     */
    public boolean saveSnapshot(MediaItem item, AbstractPlayFragment.SnapshotCallback callback) {
        return takeSnapshotAuto(item, new SaveCallback() {
            @Override
            public void onSaved(boolean success, MediaItem item) {
                // The result arrives after the save finishes; if the fragment is no longer active,
                // nothing runs, including the caller's callback.
                if (!isActive()) return;
                if (success) {
                    playSnapSound();
                    Logger.debugTagged("MediaItem", "pic:" + item.mPicture);
                    AppUtil.showLongToastRes(R.string.tip_snapshot_save_success);
                } else {
                    AppUtil.showShortToastRes(R.string.tip_snapshot_save_failed);
                }
                if (callback != null) {
                    callback.onSnapshotResult(success, item);
                }
            }
        });
    }

    public interface ResultCallback {
        void onResult(boolean success);
    }

    /**
     * Same flow as saveSnapshot, but the caller receives only the success flag.
     */
    public boolean saveSnapshotWithResult(MediaItem item, AbstractPlayFragment.ResultCallback callback) {
        return takeSnapshotAuto(item, new SaveCallback() {
            @Override
            public void onSaved(boolean success, MediaItem item) {
                if (!isActive()) return;
                if (success) {
                    playSnapSound();
                    Logger.debugTagged("MediaItem", "pic:" + item.mPicture);
                    AppUtil.showLongToastRes(R.string.tip_snapshot_save_success);
                } else {
                    AppUtil.showShortToastRes(R.string.tip_snapshot_save_failed);
                }
                if (callback != null) {
                    callback.onResult(success);
                }
            }
        });
    }


    public boolean saveSnapshotToGallery(MediaItem item, String url, AbstractPlayFragment.ResultCallback callback) {
        // Above API 29 the bitmap goes straight into MediaStore with url as both title and
        // description; otherwise the MediaSaver path is used.
        if (Build.VERSION.SDK_INT > 29) {
            return saveToGallery(url, new SaveCallback() {
                @Override
                public void onSaved(boolean success, MediaItem item) {
                    if (!isActive()) return;
                    if (success) {
                        playSnapSound();
                        AppUtil.showLongToastRes(R.string.tip_snapshot_save_success);
                    } else {
                        AppUtil.showShortToastRes(R.string.tip_snapshot_save_failed);
                    }
                }
            });

        } else {

            return takeSnapshotAuto(item, new SaveCallback() {
                @Override
                public void onSaved(boolean success, MediaItem item) {
                    if (!isActive()) return;
                    if (success) {
                        playSnapSound();
                        Logger.debugTagged("MediaItem", "pic:" + item.mPicture);
                        AppUtil.showLongToastRes(R.string.tip_snapshot_save_success);
                    } else {
                        AppUtil.showShortToastRes(R.string.tip_snapshot_save_failed);
                    }
                    if (callback != null) {
                        callback.onResult(success);
                    }
                }
            });

        }
    }

    /**
     * -1 for both sizes is passed unchanged to the play view's getSnapBitmap.
     */
    private boolean takeSnapshotAuto(MediaItem item, SaveCallback callback) {
        return takeSnapshot(item, -1, -1, callback);
    }

    /**
     * Allows at most two saves in flight: the counter rises before MediaSaver.save and falls in
     * its listener. A null bitmap, including one refused by the 200 ms throttle in snapshot, or an
     * item with an empty picture path ends the call before the counter changes.
     */
    private boolean takeSnapshot(MediaItem item, int r_w, int r_h, SaveCallback callback) {
        if (pendingSnapCount < 2) {
            final Bitmap bitmap = snapshot(r_w, r_h);
            if (TextUtils.isEmpty(item.mPicture) || bitmap == null) {
                return false;
            }

            pendingSnapCount++;
            MediaSaver saver = MediaSaver.getInstance();
            // The listener recycles the bitmap after reporting; when save returns false, the
            // bitmap is recycled here instead.
            if (saver != null && !saver.save(item, bitmap,
                    new MediaSaveCallbacks.MediaSaveListener<MediaItem>() {
                        @Override
                        public void onSaveResult(int error_code, MediaItem item) {
                            // The guard keeps the counter from going below zero.
                            if (pendingSnapCount > 0) {
                                pendingSnapCount--;
                            }
                            if (callback != null) {
                                callback.onSaved(ResultUtils.isSuccess(error_code), item);
                            }
                            bitmap.recycle();
                        }
                    })) {
                bitmap.recycle();
            }
        }
        return false;
    }

    /**
     * Snapshots at the stored video size and reports success only when MediaStore returned a
     * non-null string; the callback receives no MediaItem.
     */
    private boolean saveToGallery(String url, AbstractPlayFragment.SaveCallback callback) {
        Bitmap bitmap = snapshot(videoWidth, videoHeight);

        String saved = bitmap == null ? null
                : MediaStore.Images.Media.insertImage(CydedexApp.getInstance().getContentResolver(), bitmap, url, url);
        callback.onSaved(saved != null, null);
        return saved != null;
    }

    public AbsPlayView getPlayView() {
        return playView;
    }

    protected <T extends VideoPlayer> T getPlayer() {
        return (T) player;
    }

    public boolean isPlaying() {
        // Only play state 3 counts as playing.
        return player != null && player.getPlayState() == 3;
    }

    public void stopStreaming() {
        if (streamController != null) {
            streamController.stop();
        }
    }

    /**
     * Called from both onDestroyView and onDestroy, so every step must tolerate a second call.
     * Setting saveMode to 0 and interrupting the writer lets it leave take() and exit.
     */
    public void release() {
        releaseSound();
        releasePlayer();

        // By the second call writerThread is already null, so this block is skipped and the null
        // frameQueue is never touched.
        if (saveData) {
            if (null != writerThread) {
                saveMode = 0;
                writerThread.interrupt();
                writerThread = null;
                frameQueue.clear();
                frameQueue = null;
            }
        }
    }

    protected void initSound(Context context) {
        // Rebuilds the pool when it is missing or holds no sample, so playSnapSound can call this
        // each time, even after releaseSound. The pool allows 3 streams at once on the music
        // stream.
        if (null == soundPool || 0 == soundId) {
            soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
            soundId = soundPool.load(context, R.raw.sound_snap, 1);
        }
    }

    protected void releaseSound() {
        if (null != soundPool) {
            soundPool.release();
            soundPool = null;
            soundId = 0;
        }
    }

    protected void playSnapSound() {
        initSound(getActivity());

        if ((null != soundPool) && (soundId != 0)) {
            // Plays at full left and right volume with priority 0, no loop and normal rate.
            soundPool.play(soundId, 1, 1, 0, 0, 1);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Audio starts disabled, so initPlayer passes false to setDecodeMode; the player is built
        // before the base class's onActivityCreated runs.
        setInitFlag(false);
        setAudioEnabled(false);
        initPlayer();

        super.onActivityCreated(savedInstanceState);

        initSound(context);
    }

    protected void initPlayer() {
        player = createPlayer(null);
        playView = createPlayView(rootView);

        streamController = new StreamController();

        if (player != null)
            player.create(this);

        if (streamController != null) {
            streamController.setListener(this);
            streamController.start();
        }
        if (null != player) {
            player.setDecodeMode(audioEnabled, 0);
        }

        // The Y-data setting is read second, so when both settings are on saveMode ends at 2.
        if (AppSettings.getBoolean("key_is_save_raw_data", false)) {
            saveData = true;
            saveMode = 1;
        }
        if (AppSettings.getBoolean("key_is_save_y_data", false)) {
            saveData = true;
            saveMode = 2;
        }

        // The queue must exist before the thread starts, because the writer checks it once before
        // opening the file and does nothing if it is null.
        if (saveData) {
            if (null == frameQueue) {
                frameQueue = new LinkedBlockingQueue<FrameData>();
            }

            startFrameWriter();
        }
    }

    protected void releasePlayer() {
        if (player != null) {
            player.destroy();
            player = null;
        }
        if (streamController != null) {
            streamController.release();
        }
    }

    @Override
    public void onPlayStateChanged(int state, boolean finish, String why) {
        // states 6 and 7 switch the stream controller on and off
        switch (state) {
            case 6:
                if (streamController != null) {
                    streamController.setPlaying(true);
                }
                break;
            case 7:
                if (streamController != null) {
                    streamController.setPlaying(false);
                }
                break;
            default:
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        release();
        super.onDestroyView();
    }

    protected abstract AbsPlayView createPlayView(View view);

    protected abstract VideoPlayer createPlayer(Bundle savedInstanceState);

    @Override
    public void onRawData(byte[] data, int length, int frameType) {
        // totalBytes counts bytes from both this raw callback and onAudioData.
        totalBytes += length;

        if (saveData) {

            if (saveMode == 1) {
                synchronized (writerThread) {
                    // Copies exactly length bytes, so any bytes in data beyond length are not
                    // written to the file.
                    byte[] bytes = new byte[length];
                    System.arraycopy(data, 0, bytes, 0, length);
                    frameQueue.add(new FrameData(bytes));
                    writerThread.notify();
                }

            }
        }
    }

    @Override
    public void onVideoData(byte[] y, byte[] u, byte[] v, int play_index) {
        if (playView != null) {
            playView.setVideoData(y, u, v);
        }

        if (saveData) {

            if (saveMode == 2) {
                synchronized (writerThread) {
                    // Only the Y plane is queued; the U and V planes go only to the play view.
                    int length = y.length;
                    byte[] bytes = new byte[y.length];
                    System.arraycopy(y, 0, bytes, 0, length);
                    frameQueue.add(new FrameData(bytes));
                    writerThread.notify();
                }
            }
        }
    }

    @Override
    public void onStreamData(byte[] data, int size) {
    }

    @Override
    public void onAudioData(byte[] data, int length) {
        totalBytes += length;
        if (streamController != null) {
            // Audio bytes are counted in totalBytes and also passed on to the stream controller.
            streamController.writeAudioData(data, length);
        }
    }

    @Override
    public void onError(int cmd, String error) {
    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        if (playView != null) {
            playView.setVideoSize(width, height);
        }

        if (saveData) {

            // The size is stored only in mode 2; in other modes videoWidth and videoHeight stay 0.
            if (saveMode == 2) {
                Logger.info("width = " + width + " -- height = " + height);
                videoWidth = width;
                videoHeight = height;
            }
        }
    }

    @Override
    public void OnAbsoluteTime(int time) {
    }

    @Override
    public void onRangeChanged(int imin, int imax) {
    }

    @Override
    public void onRenderRgb(int[] rgbPic, int length) {
        if (playView != null) {
            playView.setRenderRgb(rgbPic);
        }
    }

    public Bitmap snapshot(int r_w, int r_h) {
        long currentTime = System.currentTimeMillis();
        // A call within 200 ms of the last accepted one returns null without moving lastSnapTime;
        // for example, if the last was at 1000 ms, a call at 1150 ms is refused and one at 1200 ms
        // passes.
        if (currentTime - lastSnapTime < 200) {
            // 过于频繁, 避免重复保存
            return null;
        }
        lastSnapTime = currentTime;
        if (playView != null) {
            return playView.getSnapBitmap(r_w, r_h);
        } else {
            return null;
        }
    }

    /**
     * Same as snapshot, but without the 200 ms throttle and without updating lastSnapTime.
     */
    public Bitmap captureSnapshot(int width, int height) {
        if (playView != null) {
            return playView.getSnapBitmap(width, height);
        } else {
            return null;
        }
    }


    protected void setAudioEnabled(boolean show) {
        audioEnabled = show;
    }

    public void togglePlayPause() {
        // Audio state 3 closes the sound; any other state opens it.
        if (player.getAudioState() == 3) {
            player.closeSound();
        } else {
            player.openSound();
        }
    }

    public void stopPlayer() {
        if (player != null)
            player.pausePlay();
    }

    public void unbindPlayer() {
        // Resumes playback on the player, if one exists.
        if (player != null)
            player.resumePlay();
    }
}
