/*
 * Fragment that plays a local recorded video for a media item, showing the item's picture, a
 * progress bar between the clip's start and end times, and a mark overlay when idle. onCreate
 * reads the item from the arguments and loads its picture, and initData asks LocalPlayer for the
 * clip's start and end times, which togglePlayback needs before it can start. Frame callbacks post
 * the current second to the handler, which maps it onto the progress bar and, on the first update,
 * shows the play view. Player state callbacks go through updatePlayState, which toggles the mark
 * overlay and forwards changes to an optional PlayStateListener. pendingSnapshots counts saves in
 * flight and is read by SnapshotResultHandler.
 */
package com.cydedex.ui.event.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.listener.SimpleImageLoadingListener;
import com.cydedex.R;
import com.cydedex.common.ClockTime;
import com.cydedex.data.MediaItem;
import com.cydedex.engine.LocalPlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.helper.MediaSaveCallbacks;
import com.cydedex.helper.MediaSaver;
import com.cydedex.config.ResultUtils;
import com.cydedex.support.util.CacheFileUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ScreenUtil;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.support.util.ViewAnimUtil;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.play.AbstractPlayFragment;

@SuppressLint({"ValidFragment", "HandlerLeak"})
public class VideoBrowseFragment extends AbstractPlayFragment implements View.OnClickListener
{
	// Message code the frame callbacks use to post the current playback second to the handler.
	private final int progressMessage = 1;

	MediaItem mediaItem; // the media item containing the video to be
							// played

