/*
 * Loads a still frame at each bookmark's position as a grid-sized bitmap, acting as its own
 * ImageDownloader delegate with the bookmark id as cache key. MediaMetadataRetrievers are kept per
 * file path in a three-entry cache and released when evicted. Any still cached are released when
 * the worker thread ends.
 */
package com.pritetra.ragtimevideobookmarker.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;

import com.pritetra.ragtimevideobookmarker.R;
import com.pritetra.ragtimevideobookmarker.model.Bookmark;
import com.pritetra.ragtimevideobookmarker.view.MediaImageViewSwitcher;

import java.io.IOException;

public class MediaFrameImageDownloader extends ImageDownloader<MediaImageViewSwitcher, Bookmark, Bitmap, Long> implements ImageDownloader.Delegate<MediaImageViewSwitcher, Bookmark, Bitmap>
{

    private final Fragment                      _fragment;
    /**
     * At most three files stay open; opening a fourth evicts the least recently used one, and
     * entryRemoved releases it.
     */
    private LruCache<String, MediaMetadataRetriever> _mediaFilePathMediaFrameRetrievers = new LruCache<String, MediaMetadataRetriever>(3) {
        @Override
       protected void entryRemoved(final boolean pbEvicted, final String psKey, final MediaMetadataRetriever poOldValue, final MediaMetadataRetriever poNewValue)
        {
            super.entryRemoved(pbEvicted, psKey, poOldValue, poNewValue);

            try {
                poOldValue.release();
            } catch (IOException e) {
                // The retriever is dropped either way.
            }
        }
    };

    @Override
    protected Long getCacheKeyForKey(final Bookmark poKey)
    {
        // Frames are cached per bookmark id, so two bookmarks on one file at different positions
        // get separate images.
        return poKey.getId();
    }

    public MediaFrameImageDownloader(final Handler poResponseHandler, final Context poContext, final Fragment poFragment)
    {
        super(poResponseHandler, poContext);

        _fragment = poFragment;

        setDelegate(this);
    }

    @Override
    public void disposeImage(final Bitmap poImage)
    {
        poImage.recycle();
    }

    @Override
    public void onImageDownloaded(final MediaImageViewSwitcher poImageViewSwitcher, final Bitmap poImage, final boolean pbFromCache)
    {
        // Images that arrive after the fragment is hidden are still cached but not set; the second
        // argument is true only for fresh loads, false for cache hits.
        if (_fragment.isVisible()) {
            poImageViewSwitcher.setImageBitmap(poImage, !pbFromCache);
        }
    }

    @Override
    public Bitmap downloadImage(final Context poContext, final Bookmark poBookmark)
    {
        // Bookmark positions are multiplied by 1000 for getFrameAtTime, which takes microseconds;
        // e.g. 1500 becomes 1,500,000.
        final long lMicrosecondsPosition = poBookmark.getPosition() * 1000L;
        final MediaMetadataRetriever mediaMetadataRetriever = getMediaFilePathMediaFrameRetriever(poBookmark.getFilePath());
        final Bitmap originalImage = mediaMetadataRetriever.getFrameAtTime(lMicrosecondsPosition);
        // The frame is shrunk to cover a grid_item_size square; see createBitmapFitToSize.
        final int iFitToSize = (int) poContext.getResources().getDimension(R.dimen.grid_item_size);
        // No frame can be had at some positions; the null image is then neither cached nor shown.
        return originalImage == null ? null : MediaUtil.createBitmapFitToSize(originalImage, iFitToSize, iFitToSize);
    }

    private MediaMetadataRetriever getMediaFilePathMediaFrameRetriever(final String psFilePath)
    {
        // setDataSource runs once per path; later bookmarks of the same file reuse the opened
        // retriever while it stays cached.
        MediaMetadataRetriever mediaMetadataRetriever = _mediaFilePathMediaFrameRetrievers.get(psFilePath);
        if (mediaMetadataRetriever == null) {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(psFilePath);
            _mediaFilePathMediaFrameRetrievers.put(psFilePath, mediaMetadataRetriever);
        }
        return mediaMetadataRetriever;
    }

    @Override
    public void run()
    {
        // Retrievers are released on the worker thread once quit has stopped its looper, so none
        // is in use then or created afterwards.
        super.run();
        disposeMediaMetadataRetrievers();
    }

    private void disposeMediaMetadataRetrievers()
    {
        // evictAll calls entryRemoved for each entry, releasing every remaining retriever.
        _mediaFilePathMediaFrameRetrievers.evictAll();
    }

}
