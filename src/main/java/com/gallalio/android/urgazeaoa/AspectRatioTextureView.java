package com.gallalio.android.urgazeaoa;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A TextureView that keeps the width to height ratio given by setAspectRatio, fitting inside the
 * space its parent offers, and that can mirror what it shows left to right on screen.
 */
public class AspectRatioTextureView extends TextureView {
    private float aspectRatio = 0f;
    private boolean flipHorizontal = false;

    public AspectRatioTextureView(Context context) {
        this(context, null);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAspectRatio(float ratio) {
        if (aspectRatio != ratio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }

    public void setFlipHorizontal() {
        flipHorizontal = !flipHorizontal;
        applyFlip();
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    public void resetFlip() {
        flipHorizontal = false;
        applyFlip();
    }

    // A view turned by 90 degrees shows its width upright on screen.
    private boolean isTurned() {
        return Math.round(getRotation()) % 180 != 0;
    }

    // The mirror is applied along the axis that is horizontal on screen.
    private void applyFlip() {
        float scale = flipHorizontal ? -1f : 1f;
        setScaleX(isTurned() ? 1f : scale);
        setScaleY(isTurned() ? scale : 1f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (aspectRatio <= 0 || width == 0 || height == 0) return;
        // Turned, the view must fit the space with its sides swapped.
        if (isTurned()) {
            int space = width;
            width = height;
            height = space;
        }
        if (width < height * aspectRatio) {
            height = Math.round(width / aspectRatio);
        } else {
            width = Math.round(height * aspectRatio);
        }
        setMeasuredDimension(width, height);
    }
}
