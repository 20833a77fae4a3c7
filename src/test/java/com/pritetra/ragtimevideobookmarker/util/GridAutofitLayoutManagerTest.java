/*
 * Tests that the grid layout manager derives its span count from the measured size. Each check
 * lays out a RecyclerView with exact measure specs, a given padding and twenty plain item views.
 * After layout, the span count is the room inside the padding along the cross axis divided by the
 * column width, rounded down and never below one. A column width of zero or less falls back to the
 * grid_item_size dimension.
 */
package com.pritetra.ragtimevideobookmarker.util;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GridAutofitLayoutManagerTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void spanCountIsTheSpaceInsideThePaddingOverTheColumnWidthAtLeastOne() {
        GridAutofitLayoutManager vertical = new GridAutofitLayoutManager(context, 300);
        RecyclerView grid = grid(vertical, 50, 1000, 400);
        // Width 1000 minus 50 padding on each side leaves 900, and 900 / 300 = 3.
        assertEquals(3, vertical.getSpanCount());

        // Each width change is followed by a fresh layout, where the count is recomputed: 900 /
        // 100 = 9.
        vertical.setColumnWidth(100);
        layout(grid, 1000, 400);
        assertEquals(9, vertical.getSpanCount());

        vertical.setColumnWidth(2000);
        layout(grid, 1000, 400);
        // 900 / 2000 rounds down to 0, which is raised to the minimum of 1.
        assertEquals(1, vertical.getSpanCount());

        GridAutofitLayoutManager horizontal = new GridAutofitLayoutManager(context, 100, RecyclerView.HORIZONTAL, false);
        // A horizontal grid uses the height: 400 / 100 = 4 with no padding.
        grid(horizontal, 0, 1000, 400);
        assertEquals(4, horizontal.getSpanCount());

        // A layout before the view has a size leaves the count to the first measured one.
        GridAutofitLayoutManager unmeasured = new GridAutofitLayoutManager(context, 300);
        layout(grid(unmeasured, 0, 0, 0), 900, 400);
        // 900 / 300 = 3, taken from the second layout.
        assertEquals(3, unmeasured.getSpanCount());
    }

    @Test
    public void aColumnWidthOfZeroOrLessTakesTheGridItemSize() {
        // Read from resources as a pixel size, so the expected count follows the dimension's
        // value.
        int itemSize = (int) context.getResources().getDimension(com.pritetra.ragtimevideobookmarker.R.dimen.grid_item_size);
        // MATCH_PARENT is a negative constant, so it takes the zero-or-less path.
        GridAutofitLayoutManager manager = new GridAutofitLayoutManager(context, RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.VERTICAL, false);
        // A width of five and a half items rounds down to 5 spans.
        grid(manager, 0, itemSize * 5 + itemSize / 2, 400);
        assertEquals(5, manager.getSpanCount());
    }

    /**
     * The manager and an adapter with 20 items are attached before the first layout, so layout has
     * children to place.
     */
    private RecyclerView grid(GridAutofitLayoutManager manager, int padding, int width, int height) {
        RecyclerView grid = new RecyclerView(context);
        grid.setPadding(padding, padding, padding, padding);
        grid.setLayoutManager(manager);
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 20;
            }
        });
        layout(grid, width, height);
        return grid;
    }

    private static void layout(RecyclerView grid, int width, int height) {
        // Marks the view for layout so that a second pass at an unchanged size still runs the
        // manager's layout.
        grid.requestLayout();
        // EXACTLY specs force the given size whatever the children ask for.
        grid.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, width, height);
    }
}
