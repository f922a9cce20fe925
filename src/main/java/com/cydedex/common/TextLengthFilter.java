package com.cydedex.common;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Limits text by weight: a character outside ASCII weighs 2, any other 1. Input that would pass
 * the limit is cut to what still fits.
 */
public class TextLengthFilter implements InputFilter {

    private final int maxLength;

    public TextLengthFilter(int maxLength) {
        this.maxLength = maxLength;
    }

    /** The extra weight of text: the number of its characters outside ASCII. */
    public static int countLength(String text) {
        int extra = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0x7f) {
                extra++;
            }
        }
        return extra;
    }

    private static int weight(CharSequence text) {
        return text.length() + countLength(text.toString());
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int kept = weight(dest) - weight(dest.subSequence(dstart, dend));
        int room = maxLength - kept;
        int i = start;
        while (i < end) {
            int w = source.charAt(i) > 0x7f ? 2 : 1;
            if (w > room) {
                break;
            }
            room -= w;
            i++;
        }
        if (i == end) {
            return null;
        }
        return source.subSequence(start, i);
    }
}
