/*
 * Shows a dialog listing backed-up videos whose file paths were not found, each with its bookmark
 * names, and reports the paths the user changed back to a target fragment. newInstance serializes
 * the bookmark containers into a JSON string held in the fragment arguments, so the data survives
 * fragment recreation. onCreateDialog parses that JSON back into grid rows and shows them in a
 * two-column RecyclerView. The same row array is kept in a field, and the OK listener reads it to
 * collect changed paths, so onCreateDialog must run before OK is handled. The JSON is an array of
 * objects, each with a filePath string and a bookmarkNames string array.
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.view.LayoutInflater;
import android.view.View;

import com.pritetra.ragtimevideobookmarker.R;
import com.pritetra.ragtimevideobookmarker.backupandrestore.model.BBFBookmark;
import com.pritetra.ragtimevideobookmarker.backupandrestore.model.BBFBookmarkContainer;
import com.pritetra.ragtimevideobookmarker.backupandrestore.model.BackupBookmarksFileData;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Callers must set a target fragment before showing this dialog, because the OK handler calls
 * onActivityResult on getTargetFragment() with the target request code.
 */
public class RestoreFromBackupFileNotExistsResolveDialogFragment  extends DialogFragment {

  
  /**
   * Argument key for the JSON string built by createData and read back by getDataFromArguments.
   */
  private static final String KEY_DATA = "data";
  
  /**
   * The writer and the reader both use this name and the next one, so a change applies to both
   * sides at once.
   */
  private static final String PROP_FILE_PATH = "filePath";
  
  private static final String PROP_BOOKMARK_NAMES = "bookmarkNames";

  /**
   * Joins names in the order they were read, so ["Intro","Solo","Outro"] becomes "Intro, Solo,
   * Outro".
   */
  private static final String BOOKMARK_NAME_DELIMITER = ", ";
  
  /**
   * Set while the adapter is built in onCreateDialog and read by the OK listener. It holds the
   * same row objects that the adapter displays.
   */
  private RestoreFromBackupFileNotExistsGridViewRow [] _restoreFromBackupFileNotExistsGridViewRowArray;
  
  /**
   * Android recreates fragments through this no-argument constructor, so state must come from the
   * arguments and not from constructor parameters.
   */
  public RestoreFromBackupFileNotExistsResolveDialogFragment () 
  {
  }
  
  /**
   * Only the file-path containers are serialized into the arguments here.
   */
  public static RestoreFromBackupFileNotExistsResolveDialogFragment newInstance (Collection<BBFBookmarkContainer> filePathNotExistsBookmarkContainers, BackupBookmarksFileData backupBookmarksFileData) 
  {
    final RestoreFromBackupFileNotExistsResolveDialogFragment restoreFromBackupFileNotExistsResolveDialogFragment = new RestoreFromBackupFileNotExistsResolveDialogFragment ();
    final Bundle arguments = createArguments (filePathNotExistsBookmarkContainers, backupBookmarksFileData);
    restoreFromBackupFileNotExistsResolveDialogFragment.setArguments (arguments);
    return restoreFromBackupFileNotExistsResolveDialogFragment;
  }

  private static Bundle createArguments (Collection<BBFBookmarkContainer> filePathNotExistsBookmarkContainers, BackupBookmarksFileData backupBookmarksFileData)
  {
    final Bundle arguments = new Bundle ();
    arguments.putString (KEY_DATA, createData (filePathNotExistsBookmarkContainers));
    return arguments;
  }
  
