/*
 * Lets the user enter a group name, pre-filled from the old name passed in the arguments. A
 * changed name is reported by posting event 335 with the new text, and then the screen goes back.
 * Focus and the soft keyboard are forced on in initData, and the keyboard is hidden again when the
 * view is destroyed.
 */
package com.cydedex.ui.homedevice.group;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.cydedex.R;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.TitleBarFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.widget.InputEditTextView;

public class GroupNameFragment extends TitleBarFragment {

    private String oldName;

    private InputEditTextView nameInput;

    public static GroupNameFragment newInstance(String name) {
        GroupNameFragment fragment = new GroupNameFragment();
        Bundle args = new Bundle();
        args.putString("extra_old_group_name", name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onLeftClick() {
        goBack();
    }

    @Override
    protected void onRightClick() {
        // Only the emptiness check uses trim, so whitespace-only input is rejected. The untrimmed
        // text is what gets compared and posted, so " Den " counts as different from "Den" and is
        // sent with its spaces.
        String name = nameInput.getText().toString();
        if (!TextUtils.isEmpty(name.trim())) {
            // An event goes out only when there was no old name or the text differs from it; an
            // unchanged name just goes back silently.
            if (TextUtils.isEmpty(oldName) || !name.equals(oldName)) {
                EventMessage message = new EventMessage(335);
                message.obj = name;
                EventBus.post(message);
                goBack();
            } else {
                goBack();
            }

        } else {
            AppUtil.showShortToastRes(R.string.tip_not_null);
        }
    }

    @Override
    protected void initData(Bundle savedInstance) {
        setTitle(R.string.txt_group_name);
        oldName = stringFromArguments("extra_old_group_name");
        // nameInput must already be set by findViews when this runs.
        EditText editText = nameInput.getEditText();
        if (!TextUtils.isEmpty(oldName)) {
            editText.setText(oldName);
        }

        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();
        // SOFT_INPUT_STATE_ALWAYS_VISIBLE asks the window to show the keyboard with the focused
        // field. onDestroyView hides it again on the way out.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Override
    protected void findViews() {
        nameInput = (InputEditTextView) findViewById(R.id.item_group_name);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(nameInput.getEditText().getWindowToken(), 0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the edit text's window token so the keyboard does not stay open over the previous
        // screen.
        hideKeyboard();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.group_fragment_name, null);
    }
}
