/*
 * Lets a host sign up with a name, email and password, or sign in through Facebook, using the
 * shared MiddlewareManager. Both paths start an asynchronous middleware call, show the progress
 * bar and post runnableMWResponseCheck, which polls the manager's connection status until it
 * leaves Connecting. On LoggedIn it saves the host details to the preferences file read by
 * CyralixHostApp.processPreviousState, then opens either party registration or the party list. Any
 * other status stops the polling and records a failure event. Facebook results arrive through
 * mCallbackManager, which onActivityResult must feed.
 */
package mobi.cyralix.jukestarhost;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import mobi.cyralix.jukestarhost.manager.JLLog;
import mobi.cyralix.jukestarhost.manager.MiddlewareManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity allows the host/DJ to register for a Cyralix account.
 *
 */
public class HostRegisterActivity extends ActionBarActivity {

    /**
     * Same instance as CyralixHostApp.middlewareMgr, so the statuses set by that manager's calls
     * are the ones the polling runnable reads.
     */
    public MiddlewareManager middlewareMgr;

    private Button btnHostRegister;
    private ProgressBar mProgressBar;
    private EditText editHostEmail;
    private EditText editHostName;
    private EditText editHostPassword;
    private Button btnHostLogin;
    private LoginButton btnFacebookLogin;
	/**
	 * Static reference to the most recent instance, assigned in onCreate.
	 */
	public static Activity aHostRegister = null; //keep track of the current activity in progress
    Tracker mTracker;

    CallbackManager mCallbackManager;
    /**
     * Must match CyralixHostApp.PREFS_NAME, or the saved host details will not be found at the
     * next launch.
     */
    public static final String PREFS_NAME = "CyralixPrefsFile";
	
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the views inflated below.
		this.setTheme(R.style.AppTheme);
		super.onCreate(savedInstanceState);

        // Runs before setContentView because the layout contains the Facebook LoginButton, which
        // needs the SDK initialised.
        FacebookSdk.sdkInitialize(getApplicationContext());

		setContentView(R.layout.activity_host_register);
		
		aHostRegister = this; //keep track of the current activity
		
		//Access the global variables
		CyralixHostApp mApplication = ((CyralixHostApp)getApplicationContext());
		middlewareMgr = mApplication.middlewareMgr; 
		
		//Reference the UI elements
		btnHostRegister = (Button) findViewById(R.id.btnHostRegister);
		btnHostLogin = (Button) findViewById(R.id.btnHostLogin);
        btnFacebookLogin = (LoginButton) findViewById(R.id.login_button);
		editHostEmail  = (EditText) findViewById(R.id.editHostEmail);
		editHostName      = (EditText) findViewById(R.id.editHostName);
		editHostPassword = (EditText) findViewById(R.id.editHostPassword);
		mProgressBar     = (ProgressBar) findViewById(R.id.progressBar);

        mCallbackManager = CallbackManager.Factory.create();
        // Login results reach mCallback only through this CallbackManager, which onActivityResult
        // forwards to.
        btnFacebookLogin.registerCallback(mCallbackManager, mCallback);

        // Check whether the host is already logged in to Facebook?
        if (AccessToken.getCurrentAccessToken() != null) {
            Profile fbProfile = Profile.getCurrentProfile();
            if (fbProfile != null) {
                JLLog.i("HostRegisterActivity", "Facebook: Currently logged in with " + fbProfile.getName() + " " + fbProfile.getId() + " " + fbProfile.getLinkUri());
                //TODO: Potentially login into the Cyralix middleware here automatically?
            }
        }else{
            JLLog.i("HostRegisterActivity", "Facebook: No user logged in");
        }

