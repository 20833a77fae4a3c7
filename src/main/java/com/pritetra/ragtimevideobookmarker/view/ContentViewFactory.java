/*
 * Picks the main content fragment (recent files, bookmarks or folders) from a string stored in
 * preferences under one key, and maps the same choice to a subtitle string resource. One lazily
 * created instance holds the application context. Any stored value other than the recent or
 * bookmarks id falls back to the folders view.
 */
package com.pritetra.ragtimevideobookmarker.view;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.pritetra.ragtimevideobookmarker.R;
import com.pritetra.ragtimevideobookmarker.util.PreferenceController;
import com.pritetra.ragtimevideobookmarker.view.bookmarkviews.BookmarksViewFragment;

public class ContentViewFactory {

	private static final String KEY_CONTENT_VIEW = "content_view";

	public static final String CONTENT_VIEW_FOLDERS = "folders";
	public static final String CONTENT_VIEW_RECENT = "recent";
	public static final String CONTENT_VIEW_BOOKMARKS = "bookmarks";

	private final Context _context;

	private static ContentViewFactory _instance;

	private ContentViewFactory(Context context) {
		this._context = context;
	}

	public static ContentViewFactory getInstance(Context context) {
		if (_instance == null) {
			// Keeps the application context rather than the caller's, since the static instance
			// outlives any single activity.
			_instance = new ContentViewFactory(context.getApplicationContext());
		}

		return _instance;
	}

	public Fragment createContentViewFragment() {
		Fragment fragment;

		String contentViewId = getContentViewId();

		if (CONTENT_VIEW_RECENT.equals(contentViewId)) {
			fragment = new RecentMediaFilesFragment();
		} else if (CONTENT_VIEW_BOOKMARKS.equals(contentViewId)) {
			fragment = new BookmarksViewFragment();
		} else {
			// Reached for the folders default and for any unrecognized stored value.
			fragment = new MainFragment();
		}

		return (fragment);
	}

	private String getContentViewId() {
		return getPreferenceController().getString(KEY_CONTENT_VIEW, CONTENT_VIEW_FOLDERS);
	}

	/**
	 * Returns whether the specified content view id is selected as a new content view id.
	 */
	public boolean updateContentViewId(String id) {
		// Writes the preference only when the id changes. For example, with "recent" stored,
		// "bookmarks" is saved and returns true, while "recent" returns false with no write.
		boolean selected = isSelectedContentView(id);

		if (!selected) {
			getPreferenceController().putString(KEY_CONTENT_VIEW, id);
		}

		return (!selected);
	}

	private PreferenceController getPreferenceController() {
		return PreferenceController.getInstance(_context);
	}

	public boolean isSelectedContentView(String id) {
		return getContentViewId().equals(id);
	}

	public int getContentViewSubtitleResourceId() {
		String contentViewId = getContentViewId();

		int stringResId;

		if (CONTENT_VIEW_RECENT.equals(contentViewId)) {
			stringResId = R.string.recent;
		} else if (CONTENT_VIEW_BOOKMARKS.equals(contentViewId)) {
			stringResId = R.string.bookmarks;
		} else {
			stringResId = R.string.folders;
		}

		return (stringResId);
	}

}
