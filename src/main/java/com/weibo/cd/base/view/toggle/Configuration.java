/*
 * Holds the sizes, colours, paddings, corner radius and shadow settings of a toggle control and
 * turns them into drawables on demand. Values are collected by the nested Builder, which
 * builder(density) creates, and the private constructor copies them once. The active, normal and
 * state-list drawables are used as supplied, or else built lazily as rounded GradientDrawables and
 * cached. Each shadow getter sizes its shadow from the current bounds of a base drawable grown by
 * shadowSize on every side, so it must be called after those bounds are set.
 */
package com.weibo.cd.base.view.toggle;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import java.lang.reflect.Field;

public class Configuration implements Cloneable {

    /**
     * These drawables are null until the Builder supplies them or the matching getter builds them.
     */
    private Drawable stateDrawable = null;
    private Drawable normalDrawable = null;
    private Drawable activeDrawable = null;
    private GradientDrawable stateShadowDrawable = null;
    private GradientDrawable pressedShadowDrawable = null;
    private GradientDrawable normalShadowDrawable = null;
    private int normalColor = 0xFF29C994;
    private int activeColor = 0xFFF4F4F4;
    private int stateNormalColor = 0xFFFFFFFF;
    private int statePressedColor = 0xFFFAFAFA;
    private int shadowColor = 0xFFD8D8D8;
    private int fallbackColor = 0xFFD8D8D8;
    private int pressedColor = 0xFF21A673;
    private int paddingTop = 0;
    private int paddingBottom = 0;
    private int paddingLeft = 0;
    private int paddingRight = 0;
    private int width = -1;
    private int height = -1;
    private int shadowSize = 0;
    private int minSize = -1;
    private float cornerRadius = 1000.0f;
    private float ratio = 1.75f;
    /**
     * Pixels per dp, used for the 24 dp fallback size; the Builder turns 0 or a negative value
     * into 1.
     */
    private float density = 0.0f;
    private Rect shadowInsets = null;

    /**
     * The constructor overwrites the field initializers above, so the defaults that apply are the
     * Builder's, such as cornerRadius -1 and ratio 0, which getCornerRadius and getRatio map to
     * 1000 and 1.75. shadowInsets shares the Builder's Rect instance, so inset setters called on
     * the same Builder after build also change this configuration.
     */
    private Configuration(Builder builder) {
        this.activeColor = builder.activeColor;
        this.activeDrawable = builder.activeDrawable;
        this.fallbackColor = builder.fallbackColor;
        this.normalColor = builder.normalColor;
        this.normalDrawable = builder.normalDrawable;
        this.pressedColor = builder.pressedColor;
        this.stateNormalColor = builder.stateNormalColor;
        this.stateDrawable = builder.stateDrawable;
        this.shadowColor = builder.shadowColor;
        this.statePressedColor = builder.statePressedColor;
        this.width = builder.width;
        this.height = builder.height;
        this.shadowSize = builder.shadowSize;
        this.minSize = builder.minSize;
        this.density = builder.density;
        this.shadowInsets = builder.shadowInsets;
        this.ratio = builder.ratio;
        this.cornerRadius = builder.cornerRadius;
        this.paddingLeft = builder.paddingLeft;
        this.paddingTop = builder.paddingTop;
        this.paddingRight = builder.paddingRight;
        this.paddingBottom = builder.paddingBottom;
    }


    public static Builder builder(float density) {
        return new Builder(density);
    }

    /**
     * Returns null when shadowSize is 0 or less. The bounds are recomputed on every call: a state
     * drawable at (0, 0, 100, 50) with shadowSize 4 gives (-4, -4, 104, 54).
     */
    Drawable getStateShadowDrawable() {
        if (shadowSize <= 0) return null;
        if (stateShadowDrawable == null) {
            stateShadowDrawable = new GradientDrawable();
            stateShadowDrawable.setColor(this.shadowColor);
            stateShadowDrawable.setCornerRadius(getCornerRadius());
        }
        Rect rect = getStateDrawable().copyBounds();
        rect.left -= shadowSize;
        rect.top -= shadowSize;
        rect.right += shadowSize;
        rect.bottom += shadowSize;
        stateShadowDrawable.setBounds(rect);
        return stateShadowDrawable;
    }

    /**
     * Grows the bounds the same way as getStateShadowDrawable, but around the normal drawable and
     * filled with pressedColor.
     */
    Drawable getPressedShadowDrawable() {
        if (shadowSize <= 0) return null;
        if (pressedShadowDrawable == null) {
            pressedShadowDrawable = new GradientDrawable();
            pressedShadowDrawable.setColor(this.pressedColor);
            pressedShadowDrawable.setCornerRadius(getCornerRadius());
        }
        Rect rect = getNormalDrawable().copyBounds();
        rect.left -= shadowSize;
        rect.top -= shadowSize;
        rect.right += shadowSize;
        rect.bottom += shadowSize;
        pressedShadowDrawable.setBounds(rect);
        return pressedShadowDrawable;
    }

