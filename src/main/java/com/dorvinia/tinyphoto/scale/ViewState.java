package com.dorvinia.tinyphoto.scale;

import android.graphics.PointF;

import java.io.Serializable;

/**
 * Serializable holder for a scale, a center point and an orientation.
 */
public class ViewState implements Serializable {
    /**
     * PointF is Parcelable, not Serializable, so the center is kept as two plain floats.
     */
    private float centerX, centerY, scale;
    private int orientation;

    /**
     * Create a new instance, storing the current view state.
     * @param scale the current scale.
     * @param center the current center point.
     * @param orientation the current orientation.
     */
    public ViewState(float scale, PointF center, int orientation) {
        this.scale = scale;
        this.centerX = center.x;
        this.centerY = center.y;
        this.orientation = orientation;
    }

    /**
     * Get the center point.
     * @return the last center point stored in this view state instance.
     */
    public PointF getCenter() {
        // A fresh PointF is built on each call, so changing it does not alter this state.
        return new PointF(centerX, centerY);
    }

    /**
     * The orientation.
     * @return the last orientation stored in this view state instance.
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Get the scale.
     * @return the last scale stored in this view state instance.
     */
    public float getScale() {
        return scale;
    }
}
