/*
 * Seeds Robolectric's package manager with a few installed apps, starts the real MainActivity
 * through a full setup, and prints the screen title, each list row's label and the title of any
 * dialog still showing. The helpers rows, title and installApps are package-level so that the
 * other test classes can reuse them. installApps must run before an activity is built, or its apps
 * never reach the list.
 */
package com.lorsano.notificationmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: Robolectric plays the phone, with a few installed apps, and the real MainActivity
 * starts on it. Prints what the main screen shows. Run with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        installApps();
        // setup() takes the activity through create, start and resume, so rows reads the list as
        // it stands once the screen is visible.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Screen: " + main.getTitle());
        for (String row : rows(main))
            System.out.println("  row: " + row);
        // getLatestDialog gives null when no dialog was ever shown, hence the null check; it still
        // returns a dismissed dialog, hence isShowing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog: " + title(dialog));
    }

    /** The labels that the main screen's list shows. */
    static List<String> rows(Activity main) {
        ListView list = main.findViewById(R.id.l1);
        List<String> labels = new ArrayList<>();
        // Each adapter item is cast to Apps_pojo, so the list must hold only that type.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            labels.add(((Apps_pojo) list.getAdapter().getItem(i)).getName());
        return labels;
    }

    static String title(Dialog dialog) {
        // Reads the title view of the AppCompat alert layout, so this works only on dialogs built
        // from that layout.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** This app, two apps with a launcher entry, one without and a blacklisted music app. */
    static void installApps() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        // A null label skips installing a PackageInfo, so the app's own package stays as the test
        // environment already has it; it still gets an icon, but no launcher entry here.
        install(pm, context.getPackageName(), null, false);
        install(pm, "com.example.mail", "Mail", true);
        install(pm, "com.example.chat", "Chat", true);
        // Sync Service has no launcher entry, so it is listed only when system apps are shown; the
        // last package is one the main screen must never list.
        install(pm, "com.example.sync", "Sync Service", false);
        install(pm, "com.spotify.music", "Spotify", true);
    }

    private static void install(ShadowPackageManager pm, String pack, String label, boolean launcher) {
        // nonLocalizedLabel gives the label directly, without a string resource.
        if (label != null) {
            PackageInfo info = new PackageInfo();
            info.packageName = pack;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pack;
            info.applicationInfo.nonLocalizedLabel = label;
            pm.installPackage(info);
        }
        // The launcher entry is a component named pack plus ".Main", for example
        // com.example.mail.Main, with a MAIN and LAUNCHER filter, so a launcher-intent query finds
        // it.
        if (launcher) {
            ComponentName main = new ComponentName(pack, pack + ".Main");
            pm.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            pm.addIntentFilterForActivity(main, filter);
        }
        // Every package, the app's own included, gets the same solid icon, so a row's icon view is
        // never empty.
        pm.setApplicationIcon(pack, new ColorDrawable(0xFF3F51B5));
    }
}
