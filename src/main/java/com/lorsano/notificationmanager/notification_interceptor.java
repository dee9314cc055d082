/*
 * Listens to every posted notification and, for clearable ones from packages not marked
 * persistent, takes exclusive transient audio focus and plays a sound whose URI is stored in
 * SharedPreferences under the posting package name. Packages that post a non-clearable
 * notification join persistentApps and are skipped until one of their notifications is removed.
 * Per-package post times give the gap between the last two posts, which silences a quick repeat
 * from the package that played last. A Handler on the main looper gives focus back after the sound
 * ends, and on Oreo and newer the service runs in the foreground under a silent channel.
 */
package com.lorsano.notificationmanager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class notification_interceptor extends NotificationListenerService{
    /**
     * Channel for the foreground notification, created with IMPORTANCE_NONE so it shows no alert.
     */
    private static final String CHANNEL_ID = "ANDROID OREO IS A MISTAKE"; //ANDROID OREO IS A FUCKING MISTAKE. NEVER UPDATE TO OREO. NEVER.
    /**
     * Name of the preferences file: each key is a package name and each value a ringtone URI
     * string, with "0" meaning stay silent.
     */
    private String settings = "NotificationManager";
    /**
     * Package whose sound played most recently, cleared when a notification from a tracked package
     * is removed.
     */
    private String lastPlayedPackage;
    /**
     * Gap in milliseconds between the latest two posts of the package being handled, or 100000
     * when fewer than two posts are known.
     */
    private long timeDifference;
    private ArrayList <String> persistentApps;
    private ArrayList <String> forbidden;
    /**
     * Post times in milliseconds per package, one entry for each post that got audio focus,
     * dropped when that package's notification is removed.
     */
    private Map<String, ArrayList<Long>> notificationTimes;
    private Map<String, Long> timeDifferences;

    public notification_interceptor (){
        persistentApps = new ArrayList<String>();
        // onNotificationRemoved never takes these six packages out of persistentApps, so their
        // clearable notifications never play a sound.
        forbidden = new ArrayList<String>(Arrays.asList("com.android.music", "com.spotify.music", "org.videolan.vlc", "com.melodis.midomiMusicIdentifier.freemium", "com.soundcloud.android", "com.google.android.music"));
        notificationTimes = new HashMap<String, ArrayList<Long>>();
        timeDifferences = new HashMap<String, Long>();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Seeding persistentApps here makes the fixed packages skipped from the first notification
        // on.
        persistentApps.addAll(forbidden);
        SharedPreferences sp = this.getSharedPreferences(settings, Context.MODE_PRIVATE);
        Log.i("Interceptor", "SERVICE STARTED");
        Log.i("INTERCEPTOR", sp.getAll().toString());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID,
                    "NOTIFICATION CHANNELS", NotificationManager.IMPORTANCE_NONE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            Notification notification  = new Notification.Builder(this, CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.mipmap.ic_launcher_round)
                    .setContentTitle("Notification interceptor is running")
                    .setPriority(Notification.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setColor(getResources().getColor(R.color.colorPrimary))
                    .build();
            // startForeground needs a non-zero id, and the ongoing notification keeps the listener
            // from being stopped for running in the background.
            startForeground(2, notification);
        }
        lastPlayedPackage = "";
        timeDifference = 100000;

    }


    @Override
    public void onDestroy() {
        Log.i("Interceptor", "SERVICE LOST");
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
            Log.d("Interceptor", "Shitpost detected");
            String pack = sbn.getPackageName();
            Log.i("CLEARABILITY", String.valueOf(sbn.isClearable()));
            // Since && binds tighter than ||, this reads as clearable and (not persistent or the
            // one named package), so that package plays even when listed as persistent.
            if (sbn.isClearable() && !persistentApps.contains(sbn.getPackageName()) || sbn.isClearable() && pack.equals("com.facebook.orca")) {
                Log.i("INTERCEPTOR", "NON PERSISTENT NOTIFICATION DETECTED.");
                int result = 0;
                AudioFocusRequest focusRequest = null;
                AudioManager.OnAudioFocusChangeListener listener = null;
                Ringtone rt = null;
                Log.i("PACKSDGD", pack +", "+lastPlayedPackage);
                AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                SharedPreferences sp = this.getSharedPreferences(settings, Context.MODE_PRIVATE);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    AudioAttributes attr;
                    // Focus is requested for every clearable non-persistent notification, even
                    // when no ringtone is stored for the package, and given back below.
                    AudioFocusRequest.Builder requestBuilder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
                            attr = new AudioAttributes.Builder()
                                  .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                    .build();
                            requestBuilder.setAudioAttributes(attr);
                                requestBuilder.setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
                                    @Override
                                    public void onAudioFocusChange(int change) {
                                        Log.d("INTERCEPTOR", "HEHE BOIIII2");
                                    }
                                });
                    focusRequest = requestBuilder.build();
                    result = am.requestAudioFocus(focusRequest);
                } else {
                    // The listener is kept so the same instance can be passed to
                    // abandonAudioFocus, which matches the request by listener before Oreo.
                    result = am.requestAudioFocus(listener = new AudioManager.OnAudioFocusChangeListener() {
                                @Override
                                public void onAudioFocusChange(int change) {
                                    Log.d("INTERCEPTOR", "HEHE BOIIII");
                                }
                            },
                            AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
                }
                if ( result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ) {
                    Log.d("INTERCEPTOR", "Time for some mess");
                            String packageName = sbn.getPackageName();
                            // The "Error" default is never played, because the condition below
                            // also requires sp.contains(packageName).
                            String ringtone = sp.getString(packageName, "Error");
                            long current = System.currentTimeMillis();
                            if (!notificationTimes.containsKey(packageName)){
                                ArrayList<Long> list = new ArrayList<Long>();
                                list.add(current);
                                notificationTimes.put(packageName, list);
                            } else {
                                 ArrayList<Long> list = notificationTimes.get(packageName);
                                 list.add(current);
                                 notificationTimes.put(packageName,list);
                            }
                            // Example: posts at 1000 and 1700 ms store a gap of 700; the list
                            // keeps growing, so later gaps always use its last two entries.
                            if (notificationTimes.get(packageName).size()>1){
                                  ArrayList<Long> temp = notificationTimes.get(packageName);
                                  long last = temp.get(temp.size()-1);
                                  long previous = temp.get(temp.size()-2);
                                  long rem = last - previous;
                                  timeDifferences.put(packageName, rem);
                                  Log.i("REPEATSSS", String.valueOf(rem));
                            }

                            // A first post has no stored gap, so the 100000 default lets it play.
                            timeDifference = timeDifferences.get(packageName)!=null?timeDifferences.get(packageName): 100000;
                            // Play the app's ringtone, except when the same app posts again within 900 ms
                            if (sp.contains(packageName) && !ringtone.equals("0") && timeDifference>=900 || sp.contains(packageName) && !ringtone.equals("0") && timeDifference<900 && !lastPlayedPackage.equals(packageName)) {
                                Uri ringtoneUri = Uri.parse(ringtone);
                                // getRingtone gives null when the saved sound can no longer be
                                // opened, for example after its file was deleted.
                                rt = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
                                if (rt != null) rt.play();
                                lastPlayedPackage = packageName;
                            }
                            // Called even when no sound played; on Oreo and newer focusRequest is
                            // set and listener is null, before Oreo the reverse, and the helper
                            // picks by the same SDK check.
                            abandonFocusWhenDone(am, focusRequest, listener, rt);

                    } else if (result==AudioManager.AUDIOFOCUS_REQUEST_DELAYED){
                    Log.d("INTERCEPTOR", "Fuck my life");
                }

            } else {
                Log.i("INTERCEPTOR", "PERSISTENT NOTIFICATION DETECTED.");
                    // Only non-clearable notifications add a package; a clearable one from an
                    // already listed package just falls through.
                    if (!persistentApps.contains(sbn.getPackageName()) && !sbn.isClearable()) {
                        persistentApps.add(sbn.getPackageName());
                        Log.i("INTERCEPTOR INFO", persistentApps.toString());
                    }
            }
    }

    /**
     * Gives the audio focus back once the ringtone has stopped playing, or soon after the request
     * when no ringtone plays, so that paused or ducked audio resumes.
     */
    private void abandonFocusWhenDone(final AudioManager am, final AudioFocusRequest request, final AudioManager.OnAudioFocusChangeListener listener, final Ringtone rt) {
        // Posting to the main looper makes the polling run on the main thread whichever thread
        // called this.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (rt != null && rt.isPlaying()) {
                    // Re-posts itself every 100 ms while the sound plays, so focus is released
                    // within about 100 ms of it ending.
                    handler.postDelayed(this, 100);
                } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    am.abandonAudioFocusRequest(request);
                } else {
                    am.abandonAudioFocus(listener);
                }
            }
        }, 100);
    }

    @Override
    public void onNotificationRemoved (StatusBarNotification sbn){
        Log.i("Interceptor", "notification removal detected:"+sbn.getPackageName());
        // The else-if means a package still listed as persistent keeps its post times and
        // lastPlayedPackage stays unchanged.
        if (persistentApps.contains(sbn.getPackageName()) && !forbidden.contains(sbn.getPackageName())){
            persistentApps.remove(sbn.getPackageName());
            Log.i("INTERCEPTOR INFO", "NEW LIST:"+persistentApps.toString());
        } else if (notificationTimes.containsKey(sbn.getPackageName())){
            Log.i("INFO10000", "REMOVING..");
            // Clearing lastPlayedPackage lets the next post from any package play even if it
            // arrives within 900 ms.
            lastPlayedPackage ="";
            notificationTimes.remove(sbn.getPackageName());
            timeDifferences.remove(sbn.getPackageName());
            Log.i("INFO 10000", "REMOVING123"+ notificationTimes.toString() + ": "+ timeDifferences.toString());
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        Log.i("Interceptor", "BLIIIN");
        // START_STICKY asks the system to recreate the service after killing it, with a null
        // intent.
        return Service.START_STICKY;

    }

}
