package com.lorsano.notificationmanager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Keeps parallel lists. appLabels, packageNames and icons share one index per listed app, and sounds
 * and suris share one index per selectable sound. Entries at the same position must be added
 * together, since lookups by one list's index read the other.
 */
public class MainActivity extends AppCompatActivity {
    private AppListAdapter appAdapter;
    private ArrayList<String> packageNames = new ArrayList<>();
    private ArrayList<Drawable> icons = new ArrayList<>();
    private ArrayList<String> suris = new ArrayList<>();
    private ArrayList<String> sounds = new ArrayList<>();
    private ArrayList<String> appLabels = new ArrayList<>();
    private boolean darkMode;
    private int checkedapp;
    private String settings = "NotificationManager"; //Main preferences name for storing app-sound pairs and other data.


    @Override
    protected void onCreate(Bundle savedInstanceState) {
/**
 * Some third party apps catch notifications from other apps, e.g., to stream them from one device to the other. Thus, they need to be excluded
 * from the list of applications to avoid heavy redundancy and unnecessary battery usage, because then the interceptor is trying to intercept the
 * notifications which are originally intercepted from their original source.
 */
        String[] blacklisted = new String[]{"com.android.music",
                "com.spotify.music",
                "org.videolan.vlc",
                "com.melodis.midomiMusicIdentifier.freemium", "com.soundcloud.android",
                "com.google.android.music"};

        try {

            super.onCreate(savedInstanceState);
            PackageManager packageManager = getPackageManager();
            List<ApplicationInfo> app = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            SharedPreferences settings = getSharedPreferences(this.settings, 0);
            String so = settings.getString("sound", "[]");
            JSONArray sound_names = new JSONArray(so);
            String surii = settings.getString("suri", "[]");
            JSONArray sound_uris = new JSONArray(surii);
            // Saved names and URIs are read pairwise by index, up to the shorter array, so a name
            // without its URI is skipped. A malformed array throws JSONException, which ends
            // onCreate before the layout is set.
            if (sound_names.length() > 0) {
                for (int i = 0; i < Math.min(sound_names.length(), sound_uris.length()); i++) {
                    sounds.add(sound_names.get(i).toString());
                    suris.add(sound_uris.get(i).toString());
                }

            }
            // The sound lists are ordered as user-added files first, then the two sounds packaged
            // in the app, then system notification sounds, and "No sound" last. Saved choices
            // store the URI, not the position, so reordering keeps them; the dialog treats the
            // last position as silence.
            sounds.add("Messenger™ sound");
            suris.add("android.resource://com.lorsano.notificationmanager/raw/messenger");
            sounds.add("Viber™ message sound");
            suris.add("android.resource://com.lorsano.notificationmanager/raw/viber_message");
            Boolean b2 = false;
            darkMode = settings.getBoolean("DarkMode", b2);
            boolean system = settings.getBoolean("SystemApps", b2);
            for (ApplicationInfo one : app) {
                String pakname = one.packageName;
                // Each blacklist entry is compared by its index, so an entry added to the array
                // needs its own condition here too.
                if (!pakname.equals(blacklisted[0]) && !pakname.equals(blacklisted[1]) && !pakname.equals(blacklisted[2]) &&
                        !pakname.equals(blacklisted[3]) && !pakname.equals(blacklisted[4]) && !pakname.equals(blacklisted[5])) {

                    //Without system apps only launchable apps are listed.
                    if (!system && (getPackageManager().getLaunchIntentForPackage(pakname) != null)) {
                        // Label, package name and icon are added together so one index refers to
                        // the same app in all three lists.
                        appLabels.add(one.loadLabel(getPackageManager()).toString());
                        packageNames.add(pakname);
                        // The icon is read from the ApplicationInfo already listed, so an app
                        // uninstalled meanwhile gets the default icon.
                        icons.add(this.getApplicationContext().getPackageManager().getApplicationIcon(one));
                    } else if (system) {
                        appLabels.add(one.loadLabel(getPackageManager()).toString());
                        packageNames.add(pakname);
                        icons.add(this.getApplicationContext().getPackageManager().getApplicationIcon(one));
                    }

                }
            }
            Log.i("INFO124324", "SIZEEE: " + packageNames.size());
            getSounds(); //Here's an extraction of all the system notification sounds to choose from.
            // This must run after the app loop, since it walks packageNames.
            manageprefs(false, 69); //That's a call to get all the newly installed apps and set default notification sound to them if they
            //were just installed with no preferences.
            Intent serviceIntent = new Intent(getApplicationContext(), notification_interceptor.class);
            // From Android 8.0 (API 26), services started from the background are restricted, so
            // the service is started as a foreground service there. It then has to call
            // startForeground within a short time.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else
                startService(serviceIntent); //Start the notification interceptor in the background.
            // setTheme only affects views inflated afterwards, so it comes before setContentView.
            // The gradient background is applied only in light mode.
            if (darkMode) {
                setTheme(R.style.DarkMode);
                setContentView(R.layout.activity_main);
            } else {
                setContentView(R.layout.activity_main);
                CoordinatorLayout li = (CoordinatorLayout) findViewById(R.id.co1);
                li.setBackgroundResource(R.drawable.gradient);

            }
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            ListView appList = (ListView) findViewById(R.id.l1);
            SearchView searcher = (SearchView) findViewById(R.id.searcher);
            appAdapter = new AppListAdapter(this, getApps());
            appList.setAdapter(appAdapter);
            appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    TextView tx = (TextView) view.findViewById(R.id.textView);
                    // The clicked position refers to the filtered list, so the app is found by its
                    // label in the full list instead. With two apps sharing a label, the first one
                    // is used.
                    checkedapp = appLabels.indexOf(tx.getText().toString()); //Get the app and open the dialog for user to choose a sound for it.
                    //The dialog plays the sound when you click a proposed sound to make it easier for you to decide.
                    CreateDialog();

                }
            });
            searcher.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {

                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    appAdapter.getFilter().filter(newText); //Filter the app list by the search query.
                    return false;
                }
            });
            // -2 marks the first run. The counter is written only when the button is pressed, so
            // closing the dialog another way shows it again on the next launch.
            int counter = settings.getInt("counter", -2);
            if (counter == -2) { //First run: lead the user to the notification access settings.
                AlertDialog.Builder alertdialog = new AlertDialog.Builder(this);
                alertdialog.setTitle(this.getResources().getString(R.string.WelcomeDialogTitle));
                alertdialog.setMessage(this.getResources().getString(R.string.WelcomeDialogText));
                alertdialog.setPositiveButton(this.getResources().getString(R.string.WelcomeDialogButton), (dialog, which) -> {
                    SharedPreferences.Editor boom = settings.edit();
                    Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    );
                    startActivity(intent);
                    boom.putInt("counter", 1);
                    boom.commit();
                });
                alertdialog.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflating the toolbar menu with the corresponding menu layout
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.pri:
                View mView = LayoutInflater.from(this).inflate(R.layout.scrolly,
                        null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(this.getResources().getString(R.string.privacy));
                alertDialogBuilder.setView(mView);
                alertDialogBuilder.setPositiveButton("OK", null);
                alertDialogBuilder.show();
                break;
            case R.id.action_ab:
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(this.getResources().getString(R.string.title2));
                dialog.setMessage(this.getResources().getString(R.string.author));
                dialog.show();
                break;
            case R.id.action_settings:
                Intent inten = new Intent(this, SettingsActivity.class);
                startActivity(inten);
                break;
            case R.id.adder:
                //The activity for choosing an audio file.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("audio/*");
                // Request code 4 must match the check in onActivityResult.
                startActivityForResult(intent, 4);
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Appends every system notification sound after the entries already in sounds and suris, then
     * the "No sound" entry.
     */
    private void getSounds() {

        //Each sound URI is built from the cursor's base URI, a slash and the ringtone id. Names and URIs are kept in two lists
        //of equal size and ordering, so the items at the same position belong together.
        RingtoneManager ringtoneManager = new RingtoneManager(this);
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor sounds_cursor = ringtoneManager.getCursor();
        while (sounds_cursor.moveToNext()) {
            String one = sounds_cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            sounds.add(one);
            String two = sounds_cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + sounds_cursor.getString(RingtoneManager.ID_COLUMN_INDEX);
            suris.add(two);

        }
        // "No sound" must stay last, because the dialog skips the preview only for the last
        // position.
        sounds.add("No sound");
        suris.add("0");
        Log.i("SOUNDS", sounds.toString());
        Log.i("URIS", suris.toString());


    }

    /**
     * Shows the sound chooser for the app at checkedapp, with its saved sound preselected. Nothing
     * is stored until OK is pressed.
     */
    protected void CreateDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A one-element array lets the anonymous listeners change it. -10 means no item was
        // clicked, so pressing OK with nothing clicked saves nothing.
        int[] c = new int[]{-10}; // This variable keeps the selected sound.
        Log.i("DIALOG ITEMS", suris.toString());
        builder.setTitle("Choose a notification");
        CharSequence[] char_Sounds = new String[sounds.size()];
        char_Sounds = sounds.toArray(char_Sounds);

        // With set false and an index other than 69, manageprefs returns the position of the saved
        // URI. It returns -1 when that URI is not in suris, which leaves no item checked.
        builder.setSingleChoiceItems(char_Sounds, manageprefs(false, 5656), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {


                // The last item is "No sound" with URI "0", so it is not previewed.
                if (which < (sounds.size() - 1)) {
                    Uri notification = Uri.parse(suris.get(which)); //get the corresponding URI from the one with the same position (element) as of the chosen sound.

                    Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    // null when an added file was deleted or its access was lost.
                    if (ringtone != null) ringtone.play();    //Preview the chosen sound.
                }
                c[0] = which;
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (c[0] != -10) {
                    manageprefs(true, c[0]);
                    Toast toast = Toast.makeText(getApplicationContext(), "The notification preference for " + appLabels.get(checkedapp) + " has been saved", Toast.LENGTH_SHORT);
                    toast.show();
                    //Toast to answer to user that his thing has been saved.
                } else dialog.dismiss(); //Nothing was chosen.
            }

        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();


    }


    /**
     * Has three modes. Set true stores suris.get(index) for the app at checkedapp and returns -2.
     * Set false with index 69 and SystemApps off gives every listed app without an entry the
     * default notification URI and returns -1. Any other call returns the index in suris of the
     * app's saved URI. Keys are package names, stored beside "sound", "suri", "counter",
     * "DarkMode" and "SystemApps".
     */
    private int manageprefs(boolean set, int index) { //saves and retrieves a sound to and from settings.
        SharedPreferences settings = getSharedPreferences(this.settings, 0); //Access the preferences
        SharedPreferences.Editor edit = settings.edit();
        Log.i("PREFS", settings.getAll().toString());
        if (set) {
            Log.i("MAIN INF", "CASE TRUE 1");
            edit.putString(packageNames.get(checkedapp), suris.get(index)); //Save it.
            edit.commit();
            return -2;
        } else if ((index == 69) && (!settings.getBoolean("SystemApps", false))) { //Assign defaults to apps that have no preference yet.
            for (int m = 0; m < packageNames.size(); m++) //Iterate through the app list and assign a default value in case no preference is present (if a new app is installed and the app is run).
                if (!settings.contains(packageNames.get(m))) {
                    Log.i("MAIN INF", " Setting defaults");
                    // Only missing keys are filled, so choices already saved are kept.
                    edit.putString(packageNames.get(m), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
                }
            edit.commit();
            return -1;
        } else
            Toast.makeText(this, "CASE FALSE 2", Toast.LENGTH_SHORT);
        //Return the position of the sound saved for the checked app.
        return suris.indexOf(settings.getString(packageNames.get(checkedapp), "Error"));

    }

    /**
     * Builds one row object per label. icons must have at least as many entries as appLabels.
     */
    private ArrayList<Apps_pojo> getApps() {
        ArrayList<Apps_pojo> p = new ArrayList<>();
        for (int k = 0; k < appLabels.size(); k++) {
            p.add(new Apps_pojo(appLabels.get(k), icons.get(k)));

        }
        return p;

    }


    @Override
    public void onRestart() {
        super.onRestart();
        // Rebuilds the activity on return, so onCreate picks up settings changed in
        // SettingsActivity and newly installed apps.
        this.recreate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {

            SharedPreferences settings = getSharedPreferences(this.settings, 0); //Access the preferences
            SharedPreferences.Editor edit = settings.edit();
            try {
                JSONArray sound_names = new JSONArray(settings.getString("sound", "[]"));
                JSONArray sound_uris = new JSONArray(settings.getString("suri", "[]"));

                //Store the chosen file's name and URI next to the saved ones.
                Uri fileUri = data.getData();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    // Access granted by the document picker otherwise lapses. Persisting it lets
                    // the saved URI be played on later runs.
                    this.getContentResolver().takePersistableUriPermission(fileUri, takeFlags);
                }

                //Here the displayed name of the file is obtained from the ContentProvider, to be displayed in the list.
                Cursor cursor = getContentResolver().query(fileUri, null, null, null, null);
                // DISPLAY_NAME gives the file name shown in the sound list; the URI string is what
                // gets played.
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                cursor.moveToFirst();
                String name = cursor.getString(nameIndex);
                cursor.close();
                if (sound_names.length() == 0) {
                    // LinkedHashSet keeps insertion order, so the stored arrays follow the order
                    // in which files were added. Repeated values are dropped.
                    Set<String> names = new LinkedHashSet<String>();
                    Set<String> uris = new LinkedHashSet<String>();
                    names.add(name);
                    uris.add(fileUri.toString());
                    edit.putString("sound", new JSONArray(names).toString());
                    edit.putString("suri", new JSONArray(uris).toString());
                    edit.commit();
                    // recreate reruns onCreate, which reads the new entries into sounds and suris.
                    recreate();
                } else {
                    List<String> names = new ArrayList<String>();
                    Set<String> uris = new LinkedHashSet<String>();
                    // Copies the stored pairs, up to the shorter array as onCreate reads them, then
                    // appends the new pair unless its URI is already stored. Two files may share a
                    // name, so names are not deduplicated.
                    for (int i = 0; i < Math.min(sound_names.length(), sound_uris.length()); i++) {

                        names.add(sound_names.get(i).toString());
                        uris.add(sound_uris.get(i).toString());
                    }
                    if (uris.add(fileUri.toString())) names.add(name);
                    edit.putString("sound", new JSONArray(names).toString());
                    edit.putString("suri", new JSONArray(uris).toString());
                    edit.commit();
                    recreate();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * apps_pojos is the list currently shown, while allApps keeps the full list from getApps.
     * Every query searches allApps, so narrowing or widening a query always starts from all apps.
     */
    class AppListAdapter extends BaseAdapter implements Filterable {
        private ArrayList<Apps_pojo> apps_pojos;
        private ArrayList<Apps_pojo> allApps;
        private Context context;
        private CustomFilter customFilter;

        public AppListAdapter(Context c, ArrayList<Apps_pojo> apps) {
            this.context = c;
            this.apps_pojos = apps;
            this.allApps = apps;
        }

        @Override
        public int getCount() {
            // Counts the shown list, which shrinks while a query is active.
            return apps_pojos.size();
        }

        @Override
        public Object getItem(int position) {
            return apps_pojos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return apps_pojos.indexOf(getItem(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.i("nnfdgndfnd", icons.get(position).getClass().getName());
            // A new row is inflated on every call; convertView is not reused.
            convertView = getLayoutInflater().inflate(R.layout.recycleitem, null);
            ImageView ico = (ImageView) convertView.findViewById(R.id.imageView); //Icon image view
            TextView textView = (TextView) convertView.findViewById(R.id.textView); //Textview where the app name is displayed
            ico.setImageDrawable(apps_pojos.get(position).getImg());
            textView.setText(apps_pojos.get(position).getName());

            return convertView;
        }

        @Override
        public Filter getFilter() {
            if (customFilter == null) customFilter = new CustomFilter();
            return customFilter;
        }

        class CustomFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null && constraint.length() > 0) {

                    String constra = constraint.toString().toUpperCase();
                    Log.i("INFO33", "CONSTRAINT:" + constra);
                    ArrayList<Apps_pojo> Filters = new ArrayList<>();

                    for (int i = 0; i < allApps.size(); i++) {

                        if (allApps.get(i).getName().toUpperCase().contains(constra)) {
                            Filters.add(new Apps_pojo(allApps.get(i).getName(),
                                    allApps.get(i).getImg()));
                        }

                    }

                    filterResults.count = Filters.size();
                    filterResults.values = Filters;
                } else {
                    filterResults.count = allApps.size();
                    filterResults.values = allApps;
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread, replacing the shown list and redrawing it.
                apps_pojos = (ArrayList<Apps_pojo>) results.values;
                notifyDataSetChanged();
            }
        }

    }


}
