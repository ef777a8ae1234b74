/*
 * Robolectric tests drive MainActivity from the launcher intent and check what its buttons, menu,
 * dialogs and keys lead to: the stored preferences, started intents, toasts and shown dialogs.
 * Each test starts the activity through launch(), which runs it up to resumed and then drains the
 * main looper. The helpers click, pick, menu and back also drain the looper after acting, so a
 * test can read the newest dialog or started intent straight away. The preferences opened in setUp
 * are the file the activity reads, so tests seed values before start() and read flags after it.
 * languageMatchingRules checks Languages and Utilities directly, with no activity.
 */
package com.mibera.whitenoise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.medio.locale.LocaleManager;
import com.mibera.whitenoise.util.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The home screen, started through the launcher intent as Android does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    /**
     * Opened under MainActivity.PREFERENCES_NAME, the same file the activity uses; tests write
     * seeds such as runCnt or Like_size before starting and read flags such as rated or
     * TERMS_ACCEPTED afterwards.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(MainActivity.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Uses the package manager's launch intent so the activity gets the launcher's action and
     * category; setup() runs create, start, post-create, resume and visible, and the idle
     * afterwards runs whatever those steps posted to the main looper.
     */
    private ActivityController<MainActivity> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return c;
    }

    /**
     * Every call builds a new activity instance, so two start() calls in one test act as two runs
     * that share the same preferences.
     */
    private MainActivity start() {
        return launch().get();
    }

    /**
     * Runs every task that is due on the main looper, so work posted by a click or lifecycle step
     * is done before the next assertion; tasks delayed into the future stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View v) {
        v.performClick();
        idle();
    }

    /**
     * Casts the newest shown dialog, so it must be called right after the action that opened an
     * AlertDialog.
     */
    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The visible child index is the adapter position minus the first visible position (position 3
     * with the list at the top gives child 3); a position that is off screen gets a fresh view
     * from the adapter, so performItemClick always has a row view.
     */
    private static void pick(ListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row != null ? row : list.getAdapter().getView(position, null, list), position, 0);
        idle();
    }

    /** Opens the menu with its button and picks one entry. */
    private static void menu(MainActivity a, int item) {
        // The menu dialog is the newest dialog right after this click, so its list is the one
        // picked from.
        click(a.findViewById(R.id.button_menu));
        pick(latestAlert().getListView(), item);
    }

    /**
     * Sends both the down and up events of the back key, as a real press does, then checks that
     * the newest dialog is the quit dialog (it has the Yes button) and is showing.
     */
    private static Dialog back(MainActivity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d.findViewById(R.id.quitDlgButtonYes));
        assertTrue(d.isShowing());
        return d;
    }

    private static void assertImagesStarted(MainActivity a, int type, int position) {
        // Takes the next started-for-result intent off the shadow's queue; the -1 defaults below
        // make a missing type or mPosition extra fail instead of matching 0.
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MainActivity.IMAGES_ACTIVITY, r.requestCode);
        assertEquals(ImagesActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(type, r.intent.getByteExtra("type", (byte) -1));
        assertEquals(position, r.intent.getIntExtra("mPosition", -1));
    }

    /**
     * Returns the drawable resource the flag button's image was built from, so tests can compare
     * it with an R.drawable flag.
     */
    private static int flagResId(MainActivity a) {
        return shadowOf(((ImageButton) a.findViewById(R.id.button_flag)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void titleIsScaledToTheScreenWidth() {
        // Index 0 of the image matrix is its x scale, which must be the view width over the
        // drawable's intrinsic width (a 1080-pixel view and a 540-pixel drawable give 2.0); the
        // width check keeps a zero-sized view, whose ratio would also be 0, from passing.
        ImageView title = start().findViewById(R.id.title);
        float[] matrix = new float[9];
        title.getImageMatrix().getValues(matrix);
        assertEquals((float) title.getWidth() / title.getDrawable().getIntrinsicWidth(), matrix[0], 0.001f);
        assertTrue(title.getWidth() > 0);
    }

    @Test
    public void launcherStartBindsTheButtons() {
        MainActivity a = start();
        int[] ids = {R.id.button_zwierzeta, R.id.button_flag, R.id.text_language, R.id.button_menu,
                R.id.button_like, R.id.button_gallery, R.id.button_share, R.id.mute};
        // findViewById returns null for an id missing from the layout, so shadowOf fails there as
        // well as on a view with no listener.
        for (int id : ids)
            assertNotNull(shadowOf((View) a.findViewById(id)).getOnClickListener());
    }

    @Test
    public void startsInTheStoredOrSystemLanguageWithItsFlag() {
        // With no stored language the gb flag shows; once LocaleManager stores pl-PL, a new start
        // uses pl in its resource configuration and shows the pl flag.
        assertEquals(R.drawable.gb, flagResId(start()));

        LocaleManager.setNewLocale(app, "pl", "PL");
        MainActivity a = start();
        assertEquals(R.drawable.pl, flagResId(a));
        assertEquals("pl", a.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void termsShowOnTheFirstStartOnly() {
        start();
        AlertDialog terms = latestAlert();
        assertTrue(terms.isShowing());
        // The terms dialog cannot be cancelled by back or an outside touch; only its positive
        // button, which stores TERMS_ACCEPTED, closes it.
        assertFalse(shadowOf(terms).isCancelable());
        click(terms.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(prefs.getBoolean(TermsAndPolicyAcceptance.TERMS_ACCEPTED, false));

        // The second start must show no dialog at all, which is checked by the shown-dialog count
        // staying the same.
        int shown = ShadowDialog.getShownDialogs().size();
        start();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void playButtonOpensTheSoundScreen() {
        MainActivity a = start();
        click(a.findViewById(R.id.button_zwierzeta));
        assertImagesStarted(a, 0, 0);
    }

    @Test
    public void likeButtonOpensTheLikedSoundsOrToastsWhenNone() {
        MainActivity a = start();
        click(a.findViewById(R.id.button_like));
        // With no liked sounds the button toasts and starts nothing; after seeding Like_size 1 and
        // one entry Like_0, a new start opens ImagesActivity with type 99 at position 0.
        assertEquals(a.getString(R.string.like_list_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(a).peekNextStartedActivity() == null);

        prefs.edit().putInt("Like_size", 1).putInt("Like_0", 2).commit();
        a = start();
        click(a.findViewById(R.id.button_like));
        assertImagesStarted(a, 99, 0);
    }

    @Test
    public void galleryRowsShowTheirOwnThumbnailsAndOpenThePickedSound() throws InterruptedException {
        MainActivity a = start();
        click(a.findViewById(R.id.button_gallery));
        AlertDialog gallery = latestAlert();
        ListView list = gallery.findViewById(R.id.gallery_list);
        // One row more than the four sounds: row 0 holds no thumbnail, and rows from 1 on map to
        // sounds[c - 1].
        assertEquals(1 + 4, list.getAdapter().getCount());

        // The thumbnails load off the main thread, as in the app, and end after the list is laid out.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && loading(list); ) {
            Thread.sleep(20);
            idle();
        }
        // One more second and drain, so any result still in flight after the progress views hide
        // is applied before the rows are checked.
        Thread.sleep(1000);
        idle();
        String[] sounds = a.getResources().getStringArray(R.array.sound_files);
        // Rows are checked by child index, which equals adapter position only while the list is at
        // the top.
        assertEquals(0, list.getFirstVisiblePosition());
        for (int c = 1; c < list.getChildCount(); c++) {
            View row = list.getChildAt(c);
            assertEquals(View.INVISIBLE, row.findViewById(R.id.gallery_progress).getVisibility());
            Bitmap shown = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.gallery_image)).getDrawable()).getBitmap();
            // getIdentifier returns 0 for a name with no drawable, so a row with no thumb_
            // resource of its own, or showing another row's image, fails with its row number.
            assertEquals("row " + c, a.getResources().getIdentifier("thumb_" + sounds[c - 1], "drawable",
                    a.getPackageName()), shadowOf(shown).getCreatedFromResId());
        }

        // Adapter position 3 is the third sound (3 - 1 = 2), so ImagesActivity must get position
        // 2, and the gallery must close.
        pick(list, 3);
        assertImagesStarted(a, 0, 2);
        assertFalse(gallery.isShowing());
    }

    /**
     * True while any row from 1 on still shows its progress view; row 0 is skipped because it is
     * not a thumbnail row.
     */
    private static boolean loading(ListView list) {
        for (int c = 1; c < list.getChildCount(); c++)
            if (list.getChildAt(c).findViewById(R.id.gallery_progress).getVisibility() == View.VISIBLE)
                return true;
        return false;
    }

    /** Asserts the text's contrast with the background of its dialog's theme (4.5:1, as for readable text). */
    static void assertReadableOn(Dialog d, TextView text) {
        // Reads colorBackground from the dialog's own themed context, falling back to 0 when the
        // theme lacks it; the TypedArray is recycled as soon as the colour is read.
        TypedArray theme = d.getContext().obtainStyledAttributes(new int[] {android.R.attr.colorBackground});
        float background = Color.luminance(theme.getColor(0, 0));
        theme.recycle();
        float foreground = Color.luminance(text.getCurrentTextColor());
        // Contrast is (lighter + 0.05) / (darker + 0.05) of the two relative luminances: white on
        // black gives 1.05 / 0.05 = 21, and two equal colours give 1.
        double contrast = (Math.max(background, foreground) + 0.05) / (Math.min(background, foreground) + 0.05);
        assertTrue(text.getText() + ": " + contrast, contrast >= 4.5);
    }

    @Test
    public void dialogRowsReadClearlyOnTheirDialogs() {
        MainActivity a = start();
        int[] buttons = {R.id.button_menu, R.id.button_flag, R.id.button_gallery};
        // Row 0 of the menu, language and gallery lists is checked; 0 marks the gallery, whose
        // list is its own gallery_list and whose first row is itself the TextView.
        int[] names = {R.id.menuListItemName, R.id.langListItemName, 0};
        for (int i = 0; i < buttons.length; i++) {
            click(a.findViewById(buttons[i]));
            AlertDialog d = latestAlert();
            ListView list = names[i] == 0 ? d.findViewById(R.id.gallery_list) : d.getListView();
            View row = list.getAdapter().getView(0, null, list);
            TextView name = names[i] == 0 ? (TextView) row : row.findViewById(names[i]);
            assertReadableOn(d, name);
            d.dismiss();
        }
    }

    @Test
    public void languagePickerStoresTheLanguageAndRecreates() {
        // The controller is kept because picking a language recreates the activity, and c.get()
        // then returns the new instance.
        ActivityController<MainActivity> c = launch();
        click(c.get().findViewById(R.id.button_flag));
        pick(latestAlert().getListView(), 1);

        assertEquals("pl", LocaleManager.getLanguage(app));
        assertEquals("PL", LocaleManager.getCountry(app));
        MainActivity recreated = c.get();
        assertEquals(R.drawable.pl, flagResId(recreated));
        assertEquals("Język", ((TextView) recreated.findViewById(R.id.text_language)).getText().toString());
    }

    @Test
    public void menuEntriesStartTheirIntentsAndDialogs() {
        // runCnt 2 is the count at which quitDialogOnBack sees the rate prompt, so its absence at
        // the end of this test comes from the rated flag that entry 3 sets.
        prefs.edit().putInt("runCnt", 2).commit();
        MainActivity a = start();
        ShadowActivity sa = shadowOf(a);

        menu(a, 0);
        // Each getNextStartedActivity takes one intent off the queue, so every entry is checked
        // against only the intent it started.
        Intent other = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals(a.getString(R.string.otherAppStore), other.getDataString());

        menu(a, 1);
        assertTrue(latestAlert().getListView().getAdapter() instanceof LangListAdapter);
        latestAlert().dismiss();

        menu(a, 2);
        String mail = sa.getNextStartedActivity().getDataString();
        // The mail URI must start with the subject, carry the app name and version in it, and end
        // with the recipient as a to parameter.
        assertTrue(mail, mail.startsWith("mailto:?subject="));
        assertTrue(mail, mail.contains(a.getString(R.string.app_name) + " 1.0 "));
        assertTrue(mail, mail.endsWith("&to=" + a.getString(R.string.sendErrorEmail)));

        menu(a, 3);
        assertEquals(a.getString(R.string.playAppStore) + a.getPackageName(), sa.getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("rated", false));

        menu(a, 4);
        assertEquals(Intent.ACTION_CHOOSER, sa.getNextStartedActivity().getAction());

        menu(a, 5);
        assertEquals(a.getString(R.string.terms_text), shadowOf(latestAlert()).getMessage().toString());
        latestAlert().dismiss();

        // Rated: no rate prompt on quit, in this run nor in a later one (runCnt 2).
        for (MainActivity m : new MainActivity[] {a, start()})
            assertEquals(View.GONE, back(m).findViewById(R.id.quit_dlg_text1).getVisibility());
    }

    @Test
    public void errorReportWithoutMailAppToasts() {
        MainActivity a = start();
        // With checkActivities on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, so the mail entry must catch that and toast.
        shadowOf(app).checkActivities(true);
        menu(a, 2);
        assertEquals(a.getString(R.string.emailClientNotInstalledTxt), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareButtonOffersTheStoreLink() {
        MainActivity a = start();
        click(a.findViewById(R.id.button_share));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a plain-text ACTION_SEND whose text contains the store URI followed by
        // the package name.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(a.getString(R.string.playAppUri) + a.getPackageName()));
    }

    @Test
    public void quitDialogOnBack() {
        MainActivity a = start();
        Dialog first = back(a);
        // First run: rate text and image hidden and the third button offers other apps; No closes
        // only the dialog and leaves the activity running.
        assertEquals(View.GONE, first.findViewById(R.id.quit_dlg_text1).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.quit_dlg_image).getVisibility());
        assertEquals(a.getString(R.string.otherAppsTitle), ((Button) first.findViewById(R.id.quitDlgButtonRate)).getText().toString());
        click(first.findViewById(R.id.quitDlgButtonNo));
        assertFalse(first.isShowing());
        assertFalse(a.isFinishing());

        click(back(a).findViewById(R.id.quitDlgButtonYes));
        assertEquals(2, prefs.getInt("runCnt", 0));
        assertTrue(a.isFinishing());

        // After Yes has stored runCnt 2 and finished the first activity, the next run's quit
        // dialog shows the rate text, image and rate label.
        MainActivity second = start();
        Dialog d = back(second);
        assertEquals(View.VISIBLE, d.findViewById(R.id.quit_dlg_text1).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.quit_dlg_image).getVisibility());
        assertEquals(second.getString(R.string.rateBtnTxt), ((Button) d.findViewById(R.id.quitDlgButtonRate)).getText().toString());
    }

    @Test
    public void muteButtonAndVolumeKeysDriveTheVolumeBox() {
        MainActivity a = start();
        AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The music stream must start below its maximum so that one volume-up step can be seen.
        assertTrue(volume < am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        View box = a.findViewById(R.id.volume_control_box);
        SeekBar sys = a.findViewById(R.id.sys_volume_control);

        click(a.findViewById(R.id.mute));
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), sys.getMax());
        assertEquals(volume, sys.getProgress());

        // True means the activity handled the key itself: the stream rises by one, the seek bar
        // follows and the box stays shown.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        idle();
        assertEquals(volume + 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(volume + 1, sys.getProgress());
        assertEquals(View.VISIBLE, box.getVisibility());

        click(a.findViewById(R.id.mute));
        assertEquals(View.GONE, box.getVisibility());
    }

    @Test
    public void remoteConfigDefaultsCreateTheAdsThatNeverFill() {
        MainActivity a = start();
        ViewGroup adBox = a.findViewById(R.id.adViewLowerBox);
        assertEquals(1, adBox.getChildCount());
        assertTrue(adBox.getChildAt(0) instanceof AdView);
        // The box holds one AdView yet stays gone, and an interstitial object exists; back must
        // still open the quit dialog with both in place.
        assertEquals(View.GONE, adBox.getVisibility());
        assertNotNull(a.mInterstitial);
        back(a);
    }

    @Test
    public void resumeClearsTheClosedFromServiceFlag() {
        prefs.edit().putBoolean("closedFromService", true).commit();
        start();
        // start() resumes the activity, so a flag still set here would mean onResume did not clear
        // it.
        assertFalse(prefs.getBoolean("closedFromService", true));
    }

    @Test
    public void languageMatchingRules() {
        Languages l = new Languages();
        // pt-BR matches entry 4; pt with an unknown country falls back to entry 3; an unknown pair
        // gives -1, and picture ids follow the same rule with 0 for no match.
        assertEquals(4, l.checkLanguagePosition("pt", "BR"));
        assertEquals(3, l.checkLanguagePosition("pt", "XX"));
        assertEquals(-1, l.checkLanguagePosition("xx", "YY"));
        assertEquals(R.drawable.br, l.getLanguagePictureResId("pt", "BR"));
        assertEquals(R.drawable.pt, l.getLanguagePictureResId("pt", "XX"));
        assertEquals(0, l.getLanguagePictureResId("xx", "YY"));

        l.selectedItem = 5;
        // An unknown pair resets selectedItem from 5 to 0 and settles on en-GB, both in the
        // returned holder and in LocaleManager's stored values.
        Utilities.LocaleHolder h = Utilities.checkAndPrepareLanguage(app, null, l, "xx", "YY");
        assertEquals(0, l.selectedItem);
        assertEquals("en", h.lang);
        assertEquals("GB", h.country);
        assertEquals("en", LocaleManager.getLanguage(app));
        assertEquals("GB", LocaleManager.getCountry(app));
    }
}
