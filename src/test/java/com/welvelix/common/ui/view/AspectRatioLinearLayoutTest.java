/*
 * Measures an AspectRatioLinearLayout holding two 50 by 40 children at an exact width of 200 with
 * no height limit, then lays it out.
 */
package com.welvelix.common.ui.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioLinearLayoutTest {

    @Test
    public void childrenAreLaidOutInARowInsideTheRatio() {
        AspectRatioLinearLayout layout = new AspectRatioLinearLayout(ApplicationProvider.getApplicationContext());
        View first = new View(layout.getContext());
        View second = new View(layout.getContext());
        layout.addView(first, 50, 40);
        layout.addView(second, 50, 40);
        // A 2:1 ratio on a width of 200 gives a height of 200 * 1 / 2 = 100, which the layout
        // takes instead of the children's 40.
        layout.setRatio(2, 1);

        layout.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout.layout(0, 0, layout.getMeasuredWidth(), layout.getMeasuredHeight());

        assertEquals(100, layout.getHeight());
        // The second child starts at 50, right after the first child's width of 50, so the
        // children sit side by side in a row.
        assertEquals(50, second.getLeft());
    }
}
