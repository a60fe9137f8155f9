package com.weibo.cd.base.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.weibo.cd.base.R;

import top.defaults.drawabletoolbox.DrawableBuilder;

public class DrawableUtil {

    public static Drawable createButtonDrawable(Context context, int sides, int radius) {
        int radiusPx = dpToPx(context, radius);
        int normalColor = ContextCompat.getColor(context, R.color.button_normal);
        int pressedColor = ContextCompat.getColor(context, R.color.button_pressed);
        DrawableBuilder builder = new DrawableBuilder().a().g(normalColor).a(Integer.valueOf(pressedColor));
        applyCornerRadius(sides, radiusPx, builder);
        return builder.b();
    }

    /**
     * Adding 0.5 rounds to the nearest pixel, for example 5 dp at density 2.75 gives 13.75 + 0.5,
     * which is 14.
     */
    private static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    private static void applyCornerRadius(int sides, int radiusPx, DrawableBuilder builder) {
        // sides is a sum of the flags 1, 16, 256 and 4096, e.g. 273 = 1 + 16 + 256. Each flag
        // always adds the same builder call: 1 adds c, 16 adds f, 256 adds d and 4096 adds e. 0
        // and any combination not listed, including all four (4369), fall through to b.
        switch (sides) {
            case 17:
                builder.c(radiusPx).f(radiusPx);
                break;
            case 16:
                builder.f(radiusPx);
                break;
            case 1:
                builder.c(radiusPx);
                break;
            case 0:
                builder.b(radiusPx);
                break;
            case 257:
                builder.c(radiusPx).d(radiusPx);
                break;
            case 256:
                builder.d(radiusPx);
                break;
            case 272:
                builder.d(radiusPx).f(radiusPx);
                break;
            case 273:
                builder.c(radiusPx).f(radiusPx).d(radiusPx);
                break;
            case 4368:
                builder.e(radiusPx).f(radiusPx).d(radiusPx);
                break;
            case 4113:
                builder.c(radiusPx).f(radiusPx).e(radiusPx);
                break;
            case 4112:
                builder.f(radiusPx).e(radiusPx);
                break;
            case 4353:
                builder.e(radiusPx).c(radiusPx).d(radiusPx);
                break;
            case 4352:
                builder.d(radiusPx).e(radiusPx);
                break;
            case 4097:
                builder.c(radiusPx).e(radiusPx);
                break;
            case 4096:
                builder.e(radiusPx);
                break;
            default:
                builder.b(radiusPx);
                break;
        }
    }

}
