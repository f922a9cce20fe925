/*
 * Runs the last step of deleting a range from a video. When the second cut ends, it records that
 * clip in the concat list shared with CutSubscriber. It then joins the listed clips with FFmpeg's
 * concat demuxer, copying streams without re-encoding. The joined file goes through
 * VideoEditActivity.runCommand, whose finish handler makes it the current video. Errors dismiss
 * the activity's shared progress dialog and show the message, and progress updates the dialog's
 * title.
 */
package com.cydedex.ui.media;

import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.CacheFileUtil;
import com.cydedex.support.util.Logger;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

class ConcatSubscriber extends RxFFmpegSubscriber {
    final CutSubscriber cutSubscriber;
    final String outputFilePath;

    ConcatSubscriber(final CutSubscriber cutSubscriber, final String outputFilePath) {
        this.cutSubscriber = cutSubscriber;
        this.outputFilePath = outputFilePath;
    }

    @Override
    public void onCancel() {
        Logger.info("-------onCancel------");
    }

    @Override
    public void onError(final String s) {
        Logger.info("-------onError------" + s);
        if (this.cutSubscriber.activity.progressDialog != null) {
            this.cutSubscriber.activity.progressDialog.dismiss();
        }
        AppUtil.showShortToast(s);
    }

    @Override
    public void onFinish() {
        Logger.info("-------onFinish------2,outputFile2:" + this.outputFilePath);
        // Appending here makes the list hold two lines: first the leading clip written by
        // CutSubscriber, then this trailing clip, so the join keeps their order.
        this.cutSubscriber.activity.appendConcatEntry(this.cutSubscriber.listPath, this.outputFilePath);
        final String dirPath = CacheFileUtil.getDirPath("/shoai/photo/");
        final VideoEditActivity editor = this.cutSubscriber.activity;
        final String outputFile2 = dirPath + editor.generateFileName() + ".mp4";
        // 按列表文件拼接两段视频
        final RxFFmpegCommandList list = new RxFFmpegCommandList();
        list.append("-f");
        list.append("concat");
        list.append("-safe");
        // -safe 0 lets the concat demuxer accept the full file paths written into the list.
        list.append("0");
        list.append("-i");
        list.append(this.cutSubscriber.listPath);
        list.append("-c");
        list.append("copy");
        list.append(outputFile2);
        Logger.info("-------onFinish------3,outputFile3:" + outputFile2);
        this.cutSubscriber.activity.runCommand(list, outputFile2);
    }

    @Override
    public void onProgress(final int i, final long n) {
        Logger.info("-------onProgress:" + i);
        if (this.cutSubscriber.activity.progressDialog != null) {
            this.cutSubscriber.activity.progressDialog.setTitle("waiting...." + i + "%");
        }
    }
}
