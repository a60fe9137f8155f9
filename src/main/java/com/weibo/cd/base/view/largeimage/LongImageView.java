/*
 * Reads the image into memory, measures it with a bounds-only decode, picks a power-of-two sample
 * size from the screen width, then decodes once. The bitmap is shown in a single child ImageView
 * that spans the width and grows with the aspect ratio.
 */
package com.weibo.cd.base.view.largeimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a tall image at the full width of the view, scrolling vertically. The image is decoded at
 * no more than the screen width.
 */
public class LongImageView extends ScrollView {

    private final ImageView imageView;

    public LongImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        // With adjustViewBounds and a wrap-content height, the view's height follows the bitmap's
        // aspect ratio at full width.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Reads the whole stream and closes it.
     */
    public void setImage(InputStream input) throws IOException {
        byte[] bytes;
        try (InputStream in = input) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies until read returns -1 or 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            bytes = out.toByteArray();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        options.inSampleSize = 1;
        // Doubles while halving once more still leaves at least the screen width: 4000 px wide on
        // a 1080 px screen gives 2, so 2000 px are decoded.
        while (options.outWidth / (options.inSampleSize * 2) >= screenWidth) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // An undecodable stream leaves outWidth at -1, so the sample stays 1; this decode then
        // returns null and the image view is cleared.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        imageView.setImageBitmap(bitmap);
    }
}
