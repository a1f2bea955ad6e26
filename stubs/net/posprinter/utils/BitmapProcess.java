// Replacement for the printer library net.posprinter, which no registry serves: own code, only the members ToastPlus calls.
package net.posprinter.utils;

import android.graphics.Bitmap;

public class BitmapProcess {
    /** The bitmap scaled to width, its height in proportion. */
    public static Bitmap compressBmpByYourWidth(Bitmap bitmap, int width) {
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