  /**
   * If writing fails, the stack trace is printed and whatever text reached the StringWriter is
   * returned.
   */
  private static String createData (Collection<BBFBookmarkContainer> filePathNotExistsBookmarkContainers)
  {
    final StringWriter stringWriter = new StringWriter ();
    try {
      createJsonData (filePathNotExistsBookmarkContainers, stringWriter);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return stringWriter.toString ();
  }

  /**
   * Closing the JsonWriter in finally, after the balanced begin/end calls below, finishes the
   * document in the shared StringWriter.
   */
  private static void createJsonData (Collection<BBFBookmarkContainer> filePathNotExistsBookmarkContainers, final StringWriter stringWriter) throws IOException 
  {
    final JsonWriter jsonWriter = new JsonWriter (stringWriter);
    try {
      createJsonDataImpl (filePathNotExistsBookmarkContainers, jsonWriter);
    } finally {
      jsonWriter.close ();
    }
  }

  /**
   * Produces text such as [{"filePath":"/v/a.mp4","bookmarkNames":["Intro","Solo"]}]. An empty
   * collection yields [].
   */
  private static void createJsonDataImpl (Collection<BBFBookmarkContainer> filePathNotExistsBookmarkContainers, final JsonWriter jsonWriter) throws IOException {
    jsonWriter.beginArray ();
    try {
      writeJsonArrayForFilePathNotExistsBookmarkContainers (filePathNotExistsBookmarkContainers, jsonWriter);
    } finally {
      jsonWriter.endArray ();
    }
  }

  
  
  private static void writeJsonArrayForFilePathNotExistsBookmarkContainers (
      Collection<BBFBookmarkContainer> filePathNotExistsBookmarkContainers,
      final JsonWriter jsonWriter)
      throws IOException 
  {
    // Writes one JSON object per container. The endObject in finally keeps the nesting balanced
    // even if a write throws.
    for (BBFBookmarkContainer bbfBookmarkContainer : filePathNotExistsBookmarkContainers) {
      jsonWriter.beginObject ();
      try {
        writeJsonObjectForEachFilePathNotExistsBookmarkContainer (jsonWriter, bbfBookmarkContainer);
      } finally {
        jsonWriter.endObject ();
      }
    }
  }

  /**
   * Writes filePath before bookmarkNames. The reader loops over property names, so it accepts
   * either order.
   */
  private static void writeJsonObjectForEachFilePathNotExistsBookmarkContainer (final JsonWriter jsonWriter, BBFBookmarkContainer bbfBookmarkContainer) throws IOException 
  {
    writeFilePathToJson (jsonWriter, bbfBookmarkContainer);
    writeBookmarkNamesToJson (jsonWriter, bbfBookmarkContainer);
  }

  private static void writeBookmarkNamesToJson (final JsonWriter jsonWriter, BBFBookmarkContainer bbfBookmarkContainer)
      throws IOException {
    jsonWriter.name (PROP_BOOKMARK_NAMES);
    writeBookmarkNameArrayToJson (jsonWriter, bbfBookmarkContainer);
  }

  private static void writeBookmarkNameArrayToJson (final JsonWriter jsonWriter, BBFBookmarkContainer bbfBookmarkContainer)
      throws IOException {
    jsonWriter.beginArray ();
    try {
      writeBookmarkNameArrayValuesToJson (jsonWriter, bbfBookmarkContainer);
    } finally {
      jsonWriter.endArray ();
    }
  }

  /**
   * Names are written in the order of toBookmarkArray. A container with no bookmarks produces an
   * empty array, and the reader later drops that row.
   */
  private static void writeBookmarkNameArrayValuesToJson (final JsonWriter jsonWriter, BBFBookmarkContainer bbfBookmarkContainer) throws IOException 
  { 
    final BBFBookmark [] bookmarks = bbfBookmarkContainer.toBookmarkArray ();
    for (BBFBookmark bookmark : bookmarks) {
      jsonWriter.value (bookmark.getName());
    }
  }

  private static void writeFilePathToJson (final JsonWriter jsonWriter, BBFBookmarkContainer bbfBookmarkContainer)
      throws IOException {
    final String filePath = bbfBookmarkContainer.getFilePath();
    jsonWriter.name (PROP_FILE_PATH);
    jsonWriter.value (filePath);
  }

  /* (non-Javadoc)
   * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
   */
  @Override
  public Dialog onCreateDialog (Bundle savedInstanceState) 
  {
    // The view is inflated and the grid is set up first, which fills the row field before the OK
    // listener can ever fire.
    final View viewToUseForDialog = inflateViewToUseForDialog ();
    initGridView (viewToUseForDialog);
    // Cancel has a null listener, so dismissing that way sends nothing to the target fragment.
    return new AlertDialog.Builder (getContext ()).setTitle (R.string.restore_from_backup_file_not_exists_resolve_dialog_title).setView (viewToUseForDialog).setPositiveButton (android.R.string.ok, createOkButtonActionListener ()).setNegativeButton (android.R.string.cancel, null).create ();
  }

  private DialogInterface.OnClickListener createOkButtonActionListener ()
  {
    return new DialogInterface.OnClickListener () {
      
      @Override
      public void onClick (DialogInterface dialog, int which) 
      {
        // Builds one "original<TAB>new" line per row whose path changed, joined by newlines. For
        // example, rows (/a→/x) and (/b→/b) give "/a\t/x". If nothing changed, an empty string is
        // still sent with RESULT_OK.
        final StringBuilder remappedFilePathsStringBuilder = new StringBuilder ();
        for (RestoreFromBackupFileNotExistsGridViewRow row : _restoreFromBackupFileNotExistsGridViewRowArray) {
          
          final String originalFilePath = row.getOriginalFilePath();
          final String newfilePath      = row.getFilePath ();
          
          if (!newfilePath.equals (originalFilePath)) {
            // A newline separator goes only before the second and later entries, so the text has
            // no leading or trailing newline.
            if (remappedFilePathsStringBuilder.length () > 0) {
              remappedFilePathsStringBuilder.append ('\n');
            }
            remappedFilePathsStringBuilder.append (originalFilePath).append ('\t').append (newfilePath);
          }
        }
        
        final Fragment targetFragment = getTargetFragment ();
        final Intent intent = new Intent ();
        intent.putExtra ("remappedFilePaths", remappedFilePathsStringBuilder.toString ());
        // Calls the target fragment directly instead of going through an activity result, using
        // the request code given with setTargetFragment.
        targetFragment.onActivityResult (getTargetRequestCode (), Activity.RESULT_OK, intent);
      }
    };
  }
  
  private View inflateViewToUseForDialog ()
  {
    final LayoutInflater layoutInflaterFromContext = getLayoutInflaterFromContext ();
    // The view is inflated with no parent because AlertDialog.Builder.setView attaches it to the
    // dialog's own container.
    return layoutInflaterFromContext.inflate (R.layout.restore_from_backup_file_not_exists_resolve_dialog, null, false);
  }

  private LayoutInflater getLayoutInflaterFromContext()
  {
    return LayoutInflater.from (getContext ());
  }
  
  private void initGridView (View viewToUseForDialog)
  {
    
    // Looks up the RecyclerView in the inflated dialog layout. The adapter and a two-column
    // GridLayoutManager are attached before the dialog is shown.
    final RecyclerView filePathAndBookmarksRecyclerView = (RecyclerView) viewToUseForDialog.findViewById (R.id.filePathAndBookmarksGridView);
    
    
    filePathAndBookmarksRecyclerView.setAdapter (createRestoreFromBackupFileNotExistsGridViewAdapter ());
    
    final RecyclerView.LayoutManager layoutManager = new GridLayoutManager (getContext (), 2);
    
    filePathAndBookmarksRecyclerView.setLayoutManager (layoutManager);
    
  }

  private RestoreFromBackupFileNotExistsGridViewAdapter createRestoreFromBackupFileNotExistsGridViewAdapter ()
  {
    // The assignment inside the argument stores the parsed rows in the field at the same time as
    // it hands them to the adapter.
    return new RestoreFromBackupFileNotExistsGridViewAdapter (getContext (), _restoreFromBackupFileNotExistsGridViewRowArray = calculateRestoreFromBackupFileNotExistsGridViewRowArray ());
  }
  
  private RestoreFromBackupFileNotExistsGridViewRow [] calculateRestoreFromBackupFileNotExistsGridViewRowArray ()
  {
    final Collection<RestoreFromBackupFileNotExistsGridViewRow> restoreFromBackupFileNotExistsGridViewRowCollection = calculateRestoreFromBackupFileNotExistsGridViewRowCollection ();
    // The array is sized exactly to the parsed row count. Malformed or skipped entries simply
    // leave it shorter.
    return restoreFromBackupFileNotExistsGridViewRowCollection.toArray (new RestoreFromBackupFileNotExistsGridViewRow [restoreFromBackupFileNotExistsGridViewRowCollection.size()]);
  }
  
  private Collection<RestoreFromBackupFileNotExistsGridViewRow> calculateRestoreFromBackupFileNotExistsGridViewRowCollection ()
  {
    // 50 is only an initial capacity; the list grows as needed.
    final Collection<RestoreFromBackupFileNotExistsGridViewRow> restoreFromBackupFileNotExistsGridViewRowArrayList = new ArrayList<RestoreFromBackupFileNotExistsGridViewRow> (50);
    final StringReader stringReader = createDataStringReader ();
    try {
      // On a parse error the stack trace is printed and the rows read before the error are still
      // returned.
      calculateRestoreFromBackupFileNotExistsGridViewRowCollectionForDataStringReader (stringReader, restoreFromBackupFileNotExistsGridViewRowArrayList);
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      stringReader.close ();
    }
    return restoreFromBackupFileNotExistsGridViewRowArrayList;
  }

  /**
   * Wraps the StringReader in a JsonReader and parses the top-level array. IOExceptions from
   * parsing are printed here rather than passed upward.
   */
  private static void calculateRestoreFromBackupFileNotExistsGridViewRowCollectionForDataStringReader (final StringReader stringReader, 
      Collection<RestoreFromBackupFileNotExistsGridViewRow> restoreFromBackupFileNotExistsGridViewRowArrayList)
      throws IOException {
    final JsonReader jsonReader = new JsonReader (stringReader);
    try {
      calculateRestoreFromBackupFileNotExistsGridViewRowCollectionForJsonReader (jsonReader, restoreFromBackupFileNotExistsGridViewRowArrayList);
    } catch (IOException e) {
      e.printStackTrace();
    }
    jsonReader.close ();
  }

  private static void calculateRestoreFromBackupFileNotExistsGridViewRowCollectionForJsonReader (final JsonReader jsonReader, 
      Collection<RestoreFromBackupFileNotExistsGridViewRow> restoreFromBackupFileNotExistsGridViewRowArrayList)
      throws IOException {
    jsonReader.beginArray ();
    try {
      calculateRestoreFromBackupFileNotExistsGridViewRowCollectionForJsonRowArray (jsonReader, restoreFromBackupFileNotExistsGridViewRowArrayList);
    } finally {
      jsonReader.endArray ();
    }
  }

  private static void calculateRestoreFromBackupFileNotExistsGridViewRowCollectionForJsonRowArray (final JsonReader jsonReader, 
      Collection<RestoreFromBackupFileNotExistsGridViewRow> restoreFromBackupFileNotExistsGridViewRowArrayList)
      throws IOException {
    // Each array element must be an object. Every object produces at most one row.
    while (jsonReader.hasNext ()) {
      jsonReader.beginObject ();
      try {
        addRestoreFromBackupFileNotExistsGridViewRow (jsonReader, restoreFromBackupFileNotExistsGridViewRowArrayList);
      } finally {
        jsonReader.endObject ();
      }
    }
  }

  private static void addRestoreFromBackupFileNotExistsGridViewRow (final JsonReader jsonReader, 
      Collection<RestoreFromBackupFileNotExistsGridViewRow> restoreFromBackupFileNotExistsGridViewRowArrayList)
      throws IOException {
    final RestoreFromBackupFileNotExistsGridViewRow row = createRestoreFromBackupFileNotExistsGridViewRow (jsonReader);
    // A null row means the object lacked a path or any bookmark name, and it is skipped.
    if (row != null) {
      restoreFromBackupFileNotExistsGridViewRowArrayList.add (row);
    }
  }
  
  private StringReader createDataStringReader ()
  {
    final String data = getDataFromArguments ();
    return new StringReader (data);
  }

  private String getDataFromArguments ()
  {
    // Relies on the arguments set by newInstance. The KEY_DATA string must be present for
    // StringReader to be built.
    return getArguments().getString (KEY_DATA);
  }

  
  /** Assumes that the provided jsonReader.beginObject() was called before this method 
   *  and that jsonReader.endObject() will be called after this method.
   */
  private static RestoreFromBackupFileNotExistsGridViewRow createRestoreFromBackupFileNotExistsGridViewRow (final JsonReader jsonReader) throws IOException 
  {
    // Collects the two known properties in whatever order they appear within the already-opened
    // object.
    RestoreFromBackupFileNotExistsGridViewRow row = null;
    String filePath = null;
    StringBuilder bookmarkNamesStringBuilder = null;
    while (jsonReader.hasNext ()) {
      final String propertyName = jsonReader.nextName ();
      if (PROP_FILE_PATH.equals (propertyName)) {
        filePath = jsonReader.nextString ();
      } else if (PROP_BOOKMARK_NAMES.equals (propertyName)) {
        bookmarkNamesStringBuilder = readBookmarkNames (jsonReader, bookmarkNamesStringBuilder);
      } 
    }
    // A row is created only when both values were seen and at least one name was read.
    // {"filePath":"/a","bookmarkNames":[]} leaves the builder null and yields no row.
    if (filePath != null && bookmarkNamesStringBuilder != null) {
      final String bookmarkNames = bookmarkNamesStringBuilder.toString ();
      row = new RestoreFromBackupFileNotExistsGridViewRow (filePath, bookmarkNames);
    }
    return row;
  }

  /**
   * The builder is passed in and returned because readEachBookmarkName creates it lazily. An empty
   * array returns the argument unchanged.
   */
  private static StringBuilder readBookmarkNames (final JsonReader jsonReader,
      StringBuilder bookmarkNamesStringBuilder) throws IOException {
    jsonReader.beginArray ();
    try {
      while (jsonReader.hasNext ()) {
        bookmarkNamesStringBuilder = readEachBookmarkName (jsonReader, bookmarkNamesStringBuilder);
      }
    } finally {
      jsonReader.endArray ();
    }
    return bookmarkNamesStringBuilder;
  }

  private static StringBuilder readEachBookmarkName (final JsonReader jsonReader,
      StringBuilder bookmarkNamesStringBuilder) throws IOException {
    final String bookmarkName = jsonReader.nextString ();
    // The first name creates the builder without a delimiter, and each later name is prefixed by
    // ", ".
    if (bookmarkNamesStringBuilder == null) {
      bookmarkNamesStringBuilder = new StringBuilder ();
    } else {
      bookmarkNamesStringBuilder.append (BOOKMARK_NAME_DELIMITER);
    }
    bookmarkNamesStringBuilder.append (bookmarkName);
    return bookmarkNamesStringBuilder;
  }
  
  
}
