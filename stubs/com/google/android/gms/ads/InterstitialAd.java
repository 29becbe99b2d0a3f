// Stand-in for the ad service's interstitial (an ad service is not rebuilt here). There is no ad
// server, so every load fails and tells the listener so; no ad is ever shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd
{
	private AdListener adListener;

	public InterstitialAd(Context context)
	{
	}

	public void setAdUnitId(String adUnitId)
	{
	}

	public void setAdListener(AdListener adListener)
	{
		this.adListener = adListener;
	}

	public void loadAd(AdRequest adRequest)
	{
		if (adListener != null)
		{
			// No ad server answers: a network error (2).
			adListener.onAdFailedToLoad(2);
		}
	}

	public void show()
	{
	}
}
