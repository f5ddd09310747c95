/*
 * Runnable that hands the stored bitmap and image view to one of four static methods on b, chosen
 * by kind: j for 0, h for 1, e for 2 and f for any other value.
 */
package unnamed;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.mbridge.msdk.config.dynamic.utils.image.b;

public final class BitmapImageTask implements Runnable {
    public final int kind;
    public final Bitmap bitmap;
    public final ImageView imageView;

    public BitmapImageTask(Bitmap bitmap, ImageView imageView, int i) {
        this.kind = i;
        this.bitmap = bitmap;
        this.imageView = imageView;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.kind;
        // The bitmap is read once into a local and passed unchanged to whichever case runs.
        Bitmap bitmap = this.bitmap;
        switch (i) {
            case 0:
                b.j(bitmap, this.imageView);
                return;
            case 1:
                b.h(bitmap, this.imageView);
                return;
            case 2:
                b.e(bitmap, this.imageView);
                return;
            default:
                b.f(bitmap, this.imageView);
                return;
        }
    }
}
