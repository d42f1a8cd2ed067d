/*
 * ListView that installs its own item click listener in the constructor. On each click it restores
 * the previously highlighted row's background, paints the clicked row gray, and passes the row
 * view, position and adapter item to an optional listener. Calling setOnItemClickListener from
 * outside replaces this handler and turns the highlighting off.
 */
package com.galritro.apac.smartjobs.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * ListView that highlights the last clicked item and reports it to a listener.
 *
 */
public class SelectableListView extends ListView {
    public interface OnItemSelectedListener {
        void onItemSelected(View v, int pos, Object item);
    }

    private static final int SELECTED_BGCOLOR = Color.GRAY;
    /**
     * Holds the highlighted row view. If the adapter reuses row views, the highlight moves with
     * the reused view.
     */
    private View currentlySelectedView;
    /**
     * The highlighted row's original background, put back on the next click.
     */
    private Drawable previousColor;
    private OnItemSelectedListener listener;

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public SelectableListView(final Context context, final AttributeSet attr) {
        super(context, attr);

        this.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                // Restoring before saving keeps a repeated click on the same row consistent. The
                // row returns to its original background, that background is saved again, and the
                // row is repainted gray.
                if (currentlySelectedView != null) {
                    currentlySelectedView.setBackgroundDrawable(previousColor);
                }

                previousColor = view.getBackground();
                currentlySelectedView = view;

                view.setBackgroundDrawable(new PaintDrawable(SELECTED_BGCOLOR));

                // The listener is optional. When none is set, the click only changes the
                // highlight.
                if (listener != null) {
                    listener.onItemSelected(view, position, parent.getAdapter().getItem(position));
                }
            }

        });
    }
}
