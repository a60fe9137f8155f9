// Stand-in for drawabletoolbox (top.defaults.drawabletoolbox) in this project: builds a GradientDrawable, or a pressed/normal StateListDrawable of two, from the options set.
package top.defaults.drawabletoolbox;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class DrawableBuilder {
    private int shape = GradientDrawable.RECTANGLE;
    private int solidColor;
    private Integer solidColorPressed;
    private float cornerRadius;
    /** Top-left, top-right, bottom-right, bottom-left; null while one radius applies to all. */
    private float[] corners;

    public DrawableBuilder rectangle() { shape = GradientDrawable.RECTANGLE; return this; }
    public DrawableBuilder solidColor(int color) { solidColor = color; return this; }
    public DrawableBuilder solidColorPressed(Integer color) { solidColorPressed = color; return this; }

    public DrawableBuilder cornerRadius(int radius) {
        cornerRadius = radius;
        corners = null;
        return this;
    }

    public DrawableBuilder topLeftRadius(int radius) { return corner(0, radius); }
    public DrawableBuilder topRightRadius(int radius) { return corner(1, radius); }
    public DrawableBuilder bottomRightRadius(int radius) { return corner(2, radius); }
    public DrawableBuilder bottomLeftRadius(int radius) { return corner(3, radius); }

    private DrawableBuilder corner(int index, int radius) {
        if (corners == null) corners = new float[4];
        corners[index] = radius;
        return this;
    }

    public Drawable build() {
        GradientDrawable normal = gradient(solidColor);
        if (solidColorPressed == null) return normal;
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{android.R.attr.state_pressed}, gradient(solidColorPressed));
        states.addState(new int[0], normal);
        return states;
    }

    private GradientDrawable gradient(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(shape);
        d.setColor(color);
        if (corners == null) {
            d.setCornerRadius(cornerRadius);
        } else {
            float[] r = new float[8];
            for (int i = 0; i < 8; i++) r[i] = corners[i / 2];
            d.setCornerRadii(r);
        }
        return d;
    }
}
