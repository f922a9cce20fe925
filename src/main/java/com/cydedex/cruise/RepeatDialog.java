/*
 * Lets the user pick any of seven repeat options, held as a bit mask in which bit i matches
 * checkbox i. The constructor stores the starting mask, and onCreate lays out the dialog and ticks
 * the boxes from that mask. Confirm builds a new mask from the boxes and passes it to the
 * listener, while Cancel only closes the dialog.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.cydedex.R;
import com.cydedex.support.util.AppUtils;

import java.util.ArrayList;

public class RepeatDialog extends Dialog implements View.OnClickListener {

    /**
     * Filled in initCheckBoxes in bit order, so list index i is bit i of the mask.
     */
    ArrayList<CheckBox> checkBoxes = new ArrayList<>();

    private int selectedMask;
    private OnRepeatSelectedListener listener;

    public RepeatDialog(Context context, int selectedMask, OnRepeatSelectedListener listener){
        super(context, R.style.Theme_Light_NoTitle_Dialog);
        // A negative mask is treated as nothing selected.
        if(selectedMask < 0){
            selectedMask = 0;
        }
        this.selectedMask = selectedMask;
        this.listener = listener;
    }

    public void bindClickListeners() {
        findViewById(R.id.mTvCancel).setOnClickListener(this);
        findViewById(R.id.mTvConfirm).setOnClickListener(this);
    }
    public void initCheckBoxes(){
        CheckBox mCheckBox0 = (CheckBox)findViewById(R.id.mCheckBox0);
        CheckBox mCheckBox1 = (CheckBox)findViewById(R.id.mCheckBox1);
        CheckBox mCheckBox2 = (CheckBox)findViewById(R.id.mCheckBox2);
        CheckBox mCheckBox3 = (CheckBox)findViewById(R.id.mCheckBox3);
        CheckBox mCheckBox4 = (CheckBox)findViewById(R.id.mCheckBox4);
        CheckBox mCheckBox5 = (CheckBox)findViewById(R.id.mCheckBox5);
        CheckBox mCheckBox6 = (CheckBox)findViewById(R.id.mCheckBox6);
        // Clears the list first, so a second call does not add the boxes twice.
        checkBoxes.clear();
        checkBoxes.add(mCheckBox0);
        checkBoxes.add(mCheckBox1);
        checkBoxes.add(mCheckBox2);
        checkBoxes.add(mCheckBox3);
        checkBoxes.add(mCheckBox4);
        checkBoxes.add(mCheckBox5);
        checkBoxes.add(mCheckBox6);
        for(int i = 0; i< checkBoxes.size(); i++){
            CheckBox checkBox = checkBoxes.get(i);
            // Box i is ticked when bit i of selectedMask is set. For example, mask 5 ticks boxes 0
            // and 2.
            checkBox.setChecked(AppUtils.isBitSet(selectedMask,i));
        }

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.mTvCancel:
                dismiss();
                break;
            case R.id.mTvConfirm:
                // The dialog closes before the listener runs. The mask comes from the boxes'
                // current state, so boxes 1 and 3 ticked give 2 | 8 = 10. selectedMask itself is
                // not updated.
                dismiss();
                int tempSelectedMask = 0;
                for(int i = 0; i<7; i++){
                    if(checkBoxes.get(i).isChecked()){
                        // 1L << i is a long that |= narrows back to int. With i below 7 no bits
                        // are lost.
                        tempSelectedMask |= 1L<<i;
                    }
                }
                listener.onRepeatSelected(tempSelectedMask);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cruise_repeat);
        Window window = getWindow();
        // Removes the window padding and makes the dialog full width and as tall as its content,
        // pinned to the bottom of the screen.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width  = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);
        window.setGravity(Gravity.BOTTOM);
        // The boxes are set up after setContentView, because findViewById needs the layout to be
        // in place.
        initCheckBoxes();
        bindClickListeners();
    }

    /**
     * Receives the confirmed mask. It is called only from Confirm.
     */
    public interface OnRepeatSelectedListener{
        void onRepeatSelected(int selectedMask);
    }
}
