/*
 * Bound foreground service that plays the sound for a chosen position as a group of looped players
 * and runs a sleep timer and a slideshow timer. Activities bind through MusicBinder and call
 * start, loadMusic, volume and timer setters. loadMusic reads the per-position settings from
 * PlayersGroupSettings and rebuilds the player group only when its size or sound differs. A ticker
 * posted on a Handler every second counts both timers down and fades the volume over the last 15
 * seconds of the sleep timer. It also moves to the next enabled position when the slideshow timer
 * expires and broadcasts the state under BROADCAST_ACTION. When the sleep timer ends, the service
 * stores a close flag in shared preferences and stops itself.
 */
package com.mibera.whitenoise;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.medio.locale.LocaleManager;

import java.util.ArrayList;
import java.util.Arrays;

public class MusicService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /**
     * Action of the state broadcast sent on every tick; receivers must register for this exact
     * string.
     */
    public static final String BROADCAST_ACTION = "com.mibera.naturesound.broadcast";
    /**
     * Bound to the thread that creates the service, so the ticker runs there.
     */
    private final Handler handler = new Handler();
    private final IBinder binder = new MusicBinder();
    private AudioManager audioManager;
    private ArrayList<String> soundFiles;

    private GroupedAudioPlayers players = null;

    /**
     * Set when the sleep timer reaches its last second; on that same tick the ticker stops the
     * service.
     */
    private boolean closed = false;
    /**
     * Set when the slideshow timer expires with more than one enabled position; the ticker then
     * reloads at the new trackPosition.
     */
    private boolean next = false;
    private Intent broadcastIntent;
    /**
     * Seconds left on the sleep timer; the ticker counts it down only while it is above zero.
     */
    private int timer = ImagesActivity.TIMER_STATE_OFF;
    private int slideshowTimer = ImagesActivity.TIMER_STATE_OFF;
    /**
     * Value the slideshow timer is reset to after each switch.
     */
    private int slideshowTimerDefault = ImagesActivity.TIMER_STATE_OFF;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Every PendingIntent uses this same request code, so each new one replaces the previous one.
     */
    private int requestCode = 1000;
    private Intent activityIntent;
    private PendingIntent pendingIntent;

    private Tracker tracker = null;
    private MediaSessionCompat mediaSession = null;

    /**
     * Signed per-second volume change applied during the final 15-second fade.
     */
    private int volumeStep = 0;
    private int tickCount = 0;

    /**
     * Stays -1 until loadMusic is first called.
     */
    private int trackPosition = -1;
    /**
     * One entry per position; a value of 1 marks a position that takes part in the slideshow.
     */
    private ArrayList<Integer> playFlags = new ArrayList<>();

    private String language = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        // The saved language wraps the base context, so getString calls in this service, such as
        // the notification texts, use that locale.
        language = LocaleManager.getLanguage(newBase);
        super.attachBaseContext(LocaleManager.updateConfig(newBase, language));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (ImagesActivity.debug)
            Toast.makeText(getApplicationContext(), "service onCreate()", Toast.LENGTH_LONG).show();

        tracker = ((WhiteNoise) getApplication()).getTracker(WhiteNoise.TrackerName.APP_TRACKER);

        players = new GroupedAudioPlayers();

        broadcastIntent = new Intent(BROADCAST_ACTION);

        // Removing pending runs first makes sure only one ticker chain is scheduled.
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, 1000);

        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Focus changes are then delivered to onAudioFocusChange.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // Each name serves as both a drawable and a raw resource name; see getPhotoId and
        // getSoundId.
        soundFiles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.sound_files)));

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Must run during creation so the service holds a foreground notification before it starts
        // playing.
        showForegroundNotification();
    }

    public int getPhotoId(int pos) {
        // Returns 0 when no drawable has that name; the slideshow skips such positions.
        return getResources().getIdentifier(soundFiles.get(pos), "drawable", this.getPackageName());
    }

    public int getSoundId(int pos) {
        return getResources().getIdentifier(soundFiles.get(pos), "raw", this.getPackageName());
    }

    /**
     * Formats seconds as hours, minutes and seconds: for 3725, h=62, m=62%60=2, s=3725%60=5, then
     * h=62/60=1, giving "01:02:05s".
     */
    public static String timerToString(int timer) {
        int h = timer / 60;
        int m = h % 60;
        int s = timer % 60;
        h = h / 60;

        return String.format("%02d:%02d:%02ds", h, m, s);
    }

    private void showForegroundNotification() {

        // The channel is created only once; low importance with sound, lights and vibration off
        // keeps the ongoing notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel("WhiteNoiseChannel") == null) {

            NotificationChannel notificationChannel = new NotificationChannel("WhiteNoiseChannel", "MusicService", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("");
            notificationChannel.setSound(null, null);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        activityIntent = new Intent(this, ImagesActivity.class);
        activityIntent.putExtra("fromNotifi", true);
        activityIntent.putExtra("mPosition", 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activityIntent.putExtra(Settings.EXTRA_CHANNEL_ID, "WhiteNoiseChannel");
            activityIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        }

        // Creating and then cancelling an intent with FLAG_CANCEL_CURRENT drops any earlier one
        // under the same request code. The next line then builds a new one with the current
        // extras.
        pendingIntent = PendingIntent.getActivity(this, requestCode, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        pendingIntent.cancel();

        pendingIntent = PendingIntent.getActivity(this, requestCode, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder = new NotificationCompat.Builder(this, "WhiteNoiseChannel")
                .setContentTitle(getString(R.string.app_name))
                .setContentText("")
                .setTicker("Loading...")
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_LOW);

        // Versions before Lollipop get the launcher icon as the small icon. Newer ones use a
        // dedicated notification icon plus a large icon.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.icon_notification);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
            } else {
                // On Oreo and later, the media session token is needed by the MediaStyle set on
                // the notification below.
                mediaSession = new MediaSessionCompat(this, "MusicService");

                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_icon_notification))
                        .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setMediaSession(mediaSession.getSessionToken()).setShowCancelButton(false))
                        .setColor(Color.DKGRAY)
                        .setVisibility(Notification.VISIBILITY_PUBLIC);
            }
        }
        // loadMusic and the ticker reuse the same notification id, so their notify calls update
        // this one notification.
        startForeground(31071973, notificationBuilder.build());
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Every kind of focus loss pauses playback, including the one that would allow ducking;
        // only a gain resumes it. Other values are ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                players.start();
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                players.pause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                players.pause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                players.pause();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LocaleManager.updateConfig(this, newConfig);
    }

    public int getTimer() {
        return timer;
    }

    public void setTimer(int timer) {
        this.timer = timer;
    }

    public int getSlideshowTimer() {
        return slideshowTimer;
    }

    public void setSlideshowTimer(int slideshowTimer) {
        this.slideshowTimer = slideshowTimer;
        // The value is also kept as the default the ticker restores after each slideshow switch.
        slideshowTimerDefault = slideshowTimer;
    }

    public void resetSlideshowTimer() {
        // Restores the default only while the slideshow timer is still running and a nonzero
        // default exists.
        if (slideshowTimer != 0) {
            if (slideshowTimerDefault != 0) {
                slideshowTimer = slideshowTimerDefault;
            }
        }
    }

    public int getmPosition() {
        return trackPosition;
    }

    public void setTrackPosition(int newPos) {
        // Does nothing until the player group holds at least one player.
        if (players != null)
            if (players.size() > 0)
                players.setTrackPosition(0, newPos);
    }

    public void loadMusic(int pos) {
        trackPosition = pos;

        // Makes a tap on the notification open the activity at the position now loaded.
        activityIntent.removeExtra("mPosition");
        activityIntent.putExtra("mPosition", trackPosition);

        // Cancels the pending intent built with the old position before a new one is made with the
        // updated extra.
        PendingIntent.getActivity(this, requestCode, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT).cancel();

        pendingIntent = PendingIntent.getActivity(this, requestCode, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(pendingIntent);

        notificationManager.notify(31071973, notificationBuilder.build());

        PlayersGroupSettings tempPlayers = new PlayersGroupSettings(this);
        tempPlayers.loadPlayersSettings(trackPosition);

        // Rebuilds when the player count differs, or when the first player's soundPos is not the
        // requested position. Otherwise the existing players are kept and only their play flags
        // are synced.
        if (players.size() != tempPlayers.size() || (players.size() > 0 && players.get(0).soundPos != pos)) {
            players.release();
            for (int i = 0; i < tempPlayers.size(); i++)
                players.add(LoopedPlayer.create(this, tracker, tempPlayers.get(i).soundId, true),
                        tempPlayers.getScaledPlayerVolume(i),
                        tempPlayers.get(i).soundPos,
                        tempPlayers.get(i).play);
        } else {
            for (int i = 0; i < tempPlayers.size(); i++) {
                if (players.get(i).play != tempPlayers.get(i).play) {
                    players.get(i).play = tempPlayers.get(i).play;
                    // Switching a player off stops the players no longer wanted; switching one on
                    // only sets its flag here.
                    if (!players.get(i).play)
                        players.stopUnwantedPlayers();
                }
            }
        }
    }

    public void start(int pos, ArrayList<Integer> playFlags) {
        // Keeps the flags the ticker uses to choose the next slideshow position.
        this.playFlags = playFlags;

        // Loads settings only when the group is empty, so a later start resumes the current
        // players without re-reading them.
        if (players.size() == 0)
            loadMusic(pos);
        players.start();
    }

    public void reinit(int pos) {
        // Unlike start, this always reloads the settings for the position before playing.
        loadMusic(pos);
        players.start();
        players.updateVolume(0);
    }

    public void setMaxVolume() {
        players.setVolume(100);
    }

    public void setVolume(int playerId, int vol) {
        players.setVolume(playerId, vol);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        if (ImagesActivity.debug)
            Toast.makeText(getApplicationContext(), "service onBind()", Toast.LENGTH_LONG).show();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (ImagesActivity.debug)
            Toast.makeText(getApplicationContext(), "service onUnbind()", Toast.LENGTH_LONG).show();
        // Returning false means onRebind is not called when a client binds again.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A ticker run that is already executing sees this flag and returns without posting itself
        // again.
        destroyed = true;

        handler.removeCallbacks(ticker);

        players.release();

        audioManager.abandonAudioFocus(this);

        if (mediaSession != null)
            mediaSession.release();

        if (notificationManager != null) {
            notificationManager.cancelAll();
            notificationManager = null;
        }

        if (ImagesActivity.debug)
            Toast.makeText(getApplicationContext(), "service onDestroy()", Toast.LENGTH_LONG).show();
    }

    public void setCloseState() {

        // The commit is written synchronously, so the flag is stored before the service stops
        // itself in the ticker.
        SharedPreferences preferences = getSharedPreferences(MainActivity.PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("closedFromService", true);
        editor.commit();
    }

    public int getSecondsToEnd() {
        return players.getSecondsToEnd(0);
    }

    public int getTrackDuration() {
        return players.getTrackDuration(0);
    }

    /**
     * Checked at the top of each ticker run.
     */
    private boolean destroyed = false;

    // Runs once per second: counts down the sleep and slideshow timers and broadcasts the state
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (destroyed)
                return;

            tickCount++;

            // Always true: tickCount is reset to 0 at the end of every run, so each run increments
            // it to 1.
            if (tickCount == 1) {
                // Sets up the fade: with a maximum player volume of 90, the step is 90 / -15 = -6,
                // bringing the volume to 0 over the next 15 ticks.
                if (timer == 15) {
                    volumeStep = players.getMaxPlayerVolume() / -15;
                    players.updateVolume(0);
                }
                // Applies the step on each of the last 15 seconds, from 15 down to 1.
                if (timer <= 15 && timer > 0) {
                    players.updateVolume(volumeStep);
                }

                // On the last second, playback stops and the close is handled further down in this
                // same run.
                if (timer == 1) {
                    players.stop();
                    closed = true;
                }

                if (timer > 0)
                    timer--;

                // Counts the positions whose flag is 1. With more than one, it advances to the
                // next position that is enabled and has both a drawable and a raw resource. With
                // flags [1,0,1] at position 2, (2+1)%3 = 0 is enabled, so the position becomes 0.
                // With only one enabled position, the timer is restarted instead.
                if (slideshowTimer == 1) {
                    if (playFlags != null) {

                        int playerCount = 0;
                        for (int i = 0; i < playFlags.size(); i++) {
                            if (playFlags.get(i) == 1)
                                playerCount++;
                        }

                        if (playerCount > 1) {
                            next = true;
                            trackPosition = (trackPosition + 1) % playFlags.size();
                            while (getPhotoId(trackPosition) == 0 || getSoundId(trackPosition) == 0 || playFlags.get(trackPosition) == 0)
                                trackPosition = (trackPosition + 1) % playFlags.size();
                        } else {
                            next = false;
                            slideshowTimer = slideshowTimerDefault;
                        }
                    }
                }

                if (slideshowTimer > 0)
                    slideshowTimer--;
            }

            // The state goes out on every tick, with both timers formatted by timerToString.
            broadcastIntent.putExtra("mPos", trackPosition);
            broadcastIntent.putExtra("timer", timerToString(timer));
            broadcastIntent.putExtra("slideshowTimer", timerToString(slideshowTimer));
            broadcastIntent.putExtra("next", next);
            broadcastIntent.putExtra("close", closed);
            sendBroadcast(broadcastIntent);

            if (tickCount == 1) {
                // While not closing, the notification shows the time left or a tap prompt. On
                // close, it writes the preference flag, removes the notification and stops the
                // service.
                if (!closed) {
                    if (timer > 0) {
                        notificationBuilder.setContentText(getString(R.string.notifyTimeToClose) + " " + timerToString(timer));
                    } else {
                        notificationBuilder.setContentText(getString(R.string.clickToOpen));
                    }
                    notificationManager.notify(31071973, notificationBuilder.build());
                } else {
                    setCloseState();
                    stopForeground(true);
                    stopSelf();
                }

                // Starts playback at the new position, then clears the switch and restarts the
                // slideshow countdown.
                if (next) {
                    reinit(trackPosition);

                    next = false;
                    slideshowTimer = slideshowTimerDefault;
                }
            }

            // Modulo 1 always yields 0.
            tickCount = tickCount % 1;
            // Schedules the next run one second later.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the system kills the service, it is not recreated.
        return START_NOT_STICKY;
    }

    public class MusicBinder extends Binder {
        /**
         * Gives clients in the same process direct access to the service instance.
         */
        MusicService getService() {
            return MusicService.this;
        }
    }
}
