/*
 * Hosts a single MediaFileFragment built from the launching intent's extras.
 */
package com.pritetra.ragtimevideobookmarker.view;

import android.content.Intent;
import android.support.v4.app.Fragment;

public class MediaFileActivity extends SingleFragmentActivity {
    public MediaFileActivity() {
        super();
    }

    @Override
    protected Fragment createFragment() {
        final Intent intent = this.getIntent();
        String mediaPath = intent.getStringExtra(MediaFileFragment.EXTRA_MEDIA_PATH);
        // Without the path extra, the intent's data URI string is used instead, so an intent
        // carrying only a data URI still names the media.
        if (mediaPath == null) {
            mediaPath = intent.getDataString();
        }
        // -1 marks a missing bookmark id or position.
        final long bookmarkId = intent.getLongExtra(MediaFileFragment.EXTRA_BOOKMARK_ID, -1);
        final String mediaTitle = intent.getStringExtra(MediaFileFragment.EXTRA_MEDIA_TITLE);
        final int position = intent.getIntExtra(MediaFileFragment.EXTRA_POSITION, -1);

        return MediaFileFragment.newInstance(mediaPath, bookmarkId, mediaTitle, position);
    }
}
