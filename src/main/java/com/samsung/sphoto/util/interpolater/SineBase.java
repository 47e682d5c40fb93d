package com.samsung.sphoto.util.interpolater;

/**
 * Shared curve of the Sine interpolators: the input is split into as many equal parts as there are
 * rows, and each part is a quadratic Bezier over the row's {start, control, end} output values.
 */
public class SineBase {

    public static float getInterpolation(float input, float[][] segments) {
        int count = segments.length;
        float position = Math.max(0f, Math.min(1f, input)) * count;
        int index = Math.min((int) position, count - 1);
        float t = position - index;
        float[] row = segments[index];
        return (1 - t) * (1 - t) * row[0] + 2 * t * (1 - t) * row[1] + t * t * row[2];
    }
}
