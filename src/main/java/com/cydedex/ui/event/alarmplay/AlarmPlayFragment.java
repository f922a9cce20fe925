/*
 * Plays an alarm clip in a fragment, building everything from the AlarmItem passed in through the
 * arguments. It uses a locally downloaded copy of the video when one exists and otherwise the
 * item's URL. A loading dialog covers the screen until the player is prepared or reports an error.
 * Tapping the root view toggles the playback controls, and the screen closes when playback
 * completes or Back is pressed.
 */
package com.cydedex.ui.event.alarmplay;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.cydedex.R;
import com.cydedex.data.AlarmItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.VideoDownloader;
import com.cydedex.support.widget.playview.VideoViewEx;

public class AlarmPlayFragment extends BaseFragment {

    private AlarmItem alarmItem;
    private String videoPath;
    private Dialog progressDialog;
    private VideoViewEx videoView;

    /**
     * Stores the item under the same "extra_alarm_item" key that initView reads back, so the two
     * keys must stay equal; the item travels as a Serializable.
     */
    public static AlarmPlayFragment newInstance(AlarmItem item) {
        AlarmPlayFragment fragment = new AlarmPlayFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("extra_alarm_item", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_alarm_play_mp4, null);
    }

    @Override
    protected void onViewCreated(Bundle savedInstanceState) {

    }

    @Override
    protected void initView() {
        // Relies on the arguments set by newInstance; if they are absent, alarmItem is null and
        // reading video_url on the next line throws.
        alarmItem = (AlarmItem) AlarmPlayFragment.this.serializeFromArguments("extra_alarm_item");
        videoPath = alarmItem.video_url;

        // prefer the locally downloaded copy when it exists
        if(VideoDownloader.hasPhotoVideo(getContext(), alarmItem.video_url)) {
            videoPath = VideoDownloader.getPhotoVideoPath(alarmItem.video_url);
        }

        // This dialog is dismissed only by onPrepared or onError, so any new failure path must
        // also dismiss it or it stays on screen.
        progressDialog = DialogUtils.showLoadingDialogRes(getContext(), R.string.txt_wait_please);

        videoView = (VideoViewEx) findView(R.id.video_view);
        videoView.setVideoPath(videoPath);
        final MediaController controller = new MediaController(getContext());
        videoView.setMediaController(controller);
        videoView.start();

        // A tap anywhere on the root container flips the controller between shown and hidden,
        // since VideoViewEx gets no click handling of its own here.
        findView(R.id.root_container).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (controller.isShowing()) {
                    controller.hide();
                } else {
                    controller.show();
                }
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Finishing on completion means a clip that plays to its end leaves this screen
                // without any user action.
                finish();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                AppUtil.showCenteredToastRes(R.string.tip_media_play_failed);
                // Returning true marks the error as handled, so MediaPlayer does not also fire the
                // completion listener and the screen stays open showing the toast.
                return true;
            }
        });

        videoView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    finish();
                }
                // Returning false lets the view keep handling the Back key after finish() has been
                // requested.
                return false;
            }
        });
    }
}
