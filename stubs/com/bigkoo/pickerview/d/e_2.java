package com.bigkoo.pickerview.d;

import android.view.View;

import java.util.Date;

/**
 * Stand-in for Android-PickerView's OnTimeSelectListener (the library is not served by a
 * registry; the code names it e_2): do_ receives the chosen date and the view that confirmed it.
 */
public interface e_2 {
    void do_(Date date, View view);
}
