/*
 * Runs the app's home screen. onCreate reads preferences, the locale and the liked-sound list,
 * optionally loads ad flags from remote config, and routes every button through one shared click
 * listener. Lifecycle methods work in pairs: onStart decodes the background bitmap and onStop
 * releases it, onResume starts the rotation animation and onPause ends it, and
 * onConfigurationChanged repeats both halves after reinflating the layout. The like list, the
 * rating flag and the run count live in the NSpreferences file and are read by the like button,
 * the menu and the quit dialog. Back presses go through onQuitRequested, which may show an
 * interstitial before the quit dialog.
 */
package com.mibera.whitenoise;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.mibera.whitenoise.util.ServiceUtilities;
import com.mibera.whitenoise.util.Utilities;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.plus.PlusOneButton;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.medio.locale.LocaleManager;
import com.medio.myutilities.MyUtilities;

import java.util.ArrayList;
import java.util.Arrays;

public class MainActivity extends BaseActivity
{
  /**
   * Preferences file holding the like list and the "rated", "runCnt" and "closedFromService" keys
   * used below.
   */
  public static final String	PREFERENCES_NAME	= "NSpreferences";
  /**
   * Arguments for setRotationAnimating: START restarts the animation and STOP ends it.
   */
  public static final boolean	START	= true;
  public static final boolean	STOP	= false;
  /**
   * Request code passed to startActivityForResult when ImagesActivity is opened.
   */
  public static final int		IMAGES_ACTIVITY = 1;

  private SharedPreferences	preferences;
  /**
   * Rotation animation currently running on backgroundButton; null when it is stopped or below API
   * 21.
   */
  private AnimatorSet		rotateAnimator	= null;
  private ImageButton		backgroundButton= null;
  /**
   * initViews picks the flag image from the entry of langList at selectedItem.
   */
  public final Languages	mLanguages = new Languages();
  /**
   * Mirrors the "rated" preference; once it is true, the quit dialog hides its rating prompt and
   * its rate button offers other apps instead.
   */
  private boolean			rated = false;
  /**
   * Liked sound indexes, loaded from the "Like_size" and "Like_<i>" keys; each value indexes
   * R.array.sounds in updateLikeButton.
   */
  private ArrayList<Integer> likeList = new ArrayList<Integer>();
  /**
   * Device country from LocaleManager, placed in the feedback mail subject.
   */
  private String			systemCountry = "";

  /**
   * Created only when Play Services reports SUCCESS, so every use checks it for null.
   */
  PlusOneButton				plusOneButton = null;
  /**
   * Kept so that startImagesAndHideGallery can dismiss the open gallery.
   */
  AlertDialog				galleryDialog = null;

  /**
   * Stays null when ads are removed or getInstance throws, and initRemoteConfig then skips the
   * fetch.
   */
  FirebaseRemoteConfig		remoteConfig = null;


  @Override
  protected void onCreate	(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // A launcher MAIN intent reaching an activity that is not the task root means the app is
    // already running underneath, so this copy finishes and the existing task shows instead.
    if (!isTaskRoot())
    {
      Intent intent = getIntent();
      String action = intent.getAction();
      if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null && action.equals(Intent.ACTION_MAIN))
      {
        finish();
        return;
      }
    }
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    rated = preferences.getBoolean("rated", false);

    // The returned holder's lang and country overwrite the inherited mLang and mCountry fields.
    Utilities.LocaleHolder localeHolder = Utilities.checkAndPrepareLanguage(this, mTracker, mLanguages, mLang, mCountry);
    mLang = localeHolder.lang;
    mCountry = localeHolder.country;

    setContentView(R.layout.activity_main);
    systemCountry = LocaleManager.getSystemCountry(mContext, mTracker);

    // Must run before initViews, whose call to updateLikeButton reads likeList.
    loadLikeListFromSharedPreferences();

    // With ads removed, no ad flags are fetched and no ad view is created here.
    if (!mRemoveAds)
    {
      initRemoteConfig();
    }

    initViews();

