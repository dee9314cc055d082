/*
 * Drives the real MainActivity, with the AppStart apps installed, through its list, search, sound
 * chooser, menu actions and welcome dialog. Each test checks what the activity writes to the
 * NotificationManager preferences, what it starts and what it shows. setUp registers one fake
 * provider under both the media store and a document authority, makes three sound URIs playable
 * and records every MediaPlayer created, so a test can count previews with players.size(). The
 * helpers press, choose, items and tap stand in for taps on rows, entries and dialog buttons.
 */
package com.lorsano.notificationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.lorsano.notificationmanager.AppStart.rows;
import static com.lorsano.notificationmanager.AppStart.title;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;

import dalvik.system.CloseGuard;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Shared with the interceptor tests, so both suites make playable and expect the same raw
     * resource URI.
     */
    static final String MESSENGER = NotificationInterceptorTest.MESSENGER;
    static final String VIBER = "android.resource://com.lorsano.notificationmanager/raw/viber_message";
    /**
     * CHIME is the Files row's uri column with its _id 7 appended, and is made playable in setUp
     * like the built-in sounds.
     */
    static final String CHIME = "content://media/internal/audio/media/7";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Keys are package names that hold a sound URI, plus SystemApps, sound, suri and counter, as
     * the tests below use them.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("NotificationManager", 0);
    /**
     * Filled by the create listener in creation order, so players.get(0) is the first preview.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** The phone's part: system notification sounds and picked documents, one row each. */
    public static class Files extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Projection and selection are ignored: a URI containing "external" gets no rows, any
         * other gets the single row. The media store lookup shows its title Chime, and the
         * document lookup names it by _display_name Song.mp3.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor rows = new MatrixCursor(new String[]{"_id", "title", "uri", "title_key", "_display_name"});
            if (!uri.toString().contains("external"))
                rows.addRow(new Object[]{7, "Chime", "content://media/internal/audio/media", "chime", "Song.mp3"});
            return rows;
        }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        /**
         * Writes are not supported: insert returns null, and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        CloseGuard.setEnabled(false); // the cursors that an activity manages close when it is destroyed
        AppStart.installApps();
        // One provider class serves two authorities: the media store, where notification sounds
        // are listed, and docs.test, which stands for the document picker's source.
        Robolectric.buildContentProvider(Files.class).create(MediaStore.AUTHORITY);
        Robolectric.buildContentProvider(Files.class).create("docs.test");
        for (String uri : new String[]{MESSENGER, VIBER, CHIME})
            NotificationInterceptorTest.knowSound(context, uri);
        // The listener sees every MediaPlayer the activity creates, so players.size() counts
        // previews.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private MainActivity launch() {
        // Each call builds a new instance on the same preferences, so a second launch sees what
        // the first one saved.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Types into the search field and waits for the filter's thread to publish. */
    private static List<String> search(Activity main, String text, int expected) throws InterruptedException {
        ((SearchView) main.findViewById(R.id.searcher)).setQuery(text, false);
        // Polls up to 500 times at 10 ms, about five seconds, until the row count equals expected;
        // idling the main looper lets the filter's result reach the list. On timeout the current
        // rows are returned and the caller's assertion fails.
        for (int i = 0; i < 500 && rows(main).size() != expected; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return rows(main);
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs anything the click posted to the main looper before the caller checks
        // preferences, toasts or started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the app's row and returns the sound chooser. */
    private static AlertDialog choose(MainActivity main, String label) {
        ListView list = main.findViewById(R.id.l1);
        // The row's position is found by its label; a fresh view from getView stands in for the
        // tapped view, and the position doubles as the id.
        int row = rows(main).indexOf(label);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return latest();
    }

    private static List<String> items(AlertDialog chooser) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < chooser.getListView().getCount(); i++)
            items.add(chooser.getListView().getItemAtPosition(i).toString());
        return items;
    }

    private static void tap(AlertDialog chooser, int item) {
        ListView list = chooser.getListView();
        // Clicks an entry without pressing a button, so the choice is previewed but not yet saved.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
    }

    /**
     * Only the app itself and the two launcher apps are listed: Sync Service has no launcher
     * entry, and the last installed package is excluded.
     */
    @Test
    public void listsLaunchableAppsWithLabelAndIcon() {
        MainActivity main = launch();
        assertEquals(Arrays.asList("Notification Manager", "Mail", "Chat"), rows(main));
        ListView list = main.findViewById(R.id.l1);
        // Position 1 is Mail, following the order checked above.
        android.view.View row = list.getAdapter().getView(1, null, list);
        assertEquals("Mail", ((TextView) row.findViewById(R.id.textView)).getText().toString());
        assertTrue(((ImageView) row.findViewById(R.id.imageView)).getDrawable() != null);
    }

    /**
     * With SystemApps on, the app without a launcher is listed too, but the excluded package still
     * is not.
     */
    @Test
    public void listRules_blacklistAlwaysAndSystemAppsListsAll() {
        prefs.edit().putBoolean("SystemApps", true).commit();
        List<String> all = rows(launch());
        assertTrue(all.containsAll(Arrays.asList("Notification Manager", "Mail", "Chat", "Sync Service")));
        assertFalse(all.contains("Spotify"));
    }

    /**
     * Launching writes the default notification URI under each listed package name; the unlisted
     * Sync Service package gets no key.
     */
    @Test
    public void givesListedAppsTheDefaultSound() {
        launch();
        String def = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
        assertEquals(def, prefs.getString("com.example.mail", null));
        assertFalse(prefs.contains("com.example.sync"));
    }

    /**
     * A saved value, here the no-sound value "0", survives a launch. After clearing, SystemApps on
     * means no defaults are written, not even for the listed Mail.
     */
    @Test
    public void defaultRules_savedChoiceKeptAndNoneWithSystemApps() {
        prefs.edit().putString("com.example.chat", "0").commit();
        launch();
        assertEquals("0", prefs.getString("com.example.chat", null));
        prefs.edit().clear().putBoolean("SystemApps", true).commit();
        launch();
        assertFalse(prefs.contains("com.example.mail"));
    }

    @Test
    public void startsTheInterceptor() {
        MainActivity main = launch();
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(notification_interceptor.class.getName(), started.getComponent().getClassName());
    }

    /**
     * "cH" finds Chat and nothing else, so matching ignores case; an empty query brings back all
     * three rows.
     */
    @Test
    public void searchNarrowsIgnoringCaseAndClearsBackToAll() throws InterruptedException {
        MainActivity main = launch();
        assertEquals(Arrays.asList("Chat"), search(main, "cH", 1));
        assertEquals(3, search(main, "", 3).size());
    }

    /**
     * With MESSENGER saved, the chooser checks entry 0, so without own sounds MESSENGER comes
     * first. Tapping entry 1 previews VIBER on a new player, and only the positive button stores
     * it and shows the toast.
     */
    @Test
    public void choosingASoundPreviewsAndSavesIt() {
        prefs.edit().putString("com.example.mail", MESSENGER).commit();
        AlertDialog chooser = choose(launch(), "Mail");
        assertEquals("Choose a notification", title(chooser));
        assertEquals(0, chooser.getListView().getCheckedItemPosition());
        tap(chooser, 1);
        // This is the first player created, so opening the chooser with its preselected entry
        // played nothing.
        assertEquals(DataSource.toDataSource(context, Uri.parse(VIBER)), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        press(chooser, DialogInterface.BUTTON_POSITIVE);
        assertEquals(VIBER, prefs.getString("com.example.mail", null));
        assertEquals("The notification preference for Mail has been saved", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Own sounds come first, then the two built-in sounds, then the system sounds from the
     * provider, with No sound last.
     */
    @Test
    public void chooserRules() {
        // A saved name without its URI is skipped.
        prefs.edit().putString("sound", "[\"Song.mp3\",\"Lost.mp3\"]").putString("suri", "[\"content://docs.test/1\"]").commit();
        MainActivity main = launch();
        // The default written at launch, kept to show that cancelling changes nothing.
        String def = prefs.getString("com.example.chat", null);
        AlertDialog chooser = choose(main, "Chat");
        // Lost.mp3 has no URI at its index, so only Song.mp3 shows; Chime comes from the media
        // store row.
        assertEquals(Arrays.asList("Song.mp3", "Messenger™ sound", "Viber™ message sound", "Chime", "No sound"), items(chooser));
        // Confirming without a tap must leave the default in place, as the check after the cancel
        // shows.
        press(chooser, DialogInterface.BUTTON_POSITIVE);
        chooser = choose(main, "Chat");
        // Entry 3 is Chime, which creates the one player; cancelling then leaves the saved value
        // alone.
        tap(chooser, 3);
        press(chooser, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(def, prefs.getString("com.example.chat", null));
        chooser = choose(main, "Chat");
        // Entry 4 is No sound: it creates no player, so the count stays at the one from Chime, and
        // confirming stores "0".
        tap(chooser, 4);
        assertEquals(1, players.size());
        press(chooser, DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", prefs.getString("com.example.chat", null));
        // There is no assertion: the test passes as long as tapping an entry whose URI the player
        // does not know does not throw.
        tap(choose(main, "Chat"), 0); // Song.mp3's file can no longer be played
    }

    private MainActivity pick(ActivityController<MainActivity> controller) {
        shadowOf(controller.get()).clickMenuItem(R.id.adder);
        Intent picker = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("audio/*", picker.getType());
        shadowOf(controller.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs.test/2")));
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Names and URIs are kept as two parallel JSON array strings in sound and suri, with each
     * slash of a URI written as \/; the new sound then leads the chooser.
     */
    @Test
    public void addsAnOwnSound() {
        MainActivity main = pick(Robolectric.buildActivity(MainActivity.class).setup());
        assertEquals("[\"Song.mp3\"]", prefs.getString("sound", null));
        assertEquals("[\"content:\\/\\/docs.test\\/2\"]", prefs.getString("suri", null));
        assertEquals("Song.mp3", items(choose(main, "Mail")).get(0));
    }

    /**
     * Duplicate names are not merged: the second Song.mp3 is appended, and its URI takes the
     * matching index in suri.
     */
    @Test
    public void ownSoundAppendsToSavedOnesEvenWithTheSameName() {
        prefs.edit().putString("sound", "[\"Song.mp3\"]").putString("suri", "[\"content://docs.test/1\"]").commit();
        pick(Robolectric.buildActivity(MainActivity.class).setup());
        assertEquals("[\"Song.mp3\",\"Song.mp3\"]", prefs.getString("sound", null));
        assertEquals("[\"content:\\/\\/docs.test\\/1\",\"content:\\/\\/docs.test\\/2\"]", prefs.getString("suri", null));
    }

    @Test
    public void showsThePrivacyText() {
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.pri);
        assertEquals(context.getString(R.string.privacy), title(latest()));
        android.view.ViewGroup custom = latest().findViewById(androidx.appcompat.R.id.custom);
        // The privacy text sits in a ScrollView that is the first child of the dialog's custom
        // area.
        assertTrue(custom.getChildAt(0) instanceof ScrollView);
    }

    @Test
    public void showsAbout() {
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.action_ab);
        assertEquals(context.getString(R.string.title2), title(latest()));
        assertEquals(context.getString(R.string.author), ((TextView) latest().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void settingsOpenAndTheScreenRebuildsOnReturn() {
        // main is kept so the test can show that returning gives a new instance; the switch writes
        // SystemApps, which the rebuilt list must follow.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        settings.findViewById(R.id.switch1).performClick();
        // Up goes to the declared parent; finishing into it is the system's part.
        assertTrue((settings.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(MainActivity.class.getName(), settings.getSupportParentActivityIntent().getComponent().getClassName());
        // Pause, stop and restart stand in for leaving to settings and coming back; after idling,
        // controller.get() is a new activity that lists Sync Service.
        controller.pause().stop().restart();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(main, controller.get());
        assertTrue(rows(controller.get()).contains("Sync Service"));
    }

    /**
     * The first launch shows the welcome dialog; its positive button opens the notification
     * listener settings and stores counter 1.
     */
    @Test
    public void welcomeLeadsToNotificationAccessOnce() {
        MainActivity main = launch();
        assertEquals(context.getString(R.string.WelcomeDialogTitle), title(latest()));
        press(latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(1, prefs.getInt("counter", 0));
    }

    /**
     * Dismissing without the button leaves the dialog due on the next launch. After the positive
     * button, a further launch shows no new dialog, so the latest one is still again.
     */
    @Test
    public void welcomeShowsAgainUntilItsButtonIsPressed() {
        launch();
        latest().dismiss();
        launch();
        AlertDialog again = latest();
        assertEquals(context.getString(R.string.WelcomeDialogTitle), title(again));
        press(again, DialogInterface.BUTTON_POSITIVE);
        launch();
        assertSame(again, latest());
    }
}
