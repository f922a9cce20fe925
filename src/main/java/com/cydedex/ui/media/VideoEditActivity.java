/*
 * Edits one video through a chain of FFmpeg commands, each writing a new file under the cache
 * photo directory whose path becomes the current video. Filters, music, stickers and text go
 * through runCommand, while deleting a range runs three commands in turn via CutSubscriber and
 * ConcatSubscriber. Each successful chain ends in onVideoReady, which plays the result and pushes
 * it on the undo stack. The duration is read on a background thread and then builds the thumbnail
 * timeline, the range bar and the milliseconds-per-pixel ratio that converts scroll offsets into
 * playback positions. A repeating handler message keeps the progress bar, time label and timeline
 * in step with playback.
 */
package com.cydedex.ui.media;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.CacheFileUtil;
import com.cydedex.support.util.DateUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ScreenUtil;
import com.cydedex.support.widget.playview.VideoViewEx;
import com.cydedex.ui.AddStickerActivity;
import com.cydedex.ui.adapter.ThumbnailAdapter;
import com.cydedex.ui.media.thumbnail.SpacingItemDecoration;
import com.cydedex.ui.media.thumbnail.ThumbnailThread;
import com.cydedex.ui.media.thumbnail.VideoDurationReader;
import com.cydedex.ui.media.thumbnail.VideoEditInfo;
import com.cydedex.ui.media.view.FilterDialogFragment;
import com.cydedex.ui.media.view.MusicDialogFragment;
import com.cydedex.ui.media.view.RangeSeekBar;
import com.cydedex.ui.media.view.TextDialogFragment;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * <p>
 * 视频编辑
 * </p>
 */
public class VideoEditActivity extends BaseActivity implements View.OnClickListener, TextDialogFragment.OnTextSelectedListener, MusicDialogFragment.OnMusicSelectedListener, FilterDialogFragment.OnFilterSelectedListener {
    private static final String TAG = "VideoEditActivity";
    /**
     * Counts thumbnail frames received by WeakHandler; it is static, so it is shared by all
     * instances and reset to 0 in onDestroy.
     */
    private static int frameCount;
    private LinearLayout textLayout;
    private RangeSeekBar rangeSeekBar;
    private TextView timeText;
    private LinearLayout stickerLayout;
    private ImageView playButton;
    private ImageView textButton;
    private ImageView filterButton;
    private ImageView musicButton;
    private FrameLayout seekBarLayout;
    private MediaPlayer mediaPlayer;
    private ImageView stickerButton;
    private TextView undoButton;
    private TextView redoButton;
    private TextView saveButton;
    /**
     * Thumbnail output directory from getThumbDir, set in setupTimeline and passed to the
     * thumbnail thread.
     */
    private String outputDir;
    /**
     * Package-private so CutSubscriber and ConcatSubscriber can retitle and dismiss the same
     * dialog; each edit entry point replaces it with a new loading dialog.
     */
    Dialog progressDialog;
    private String videoPath;
    /**
     * Path received in onCreate; filter position 0 plays it again without changing the undo stack.
     */
    private String originalPath;
    private ProgressBar playProgress;
    private ProgressBar statusProgress;
    private VideoViewEx videoView;
    private FilterDialogFragment filterDialog;
    private MusicDialogFragment musicDialog;
    private TextDialogFragment textDialog;
    private RecyclerView thumbnailList;
    /**
     * Range bounds in ms on the whole video, that is the thumb values plus seekOffset; delete
     * turns them into whole seconds.
     */
    private long leftProgress, rightProgress;
    private LinearLayout leftLayout;
    private ImageView cutButton;
    private TextView deleteButton;
    private HorizontalScrollView scrollView;
    private float averageMsPerPx; // 每个像素所代表的时间 (毫秒)
    /**
     * Video length in ms, rounded to whole seconds once read; it stays 0 until the background read
     * delivers it.
     */
    private long durationMs;
    private int halfScreenWidth; // 屏幕的一半
    private boolean touching; // 是否触摸过缩略图列表
    private LinearLayout musicLayout;
    private LinearLayout filterLayout;
    private ThumbnailAdapter thumbnailAdapter;
    private ThumbnailThread thumbnailThread;
    /**
     * Latest horizontal offset of scrollView, written by its scroll listener and used as the left
     * margin of a cut marker.
     */
    private int scrollX = 0;
    private boolean seeking;
    /**
     * The bottom entry is the path from onCreate and the top is the video being shown; redoStack
     * holds entries undone since the last new edit.
     */
    private Stack<String> undoStack = new Stack<>();
    private Stack<String> redoStack = new Stack<>();
    /**
     * Stays -1 until setupTimeline sets it to one per whole second.
     */
    private int thumbnailCount = -1; // 缩略图的个数
    /**
     * Scroll offset at the last accepted scroll event; moves smaller than touchSlop from it are
     * ignored.
     */
    private int lastScrollX; // 最后一次滑动的距离
    /**
     * True when the last scroll event moved at least touchSlop; only then does a scroll state
     * change pause playback.
     */
    private boolean scrollActive;
    private VideoDurationReader durationReader;
    private int touchSlop; // 判断是否手指滑动系数

    /**
     * 视频处理
     */
    private void mixAudio(String videoPath, String musicPath) {
        // Mixes the chosen track into the video with amix. Music is input 0, so duration=first
        // follows the track, and -t cuts the output to the video length in whole seconds
        // (durationMs 30000 gives 30). -y allows overwriting, and superfast trades output size for
        // encoding speed. With a null musicPath no command runs.
        String outputFilePath = CacheFileUtil.getDirPath("/shoai/photo/") + generateFileName() + ".mp4";
        if (musicPath != null) {
            RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
            cmdlist.append("-i");
            cmdlist.append(musicPath);
            cmdlist.append("-i");
            cmdlist.append(videoPath);
            cmdlist.append("-filter_complex");
            cmdlist.append("amix=inputs=2:duration=first:dropout_transition=2");
            cmdlist.append("-ss");
            cmdlist.append("-0");//添加时间
            cmdlist.append("-t");
            cmdlist.append(durationMs / 1000 + "");//剪裁时常字段第一个参数是开始偏移值，第二个参数是剪裁的时常。单位是秒
            cmdlist.append("-y");
            cmdlist.append("-preset");
            cmdlist.append("superfast");
            cmdlist.append(outputFilePath);
            runCommand(cmdlist, outputFilePath);

        }
    }


