/*
 * Immutable pair of vertical pixel bounds that position and progress calculators clamp handle
 * positions into.
 */
package com.melbenex.ui.widget.recyclerviewfastscroller.calculation;

public class VerticalScrollBoundsProvider {
    public final float minScrollY;
    public final float maxScrollY;

    public VerticalScrollBoundsProvider(float minScrollY, float maxScrollY) {
        this.minScrollY = minScrollY;
        this.maxScrollY = maxScrollY;
    }
}
