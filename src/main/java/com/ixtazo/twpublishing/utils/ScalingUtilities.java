package com.ixtazo.twpublishing.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap scaling for thumbnails and the blurred cover backdrop.
 */
public class ScalingUtilities {

    /**
     * Decodes the image at srcPath, scales it to fit within width x height (keeping its aspect
     * ratio) and writes it to dstPath in the given format.
     */
    public static void saveThumbnailToFile(String srcPath, String dstPath, int width, int height, Bitmap.CompressFormat format) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Not an image: " + srcPath);
        }

        // decode at the largest power-of-two reduction that still covers the thumbnail
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sampleSize = 1;
        while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        Bitmap source = BitmapFactory.decodeFile(srcPath, options);
        if (source == null) {
            throw new IOException("Could not decode " + srcPath);
        }

        float scale = Math.min((float) width / source.getWidth(), (float) height / source.getHeight());
        int dstWidth = Math.max(1, Math.round(source.getWidth() * scale));
        int dstHeight = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap thumb = Bitmap.createScaledBitmap(source, dstWidth, dstHeight, true);

        FileOutputStream out = new FileOutputStream(dstPath);
        try {
            if (!thumb.compress(format, 90, out)) {
                throw new IOException("Could not write " + dstPath);
            }
        } finally {
            out.close();
            if (thumb != source) {
                thumb.recycle();
            }
            source.recycle();
        }
    }

    /**
     * Returns a blurred copy of the bitmap, first scaled by scale, blurred with a box blur of the
     * given radius (two passes each way). Returns null for a null bitmap.
     */
    public static Bitmap fastblur(Bitmap sentBitmap, float scale, int radius) {
        if (sentBitmap == null) {
            return null;
        }
        int width = Math.max(1, Math.round(sentBitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(sentBitmap.getHeight() * scale));
        Bitmap bitmap = Bitmap.createScaledBitmap(sentBitmap, width, height, false).copy(Bitmap.Config.ARGB_8888, true);
        if (radius < 1) {
            return bitmap;
        }

        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < 2; pass++) {
            boxBlur(pixels, buffer, width, height, radius, true);
            boxBlur(buffer, pixels, width, height, radius, false);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * One box blur pass along rows (horizontal) or columns, from src into dst.
     */
    private static void boxBlur(int[] src, int[] dst, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            int a = 0, r = 0, g = 0, b = 0;
            // the window starts centred on the first pixel, edges repeat the border pixel
            for (int i = -radius; i <= radius; i++) {
                int p = src[index(line, clamp(i, length), width, horizontal)];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            int size = radius * 2 + 1;
            for (int i = 0; i < length; i++) {
                dst[index(line, i, width, horizontal)] = ((a / size) << 24) | ((r / size) << 16) | ((g / size) << 8) | (b / size);
                int out = src[index(line, clamp(i - radius, length), width, horizontal)];
                int in = src[index(line, clamp(i + radius + 1, length), width, horizontal)];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    private static int index(int line, int i, int width, boolean horizontal) {
        return horizontal ? line * width + i : i * width + line;
    }
}
