/*
 * A grid layout manager that, when asked to lay out children, can first reset its span count to
 * the available space divided by a fixed column width, then lays out as a normal grid.
 */
package com.solvivan.advanced.view;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AutoFitGridLayoutManager extends GridLayoutManager {
    private int columnWidth;
    private boolean needsSpanUpdate;

    /**
     * Starts as a one-span, horizontal, non-reversed grid.
     */
    protected AutoFitGridLayoutManager() {
        super(null, 1, RecyclerView.HORIZONTAL, false);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (needsSpanUpdate && columnWidth > 0) {

            int totalSpace;
            int padding;
            if (this.getOrientation() == RecyclerView.VERTICAL) {

                totalSpace = getWidth() - getPaddingRight();
                padding = getPaddingLeft();
            } else {
                totalSpace = getHeight() - getPaddingTop();
                padding = getPaddingBottom();
            }

            // Example: vertical, width 1080, right and left padding 20 each, column width 200
            // gives (1060 - 20) / 200 = 5 spans; max keeps at least one span when the space is
            // narrower than a column. The flag is then cleared, so later layouts keep this count.
            setSpanCount(Math.max(1, (totalSpace - padding) / columnWidth));
            needsSpanUpdate = false;
        }
        super.onLayoutChildren(recycler, state);
    }
}
