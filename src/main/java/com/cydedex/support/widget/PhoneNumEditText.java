/*
 * Keeps the text as the prefix followed by the digits, with a space before the 4th and 8th digit.
 * After each edit the watcher strips the text back to its digits, rebuilds it with format and
 * writes it back only if it differs. The formatting flag guards that write, because replace runs
 * the watcher again. digitsOf also accepts the prefix with one character deleted, so backspacing
 * into the prefix restores it, and the cursor is then pushed past the prefix.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A phone number field that starts with a fixed prefix (the country code, e.g. "+1 ") and shows
 * the digits after it in groups of 3, 4 and 4 separated by spaces ("+1 138 0013 8000").
 * getNonSeparatorText gives the digits alone.
 */
public class PhoneNumEditText extends EditText {

    private static final char SEPARATOR = ' ';

    private String preString = "";
    private boolean formatting = false;

    public PhoneNumEditText(Context context) {
        this(context, null);
    }

    public PhoneNumEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_PHONE);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) {
                    return;
                }
                // With prefix "+1 ", the text "+1 1380" gives the digits "1380", which format
                // turns into "+1 138 0".
                String formatted = format(digitsOf(s.toString()));
                if (!formatted.equals(s.toString())) {
                    formatting = true;
                    s.replace(0, s.length(), formatted);
                    formatting = false;
                }
                // Keeps the cursor out of the prefix, for example after a restore; the position is
                // capped by the text length.
                if (getSelectionStart() < preString.length()) {
                    setSelection(Math.min(preString.length(), s.length()));
                }
            }
        });
    }

    /** Replaces the prefix, keeping the digits typed after it. */
    public void setPreString(String preString) {
        // The digits are read while the old prefix is still in place, then formatted with the new
        // one.
        String digits = getNonSeparatorText();
        this.preString = preString == null ? "" : preString;
        setText(format(digits));
        setSelection(getText().length());
    }

    public String getNonSeparatorText() {
        return digitsOf(getText().toString());
    }

    private String digitsOf(String text) {
        if (text.startsWith(preString)) {
            text = text.substring(preString.length());
        } else {
            // A backspace inside the prefix leaves it one character short, so each one-character
            // deletion is tried; "+1" matches when the space of "+1 " is deleted. If no form
            // matches, every digit in the text is kept, the prefix's digits included.
            for (int k = 0; k < preString.length(); k++) {
                String damaged = preString.substring(0, k) + preString.substring(k + 1);
                if (text.startsWith(damaged)) {
                    text = text.substring(damaged.length());
                    break;
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private String format(String digits) {
        StringBuilder sb = new StringBuilder(preString);
        for (int i = 0; i < digits.length(); i++) {
            // The space goes before digit indices 3 and 7; digits after the 11th are appended with
            // no more separators, and nothing here limits the length.
            if (i == 3 || i == 7) {
                sb.append(SEPARATOR);
            }
            sb.append(digits.charAt(i));
        }
        return sb.toString();
    }
}
