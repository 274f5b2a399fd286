/*
 * Interactive crop view that draws a bitmap fitted and centred, dims everything outside a crop
 * rectangle, and lets one finger drag the rectangle or one of its corners. cropRect is kept in
 * bitmap coordinates. onDraw and onTouchEvent therefore both convert with the same scale and
 * offsets from getScale, getOffsetX and getOffsetY. Every setter resets the rectangle, and
 * getCroppedImage cuts from the full bitmap after clamping.
 */
package com.dorvinia.tinyphoto.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted in the view with a crop rectangle over it that can be moved and resized
 * by its corners, optionally at a fixed aspect ratio. The rectangle is kept in bitmap pixels.
 */
public class CropImageView extends View {

    /**
     * Drag modes. The four corner values must stay consecutive and in the order of the corners
     * array in pickMode, because that method returns TOP_LEFT + index.
     */
    private static final int NONE = 0;
    private static final int MOVE = 1;
    private static final int TOP_LEFT = 2;
    private static final int TOP_RIGHT = 3;
    private static final int BOTTOM_LEFT = 4;
    private static final int BOTTOM_RIGHT = 5;

    private final RectF cropRect = new RectF();
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint();
    /**
     * 24 dp in screen pixels, for example 48 px at density 2. It is divided by the scale before
     * use, so corner hits keep the same size on screen whatever the bitmap resolution.
     */
    private final float touchRadius;

    private Bitmap bitmap;
    private boolean fixedAspectRatio;
    /**
     * Ratio parts; used only while fixedAspectRatio is true.
     */
    private int aspectX = 1;
    private int aspectY = 1;

