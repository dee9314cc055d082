/*
 * Builds SettingsActivity on the same preferences as MainActivity and checks its two switches, its
 * list of troubles with their answer dialogs, and that it shows the saved state without writing
 * it. The switches write SystemApps and DarkMode, and a MainActivity built afterwards shows each
 * one's effect. DarkMode also makes the settings screen rebuild, so that test reads
 * controller.get() again after idling.
 */
package com.lorsano.notificationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("NotificationManager", 0);

    @Before
    public void setUp() {
        // Tests here build MainActivity too, so its apps must be installed first.
        AppStart.installApps();
    }

    private static View row(ListView list, int position) {
        // Asks the adapter for a new row view at position, passing no view to reuse.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void systemAppsSwitchListsAllApps() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The click turns the switch from its saved false to true and writes the preference at
        // once, so a MainActivity built afterwards lists Sync Service.
        settings.findViewById(R.id.switch1).performClick();
        assertTrue(prefs.getBoolean("SystemApps", false));
        assertTrue(AppStart.rows(Robolectric.buildActivity(MainActivity.class).setup().get()).contains("Sync Service"));
    }

    @Test
    public void darkModeSwitchRebuildsBothScreensDark() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The light background is a GradientDrawable; after dark mode it becomes a plain
        // ColorDrawable in darkBackground.
        assertTrue(controller.get().findViewById(R.id.li).getBackground() instanceof GradientDrawable);
        controller.get().findViewById(R.id.switch2).performClick();
        // Idling lets the screen rebuild; controller.get() then returns the rebuilt activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("DarkMode", false));
        SettingsActivity settings = controller.get();
        int dark = context.getColor(R.color.darkBackground);
        assertEquals(dark, ((ColorDrawable) settings.findViewById(R.id.li).getBackground()).getColor());
        // Trouble rows switch to white text as well.
        TextView text = row(settings.findViewById(R.id.listView3), 0).findViewById(R.id.textView2);
        assertEquals(context.getColor(R.color.white), text.getCurrentTextColor());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(dark, ((ColorDrawable) main.findViewById(R.id.co1).getBackground()).getColor());
    }

    @Test
    public void troublesShowTheirAnswersAndTheThirdOpensAccessSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView troubles = settings.findViewById(R.id.listView3);
        int[] titles = {R.string.t1, R.string.t2, R.string.t3};
        int[] answers = {R.string.S1, R.string.s2, R.string.s3};
        // Each of the three rows shows its title and, when clicked, a dialog with the matching
        // answer; only the third has a visible positive button.
        for (int i = 0; i < 3; i++) {
            View row = row(troubles, i);
            assertEquals(context.getString(titles[i]), ((TextView) row.findViewById(R.id.textView2)).getText().toString());
            troubles.performItemClick(row, i, i);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(context.getString(answers[i]), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            assertEquals(i == 2, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        }
        // The latest dialog is the third one, whose positive button opens the notification
        // listener settings.
        MainActivityTest.press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void switchesShowTheSavedStateWithoutWritingIt() {
        prefs.edit().putBoolean("SystemApps", true).putBoolean("DarkMode", true).commit();
        List<String> written = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> written.add(key);
        // The listener is registered before the activity is built, so any write made while showing
        // the saved true values would be recorded; there must be none.
        prefs.registerOnSharedPreferenceChangeListener(listener);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((Switch) settings.findViewById(R.id.switch1)).isChecked());
        assertTrue(((Switch) settings.findViewById(R.id.switch2)).isChecked());
        assertEquals(new ArrayList<String>(), written);
    }
}
