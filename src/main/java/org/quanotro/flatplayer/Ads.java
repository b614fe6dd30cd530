/*
 * Loads an interstitial ad when constructed. Each showRequest shows it only if it has loaded and
 * the throttle allows, then starts loading a new one to replace the ad just shown.
 */
package org.quanotro.flatplayer;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class Ads {
	private static final String FROM_ADD_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	
	private static final int MAX_SHOWS = 3;
	
	private final Context mContext;
	private InterstitialAd mInterstitial;
	
	private int mShows = 0;
	
	public Ads(Context context) {
		mContext = context;
		
		reload();
	}
	
	// only every MAX_SHOWS-th request is allowed to show an ad
	private boolean isAllowShow() {
		// The counter cycles 0,1,2,0 with MAX_SHOWS at 3, so the first, fourth, seventh call is
		// allowed. Because of the && in showRequest, only calls made while an ad is loaded advance
		// it.
		boolean allowShow = (mShows == 0);
		
		mShows++;
		if( mShows >= MAX_SHOWS ) {
			mShows = 0;
		}
		
		return allowShow;
	}

	private void reload() {
		mInterstitial = new InterstitialAd(mContext);
		mInterstitial.setAdUnitId(FROM_ADD_ID);
		
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitial.loadAd(adRequest);
	}
	
	public void showRequest() {
		if( mInterstitial.isLoaded() && isAllowShow() ) {
			mInterstitial.show();
			reload();
		}
	}

}
