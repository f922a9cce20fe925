/*
 * Turns a two-child layout into a pull-down-to-refresh container. dispatchTouchEvent turns a
 * finger dragging down a list that is at its top into pullDistance, and onLayout places the header
 * and content by that distance. A Timer task posts ticks to handler, which pull the distance back.
 * The state field moves from 0 to 1 when the pull crosses refreshThreshold, from 1 to 2 on release
 * (calling the listener), and to 3 through finishRefresh. setListView and setDevAdapter must be
 * called before the first touch and layout, because both objects are used without null checks.
 */
package com.cydedex.support.refresh;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.cydedex.R;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.device_swipe.DeviceListView;
import com.cydedex.ui.event.Interpolation;
import com.cydedex.ui.homedevice.DeviceListAdapter;
import com.cydedex.ui.homedevice.SceneAdapter;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class PullToRefreshLayout extends RelativeLayout implements View.OnTouchListener {
    /**
     * State codes: 0 is below the threshold, 1 is past it so a release will refresh, 2 is
     * refreshing, and 3 is set at start and by finishRefresh. Dragging only arms a refresh from
     * state 0, so none can start until the retracting header reaches zero and resets the state to
     * 0.
     */
    private int state = 3;


    private View headerView;
    private View iconView;
    private View contentView;
    private View labelView;
    /**
     * Current downward offset of header and content in pixels, kept between 0 and the layout's
     * measured height while dragging.
     */
    public float pullDistance;
    private float headerHeight;
    private OnRefreshListener refreshListener;
    /**
     * Divisor that turns finger travel into pull distance; it grows with the pull, so the drag
     * gets heavier the further it goes.
     */
    private float dragRatio;
    /**
     * Pull distance at which a release starts a refresh; it is computed on the first layout.
     */
    private float refreshThreshold;
    private Timer timer;
    private float lastTouchY;
    private float pressedY; // 按下的y
    private RotateAnimation rotateAnimation;
    /**
     * Pixels removed from pullDistance on each timer tick.
     */
    public float pullFactor;
    private boolean initialized;
    public boolean pullEnabled;
    public boolean canPullDown;
    /**
     * Set when the user drags during a refresh. While it is set, the timer retracts the header
     * fully instead of parking it at refreshThreshold.
     */
    private boolean refreshHeld;
    private DeviceListView listView;
    private DeviceListAdapter devAdapter;
    SceneAdapter sceneAdapter;

    float lastX;
    float lastY1;
    float initialTouchX;
    float initialTouchY;
    private RefreshTask refreshTask;

    public PullToRefreshLayout(Context context) {
        super(context);
        pullDistance = 0;
        refreshThreshold = 0;
        pullFactor = 8;
        dragRatio = 2;
        initialized = false;
        pullEnabled = true;
        canPullDown = true;
        refreshHeld = false;
        initTimerAndAnimation(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullDistance = 0;
        refreshThreshold = 0;
        pullFactor = 8;
        dragRatio = 2;
        initialized = false;
        pullEnabled = true;
        canPullDown = true;
        refreshHeld = false;
        initTimerAndAnimation(context);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        pullDistance = 0;
        refreshThreshold = 0;
        pullFactor = 8;
        dragRatio = 2;
        initialized = false;
        pullEnabled = true;
        canPullDown = true;
        refreshHeld = false;
        initTimerAndAnimation(context);
    }

    private void initViews() {
        iconView = headerView.findViewById(R.id.mIv);
        labelView = headerView.findViewById(R.id.mTv);
    }

    /**
     * A Handler built without a looper is bound to the thread that constructs the view, so the
     * Timer thread's ticks are applied on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Retraction speeds up with the pull. At 0 px each tick removes 8 px; at half the
            // measured height, tan(π/4) = 1 gives 13 px.
            pullFactor = (float) (8 + 5 * Math.tan(Math.PI /2/ getMeasuredHeight() * pullDistance));
            // While refreshing, once the header has come back to the threshold it stops there and
            // the ticks end, so the spinner stays visible until finishRefresh.
            if (state == 2 && pullDistance <= refreshThreshold && !refreshHeld) {
                pullDistance = refreshThreshold;
                refreshTask.cancel();
                requestLayout();
                return;
            }
            if (canPullDown) {
                pullDistance -= pullFactor;
            }
            // At zero the task ends, and the state returns to 0 unless a refresh is running, which
            // lets the next drag arm again.
            if (pullDistance <= 0) {
                pullDistance = 0;
                if (state != 2)
                    setState(0);
                refreshTask.cancel();
                iconView.clearAnimation();
            }
            requestLayout();
        }

    };

    /**
     * The task created here is not scheduled; scheduling happens only in restartRefreshTask.
     */
    private void initTimerAndAnimation(Context context) {
        timer = new Timer();
        refreshTask = new RefreshTask(handler);
        rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(
                context, R.anim.rotating);
        LinearInterpolator lir = new LinearInterpolator();
        rotateAnimation.setInterpolator(lir);
    }

    private void setState(int state) {
        this.state = state;
        switch (this.state) {


        // Replaces the icon's animation with an endless 2-second spin around its centre for as
        // long as the refresh runs.
        case 2://刷新中
            iconView.clearAnimation();
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            LinearInterpolator lir = new LinearInterpolator();
            rotateAnimation.setInterpolator(lir);
            rotateAnimation.setDuration(2000);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setFillAfter(true);
            iconView.setAnimation(rotateAnimation);

            break;
        case 3:
            this.state = 3;
            break;
        }
    }

    /**
     * 取消列表的长按检测和触摸状态, 避免下拉时触发列表项点击
     */
    private void clearListViewTouch(){
    	AbsListView abs = (AbsListView)this.contentView.findViewById(R.id.dev_list);
    	try {
			// Searches AbsListView's declared fields by name through reflection. It removes the
			// pending long-press runnable from the list's handler and sets the touch mode to -1. A
			// name that is not found is skipped, and any reflection or null failure is logged
			// instead of thrown.
			Field[] df = AbsListView.class.getDeclaredFields();
			for (int i = 0; i < df.length; i++) {
				if (df[i].getName().equals("mPendingCheckForLongPress")) {
					df[i].setAccessible(true);
					abs.getHandler().removeCallbacks((Runnable)df[i].get(abs));
				}else if (df[i].getName().equals("mTouchMode")) {
					df[i].setAccessible(true);
					df[i].set(abs, -1);
				}
			}
			abs.getSelector().setState(new int[]{0});
    	}catch (Exception e) {
    		Logger.info("error : " + e.toString() );
		}
    	
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the content's own touch handling as it is; the pull logic lives
        // in dispatchTouchEvent.
        return false;
    }

    /**
     * Restarts retraction with the state no longer 2, so the handler pulls the header all the way
     * to zero and then sets state 0.
     */
    public void finishRefresh(int refreshResult) {
    	restartRefreshTask();
        setState(3);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pullDistance == 0) {
        }
    }



    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // canPullDown holds only when the list has rows and its first row sits at the top edge,
        // meaning the list cannot scroll further up.
        if (pullEnabled) {
            canPullDown = listView.getChildCount() > 0 && listView.getFirstVisiblePosition() == 0
                    && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
        } else {
            canPullDown = false;
        }
    	
        int action = ev.getActionMasked();
       
    	switch (action) {
        case MotionEvent.ACTION_DOWN:
        	lastX = ev.getX();
        	lastY1 = ev.getY();
        	initialTouchX = ev.getX();
        	initialTouchY = ev.getY();
        	lastTouchY = pressedY = ev.getY();
            // Stops retraction so the header holds still under the finger; a touch that lands
            // inside the exposed header area is consumed here.
            if (refreshTask != null)
                refreshTask.cancel();
            if (ev.getY() < pullDistance){
            	return true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
        	float x = ev.getX();
			float y = ev.getY();
			// Only a mostly vertical move checks again whether the list is at its top.
			if (Math.abs(x - lastX) < Math.abs(y - lastY1)) {
				if (listView.getChildCount() > 0 && listView.getFirstVisiblePosition() == 0
						&& listView.getChildAt(0).getTop() >= listView.getPaddingTop()){
					canPullDown = true;
				}else {
					canPullDown = false;
				}
				if (canPullDown ) {
					pullEnabled = true;
					canPullDown = true;
				}
			}
			lastX = x;
			lastY1 = y;

            if (canPullDown) {
            	// Example: with dragRatio 2, a 10 px finger move adds 5 px; the result is then
            	// clamped to the range from 0 to the measured height.
            	pullDistance += (ev.getY() - lastTouchY) / dragRatio;
            	if (pullDistance < 0){
            		pullDistance = 0;
            	}
            	if (pullDistance > getMeasuredHeight()){
            		pullDistance = getMeasuredHeight();
            	}
            	if (state == 2){ //refreshing
            		refreshHeld = true;
            	}
            }
            lastTouchY = ev.getY();
            // Recomputed after each move: 2 at no pull, 4 at half the measured height, and very
            // large near the full height, so the pull slows toward its limit.
            dragRatio = (float) (2 + 2 * Math.tan(Math.PI / 2 / getMeasuredHeight() * pullDistance));
            requestLayout();

            // Crossing refreshThreshold switches between state 0 and state 1 in either direction.
            if (pullDistance <= refreshThreshold && state == 1){ //releaseToRefresh
            	setState(0);
            }
            if (pullDistance >= refreshThreshold && state == 0){
            	setState(1);
            }
            // Past 4 px the list's pending press is cleared, so the drag does not also click or
            // long-press a row.
            if(pullDistance > 4){
            	clearListViewTouch();
            }
            // Consuming the move while pulled keeps the list from scrolling at the same time.
            if (pullDistance > 0) {
                return true;
            }
            break;
            
        case MotionEvent.ACTION_UP:
            // Releasing above the threshold clears refreshHeld, so a running refresh parks the
            // header at the threshold again.
            if (pullDistance > refreshThreshold) {
                refreshHeld = false;
            }
            // Only a release from state 1 starts a refresh and notifies the listener; in every
            // case the timer restarts to bring the header back.
            if (state == 1) {
                setState(2);
                if (refreshListener != null) {
                    refreshListener.onRefresh();
                }
            }
            pullEnabled = true;
            canPullDown = true;
            restartRefreshTask();
            break;

        case MotionEvent.ACTION_CANCEL:
            // A cancel retracts the header the same way a release does, but it never starts a
            // refresh.
            if (pullDistance > refreshThreshold) {
                refreshHeld = false;
            }
            pullEnabled = true;
            canPullDown = true;
            restartRefreshTask();
            break;
        }
    	
        return super.dispatchTouchEvent(ev);
    }
    
    /**
     * Each run posts one empty message; the handler does all the work.
     */
    class RefreshTask extends TimerTask {
        Handler handler;
        public RefreshTask(Handler handler)
        {
            this.handler = handler;
        }
        @Override
        public void run()
        {
            handler.sendMessage(handler.obtainMessage());
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The first layout binds child 0 as the header and child 1 as the content. The threshold
        // is 60% of the height of the header's first child, so 100 px gives 60 px.
        if (!initialized) {
            headerView = getChildAt(0);
            contentView = getChildAt(1);
            contentView.setOnTouchListener(this);
            initialized = true;
            initViews();
            headerHeight = ((ViewGroup) headerView).getChildAt(0)
                    .getMeasuredHeight();
            refreshThreshold = headerHeight * 0.6f;
        }
        if (canPullDown) {
        	// mi is the pull as a fraction of headerHeight. Below 0.1, row clicks and the scene
        	// adapter's refreshEnabled are on; otherwise both are off, so a pulled list ignores
        	// taps.
        	float mi = pullDistance/headerHeight;
            if (mi < 0.1f) {
            	devAdapter.setClickEnabled(true);
            	if(sceneAdapter != null){
            		sceneAdapter.refreshEnabled = true;
            	}
            }else {
            	devAdapter.setClickEnabled(false);
            	if(sceneAdapter != null){
            		sceneAdapter.refreshEnabled = false;
            	}
			}
            // Capped at 1 before it drives the icon's rotation and scale and the label's offset
            // through Interpolation.interpolate.
            if(mi >= 1f){
            	mi = 1;
            }
            iconView.setRotation(Interpolation.interpolate(mi, 0, -360));

            iconView.setScaleX(Interpolation.interpolate(mi, 0.2f, 1f));
            iconView.setScaleY(Interpolation.interpolate(mi, 0.2f, 1f));
            
            labelView.setTranslationY(Interpolation.interpolate(mi, 0, 60));
            // The header's bottom follows pullDistance until it reaches headerHeight and then
            // stays there, while the content keeps moving down.
            if (pullDistance - headerHeight > 0) {
                headerView.layout(0,
                        (int) headerHeight - headerView.getMeasuredHeight(),
                        headerView.getMeasuredWidth(), (int) headerHeight);
            } else {
                headerView.layout(0, (int) pullDistance
                        - headerView.getMeasuredHeight(),
                        headerView.getMeasuredWidth(), (int) pullDistance);
            }
            contentView.layout(0, (int) pullDistance, contentView.getMeasuredWidth(), (int) pullDistance
                    + contentView.getMeasuredHeight());
        } else {
            // When no pull is possible, the children get the normal RelativeLayout placement.
            super.onLayout(changed, l, t, r, b);
        }
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so a fresh one replaces it; it runs at once
     * and then every 5 ms. While the view is detached the timer is null and nothing is scheduled.
     */
    private void restartRefreshTask(){
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }
        refreshTask = new RefreshTask(handler);
        if (timer != null) {
            timer.schedule(refreshTask, 0, 5);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // After a detach the timer is rebuilt, and retraction resumes if the header was left
        // partly pulled.
        if (timer == null) {
            timer = new Timer();
            if (pullDistance > 0) {
                restartRefreshTask();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling the timer stops all ticks, so none reach the handler after the detach.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    
    public void setDevAdapter(DeviceListAdapter ds){
    	devAdapter = ds;
    }
    public void setScenceAdapter(SceneAdapter ds){
    	sceneAdapter = ds;
    }
    public void setListView(DeviceListView listV){
    	listView = listV;
    }

    /**
     * 设置刷新监听器
     */
    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }
}
