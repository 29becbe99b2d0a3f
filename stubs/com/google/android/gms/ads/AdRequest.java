// Stand-in for the ad service's request (an ad service is not rebuilt here): built empty by its
// Builder, as LiveWallpaperSettings does.
package com.google.android.gms.ads;

public final class AdRequest
{
	/** The request reached no ad server. */
	public static final int ERROR_CODE_NETWORK_ERROR = 2;

	private AdRequest()
	{
	}

	public static final class Builder
	{
		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
