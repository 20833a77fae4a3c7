package com.pritetra.ragtimevideobookmarker.util;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads its data off the UI thread; the result is kept and delivered again when the loader is
 * started after a load, so subclasses only implement loadInBackground.
 */
public abstract class DataLoader<D> extends AsyncTaskLoader<D> {

	private D _data;

	public DataLoader(Context context) {
		super(context);
	}

	@Override
	protected void onStartLoading() {
		if (_data != null) {
			deliverResult(_data);
		}
		// A content change or an empty cache forces a load; otherwise the cached result delivered
		// above is reused as is.
		if (takeContentChanged() || _data == null) {
			forceLoad();
		}
	}

	@Override
	public void deliverResult(D data) {
		// Kept even while stopped, so the next start can deliver it without loading again.
		_data = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}
}
