/*
 * Loads the media store's mini video thumbnail for a media id, acting as its own ImageDownloader
 * delegate and caching by that same id. Images are set only while the fragment is visible. Cached
 * bitmaps are recycled when the downloader quits.
 */
package com.pritetra.ragtimevideobookmarker.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.pritetra.ragtimevideobookmarker.view.MediaImageViewSwitcher;

public class MediaThumbnailDownloader extends ImageDownloader<MediaImageViewSwitcher, Long, Bitmap, Long> implements ImageDownloader.Delegate<MediaImageViewSwitcher, Long, Bitmap>
{

    private final Fragment _fragment;

    public MediaThumbnailDownloader(final Handler poResponseHandler, final Context poContext, final Fragment poFragment)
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
        if (_fragment.isVisible()) {
            poImageViewSwitcher.setImageBitmap(poImage, !pbFromCache);
        }
    }

    @Override
    public Bitmap downloadImage(final Context poContext, final Long plKey)
    {
        final ContentResolver contentResolver = poContext.getContentResolver();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 1 decodes without subsampling; a null result from getThumbnail is
        // neither cached nor delivered by the base class.
        options.inSampleSize = 1;
        return MediaStore.Video.Thumbnails.getThumbnail(contentResolver, plKey, MediaStore.Video.Thumbnails.MINI_KIND, options);
    }

}
