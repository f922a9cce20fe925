/*
 * Runs a camera scanning screen with a swipeable two-page tips pager, two dot indicators that
 * follow the selected page, a link that swaps in ManualInputFragment, and a preview surface.
 * onResume either calls initCamera with stored offsets when surfaceReady is set, or registers
 * surfaceCallback. That callback's surfaceCreated computes a preview window between the toolbar
 * and the tips layout and then calls initCamera, which creates captureHandler only after the
 * static camera call succeeds. Decoded results arrive in catch_, which gives sound and vibration
 * feedback before the base class parses the text. onPause and onDestroyView drop captureHandler
 * and make the same static if_ call, so each resume starts the camera setup over.
 */
package com.cydedex.ui.devadd.scan;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.Result;

import com.google.zxing.view.ViewfinderView;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ScreenUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * catch_ receives a decoded Result with its Bitmap, while throw_ and getHandler return viewfinder
 * and captureHandler; the handler is null until initCamera succeeds.
 */
public class BarcodeScanFragment extends DeviceAddBaseFragment implements c.b.d.y.b_2 {

    private LinearLayout    tipsLayout;
    private TextView        manualInputView;

    /**
     * True once surfaceCreated has run its setup, and false again after surfaceDestroyed or
     * initViews; onResume reads it to choose between starting the camera at once and waiting for
     * the callback.
     */
    private boolean         surfaceReady;
    private SurfaceView     surfaceView;
    /**
     * Built lazily by initCamera and set to null on pause and view destruction, so every resume
     * creates a fresh instance from the current scanFormats and characterSet.
     */
    private c.b.d.y.a_2   captureHandler;
    private ViewfinderView  viewfinder;

    /**
     * Top-left offset of the preview window in pixels; only surfaceCreated computes it, and
     * onResume reuses it when the surface already exists.
     */
    private int             previewX;
    private int             previewY;
    private Vector<com.google.zxing.BarcodeFormat> scanFormats;
    private String              characterSet;

    private boolean             beepEnabled;
    private boolean             vibrateEnabled;
    private MediaPlayer         mediaPlayer;

    private ViewPager               viewPager;
    private ImageView               indicator0;
    private ImageView               indicator1;
    private ArrayList<View>         pageViews;