	private TextView startTimeView;
	private TextView endTimeView;
	SimpleDraweeView pictureView;
	ProgressBar progressBar;
	private View markView;
	private ClockTime startTime;
	private ClockTime endTime;
	// Saves started but not yet reported back: raised in saveSnapshot and lowered, never below
	// zero, in its result callback.
	int pendingSnapshots = 0;
	// Last second posted to the handler, shared by both frame callbacks; reset to 0 when playback
	// terminates with status 2.
	private int lastPosition = 0;
	// True until the first progress message, which reveals the play view and fades in the picture.
	private boolean firstProgress = true;
	private View rootView;
	// Uses the looper of the thread that constructs the fragment; frame callbacks post here
	// instead of touching views directly.
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {

			switch(msg.what){
				case progressMessage:
					int maxProgress = progressBar.getMax();
					int startTimeSeconds = startTime.getSeconds();
					int range = endTime.getSeconds() - startTimeSeconds;
					int currentProgress;
					// Progress is linear between the start and end seconds, e.g. max 100, start
					// 3600, end 3660 and a frame at 3630 give 100*30/60 = 50; a zero or negative
					// range gives 0 and avoids dividing by zero.
					if( range > 0 )
						currentProgress = maxProgress * (msg.arg1 - startTimeSeconds) / range;
					else
						currentProgress = 0;
					progressBar.setProgress(currentProgress);

					if (firstProgress) {
						firstProgress = false;
						fadeInPicture();
					}
					break;
			}


		}
	};

	public static VideoBrowseFragment newInstance( MediaItem mediaItem )
	{
		VideoBrowseFragment videoBrowseFragment = new VideoBrowseFragment();

		Bundle arguments = new Bundle();
		// Key that onCreate reads back through serializeFromArguments.
		arguments.putSerializable("device_item", mediaItem);
		videoBrowseFragment.setArguments(arguments);

		return videoBrowseFragment;
	}

	public VideoBrowseFragment()
	{
	}

	private void fadeInPicture()
	{
		playView.setVisibility(View.VISIBLE);
		ViewAnimUtil.fadeIn(pictureView, 200);
	}

	private void loadPicture()
	{
		try
		{

			// Either may still be null: onCreate reaches this through setMediaItem before the
			// views are bound, and bindViews calls it again once pictureView exists.
			if( pictureView != null && mediaItem != null )
			{
				ImageLoader.loadImage(UrlUtil.toFileUrl(mediaItem.mPicture), new SimpleImageLoadingListener(){

					@Override
					public void onSuccess(final Bitmap bitmap) {
						if (bitmap != null){
							// Posting through a view runs the resize and bitmap update on the UI
							// thread, whatever thread the loader calls back on.
							progressBar.post(new Runnable() {
								@Override
								public void run() {
									ViewGroup.LayoutParams layoutParams = pictureView.getLayoutParams();
									layoutParams.width = ScreenUtil.getAdjustedWidth(pictureView.getWidth());
									// Height keeps the bitmap's aspect ratio, e.g. an adjusted
									// width of 1080 and a 1280x720 bitmap give 1080*720/1280 =
									// 607.
									layoutParams.height = layoutParams.width * bitmap.getHeight() / bitmap.getWidth();
									pictureView.requestLayout();
									pictureView.setImageBitmap(bitmap);
								}
							});

						}
					}
				});
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	final void saveSnapshot(MediaItem mediaItem, Bitmap bitmap)
	{
		// A null bitmap is ignored and leaves the pending count unchanged.
		if( bitmap != null )
		{
			// Counted before the save starts; only the save callback lowers it again.
			pendingSnapshots++;
			final MediaSaver mediaSaver = MediaSaver.getInstance();
			if( mediaSaver != null )
			{
				mediaSaver.save(mediaItem, bitmap, new MediaSaveCallbacks.MediaSaveListener<MediaItem>()
				{
					@Override
					public void onSaveResult(int result, MediaItem data)
					{
						if( pendingSnapshots > 0)pendingSnapshots--;
						// Sound and toast only when the save succeeded and the fragment is still
						// active.
						if( ResultUtils.isSuccess(result) && isActive() )
						{
							playSnapSound();
							AppUtil.showShortToastRes(R.string.tip_snapshot_save_success);
						}
					}
				});
			}
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onClick(View v)
	{
		// The picture, the mark overlay and the player view all toggle playback.
		switch(v.getId()){
			case R.id.imageview_picture:
			case R.id.video_mark_image:
			case R.id.yuvplayer_view:
					togglePlayback();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Reads the item stored by newInstance; setMediaItem loads its picture only when it
		// differs from the current item.
		MediaItem mediaItem = (MediaItem) serializeFromArguments("device_item");

		setMediaItem(mediaItem);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Drops queued progress messages so the handler does not update views after destruction.
		if (handler != null) handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onDetach()
	{
		// Cleared first so that updatePlayState forwards no later state change to the host.
		listener = null;
		if( isPlaying() )
		{
			player.stopPlay();
		}
		super.onDetach();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Goes through this class's stopPlayer, which stops only in states 1, 3 or 6.
		stopPlayer();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container)
	{
		// screen_type 1 picks the alternate layout; any other value uses the default one.
		if (mediaItem.screen_type == 1){
			rootView = inflater.inflate(R.layout.fragment_browse_video2, container, false);
		}else {
			rootView = inflater.inflate(R.layout.fragment_browse_video, container, false);
		}
		rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return rootView;
	}

	@Override
	public void onVideoSizeChanged(int width, int height)
	{
		super.onVideoSizeChanged(width, height);
		// Width over height, e.g. 1920x1080 gives about 1.78.
		if (playView != null)
			playView.setViewRatio((float)width / (float)height);
	}

	public int getPlaybackState()
	{
		return player.getPlayState();
	}

	@Override
	public void onVideoData(byte[] yData, byte[] uData, byte[] vData, int timeSec)
	{
		super.onVideoData(yData, uData, vData, timeSec);
		// Posts only when the second changes, so the frames within one second produce a single
		// progress update.
		if (lastPosition != timeSec) {
			Message message = handler.obtainMessage(progressMessage);
			message.arg1 = timeSec;
			lastPosition = timeSec;
			handler.sendMessage(message);
		}
	}

	@Override
	public void onRenderRgb(int[] rgbData, int timeSec)
	{
		super.onRenderRgb(rgbData, timeSec);
		// Same per-second throttle as onVideoData, sharing lastPosition.
		if (lastPosition != timeSec) {
			Message message = handler.obtainMessage(progressMessage);
			message.arg1 = timeSec;
			lastPosition = timeSec;
			handler.sendMessage(message);
		}
	}

	@Override
	protected void bindViews()
	{
		// The views are bound before loadPicture runs, since it needs pictureView.
		progressBar = (ProgressBar) findView(R.id.video_progressbar);
		startTimeView = (TextView) findView(R.id.video_starttime);
		endTimeView = (TextView) findView(R.id.video_endtime);
		pictureView = (SimpleDraweeView) findView(R.id.imageview_picture);
		markView = findView(R.id.video_mark_image);

		pictureView.setOnClickListener(this);
		markView.setOnClickListener(this);

		loadPicture();
	}

	@Override
	public YuvPlayView createPlayView(View v)
	{
		YuvPlayView playView = (YuvPlayView)v.findViewById(R.id.yuvplayer_view);
		playView.setOnClickListener(this);
		return playView;
	}

	@Override
	public void onPlayStateChanged(int status, int stateType)
	{
		// Callbacks that arrive while the fragment is inactive are ignored.
		if( !isActive() ) return;
		updatePlayState(status);
	}

	@Override
	public void onPlayStateChanged(int stateType, boolean success, String message)
	{
		if( !isActive() ) return;
		// Each case passes 1 (play-state bit) or 7 (all bits, audio included) to updatePlayState;
		// only types 6 and 7 also reach the base class.
		switch( stateType )
		{
		case 1:
			if( !success )
			{
				updatePlayState(1);
				AppUtil.showShortToast(message);
			}
			break;

		case 16:
			if( success )
			{
				updatePlayState(1);
			}
			break;

		case 3:
		case 4:
			updatePlayState(1);
			if( !success )
			{
				AppUtil.showShortToast(message);
			}
			break;

		case 6:
		case 7:
			updatePlayState(7);
			if( !success )
			{
				AppUtil.showShortToast(message);
			}
			super.onPlayStateChanged(stateType, success, message);
			break;
		}
	}

	@Override
	public void onTerminated(int status, String timeString)
	{
		if( !isActive() ) return;

		// Both statuses refresh play and audio state (3 sets bits 1 and 2); status 2 also resets
		// lastPosition so a replay whose first frame has the same second as the last one still
		// posts progress.
		switch( status )
		{
		case 2:
			updatePlayState(3);
			lastPosition = 0;break;
		case 1:
			updatePlayState(3);
			break;
		}


	}

	@Override
	public VideoPlayer createPlayer(Bundle state)
	{
		// A saved state supplies the path under video_path; otherwise the item's mVideo is used.
		if( state != null )
		{
			return new LocalPlayer(state.getString("video_path"), mediaItem.vType);
		}
		else
		{
			return new LocalPlayer(mediaItem.mVideo, mediaItem.vType);
		}
	}

	public void takeSnapshot()
	{
		if( mediaItem != null )
		{
			// Builds a new item at a cache snapshot path for the device and channel, copying name,
			// device and channel fields; the result handler saves it by itself if the base capture
			// reports failure.
			String fileName = CacheFileUtil.getSnapshotFilePath(mediaItem.mDevId, mediaItem.mCurrChannel);
			MediaItem item = new MediaItem(fileName, 0,
					mediaItem.mName, mediaItem.mDevId,mediaItem.mCurrChannel, mediaItem.mChannelNum, mediaItem.device_version);
			super.saveSnapshotWithResult(item, new SnapshotResultHandler(this, item));
		}
	}

	@Override
	public void stopPlayer()
	{
		int state = player.getPlayState();
		// Other states are left as they are.
		if( state == 1 || state == 3 || state == 6)
			super.stopPlayer();
	}

	public void togglePlayback()
	{
		LocalPlayer localPlayer = (LocalPlayer)getPlayer();
		// State 3 stops, 0 starts from the clip's start time, and 4 unbinds the player; any other
		// state does nothing.
		switch( localPlayer.getPlayState() )
		{
		case 3:
			stopPlayer();break;
		case 0:
			Logger.info("mStartTime = " + startTime);
			// startTime stays null until the info request in initData succeeds, so pressing play
			// before then shows an error toast.
			if (startTime != null){
				localPlayer.startPlaybackFrom(startTime.toString());
			}else{
				AppUtil.showShortToastRes(R.string.tip_record_file_open_failed);
			}
			break;
		case 4:
			unbindPlayer();break;
		}
	}

	@Override
	public void initData(Bundle savedInstanceState)
	{
		Logger.logLocation();
		// The callback stores the times and fills their labels only when the request succeeds and
		// both times are non-null.
		LocalPlayer.requestVideoInfo(mediaItem.mVideo, new LocalPlayer.VideoInfoCallback(){
			@Override
			public void onResult(boolean success, ClockTime startTime, ClockTime endTime) {
				if (success){
					if ((startTime != null) && (endTime != null)){
						VideoBrowseFragment.this.startTime = startTime;
						VideoBrowseFragment.this.endTime = endTime;
						startTimeView.setText(startTime.toString());
						endTimeView.setText(endTime.toString());
					}
				}
			}
		});
	}

	public void clearListener()
	{
		listener = null;
	}

	public interface PlayStateListener
	{
		void onStateChanged(int status, int changeType);
	}

	public void setListener(PlayStateListener listener)
	{
		this.listener = listener;
	}

	// Optional host listener, told of play-state changes (changeType 1) and audio-state changes
	// (changeType 2); cleared by onDetach and clearListener.
	private PlayStateListener listener;

	private void setMediaItem(MediaItem mediaItem)
	{
		// Reference comparison, so passing the same item again does not reload its picture.
		if( mediaItem != this.mediaItem )
		{
			this.mediaItem = mediaItem;
			loadPicture();
		}
	}

	// bit 1: play state changed, bit 2: audio state changed
	private void updatePlayState(int what)
	{
		VideoPlayer localPlayer = (LocalPlayer)getPlayer();
		if( (what & 1) != 0 )
		{
			int status = localPlayer.getPlayState();
			switch( status )
			{
			// States 0 and 4 show the mark overlay and state 0 also rewinds the progress bar to 0;
			// any other state hides the overlay.
			case 0:
			case 4:
				markView.setVisibility(View.VISIBLE);
				if( status == 0 ) {
					progressBar.setProgress(0);
				}
				break;
			default:
				markView.setVisibility(View.INVISIBLE);
			}

			if( listener != null )
			{
				listener.onStateChanged(status, 1);
			}
		}

		if( (what & 2) != 0 )
		{
			int status = localPlayer.getAudioState();

			if( listener != null )
			{
				listener.onStateChanged(status, 2);
			}
		}
	}
}
