/*
 * Plays one media file in a video view and keeps the bookmarks stored for it, showing them in a
 * panel that appears while playback is paused and hides while it plays. onCreate loads every
 * bookmark and group of the file into _allBookmarkList, and reloadBookmarkList derives from it the
 * visible, ordered _bookmarkList that backs the grid adapter. Each edit (add, rename, group,
 * adjust time, delete, undo) changes the model objects and the database and then rebuilds the
 * visible list. Dialogs are shown with this fragment as target and a request code, and
 * onActivityResult dispatches their results by that code. Playing state, position and speed are
 * captured in onPause, saved in onSaveInstanceState and restored in onCreateViewImpl and onResume.
 */
package com.pritetra.ragtimevideobookmarker.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import com.pritetra.ragtimevideobookmarker.R;
import com.pritetra.ragtimevideobookmarker.model.Bookmark;
import com.pritetra.ragtimevideobookmarker.model.BookmarkGroup;
import com.pritetra.ragtimevideobookmarker.model.BookmarkItem;
import com.pritetra.ragtimevideobookmarker.model.DeletedBookmarkItemsInfo;
import com.pritetra.ragtimevideobookmarker.util.AdUtilities;
import com.pritetra.ragtimevideobookmarker.util.BookmarkDatabaseHelper;
import com.pritetra.ragtimevideobookmarker.util.BookmarkUtilities;
import com.pritetra.ragtimevideobookmarker.util.PreferenceController;
import com.pritetra.ragtimevideobookmarker.util.SwipeUpListener;
import com.pritetra.ragtimevideobookmarker.util.UndoDeleteBookmarksListener;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MediaFileFragment
        extends HasParentFragment
        implements MediaPlayer.OnPreparedListener,
        AddBookmarkFragment.OnDismissListener
{

    /**
     * Tags under which each dialog fragment is shown through the support fragment manager.
     */
    private static final String DIALOG_SPEED = "SpeedDialog";
    private static final String DIALOG_ADD_BOOKMARK = "AddBookmarkDialog";
    private static final String DIALOG_SWIPE_UP_ADD_BOOKMARK_HINT = "SwipeUpAddBookmarkHint";
    private static final String DIALOG_GROUP_BOOKMARK = "GroupBookmarkDialog";
    private static final String DIALOG_RENAME_BOOKMARK = "RenameBookmarkDialog";
    private static final String DIALOG_ADJUST_BOOKMARK_TIME = "AdjustBookmarkTimeDialog";

    /**
     * Keys of the instance state bundle; the values are written in onSaveInstanceState and read
     * back in onCreateViewImpl.
     */
    private static final String STATE_SPEED = "speed";
    private static final String STATE_USER_EXPLICITLY_CHANGED_SPEED = "userExplicitlyChangedSpeed";
    private static final String STATE_VIDEO_PLAYING = "videoPlaying";
    private static final String STATE_VIDEO_POSITION = "videoPosition";
    private static final String LAST_GROUP = "lastGroup";

    /**
     * Argument keys written by newInstance and read in onCreate.
     */
    public static final String EXTRA_MEDIA_PATH = "MediaPath";
    public static final String EXTRA_BOOKMARK_ID = "bookmarkId";
    public static final String EXTRA_POSITION = "Position";
    public static final String EXTRA_MEDIA_TITLE = "MediaTitle";
    /**
     * Request codes given to dialogs through setTargetFragment; onActivityResult picks its branch
     * by these values, so each must stay distinct.
     */
    private static final int REQUEST_CODE_ADD_BOOKMARK = 1;
    private static final int REQUEST_CODE_RENAME_BOOKMARK = 2;
    private static final int REQUEST_CODE_GROUP_BOOKMARK = 3;
    private static final int REQUEST_CODE_SWIPE_UP_ADD_BOOKMARK_HINT = 4;
    private static final int REQUEST_CODE_ADJUST_BOOKMARK_TIME = 5;

    /**
     * Pixel sizes that depend on screen density. initBookmarkPanelLayoutConstants fills them at
     * view creation, and they must be set before updateBookmarkPanelLayout first runs.
     */
    private int LANDSCAPE_BOOKMARK_PANEL_HORIZONTAL_BORDER;
    private int PORTRAIT_BOOKMARK_PANEL_TOP_BORDER;
    private int PORTRAIT_BOOKMARK_PANEL_BOTTOM_BORDER;
    private int BOOKMARK_PANEL_SIZE;

    /**
     * Eight values for GradientDrawable.setCornerRadii, as x and y radius pairs for the top-left,
     * top-right, bottom-right and bottom-left corners.
     */
    private float[] LANDSCAPE_BOOKMARK_PANEL_CORNER_RADII;
    private float[] PORTRAIT_BOOKMARK_PANEL_CORNER_RADII;

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The panel's shape and column count follow orientation, so they are applied again
        // whenever the configuration changes; this needs the views set up in onCreateViewImpl.
        super.onConfigurationChanged(newConfig);
        updateBookmarkPanelLayout();
    }

    private void updateBookmarkPanelLayout() {
        // The panel's existing layout params object is edited in place by the helpers below rather
        // than replaced.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams)_bookmarkPanel.getLayoutParams();
        if (isLandscape()) {
            updateLandscapeBookmarkPanelLayout(layoutParams);
        } else {
            updatePortraitBookmarkPanelLayout(layoutParams);
        }
    }

    /**
     * Portrait gives a full-height column that is BOOKMARK_PANEL_SIZE wide, rounded on its
     * right-hand corners, with one bookmark per row.
     */
    private void updatePortraitBookmarkPanelLayout(CoordinatorLayout.LayoutParams layoutParams) {
        updatePortraitBookmarkPanelLayoutParams(layoutParams);
        _bookmarkPanelBackground.setCornerRadii(PORTRAIT_BOOKMARK_PANEL_CORNER_RADII);
        _listView.setNumColumns(1);
    }

    private void updatePortraitBookmarkPanelLayoutParams(CoordinatorLayout.LayoutParams layoutParams) {
        // The bottom margin (100dp) is much larger than the top one (10dp), and both side margins
        // are cleared in case they were left over from landscape.
        layoutParams.width = BOOKMARK_PANEL_SIZE;
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.topMargin = PORTRAIT_BOOKMARK_PANEL_TOP_BORDER;
        layoutParams.bottomMargin = PORTRAIT_BOOKMARK_PANEL_BOTTOM_BORDER;
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;
    }

    /**
     * Landscape gives a full-width strip that is BOOKMARK_PANEL_SIZE high, rounded on its two
     * bottom corners, with the grid showing three items per row.
     */
    private void updateLandscapeBookmarkPanelLayout(CoordinatorLayout.LayoutParams layoutParams) {
        updateLandscapeBookmarkPanelLayoutParams(layoutParams);
        _bookmarkPanelBackground.setCornerRadii(LANDSCAPE_BOOKMARK_PANEL_CORNER_RADII);
        _listView.setNumColumns(3);
    }

    private void updateLandscapeBookmarkPanelLayoutParams(CoordinatorLayout.LayoutParams layoutParams) {
        // The top and bottom margins are cleared in case they were left over from portrait; the
        // side margins are 10dp each.
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = BOOKMARK_PANEL_SIZE;
        layoutParams.leftMargin = LANDSCAPE_BOOKMARK_PANEL_HORIZONTAL_BORDER;
        layoutParams.rightMargin = LANDSCAPE_BOOKMARK_PANEL_HORIZONTAL_BORDER;
        layoutParams.topMargin = 0;
        layoutParams.bottomMargin = 0;
    }

    /**
     * Converts density-independent pixels to pixels with the current display metrics and truncates
     * toward zero. At density 2.0, 200dp gives 400; at density 1.5, 10dp gives exactly 15.
     */
    @SuppressWarnings("SameParameterValue")
    private int getPixelsFromDp(int dp) {
        return (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics());
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        // Only a player instance other than the held one is captured. The saved speed is reapplied
        // to it without starting playback, since a fresh player runs at normal speed.
        if (mp != _mediaPlayer) {
            _mediaPlayer = mp;

            if (_currentSpeed != 1f) {
                updateSpeed(_currentSpeed, false);
            }
        }
    }

    @Override
    public void addBookmarkFragmentDismissed(final AddBookmarkFragment fragment) {
        // swipeUpDetected registers this callback only when it paused a playing video and detached
        // the play/pause listener. Reattaching the listener here lets later pauses and plays show
        // and hide the panel again.
        _videoView.setPlayPauseListener(_videoViewPlayPauseListener);

        // Playback resumes after the dialog closes, whatever the dialog's result was.
        if (!_videoView.isPlaying()) {
            _videoView.start();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        // _videoViewPosition of 0 or -1 skips the seek. _videoViewPlaying is true either because
        // onPause saw the video playing or because onCreate received a launch position.
        if (_videoView != null) {
            if (_videoViewPosition > 0) {
                _videoView.seekTo(_videoViewPosition);
            }

            if (_videoViewPlaying) {
                _videoView.start();
                hideMediaController();
                // The play/pause button is set to GONE here, while the media controller's hide
                // sets it to INVISIBLE; the controller's show makes it visible again.
                _btnPlayPause.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.fragment_file_media, menu);

        // PlaybackParams needs API 23, so the speed submenu is dropped below it. Once the user has
        // picked a speed, the item is promoted into the action bar when there is room.
        if (!isAdjustPlaybackSpeedSupported()) {
            menu.removeItem(R.id.menu_item_speed);
        } else if (_userExplicitlyChangedSpeed) {
            MenuItem item = menu.findItem(R.id.menu_item_speed);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The gesture hint dialog always leads into the add-bookmark dialog, whatever result code
        // it returns.
        if (requestCode == REQUEST_CODE_SWIPE_UP_ADD_BOOKMARK_HINT) {
            performAddBookmark();
        } else if (requestCode == REQUEST_CODE_ADJUST_BOOKMARK_TIME) {
            handleAdjustBookmarkTimeActivityResult(data);
        } else if (requestCode == REQUEST_CODE_GROUP_BOOKMARK) {
            // An empty or missing group name means "no group": groupId and group stay null, so the
            // bookmarks are taken out of their old groups and their stored group is cleared.
            if (resultCode == Activity.RESULT_OK) {
                BookmarkDatabaseHelper databaseHelper = BookmarkDatabaseHelper.get(getActivity());
                String groupName = data.getStringExtra("group");
                Long groupId = null;
                BookmarkGroup group = null;
                if (groupName != null && groupName.length() > 0) {
                    // An existing group is looked up in the database by file and name and then
                    // matched to its model object. A new group is stored first, then added to the
                    // model collapsed, and ensureGroupExpanded opens it below.
                    groupId = databaseHelper.getBookmarkGroupIdByFilePathAndName(_mediaPath, groupName);
                    if (groupId == null) {
                        groupId = databaseHelper.addGroup(_mediaPath, groupName);
                        group = new BookmarkGroup();
                        group.setId(groupId);
                        group.setName(groupName);
                        group.setExpanded(false);
                        _allBookmarkList.add(group);
                    } else {
                        group = getGroupById(groupId);
                    }
                }

                long[] idArray = data.getLongArrayExtra("bookmarkIdArray");
                databaseHelper.updateBookmarkGroup(idArray, groupId);

                if (idArray != null) {
                    for (long id : idArray) {
                        // getBookmarkById searches only the visible list, which is where the
                        // checked ids came from.
                        Bookmark bookmark = getBookmarkById(id);
                        if (bookmark != null) {
                            BookmarkGroup oldBookmarkGroup = bookmark.getGroup();
                            if (oldBookmarkGroup != null) {
                                oldBookmarkGroup.removeBookmark(bookmark);
                            }

                            if (group != null) {
                                group.addBookmark(bookmark);
                            }
                        }
                    }
                    // The target group is expanded so the moved bookmarks are visible after the
                    // rebuild; a null group (ungrouping) is ignored there.
                    ensureGroupExpanded(group);
                }

                reloadBookmarkListAndReloadListView();
            }
        } else if (requestCode == REQUEST_CODE_RENAME_BOOKMARK) {
            if (resultCode == Activity.RESULT_OK) {
                // The dialog returns the new text, the item id and a type string. "Bookmark" is
                // looked up among the visible bookmarks and "BookmarkGroup" among all items. Any
                // other type, a missing id or non-string text changes nothing.
                Serializable newText = data.getSerializableExtra("Text");
                if (newText instanceof String) {
                    long bookmarkId = data.getLongExtra("BookmarkId", Long.MIN_VALUE);
                    if (bookmarkId != Long.MIN_VALUE) {
                        BookmarkItem item = null;
                        String type = data.getStringExtra("Type");
                        if (type != null) {
                            if ("Bookmark".equals(type)) {
                                item = getBookmarkById(bookmarkId);
                            } else if ("BookmarkGroup".equals(type)) {
                                item = getGroupById(bookmarkId);
                            }

                            if (item != null) {
                                // The model object is renamed first so the adapter can redraw at
                                // once; the database write follows.
                                item.setName((String)newText);
                                _listViewAdapter.notifyDataSetChanged();
                                BookmarkDatabaseHelper dbHelper = BookmarkDatabaseHelper.get(getActivity());
                                if (item instanceof Bookmark) {
                                    dbHelper.renameBookmark((Bookmark)item);
                                } else if (item instanceof BookmarkGroup) {
                                    dbHelper.renameBookmarkGroup((BookmarkGroup)item);
                                }
                            }
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_ADD_BOOKMARK) {
            if (resultCode == Activity.RESULT_OK) {
                // The bookmark's position is the video's current position read when the result
                // arrives, not when the dialog was opened.
                Serializable text = data.getSerializableExtra("Text");
                if (text instanceof String) {
                    Bookmark bookmark = new Bookmark();
                    bookmark.setName((String)text);
                    bookmark.setPosition(_videoView.getCurrentPosition());
                    _allBookmarkList.add(bookmark);
                    BookmarkDatabaseHelper databaseHelper = BookmarkDatabaseHelper.get(getActivity());
                    // The bookmark is inserted before the group handling so that the group update
                    // below can refer to it by its id.
                    databaseHelper.insertBookmark(bookmark, _mediaPath);
                    String groupName = data.getStringExtra("group");
                    // The group lookup and creation follow the same rules as the grouping branch
                    // above, but for the single new bookmark.
                    if (groupName != null && groupName.length() > 0) {
                        Long groupId = databaseHelper.getBookmarkGroupIdByFilePathAndName(_mediaPath, groupName);
                        BookmarkGroup group;
                        if (groupId == null) {
                            groupId = databaseHelper.addGroup(_mediaPath, groupName);
                            group = new BookmarkGroup();
                            group.setId(groupId);
                            group.setName(groupName);
                            group.setExpanded(false);
                            _allBookmarkList.add(group);
                        } else {
                            group = getGroupById(groupId);
                        }

                        if (group != null) {
                            group.addBookmark(bookmark);
                            databaseHelper.updateBookmarkGroup(new long[]{bookmark.getId()}, groupId);
                            ensureGroupExpanded(group);
                        }
                    }

                    reloadBookmarkListAndReloadListView();

                    // Posted so the selection runs after the grid has taken in the data change
                    // from the rebuild above.
                    _listView.post(new SelectAddedBookmarkRunnable(bookmark));
                    Toast.makeText(getContext(), getString(R.string.bookmark_name_added, bookmark.getName()), Toast.LENGTH_SHORT)
                            .show();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Rereads the stored position from the database, because the dialog writes the adjusted time
     * itself, and puts the bookmark in its new place. A bookmark that is no longer visible in the
     * adapter is skipped.
     */
    private void handleAdjustBookmarkTimeActivityResult(Intent data) {
        long bookmarkId = AdjustBookmarkTimeDialogFragment.getBookmarkIdFromResultDataIntent(data);
        // Only items currently in the adapter are searched, so a bookmark inside a collapsed group
        // is not found and nothing is updated.
        final Bookmark bookmark = getBookmarkFromListViewAdapterById(bookmarkId);
        if (bookmark == null) {
            return;
        }

        BookmarkDatabaseHelper dbHelper = BookmarkDatabaseHelper.get(getContext());
        // temp is a fresh copy read from the database; only its position is copied onto the model
        // object that the list and group already hold.
        Bookmark temp = dbHelper.getBookmark(bookmark.getId());
        if (temp != null) {
            bookmark.setPosition(temp.getPosition());
            // Added again so its group keeps its bookmarks sorted by position.
            BookmarkGroup group = bookmark.getGroup();
            if (group != null) {
                group.removeBookmark(bookmark);
                group.addBookmark(bookmark);
            }
            reloadBookmarkListAndReloadListView();
        }
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    private Bookmark getBookmarkFromListViewAdapterById(long bookmarkId) {
        // A negative id yields null without scanning. Otherwise the scan stops at the first
        // adapter item that has the id and is a Bookmark, so a group with an equal id is passed
        // over.
        Bookmark result = null;
        if (bookmarkId >= 0) {
            int itemCount = _listViewAdapter.getCount();
            if (itemCount > 0) {
                for (int i = 0; result == null && i < itemCount; ++i) {
                    BookmarkItem item = _listViewAdapter.getItem(i);
                    if (item.getId() == bookmarkId && item instanceof Bookmark) {
                        result = (Bookmark)item;
                    }
                }
            }
        }
        return result;
    }

    private void ensureGroupExpanded(final BookmarkGroup group) {
        // The database is written only when the state actually changes; null is accepted so
        // callers can pass an optional group.
        if (group != null && !group.isExpanded()) {
            group.setExpanded(true);
            BookmarkDatabaseHelper databaseHelper = BookmarkDatabaseHelper.get(getActivity());
            databaseHelper.updateBookmarkGroupExpanded(group.getId(), true);
        }
    }

    @SuppressWarnings({"ForLoopReplaceableByForEach"})
    private void addGroupsForAddedGroupIdArray(long[] addedGroupIdArray) {
        BookmarkDatabaseHelper helper = BookmarkDatabaseHelper.get(getActivity());
        for (int i = 0; i < addedGroupIdArray.length; ++i) {
            long groupId = addedGroupIdArray[i];
            BookmarkGroup group = helper.getBookmarkGroupById(groupId, getBookmarks());
            if (group != null) {
                _allBookmarkList.add(group);
            }
        }
    }

    @Nullable private BookmarkGroup getGroupById(long groupId) {
        // Linear search over all items, visible or not; returns the first group with the id, or
        // null.
        BookmarkGroup result = null;
        Iterator<BookmarkItem> iter = _allBookmarkList.iterator();
        while (result == null && iter.hasNext()) {
            BookmarkItem item = iter.next();
            if (item instanceof BookmarkGroup && item.getId() == groupId) {
                result = (BookmarkGroup)item;
            }
        }
        return result;
    }

    @Nullable private Bookmark[] getBookmarks() {
        int size = _allBookmarkList.size();
        if (size > 0) {
            ArrayList<Bookmark> bookmarkList = new ArrayList<>(size);
            for (BookmarkItem item : _allBookmarkList) {
                if (item instanceof Bookmark) {
                    bookmarkList.add((Bookmark)item);
                }
            }
            if (!bookmarkList.isEmpty()) {
                return bookmarkList.toArray(new Bookmark[bookmarkList.size()]);
            }
        }

        return null;
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        // Handles the classic context menu. Both actions read the item id that the adapter's
        // getItemId maps to the model id. Returning true marks the selection as consumed.
        int itemId = item.getItemId();
        if (itemId == R.id.menu_item_rename_bookmark) {
            renameSelectedBookmark(item);
        } else if (itemId == R.id.menu_item_delete_bookmark) {
            deleteSelectedBookmark(item);
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Removes the bookmark from its group, the model, the adapter's visible list and the database.
     */
    private void deleteSelectedBookmark(MenuItem item) {
        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            // info.id comes from the adapter's getItemId, so it is the model id of the pressed
            // item. Only a bookmark currently visible in the list is deleted, and this path
            // records nothing for undo.
            long bookmarkId = info.id;
            Bookmark bookmark = getBookmarkById(bookmarkId);
            if (bookmark != null) {
                BookmarkDatabaseHelper databaseHelper = BookmarkDatabaseHelper.get(getActivity());
                BookmarkGroup group = bookmark.getGroup();
                if (group != null) {
                    group.removeBookmark(bookmark);
                }
                _allBookmarkList.remove(bookmark);
                // The adapter is backed by _bookmarkList, so this removal also edits the visible
                // list directly without a full rebuild.
                _listViewAdapter.remove(bookmark);
                databaseHelper.deleteBookmark(bookmark);

                _listViewAdapter.notifyDataSetChanged();
            }
        }
    }

    private void renameSelectedBookmark(MenuItem item) {
        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            // Only a bookmark can be renamed from here, because getBookmarkById returns null for a
            // group id.
            long id = info.id;
            Bookmark bookmark = getBookmarkById(id);
            if (bookmark != null) {
                renameBookmark(bookmark);
            }
        }
    }

    @Nullable private Bookmark getBookmarkById(long id) {
        Bookmark result = null;
        // Only the visible list is searched, so bookmarks hidden inside collapsed groups return
        // null.
        Iterator<BookmarkItem> iter = _bookmarkList.iterator();
        while (result == null && iter.hasNext()) {
            BookmarkItem item = iter.next();
            if (item instanceof Bookmark) {
                Bookmark temp = (Bookmark)item;
                if (temp.getId() == id) {
                    result = temp;
                }
            }
        }
        return result;
    }

    @Override protected void upOneLevel() {
        // Going up from a media file opens the folder list for its parent directory. If there is
        // no readable parent directory, the base class's default behaviour is used instead.
        File currentFile = new File(_mediaPath);
        File parentFile = currentFile.getParentFile();
        if (parentFile != null && parentFile.exists() && parentFile.isDirectory()) {
            upToParentFolder(parentFile);
        } else {
            super.upOneLevel();
        }
    }

    private void upToParentFolder(File parentFolder) {
        Intent i = new Intent(getActivity(), ListMediaFilesActivity.class);
        i.putExtra("ExtraFolderPath", parentFolder.getAbsolutePath());
        // With CLEAR_TOP, an existing folder-list activity in the task is brought forward and the
        // activities above it, including this player, are closed.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Speed items are tried first. Add bookmark always reports the selection as handled, and
        // everything else goes to the base class.
        if (isHandledSpeedMenuItem(itemId)) {
            return true;
        } else if (itemId == R.id.menu_item_add_bookmark) {
            return addBookmark();
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private boolean isHandledSpeedMenuItem(int menuItemId) {
        Float speed = getSpeedFromMenuItemId(menuItemId);
        // A null speed means the id is not a speed item, so false lets onOptionsItemSelected keep
        // dispatching.
        if (speed != null) {
            _userExplicitlyChangedSpeed = true;
            updateSpeed(speed, true);
            // Invalidating the menu reruns onCreateOptionsMenu, which promotes the speed item, and
            // onPrepareOptionsMenu, which checks the item for the new speed.
            getActivity().invalidateOptionsMenu();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem menuItem = menu.findItem(R.id.menu_item_speed);
        // The speed item is null below API 23 because it was removed. If a chosen speed was
        // rejected, _currentSpeed was rolled back, so the previous speed stays checked.
        if (menuItem != null) {
            Integer menuItemId = getMenuItemIdForSpeed(_currentSpeed);
            if (menuItemId != null) {
                final MenuItem theItem = menu.findItem(menuItemId);
                theItem.setCheckable(true);
                theItem.setChecked(true);
            }
        }
    }

    @Nullable
    private static Integer getMenuItemIdForSpeed(final float speed) {
        // Exact float comparison works because every value here (0.25, 0.5, 0.75, 1, 1.25, 1.5, 2)
        // is an exact binary fraction. A speed that matches none of them, such as 0 from a bundle
        // without the key, gives null and checks no item.
        if (speed == 0.25f) {
            return R.id.speed_menu_item_0_25;
        } else if (speed == 0.5f) {
            return R.id.speed_menu_item_0_5;
        } else if (speed == 0.75f) {
            return R.id.speed_menu_item_0_75;
        } else if (speed == 1f) {
            return R.id.speed_menu_item_normal;
        } else if (speed == 1.25f) {
            return R.id.speed_menu_item_1_25;
        } else if (speed == 1.5f) {
            return R.id.speed_menu_item_1_5;
        } else if (speed == 2f) {
            return R.id.speed_menu_item_2;
        } else {
            return null;
        }
    }

    @Nullable
    private static Float getSpeedFromMenuItemId(int menuItemId) {
        // The inverse of getMenuItemIdForSpeed. It must list the same seven speeds so that a
        // chosen item is checked again after the menu is rebuilt.
        if (menuItemId == R.id.speed_menu_item_0_25) {
            return 0.25f;
        } else if (menuItemId == R.id.speed_menu_item_0_5) {
            return 0.5f;
        } else if (menuItemId == R.id.speed_menu_item_0_75) {
            return 0.75f;
        } else if (menuItemId == R.id.speed_menu_item_normal) {
            return 1f;
        } else if (menuItemId == R.id.speed_menu_item_1_25) {
            return 1.25f;
        } else if (menuItemId == R.id.speed_menu_item_1_5) {
            return 1.5f;
        } else if (menuItemId == R.id.speed_menu_item_2) {
            return 2f;
        } else {
            return null;
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void updateSpeed(
            float speed,
            boolean shouldStartPlayback) {
        // The new speed is stored before being applied, so a player prepared later picks it up in
        // onPrepared; a player that rejects it restores the old value.
        float oldSpeed = _currentSpeed;
        _currentSpeed = speed;
        PlaybackParams playbackParams = new PlaybackParams();
        playbackParams.setSpeed(speed);
        // Without a prepared player, only the field changes and onPrepared applies it later.
        if (_mediaPlayer != null) {
            try {
                _mediaPlayer.setPlaybackParams(playbackParams);
            } catch (IllegalArgumentException illegalArgumentException) {
                _currentSpeed = oldSpeed;
                Toast.makeText(getActivity(), R.string.selected_speed_not_supported_by_your_device, Toast.LENGTH_SHORT).show();
            }
        }

        // Playback is started when requested even if the device rejected the speed.
        if (shouldStartPlayback) {
            _videoView.start();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static boolean isAdjustPlaybackSpeedSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private FragmentManager getSupportFragmentManager() {
        // Assumes the fragment is attached; every caller runs from UI events or results while an
        // activity is present.
        return getActivity().getSupportFragmentManager();
    }

    /** @return always true, so the menu selection counts as handled */
    private boolean addBookmark() {
        addBookmarkImpl();
        return true;
    }

    private AddBookmarkFragment addBookmarkImpl() {
        return addBookmarkImpl(false);
    }

    /**
     * With userKnowsGesture false and the hint not yet seen, only the hint is shown and null is
     * returned; the hint's result later opens the add dialog through onActivityResult. Passing
     * true always returns the shown fragment.
     */
    private AddBookmarkFragment addBookmarkImpl(boolean userKnowsGesture) {
        AddBookmarkFragment addBookmarkFragment;
        PreferenceController preferenceController = PreferenceController.getInstance(getActivity());
        if (userKnowsGesture || preferenceController.isUserSawAddBookmarkWithGestureHint()) {
            addBookmarkFragment = performAddBookmark();
        } else {
            showSwipeUpAddBookmarkHint();
            addBookmarkFragment = null;
        }
        return addBookmarkFragment;
    }

    private void showSwipeUpAddBookmarkHint() {
        SwipeUpAddBookmarkHintDialogFragment dialogFragment = new SwipeUpAddBookmarkHintDialogFragment();
        dialogFragment.setTargetFragment(this, REQUEST_CODE_SWIPE_UP_ADD_BOOKMARK_HINT);
        dialogFragment.show(getSupportFragmentManager(), DIALOG_SWIPE_UP_ADD_BOOKMARK_HINT);
        // The hint is marked as seen as soon as it is shown, so later adds from the button or the
        // menu go straight to the dialog.
        PreferenceController.getInstance(getActivity()).markUserSawAddBookmarkWithGestureHint();
    }

    private AddBookmarkFragment performAddBookmark() {
        hideMediaController();

        FragmentManager fragmentManager = getSupportFragmentManager();
        Resources resources = getResources();
        String defaultName = resources.getString(R.string.bookmark_name);
        // The default name is made unique among the names of visible bookmarks only. Names of
        // bookmarks hidden in collapsed groups and names of groups are not compared.
        int itemCount = _listViewAdapter.getCount();
        if (itemCount > 0) {
            List<String> bookmarkNames = new ArrayList<>(itemCount);
            for (int i = 0; i < itemCount; ++i) {
                BookmarkItem item = _listViewAdapter.getItem(i);
                if (item instanceof Bookmark) {
                    bookmarkNames.add(((Bookmark)item).getName());
                }
            }

            // getNewString is applied repeatedly to the previous candidate, and the loop ends at
            // the first candidate not among the visible names.
            if (bookmarkNames.contains(defaultName)) {
                String lastString;
                do {
                    lastString = defaultName;
                    defaultName = BookmarkUtilities.getNewString(lastString);
                } while (bookmarkNames.contains(defaultName));
            }
        }

        // The fragment is returned so swipeUpDetected can attach its dismiss listener.
        AddBookmarkFragment addBookmarkFragment = AddBookmarkFragment.newInstance(
                defaultName,
                _mediaPath);
        addBookmarkFragment.setTargetFragment(this, REQUEST_CODE_ADD_BOOKMARK);
        addBookmarkFragment.show(fragmentManager, DIALOG_ADD_BOOKMARK);
        return addBookmarkFragment;
    }

    private void renameBookmark(BookmarkItem bookmarkItem) {
        hideMediaController();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The item's type string travels with the dialog so the rename result can tell whether to
        // search bookmarks or groups for the id.
        RenameBookmarkFragment fragment = RenameBookmarkFragment.newInstance(
                bookmarkItem.getName(),
                bookmarkItem.getId(),
                bookmarkItem.getType());
        fragment.setTargetFragment(this, REQUEST_CODE_RENAME_BOOKMARK);
        fragment.show(fragmentManager, DIALOG_RENAME_BOOKMARK);
    }

    private void hideMediaController() {
        _mediaController.hide();
    }

    @Override
    protected void onCreateViewImpl(final View view, final Bundle savedInstanceState) {
        super.onCreateViewImpl(view, savedInstanceState);

        // The dp-based constants must exist before updateBookmarkPanelLayout runs at the end of
        // this method.
        initBookmarkPanelLayoutConstants();

        _mainLayout = view.findViewById(R.id.main_layout);
        // One pass is armed by showBookmarkPanel setting _fixMediaControllerPosition. After the
        // panel changes the layout, the controller is hidden and shown again after 300 ms to place
        // it anew, then invalidated on the next message loop pass.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (_fixMediaControllerPosition) {
                    // The flag is cleared before scheduling, so further layout changes do not
                    // queue more passes until the panel is shown again.
                    _fixMediaControllerPosition = false;

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _mediaController.hide();
                            _mediaController.show();

                            Handler secondRound = new Handler();
                            secondRound.post(new Runnable() {
                                @Override
                                public void run() {
                                    _mediaController.invalidate();
                                }
                            });
                        }
                    }, 300);
                }
            }
        });

        _bookmarkPanel = view.findViewById(R.id.bookmark_frame_layout);
        // The cast requires the panel's background to be a GradientDrawable; its corner radii are
        // changed per orientation.
        _bookmarkPanelBackground = (GradientDrawable)_bookmarkPanel.getBackground();

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Display size comes from getSize on API 13 and later and from the older getWidth and
        // getHeight otherwise. Landscape takes a third of the height; portrait takes the width
        // over 2.3, so 1080 pixels give 469.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            if (isLandscape()) {
                _bookmarkPanel.getLayoutParams().height = size.y / 3;
            } else {
                _bookmarkPanel.getLayoutParams().width = (int)(size.x / 2.3);
            }
        } else {
            if (isLandscape()) {
                _bookmarkPanel.getLayoutParams().height = display.getHeight() / 3;
            } else {
                _bookmarkPanel.getLayoutParams().width = (int)(display.getWidth() / 2.3);
            }
        }

        _videoView = view.findViewById(R.id.videoView);
        _videoView.setVideoPath(_mediaPath);

        // onPrepared captures the MediaPlayer that playback speed changes are applied to.
        _videoView.setOnPreparedListener(this);

        // The controller subclass ties the play/pause button and the system bar dimming to the
        // controller's own visibility.
        _mediaController = new MediaController(getActivity()) {

            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // The default handling runs first, then any back key event also finishes the host
                // activity.
                boolean result = super.dispatchKeyEvent(event);
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    getActivity().finish();
                }
                return result;
            }

            @Override
            public void show() {
                super.show();
                if (_btnPlayPause != null) {
                    _btnPlayPause.setVisibility(View.VISIBLE);
                }
                // Showing the controller brings the system bars back from low-profile mode.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }

            @Override
            public void hide() {
                super.hide();
                // only touch the fragment's UI while the fragment is visible
                if (isVisible()) {
                    if (_btnPlayPause != null) {
                        _btnPlayPause.setVisibility(View.INVISIBLE);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                }
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and later, a back key release that reaches no handler finishes the
            // activity. The listener returns true for every unhandled key, so all of them are
            // consumed.
            _mediaController.addOnUnhandledKeyEventListener((v, event) -> {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    getActivity().finish();
                }
                return true;
            });
        }
        if (savedInstanceState != null) {
            // A missing speed key reads as 0, which matches no speed menu item.
            _currentSpeed = savedInstanceState.getFloat(STATE_SPEED);
            //0 is beginning...
            _videoView.seekTo(savedInstanceState.containsKey(STATE_VIDEO_POSITION) ? savedInstanceState.getInt(STATE_VIDEO_POSITION) : 1);
            // When the video was playing, the panel is hidden at once without the hide animation,
            // and the action bar is hidden too, before playback restarts.
            if (savedInstanceState.containsKey(STATE_VIDEO_PLAYING) && savedInstanceState.getBoolean(STATE_VIDEO_PLAYING)) {
                _bookmarkPanel.setVisibility(View.INVISIBLE);
                hideActionBar();
                _videoView.start();
                hideMediaController();
            }

            // This decides whether onCreateOptionsMenu promotes the speed item into the action
            // bar.
            _userExplicitlyChangedSpeed = savedInstanceState.getBoolean(STATE_USER_EXPLICITLY_CHANGED_SPEED);
        } else {
            // A fresh start seeks to 1 ms, the same default the restore path uses when no position
            // was saved.
            _videoView.seekTo(1);
        }

        _videoView.setMediaController(_mediaController);
        // The listener object must exist before it is registered, and addBookmarkFragmentDismissed
        // reattaches the same object.
        initVideoViewPlayPauseListener();
        _videoView.setPlayPauseListener(_videoViewPlayPauseListener);
        _videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Reaching the end of the media brings the bookmark panel back.
                showBookmarkPanel();
            }
        });

        _listView = view.findViewById(android.R.id.list);
        // The adapter was built in onCreate, which runs before the view is created.
        _listView.setAdapter(_listViewAdapter);
        _listView.setEmptyView(view.findViewById(android.R.id.empty));
        _listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A bookmark click hides the panel and restarts from the bookmark's position,
                // pausing first so the seek happens before playback resumes.
                BookmarkItem bookmarkItem = _listViewAdapter.getItem(position);
                if (bookmarkItem instanceof Bookmark) {
                    Bookmark bookmark = (Bookmark)bookmarkItem;
                    hideBookmarkPanel();
                    _videoView.pause();
                    _videoView.seekTo(bookmark.getPosition());
                    _videoView.start();
                } else if (bookmarkItem instanceof BookmarkGroup) {
                    BookmarkGroup group = (BookmarkGroup)bookmarkItem;
                    // A group click toggles and stores its expanded state, then rebuilds the list
                    // so its bookmarks appear or disappear right after it.
                    group.setExpanded(!group.isExpanded());
                    BookmarkDatabaseHelper dbHelper = BookmarkDatabaseHelper.get(getActivity());
                    dbHelper.updateBookmarkGroupExpanded(group.getId(), group.isExpanded());
                    reloadBookmarkListAndReloadListView();
                    if (group.isExpanded()) {
                        // On expand, the grid scrolls so the clicked position is at the top, which
                        // brings the revealed bookmarks into view.
                        _listView.smoothScrollToPositionFromTop(position, 0);
                    }
                }
            }
        });

        _listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the grid hides the controller; returning false lets the grid still
                // scroll, click and select.
                hideMediaController();
                return false;
            }
        });

        _btnPlayPause = view.findViewById(R.id.btnPlayPause);
        _btnPlayPause.setImageResource(R.drawable.play_button_background);
        // The button's background is made fully transparent, so only the play or pause image
        // shows.
        _btnPlayPause.getBackground().setAlpha(0);

        _btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing shows the controller, and playing hides it first, which keeps the
                // controller and the button in step with playback.
                if (_videoView.isPlaying()) {
                    _videoView.pause();
                    _mediaController.show();
                } else {
                    _mediaController.hide();
                    _videoView.start();
                }
            }
        });

        registerContextMenu();

        View addBookmarkButton = view.findViewById(R.id.add_bookmark_button);
        addBookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addBookmark();
            }
        });

        initSwipeUpListener(view);

        AdUtilities.loadAd(view);

        // A launch bookmark id jumps once to that bookmark. The argument is removed and the field
        // reset so a recreated fragment does not jump again.
        if (_bookmarkId != -1) {
            getArguments().remove(EXTRA_BOOKMARK_ID);
            BookmarkDatabaseHelper dbHelper = BookmarkDatabaseHelper.get(getActivity());
            Bookmark bookmark = dbHelper.getBookmark(_bookmarkId);
            _bookmarkId = -1;
            if (bookmark != null) {
                hideBookmarkPanel();
                _videoView.pause();
                _videoView.seekTo(bookmark.getPosition());
                _videoView.start();
            }
        }

        // This runs last, so the 200dp panel size replaces the display-based width or height set
        // above.
        updateBookmarkPanelLayout();
    }

    private void initBookmarkPanelLayoutConstants() {
        // At density 3.0: a 600-pixel panel, 30-pixel side and top borders, a 300-pixel bottom
        // border and 30-pixel corner radii.
        BOOKMARK_PANEL_SIZE = getPixelsFromDp(200);
        LANDSCAPE_BOOKMARK_PANEL_HORIZONTAL_BORDER = getPixelsFromDp(10);
        PORTRAIT_BOOKMARK_PANEL_TOP_BORDER = getPixelsFromDp(10);
        PORTRAIT_BOOKMARK_PANEL_BOTTOM_BORDER = getPixelsFromDp(100);
        int cornerRadius = getPixelsFromDp(10);
        LANDSCAPE_BOOKMARK_PANEL_CORNER_RADII = calculateLandscapeBookmarkPanelCornerRadii(cornerRadius);
        PORTRAIT_BOOKMARK_PANEL_CORNER_RADII = calculatePortraitBookmarkPanelCornerRadii(cornerRadius);
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Called after each model change: the visible list is rebuilt in place, then the adapter is
     * told to redraw.
     */
    void reloadBookmarkListAndReloadListView() {
        reloadBookmarkList();
        _listViewAdapter.notifyDataSetChanged();
    }

    private void initVideoViewPlayPauseListener() {
        // The play/pause listener links play and pause events of the video view to the panel and
        // the button image.
        _videoViewPlayPauseListener = new CustomVideoView.PlayPauseListener() {
            @Override
            public void onPlay() {
                videoViewOnPlay();
            }

            @Override
            public void onPause() {
                videoViewOnPause();
            }
        };
    }

    void videoViewOnPause() {
        // Any pause shows the panel and switches the button to the play image.
        showBookmarkPanel();

        if (_btnPlayPause != null) {
            _btnPlayPause.setImageResource(R.drawable.play_button_background);
        }
    }

    void videoViewOnPlay() {
        // Any start hides the panel and switches the button to the pause image.
        hideBookmarkPanel();

        if (_btnPlayPause != null) {
            _btnPlayPause.setImageResource(R.drawable.pause_button_background);
        }
    }

    private void initSwipeUpListener(final View view) {
        new SwipeUpListener(view) {
            @Override
            protected void onSwipeUp() {
                // Swipe-up gestures on the fragment's view are forwarded to swipeUpDetected.
                swipeUpDetected();
            }
        };
    }

    void swipeUpDetected() {
        boolean wasPlaying = false;
        // A playing video is paused with its listener detached, so this pause does not pop up the
        // bookmark panel. The dismiss listener later reattaches the listener and resumes playback.
        if (_videoView.isPlaying()) {
            wasPlaying = true;
            _videoView.setPlayPauseListener(null);
            _videoView.pause();
        }
        // Passing true skips the gesture hint, so a fragment is always returned and the dismiss
        // listener can be set on it.
        AddBookmarkFragment addBookmarkFragment = addBookmarkImpl(true);
        if (wasPlaying) {
            addBookmarkFragment.setOnDismissListener(this);
        }
    }

    protected final void showBookmarkPanel() {
        // Does nothing when the panel is already visible, so repeated pauses do not replay the
        // animation.
        if (_bookmarkPanel.getVisibility() != View.VISIBLE) {
            getActionBar().show();

            FragmentActivity activity = getActivity();
            //set visible
            _bookmarkPanel.setVisibility(View.VISIBLE);
            Animation alphaAnimation = AnimationUtils.loadAnimation(activity, R.anim.show_bookmark_panel);
            _bookmarkPanel.startAnimation(alphaAnimation);
            Window window = activity.getWindow();
            // The screen may sleep again while the panel is up; hideBookmarkPanel turns
            // keep-screen-on back on.
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            //fix positioning of media controller on the next layout change
            _fixMediaControllerPosition = true;
        }
    }

    protected final void hideBookmarkPanel() {
        // Does nothing when the panel is already hidden.
        if (_bookmarkPanel.getVisibility() == View.VISIBLE) {
            if (_actionMode != null) {
                // Any open multi-select action mode is closed so a selection does not outlive the
                // hidden panel.
                _actionMode.finish();
            }

            hideActionBar();

            FragmentActivity activity = getActivity();
            Animation alphaAnimation = AnimationUtils.loadAnimation(activity, R.anim.hide_bookmark_panel);
            _bookmarkPanel.startAnimation(alphaAnimation);
            _bookmarkPanel.setVisibility(View.GONE);

            // keep the screen on while the video plays
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void hideActionBar() {
        getActionBar().hide();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        FragmentActivity activity = getActivity();
        MenuInflater inflater = activity.getMenuInflater();
        // Inflates the same menu resource that the multi-select action mode uses.
        inflater.inflate(R.menu.bookmark_list_item_context, menu);
    }

    @SuppressWarnings({"SuspiciousMethodCalls","ConstantConditions"})
    private void deleteBookmark(
            BookmarkDatabaseHelper dbHelper,
            Bookmark bookmark,
            ArrayList<BookmarkItem> selectedItems,
            final DeletedBookmarkItemsInfo deletedBookmarkItemsInfo) {
        // The bookmark is recorded for undo before it is removed from its group, the model and the
        // database.
        deletedBookmarkItemsInfo.addBookmark(bookmark);

        BookmarkGroup group = bookmark.getGroup();
        if (group != null) {
            group.removeBookmark(bookmark);
        }

        _allBookmarkList.remove(bookmark);
        dbHelper.deleteBookmark(bookmark);

        // Removing it from selectedItems keeps the caller's later pass from deleting it twice.
        // _bookmarkList is not touched, so the caller must rebuild the list.
        selectedItems.remove(bookmark);
    }

    private void deleteGroup(
            BookmarkDatabaseHelper dbHelper,
            BookmarkGroup group,
            ArrayList<BookmarkItem> selectedItems,
            final DeletedBookmarkItemsInfo deletedBookmarkItemsInfo) {
        // Each child bookmark is deleted and recorded first, then the group itself, so undo data
        // covers the whole group.
        Bookmark[] bookmarks = group.getBookmarks();

        if (bookmarks != null) {
            for (Bookmark bookmark : bookmarks) {
                deleteBookmark(dbHelper, bookmark, selectedItems, deletedBookmarkItemsInfo);
            }
        }

        _allBookmarkList.remove(group);
        dbHelper.deleteBookmarkGroup(group);
        selectedItems.remove(group);
        deletedBookmarkItemsInfo.addGroup(group);
    }

    private void registerContextMenu() {
        // In multiple modal mode, a long press starts an action mode in which items are checked;
        // its actions are handled by the listener below.
        _listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        _multiChoiceModeListener = new AbsListView.MultiChoiceModeListener() {

            // item context menu
            @Override
            public boolean onActionItemClicked(
                    ActionMode mode,
                    MenuItem item) {
                // Unknown action items return false so they are not treated as handled.
                boolean returnVal = true;
                int itemId = item.getItemId();
                if (itemId == R.id.menu_item_rename_bookmark) {
                    renameSelectedBookmark(mode);
                } else if (itemId == R.id.menu_item_group_bookmark) {
                    returnVal = groupSelectedBookmarks(mode, false);
                } else if (itemId == R.id.menu_item_adjust_time) {
                    adjustBookmarkTimeButtonClicked(mode);
                } else if (itemId == R.id.menu_item_delete_bookmark) {
                    deleteBookmarkFromActionMode(mode);
                } else {
                    returnVal = false;
                }
                return returnVal;
            }

            private boolean groupSelectedBookmarks(
                    ActionMode mode,
                    @SuppressWarnings("SameParameterValue") boolean resultIfNothingSelected) {
                boolean returnVal = true;

                // Only checked bookmarks are collected; checked groups are ignored.
                ArrayList<Long> selectedBookmarkIds = new ArrayList<>(50);
                int itemCount = _listViewAdapter.getCount();
                for (int i = 0; i < itemCount; ++i) {
                    if (_listView.isItemChecked(i)) {
                        BookmarkItem item = _listViewAdapter.getItem(i);
                        if (item instanceof Bookmark) {
                            Bookmark bookmark = (Bookmark)item;
                            selectedBookmarkIds.add(bookmark.getId());
                        }
                    }
                }

                // With no bookmark checked, an error is shown and the action mode stays open. The
                // returned value is false with the one argument currently passed.
                if (selectedBookmarkIds.isEmpty()) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.error)
                            .setMessage(R.string.no_bookmark_selected)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    returnVal = resultIfNothingSelected;
                } else {
                    // The action mode closes before the group dialog opens; the result comes back
                    // through REQUEST_CODE_GROUP_BOOKMARK.
                    mode.finish();

                    int size = selectedBookmarkIds.size();
                    long[] bookmarkIdArray = new long[size];

                    for (int i = 0; i < size; ++i) {
                        bookmarkIdArray[i] = selectedBookmarkIds.get(i);
                    }

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    BookmarkGroupFragment fragment = BookmarkGroupFragment.newInstance(bookmarkIdArray, _mediaPath);
                    fragment.setTargetFragment(MediaFileFragment.this, REQUEST_CODE_GROUP_BOOKMARK);
                    fragment.show(fragmentManager, DIALOG_GROUP_BOOKMARK);
                }
                return returnVal;
            }

            private void renameSelectedBookmark(ActionMode mode) {
                boolean found = false;
                int count = _listViewAdapter.getCount();
                // Only the first checked item is renamed. The rename action is visible only when
                // exactly one item is checked, so that is normally the whole selection.
                for (int i = 0; !found && i < count; ++i) {
                    if (_listView.isItemChecked(i)) {
                        BookmarkItem item = _listViewAdapter.getItem(i);
                        if (item instanceof Bookmark
                                || item instanceof BookmarkGroup) {
                            found = true;
                            renameBookmark(item);
                        }
                    }
                }
                mode.finish();
            }

            private void deleteBookmarkFromActionMode(ActionMode mode) {
                BookmarkDatabaseHelper dbHelper = BookmarkDatabaseHelper.get(getActivity());

                // Every checked item is collected, both bookmarks and groups.
                ArrayList<BookmarkItem> selectedItems = new ArrayList<>(_listViewAdapter.getCount());
                //noinspection ForLoopReplaceableByForEach
                for (int i = 0; i < _listViewAdapter.getCount(); ++i) {
                    if (_listView.isItemChecked(i)) {
                        BookmarkItem item = _listViewAdapter.getItem(i);
                        selectedItems.add(item);
                    }
                }

                if (!selectedItems.isEmpty()) {
                    final DeletedBookmarkItemsInfo deletedBookmarkItemsInfo = new DeletedBookmarkItemsInfo();

                    // Groups are handled first, and group deletions remove their bookmarks from
                    // selectedItems, so the pass below deletes only bookmarks that are still left.
                    deleteSelectedGroups(dbHelper, selectedItems, deletedBookmarkItemsInfo);

                    if (!selectedItems.isEmpty()) {
                        // The loop walks a copy because deleteBookmark removes entries from
                        // selectedItems while it runs.
                        BookmarkItem[] items = selectedItems.toArray(new BookmarkItem[selectedItems.size()]);
                        //noinspection ForLoopReplaceableByForEach
                        for (int i = 0; i < items.length; ++i) {
                            BookmarkItem item = items[i];
                            if (item instanceof Bookmark) {
                                deleteBookmark(dbHelper, (Bookmark)item, selectedItems, deletedBookmarkItemsInfo);
                            }
                        }
                    }

                    // The snackbar covers only the deletions done right away; groups awaiting
                    // confirmation show their own snackbar with the same info object once
                    // confirmed.
                    showBookmarksDeletedSnackbar(deletedBookmarkItemsInfo);
                }

                // The action mode is closed and the list rebuilt at once, even while a group
                // confirmation dialog is still open.
                mode.finish();
                reloadBookmarkListAndReloadListView();
            }

            private void deleteSelectedGroups(
                    BookmarkDatabaseHelper dbHelper,
                    ArrayList<BookmarkItem> selectedItems,
                    final DeletedBookmarkItemsInfo deletedBookmarkItemsInfo) {
                // A group is deleted at once when it has no bookmarks or every bookmark is also
                // checked. Otherwise a confirmation is asked; for example, a group of three
                // bookmarks with two checked asks first.
                BookmarkItem[] items = selectedItems.toArray(new BookmarkItem[selectedItems.size()]);
                //noinspection ForLoopReplaceableByForEach
                for (int i = 0; i < items.length; ++i) {
                    BookmarkItem item = items[i];
                    if (item instanceof BookmarkGroup) {
                        BookmarkGroup group = (BookmarkGroup)item;
                        Bookmark[] bookmarks = group.getBookmarks();
                        boolean anyNotPresent = false;
                        if (bookmarks != null) {
                            if (bookmarks.length > 0) {
                                for (Bookmark bookmark : bookmarks) {
                                    // Bookmarks of a collapsed group are not in the visible list
                                    // and cannot be checked, so deleting a collapsed, non-empty
                                    // group always asks for confirmation.
                                    if (!selectedItems.contains(bookmark)) {
                                        anyNotPresent = true;
                                        break;
                                    }
                                }
                            }
                        }

                        if (anyNotPresent) {
                            Resources resources = getResources();
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.confirm_delete)
                                    .setMessage(resources.getString(R.string.delete_group_and_contained_bookmarks, group.getName()))
                                    .setPositiveButton(android.R.string.yes, new ConfirmDeleteNonEmptyGroupListener(
                                            dbHelper,
                                            group,
                                            selectedItems,
                                            deletedBookmarkItemsInfo))
                                    .setNegativeButton(android.R.string.no, null)
                                    .show();
                        } else {
                            deleteGroup(dbHelper, group, selectedItems, deletedBookmarkItemsInfo);
                        }
                    }
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.bookmark_list_item_context, menu);
                // The two items are kept so their visibility can follow each change in the checked
                // set.
                _renameMenuItem = menu.findItem(R.id.menu_item_rename_bookmark);
                _adjustBookmarkTimeMenuItem = menu.findItem(R.id.menu_item_adjust_time);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // _actionMode is cleared only if it is the mode being destroyed.
                if (mode != null && mode == _actionMode) {
                    _actionMode = null;
                }
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // The mode is recorded so hideBookmarkPanel can finish it. Returning false reports
                // that the menu was not changed.
                _actionMode = mode;
                return false;
            }

            @Override
            public void onItemCheckedStateChanged(
                    ActionMode mode,
                    int position,
                    long id,
                    boolean checked) {
                // Each check change recomputes which actions make sense for the current selection.
                updateRenameMenuItemVisibility();
                updateAdjustBookmarkItemMenuItemVisibility();
            }

            private void updateRenameMenuItemVisibility() {
                if (_renameMenuItem != null) {
                    _renameMenuItem.setVisible(isRenameMenuItemVisible());
                }
            }

            private void updateAdjustBookmarkItemMenuItemVisibility() {
                if (_adjustBookmarkTimeMenuItem != null) {
                    _adjustBookmarkTimeMenuItem.setVisible(isAdjustBookmarkItemMenuItemVisible());
                }
            }

            private boolean isAdjustBookmarkItemMenuItemVisible() {
                return isOnlyOneBookmarkSelected();
            }

            private boolean isOnlyOneBookmarkSelected() {
                int bookmarks = 0;
                int groups = 0;
                int count = _listViewAdapter.getCount();
                // The scan stops once a second bookmark or any group is counted; for example, two
                // checked bookmarks stop it with bookmarks at 2 and the result is false.
                for (int i = 0; bookmarks <= 1 && groups == 0 && i < count; ++i) {
                    if (_listView.isItemChecked(i)) {
                        BookmarkItem item = _listViewAdapter.getItem(i);
                        if (item instanceof Bookmark) {
                            ++bookmarks;
                        } else {
                            ++groups;
                        }
                    }
                }

                return bookmarks == 1 && groups == 0;
            }

            private boolean isRenameMenuItemVisible() {
                int checked = 0;
                int count = _listViewAdapter.getCount();
                // The count stops at 2, which is enough to rule out "exactly one".
                for (int i = 0; checked <= 1 && i < count; ++i) {
                    if (_listView.isItemChecked(i)) {
                        ++checked;
                    }
                }

                return checked == 1;
            }

            private MenuItem _renameMenuItem;
            private MenuItem _adjustBookmarkTimeMenuItem;
        };
        _listView.setMultiChoiceModeListener(_multiChoiceModeListener);
    }

    void showBookmarksDeletedSnackbar(final DeletedBookmarkItemsInfo deletedBookmarkItemsInfo) {
        // Nothing is shown when nothing was deleted, for example when every group waits for
        // confirmation.
        if (!deletedBookmarkItemsInfo.isEmpty()) {
            String message = calculateBookmarksDeletedMessage(deletedBookmarkItemsInfo);
            Snackbar snackbar = Snackbar.make(_mainLayout, message, Snackbar.LENGTH_LONG);
            snackbar.setAction(R.string.undo, createUndoDeleteBookmarksListener(deletedBookmarkItemsInfo));
            snackbar.show();
        }
    }

    private UndoDeleteBookmarksListener createUndoDeleteBookmarksListener(final DeletedBookmarkItemsInfo deletedBookmarkItemsInfo) {
        // The callbacks put restored items back into the model and rebuild the visible list.
        return new UndoDeleteBookmarksListener(
                getContext(),
                deletedBookmarkItemsInfo,
                _mediaPath) {
            @Override
            protected void groupUndeleted(final BookmarkGroup group) {
                _allBookmarkList.add(group);
            }

            @Override
            protected void bookmarkUndeleted(final Bookmark bookmark) {
                _allBookmarkList.add(bookmark);
            }

            @Override
            protected void refreshBookmarks() {
                reloadBookmarkListAndReloadListView();
            }
        };
    }

    @Nullable
    private Bookmark getFirstSelectedBookmark() {
        // The first checked bookmark in adapter order is returned; groups are skipped, and null
        // means none is checked.
        Bookmark result = null;
        int count = _listViewAdapter.getCount();
        for (int i = 0; result == null && i < count; ++i) {
            if (_listView.isItemChecked(i)) {
                BookmarkItem item = _listViewAdapter.getItem(i);
                if (item instanceof Bookmark) {
                    result = (Bookmark)item;
                }
            }
        }

        return result;
    }

    void adjustBookmarkTimeButtonClicked(final ActionMode actionMode) {
        Bookmark bookmark = getFirstSelectedBookmark();
        if (bookmark != null) {
            // The action mode is closed before the dialog opens; its result is handled in
            // handleAdjustBookmarkTimeActivityResult.
            actionMode.finish();
            AdjustBookmarkTimeDialogFragment dialog = AdjustBookmarkTimeDialogFragment.newInstance(bookmark.getId());
            dialog.setTargetFragment(this, REQUEST_CODE_ADJUST_BOOKMARK_TIME);
            dialog.show(getSupportFragmentManager(), DIALOG_ADJUST_BOOKMARK_TIME);
        }
    }

    private String calculateBookmarksDeletedMessage(final DeletedBookmarkItemsInfo deletedBookmarkItemsInfo) {
        int groupCount = deletedBookmarkItemsInfo.getGroupCount();
        int bookmarkCount = deletedBookmarkItemsInfo.getBookmarkCount();
        // The message counts bookmarks whenever any were deleted, and groups only otherwise.
        // Deleting a group with two bookmarks reports two bookmarks; deleting one empty group
        // reports one group.
        return bookmarkCount > 0
                ? getResources().getQuantityString(R.plurals.deleted_number_of_bookmarks, bookmarkCount, bookmarkCount)
                : getResources().getQuantityString(R.plurals.deleted_number_of_groups, groupCount, groupCount);
    }

    @Override
    public final void onPause() {
        // Playing state and position are read before ownerOnPause is called on the video view.
        _videoViewPlaying = _videoView.isPlaying();
        _videoViewPosition = _videoView.getCurrentPosition();
        _videoView.ownerOnPause();
        super.onPause();
    }

    /**
     * Stores playing state and position as onPause took them, before the player could stop, and
     * the speed, so onCreateViewImpl can restore them after recreation.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_VIDEO_PLAYING, _videoViewPlaying);
        outState.putInt(STATE_VIDEO_POSITION, _videoViewPosition);
        outState.putBoolean(STATE_USER_EXPLICITLY_CHANGED_SPEED, _userExplicitlyChangedSpeed);
        outState.putFloat(STATE_SPEED, _currentSpeed);
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // The media path is required, and all loading and database lookups below use it.
        _mediaPath = bundle.getString(EXTRA_MEDIA_PATH);

        // With no id argument, the field keeps its initial -1, which means no launch bookmark.
        _bookmarkId = bundle.getLong(EXTRA_BOOKMARK_ID, _bookmarkId);

        // -1 means no start position was given. Any other value, including 0, also marks playback
        // to start in onResume. It is removed from the arguments so a recreation resumes from the
        // saved state, not from the launch position.
        _videoViewPosition = bundle.getInt(EXTRA_POSITION, -1);
        bundle.remove(EXTRA_POSITION);
        if (_videoViewPosition != -1) {
            _videoViewPlaying = true;
        }

        // The file is recorded as recent on a background thread. The activity may be gone by then,
        // in which case the step is skipped.
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... params) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    BookmarkDatabaseHelper dbHelper = BookmarkDatabaseHelper.get(activity);
                    dbHelper.addRecentMedia(params[0]);
                }
                return null;
            }
        }.execute(_mediaPath);

        FragmentActivity activity = getActivity();
        activity.setTitle(bundle.getString(EXTRA_MEDIA_TITLE));

        // _allBookmarkList holds every bookmark and group of the file, and _bookmarkList holds the
        // ordered visible subset. The adapter is built on _bookmarkList itself, so that list must
        // be edited in place and never replaced.
        _bookmarkList = new ArrayList<>(100);
        _allBookmarkList = new ArrayList<>(100);
        BookmarkDatabaseHelper dbHelper = BookmarkDatabaseHelper.get(activity);
        Bookmark[] itemBookmarks = dbHelper.getBookmarks(_mediaPath);
        if (itemBookmarks != null) {
            //noinspection ForLoopReplaceableByForEach
            for (int i = 0; i < itemBookmarks.length; ++i) {
                Bookmark bookmark = itemBookmarks[i];
                _allBookmarkList.add(bookmark);
            }
        }

        // The bookmarks just loaded are passed in along with the path when the groups are read.
        BookmarkGroup[] itemBookmarkGroups = dbHelper.getBookmarkGroups(_mediaPath, itemBookmarks);
        if (itemBookmarkGroups != null) {
            //noinspection ForLoopReplaceableByForEach
            for (int i = 0; i < itemBookmarkGroups.length; ++i) {
                BookmarkGroup bookmarkGroup = itemBookmarkGroups[i];
                _allBookmarkList.add(bookmarkGroup);
            }
        }

        // The visible list is built before the adapter exists, so the grid starts with the right
        // order.
        reloadBookmarkList();

        _listViewAdapter =
                new ArrayAdapter<BookmarkItem>(activity, R.layout.item_list_bookmark, _bookmarkList) {

                    @Override
                    public long getItemId(int position) {
                        BookmarkItem item = _listViewAdapter.getItem(position);
                        return item.getId();
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // Views are recycled between bookmarks and groups, so each branch sets the
                        // visibility of the text views and the expand icon itself.
                        if (convertView == null) {
                            LayoutInflater layoutInflater = getActivity().getLayoutInflater();
                            convertView = layoutInflater.inflate(R.layout.item_list_bookmark, parent, false);
                        }

                        BookmarkItem item = _listViewAdapter.getItem(position);
                        TextView txtBookmark = convertView.findViewById(R.id.txtBookmark);
                        TextView txtGroup = convertView.findViewById(R.id.txtGroup);
                        ImageView imgGroupExpanded = convertView.findViewById(R.id.imgGroupExpanded);
                        if (item instanceof Bookmark) {
                            convertView.findViewById(R.id.bookmark_item_border).setVisibility(View.VISIBLE);
                            Bookmark bookmark = (Bookmark)item;
                            txtBookmark.setGravity(Gravity.LEFT);
                            // A bookmark inside a group gets 20 pixels of left padding instead of
                            // 10, which indents it under its group.
                            txtBookmark.setPadding(
                                    bookmark.getGroup() == null ? 10 : 20,
                                    txtBookmark.getPaddingTop(),
                                    txtBookmark.getPaddingRight(),
                                    txtBookmark.getPaddingBottom());
                            txtBookmark.setText(item.getName());
                            txtBookmark.setVisibility(View.VISIBLE);
                            txtGroup.setVisibility(View.GONE);
                            imgGroupExpanded.setVisibility(View.GONE);
                        } else if (item instanceof BookmarkGroup) {
                            txtGroup.setText(item.getName());
                            txtBookmark.setVisibility(View.GONE);
                            txtGroup.setVisibility(View.VISIBLE);
                            imgGroupExpanded.setVisibility(View.VISIBLE);

                            BookmarkGroup group = (BookmarkGroup)item;
                            Bookmark[] children = group.getBookmarks();
                            // A group without bookmarks shows no expand icon; otherwise the icon
                            // shows minus when expanded and plus when collapsed.
                            if (children == null || children.length == 0) {
                                imgGroupExpanded.setVisibility(View.GONE);
                            } else {
                                imgGroupExpanded.setImageResource(group.isExpanded() ? R.drawable.minus : R.drawable.plus);
                                imgGroupExpanded.setVisibility(View.VISIBLE);
                            }
                        }

                        return convertView;
                    }
                };
    }

    /**
     * Rebuilds the visible list from _allBookmarkList. Bookmarks are sorted by position. Each
     * group is placed where the first of its bookmarks in the sorted list would sit, and that
     * group's bookmarks are moved to follow it only when the group is expanded. A group whose
     * bookmarks are missing from the sorted list, or that has none, goes to the end.
     */
    void reloadBookmarkList() {
        // Cleared in place because the adapter holds this same list object.
        _bookmarkList.clear();

        ArrayList<BookmarkGroup> groupList = new ArrayList<>(_allBookmarkList.size());
        for (BookmarkItem item : _allBookmarkList) {
            if (item instanceof Bookmark) {
                _bookmarkList.add(item);
            } else if (item instanceof BookmarkGroup) {
                BookmarkGroup group = (BookmarkGroup)item;
                groupList.add(group);
            }
        }

        // Bookmarks are ordered by position ascending; positions 5000, 1200 and 3000 become 1200,
        // 3000, 5000.
        if (_bookmarkList.size() > 1) {
            Collections.sort(_bookmarkList, new Comparator<BookmarkItem>() {
                @Override
                public int compare(BookmarkItem lhs, BookmarkItem rhs) {
                    Bookmark lhsBookmark = (Bookmark)lhs;
                    int lhsPosition = lhsBookmark.getPosition();
                    Bookmark rhsBookmark = (Bookmark)rhs;
                    int rhsPosition = rhsBookmark.getPosition();
                    return lhsPosition - rhsPosition;
                }
            });
        }

        if (!groupList.isEmpty()) {
            if (groupList.size() > 1) {
                // Groups are processed in name order, case-insensitive, with unnamed groups first.
                // The order matters because each insertion shifts the indexes of the groups that
                // follow.
                Collections.sort(groupList, new Comparator<BookmarkGroup>() {
                    @Override
                    public int compare(BookmarkGroup lhs, BookmarkGroup rhs) {
                        int compareResult;
                        String lhsGroupName = lhs.getName();
                        String rhsGroupName = rhs.getName();
                        if (lhsGroupName == null || lhsGroupName.length() == 0) {
                            if (rhsGroupName == null || rhsGroupName.length() == 0) {
                                compareResult = 0;
                            } else {
                                compareResult = -1;
                            }
                        } else if (rhsGroupName == null || rhsGroupName.length() == 0) {
                            compareResult = 1;
                        } else {
                            compareResult = lhsGroupName.compareToIgnoreCase(rhsGroupName);
                        }
                        return compareResult;
                    }
                });
            }

            for (BookmarkGroup group : groupList) {
                int index = -1;
                Bookmark[] bookmarks = group.getBookmarks();
                if (bookmarks != null) {
                    if (bookmarks.length > 0) {
                        // The group is anchored at the lowest sorted index of its children, which
                        // stays valid once they are removed below, even when bookmarks[0] (a tie
                        // in position, say) is not the first of them in the sorted list.
                        index = _bookmarkList.indexOf(bookmarks[0]);
                        for (Bookmark bookmark : bookmarks) {
                            int bookmarkIndex = _bookmarkList.indexOf(bookmark);
                            if (bookmarkIndex >= 0 && bookmarkIndex < index) {
                                index = bookmarkIndex;
                            }
                        }
                    }
                }

                // Example: the sorted list is A at 1000, B at 2000 and C at 3000, and group G
                // holds B and C, so index is 1. Removing B and C leaves A; expanded gives A, G, B,
                // C and collapsed gives A, G.
                if (index >= 0) {
                    for (Bookmark bookmark : bookmarks) {
                        _bookmarkList.remove(bookmark);
                    }

                    if (group.isExpanded()) {
                        //noinspection ForLoopReplaceableByForEach
                        for (int i = bookmarks.length - 1; i >= 0; --i) {
                            Bookmark bookmark = bookmarks[i];
                            // Inserting the children backward at one index leaves them in the
                            // group's own order, and inserting the group last at that index puts
                            // it in front of them.
                            _bookmarkList.add(index, bookmark);
                        }
                    }

                    _bookmarkList.add(index, group);
                } else {
                    // A group with no bookmarks, or whose bookmarks are missing from the list, is
                    // appended after everything else.
                    _bookmarkList.add(group);
                }
            }
        }
    }

    public static Fragment newInstance(
            String mediaPath,
            long bookmarkId,
            String mediaTitle,
            int position) {
        // Pass -1 as bookmarkId or position when there is none; onCreate treats any other
        // position, 0 included, as a request to start playing.
        Fragment fragment = new MediaFileFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_MEDIA_PATH, mediaPath);
        bundle.putLong(EXTRA_BOOKMARK_ID, bookmarkId);
        bundle.putInt(EXTRA_POSITION, position);
        bundle.putString(EXTRA_MEDIA_TITLE, mediaTitle);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected int getViewLayoutResourceId() {
        // The layout must contain the views looked up in onCreateViewImpl.
        return R.layout.media_file;
    }

    private float[] calculateLandscapeBookmarkPanelCornerRadii(final int cornerRadius) {
        // Landscape: the two top corners are square and the two bottom corners are rounded.
        float noRadius = 0;
        return new float[] {
                noRadius,
                noRadius,
                noRadius,
                noRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius
        };
    }

    private float[] calculatePortraitBookmarkPanelCornerRadii(final int cornerRadius) {
        // Portrait: the top-left and bottom-left corners are square and the top-right and
        // bottom-right corners are rounded.
        float noRadius = 0;
        return new float[] {
                noRadius,
                noRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                cornerRadius,
                noRadius,
                noRadius
        };
    }

    /**
     * Null until onPrepared first runs; updateSpeed only stores the speed while it is null.
     */
    private MediaPlayer _mediaPlayer = null;

    private View _bookmarkPanel;
    private GradientDrawable _bookmarkPanelBackground;

    //player settings
    private float _currentSpeed = 1;
    /**
     * Set when the user picks a speed from the menu, and kept across recreation.
     */
    private boolean _userExplicitlyChangedSpeed = false;

    // ui elements
    private MediaController _mediaController;
    private ImageButton _btnPlayPause;
    /**
     * Set by showBookmarkPanel and cleared by the layout listener when it schedules the controller
     * fix.
     */
    private boolean _fixMediaControllerPosition = false;
    private CustomVideoView _videoView;
    private GridView _listView;
    private ArrayAdapter<BookmarkItem> _listViewAdapter;
    private AbsListView.MultiChoiceModeListener _multiChoiceModeListener;

    /**
     * The open multi-select mode, set in onPrepareActionMode and cleared in onDestroyActionMode.
     */
    private ActionMode _actionMode = null;
    /**
     * Captured in onPause, or set by a launch position, and consumed in onResume and
     * onSaveInstanceState.
     */
    private boolean _videoViewPlaying = false;
    private int _videoViewPosition = -1;
    /**
     * -1 means no bookmark to jump to; it is reset after the first jump.
     */
    private long _bookmarkId = -1;

    // data
    private String _mediaPath;
    private ArrayList<BookmarkItem> _bookmarkList;
    private ArrayList<BookmarkItem> _allBookmarkList;

    // listeners
    private CustomVideoView.PlayPauseListener _videoViewPlayPauseListener;

    private View _mainLayout;

    /**
     * Selects the newly added bookmark in the grid, and is posted so it runs after the data change
     * has been processed.
     */
    private class SelectAddedBookmarkRunnable implements Runnable {

        public SelectAddedBookmarkRunnable(final Bookmark bookmark) {
            _bookmark = bookmark;
        }

        @Override
        public void run() {
            // If the bookmark is not in the visible list, getPosition gives -1.
            int position = _listViewAdapter.getPosition(_bookmark);
            _listView.setSelection(position);
        }

        private Bookmark _bookmark;
    }

    /**
     * Runs when the user confirms deleting a group that has unchecked bookmarks. It deletes the
     * group with all its bookmarks, rebuilds the list and shows the undo snackbar.
     */
    private class ConfirmDeleteNonEmptyGroupListener
            implements DialogInterface.OnClickListener {

        public ConfirmDeleteNonEmptyGroupListener(
                BookmarkDatabaseHelper dbHelper,
                BookmarkGroup group,
                ArrayList<BookmarkItem> selectedItems,
                final DeletedBookmarkItemsInfo deletedBookmarkItemsInfo) {
            _dbHelper = dbHelper;
            _group = group;
            _list = selectedItems;
            _deletedBookmarkItemsInfo = deletedBookmarkItemsInfo;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            deleteGroup(_dbHelper, _group, _list, _deletedBookmarkItemsInfo);
            reloadBookmarkListAndReloadListView();
            // The info object is shared with the rest of the same delete action, so this snackbar
            // also covers any items deleted earlier in it.
            showBookmarksDeletedSnackbar(_deletedBookmarkItemsInfo);
        }

        private BookmarkDatabaseHelper _dbHelper;
        private BookmarkGroup _group;
        private ArrayList<BookmarkItem> _list;
        private final DeletedBookmarkItemsInfo _deletedBookmarkItemsInfo;
    }
}
