/*
 * Checks a start-up race in the thumbnail downloader. The worker's looper setup is delayed by 200
 * ms, and a thumbnail is queued right after startThread returns, before the worker is ready. The
 * delegate turns a key into a fixed string and records each delivered result. The test keeps
 * idling the main looper until a result arrives, then quits the thread and expects exactly one
 * delivery.
 */
package com.pritetra.ragtimevideobookmarker.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ImageDownloaderTest {

    @Test
    public void anImageQueuedRightAfterStartThreadIsDownloadedEvenWhenTheWorkerIsSlowToStart() throws Exception {
        // The list is read by the test thread while it waits; a synchronized list keeps access
        // consistent across threads.
        List<String> shown = Collections.synchronizedList(new ArrayList<String>());
        ImageDownloader<String, String, String, String> downloader =
                new ImageDownloader<String, String, String, String>(new Handler(Looper.getMainLooper()), RuntimeEnvironment.getApplication()) {
                    @Override
                    protected void onLooperPrepared() {
                        try {
                            // The sleep widens the gap between startThread and the worker being
                            // ready, so the queue call below lands inside it.
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            throw new AssertionError(e);
                        }
                        // Calling the superclass after the delay keeps its own setup.
                        super.onLooperPrepared();
                    }
                };
        downloader.setDelegate(new ImageDownloader.Delegate<String, String, String>() {
            @Override
            public String downloadImage(Context context, String key) {
                return "frame of " + key;
            }

            @Override
            public void onImageDownloaded(String token, String image, boolean fromCache) {
                shown.add(token + ": " + image);
            }

            @Override
            public void disposeImage(String image) {
            }
        });

        downloader.startThread();
        downloader.queueThumbnail("cell", "a.mp4");
        // Up to 200 rounds of 10 ms, about two seconds, ending as soon as a result has been shown.
        for (int i = 0; i < 200 && shown.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Quits before asserting, so the worker thread is stopped whether or not the assertion
        // holds.
        downloader.quit();
        // Exactly one entry means the early request was neither lost nor delivered twice.
        assertEquals(Collections.singletonList("cell: frame of a.mp4"), shown);
    }
}
