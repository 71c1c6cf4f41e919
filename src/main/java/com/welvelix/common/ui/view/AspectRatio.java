package com.welvelix.common.ui.view;

/**
 * A view that keeps its width and height in a fixed ratio.
 */
public interface AspectRatio {

    /**
     * Both values must be positive for the ratio to apply.
     */
    void setRatio(int ratioWidth, int ratioHeight);
}
