/*
 * A base screen that the app's other activities extend. It applies the saved locale before the
 * screen is built and reads the paid and ad flags from the launching intent. It also routes the
 * volume keys to a VolumeControl and shows Toasty-styled toasts. Banner and interstitial ads share
 * the adView, mInterstitial and failure-flag fields with connectivityReceiver, which retries
 * failed loads when the network returns. That receiver is registered in onResume and unregistered
 * in onPause. Subclasses call createAdView once a layout containing the adViewLowerBox container
 * is set, because it looks the container up with findViewById.
 */
package com.mibera.whitenoise;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.medio.locale.LocaleManager;
import com.medio.myutilities.MyUtilities;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Arrays;

public class BaseActivity extends Activity {
	/**
	 * True when the launching intent carries "paid"; createAdView then hides the banner box and
	 * creates no ads.
	 */
	protected boolean mRemoveAds = false;
	protected String mLang = "";
	protected String mCountry = "";
	protected DisplayMetrics metrics = null;
	protected Tracker mTracker = null;
	protected Context mContext = null;
	protected InterstitialAd mInterstitial = null;
	
	// additional files
	protected ArrayList<String> additionalFileNames;

	/**
	 * Read from the launching intent in onCreate; each defaults to false, so ads appear only when
	 * the caller asks for them.
	 */
	protected boolean mShowTransitionInterstitial;
	protected boolean mShowQuitInterstitial;
	protected boolean mShowBannerAds;

	/**
	 * Toast styles picked by the toast methods; any other byte value falls through to the normal
	 * style.
	 */
	final public static byte TOAST_TYPE_NORMAL = 0;
	final public static byte TOAST_TYPE_ERROR = 1;
	final public static byte TOAST_TYPE_SUCCESS = 2;
	final public static byte TOAST_TYPE_INFO = 3;

	/**
	 * Set on any interstitial load failure and cleared on a successful load; connectivityReceiver
	 * retries the load only while it is true.
	 */
	protected boolean interstitAdLoadFailed = false;

	/**
	 * Same container id that createAdView fills; onConfigurationChanged uses it to strip the
	 * banner out of the layout.
	 */
	final protected int mCurrAdViewBoxID = R.id.adViewLowerBox;

