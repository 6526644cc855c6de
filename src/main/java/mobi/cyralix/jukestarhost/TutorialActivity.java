/*
 * Closes the tutorial when Done is tapped, recording completion both in preferences and on the
 * application object. It opens host registration only on a first run where no host is logged in.
 */
package mobi.cyralix.jukestarhost;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import mobi.cyralix.jukestarhost.manager.JLLog;

/**
 * Shows the tutorial. Done stores tutorialComplete; on the first run (tutorial not yet complete and
 * no host logged in) it goes on to host registration, otherwise it goes back to the caller.
 */
public class TutorialActivity extends ActionBarActivity {

    public static final String PREFS_NAME = "CyralixPrefsFile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
    }

    public void onDoneButtonClicked(View view) {
        CyralixHostApp mApplication = (CyralixHostApp) getApplicationContext();
        // Read before the flag is set below; reading it afterwards would never detect a first run.
        Boolean firstRun = !mApplication.tutorialComplete;

        // commit writes synchronously, so the flag is on disk before the screen closes.
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        editor.putBoolean("tutorialComplete", true);
        editor.commit();
        mApplication.tutorialComplete = true;

        if (firstRun && mApplication.middlewareMgr.getConnectionStatus() != "LoggedIn") {
            JLLog.d("TutorialActivity", "Tutorial complete, taking user to Host Register screen");
            startActivity(new Intent(this, HostRegisterActivity.class));
        }
        // finish runs on both paths. On a first run, registration opens in place of the tutorial.
        finish();
    }
}
