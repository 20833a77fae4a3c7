/*
 * Boots MainActivity in the test JVM with the permissions and media provider a phone would offer,
 * and lets queued work settle. It then dumps the visible texts and a screenshot for inspection.
 * Nothing is asserted; the printed output and the image are the result.
 */
package com.pritetra.ragtimevideobookmarker;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritetra.ragtimevideobookmarker.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import stubs.media.MediaIndexProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here: grants the storage permissions as a user
 * would, serves the stand-in media index over the folder named by -Dmedia.root, starts
 * MainActivity, prints the texts on its screen and writes a PNG of the window to
 * target/main-activity.png. Run: mvn test -Dtest=Start -Dmedia.root=/path/to/videos
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Start {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so permission checks made during its setup already
        // succeed.
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registered before setup, so any media query the activity makes while starting is
        // answered.
        Robolectric.setupContentProvider(MediaIndexProvider.class, MediaStore.AUTHORITY);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // In paused looper mode, posted tasks run only when the main looper is idled. Fifty rounds
        // of idling with 20 ms sleeps give work on other threads about one second to post back and
        // run.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        View window = controller.get().getWindow().getDecorView();
        print(window, "");

        // A window width or height of 0 would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/main-activity.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // Quality 100 is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Toolbar is tested first and printed as title / subtitle. A Toolbar is a ViewGroup, so
        // its children are still walked below.
        if (view instanceof Toolbar) {
            System.out.println(indent + "Toolbar: " + ((Toolbar) view).getTitle() + " / " + ((Toolbar) view).getSubtitle());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of depth adds two spaces of indent.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
