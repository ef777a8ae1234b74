/*
 * Drives the sound screen and MusicService together under Robolectric. Each test builds the
 * service, routes the screen's bind to it, starts ImagesActivity from an intent, and sets a timer
 * through the time-picker dialog. It then advances the main looper's clock second by second to see
 * what the ticker did. Results are read from the service's getters, the on-screen text views, the
 * posted notification and the shared preferences file, and player volume is read through
 * reflection.
 */
package com.mibera.whitenoise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.shawnlin.numberpicker.NumberPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.time.Duration;

/** Sleep timer and slideshow timer of the sound screen, run by MusicService's one-second ticker. */
@RunWith(RobolectricTestRunner.class)
public class TimersTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * sc, ac and a are filled in by open and shared by every helper, so a test must call open
     * before it uses any of them.
     */
    private ServiceController<MusicService> sc;
    private ActivityController<ImagesActivity> ac;
    private ImagesActivity a;

    @After
    public void tearDown() {
        // Only open sets sc, so the null check covers a test that never reaches it; destroying the
        // service here means the next test builds a fresh one.
        if (sc != null) sc.destroy();
    }

    /** The host's part: the service exists and answers the screen's bind; the screen starts from the intent. */
    private ImagesActivity open(Intent intent) {
        sc = Robolectric.buildService(MusicService.class).create();
        // Registering the service's binder before setup() means any bind the screen makes while it
        // is created and resumed gets this same service instance, which the tests then inspect
        // through sc.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), sc.get().onBind(new Intent()));
        ac = Robolectric.buildActivity(ImagesActivity.class, intent).setup();
        // idle(0) runs main-looper work that is already due without moving the clock, so work
        // posted during startup has run before the test goes on.
        idle(0);
        return a = ac.get();
    }

    private Intent screen(int type, int pos) {
        // The type extra is put as a byte, so the int argument is cast; mPosition is the starting
        // sound index.
        return new Intent(app, ImagesActivity.class).putExtra("type", (byte) type).putExtra("mPosition", pos);
    }

    private static void idle(int seconds) {
        // Moves the main looper's clock forward by whole seconds and runs every task that falls
        // due, so with a one-second ticker idle(n) stands for n ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Call this only while that timer is off: in
     * zeroTimeChangesNothingAndSwitchingOffRestoresVolume, a click on a running timer's button
     * switches it off instead.
     */
    private void pickTime(int button, int hours, int minutes) {
        a.findViewById(button).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // getLatestDialog returns the most recently shown dialog, so the instanceof check makes
        // sure the click opened the picker and not some other dialog.
        assertTrue(d instanceof MyTimePickerDialog);
        ((NumberPicker) d.findViewById(R.id.number_picker_hr)).setValue(hours);
        ((NumberPicker) d.findViewById(R.id.number_picker_min)).setValue(minutes);
        d.findViewById(R.id.promptDlgButtonSet).performClick();
        assertFalse(d.isShowing());
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((ToggleButton) a.findViewById(id)).isChecked();
    }

    private SharedPreferences prefs() {
        // The tests use this file both to seed likes and to read the closedFromService flag that
        // the sleep timer writes when it closes the screen.
        return app.getSharedPreferences("NSpreferences", Context.MODE_PRIVATE);
    }

    private void like(int... positions) {
        // Writes the like list as Like_size followed by Like_0 to Like_(n-1); for example, like(3,
        // 1) stores Like_size=2, Like_0=3 and Like_1=1. commit writes synchronously, so the values
        // are in place before open starts the screen.
        SharedPreferences.Editor e = prefs().edit().putInt("Like_size", positions.length);
        for (int i = 0; i < positions.length; i++) e.putInt("Like_" + i, positions[i]);
        e.commit();
    }

    /** The service's players (no public view of their volume or state exists). */
    private GroupedAudioPlayers.AudioPlayerHolder player(int i) throws Exception {
        // Reads the private players field of the live service instance; if that field is renamed
        // in MusicService, getDeclaredField throws NoSuchFieldException.
        Field f = MusicService.class.getDeclaredField("players");
        f.setAccessible(true);
        return ((GroupedAudioPlayers) f.get(sc.get())).get(i);
    }

    private CharSequence notificationText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification by the id the service posts under; if nothing is posted with
        // that id, getNotification gives null and this line throws.
        return shadowOf(nm).getNotification(31071973).extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void sleepTimerCountsDownOnScreenAndInNotification() {
        open(screen(0, 0));
        pickTime(R.id.settimer, 1, 2);
        assertTrue(checked(R.id.settimer));
        // 1 h 2 min = 3600 + 120 = 3720 seconds, which getTimer reports right after Set.
        assertEquals(3720, sc.get().getTimer());

        idle(2);
        // After two ticks, 3720 - 2 = 3718 s remain, shown as 01:01:58s both on screen and after
        // the notification's prefix.
        assertEquals("01:01:58s", text(R.id.timerView));
        assertEquals(app.getString(R.string.notifyTimeToClose) + " 01:01:58s", notificationText());
    }

    @Test
    public void sleepTimerFadesOutStopsAndClosesTheScreen() throws Exception {
        // The screen is opened from MainActivity so that it runs for a result, which lets the test
        // check the result code and extras at the end.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.button_zwierzeta).performClick();
        // The intent MainActivity actually built for this button is captured and passed to open,
        // so the screen gets that button's real extras rather than the ones screen() would make.
        Intent started = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        main.pause().stop();
        open(started);
        pickTime(R.id.settimer, 0, 1);

        idle(45);
        // After 45 ticks of a 60 s timer, 15 s remain and the volume is still full; fading starts
        // on the next tick.
        assertEquals("00:00:15s", text(R.id.timerView));
        assertEquals(100, player(0).iVolume);
        idle(1);
        // From here each tick lowers the volume by 6 (100, 94, 88). This matches zeroTime...:
        // after 50 ticks, 5 fade ticks × 6 = 30 gives 70.
        assertEquals(94, player(0).iVolume);
        idle(1);
        assertEquals(88, player(0).iVolume);
        assertTrue(player(0).audioPlayer.isPlaying());

        // 13 more ticks bring the total to 60 s: playback stops, the service stops itself and the
        // screen finishes with RESULT_OK.
        idle(13);
        assertFalse(player(0).audioPlayer.isPlaying());
        assertTrue(shadowOf(sc.get()).isStoppedBySelf());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result carries 100, not the faded level, so the caller gets back the volume from
        // before the fade.
        assertEquals(100, shadowOf(a).getResultIntent().getIntExtra("playerVolume", -1));
        assertTrue(prefs().getBoolean("closedFromService", false));

        main.restart().start().resume();
        // The default here is true, so the flag must actually be written as false when
        // MainActivity returns; merely removing the key would fail this check.
        assertFalse(prefs().getBoolean("closedFromService", true));
    }

    @Test
    public void sleepTimerEndingInBackgroundClosesTheScreenWhenItReturns() {
        open(screen(0, 0));
        pickTime(R.id.settimer, 0, 1);
        ac.pause().stop();
        // While the screen is stopped, the timer still runs out after 60 ticks: the flag is
        // written, but the screen does not finish yet.
        idle(60);
        assertTrue(prefs().getBoolean("closedFromService", false));
        assertFalse(a.isFinishing());

        // Only when the screen returns to the foreground does it act on the flag and finish with
        // RESULT_OK.
        ac.restart().start().resume();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void zeroTimeChangesNothingAndSwitchingOffRestoresVolume() throws Exception {
        open(screen(0, 0));
        // 0 h 0 min is refused: the toggle stays off and no timer is set.
        pickTime(R.id.settimer, 0, 0);
        assertFalse(checked(R.id.settimer));
        assertEquals(0, sc.get().getTimer());

        pickTime(R.id.settimer, 0, 1);
        idle(50);
        assertEquals(70, player(0).iVolume);
        // Clicking the running toggle mid-fade switches the timer off at once, shows a toast and
        // restores full volume.
        a.findViewById(R.id.settimer).performClick();
        assertEquals(app.getString(R.string.timerOff), ShadowToast.getTextOfLatestToast());
        assertFalse(checked(R.id.settimer));
        assertEquals(0, sc.get().getTimer());
        assertEquals(100, player(0).iVolume);

        // 15 more ticks pass the point where the old timer would have ended: nothing stops, and
        // the readout and notification go back to their idle values.
        idle(15);
        assertTrue(player(0).audioPlayer.isPlaying());
        assertEquals(100, player(0).iVolume);
        assertFalse(a.isFinishing());
        assertEquals("00:00:00s", text(R.id.timerView));
        assertEquals(app.getString(R.string.clickToOpen), notificationText());
    }

    @Test
    public void slideshowMovesToNextSoundEachIntervalUntilSwitchedOff() throws Exception {
        // Only sound 1 is liked and the screen opens on sound 0, so the like toggle and
        // add_sound_1 start off; both are expected to turn on after the move to 1.
        like(1);
        open(screen(0, 0));
        assertFalse(checked(R.id.like));
        assertEquals(View.GONE, a.findViewById(R.id.add_sound_1).getVisibility());
        pickTime(R.id.slideshow, 0, 1);
        assertEquals(app.getString(R.string.slideshow_start), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.slideshowTimerBar).getVisibility());

        // After 59 ticks the position is still 0. The switch comes on the 60th tick, and the 61st
        // already counts down the next interval, which is why the readout below shows 00:00:59s.
        idle(59);
        assertEquals(0, sc.get().getmPosition());
        idle(2);
        assertEquals(1, sc.get().getmPosition());
        assertEquals(1, player(0).soundPos);
        assertTrue(player(0).audioPlayer.isPlaying());
        ImageView shown = (ImageView) ((ImageSwitcher) a.findViewById(R.id.imageSwitcher)).getCurrentView();
        // The image shown is identified by the resource its bitmap was decoded from; for position
        // 1 that is pink_noise.
        assertEquals(R.drawable.pink_noise,
                shadowOf(((BitmapDrawable) shown.getDrawable()).getBitmap()).getCreatedFromResId());
        assertTrue(checked(R.id.like));
        assertEquals(View.VISIBLE, a.findViewById(R.id.add_sound_1).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.add_sound_2).getVisibility());
        assertEquals("00:00:59s", text(R.id.slideshowTimerView));

        // Clicking the running slideshow toggle stops it with a toast; 120 further ticks then
        // leave the position and playback unchanged.
        a.findViewById(R.id.slideshow).performClick();
        assertEquals(app.getString(R.string.slideshow_stop), ShadowToast.getTextOfLatestToast());
        assertEquals(0, sc.get().getSlideshowTimer());
        assertEquals(View.GONE, a.findViewById(R.id.slideshowTimerBar).getVisibility());
        idle(120);
        assertEquals(1, sc.get().getmPosition());
        assertTrue(player(0).audioPlayer.isPlaying());
    }

    @Test
    public void slideshowSkipsDisabledSoundsAndWrapsAround() {
        like(3, 1);
        // With type 99 and likes {3, 1}, the screen opens on position 1 even though mPosition is
        // 0.
        open(screen(99, 0));
        assertEquals(1, sc.get().getmPosition());
        pickTime(R.id.slideshow, 0, 1);
        // Each 60-tick interval moves to the next liked position, from 1 to 3, and then wraps back
        // to 1.
        idle(60);
        assertEquals(3, sc.get().getmPosition());
        idle(60);
        assertEquals(1, sc.get().getmPosition());
    }

    @Test
    public void slideshowWithOneEnabledSoundOnlyRestarts() {
        like(2);
        open(screen(99, 0));
        pickTime(R.id.slideshow, 0, 1);
        // With only sound 2 liked, the interval ends without a move: the position stays 2, the
        // toggle stays on, and the countdown starts again (58 s left after 61 ticks).
        idle(61);
        assertEquals(2, sc.get().getmPosition());
        assertTrue(checked(R.id.slideshow));
        assertEquals(58, sc.get().getSlideshowTimer());
        assertEquals("00:00:58s", text(R.id.slideshowTimerView));
    }

    @Test
    public void pauseSwitchesBothTimersOff() {
        open(screen(0, 0));
        pickTime(R.id.settimer, 0, 5);
        pickTime(R.id.slideshow, 0, 1);
        idle(2);
        assertTrue(checked(R.id.settimer) && checked(R.id.slideshow));

        // Pausing stops the service through stopService, turns both timers off and disables both
        // toggles, all without a toast.
        a.findViewById(R.id.playpause).performClick();
        assertTrue(checked(R.id.playpause));
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(checked(R.id.settimer));
        assertFalse(checked(R.id.slideshow));
        assertFalse(a.findViewById(R.id.settimer).isEnabled());
        assertFalse(a.findViewById(R.id.slideshow).isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.slideshowTimerBar).getVisibility());
        // Pausing switches the timers off silently: the latest toast is still the slideshow start.
        assertEquals(app.getString(R.string.slideshow_start), ShadowToast.getTextOfLatestToast());

        // Five more ticks leave both readouts at zero, so neither countdown is still running.
        idle(5);
        assertEquals("00:00:00s", text(R.id.timerView));
        assertEquals("00:00:00s", text(R.id.slideshowTimerView));
    }
}
