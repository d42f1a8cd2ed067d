package com.galritro.apac.common.helpers;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets a numeric field take only text that reads as a whole number from min to max.
 */
public class InputFilterMinMax implements InputFilter {

    private final int min;
    private final int max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The text as it would read after this edit.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        try {
            int value = Integer.parseInt(result);
            if (value >= min && value <= max) {
                return null;
            }
        } catch (NumberFormatException e) {
            // not a number, or out of int's range
        }
        return "";
    }
}
