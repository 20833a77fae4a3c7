/*
 * Specialises the shared bookmark text-editing fragment for renaming. newInstance packs the
 * current text, bookmark id and type into the arguments, onCreate reads the id and type back, and
 * putExtraToIntent adds them after the base class's own extras so the intent's receiver knows
 * which bookmark the new name belongs to.
 */
package com.pritetra.ragtimevideobookmarker.view;

import android.content.Intent;
import android.os.Bundle;

import com.pritetra.ragtimevideobookmarker.R;

public class RenameBookmarkFragment extends AbstractBookmarkFragment {
    public static final String EXTRA_BOOKMARK_ID = "BookmarkId";
    public static final String EXTRA_TYPE = "Type";

    private long _bookmarkId;
    private String _type;

    public static RenameBookmarkFragment newInstance(final String text, final long bookmarkId, final String type) {
        final Bundle args = new Bundle();
        // The base class reads the initial text from EXTRA_TEXT as a Serializable.
        args.putSerializable(EXTRA_TEXT, text);
        args.putLong(EXTRA_BOOKMARK_ID, bookmarkId);
        args.putString(EXTRA_TYPE, type);

        final RenameBookmarkFragment fragment = new RenameBookmarkFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle arguments = getArguments();
        // getLong gives 0 when the argument is missing, so instances need to be built through
        // newInstance.
        _bookmarkId = arguments.getLong(EXTRA_BOOKMARK_ID);
        _type = arguments.getString(EXTRA_TYPE);
    }

    @Override
    protected void putExtraToIntent(final Intent intent) {
        super.putExtraToIntent(intent);
        intent.putExtra(EXTRA_BOOKMARK_ID, _bookmarkId);
        intent.putExtra(EXTRA_TYPE, _type);
    }

    @Override
    protected int getTitle() {
        return R.string.rename_bookmark;
    }
}
