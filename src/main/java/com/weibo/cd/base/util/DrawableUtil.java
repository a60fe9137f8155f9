/*
 * Builds a rectangle button background filled with the normal button color, with a pressed color
 * set through solidColorPressed, and rounds only the corners that a flag sum selects.
 * createButtonDrawable converts the radius from dp to pixels, sets the colors on a
 * DrawableBuilder, then lets applyCornerRadius set the corner radii before building.
 */
package com.weibo.cd.base.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.weibo.cd.base.R;

import top.defaults.drawabletoolbox.DrawableBuilder;

public class DrawableUtil {

    /**
     * radius is in dp, and sides uses the flag sum read by applyCornerRadius; for example, 257
     * rounds both top corners.
     */
    public static Drawable createButtonDrawable(Context context, int sides, int radius) {
        int radiusPx = dpToPx(context, radius);
        int normalColor = ContextCompat.getColor(context, R.color.button_normal);
        int pressedColor = ContextCompat.getColor(context, R.color.button_pressed);
        DrawableBuilder builder = new DrawableBuilder().rectangle().solidColor(normalColor).solidColorPressed(Integer.valueOf(pressedColor));
        applyCornerRadius(sides, radiusPx, builder);
        return builder.build();
    }

    private static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 3 dp at density
        // 1.5 gives 4.5 + 0.5 = 5 px.
        return (int) (dp * scale + 0.5f);
    }

    private static void applyCornerRadius(int sides, int radiusPx, DrawableBuilder builder) {
        // sides is a sum of the flags 1, 16, 256 and 4096, e.g. 273 = 1 + 16 + 256. Each flag
        // always rounds the same corner: 1 top left, 16 bottom left, 256 top right and 4096 bottom
        // right. 0 and any combination not listed, including all four (4369), round every corner.
        switch (sides) {
            case 17:
                builder.topLeftRadius(radiusPx).bottomLeftRadius(radiusPx);
                break;
            case 16:
                builder.bottomLeftRadius(radiusPx);
                break;
            case 1:
                builder.topLeftRadius(radiusPx);
                break;
            case 0:
                builder.cornerRadius(radiusPx);
                break;
            case 257:
                builder.topLeftRadius(radiusPx).topRightRadius(radiusPx);
                break;
            case 256:
                builder.topRightRadius(radiusPx);
                break;
            case 272:
                builder.topRightRadius(radiusPx).bottomLeftRadius(radiusPx);
                break;
            case 273:
                builder.topLeftRadius(radiusPx).bottomLeftRadius(radiusPx).topRightRadius(radiusPx);
                break;
            // 4368 = 16 + 256 + 4096, which rounds every corner except top left.
            case 4368:
                builder.bottomRightRadius(radiusPx).bottomLeftRadius(radiusPx).topRightRadius(radiusPx);
                break;
            case 4113:
                builder.topLeftRadius(radiusPx).bottomLeftRadius(radiusPx).bottomRightRadius(radiusPx);
                break;
            case 4112:
                builder.bottomLeftRadius(radiusPx).bottomRightRadius(radiusPx);
                break;
            // 4353 = 1 + 256 + 4096, which rounds every corner except bottom left.
            case 4353:
                builder.bottomRightRadius(radiusPx).topLeftRadius(radiusPx).topRightRadius(radiusPx);
                break;
            case 4352:
                builder.topRightRadius(radiusPx).bottomRightRadius(radiusPx);
                break;
            case 4097:
                builder.topLeftRadius(radiusPx).bottomRightRadius(radiusPx);
                break;
            case 4096:
                builder.bottomRightRadius(radiusPx);
                break;
            default:
                builder.cornerRadius(radiusPx);
                break;
        }
    }

}
