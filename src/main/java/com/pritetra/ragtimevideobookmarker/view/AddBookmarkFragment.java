/*
 * Dialog for entering a new bookmark's text and an optional group name, with the existing group
 * names for this media file offered as autocomplete suggestions. The media path from the arguments
 * drives a loader that fetches group names from the database. On OK the base class sends the text
 * and, when one was typed, the group to the target fragment, and a dismiss listener is told
 * whenever the dialog closes.
 */
package com.pritetra.ragtimevideobookmarker.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.pritetra.ragtimevideobookmarker.R;
import com.pritetra.ragtimevideobookmarker.util.BookmarkDatabaseHelper;
import com.pritetra.ragtimevideobookmarker.util.DataLoader;

public class AddBookmarkFragment
    extends AbstractEditTextFragment
    implements LoaderManager.LoaderCallbacks<String[]>
{
    public static final String EXTRA_GROUP = "group";
    public static final String EXTRA_MEDIA_PATH = "mediaPath";

    public interface OnDismissListener {
        void addBookmarkFragmentDismissed(AddBookmarkFragment addBookmarkFragment);
    } // end interface OnDismissListener

    private String _mediaPath;

    private AutoCompleteTextView _txtGroup;

    /**
     * Null means nobody is told about the dismissal.
     */
    private OnDismissListener _onDismissListener = null;

    public void setOnDismissListener(OnDismissListener onDismissListener) {
        _onDismissListener = onDismissListener;
    } // end setOnDismissListener method

    /**
     * Runs however the dialog closes, whether by OK, cancel or otherwise, after the base class
     * handles the dismissal.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (_onDismissListener != null) {
            _onDismissListener.addBookmarkFragmentDismissed(this);
        } // end if an onDismissListener has been set
    } // end onDismiss method

    public static AddBookmarkFragment newInstance(String text, String mediaPath) {
        Bundle arguments = new Bundle();
        // Stored under EXTRA_TEXT, the key the base initView reads to prefill the edit text.
        arguments.putString(EXTRA_TEXT, text);
        // Read again in onCreate to choose which media file's groups to suggest.
        arguments.putString(EXTRA_MEDIA_PATH, mediaPath);

        AddBookmarkFragment addBookmarkFragment = new AddBookmarkFragment();
        addBookmarkFragment.setArguments(arguments);
        return addBookmarkFragment;
    } // end factory method

    @Override
    protected void initView(View v) {

        super.initView(v);

        _txtGroup = (AutoCompleteTextView)v.findViewById(R.id.txtGroup);
    } // end initView protected method

    @Override
    protected void putExtraToIntent(Intent intent) {
        super.putExtraToIntent(intent);

        String group = _txtGroup.getText().toString();
        // An empty group box adds no EXTRA_GROUP, so the receiver sees the extra as missing rather
        // than as "".
        if (group != null && group.length() > 0) {
            intent.putExtra(EXTRA_GROUP, group);
        } // end if group was entered
    } // end putExtraToIntent method

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Set before initLoader below, because the loader reads _mediaPath.
            _mediaPath = args.getString(EXTRA_MEDIA_PATH);
        } // end if args isn't null

        getLoaderManager().initLoader(R.id.loader_bookmark_groups, null, this);
    } // end onCreate method

    @Override
    public Loader<String[]> onCreateLoader(int id, Bundle args) {
        if (id == R.id.loader_bookmark_groups) {
            return new DataLoader<String[]>(getActivity()) {
                @Override
                public String[] loadInBackground() {
                    // A loader's context is the application context, so the query holds no
                    // reference to the activity.
                    Context context = getContext();

                    BookmarkDatabaseHelper bookmarkDatabaseHelper = BookmarkDatabaseHelper.get(context);

                    String bookmarkGroupNames[] =
                            bookmarkDatabaseHelper.getBookmarkGroupNames(_mediaPath);

                    // A null result becomes an empty array, so onLoadFinished always builds its
                    // adapter from a non-null array.
                    return (bookmarkGroupNames == null) ? new String[0] : bookmarkGroupNames;
                } // end loadInBackground method
            }; // end anonymous DataLoader
        } else {
            return null;
        } // end else id is not that of the loader
    } // end onCreateLoader method

    @Override
    public void onLoadFinished(Loader<String[]> loader, String data[]) {
        // simple_list_item_1 shows each group name as one line in the dropdown.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_list_item_1, data);

        _txtGroup.setAdapter(adapter);
    } // end onLoadFinished method

    @Override
    protected int getEditTextId() {
        return R.id.bookmark_edit_text;
    } // end getEditTextId method

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_add_bookmark_dialog;
    }

    @Override
    protected int getTitle() {
        return R.string.add_bookmark;
    } // end getTitle method

    @Override
    public void onLoaderReset(Loader<String[]> loader) {
        // do nothing
    } // end onLoaderReset method
} // end class AddBookmarkFragment
