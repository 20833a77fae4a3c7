/*
 * Wraps one named SharedPreferences file, whose name comes from a string resource, behind a
 * process-wide instance holding the application context. Generic string and int access sits beside
 * two seen-once flags, which read false until marked. A maximum recent media count is computed
 * from the screen on first use and then stored. Writes go through apply, so they update memory at
 * once and reach disk in the background.
 */
package com.pritetra.ragtimevideobookmarker.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Display;
import android.view.WindowManager;

import com.pritetra.ragtimevideobookmarker.R;

public class PreferenceController
{
    private static final String KEY_USER_SAW_ADD_BOOKMARK_WITH_GESTURE_HINT = "user_saw_add_bookmark_with_gesture_hint";
    private static final String KEY_USER_SAW_DRAWER = "user_saw_drawer";
    private static final String KEY_MAX_RECENT_MEDIA_COUNT = "max_recent_media_count";

    private static PreferenceController _instance;
    private final Context               _context;

    private PreferenceController(final Context context)
    {
        // The application context is kept so the shared instance does not hold on to an activity.
        _context = context.getApplicationContext();
    }

    public static PreferenceController getInstance(final Context context)
    {
        if (_instance == null) {
            _instance = new PreferenceController(context);
        }
        return _instance;
    }

    private SharedPreferences getSharedPreferences()
    {
        // Fetched on every call rather than held; the framework returns the same instance for a
        // given name within a process.
        return _context.getSharedPreferences(_context.getString(R.string.preference_file_name), Context.MODE_PRIVATE);
    }

    public String getString(final String psKey, final String psDefaultValue)
    {
        return getSharedPreferences().getString(psKey, psDefaultValue);
    }

    public int getInt(final String psKey, final int piDefaultValue)
    {
        return getSharedPreferences().getInt(psKey, piDefaultValue);
    }

    public void putString(final String psKey, final String psValue)
    {
        getPreferenceEditor().putString(psKey, psValue).apply();
    }

    private SharedPreferences.Editor getPreferenceEditor()
    {
        return getSharedPreferences().edit();
    }

    public void putInt(final String psKey, final int piValue)
    {
        getPreferenceEditor().putInt(psKey, piValue).apply();
    }

    public int getMaxRecentMediaCount()
    {
        int iMaxRecentMediaCount = getInt(KEY_MAX_RECENT_MEDIA_COUNT, -1);
        // -1 marks an unset value; once computed the count is stored, so later screen or
        // orientation changes do not alter it.
        if (iMaxRecentMediaCount == -1) {
            iMaxRecentMediaCount = calculateMaxRecentMediaCount();
            putInt(KEY_MAX_RECENT_MEDIA_COUNT, iMaxRecentMediaCount);
        }
        return iMaxRecentMediaCount;
    }

    @SuppressWarnings("deprecation")
    private int calculateMaxRecentMediaCount()
    {
        final WindowManager wm = (WindowManager)_context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final int iScreenWidth = display.getWidth();
        final int iScreenHeight = display.getHeight();

        final float fGridItemSize = _context.getResources().getDimension(R.dimen.grid_item_size);

        // Rows times columns of grid_item_size cells that fit the screen, each truncated; e.g.
        // 1080x1920 px with 270 px items gives 7 rows by 4 columns, 28.
        return (int)(iScreenHeight / fGridItemSize) * (int)(iScreenWidth / fGridItemSize);
    }

    public boolean isUserSawDrawer()
    {
        return getSharedPreferences().getBoolean(KEY_USER_SAW_DRAWER, false);
    }

    public void markUserSawDrawer()
    {
        getPreferenceEditor().putBoolean(KEY_USER_SAW_DRAWER, true).apply();
    }

    public boolean isUserSawAddBookmarkWithGestureHint()
    {
        return getSharedPreferences().getBoolean(KEY_USER_SAW_ADD_BOOKMARK_WITH_GESTURE_HINT, false);
    }

    public void markUserSawAddBookmarkWithGestureHint()
    {
        getPreferenceEditor().putBoolean(KEY_USER_SAW_ADD_BOOKMARK_WITH_GESTURE_HINT, true).apply();
    }

}