        // Obtain the shared Tracker instance.
        CyralixHostApp mCyralixApp = (CyralixHostApp) getApplication();
        // mCallback and the click handlers all send events through this tracker, so they assume
        // onCreate has finished.
        mTracker = mCyralixApp.getTracker(CyralixHostApp.TrackerName.APP_TRACKER);
	}

    private FacebookCallback<LoginResult> mCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            JLLog.i("HostRegisterActivity", "Facebook Login: User successfully logged in via Facebook. Retrieving profile...");
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Button-Clicks").setAction("Facebook-Login").build());
            // Requests the id, name and link of the logged-in user, and the callback turns them
            // into middleware credentials.
            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                                                                 @Override
                                                                 public void onCompleted(JSONObject object, GraphResponse response) {
                                                                     try {
                                                                         mTracker.send(new HitBuilders.EventBuilder().setCategory("Facebook").setAction("Logged-In").setLabel("Success").build());
                                                                         JLLog.i("HostRegisterActivity", "Facebook profile response:" + object.toString());
                                                                         // The Facebook id becomes a synthetic email ending
                                                                         // in @fb.id, the suffix runnableMWResponseCheck
                                                                         // later checks for.
                                                                         String fbEmail = object.getString("id") + "@fb.id";
                                                                         // The password is the id parsed as a double, cubed,
                                                                         // turned into a string and cut to its last ten
                                                                         // characters when it has ten or more. For an id of 2
                                                                         // this gives 8.0, which is three characters and so
                                                                         // is kept whole. The same id always yields the same
                                                                         // string, so repeat logins send the same value.
                                                                         String fbPseudoPassword = String.valueOf(Math.pow(object.getDouble("id"), 3));
                                                                         if(fbPseudoPassword.length() >= 10){
                                                                             fbPseudoPassword = fbPseudoPassword.substring(fbPseudoPassword.length() - 10);
                                                                         }
                                                                         String fbName = object.getString("name");
                                                                         JLLog.i("HostRegisterActivity", "Preparing to Register/Login this Facebook user in the Cyralix middleware. User[" + fbName + "] Email[" + fbEmail + "]");
                                                                         mProgressBar.setVisibility(View.VISIBLE);
                                                                         middlewareMgr.mwLoginFBHost(fbName, fbEmail, fbPseudoPassword, getApplicationContext());
                                                                         // Periodically check our connection status with the Cyralix middleware
                                                                         int fbDelayMillis = 1500;
                                                                         // The first status check comes after 1.5 seconds; a
                                                                         // JSONException skips both the middleware call and
                                                                         // the polling.
                                                                         new Handler().postDelayed(runnableMWResponseCheck, fbDelayMillis);
                                                                     } catch (JSONException e) {
                                                                         e.printStackTrace();
                                                                     }
                                                                 }
                                                             });
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name,link");
            request.setParameters(parameters);
            request.executeAsync();
        }

        @Override
        public void onCancel() {
            JLLog.i("HostRegisterActivity", "Facebook Login: User cancelled login attempt");
            // Cancel and error record the same button-click event as success does, and error adds
            // a failed-login event.
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Button-Clicks").setAction("Facebook-Login").build());
        }

        @Override
        public void onError(FacebookException e) {
            JLLog.i("HostRegisterActivity", "Facebook Login: Error whilst user trying to log in.");
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Button-Clicks").setAction("Facebook-Login").build());
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Facebook").setAction("Logged-In").setLabel("Failed").build());
        }
    };

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Without this forwarding, the result of the Facebook login activity never reaches
        // mCallback.
        mCallbackManager.onActivityResult(requestCode, responseCode, intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }
	
	/**
	 * Sends the three field values as typed to mwRegisterNewHost, so an empty field arrives as an
	 * empty string, and schedules the first status check 1.5 seconds later.
	 */
	public void onRegisterButtonClicked(View v){
		JLLog.i("HostRegisterActivity", "Attempting to register a new host [" + editHostEmail.getText().toString() +"] [" + editHostName.getText().toString() +"]");
		mProgressBar.setVisibility(View.VISIBLE);
		middlewareMgr.mwRegisterNewHost(editHostName.getText().toString(), editHostEmail.getText().toString(), editHostPassword.getText().toString(), getApplicationContext());
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Button-Clicks")
                .setAction("Host-Register")
                .build());
        // Periodically check our connection status with the Cyralix middleware
        int delayMillis = 1500;
		new Handler().postDelayed(runnableMWResponseCheck, delayMillis);
	}
	
	public void onJumpToLoginButtonClicked(View v){
		jumpToLogin();
	}
	
	public void jumpToLogin(){
		Intent i = new Intent(this, HostLoginActivity.class);
		startActivity(i);
	}

    /**
     * Opens the tutorial, then records the screen it was opened from using this class's simple
     * name.
     */
    public void jumpToTutorial(){
		Intent i = new Intent(this, TutorialActivity.class);
		startActivity(i);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Button-Clicks")
                .setAction("View-Tutorial")
                .setLabel(HostRegisterActivity.class.getSimpleName())
                .build());
    }

	/**
	 * Writes the four host keys that processPreviousState reads back. commit writes synchronously
	 * and returns whether it succeeded, which is only logged. The first-run flags and the party
	 * keys are not touched here.
	 */
	protected void saveSharedPreferences(){
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString("hostName", middlewareMgr.getHostUserName());
        edit.putString("hostEmail", middlewareMgr.getHostEmail());
        edit.putString("hostLocation", middlewareMgr.getHostLocation());
        edit.putString("hostAPIKey", middlewareMgr.getHostAPIKey());
        Boolean cyralixSharedPrefsCommitted = edit.commit();
        JLLog.d("Application","Attempting to store data in SharedPreferences. Result: [" + cyralixSharedPrefsCommitted + "]");
    }
	
	/*
	 * This runnable method will be executed at set intervals to check the MiddlewareManager for a response.
	 * This applies for both registration attempts and logins
	 */
	private Runnable runnableMWResponseCheck = new Runnable(){
		@Override
		public void run(){
			// Polling loop: the first run is 1.5 seconds after a request, then it repeats every 2
			// seconds while the status is Connecting. For a middleware reply that arrives 4
			// seconds in, checks fall at 1.5, 3.5 and 5.5 seconds, and the screen changes at 5.5.
			// Any status other than LoggedIn or Connecting, LoggedOut included, ends the loop with
			// the progress bar hidden and the user left on this screen.
			if (middlewareMgr.getConnectionStatus() == "LoggedIn"){
				mProgressBar.setVisibility(View.INVISIBLE);
				//The host has now been logged in.
				//Now send them to perform party registration
                Intent haIntent = null;
                // A host with no parties, whether newly registered or on a first Facebook login,
                // is sent to create one. A host who already has parties goes to the list,
                // whichever way they logged in.
                if (middlewareMgr.hostDetails.parties.isEmpty()) {
                    haIntent = new Intent(HostRegisterActivity.this, PartyRegisterActivity.class);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Host")
                            .setAction("Registered")
                            .setLabel("Success")
                            .build());
                    // Did they log in via Facebook / link their account?
                    if (middlewareMgr.hostDetails.email.substring(middlewareMgr.hostDetails.email.length() - 6).equals("@fb.id")) {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Facebook")
                                .setAction("New-Linked-Account")
                                .build());
                    }
                } else {
                    JLLog.i("HostRegisterActivity", "Facebook Login user who has parties. Going to take them to the select party screen instead.");
                    haIntent = new Intent(HostRegisterActivity.this, PartyListActivity.class);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Facebook")
                            .setAction("Existing-Linked-Account-Login")
                            .build());
                }
				// Saved before leaving so the next launch restores this host, and finish removes
				// this screen from the back stack.
				saveSharedPreferences();
				startActivity(haIntent);
				finish();
			} else if (middlewareMgr.getConnectionStatus() == "Connecting"){
				int delayMillis = 2000;
				// Each reschedule posts through a new Handler on the current thread, so the loop
				// keeps running only while the status stays Connecting.
				new Handler().postDelayed(runnableMWResponseCheck, delayMillis);
			} else {
                // There is no retry from here; the user must press a button again to start a new
                // attempt.
                mProgressBar.setVisibility(View.INVISIBLE);
				JLLog.i("HostRegisterActivity", "middlewareMgr.connectionStatus is unexpectedly [" + middlewareMgr.getConnectionStatus() +"]");
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Host")
                        .setAction("Registered")
                        .setLabel("Failed")
                        .build());
            }
		}
	};

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_host_register, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_tutorial) {
            // The tutorial item is handled here, and every other item goes to the superclass.
            jumpToTutorial();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