    /**
     * Unlike the other two shadow getters, this one has no shadowSize check. With shadowSize 0 it
     * is still returned, and its bounds equal the active drawable's; it is filled with
     * fallbackColor.
     */
    Drawable getNormalShadowDrawable() {
        if (normalShadowDrawable == null) {
            normalShadowDrawable = new GradientDrawable();
            normalShadowDrawable.setColor(fallbackColor);
            normalShadowDrawable.setCornerRadius(getCornerRadius());
        }
        Rect rect = getActiveDrawable().copyBounds();
        rect.left -= shadowSize;
        rect.top -= shadowSize;
        rect.right += shadowSize;
        rect.bottom += shadowSize;
        normalShadowDrawable.setBounds(rect);
        return normalShadowDrawable;
    }


    int getPaddingTop() {
        return paddingTop;
    }

    int getPaddingBottom() {
        return paddingBottom;
    }

    int getPaddingLeft() {
        return paddingLeft;
    }

    int getPaddingRight() {
        return paddingRight;
    }

    int getShadowSize() {
        return shadowSize;
    }

    /**
     * Any negative radius, including the Builder default of -1, becomes 1000, which
     * GradientDrawable limits to half the shorter side, so the ends are fully rounded.
     */
    float getCornerRadius() {
        return cornerRadius < 0 ? 1000 : cornerRadius;
    }

    /**
     * Returned as given; it is -1 when the Builder never set it.
     */
    int getMinSize() {
        return minSize;
    }

    /**
     * When no drawable was set, the shape is built on the first call and kept for later calls.
     */
    Drawable getActiveDrawable() {
        if (activeDrawable != null) return activeDrawable;
        activeDrawable = createRoundedDrawable(activeColor);
        return activeDrawable;
    }

    /**
     * Built and cached like getActiveDrawable, from normalColor.
     */
    Drawable getNormalDrawable() {
        if (normalDrawable != null) return normalDrawable;
        normalDrawable = createRoundedDrawable(normalColor);
        return normalDrawable;

    }

    /**
     * The pressed-and-enabled entry must come before the empty state set, because
     * StateListDrawable uses the first matching entry and the empty set matches every state. That
     * state set is read by reflection; if the read fails, only the normal entry is added. When no
     * drawable was set, the list is built on the first call and kept for later calls.
     */
    Drawable getStateDrawable() {
        if (stateDrawable != null) return stateDrawable;
        StateListDrawable states = new StateListDrawable();
        Drawable stateNormalDrawable = createRoundedDrawable(stateNormalColor);
        Drawable statePressedDrawable = createRoundedDrawable(statePressedColor);
        int[] statePressedEnabled = null;
        try {
            Field pressedStateSetField = View.class.getDeclaredField("PRESSED_ENABLED_STATE_SET");
            pressedStateSetField.setAccessible(true);
            statePressedEnabled = (int[]) pressedStateSetField.get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (statePressedEnabled != null) {
            states.addState(statePressedEnabled, statePressedDrawable);
        }
        states.addState(new int[0], stateNormalDrawable);
        stateDrawable = states;
        return states;
    }

    /**
     * A value of 0 or less, such as the Builder default of 0, is replaced by 1.75 and stored, so
     * later calls skip the check.
     */
    float getRatio() {
        if (ratio <= 0) {
            ratio = 1.75f;
        }
        return ratio;
    }

    /**
     * Never null for a built configuration, because the Builder creates the Rect, and every side
     * is 0 or negative.
     */
    Rect getShadowInsets() {
        return shadowInsets;
    }

    /**
     * Half the summed insets: left and right insets given as 4 and 4 are stored as -4 and -4, so
     * the sum is -8 and this returns -4.
     */
    int getCenterX() {
        return getHorizontalInsets() / 2;
    }

    int getCenterY() {
        return getVerticalInsets() / 2;
    }

    int getHorizontalInsets() {
        return shadowInsets.left + shadowInsets.right;
    }

    int getVerticalInsets() {
        return shadowInsets.top + shadowInsets.bottom;
    }

    /**
     * Every side is 0 or negative, so the sum is non-zero exactly when some side is non-zero.
     */
    boolean hasShadowInsets() {
        return shadowInsets.left + shadowInsets.right + shadowInsets.top + shadowInsets.bottom != 0;
    }


    /**
     * Each call returns a new, unbounded shape with no intrinsic size.
     */
    Drawable createRoundedDrawable(int color) {
        GradientDrawable stateNormalDrawable = new GradientDrawable();
        stateNormalDrawable.setCornerRadius(getCornerRadius());
        stateNormalDrawable.setColor(color);
        return stateNormalDrawable;
    }

    /**
     * A width below 0 (the default -1, because setSize ignores non-positive values) comes from the
     * state drawable's positive intrinsic width, or else from 24 dp. For example, density 2.75
     * gives 66. The field is read directly, so a state list built by getStateDrawable counts, but
     * its built shapes report no size and lead to the fallback.
     */
    int getWidth() {
        int width = this.width;
        if (width < 0) {
            if (stateDrawable != null) {
                int intrinsicWidth = stateDrawable.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    width = intrinsicWidth;
                } else width = (int) (24 * density);
            } else width = (int) (24 * density);
        }
        return width;
    }