    /**
     * 加入贴纸或者文字
     */
    private void overlaySticker(String removeVideoPath, String addVideoPath, int w, int h) {
        // Overlays the image at addVideoPath on the video, placing it by the screen region
        // stickerPosition reports for the point (w, h). Offsets are screen pixels (the screen
        // width, and the screen height less 260) put into FFmpeg's overlay expression as they are,
        // where main_w/main_h are the video size and overlay_w/overlay_h the image size. Audio is
        // copied; video is re-encoded.
        int mainW = ScreenUtil.getScreenWidth(this);
        int mainH = ScreenUtil.getScreenHeightOffset(this, 260);
        int pos = stickerPosition(w, h);
        Logger.debugTagged(TAG, "pos:" + pos + "  w:" + w + "  h:" + h + " mainW:" + mainW + " mainH:" + mainH);
        String outputFilePath = CacheFileUtil.getDirPath("/shoai/photo/") + generateFileName() + ".mp4";
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-i");
        cmdlist.append(removeVideoPath);
        cmdlist.append("-i");
        cmdlist.append(addVideoPath);
        cmdlist.append("-filter_complex");
        switch (pos) {
            // top-left
            case 0:
                // Centres the image on (w, h): with w 200 and h 150 the expression is
                // overlay=200-overlay_w/2:150-overlay_h/2.
                cmdlist.append("overlay=" + w + "-overlay_w/2:" + h + "-overlay_h/2");
                break;
            // bottom-left
            case 1:
                // y is measured up from the bottom edge by the screen distance below the point,
                // and the top of the image lands there.
                cmdlist.append("overlay=" + w + "-overlay_w/2:" + "main_h-" + (mainH - h));
                break;
            // top-right
            case 2:
                // x keeps the screen distance from the right edge: with screen width 1080 and w
                // 900, the image centre sits 180 px left of main_w.
                cmdlist.append("overlay=main_w-overlay_w/2-" + (mainW - w) + ":" + h + "-overlay_h/2");
                break;
            // bottom-right
            case 3:
                cmdlist.append("overlay=" + "main_w-overlay_w/2-" + (mainW - w) + ":" + "main_h-" + (mainH - h));
                break;
            // center
            case 4:
                // Ignores (w, h) and centres the image on the frame.
                cmdlist.append("overlay=" + "main_w/2-overlay_w/2:" + "main_h/2-overlay_h/2");
                break;
            // top-center
            case 5:
                cmdlist.append("overlay=" + "main_w/2-overlay_w/2:" + h + "-overlay_h/2");
                break;
            // bottom-center
            case 6:
                cmdlist.append("overlay=" + "main_w/2-overlay_w/2:" + "main_h-" + (mainH - h));
                break;
            // left-center
            case 7:
                break;
            // right-center
            case 8:
                break;
            default:
                // Any other value places the image's top-left corner at (w, h).
                cmdlist.append("overlay=" + w + ":" + h);
                break;
        }
        cmdlist.append("-codec:a");
        cmdlist.append("copy");
        cmdlist.append("-preset");
        cmdlist.append("superfast");
        cmdlist.append(outputFilePath);
        Logger.info("--dir:" + CacheFileUtil.getDirPath("/shoai/photo/"));
        runCommand(cmdlist, outputFilePath);
    }

