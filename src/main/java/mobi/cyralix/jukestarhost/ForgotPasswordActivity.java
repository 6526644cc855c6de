/*
 * Lets a host enter a reset key and a new password and sends them through the application's shared
 * MiddlewareManager. It then polls that manager's connection status on a Handler until the login
 * resolves. On success it opens the party register or party list screen, stores the host details
 * in shared preferences, and closes the login and register screens along with itself. On any other
 * status it hides the spinner and records a failure. The email field is prefilled from the EMAIL
 * extra that HostLoginActivity sets.
 */
package mobi.cyralix.jukestarhost;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import mobi.cyralix.jukestarhost.manager.JLLog;
import mobi.cyralix.jukestarhost.manager.MiddlewareManager;

public class ForgotPasswordActivity extends ActionBarActivity {

    private EditText editEmail, editPassword, editResetKey;
    private Button btnLogin;
    private ProgressBar mProgressBar;
    /**
     * Taken from the application object, so the status polled here is the same manager state that
     * HostLoginActivity uses.
     */
    public MiddlewareManager middlewareMgr;
    Tracker mTracker;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        CyralixHostApp mApplication = (CyralixHostApp) getApplicationContext();
        middlewareMgr = mApplication.middlewareMgr;

        btnLogin = (Button) findViewById(R.id.btnLogin);
        editEmail = (EditText) findViewById(R.id.editEmail);
        editPassword = (EditText) findViewById(R.id.editPassword);
        editResetKey = (EditText) findViewById(R.id.editResetKey);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Without an EMAIL extra this is null and the field is left blank.
        editEmail.setText(getIntent().getStringExtra("EMAIL"));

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

    @Override
    protected void onDestroy() {
        // The status check ends with the screen.
        handler.removeCallbacks(runnableMWLoginCheck);
        super.onDestroy();
    }

    public void onResetAndLoginButtonClicked(View view) {
        JLLog.i("ForgotPasswordActivity", "Attempting to reset password and log host in ["+ editEmail.getText().toString() +"]");
        hideSoftKeyBoard();
        mProgressBar.setVisibility(View.VISIBLE);
        // Arguments are the email, the new password and the reset key, in that order. The outcome
        // is not read from this call but from the connection status polled below.
        middlewareMgr.mwHostResetPassword(editEmail.getText().toString(), editPassword.getText().toString(), editResetKey.getText().toString(), getApplicationContext());


        // Wait, and check if the login request has completed.
        handler.postDelayed(runnableMWLoginCheck, 1500);
    }

    private void hideSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if(imm.isAcceptingText()) { // verify if the soft keyboard is open
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Kept as a field so that onDestroy can remove a status check that is still pending.
     */
    private final Handler handler = new Handler();

    private Runnable runnableMWLoginCheck = new Runnable() {
        @Override
        public void run() {
            // There are three outcomes: LoggedIn ends the flow, Connecting schedules another
            // check, and anything else counts as a failure. For example, if the status is
            // Connecting at 1.5 s and LoggedIn at the next check, success is handled 3.5 s after
            // the click.
            if (middlewareMgr.getConnectionStatus() == "LoggedIn") {

                // A host with no parties is sent to create one first.
                if (middlewareMgr.hostDetails.parties.isEmpty()) {
                    // Jump to register new Party activity
                    Intent i = new Intent(ForgotPasswordActivity.this, PartyRegisterActivity.class);
                    startActivity(i);

                } else {
                    // Jump to the Party list Screen automatically
                    Intent i = new Intent(ForgotPasswordActivity.this, PartyListActivity.class);
                    startActivity(i);
                }

                // Stored like any other sign-in, so the next start resumes the host. The login
                // screen may not exist in this process, so the keys are written here.
                getSharedPreferences(CyralixHostApp.PREFS_NAME, MODE_PRIVATE).edit()
                        .putString("hostName", middlewareMgr.getHostUserName())
                        .putString("hostEmail", middlewareMgr.getHostEmail())
                        .putString("hostLocation", middlewareMgr.getHostLocation())
                        .putString("hostAPIKey", middlewareMgr.getHostAPIKey()).commit();
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Host").setAction("Reset-Password").setLabel("Success").build());
                // Finishes the register and login screens as well as this one, so Back does not
                // return to any of them after a successful reset. Either is null when it was not
                // created in this process.
                if (HostRegisterActivity.aHostRegister != null) HostRegisterActivity.aHostRegister.finish();
                if (HostLoginActivity.aHostLogin != null) HostLoginActivity.aHostLogin.finish();
                // The spinner is cleared before the screen finishes.
                mProgressBar.setVisibility(View.INVISIBLE);
                finish();
            } else if (middlewareMgr.getConnectionStatus() == "Connecting") {
                // Each recheck waits 2 s and there is no retry limit, so polling continues while
                // the status stays Connecting or until onDestroy removes the callback.
                handler.postDelayed(runnableMWLoginCheck, 2000);
            } else {
                // The screen stays open with its fields filled, so the user can correct them and
                // press the button again.
                mProgressBar.setVisibility(View.INVISIBLE);
                JLLog.i("ForgotPasswordActivity", "middlewareMgr.connectionStatus is unexpectedly [" + middlewareMgr.getConnectionStatus() + "]");
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Host").setAction("Reset-Password").setLabel("Failed").build());
            }
        }
    };
}
