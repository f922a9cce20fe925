/*
 * Shows the contact email screen. It prefills the stored contact email and opens
 * ContactEmailCodeActivity from the send-code link. Unticking the agreement box raises a
 * confirmation dialog: OK keeps the box unticked, and Cancel ticks it again. The fragment also
 * listens on the event bus and calls reloadData when message 421 arrives.
 */
package com.cydedex.ui.settings.userinfos;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.LoadingBtn;

public class UpdateContactEmailFragment extends BaseFragment implements View.OnClickListener {
    private TextView sendCodeView;
    private InputEditTextView codeInput;
    private InputEditTextView emailInput;
    private LoadingBtn submitButton;
    private CheckBox agreeCheckBox;
    private LinearLayout agreeLayout;
    private TextView expireText;
    /**
     * Created the first time the box is unticked and reused after that, so the window styling
     * below runs only once.
     */
    private AlertDialog confirmDialog = null;

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        // The layout is inflated without a parent, so the root's layout_ attributes in the XML are
        // not resolved against a container here.
        View rootView = inflater.inflate(R.layout.fragment_updata_contact_email, null);
        return rootView;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(R.string.contactemail);
    }

    @Override
    protected void initViewsAndEvents() {
        agreeCheckBox=(CheckBox) findView(R.id.cb);
        emailInput=(InputEditTextView) this.findView(R.id.iet_email);
        codeInput=(InputEditTextView) this.findView(R.id.iet_code);
        sendCodeView=(TextView) this.findView(R.id.tv_sendcode);
        sendCodeView.setOnClickListener(this);
        submitButton=(LoadingBtn) this.findView(R.id.lb_submit);
        submitButton.setOnClickListener(this);
        // Starts disabled, so the submit branch of onClick cannot run while the button stays this
        // way.
        submitButton.setEnabled(false);
        agreeLayout=(LinearLayout) findView(R.id.ll_agree);
        expireText=(TextView) findView(R.id.tv_expire);
        agreeCheckBox=(CheckBox) findView(R.id.cb);
        // Only unticking opens the dialog. Ticking, including the setChecked(true) from the
        // dialog's cancel button, reaches this listener with isChecked true and does nothing.
        agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked){
                showConfirmDialog();
                }
            }
        });
        emailInput.setText(LoginManager2.getContactEmail());
    }

    @Override
    protected boolean useEventBus() {
        // Returns true so that event bus messages reach onEventMessage below; the reload on 421
        // relies on it.
        return true;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.lb_submit:
                String codeText = codeInput.getEditText().getText().toString().trim();
                break;
            case R.id.tv_sendcode:
                openPage(ContactEmailCodeActivity.class);
                break;
        }
    }

    @Override
    protected void onEventMessage(EventMessage em) {
        // Only what == 421 is handled; any other message value passes through the switch with no
        // effect.
        switch (em.what) {
            case 421:
                reloadData();
                break;
        }
    }


    private void showConfirmDialog(){
        LayoutInflater mLayoutInflater = getLayoutInflater();
        // A new view is inflated on every call, but only the one from the first call becomes the
        // dialog content. The buttons on screen therefore keep the listeners bound during that
        // first call, which work through the fields rather than local state.
        final View confirmDialogView = LayoutInflater.from(getContext()).inflate(R.layout.layout_dialog_contact_email_updata, null);
        if (confirmDialog == null) {
            confirmDialog = new AlertDialog.Builder(getContext()).create();
            // show() has to come first: AlertDialog installs its own layout when it is first
            // shown, and the setContentView call after it replaces that layout with the custom
            // view.
            confirmDialog.show();

            confirmDialog.setCancelable(true);
            Window window = confirmDialog.getWindow();
            // An empty drawable makes the window background transparent, so only the custom
            // layout's own background is drawn.
            BitmapDrawable emptyDrawable = new BitmapDrawable();
            window.setBackgroundDrawable(emptyDrawable);
            WindowManager.LayoutParams param = confirmDialog.getWindow().getAttributes();
            // Wrap-content sizing fits the window to the inflated layout instead of the default
            // dialog width.
            param.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            param.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            window.setAttributes(param);
            window.setContentView(confirmDialogView);
        } else {
            confirmDialog.show();
        }

        TextView okbtn = (TextView) confirmDialogView.findViewById(R.id.tv_ok);
        TextView cancelbtn = (TextView) confirmDialogView.findViewById(R.id.tv_cancel);

        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK only dismisses, leaving the box unticked and the change accepted.
                confirmDialog.dismiss();
            }
        });

        cancelbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Re-ticking before dismissing undoes the change; the checked listener sees true
                // and does not reopen the dialog.
                agreeCheckBox.setChecked(true);
                confirmDialog.dismiss();
            }
        });
    }

}
