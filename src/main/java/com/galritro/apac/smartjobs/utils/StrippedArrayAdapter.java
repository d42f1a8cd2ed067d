/*
 * Gives list rows alternating background colours. Subclasses pass each row view to colorIt, and
 * even positions get one colour and odd positions another: either the two constants chosen by
 * getRowColor or a pair the caller supplies.
 */
package com.galritro.apac.smartjobs.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.List;

public class StrippedArrayAdapter<T> extends ArrayAdapter<T> {
    public static final int ADAPTER_NORMAL_BGCOLOR_1 = Color.BLACK;
    public static final int ADAPTER_NORMAL_BGCOLOR_2 = Color.parseColor("#212221");

    public StrippedArrayAdapter(Context context,
                                int resource, List<T> objects) {
        super(context, resource, objects);
    }

    public StrippedArrayAdapter(Context context, int resource,
            int textViewResourceId, List<T> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    protected View colorIt(View view, int position) {
        // A new PaintDrawable is built on every call, so each row view gets its own background
        // object.
        PaintDrawable colorBg = new PaintDrawable(getRowColor(position));
        view.setBackgroundDrawable(colorBg);
        return view;
    }
    
    protected View colorIt(View view, int position, int normalBgColor, int greyBgColor) {
        // Odd positions take greyBgColor and even ones normalBgColor, so rows 0, 1 and 2 get
        // normal, grey and normal.
        PaintDrawable colorBg = new PaintDrawable(position%2 != 0 ? greyBgColor : normalBgColor);
        view.setBackgroundDrawable(colorBg);
        return view;
    }

    /**
     * Position 0 gets black and position 1 the dark grey constant, repeating from there.
     */
    protected int getRowColor(int position) {
        if (position%2 == 0) {
            return ADAPTER_NORMAL_BGCOLOR_1;
        }
        else {
            return ADAPTER_NORMAL_BGCOLOR_2;
        }
    }
}
