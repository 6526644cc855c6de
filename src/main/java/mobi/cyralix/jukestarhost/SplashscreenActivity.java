/*
 * Launch screen that checks connectivity and then, after a fixed delay, sends the user to the
 * tutorial, host registration, party creation or party list. The choice depends on login state,
 * saved parties and tutorial progress. Without a network it shows a blocking dialog instead, and
 * no routing is scheduled. Otherwise a versions request to the middleware runs alongside; its
 * reply, handled in checkVersion, can set forceUpgrade and show an upgrade dialog. The delayed
 * routing reads forceUpgrade when it fires, so it is skipped only if that reply arrived first.
 */
package mobi.cyralix.jukestarhost;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import mobi.cyralix.jukestarhost.api.QueueApi;
import mobi.cyralix.jukestarhost.api.model.Versions;
import mobi.cyralix.jukestarhost.manager.JLLog;
import mobi.cyralix.jukestarhost.manager.MiddlewareManager;
import mobi.cyralix.jukestarhost.utils.AppUtils;

public class SplashscreenActivity extends Activity{
    /**
     * Delay in milliseconds before routing, which is also the window the versions reply has to set
     * forceUpgrade.
     */
    private static int SPLASH_TIME_OUT = 3000;
    Tracker mTracker;
    public MiddlewareManager middlewareMgr;
    /**
     * Set by checkVersion when the installed build is below a forced minimum. Once true, the
     * delayed routing does nothing and the new-version toast is suppressed.
     */
    Boolean forceUpgrade = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // This second theme is applied before setContentView, so the layout is inflated with the
        // Holo no-action-bar theme rather than AppTheme.
        setTheme(android.R.style.Theme_Holo_NoActionBar);

        setContentView(R.layout.activity_splashscreen);

        // The application object holds the shared middleware manager and the launch flags read
        // below.
        final CyralixHostApp mApplication = (CyralixHostApp) getApplicationContext();
        middlewareMgr = mApplication.middlewareMgr;
        mTracker = ((CyralixHostApp)getApplication()).getTracker(CyralixHostApp.TrackerName.APP_TRACKER);

