/*
 * Drives the camera live and playback screen: it binds the sub-views to a CameraViewController,
 * runs a status state machine through setStatus, and turns player callbacks (onPlayResult,
 * onPlayError, onMessage) into status changes and timeline scrolling. A main Handler orders the
 * timeline work. Drag messages scroll the portrait and landscape timelines together, and a later
 * message 4 either re-inits the data at a new seek time or resumes the player. Subclasses supply
 * the play type, the day and record loading, and extra status handling through interceptStatus.
 * Broken connections and timeouts are retried up to three times through handler message 5, and
 * each status is first reported through OpReportApi.
 */
package com.cydedex.ui.media;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.R;
import com.cydedex.api.OpReportApi;
import com.cydedex.common.TimeRange;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.VisibilityListenerFrameLayout;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.adapter.ChannelAdapter;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraViewCallback.PlayStatus;
import com.cydedex.ui.media.play.BaseMediaActivity;
import com.cydedex.ui.media.play.BasePlayFragment;
import com.cydedex.ui.media.view.CameraPlayFreeCloudExpiringView;
import com.cydedex.ui.media.view.CameraPlayView;
import com.cydedex.ui.media.view.CameraPlaybackMediaView;
import com.cydedex.ui.media.view.CameraPlaybackTimeView;
import com.cydedex.ui.media.view.CameraStatusView;
import com.cydedex.ui.media.view.CameraViewController;

import java.util.Calendar;

import org.json.JSONObject;

/** * 播放界面显示及播放功能的fragment基类 */
public abstract class CameraPlayBaseFragment extends BasePlayFragment implements ActionListener {

	/**
	 * When true, resumePlayer in player state 4 stops and restarts from the timeline's current
	 * time instead of only resuming; every restart path resets it to false.
	 */
	protected boolean	 	mIsNeedRestart	= false;
	/**
	 * Seek target in milliseconds with the device offset removed, e.g. timeline time 10,000 with
	 * offset_seconds 3 gives 7,000; written by handler message 4 and by handleStatusAction.
	 */
	protected long 			mSeekTime		= 0L;

	protected Dialog 			dialog = null;
	
	/**
	 * Receives every status, play event, error and message before this class does its own
	 * handling, so views react even when a case below ignores the event.
	 */
	protected CameraViewController mViewContoller;
	protected CameraPlayFreeCloudExpiringView mFreeCloudExpiringView;
	protected CameraPlaybackMediaView mPortMediaView;
    protected CameraPlaybackMediaView mLandMediaView;
    protected CameraStatusView mStatusView;
	protected CameraPlayView mPlayView;
	protected CameraPlaybackTimeView mPortTimeView;
	protected CameraPlaybackTimeView mLandTimeView;
	protected VisibilityListenerFrameLayout mScrollGridViewMultiRow;
	protected RecyclerView mScrollGridViewMultiRowYuv;
	/**
	 * Created only in setupGrid for multi-channel devices; null otherwise.
	 */
	private ChannelAdapter mGridAdapter;
	protected int mExtraState;

    /**
     * Last status that the subclass did not intercept in setStatus.
     */
    protected PlayStatus playStatus = PlayStatus.STATUS_INITIAL;

    /** 大于0时按预览上报操作结果(3)，否则上报4 */
    public int livePreview = 0;

	/**
	 * Relies on the view fields filled in bindViews; the controller must exist before setStatus so
	 * that the first status reaches onStatusChanged.
	 */
	@Override protected void initFragmentViews(Bundle state) {
		mViewContoller = new CameraViewController();
		mViewContoller.addView(mFreeCloudExpiringView);
		mViewContoller.addView(mPortMediaView);
		mViewContoller.addView(mLandMediaView);
		mViewContoller.addView(mStatusView);
		mViewContoller.addView(mPlayView);
		mViewContoller.addView(mPortTimeView);
		mViewContoller.addView(mLandTimeView);
		mViewContoller.bind(this, (DevicePlayer)getPlayer(), this);
		setupGrid();
		
		// Starts the state machine: INITIAL loads day data and, if that succeeds, moves on to
		// INIT_DATE.
		setStatus(PlayStatus.STATUS_INITIAL);
	}
	
