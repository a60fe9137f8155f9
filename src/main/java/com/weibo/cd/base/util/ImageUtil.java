/*
 * Scales bitmaps with a Matrix and encodes them as PNG bytes.
 */
package com.weibo.cd.base.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

public class ImageUtil {

    public static Bitmap scaleToHeight(Bitmap bitmap, int height) {
        Bitmap resizedBitmap = null;
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int bottom = bitmap.getHeight();
            // Both axes use the same factor, so the aspect ratio is kept: 400x200 scaled to height
            // 100 uses 0.5 and gives 200x100.
            float sY = ((float) height) / bottom;
            Matrix matrix = new Matrix();
            matrix.postScale(sY, sY);
            resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, bottom, matrix, true);
        }
        return resizedBitmap;
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        if (bitmap == null) {
            return null;
        }

        float sX = (float) newWidth * 1.0f;
        float sY = (float) newHeight * 1.0f;
        Bitmap resultBitmap;
        try {
            // Each axis gets its own factor, so the image is stretched to exactly newWidth by
            // newHeight. The output uses RGB_565, which has no alpha channel.
            float scaleWidth = sX / bitmap.getWidth();
            float scaleHeight = sY / bitmap.getHeight();

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);

            Bitmap outputBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(outputBitmap);
            canvas.drawBitmap(bitmap, matrix, null);
            resultBitmap = outputBitmap;
        } catch (OutOfMemoryError e) {
            // If memory runs out while the output is allocated or drawn, the method returns null
            // instead of throwing.
            resultBitmap = null;
        }
        return resultBitmap;
    }

    public static byte[] bitmapToBytes(Bitmap bitmap, boolean releaseRef) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect. With releaseRef the bitmap is
        // recycled after encoding and must not be used afterwards.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        if (releaseRef) {
            bitmap.recycle();
        }
        byte[] buf = os.toByteArray();
        try {
            os.close();
        } catch (Exception e) {
            Logger.error(e);
        }
        return buf;
    }

}
