/*
 * Robolectric tests for ImagesActivity's set-as list: copying a sound into the public ringtone,
 * notification or alarm folder and making it the default, giving it to one contact, and drawing
 * the current picture as the wallpaper. open() creates MusicService and registers its binder for
 * bindService before starting the activity, so the activity binds to that instance; pick() then
 * clicks the ringtone button and one row of the list it shows. Results are read from the content
 * resolver's recorded inserts, RingtoneManager defaults, toasts and static fields of the nested
 * classes, which setUp clears before every test.
 */
package com.mibera.whitenoise;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.*;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.*;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Set as ringtone, notification, alarm, contact ringtone or wallpaper. The system's part is played by
 * stand-ins: a legacy media store (Robolectric's refuses "_data", as for apps targeting 29+; this app
 * targets 28), a wallpaper shadow (Robolectric 4.18.1's names an API 36 class and cannot load on the
 * SDK 35 jar) and a contacts provider with one contact.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetAsTest.Wallpaper.class)
public class SetAsTest {
    /**
     * Row positions in the set-as list; pick() checks each row's label, so a change in row order
     * fails there first.
     */
    private static final int RINGTONE = 0, NOTIFICATION = 1, CONTACT = 2, ALARM = 3, WALLPAPER = 4;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MusicService> sc;
    private ImagesActivity a;

    @Implements(WallpaperManager.class)
    public static class Wallpaper {
        static Bitmap current;
        static int hintWidth, hintHeight;

        @Implementation
        protected int setBitmap(Bitmap bitmap, Rect visibleCrop, boolean allowBackup, int which) {
            // The copy keeps the stored bitmap independent of whatever the activity does with its
            // own bitmap afterwards; the non-zero return reports success.
            current = bitmap.copy(Bitmap.Config.ARGB_8888, false);
            return 1;
        }

        @Implementation
        protected int getDesiredMinimumWidth() { return hintWidth; }

        @Implementation
        protected int getDesiredMinimumHeight() { return hintHeight; }

        @Implementation
        protected void suggestDesiredDimensions(int width, int height) { hintWidth = width; hintHeight = height; }
    }

