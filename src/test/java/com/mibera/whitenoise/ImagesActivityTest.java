/*
 * Tests the sound screen together with MusicService under Robolectric. Each test creates the
 * service first and registers its binder, so the activity's bindService reaches it, then opens
 * ImagesActivity with the extras the home screen uses and drives its views. Audio is checked
 * through PcmTrack, which counts PCM samples and records gain per AudioTrack from the decoding
 * threads. Those threads run in real time, so waits poll with Thread.sleep. The static maps are
 * cleared before each test and the service is destroyed after it.
 */
package com.mibera.whitenoise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The sound screen (ImagesActivity) with MusicService playing its looped Ogg sounds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImagesActivityTest.PcmTrack.class)
public class ImagesActivityTest {

    /** Samples in one of the res/raw sounds: 3 s of 22050 Hz mono. */
    private static final int FILE_SAMPLES = 3 * 22050;

    /** Records the PCM and the gain that reach each AudioTrack (the framework's shadow drops both). */
    @Implements(AudioTrack.class)
    public static class PcmTrack extends ShadowAudioTrack {
        /**
         * Keyed by track instance, so the map's size counts the tracks that received PCM. The maps
         * are concurrent because decoding threads write while the test thread reads.
         */
        static final Map<AudioTrack, AtomicInteger> PCM = new ConcurrentHashMap<>();
        static final Map<AudioTrack, Float> GAIN = new ConcurrentHashMap<>();
        /**
         * Records each thread that wrote PCM, so a test can prove that only one decoding thread is
         * feeding the track.
         */
        static final Set<Thread> WRITERS = ConcurrentHashMap.newKeySet();
        @RealObject AudioTrack track;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            PCM.computeIfAbsent(track, t -> new AtomicInteger()).addAndGet(size);
            WRITERS.add(Thread.currentThread());
            pause(2); // a little of the blocking a real track does
            return size;
        }

        @Implementation
        protected void native_setVolume(float left, float right) {
            // Only the left gain is kept, and the tests compare that single value.
            GAIN.put(track, left);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests seed and check keys such as Like_size, PlayerVolume and "<sound>_Vol_<player>" in
     * this private preference file.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("NSpreferences", Context.MODE_PRIVATE);
    private ServiceController<MusicService> sc;
    private ActivityController<ImagesActivity> ac;

    @Before
    public void setUp() {
        PcmTrack.PCM.clear();
        PcmTrack.GAIN.clear();
        PcmTrack.WRITERS.clear();
    }

    @After
    public void tearDown() {
        // sc is set only when a test has called service().
        if (sc != null) sc.destroy();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as service connections and posted UI
        // work, before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Real time (SystemClock.sleep only moves Robolectric's clock), for the decoding threads. */
    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        // Polls up to 800 times at 25 ms, about 20 s. The final assert checks the condition once
        // more, so a failure names what was awaited.
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) pause(25);
        assertTrue(what, condition.getAsBoolean());
    }