    /**
     * 视频裁剪
     */
    private void cutVideo(String removeVideoPath, int addVideoPath, int w, int h) {
        // Starts range deletion by writing the leading clip, from second 0 for addVideoPath
        // seconds, with stream copy. onClick passes (videoPath, leftpos, rightpos, length), so
        // addVideoPath is the range start, w the range end and h the video length, all in whole
        // seconds. CutSubscriber gets w and h as its start and end. The .txt path names the concat
        // list that both subscribers append to, and its extension keeps it distinct from the .mp4
        // even when both names are made in the same millisecond.
        String outputFilePath = CacheFileUtil.getDirPath("/shoai/photo/") + generateFileName() + ".mp4";
        String concat = CacheFileUtil.getDirPath("/shoai/photo/") + generateFileName() + ".txt";
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-ss");//添加时间的固定写法
        cmdlist.append("0");//添加时间-ss后面参数就是指所添加的时间
        cmdlist.append("-t");
        cmdlist.append(addVideoPath + "");//剪裁时常字段第一个参数是开始偏移值，第二个参数是剪裁的时常。单位是秒
        cmdlist.append("-accurate_seek");
        cmdlist.append("-i");
        cmdlist.append(removeVideoPath);//被剪切的文件输入地址
        cmdlist.append("-codec");
        cmdlist.append("copy");
        // -avoid_negative_ts 1 shifts output timestamps so none are below zero.
        cmdlist.append("-avoid_negative_ts");
        cmdlist.append("1");
        cmdlist.append(outputFilePath);
        // The dialog is created before the command starts so the subscribers' progress and error
        // callbacks find it.
        progressDialog = DialogUtils.showDefaultLoadingDialog(mContext);
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmdlist.build()).subscribe(new CutSubscriber(this, outputFilePath, concat, w, h, removeVideoPath));
    }

    /**
     * 统一的制定命令返回结果
     */
    final void runCommand(RxFFmpegCommandList cmdlist, String outputFilePath) {
        // Only onFinish records the output. onError dismisses the dialog and shows the message,
        // and onCancel only logs.
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmdlist.build()).subscribe(new RxFFmpegSubscriber() {
            @Override
            public void onCancel() {
                Logger.info("-------onCancel------");
            }

            @Override
            public void onError(String message) {
                Logger.info("-------onError------" + message);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                AppUtil.showShortToast(message);
            }

            @Override
            public void onFinish() {
                // onVideoReady dismisses the dialog, plays outputFilePath and pushes it on the
                // undo stack.
                Logger.info("-------onFinish------");
                onVideoReady(outputFilePath);
            }

            @Override
            public void onProgress(int i, long l) {
                Logger.info("-------onProgress:" + i);
                // The progress percent replaces the dialog title, for example waiting....40%.
                if (progressDialog != null) {
                    progressDialog.setTitle("waiting...." + i + "%");
                }
            }
        });
    }

    /**
     * 生成文件名
     */
    final String generateFileName() {
        // Builds a name from the local date and time to the second, followed by
        // System.currentTimeMillis(). Names made in the same millisecond are equal, which is why
        // cutVideo's two names differ by extension.
        Calendar calendar = new GregorianCalendar();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        return formatter.format(calendar.getTime()) + System.currentTimeMillis();
    }

    /**
     * 根据贴纸坐标判断其在画面中的区域
     */
    private int stickerPosition(int w, int h) {
        // Sorts a point into regions around the centre of the screen width and of the screen
        // height less 250. A 50 px band around the vertical midline gives centre, top-centre or
        // bottom-centre; elsewhere the quadrant decides. With midpoints 540 and 800, the point
        // (560, 300) is 20 px off the midline and 500 above centre, so it returns 5. Results range
        // from 0 to 6. A point outside the band lying exactly on the horizontal midline falls to
        // the last branch, 0.
        int mainW = ScreenUtil.getScreenWidth(this);
        int mainH = ScreenUtil.getScreenHeightOffset(this, 250);

        int mainMidW = mainW / 2;
        int mainMidH = mainH / 2;

        int DIFF = 50;
        int l = w - mainMidW;
        int t = h - mainMidH;
        if (Math.abs(l) <= DIFF && Math.abs(t) <= DIFF) {
            // center
            return 4;
        } else if (Math.abs(l) <= DIFF && mainMidH - h > DIFF) {
            // top-center
            return 5;
        } else if (Math.abs(l) <= DIFF && h - mainMidH > DIFF) {
            // bottom-center
            return 6;
        } else if (w < mainMidW && h < mainMidH) {
            // top-left
            return 0;
        } else if (w < mainMidW && h > mainMidH) {
            // bottom-left
            return 1;
        } else if (w > mainMidW && h < mainMidH) {
            // top-right
            return 2;
        } else if (w > mainMidW && h > mainMidH) {
            // bottom-right
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * 获取保存缩略图的目录
     */
    public static String getThumbDir(Context context) {
        // Uses the external cache when external storage is mounted, else the internal cache, and
        // creates small_video/thumb under it if missing.
        File cacheDir;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = context.getExternalCacheDir();
        } else {
            cacheDir = context.getCacheDir();
        }
        File thumb = new File(cacheDir.getAbsolutePath() + File.separator + "small_video" + File.separator + "thumb");
        if (!thumb.exists()) {
            thumb.mkdirs();
        }
        return thumb.getAbsolutePath();
    }

    /**
     * 获取缩略图列表当前的横向滑动距离
     */
    private int getCurrentScrollX() {
        // Derives the list's scroll distance from the first visible item, taking every item to
        // have that item's width: position times width minus the item's left edge. Position 3,
        // width 270 and left -100 give 810 + 100 = 910.
        int position;
        int scrollX;
        int width;
        // The position and view come from the layout manager's findFirstVisibleItemPosition() and
        // findViewByPosition().
        position = ((LinearLayoutManager) thumbnailList.getLayoutManager()).findFirstVisibleItemPosition();
        Logger.debugTagged(TAG, "get position:" + position);
        View firstVisibleItemView = ((LinearLayoutManager) thumbnailList.getLayoutManager()).findViewByPosition(position);
        width = firstVisibleItemView.getWidth();
        scrollX = (position) * width - firstVisibleItemView.getLeft();
        return scrollX;
    }

    /**
     * Runs once the duration is known, on the main thread. Thumbnails are half of halfScreenWidth
     * wide, one per whole second. With durationMs 30000 and a 1080 px screen that is 30 items of
     * 270 px, width 8100, and averageMsPerPx = 30000/8100 ≈ 3.7, which is 1000 over the thumbnail
     * width. A zero duration gives 0 items and 0/0, a NaN ratio.
     */
    private void setupTimeline() {
        int margin = halfScreenWidth / 4;
        //计算缩略图宽(第一张除外)
        int widthThumb = halfScreenWidth * 2 / 4;
        int height = ScreenUtil.getScreenHeightOffset(this, 62);

        // 一秒钟取一帧
        thumbnailCount = (int) (durationMs * 1F / 4000 * 4);
        int width = widthThumb * thumbnailCount;
        Log.d(TAG, "-------thumbnailsCount--->>>>" + thumbnailCount);
        Log.d(TAG, "-------width--->>>>" + ScreenUtil.getScreenWidth(this));
        thumbnailList.addItemDecoration(new SpacingItemDecoration(ScreenUtil.getScreenWidth(this) / 2, thumbnailCount));
        List<String> list = new ArrayList<>();
        // Labels are one per second. 0–9 become "00:0i", 10–59 become "00:i", and later seconds
        // get the minutes padded to two digits, e.g. 75 becomes "01:15".
        for (int i = 0; i < thumbnailCount; i++) {
            if (i < 10) {
                list.add("00:0" + i);
            } else if (i < 60) {
                list.add("00:" + i);
            } else {
                int flag = i % 60;
                list.add((i / 60 < 10 ? "0" : "") + i / 60 + ":" + (flag < 10 ? "0" + flag : "" + flag));
            }
        }
        thumbnailAdapter.setData(list);

        // The range bar spans the whole video in ms, with both thumbs at the ends.
        rangeSeekBar = new RangeSeekBar(this, 0L, durationMs, halfScreenWidth);
        rangeSeekBar.setSelectedMinValue(0L);
        rangeSeekBar.setSelectedMaxValue(durationMs);
        rangeSeekBar.setMin_cut_time(2000);
        rangeSeekBar.setNotifyWhileDragging(true);
        rangeSeekBar.setOnRangeSeekBarChangeListener(rangeListener);
        seekBarLayout.addView(rangeSeekBar);
        // The range bar stays hidden until the cut button is tapped. The delete action only acts
        // while it is visible.
        rangeSeekBar.setVisibility(View.GONE);
        //计算滑动速度
        averageMsPerPx = durationMs * 1F / width * 1F;
        // 设置输出路径
        outputDir = getThumbDir(this);
        // 开启线程来获取视频某一秒的帧图
        Log.d(TAG, "-------rangeWidth--->>>>" + width);
        Log.d(TAG, "-------localMedia.getDuration()--->>>>" + durationMs);
        Log.d(TAG, "-------averageMsPx--->>>>" + averageMsPerPx);
        Log.d(TAG, "-------OutPutFileDirPath--->>>>" + outputDir);

        // frameHandler is the WeakHandler whose what-0 messages carrying VideoEditInfo are added
        // to the adapter.
        thumbnailThread = new ThumbnailThread(margin, height, frameHandler, videoPath, outputDir, 0L, durationMs, thumbnailCount);
        thumbnailThread.start();
    }


    /**
     * 处理完成后播放新视频并记入撤销栈
     */
    private void onVideoReady(String mVideoPath) {
        // Last step of every successful command chain, called from runCommand's finish handler.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        videoPath = mVideoPath;
        playVideo(mVideoPath);
        // The new path is pushed after playback starts, and redoStack is cleared.
        undoStack.push(videoPath);
        redoStack.clear();
        redoButton.setEnabled(false);
        // Undo is enabled only with more than the original entry on the stack, since undo must
        // have an earlier entry to peek.
        if (undoStack.size() > 1) {
            undoButton.setEnabled(true);
        }
    }

    /**
     * Pauses only if the view allows it, but always shows the play icon.
     */
    private void pausePlayback() {
        if (videoView.canPause()) {
            videoView.pause();
        }
        playButton.setImageResource(R.drawable.flash_back_play);
    }

    /**
     * Loads and starts a file; a missing file only shows a toast and leaves playback unchanged.
     */
    private void playVideo(String mVideoPath) {
        if (!new File(mVideoPath).exists()) {
            AppUtil.showShortToastRes(R.string.file_not_exist);
            return;
        }
        Logger.logLocation();
        videoView.setVideoPath(mVideoPath);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mPlayer) {
                // The prepared player is kept for seeking and for the progress ticker; the bar's
                // maximum becomes its duration in ms.
                mediaPlayer = mPlayer;
                playProgress.setMax(mPlayer.getDuration());
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                try {
                    if (mediaPlayer != null) {
                        // On completion the bar is filled, the 500 ms ticker is stopped and the
                        // play icon returns.
                        playProgress.setProgress(mediaPlayer.getDuration());
                    }
                } catch (Exception e) {

                }
                playButton.setImageResource(R.drawable.flash_back_play);
                progressHandler.removeMessages(5);
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                AppUtil.showCenteredToastRes(R.string.tip_media_play_failed);
                // Returning true marks the error handled, so VideoView does not call the
                // completion listener.
                return true;
            }
        });
        setVideoVolume(0.8f, videoView);
        startPlayback();
    }

    private void startPlayback() {
        // Schedules the first what-5 tick 500 ms ahead; progressHandler then reschedules itself
        // while the player exists.
        progressHandler.sendEmptyMessageDelayed(5, 500);
        videoView.start();
        playButton.setImageResource(R.drawable.flash_back_pause);
    }

    /**
     * Index-aligned with AddStickerActivity.stickerIcons; each name is the cached PNG file name
     * for that sticker.
     */
    private String[] stickerNames = new String[]{"stickers_1", "stickers_2", "stickers_3", "stickers_4", "stickers_5", "stickers_6", "stickers_7", "stickers_8", "stickers_9", "stickers_10", "stickers_11", "stickers_12"};

    /**
     * 保存贴纸图片输出到文件
     */
    private String saveStickerToFile(int position) {
        // Writes the sticker's bitmap as a PNG in the cache photo directory once per sticker,
        // reusing an existing file of that name. Returns null if writing fails, after logging.
        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(AddStickerActivity.stickerIcons[position])).getBitmap();
        String fileName = stickerNames[position] + ".png";
        String path = CacheFileUtil.getDirPath("/shoai/photo/") + File.separator + fileName;
        File file = new File(path);
        if (file.exists()) {
            return path;
        } else {
            try {
                OutputStream out = new FileOutputStream(path);
                // The quality value 100 has no effect for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                return path;
            } catch (Exception e) {
                Logger.debugTagged("TAG", e.toString());
            }
        }
        return null;
    }

    private void addSticker(int external_sticker_pos, int external_sticker_w, int external_sticker_h) {
        // The dialog is shown before the PNG is written; if no path comes back it is dismissed and
        // no command runs.
        progressDialog = DialogUtils.showDefaultLoadingDialog(mContext);
        String path = saveStickerToFile(external_sticker_pos);
        if (path != null) {
            overlaySticker(videoPath, path, external_sticker_w, external_sticker_h);
        } else if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void addTextOverlay(String path, int w, int h) {
        // path is the text image from TextDialogFragment, placed by the same rules as stickers.
        progressDialog = DialogUtils.showDefaultLoadingDialog(mContext);
        overlaySticker(videoPath, path, w, h);
    }

    /**
     * 输出文本的拼接文档
     */
    public void appendConcatEntry(String filePath, String content) {
        // Appends one concat-demuxer line, file '<path>', ending in CRLF. The file is opened in
        // append mode, so it is created on first use and earlier lines stay. Write errors are
        // printed and swallowed, and the calling subscriber still runs its FFmpeg command.
        BufferedWriter mBw = null;
        try {
            mBw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath, true)));
            String line = "file" + " " + "'" + content + "'";
            mBw.write(line + "\r\n");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (mBw != null) {
                    mBw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private final RangeSeekBar.OnRangeSeekBarChangeListener rangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, long minValue, long maxValue, int action, boolean isMin, RangeSeekBar.Thumb pressedThumb) {
            Log.d(TAG, "SeekBar-----minValue----->>>>>>" + minValue);
            Log.d(TAG, "SeekBar-----maxValue----->>>>>>" + maxValue);
            // Thumb values are shifted by seekOffset so they are positions in the whole video:
            // with seekOffset 4000, a left thumb at 1000 means 5000 ms.
            leftProgress = seekOffset + minValue;
            rightProgress = seekOffset + maxValue;
            Log.d(TAG, "SeekBar-----leftProgress----->>>>>>" + leftProgress);
            Log.d(TAG, "SeekBar-----rightProgress----->>>>>>" + rightProgress);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    Log.d(TAG, "SeekBar-----ACTION_DOWN---->>>>>>");
                    seeking = false;
                    // 滑动时,停止播放
                    pausePlayback();
                    break;
                case MotionEvent.ACTION_MOVE:
                    Log.d(TAG, "SeekBar-----ACTION_MOVE---->>>>>>");
                    seeking = true;
                    // During a drag the player follows whichever thumb is held; mediaPlayer comes
                    // from onPrepared.
                    mediaPlayer.seekTo((int) (pressedThumb == RangeSeekBar.Thumb.MIN ? leftProgress : rightProgress));
                    break;
                case MotionEvent.ACTION_UP:
                    Log.d(TAG, "SeekBar-----ACTION_UP--leftProgress--->>>>>>" + leftProgress);
                    seeking = false;
                    // On release the view goes back to the range start.
                    videoView.seekTo((int) leftProgress);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Set by scrollListener from the scroll distance and added to the range bar's values.
     */
    private long seekOffset = 0; // seek偏移量

    /**
     * Receives thumbnail frames from the ThumbnailThread started in setupTimeline.
     */
    private final WeakHandler frameHandler = new WeakHandler(this);

    // 缩略图列表滑动时,按滑动距离换算播放位置
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // newState 0 is RecyclerView's idle state. Any other state marks a seek, and pauses
            // playback if the last scroll event was a real move.
            super.onScrollStateChanged(recyclerView, newState);
            Log.d(TAG, "RV-------newState:>>>>>" + newState);
            if (newState == 0) {
                seeking = false;
            } else {
                seeking = true;
                if (scrollActive) {
                    pausePlayback();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            seeking = false;
            int currentScrollX = getCurrentScrollX();
            // Moves under touchSlop from the last accepted offset return without updating
            // lastScrollX, so small moves add up until they pass the slop.
            if (Math.abs(lastScrollX - currentScrollX) < touchSlop) {
                scrollActive = false;
                return;
            }
            scrollActive = true;
            Log.d(TAG, "RV-------scrollX:>>>>>" + currentScrollX);
            // An offset of minus half the screen width resets seekOffset to 0.
            if (currentScrollX == -(ScreenUtil.getScreenWidth(VideoEditActivity.this) / 2)) {
                seekOffset = 0;
            } else {
                pausePlayback();
                seeking = true;
                // Scroll pixels become ms: 540 px at about 3.7 ms/px is about 2000 ms. The range
                // bounds are shifted by it before the view seeks to the left bound.
                seekOffset = (long) (averageMsPerPx * currentScrollX);
                Log.d(TAG, "RV-------scrollPos:>>>>>" + seekOffset);
                leftProgress = rangeSeekBar.getSelectedMinValue() + seekOffset;
                rightProgress = rangeSeekBar.getSelectedMaxValue() + seekOffset;
                Log.d(TAG, "RV-------leftProgress:>>>>>" + leftProgress);
                Log.d(TAG, "RV-------rightProgress:>>>>>" + rightProgress);
                cutButton.setImageResource(R.drawable.video_cut_white);
                cutButton.setEnabled(true);
                videoView.seekTo((int) leftProgress);
            }
            lastScrollX = currentScrollX;
        }
    };

    /**
     * Message 5 is a 500 ms ticker: each tick updates the play bar, the time label and the
     * timeline position, then schedules the next. It stops when the player is null, when any call
     * throws, or when the completion listener removes it.
     */
    @SuppressLint("HandlerLeak")
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 5) {
                try {
                    if (mediaPlayer != null) {
                        playProgress.setProgress(mediaPlayer.getCurrentPosition());
                        Logger.debugTagged(TAG, "----current:" + mediaPlayer.getCurrentPosition() + "  Duration:" + mediaPlayer.getDuration());
                        if (!touching) {
                            scrollView.setSmoothScrollingEnabled(true);
                            long mMax = mediaPlayer.getCurrentPosition();
                            // Playback ms become timeline pixels plus half a screen: 5000 ms at
                            // about 3.7 ms/px with a 540 px half width scrolls to 1350 + 540 =
                            // 1890. Auto-scroll is skipped once the thumbnail list has been
                            // touched.
                            scrollView.smoothScrollTo((int) (mMax / averageMsPerPx) + halfScreenWidth, 0);
                        }
                        timeText.setText(DateUtil.minutesToHhmm(mediaPlayer.getCurrentPosition() / 1000) + "/" + DateUtil.minutesToHhmm(mediaPlayer.getDuration() / 1000));
                        progressHandler.sendEmptyMessageDelayed(5, 500);
                    }
                } catch (Exception e) {

                }
            }
        }
    };

    /**
     * Reaches VideoView's private player through reflection and sets both channels to b. Any
     * failure, such as the field being absent or not yet set, is ignored and the volume stays as
     * it was.
     */
    public void setVideoVolume(float b, Object mVideoView) {
        try {
            Class<?> clazz = Class.forName("android.widget.VideoView");
            Field field = clazz.getDeclaredField("mMediaPlayer");
            field.setAccessible(true);
            // mMediaPlayer 为 VideoView 的私有字段
            ((MediaPlayer) field.get(mVideoView)).setVolume(b, b);
        } catch (Exception e) {

        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onClick(View v) {
        // Text, filter and music open dialogs whose callbacks start the edit; stickers come back
        // through onActivityResult with request code 200.
        switch (v.getId()) {
            case R.id.item_play:
                if (videoView.isPlaying()) {
                    pausePlayback();
                } else {
                    startPlayback();
                }
                break;
            case R.id.iv_text:
            case R.id.ll_text:
                textDialog = TextDialogFragment.newInstance(videoPath);
                textDialog.setListener(this);
                textDialog.show(getSupportFragmentManager(), TextDialogFragment.class.getName());
                break;
            case R.id.iv_filter:
            case R.id.ll_filter:
                filterDialog = FilterDialogFragment.newInstance(videoPath);
                filterDialog.setListener(this);
                filterDialog.show(getSupportFragmentManager(), FilterDialogFragment.class.getName());
                break;
            case R.id.iv_music:
            case R.id.ll_music:
                // Playback stops before the music dialog opens.
                videoView.stopPlayback();
                musicDialog = MusicDialogFragment.newInstance(videoPath);
                musicDialog.setListener(this);
                musicDialog.show(getSupportFragmentManager(), MusicDialogFragment.class.getName());
                break;
            case R.id.iv_stickers:
            case R.id.ll_sticker:
                startActivityForResult(new Intent(this, AddStickerActivity.class), 200);
                break;
            case R.id.iv_cut:

                LinearLayout item = new LinearLayout(this);
                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(5, seekBarLayout.getHeight());
                // The marker's left margin is the scroll offset, and its time is that offset in
                // ms: scrollX 540 at about 3.7 ms/px gives 2000.
                itemParams.leftMargin = scrollX;
                float pos = itemParams.leftMargin * averageMsPerPx;
                cutPoints.add((int) pos);
                item.setLayoutParams(itemParams);
                item.setBackgroundColor(Color.GRAY);

                seekBarLayout.addView(item);
                // The range bar (built once the timeline is) shows the region that delete cuts out.
                if (rangeSeekBar != null) {
                    rangeSeekBar.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tv_undo:
                // Undo moves the top path to redoStack and plays the new top, then disables the
                // button when only the original entry remains.
                if (undoStack.size() >= 1) {
                    String pop = undoStack.pop();
                    redoStack.push(pop);
                    if (redoStack.size() > 0) {
                        redoButton.setEnabled(true);
                    }
                    videoPath = undoStack.peek();
                    playVideo(videoPath);
                    if (undoStack.size() == 1) {
                        undoButton.setEnabled(false);
                    }
                }
                break;
            case R.id.tv_redo:
                // Redo moves the top of redoStack back onto undoStack and plays it; redo is
                // disabled once redoStack is empty.
                if (redoStack.size() > 0) {
                    videoPath = redoStack.peek();
                    redoStack.pop();
                    undoStack.push(videoPath);
                    undoButton.setEnabled(true);
                    playVideo(videoPath);
                    if (redoStack.size() == 0) {
                        redoButton.setEnabled(false);
                    }
                }
                break;
            case R.id.text_save:
                // Saving only shows a toast and asks the media scanner to index the current file
                // where it already lies; nothing is copied.
                AppUtil.showShortToast(getText(R.string.ve_save));
                CydedexApp.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + videoPath)));
                break;
            case R.id.tv_delete:
                // Delete works only after the cut button has shown the range bar.
                if (rangeSeekBar.getVisibility() == View.VISIBLE) {
                    Logger.debugTagged(TAG, "duration:" + durationMs + "  leftProgress:" + leftProgress + " rightProgress:" + rightProgress);
                    int length = (int) durationMs / 1000;
                    // rightProgress must not pass the video end; leftProgress may be up to 20 ms
                    // below zero and is then clamped to 0.
                    if (rightProgress <= durationMs && leftProgress >= -20) {
                        // The cast binds to leftProgress before the division, so this gives whole
                        // seconds rounded down: 5400 ms gives 5, and rightProgress 12900 gives 12.
                        int leftpos = leftProgress < 0 ? 0 : (int) leftProgress / 1000;
                        int rightpos = (int) rightProgress / 1000;
                        Logger.debugTagged(TAG, "leng:" + length + "  leftpos:" + leftpos + " rightpos:" + rightpos);
                        thumbnailAdapter.setCutRange(leftpos, rightpos);
                        //裁剪,过程略久,必须等待
                        cutVideo(videoPath, leftpos, rightpos, length);
                    } else {
                        AppUtil.showShortToast("please choose the right position");
                    }
                } else {
                    AppUtil.showShortToast("click clip button to select the region you want to delete");
                }
            default:
                break;
        }
    }

    /**
     * Marker times in ms added by the cut button; the touch handler sorts them in place before
     * searching.
     */
    private List<Integer> cutPoints = new ArrayList<>();

    /**
     * The original path goes on undoStack before anything else can push, and halfScreenWidth is
     * set before the views sized from it. The timeline is built only after the duration arrives,
     * while playback starts at once, before the duration is known.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_edit_new);

        videoPath = getIntent().getStringExtra("video_edit_path");
        Logger.debugTagged(TAG, "---mVideoPath:" + videoPath);
        originalPath = videoPath;
        undoStack.push(videoPath);
        halfScreenWidth = ScreenUtil.getScreenWidth(VideoEditActivity.this) / 2;

        videoView = (VideoViewEx) findViewById(R.id.video_edit_view);
        videoView.setVisibility(View.VISIBLE);
        statusProgress = (ProgressBar) findViewById(R.id.status_progressbar);
        statusProgress.setVisibility(View.GONE);
        seekBarLayout = (FrameLayout) findViewById(R.id.id_seekBarLayout);
        playProgress = (ProgressBar) findViewById(R.id.progress_bar_play);
        timeText = (TextView) findViewById(R.id.tv_time);

        playButton = (ImageView) findViewById(R.id.item_play);
        playButton.setOnClickListener(this);
        textButton = (ImageView) findViewById(R.id.iv_text);
        textButton.setOnClickListener(this);
        filterButton = (ImageView) findViewById(R.id.iv_filter);
        filterButton.setOnClickListener(this);
        musicButton = (ImageView) findViewById(R.id.iv_music);
        musicButton.setOnClickListener(this);
        stickerButton = (ImageView) findViewById(R.id.iv_stickers);
        stickerButton.setOnClickListener(this);
        cutButton = findViewById(R.id.iv_cut);
        cutButton.setOnClickListener(this);
        cutButton.setEnabled(true);
        undoButton = (TextView) findViewById(R.id.tv_undo);
        undoButton.setOnClickListener(this);
        undoButton.setEnabled(false);
        redoButton = (TextView) findViewById(R.id.tv_redo);
        redoButton.setOnClickListener(this);

        saveButton = findViewById(R.id.text_save);
        saveButton.setOnClickListener(this);
        deleteButton = findViewById(R.id.tv_delete);
        deleteButton.setOnClickListener(this);
        leftLayout = findViewById(R.id.ll_left);

        filterLayout = findViewById(R.id.ll_filter);
        filterLayout.setOnClickListener(this);
        textLayout = findViewById(R.id.ll_text);
        textLayout.setOnClickListener(this);
        musicLayout = findViewById(R.id.ll_music);
        musicLayout.setOnClickListener(this);
        stickerLayout = findViewById(R.id.ll_sticker);
        stickerLayout.setOnClickListener(this);

        LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) leftLayout.getLayoutParams();
        leftParams.width = halfScreenWidth - 36;
        leftLayout.setLayoutParams(leftParams);

        scrollView = findViewById(R.id.horizontalScrollView);
        scrollView.setHorizontalScrollBarEnabled(false);
        // The listener is set only on API 23 and later, so on older devices scrollX stays 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX1, int scrollY, int oldScrollX, int oldScrollY) {
                    // Keeps the offset the cut button uses; at offset 0 the cut button is disabled
                    // and the range bar hidden.
                    scrollX = scrollX1;
                    if (touching && scrollX1 > 0 && scrollX1 != oldScrollX) {
                        if (frameCount < thumbnailCount) {
                        }
                    } else if (scrollX1 == 0) {
                        cutButton.setImageResource(R.drawable.video_edit_cut);
                        cutButton.setEnabled(false);
                        rangeSeekBar.setVisibility(View.GONE);
                    }
                }
            });
        }
        thumbnailList = (RecyclerView) findViewById(R.id.rv);
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                // The RecyclerView does not scroll on its own.
                return false;
            }
        };
        thumbnailList.setLayoutManager(manager);
        thumbnailAdapter = new ThumbnailAdapter(this, halfScreenWidth / 2);
        thumbnailList.setAdapter(thumbnailAdapter);
        thumbnailList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                Logger.debugTagged(TAG, " --touch me--");
                final int action = ev.getAction();
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        touching = true;
                        // Touch x becomes a video time relative to the screen centre: x 900 with
                        // half width 540 at about 3.7 ms/px gives about 1333 ms.
                        int t = (int) ((ev.getX() - halfScreenWidth) * averageMsPerPx);
                        Logger.debugTagged(TAG, " --touch me  t:" + t);
                        Collections.sort(cutPoints);
                        Logger.debugTagged(TAG, " --cutList:" + cutPoints.toString());

                        // With no markers the touch is passed on unhandled.
                        if (cutPoints.size() < 1) {
                            return false;
                        }

                        int min = 0;
                        int max = (int) durationMs;
                        int target = 0;
                        // Finds the segment between markers that holds t. With markers [2000,
                        // 6000, 9000] and t 7000, target is 2, the first marker above t, so min is
                        // 6000 and max 9000. Before the first marker or after the last, the
                        // segment runs to 0 or to the video end.
                        if (t <= cutPoints.get(0)) {
                            min = 0;
                            max = cutPoints.get(0);
                            target = 0;
                        } else if (t >= cutPoints.get(cutPoints.size() - 1)) {
                            min = cutPoints.get(cutPoints.size() - 1);
                            max = (int) durationMs;
                            target = 0;
                        } else {
                            for (int i = 0; i < cutPoints.size(); i++) {
                                if (t < cutPoints.get(i)) {
                                    target = i;
                                    break;
                                }
                            }
                            min = cutPoints.get(target - 1);
                            max = cutPoints.get(target);
                        }
                        Logger.debugTagged(TAG, " --touch me  target:" + target);
                        Logger.debugTagged(TAG, " --min:" + min + " max:" + max);
                        break;
                }
                // Returning false leaves the event to the list's own handling.
                return false;
            }
        });
        playVideo(videoPath);
        RxFFmpegInvoke.getInstance().setDebug(false);
        durationReader = new VideoDurationReader(videoPath);

        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        // The duration is read on an io thread and delivered on the main thread, where the views
        // can be built.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> observableEmitter) {
                observableEmitter.onNext(durationReader.extractDuration());
                observableEmitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(String s) {
                durationMs = Long.valueOf(durationReader.extractDuration());
                float v = durationMs / 1000f;
                // The duration is rounded half up to whole seconds, so 30499 ms gives 30000 and
                // 30500 gives 31000, and setupTimeline gets exactly one thumbnail per second.
                durationMs = new BigDecimal(v).setScale(0, BigDecimal.ROUND_HALF_UP).intValue() * 1000;
                Log.e(TAG, "视频总时长 duration：" + durationMs);

                setupTimeline();
            }

            @Override
            public void onError(Throwable e) {
                // A failed read shows a playback-failed toast and the timeline is never built.
                AppUtil.showShortToastRes(R.string.tip_media_play_failed);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * 重置帧计数
     */
    @Override
    public void onDestroy() {
        // Stops the thumbnail thread and drops queued ticker and frame messages so no callback
        // touches the finished activity; frameCount is static, so it is reset for the next
        // instance.
        super.onDestroy();
        if (thumbnailThread != null) {
            thumbnailThread.interrupt();
        }
        progressHandler.removeCallbacksAndMessages(null);
        frameHandler.removeCallbacksAndMessages(null);
        frameCount = 0;
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

    }


    @Override
    public void onTextAdded(String filePath, int w, int h) {
        addTextOverlay(filePath, w, h);
    }

    /**
     * 添加音乐的接口回调
     */
    @Override
    public void onMusicSelected(String uri) {
        // uri is passed to FFmpeg as an input path.
        progressDialog = DialogUtils.showDefaultLoadingDialog(mContext);
        mixAudio(videoPath, uri);
    }

    @Override
    public void onFilterSelected(int filterPos) {
        // Position 0 replays the original without a command or an undo entry and closes the dialog
        // right away. Positions 1 to 4 filter the current video, and the output comes back through
        // onVideoReady.
        progressDialog = DialogUtils.showDefaultLoadingDialog(mContext);
        switch (filterPos) {
            case 0:
                playVideo(originalPath);
                progressDialog.cancel();
                break;
            case 1:
                applyGrayscale(videoPath);
                break;
            case 2:
                applySharpen(videoPath);
                break;
            case 3:
                applyContrast(videoPath);
                break;
            case 4:
                applyBlur(videoPath);
            default:
                break;
        }
    }

    /**
     * 返回结果的回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 200 is the sticker picker opened from onClick. Any result code is accepted
        // when data is present, and missing extras default to 0.
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debugTagged(TAG, "requestCode:" + requestCode + "  resultCode:" + resultCode);
        if (requestCode == 200 && data != null) {
            int external_sticker_pos = data.getIntExtra("external_sticker_pos", 0);
            int external_sticker_w = data.getIntExtra("external_sticker_w", 0);
            int external_sticker_h = data.getIntExtra("external_sticker_h", 0);
            Logger.debugTagged(TAG, "pos:" + external_sticker_pos + "  w:" + external_sticker_w + " h:" + external_sticker_h);
            addSticker(external_sticker_pos, external_sticker_w, external_sticker_h);
        }
    }

    /**
     * 模糊效果
     */
    public void applyBlur(String removePath) {
        // boxblur with luma radius 5 and power 1; chroma and alpha radii of 0 leave those planes
        // unblurred. Each filter reads the current video, so effects build on earlier edits.
        String outputPath = CacheFileUtil.getDirPath("/shoai/photo/") + generateFileName() + ".mp4";
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-i");
        cmdlist.append(removePath);
        cmdlist.append("-vf");
        cmdlist.append("boxblur=5:1:cr=0:ar=0");
        cmdlist.append(outputPath);
        runCommand(cmdlist, outputPath);
    }

    /**
     * 灰度效果
     */
    public void applyGrayscale(String removePath) {
        // Setting both chroma planes to 128, their neutral value, removes colour while keeping
        // luma.
        String outputPath = CacheFileUtil.getDirPath("/shoai/photo/") + generateFileName() + ".mp4";
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-i");
        cmdlist.append(removePath);
        cmdlist.append("-vf");
        cmdlist.append("lutyuv=u=128:v=128");
        cmdlist.append(outputPath);
        runCommand(cmdlist, outputPath);
    }

    /**
     * 锐化处理
     */
    public void applySharpen(String removePath) {
        // unsharp with a 7x7 luma matrix and amount 2.5; a positive amount sharpens.
        String outputPath = CacheFileUtil.getDirPath("/shoai/photo/") + generateFileName() + ".mp4";

        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-i");
        cmdlist.append(removePath);
        cmdlist.append("-vf");
        cmdlist.append("unsharp=luma_msize_x=7:luma_msize_y=7:luma_amount=2.5");
        cmdlist.append(outputPath);
        runCommand(cmdlist, outputPath);
    }

    /**
     * 对比效果
     */
    public void applyContrast(String removePath) {
        // contrast 1 leaves contrast as it is, so only brightness rises, by 0.2.
        String outputPath = CacheFileUtil.getDirPath("/shoai/photo/") + generateFileName() + ".mp4";
        RxFFmpegCommandList cmdlist = new RxFFmpegCommandList();
        cmdlist.append("-i");
        cmdlist.append(removePath);
        cmdlist.append("-vf");
        cmdlist.append("eq=contrast=1:brightness=0.2");
        cmdlist.append(outputPath);
        runCommand(cmdlist, outputPath);
    }

    /**
     * Holds the activity weakly so queued frame messages do not keep a destroyed activity alive;
     * messages that arrive after collection are dropped.
     */
    private static class WeakHandler extends Handler {
        private final WeakReference<VideoEditActivity> activityRef;

        WeakHandler(VideoEditActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoEditActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Only what 0 is handled: its obj is a VideoEditInfo frame, counted in the static
            // frameCount and added to the adapter.
            if (msg.what == 0) {
                if (activity.thumbnailAdapter != null) {
                    VideoEditInfo bean = (VideoEditInfo) msg.obj;
                    frameCount++;
                    Logger.debugTagged(TAG, "VideoEditInfo ----:" + bean.toString() + " CurFrameCount:" + frameCount);
                    activity.thumbnailAdapter.addFrame(bean);
                }
            }
        }
    }
}
