/*
 * Runs the full-screen player screen, which shows one picture per sound and lets the user page
 * through the enabled entries while a MusicService plays them. onResume binds to the service,
 * starting it in the foreground first if it is not running, and registers timerReceiver; onPause
 * unbinds. The service reports position changes, timer text and a close signal back through
 * handleBroadcast. currentPosition is the index shared by the parallel soundNames, soundFiles and
 * soundEnabled lists, and each navigation step redraws the picture, like toggle and extra-sound
 * slots from it. A chooser dialog copies the current raw sound into a writable folder, registers
 * it in the MediaStore and makes it a default or contact sound, or sets the picture as wallpaper.
 */
package com.mibera.whitenoise;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.mibera.whitenoise.util.ServiceUtilities;
import com.mibera.whitenoise.util.Utilities;
import com.medio.myutilities.MyUtilities;
import com.medio.wallpaper.LibraryWallpaperBitmaps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Fields used here but not declared here, such as mVolumeControl, mModelessDialog, mContext,
 * mTracker, metrics, mToast, mInterstitial and the toast helpers, are inherited from BaseActivity.
 */
public class ImagesActivity extends BaseActivity {

    /**
     * When true, lifecycle methods show toasts and write log lines tracing their calls.
     */
    public static boolean debug;

    /**
     * Parallel lists loaded from string arrays and indexed by currentPosition; the soundFiles
     * entry is the resource name looked up both as a drawable (picture) and as a raw resource
     * (sound).
     */
    private ArrayList<String> soundNames, soundFiles;

    private ToggleButton setTimerButton, slideshowButton;
    private ImageView timerTopView;
    private TextView timerView, slideshowTimerView;
    private LinearLayout slideshowTimerBar;
    private TextSwitcher titleSwitcher;
    /**
     * URI of the MediaStore row inserted by setRingtone; onActivityResult reads it again to give a
     * picked contact this sound.
     */
    private Uri ringtoneUri = null;
    /**
     * Low-memory RGB_565 copy of the current picture, used as lock-screen artwork; it is built in
     * onPause and recycled in onResume.
     */
    private Bitmap currentBitmap = null;

    public static final int CONTACT_CHOOSER_ACTIVITY_CODE = 73729;
    /**
     * setAsType holds the listItemType picked in the set-as dialog; the switches in setRingtone
     * and showSetAsDialog treat 1 as ringtone, 2 as notification, 3 as contact ringtone, 4 as
     * alarm and 5 as wallpaper.
     */
    private int currentPosition = 0, setAsType = 0;
    /**
     * The set-as dialog that started the current action; setRingtone, setImageAsWallpaper and the
     * contact result path dismiss it when they finish.
     */
    private DialogInterface currentDialog = null;
    AudioManager audioManager;
    /**
     * Created on the first onPause and registered with audioManager, then reused for every later
     * artwork update.
     */
    RemoteControlClientCompat remoteControl;
    private MusicService musicService;
    private Intent musicServiceIntent;
    /**
     * Every call on musicService is guarded by this flag; it is cleared before each unbindService
     * call so that no later callback uses a service that is being released.
     */
    private boolean serviceBound = false;
    /**
     * Both timers count in seconds, and TIMER_STATE_OFF (0) means the timer is not running; the
     * service keeps its own copy, which onServiceConnected reads back.
     */
    private int timerSeconds = TIMER_STATE_OFF, slideshowTimerSeconds = TIMER_STATE_OFF;
    /**
     * Read from shared preferences in onResume; while true, unbindPlayer leaves the receiver and
     * binding alone and the activity finishes at once.
     */
    private boolean closedFromService = false;

    /**
     * One 0/1 flag per sound position; positions holding 0 are skipped by every navigation loop
     * and are passed to the service in start.
     */
    private final ArrayList<Integer> soundEnabled = new ArrayList<>();
    /**
     * Liked sound positions, persisted under numbered preference keys; the like handler removes
     * every occurrence of a position, so duplicates cannot survive an unlike.
     */
    private final ArrayList<Integer> likedPositions = new ArrayList<>();
    private ArrayList<String> statusBarColors = new ArrayList<>();
    /**
     * Created in initViews, so it is replaced on each configuration change together with the other
     * view references.
     */
    private MyImageSwitcher imageSwitcher = null;

    /**
     * Set by the play/pause button; while true the service is stopped, both timers are off and
     * onResume does not bind.
     */
    private boolean paused = false;

