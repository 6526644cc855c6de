/*
 * Signs a host in with email and password through the application's shared MiddlewareManager, then
 * polls the manager's connection status until it leaves Connecting. A successful login opens
 * either party registration or the party list, saves the host's name, email, location and API key
 * to shared preferences, and closes the register screen and this one. The forgot-password button
 * requests a reset for the typed email and opens ForgotPasswordActivity with that address, and the
 * options menu opens the tutorial. A static reference to the running instance lets
 * ForgotPasswordActivity finish this screen after a reset.
 */
package mobi.cyralix.jukestarhost;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import mobi.cyralix.jukestarhost.manager.JLLog;
import mobi.cyralix.jukestarhost.manager.MiddlewareManager;

public class HostLoginActivity extends ActionBarActivity {

    private EditText editEmail, editPassword;
    private Button btnLogin;
    private ProgressBar mProgressBar;
    public MiddlewareManager middlewareMgr;
    Tracker mTracker;
    /**
     * Name of the preferences file that saveSharedPreferences writes.
     */
    public static final String PREFS_NAME = "CyralixPrefsFile";

    /**
     * Set to the latest instance in onCreate; this class never clears it.
     */
    public static ActionBarActivity aHostLogin;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_host_login);

        aHostLogin = this;

        CyralixHostApp mApplication = (CyralixHostApp) getApplicationContext();
        middlewareMgr = mApplication.middlewareMgr;

        btnLogin = (Button) findViewById(R.id.btnLogin);
        editEmail = (EditText) findViewById(R.id.editEmail);
        editPassword = (EditText) findViewById(R.id.editPassword);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        mTracker = ((CyralixHostApp) getApplication()).getTracker(CyralixHostApp.TrackerName.APP_TRACKER);

    }
    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    public void onLoginButtonClicked(View view) {
        JLLog.i("HostLoginActivity", "Attempting to log host in ["+ editEmail.getText().toString() +"]");
        mProgressBar.setVisibility(View.VISIBLE);
        hideSoftKeyBoard();
        // The login outcome is not taken from this call. It is read from the connection status,
        // first checked 1.5 s after the click and then every 2 s while the status is Connecting.
        middlewareMgr.mwHostLogin(editEmail.getText().toString(), editPassword.getText().toString(), getApplicationContext());
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Button-Clicks").setAction("Host-Login").build());


        // Wait, and check if the login request has completed.
        new Handler().postDelayed(runnableMWLoginCheck, 1500);
    }

    public void onForgotPasswordButtonClicked(View view) {
        // Start the ForgottenPassword Activity and populate the EMAIL Intent with the input from editEmail
        JLLog.i("HostLoginActivity", "Attempting to go to forgotten password screen");
        // An empty email shows a toast instead, because both the reset request and the next screen
        // need the address.
        if (!editEmail.getText().toString().equals("")) {
            mProgressBar.setVisibility(View.VISIBLE);
            // ForgotPasswordActivity is opened right after this call without waiting for its
            // result. The spinner shown above is hidden again before the method returns.
            middlewareMgr.mwHostForgotPassword(editEmail.getText().toString(), this);
            Intent intent = new Intent(this, ForgotPasswordActivity.class);
            intent.putExtra("EMAIL",editEmail.getText().toString());
            mProgressBar.setVisibility(View.INVISIBLE);
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Button-Clicks").setAction("Host-Forgot-Password").build());
            startActivity(intent);
        } else {
            Toast.makeText(this, getResources().getString(R.string.notification_need_email), Toast.LENGTH_LONG).show();
        }
    }

    public void jumpToTutorial() {
        Intent intent = new Intent(this, TutorialActivity.class);
        startActivity(intent);
        // The event label records this screen as the place the tutorial was opened from.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Button-Clicks")
                .setAction("View-Tutorial")
                .setLabel(HostLoginActivity.class.getSimpleName())
                .build());
    }

    private void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if(imm.isAcceptingText()) { // verify if the soft keyboard is open
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    private Runnable runnableMWLoginCheck = new Runnable() {
        @Override
        public void run() {
            // Uses the same three-way check as ForgotPasswordActivity: LoggedIn completes the
            // login, Connecting reschedules, and any other status counts as a failed login.
            if (middlewareMgr.getConnectionStatus() == "LoggedIn") {
                if (middlewareMgr.hostDetails.parties.isEmpty()) {
                    // Jump to register new Party activity
                    Intent i = new Intent(HostLoginActivity.this, PartyRegisterActivity.class);
                    startActivity(i);
                } else {
                    // Jump to the Party list Screen automatically
                    Intent i = new Intent(HostLoginActivity.this, PartyListActivity.class);
                    startActivity(i);
                }
                // Host details are stored here; the reset-and-login path in ForgotPasswordActivity
                // stores the same keys.
                saveSharedPreferences();
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Host").setAction("Login").setLabel("Success").build());
                // Closes the register screen too, so Back from the party screens does not lead
                // into registration or login.
                // Null when the register screen was not created in this process.
                if (HostRegisterActivity.aHostRegister != null) HostRegisterActivity.aHostRegister.finish();
                mProgressBar.setVisibility(View.INVISIBLE);
                finish();
            } else if (middlewareMgr.getConnectionStatus() == "Connecting") {
                // Rechecks after 2 s on a new Handler, with no retry limit.
                new Handler().postDelayed(runnableMWLoginCheck, 2000);
            } else {
                // The screen stays open with its fields filled, so the user can retry.
                mProgressBar.setVisibility(View.INVISIBLE);
                JLLog.i("HostLoginActivity", "middlewareMgr.connectionStatus is unexpectedly [" + middlewareMgr.getConnectionStatus() + "]");
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Host").setAction("Login").setLabel("Failed").build());
            }
        }
    };

    //Save the Host Details into SharedPreferences.
    protected void saveSharedPreferences() {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("hostName", middlewareMgr.getHostUserName());
        editor.putString("hostEmail", middlewareMgr.getHostEmail());
        editor.putString("hostLocation", middlewareMgr.getHostLocation());
        editor.putString("hostAPIKey", middlewareMgr.getHostAPIKey());

        // commit writes synchronously and returns whether the write succeeded; the result is only
        // logged.
        Boolean outcome = editor.commit();
        JLLog.d("Application", "Attempting to store data in SharedPreferences. Result: ["+ outcome +"]");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_host_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Only the tutorial item is handled here; every other item goes to the default handling.
        if (id == R.id.action_tutorial) {
            jumpToTutorial();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
