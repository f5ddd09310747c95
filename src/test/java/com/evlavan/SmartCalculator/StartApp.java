/*
 * Starts MainActivity as a launcher would, optionally opens the drawer screen named by a system
 * property, and saves the drawn window as a PNG. The screen name is looked up as an R.id field by
 * reflection, so a name that is not an id field fails the run with NoSuchFieldException.
 */
package com.evlavan.SmartCalculator;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start command (README): runs MainActivity as the launcher does, opens the drawer screen named
 * by -Dscreen=left_main_menu_NN through the EXTRA_WIDGET_MENU_ID extra, and writes
 * target/screenshot-&lt;screen&gt;.png. Not part of the test run (the name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (!screen.isEmpty()) {
            intent.putExtra("EXTRA_WIDGET_MENU_ID", R.id.class.getField(screen).getInt(null));
        }
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup().visible()) {
            // Runs main-thread work queued for the next second, so delayed layout and posted
            // updates are drawn.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            View decor = controller.get().getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, which follows the qualifiers in the
            // Config annotation.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            // The path is relative to the working directory; if the target folder does not exist,
            // the FileOutputStream throws.
            String file = "target/screenshot-" + (screen.isEmpty() ? "start" : screen) + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file);
        }
    }
}
