/*
 * Sets a GridLayoutManager's span count from a target column width. The constructors store a
 * width, falling back to the grid_item_size dimension when the given width is zero or negative.
 * onLayoutChildren divides the space across the scroll direction by that width. A recompute
 * happens only on the first layout with a measured size and after setColumnWidth changes the
 * width.
 */
package com.pritetra.ragtimevideobookmarker.util;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.pritetra.ragtimevideobookmarker.R;

public class GridAutofitLayoutManager extends GridLayoutManager
{
    private int             mColumnWidth;
    private boolean         mColumnWidthChanged = true;


    public GridAutofitLayoutManager(final Context poContext, final int piColWidth)
    {
        super(poContext, 1);

        setColumnWidth(checkedColumnWidth(poContext, piColWidth));
    }

    public GridAutofitLayoutManager(final Context poContext, final int piColWidth, final int piOrientation, final boolean pbReverseLayout)
    {
        super(poContext, 1, piOrientation, pbReverseLayout);

        setColumnWidth(checkedColumnWidth(poContext, piColWidth));
    }

    /**
     * Zero or negative widths are replaced by the grid_item_size dimension, read in pixels and
     * truncated to int.
     */
    private int checkedColumnWidth(final Context poContext, final int piColumnWidth)
    {
        int iColumnWidth = piColumnWidth;
        if (iColumnWidth <= 0) {
            iColumnWidth = (int) poContext.getResources().getDimension(R.dimen.grid_item_size);
        }
        return iColumnWidth;
    }

    public void setColumnWidth(final int piNewColWidth)
    {
        // Ignores non-positive and unchanged widths, so the span count is not recomputed
        // needlessly.
        if (piNewColWidth > 0 && piNewColWidth != mColumnWidth) {
            mColumnWidth = piNewColWidth;
            mColumnWidthChanged = true;
        }
    }

    @Override
    public void onLayoutChildren(final RecyclerView.Recycler poRecycler, final RecyclerView.State poState)
    {
        if (mColumnWidthChanged && mColumnWidth > 0 && getWidth() > 0 && getHeight() > 0) {
            int iTotalSpace;
            if (getOrientation() == RecyclerView.VERTICAL) {
                iTotalSpace = getWidth() - getPaddingRight() - getPaddingLeft();
            } else {
                iTotalSpace = getHeight() - getPaddingTop() - getPaddingBottom();
            }
            // Vertical lists split the width less horizontal padding, horizontal ones the height
            // less vertical padding; e.g. 1080 px with no padding and 300 px columns gives 3
            // spans, and space narrower than one column still gives 1.
            final int iSpanCount = Math.max(1, iTotalSpace / mColumnWidth);
            setSpanCount(iSpanCount);
            // Cleared only after a recompute from a measured size, so later layouts reuse the span
            // count until setColumnWidth changes the width.
            mColumnWidthChanged = false;
        }
        super.onLayoutChildren(poRecycler, poState);
    }

}
