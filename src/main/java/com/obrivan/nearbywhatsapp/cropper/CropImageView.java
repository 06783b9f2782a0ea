/*
 * Draws an image scaled to fit and centred in the view, shades everything outside a crop rectangle
 * and lets touches move or resize it. The rectangle is kept in image pixels. fitImage works out
 * the scale and the drawn position, and onDraw and onTouchEvent convert between view and image
 * pixels with them. getCroppedImage cuts the rectangle out of the bitmap. setFixedAspectRatio has
 * to be called before setImageBitmap for the first rectangle to be square.
 */
package com.obrivan.nearbywhatsapp.cropper;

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
 * Shows an image fitted into the view with a crop rectangle over it. Dragging inside the
 * rectangle moves it and dragging one of its corners resizes it, to any aspect ratio unless the
 * ratio is fixed (then it stays square). With guidelines ON the rectangle is split in thirds.
 */
public class CropImageView extends View {

    public enum Guidelines {
        ON
    }

    /**
     * The corner indexes are 0 to 3, so NONE and MOVE can share the dragged field with them.
     */
    private static final int NONE = -1, MOVE = 4;
    /**
     * The smallest side the rectangle may have, in image pixels.
     */
    private static final float MIN_SIZE = 8f;

    private final Paint shadePaint = new Paint(), borderPaint = new Paint(), linePaint = new Paint();
    /**
     * The touch reach around each corner, 24 dp turned into view pixels.
     */
    private final float handleRadius;
    private Bitmap bitmap;
    private Guidelines guidelines;
    private boolean fixAspectRatio;
    // The crop rectangle in the image's own pixels.
    private final RectF crop = new RectF();
    // Where the image is drawn in the view, at scale view pixels per image pixel.
    private final RectF shown = new RectF();
    private float scale = 1f;
    private int dragged = NONE;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleRadius = 24 * getResources().getDisplayMetrics().density;
        shadePaint.setColor(Color.argb(140, 0, 0, 0));
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        linePaint.setColor(Color.argb(170, 255, 255, 255));
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        // The first rectangle leaves a tenth of the image on each side. For a 200×100 image it
        // runs from (20,10) to (180,90), which is 160×80.
        crop.set(w / 10, h / 10, w * 9 / 10, h * 9 / 10);
        if (fixAspectRatio) {
            // Resizing corner 0 to the rectangle's own top-left corner keeps the bottom-right
            // corner and squares to the shorter side. For 200×100 the side is 80, which gives
            // (100,10) to (180,90).
            resize(0, crop.left, crop.top);
        }
        fitImage();
        invalidate();
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        this.fixAspectRatio = fixAspectRatio;
    }

    /**
     * The part of the image inside the crop rectangle.
     */
    public Bitmap getCroppedImage() {
        int left = Math.round(crop.left), top = Math.round(crop.top);
        // Rounding can push the edge one pixel past the bitmap, so width and height are capped to
        // what is left after left and top, which keeps createBitmap in bounds.
        int width = Math.min(Math.round(crop.width()), bitmap.getWidth() - left);
        int height = Math.min(Math.round(crop.height()), bitmap.getHeight() - top);
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    private void fitImage() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Takes the smaller of the two ratios so the whole image fits. A 200×100 image in a
        // 400×400 view gets scale 2, left 0 and top (400−200)/2 = 100.
        scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        float left = (getWidth() - bitmap.getWidth() * scale) / 2;
        float top = (getHeight() - bitmap.getHeight() * scale) / 2;
        shown.set(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, null, shown, null);
        float left = shown.left + crop.left * scale, top = shown.top + crop.top * scale;
        float right = shown.left + crop.right * scale, bottom = shown.top + crop.bottom * scale;
        // Four shade strips cover the area outside the crop: one full-width strip above it, one
        // below it, and two between top and bottom on its left and right.
        canvas.drawRect(shown.left, shown.top, shown.right, top, shadePaint);
        canvas.drawRect(shown.left, bottom, shown.right, shown.bottom, shadePaint);
        canvas.drawRect(shown.left, top, left, bottom, shadePaint);
        canvas.drawRect(right, top, shown.right, bottom, shadePaint);
        if (guidelines == Guidelines.ON) {
            // Draws two vertical and two horizontal lines at one third and two thirds of the crop.
            for (int i = 1; i < 3; i++) {
                float x = left + (right - left) * i / 3, y = top + (bottom - top) * i / 3;
                canvas.drawLine(x, top, x, bottom, linePaint);
                canvas.drawLine(left, y, right, y, linePaint);
            }
        }
        // The border is drawn last so it lies over the shade and the guidelines.
        canvas.drawRect(left, top, right, bottom, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        // Touches are worked in the image's own pixels.
        float x = (event.getX() - shown.left) / scale, y = (event.getY() - shown.top) / scale;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A corner takes priority over a move; a touch outside both leaves dragged at
                // NONE.
                dragged = cornerAt(x, y);
                if (dragged == NONE && crop.contains(x, y)) {
                    dragged = MOVE;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragged == MOVE) {
                    // Each delta is clamped so the rectangle stops at the image's edges; dx stays
                    // between −left and width−right.
                    crop.offset(clamp(x - lastX, -crop.left, bitmap.getWidth() - crop.right),
                            clamp(y - lastY, -crop.top, bitmap.getHeight() - crop.bottom));
                } else if (dragged != NONE) {
                    // The touch is clamped to the image before resizing, so a corner cannot be
                    // dragged outside the image.
                    resize(dragged, clamp(x, 0, bitmap.getWidth()), clamp(y, 0, bitmap.getHeight()));
                }
                invalidate();
                break;
            default:
                // Up, cancel and any other action end the drag.
                dragged = NONE;
                break;
        }
        // Stored in image pixels after every event, so the next move's delta is measured from
        // here.
        lastX = x;
        lastY = y;
        // Returns false for a down that hits neither a corner nor the rectangle, so the rest of
        // that gesture is not claimed.
        return dragged != NONE;
    }

    /**
     * The corner under the touch: 0 top left, 1 top right, 2 bottom right, 3 bottom left.
     */
    private int cornerAt(float x, float y) {
        // Turns the reach in view pixels into image pixels. At scale 2, a 48-pixel reach covers 24
        // image pixels.
        float reach = handleRadius / scale;
        // Corners are checked in order 0 to 3, so when a small rectangle puts two corners within
        // reach, the lower index wins.
        for (int corner = 0; corner < 4; corner++) {
            float cornerX = corner == 0 || corner == 3 ? crop.left : crop.right;
            float cornerY = corner < 2 ? crop.top : crop.bottom;
            if (Math.abs(x - cornerX) <= reach && Math.abs(y - cornerY) <= reach) {
                return corner;
            }
        }
        return NONE;
    }

    private void resize(int corner, float x, float y) {
        boolean movesLeft = corner == 0 || corner == 3, movesTop = corner < 2;
        if (movesLeft) {
            // Keeps at least MIN_SIZE to the opposite edge, so the rectangle never turns inside
            // out.
            crop.left = Math.min(x, crop.right - MIN_SIZE);
        } else {
            crop.right = Math.max(x, crop.left + MIN_SIZE);
        }
        if (movesTop) {
            crop.top = Math.min(y, crop.bottom - MIN_SIZE);
        } else {
            crop.bottom = Math.max(y, crop.top + MIN_SIZE);
        }
        if (fixAspectRatio) {
            // With a fixed ratio, both sides shrink to the shorter one, and the corner opposite
            // the dragged one stays where it is.
            float side = Math.min(crop.width(), crop.height());
            if (movesLeft) {
                crop.left = crop.right - side;
            } else {
                crop.right = crop.left + side;
            }
            if (movesTop) {
                crop.top = crop.bottom - side;
            } else {
                crop.bottom = crop.top + side;
            }
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