    /**
     * The state is stored in the fragment arguments under the key status_info, so it must be
     * Serializable and is kept when the fragment is recreated.
     */
    public static BarcodeScanFragment newInstance(AddDevState states) {
        BarcodeScanFragment fragment = new BarcodeScanFragment();

        Bundle args = new Bundle();
        args.putSerializable("status_info", states);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Serves the prebuilt pageViews. instantiateItem adds the view itself and returns it as the
     * page key, which is why isViewFromObject compares identity. destroyItem only detaches the
     * view, so it can be added again later.
     */
    private class ScanPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pageViews.get(position));
        }
    }

    /** When the beep has finished playing, rewind to queue up another one. */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            player.seekTo(0);
        }
    };

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Blocks a second setup while surfaceReady is still true; once surfaceDestroyed clears
            // it, the next surfaceCreated recomputes the offsets.
            if (!surfaceReady) {
                int[] locationRoot = new int[2];
                tipsLayout.getLocationOnScreen(locationRoot);
                Logger.info(locationRoot[0] + ", " + locationRoot[1]);

                int[] location = new int[2];
                toolbar.getLocationOnScreen(location);
                Logger.info(location[0] + ", " + location[1]);

                // Both sides scale with the screen width. On a 1080-pixel-wide screen, width =
                // 11880 / 16 = 742 and height = 540, so previewX = (1080 - 742) / 2 = 169, which
                // centres the window horizontally.
                int width = ScreenUtil.getScreenWidth(activity) * 11 / 16;
                int height = ScreenUtil.getScreenWidth(activity) * 8 / 16;

                previewX = (ScreenUtil.getScreenWidth(activity) - width) / 2;
                // With tipsLayout at y=1500, the toolbar 200 high and a window 540 high: 200 + (1500
                // - 200 - 540) / 2 = 580.
                previewY = toolbar.getHeight() + (locationRoot[1] - toolbar.getHeight() - height) / 2;

                // Set before initCamera and left set even when that call returns early, so a later
                // onResume goes straight to initCamera with the stored offsets instead of adding
                // the callback again.
                surfaceReady = true;
                initCamera(holder, previewX, previewY);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceReady = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }
    };

    /**
     * Builds the player once, only while beepEnabled holds and no player exists; the beep is read
     * from the raw resource's file descriptor and prepared synchronously. An IOException leaves
     * mediaPlayer null, so beepAndVibrate then skips the sound. Setting the volume control stream
     * to music makes the hardware volume keys act on the stream the beep plays on.
     */
    private void startBeep() {
        if (beepEnabled && mediaPlayer == null) {
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(completionListener);
            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                mediaPlayer.setVolume(0.8f, 0.8f);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }

    /**
     * An IOException or any RuntimeException from the static camera call returns before the
     * handler is built, leaving captureHandler null until a later call succeeds. An existing
     * handler is reused rather than replaced.
     */
    private void initCamera(SurfaceHolder surfaceHolder, int x, int y) {
        try {
            c.b.d.v.c_2.for_().else_(surfaceHolder, x, y);
        } catch (IOException ioe) {
            return;
        } catch (RuntimeException e) {
            return;
        }

        if (captureHandler == null) {
            captureHandler = new c.b.d.y.a_2(this, scanFormats, characterSet);
        }
    }

    /**
     * Plays beep sound and vibrates, based on user settings
     */
    private void beepAndVibrate() {
        // Sound plays only if startBeep produced a prepared player; the completion listener
        // rewinds it so the next scan can start it again.
        if (beepEnabled && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrateEnabled) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrates for 200 milliseconds.
            vibrator.vibrate(200L);
        }
    }

    @Override
    public void catch_(Result result, Bitmap barcode) {

        // Feedback comes first, so it fires even when the base class then shows a dialog or leaves
        // the fragment.
        beepAndVibrate();
        super.catch_(result, barcode);
    }

    @Override
    public ViewfinderView throw_() {
        return viewfinder;
    }

    @Override
    public void else_() {
        viewfinder.case_();
    }

    @Override
    public Handler getHandler() {
        return captureHandler;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_scan_bar_code, null);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.add_product);

        tipsLayout = (LinearLayout) findView(R.id.ll_tips);
        surfaceView = (SurfaceView) findView(R.id.scanner_view);
        manualInputView = (TextView) findView(R.id.tv_manual_input_device_id);
        manualInputView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                replaceFragment(ManualInputFragment.newInstance(addState), true);
            }
        });

        // Inflated with no parent, since ScanPagerAdapter attaches and detaches these views
        // itself.
        pageViews = new ArrayList<View>();
        pageViews.add(LayoutInflater.from(activity).inflate(R.layout.devadd_view_qrcode_v2_barcode_tips_0, null));
        pageViews.add(LayoutInflater.from(activity).inflate(R.layout.devadd_view_qrcode_v2_barcode_tips_1, null));

        indicator0 = (ImageView) findView(R.id.iv_indicator_0);
        indicator1 = (ImageView) findView(R.id.iv_indicator_1);

        // The starting state matches page 0, which the pager shows first.
        indicator0.setSelected(true);
        indicator1.setSelected(false);

        viewPager = (ViewPager) findView(R.id.view_pager);
        viewPager.setAdapter(new ScanPagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                // Any page other than 0 lights indicator1; with two pages that means page 1.
                if (arg0 == 0) {
                    indicator0.setSelected(true);
                    indicator1.setSelected(false);
                } else {
                    indicator0.setSelected(false);
                    indicator1.setSelected(true);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        c.b.d.v.c_2.case_(CydedexApp.getInstance());
        viewfinder = (ViewfinderView) findView(R.id.viewfinder_content);
        // Cleared so that onResume waits for surfaceCreated on a freshly inflated view.
        surfaceReady = false;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The handler is released before the media player is stopped and released and before the
        // static if_ call is made.
        if (null != captureHandler) {
            captureHandler.do_();
            captureHandler = null;
        }

        // Stop using the mediaPlayer instance.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        c.b.d.v.c_2.for_().if_();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the handler here forces onResume to build a new one through initCamera.
        if (null != captureHandler) {
            captureHandler.do_();
            captureHandler = null;
        }

        c.b.d.v.c_2.for_().if_();
    }

    @Override
    public void onResume() {
        super.onResume();

        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (surfaceReady) {
            // The activity is resumed and the camera has not been created
            // yet. Then it is the right time to initialize the camera.
            initCamera(surfaceHolder, previewX, previewY);
        } else {
            // Install the callback and wait for surfaceCreated() to init the
            // camera.
            surfaceHolder.addCallback(surfaceCallback);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        scanFormats = null;// 全格式
        characterSet = null;

        // Sound is on only in normal ringer mode, so silent and vibrate modes turn the beep off;
        // vibration stays enabled either way.
        beepEnabled = true;
        AudioManager audioService = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            beepEnabled = false;
        }

        // Must follow the ringer check, because startBeep skips creating the player when
        // beepEnabled is false.
        startBeep();
        vibrateEnabled = true;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
