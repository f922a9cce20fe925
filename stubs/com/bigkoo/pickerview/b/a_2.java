package com.bigkoo.pickerview.b;

import android.content.Context;

import com.bigkoo.pickerview.d.e_2;
import com.bigkoo.pickerview.view.TimePickerView;

/**
 * Stand-in for Android-PickerView's TimePickerBuilder (the library is not served by a registry;
 * the code names it a_2 with these setters): for_ = cancel text, case_ = confirm text,
 * new_ = whether the wheels wrap around, try_ = confirm text colour, if_ = cancel text colour,
 * do_ = build the picker.
 */
public class a_2 {

    final Context context;
    final e_2 listener;
    String cancelText = "Cancel";
    String submitText = "OK";
    boolean cyclic;
    int submitColor = 0xff057dff;
    int cancelColor = 0xff057dff;

    public a_2(Context context, e_2 listener) {
        this.context = context;
        this.listener = listener;
    }

    public a_2 for_(String text) {
        cancelText = text;
        return this;
    }

    public a_2 case_(String text) {
        submitText = text;
        return this;
    }

    public a_2 new_(boolean cyclic) {
        this.cyclic = cyclic;
        return this;
    }

    public a_2 try_(int color) {
        submitColor = color;
        return this;
    }

    public a_2 if_(int color) {
        cancelColor = color;
        return this;
    }

    public TimePickerView do_() {
        return new TimePickerView(context, listener, cancelText, submitText, cyclic, submitColor, cancelColor);
    }
}