    /**
     * Registered under the media authority: insert hands out ids 1, 2, 3 in order, or throws while
     * full is set; queries return null and every other write changes nothing.
     */
    public static class LegacyMediaStore extends ContentProvider {
        private long rows;
        static boolean full;
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            if (full) throw new IllegalStateException("no space for another row");
            // The first insert gets id 1, so the i-th insert of a test has id i + 1.
            return ContentUris.withAppendedId(uri, ++rows);
        }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] args, String order) { return null; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    /** One contact, id 7, lookup key "key7". */
    public static class Contacts extends ContentProvider {
        static Uri updated;
        static ContentValues updatedValues;
        @Override public boolean onCreate() { return true; }
        /**
         * Whatever the uri or selection, one row comes back in which every requested column holds
         * 7L except LOOKUP_KEY, which holds key7.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++)
                row[i] = ContactsContract.Contacts.LOOKUP_KEY.equals(projection[i]) ? "key7" : (Object) 7L;
            c.addRow(row);
            return c;
        }
        /**
         * Records the target uri and values so a test can check which contact was changed and with
         * what.
         */
        @Override public int update(Uri uri, ContentValues values, String s, String[] args) {
            updated = uri;
            updatedValues = values;
            return 1;
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] args) { return 0; }
        @Override public String getType(Uri uri) { return null; }
    }

    @Before
    public void setUp() {
        // The static fields outlive a single test, so they are cleared here: no wallpaper, no size
        // hint, and a media store that accepts rows; the media provider is also registered anew,
        // restarting its ids at 1.
        Wallpaper.current = null;
        Wallpaper.hintWidth = Wallpaper.hintHeight = 0;
        LegacyMediaStore.full = false;
        Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
    }

    @After
    public void tearDown() {
        // Only tests that called open() have a service to destroy.
        if (sc != null) sc.destroy();
    }

    private void open(int position) {
        // The service is created first and its onBind binder registered for its component name, so
        // the activity's bindService connects to this same instance.
        sc = Robolectric.buildService(MusicService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), sc.get().onBind(new Intent()));
        // Type 0 with the given position picks the sound and picture, e.g. position 2 is
        // brown_noise and position 1 is pink_noise in the tests below.
        Intent intent = new Intent(app, ImagesActivity.class).putExtra("type", (byte) 0).putExtra("mPosition", position);
        a = Robolectric.buildActivity(ImagesActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the set-as list with the ringtone button and clicks a row; returns the dialog. */
    private AlertDialog pick(int item, int label) {
        a.findViewById(R.id.ringtone).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = d.getListView();
        // The row is built from the adapter and its label checked before the click, so a misplaced
        // row fails on its label rather than on a later outcome.
        View row = list.getAdapter().getView(item, null, list);
        assertEquals(app.getString(label), ((TextView) row.findViewById(R.id.ringListItemName)).getText().toString());
        list.performItemClick(row, item, item);
        return d;
    }

    private ShadowContentResolver.InsertStatement lastInsert() {
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // Newest recorded insert, or null when nothing has been inserted yet.
        return inserts.isEmpty() ? null : inserts.get(inserts.size() - 1);
    }

    private void setWriteSettings(int mode) {
        // The test controls the WRITE_SETTINGS special access for this app through this app-op
        // mode.
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void ringtoneNotificationAndAlarmCopyTheSoundAndBecomeTheDefault() throws Exception {
        // Storage permission plus WRITE_SETTINGS access granted up front, so each row goes
        // straight to the copy and insert with no request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        open(2);
        byte[] raw = app.getResources().openRawResource(R.raw.brown_noise).readAllBytes();
        int[] items = {RINGTONE, NOTIFICATION, ALARM};
        int[] labels = {R.string.setAsRingtone, R.string.setAsNotification, R.string.setAsAlarm};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};

        for (int i = 0; i < 3; i++) {
            AlertDialog d = pick(items[i], labels[i]);
            ShadowContentResolver.InsertStatement insert = lastInsert();
            ContentValues v = insert.getContentValues();
            // The DATA column gives the copied file's path, which is checked for name, folder and
            // exact bytes against the raw resource.
            File copy = new File(v.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("brown_noise.ogg", copy.getName());
            assertEquals(dirs[i], copy.getParentFile().getName());
            assertArrayEquals(raw, Files.readAllBytes(copy.toPath()));
            assertEquals("White Noise: Brown noise", v.getAsString(MediaStore.MediaColumns.TITLE));
            // f == i expects true only for the row's own kind: for NOTIFICATION (i = 1),
            // IS_RINGTONE false, IS_NOTIFICATION true and IS_ALARM false.
            for (int f = 0; f < 3; f++) assertEquals(flags[f], f == i, v.getAsBoolean(flags[f]));
            assertFalse(v.getAsBoolean(MediaStore.Audio.Media.IS_MUSIC));
            // The new default is the insert uri with id i + 1, since the media store numbers this
            // test's inserts from 1.
            assertEquals(ContentUris.withAppendedId(insert.getUri(), i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertEquals(app.getString(R.string.ringtoneSet), ShadowToast.getTextOfLatestToast());
            assertFalse(d.isShowing());
        }

        // A media store that refuses the row: the default alarm stays and the user is told.
        LegacyMediaStore.full = true;
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        pick(ALARM, R.string.setAsAlarm);
        assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertEquals(app.getString(R.string.ringtoneSetErrorOccurred) + " 3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsRowsReadClearlyOnTheirDialog() {
        open(0);
        AlertDialog d = pick(WALLPAPER, R.string.setAsWallpaper);
        View row = d.getListView().getAdapter().getView(WALLPAPER, null, d.getListView());
        // pick() has already checked this row's label, so the colour check is on the right text.
        MainActivityTest.assertReadableOn(d, (TextView) row.findViewById(R.id.ringListItemName));
    }

    @Test
    public void refusedPermissionsGiveTheToastAndGrantedOnesGoOn() {
        open(0);
        AlertDialog d = pick(RINGTONE, R.string.setAsRingtone);
        // The ringtone row first asks for storage only, with REQUEST_PERMISSION_CODE.
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(ImagesActivity.REQUEST_PERMISSION_CODE, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Empties the started-activity queue so the next read sees only what starts after the
        // grant.
        shadowOf(a).clearNextStartedActivities();
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permissionNotGranted), ShadowToast.getTextOfLatestToast());
        assertNull(lastInsert());

        // Storage granted, but the WRITE_SETTINGS special access is not: its settings screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage now granted but write-settings access denied, so the grant leads to the
        // manage-write-settings screen for this package instead of an insert.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.intent.getData());
        assertEquals(ImagesActivity.WRITE_SETTINGS_PERMISSION_CODE, settings.requestCode);
        // Clears earlier toasts, since the denial above already left the same permissionNotGranted
        // text.
        ShadowToast.reset();
        // Coming back cancelled while access is still denied gives a toast and no insert, and the
        // set-as dialog stays open for another try.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.permissionNotGranted), ShadowToast.getTextOfLatestToast());
        assertNull(lastInsert());
        assertTrue(d.isShowing());

        // Allowed on the settings screen: back in the app the ringtone is set.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The same result path with access now allowed performs the insert, whose uri with id 1
        // becomes the default ringtone.
        shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.ringtoneSet), ShadowToast.getTextOfLatestToast());
        assertEquals(ContentUris.withAppendedId(lastInsert().getUri(), 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertFalse(d.isShowing());
    }

    @Test
    public void contactRingtoneGoesToThePickedContact() {
        // Registered only in this test, so the other tests never reach a contacts provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setWriteSettings(AppOpsManager.MODE_ERRORED); // not needed for a contact's ringtone
        open(3);
        AlertDialog d = pick(CONTACT, R.string.setAsContactRingtone);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // A contact ringtone asks for storage and both contacts permissions together.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS}, request.requestedPermissions);
        shadowOf(a).clearNextStartedActivities();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // The sound is already copied and inserted as a ringtone before the phone-contact picker
        // opens with CONTACT_CHOOSER_ACTIVITY_CODE.
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, picker.intent.getType());
        assertEquals(ImagesActivity.CONTACT_CHOOSER_ACTIVITY_CODE, picker.requestCode);
        ContentValues v = lastInsert().getContentValues();
        assertTrue(v.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertTrue(new File(v.getAsString(MediaStore.MediaColumns.DATA)).exists());

        // The picked uri, the contacts uri with id 7, is the contact the provider answers for; the
        // activity must write CUSTOM_RINGTONE to it as the inserted sound's uri, and the default
        // ringtone must stay unset.
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7), Contacts.updated);
        assertEquals(ContentUris.withAppendedId(lastInsert().getUri(), 1).toString(),
                Contacts.updatedValues.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(app.getString(R.string.ringtoneSet), ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wallpaperIsTheCurrentPictureAtTheWantedSize() {
        open(1);
        // The colour of the picture's top-left pixel, compared with the wallpaper's corners.
        int pink = BitmapFactory.decodeResource(app.getResources(), R.drawable.pink_noise).getPixel(0, 0);
        // A 600 by 600 hint is the size the activity must draw at; both opposite corners, (0, 0)
        // and (599, 599), must carry the picture's colour.
        Wallpaper.hintWidth = Wallpaper.hintHeight = 600;
        AlertDialog d = pick(WALLPAPER, R.string.setAsWallpaper);
        assertEquals(600, Wallpaper.current.getWidth());
        assertEquals(600, Wallpaper.current.getHeight());
        assertEquals(pink, Wallpaper.current.getPixel(0, 0));
        assertEquals(pink, Wallpaper.current.getPixel(599, 599));
        assertEquals(app.getString(R.string.ringtoneSet), ShadowToast.getTextOfLatestToast());
        assertFalse(d.isShowing());

        // No size wanted by the home screen: the screen's size.
        Wallpaper.hintWidth = Wallpaper.hintHeight = 0;
        pick(WALLPAPER, R.string.setAsWallpaper);
        // With both hints at 0 the bitmap must match the default display's size in pixels.
        DisplayMetrics screen = new DisplayMetrics();
        a.getWindowManager().getDefaultDisplay().getMetrics(screen);
        assertEquals(screen.widthPixels, Wallpaper.current.getWidth());
        assertEquals(screen.heightPixels, Wallpaper.current.getHeight());
        assertEquals(pink, Wallpaper.current.getPixel(0, 0));
    }
}
