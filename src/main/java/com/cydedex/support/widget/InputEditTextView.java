/*
 * An EditText that adds only getEditText, which returns this same view rather than a separate
 * child field.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/** The app's text field; getEditText gives the field itself. */
public class InputEditTextView extends EditText {

    public InputEditTextView(Context context) {
        super(context);
    }

    public InputEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditText getEditText() {
        return this;
    }
}
