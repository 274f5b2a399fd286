/*
 * Gives a ListView a fixed height equal to its full content by measuring every adapter row, so it
 * no longer scrolls on its own.
 */
package com.dorvinia.tinyphoto.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Sizes a ListView to show every row at once, for lists stacked inside one dialog.
 */
public class ListStyler {

    /**
     * Sets the list's height to the measured heights of all its adapter's rows plus the dividers
     * between them.
     */
    public static void apply(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        // Rows are measured with no size limit, so each one reports its natural height.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A new row view for each item, without recycling, used only for measuring.
            View row = adapter.getView(i, null, listView);
            row.measure(unspecified, unspecified);
            totalHeight += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }
}
