/*
 * Runs the camera QR-code scan step of device adding, with two swipeable tip pages and a link for
 * users who cannot find the code. onResume opens the camera at once if the surface already exists;
 * otherwise the surface callback works out the preview origin from the screen width, the toolbar
 * and the tips layout, and opens it then. initCamera creates the capture handler, which onPause
 * and onDestroyView dispose of again. A decoded result first plays the beep and vibrates, then
 * goes to the base class. The beep player lasts across pause and resume and is released only in
 * onDestroyView.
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
import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.ScreenUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

public class QrScanFragment extends DeviceAddBaseFragment implements c.b.d.y.b_2 {

    private LinearLayout tipsLayout;
    private SurfaceView surfaceView;
    private TextView cannotFindQrText;

    private ArrayList<View> tipViews;
    private ViewPager tipsPager;
    private ImageView indicatorZero;
    private ImageView indicatorOne;

    /**
     * Set true in surfaceCreated once the preview origin is computed and false in
     * surfaceDestroyed; onResume checks it to decide whether the camera can open immediately.
     */
    private boolean surfaceReady;
    /**
     * Preview origin in screen pixels, computed on surface creation and reused on resumes while
     * the surface lives.
     */
    private int previewX;
    private int previewY;
    /**
     * Created only by initCamera and only when null; set back to null on pause and view
     * destruction, so each resume builds a new one.
     */
    private c.b.d.y.a_2 captureHandler;
    private ViewfinderView viewfinderView;

    /**
     * Private and only ever assigned null, so the capture handler always receives null for both.
     */
    private Vector<com.google.zxing.BarcodeFormat> decodeFormats;
    private String characterSet;
    /**
     * vibrateEnabled is set true on every resume; soundEnabled is true only in normal ringer mode.
     */
    private boolean vibrateEnabled;
    private boolean soundEnabled;
    private MediaPlayer beepPlayer;

    public static QrScanFragment newInstance(AddDevState addState) {
        QrScanFragment fragment = new QrScanFragment();
        Bundle bundle = new Bundle();

        bundle.putSerializable("status_info", addState);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initImmersionBar(Bundle savedInstanceState) {
    }

    @Override
    protected void initViews() {
        setTitle(R.string.add_product);
        tipsLayout = findView(R.id.ll_tips);
        surfaceView = findView(R.id.scanner_view);
        cannotFindQrText = findView(R.id.tv_cannot_find_qrcode);
        cannotFindQrText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both brand checks lead to the same trouble page. Any other brand rewrites
                // addState to add_mode 1, is_support_5G 0 and an empty product_url before moving
                // to the silent-mode page.
                if (AppConfig.isMainBrand() || AppConfig.isMainBrandVariant()) {
                    addFragment(FindTroubleFragment.newInstance(addState), true);
                } else if(AppConfig.isSecondBrand()) {
                    addFragment(FindTroubleFragment.newInstance(addState), true);
                } else {
                    addState.add_mode = 1;
                    addState.is_support_5G = 0;
                    addState.product_url = "";
                    addFragment(SilentModeFragment.newInstance(addState), true);
                }
            }
        });

        // Each tip page is inflated once and kept, and the adapter adds and removes these same
        // view objects.
        tipViews = new ArrayList<>();
        tipViews.add(LayoutInflater.from(activity).inflate(R.layout.devadd_view_qrcode_v2_tips_0, null));
        tipViews.add(LayoutInflater.from(activity).inflate(R.layout.devadd_view_qrcode_v2_tips_1, null));
        indicatorZero = findView(R.id.iv_indicator_0);
        indicatorOne = findView(R.id.iv_indicator_1);
        // Page 0 shows first, so its indicator starts selected.
        indicatorZero.setSelected(true);
        indicatorOne.setSelected(false);

        tipsPager = findView(R.id.view_pager);
        tipsPager.setAdapter(new TipsPagerAdapter());
        tipsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With two pages, every position other than 0 selects the second indicator.
                if (position == 0) {
                    indicatorZero.setSelected(true);
                    indicatorOne.setSelected(false);
                } else {
                    indicatorZero.setSelected(false);
                    indicatorOne.setSelected(true);
                }
            }
        });

        // Initialize the camera manager.
        c.b.d.v.c_2.case_(CydedexApp.getInstance());
        viewfinderView = (ViewfinderView) findView(R.id.viewfinder_content);

        // The first onResume therefore registers the surface callback and waits for
        // surfaceCreated.
        surfaceReady = false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        SurfaceHolder surfaceHolder = surfaceView.getHolder();

        if (surfaceReady) {
            // The surface already exists, so the camera can be opened right away.
            initCamera(surfaceHolder, previewX, previewY);
        } else {
            // The camera is opened once surfaceCreated() is called.
            surfaceHolder.addCallback(surfaceCallback);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // In the surfaceReady branch this runs after initCamera, but both values are null in every
        // case, so the order changes nothing.
        decodeFormats = null;
        characterSet = null;

        soundEnabled = true; //true to sound BEEP after Scan


        //Listening ringtone mode
        AudioManager audioService = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Silent and vibrate modes both turn the beep off, and startBeep then creates no player.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            soundEnabled = false;
        }

        // Creates the player only if sound is on and none exists yet, so later resumes reuse the
        // one already made.
        startBeep();

        vibrateEnabled = true; //true to vibrate after Scan
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disposing of the handler and nulling it makes the next initCamera build a fresh one.
        if (captureHandler != null) {
            captureHandler.do_();
            captureHandler = null;
        }
        // Makes the same call as onDestroyView, here on every pause.
        c.b.d.v.c_2.for_().if_();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (captureHandler != null) {
            captureHandler.do_();
            captureHandler = null;
        }
        // The player is released only here, not on pause.
        if (beepPlayer != null) {
            beepPlayer.stop();
            beepPlayer.release();
            beepPlayer = null;
        }
        c.b.d.v.c_2.for_().if_();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_scan, null);
    }

    private final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        /*
         * (non-Javadoc)
         *
         * @see android.view.SurfaceHolder.Callback#surfaceChanged(
         * android.view.SurfaceHolder, int, int, int)
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        /*
         * (non-Javadoc)
         *
         * @see
         * android.view.SurfaceHolder.Callback#surfaceCreated(android.view
         * .SurfaceHolder)
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // Guards against computing the origin and opening the camera twice when no
            // surfaceDestroyed came in between.
            if (!surfaceReady) {
                int[] location = new int[2];
                // The top of the tips layout marks the bottom edge of the area the scan frame is
                // centred in.
                tipsLayout.getLocationOnScreen(location);
                Logger.info(location[0] + ", " + location[1]);
                int[] location1 = new int[2];
                toolbar.getLocationOnScreen(location1);
                Logger.info(location1[0] + ", " + location1[1]);

                // The frame is 11/16 of the screen width wide and half the width high. Example: at
                // width 1080 the frame is 742 by 540 and previewX is (1080 - 742) / 2 = 169.
                int frameWidth = ScreenUtil.getScreenWidth(activity) * 11 / 16;
                int frameHeight = ScreenUtil.getScreenWidth(activity) * 8 / 16;

                //preview origin decided by frame deployment
                previewX = (ScreenUtil.getScreenWidth(activity) - frameWidth) / 2;
                // Toolbar height plus half the gap between it and the tips top, less the frame
                // height. Example: height 200, tips top at 1000, frame 540 gives 200 + (1000 - 200
                // - 540) / 2 = 330.
                previewY = toolbar.getHeight() + (location[1] - toolbar.getHeight() - frameHeight) / 2;
                // Set before initCamera so a later resume with this surface opens the camera
                // directly.
                surfaceReady = true;
                initCamera(holder, previewX, previewY);
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view
         * .SurfaceHolder)
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // The next onResume then registers the callback again and waits for a new surface.
            surfaceReady = false;
        }

    };

    /**
     * A valid barcode has been found, so give an indication of success and show
     * the results.
     *
     * @param rawResult The contents of the barcode.
     * @param bundle    the scanned bitmap
     */
    @Override
    public void catch_(Result rawResult, Bitmap bundle) {
        // Success feedback comes first, then the base class handles the result.
        playBeepAndVibrate();
        super.catch_(rawResult, bundle);
    }

    /**
     * Initialize the camera.
     *
     * @param surfaceHolder The surface object which the camera will draw preview frames into.
     */
    private void initCamera(SurfaceHolder surfaceHolder, int x, int y) {
        // If this call throws an IOException or RuntimeException, the method returns without
        // creating a capture handler, which stays null.
        try {
            c.b.d.v.c_2.for_().else_(surfaceHolder, x, y);
        } catch (IOException | RuntimeException ioe) {
            return;
        }
        // Keeps the existing handler if one is already set.
        if (captureHandler == null) {
            captureHandler = new c.b.d.y.a_2(this, decodeFormats, characterSet);
        }
    }

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {

            // When the beep has finished playing, rewind to queue up another
            // one.
            mp.seekTo(0);
        }
    };

    /**
     * Creates the beepPlayer object to be used to play the beep sound.
     */
    private void startBeep() {
        // Builds a player for the raw beep once, while sound is enabled and no player exists.
        if (soundEnabled && beepPlayer == null) {
            // Sends the activity's volume keys to the music stream, which the beep also plays on.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            beepPlayer = new MediaPlayer();
            beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            beepPlayer.setOnCompletionListener(completionListener);
            // The descriptor is closed once setDataSource has taken its offset and length.
            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                beepPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                beepPlayer.setVolume(0.8f, 0.8f);
                beepPlayer.prepare();
            } catch (IOException e) {
                // With the player null, playBeepAndVibrate skips the sound, but vibration still
                // happens.
                beepPlayer = null;
            }
        }
    }

    /**
     * Plays the beep and vibrates after a successful scan.
     */
    private void playBeepAndVibrate() {
        // The beep needs both the flag and a prepared player; the 200 ms vibration depends only on
        // vibrateEnabled.
        if (soundEnabled && beepPlayer != null) {
            beepPlayer.start();
        }
        if (vibrateEnabled) {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200L);
        }
    }

    /**
     * The stored view itself is the page key, so isViewFromObject compares identity.
     */
    private class TipsPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return tipViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the stored view for that position so it can be added back when the page
            // returns.
            container.removeView(tipViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(tipViews.get(position));
            return tipViews.get(position);
        }
    }

    @Override
    public void else_() {
        viewfinderView.case_();
    }

    @Override
    public ViewfinderView throw_() {
        return viewfinderView;
    }

    /**
     * @return the handler that receives the decode messages
     */
    @Override
    public Handler getHandler() {
        // Returns null between a pause and the next successful initCamera.
        return captureHandler;
    }
}
