/*
 * Hosts the main screen: a navigation drawer whose list chooses which fragment fills the
 * main_content_fragment container. On creation it adds the fragment that ContentViewFactory
 * builds, unless one is already there; when a drawer click makes updateContentViewId return true,
 * it replaces that fragment, refreshes the drawer list and resets the action bar subtitle. An
 * ActionBarDrawerToggle bound to the layout's toolbar takes option selections and configuration
 * changes. The drawer opens by itself until the preference that records the user saw it has been
 * set.
 */
package com.pritetra.ragtimevideobookmarker.view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.pritetra.ragtimevideobookmarker.R;
import com.pritetra.ragtimevideobookmarker.util.PreferenceController;

public class MainContentFragment extends AbstractActionBarFragment implements MainFragmentDrawerListAdapter.Listener
{
    public final static boolean PRO_EDITION = false;
    
	private RecyclerView _drawerList;  
    private ActionBarDrawerToggle _actionBarDrawerToggle;
	private DrawerLayout _drawerLayout;
	private MainFragmentDrawerListAdapter _mainFragmentDrawerListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.updateContentViewFragment(false);
	}
	
	/**
	 * With replace false, a fragment already in the container, such as one restored after the
	 * activity is recreated, is kept and nothing new is added; with replace true, it is swapped
	 * for a freshly created one.
	 */
	private void updateContentViewFragment(boolean replace)
	{
		FragmentManager fragmentManager = this.getFragmentManager();
		if (this.getMainContentFragment() == null)
		{
			Fragment contentViewFragment = this.createContentViewFragment();
			fragmentManager
				.beginTransaction()
				.add(R.id.main_content_fragment, contentViewFragment)
				.commit();
		}
		else if (replace)
		{
			Fragment contentViewFragment = this.createContentViewFragment();
			fragmentManager
				.beginTransaction()
				.replace(R.id.main_content_fragment, contentViewFragment, null)
				.commit();
		}
	}
	
	private Fragment getMainContentFragment()
	{
		return this.getFragmentManager().findFragmentById(R.id.main_content_fragment);
	}

	private void updateActionBarSubtitle()
	{
		// The subtitle comes from the factory's current content view, so this must run after
		// updateContentViewId for the subtitle to match the fragment shown.
		this.getActionBar().setSubtitle(ContentViewFactory.getInstance(this.getActivity()).getContentViewSubtitleResourceId());
	}
	

	private Fragment createContentViewFragment()
	{
		FragmentActivity activity = this.getActivity();
		return ContentViewFactory.getInstance(activity).createContentViewFragment();
	}	

	/**
	 * 
	 * Set the activity title and set up the drawer.
	 * 
	 */
	@Override
	protected void onCreateViewImpl(View fragmentView, Bundle savedInstanceState)
	{
		FragmentActivity activity = this.getActivity();
		activity.setTitle(R.string.app_name);

		this.updateActionBarSubtitle();
		
		// Order matters: initDrawer sets _drawerLayout and _drawerList is found next, and
		// showDrawerForFirstTime below needs both.
		this.initDrawer(fragmentView, activity);
		
		_drawerList = (RecyclerView) fragmentView.findViewById(R.id.drawer_list);
		
		// Add a layout manager.
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
		_drawerList.setLayoutManager(layoutManager);
		
		// Add an adapater that manages the drawer list
		_mainFragmentDrawerListAdapter = new MainFragmentDrawerListAdapter(this);
		_drawerList.setAdapter(_mainFragmentDrawerListAdapter);
		
		// Show the drawer for the first time.
		this.showDrawerForFirstTime(activity);
	}
	
	/**
	 * Opens the drawer and records that the user saw it, so this happens only until that
	 * preference is marked.
	 */
	private void showDrawerForFirstTime(FragmentActivity activity)
	{
		PreferenceController preferenceController = PreferenceController.getInstance(activity);
		if (!preferenceController.isUserSawDrawer())
		{
			_drawerLayout.openDrawer(_drawerList);
			preferenceController.markUserSawDrawer();
		}
	}	

	/**
	 * The toggle claims the home button to open or close the drawer; any item it doesn't handle
	 * falls through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Call the action bar drawer toggle's version to open/close the drawer.
		// Return true if the action bar drawer toggle processed the item.
		return _actionBarDrawerToggle.onOptionsItemSelected(item) ? true : super.onOptionsItemSelected(item);
	}
	
	private void initDrawer(View fragmentView, FragmentActivity activity)
	{
		_drawerLayout = (DrawerLayout) fragmentView.findViewById(R.id.drawer_layout);
		
		_actionBarDrawerToggle = new ActionBarDrawerToggle(
			activity,
			_drawerLayout,
			(Toolbar) fragmentView.findViewById(R.id.toolbar),
			R.string.open_drawer,
			R.string.close_drawer);
		
		// Registering the toggle as the listener lets its indicator follow the drawer as it opens
		// and closes.
		_drawerLayout.setDrawerListener(_actionBarDrawerToggle);

		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// Makes the toggle's indicator match the drawer's current open or closed state.
		_actionBarDrawerToggle.syncState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// The toggle is told of configuration changes so it can refresh its indicator.
		super.onConfigurationChanged(newConfig);
		
		// Pass configuration changes to the drawer toggle.
		_actionBarDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void mainFragmentDrawerListItemClicked(int position)
	{
		String contentViewId = _mainFragmentDrawerListAdapter.getContentViewIdAt(position);
		ContentViewFactory contentViewFactory = ContentViewFactory.getInstance(this.getActivity()); 
		// Only a true result rebuilds the content, the drawer list and the subtitle; the drawer is
		// closed in both cases.
		if (contentViewFactory.updateContentViewId(contentViewId))
		{
			this.updateContentViewFragment(true);
			
			// Notify the drawer.
			_mainFragmentDrawerListAdapter.notifyDataSetChanged();
			
			// Update the action bar subtitle.
			this.updateActionBarSubtitle();
		}
		
		// Close the drawer.
		_drawerLayout.closeDrawer(_drawerList);
	}

	@Override
	protected int getViewLayoutResourceId()
	{
		return R.layout.activity_main;
	}
}