    /** The host's part: the service exists and its binder answers bindService. */
    private MusicService service() {
        if (sc == null) {
            // The service is created but not started. Its onBind binder is registered for the
            // MusicService component, and later calls return the same instance.
            sc = Robolectric.buildService(MusicService.class).create();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, MusicService.class), sc.get().onBind(new Intent()));
        }
        return sc.get();
    }

    private ImagesActivity open(Intent intent) {
        service();
        // service() runs first so the bind made during setup finds a binder; idle then delivers
        // the connection.
        ac = Robolectric.buildActivity(ImagesActivity.class, intent).setup();
        idle();
        return ac.get();
    }

    /** As MainActivity.startImagesActivity starts the screen. */
    private ImagesActivity open(int type, int position) {
        return open(new Intent(app, ImagesActivity.class).putExtra("type", (byte) type).putExtra("mPosition", position));
    }

    private GroupedAudioPlayers players() {
        // players is a private field of the service, so it is read by reflection.
        return ReflectionHelpers.getField(sc.get(), "players");
    }

    private boolean playing(int player) {
        return players().get(player).audioPlayer.isPlaying();
    }

    private static void swipe(View view, float fromX, float toX) {
        // The swipe covers 200 px in 60 ms, about 3300 px/s, while y drifts only 20 px, which
        // makes it a horizontal fling.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 310, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, 320, 0));
        idle();
    }

    /** Moves a seekbar as a user does: progress changes, then the finger lifts. */
    private static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // setProgress reports the change as not coming from the user, so the stop-tracking
        // callback is called as a lifted finger would.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
    }

    private int mainLikeButtonResId(MainActivity main) {
        // The resource the home screen's like button background came from shows which drawable it
        // chose.
        return shadowOf(main.findViewById(R.id.button_like).getBackground()).getCreatedFromResId();
    }

    @Test
    public void opensAtThePositionWithItsPictureAndTitle() {
        // Type 0 at position 2; the assertions below tie position 2 to brown noise.
        ImagesActivity a = open(0, 2);

        Drawable shown = ((ImageView) ((ImageSwitcher) a.findViewById(R.id.imageSwitcher)).getCurrentView()).getDrawable();
        assertTrue(shown instanceof RecyclingBitmapDrawable);
        Bitmap bitmap = ((RecyclingBitmapDrawable) shown).getBitmap();
        assertFalse(bitmap.isRecycled());
        assertEquals(R.drawable.brown_noise, shadowOf(bitmap).getCreatedFromResId());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(a.getResources(), R.drawable.brown_noise, size);
        // Comparing with the resource's bounds shows the bitmap was decoded at full size, not
        // downsampled.
        assertEquals(size.outWidth, bitmap.getWidth());
        assertEquals(size.outHeight, bitmap.getHeight());
        TextView title = (TextView) ((TextSwitcher) a.findViewById(R.id.textSwitcher)).getCurrentView();
        assertEquals(a.getString(R.string.app_name), title.getText().toString());
        assertEquals(2, sc.get().getmPosition());
    }

    private static void controls(View v, List<View> out) {
        // Invisible views and their whole subtrees are skipped. Clickable views and seekbars are
        // collected.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v.isClickable() || v instanceof SeekBar) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) controls(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheSideButtonsAndArrowsCoverNoOtherControl() {
        ImagesActivity a = open(0, 3); // three extra slots
        List<View> all = new ArrayList<>();
        controls(a.getWindow().getDecorView(), all);
        for (int id : new int[] {R.id.minimize, R.id.ringtone, R.id.buttonInfo, R.id.previous, R.id.next}) {
            View control = a.findViewById(id);
            Rect r = new Rect();
            // getGlobalVisibleRect returns false for a control that is off screen or clipped away,
            // so each side control must also be visible.
            assertTrue(control.getGlobalVisibleRect(r));
            for (View other : all) {
                Rect o = new Rect();
                other.getGlobalVisibleRect(o);
                // Rect.intersects needs overlap of positive area, so controls whose edges only
                // touch still pass.
                assertTrue(a.getResources().getResourceEntryName(id) + " " + r + " covers " + other + " " + o,
                        other == control || !Rect.intersects(r, o));
            }
        }
    }

    @Test
    public void buttonsAndSwipesVisitOnlyLikedSoundsAndWrap() {
        // Stores the liked list as a size plus indexed entries: sounds 1 and 3.
        prefs.edit().putInt("Like_size", 2).putInt("Like_0", 1).putInt("Like_1", 3).commit();
        // With type 99 the test expects only liked positions. From 1, previous wraps to 3 because
        // only two sounds are liked, and next comes back to 1.
        ImagesActivity a = open(99, 1);
        View pictures = a.findViewById(R.id.imageSwitcher);

        a.findViewById(R.id.previous).performClick();
        assertEquals(3, service().getmPosition());
        a.findViewById(R.id.next).performClick();
        assertEquals(1, service().getmPosition());
        swipe(pictures, 100, 300); // to the right: previous
        assertEquals(3, service().getmPosition());
        swipe(pictures, 300, 100); // to the left: next
        assertEquals(1, service().getmPosition());
        // Position 1 is liked, so the like toggle shows checked.
        assertTrue(((ToggleButton) a.findViewById(R.id.like)).isChecked());
    }

    @Test
    public void servicePlaysTheMainSoundAndSwitchedOnExtrasInALoop() {
        // "<sound>_Ply_<player>": switches on extra player 1 of sound 2 before the screen opens.
        prefs.edit().putBoolean("2_Ply_1", true).commit();
        open(0, 2); // brown noise: extras thunder and wind

        // Three players: the main sound plus two extras. Only player 2, which was never switched
        // on, stays silent.
        assertEquals(3, players().size());
        assertTrue(playing(0));
        assertTrue(playing(1));
        assertFalse(playing(2));
        // Each playing player has its own track, which keeps getting PCM past the end of its file.
        waitFor("two looping tracks", () -> PcmTrack.PCM.size() == 2
                && PcmTrack.PCM.values().stream().allMatch(n -> n.get() > 2 * FILE_SAMPLES));
    }

    @Test
    public void extraSlotSwitchesItsPlayerAndVolumeRememberedPerSound() {
        ImagesActivity a = open(0, 2);
        View slot = a.findViewById(R.id.add_sound_1);
        ToggleButton button = slot.findViewById(R.id.add_sound_button);
        assertTrue(button.isChecked()); // checked = extra off
        assertFalse(playing(1));

        button.performClick();
        assertTrue(playing(1));
        assertFalse(button.isChecked());
        // The drag to 25 reaches the player and is stored along with the on flag, under keys for
        // sound 2, player 1.
        drag(slot.findViewById(R.id.add_sound_seekbar), 25);
        assertEquals(25, players().get(1).iVolume);
        assertTrue(prefs.getBoolean("2_Ply_1", false));
        assertEquals(25, prefs.getInt("2_Vol_1", -1));

        // The old screen is stopped and a new one opens against the same service; its slot state
        // can only come from the stored keys.
        ac.pause().stop();
        ImagesActivity again = open(0, 2);
        View slotAgain = again.findViewById(R.id.add_sound_1);
        assertFalse(((ToggleButton) slotAgain.findViewById(R.id.add_sound_button)).isChecked());
        assertEquals(25, ((SeekBar) slotAgain.findViewById(R.id.add_sound_seekbar)).getProgress());

        ((ToggleButton) slotAgain.findViewById(R.id.add_sound_button)).performClick();
        // The second click switches the extra off and stores false.
        assertFalse(playing(1));
        assertFalse(prefs.getBoolean("2_Ply_1", true));
    }

    @Test
    public void volumeBoxRowsSetThePlayersVolume() {
        ImagesActivity a = open(0, 2);
        // The mute button opens the volume box.
        a.findViewById(R.id.mute).performClick();

        assertEquals(View.VISIBLE, a.findViewById(R.id.volume_control_box).getVisibility());
        int[] rows = {R.id.player_volume_box0, R.id.player_volume_box1, R.id.player_volume_box2,
                R.id.player_volume_box3, R.id.player_volume_box4, R.id.player_volume_box5};
        for (int i = 0; i < rows.length; i++)
            assertEquals("row " + i, i < 3 ? View.VISIBLE : View.GONE, a.findViewById(rows[i]).getVisibility());
        // Row 1 drives player 1, and its value is stored under the sound 2, player 1 key.
        drag(a.findViewById(rows[1]).findViewById(R.id.player_volume_control), 30);
        assertEquals(30, players().get(1).iVolume);
        assertEquals(30, prefs.getInt("2_Vol_1", -1));
    }

    @Test
    public void likeAndUnlikeAreStoredAndShownOnTheHomeScreen() {
        ImagesActivity a = open(0, 2);
        ToggleButton like = a.findViewById(R.id.like);

        // Liking adds the sound at position 2 as entry 0 and sets the size to 1.
        like.performClick();
        assertTrue(like.isChecked());
        assertEquals(1, prefs.getInt("Like_size", 0));
        assertEquals(2, prefs.getInt("Like_0", -1));
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(R.drawable.button_like, mainLikeButtonResId(home.get()));

        // The home screen is paused before the unlike; the empty drawable is checked only after it
        // resumes.
        home.pause();
        like.performClick();
        assertFalse(like.isChecked());
        assertEquals(0, prefs.getInt("Like_size", -1));
        home.resume();
        assertEquals(R.drawable.button_like_empty, mainLikeButtonResId(home.get()));
    }

    @Test
    public void pauseStopsTheServiceAndPlayBindsItAgain() {
        ImagesActivity a = open(0, 2);
        View playPause = a.findViewById(R.id.playpause);
        // Cleared so the start check below sees only the start from the second click.
        shadowOf(app).clearStartedServices();

        playPause.performClick();
        // The first click stops and unbinds the service and disables the timer and slideshow
        // buttons.
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());
        assertFalse(a.findViewById(R.id.settimer).isEnabled());
        assertFalse(a.findViewById(R.id.slideshow).isEnabled());

        playPause.performClick();
        idle();
        // The second click starts the service and binds it again with exactly one connection, and
        // re-enables both buttons.
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(a.findViewById(R.id.settimer).isEnabled());
        assertTrue(a.findViewById(R.id.slideshow).isEnabled());
    }

    @Test
    public void minimizeKeepsPlayingWithANotificationThatReopensTheCurrentSound() {
        ImagesActivity a = open(0, 2);
        // next moves from 2 to 3, so the notification must reopen position 3.
        a.findViewById(R.id.next).performClick();
        a.findViewById(R.id.minimize).performClick();

        // Minimize sends the user to the home screen through ACTION_MAIN with CATEGORY_HOME.
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        ac.pause().stop();
        // After the screen stops, the service stays in the foreground with a notification and the
        // main player keeps playing.
        assertFalse(shadowOf(sc.get()).isForegroundStopped());
        assertNotNull(shadowOf(sc.get()).getLastForegroundNotification());
        assertTrue(playing(0));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content intent targets ImagesActivity with the current position, not
        // the one the screen first opened with.
        Intent reopen = shadowOf(shadowOf(nm).getNotification(31071973).contentIntent).getSavedIntent();
        assertEquals(ImagesActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals(3, reopen.getIntExtra("mPosition", -1));
    }

    @Test
    public void pauseGivesTheLockScreenThePicture() {
        ImagesActivity a = open(0, 2);
        // Only pausing the screen is needed for the client to be registered and given the picture.
        ac.pause();

        // RemoteControlClient shows nothing publicly: its session (set when the AudioManager registers
        // it) and the artwork the metadata editor applied are read from its fields.
        Object client = a.remoteControl.getActualRemoteControlClientObject();
        assertNotNull(ReflectionHelpers.getField(client, "mSession"));
        Bitmap artwork = ReflectionHelpers.getField(client, "mOriginalArtwork");
        assertEquals(R.drawable.brown_noise, shadowOf(artwork).getCreatedFromResId());
        // The artwork is the brown noise picture, kept as RGB_565 and not recycled after it was
        // handed over.
        assertEquals(Bitmap.Config.RGB_565, artwork.getConfig());
        assertFalse(artwork.isRecycled());
    }

    @Test
    public void licenceInfoShowsTheLicenceAndOkClosesIt() {
        ImagesActivity a = open(0, 2);
        a.findViewById(R.id.buttonInfo).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(R.string.add_sounds_licences),
                ((TextView) dialog.findViewById(R.id.licence_txt1)).getText().toString());
        dialog.findViewById(R.id.licenceOK).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backStopsTheServiceAndReturnsPlayerZerosVolume() {
        // The stored main volume 70 is expected back in the result.
        prefs.edit().putInt("PlayerVolume", 70).commit();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // The test reuses the exact intent the home screen started for a result.
        home.get().findViewById(R.id.button_zwierzeta).performClick();
        Intent started = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        ImagesActivity a = open(started);

        // Back finishes the screen, stops the service and returns RESULT_OK with playerVolume 70.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(ImagesActivity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(70, result.getIntExtra("playerVolume", -1));
    }

    @Test
    public void savedStateBringsBackThePositionAndPlayerVolume() {
        open(0, 2).findViewById(R.id.next).performClick(); // rain, with three extras
        android.os.Bundle saved = new android.os.Bundle();
        ac.saveInstanceState(saved);
        // The main volume was never changed, so the saved value is 100.
        assertEquals(100, saved.getInt("playerVolume"));

        ImagesActivity restored = Robolectric.buildActivity(ImagesActivity.class,
                new Intent(app, ImagesActivity.class).putExtra("mPosition", 0)).create(saved).get();
        assertEquals(View.VISIBLE, restored.findViewById(R.id.add_sound_3).getVisibility());
    }

    @Test
    public void audioFocusLossPausesAndGainResumes() {
        open(0, 0); // white noise alone
        MusicService s = sc.get();
        // Waits until decoding has started writing before the focus changes.
        waitFor("PCM", () -> !PcmTrack.PCM.isEmpty());

        s.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(playing(0));
        s.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN); // at once, as after a short notification
        assertTrue(playing(0));
        // After the immediate regain, the writers are counted afresh. With 300 ms more, exactly
        // one thread must be writing, so resuming did not start a second decoder beside the first.
        PcmTrack.WRITERS.clear();
        waitFor("PCM again", () -> !PcmTrack.WRITERS.isEmpty());
        pause(300);
        assertEquals("one decoding thread", 1, PcmTrack.WRITERS.size());

        s.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS); // another app plays for good
        assertFalse(playing(0));
    }

    @Test
    public void mediaPlayerLoopStartsAgainAfterItsSlotWasSwitchedOff() {
        // ShadowMediaPlayer needs media info for every source: 3000 ms long with no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The false flag gives the MediaPlayer-backed kind, as the reflected MediaPlayer field
        // below shows.
        LoopedPlayer looped = LoopedPlayer.create(app, null, R.raw.wind, false);
        // A call in a state that a device refuses throws, as there.
        shadowOf((MediaPlayer) ReflectionHelpers.getField(looped, "player"))
                .setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        GroupedAudioPlayers g = new GroupedAudioPlayers();
        g.add(looped, 100, 2, true);
        g.start();
        assertTrue(g.get(0).audioPlayer.isPlaying());
        // The slot is switched off by its flag and stopUnwantedPlayers, then started again. Under
        // ASSERT, any call made in a refused state fails the test.
        g.get(0).play = false;
        g.stopUnwantedPlayers();
        assertFalse(g.get(0).audioPlayer.isPlaying());
        g.get(0).play = true;
        g.start();
        assertTrue(g.get(0).audioPlayer.isPlaying());
        g.release();
    }

    @Test
    public void groupSettingsParseThePairsWithStoredOverridesAndScaleByTheMainVolume() {
        // Main volume 50, plus an override of volume 80 and an on flag for player 2 of sound 3.
        prefs.edit().putInt("PlayerVolume", 50).putInt("3_Vol_2", 80).putBoolean("3_Ply_2", true).commit();
        PlayersGroupSettings g = new PlayersGroupSettings(app);

        assertTrue(g.loadPlayersSettings(3)); // rain: "0, 60, 1, 40, 2, 30"
        int[][] expected = { // soundPos, raw id, volume, scaled volume, play
                {3, R.raw.rain, 50, 50, 1}, {0, R.raw.thunder, 60, 30, 0}, {1, R.raw.birds, 80, 40, 1}, {2, R.raw.wind, 30, 15, 0}};
        assertEquals(expected.length, g.size());
        for (int i = 0; i < expected.length; i++) {
            PlayersGroupSettings.SoundPlayerHolder p = g.get(i);
            assertArrayEquals("player " + i, expected[i],
                    new int[]{p.soundPos, p.soundId, p.soundVol, g.getScaledPlayerVolume(i), p.play ? 1 : 0});
        }
        // The settings are emptied before each load, so size counts only the sound just loaded.
        g.removeAllPlayers();
        assertTrue(g.loadPlayersSettings(0)); // white noise: no extras
        assertEquals(1, g.size());
        g.removeAllPlayers();
        // Position 4 is past the last sound, so the load reports false and adds nothing.
        assertFalse(g.loadPlayersSettings(4)); // past the sounds
        assertEquals(0, g.size());
    }

    @Test
    public void groupVolumeIsClampedAndFollowsTheLogCurveOnTheTrack() {
        GroupedAudioPlayers g = new GroupedAudioPlayers();
        // The true flag gives the AudioTrack-backed kind, whose gain PcmTrack records.
        g.add(LoopedPlayer.create(app, null, R.raw.white_noise, true), 100, 0, true);
        g.start();
        try {
            // A gain appears once the decoding thread has created its track.
            waitFor("a track", () -> !PcmTrack.GAIN.isEmpty());
            AudioTrack track = PcmTrack.GAIN.keySet().iterator().next();
            // Inputs are clamped to 0..100 (130 -> 100, -5 -> 0). 50 gives 1 - 3.912 / 4.605 ≈
            // 0.1505, and 90 gives 1 - ln 10 / ln 100 = 0.5.
            int[] volumes = {50, 90, 130, -5};
            int[] stored = {50, 90, 100, 0};
            float[] gains = {0.1505f, 0.5f, 1f, 0f}; // 1 - ln(100 - v) / ln(100)
            for (int i = 0; i < volumes.length; i++) {
                g.setVolume(0, volumes[i]);
                assertEquals(stored[i], g.get(0).iVolume);
                assertEquals("volume " + volumes[i], gains[i], PcmTrack.GAIN.get(track), 0.001f);
            }
            g.setVolume(40); // every player
            // 40 gives 1 - ln 60 / ln 100 ≈ 1 - 0.889 = 0.1109.
            assertEquals(0.1109f, PcmTrack.GAIN.get(track), 0.001f);
        } finally {
            // Releases the players in finally, so the track is released even when an assertion
            // fails.
            g.release();
        }
    }
}
