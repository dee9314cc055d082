/*
 * Shows the settings screen, using the same "NotificationManager" preferences that MainActivity
 * reads. The dark-mode flag is read first, so the theme or the light gradient is set up before the
 * views are used. A list of troubleshooting topics is built from string resources, and tapping one
 * opens a dialog with its matching answer. Two switches write the "SystemApps" and "DarkMode"
 * flags back to those preferences.
 */
package com.lorsano.notificationmanager;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsActivity extends AppCompatActivity {
    private ArrayList<String> troubles = new ArrayList<>();
    private ArrayList<String> solutions = new ArrayList<>();
    private boolean darkMode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences settings = getSharedPreferences("NotificationManager", 0);
        darkMode = settings.getBoolean("DarkMode", false);
        // setTheme has to come before setContentView, or the inflated views keep the default
        // theme.
        if (darkMode) {
            setTheme(R.style.DarkMode);
            setContentView(R.layout.settings_layout);
        } else {
            setContentView(R.layout.settings_layout);
            ConstraintLayout co = (ConstraintLayout) findViewById(R.id.li);
            co.setBackgroundResource(R.drawable.gradient);

        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Settings");
        // troubles and solutions are parallel lists: the answer to the topic at a position is at
        // the same position in solutions. Both must get their three entries in the same order.
        troubles.addAll(Arrays.asList(getResources().getString(R.string.t1),
                getResources().getString(R.string.t2),
                getResources().getString(R.string.t3)));
        solutions.addAll(Arrays.asList(getResources().getString(R.string.S1),
                getResources().getString(R.string.s2),
                getResources().getString(R.string.s3)));
        TroubleAdapter troubleAdapter = new TroubleAdapter();
        ListView troubleout = (ListView) findViewById(R.id.listView3);
        troubleout.setAdapter(troubleAdapter);
        troubleout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AlertDialog.Builder alertdial = new AlertDialog.Builder(SettingsActivity.this);
                alertdial.setTitle(troubles.get(position));
                alertdial.setMessage(solutions.get(position));
                // Only the third topic gets a button, and it opens the system screen that grants
                // notification listener access.
                if (position == 2) {
                    alertdial.setPositiveButton(getResources().getString(R.string.DialogButton), (dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        );
                        startActivity(intent);
                    });
                }
                alertdial.show();
            }
        });
        Switch sys = (Switch) findViewById(R.id.switch1);
        Switch dark = (Switch) findViewById(R.id.switch2);
        // The saved states are applied before any listener is attached. Because of that, these
        // setChecked calls write nothing back and do not trigger a recreate.
        if (settings.getBoolean("SystemApps", false)) sys.setChecked(true);
        if (settings.getBoolean("DarkMode", false)) dark.setChecked(true);
        // Both listeners share this one editor, and each change is committed synchronously.
        SharedPreferences.Editor edit = settings.edit();
        sys.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // MainActivity reads this flag in its onCreate to decide whether to list every
                // installed app or only launchable ones.
                edit.putBoolean("SystemApps", isChecked);
                edit.commit();
            }
        });
        dark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                edit.putBoolean("DarkMode", isChecked);
                edit.commit();
                // recreate runs onCreate again, so the new theme and background take effect at
                // once.
                SettingsActivity.this.recreate();

            }
        });

    }

    class TroubleAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return troubles.size();
        }

        @Override
        public Object getItem(int position) {
            return troubles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // indexOf returns the first matching string. This equals position unless two topics
            // have identical text.
            return troubles.indexOf(troubles.get(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = getLayoutInflater().inflate(R.layout.item2, null);
            TextView tex = (TextView) convertView.findViewById(R.id.textView2);
            // In dark mode the text is set to white, which keeps it readable on the dark theme.
            if (darkMode) tex.setTextColor(SettingsActivity.this.getResources().getColor(R.color.white));

            tex.setText(troubles.get(position));

            return convertView;
        }
    }

}