    TermsAndPolicyAcceptance.CheckTermsAccepted(mContext, mTracker);
 }

  /**
   * Reads the three ad flags from defaults or cached values at once, then queues a fetch.
   * Whichever way the fetch ends (success, failure or exception), createAdView runs when the
   * quit-interstitial flag is set. After a success the flag comes from the freshly activated
   * values.
   */
  void initRemoteConfig()
  {
    try
    {
      remoteConfig = FirebaseRemoteConfig.getInstance();
      FirebaseRemoteConfigSettings remoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
      .setDeveloperModeEnabled(false)
      .build();
      remoteConfig.setConfigSettings(remoteConfigSettings);
      // The XML defaults give the getBoolean calls below usable values on a first launch before
      // any fetch.
      remoteConfig.setDefaults(R.xml.remote_config_defaults);
      mShowTransitionInterstitial = remoteConfig.getBoolean("transition_interstitial_enable");
      mShowQuitInterstitial = remoteConfig.getBoolean("quit_interstitial_enable");
      mShowBannerAds = remoteConfig.getBoolean("lower_banner_enable");
    }
    catch (Exception e)
    {
	    MyUtilities.sendExceptionToAnalytics(mContext, mTracker, e);
    }
    if (remoteConfig != null)
    {
      // Even with a delay of 0, the Runnable waits on this thread's looper, so the fetch starts
      // only after onCreate returns.
      final Handler handler = new Handler();
      handler.postDelayed(new Runnable()
                          {
                            @Override
                            public void run()
                            {
                              try
                              {
                                // If developer mode is enabled reduce cacheExpiration to 0 so that each fetch goes to the server.
                                long cacheExpiration = remoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled() ? 0 : 3600;
                                // Developer mode is disabled in the settings above, so this uses
                                // 3600 seconds: a fetch within an hour of the last one reuses the
                                // cached values.
                                remoteConfig.fetch(cacheExpiration).addOnSuccessListener(new OnSuccessListener<Void>()
                                {
                                  @Override
                                  public void onSuccess(Void aVoid)
                                  {
                                    applyFetchedConfig(aVoid);
                                  }

                                  public void applyFetchedConfig(Void aVoid)
                                  {
                                    // Fetched values only take effect after activateFetched, which
                                    // is why the flags are read again after it.
                                    remoteConfig.activateFetched();
                                    mShowTransitionInterstitial = remoteConfig.getBoolean("transition_interstitial_enable");
                                    mShowQuitInterstitial = remoteConfig.getBoolean("quit_interstitial_enable");
                                    mShowBannerAds = remoteConfig.getBoolean("lower_banner_enable");
                                    if (mShowQuitInterstitial)
                                    {
                                      createAdView();
                                    }
                                  }
                                }).addOnFailureListener(new OnFailureListener()
                                {
                                  @Override
                                  public void onFailure(@NonNull Exception e)
                                  {
                                    // On failure the flags keep the values read earlier in
                                    // initRemoteConfig.
                                    if (mShowQuitInterstitial)
                                    {
                                      createAdView();
                                    }
                                  }
                                });
                              }
                              catch (Exception e)
                              {
	                              MyUtilities.sendExceptionToAnalytics(mContext, mTracker, e);
                                if (mShowQuitInterstitial)
                                {
                                  createAdView();
                                }
                              }
                            }
                          }, 0);
    }
    else
    {
      // Reached when getInstance threw; the ad flags keep their previous values.
      if (mShowQuitInterstitial)
      {
        createAdView();
      }
    }
  }

  /**
   * Called from onCreate and again from onConfigurationChanged after the layout is reinflated, so
   * it must rebind every listener and view reference. backgroundButton is refreshed here, and
   * setRotationAnimating later targets it.
   */
  private void initViews()
  {
    // Fills the shared metrics field; onStart, onConfigurationChanged and showGalleryDialog size
    // bitmaps and dialogs from it.
    getWindowManager().getDefaultDisplay().getMetrics(metrics);

    backgroundButton = (ImageButton) findViewById(R.id.button_zwierzeta_bkg1);

    ImageButton flagButton = (ImageButton) findViewById(R.id.button_flag);
    flagButton.setImageResource(mLanguages.getLanguagePictureResId(mLanguages.langList.get(mLanguages.selectedItem).langListLocale.getLanguage(), mLanguages.langList.get(mLanguages.selectedItem).langListLocale.getCountry()));

    findViewById(R.id.mute).setOnClickListener(buttonClickListener);
    findViewById(R.id.button_zwierzeta).setOnClickListener(buttonClickListener);
    flagButton.setOnClickListener(buttonClickListener);
    findViewById(R.id.text_language).setOnClickListener(buttonClickListener);
    findViewById(R.id.button_menu).setOnClickListener(buttonClickListener);
    findViewById(R.id.button_like).setOnClickListener(buttonClickListener);
    findViewById(R.id.button_gallery).setOnClickListener(buttonClickListener);
    findViewById(R.id.button_share).setOnClickListener(buttonClickListener);

    updateLikeButton();
    setMuteButton();

  	try 
    {
  		if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
  		{
	    	plusOneButton = new PlusOneButton(this);
	    	plusOneButton.setSize(PlusOneButton.SIZE_MEDIUM);
	    	plusOneButton.setAnnotation(PlusOneButton.ANNOTATION_NONE);
	    	RelativeLayout.LayoutParams		params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	    	params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    	params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    	RelativeLayout	relativeLayout = new RelativeLayout(this);
	    	relativeLayout.addView(plusOneButton, params);
	    	// Converts 10 dp to pixels with rounding: at density 2.0, 10 × 2 + 0.5 = 20.5, which
	    	// truncates to 20 px.
	    	int paddingLength = (int) (10 * metrics.density + 0.5f);
	    	relativeLayout.setPadding(paddingLength, 0, 0, paddingLength);
	    	((RelativeLayout)findViewById(R.id.main)).addView(relativeLayout);
  		}
		} 
  	catch (Exception e)
		{
  		// A failure while adding the +1 button is only printed, and the screen works without it.
  		e.printStackTrace();
		}
    
  }

  /**
   * Rebuilds likeList from "Like_size" and the keys Like_0 to Like_<size-1>. If no size is stored,
   * the list stays empty, and a missing entry key reads as 0.
   */
  public void loadLikeListFromSharedPreferences()
  {
    SharedPreferences	preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    // Cleared first so that repeated onResume calls do not append duplicates.
    likeList.clear();
    int size = preferences.getInt("Like_size",0);
    for(int i=0;i<size;i++)
    {
      likeList.add(preferences.getInt("Like_" + i, 0));
    }
  }

  /**
   * One listener for every button registered in initViews, chosen by view id.
   */
  private View.OnClickListener buttonClickListener = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      switch(v.getId())
      {
	      case R.id.text_language:
	      case R.id.button_flag:
	    	  Utilities.showLanguageDialog(MainActivity.this, mLanguages);
	        break;

	      case R.id.button_like:
	        // updateLikeButton refreshes the icon and also reports whether any liked sound has a
	        // real name; only then is ImagesActivity opened, with type 99 and position 0.
	        if (updateLikeButton())
	          startImagesActivity(99,0);
	        else
	          toastBottom(R.string.like_list_empty, TOAST_TYPE_INFO);
	        break;

	      case R.id.button_zwierzeta:
	        startImagesActivity(0,0);
	        break;

	      case R.id.mute:
        {
          // ADJUST_SAME asks AudioManager for no change of level.
          mVolumeControl.controlSysVolume(AudioManager.ADJUST_SAME,false);
          break;
        }

	      case R.id.button_menu:
	        showMenuDialog();
	        break;
		    case R.id.button_share:
		      shareApp();
		      break;
		    case R.id.button_gallery:
          showGalleryDialog();
        break;
      }
    }
  };

  @Override
  public void onBackPressed()
  {
    // Back never closes the screen directly; it always goes through the interstitial and
    // quit-dialog path.
    onQuitRequested();
  }

  /**
   * Handles rotation in place. The animation stops first, while it still targets the old
   * backgroundButton. Old drawables are cleared, the layout is reinflated, and the onCreate and
   * onStart view setup is redone before the animation restarts.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);

    setRotationAnimating(STOP);

    releaseImages();
    setContentView(R.layout.activity_main);

    initViews();

    // Decoded at the screen size in metrics, which initViews has just refreshed for the new
    // orientation.
    int resid = getResources().getIdentifier("nature_sounds", "drawable", getApplicationContext().getPackageName());
    Bitmap btm = MyUtilities.decodeSampledBitmapFromResourceMemOpt(MainActivity.this, mTracker, getResources(), resid, metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
    CustomImageView cView = (CustomImageView)findViewById(R.id.bkg);
    cView.setImageDrawable (new RecyclingBitmapDrawable(getResources(), btm));

    loadImages();
    setRotationAnimating(START);
    // Covers a +1 button newly created by initViews; onResume does the same on a resume.
    if(plusOneButton != null)
    	plusOneButton.initialize(getString(R.string.playAppUri) + getPackageName(), 0);
  }

  /**
   * Restores only the title; callers set the background bitmap themselves.
   */
  protected void loadImages()
  {
    CustomImageViewObjects titleImg = (CustomImageViewObjects) findViewById(R.id.title);
    titleImg.setImageDrawable (getResources().getDrawable(R.drawable.title));
  }

  /**
   * Clears both drawables so their bitmaps can be reclaimed while the screen is stopped or being
   * rebuilt.
   */
  protected void releaseImages()
  {
    ((CustomImageView)findViewById(R.id.bkg)).setImageDrawable(null);
    ((CustomImageViewObjects)findViewById(R.id.title)).setImageDrawable(null);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Writes closedFromService=false with commit, which is synchronous.
    clearCloseState();
    setRotationAnimating(START);
    // The music service stops whenever this screen comes to the front.
    if (ServiceUtilities.MusicServiceRunning(this))
      stopService(new Intent(this, MusicService.class));

    setMuteButton();

    // Reloaded on each resume, so likes saved to preferences while this screen was in the
    // background appear on the like button.
    loadLikeListFromSharedPreferences();
    updateLikeButton();
	  try
	  {
		  if(plusOneButton != null)
			  plusOneButton.initialize(getString(R.string.playAppUri) + getPackageName(), 0);
	  }
	  catch (Exception e)
	  {
		  e.printStackTrace();
	  }

  }

  @Override
  protected void onPause()
  {
    super.onPause();
    setRotationAnimating(STOP);
  }

  @Override
  protected void onStart	()
  {
    super.onStart();

    int resid = getResources().getIdentifier("nature_sounds", "drawable", getApplicationContext().getPackageName());
    Bitmap btm = MyUtilities.decodeSampledBitmapFromResourceMemOpt(mContext, mTracker, getResources(), resid, metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
    ((CustomImageView)findViewById(R.id.bkg)).setImageDrawable (new RecyclingBitmapDrawable(getResources(), btm));

    loadImages();

    // Volume keys adjust the music stream while this activity is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    releaseImages();
    // Cancels any pending toast so it does not appear over other screens.
    if (mToast != null)
      mToast.cancel();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  /**
   * The menu key opens the custom dialog, and returning false stops the system options menu from
   * being shown.
   */
  @Override
  public boolean onCreateOptionsMenu (Menu menu)
  {
    super.onCreateOptionsMenu (menu);
    showMenuDialog();
    return false;
  }

  /**
   * apply writes asynchronously; callers set the rated field themselves.
   */
  private void markAsRated()
  {
    SharedPreferences.Editor	prefsEditor = preferences.edit();
    prefsEditor.putBoolean("rated", true);
    prefsEditor.apply();
  }

  /**
   * The shared text is the app name, a blank line, then the playAppUri string followed by the
   * package name.
   */
  public void shareApp()
  {
    Intent sendIntent = new Intent();
    sendIntent.setAction(Intent.ACTION_SEND);
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name)+"\n\n"+getString(R.string.playAppUri)+getPackageName());
    sendIntent.setType("text/plain");
    startActivity(Intent.createChooser(sendIntent, getString(R.string.shareUsing)));
  }

  /**
   * Menu items are identified by their icon resource id, so the switch does not depend on item
   * order. The -1 leaves no item preselected, and every choice ends by dismissing the dialog,
   * which refreshes the mute button.
   */
  private void showMenuDialog()
  {
    AlertDialog.Builder	builder = new AlertDialog.Builder(Utilities.getContextThemeWrapper(this));

    final ListMenu		listMenu = new ListMenu(this);
    builder.setSingleChoiceItems(new MenuListAdapter(this, R.layout.menu_list_item, listMenu), -1 , new DialogInterface.OnClickListener()
    {
      public void onClick (DialogInterface dialog, int item)
      {
        switch (listMenu.menuListArray.get(item).listItemImage)
        {
          case R.drawable.menu_buttons_hand:
          {
            rated = true;
            markAsRated();
            openPlayStore(getPackageName());
            break;
          }

          case R.drawable.menu_buttons_share:
          {
            shareApp();
            break;
          }

          case R.drawable.menu_buttons_message:
          {
            String versionName = "";
            int versionCode = 0;
            try
            {
              PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
              versionName = pInfo.versionName;
              versionCode = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e1)
            {
              e1.printStackTrace();
            }

            Intent i = new Intent(Intent.ACTION_VIEW);
            // The subject formats sendErrorTitle with the app name, version name, version code,
            // country, Android release, manufacturer and model; the body is empty. If
            // getPackageInfo failed, the version name is "" and the code is 0.
            i.setData(Uri.parse("mailto:?subject=" + String.format(getString(R.string.sendErrorTitle), getString(R.string.app_name), versionName, versionCode, systemCountry, Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL) + "&body=&to=" + getString(R.string.sendErrorEmail)));
            try
            {
              startActivity(i);
            } catch (ActivityNotFoundException ex)
            {
              // Shown when no installed app handles the mailto URI.
              toastBottom(R.string.emailClientNotInstalledTxt, TOAST_TYPE_ERROR);
            }
            break;
          }

          case R.drawable.menu_buttons_more:
          {
            showOtherAppDialog();
            break;
          }

          case R.drawable.menu_buttons_flag:
          {
            Utilities.showLanguageDialog(MainActivity.this, mLanguages);
            break;
          }

          case R.drawable.menu_buttons_termofuse:
          {
          	Utilities.showTermsOfUseDialog(MainActivity.this);
            break;
          }
          default:
        }
        dialog.dismiss();
      }
    });

    AlertDialog dialog = builder.create();
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      public void onDismiss(DialogInterface dialog)
      {
        setMuteButton();
      }
    });
    dialog.setOwnerActivity(this);
    dialog.show();
  }

  /**
   * Opens the otherAppStore URI, and falls back to otherAppUri when no activity can handle the
   * first one.
   */
  public void showOtherAppDialog()
  {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.otherAppStore)));
    try
    {
      startActivity (intent);
    }
    catch(ActivityNotFoundException anfExc)
    {
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.otherAppUri)));
      startActivity (intent);
    }
  }

  /**
   * runCnt defaults to 1 and grows only when the user confirms quitting. The rating text, the
   * image and the rate action appear only if the app is unrated and runCnt is at least 2.
   * Otherwise the rate button becomes an "other apps" link.
   */
  public void showQuitDialog()
  {
    final Dialog dialog = new Dialog(MainActivity.this, R.style.quitDialogTheme);
    LayoutInflater		inflater = getLayoutInflater();
    dialog.setContentView (inflater.inflate (R.layout.quit_dlg, null));
    final int	runCnt = preferences.getInt("runCnt", 1);
    if (rated || runCnt <2)
    {
      dialog.findViewById(R.id.quit_dlg_text1).setVisibility(View.GONE);
      dialog.findViewById(R.id.quit_dlg_image).setVisibility(View.GONE);
      dialog.findViewById(R.id.quit_dlg_text2).setPadding(20, 20, 20, 20);
    }

    dialog.findViewById(R.id.quitDlgButtonYes).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        SharedPreferences.Editor	prefsEditor = preferences.edit();
        // For example, a stored 1 becomes 2, so the next quit shows the rating prompt if the app
        // is still unrated.
        prefsEditor.putInt("runCnt", runCnt + 1);
        prefsEditor.apply();
        dialog.dismiss();
        finish();
      }
    });
    dialog.findViewById(R.id.quitDlgButtonNo).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // Cancelling also dismisses the dialog, so the dismiss listener still refreshes the mute
        // button.
        dialog.cancel();
      }
    });

    Button rateButton = (Button) dialog.findViewById(R.id.quitDlgButtonRate);
    if (rated || runCnt <2)
    {
      rateButton.setText(R.string.otherAppsTitle);
      rateButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          showOtherAppDialog();
        }
      });
    }
    else
    {
      rateButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          rated = true;
          markAsRated();
          openPlayStore(getPackageName());
        }
      });

      dialog.findViewById(R.id.quit_dlg_image).setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          rated = true;
          markAsRated();
          openPlayStore(getPackageName());
        }
      });
    }

    dialog.findViewById(R.id.icon).setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        showOtherAppDialog();
      }
    });

    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      public void onDismiss(DialogInterface dialog)
      {
        setMuteButton();
      }
    });
    dialog.setCanceledOnTouchOutside(false);
    dialog.setOwnerActivity(this);
    try
    {
	    // Skipped while the activity is finishing; any exception from show is sent to analytics.
	    if (!isFinishing())
		    dialog.show();
    }
    catch (Exception e)
    {
	    MyUtilities.sendExceptionToAnalytics(mContext, mTracker, e);
    }
  }

  /**
   * Width is 90% of the screen width in portrait and 95% of the height in landscape; for example,
   * a 1080 px wide portrait screen gives 972 px. The width is applied to the window after show,
   * with wrap-content height.
   */
  public void showGalleryDialog()
  {
    AlertDialog.Builder	builder = new AlertDialog.Builder(Utilities.getContextThemeWrapper(this));
    LayoutInflater		inflater = getLayoutInflater();
    View				view = inflater.inflate (R.layout.gallery_dlg, null);
    builder.setView (view);
    builder.setTitle(R.string.app_name);
    galleryDialog = builder.create();

    int maxSize;
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
    {
      maxSize = (int) (metrics.widthPixels * 0.9);
    }
    else
    {
      maxSize = (int) (metrics.heightPixels * 0.95);
    }

    final Gallery gallery = new Gallery(mContext, mTracker, view);

    loadGallery(gallery, maxSize);

    galleryDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      public void onDismiss(DialogInterface dialog)
      {
        if(gallery != null)
        {
          // Releases the gallery whenever the dialog closes, by any route.
          gallery.destroy();
        }
        setMuteButton();
      }
    });
    galleryDialog.setOwnerActivity(this);
    galleryDialog.show();
    galleryDialog.getWindow().setLayout(maxSize, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Opens ImagesActivity at the chosen gallery position with type 0, then dismisses the gallery
   * and clears the reference.
   */
  public void startImagesAndHideGallery(int pos)
  {
    startImagesActivity(0,pos);
    if(galleryDialog != null)
    {
      galleryDialog.dismiss();
      galleryDialog = null;
    }
  }

  public void startImagesActivity(int type, int position)
  {
    Intent intent = new Intent(getApplicationContext(), ImagesActivity.class);
    // Sent as a byte, so only values from -128 to 127 survive; the 99 used for likes fits.
    intent.putExtra("type", (byte)type);
    intent.putExtra("mPosition", position);
    intent.putExtra("showTransInterstitial", mShowTransitionInterstitial);
    // The child activity is never asked to show a quit interstitial.
    intent.putExtra("showQuitInterstitial", false);
    intent.putExtra("showBannerAds", mShowBannerAds);
    startActivityForResult(intent, IMAGES_ACTIVITY);
  }

  /**
   * Tries the playAppStore URI with the package name, and falls back to playAppUri with the
   * package name when nothing handles the first.
   */
  private void openPlayStore(String packageName)
  {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.playAppStore)+packageName));
    try
    {
      startActivity (intent);
    }
    catch(ActivityNotFoundException anfExc)
    {
      intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.playAppUri) + packageName));
      startActivity (intent);
    }
  }

  /**
   * Returns true at the first liked index that lies inside R.array.sounds and whose entry is not
   * "--". Indexes past the end of the array are skipped. For example, likeList [5] with sounds[5]
   * = "--" gives false and the empty icon. The icon is set to match the result.
   */
  private boolean updateLikeButton()
  {
    ImageButton	button;
    boolean		res = false;
    TypedArray	ta = getResources().obtainTypedArray(R.array.sounds);
    for(int i=0; i<likeList.size(); i++)
    {
      int file_id = likeList.get(i);
      if(file_id < ta.length())
      {
        String s = ta.getString(file_id);
        if(s.contentEquals("--") == false)
        {
          res = true;
          break;
        }
      }
    }
    // The TypedArray is recycled before findViewById, after the loop has finished with it.
    ta.recycle();
    button = (ImageButton) findViewById(R.id.button_like);
    if(res)
      button.setBackgroundResource(R.drawable.button_like);
    else
      button.setBackgroundResource(R.drawable.button_like_empty);
    return res;
  }

  /**
   * Uses commit, so the flag is on disk before onResume goes on.
   */
  public void clearCloseState()
  {
    SharedPreferences.Editor	prefsEditor = preferences.edit();
    prefsEditor.putBoolean("closedFromService", false);
    prefsEditor.commit();
  }

  /**
   * Works only on API 21 and later. A start ends any earlier set before inflating a new one, so at
   * most one animator drives backgroundButton.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private void setRotationAnimating(boolean start)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    {
      if (backgroundButton != null)
      {
        if (start)
        {
          if (rotateAnimator != null)
            rotateAnimator.end();
          rotateAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(mContext, R.animator.rotate360);
          rotateAnimator.setTarget(backgroundButton);
          rotateAnimator.start();
        }
        else
        {
          if (rotateAnimator != null)
          {
            rotateAnimator.end();
            rotateAnimator = null;
          }
        }
      }
    }
  }

  /**
   * sound_files, sounds and all_sounds are parallel arrays indexed by k. A nonzero all_sounds
   * entry marks the sound for the gallery, and its thumbnail is the drawable named "thumb_" plus
   * the file name. all_sounds must have at least as many entries as sound_files, or get(k) throws.
   */
  public void loadGallery(Gallery gallery, int maxLen)
  {
    ArrayList<String>	sound_files = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.sound_files)));
    ArrayList<String>	sound_names = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.sounds)));
    TypedArray			all_sounds = getResources().obtainTypedArray(R.array.all_sounds);
    ArrayList<Integer>	all_actives = new ArrayList<Integer>();

    if(all_sounds != null)
    {
      all_actives.clear();
      for(int i=0; i<all_sounds.length(); i++)
        all_actives.add(all_sounds.getInt(i, 0));
      all_sounds.recycle();
    }

    for(int k=0; k<sound_files.size(); k++)
    {
      if(all_actives.get(k) != 0 && k<sound_names.size())
      {
        int id = getResources().getIdentifier("thumb_" + sound_files.get(k), "drawable", getPackageName());   //get real id of the resource
        gallery.add(id, sound_names.get(k), maxLen);
      }
    }
    sound_files.clear();
    all_actives.clear();
    sound_names.clear();
  }

  private void onQuitRequested()
  {
    // The interstitial is shown only when ads are allowed, the quit flag is on and an ad is
    // loaded; otherwise the quit dialog opens directly.
    if (!mRemoveAds && mShowQuitInterstitial && mInterstitial != null && mInterstitial.isLoaded())
    {
      mInterstitial.setAdListener(new AdListener()
      {
        @Override
        public void onAdClosed()
        {
          super.onAdClosed();
          // After the ad closes, the next interstitial is loaded and then the quit dialog is
          // shown.
          loadInterstitial();
          showQuitDialog();
        }
      });
      mInterstitial.show();
    }
    else
      showQuitDialog();
  }

}
