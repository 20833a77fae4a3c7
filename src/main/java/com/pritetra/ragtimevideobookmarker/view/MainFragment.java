/*
 * Shows a grid of the folders that hold videos in the media store, and adds folder exclusion plus
 * XML backup export and restore of bookmarks on top of the base grid fragment. Folders come from
 * one sorted video query, minus the folders the bookmark database marks as excluded. Excluding a
 * folder updates the database, removes the folder from the in-memory array and rebuilds the
 * options menu so the excluded count stays current. Export writes every bookmarked path and its
 * bookmarks as XML only after the write-storage permission step, then runs a one-shot "done"
 * action held in a field to confirm the save or share the file. Restore parses a picked XML file
 * with SAX, restores the data, and keeps the containers whose video paths were not found so a
 * dialog can remap them and report back through onActivityResult.
 */
package com.pritetra.ragtimevideobookmarker.view;

import static com.pritetra.ragtimevideobookmarker.backupandrestore.model.BackupBookmarksFileConstants.ATTR_FILE_PATH;
import static com.pritetra.ragtimevideobookmarker.backupandrestore.model.BackupBookmarksFileConstants.ATTR_GROUP;
import static com.pritetra.ragtimevideobookmarker.backupandrestore.model.BackupBookmarksFileConstants.ATTR_NAME;
import static com.pritetra.ragtimevideobookmarker.backupandrestore.model.BackupBookmarksFileConstants.ATTR_POSITION;
import static com.pritetra.ragtimevideobookmarker.backupandrestore.model.BackupBookmarksFileConstants.TAG_BOOKMARK;
import static com.pritetra.ragtimevideobookmarker.backupandrestore.model.BackupBookmarksFileConstants.TAG_BOOKMARKS;
import static com.pritetra.ragtimevideobookmarker.backupandrestore.model.BackupBookmarksFileConstants.TAG_DATA;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.Xml;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pritetra.ragtimesoftcommonlib.PermissionRestrictedActionController;
import com.pritetra.ragtimevideobookmarker.R;
import com.pritetra.ragtimevideobookmarker.backupandrestore.controllers.ReadBackupBookmarksFileContentHandler;
import com.pritetra.ragtimevideobookmarker.backupandrestore.model.BBFBookmark;
import com.pritetra.ragtimevideobookmarker.backupandrestore.model.BBFBookmarkContainer;
import com.pritetra.ragtimevideobookmarker.backupandrestore.model.BackupBookmarksFileData;
import com.pritetra.ragtimevideobookmarker.model.Bookmark;
import com.pritetra.ragtimevideobookmarker.util.AppPermissionRestrictedActionController;
import com.pritetra.ragtimevideobookmarker.util.BookmarkDatabaseHelper;
import com.pritetra.ragtimevideobookmarker.util.BookmarkUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

public class MainFragment extends AbstractFolderGridFragment {
    /**
     * Log tag used by both error-tracing methods.
     */
    private static final String TAG = "BookmarkVideo";

    /**
     * Request codes that onActivityResult uses to tell apart the results of the activities and
     * dialog it starts; each must differ from the others and from any code the base fragment
     * handles.
     */
    private static final int REQUEST_CODE_EXCLUDE_FOLDERS = 1;
    private static final int REQUEST_CODE_RESTORE_FROM_BACKUP_RESOLVE_FILE_NOT_EXISTS = 2;
    private static final int REQUEST_CODE_SELECT_RESTORE_BACKUP_FILE = 3;
    private static final int REQUEST_CODE_EXPORT_BACKUP_FILE = 4;

    /**
     * Fragment-manager tag under which the path-remapping dialog is shown.
     */
    private static final String DIALOG_RESTORE_FROM_BACKUP_RESOLVE_FILE_NOT_EXISTS =
            "restoreFromBackupResolveFileNotExistsDialog";

    /**
     * One-shot action run when an export finishes writing. It is set before an export starts and
     * cleared just before it runs. It is null when finishing needs no follow-up, as on the
     * share-as-text path.
     */
    private Runnable _exportBookmarksDoneRunnable = null;
    /**
     * Containers from the last restore whose video file paths were not found, kept so the
     * remapping dialog's result can be matched back to them by original path.
     */
    private Collection<BBFBookmarkContainer> _filePathNotExistsBookmarkContainers = new ArrayList<>();
    /**
     * Created anew for each export and kept here so the later permission answer in
     * onRequestPermissionsResult reaches the controller of the export that asked.
     */
    private AppPermissionRestrictedActionController _exportPermissionRestrictedActionController;

