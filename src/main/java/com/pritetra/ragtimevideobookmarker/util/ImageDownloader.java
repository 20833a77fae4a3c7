/*
 * Loads images on its own worker thread, hands them back through a response Handler, and keeps
 * loaded images in an LruCache. queueThumbnail answers cache hits at once on the caller's thread.
 * Otherwise it records token to key in _requestMap and posts the token to the worker, whose
 * handleRequest asks the delegate to load the image, caches it and posts delivery back. The
 * delegate must be set and startThread called before queueThumbnail. While disabled, misses wait
 * in _pendingRequestMap until setEnabled(true) replays them.
 */
package com.pritetra.ragtimevideobookmarker.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.util.LruCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ImageDownloader<Token,Key,Image,CacheKey> extends HandlerThread {

    private static final int MESSAGE_DOWNLOAD = 0;

    /**
     * Counts entries, not bytes, since sizeOf is not overridden: the 81st image pushes out the
     * least recently used one.
     */
    private final LruCache<CacheKey, Image>    _cache = new LruCache<CacheKey, Image>(80);

    /**
     * Holds the latest key wanted per token; a later queueThumbnail for the same token replaces
     * it, which is how stale results are recognised.
     */
    Map<Token, Key>             _requestMap = Collections.synchronizedMap(new HashMap<Token, Key>(60));
    Map<Token, Key>             _pendingRequestMap = Collections.synchronizedMap(new HashMap<Token, Key>(60));
    Handler                     _responseHandler;
    Handler                     _handler;
    private Context             _appContext;
    Delegate                    _delegate;
    private static final String TAG = "ImageDownloader";
    private boolean             _enabled = true;

    public interface Delegate<Token,Key,Image> {
        Image downloadImage(Context poContext, Key poKey);
        void onImageDownloaded(Token poToken, Image poImage, boolean pbFromCache);
        void disposeImage(Image poImage);
    }

    /**
     * A message already queued for the token still runs, but handleRequest then finds no key and
     * does nothing.
     */
    public void removeFromQueue(Token poToken)
    {
        _requestMap.remove(poToken);
        _pendingRequestMap.remove(poToken);
    }

    /**
     * getLooper returns once the thread's looper exists, which can be before onLooperPrepared has
     * created _handler; so this also waits for _handler, which queueThumbnail uses at once.
     */
    public void startThread() {
        start();
        getLooper();
        synchronized (this) {
            while (_handler == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // Keeps waiting: onLooperPrepared follows the looper at once.
                }
            }
        }
    }

    @Override
    public boolean quit()
    {
        // Each cached image is passed to the delegate's disposeImage before the cache is emptied
        // and the looper stopped.
        final Set<CacheKey> keys = _cache.snapshot().keySet();
        for (final CacheKey loCacheKey : keys) {
            _delegate.disposeImage(_cache.get(loCacheKey));
        }
        _cache.evictAll();
        return super.quit();
    }

    boolean isRequestStillValid(final Token poToken, final Key poKey)
    {
        // Compares by reference: a result is delivered only if the token still maps to the very
        // key object it was loaded for.
        return _requestMap.get(poToken) == poKey;
    }

    public ImageDownloader(final Handler poResponseHandler, final Context poContext)
    {
        super(TAG);
        _responseHandler = poResponseHandler;
        _appContext = poContext.getApplicationContext();
    }

    public void queueThumbnail(final Token poToken, final Key poKey) {
        final CacheKey key = getCacheKeyForKey(poKey);
        final Image image = _cache.get(key);
        if (image != null) {
            _delegate.onImageDownloaded(poToken, image, true);
        } else {
            if (_enabled) {
                _requestMap.put(poToken, poKey);
                _handler.obtainMessage(MESSAGE_DOWNLOAD, poToken).sendToTarget();
            } else {
                _pendingRequestMap.put(poToken, poKey);
            }
        }
    }

    private void handleRequest(final Token poToken)
    {
        // Runs on the worker thread; the key is read now, not when queued, so a removed or cleared
        // request is skipped.
        final Key requestKey = _requestMap.get(poToken);
        if (requestKey != null) {
            @SuppressWarnings("unchecked")
            final Image image = (Image) _delegate.downloadImage(_appContext, requestKey);
            // A null image is neither cached nor delivered, and the token stays in _requestMap.
            if (image != null) {
                final CacheKey key = getCacheKeyForKey(requestKey);
                _cache.put(key, image);
                _responseHandler.post(new PostImageRunnable(image, requestKey, poToken));
            }
        }
    }

    public void setDelegate(final Delegate poDelegate)
    {
        _delegate = poDelegate;
    }

    @Override
    protected void onLooperPrepared()
    {
        _handler = new Handler() {
            @Override
            public void handleMessage(final Message poMessage) {
                if (poMessage.what == MESSAGE_DOWNLOAD) {
                    @SuppressWarnings("unchecked")
                    final Token token = (Token)poMessage.obj;
                    handleRequest(token);
                }
            }
        };
        // Wakes startThread, which is waiting on this object for _handler to be set.
        synchronized (this) {
            notifyAll();
        }
    }

    public void clearQueue()
    {
        // A download already running still caches its image, but with _requestMap emptied the
        // result fails isRequestStillValid and is not delivered.
        _handler.removeMessages(MESSAGE_DOWNLOAD);
        _requestMap.clear();
    }

    public void setEnabled(final boolean pbEnabled)
    {
        if (pbEnabled != _enabled) {
            _enabled = pbEnabled;
            if (_enabled) {
                handlePendingRequests();
            }
        }
    }

    private void handlePendingRequests()
    {
        if (!_pendingRequestMap.isEmpty()) {
            // queueThumbnail now sees _enabled true, so each pending request goes to the cache or
            // the worker; the pending map is cleared only after all are replayed.
            for (final Token loToken : _pendingRequestMap.keySet()) {
                queueThumbnail(loToken, _pendingRequestMap.get(loToken));
            }
            _pendingRequestMap.clear();
        }
    }

    @SuppressWarnings("unchecked")
    protected CacheKey getCacheKeyForKey(final Key poKey)
    {
        // By default the key itself serves as the cache key; subclasses override this when the
        // cache key differs.
        return (CacheKey)poKey;
    }

    private class PostImageRunnable implements Runnable {
        private Image _image;
        private Key   _requestKey;
        private Token _token;

        public PostImageRunnable(final Image poImage, final Key poRequestKey, final Token poToken) {
            _image = poImage;
            _requestKey = poRequestKey;
            _token = poToken;
        }

        @Override
        public void run() {
            // Runs on the response handler's thread; the token is removed before delivery so the
            // request no longer counts as outstanding.
            if (ImageDownloader.this.isRequestStillValid(_token, _requestKey)) {
                _requestMap.remove(_token);
                _delegate.onImageDownloaded(_token, _image, false);
            }
        }
    }
}
