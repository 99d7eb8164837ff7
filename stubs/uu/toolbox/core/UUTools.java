// Stand-in for the uu.toolbox library: bitmap helpers.
package uu.toolbox.core;

import android.content.Context;
import android.graphics.Bitmap;

public final class UUTools
{
    // Scales the bitmap to cover width x height, keeping its aspect ratio, then crops the centre.
    public static Bitmap scaleAndCropBitmapByPixelDimensions(Context context, Bitmap bitmap, int width, int height)
    {
        if (bitmap == null)
        {
            return null;
        }

        float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        int scaledWidth = Math.max(width, Math.round(bitmap.getWidth() * scale));
        int scaledHeight = Math.max(height, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        return Bitmap.createBitmap(scaled, (scaledWidth - width) / 2, (scaledHeight - height) / 2, width, height);
    }
}
