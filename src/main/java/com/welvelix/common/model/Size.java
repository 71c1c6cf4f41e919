package com.welvelix.common.model;

/**
 * A width and a height, in whatever unit the producer states.
 */
public class Size {
    public int width;
    public int height;
}
