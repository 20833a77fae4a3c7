/*
 * Hides the banner ad in the pro edition and otherwise loads a default ad request into it.
 */
package com.pritetra.ragtimevideobookmarker.util;

import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pritetra.ragtimevideobookmarker.R;
import com.pritetra.ragtimevideobookmarker.view.MainContentFragment;

public class AdUtilities
{
	public static void loadAd(final View parentView)
	{
		View adView = parentView.findViewById(R.id.adView);

		// Nothing happens if the layout has no adView or that view is not an AdView.
		if (adView instanceof AdView)
		{
			if (MainContentFragment.PRO_EDITION)
			{
				adView.setVisibility(View.GONE);
			}
			else    // free edition - display ad
			{
				AdRequest adRequest = new AdRequest.Builder().build();
				((AdView)adView).loadAd(adRequest);
			}
		}
	}
}
