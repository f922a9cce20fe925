/*
 * A bottom-sheet fragment that reports the user's choice through OnActionListener as an integer
 * code: 0 for the take-photo item, 1 for the select-picture item, 2 whenever its view is
 * destroyed. initView wires the container and the three item views to one click handler. onStart
 * anchors the window to the bottom and applies the BottomDialog animation style.
 */
package com.cydedex.ui.photo;

import android.view.Gravity;
import android.view.View;

import com.cydedex.R;
import com.cydedex.library.base.PlayFragment;

/**
 * 选择拍照或者选择相册
 */
public class PhotoSheetDialog extends PlayFragment implements View.OnClickListener {

    private View containerView;
    private View takePhotoView;
    private View selectPictureView;
    private View cancelView;

    private OnActionListener listener;

    @Override
    protected boolean isImmersionBarEnabled() {
        return false;
    }

    @Override
    protected int setLayoutId() {
        return R.layout.fragment_face_action_sheet_select;
    }

    @Override
    protected void initView() {
        super.initView();

        // Views are looked up in mRootView after super.initView, and all four clicks go to this
        // fragment.
        containerView = mRootView.findViewById(R.id.item_container);
        takePhotoView = mRootView.findViewById(R.id.item_take_photo);
        selectPictureView = mRootView.findViewById(R.id.item_select_picture);
        cancelView = mRootView.findViewById(R.id.item_cancel);

        containerView.setOnClickListener(this);
        takePhotoView.setOnClickListener(this);
        selectPictureView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A tap on the container itself closes the sheet. The listener then gets only the
            // teardown code 2.
            case R.id.item_container:
                dismiss();
                break;

            // An item tap sends its code before dismissing. The listener therefore gets 0 or 1
            // first, then 2 from onDestroyView when the view goes away.
            case R.id.item_take_photo:
                if (null != listener) {
                    listener.onAction(0);
                }
                dismiss();
                break;

            case R.id.item_select_picture:
                if (null != listener) {
                    listener.onAction(1);
                }
                dismiss();
                break;

            case R.id.item_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This runs on every teardown, including cancel and outside taps. The listener must be set
        // before the sheet is shown to receive it.
        if (null != listener) {
            listener.onAction(2);
        }
    }

    public void setListener(OnActionListener onActionListener) {
        this.listener = onActionListener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Gravity and window animation are applied again on every onStart, not once in initView.
        mWindow.setGravity(Gravity.BOTTOM);
        mWindow.setWindowAnimations(R.style.BottomDialog);
    }

    public interface OnActionListener {
        void onAction(int action);
    }
}