        // Offline, only the dialog is shown; neither the version check nor the routing timer
        // starts.
        if (!mApplication.isNetworkAvailable(this)) {
            showDialogNoInternet();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Error")
                    .setAction("No-Internet")
                    .build());
        } else {
            if (mApplication.firstLaunch) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Firsts")
                        .setAction("First-Launch")
                        .build());

                // Persists the flag and also clears the in-memory copy, so the stored value and
                // later reads in this process agree.
                SharedPreferences settings = getSharedPreferences(CyralixHostApp.PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("firstLaunch", false);
                editor.commit();
                mApplication.firstLaunch = false;
            }

            JLLog.d("Splashscreen", "Checking app is above minimum version");
            // Asynchronous: it returns at once, and the reply may arrive before or after the timer
            // below fires.
            getMinVersion();


            // The Handler is created on the thread running onCreate, so run executes there after
            // SPLASH_TIME_OUT ms. Each branch finishes this activity after starting the next, so
            // Back does not return to the splash.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    // When forceUpgrade is true the splash stays up, and the upgrade dialog is the
                    // only way on.
                    if (!forceUpgrade) {
                        JLLog.i("Splashscreen", "Determining screen based on status: connectionStatus[" + middlewareMgr.getConnectionStatus() + "] partiesListEmpty[" + middlewareMgr.hostDetails.parties.isEmpty() + "] tutorialComplete[" + mApplication.tutorialComplete + "]");
                        if (middlewareMgr.getConnectionStatus() == "LoggedIn") {
                            if (middlewareMgr.hostDetails.parties.isEmpty()) {
                                // If logged in but have no parties get them to create the first one
                                Intent i = new Intent(SplashscreenActivity.this, PartyRegisterActivity.class);
                                JLLog.d("Splashscreen", "Taking user to Create Party screen");
                                startActivity(i);
                                finish();
                            } else {
                                //Check if user has just upgraded, if so still set the firsts
                                if (!mApplication.firstPartyCreated) {
                                    JLLog.i("Splashscreen","User recently upgraded. Getting firsts in order.");
                                    // Having parties implies a party was already created, so both
                                    // first-party flags are stored as true. Only the preferences
                                    // are written here.
                                    SharedPreferences settings = getSharedPreferences(CyralixHostApp.PREFS_NAME, MODE_PRIVATE);
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putBoolean("firstPartyCreated", true);
                                    editor.putBoolean("firstPartyStarted", true);
                                    editor.commit();
                                }

                                Intent i = new Intent(SplashscreenActivity.this, PartyListActivity.class);
                                JLLog.d("Splashscreen", "Taking user to Party List screen");
                                startActivity(i);
                                finish();
                            }
                        } else {
                            if (mApplication.tutorialComplete){
                                // If not logged in, and tutorial complete go to register host
                                Intent i = new Intent(SplashscreenActivity.this, HostRegisterActivity.class);
                                JLLog.d("Splashscreen", "Taking user to Host Register screen");
                                startActivity(i);
                                finish();
                            } else {
                                // If not logged in but tutorial not complete go there first
                                Intent i = new Intent(SplashscreenActivity.this, TutorialActivity.class);
                                JLLog.d("Splashscreen", "Taking user to Tutorial screen");
                                startActivity(i);
                                finish();
                            }
                        }
                    }
                }
            }, SPLASH_TIME_OUT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        // Analytics is stopped before super.onStop, mirroring onStart, where it is started after
        // super.onStart.
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    /**
     * RETRY reruns onCreate, including the network check, through restartActivity; QUIT goes to
     * the home screen.
     */
    public void showDialogNoInternet() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Set Dialog Title
        alertDialog.setTitle(getString(R.string.dialog_no_internet_title));

        // Set Dialog Message
        alertDialog.setMessage(getString(R.string.dialog_no_internet_message));

        // Set Icon
        alertDialog.setIcon(R.mipmap.ic_launcher);

        // Set Positive button
        alertDialog.setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SplashscreenActivity.this.restartActivity();
            }
        });

        // Set Negative button
        alertDialog.setNegativeButton("QUIT", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SplashscreenActivity.this.quitApp();
            }
        });

        // Don't allow the dialog to be cancelled
        alertDialog.setCancelable(false);

        // Show Alert Message
        alertDialog.show();
    }

    /**
     * Schedules this splash screen to launch 100 ms from now through AlarmManager, then ends the
     * process with System.exit(0), so the app restarts in a fresh process. FLAG_CANCEL_CURRENT
     * with the same request code replaces any earlier pending restart.
     */
    public void restartApp(){
        Intent mStartActivity = new Intent(this, SplashscreenActivity.class);
        int mPendingIntentId = 123456;
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }

    public void restartActivity() {
        // Finishing and then starting the same intent gives a new instance, whose onCreate repeats
        // the network check.
        this.finish();
        startActivity(getIntent());
    }

    public void quitApp(){
        // Brings up the home screen and finishes this activity; the process itself keeps running.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    public void getMinVersion(){

        middlewareMgr.logNewMWAttempt("getMinVersion");

        // Get versions of Apps to see minimum required
        QueueApi queueApi = new QueueApi();
        queueApi.retrieveVersions(new ApiCallback<Versions>() {
            @Override
            public void onSuccess(Versions response) {

                // An empty list is only logged, so no version rules apply and routing continues.
                if (response.results.size()>0){
                    JLLog.d("Splashscreen","Minimum versions retrieved successfully");
                    checkVersion(response);
                } else {
                    JLLog.e("Splashscreen","Minimum versions retrieved successfully but had no data");

                }
            }

            @Override
            public void onError(ApiError error) {
                // Errors are only logged; forceUpgrade stays false and the timer routes as usual.
                JLLog.i("Splashscreen","Failed getting minimum version data from middleware ["+error.getCode()+"]: "+error.getError()+".");
            }
        });
    }

    /**
     * Only entries whose app equals "android." plus this package name are checked, each against
     * the installed versionCode.
     */
    public void checkVersion(Versions versions){
        PackageInfo pInfo;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String aName = pInfo.packageName;
            String vName = pInfo.versionName;
            Integer vCode = pInfo.versionCode;


            for(int i =0;i<versions.results.size();i++) {
                if (versions.results.get(i).getApp().equals("android." + pInfo.packageName)) {
                    JLLog.d("Splashscreen", "Found a matching app in minimum version list: " + versions.results.get(i).getApp());

                    // If the minimum fails to parse, both values stay 0 and neither check can
                    // pass, since vCode < 0 is false. If only the current version fails, just the
                    // toast check is off.
                    int minVersInt = 0;
                    int currentVersInt = 0;
                    try {
                        minVersInt = Integer.parseInt(versions.results.get(i).getMinimum_version());
                        currentVersInt = Integer.parseInt(versions.results.get(i).getCurrent_version());
                    } catch (NumberFormatException nfe) {
                        JLLog.d("Splashscreen","Could not parse version string into int "+nfe);
                    }

                    // Example: versionCode 12, minimum "15", current "20". With the force flag
                    // set, 12 < 15 marks forceUpgrade and shows the dialog. Without the flag, the
                    // toast below shows because 12 < 20.
                    if (versions.results.get(i).forceUpdateRequired() && (vCode < minVersInt)) {
                        JLLog.e("Splashscreen","This app is below the minimum version, need to upgrade");
                        forceUpgrade = true;
                        // A reply after the timer has moved on finds this screen finishing, with
                        // no window left for the dialog.
                        if (!isFinishing()) forceUpgradeRequired();
                    }

                    // Skipped once forceUpgrade is set, so the toast never accompanies the upgrade
                    // dialog.
                    if (vCode < currentVersInt && !forceUpgrade) {
                        Toast.makeText(this, getString(R.string.error_new_version_available), Toast.LENGTH_LONG).show();
                        JLLog.w("Splashscreen","There is a newer version of Cyralix available");
                    }

                    JLLog.d("Splashscreen","Checking current version of app[" + vCode + ": " + vName + "] against details provided by middleware for app[" + aName + "]. currentVersion[" + versions.results.get(i).getCurrent_version() + "] minimumVersion[" + versions.results.get(i).getMinimum_version() + "] forceUpgradeFlag[" + versions.results.get(i).forceUpdateRequired() + "]");
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            JLLog.e("Splashscreen","Could not retrieve package details!");
        }
    }

    /**
     * The Force-Upgrade event is sent when the dialog is built, and again with an Upgrade or Quit
     * label when a button is pressed. Since forceUpgrade blocks routing, these buttons are the
     * only way off this screen.
     */
    public void forceUpgradeRequired() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Set Dialog Title
        alertDialog.setTitle(getString(R.string.dialog_force_upgrade_title));

        // Set Dialog Message
        alertDialog.setMessage(getString(R.string.dialog_force_upgrade_message));

        // Set Icon
        alertDialog.setIcon(R.mipmap.ic_launcher);

        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Error")
                .setAction("Force-Upgrade")
                .build());

        // Set Positive button
        alertDialog.setPositiveButton("UPGRADE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Error")
                        .setAction("Force-Upgrade")
                        .setLabel("Upgrade")
                        .build());

                // The splash stays behind the store with routing still blocked.
                gotoPlayStore();
            }
        });

        // Set Negative button
        alertDialog.setNegativeButton("QUIT", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Error")
                        .setAction("Force-Upgrade")
                        .setLabel("Quit")
                        .build());

                // Close Cyralix
                quitApp();
            }
        });

        // Don't allow the dialog to be cancelled
        alertDialog.setCancelable(false);

        // Show Alert Message
        alertDialog.show();
    }

    public void gotoPlayStore(){
        AppUtils.openPlayStore(this, getPackageName());
    }
}
