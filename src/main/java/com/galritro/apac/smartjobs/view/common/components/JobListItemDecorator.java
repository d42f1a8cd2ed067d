/*
 * Draws a divider drawable under each visible RecyclerView child, over the item content. The
 * drawable is loaded once in the constructor.
 */
package com.galritro.apac.smartjobs.view.common.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galritro.apac.smartjobs.R;

public class JobListItemDecorator extends RecyclerView.ItemDecoration {
    private Drawable divider;

    public JobListItemDecorator(Context context) {
        divider = ContextCompat.getDrawable(context, R.drawable.job_list_item_divider);
    }

    /**
     * Each divider runs from the child's left margin to the parent width minus right padding, and
     * starts at the child's bottom plus its bottom margin. With bottom 200, margin 8 and an
     * intrinsic height of 2, it spans 208 to 210. The layout params must be
     * RecyclerView.LayoutParams for the cast.
     */
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int dividerRight = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            int dividerLeft = params.leftMargin;

            int dividerTop = child.getBottom() + params.bottomMargin;
            int dividerBottom = dividerTop + divider.getIntrinsicHeight();

            divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
            divider.draw(c);
        }
    }
}
