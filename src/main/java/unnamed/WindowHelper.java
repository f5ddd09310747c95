package unnamed;

import android.os.Build;
import android.view.Window;
import android.view.WindowInsets;

import androidx.annotation.RequiresApi;

/**
 * Window set-up before a full-screen ad (API 30 and later).
 */
public final class WindowHelper {

    private WindowHelper() {
    }

    /** Lets the window draw behind the system bars and keeps the bars shown. */
    @RequiresApi(api = Build.VERSION_CODES.R)
    public static void applyEdgeToEdge(Window window) {
        window.setDecorFitsSystemWindows(false);
        if (window.getInsetsController() != null) {
            window.getInsetsController().show(WindowInsets.Type.systemBars());
        }
    }
}
