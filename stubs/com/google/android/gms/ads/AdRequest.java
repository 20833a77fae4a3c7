package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's AdRequest, which is not served here: the SDK is not
 * available to this build. Only what AdUtilities calls is present: an empty request made through
 * {@code new AdRequest.Builder().build()}.
 */
public class AdRequest
{
	public static class Builder
	{
		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
