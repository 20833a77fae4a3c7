/*
 * Gives the app one wrapper around a PermissionRestrictedActionController, which is built once
 * from a support fragment and its delegate. Read and write external-storage actions and permission
 * results are passed straight to that controller.
 */
package com.pritetra.ragtimevideobookmarker.util;

import android.support.v4.app.Fragment;

import com.pritetra.ragtimesoftcommonlib.PermissionRestrictedActionController;
import com.pritetra.ragtimevideobookmarker.R;

/**
 Wraps an instance of PermissionRestrictedActionController, providing methods specific to the Ragtime Video 
 Bookmarker app.
 */
public class AppPermissionRestrictedActionController
{
	private final PermissionRestrictedActionController _permissionRestrictedActionController;


	public AppPermissionRestrictedActionController(Fragment activeFragment, PermissionRestrictedActionController.Delegate delegate)
	{
		_permissionRestrictedActionController = PermissionRestrictedActionController.instanceByV4Fragment(activeFragment, delegate);
	}


	/**
	 * Shows the denied dialog with the read-storage message. Its Runnable calls
	 * performReadExternalStorageAction on the same wrapped controller, so the read is tried again.
	 */
	public void showReadExternalStoragePermissionDeniedDialog()
	{
		_permissionRestrictedActionController.showPermissionDeniedDialog(R.string.cannot_run_without_read_external_storage_permission_message, new Runnable()
		{
			@Override
			public void run()
			{
				_permissionRestrictedActionController.performReadExternalStorageAction();
			}
		});
	}

	public void performReadExternalStorageAction()
	{
		_permissionRestrictedActionController.performReadExternalStorageAction();
	}

	public void performWriteExternalStorageAction()
	{
		_permissionRestrictedActionController.performWriteExternalStorageAction();
	}

	/**
	 * Pass the arguments through unchanged from the fragment's own permission-result callback; the
	 * wrapped controller needs them to learn the user's answer.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		_permissionRestrictedActionController.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
