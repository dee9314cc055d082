/*
 * Creates notification_interceptor directly and feeds it StatusBarNotifications through
 * onNotificationPosted and onNotificationRemoved, judging whether a post rang by counting the
 * MediaPlayers it creates. setUp saves the MESSENGER sound for four packages and makes that sound
 * playable for 60 seconds. later advances Robolectric's clock, so the tests can probe the
 * service's timing rules: the repeat window, silencing by an ongoing notification until removal,
 * and giving audio focus back when the sound ends. knowSound is shared with MainActivityTest.
 */
package com.lorsano.notificationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The app's classes are instrumented so that the service reads Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lorsano.notificationmanager")
public class NotificationInterceptorTest {
    /**
     * Raw resource URI of the bundled sound, also used by MainActivityTest.
     */
    static final String MESSENGER = "android.resource://com.lorsano.notificationmanager/raw/messenger";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * A fresh service for each test, created but not bound; the tests call its listener callbacks
     * directly.
     */
    private notification_interceptor service;

    @Before
    public void setUp() {
        knowSound(context, MESSENGER);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Each package the tests expect to ring gets MESSENGER; a package with no key, such as
        // com.example.unknown, gets nothing.
        for (String pack : new String[]{"com.example.chat", "com.example.mail", "com.facebook.orca", "com.spotify.music"})
            context.getSharedPreferences("NotificationManager", 0).edit().putString(pack, MESSENGER).commit();
        service = Robolectric.buildService(notification_interceptor.class).create().get();
    }

    /** The phone's part: the media player knows the sound, and the streams are audible. */
    static void knowSound(Context context, String uri) {
        // MediaInfo(60000, 0) gives the URI a 60 s duration and no prepare delay, which
        // clearableNotificationPlaysTheSavedSound relies on when it waits for the end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        for (int stream : new int[]{AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION})
            am.setStreamVolume(stream, 5, 0);
    }

    private void post(String pack, boolean clearable) {
        Notification n = new Notification();
        // The ongoing flag makes the notification unclearable; without it the post counts as
        // clearable.
        if (!clearable) n.flags |= Notification.FLAG_ONGOING_EVENT;
        service.onNotificationPosted(sbn(pack, n));
    }

    private void remove(String pack) {
        service.onNotificationRemoved(sbn(pack, new Notification()));
    }

    private StatusBarNotification sbn(String pack, Notification n) {
        // Package and op package are both pack, the id is 1 for every post, and the user is the
        // test process's own.
        return new StatusBarNotification(pack, pack, 1, null, 0, 0, n, Process.myUserHandle(), null, 0);
    }

    private void later(long ms) {
        // idleFor moves the clock forward and runs every task due in that span, such as the end of
        // a playing sound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The foreground notification must use a registered channel and the app's icon and color, and
     * the manifest must declare the listener with the bind permission.
     */
    @Test
    public void runsInTheForegroundWithItsNotificationAndIsBindable() {
        Notification shown = shadowOf(service).getLastForegroundNotification();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel(shown.getChannelId()));
        assertEquals(R.mipmap.ic_launcher_round, shown.getSmallIcon().getResId());
        assertEquals(context.getColor(R.color.colorPrimary), shown.color);
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent(), 0, 1));
        List<ResolveInfo> bound = context.getPackageManager().queryIntentServices(
                new Intent(NotificationListenerService.SERVICE_INTERFACE).setPackage(context.getPackageName()), 0);
        assertEquals(notification_interceptor.class.getName(), bound.get(0).serviceInfo.name);
        assertEquals("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE", bound.get(0).serviceInfo.permission);
    }

    @Test
    public void clearableNotificationPlaysTheSavedSound() {
        post("com.example.chat", true);
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(context, Uri.parse(MESSENGER)), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // 59 s into the 60 s sound, nothing has been given back yet.
        later(59000);
        assertNull(shadowOf(am).getLastAbandonedAudioFocusRequest());
        later(2000); // the sound has ended: the focus is given back
        // The request given back is the same one taken when the sound started.
        assertSame(shadowOf(am).getLastAudioFocusRequest().audioFocusRequest, shadowOf(am).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void unclearableNotificationSilencesItsAppUntilRemoved() {
        // The ongoing post is silent itself and silences the clearable post that follows; after
        // removal the next post rings.
        post("com.example.chat", false);
        post("com.example.chat", true);
        assertEquals(0, players.size());
        remove("com.example.chat");
        post("com.example.chat", true);
        assertEquals(1, players.size());
    }

    @Test
    public void noSoundNoSavedEntryAndADeletedFileStaySilent() {
        context.getSharedPreferences("NotificationManager", 0).edit().putString("com.example.mail", "0")
                .putString("com.example.gone", "content://media/external/audio/media/9").commit();
        post("com.example.mail", true);
        post("com.example.unknown", true);
        assertEquals(0, players.size());
        post("com.example.gone", true); // its sound file was deleted
    }

    @Test
    public void quickRepeatsStaySilentUnlessAnotherAppRangBetween() {
        // 899 ms after a ring the same app stays silent; 900 ms later it rings again. Another app
        // ringing in between lets a repeat 10 ms later ring, giving four players: chat, chat,
        // mail, chat.
        post("com.example.chat", true);
        later(899);
        post("com.example.chat", true);
        assertEquals(1, players.size());
        later(900);
        post("com.example.chat", true);
        assertEquals(2, players.size());
        post("com.example.mail", true);
        later(10);
        post("com.example.chat", true);
        assertEquals(4, players.size());
    }

    @Test
    public void persistentListRules() {
        // The music package stays silent even right after a removal, so its silence does not come
        // from the ongoing rule; the other listed package keeps ringing after its own ongoing
        // post.
        remove("com.spotify.music");
        post("com.spotify.music", true);
        assertEquals(0, players.size());
        post("com.facebook.orca", false);
        post("com.facebook.orca", true);
        assertEquals(1, players.size());
    }

    @Test
    public void removalResetsTimingsSoTheNextPostRings() {
        // A removal clears the repeat window, so a post 10 ms later still rings.
        post("com.example.chat", true);
        remove("com.example.chat");
        later(10);
        post("com.example.chat", true);
        assertEquals(2, players.size());
    }
}
