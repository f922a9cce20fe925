/*
 * Edits one value, chosen by the type argument: a device name (0), a device password (1), an
 * access item name (240) or an access item password (241). initView sets the input up as a name or
 * password field. The TextWatcher enables submit only for non-empty text, and the submit button or
 * the IME done action sends the trimmed text to submitInput, which picks a request per type. Every
 * request reports to ModifyResultCallback. It stops the button's loading state and, for 0 and 240,
 * updates the cached items, posts EventMessage 8, sets RESULT_OK and finishes. Type and items come
 * from the arguments read in onCreate.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.FileNameUtil;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ModifyInfoFragment extends BaseFragment {

    private InputEditTextView inputView;

    private LoadingBtn submitButton;

    /**
     * Both come from the arguments. deviceItem is used by every type, since access requests also
     * go through setHubDevice on it. accessItem is read only for types 240 and 241.
     */
    private DeviceItem deviceItem;
    private AccessItem accessItem;
    private int type;

    /**
     * Assigned in initData; only the non-hub branch of submitDeviceName uses it.
     */
    protected DeviceManager deviceManager;

    /**
     * Types 0 and 1 take the device's name and 240 and 241 the access item's name; any other type
     * gives null. initView calls it only for types 0 and 240.
     */
    private String getDefaultName() {
        switch (type) {
            case 0:
            case 1:
                return deviceItem.device_name;
            case 240:
            case 241:
                return accessItem.device_name;
        }
        return null;
    }

    public static ModifyInfoFragment newInstance(int type, DeviceItem deviceItem, AccessItem accessItem) {
        ModifyInfoFragment fragment = new ModifyInfoFragment();

        Bundle data = new Bundle();
        data.putInt("type", type);
        data.putSerializable("device_item", deviceItem);
        data.putSerializable("access_item", accessItem);
        fragment.setArguments(data);

        return fragment;
    }

    /**
     * Carries the submitted value so that a successful result can write it into the cached item;
     * the same class serves all four submit paths.
     */
    class ModifyResultCallback implements ApiCallbacks.ResultCallback {
        final String newName;

        public ModifyResultCallback(String newName) {
            this.newName = newName;
        }

        @Override
        public void onResult(int result) {
            // Returns before touching any view once the fragment is inactive, so the button is not
            // stopped in that case.
            if (!isActive()) return;

            submitButton.stopLoading();
            if (ResultUtils.isSuccess(result)) {
                AppUtil.showShortToastRes(R.string.tip_success);
                switch (type) {
                    case 0:
                        deviceItem.device_name = newName;
                        // The cache update and the event are posted 200 ms later on inputView,
                        // while hiding the keyboard, setting the result and finishing run at once.
                        inputView.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                DeviceManager.getInstance().updateDevice(deviceItem, null);
                                // For device types 31 and 29, also loads the device named by
                                // hub_id and copies the new name into its passive_device entry
                                // with the same channel_id, saving that device once and stopping
                                // at the first match.
                                if (deviceItem.type() == 31 || deviceItem.type() == 29) {
                                    DeviceManager.getInstance().getDevice(deviceItem.hub_id, new DeviceManager.DeviceCallback() {
                                        @Override
                                        public void onDeviceLoaded(DeviceItem devItem) {
                                            for (int i = 0; devItem.passive_device != null && i < devItem.passive_device.size(); i++) {
                                                AccessItem accessItem = devItem.passive_device.get(i);
                                                if (accessItem.channel_id == deviceItem.channel_id) {
                                                    accessItem.device_name = deviceItem.device_name;
                                                    DeviceManager.getInstance().updateDevice(devItem, null);
                                                    break;
                                                }
                                            }
                                        }
                                    });
                                }
                                // Posted with code 8 and the renamed device, the same code type
                                // 240 uses for the access item.
                                EventBus.post(new EventMessage(8, deviceItem));
                            }
                        }, 200);
                        toggleKeyboard();
                        setActivityResult(Activity.RESULT_OK);
                        ModifyInfoFragment.this.finish();
                        break;

                    case 240:
                        accessItem.device_name = newName;
                        // Copies the new access name into the passive_device entry of deviceItem
                        // whose physical_id matches, then updates the cache once.
                        for (int i = 0; deviceItem.passive_device != null && i < deviceItem.passive_device
                                .size(); i++) {
                            AccessItem accessItem = deviceItem.passive_device.get(i);
                            if (ModifyInfoFragment.this.accessItem.physical_id.equals(accessItem.physical_id)) {
                                accessItem.device_name = ModifyInfoFragment.this.accessItem.device_name;
                                DeviceManager.getInstance().updateDevice(deviceItem, null);
                                break;
                            }
                        }

                        // Posted after the cache loop whether or not any entry matched
                        // physical_id.
                        EventBus.post(new EventMessage(8, ModifyInfoFragment
                                .this.accessItem));
                        toggleKeyboard();
                        setActivityResult(Activity.RESULT_OK);
                        finish();
                        break;

                    // Password types only finish: no cache change, no event and no activity
                    // result.
                    case 241:
                    case 1:
                        finish();
                        break;
                }
            } else {
                // On failure the fragment stays open with the text intact, so the user can retry;
                // loading was already stopped above.
                showToast(ResultUtils.getErrorMessage(result));
            }
        }
    }

    /**
     * Shows and then hides the soft keyboard on inputView's window; success paths call it before
     * finishing.
     */
    private void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService (Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputView, InputMethodManager.SHOW_FORCED);
        imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
    }

    /**
     * Sends a one-element access array built by buildAccessJson against the parent deviceItem.
     */
    private void submitAccessName(final String newName) {
        submitButton.startLoading();
        DeviceRequests.setHubDevice(deviceItem, buildAccessJson(newName), new ModifyResultCallback(newName));
    }

    /**
     * Uses the same builder as the name path; for type 241 buildAccessJson keeps the current name
     * and puts the encoded password in "local_pwd".
     */
    private void submitAccessPassword(final String newPwd) {
        submitButton.startLoading();
        DeviceRequests.setHubDevice(deviceItem, buildAccessJson(newPwd), new ModifyResultCallback(newPwd));
    }

    /**
     * Device types 31 and 29 are renamed through setHubRelations, using hub_id and hub_type with a
     * one-element JSON array; all other devices go through DeviceManager.setDeviceName.
     */
    private void submitDeviceName(final String newName) {
        submitButton.startLoading();
        if (deviceItem.type() == 31 || deviceItem.type() == 29) {
            DeviceRequests.setHubRelations(deviceItem.hub_id, deviceItem.hub_type, buildDeviceJson(newName), new
                    ModifyResultCallback(newName));
        } else {
            deviceManager.setDeviceName(deviceItem, newName, new ModifyResultCallback(newName));
        }
    }

    private void submitLocalPassword(final String newPwd) {
        submitButton.startLoading();
        // The password is sent encoded with FileNameUtil.encodePassword. The callback gets the raw value,
        // but type 1 ignores it.
        DeviceRequests.setDeviceStringValue(deviceItem, "local_pwd", FileNameUtil.encodePassword
                (newPwd), new ModifyResultCallback(newPwd));
    }

    /**
     * Builds an array with one object of physical_id, channel_id and use_on, plus fields set by
     * type. For 240 that adds "device_name" with newName. For 241 it adds the current name and the
     * encoded password. Any other type adds neither. If a put throws, the exception is printed and
     * "[]" is returned.
     */
    private String buildAccessJson(final String newName) {
        JSONArray accessArray = new JSONArray();
        try {
            JSONObject itemObj = new JSONObject();
            itemObj.put("physical_id", accessItem.physical_id);
            itemObj.put("channel_id", accessItem.channel_id);
            itemObj.put("use_on", accessItem.use_on);

            switch (type) {
                case 240:
                    itemObj.put("device_name", newName);
                    break;

                case 241:
                    itemObj.put("device_name", accessItem.device_name);
                    itemObj.put("local_pwd", FileNameUtil.encodePassword(newName));
                    break;
            }

            accessArray.put(itemObj);
        } catch (Exception e) { e.printStackTrace(); }

        return accessArray.toString();
    }

    /**
     * One-element array with the device's physical_id and channel_id and the new name; it is used
     * only by the hub branch of submitDeviceName.
     */
    private String buildDeviceJson(String newName) {
        JSONArray deviceArray = new JSONArray();
        try {
            JSONObject itemObj = new JSONObject();
            itemObj.put("physical_id", deviceItem.physical_id);
            itemObj.put("channel_id", deviceItem.channel_id);
            itemObj.put("device_name", newName);

            deviceArray.put(itemObj);
        } catch (Exception e) { e.printStackTrace(); }

        return deviceArray.toString();
    }

    /**
     * Types other than 0, 1, 240 and 241 leave the title unset.
     */
    @Override
    protected void initData(Bundle savedInstanceState) {
        switch (type) {
            case 0:
                setTitleRes(R.string.txt_device_name);
                break;

            case 240:
                setTitleRes(R.string.title_modify_access_name);
                break;

            case 241:
                setTitleRes(R.string.title_modify_access_password);
                break;

            case 1:
                setTitleRes(R.string.title_modify_dev_password);
                break;
        }

        deviceManager = DeviceManager.getInstance();
    }

    @Override
    protected void initView() {
        inputView = (InputEditTextView) findViewById(R.id.edit_new_name);
        submitButton = (LoadingBtn) findViewById(R.id.btn_sumbit);
        // Stays disabled until the TextWatcher sees non-empty text.
        submitButton.setEnabled(false);
        // Password types get a masked input and start empty; name types are prefilled with the
        // current name.
        if (type == 1 || type == 241) {
            inputView.setHint(getString(R.string.txt_start_register_edithint_pwd));
            inputView.getEditText().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (type == 0 || type == 240) {
            inputView.setHint(getString(R.string.title_modify_device));
            inputView.setText(getDefaultName());
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the trimmed text; the watcher keeps the button disabled while that would
                // be empty.
                String newName = inputView.getText().toString().trim();
                submitInput(newName);
            }
        });

        inputView.addTextChangedListener(textWatcher);
        inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Hides the keyboard, ignores empty text, and returns submitInput's true to
                // consume the done action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    // 隐藏软键盘
                    InputMethodManager imm = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
                                0);
                    }

                    String newName = inputView.getText().toString().trim();
                    if (TextUtils.isEmpty(newName)) {
                        return false;
                    }

                    return submitInput(newName);
                }
                return false;
            }
        });
    }

    /**
     * Works on trimmed text. Input starting with "_" is cleared; otherwise the button is enabled
     * only when text remains. Example: "  " trims to empty and disables it, and "_a" is cleared.
     */
    final TextWatcher textWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            String nameNormal = s.toString().trim();
            if (nameNormal.startsWith("_")) {
                inputView.setText("");
            } else {
                submitButton.setEnabled(!TextUtils.isEmpty(nameNormal));
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    };


    /**
     * Always returns true, even for a type that matches no case and sends nothing.
     */
    protected boolean submitInput(String newName) {
        switch (type) {
            case 0:
                submitDeviceName(newName);
                break;

            case 240:
                submitAccessName(newName);
                break;

            case 241:
                submitAccessPassword(newName);
                break;

            case 1:
                submitLocalPassword(newName);
                break;
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // type defaults to 0 when missing; both items are cast from their serialized arguments.
        type = intFromArguments("type", 0);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        accessItem = (AccessItem) serializeFromArguments("access_item");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_set_modify, null);
    }
}
