package com.galritro.apac.common.helpers;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets a numeric field take only text that reads as a whole number from min to max,
 * or as the first digits of such a number.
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
        // Returning null keeps the edit, and "" drops the inserted text. A deletion inserts
        // nothing, so clearing the field always goes through.
        try {
            int value = Integer.parseInt(result);
            if (value >= min && value <= max) {
                return null;
            }
            // A value below min is kept while added digits can still reach the range. With 10..99,
            // "1" can become 10..19.
            if (value >= 0 && value < min && canGrowIntoRange(value)) {
                return null;
            }
        } catch (NumberFormatException e) {
            // not a number, or out of int's range
        }
        return "";
    }

    private boolean canGrowIntoRange(long value) {
        // Appending digits to value gives numbers from low to high.
        for (long low = value, high = value; low <= max; low *= 10, high = high * 10 + 9) {
            if (high >= min) {
                return true;
            }
        }
        return false;
    }
}
