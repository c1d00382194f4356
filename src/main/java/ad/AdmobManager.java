/*
 * Wraps the Google AdMob SDK to show an interstitial ad as soon as it loads and to add a banner
 * view to a caller's layout, with optional gender and birthday targeting taken from a User. Ad
 * unit ids come from string resources. Each show call builds a fresh ad object and keeps it in a
 * field, replacing the previous one, and removeBanner acts on the most recent banner.
 */
package ad;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.InterstitialAd;
import com.perm.kate.api.User;

import java.util.GregorianCalendar;

import me.mill.vmuz.R;

public class AdmobManager {
	private AdView _bannerAd;
	private InterstitialAd _popupAd;
	static final String LOG_TAG = "AdmobManager";

	public AdmobManager() {}
	
	public void showPopup(final Activity activity) {
		final AdRequest adRequest = new AdRequest();
		_popupAd = new InterstitialAd(activity, activity.getApplicationContext().getString(R.string.admob_pop_main));
		_popupAd.loadAd(adRequest);
		// The listener shows the interstitial the moment it arrives, so a popup appears whenever
		// loading succeeds; a failed load is ignored and nothing is shown.
		_popupAd.setAdListener(new AdListener(){

			@Override
			public void onReceiveAd(Ad ad) {
				_popupAd.show();
			}

			@Override
			public void onPresentScreen(Ad ad) {}
			
			@Override
			public void onLeaveApplication(Ad ad) {}
			
			@Override
			public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {}
			
			@Override
			public void onDismissScreen(Ad ad) {}
		});
	}
	
	public void showBanner(Activity activity, LinearLayout layout) {
		showBanner(activity, null, layout);
	}
	
	/**
	 * Targeting is optional: with a null user the request carries no gender or birthday.
	 */
	public void showBanner(Activity activity, User user, LinearLayout layout) {
		final AdRequest adRequest = new AdRequest();
		
		if (user != null) {
			
			// A sex value of 1 maps to female and 2 to male; any other value leaves gender unset.
			if(user.sex == 1) 
				adRequest.setGender(AdRequest.Gender.FEMALE); 
			else if(user.sex == 2)
				adRequest.setGender(AdRequest.Gender.MALE); 
			
	        // Birthdate is expected as day.month.year, e.g. "15.3.1990" gives 15 March 1990; a
	        // null value, fewer than three parts or non-numeric parts throw, get printed, and the
	        // banner still loads without a birthday.
	        try {
				String[] birth = user.birthdate.split("\\.");
				int d = Integer.parseInt(birth[0]);
				int m = Integer.parseInt(birth[1]);
				int y = Integer.parseInt(birth[2]);
				
				// calendar months are zero-based
				adRequest.setBirthday(new GregorianCalendar(y, m - 1, d).getTime());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The view is added to the layout before the request loads, so it occupies the layout even
		// if no ad arrives.
		_bannerAd = new AdView(activity, AdSize.BANNER, activity.getApplicationContext().getString(R.string.admob_banner_main));
		layout.addView(_bannerAd);
		_bannerAd.loadAd(adRequest);
	}

	/**
	 * Does nothing if showBanner was never called.
	 */
	public void removeBanner() {
		if (_bannerAd != null) {
			_bannerAd.destroy();
		}
	}
}
