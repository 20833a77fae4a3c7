/*
 * Gives each Robolectric test a fresh app. Before each test it clears the singletons of the
 * database helper, preference controller and content view factory. It also grants storage
 * permissions and registers a media index provider, which gets a per-test temporary folder through
 * a system property. After each test it clears the property and resets the singletons again. In
 * the paused looper mode, main-thread work runs only when a test idles the looper, which waitUntil
 * and idle do between short sleeps.
 */
package com.pritetra.ragtimevideobookmarker;

import android.Manifest;
import android.app.Application;
import android.provider.MediaStore;

import com.pritetra.ragtimevideobookmarker.util.BookmarkDatabaseHelper;
import com.pritetra.ragtimevideobookmarker.util.PreferenceController;
import com.pritetra.ragtimevideobookmarker.view.ContentViewFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stubs.media.MediaIndexProvider;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a fresh app each test (the app's singletons are dropped), storage
 * permissions granted, and the stand-in media index over a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class TestSupport {

    /**
     * JUnit creates this folder before every test and deletes it afterwards, so videos never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    protected Application application;
    protected File mediaRoot;

    @Before
    public void setUpApp() throws Exception {
        // Cleared before any test code can call get(), so each test builds its own instances
        // against this test's application.
        resetSingletons();
        application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mediaRoot = temporaryFolder.newFolder("media");
        // Set before the provider is registered, so it is already in place whenever the provider
        // reads it.
        System.setProperty(MediaIndexProvider.PROPERTY_MEDIA_ROOT, mediaRoot.getAbsolutePath());
        // Registered under MediaStore.AUTHORITY so that the app's media store queries resolve to
        // this provider.
        Robolectric.setupContentProvider(MediaIndexProvider.class, MediaStore.AUTHORITY);
    }

    @After
    public void tearDownApp() throws Exception {
        // Cleared so that a later test does not see a folder that JUnit has already deleted.
        System.clearProperty(MediaIndexProvider.PROPERTY_MEDIA_ROOT);
        resetSingletons();
    }

    /**
     * Uses reflection to null a static field named _instance on three classes. The database helper
     * is closed first, if one exists, so its connection is released before the reference is
     * dropped.
     */
    private static void resetSingletons() throws Exception {
        Field db = BookmarkDatabaseHelper.class.getDeclaredField("_instance");
        db.setAccessible(true);
        if (db.get(null) != null) {
            ((BookmarkDatabaseHelper) db.get(null)).close();
        }
        // A class without that field makes getDeclaredField throw NoSuchFieldException, which
        // fails setup or teardown.
        for (Class<?> type : new Class<?>[] {BookmarkDatabaseHelper.class, PreferenceController.class, ContentViewFactory.class}) {
            Field field = type.getDeclaredField("_instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Makes an (empty) video file under the media root, e.g. video("Holiday/beach.mp4"). */
    protected File video(String relativePath) throws IOException {
        File file = new File(mediaRoot, relativePath);
        // Creates missing parent folders such as "Holiday". The result is ignored because the
        // folder may already exist from an earlier call.
        file.getParentFile().mkdirs();
        // createNewFile returns false when the file already exists, so creating the same path
        // twice fails the test.
        assertTrue(file.createNewFile());
        return file;
    }

    /** Runs the main looper, letting background loaders finish, until the condition holds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // 200 rounds of idling plus a 10 ms sleep allow about two seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            // The sleep gives background threads time to post their results to the main looper.
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met in time");
    }

    /** Runs the main looper for a while, letting background work finish. */
    protected static void idle() throws Exception {
        // 20 rounds of 5 ms, about 100 ms, with no condition to end early.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }
}