    private int dragMode = NONE;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchRadius = 24 * context.getResources().getDisplayMetrics().density;
        dimPaint.setColor(Color.argb(160, 0, 0, 0));
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetCropRect();
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        resetCropRect();
    }

    public void setAspectRatio(int aspectX, int aspectY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        resetCropRect();
    }

    /**
     * Returns the part of the bitmap under the crop rectangle, in the bitmap's own pixels.
     */
    public Bitmap getCroppedImage() {
        // Rounds and clamps so the cut always lies inside the bitmap and is at least 1 x 1. For
        // example, on a 100 x 80 bitmap the rectangle (-3, 10, 120, 10.2) becomes left 0, top 10,
        // right 100, bottom 11.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int left = Math.min(Math.max(Math.round(cropRect.left), 0), width - 1);
        int top = Math.min(Math.max(Math.round(cropRect.top), 0), height - 1);
        int right = Math.max(Math.min(Math.round(cropRect.right), width), left + 1);
        int bottom = Math.max(Math.min(Math.round(cropRect.bottom), height), top + 1);
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    /**
     * The whole image, or with a fixed ratio the largest centred rectangle of that ratio.
     */
    private void resetCropRect() {
        if (bitmap == null) {
            return;
        }
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        float cropWidth = width;
        float cropHeight = height;
        if (fixedAspectRatio) {
            // Example: 4:3 on a 1000 x 1000 bitmap. 1.0 is not above 1.333, so the height shrinks
            // to 750 and the rectangle becomes (0, 125, 1000, 875).
            float ratio = (float) aspectX / aspectY;
            if (width / height > ratio) {
                cropWidth = height * ratio;
            } else {
                cropHeight = width / ratio;
            }
        }
        float left = (width - cropWidth) / 2;
        float top = (height - cropHeight) / 2;
        cropRect.set(left, top, left + cropWidth, top + cropHeight);
        invalidate();
    }

    /** Scale from bitmap to view pixels; 0 before layout. */
    private float getScale() {
        // Fit-inside scale, the smaller of the two axis ratios. A 2000 x 1000 bitmap in a 1000 x
        // 1000 view gives 0.5, which leaves 250 px bands above and below.
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    private float getOffsetX(float scale) {
        return (getWidth() - bitmap.getWidth() * scale) / 2;
    }

    private float getOffsetY(float scale) {
        return (getHeight() - bitmap.getHeight() * scale) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        float scale = getScale();
        float offsetX = getOffsetX(scale);
        float offsetY = getOffsetY(scale);
        RectF image = new RectF(offsetX, offsetY,
                offsetX + bitmap.getWidth() * scale, offsetY + bitmap.getHeight() * scale);
        RectF crop = new RectF(offsetX + cropRect.left * scale, offsetY + cropRect.top * scale,
                offsetX + cropRect.right * scale, offsetY + cropRect.bottom * scale);
        canvas.drawBitmap(bitmap, null, image, null);
        canvas.drawRect(image.left, image.top, image.right, crop.top, dimPaint);
        canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, dimPaint);
        canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, dimPaint);
        canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, dimPaint);
        canvas.drawRect(crop, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float scale = getScale();
        if (scale <= 0) {
            return false;
        }
        // Touch position in bitmap pixels.
        float x = (event.getX() - getOffsetX(scale)) / scale;
        float y = (event.getY() - getOffsetY(scale)) / scale;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The hit radius in bitmap pixels is the screen radius divided by the scale, so at
                // scale 0.5 a 48 px radius reaches 96 bitmap pixels.
                dragMode = pickMode(x, y, touchRadius / scale);
                lastX = x;
                lastY = y;
                // Returning false for a touch outside lets the event pass on, and Android then
                // sends no further moves of that gesture to this view.
                return dragMode != NONE;
            case MotionEvent.ACTION_MOVE:
                if (dragMode == MOVE) {
                    // The delta is clamped so the rectangle stops at the bitmap edges; with left
                    // at 10, a drag of -30 moves it only -10.
                    float dx = Math.max(-cropRect.left, Math.min(x - lastX, bitmap.getWidth() - cropRect.right));
                    float dy = Math.max(-cropRect.top, Math.min(y - lastY, bitmap.getHeight() - cropRect.bottom));
                    cropRect.offset(dx, dy);
                } else if (dragMode != NONE) {
                    // The minimum side is twice the corner hit radius, both in bitmap pixels.
                    resizeCorner(x, y, 2 * touchRadius / scale);
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            default:
                return dragMode != NONE;
        }
    }

    /** The nearest corner within radius, else MOVE when inside the rectangle, else NONE. */
    private int pickMode(float x, float y, float radius) {
        float[][] corners = {
                {cropRect.left, cropRect.top}, {cropRect.right, cropRect.top},
                {cropRect.left, cropRect.bottom}, {cropRect.right, cropRect.bottom}};
        int mode = NONE;
        // Starting at radius keeps farther corners out. The <= test lets a later corner win a tie,
        // for example on a rectangle shrunk to a point.
        float best = radius;
        for (int i = 0; i < corners.length; i++) {
            float distance = (float) Math.hypot(x - corners[i][0], y - corners[i][1]);
            if (distance <= best) {
                best = distance;
                mode = TOP_LEFT + i;
            }
        }
        if (mode == NONE && cropRect.contains(x, y)) {
            mode = MOVE;
        }
        return mode;
    }

    /**
     * Moves the dragged corner to (x, y) with the opposite corner fixed, keeping the rectangle in
     * the image, at least minSize on each side where the image allows, and at the fixed ratio.
     */
    private void resizeCorner(float x, float y, float minSize) {
        boolean left = dragMode == TOP_LEFT || dragMode == BOTTOM_LEFT;
        boolean top = dragMode == TOP_LEFT || dragMode == TOP_RIGHT;
        float anchorX = left ? cropRect.right : cropRect.left;
        float anchorY = top ? cropRect.bottom : cropRect.top;
        // Room from the anchor to the image edge on the dragged side. Dragging a left corner with
        // the anchor at x 300 allows a width of up to 300.
        float maxWidth = left ? anchorX : bitmap.getWidth() - anchorX;
        float maxHeight = top ? anchorY : bitmap.getHeight() - anchorY;
        float width = left ? anchorX - x : x - anchorX;
        float height = top ? anchorY - y : y - anchorY;

        if (fixedAspectRatio) {
            float ratio = (float) aspectX / aspectY;
            // The larger of the two dragged sides decides. With ratio 2, width 100 and height 80,
            // the width becomes 160 and the height 80.
            width = Math.max(width, height * ratio);
            // Width is at least both minSize and minSize * ratio, so the derived height is never
            // below minSize either.
            width = Math.max(width, Math.max(minSize, minSize * ratio));
            // The maximum comes last, so near an edge the image bound wins over the minimum. The
            // height room is turned into width through the ratio.
            width = Math.min(width, Math.min(maxWidth, maxHeight * ratio));
            height = width / ratio;
        } else {
            width = Math.min(Math.max(width, minSize), maxWidth);
            height = Math.min(Math.max(height, minSize), maxHeight);
        }

        cropRect.left = left ? anchorX - width : anchorX;
        cropRect.right = left ? anchorX : anchorX + width;
        cropRect.top = top ? anchorY - height : anchorY;
        cropRect.bottom = top ? anchorY : anchorY + height;
    }
}