	/**
	 * Item clicks are routed through onMessage, with the index as the message code and no Message
	 * object.
	 */
	@Override public void onItemClick(int index) {
		onMessage(index, null);
	}

	/**
	 * Keeps the activity's title arrow in step with the channel grid and hides the grid when
	 * either its frame or its list is tapped.
	 */
	private class GridVisibilityListener implements VisibilityListenerFrameLayout.VisibilityListener, View.OnClickListener
	{
		@Override public void onVisibilityChanged(int visibility)
		{
			((CameraPlayActivity)getActivity()).updateTitleArrow(visibility == View.VISIBLE);
		}

		@Override public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.fl_scroll_grid_view_multi_row:
			case R.id.scroll_grid_view_multi_row:
                mScrollGridViewMultiRow.setVisibility(View.GONE);
				break;
			}
		}
	}

    /**
     * 当前默认显示今天
     */
	final void selectToday() {
	    Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so March (2) is passed as 3; onDateSelected runs only
        // when fromYMD yields a range.
        TimeRange timeRange = TimeRange.fromYMD(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE));
        if (timeRange != null)
        {
            onDateSelected(timeRange);
        }
    }

    /**
     * Action code 3 when livePreview is positive, otherwise 4. Failure statuses report "failed",
     * DO_PLAYING reports "ok", and any other status sends nothing.
     */
    private void reportOperation(PlayStatus playStatus) {
        int action;
        if (livePreview > 0) {
            action = 3;//HOME_CLICK_LIVE_VIDEO
        } else {
            action = 4;
        }
        if (playStatus == PlayStatus.STATUS_CAMERA_OFF
                || playStatus == PlayStatus.STATUS_CAMERA_OPEN_FAILED
                || playStatus == PlayStatus.STATUS_CONNECTION_BROKEN
                || playStatus == PlayStatus.STATUS_OFFLINE
                || playStatus == PlayStatus.STATUS_NO_RECORD_CLOUD_NOW
                || playStatus == PlayStatus.STATUS_NO_RECORD_CLOUD
                || playStatus == PlayStatus.STATUS_CONNECTED_TIME_OUT
                || playStatus == PlayStatus.STATUS_NO_RECORD) {
            // The timestamp is sent in whole seconds, e.g. 12,345 ms becomes 12. The HTTP result
            // is only logged.
            OpReportApi.report(deviceItem.physical_id, action, System.currentTimeMillis()/1000L, "failed"
                    , new HttpCallbacks.HttpResultListener() {
                @Override
                public void onHttpResult(int result, JSONObject response) {
                    Logger.debugTagged("op_report", "HOME_CLICK_LIVE_VIDEO result:" + result);
                }
            });
        } else if (playStatus == PlayStatus.STATUS_DO_PLAYING) {
            OpReportApi.report(deviceItem.physical_id, action, System.currentTimeMillis()/1000L, "ok"
                    , new HttpCallbacks.HttpResultListener() {
                @Override
                public void onHttpResult(int result, JSONObject response) {
                    Logger.debugTagged("op_report", "HOME_CLICK_LIVE_VIDEO result:" + result);
                }
            });
        }
    }

	@Override public void onCreate(Bundle state)
	{
		super.onCreate(state);

		setHasOptionsMenu(true);
	}

	/**
	 * Multi-channel devices get a two-column channel grid, hidden at first, whose picks go through
	 * GridItemSelectListener. The activity is told the starting channelIndex.
	 */
	private void setupGrid()
	{
		if (isMultiChannel())
		{
			mGridAdapter = new ChannelAdapter(getActivity(), deviceItem);
			mGridAdapter.setChannelSelectListener(new GridItemSelectListener(this));
			mScrollGridViewMultiRowYuv.setAdapter(mGridAdapter);
			mScrollGridViewMultiRowYuv.setLayoutManager(new GridLayoutManager(getContext(), 2));
			mScrollGridViewMultiRowYuv.setItemAnimator(new DefaultItemAnimator());
            mScrollGridViewMultiRow.setVisibility(View.GONE);

			GridVisibilityListener listener = new GridVisibilityListener();
			mScrollGridViewMultiRow.setVisibilityListener(listener);
			mScrollGridViewMultiRow.setOnClickListener(listener);
			mScrollGridViewMultiRowYuv.setOnClickListener(listener);

			((CameraPlayActivity)getActivity()).onChannelSelected(channelIndex);
		}
        else if (mScrollGridViewMultiRowYuv != null)
        {
            mScrollGridViewMultiRow.setVisibility(View.GONE);
        }
	}

	/**
	 * The controller re-lays out for the new orientation, and an open channel grid is closed on
	 * rotation.
	 */
	@Override public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

        mViewContoller.onDisplayConfigChanged(newConfig);
		
		if (isMultiChannel())
		{
            mScrollGridViewMultiRow.setVisibility(View.GONE);
		}
	}

	/**
	 * Clearing all pending messages stops delayed scrolls, seeks and retries (messages 3, 4 and 5)
	 * from running after the views are released.
	 */
	@Override public void onDestroy() {
		super.onDestroy();

        if (mViewContoller != null) {
            mViewContoller.release();
        }
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		if (mPlayView != null) {
			mPlayView.release();
        }
	}

	/**
	 * An open channel grid takes the back press: it is closed and the event is consumed.
	 */
	@Override public boolean onBackPressed() {
        if (mScrollGridViewMultiRow != null && mScrollGridViewMultiRow.getVisibility() == View.VISIBLE) {
            mScrollGridViewMultiRow.setVisibility(View.GONE);
			return true;
		}
		return super.onBackPressed();
	}

	/**
	 * Each decoded frame syncs both timelines and the play view to the frame time in seconds, then
	 * hands the time to the subclass.
	 */
	@Override public void onFrameData(byte[] data, byte[] data2, byte[] data3,
									  int frameTime) {
		super.onFrameData(data, data2, data3, frameTime);
		Logger.info("----frame_time:" + frameTime);
		// 解码一帧图片时同步时间轴视图滚动的位置
		mPortTimeView.setZoomLevel(frameTime);
		mLandTimeView.setZoomLevel(frameTime);
		mPlayView.onVideoFrame(frameTime);
		onFrameTime(frameTime);
	}
	
	//从回放的控制视图和时间轴触发的流程
	@SuppressLint("HandlerLeak") protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {// 正在交互,快速滚动
				// obj must be a Long or the unboxing cast throws.
				long seekTime = (Long) msg.obj;
				mPortTimeView.scrollToTime(seekTime);// 更新时间条和指示器
				mLandTimeView.scrollToTime(seekTime);// 更新时间条和指示器
				break;
			}
			case 2: {// 停止滚动,滚动到指定时间
				long seekTime = (Long) msg.obj;
				mPortTimeView.scrollToTime(seekTime);// 更新时间条和指示器
				mLandTimeView.scrollToTime(seekTime);// 更新时间条和指示器
				// The same time is re-sent 300 ms later so both timelines settle on it after the
				// scroll stops.
				Message scrollMsg = handler.obtainMessage(
						3,msg.obj);
				handler.sendMessageDelayed(scrollMsg, 300L);
				break;
			}
			case 3: {// 滑动交互之后,正在慢慢滚动到指定时间
				long seekTime = (Long) msg.obj;
				mPortTimeView.scrollToTime(seekTime);// 更新时间条和指示器
				mLandTimeView.scrollToTime(seekTime);// 更新时间条和指示器
				break;
			}
			case 4: {// 滑动交互之后,滚动到指定时间
				long seekTime = (Long) msg.obj;
				// When arg1 is 1, sections are cleared and the seek time becomes the time minus
				// the offset, e.g. 50,000 ms with offset_seconds 8 gives 42,000; data is then
				// re-inited. Any other arg1 resumes from the timeline instead.
				if(msg.arg1==1){
					mPortTimeView.setSectionByOfftime(null);
					mLandTimeView.setSectionByOfftime(null);
					mSeekTime = seekTime - deviceItem.offset_seconds*1000L;
						setStatus(PlayStatus.STATUS_INIT_DATE);
						// If either timeline shows its alert view, the status moves on from
						// INIT_DATE to SHOW_ALERT_VIEW.
						if(mPortTimeView.getAlertVisibility()||mLandTimeView.getAlertVisibility()){
							setStatus(PlayStatus.STATUS_SHOW_ALERT_VIEW);
						}
				}else {
					resumePlayer();
				}
				break;
			}
			// Sent by the retry paths in onPlayResult and onPlayError and by the default case of
			// handleStatusAction.
			case 5: {

				resumePlayer();
				break;
			}
			}
		}
	};

	/**
	 * For a group device the current member is checked. The device passes if it is owned or has
	 * the "pb" permission; otherwise the status becomes PERMISSION_LIMITED and false is returned.
	 */
	public boolean checkPermission() {
		DeviceItem deviceItem = this.deviceItem;
		if (deviceItem != null && deviceItem.isGroup()) {
			deviceItem = getCurrentDevice();
		}
		if (!deviceItem.isOwned() && !deviceItem.hasPermission("pb")) {
			setStatus(PlayStatus.STATUS_PERMISSION_LIMITED);
			return false;
		}
		return true;
	}

	/**
	 * Maps the player state to an action. States 0 and 2 start fresh from the portrait timeline's
	 * current time; 1 stops first and then starts; 4 restarts only when mIsNeedRestart is set and
	 * otherwise resumes; 3 pauses. Any other state does nothing.
	 */
	private void resumePlayer() {
		DevicePlayer localPlayer = (DevicePlayer)getPlayer();
		Logger.info("player.getVideoState() = "
				+ localPlayer.getPlayState() + " -- mIsNeedRestart = "
				+ mIsNeedRestart);
		switch (localPlayer.getPlayState()) {
		case 0:
		case 2:
			setStatus(PlayStatus.STATUS_START_PLAY);
			localPlayer.setPlayTime(mPortTimeView.getTimeAxisView().getCurrTime());
            startPlayer();
			mIsNeedRestart = false;
			break;
		case 1:
			localPlayer.stopPlay();
			setStatus(PlayStatus.STATUS_START_PLAY);
			localPlayer.setPlayTime(mPortTimeView.getTimeAxisView()
					.getCurrTime());
            startPlayer();
			mIsNeedRestart = false;
			break;
		case 4:
			if (mIsNeedRestart) {
				localPlayer.stopPlay();
				setStatus(PlayStatus.STATUS_START_PLAY);
				localPlayer.setPlayTime(mPortTimeView.getTimeAxisView()
						.getCurrTime());
                startPlayer();
				mIsNeedRestart = false;
			} else {
				// 点击播放按钮
				setStatus(PlayStatus.STATUS_RESUME_PLAYING);
			}
			break;

		case 3:
			// 切换到暂停状态
			setStatus(PlayStatus.STATUS_PAUSE_PLAYING);
			break;
		}
	}

	@Override
	public void onAudioData(byte[] data, int lenth, int size) {
		super.onAudioData(data, lenth, size);
	}
	
	////////////////////////子类需要处理的方法/////////////////////////////
	/**
	* 重新判断回放数据状态
	*/
	protected abstract void loadRecordDates();
	
	/**
	* @return 返回该界面播放的类型
	*/
	protected abstract int getPlayType();
	
	/**
	* 获取某天数据
	* @return true获取成功
	*/
	protected abstract boolean loadDayData(boolean checkTime);
	/**
	*添加更多的状态变换
	*@return :是否拦截当前的变换，true:不再进行状态转换，false:进行状态转换
	* @see PlayStatus
	*/
	protected abstract boolean interceptStatus(PlayStatus playStatus);
	/**
	* 获取一帧图片的时间
	* @param frameTime 单位为秒
	*/
	public abstract void onFrameTime(int frameTime);

	/**
	* 时间轴上选择日期
	*/
	public abstract void onDateSelected(TimeRange item);
	
	/**
	 * 设置播放状态
	 * @param playStatus
     */
	public void setStatus(PlayStatus playStatus) {
        // Reporting runs before interception, so statuses that the subclass intercepts are still
        // reported.
        reportOperation(playStatus);
		// A true result leaves playStatus unchanged and skips both the controller and the switch
		// below.
		if (interceptStatus(playStatus))
			return;
		
		this.playStatus = playStatus;

        if (mViewContoller != null) {
            mViewContoller.onStatusChanged(playStatus);
		}
		switch (playStatus) {
		case STATUS_INITIAL: {
			Logger.info("initial()");
			// Recurses once: INITIAL moves to INIT_DATE only when loadDayData(true) succeeds.
			if (loadDayData(true)) {
				setStatus(PlayStatus.STATUS_INIT_DATE);
			}
		}
		break;
		case STATUS_INIT_DATE: {
			Logger.info("init data");
			loadRecordDates();
		}
		break;
		case STATUS_PAUSE_PLAYING: {
            pausePlayback();
		}
		break;
		case STATUS_RESUME_PLAYING: {
			continuePlayback();
		}
		break;
		default:
		}
	}
    /**
     * Ignored once the fragment is inactive. Code 16 resets the retry counter and marks playing on
     * success; 3 and 4 confirm pause or resume, or toast the error. On a failed code 1, the error
     * text is matched case-insensitively to a status, and unmatched texts change nothing.
     */
    @Override public void onPlayResult(int playType, boolean result, String errorMessage)
    {
        Logger.debug("code = " + playType + " -- ok = " + result
                + " -- content = " + errorMessage);

        if (!isActive()) {
            return;
        }
        if (mViewContoller != null) {
            mViewContoller.onPlayEvent(playType, result, errorMessage);
		}
        
        switch (playType) {
        case 16:
        	retrycount = 0;
        	if (result) {
                setStatus(PlayStatus.STATUS_DO_PLAYING);
            }
            break;
        case 3:// 暂停视频
            if (result) {
                setStatus(PlayStatus.STATUS_PAUSE_PLAYING);
            } else {
                AppUtil.showShortToast(errorMessage);
            }
            break;
        case 4:// 继续播放视频
            if (result) {
                setStatus(PlayStatus.STATUS_DO_PLAYING);
            } else {
            	AppUtil.showShortToast(errorMessage);
            }
            break;
        case 1:// 播放视频失败
            if (!result) {
                if(!(TextUtils.isEmpty(errorMessage)) && errorMessage.equalsIgnoreCase("Device is offline")) {
                    setStatus(PlayStatus.STATUS_OFFLINE);
                } else if(!(TextUtils.isEmpty(errorMessage)) && errorMessage.equalsIgnoreCase("No find record")) {
                    setStatus(PlayStatus.STATUS_NO_RECORD);
                } else if (!(TextUtils.isEmpty(errorMessage)) && errorMessage.equalsIgnoreCase("Final timeout")) {
                    // With retrycount at 0, 1 and 2, three resumes are tried; the fourth timeout
                    // sets CONNECTED_TIME_OUT.
                    if(retrycount < 3) {
                        handler.sendEmptyMessage(5);
                        retrycount++;
                    } else {
                        setStatus(PlayStatus.STATUS_CONNECTED_TIME_OUT);
                    }
                } else if (!TextUtils.isEmpty(errorMessage) && errorMessage.equalsIgnoreCase("Not login access server")) {
                    setStatus(PlayStatus.STATUS_PLAY_FAILED);
                }
            }
            break;
        default:
        }
    }

    /**
     * Shared by the timeout path in onPlayResult and the error path in onPlayError; reset only by
     * a code-16 play result.
     */
    private int retrycount = 0;
	/**
	 * Errors 1 and 4 retry up to three times before CONNECTION_BROKEN; 3 marks the record as
	 * broken and 2 marks playback as finished.
	 */
	@Override public void onPlayError(int what, String err) {
		if (!isActive()) {
			return;
		}
        if (mViewContoller != null) {
            mViewContoller.onPlayError(what, err);
		}
		switch (what) {
		case 1:
		case 4: {
			if (retrycount < 3) {
				handler.sendEmptyMessage(5);
				retrycount ++;
			} else {
				setStatus(PlayStatus.STATUS_CONNECTION_BROKEN);
			}
		}
		break;
		case 3: {
			setStatus(PlayStatus.STATUS_RECORD_BROKEN);
		}
		break;
		case 2: {
			setStatus(PlayStatus.STATUS_PLAY_FINISHED);
		}
		break;
		default:
		}
	}

	/**
	 * Code 128 toggles play or pause; 268435456 ends a timeline drag; 256 is a drag step; 524288
	 * runs a status action after a permission check; 4096 switches play mode on doorbell devices.
	 */
	@Override public void onMessage(int what, Message msg) {
	    Logger.info("itemType = " + what);
		if (!isActive()) {
			return;
		}
        if (mViewContoller != null) {
            mViewContoller.onMessage(what, msg);
		}
		switch (what) {
		case 128: {
			resumePlayer();
		}
		break;
		case 268435456: {
			// With cloud or NVR records, the dragged time is converted by toRecordTime before it
			// is used to scroll (message 2) and to check for records.
			boolean hasCloudRecord = false;
			if(((DevicePlayer) getPlayer()).hasCloudRecord() || ((DevicePlayer) getPlayer()).hasNvrRecord()) {
				hasCloudRecord = true;
			}
			if (hasCloudRecord) {
				msg.obj = ((DevicePlayer) getPlayer()).toRecordTime((Long)msg.obj);
			}
			Message nextMsg = handler.obtainMessage(2,
					msg.obj);
			handler.sendMessage(nextMsg);
			// If there is no record at that time and if_cvr is not 2, the status becomes
			// NO_RECORD_CLOUD_NOW. Otherwise a seek is scheduled after 1 s. Removing any pending
			// message 4 first means drags at 0 s and 0.5 s give one seek, at 1.5 s.
			if (hasCloudRecord && ! ((DevicePlayer) getPlayer()).hasRecord((Long)msg.obj) && deviceItem.if_cvr != 2) {
				setStatus(PlayStatus.STATUS_NO_RECORD_CLOUD_NOW);
				Logger.info("--STATUS_NO_RECORD_CLOUD_NOW--");
			} else {
				setStatus(PlayStatus.STATUS_DRAG_TIME);
				handler.removeMessages(4);
				Message seekMsg = new Message();
				seekMsg.what = 4;
				seekMsg.obj = msg.obj;
				seekMsg.arg1 = msg.arg1;
				handler.sendMessageDelayed(seekMsg, 1000L);
			}
		}
		break;
		// Unlike the drag-end case, the time is not converted, if_cvr is not checked and message 4
		// is sent at once.
		case 256: {
			Message seekMsg = handler.obtainMessage(1,
					msg.obj);
			handler.sendMessage(seekMsg);

			boolean hasCloudRecord = false;
			if(((DevicePlayer) getPlayer()).hasCloudRecord() || ((DevicePlayer) getPlayer()).hasNvrRecord()) {
				hasCloudRecord = true;
			}

			if ((hasCloudRecord) && ! ((DevicePlayer) getPlayer()).hasRecord((Long)msg.obj)) {
				setStatus(PlayStatus.STATUS_NO_RECORD_CLOUD_NOW);
                Logger.info("--STATUS_NO_RECORD_CLOUD_NOW--");
            } else {
				setStatus(PlayStatus.STATUS_DRAG_TIME);
				handler.removeMessages(4);
				Message nextMsg = new Message();
				nextMsg.what = 4;
				nextMsg.obj = msg.obj;
				nextMsg.arg1 = msg.arg1;
				handler.sendMessage(nextMsg);
            }
		}
		break;
		case 524288: {
		    if (checkPermission()) {
                // msg.obj must be a PlayStatus.
                handleStatusAction((PlayStatus) msg.obj);
            }
		    break;
		}
		case 4096: {
			if (isDbellDevice()) {
				((BaseMediaActivity)getActivity()).switchPlayMode(msg.what == 0);
			}
		}
		break;
		default:
		}
	}

    /**
     * No-record statuses restart from the timeline's begin time minus the device offset, e.g.
     * 20,000 ms with offset_seconds 8 gives 12,000, then reset to INITIAL. No network opens the
     * Wi-Fi settings. Any other status resumes through message 5.
     */
    private void handleStatusAction(PlayStatus status) {
        switch (status) {
            case STATUS_NO_RECORD_CLOUD_NOW:
            case STATUS_NO_RECORD:
            case STATUS_NO_RECORD_CLOUD: {
                mSeekTime = mPortTimeView.getTimeAxisView().getBeginTime();//跳转到录像开始时间
                mSeekTime -= getCurrentDevice().offset_seconds * 1000L;//跳转到最早录像时间
                setStatus(PlayStatus.STATUS_INITIAL);
            }
            break;
            case STATUS_NETWORK_UNAVAILABLE: {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
            break;
            default: {
                handler.sendEmptyMessage(5);
            }
        }
    }

	@Override public void onIndexUpdate(int[] index, int frame_time) {
		super.onIndexUpdate(index, frame_time);
		// 重置缩放比
		mPortTimeView.setZoomLevel(frame_time);
		mLandTimeView.setZoomLevel(frame_time);
	}

	/**
	 * Once absolute time arrives, both media views and the portrait alert view are marked as
	 * having OSD.
	 */
	@Override public void OnAbsoluteTime(int frame_time) {
		super.OnAbsoluteTime(frame_time);
		mPortMediaView.setOSDState(true);
		mLandMediaView.setOSDState(true);
		if (mPortTimeView.getmAlertView() != null) {
			mPortTimeView.getmAlertView().setNeedOsd(true);
		}
		Logger.debugTagged("cydedex","have osd:  frame_time:" + frame_time);
	}

	/**
	 * Only the portrait timeline hides its old time indicator and shows the new one; the landscape
	 * timeline keeps its defaults.
	 */
	@Override protected void bindViews()
	{
		mScrollGridViewMultiRow = (VisibilityListenerFrameLayout)findView(R.id.fl_scroll_grid_view_multi_row);
		mScrollGridViewMultiRowYuv = (RecyclerView)findView(R.id.scroll_grid_view_multi_row);
		mFreeCloudExpiringView = (CameraPlayFreeCloudExpiringView)findView(R.id.camera_play_free_cloud_expiring_view);
		mPortMediaView = (CameraPlaybackMediaView)findView(R.id.camera_playback_media_view_port);
		mLandMediaView = (CameraPlaybackMediaView)findView(R.id.camera_playback_media_view_land);
        mStatusView = (CameraStatusView)findView(R.id.camera_status_view);
        mPlayView = (CameraPlayView)findView(R.id.camera_play_view);
		mPortTimeView = (CameraPlaybackTimeView)findView(R.id.camera_playback_time_view_port);
		mPortTimeView.showTimeIndicator(false);
		mPortTimeView.showNewIndicator();
		mLandTimeView = (CameraPlaybackTimeView)findView(R.id.camera_playback_time_view_land);
	}

	@Override protected YuvPlayView getYuvPlayView(View leaf)
	{
		// The leaf argument is ignored; the surface always comes from the play view.
		return (YuvPlayView)mPlayView.getPlayView();
	}

	@Override
	protected VideoPlayer createPlayer(Bundle copyState) {
        // Saved state wins over arguments; both yield channel 0 when the key is absent.
        if (copyState != null) {
			channelIndex = copyState.getInt("dev_channel");
        } else if (getArguments() != null) {
			channelIndex = getArguments().getInt("dev_channel", 0);
		}
        DevicePlayer player = null;
        // For group devices and device_type 0, play type 1 uses the online device and channel when
        // one is found, and falls back to channel 0 otherwise.
        if (deviceItem.isGroup()) {
            DeviceItem devItem = getCurrentDevice();
            if (getPlayType() == 1) {
                DeviceItem realItem = findOnlineDevice(devItem);
                int chan = findOnlineChannel(devItem);
                if (realItem != null && chan != -1) {
                    player = new DevicePlayer(realItem, getPlayType(), chan);
                } else {
                    player = new DevicePlayer(devItem, getPlayType(), 0);
                }
            } else {
                player = new DevicePlayer(devItem, getPlayType(), 0);
                if (mViewContoller != null) {
                    mViewContoller.setDevice(devItem);
                }
            }
        } else if (deviceItem.isNvr()){
            if (getPlayType() == 1) {
                player = new DevicePlayer(deviceItem, getPlayType(), channelIndex);
            } else if (getPlayType() == 2) {
                DeviceItem devItem = getChannelItem(channelIndex);
                if (devItem != null){
                    player = new DevicePlayer(devItem, getPlayType(), 0);
                    if (mViewContoller != null) {
                        mViewContoller.setDevice(devItem);
                    }
                } else {
                    player = new DevicePlayer(deviceItem, getPlayType(), channelIndex);
                    if (mViewContoller != null) {
                        mViewContoller.setDevice(deviceItem);
                    }
                }
            } else if (getPlayType() == 4) {
                DeviceItem devItem = getChannelItem(channelIndex);
                if (devItem != null){
                    player = new DevicePlayer(devItem, getPlayType(), 0);
                    if (mViewContoller != null) {
                        mViewContoller.setDevice(devItem);
                    }
                } else {
                    player = new DevicePlayer(deviceItem, getPlayType(), channelIndex);
                    if (mViewContoller != null) {
                        mViewContoller.setDevice(deviceItem);
                    }
                }
            }
        } else if (deviceItem.device_type == 0) {
            if (getPlayType() == 1) {

                DeviceItem devItem = findOnlineDevice(deviceItem);
                int chan = findOnlineChannel(deviceItem);
                if (devItem != null && chan != -1) {
                    player = new DevicePlayer(devItem, getPlayType(), chan);
                } else {
                    player = new DevicePlayer(deviceItem, getPlayType(), 0);
                }
            } else {
                player = new DevicePlayer(deviceItem, getPlayType(), 0);
                if (mViewContoller != null) {
                    mViewContoller.setDevice(deviceItem);
                }
            }
        } else {
            player = new DevicePlayer(deviceItem, getPlayType(), 0);
            if (mViewContoller != null) {
                mViewContoller.setDevice(deviceItem);
            }
        }
        // The controller gets the player whichever branch was taken, null included.
        if (mViewContoller != null) {
            mViewContoller.setPlayer(player);
        }
        return player;
	}
	@Override public void onPlayerSizeChanged(int width, int height) {
        if (mViewContoller != null) {
            mViewContoller.onSizeChanged(width, height);
        }
	}
    @Override public void onStart() {
        super.onStart();
        // Re-syncs the controller with the current configuration, which may have changed while
        // stopped, and hides the grid.
        mViewContoller.onDisplayConfigChanged(getResources().getConfiguration());
        mScrollGridViewMultiRow.setVisibility(View.GONE);
    }

    @Override public void onPause() {
        super.onPause();
        if (player != null) {
            // Any non-zero play state is paused through the state machine, so reporting and the
            // controller see it.
            if (player.getPlayState() != 0) {
                setStatus(PlayStatus.STATUS_PAUSE_PLAYING);
            }
        }
    }
	/**
	 * 视图从最小化恢复
	 */
	@Override public void onResume() {
		super.onResume();
	}

	/**
	 * 切换频道按钮的触点
	 */
	@Override
	public void toggleGridVisibility() {
		if (mScrollGridViewMultiRow != null) {
			// isGone is true when the grid is visible, so a visible grid is hidden and any other
			// state shows it.
			boolean isGone = mScrollGridViewMultiRow.getVisibility() == View.VISIBLE ;
            mScrollGridViewMultiRow.setVisibility(isGone ? View.GONE : View.VISIBLE);
		}
	}
}
