/*
 * Handles the first FFmpeg cut of a range deletion and starts the second. When the leading clip
 * (from second 0 up to the range start) finishes, its path is appended to the concat list. The
 * part after the range is then cut from the same source, and ConcatSubscriber takes over. startSec
 * and endSec hold the range end and the video length in whole seconds, as cutVideo passes them.
 */
package com.cydedex.ui.media;

import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.CacheFileUtil;
import com.cydedex.support.util.Logger;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

class CutSubscriber extends RxFFmpegSubscriber {
    final VideoEditActivity activity;
    final String mp4Path;
    final String listPath;
    final int startSec;
    final int endSec;
    final String inputPath;

    CutSubscriber(final VideoEditActivity activity, final String mp4Path, final String listPath, final int startSec, final int endSec, final String inputPath) {
        this.activity = activity;
        this.mp4Path = mp4Path;
        this.listPath = listPath;
        this.startSec = startSec;
        this.endSec = endSec;
        this.inputPath = inputPath;
    }

    @Override
    public void onCancel() {
        Logger.info("-------onCancel------");
    }

    @Override
    public void onError(final String s) {
        Logger.info("-------onError------" + s);
        if (this.activity.progressDialog != null) {
            this.activity.progressDialog.dismiss();
        }
        AppUtil.showShortToast(s);
    }

    @Override
    public void onFinish() {
        Logger.info("-------onFinish------1+outputFile:" + this.mp4Path);
        // The leading clip is listed before the trailing clip is written, because ConcatSubscriber
        // appends its clip next and the list order is the play order.
        this.activity.appendConcatEntry(this.listPath, this.mp4Path);
        final String dirPath = CacheFileUtil.getDirPath("/shoai/photo/");
        final VideoEditActivity editor = this.activity;
        final String outputFilePath = dirPath + editor.generateFileName() + ".mp4";
        // 截取删除区间之后的片段
        final RxFFmpegCommandList list = new RxFFmpegCommandList();
        list.append("-ss");
        list.append(this.startSec + "");
        list.append("-t");
        // The duration is the length minus the range end plus one. With a 30 s video and range end
        // 12 this passes -ss 12 -t 19, which reaches the end of the file.
        list.append(this.endSec - this.startSec + 1 + "");
        list.append("-accurate_seek");
        list.append("-i");
        list.append(this.inputPath);
        list.append("-codec");
        list.append("copy");
        list.append("-avoid_negative_ts");
        list.append("1");
        list.append(outputFilePath);
        RxFFmpegInvoke.getInstance().runCommandRxJava(list.build()).subscribe(new ConcatSubscriber(this, outputFilePath));
    }

    @Override
    public void onProgress(final int i, final long n) {
        Logger.info("-------onProgress:" + i);
        if (this.activity.progressDialog != null) {
            this.activity.progressDialog.setTitle("waiting...." + i + "%");
        }
    }
}
