/*
 * Launches the app the way its launcher would, using the launch intent the package manager builds
 * from the manifest. It then runs the host so the started services do their work, checks that the
 * first track row is shown, and renders the window into target/screen.png.
 */
package com.velvevia.lagu_letto_band.lengkap_offline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as its host does: the launcher activity from the manifest, with the services
 * it starts run as Android would; saves the screen to target/screen.png.
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        final AndroidHost host = new AndroidHost();
        // The cache service is made bindable before the activity is set up, as in the activity
        // tests.
        host.bindable(AudioCacheService.class);
        final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class named in the launch intent is built, so the test follows whatever activity the
        // manifest marks as launcher.
        final Activity activity = Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        host.run();

        final RecyclerView tracks = activity.findViewById(R.id.track_list);
        assertEquals("Track One", ((TextView) tracks.getChildAt(0)).getText().toString());
        final View screen = activity.getWindow().getDecorView();
        // NATIVE graphics mode makes drawing produce real pixels; the bitmap is sized to the
        // laid-out decor view.
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target directory must exist or
        // FileOutputStream throws.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
