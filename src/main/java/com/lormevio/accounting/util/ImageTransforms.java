/*
 * Holds Picasso transformations that clip a loaded bitmap into a new bitmap. CircleTransform
 * either center-crops to a square and draws it as a circle, or keeps the full size and rounds the
 * corners, depending on its radius.
 */
package com.lormevio.accounting.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformations of the app's images.
 */
public class ImageTransforms {

    /**
     * Crops the image to a circle (avatars), or with a corner radius to a rounded rectangle
     * (record photos).
     */
    public static class CircleTransform implements Transformation {

        /**
         * The radius also picks the shape and the cache key. A value of 0 or less means a circle.
         */
        private final float cornerRadius;

        public CircleTransform() {
            this(0);
        }

        /**
         * @param cornerRadius corner radius in pixels; 0 or less crops to a circle
         */
        public CircleTransform(float cornerRadius) {
            this.cornerRadius = cornerRadius;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            Bitmap squared = source;
            if (cornerRadius <= 0) {
                int size = Math.min(source.getWidth(), source.getHeight());
                // Centers the square crop: a 400x300 source gives size 300, x 50, y 0.
                int x = (source.getWidth() - size) / 2;
                int y = (source.getHeight() - size) / 2;
                squared = Bitmap.createBitmap(source, x, y, size, size);
            }
            int width = squared.getWidth();
            int height = squared.getHeight();
            // getConfig can be null for some decoded bitmaps, so ARGB_8888 is used then.
            Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
            Bitmap result = Bitmap.createBitmap(width, height, config);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            Canvas canvas = new Canvas(result);
            if (cornerRadius <= 0) {
                // For a 300-pixel square, r is 150, so the circle fills the bitmap from its
                // center.
                float r = width / 2f;
                canvas.drawCircle(r, r, r, paint);
            } else {
                canvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, paint);
            }

            // squared is a separate bitmap only when it was cropped, so it is recycled only then.
            if (squared != source) {
                squared.recycle();
            }
            // Picasso requires a transformation that returns a new bitmap to recycle the source.
            source.recycle();
            return result;
        }

        @Override
        public String key() {
            // The key tells Picasso's cache the shapes apart: a radius of 8 gives "round(8.0)".
            return cornerRadius <= 0 ? "circle" : "round(" + cornerRadius + ")";
        }
    }

    /**
     * Adds nothing, so it crops to a circle with key "circle", like CircleTransform().
     */
    public static class CircleTransform2 extends CircleTransform {
    }
}