    /**
     * Registered in bindPlayer for MusicService.BROADCAST_ACTION and unregistered in unbindPlayer,
     * so it receives updates only between those two calls.
     */
    private BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBroadcast(intent);
        }
    };

    public static final int REQUEST_PERMISSION_CODE = 23;
    public static final int WRITE_SETTINGS_PERMISSION_CODE = 24;
    /**
     * Static and not final, yet treated as the fixed 0 "off" value for both timers throughout this
     * class.
     */
    public static int TIMER_STATE_OFF = 0;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            //get service
            if (!serviceBound) {
                musicService = binder.getService();
                serviceBound = true;
                // A position of -1 keeps the activity's own currentPosition; any other value
                // replaces it, so the screen follows the service when it has moved on, for example
                // through the slideshow while the activity was in the background.
                int pos = musicService.getmPosition();
                int oldPos = currentPosition;
                if (pos != -1) currentPosition = pos;
                // The picture and slots are redrawn when the position changed, or when no zoom
                // animation is running; an animation already in progress for the same position is
                // left alone.
                if ((oldPos != currentPosition) || (!imageSwitcher.isZoomingAnimationInProgress())) {
                    titleSwitcher.setText(soundNames.get(currentPosition));
                    setActualImage('\0');
                    refreshSoundSlots(true);
                }
                // start receives the current position and the enabled flags; applyVolume(0) then
                // pushes the main volume and the volumes of playing extra players, and the timers
                // are read back so the toggles show what the service is still counting.
                musicService.start(currentPosition, soundEnabled);
                applyVolume(0);
                timerSeconds = musicService.getTimer();
                slideshowTimerSeconds = musicService.getSlideshowTimer();
                refreshControls();
                if (debug) Log.d("ImagesActivity", "onServiceConnected");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicService = null;
            serviceBound = false;
            refreshControls();
            Log.e("MusicService", "onServiceDisconnected");
        }
    };

    /**
     * Reads the service broadcast: mPos is the new position, next says the service advanced it,
     * close says the sleep timer ended, and timer and slideshowTimer carry display text.
     */
    private void handleBroadcast(Intent intent) {
        int pos = intent.getIntExtra("mPos", 0);
        String slideshowTimer = intent.getStringExtra("slideshowTimer");
        String timerText = intent.getStringExtra("timer");
        boolean next = intent.getBooleanExtra("next", false);
        boolean timerOver = intent.getBooleanExtra("close", false);
        // The binding is released before finishing, with serviceBound cleared first; the remaining
        // steps below still run, because finish only schedules the end of the activity.
        if (timerOver) {
            if (serviceBound) {
                serviceBound = false;
                unbindService(serviceConnection);
            }
            finishWithResult();
        }
        // The service already moved to pos, so only the screen is updated here, with direction 1
        // so it animates as a forward step; the service is not reinitialised.
        if (next) {
            currentPosition = pos;
            setActualImage('\1');
            updateLikeButton();
            refreshSoundSlots(true);
        }
        // Text is passed on with every broadcast; the setters drop it while their timer is off.
        setTimerText(timerText);
        setSlideshowTimerText(slideshowTimer);
    }

    /**
     * When the timer is off this only opens the picker, and the timer starts later in its listener
     * only if a positive time is chosen while bound. When it is on, the volume is sent to the
     * service again and the service timer is cleared.
     */
    private void toggleTimer() {
        if (timerSeconds == TIMER_STATE_OFF) {
            showTimerDialog();
        } else {
            timerSeconds = TIMER_STATE_OFF;
            if (serviceBound) {
                applyVolume(0);
                musicService.setTimer(TIMER_STATE_OFF);
            }
            // No toast while paused, because the play/pause handler turns the timers off itself
            // when pausing.
            if (!paused) toastBottom(getString(R.string.timerOff), TOAST_TYPE_NORMAL);
        }
        refreshControls();
    }

    /**
     * Works like toggleTimer for the slideshow interval, but without re-sending the volume.
     */
    private void toggleSlideshowTimer() {
        if (slideshowTimerSeconds == TIMER_STATE_OFF) {
            showSlideshowTimerDialog();
        } else {
            slideshowTimerSeconds = TIMER_STATE_OFF;
            if (serviceBound) {
                musicService.setSlideshowTimer(TIMER_STATE_OFF);
            }
            if (!paused) toastBottom(getString(R.string.slideshow_stop), TOAST_TYPE_NORMAL);
        }
        refreshControls();
    }

    /**
     * The text is written 25 ms later and the timer is checked again inside the runnable, so a
     * broadcast arriving just before the timer is turned off cannot overwrite the "0" text that
     * refreshControls writes.
     */
    private void setTimerText(final String text) {
        if (timerView != null && timerSeconds != TIMER_STATE_OFF) {
            timerView.postDelayed(new Runnable() {
                public void run() {
                    if (timerSeconds != TIMER_STATE_OFF) timerView.setText(text);
                }
            }, 25);
        }
    }

    /**
     * Same delayed and rechecked write as setTimerText, for the slideshow countdown.
     */
    private void setSlideshowTimerText(final String text) {
        if (slideshowTimerView != null && slideshowTimerSeconds != TIMER_STATE_OFF) {
            slideshowTimerView.postDelayed(new Runnable() {
                public void run() {
                    if (slideshowTimerSeconds != TIMER_STATE_OFF) slideshowTimerView.setText(text);
                }
            }, 25);
        }
    }

    /**
     * Mirrors both timer states on the toggles, the timer corner background and the slideshow bar;
     * timerView and slideshowTimerView are used without a null check, so initViews must run before
     * any call.
     */
    private void refreshControls() {
        if (timerSeconds == TIMER_STATE_OFF) {
            if (setTimerButton != null) setTimerButton.setChecked(false);
            if (timerTopView != null) timerTopView.setBackgroundResource(R.drawable.round_corner_left_bottom_green);
            timerView.setText(MusicService.timerToString(0));
        } else {
            if (setTimerButton != null) setTimerButton.setChecked(true);
            if (timerTopView != null) timerTopView.setBackgroundResource(R.drawable.round_corner_left_bottom_red);
        }
        if (slideshowTimerSeconds == TIMER_STATE_OFF) {
            if (slideshowButton != null) slideshowButton.setChecked(false);
            if (slideshowTimerBar != null) slideshowTimerBar.setVisibility(View.GONE);
            slideshowTimerView.setText(MusicService.timerToString(0));
        } else {
            if (slideshowButton != null) slideshowButton.setChecked(true);
            if (slideshowTimerBar != null) slideshowTimerBar.setVisibility(View.VISIBLE);
        }
        // Both timer buttons are disabled while paused, because the timers are set through the
        // bound service.
        if (setTimerButton != null) setTimerButton.setEnabled(!paused);
        if (slideshowButton != null) slideshowButton.setEnabled(!paused);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (debug) Toast.makeText(getApplicationContext(), "activity onCreate()", Toast.LENGTH_LONG).show();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_images);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Utilities.setStatusbarTransparent(this); //go to full screen mode

        //position
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt("position");
            timerSeconds = savedInstanceState.getInt("timer");
        } else currentPosition = getIntent().getIntExtra("mPosition", 0);

        Resources res = getResources();
        // The byte extra "type" selects which positions are enabled: 99 enables only liked
        // positions, and values below 99 take the 0/1 flags from R.array.all_sounds.
        byte type = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) type = extras.getByte("type");
        soundNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.sounds))); //list of sound names
        soundFiles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.sound_files)));

        // Must come before the type 99 branch, which reads likedPositions.
        loadLikeListFromSharedPreferences();
        //gather into soundEnabled what slots to display and set up their volume
        TypedArray ar = null;
        if (type != 99) ar = res.obtainTypedArray(R.array.all_sounds);
        else {
            soundEnabled.clear();
            for (int i = 0; i < soundNames.size(); i++) {
                if (likedPositions.contains(i)) soundEnabled.add(1);
                else soundEnabled.add(0);
            }
        }
        // The typed array is recycled once its flags are copied, as TypedArray requires.
        if (ar != null && type < 99) {
            soundEnabled.clear();
            for (int i = 0; i < ar.length(); i++) {
                soundEnabled.add(ar.getInt(i, 0));
            }
            ar.recycle();
        }

        // if currentPosition has 0 enabled inside, find next in order to have on startup always shown the first image
        while (soundEnabled.get(currentPosition) == 0) {
            currentPosition = (currentPosition + 1) % soundNames.size();
            while ((getPhotoId(currentPosition) == 0) || (getSoundId(currentPosition) == 0)) {
                //it is not a proper animal picture, skip it
                currentPosition = (currentPosition + 1) % soundNames.size();
            }
        }

        // true reinitialises the volume control for the start position; initViews later calls the
        // non-reinit variant.
        refreshSoundSlots(true);

        mVolumeControl.setImagesActivity(this);
        // Volume changes reported by the volume control are sent to the service and shown on the
        // matching extra-sound slot.
        mVolumeControl.setOnPlayerVolumeChangeListener(new PlayerVolumeChangeListener() {
            @Override
            public void onPlayerVolumeChangeListener(int index) {
                applyVolume(index);
                updateSoundSlot(index);
            }
        });
        initViews();
        if (debug) Log.d("ImagesActivity", "onCreate");
    }

    /**
     * Sends the scaled volume of one player to the service when bound; index 0 is the main sound,
     * and a change to it also re-sends the volume of every extra player that is playing.
     */
    private void applyVolume(int index) {
        if (serviceBound) musicService.setVolume(index, mVolumeControl.getScaledPlayerVolume(index));
        if (index == 0) {
            // update also additional players
            for (int i = 1; i < mVolumeControl.getPlayersCount(); i++) {
                if (serviceBound && mVolumeControl.isPlayerPlaying(i)) {
                    musicService.setVolume(i, mVolumeControl.getScaledPlayerVolume(i));
                }
            }
        }
    }

    /**
     * Decodes a screen-sized RGB_565 copy of the picture for the lock-screen media controls;
     * audioManager is set in initViews, which must have run first. The remote control client is
     * built and registered once, on the first call.
     */
    private void loadBackgroundBitmap(int currentPosition) {
        currentBitmap = MyUtilities.decodeSampledBitmapFromResourceMemOpt(
                mContext,
                mTracker,
                getResources(),
                getPhotoId(currentPosition),
                metrics.widthPixels, metrics.heightPixels, Bitmap.Config.RGB_565);

        //lock screen controls
        if (remoteControl == null) {
            Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, buttonIntent, 0);
            remoteControl = new RemoteControlClientCompat(mediaPendingIntent);
            RemoteControlHelper.registerRemoteControlClient(audioManager, remoteControl);
        }
        remoteControl.editMetadata(true)
                .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, currentBitmap)
                .apply();
    }

    //all initializations except getting slot numbers
    private void initViews() {
        statusBarColors.clear();
        statusBarColors = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.status_bar_colors)));
        // Kept final so the like listener below can vibrate with it.
        final Vibrator myVib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        imageSwitcher = new MyImageSwitcher(this);
        imageSwitcher.setScaleType(ImageView.ScaleType.CENTER_CROP);

        setMuteButton();
        setTimerButton = (ToggleButton) findViewById(R.id.settimer);
        slideshowButton = (ToggleButton) findViewById(R.id.slideshow);
        timerTopView = (ImageView) findViewById(R.id.timerTop);
        timerView = (TextView) findViewById(R.id.timerView);
        slideshowTimerBar = (LinearLayout) findViewById(R.id.slideshowTimerBar);
        slideshowTimerView = (TextView) findViewById(R.id.slideshowTimerView);
        titleSwitcher = (TextSwitcher) findViewById(R.id.textSwitcher);

        titleSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = new TextView(ImagesActivity.this);
                textView.setGravity(Gravity.CENTER);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.animal_title_size));
                return textView;
            }
        });

        // Shows the home screen without stopping the service; onPause then unbinds, but the
        // started service keeps running.
        findViewById(R.id.minimize).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        });

        findViewById(R.id.slideshow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSlideshowTimer();
            }
        });

        // The set-as dialog leads to setRingtone or setImageAsWallpaper once the needed
        // permissions are present.
        findViewById(R.id.ringtone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSetAsDialog();
            }
        });

        // The toggle has already flipped when onClick runs, so isChecked is the new state. An
        // unliked position is removed by index through indexOf until none remains, because remove
        // with an int argument removes by index, not by value.
        findViewById(R.id.like).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ToggleButton like = (ToggleButton) findViewById(R.id.like);
                if (!like.isChecked()) {
                    like.setChecked(false);
                    while (likedPositions.indexOf(currentPosition) != -1)
                        likedPositions.remove(likedPositions.indexOf(currentPosition));
                    saveLikeListInSharedPreferences();
                    myVib.vibrate(100);
                } else {
                    like.setChecked(true);
                    likedPositions.add(currentPosition);
                    saveLikeListInSharedPreferences();
                    myVib.vibrate(100);
                }
            }
        });

        findViewById(R.id.mute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVolumeControl.controlSysVolume(AudioManager.ADJUST_SAME, false);
            }
        });

        findViewById(R.id.settimer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTimer();
            }
        });

        // The corner view toggles the timer only when not paused, like the disabled toggle button.
        findViewById(R.id.timerTop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!paused) toggleTimer();
            }
        });

        findViewById(R.id.timerView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTimer();
            }
        });

        findViewById(R.id.buttonInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLicenceInfo(currentPosition);
            }
        });

        // Pausing unbinds, stops the service and turns off any running timer; paused is already
        // true by then, so the toggles post no toast. Resuming binds again, which restarts the
        // service if needed.
        final ToggleButton playPauseButton = (ToggleButton) findViewById(R.id.playpause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paused = !paused;

                if (paused) {
                    unbindPlayer();
                    if (musicServiceIntent != null) stopService(musicServiceIntent);
                    if (timerSeconds != TIMER_STATE_OFF) ImagesActivity.this.toggleTimer();
                    if (slideshowTimerSeconds != TIMER_STATE_OFF)
                        ImagesActivity.this.toggleSlideshowTimer();
                    refreshControls();
                } else bindPlayer();

                ((ToggleButton) v).setChecked(paused);
            }
        });

        // The font is loaded on every initViews call and applied only to the sleep timer text.
        Typeface timerFont = Typeface.createFromAsset(getAssets(), "Lato-Black.ttf");
        timerView.setTypeface(timerFont);
        playPauseButton.setChecked(paused);
        refreshControls();
        // Both ad setup and the like state use views that initViews has just bound.
        createAdView();
        updateLikeButton();
        refreshSoundSlots(false);
    }

    /**
     * Opens a picker for hours and minutes. The time becomes seconds, so 1 hour 30 minutes gives
     * 3600 + 1800 = 5400, and it is stored in timerSeconds and sent to the service in one step.
     * Zero, or an unbound service, sets nothing.
     */
    private void showTimerDialog() {
        MyTimePickerDialog.OnTimeSetListener timerListener =  new MyTimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(int hours, int minutes) {
                if (serviceBound) {
                    int time = hours * 60 * 60 + minutes * 60;
                    if (time > 0) {
                        musicService.setTimer(timerSeconds = time);
                        ImagesActivity.this.refreshControls();
                        ImagesActivity.this.setTimerText(MusicService.timerToString(time));
                    }
                }
            }
        };

        mModelessDialog = new MyTimePickerDialog(this, timerListener, 0, 0);

        // On dismiss the shared mModelessDialog slot is cleared and the base class is told, so
        // another modeless dialog can be shown later.
        mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ImagesActivity.this.mModelessDialog = null;
                setMuteButton();
                onModelessDialogDismissed();
            }
        });

        mModelessDialog.setTitle(getString(R.string.setTimer));
        mModelessDialog.setOwnerActivity(this);
        // The base class is told before show, so its state is ready when the dialog appears.
        onModelessDialogShowing();
        mModelessDialog.show();
    }

    /**
     * Same flow as showTimerDialog for the slideshow interval, with a start toast when a positive
     * time is set.
     */
    private void showSlideshowTimerDialog() {
        MyTimePickerDialog.OnTimeSetListener timerListener =  new MyTimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(int hours, int minutes) {
                if (serviceBound) {
                    int time = hours * 60 * 60 + minutes * 60;
                    if (time > 0) {
                        musicService.setSlideshowTimer(slideshowTimerSeconds = time);
                        toastBottom(getString(R.string.slideshow_start), TOAST_TYPE_NORMAL);
                        ImagesActivity.this.refreshControls();
                        ImagesActivity.this.setSlideshowTimerText(MusicService.timerToString(time));
                    }
                }
            }
        };

        mModelessDialog = new MyTimePickerDialog(this, timerListener, 0, 0);

        mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ImagesActivity.this.mModelessDialog = null;
                setMuteButton();
                onModelessDialogDismissed();
            }
        });

        mModelessDialog.setTitle(getString(R.string.setSlideshowTimer));
        mModelessDialog.setOwnerActivity(this);
        onModelessDialogShowing();
        mModelessDialog.show();
    }

    /**
     * Writes the count under Like_size and each position under Like_0, Like_1 and so on, then
     * commits synchronously and returns whether it succeeded. Keys above the new count stay
     * stored, but loading reads only up to the count.
     */
    public boolean saveLikeListInSharedPreferences() {
        SharedPreferences sp = getSharedPreferences(MainActivity.PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("Like_size", likedPositions.size());
        for (int i = 0; i < likedPositions.size(); i++) {
            editor.remove("Like_" + i);
            editor.putInt("Like_" + i, likedPositions.get(i));
        }
        return editor.commit();
    }

    /**
     * Replaces the in-memory list with the stored one; a missing numbered key reads as position 0.
     */
    public void loadLikeListFromSharedPreferences() {
        SharedPreferences sp = getSharedPreferences(MainActivity.PREFERENCES_NAME, MODE_PRIVATE);
        likedPositions.clear();
        int size = sp.getInt("Like_size", 0);
        for (int i = 0; i < size; i++) likedPositions.add(sp.getInt("Like_" + i, 0));
    }

    /**
     * Toggles one extra player in the volume control, then reinitialises the service at the
     * current position so playback follows the new state, and redraws that slot.
     */
    public void changePlayerState(int playerIndex) {
        mVolumeControl.changePlayerState(playerIndex);
        if (serviceBound && musicService != null) musicService.reinit(currentPosition);
        updateSoundSlot(playerIndex);
    }

    /**
     * Syncs the five extra-sound slot views with the volume control: slot i shows player i only
     * when i is below the player count, and player 0 is the main sound, which has no slot. With a
     * count of 3, slots 1 and 2 are shown and 3 to 5 are hidden. Listeners are attached again on
     * every call.
     */
    private void refreshSoundSlots(boolean reinit) {
        if (reinit) mVolumeControl.reinit(currentPosition);
        else mVolumeControl.update(VolumeControl.UPDATE_ALL_VOLUMES);

        int i = 1;
        while (i <= 5) {
            LinearLayout add_sound = (LinearLayout) findViewById(getSoundSlotViewId(i));

            if (i < mVolumeControl.getPlayersCount()) {
                if (add_sound != null) {
                    add_sound.setVisibility(View.VISIBLE);

                    ToggleButton add_sound_button = (ToggleButton) add_sound.findViewById(R.id.add_sound_button);
                    if (add_sound_button != null) {
                        // The toggle is checked when the player is not playing, and the slot
                        // picture is chosen from that inverted state.
                        add_sound_button.setChecked(!mVolumeControl.isPlayerPlaying(i));
                        add_sound_button.setBackgroundResource(getAdditionalPhotoId(mVolumeControl.getPlayerSndPos(i), add_sound_button.isChecked()));

                        // Each listener captures its own copy of the loop index, because the loop
                        // variable itself keeps changing.
                        final int index = i;
                        add_sound_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                changePlayerState(index);
                                int snd_pos = mVolumeControl.getPlayerSndPos(index);
                                // The background is changed only when the player reports a sound
                                // position; -1 leaves it as it was.
                                if (snd_pos != -1)
                                    v.setBackgroundResource(getAdditionalPhotoId(snd_pos, ((ToggleButton) v).isChecked()));

                                mVolumeControl.update(index);
                            }
                        });
                    }

                    SeekBar add_sound_seekbar = (SeekBar) add_sound.findViewById(R.id.add_sound_seekbar);
                    if (add_sound_seekbar != null) {
                        add_sound_seekbar.setMax(VolumeControl.INT_VOLUME_MAX);
                        add_sound_seekbar.setProgress(mVolumeControl.getPlayerVolume(i));

                        final int index = i;
                        add_sound_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            // Volume reaches the service on every progress step, while a drag is
                            // still going on.
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                mVolumeControl.setPlayerVolume(index, progress);
                                applyVolume(index);
                                mVolumeControl.update(index);
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            // storeAdditionalPlayerVolume runs only when the drag ends, not on
                            // every progress step.
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                mVolumeControl.setPlayerVolume(index, seekBar.getProgress());
                                mVolumeControl.storeAdditionalPlayerVolume(index);
                                mVolumeControl.update(index);
                            }
                        });
                    }
                }
            } else {
                if (add_sound != null) {
                    add_sound.setVisibility(View.GONE);
                }
            }
            i++;
        }
    }

    /**
     * Updates a single slot without attaching listeners; index 0 (the main sound) and indexes
     * above 5 have no slot view and return at once.
     */
    private void updateSoundSlot(int playerIndex) {
        if (playerIndex <= 0 || playerIndex > 5) return;

        LinearLayout add_sound = (LinearLayout) findViewById(getSoundSlotViewId(playerIndex));
        if (playerIndex < mVolumeControl.getPlayersCount()) {
            if (add_sound != null) {
                add_sound.setVisibility(View.VISIBLE);

                ToggleButton add_sound_button = (ToggleButton) add_sound.findViewById(R.id.add_sound_button);
                if (add_sound_button != null) {
                    add_sound_button.setChecked(!mVolumeControl.isPlayerPlaying(playerIndex));
                    int snd_pos = mVolumeControl.getPlayerSndPos(playerIndex);
                    if (snd_pos != -1)
                        add_sound_button.setBackgroundResource(getAdditionalPhotoId(snd_pos, add_sound_button.isChecked()));
                }

                SeekBar add_sound_seekbar = (SeekBar) add_sound.findViewById(R.id.add_sound_seekbar);
                if (add_sound_seekbar != null) {
                    add_sound_seekbar.setProgress(mVolumeControl.getPlayerVolume(playerIndex));
                }
            }
        } else {
            if (add_sound != null) add_sound.setVisibility(View.GONE);
        }
    }

    /**
     * Steps forward with wrap-around, skipping positions with no drawable or raw resource,
     * disabled positions, and entries named "--"; at least one valid position must exist. The
     * service is then reinitialised and its slideshow timer reset, so the slideshow counts a full
     * interval from the manual change.
     */
    public void onSwitchNext(View v) {
        currentPosition = (currentPosition + 1) % soundNames.size();
        while ((getPhotoId(currentPosition) == 0) || (getSoundId(currentPosition) == 0) || (soundEnabled.get(currentPosition) == 0) || (soundNames.get(currentPosition).contentEquals("--"))) {
            //it is not a proper animal picture, skip it
            currentPosition = (currentPosition + 1) % soundNames.size();
        }
        setActualImage('\1');
        updateLikeButton();
        refreshSoundSlots(true);
        if (serviceBound) {
            musicService.reinit(currentPosition);
            musicService.resetSlideshowTimer();
        }
    }

    public void onSwitchBack(View v) {
        // Position 0 wraps to the last index directly, because (0 - 1) % size in Java gives -1;
        // for other positions the modulo leaves the value unchanged.
        if (currentPosition == 0) currentPosition = soundNames.size() - 1;
        else currentPosition = (currentPosition - 1) % soundNames.size();
        while ((getPhotoId(currentPosition) == 0) || (getSoundId(currentPosition) == 0) || (soundEnabled.get(currentPosition) == 0) || (soundNames.get(currentPosition).contentEquals("--"))) {
            //it is not a proper animal picture, skip it
            if (currentPosition == 0) currentPosition = soundNames.size() - 1;
            else currentPosition = (currentPosition - 1) % soundNames.size();
        }
        setActualImage('\2');
        updateLikeButton();
        refreshSoundSlots(true);
        if (serviceBound) {
            musicService.reinit(currentPosition);
            musicService.resetSlideshowTimer();
        }
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists, and the navigation
     * loops use this 0 to detect a missing picture or sound.
     */
    public int getPhotoId(int position) {
        return getResources().getIdentifier(soundFiles.get(position), "drawable", getPackageName());
    }

    /**
     * Looks up the same name as getPhotoId, but among raw resources.
     */
    public int getSoundId(int position) {
        return getResources().getIdentifier(soundFiles.get(position), "raw", getPackageName());
    }

    //direction - 0 = no movement, 1 - next, 2 - previous
    public void setActualImage(char direction) {
        //show app name as title
        titleSwitcher.setText(this.getString(R.string.app_name));
        // Decodes the current picture at screen size in ARGB_8888 and hands it, wrapped in a
        // RecyclingBitmapDrawable, to the switcher with the animation direction. Any title set
        // just before the call, as in onServiceConnected, is replaced by the app name.
        RecyclingBitmapDrawable newBitmapDrawable;

        newBitmapDrawable = new RecyclingBitmapDrawable(
                getResources(),
                MyUtilities.decodeSampledBitmapFromResourceMemOpt(
                        mContext,
                        mTracker,
                        getResources(),
                        getPhotoId(currentPosition),
                        metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888));

        imageSwitcher.setActualImage(newBitmapDrawable, direction);
    }

    /**
     * Shows whether the current position is in the liked list; it is called after each position
     * change.
     */
    private void updateLikeButton() {
        final ToggleButton like = (ToggleButton) findViewById(R.id.like);
        if (likedPositions.contains(currentPosition)) like.setChecked(true);
        else like.setChecked(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                //stop music
                if (musicServiceIntent != null) stopService(musicServiceIntent);
                finishWithAd();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        imageSwitcher.releaseImages();

        setContentView(R.layout.activity_images);
        initViews();
        setActualImage('\0');
    }

    @Override
    protected void onStart() {
        super.onStart();
        setActualImage('\0');
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (debug) Toast.makeText(getApplicationContext(), "activity onStop()", Toast.LENGTH_LONG).show();
        imageSwitcher.releaseImages();
        if (mToast != null) mToast.cancel();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        //stop music
        if (musicServiceIntent != null) stopService(musicServiceIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (debug) Toast.makeText(getApplicationContext(), "activity onDestroy()", Toast.LENGTH_LONG).show();
        if (musicServiceIntent != null) stopService(musicServiceIntent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", currentPosition);
        outState.putInt("timer", timerSeconds);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (currentBitmap != null) {
            currentBitmap.recycle();
            currentBitmap = null;
        }
        SharedPreferences sp = getSharedPreferences(MainActivity.PREFERENCES_NAME, MODE_PRIVATE);
        closedFromService = sp.getBoolean("closedFromService", false);

        if (closedFromService) finishWithResult();
        else {
            if (debug) Toast.makeText(getApplicationContext(), "activity onResume()", Toast.LENGTH_LONG).show();
            if (!paused) bindPlayer();
            refreshControls();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        loadBackgroundBitmap(currentPosition);
        if (!paused) unbindPlayer();
    }

    /**
     * Each step has its own try, so a failure to unregister the receiver does not stop the unbind.
     * Failures are reported through MyUtilities.
     */
    private void unbindPlayer() {
        try {
            if (!closedFromService && timerReceiver != null) unregisterReceiver(timerReceiver);
        } catch (Exception e) {
            MyUtilities.sendExceptionToAnalytics(mContext, mTracker, e);
        }
        try {
            if (!closedFromService && serviceBound) {
                serviceBound = false;
                unbindService(serviceConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyUtilities.sendExceptionToAnalytics(mContext, mTracker, e);
        }
    }

    /**
     * Starts the service in the foreground when it is not running and then binds; a started
     * service keeps running after unbind. When the service is already running it only binds. The
     * receiver is registered on each call, matching the unregister in unbindPlayer.
     */
    private void bindPlayer() {
        Context appContext = getApplicationContext();
        musicServiceIntent = new Intent(appContext, MusicService.class);
        if (ServiceUtilities.MusicServiceRunning(appContext)) {
            //musicService already started, here we only bind
            bindService(musicServiceIntent, serviceConnection, BIND_AUTO_CREATE);
            if (debug) Toast.makeText(getApplicationContext(), "activity bind", Toast.LENGTH_LONG).show();
        } else {
            //new service
            ContextCompat.startForegroundService(appContext, musicServiceIntent);
            bindService(musicServiceIntent, serviceConnection, BIND_AUTO_CREATE);
            if (debug) Toast.makeText(getApplicationContext(), "activity bind i start", Toast.LENGTH_LONG).show();
        }
        registerReceiver(timerReceiver, new IntentFilter(MusicService.BROADCAST_ACTION));
    }

    /**
     * Returns the main player's volume to the caller under "playerVolume"; with no players, the
     * result intent carries an empty bundle.
     */
    private void finishWithResult() {
        Bundle conData = new Bundle();
        if (mVolumeControl != null && mVolumeControl.getPlayersCount() > 0) {
            conData.putInt("playerVolume", mVolumeControl.getPlayerVolume(0));
        }
        Intent intent = new Intent();
        intent.putExtras(conData);
        setResult(RESULT_OK, intent);
        if (mToast != null) mToast.cancel();
        finish();
    }

    /**
     * Creates the directory if it is missing (only its last level), then requires it to exist, be
     * a directory and be writable; the non-short-circuit & evaluates all three.
     */
    private static boolean isWritableDirectory(File path) {
        String sPath = path.getAbsolutePath();
        File sPathFile = new File(sPath);
        boolean sPathFileExists = true;
        if (!sPathFile.exists()) sPathFileExists = sPathFile.mkdir();
        return sPathFileExists & sPathFile.isDirectory() & sPathFile.canWrite();
    }

    /**
     * Returns the first writable directory named dirname among a fixed order of candidates,
     * creating it on the way, or null when none works. The order is primary external storage, the
     * public directory, the volume roots from getExternalFilesDirs, each entry under /storage/,
     * mount output, environment variables and a list of known mount paths.
     */
    public static File getBestAvailableFilesDir(Context context, String dirname) {
        File testFile = null;
        String path;
        String primaryExternalStorage = Environment.getExternalStorageDirectory().getPath();
        String sep = "/";
        // Avoids a double slash when the storage path already ends in one.
        if (primaryExternalStorage.endsWith("/")) sep = "";
        testFile = new File(primaryExternalStorage + sep + dirname);
        if (isWritableDirectory(testFile)) return testFile;

        testFile = Environment.getExternalStoragePublicDirectory(dirname);
        if (isWritableDirectory(testFile)) return testFile;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] libs = context.getExternalFilesDirs(null);
            if (libs != null) {
                for (File lib : libs) {
                    if (lib != null) {
                        // Cuts the app-specific part off each external files path, so
                        // "/storage/emulated/0/Android/data/<package>/files" gives the volume root
                        // "/storage/emulated/0".
                        path = lib.getPath().split("/Android")[0];
                        testFile = new File(path + "/" + dirname);
                        if (isWritableDirectory(testFile)) return testFile;
                    }
                }
            }
        }
        File rootDirectory = new File("/storage/");
        File[] rootContents = rootDirectory.listFiles();
        if (rootContents != null)
            for (File rootContent : rootContents) {
                if (rootContent != null) {
                    testFile = new File(rootContent.getAbsolutePath() + "/" + dirname);
                    if (isWritableDirectory(testFile)) return testFile;
                }
            }

        String inputLine;
        StringBuilder output = new StringBuilder();
        try {
            // Runs the mount command with stderr merged into stdout and reads its whole output;
            // any failure leaves the output empty, and the parsing below is then skipped.
            Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
            process.waitFor();
            InputStream is = process.getInputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = is.read(buffer)) != -1) {
                output.append(new String(buffer, 0, read));
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        inputLine = output.toString();

        if (!inputLine.trim().isEmpty()) {
            String[] lines = inputLine.split("\n");

            for (String line : lines) {
                // First pass: on vold block-device lines, tokens that start with "/" and do not
                // contain "vold" are candidate mount points. On M and later a token must end in
                // the 4-hex-4-hex volume pattern, such as "/storage/1a2b-3c4d"; earlier versions
                // require "ext" or "sdcard" in it.
                if (line.toLowerCase().contains("/dev/block/vold")) {
                    String[] pieces = line.split(" ");
                    for (String piece : pieces) {
                        if (!piece.startsWith("/") || piece.toLowerCase(Locale.US).contains("vold")) continue;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String regex = ".*[0-9a-f]{4}[-][0-9a-f]{4}";
                            if (piece.toLowerCase().matches(regex)) {
                                path = piece;
                                testFile = new File(path + "/" + dirname);
                                if (isWritableDirectory(testFile)) return testFile;
                            }
                        } else if (piece.toLowerCase().contains("ext") || piece.toLowerCase().contains("sdcard")) {
                            path = piece;
                            testFile = new File(path + "/" + dirname);
                            if (isWritableDirectory(testFile)) return testFile;
                        }
                    }
                }
            }

            // Second pass, over the same lines: asec lines are skipped, and any line matching
            // vold, a listed file system type and "rw", in any case, offers all its path tokens.
            for (String line : lines) {
                if (line.toLowerCase(Locale.US).contains("asec")) continue;
                if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
                    String[] pieces = line.split(" ");
                    for (String piece : pieces) {
                        if (!piece.startsWith("/") || piece.toLowerCase(Locale.US).contains("vold")) continue;
                        path = piece;
                        testFile = new File(path + "/" + dirname);
                        if (isWritableDirectory(testFile)) return testFile;
                    }
                }
            }
        }

        // SECONDARY_STORAGE is used if set and non-empty, otherwise EXTERNAL_SDCARD_STORAGE,
        // otherwise an empty string; whichever is found is tried after the fixed paths.
        String strSdCardPath = System.getenv("SECONDARY_STORAGE");
        if ((strSdCardPath == null) || (strSdCardPath.length() == 0)) {
            strSdCardPath = System.getenv("EXTERNAL_SDCARD_STORAGE");
            if (strSdCardPath == null) strSdCardPath = "";
        }

        // Fixed mount points tried in order, after everything above has failed.
        List<String> known_mount_paths = Arrays.asList(
                "/HWUserData", "/LocalDisk",
                "/FAT", "/mnt/emmc", "/mnt/ext_card", "/mnt/extern_sd",
                "/mnt/extsd", "/mnt/ext_sd", "/mnt/ext_sdcard", "/mnt/external",
                "/mnt/external1",  "/mnt/external_sd", "/mnt/external_sdcard", "/mnt/externalSdCard",
                "/mnt/extsdcard", "/mnt/extSdCard", "/mnt/flash",
                "/mnt/media", "/mnt/media_rw/sdcard1", "/mnt/nand", "/mnt/sdcard",
                "/mnt/sdcard/_ExternalSD", "/mnt/sdcard/ext_sd", "/mnt/sdcard/extStorages/SdCard",
                "/mnt/sdcard/external_sd", "/mnt/sdcard/external_sdcard", "/mnt/sdcard/SD_CARD",
                "/mnt/sdcard/sdcard1", "/mnt/sdcard/sdcard2", "/mnt/sdcard/tflash", "/mnt/sdcard/removable_sdcard",
                "/mnt/sdcard-ext", "/mnt/sdcard2", "/removable/microsd", "/Removable/MicroSD", "/Removable/SD",
                "/sdcard/sd",
                "/storage/sdcard0", "/storage/sdcard0/external_sdcard",
                "/storage/sdcard1", "/storage/extsdcard", "/storage/extSdCard",
                "/storage/external_SD", "/storage/ext_sd",
                "/storage/removable/sdcard1", "/storage/usbcard1",
                "/data/sdext", "/data/sdext2", "/data/sdext3", "/data/sdext3",
                "/media/external",
                "/media/external/audio/media",
                strSdCardPath);

        for(String known_mount : known_mount_paths){
            testFile = new File(known_mount + "/" + dirname);
            if (isWritableDirectory(testFile)) return testFile;
        }
        // setRingtone reports a null here as error 1.
        return null;
    }

    /**
     * Each check returns true only when the runtime permission is granted.
     */
    private boolean hasStoragePermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasContactsPermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasWriteContactsPermission() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests write access to external storage under REQUEST_PERMISSION_CODE;
     * onRequestPermissionsResult then continues the chosen action.
     */
    private void requestStoragePermission() {
        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        //request permission
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_CODE);
    }

    /**
     * The contact ringtone needs storage plus read and write contacts, all requested together
     * under the same code.
     */
    private void requestContactsPermissions() {
        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        //request permission
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                REQUEST_PERMISSION_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE: {
                boolean allOK = true;
                for (int grantResult : grantResults)
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        allOK = false;
                        break;
                    }
                if (allOK) {
                    if (setAsType == 3) setRingtone();
                    else setRingtoneOrOpenSettings();
                } else toastBottom(R.string.permissionNotGranted, TOAST_TYPE_INFO);
            }
            return;
        }
    }

    /**
     * On M and later, changing a default sound needs the write-settings grant; without it the
     * settings screen for this package is opened, and onActivityResult checks again and continues.
     */
    private void setRingtoneOrOpenSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(mContext)) setRingtone();
            else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_CODE);
            }
        } else setRingtone();
    }

    /**
     * Builds a single-choice list from SetAsTypes; the tapped row's listItemType becomes
     * setAsType, and the dialog is kept in currentDialog for the action to dismiss. Wallpaper
     * needs no permission, the contact ringtone needs storage and contacts, and the other types
     * need storage and then the settings grant.
     */
    private void showSetAsDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(Utilities.getContextThemeWrapper(this));
        final SetAsTypes setAsTypes = new SetAsTypes(this);
        ListAdapter ringListAdapter = new RingListAdapter(this, R.layout.ring_list_item, setAsTypes);
        builder.setSingleChoiceItems(ringListAdapter, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                setAsType = setAsTypes.setAsTypesArray[which].listItemType;
                currentDialog = dialog;
                if (setAsType == 5) setImageAsWallpaper();
                else if (setAsType == 3) {
                    if (hasStoragePermission() && hasContactsPermission() && hasWriteContactsPermission()) setRingtone();
                    else requestContactsPermissions();
                } else if (hasStoragePermission()) setRingtoneOrOpenSettings();
                else requestStoragePermission();
            }
        });
        onModelessDialogShowing();
        mModelessDialog = builder.create();
        mModelessDialog.setOwnerActivity(this);
        mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ImagesActivity.this.mModelessDialog = null;
                setMuteButton();
                onModelessDialogDismissed();
            }
        });
        mModelessDialog.show();
    }

    /**
     * Copies the current raw sound into a type-specific folder as <name>.ogg, registers it in the
     * MediaStore and makes it the default ringtone, notification or alarm, or opens a contact
     * picker. Failures show numbered errors: 1 no folder, 2 no file, 3 no MediaStore row, 5 no
     * resolver. It ends by dismissing currentDialog.
     */
    protected void setRingtone() {
        String sndName = getString(R.string.app_name) + ": " + soundNames.get(currentPosition);
        String dirType;
        // The contact ringtone and unknown types are stored with the ringtones.
        switch (setAsType) {
            case 1:
                dirType = Environment.DIRECTORY_RINGTONES;
                break;
            case 2:
                dirType = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case 3:
                dirType = Environment.DIRECTORY_RINGTONES;
                break;
            case 4:
                dirType = Environment.DIRECTORY_ALARMS;
                break;
            default:
                dirType = Environment.DIRECTORY_RINGTONES;
        }

        AssetFileDescriptor af = null;
        File ringtoneFile = null;
        // This is reset so that a failed insert leaves it null. The set step and onActivityResult
        // both check for null.
        ringtoneUri = null;
        File savedFinalOutFile;
        savedFinalOutFile = getBestAvailableFilesDir(mContext, dirType);

        if (savedFinalOutFile != null) {
            String fileName = soundFiles.get(currentPosition);
            ringtoneFile = new File(savedFinalOutFile, fileName + ".ogg");
            // An android.resource URI naming the raw resource by its file name, opened read-only
            // through the content resolver.
            Uri fileUri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + fileName);
            ContentResolver mCr = getContentResolver();
            try {
                af = mCr.openAssetFileDescriptor(fileUri, "r");
            } catch (FileNotFoundException e) {
                MyUtilities.sendExceptionToAnalytics(mContext, mTracker, e);
            }

            // An existing file of the same name is reused without copying again; nothing is copied
            // when the resource could not be opened.
            if (!ringtoneFile.exists() && (af != null)) {
                // copy the raw sound resource into the file
                byte[] buffer = new byte[1024];
                int len1;
                // try-with-resources closes both streams, even when the copy fails part way.
                try (FileInputStream fin = af.createInputStream();
                     FileOutputStream fout = new FileOutputStream(ringtoneFile)) {
                    len1 = fin.read(buffer);
                    while (len1 != -1) {
                        fout.write(buffer, 0, len1);
                        len1 = fin.read(buffer);
                    }
                } catch (IOException e) {
                    MyUtilities.sendExceptionToAnalytics(mContext, mTracker, e);
                    toastBottom(getString(R.string.ringtoneSetInsufficientMemory), TOAST_TYPE_ERROR);
                    // The partial copy goes, so a retry copies again. A null file skips the
                    // MediaStore step below; the toast has already told the user.
                    ringtoneFile.delete();
                    ringtoneFile = null;
                }
            }
            try {
                if (af != null) af.close();
            } catch (IOException e) {
                MyUtilities.sendExceptionToAnalytics(mContext, mTracker, e);
            }
        } else {
            toastBottom(getString(R.string.ringtoneSetErrorOccurred) + " 1", TOAST_TYPE_ERROR);
        }

        // A null file here means either no folder (already reported as error 1) or no copy, which
        // the final else branch reports as error 2.
        if (ringtoneFile != null) {
            // register the file in the media store
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, sndName);
            values.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
            values.put(MediaStore.Audio.Media.ARTIST, getPackageName());
            // Every type flag starts false and exactly one is set true below; the contact case is
            // marked as a ringtone.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
            values.put(MediaStore.Audio.Media.IS_ALARM, false);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);

            switch (setAsType) {
                case 1:
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    break;

                case 2:
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                    break;

                case 4:
                    values.put(MediaStore.Audio.Media.IS_ALARM, true);
                    break;

                case 3:
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    break;
                default:
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    break;
            }
            // Picks the audio content URI (internal or external) that matches the file's path.
            Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath());

            ContentResolver mCr = getContentResolver();
            if (mCr != null) {
                //remove old files
                try {
                    // Any earlier row for the same path is deleted first, so setting the same
                    // sound twice does not leave duplicate rows.
                    mCr.delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{ringtoneFile.getAbsolutePath()});
                } catch (Exception e) {
                    MyUtilities.sendExceptionToAnalytics(mContext, mTracker, e);
                }

                //insert into database
                try {
                    ringtoneUri = mCr.insert(uri, values);
                } catch (Exception e) {
                    MyUtilities.sendExceptionToAnalytics(mContext, mTracker, e);
                }
                //set; without a media store row no default sound is touched
                if (ringtoneUri == null) toastBottom(getString(R.string.ringtoneSetErrorOccurred) + " 3", TOAST_TYPE_ERROR);
                else try {
                    // Defaults are set directly; the contact case only launches the picker, and
                    // ringtoneUri stays set for onActivityResult. Any exception here is shown as a
                    // permission problem.
                    switch (setAsType) {
                        case 1:
                            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, ringtoneUri);
                            toastBottom(R.string.ringtoneSet, TOAST_TYPE_SUCCESS);
                            break;

                        case 2:
                            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, ringtoneUri);
                            toastBottom(R.string.ringtoneSet, TOAST_TYPE_SUCCESS);
                            break;

                        case 4:
                            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM, ringtoneUri);
                            toastBottom(R.string.ringtoneSet, TOAST_TYPE_SUCCESS);
                            break;

                        case 3: {
                            if (ringtoneUri != null) {
                                Intent curIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                                curIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                                startActivityForResult(curIntent, CONTACT_CHOOSER_ACTIVITY_CODE);
                            } else {
                                toastBottom(getString(R.string.ringtoneSetErrorOccurred) + " 3", TOAST_TYPE_ERROR);
                            }
                        }
                        break;
                    }
                } catch (Exception e) {
                    MyUtilities.sendExceptionToAnalytics(mContext, mTracker, e);
                    toastBottom(getString(R.string.permissionNotGranted), TOAST_TYPE_INFO);
                }
            } else {
                toastBottom(getString(R.string.ringtoneSetErrorOccurred) + " 5", TOAST_TYPE_ERROR);

            }
        } else if (savedFinalOutFile != null) {
            toastBottom(getString(R.string.ringtoneSetErrorOccurred) + " 2", TOAST_TYPE_ERROR);

        }

        // currentDialog must be set before this runs; the set-as dialog sets it before calling any
        // path that reaches here.
        currentDialog.dismiss();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_CODE:
                if (Settings.System.canWrite(this)) setRingtone();
                else toastBottom(R.string.permissionNotGranted, TOAST_TYPE_INFO);
                break;

            // Reads the picked contact's LOOKUP_KEY, builds a lookup URI from it, resolves that to
            // the contact's current URI and writes ringtoneUri into CUSTOM_RINGTONE. Errors: 6
            // contact not resolved, 7 empty cursor, 8 no ringtone row, 4 any exception. If the
            // picker is cancelled, the set-as dialog stays open.
            case CONTACT_CHOOSER_ACTIVITY_CODE:
                if (resultCode == RESULT_OK) {
                    try {
                        if (ringtoneUri != null) {
                            Uri result = data.getData();
                            String[] projection = {ContactsContract.Contacts.LOOKUP_KEY};

                            Cursor cursor = getContentResolver().query(result, projection, null, null, null);
                            cursor.moveToFirst();
                            if (cursor.getCount() > 0) {
                                String contactId = cursor.getString(0);
                                cursor.close();
                                Uri contactToUpdate = Uri.withAppendedPath(
                                        ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                                        contactId);
                                contactToUpdate = ContactsContract.Contacts.lookupContact(
                                        getContentResolver(), contactToUpdate);
                                if (contactToUpdate != null) {
                                    ContentValues values = new ContentValues(1);
                                    values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, ringtoneUri.toString());
                                    getContentResolver().update(contactToUpdate, values, null, null);
                                    toastBottom(R.string.ringtoneSet, TOAST_TYPE_SUCCESS);
                                } else {
                                    toastBottom(getString(R.string.ringtoneSetErrorOccurred) + " 6", TOAST_TYPE_ERROR);
                                    MyUtilities.sendEventToAnalytics(mTracker, "ImagesActivity", "onActivityResult", "Error code: 6");
                                }
                            } else {
                                cursor.close();
                                toastBottom(getString(R.string.ringtoneSetErrorOccurred) + " 7", TOAST_TYPE_ERROR);
                                MyUtilities.sendEventToAnalytics(mTracker, "ImagesActivity", "onActivityResult", "Error code: 7");
                            }
                        } else {
                            toastBottom(getString(R.string.ringtoneSetErrorOccurred) + " 8", TOAST_TYPE_ERROR);
                            MyUtilities.sendEventToAnalytics(mTracker, "ImagesActivity", "onActivityResult", "Error code: 8");
                        }
                    } catch (Exception e) {
                        if (debug) e.getMessage();
                        MyUtilities.sendExceptionToAnalytics(mContext, mTracker, e);
                        toastBottom(getString(R.string.ringtoneSetErrorOccurred) + " 4", TOAST_TYPE_ERROR);
                    }
                    if (currentDialog != null) {
                        currentDialog.dismiss();
                        currentDialog = null;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the licence text in a modeless dialog that only its OK button closes, since touches
     * outside do not cancel it.
     */
    public void showLicenceInfo(int currentPosition) {
        final Dialog licenceInfo;
        licenceInfo = new Dialog(this, R.style.transparentDialogTheme);
        LayoutInflater layoutInflater = getLayoutInflater();
        View layout = layoutInflater.inflate(R.layout.licence_info_dlg, null);
        licenceInfo.setContentView(layout);

        TextView lic_txt1 = (TextView) licenceInfo.findViewById(R.id.licence_txt1);
        lic_txt1.setText(getString(R.string.add_sounds_licences));
        Button ok_button = (Button) licenceInfo.findViewById(R.id.licenceOK);
        ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                licenceInfo.dismiss();
            }
        });

        mModelessDialog = licenceInfo;
        mModelessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ImagesActivity.this.mModelessDialog = null;
                setMuteButton();
                onModelessDialogDismissed();
            }
        });

        mModelessDialog.setCanceledOnTouchOutside(false);
        mModelessDialog.setOwnerActivity(this);
        onModelessDialogShowing();
        mModelessDialog.show();
    }

    /**
     * Shows a loaded interstitial unless ads are removed or transition ads are off, then finishes
     * either way.
     */
    private void finishWithAd() {
        if (!mRemoveAds && mShowTransitionInterstitial) {
            // Check if an ad is already loaded.
            if (mInterstitial != null && mInterstitial.isLoaded()) {
                // Show the interstitial.
                mInterstitial.show();
            }
        }
        finishWithResult();
    }

    /**
     * Works out a target size from the wallpaper manager: a non-square desired size is replaced by
     * a suggested screen-sized one, and a non-positive size falls back to the screen metrics. It
     * then decodes, scales with "autofit", prepares and sets the bitmap, and shows error 9 on an
     * IOException.
     */
    public void setImageAsWallpaper() {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
        int wallpaperDesiredWidth = wallpaperManager.getDesiredMinimumWidth();
        int wallpaperDesiredHeight = wallpaperManager.getDesiredMinimumHeight();
        if (wallpaperDesiredWidth != wallpaperDesiredHeight) {
            wallpaperManager.setWallpaperOffsetSteps(1, 1);
            wallpaperManager.suggestDesiredDimensions(metrics.widthPixels, metrics.heightPixels);
            //check if we have something now
            wallpaperDesiredWidth = wallpaperManager.getDesiredMinimumWidth();
            wallpaperDesiredHeight = wallpaperManager.getDesiredMinimumHeight();
        }
        if (wallpaperDesiredWidth <= 0 || wallpaperDesiredHeight <= 0) {
            wallpaperDesiredWidth = metrics.widthPixels;
            wallpaperDesiredHeight = metrics.heightPixels;
        }

        Bitmap bitmap;
        if ((wallpaperDesiredWidth <= 0) || (wallpaperDesiredHeight <= 0)) {
            bitmap = MyUtilities.decodeSampledBitmapFromResourceMemOpt(
                    mContext,
                    mTracker,
                    getResources(),
                    getPhotoId(currentPosition), metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        } else
            bitmap = MyUtilities.decodeSampledBitmapFromResourceMemOpt(
                    mContext,
                    mTracker,
                    getResources(),
                    getPhotoId(currentPosition), wallpaperDesiredWidth, wallpaperDesiredHeight, Bitmap.Config.ARGB_8888);

        LibraryWallpaperBitmaps libraryWallpaperBitmaps = new LibraryWallpaperBitmaps();

        if ((bitmap != null) && (!bitmap.isRecycled())) {
            bitmap = libraryWallpaperBitmaps.prepareBitmap(
                    libraryWallpaperBitmaps.scaleBitmap(
                            bitmap,
                            "autofit",
                            wallpaperManager,
                            metrics,
                            wallpaperDesiredWidth,
                            wallpaperDesiredHeight),
                    wallpaperManager,
                    wallpaperDesiredWidth,
                    wallpaperDesiredHeight);

            if ((bitmap != null) && (!bitmap.isRecycled())) {
                try {
                    wallpaperManager.setBitmap(bitmap);
                    toastBottom(R.string.ringtoneSet, TOAST_TYPE_SUCCESS);
                } catch (IOException e) {
                    e.printStackTrace();
                    toastBottom(getString(R.string.ringtoneSetErrorOccurred) + " 9", TOAST_TYPE_ERROR);
                }
            }
        }
        // The final bitmap is recycled once it is set, and dismissing the dialog is wrapped in a
        // try so that a failure there does not end this method with an exception.
        if ((bitmap != null) && (!bitmap.isRecycled())) bitmap.recycle();
        try {
            currentDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps slot numbers 1 to 5 to their layout view ids; any other number gives 0.
     */
    private int getSoundSlotViewId(int soundSlot) {
        int id = 0;
        switch (soundSlot) {
            case 1:
                id = R.id.add_sound_1;
                break;
            case 2:
                id = R.id.add_sound_2;
                break;
            case 3:
                id = R.id.add_sound_3;
                break;
            case 4:
                id = R.id.add_sound_4;
                break;
            case 5:
                id = R.id.add_sound_5;
                break;
            default:
                break;
        }
        return id;
    }
}
