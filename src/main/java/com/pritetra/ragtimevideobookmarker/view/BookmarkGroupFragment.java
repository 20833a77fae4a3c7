/*
 * A dialog that assigns one or more bookmarks to a group by typing a name, with autocomplete
 * suggestions from the group names already used for the file. onCreate reads the bookmark ids and
 * file path from the arguments and starts a loader that fetches the group names in the background.
 * onCreateDialog fills the field with the first bookmark's current group, read synchronously, and
 * onLoadFinished attaches the suggestions. OK sends the typed name and the ids back to the target
 * fragment.
 */
package com.pritetra.ragtimevideobookmarker.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import com.pritetra.ragtimevideobookmarker.R;
import com.pritetra.ragtimevideobookmarker.util.BookmarkDatabaseHelper;
import com.pritetra.ragtimevideobookmarker.util.DataLoader;

public class BookmarkGroupFragment extends DialogFragment
	implements LoaderManager.LoaderCallbacks<String[]> {
	public static final String EXTRA_BOOKMARK_ID_ARRAY = "bookmarkIdArray";
	public static final String EXTRA_FILE_PATH = "filePath";
	public static final String EXTRA_GROUP = "group";

	private long[] _bookmarkIdArray;
	private String _filePath;

	private AutoCompleteTextView _txtGroup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = this.getArguments();

		if (args != null) {
			_bookmarkIdArray = args.getLongArray(EXTRA_BOOKMARK_ID_ARRAY);
			_filePath = args.getString(EXTRA_FILE_PATH);
		}

		// Started after _filePath is set, because the loader's background query reads it.
		getLoaderManager().initLoader(R.id.loader_bookmark_groups, null, this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Show the keyboard when the dialog opens.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		FragmentActivity activity = getActivity();

		LayoutInflater inflater = activity.getLayoutInflater();
		View v = inflater.inflate(R.layout.bookmark_group, null);

		// The inflated layout's root view is the AutoCompleteTextView itself.
		_txtGroup = (AutoCompleteTextView)v;

		String groupText = null;
		
		// Only the first id's group is used as the prefill. With no ids, or no group name,
		// setText(null) leaves the field empty.
		if (_bookmarkIdArray != null && _bookmarkIdArray.length > 0) {
			BookmarkDatabaseHelper bookmarkDatabaseHelper = BookmarkDatabaseHelper.get(activity);
			groupText = bookmarkDatabaseHelper.getBookmarkGroupName(_bookmarkIdArray[0]);
		}

		_txtGroup.setText(groupText);
		_txtGroup.requestFocus();
		// The whole prefill is selected so that typing replaces it.
		_txtGroup.selectAll();

		return new AlertDialog.Builder(getActivity())
			.setView(v)
			.setTitle(R.string.group_bookmark)
			.setPositiveButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Fragment targetFragment = getTargetFragment();

					if (targetFragment != null) {
						Intent data = new Intent();

						// Get the user input:
						String group = _txtGroup.getText().toString();

						// An empty field sends no EXTRA_GROUP extra; the id array is sent either
						// way.
						if (group.length() > 0) {
							data.putExtra(EXTRA_GROUP, group);
						}
						
						data.putExtra(EXTRA_BOOKMARK_ID_ARRAY, _bookmarkIdArray);

						targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
					}
				}

			})
			.setNegativeButton(android.R.string.cancel, null)
			.create();
	}

	public static BookmarkGroupFragment newInstance(long[] bookmarkIdArray, String filePath) {
		BookmarkGroupFragment f = new BookmarkGroupFragment();
		Bundle args = new Bundle();

		args.putLongArray(EXTRA_BOOKMARK_ID_ARRAY, bookmarkIdArray);
		args.putString(EXTRA_FILE_PATH, filePath);
		
		f.setArguments(args);

		return (f);
	}

	@Override
	public Loader<String[]> onCreateLoader(int id, Bundle args) {
		switch (id) {
			case R.id.loader_bookmark_groups: {
				return new DataLoader<String[]>(getActivity()) {

					@Override
					public String[] loadInBackground() {
						String[] groups = BookmarkDatabaseHelper.get(getContext()).getBookmarkGroupNames(_filePath);
						// A null result from the database becomes an empty array, so the adapter
						// always gets a list.
						return groups != null ? groups : new String[0];
					}

				};
			}
		}

		// Any loader id other than the group-names loader gets no loader.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<String[]> loader, String[] groups) {
		_txtGroup.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, groups));
	}

	@Override
	public void onLoaderReset(Loader<String[]> loader) {
	}

}
