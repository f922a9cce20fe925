/*
 * Collects a name and an optional local password for one device being added, sends them with the
 * matched time zone through DeviceManager.addDevice, and then moves the add flow on. initData
 * starts the time-zone lookup, watches the soft keyboard and fills the device view, which also
 * runs the free cloud check for the device. After a successful add, doAddDevice does one of three
 * things: it opens a subscribe or cloud page, it starts the platform or finish fragment, or it
 * loads the next pending device from AddDeviceActivity into this same screen. The static
 * isLightStatusBar flag records whether the keyboard is up. The handler polls that flag every 100
 * ms so that doAddDevice runs only after the keyboard has closed.
 */
package com.cydedex.ui.devadd.scan;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.CloudUrlBuilder;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.TimeZoneItem;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.helper.LoginManager2;
import com.cydedex.helper.TimeZoneManager;
import com.cydedex.immersionbar.OnKeyboardListener;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.FileNameUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.platform.PlatformDevAddFragment;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.WebNavigator;
import com.cydedex.ui.smartz.subscribe.SubscribeLeadActivityNew;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class DeviceNameFragment extends AddDevBaseFragment implements View.OnClickListener{

    /**
     * Device currently being named. It is read from the arguments in onCreate and replaced by the
     * next pending device in doAddDevice, so one screen can add several devices in turn.
     */
    private AddDevInfo addDevInfo;

    private SimpleDraweeView deviceIcon;
    private TextView deviceIdText;
    private EditText deviceNameEdit;
    private EditText passwordEdit;

    private TextView websiteText;
    private View freeCloudView;
    private ImageView checkBox;
    private View nextButton;

    /**
     * Stays null until the asynchronous lookup in initData matches the system default zone, and
     * until then getTimeZoneString sends an empty string.
     */
    private TimeZoneItem timeZoneItem = null;

    // 软键盘是否弹出
    private static boolean isLightStatusBar = true;

    /**
     * Shown by requestDeviceAdd; every result path that closes it also sets it to null, so a later
     * path does not dismiss it again.
     */
    private Dialog loadingDialog;

    /**
     * Message code the handler checks; it is posted with a 100 ms delay whenever the keyboard is
     * still up.
     */
    private int messageWhat = 2;
    // 等待软键盘收起后再继续添加流程
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // While the keyboard flag is still true the message is posted again, so the handler
            // re-checks every 100 ms and calls doAddDevice once, after the keyboard closes.
            if (msg.what == messageWhat) {
                if (!isLightStatusBar) {
                    doAddDevice();
                }else {
                    handler.sendEmptyMessageDelayed(messageWhat, 100);
                }
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设备信息
        addDevInfo = parcelableFromArguments("extra_add_dev_info");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with a null parent, so layout params from the container are not applied to the
        // root view.
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_name, null);
    }

    @Override
    protected void initViews() {
        deviceIcon = findView(R.id.iv_device_icon);
        deviceIdText = findView(R.id.tv_device_id);

        deviceNameEdit = findView(R.id.et_device_name);
        passwordEdit = findView(R.id.et_device_password);

        websiteText = findView(R.id.tv_website);
        freeCloudView = findView(R.id.ll_free_cloud_service_view);
        checkBox = findView(R.id.iv_check_box);
        nextButton = findView(R.id.btn_next);

        // 处理 免费云服务
        checkBox.setSelected(true);
        // The checkbox starts selected, and requestDeviceAdd calls retryBindDevice only when it is
        // still selected and the free-cloud view is visible.
        checkBox.setOnClickListener(this);

        nextButton.setOnClickListener(this);

        websiteText.setText("For more information, visit our ");

        // The span below covers characters 0 to 7, the whole length of "website", so the entire
        // appended word is clickable.
        SpannableString linkText = new SpannableString("website");
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // 处理打开网页

                openCloudWebsite();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.blue_1));
                ds.setUnderlineText(true);
            }
        };
        linkText.setSpan(clickableSpan, 0, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A highlight colour of 0 is fully transparent, so tapping the link leaves no highlight
        // box behind.
        websiteText.setHighlightColor(0);
        websiteText.append(linkText);
        // LinkMovementMethod is what routes taps inside the TextView to the ClickableSpan.
        websiteText.setMovementMethod(LinkMovementMethod.getInstance());
        websiteText.setOnClickListener(this);
    }

    /**
     * Picks the cloud page by brand. When no brand check matches, url stays null and nothing
     * opens.
     */
    private void openCloudWebsite() {

        String url = null;
        if (AppConfig.isPartnerBrand()) {
            url = "https://www.partner-cloud.example/cloud-plan/";
        } else if (AppConfig.isMainBrand()) {
            url = "https://www.main-brand.example/cloud";
        } else if (AppConfig.isSecondPartnerBrand()) {
            url = "https://www.second-partner.example/cloud/";
        }

        if (!TextUtils.isEmpty(url)) {
            WebNavigator.openWebUrl(context, url);
        }

    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(R.string.txt_home_add_device);

        if (immersionBar != null) {
            // Each keyboard show or hide updates the shared flag that requestDeviceAdd,
            // retryBindDevice and the handler read before calling doAddDevice.
            immersionBar.keyboardEnable(true, 16)
                    .setOnKeyboardListener(new OnKeyboardListener() {
                        @Override
                        public void onKeyboardChange(boolean isPopup, int keyboardHeight) {
                            isLightStatusBar = isPopup;
                        }
                    })
                    .init();
        }

        TimeZoneManager.getTimeZoneList(new TimeZoneManager.TimeZoneListener() {
            @Override
            public void onResult(int result, List<TimeZoneItem> timeZoneList) {
                // The list arrives asynchronously, so a result that comes after the fragment is no
                // longer active is dropped.
                if (!isActive()) return;

                if (ResultUtils.isSuccess(result) && timeZoneList != null) {
                    // Only a successful result with a non-null list sets timeZoneItem; otherwise
                    // the field keeps its previous value.
                    timeZoneItem = TimeZoneManager.matchTimeZone(timeZoneList, TimeZone.getDefault());
                }

            }
        });

        updateDeviceView();

    }

    @Override
    public void onClick(View v) {

        // The website text is also registered with this listener but has no case here, so it falls
        // to default, and its link is handled by the span.
        switch (v.getId()) {
            case R.id.btn_next:
                // An empty name shows a toast and sends nothing. Any non-empty text, including
                // only spaces, is submitted.
                if (!TextUtils.isEmpty(deviceNameEdit.getText().toString())) {
                    submit();
                } else {
                    AppUtil.showShortToastRes(R.string.tip_device_name_empty);
                }
                break;
            case R.id.iv_check_box:
                checkBox.setSelected(!checkBox.isSelected());
                break;
            default:
                break;
        }

    }

    /**
     * Shows the id and picture of addDevInfo, using devPicUrl and falling back to the icon URL
     * when it is null. It then hides the free-cloud view and runs the cloud check again for this
     * device.
     */
    private void updateDeviceView() {

        // 刷新设备的明细信息
        if (addDevInfo != null) {
            deviceIdText.setText(getString(R.string.txt_home_device_set_id)+": "+addDevInfo.device_id);
            if (addDevInfo.devPicUrl != null) {
                ImageLoader.setViewImage(UrlUtil.buildImageUrl(addDevInfo.devPicUrl), deviceIcon);
            } else {
                ImageLoader.setViewImage(UrlUtil.buildImageUrl(addDevInfo.iconUrl()), deviceIcon);
            }
        }

        // 免费云服务
        freeCloudView.setVisibility(View.GONE);

        checkCloudService();
    }

    private void submit() {
        requestDeviceAdd();
    }

    /**
     * Enables cloud service for the device. Whatever the result, it then dismisses the loading
     * dialog, posts event 308 and continues to doAddDevice, waiting for the keyboard to close
     * first.
     */
    private void retryBindDevice() {

        CloudUrlBuilder.enableCloudService(addDevInfo.device_id, 0, 1, 1,
                1, new CloudUrlBuilder.CloudServiceCallback() {
                    @Override
                    public void onResult(int result, JSONObject json) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        EventBus.post(new EventMessage(308));
                        if (!isLightStatusBar) {
                            doAddDevice();
                        }else {
                            hideKeyboard();
                            handler.sendEmptyMessageDelayed(messageWhat, 100);
                        }
                    }
                });
    }

    /**
     * Cloud status -3, -2, -1 and 0 open the trial subscribe page, and any other status opens the
     * order list in the in-app browser. For the trial URL, status 0 passes 1 as the first option
     * and the others pass 0; a device type of 36 passes 0 as the second option and other types
     * pass 1.
     */
    private void openSubscribeOrWeb(boolean isType36) {
        // 处理订阅流程
        int type = LoginManager2.getCloudStatus();
        if (type == -2 || type == -1 || type == 0 || type == -3) {
            // 试用
            Intent intent = new Intent(context, SubscribeLeadActivityNew.class);
            intent.putExtra("trialurl", ApiEndpoints.subscribeUrlWithOptions(type == 0 ? 1 : 0,isType36 ? 0 : 1));
            context.startActivity(intent);
        } else {
            // 打开 cloud web
            Intent intent = new Intent(getContext(), WebActivity.class);
            intent.putExtra("extra_fragment", BrowserFragment.class);
            intent.putExtra("load_url", ApiEndpoints.orderListUrl());
            getContext().startActivity(intent);
        }
    }

    private void doAddDevice() {

        // Subscription brands look up the device type, open a subscribe or order page and close
        // this page, instead of going on with the add flow.
        if (AppConfig.isSubscriptionBrand()) {
            // Only the first entry of "data" is read. A missing or empty array, or a null json,
            // throws into the empty catch, so no subscribe or web page opens, but closePage
            // still runs.
            DeviceRequests.getDeviceStatusList(addDevInfo.device_id, new HttpCallbacks.HttpResultListener() {
                @Override
                public void onHttpResult(int status, JSONObject json) {
                    try {
                        JSONArray array = json.getJSONArray("data");

                        JSONObject deviceStatus = array.getJSONObject(0);
                        int type = deviceStatus.getInt("device_type");
                        openSubscribeOrWeb(type==36);
                    } catch (Exception e) {


                    }
                    closePage();
                }
            });
        } else {
            Logger.logLocation();
            // 更新添加 ignore 设备列表
            notifyActivityDeviceInfo();

            // The activity hands back the first device still pending. Null means none is left, so
            // the flow ends here.
            AddDevInfo nextDev = obtainActivityDevInfo();
            if (nextDev == null) {

                int kit_type_bit = addState.kit_type_bit;
                // A kit_type_bit with value 1 set marks a magic kit, and one with value 2 set
                // marks a cube kit. For example, 2 gives 2 & 2 != 0, so either kind goes to
                // PlatformDevAddFragment.
                boolean isMagicKit = ((kit_type_bit & 1) != 0);
                boolean isCubeKit = ((kit_type_bit & 2) != 0);

                if (isCubeKit || isMagicKit) {
                    startFragment(PlatformDevAddFragment.newInstance(addState), true);
                } else {
                    if (AppConfig.isMainBrand()) {
                        // For the main brand, the physical ids of ignored devices with
                        // trialDuration 6 are joined with "-" between them, in HashMap order. For
                        // example, ids A and B build "A-B-", and the trailing dash is cut to give
                        // "A-B".
                        HashMap<String, AddDevInfo> mList =  ((AddDeviceActivity)getActivity()).getIgnoredDevices();
                        StringBuffer sellectList = new StringBuffer();
                        Iterator iterator = mList.values().iterator();
                        while (iterator.hasNext()) {
                            AddDevInfo info = (AddDevInfo) iterator.next();
                            if (info.trialDuration == 6) {
                                sellectList.append(info.physicalId);
                                sellectList.append("-");
                            }
                        }
                        String idstring = sellectList.toString();
                        // A non-empty id list opens the finish page with finish type 6 and also
                        // the cloud service page for those ids; an empty list opens the plain
                        // finish page.
                        if (idstring.length() > 0) {
                            idstring = idstring.substring(0,idstring.length()-1);
                            startFragment(FinishFragment.newInstanceWithFinishType(addState, 6), true);
                            WebNavigator.openCloudServiceFormatted(getActivity(), idstring);
                        } else {
                            startFragment(FinishFragment.newInstance(addState), true);
                        }
                    } else {
                        startFragment(FinishFragment.newInstance(addState), true);
                    }
                }

            } else {
            // Another device is still pending, so a tip is shown and that device is loaded into
            // this screen with a cleared name field, ready to be named next.
            DialogUtils.showResMessage(context, R.string.dlg_add_device_tips, R.string.ok);
            hideKeyboard();
            addDevInfo = nextDev;
            deviceNameEdit.setText("");
            deviceNameEdit.requestFocus();
            updateDeviceView();
        }
        }

    }

    /**
     * Hides the soft keyboard attached to the name field's window.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(deviceNameEdit.getWindowToken(), 0);

    }

    /**
     * Adds the current device to the activity's ignored-device list, which the main-brand branch
     * of doAddDevice reads afterwards.
     */
    private void notifyActivityDeviceInfo() {
        Logger.logLocation();
        ((AddDeviceActivity)getActivity()).addIgnoredDevice(addDevInfo);
    }

    /**
     * Hides the keyboard, shows the loading dialog and sends a one-device JSON array. The callback
     * then chooses between cloud binding, direct completion and failure.
     */
    private void requestDeviceAdd() {
        hideKeyboard();
        loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
        DeviceManager.getInstance().addDevice(addState.is_new_platform_dev,
                buildDeviceJson(), new DeviceManager.DeviceAddCallback() {
            @Override
            public void onResult(int result, List<DeviceManager.DeviceAddResult> resultList, JSONObject json) {

                Logger.info("json = " + json.toString());

                if (ResultUtils.isSuccess(result)) {
                    EventBus.post(new EventMessage(308));
                    // Cloud binding runs only when the free-cloud option is shown and still
                    // checked; in that case retryBindDevice dismisses the dialog itself.
                    if (freeCloudView.getVisibility() == View.VISIBLE && checkBox.isSelected()) {
                        retryBindDevice();
                    } else {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        // Above API level 29 the add continues at once. On older levels it waits
                        // for the keyboard to close, polling through the handler while it is still
                        // up.
                        if (Build.VERSION.SDK_INT > 29) {
                            doAddDevice();
                            hideKeyboard();
                        } else {
                            if (!isLightStatusBar) {
                                doAddDevice();
                            }else {
                                hideKeyboard();
                                handler.sendEmptyMessageDelayed(messageWhat, 100);
                            }
                        }

                    }
                } else {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    AppUtil.showShortToastRes(R.string.operate_failed);
                    // The next button is enabled again after a failure, so the user can retry.
                    nextButton.setEnabled(true);
                }

            }
        });
    }

    /**
     * Builds a JSON array holding one object with the physical id, name, time zone and password.
     * If building that object throws, the array stays empty and "[]" is sent.
     */
    private String buildDeviceJson() {

        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject deviceJson = new JSONObject();
            deviceJson.put("physical_id", addDevInfo.device_id);
            deviceJson.put("device_name", deviceNameEdit.getText().toString());
            deviceJson.put("time_zone", getTimeZoneString());
            deviceJson.put("local_pwd", getPassword());

            jsonArray.put(deviceJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    /**
     * Sets the flag on the shared add state only; it does not show the free-cloud view.
     */
    private void markFreeCloudService() {
        addState.free_cloud_service = true;
    }

    private void checkCloudService() {

        // Only addType 4 queries the cloud. The first returned device qualifies when support_cvr
        // is 1 and status is 0, provided this device's trialDuration is not 6.
        if (addState.addType == 4) {

            CloudUrlBuilder.queryCloudDevices(addDevInfo.device_id, new CloudUrlBuilder.CloudDeviceCallback() {
                @Override
                public void onResult(int result, List<CloudDeviceItem> deviceItemList, String url) {
                    if (ResultUtils.isSuccess(result) && !AppUtils.isListEmpty(deviceItemList)) {
                        CloudDeviceItem item = deviceItemList.get(0);
                        if (item.support_cvr == 1 && item.status == 0 && addDevInfo.trialDuration != 6) {
                            markFreeCloudService();
                        }
                    }
                }
            });
        }


    }

    /**
     * The device is stored under "extra_add_dev_info", which is the key onCreate reads back.
     */
    public static DeviceNameFragment newInstance(AddDevState addState, AddDevInfo addDevInfo) {
        Logger.logLocation();
        DeviceNameFragment fragment = new DeviceNameFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", addState);
        bundle.putParcelable("extra_add_dev_info", addDevInfo);
        fragment.setArguments(bundle);
        return fragment;
    }

    private AddDevInfo obtainActivityDevInfo() {

        // Casts the host to AddDeviceActivity, so this fragment has to be hosted by that activity.
        return ((AddDeviceActivity)getActivity()).getFirstPendingDevice();
    }

    private String getPassword() {
        String pass = passwordEdit.getText().toString();
        // An empty password is replaced by a random one, which the device's settings can change.
        if (TextUtils.isEmpty(pass)) {
            return getLocalPassword();
        }
        // A non-empty password is encoded with FileNameUtil.encodePassword before it goes into the
        // request.
        return FileNameUtil.encodePassword(pass);
    }

    // 处理时区数据
    private String getTimeZoneString() {
        // An empty string is sent while no time zone has been matched.
        if (timeZoneItem == null) {
            return "";
        } else {
            return timeZoneItem.getTimezone();
        }
    }


}
