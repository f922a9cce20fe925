/*
 * Lets the user edit the name of one irrigation hole. newInstance packs the device, accessory and
 * hole into the arguments, and onCreate reads them back. initViews prefills the input with the
 * hole's current name, then wires a text watcher, the submit button and the keyboard Done action
 * to submitName. initViews reads hole.name, so the hole argument must already be loaded from the
 * arguments.
 */
package com.cydedex.ui.sensor.irrigation;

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
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.HoleItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

/**
 * 灌溉孔位名称修改
 */
public class IrrigationHoleRenameFragment extends BaseFragment {

    /**
     * Hole being renamed; its current name prefills the input field.
     */
    private HoleItem hole;

    private DeviceItem device;

    private AccessItem access;
    /**
     * Shared DeviceManager instance, obtained in onInit.
     */
    protected DeviceManager dataManager;

    private InputEditTextView nameInput;
    private LoadingBtn submitButton;

    /**
     * The argument keys used here must match the ones read back in onCreate; all three objects
     * travel as Serializable values.
     */
    public static IrrigationHoleRenameFragment newInstance(DeviceItem deviceItem, AccessItem access, HoleItem hole) {
        Bundle args = new Bundle();
        IrrigationHoleRenameFragment fragment = new IrrigationHoleRenameFragment();
        args.putSerializable("device_item", deviceItem);
        args.putSerializable("extra_access_item", access);
        args.putSerializable("extra_hole_item", hole);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        setTitle(R.string.txt_hole_name);
        dataManager = DeviceManager.getInstance();
    }

    /**
     * Keeps the submit button in step with the typed text; it is attached only after the prefill
     * in initViews.
     */
    final TextWatcher nameWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String name = s.toString().trim();
            // After trimming, a name with a leading underscore (for example " _a") empties the
            // field instead of just toggling the button.
            if (name.startsWith("_")) {
                nameInput.setText("");
            } else {
                // Whitespace-only input such as "   " trims to empty, so the button is disabled.
                submitButton.setEnabled(!TextUtils.isEmpty(name));
            }
        }
    };

    @Override
    protected void initViews() {
        nameInput = (InputEditTextView) findView(R.id.edit_new_name);
        submitButton = (LoadingBtn) findView(R.id.btn_sumbit);
        // The name is set before the watcher is attached, so the prefilled name leaves the button
        // disabled until the user edits the text.
        submitButton.setEnabled(false);
        nameInput.setHint(getString(R.string.txt_hole_name));
        nameInput.setText(hole.name);
        // Plain single-class text input, with no number or password variation.
        nameInput.getEditText().setInputType(InputType.TYPE_CLASS_TEXT);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameInput.getText().toString().trim();
                submitName(name);
            }
        });

        nameInput.addTextChangedListener(nameWatcher);


        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {

                // Only the Done action is handled: it hides the soft keyboard if the input method
                // is active, then submits a non-empty trimmed name; any other case returns false,
                // so default handling continues.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                    }
                    String name = nameInput.getText().toString().trim();
                    if (!TextUtils.isEmpty(name)) {
                        return submitName(name);
                    }
                }
                return false;
            }
        });
    }

    /**
     * 提交名字
     * @param name hole name
     */
    private boolean submitName(String name) {
        // Shows the loading state on the submit button; the false return is passed straight back
        // by the editor-action listener.
        submitButton.startLoading();
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keys match those written in newInstance.
        device = (DeviceItem) serializeFromArguments("device_item");
        access = (AccessItem) serializeFromArguments("extra_access_item");
        hole = (HoleItem) serializeFromArguments("extra_hole_item");
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflated without a parent view.
        return inflater.inflate(R.layout.fragment_set_modify, null);
    }
}
