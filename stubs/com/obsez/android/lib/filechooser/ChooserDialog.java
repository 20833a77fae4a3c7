package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the ChooserDialog of the android-file-chooser library (com.obsez), which is not
 * served here. A small working file chooser with only what the app calls: an AlertDialog listing
 * one folder at a time - ".." (when there is a parent), then sub-folders shown with a trailing "/",
 * then files, each group sorted by name ignoring case. Tapping a folder or ".." lists it in the
 * same dialog; tapping a file passes it to the Result listener and dismisses the dialog.
 */
public class ChooserDialog
{
	public interface Result
	{
		void onChoosePath(String path, File pathFile);
	}

	private Context _context;
	private int _titleRes;
	private int _cancelRes;
	private String _startFile;
	private Result _result;

	private AlertDialog _alertDialog;
	private ArrayAdapter<String> _adapter;
	/** The files behind the adapter's rows, in the same order. */
	private final List<File> _entries = new ArrayList<>();

	public ChooserDialog with(Context context)
	{
		_context = context;
		return this;
	}

	/** okRes is not used: there is no OK button, a file is chosen by tapping it. */
	public ChooserDialog withResources(int titleRes, int okRes, int cancelRes)
	{
		_titleRes = titleRes;
		_cancelRes = cancelRes;
		return this;
	}

	/** A file starts in its folder; a path that does not exist starts in its nearest existing ancestor. */
	public ChooserDialog withStartFile(String startFile)
	{
		_startFile = startFile;
		return this;
	}

	public ChooserDialog withChosenListener(Result result)
	{
		_result = result;
		return this;
	}

	public ChooserDialog build()
	{
		_adapter = new ArrayAdapter<>(_context, android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView listView = new ListView(_context);
		listView.setAdapter(_adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				entryClicked(_entries.get(position));
			}
		});
		_alertDialog = new AlertDialog.Builder(_context)
				.setTitle(_titleRes)
				.setMessage("")
				.setView(listView)
				.setNegativeButton(_cancelRes, null)
				.create();
		listFolder(startFolder());
		return this;
	}

	public void show()
	{
		_alertDialog.show();
	}

	private File startFolder()
	{
		File folder = _startFile == null ? null : new File(_startFile).getAbsoluteFile();
		while (folder != null && !folder.isDirectory())
		{
			folder = folder.getParentFile();
		}
		return folder != null ? folder : new File("/");
	}

	private void entryClicked(File file)
	{
		if (file.isFile())
		{
			if (_result != null)
			{
				_result.onChoosePath(file.getAbsolutePath(), file);
			}
			_alertDialog.dismiss();
		}
		else
		{
			listFolder(file);
		}
	}

	/** Shows the folder's path as the dialog message and its entries as the list. */
	private void listFolder(File folder)
	{
		_entries.clear();
		List<String> labels = new ArrayList<>();
		File parent = folder.getParentFile();
		if (parent != null)
		{
			_entries.add(parent);
			labels.add("..");
		}
		File[] children = folder.listFiles();
		if (children != null)
		{
			Arrays.sort(children, new Comparator<File>()
			{
				@Override
				public int compare(File a, File b)
				{
					if (a.isDirectory() != b.isDirectory())
					{
						return a.isDirectory() ? -1 : 1;
					}
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			for (File child : children)
			{
				_entries.add(child);
				labels.add(child.isDirectory() ? child.getName() + "/" : child.getName());
			}
		}
		_alertDialog.setMessage(folder.getAbsolutePath());
		_adapter.clear();
		_adapter.addAll(labels);
	}
}