    /**
     * Follows the same rules as getWidth, using the intrinsic height.
     */
    int getHeight() {
        int height = this.height;
        if (height < 0) {
            if (stateDrawable != null) {
                int intrinsicHeight = stateDrawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    height = intrinsicHeight;
                } else height = (int) (24 * density);
            } else height = (int) (24 * density);
        }
        return height;
    }

    /**
     * Collects the settings for a Configuration. Its setters return the Builder for chaining and
     * check nothing beyond what is noted on them.
     */
    public static class Builder {
        private Drawable stateDrawable = null;
        private Drawable normalDrawable = null;
        private Drawable activeDrawable = null;
        private int normalColor = 0xFF29C994;
        private int activeColor = 0xFFF4F4F4;
        private int stateNormalColor = 0xFFFFFFFF;
        private int statePressedColor = 0xFFFAFAFA;
        private int shadowColor = 0xFFD8D8D8;
        private int fallbackColor = 0xFFD8D8D8;
        private int pressedColor = 0xFF21A673;
        private int paddingTop = 0;
        private int paddingBottom = 0;
        private int paddingLeft = 0;
        private int paddingRight = 0;
        private int width = -1;
        private int height = -1;
        private int shadowSize = 0;
        private int minSize = -1;
        private float cornerRadius = -1.0f;
        private float ratio = 0.0f;
        private float density = 0.0f;
        private Rect shadowInsets = null;

        /**
         * A density of 0 or below falls back to 1, so the 24 dp fallback is then 24 px, and all
         * insets start at 0.
         */
        protected Builder(float density) {
            this.density = density <= 0 ? 1.0f : density;
            shadowInsets = new Rect(0, 0, 0, 0);
        }

        public Builder setActiveDrawable(Drawable activeDrawable) {
            this.activeDrawable = activeDrawable;
            return this;
        }

        public Builder setNormalDrawable(Drawable normalDrawable) {
            this.normalDrawable = normalDrawable;
            return this;
        }

        public Builder setStateDrawable(Drawable stateDrawable) {
            this.stateDrawable = stateDrawable;
            return this;
        }

        public Builder setPadding(int left, int top, int right, int bottom) {
            this.paddingLeft = left;
            this.paddingTop = top;
            this.paddingRight = right;
            this.paddingBottom = bottom;
            return this;
        }

        public Builder setPaddingAll(int padding) {
            return setPadding(padding, padding, padding, padding);
        }

        public Builder setCornerRadius(float radius) {
            this.cornerRadius = radius;
            return this;
        }

        public Builder setMinSize(int size) {
            this.minSize = size;
            return this;
        }


        public Builder setPressedColor(int value) {
            this.pressedColor = value;
            return this;
        }


        public Builder setFallbackColor(int value) {
            this.fallbackColor = value;
            return this;
        }

        public Builder setShadowColor(int value) {
            this.shadowColor = value;
            return this;
        }

        /**
         * Non-positive sizes are ignored and leave -1 in place, which tells getWidth and getHeight
         * to work out the size.
         */
        public Builder setSize(int width, int height) {
            if (width > 0) {
                this.width = width;
            }
            if (height > 0) {
                this.height = height;
            }
            return this;
        }

        /**
         * The value is stored as given; getRatio replaces 0 or less with 1.75 when it is read.
         */
        public Builder setRatio(float value) {
            if (value <= 0) {
                this.ratio = 1.75f;
            }
            this.ratio = value;
            return this;
        }

        /**
         * Each side goes through its own setter, so every inset is stored as 0 or a negative
         * number.
         */
        public Builder setShadowInsets(int left, int top, int right, int bottom) {
            setShadowInsetLeft(left);
            setShadowInsetTop(top);
            setShadowInsetRight(right);
            setShadowInsetBottom(bottom);
            return this;
        }

        /**
         * A positive input is negated and any other value is kept, so 6 and -6 both store -6.
         */
        public Builder setShadowInsetLeft(int left) {
            this.shadowInsets.left = left > 0 ? -left : left;
            return this;
        }

        public Builder setShadowInsetTop(int top) {
            this.shadowInsets.top = top > 0 ? -top : top;
            return this;
        }

        public Builder setShadowInsetRight(int right) {
            this.shadowInsets.right = right > 0 ? -right : right;
            return this;
        }

        public Builder setShadowInsetBottom(int bottom) {
            this.shadowInsets.bottom = bottom > 0 ? -bottom : bottom;
            return this;
        }

        public Builder setShadowSize(int shadowSize) {
            this.shadowSize = shadowSize;
            return this;
        }

        /**
         * The result keeps the Builder's drawables and its inset Rect by reference.
         */
        public Configuration build() {
            return new Configuration(this);
        }


    }

}
