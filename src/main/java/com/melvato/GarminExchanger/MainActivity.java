/*
 * Runs the main screen, whose buttons start background tasks that move data between a Garmin
 * device and the GPX data held by MyApplication, open list dialogs, or start and stop the
 * mock-location service. refreshUi is the one place that derives button states and labels from the
 * shared GPX data, the service flag and the device info. It runs at creation, on licence changes,
 * after the service starts and on every "ACTION_SYNC" broadcast. A flag kept in the activity's
 * preferences decides whether each button press first passes through a trial warning, and billing
 * is set up only when that flag is off at creation. onResume and onPause attach and detach a
 * progress listener on the shared device object.
 */
package com.melvato.GarminExchanger;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import melvato.tools.Analytics;
import melvato.tools.AppLog;
import melvato.tools.ConfirmDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MainActivity extends AppCompatActivity {

    /**
     * Application object holding the device connection and the GPX data that all tasks and dialogs
     * share.
     */
    MyApplication app;
    BillingManager billing;
    GarminProgressListener gpsListener = new GarminProgressListener(this);
    ProgressDialog progressDialog = null;

    Button receiveButton;
    Button sendButton;
    Button loadButton;
    Button saveButton;
    Button waypointsButton;
    Button tracksButton;
    Button routeButton;
    Button startServiceButton;
    Button stopServiceButton;
    Button showMapButton;
    Button screenshotButton;
    Button uploadMapButton;
    TextView satStatus;
    TextView devNameText;
    /**
     * Set only once the options menu is built, so refreshUi checks it for null.
     */
    MenuItem donateMenuItem = null;
    BroadcastReceiver syncReceiver;
    SharedPreferences prefs;
    /**
     * Count of consecutive taps on the licence label; any main button press resets it to 0.
     */
    int tapCount = 0;

    private boolean proVersion;
    private TextView licModeText;

    /**
     * Disposes the billing helper, ignoring an IllegalArgumentException from it, and unregisters
     * the receiver registered in onCreate, so each registration has its matching removal.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (billing != null && billing.iabHelper != null)
            try {
                billing.iabHelper.dispose();
            } catch (IllegalArgumentException ex) {

            }
        billing = null;
        unregisterReceiver(syncReceiver);
    }

    class ButtonClickListener implements OnClickListener {

        /**
         * Dispatches by comparing the view against each button field; tasks get the shared device
         * and GPX objects, and the map upload runs only after the user confirms the deletion
         * warning.
         */
        private void handleClick(final View v) {
            if (v == uploadMapButton) {
                ConfirmDialog.showConfirm(MainActivity.this, "Warning!", "All downloaded map will be deleted on the device!\nContinue?", new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(boolean ok) {
                        if (ok)
                            new MapImageSelectTask(MainActivity.this, app.garmin).execute();
                    }
                });
            } else if (v == screenshotButton) {
                new ScreenshotTask(MainActivity.this, app.garmin).execute();

            } else if (v == receiveButton) {
                new ReceiveTask(MainActivity.this, app.garmin, app.gpx).execute();

            } else if (v == sendButton) {
                new SendTask(MainActivity.this, app.garmin, app.gpx).execute();

            } else if (v == loadButton) {
                new LoadGpxTask(MainActivity.this, app.gpx).execute();

            } else if (v == saveButton) {
                new SaveGpxTask(MainActivity.this, app.gpx).execute();

            } else if (v == waypointsButton) {
                WaypointListDialog.newInstance(app.gpx, app.gpx.wpts, WaypointListDialog.WptMode.EMode_WPT).show(getFragmentManager(), "dialog");
            } else if (v == tracksButton) {
                TrackListDialog.newInstance(app.gpx).show(getFragmentManager(), "dialog");

            } else if (v == routeButton) {
                RouteListDialog.newInstance(app.gpx).show(getFragmentManager(), "dialog");
            } else if (v == startServiceButton) {
                checkMockLocation();
            } else if (v == stopServiceButton) {
                GarminMockService.stop(MainActivity.this);
            } else if (v == showMapButton) {
                GpxMapActivity.startForResult(MainActivity.this, 0);
            }
        }

        /**
         * Without the pro flag every press first shows the trial warning and the action runs only
         * if it is confirmed; with the flag it runs at once.
         */
        @Override
        public void onClick(final View v) {
            tapCount = 0;
            if (!proVersion) {
                TrialDialog.showTrialWarning(MainActivity.this, billing, new ConfirmDialog.ConfirmListener() {

                    @Override
                    public void onConfirm(boolean ok) {
                        if (ok) {
                            handleClick(v);
                        }
                    }
                });
            } else {
                handleClick(v);
            }
        }
    }

    /**
     * Turns off the data buttons but leaves the start and stop service buttons, which refreshUi
     * sets on its own.
     */
    void disableButtons() {
        receiveButton.setEnabled(false);
        sendButton.setEnabled(false);
        loadButton.setEnabled(false);
        saveButton.setEnabled(false);
        screenshotButton.setEnabled(false);
        uploadMapButton.setEnabled(false);
        showMapButton.setEnabled(false);
        waypointsButton.setEnabled(false);
        tracksButton.setEnabled(false);
        routeButton.setEnabled(false);

    }

    /**
     * While the service runs, only the stop button is usable and the satellite line shows the last
     * device message. Otherwise send and save need a non-empty file, and tracks and routes need at
     * least one entry. A device name not yet in the stored "dev_list" set is added and reported
     * once: the first refresh after a new name appears records it, and later refreshes skip it.
     */
    void refreshUi() {
        waypointsButton.setText(String.format("Waypoints (%d)", app.gpx.wpts.size()));
        tracksButton.setText(String.format("Tracks (%d)", app.gpx.trks.size()));
        routeButton.setText(String.format("Routes (%d)", app.gpx.rtes.size()));

        // The donate item exists only after the menu is built and acts only when billing was
        // created, so both must be non-null.
        if (donateMenuItem != null && billing != null)
            donateMenuItem.setEnabled(!proVersion);

        licModeText.setText(proVersion ? "Pro version" : "Demo version");

        if (MyApplication.instance.serviceRunning) {
            disableButtons();
            stopServiceButton.setEnabled(true);
            startServiceButton.setEnabled(false);
            satStatus.setVisibility(View.VISIBLE);
            if (MyApplication.instance.deviceState.message != null)
                satStatus.setText(MyApplication.instance.deviceState.message);
            AppLog.info(MyApplication.instance.deviceState.message);
        } else {
            satStatus.setVisibility(View.GONE);
            stopServiceButton.setEnabled(false);
            startServiceButton.setEnabled(true);
            receiveButton.setEnabled(true);
            sendButton.setEnabled(!app.gpx.isEmpty());
            loadButton.setEnabled(true);
            saveButton.setEnabled(!app.gpx.isEmpty());
            showMapButton.setEnabled(true);
            waypointsButton.setEnabled(true);
            tracksButton.setEnabled(app.gpx.trks.size() > 0);
            routeButton.setEnabled(app.gpx.rtes.size() > 0);
            screenshotButton.setEnabled(true);
            uploadMapButton.setEnabled(true);
            if (app.garmin.deviceInfo.name != null) {
                devNameText.setText(app.garmin.deviceInfo.name);
                // copy: the set returned by the preferences must not be modified
                Set<String> devices = new HashSet<>(prefs.getStringSet("dev_list", new HashSet<String>()));
                if (!devices.contains(app.garmin.deviceInfo.name)) {
                    devices.add(app.garmin.deviceInfo.name);
                    prefs.edit().putStringSet("dev_list", devices).commit();
                    Analytics.sendEvent("main", "device", app.garmin.deviceInfo.name);
                    AppLog.info("New device:" + app.garmin.deviceInfo.name);
                }
            } else
                devNameText.setText("Garmin not found");
        }
    }

    /**
     * Dismisses any earlier progress dialog so that at most one is tracked; the new one cannot be
     * cancelled by the user, and the caller must show it.
     */
    ProgressDialog createProgressDialog(int style, String title, String message) {
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(style);
        if (title != null)
            progressDialog.setTitle(title);
        if (message != null)
            progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    @Override
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (billing != null)
            billing.iabHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Persists the flag at once so the next onCreate reads it, then redraws the labels; billing is
     * neither created nor dropped here.
     */
    void setProVersion(boolean v) {
        proVersion = v;
        prefs.edit().putBoolean("PROP_PROVERS", proVersion).commit();
        Toast.makeText(MainActivity.this, proVersion ? "PRO version!" : "Demo version", Toast.LENGTH_SHORT).show();
        refreshUi();
    }


    /**
     * Views, listeners and the receiver are set up before the pro flag is read, and refreshUi runs
     * last because it touches every view and prefs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No dialog is restored: they keep their data in fields, which a recreated fragment lacks.
        super.onCreate(null);

        app = (MyApplication) getApplication();
        // Activity-private preferences holding the pro flag, the known device list and the last
        // seen version name.
        prefs = getPreferences(Context.MODE_PRIVATE);
        setContentView(R.layout.activity_main);
        devNameText = (TextView) findViewById(R.id.devName);
        satStatus = (TextView) findViewById(R.id.txtSatStatus);

        licModeText = (TextView) findViewById(R.id.txtLicMode);
        licModeText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tapCount++;
                // The flag flips on the eleventh consecutive tap, because the count must exceed
                // 10, and the count then restarts.
                if (tapCount > 10) {
                    tapCount = 0;
                    setProVersion(!proVersion);
                }
            }
        });
        receiveButton = (Button) findViewById(R.id.btRecv);
        sendButton = (Button) findViewById(R.id.btSend);
        loadButton = (Button) findViewById(R.id.btLoad);
        saveButton = (Button) findViewById(R.id.btSave);
        waypointsButton = (Button) findViewById(R.id.btWaypoins);
        tracksButton = (Button) findViewById(R.id.btTracks);
        routeButton = (Button) findViewById(R.id.btRoute);
        startServiceButton = (Button) findViewById(R.id.btStartService);
        stopServiceButton = (Button) findViewById(R.id.btStopService);
        showMapButton = (Button) findViewById(R.id.btShowMap);
        screenshotButton = (Button) findViewById(R.id.btScreenshot);
        uploadMapButton = (Button) findViewById(R.id.btUploadMap);
        // Registered here and unregistered in onDestroy; each "ACTION_SYNC" broadcast redraws the
        // screen.
        IntentFilter filter = new IntentFilter("ACTION_SYNC");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        syncReceiver = new SyncReceiver(this);
        registerReceiver(syncReceiver, filter);
        final ButtonClickListener listener = new ButtonClickListener();
        receiveButton.setOnClickListener(listener);
        loadButton.setOnClickListener(listener);
        saveButton.setOnClickListener(listener);
        sendButton.setOnClickListener(listener);
        waypointsButton.setOnClickListener(listener);
        tracksButton.setOnClickListener(listener);
        routeButton.setOnClickListener(listener);
        startServiceButton.setOnClickListener(listener);
        stopServiceButton.setOnClickListener(listener);
        showMapButton.setOnClickListener(listener);
        screenshotButton.setOnClickListener(listener);
        uploadMapButton.setOnClickListener(listener);
        proVersion = prefs.getBoolean("PROP_PROVERS", false);

        // The logged value is "pro" when the flag is set, otherwise the number of days from
        // TrialDialog.getInstallDays.
        String debugFlag = "pro";

        if (!proVersion)
            debugFlag = Integer.toString(TrialDialog.getInstallDays(this));
        AppLog.info("pro_version:" + debugFlag);
        Analytics.sendEvent("main", "pro_version", debugFlag);

        if (!proVersion) {
            billing = new BillingManager(this);
        }
        refreshUi();
        checkVersion();
    }

    /**
     * Only an explicit "0" stops the start and shows a dialog; its Enable button opens the system
     * development settings as a new task.
     */
    void checkMockLocation() {
        String set_to = Settings.Secure.getString(getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);

        // Newer Android releases have no such setting and give null: the service is started.
        if ("0".equals(set_to)) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("Enable Mock Locations!");
            alertDialog.setMessage("Please make sure that you have enabled Allow Mock Locations under \"Main Android Settings->Applications->Development\"");

            alertDialog.setCancelable(true);
            alertDialog.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    Intent launchDevelopmentSettings = new Intent("android.intent.action.MAIN", null);
                    launchDevelopmentSettings.addCategory("android.intent.category.LAUNCHER");
                    ComponentName componentToLaunch = new ComponentName("com.android.settings", "com.android.settings.DevelopmentSettings");
                    launchDevelopmentSettings.setComponent(componentToLaunch);
                    launchDevelopmentSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivityForResult(launchDevelopmentSettings, 333);
                }
            });
            alertDialog.setNegativeButton("Cancel", null);
            alertDialog.show();
        } else {
            GarminMockService.start(this);
            refreshUi();
        }
    }

    /**
     * Compares the installed versionName with the one stored under "old_version"; on a first run
     * the stored default "" always differs. The new version is saved before the disclaimer
     * appears, so it shows once per version even if it is not confirmed, and confirming it opens
     * the changes text. Any failure is ignored.
     */
    void checkVersion() {
        try {
            final String pkgName = getPackageName();
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(pkgName, 0);
            String ver = pInfo.versionName;
            if (!ver.equals(prefs.getString("old_version", ""))) {
                SharedPreferences.Editor e = prefs.edit();
                e.putString("old_version", ver);
                e.commit();
                ConfirmDialog.showMessage(this, "Disclaimer ", getString(R.string.License), new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm(boolean ok) {
                        showWhatsNew();
                    }

                });
            }
        } catch (Exception e) {

        }
    }

    /**
     * Reads the raw text line by line, rejoining the lines with '\n', and shows it; a read error
     * shows nothing.
     */
    void showWhatsNew() {

        try {
            InputStream inputStream = getResources().openRawResource(R.raw.whats_news);

            BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            StringBuilder buf = new StringBuilder();
            while ((line = in.readLine()) != null)
                buf.append(line).append('\n');
            in.close();
            ConfirmDialog.showMessage(this, "What's new", buf.toString(), null);
        } catch (IOException e) {
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        donateMenuItem = menu.findItem(R.id.menuDonate);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // A purchase starts only when billing exists, which means the app started without the pro
        // flag.
        if (id == R.id.menuDonate) {
            if (billing != null)
                billing.launchPurchaseFlow();
        } else if (id == R.id.menuDevInfo) {
            // Device info needs a name reported by the device; without one the user is asked to
            // connect it.
            if (app.garmin.deviceInfo.name == null) {
                ConfirmDialog.showMessage(this, null, "Please connect GARMIN!", null);
            } else {
                DialogFragment dlg = new DeviceInfoDialog();
                dlg.show(getFragmentManager(), "aa");
            }
        } else if (id == R.id.contactAuthor) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("mailto:contact@mail.example"));
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        } else if (id == R.id.menuWhatsNews) {
            showWhatsNew();
        } else if (id == R.id.mainMenuAbout) {
            // The date in the About text is the modification time of the classes.dex entry inside
            // the installed package file; a lookup or read error leaves the dialog unshown.
            try {
                PackageInfo info = getPackageManager().getPackageInfo(
                        getPackageName(), 0);
                ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
                ZipFile zf = new ZipFile(ai.sourceDir);
                ZipEntry ze = zf.getEntry("classes.dex");
                long time = ze.getTime();
                Date date = new Date(time);
                zf.close();
                ConfirmDialog.showMessage(this, "About", String.format(getString(R.string.AboutMessage), info.versionName, info.versionCode, date), null);
            } catch (PackageManager.NameNotFoundException e) {
            } catch (IOException e) {
            }
        } else if (id == R.id.menuDownloadMaps) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://wiki.openstreetmap.org/wiki/OSM_Map_On_Garmin/Download"));
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Removes the listener added in onResume so the shared device object holds no reference to
        // a paused screen.
        app.garmin.removeListener(gpsListener);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The listener is attached before the device task starts, pairing with its removal in
        // onPause.
        app.garmin.addListener(gpsListener);
        new DeviceCommandTask(this, app.garmin).execute();
        super.onResume();
    }

    /**
     * Inner receiver that redraws through the enclosing activity's refreshUi.
     */
    class SyncReceiver extends BroadcastReceiver {
        MainActivity activity;

        SyncReceiver(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_SYNC")) {
                refreshUi();
            }
        }
    }

    /**
     * Builds a pending intent with request code 0 that brings this activity to the front with
     * action "REACTIVATE".
     */
    public static PendingIntent createReactivateIntent(Context ctx) {
        Intent startIntent = new Intent(ctx, MainActivity.class);
        startIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startIntent.setAction("REACTIVATE");
        return PendingIntent.getActivity(ctx, 0, startIntent, 0);
    }
}
