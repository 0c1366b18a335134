/*
 * Small bitmap helpers: saving a Bitmap to a file as JPEG and wrapping a Bitmap as a Drawable tied
 * to the given Resources.
 */
package com.myapp.downloader.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageDispose {

    /**
     * Writes the bitmap to file as a JPEG, replacing any earlier content.
     */
    public static void storeImage(Bitmap bitmap, File file) throws IOException {
        // Opening the stream creates the file or truncates an existing one before anything is
        // written.
        FileOutputStream out = new FileOutputStream(file);
        try {
            // Quality 100 is the highest JPEG setting; JPEG has no alpha channel, so transparent
            // pixels do not keep their transparency.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } finally {
            // Closing in finally releases the file even when compress throws, although the
            // IOException still reaches the caller.
            out.close();
        }
    }

    /**
     * Passing Resources lets the drawable take the display's density.
     */
    public static Drawable bitmapToDrawable(Resources resources, Bitmap bitmap) {
        return new BitmapDrawable(resources, bitmap);
    }
}