    /**
     * Long-pressing a grid cell (the grid is registered in initGridView) shows the single-folder
     * menu, whose exclude item is handled in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        FragmentActivity activity = getActivity();

        MenuInflater menuInflater = activity.getMenuInflater();

        menuInflater.inflate(R.menu.main_fragment_grid_context, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;

        // The adapter id is used as the index into the folder array. The database exclusion comes
        // first so later reloads in addMediaFoldersToList also skip the folder, and excludeFolder
        // then drops it from the grid at once.
        if (item.getItemId() == R.id.menu_item_exclude_folder) {
            ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
            if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
                AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
                int position = (int) adapterContextMenuInfo.id;
                MediaFolder[] mediaFolders = getMediaFolders();
                MediaFolder mediaFolder = mediaFolders[position];

                if (mediaFolder != null) {
                    BookmarkDatabaseHelper bookmarkDatabaseHelper = BookmarkDatabaseHelper.get(getActivity());
                    bookmarkDatabaseHelper.excludeFolder(mediaFolder);
                    excludeFolder(mediaFolder);
                }
            }
        } else {
            // Any other item falls through to the base fragment.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The excluded count is read from the database each time the menu is built, which is why
        // every exclusion path calls invalidateOptionsMenu.
        BookmarkDatabaseHelper bookmarkDatabaseHelper = BookmarkDatabaseHelper.get(getActivity());
        String[] excludedFolderPaths = bookmarkDatabaseHelper.getExcludedFolderPaths();
        int excludedFolderCount = (excludedFolderPaths != null) ? excludedFolderPaths.length : 0;

        inflater.inflate(R.menu.fragment_main_context_menu, menu);

        MenuItem viewExcludedFoldersMenuItem = menu.findItem(R.id.menu_item_view_excluded_folders);
        // With three excluded folders a title T becomes "T (3)". With none, or a null array, the
        // item is removed, since there is nothing to view.
        if (excludedFolderCount > 0) {
            viewExcludedFoldersMenuItem.setTitle(new StringBuilder(viewExcludedFoldersMenuItem.getTitle())
                    .append(" (").append(excludedFolderCount).append(')').toString());
        } else {
            menu.removeItem(R.id.menu_item_view_excluded_folders);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the framework never calls onCreateOptionsMenu or onOptionsItemSelected for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both picker branches read data.getData() only on RESULT_OK, so a cancelled picker does
        // nothing.
        if (requestCode == REQUEST_CODE_EXCLUDE_FOLDERS) {
            handleExcludeFoldersActivityResult(resultCode);
        } else if (requestCode == REQUEST_CODE_RESTORE_FROM_BACKUP_RESOLVE_FILE_NOT_EXISTS) {
            handleRestoreFromBackupResolveFileNotExistsActivityResult(resultCode, data);
        } else if (requestCode == REQUEST_CODE_SELECT_RESTORE_BACKUP_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri bookmarksFileUri = data.getData();

                restoreFromBackupFile(bookmarksFileUri);
            }
        } else if (requestCode == REQUEST_CODE_EXPORT_BACKUP_FILE) {
            if (resultCode == Activity.RESULT_OK) {
                Uri bookmarksFileUri = data.getData();

                // exportBookmarks cleared the done action when it launched the picker, so the
                // file-saved prompt is installed here, once the target document is known and
                // before writing starts.
                _exportBookmarksDoneRunnable = createExportBookmarksToFileDoneRunnable(bookmarksFileUri);

                exportBookmarksToBackupFile(bookmarksFileUri);
            }
        } else {
            // Codes not listed here go to the base fragment.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds a fresh data set holding only the remapped containers and restores that set. Example:
     * with missing containers "/a/v.mp4" and "/a/w.mp4" and the extra "/a/v.mp4<TAB>/b/v.mp4",
     * only the first is copied, under "/b/v.mp4", with all of its bookmarks. A line without
     * exactly one tab matches nothing, and a result other than OK restores nothing more.
     */
    private void handleRestoreFromBackupResolveFileNotExistsActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Each line is "original<TAB>new"; the bookmarks of each original path are restored
            // under the new one.
            BackupBookmarksFileData remappedData = new BackupBookmarksFileData();
            for (String line : data.getStringExtra("remappedFilePaths").split("\n")) {
                String[] paths = line.split("\t");
                for (BBFBookmarkContainer container : _filePathNotExistsBookmarkContainers) {
                    if (paths.length == 2 && container.getFilePath().equals(paths[0])) {
                        BBFBookmarkContainer remappedContainer = new BBFBookmarkContainer(paths[1]);
                        for (BBFBookmark bookmark : container.toBookmarkArray()) {
                            remappedContainer.addBookmark(bookmark);
                        }
                        remappedData.addBookmarkContainer(remappedContainer);
                    }
                }
            }
            remappedData.restoreFromBackup(getContext());
        }
    }

    /**
     * After ExcludedFoldersActivity returns OK, both the menu count and the folder grid are
     * rebuilt from the database.
     */
    private void handleExcludeFoldersActivityResult(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            invalidateOptionsMenu();

            reloadMediaFolders();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int itemId = item.getItemId();

        // The excluded-folders screen is started for a result so
        // handleExcludeFoldersActivityResult can refresh the menu and grid when it closes.
        if (itemId == R.id.menu_item_view_excluded_folders) {
            Intent intent = new Intent(getActivity(), ExcludedFoldersActivity.class);

            startActivityForResult(intent, REQUEST_CODE_EXCLUDE_FOLDERS);
        } else if (itemId == R.id.menu_item_backup) {
            exportBookmarks();
        } else if (itemId == R.id.menu_item_backup_by_share) {
            exportBookmarksByShare();
        } else if (itemId == R.id.menu_item_restore) {
            restoreFromBackup();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The XML goes to a cache file through the same permission-gated export as a file backup, and
     * the done action then offers that file to other apps. Clearing first drops any action left
     * from an earlier export before the new one is installed.
     */
    private void exportBookmarksByShare() {
        clearExportBookmarksDoneRunnable();

        File tempFileForShareBookmarks = createTempFileForShareBookmarks();

        _exportBookmarksDoneRunnable = createExportBookmarksByShareTempFileDoneRunnable(tempFileForShareBookmarks);

        // Writing uses a file URI opened through the content resolver, while sharing later uses a
        // FileProvider content URI for the same file.
        Uri fileUri = Uri.fromFile(tempFileForShareBookmarks);

        exportBookmarksToBackupFile(fileUri);
    }

    /**
     * The action built here runs after the XML is flushed and shows a chooser for an ACTION_SEND
     * of the cache file.
     */
    private Runnable createExportBookmarksByShareTempFileDoneRunnable(final File aTempFileForShareBookmarks) {
        return new Runnable() {
            @Override
            public void run() {
                Intent intent = createShareBookmarksFileIntent(aTempFileForShareBookmarks);
                String chooserTitle = calculateShareBookmarksFileChooserTitle();

                startActivity(Intent.createChooser(intent, chooserTitle));
            }
        };
    }

    /**
     * The name is fixed, so each share overwrites the previous cache file instead of adding
     * another.
     */
    private File createTempFileForShareBookmarks() {
        File cacheDir = getActivity().getCacheDir();
        File tempFileForShareBookmarks = new File(cacheDir, "video_bookmarks.xml");

        tempFileForShareBookmarks.deleteOnExit();

        return tempFileForShareBookmarks;
    }

    private void clearExportBookmarksDoneRunnable() {
        _exportBookmarksDoneRunnable = null;
    }

    /**
     * The stream extra carries a FileProvider content URI rather than the file URI used for
     * writing, so receiving apps open the file through the provider.
     */
    private Intent createShareBookmarksFileIntent(File aTempFileForShareBookmarks) {
        Intent result = new Intent(Intent.ACTION_SEND);

        result.setType("text/xml");
        Uri shareBookmarksFileUri = calculateShareBookmarksFileUri(aTempFileForShareBookmarks);
        result.putExtra(Intent.EXTRA_STREAM, shareBookmarksFileUri);
        String subject = calculateShareBookmarksFileIntentSubject();
        result.putExtra(Intent.EXTRA_SUBJECT, subject);

        return result;
    }

    private String calculateShareBookmarksFileIntentSubject() {
        return getString(R.string.share_exported_bookmarks_file_intent_subject
                , getString(R.string.app_name));
    }

    /**
     * The authority is the package name plus ".fileprovider". It has to match a FileProvider
     * declared for this package whose paths cover the cache file, or getUriForFile throws.
     */
    private Uri calculateShareBookmarksFileUri(File aTempFileForShareBookmarks) {
        return FileProvider.getUriForFile(getContext()
                , getContext().getApplicationContext().getPackageName() + ".fileprovider"
                , aTempFileForShareBookmarks);
    }

    private static String calculateShareBookmarksFileUriPath(File aTempFileForShareBookmarks) {
        return "file://" + aTempFileForShareBookmarks.getAbsolutePath();
    }

    private String calculateShareBookmarksFileChooserTitle() {
        return getString(R.string.share_exported_bookmarks_file_chooser_title);
    }

    /**
     * Any exception from parser setup, opening the URI, parsing or restoring is caught here and
     * shown in an error dialog. The factory is made namespace-aware before
     * restoreFromBackupFileImpl creates the parser from it.
     */
    void restoreFromBackupFile(Uri aBookmarksFileUri) {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);

        try {
            restoreFromBackupFileImpl(aBookmarksFileUri, factory);
        } catch (Exception ex) {
            traceRestoreFileError(ex);
        }
    }

    private String calculatePromptSelectedRestoreBackupFileNotExistsMessage(File aSelectedBackuprestoreFile) {
        return new StringBuilder(getResources().getString(R.string.file_not_exists))
                .append(": ")
                .append(aSelectedBackuprestoreFile.getAbsolutePath())
                .toString();
    }

    /**
     * Order matters here. The handler parses the whole stream, the missing-path containers are
     * stored in the field, the parsed data is restored, and only then is the remapping dialog
     * shown, whose later result reads that field. The stream is closed in finally even when
     * parsing fails, and the exception still reaches restoreFromBackupFile.
     */
    private void restoreFromBackupFileImpl(Uri aBookmarksFileUri, SAXParserFactory factory) throws ParserConfigurationException, SAXException, IOException {
        SAXParser saxParser = factory.newSAXParser();
        XMLReader xmlReader = saxParser.getXMLReader();

        // Backup files come from outside the app, so external entities are not resolved.
        try {
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ignored) {
            // The parser does not support these features.
        }

        ReadBackupBookmarksFileContentHandler contentHandler = createRestoreFromBackupXmlReaderContentHandler();
        xmlReader.setContentHandler(contentHandler);

        ContentResolver contentResolver = getActivity().getContentResolver();

        // Opening through the content resolver lets the URI from the document picker be read
        // whatever provider backs it.
        InputStream inputStream = contentResolver.openInputStream(aBookmarksFileUri);
        try {
            xmlReader.parse(new org.xml.sax.InputSource(inputStream));
        } finally {
            inputStream.close();
        }

        // The field is replaced on every successful parse, so a remapping result always refers to
        // the latest restore.
        _filePathNotExistsBookmarkContainers = contentHandler.getFilePathNotExistsBookmarkContainers();

        contentHandler.restoreFromBackup(getContext());

        // The dialog receives both the missing containers and the whole parsed data, and is shown
        // only when at least one path was not found.
        if (!_filePathNotExistsBookmarkContainers.isEmpty()) {
            showRestoreFromBackupFileNotExistsResolveDialogFragment(_filePathNotExistsBookmarkContainers, contentHandler.getData());
        }
    }

    private void showRestoreFromBackupFileNotExistsResolveDialogFragment(Collection<BBFBookmarkContainer> filePathNotExistsBookmarkContainers, BackupBookmarksFileData aBackupBookmarksFileData) {
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        RestoreFromBackupFileNotExistsResolveDialogFragment dialog =
                RestoreFromBackupFileNotExistsResolveDialogFragment.newInstance(filePathNotExistsBookmarkContainers
                        , aBackupBookmarksFileData);

        // The target fragment and request code let the dialog address its result to this fragment
        // under the code that onActivityResult routes to the remapping handler.
        dialog.setTargetFragment(this, REQUEST_CODE_RESTORE_FROM_BACKUP_RESOLVE_FILE_NOT_EXISTS);

        dialog.show(supportFragmentManager, DIALOG_RESTORE_FROM_BACKUP_RESOLVE_FILE_NOT_EXISTS);
    }

    private FragmentManager getSupportFragmentManager() {
        return getActivity().getSupportFragmentManager();
    }

    private ReadBackupBookmarksFileContentHandler createRestoreFromBackupXmlReaderContentHandler() {
        return new ReadBackupBookmarksFileContentHandler();
    }

    /**
     * Restore only reads, so a read-only mount is enough here, while exportBookmarks needs a
     * writable one.
     */
    private void restoreFromBackup() {
        if (isSdCardReady()) {
            showSelectRestoreBackupFileChooser();
        } else {
            promptInsertSdCard();
        }
    }

    private void showSelectRestoreBackupFileChooser() {
        Intent selectBackupRestoreFileChooserIntent = createSelectBackupRestoreFileChooserIntent();

        startActivityForResult(selectBackupRestoreFileChooserIntent, REQUEST_CODE_SELECT_RESTORE_BACKUP_FILE);
    }

    /**
     * CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream, which
     * restoreFromBackupFileImpl needs. The type filter is text/xml.
     */
    private Intent createSelectBackupRestoreFileChooserIntent() {
        Intent result = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        result.addCategory(Intent.CATEGORY_OPENABLE);

        result.setType("text/xml");

        return result;
    }

    /**
     * Done action for a file backup, which tells the user the name of the saved document.
     */
    private Runnable createExportBookmarksToFileDoneRunnable(final Uri aBackupFile) {
        return new Runnable() {
            @Override
            public void run() {
                promptBookmarksExportedToBackupFile(aBackupFile);
            }
        };
    }

    /**
     * The write happens only in the delegate's permissionGranted. The controller is stored in a
     * field because the permission answer may arrive later through onRequestPermissionsResult.
     */
    private void exportBookmarksToBackupFile(final Uri aBackupFile) {
        PermissionRestrictedActionController.Delegate delegate = createExportBookmarksToBackupFilePermissionDelegate(aBackupFile);

        _exportPermissionRestrictedActionController = new AppPermissionRestrictedActionController(this, delegate);

        _exportPermissionRestrictedActionController.performWriteExternalStorageAction();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The write request comes from the export, so its answer goes to the export's controller.
        if (Arrays.asList(permissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            _exportPermissionRestrictedActionController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * permissionGranted ignores both of its arguments and writes to the URI captured here.
     * permissionDenied writes nothing and leaves the done action in place until the next export
     * replaces it.
     */
    private PermissionRestrictedActionController.Delegate createExportBookmarksToBackupFilePermissionDelegate( final Uri aBackupFile) {
        return new PermissionRestrictedActionController.Delegate() {
            @Override
            public void permissionGranted(String permission, boolean permissionGranted) {
                exportBookmarksToBackupFilePermissionGranted(aBackupFile);
            }

            @Override
            public void permissionDenied(String permission) {
                // Nothing to do.
            }
        };
    }

    /**
     * An IOException while opening or writing shows the error, and that dialog's OK button leads
     * on to an offer to share the bookmarks as plain text instead. Other exception types are not
     * caught here.
     */
    void exportBookmarksToBackupFilePermissionGranted(Uri aBackupFile) {
        try {
            exportBookmarksToBackupFilePermissionGrantedImpl(aBackupFile);
        } catch (IOException ex) {
            DialogInterface.OnClickListener onClickListener = createExportBookmarksToFileFailedMessageDialogOkButtonClickedListener();

            traceExportFileError(ex, onClickListener);
        }
    }

    private DialogInterface.OnClickListener createExportBookmarksToFileFailedMessageDialogOkButtonClickedListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                promptShareBookmarksAsText();
            }
        };
    }

    /**
     * Yes runs shareBookmarksAsText, and No closes the dialog with no further action.
     */
    void promptShareBookmarksAsText() {
        AlertDialog dialog = createPromptShareBookmarksAsTextDialog();

        dialog.show();
    }

    private AlertDialog createPromptShareBookmarksAsTextDialog() {
        DialogInterface.OnClickListener shareBookmarksAsTextDialogOkButtonListener = createShareBookmarksAsTextDialogOkButtonListener();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                .setTitle("Export to File Failed")
                .setMessage("Do you want to share bookmarks as text instead?")
                .setPositiveButton(android.R.string.yes, shareBookmarksAsTextDialogOkButtonListener)
                .setNegativeButton(android.R.string.no, null);

        return dialogBuilder.create();
    }

    private DialogInterface.OnClickListener createShareBookmarksAsTextDialogOkButtonListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                shareBookmarksAsText();
            }
        };
    }

    /**
     * The XML is built in memory instead of in a file. A write error here shows a plain error
     * dialog with no further retry offer, and the buffer is closed in finally either way.
     */
    void shareBookmarksAsText() {
        ByteArrayOutputStream exportBookmarksToBackupFileOutputStream = new ByteArrayOutputStream();

        try {
            shareBookmarksAsTextImpl( exportBookmarksToBackupFileOutputStream);
        } catch (IOException ex) {
            traceExportFileError(ex);

        } finally {
            closeShareBookmarksAsTextByteArrayOutputStream( exportBookmarksToBackupFileOutputStream);
        }
    }

    private void closeShareBookmarksAsTextByteArrayOutputStream(ByteArrayOutputStream exportBookmarksToBackupFileOutputStream) {
        try {
            exportBookmarksToBackupFileOutputStream.close();
        } catch (IOException ex) {
            traceExportFileError(ex);
        }
    }

    /**
     * Clearing the done action first keeps this in-memory export from running a file-saved prompt
     * or a file share. The XML bytes are decoded with the platform default charset and sent as
     * EXTRA_TEXT through a chooser.
     */
    private void shareBookmarksAsTextImpl(ByteArrayOutputStream exportBookmarksToBackupFileOutputStream) throws IOException {
        clearExportBookmarksDoneRunnable();

        exportBookmarksToBackupFileImpl(exportBookmarksToBackupFileOutputStream);

        String intentTitle = "Share Bookmarks as Text";
        String fileContents = new String(exportBookmarksToBackupFileOutputStream.toByteArray());
        Intent shareBookmarksAsTextIntent = createShareBookmarksAsTextIntent(fileContents);

        startActivity(Intent.createChooser(shareBookmarksAsTextIntent, intentTitle));
    }

    private Intent createShareBookmarksAsTextIntent(String fileContents) {
        Intent result = new Intent(Intent.ACTION_SEND);

        result.setType("text/plain");
        String subject = calculateShareBookmarksFileIntentSubject();
        result.putExtra(Intent.EXTRA_SUBJECT, subject);
        result.putExtra(Intent.EXTRA_TEXT, fileContents);

        return result;
    }

    /**
     * The stream is closed in finally, after the done action has already run inside
     * exportBookmarksToBackupFileImpl.
     */
    private void exportBookmarksToBackupFilePermissionGrantedImpl(Uri aBookmarksFileUri) throws IOException {
        ContentResolver contentResolver = getActivity().getContentResolver();

        OutputStream outputStream = contentResolver.openOutputStream(aBookmarksFileUri);
        try {
            exportBookmarksToBackupFileImpl(outputStream);
        } finally {
            outputStream.close();
        }
    }

    /**
     * Writes one data element holding one bookmarks element per bookmarked video path, with the
     * path as its file-path attribute. Each of those holds one bookmark element per bookmark, with
     * name, position and, only when non-empty, group. Example: "/v/a.mp4" with "Intro" at 1500 and
     * "End" at 90000 in group "Main" yields two bookmark elements, of which only the second has a
     * group attribute. A path with no bookmarks still gets an empty bookmarks element.
     */
    private void exportBookmarksToBackupFileImpl(OutputStream outputStream) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();

        // When no serializer is returned, nothing is written and the done action is not run.
        if (serializer != null) {
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.setOutput(outputStream, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", TAG_DATA);

            BookmarkDatabaseHelper bookmarkDatabaseHelper = BookmarkDatabaseHelper.get(getActivity());
            String[] bookmarkedVideoPaths = bookmarkDatabaseHelper.getBookmarkedVideoPaths();
            // A null or empty path list yields just the empty data element.
            if ((bookmarkedVideoPaths != null) && (bookmarkedVideoPaths.length > 0)) {
                for (int videoLcv = 0; videoLcv < bookmarkedVideoPaths.length; videoLcv++) {
                    String bookmarkedVideoPath = bookmarkedVideoPaths[videoLcv];

                    serializer.startTag("", TAG_BOOKMARKS);
                    serializer.attribute("", ATTR_FILE_PATH, bookmarkedVideoPath);

                    Bookmark[] bookmarks = bookmarkDatabaseHelper.getBookmarks(bookmarkedVideoPath);
                    if ((bookmarks != null) && (bookmarks.length > 0)) {
                        for (int bookmarkLcv = 0; bookmarkLcv < bookmarks.length; bookmarkLcv++) {
                            Bookmark bookmark = bookmarks[bookmarkLcv];

                            serializer.startTag("", TAG_BOOKMARK);
                            serializer.attribute("", ATTR_NAME, bookmark.getName());
                            serializer.attribute("", ATTR_POSITION, String.valueOf(bookmark.getPosition()));
                            // The group name is looked up per bookmark id. A null or empty name is
                            // left out so no empty attribute is written.
                            String groupName = bookmarkDatabaseHelper.getBookmarkGroupName(bookmark.getId());
                            if ((groupName != null) && (groupName.length() > 0))
                                serializer.attribute("", ATTR_GROUP, groupName);
                            serializer.endTag("", TAG_BOOKMARK);
                        }
                    }

                    serializer.endTag("", TAG_BOOKMARKS);
                }
            }

            serializer.endTag("", TAG_DATA);

            // Flushing pushes all serializer output into the stream before the done action runs,
            // since that action may share the file just written.
            serializer.flush();

            checkHandleAndClearExportBookmarksDoneRunnable();
        }
    }

    /**
     * The field is copied to a local and cleared before running, so each installed action runs at
     * most once. An action that starts another export can install its own without having it wiped
     * afterwards.
     */
    private void checkHandleAndClearExportBookmarksDoneRunnable() {
        Runnable exportBookmarksDoneRunnable = _exportBookmarksDoneRunnable;

        if (exportBookmarksDoneRunnable != null) {
            clearExportBookmarksDoneRunnable();

            exportBookmarksDoneRunnable.run();
        }
    }

    private void promptBookmarksExportedToBackupFile(Uri bookmarksFileUri) {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.bookmarks_exported)
                .setMessage(calculatePromptBookmarksExportedToBackupFileMessage(bookmarksFileUri))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * For a content URI, the provider's DISPLAY_NAME column is used, and the cursor is closed in
     * finally. Otherwise, or when the query returns no row or a null name, the last path segment
     * is used. For example, "/docs/video_bookmarks.xml" gives "video_bookmarks.xml", and a path
     * without '/' is returned whole.
     */
    private String getFileName( Uri uri) {
        String result = null;

        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver contentResolver = getActivity().getContentResolver();
            Cursor cursor = contentResolver.query(uri, null, null, null, null );

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    }
                } finally {
                    cursor.close();
                }
            }
        }

        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');

            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }

        return result;
    }

    /**
     * The message is the "bookmarks exported to" string, a space and the document's file name.
     */
    private String calculatePromptBookmarksExportedToBackupFileMessage(Uri bookmarksFileUri) {
        return new StringBuilder(getResources().getString(R.string.bookmarks_exported_to))
                .append(" ")
                .append( getFileName(bookmarksFileUri))
                .toString();
    }

    private void promptInsertSdCard() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error)
                .setMessage(R.string.please_insert_sd_card)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Accepts writable and read-only mounts. Any other external storage state sends restore to
     * promptInsertSdCard.
     */
    private boolean isSdCardReady() {
        String sdCardState = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals( sdCardState)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals( sdCardState);
    }

    /**
     * Clearing the done action here means nothing from an earlier export runs if the picker is
     * cancelled. onActivityResult installs the file-saved prompt once a document is chosen.
     * Writing needs MEDIA_MOUNTED, so a read-only mount counts as not ready.
     */
    private void exportBookmarks() {
        clearExportBookmarksDoneRunnable();

        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Intent intent = createCreateDocumentExportBookmarkSdCardFileIntent();

            startActivityForResult(intent, REQUEST_CODE_EXPORT_BACKUP_FILE);
        } else {
            promptInsertSdCard();
        }
    }

    /**
     * "video_bookmarks.xml" is only the suggested name. The user may change it, which is why the
     * success prompt reads the name back with getFileName.
     */
    private Intent createCreateDocumentExportBookmarkSdCardFileIntent() {
        Intent result = new Intent(Intent.ACTION_CREATE_DOCUMENT);

        result.putExtra(Intent.EXTRA_TITLE, "video_bookmarks.xml");

        result.addCategory(Intent.CATEGORY_OPENABLE);

        result.setType("text/xml");

        return result;
    }

    private void traceExportFileError(Exception ex) {
        traceExportFileError(ex, null);
    }

    /**
     * Logs the exception and shows ex.toString() in an error dialog. The optional listener runs on
     * OK, which is how a failed file export chains to the share-as-text offer. A null listener
     * just dismisses the dialog.
     */
    private void traceExportFileError(Exception ex, DialogInterface.OnClickListener onClickListener) {
        Log.e(TAG, "Error in createExportFile()", ex);
        ex.printStackTrace();

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error)
                .setMessage(ex.toString())
                .setPositiveButton(android.R.string.ok, onClickListener)
                .show();
    }

    /**
     * Same as traceExportFileError but with no OK action, so a failed restore ends at this dialog.
     */
    private void traceRestoreFileError(Exception ex) {
        Log.e(TAG, "Error in restoreFromBackup()", ex);
        ex.printStackTrace();

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error)
                .setMessage(ex.toString())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Removes the folder from the in-memory array by copying around it. For 5 folders with the
     * match at index 2, the new array has 4 slots: indices 0 and 1 are copied as they are, and old
     * indices 3 and 4 move to 2 and 3 (a length of 4 - 2 = 2). A folder that is not found (index
     * -1) leaves everything unchanged. The adapter is notified and the menu rebuilt so the
     * excluded count updates.
     */
    private void excludeFolder(MediaFolder mediaFolder) {
        int folderIndex = indexOfFolder(mediaFolder);

        if (folderIndex >= 0) {
            MediaFolder[] mediaFolders = getMediaFolders();
            int mediaFolderCount = mediaFolders.length;
            MediaFolder[] newMediaFolders = new MediaFolder[mediaFolderCount - 1];

            System.arraycopy(mediaFolders, 0, newMediaFolders, 0, folderIndex);

            System.arraycopy(mediaFolders, folderIndex + 1
                    , newMediaFolders, folderIndex
                    , newMediaFolders.length - folderIndex);

            setMediaFolders(newMediaFolders);

            getMediaFolderAdapter().notifyDataSetChanged();
            invalidateOptionsMenu();
        }
    }

    private void invalidateOptionsMenu() {
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Matches by reference, not by path, so only an instance taken from the current array is
     * found. The loop stops at the first match.
     */
    private int indexOfFolder(MediaFolder mediaFolder) {
        MediaFolder[] mediaFolders = getMediaFolders();
        int mediaFolderCount = mediaFolders.length;
        int result = -1;

        for (int lcv = 0; (result == -1) && (lcv < mediaFolderCount); lcv++) {
            if (mediaFolder == mediaFolders[lcv])
                result = lcv;
        }

        return result;
    }

    /**
     * For multi-select, each checked folder is excluded in the database and removed from the grid,
     * and then action mode is finished. Returning false for other items reports them as unhandled.
     */
    @Override
    protected boolean onActionItemClickedImpl(ActionMode mode, MenuItem item) {
        boolean result = true;

        int itemId = item.getItemId();

        if (itemId == R.id.menu_item_exclude_folder) {
            BookmarkDatabaseHelper bookmarkDatabaseHelper = BookmarkDatabaseHelper.get(getActivity());
            GridView gridView = getGridView();
            MediaFolderAdapter mediaFolderAdapter = getMediaFolderAdapter();

            // Positions are visited from last to first, so removing a folder only shifts positions
            // already visited, and the lower checked positions still point at the same folders.
            for (int lcv = mediaFolderAdapter.getCount() - 1; lcv >= 0; lcv--) {
                if (gridView.isItemChecked(lcv)) {
                    MediaFolder mediaFolder = mediaFolderAdapter.getItem(lcv);

                    bookmarkDatabaseHelper.excludeFolder(mediaFolder);
                    excludeFolder(mediaFolder);
                }
            }

            mode.finish();
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Builds one MediaFolder per distinct parent directory of the external media-store videos,
     * skipping directories excluded in the database. Rows are sorted by file path, so
     * "/m/a/1.mp4", "/m/a/2.mp4" and "/m/b/3.mp4" add folder "a", whose thumbnail is the media id
     * of 1.mp4 (the first row seen), and folder "b", once each.
     */
    @Override
    protected void addMediaFoldersToList(ArrayList<MediaFolder> mediaFolders) {
        // Holds the parent directories already added. File equality is by path, so each directory
        // yields one entry however many videos it holds.
        Set<File> mediaFolderFiles = new HashSet<File>(100);

        String[] proj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };
        Cursor managedCursor = this.getActivity().managedQuery(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                proj, null, null, MediaStore.Video.Media.DATA);

        if (managedCursor != null) {
            int videoCount = managedCursor.getCount();
            int dataColumnIndex = managedCursor.getColumnIndex(MediaStore.Video.Media.DATA);
            int mediaIdColumnIndex = managedCursor.getColumnIndex(MediaStore.Video.Media._ID);

            BookmarkDatabaseHelper bookmarkDatabaseHelper = BookmarkDatabaseHelper.get(this.getActivity());
            File videoFile;
            File videoFileParent;
            MediaFolder mediaFolder;
            String videoFilePath;

            for (int videoLcv = 0; videoLcv < videoCount; videoLcv++) {
                managedCursor.moveToPosition(videoLcv);

                videoFilePath = managedCursor.getString(dataColumnIndex);

                // Rows with a null or empty path, or a path with no parent, are skipped.
                if ((videoFilePath != null) && (videoFilePath.length() > 0)) {
                    videoFile = new File(videoFilePath);

                    videoFileParent = videoFile.getParentFile();

                    if (videoFileParent != null) {
                        // Exclusion is checked against the database for every video row, before
                        // the set lookup.
                        if (!bookmarkDatabaseHelper.isExcludedFolder(videoFileParent.getAbsolutePath())) {
                            if (!mediaFolderFiles.contains(videoFileParent)) {
                                mediaFolderFiles.add(videoFileParent);

                                mediaFolder = new MediaFolder();

                                mediaFolder.setFolderName(videoFileParent.getName());
                                mediaFolder.setFolderPath(videoFileParent.getAbsolutePath());
                                mediaFolder.setThumbnailMediaId(managedCursor.getInt(mediaIdColumnIndex));
                                // The file count comes from a separate query per new folder, not
                                // from the rows of this cursor.
                                mediaFolder.setFileCount(BookmarkUtilities.queryFileCount(mediaFolder.getFolderPath(), this.getActivity()));

                                mediaFolders.add(mediaFolder);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container
            , Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);

        // initGridView needs the grid that the base fragment's view creation set up, so it runs
        // after super.onCreateView.
        initGridView(getActivity());

        return result;
    }

    private void initGridView(final FragmentActivity aActivity) {
        final GridView gridView = getGridView();

        registerForContextMenu(gridView);

        // A tap opens ListMediaFilesActivity for the folder at that position, passing its absolute
        // path under "ExtraFolderPath".
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v
                    , int position, long id) {
                MediaFolder mediaFolder = getMediaFolders()[ position];
                Intent intent = new Intent(aActivity, ListMediaFilesActivity.class);

                intent.putExtra("ExtraFolderPath", mediaFolder.getFolderPath());

                startActivity( intent);
            }
        });
    }

    @Override
    protected int getContextMenuId() {
        return R.menu.main_fragment_context;
    }
}
