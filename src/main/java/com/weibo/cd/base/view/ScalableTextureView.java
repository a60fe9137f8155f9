/*
 * TextureView that fits its content to the view through a transform matrix instead of resizing.
 * TextureView stretches content to the view's bounds, so the matrix rescales one axis to restore
 * the content's aspect ratio: CENTER_CROP covers the view and crops, CENTER fits inside with
 * bands, FILL or no type keeps the stretch. A size change, rotation, scale type or content size
 * each rebuild the matrix, with rotation applied about the view centre after scaling. Nothing is
 * applied until setContentSize gives a positive width and height.
 */
package com.weibo.cd.base.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.TextureView;

public class ScalableTextureView extends TextureView {

    /**
     * ScaleType only can be
     * CENTER_CROP, CENTER, FILL
     * CENTER : no change in content resolution, content size != view size
     * CENTER_CROP: keep resolution, content size == view size, content could not be seen full
     * FILL: change resolution fit view size, content size == view size
     */
    public enum ScaleType {
        CENTER_CROP, FILL, CENTER
    }

    /**
     * Null until setScaleType is called, which gives the identity transform.
     */
    private ScaleType mScaleType;
    private float mContentWidth, mContentHeight;
    private float mRotation = 0;

    public ScalableTextureView(Context context) {
        super(context);
    }

    public ScalableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScalableTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateTextureViewSize();
    }

    @Override
    public void setRotation(float rotation) {
        // super is not called, so the view itself stays unrotated and only its content turns
        // through the matrix.
        mRotation = rotation;
        updateTextureViewSize();
    }

    public void setScaleType(ScaleType scale) {
        mScaleType = scale;
        updateTextureViewSize();
    }

    public void setContentSize(float width, float height) {
        mContentWidth = width;
        mContentHeight = height;
        updateTextureViewSize();
    }

    public void updateTextureViewSize() {
        // Content size starts at 0, so until it is set the existing transform is left as it is.
        if (!(mContentWidth > 0 && mContentHeight > 0)) {
            return;
        }

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        Matrix max = getVideoScaleMatrix(width, height, mContentWidth, mContentHeight, mScaleType);
        max.postRotate(mRotation, width / 2, height / 2);
        setTransform(max);
    }

    private Matrix createScaleMatrix(float sx, float sy, float width, float height) {
        Matrix matrix = new Matrix();
        // Pivoting on the view centre keeps the content centred; sx 0.5 on a 1000px-wide view
        // keeps x=500 fixed.
        matrix.setScale(sx, sy, width / 2, height / 2);
        return matrix;
    }

    /**
     * diffX and diffY say how many times the larger of view and content exceeds the smaller on
     * each axis, and viewRatio is the content's width over height.
     */
    private Matrix getVideoScaleMatrix(float viewW, float viewH, float videoW, float videoH, ScaleType scaleType) {
        float diffX = getDiffX(viewW, videoW);
        float diffY = getDiffY(viewH, videoH);
        float viewRatio = videoW / videoH;
        if (scaleType == null) {
            return new Matrix();
        }
        switch (scaleType) {
            case CENTER_CROP:
                return createScaleMatrix(
                        getCropCenterX(viewW, viewH, videoW, videoH, diffX, diffY, viewRatio),
                        getCropCenterY(viewW, viewH, videoW, videoH, diffX, diffY, viewRatio),
                        viewW, viewH);
            case CENTER:
                return createScaleMatrix(
                        getFitCenterX(viewW, viewH, videoW, videoH, diffX, diffY, viewRatio),
                        getFitCenterY(viewW, viewH, videoW, videoH, diffX, diffY, viewRatio),
                        viewW, viewH);
            case FILL:
            default:
                return new Matrix();
        }
    }

    /**
     * Returns 1 or viewH·viewRatio/viewW, the factor that widens the stretched content back to its
     * own aspect ratio. For a 1080x1920 view and 1920x1080 content, viewRatio is 1.778; the view
     * is narrower but not shorter, so X is 1920·1.778/1080 ≈ 3.16 while Y stays 1, and the content
     * covers 3413x1920, cropped on both sides.
     */
    private float getCropCenterX(float viewW, float viewH, float videoW, float videoH, float diffX, float diffY, float viewRatio) {
        float result = 1;
        if (viewW < videoW) {
            if (viewH < videoH) {
                if (diffX > diffY) {
                    float viewReverseRatio = viewH * viewRatio / viewW;
                    result = viewReverseRatio;
                }
            } else {
                float viewReverseRatio = viewH * viewRatio / viewW;
                result = viewReverseRatio;
            }
        } else {
            if (!(viewH < videoH) && !(diffX >= diffY)) {
                float viewReverseRatio = viewH * viewRatio / viewW;
                result = viewReverseRatio;
            }
        }
        return result;
    }

    /**
     * Vertical counterpart, returning 1 or viewW/viewRatio/viewH; for a 1920x1080 view and
     * 1080x1920 content (viewRatio 0.5625) the view is shorter but wider, so Y is 1920/0.5625/1080
     * ≈ 3.16 and X stays 1.
     */
    private float getCropCenterY(float viewW, float viewH, float videoW, float videoH, float diffX, float diffY, float viewRatio) {
        float result = 1;
        if (viewH < videoH) {
            if (viewW < videoW) {
                if (diffY > diffX) {
                    result = viewW / viewRatio / viewH;
                }
            } else {
                result = viewW / viewRatio / viewH;
            }
        } else {
            if (!(viewW < videoW) && !(diffY > diffX)) {
                result = viewW / viewRatio / viewH;
            }
        }
        return result;
    }

    /**
     * Larger length over smaller, so 1000 against 500 and 500 against 1000 both give 2.
     */
    private float getDiffX(float viewW, float videoW) {
        return viewW > videoW ? viewW / videoW : videoW / viewW;
    }

    private float getDiffY(float viewH, float videoH) {
        return viewH > videoH ? viewH / videoH : videoH / viewH;
    }

    /**
     * Same factor as the crop case, but chosen so that one axis shrinks instead. For a 1080x1920
     * view and 1920x1080 content this returns 1, while getFitCenterY returns 1080/1.778/1920 ≈
     * 0.316, so the content shows at 1080x608 with bands above and below.
     */
    private float getFitCenterX(float viewW, float viewH, float videoW, float videoH, float diffX, float diffY, float viewRatio) {
        float result = 1;
        if (viewW < videoW) {
            if (viewH < videoH) {
                if (!(diffX > diffY)) {
                    float viewReverseRatio = viewH * viewRatio / viewW;
                    result = viewReverseRatio;
                }
            }
        } else {
            if (viewH < videoH) {
                float viewReverseRatio = viewH * viewRatio / viewW;
                result = viewReverseRatio;
            } else {
                if (diffX >= diffY) {
                    float viewReverseRatio = viewH * viewRatio / viewW;
                    result = viewReverseRatio;
                }
            }
        }
        return result;
    }

    /**
     * Vertical counterpart of getFitCenterX, returning 1 or viewW/viewRatio/viewH.
     */
    private float getFitCenterY(float viewW, float viewH, float videoW, float videoH, float diffX, float diffY, float viewRatio) {
        float result = 1;
        if (viewH < videoH) {
            if (viewW < videoW) {
                if (!(diffY > diffX)) {
                    result = viewW / viewRatio / viewH;
                }
            }
        } else {
            if (viewW < videoW) {
                result = viewW / viewRatio / viewH;
            } else {
                if (diffY > diffX) {
                    result = viewW / viewRatio / viewH;
                }
            }
        }
        return result;
    }

}
