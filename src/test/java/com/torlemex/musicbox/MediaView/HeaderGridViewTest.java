/*
 * Checks how HeaderGridView lays out a header in a grid of 3 columns: the header fills a whole row
 * of adapter positions, and the items start on the next row. With one header and 3 columns, the 4
 * items sit at positions 3 to 6, out of 7 positions in all.
 */
package com.torlemex.musicbox.MediaView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeaderGridViewTest {

    @Test
    public void headerFillsFirstRowAndItemsFollowIt() {
        HeaderGridView grid = new HeaderGridView(RuntimeEnvironment.getApplication());
        grid.setNumColumns(3);
        // The header is passed "header" as its data and false for being selectable.
        grid.addHeaderView(new TextView(grid.getContext()), "header", false);
        grid.setAdapter(new ArrayAdapter<>(grid.getContext(), android.R.layout.simple_list_item_1,
                new String[]{"a", "b", "c", "d"}));
        // Measures the grid exactly at 300 by 600 px and lays it out, as a parent would, before
        // positions are checked.
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 300, 600);

        // One header times 3 columns gives 3, the position of the first item.
        int offset = grid.getHeaderViewCount() * grid.getNumColumns();
        assertEquals(3, offset);
        // The 3 positions of the header row plus the 4 items give 7.
        assertEquals(7, grid.getAdapter().getCount());
        assertEquals("header", grid.getItemAtPosition(0));
        // Position 1 lies in the header's row, after the header cell, and is not enabled.
        assertFalse(grid.getAdapter().isEnabled(1));
        assertEquals("a", grid.getItemAtPosition(offset));
        // "d", the fourth item, sits at 3 + 3 = 6, the last position.
        assertEquals("d", grid.getItemAtPosition(offset + 3));
    }
}
