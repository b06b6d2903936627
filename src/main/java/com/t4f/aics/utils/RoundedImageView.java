/*
 * Draws an image view clipped to a rounded rectangle. setCorners stores the four corner radii in
 * an eight-float array, and each draw rebuilds the clip path from them.
 */
package com.t4f.aics.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView whose four corners are rounded by clipping. */
public class RoundedImageView extends ImageView {
    private final float[] radii = new float[8];
    private final Path path = new Path();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Radii in pixels: top left, top right, bottom right, bottom left. */
    public void setCorners(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        float[] r = {topLeft, topRight, bottomRight, bottomLeft};
        for (int i = 0; i < 4; i++) {
            // Each corner takes an x and a y radius, so corner i fills slots 2i and 2i+1. For
            // example, topRight 8 sets radii[2] and radii[3] to 8.
            radii[2 * i] = radii[2 * i + 1] = r[i];
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        // Rebuilt on every draw so the clip follows the current size, and applied before the image
        // is drawn.
        path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radii, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
