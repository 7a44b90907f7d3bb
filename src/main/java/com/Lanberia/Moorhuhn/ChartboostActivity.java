/*
 * Extends the Marmalade loader activity so the Chartboost SDK follows each lifecycle step, and
 * gives native code static calls to show ads and poll a status code. showInterstitial and
 * showMoreApps reset the shared static status to 0, and the delegate later overwrites it when a
 * screen is dismissed or fails to load. getStatus only reads that value, so callers poll it after
 * a show call. Registering the delegate in onCreate before Chartboost.onCreate means callbacks
 * reach it from the start.
 */
package com.Lanberia.Moorhuhn;

import android.os.Bundle;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.ideaworks3d.marmalade.LoaderActivity;

public class ChartboostActivity extends LoaderActivity {
	/**
	 * Status codes: 0 after a show call, -1 or -2 when an interstitial or more-apps screen was
	 * dismissed, 1 or 2 when one failed to load; static so the static methods and the delegate
	 * share it.
	 */
	static private int cbError = 0;
	
	private ChartboostDelegate delegate = new ChartboostDelegate() {
		// Empty, so the failure text built in the load-failure callbacks goes nowhere.
		public void forwardMessage(String message) {
		}
		
		@Override
		public void didDismissInterstitial(String location) {
			// After a dismissal, the same location is cached again so the next show there has an
			// ad ready.
			cbError = -1;
			Chartboost.cacheInterstitial(location);
		}

		@Override
		public void didDismissMoreApps(String location) {
			cbError = -2;
			Chartboost.cacheMoreApps(location);
		}
		
		@Override
		public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
			// A null location is printed as the text "null" rather than failing the concatenation.
			forwardMessage("DID FAIL TO LOAD INTERSTITIAL '" + (location == null ? "null" : location) +" Error: " + error.name());
			cbError = 1;
		}

		@Override
		public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error) {
			forwardMessage("DID FAIL TO LOAD MOREAPPS " + (location == null ? "null" : location) + " Error: " + error.name());
			cbError = 2;
		}
	};	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//Start a new session with the app's id and signature, and register the delegate above
		Chartboost.startWithAppId(this, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE");
		Chartboost.setDelegate(delegate);
		//must not be above Chartboost.startWithAppId()
        Chartboost.onCreate(this);
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    //Notify the beginning of a user session
	    Chartboost.onStart(this);
	    // Both ad kinds are cached for the "Home Screen" location on every start, ahead of any
	    // show call.
	    Chartboost.cacheInterstitial("Home Screen");
		Chartboost.cacheMoreApps("Home Screen");
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    Chartboost.onResume(this);
	}
    
	@Override
    public void onPause() {
        super.onPause();
        Chartboost.onPause(this);
    }
    
	@Override
    public void onStop() {
        super.onStop();
        //Notify the end of a user session
        Chartboost.onStop(this);
    }
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    Chartboost.onDestroy(this);
	}

	@Override
	public void onBackPressed() {     
	    // If an interstitial is on screen, close it. Otherwise continue as normal.
	    if (Chartboost.onBackPressed()) {
	        return;
	    } else {
	        super.onBackPressed();
	    }
	}
	
	public static void showInterstitial(String location) {
		// Reset first, so a poll reads 0 until a delegate callback reports the outcome of this
		// show.
		cbError = 0;
		Chartboost.showInterstitial(location);
	}
	
	public static void showMoreApps(String location){
		cbError = 0;
		Chartboost.showMoreApps(location);
	}
	
	public static int getStatus(){
		return cbError;
	}
}
