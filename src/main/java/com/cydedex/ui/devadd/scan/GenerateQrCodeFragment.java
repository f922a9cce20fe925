/*
 * Shows a QR code holding Wi-Fi credentials and an adding token for a device to scan, then waits
 * for the result. onCreate reads the SSID and password from the arguments. initViews asks the
 * server for the device's adding parameters and encodes the payload on a background task. initData
 * shows the distance tips, plays the first voice prompt, sets screen brightness and starts the
 * activity's polling. Event-bus messages drive the rest: two codes replay a timeout prompt, and
 * the third plays a success prompt whose completion opens DeviceNameFragment. One MediaPlayer
 * field is shared by every prompt and is released on replacement, on leaving for the password
 * screen and in onDestroy.
 */
package com.cydedex.ui.devadd.scan;

import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.AppUtil;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.AddDevBaseFragment.AddDevState;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.fragment.WebNavigator;
import com.qrcode.encoder.util.QrCodeEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GenerateQrCodeFragment extends AddDevBaseFragment implements View.OnClickListener {

    private ImageView qrCodeImage;
    private TextView tipsText;
    private TextView tipsBottomText;
    private TextView checkWifiPwdView;
    private String wifiSsid;
    private String wifiPassword;
    private MediaPlayer mediaPlayer;
    /**
     * Guards event 325, so the success prompt and the move to DeviceNameFragment happen at most
     * once even if the event repeats.
     */
    private boolean scanSoundPlayed = false;

    /**
     * Encoding runs off the main thread, and onPostExecute runs back on it, so the image view can
     * be set there. The output is 600 by 600 pixels.
     */
    private class QrCodeBitmapTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            return QrCodeEncoder.encodeAsBitmap(params[0], 600, 600, null);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null or recycled bitmap leaves the current image unchanged.
            if (result != null && !result.isRecycled()) {
                qrCodeImage.setImageBitmap(result);
            }
        }
    }

    private void requestQrCodeInfo() {
        // Sends an empty first argument plus the device id. The reply fills addState with
        // whichever fields are present, and absent keys keep their earlier values.
        DeviceRequests.searchDevice("", addState.devId, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject json) {
                Logger.info("json = " + json.toString());
                if (ResultUtils.isSuccess(code)) {
                    try {
                        if (json.has("data")) {
                            JSONObject data = json.getJSONObject("data");
                            if (data != null) {
                                if (data.has("adding_token")) {
                                    addState.adding_token = data.getString("adding_token");
                                }
                                if (data.has("add_mode")) {
                                    addState.add_mode = data.getInt("add_mode");
                                }
                                if (data.has("is_support_5G")) {
                                    addState.is_support_5G = data.getInt("is_support_5G");
                                }
                                if (data.has("product_url")) {
                                    addState.product_url = data.getString("product_url");
                                }
                                if (data.has("brightness")) {
                                    addState.brightness = data.getInt("brightness");
                                }
                                if (data.has("distance")) {
                                    addState.distance = data.getInt("distance");
                                }
                                if (data.has("adding_token")) {
                                    addState.adding_token = data.getString("adding_token");
                                }
                            }
                            // Logs the shape of the payload with password and token masked, so the
                            // credentials do not appear in the log.
                            Logger.debugTagged("generateQrCode", "1\n" + wifiSsid + "\n***\n***");
                            QrCodeBitmapTask task = new QrCodeBitmapTask();
                            // The payload is four newline-separated lines: "1", SSID, password and
                            // token. The QR code is built only when the reply succeeds and
                            // contains "data"; a failing code shows only a toast.
                            task.execute("1\n" + wifiSsid + "\n" + wifiPassword + "\n" + addState.adding_token);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(code));
                }
            }
        });
    }

    public static GenerateQrCodeFragment newInstance(AddDevState info, String ssid, String password) {
        Logger.logLocation();
        GenerateQrCodeFragment fragment = new GenerateQrCodeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", info);
        bundle.putString("extra_wifi_ssid", ssid);
        bundle.putString("extra_wifi_pwd", password);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Resolves a raw resource by name at runtime. getIdentifier returns 0 when no resource
     * matches.
     */
    private int getRawResId(String resName) {
        return getResources().getIdentifier(resName, "raw", CydedexApp.getInstance().getPackageName());
    }

    /**
     * Names get a prefix, e.g. "scan" becomes qrcode_v2_scan. If no resource matches, nothing new
     * plays, any current player keeps running and the listener is never attached.
     */
    private void playVoicePrompt(String resPrefix, MediaPlayer.OnCompletionListener listener) {
        String resName = "qrcode_v2_" + resPrefix;
        int resId = getRawResId(resName);

        if (resId > 0) {
            // The previous prompt is stopped and released before it is replaced, so only one
            // player is held at a time.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = MediaPlayer.create(context, resId);
            mediaPlayer.setVolume(0.8f, 0.8f);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlayer.start();
                }
            });
            if (listener != null) {
                mediaPlayer.setOnCompletionListener(listener);
            }
        }
    }

    private void showDistanceTips(int distance) {
        // The cast truncates, e.g. a distance of 8 gives 20 (from 20.32).
        int cm = (int) (distance * 2.54);
        tipsText.setText(String.format(getString(R.string.txt_qrcode_distance_to_camera), distance, cm));

        // The Chinese bottom tip passes the two numbers in the opposite order to the same format
        // string.
        if (AppUtils.isChinese()) {
            tipsBottomText.setText(String.format(getString(R.string.dev_add_qr_code_scan_tips), cm, distance));
        } else {
            tipsBottomText.setText(String.format(getString(R.string.dev_add_qr_code_scan_tips), distance, cm));
        }
    }

    private void applyScreenBrightness() {
        Window window = getActivity().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        // A value of -1 falls back to 0.6. Any other value is divided by 100, e.g. 75 gives 0.75.
        if (addState.brightness != -1) {
            params.screenBrightness = addState.brightness / 100.0f;
        } else {
            params.screenBrightness = 0.6f;
        }
        window.setAttributes(params);
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    protected void handleMessage(EventMessage event) {
        super.handleMessage(event);
        int eventType = event.what;

        // Events 323 and 324 both replay the timeout prompt, and only 323 also reveals the link
        // for checking the Wi-Fi password.
        if (eventType == 323) {
            playVoicePrompt("timed_out", null);
            checkWifiPwdView.setVisibility(View.VISIBLE);
        } else if (eventType == 324) {
            playVoicePrompt("timed_out", null);
        } else if (eventType == 325) {
            if (!scanSoundPlayed) {
                scanSoundPlayed = true;
                MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Runs when the success prompt finishes. It hands the state and the
                        // activity's first pending device to the naming screen.
                        DeviceNameFragment fragment = DeviceNameFragment.newInstance(addState,
                                ((AddDeviceActivity) getActivity()).getFirstPendingDevice());
                        startFragment(fragment, true);
                    }
                };
                playVoicePrompt("scan_ok", listener);
            }
        }
    }

    @Override
    protected void initViews() {
        qrCodeImage = (ImageView) findView(R.id.iv_qrcode);
        tipsText = (TextView) findView(R.id.tv_tips);
        tipsBottomText = (TextView) findView(R.id.tv_tips_bottom);
        checkWifiPwdView = (TextView) findView(R.id.tv_check_wifi_pwd);
        // The request starts as soon as the views exist, because its callback later fills
        // qrCodeImage through the task.
        requestQrCodeInfo();
        checkWifiPwdView.setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(R.string.txt_home_add_device);

        if (immersionBar != null) {
            immersionBar.statusBarDarkFont(false).init();
        }

        // -1 falls back to 8 for the tip text only, and addState.distance itself is left
        // unchanged.
        int distance = addState.distance;
        if (distance == -1) {
            distance = 8;
        }
        showDistanceTips(distance);
        playVoicePrompt("scan", null);
        applyScreenBrightness();
        ((AddDeviceActivity) getActivity()).startPolling();
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_generate, null);
    }

    @Override
    public void onClick(View v) {
        // Before going to the password screen, the activity's pending messages are cancelled and
        // the prompt player is released so no audio keeps playing. The current password is passed
        // along.
        if (v.getId() == R.id.tv_check_wifi_pwd) {
            ((AddDeviceActivity) getActivity()).cancelPendingMessages();
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            WifiPasswordFragment fragment = WifiPasswordFragment.newInstance(addState, wifiPassword);
            startFragment(fragment, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Read once at creation from the arguments written by newInstance. A missing key leaves
        // the value empty.
        wifiSsid = stringFromArguments("extra_wifi_ssid");
        wifiPassword = stringFromArguments("extra_wifi_pwd");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        String helpTitle = getString(R.string.help);
        SpannableString spannableTitle = new SpannableString(helpTitle);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(AppUtil.getColorValue(R.color.color_accent));
        spannableTitle.setSpan(colorSpan, 0, helpTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The help item, id 14, is added only outside product variant six, OEM and white-label
        // builds. Its title is tinted with the accent colour along its full length.
        if (!AppConfig.isProductVariantSix() && !AppConfig.isOemBuild() && !AppConfig.isWhiteLabelBuild()) {
            MenuItem helpItem = menu.add(0, 14, 0, spannableTitle);
            helpItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Matches the id added in onCreateOptionsMenu and opens the video support page.
        if (itemId == 14) {
            WebNavigator.openUrl(context, AppConfig.videoSupportUrl);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean shouldShowTitle() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the shared player so the prompt audio does not outlive the fragment.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
