/*
 * Renders the app's first screen to a PNG without a device, and is run as a JUnit test.
 * Robolectric builds and sets up MainActivity, and its decor view is drawn into an ARGB bitmap of
 * the window's size. The bitmap is then written out as a lossless PNG.
 */
package com.branora.cotuong;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Not a test: the start command. Builds the real MainActivity in Robolectric and saves a picture
 * of its window as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        // The NATIVE graphics mode chosen on the class makes this draw real pixels into the
        // bitmap.
        window.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws; try-with-resources
        // closes the file even if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // 100 is the quality argument, which PNG, being lossless, ignores.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