	@Override
	protected void attachBaseContext(Context base) {
		// Read before super so the context handed to the framework already carries the stored
		// language, and every resource lookup uses it.
		mLang = LocaleManager.getLanguage(base);
		mCountry = LocaleManager.getCountry(base);

		super.attachBaseContext(LocaleManager.updateConfig(base, mLang));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		mTracker = ((WhiteNoise) getApplication()).getTracker(WhiteNoise.TrackerName.APP_TRACKER);
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		additionalFileNames = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.additional_sound_files)));

		// An empty toast exists from the start so that onStop and the toast methods always have an
		// object to cancel.
		mToast = new Toast(this);

		// Intent extras decide ad behaviour for this screen; an absent extra counts as false.
		mRemoveAds = getIntent().getBooleanExtra("paid", false);
		mShowTransitionInterstitial = getIntent().getBooleanExtra("showTransInterstitial", false);
		mShowQuitInterstitial = getIntent().getBooleanExtra("showQuitInterstitial", false);
		mShowBannerAds = getIntent().getBooleanExtra("showBannerAds", false);

		// VolumeControl must exist before the restore below and before onResume calls
		// setMuteButton. The restored value goes to player 0; a missing key gives 100.
		mVolumeControl = new VolumeControl(mContext, mTracker, false);
		if (savedInstanceState != null) {
			int savedPlayerVolume = savedInstanceState.getInt("playerVolume", 100);
			mVolumeControl.setPlayerVolume(0, savedPlayerVolume);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Volume is saved only when at least one player exists, so a screen without players
		// restores the default of 100 in onCreate.
		if (mVolumeControl.getPlayersCount() > 0)
			outState.putInt("playerVolume", mVolumeControl.getPlayerVolume(0));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Metrics are refreshed so that toast offsets use the new screen height.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		LocaleManager.updateConfig(this, newConfig);

		// The banner is torn down here: its container is emptied, then the view is paused,
		// destroyed and nulled. After this, onResume and onPause skip it until createAdView builds
		// a new one.
		RelativeLayout adViewLowerLayout = (RelativeLayout) findViewById(mCurrAdViewBoxID);
		if (adViewLowerLayout != null)
			adViewLowerLayout.removeAllViews();
		try {
			if (adView != null) {
				adView.removeAllViews();
				adView.pause();
				adView.destroy();
				adView = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// An open modeless dialog is dismissed and dropped on every configuration change.
		if (mModelessDialog != null) {
			try {
				mModelessDialog.dismiss();
				mModelessDialog = null;
			} catch (Exception e) {
				MyUtilities.sendExceptionToAnalytics(this, mTracker, e);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mToast != null)
			mToast.cancel();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Connectivity changes trigger ad retries and headset plugs refresh the mute toggle. This
		// registration is paired with the unregister in onPause.
		IntentFilter intentFilterA = new IntentFilter();
		intentFilterA.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilterA.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(connectivityReceiver, intentFilterA);
		// Mute state may have changed while the screen was paused, so the toggle is re-synced on
		// every resume.
		setMuteButton();
		
		if (adView != null)
			adView.resume();

	}

	@Override
	protected void onPause() {
		super.onPause();

		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so the error is reported instead of crashing the pause.
		try {
			if (connectivityReceiver != null) {
				unregisterReceiver(connectivityReceiver);
			}
		} catch (Exception e) {
			MyUtilities.sendExceptionToAnalytics(mContext, mTracker, e);
		}

		try {
			if (adView != null)
				adView.pause();
		} catch (Exception e) {
			MyUtilities.sendExceptionToAnalytics(mContext, mTracker, e);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Any failure during destroy still leaves adView null, so no later call touches a
		// destroyed view.
		try {
			if (adView != null) {
				adView.destroy();
				adView = null;
			}
		} catch (Exception e) {
			adView = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed, and returning true keeps the default system volume handling
		// from also running. All other keys go to the default handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				mVolumeControl.controlSysVolume(AudioManager.ADJUST_LOWER, true);
				return true;
			case KeyEvent.KEYCODE_VOLUME_UP:
				mVolumeControl.controlSysVolume(AudioManager.ADJUST_RAISE, true);
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (data != null) {
			Bundle bundle = data.getExtras();
			if (bundle != null && mVolumeControl != null) {
				// A child activity may return "playerVolume"; -1 marks it as absent, so player 0
				// keeps its level. The mute toggle is refreshed after every result, with or
				// without data.
				int playerVolume = bundle.getInt("playerVolume", -1);
				if (playerVolume != -1)
					mVolumeControl.setPlayerVolume(0, playerVolume);
			}
		}
		setMuteButton();
	}

	/**
	 * Builds a drawable name from the additional_sound_files entry at pPosition. For an entry
	 * "rain" it looks up "rain_png", or "rain_png_play" when isDefault is false. getIdentifier
	 * returns 0 when no such drawable exists. pPosition must be a valid list index.
	 */
	public int getAdditionalPhotoId(int pPosition, boolean isDefault) {
		int iconID;

		if (isDefault) {
			iconID = getResources().getIdentifier(additionalFileNames.get(pPosition) + "_png", "drawable", getPackageName());
		} else {
			iconID = getResources().getIdentifier(additionalFileNames.get(pPosition) + "_png_play", "drawable", getPackageName());
		}

		return iconID;
	}

	/**
	 * Same lookup with the "_small_off" or "_small" suffix, so the entry "rain" with isOff true
	 * resolves "rain_small_off".
	 */
	public int getAdditionalPhotoIdForVolume(int pPosition, boolean isOff) {
		int iconID;

		if (isOff) {
			iconID = getResources().getIdentifier(additionalFileNames.get(pPosition) + "_small_off", "drawable", getPackageName());
		} else {
			iconID = getResources().getIdentifier(additionalFileNames.get(pPosition) + "_small", "drawable", getPackageName());
		}

		return iconID;
	}

	/**
	 * The toggle's checked state comes from refreshMute, and the toggle is skipped when the
	 * current layout has no mute view.
	 */
	public void setMuteButton() {
  		ToggleButton mute = (ToggleButton) findViewById(R.id.mute);
  		if (mute != null) {
  			mute.setChecked(mVolumeControl.refreshMute());
  		}
	}

	/**
	 * The interstitial is shown only for non-paid users with transition ads enabled and an ad
	 * already loaded; otherwise the activity starts at once.
	 */
	protected void showInterstitialAndStartActivity(final Intent intent, final int requestCode) {
		if (!mRemoveAds && mShowTransitionInterstitial && mInterstitial != null && mInterstitial.isLoaded()) {
			// Replaces the listener set in createAdView. Closing the ad requests the next one
			// before starting the target, so the destination opens only after the ad is dismissed.
			mInterstitial.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					super.onAdClosed();
					loadInterstitial();
					startActivityForResult(intent, requestCode);
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					interstitAdLoadFailed = true;
				}
			});
			mInterstitial.show();
		} else {
			startActivityForResult(intent, requestCode);
		}
	}

	protected void loadInterstitial() {
		// Skipped while a request is in flight or an ad is ready, so repeated calls never stack
		// requests. A thrown error marks the load as failed for the receiver to retry.
		if (mInterstitial != null && !mInterstitial.isLoading() && !mInterstitial.isLoaded()) {
			try {
				mInterstitial.loadAd(makeAdRequest());
			} catch (Exception e) {
				interstitAdLoadFailed = true;
			}
		}
	}

	// Sets up the banner ad and the interstitial with their listeners.
	private AdView adView = null;
	/**
	 * Set when a banner load fails and cleared when one succeeds; connectivityReceiver reloads the
	 * banner only while it is true.
	 */
	private boolean adLoadFailed = false;

	/**
	 * Chooses among three states: for paid users the box is hidden and no ads are made. Otherwise
	 * a banner is built when banner ads are on and the box exists, else the box is hidden. An
	 * interstitial is prepared when either interstitial flag is set.
	 */
	protected void createAdView() {
		final RelativeLayout adViewLowerLayout = (RelativeLayout) findViewById(R.id.adViewLowerBox);

		if (mRemoveAds) {
			if (adViewLowerLayout != null)
				adViewLowerLayout.setVisibility(View.GONE);
		} else {
			if (mShowBannerAds && adViewLowerLayout != null) {
				adViewLowerLayout.removeAllViews();

				// Old children are cleared first so that repeated calls leave only one banner in
				// the box. The box is shown only from onAdLoaded, so a failed load leaves it in
				// its previous visibility.
				adView = new AdView(this);
				adView.setAdSize(AdSize.SMART_BANNER);
				adView.setAdUnitId(getString(R.string.AD_UNIT_PUBLISHER_ID_LOWER_BANNER));
				adViewLowerLayout.addView(adView);
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						adLoadFailed = false;
						adViewLowerLayout.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						adLoadFailed = true;
					}
				});

				try {
					adView.loadAd(makeAdRequest());
				} catch (Exception e) {
					adLoadFailed = true;
				}
			} else {
				if (adViewLowerLayout != null)
					adViewLowerLayout.setVisibility(View.GONE);
			}

			// One interstitial serves both the transition and the quit case, and its first load
			// starts here.
			if (mShowTransitionInterstitial || mShowQuitInterstitial) {
				mInterstitial = new InterstitialAd(this);
				mInterstitial.setAdUnitId(getString(R.string.AD_UNIT_PUBLISHER_ID_FULL_SCREEN_BANNER));
				mInterstitial.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
						interstitAdLoadFailed = false;
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						interstitAdLoadFailed = true;
					}
				});
				loadInterstitial();
			}
		}
	}

	/**
	 * Pauses and hides the banner while a modeless dialog is up; onModelessDialogDismissed
	 * reverses both steps.
	 */
	void onModelessDialogShowing() {
		try {
			if (adView != null) {
				adView.pause();
				adView.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			MyUtilities.sendExceptionToAnalytics(mContext, mTracker, e);
		}
	}

	void onModelessDialogDismissed() {
		try {
			if (adView != null) {
				adView.resume();
				adView.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			MyUtilities.sendExceptionToAnalytics(mContext, mTracker, e);
		}
	}

	/**
	 * A plain request with no targeting; it is static so that the receiver and both ad types share
	 * it.
	 */
	public static AdRequest makeAdRequest() {
		return new AdRequest.Builder().build();
	}

	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Retries run only when the change leaves a working connection and the previous load
			// failed, so a healthy ad is not reloaded on every network event.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && MyUtilities.checkNetworkConnection(context)) {
				if (adView != null && adLoadFailed) {
					try {
						adView.loadAd(BaseActivity.makeAdRequest());
					} catch (Exception e) {
						adLoadFailed = true;
					}
				}

				if (mInterstitial != null && interstitAdLoadFailed) {
					loadInterstitial();
				}
			}

			// Plugging or unplugging a headset can change the mute state, so the toggle is
			// re-synced.
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				setMuteButton();
			}
		}
	};
	
   	/**
   	 * The single toast this screen owns; each toast method cancels it first so that only one
   	 * message shows at a time.
   	 */
   	protected Toast  mToast = null;
	protected void toastTop(int messageID, byte type) {
		
		if (mToast != null)
			mToast.cancel();

		// Chooses the Toasty style from the type byte; an unknown value falls to the normal style.
		switch (type) {
		case TOAST_TYPE_ERROR:
			mToast = Toasty.error(getApplicationContext(), getString(messageID));
			break;
		case TOAST_TYPE_SUCCESS:
			mToast = Toasty.success(getApplicationContext(), getString(messageID));
			break;
		case TOAST_TYPE_INFO:
			mToast = Toasty.info(getApplicationContext(), getString(messageID));
			break;
		default:
			mToast = Toasty.normal(getApplicationContext(), getString(messageID));
		}

		// The vertical offset is a quarter of the screen height, measured from the top; a 1920 px
		// tall screen places the toast 480 px down.
		mToast.setGravity(Gravity.TOP | Gravity.CENTER, 0, metrics.heightPixels / 4);
		mToast.show();
	}

	protected void toastTop(String message, byte type) {
		
		if (mToast != null)
			mToast.cancel();

		// The previous toast is cancelled before this check, so an empty or null message still
		// clears whatever was showing.
		if (message == null || message.equals(""))
			return;

		switch (type) {
		case TOAST_TYPE_ERROR:
			mToast = Toasty.error(getApplicationContext(), message);
			break;
		case TOAST_TYPE_SUCCESS:
			mToast = Toasty.success(getApplicationContext(), message);
			break;
		case TOAST_TYPE_INFO:
			mToast = Toasty.info(getApplicationContext(), message);
			break;
		default:
			mToast = Toasty.normal(getApplicationContext(), message);
		}

		mToast.setGravity(Gravity.TOP | Gravity.CENTER, 0, metrics.heightPixels / 4);
		mToast.show();
	}
	
	/**
	 * Mirrors the top variant, but the quarter-height offset is measured up from the bottom edge.
	 */
	protected void toastBottom(int messageID, byte type) {
	
		if (mToast != null)
			mToast.cancel();
		  	
		switch (type) {
		case TOAST_TYPE_ERROR:
			mToast = Toasty.error(getApplicationContext(), getString(messageID));
			break;
		case TOAST_TYPE_SUCCESS:
			mToast = Toasty.success(getApplicationContext(), getString(messageID));
			break;
		case TOAST_TYPE_INFO:
			mToast = Toasty.info(getApplicationContext(), getString(messageID));
			break;
		default:
			mToast = Toasty.normal(getApplicationContext(), getString(messageID));
		}
	  	
		mToast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, metrics.heightPixels / 4);
		mToast.show();
	}
	
	/**
	 * Mirrors the String top variant: it cancels first, returns on null or empty, and offsets from
	 * the bottom.
	 */
	protected void toastBottom(String message, byte type) {
		
		if (mToast != null)
			mToast.cancel();

	  	if (message == null || message.equals(""))
	  		return;
	  	
		switch (type) {
		case TOAST_TYPE_ERROR:
			mToast = Toasty.error(getApplicationContext(), message);
			break;
		case TOAST_TYPE_SUCCESS:
			mToast = Toasty.success(getApplicationContext(), message);
			break;
		case TOAST_TYPE_INFO:
			mToast = Toasty.info(getApplicationContext(), message);
			break;
		default:
			mToast = Toasty.normal(getApplicationContext(), message);
		}

	  	mToast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, metrics.heightPixels / 4);
	  	mToast.show();
	}
	
    /**
     * Created in onCreate; the mute, volume-key and volume-restore code all read it, so it must
     * not be replaced with null.
     */
    protected VolumeControl mVolumeControl = null;
	/**
	 * onConfigurationChanged dismisses it and sets it to null.
	 */
	protected Dialog mModelessDialog = null;
}
