package mobi.cyralix.jukestarhost;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import mobi.cyralix.jukestarhost.api.QueueApi;
import mobi.cyralix.jukestarhost.api.model.Party;
import mobi.cyralix.jukestarhost.api.model.Queue;
import mobi.cyralix.jukestarhost.manager.JLLog;
import mobi.cyralix.jukestarhost.manager.MiddlewareManager;
import mobi.cyralix.jukestarhost.manager.PlaybackManager;
import mobi.cyralix.jukestarhost.utils.AppUtils;

/**
 * Lists the host's parties, either recent or all. Choosing one makes it active in middleware,
 * loads its song queue and then replaces this screen with PartyActivity.
 */
public class PartyListActivity extends ActionBarActivity implements PartyAdapter.OnPartySelectListener {

    public static final String PREFS_NAME = "CyralixPrefsFile";

    public MiddlewareManager middlewareMgr;
    public PlaybackManager playbackMgr;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private PartyAdapter mAdapter;
    /**
     * False shows the recent list. The show-all menu item flips this flag, and refreshParties
     * reads it to pick the data source.
     */
    private Boolean showAllParties = false;
    Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set the theme before the activity is created
        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_party_list);

        CyralixHostApp mApplication = (CyralixHostApp) getApplicationContext();
        middlewareMgr = mApplication.middlewareMgr;
        playbackMgr = mApplication.playbackMgr;

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        mRecyclerView = (RecyclerView) findViewById(R.id.listRecycler);

        // use a linear layout manager
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));


        // use the default item animator
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Needs mRecyclerView and middlewareMgr to be set above. It runs before mTracker is
        // assigned, so nothing it reaches may use the tracker.
        refreshParties();

        //Obtain the shared Tracker instance
        mTracker = ((CyralixHostApp) getApplication())
                .getTracker(CyralixHostApp.TrackerName.APP_TRACKER);

        // Show rate dialog, if warranted
        if (mApplication.triggerRateApp) {
            // showRateAppDialog clears triggerRateApp on the application object. Recreating this
            // activity in the same process will not show the dialog again.
            showRateAppDialog();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop so the analytics screen session covers exactly
        // the visible period.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_party_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_register_party) {
            JLLog.i("PartyListActivity", "Taking the user to the party registration screen");
            onRegisterButtonClicked();
            // This list is removed from the back stack, so Back from the registration screen does
            // not return here.
            finish();
        }
        else if (id == R.id.action_logout) {
            onLogoutButtonClicked();
        }
        else if (id == R.id.action_show_all_parties) {
            // The item's own checked state is the toggle. Each change rebuilds the adapter from
            // the matching party list.
            if (item.isChecked()) {
                // unmark
                item.setChecked(false);
                showAllParties = false;
                refreshParties();
            }
            else {
                // mark
                item.setChecked(true);
                showAllParties = true;
                refreshParties();
            }
        } else {
            // Else this item isn't one we know about, so let the button pass this down
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    public void onRegisterButtonClicked() {
        // This function should take the user to the 'party register' screen
        JLLog.v("PartyListActivity", "Loading Party Registration activity...");
        Intent intent = new Intent(this, PartyRegisterActivity.class);
        startActivity(intent);
    }

    public void onLogoutButtonClicked() {
        // This function should log the host user out
        JLLog.v("PartyRegisterActivity", "Logging host out and returning to register screen...");

        // Check if logged-in account is tied to Facebook, i.e. the host email ends with @fb.id
        if (middlewareMgr.hostDetails.email.endsWith("@fb.id")) {
            JLLog.i("PartyRegisterActivity", "This is a Facebook linked account, so also logging out of Facebook");
            FacebookSdk.sdkInitialize(getApplicationContext());
            LoginManager.getInstance().logOut();
        }

        // Log the currently-active party off of middleware
        if (middlewareMgr.logoutHost()) {
            // Delete preferences
            SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
            // Only host and party keys are removed. Keys such as rateShown, rateDontShowAgain and
            // firstPartyCreated survive logout.
            editor.remove("hostName");
            editor.remove("hostEmail");
            editor.remove("hostLocation");
            editor.remove("hostAPIKey");
            editor.remove("partyID");
            editor.remove("partyLastActiveInApp");
            editor.commit();

            // Jump user to the host sign-in/register activity
            Intent intent = new Intent(this, HostRegisterActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Every button records rateShown. Only LATER leaves rateDontShowAgain false, so a later prompt
     * stays possible. Backing out of the dialog writes nothing to prefs.
     */
    public void showRateAppDialog() {
        final CyralixHostApp mApplication = (CyralixHostApp) getApplicationContext();
        // One editor is shared by all three button handlers. Each handler commits its own pair of
        // values.
        final SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();

        // Cleared before the dialog appears, so the prompt counts as shown even if the user
        // dismisses it without choosing.
        mApplication.triggerRateApp = false;  // So that this only occurs once...

        JLLog.d("PartyListActivity", "Showing the rate app dialog");
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getString(R.string.dialog_rate_title));
        alertDialog.setMessage(getString(R.string.dialog_rate_message));

        // Setting Icon to Dialog
        alertDialog.setIcon(R.mipmap.ic_launcher);

        // Setting Positive "Rate" Button
        alertDialog.setPositiveButton("RATE", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opens this app's store listing through the market: URI scheme, or on the web
                // when no store app handles it.
                AppUtils.openPlayStore(PartyListActivity.this, "mobi.cyralix.jukestarhost");
                editor.putBoolean("rateShown", true);
                editor.putBoolean("rateDontShowAgain", true);
                editor.commit();
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Rate").setAction("Rated").build());
                dialog.dismiss();
            }
        });
        // Setting Negative "NO" Button
        alertDialog.setNegativeButton("NO THANKS", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                editor.putBoolean("rateShown", true);
                editor.putBoolean("rateDontShowAgain", true);
                editor.commit();
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Rate").setAction("No").build());
                dialog.cancel();
            }
        });
        // Setting Neutral "Later" Button
        alertDialog.setNeutralButton("LATER", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                editor.putBoolean("rateShown", true);
                editor.putBoolean("rateDontShowAgain", false);
                editor.commit();
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Rate").setAction("Later").build());
                dialog.cancel();
            }
        });
        // Showing Alert Message
        alertDialog.show();
    }

    @Override
    public void onPartySelect(Party party) {
        JLLog.i("PartyListActivity","User chose party ["+party.getId().toString()+"]["+party.getPartyName()+"]");

        // Show a progress spinner
        mProgressBar.setVisibility(View.VISIBLE);

        // This makes the party active in middleware
        if (middlewareMgr.setActiveParty(party.getId())) {
            JLLog.i("PartyListActivity", "Party [" + party.getId().toString() + "] now active");
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Host").setAction("Chose-Party").setLabel("Success").build());

            // Next, we get data from middleware
            middlewareMgr.logNewMWAttempt("getQueue");
            QueueApi queueApi = new QueueApi();
            queueApi.retrieveQueue(middlewareMgr.partyGuestToken, middlewareMgr.getPartyID(), new ApiCallback<Queue>() {
                @Override
                public void onSuccess(Queue response) {
                    JLLog.d("MiddlewareMgr", "Middleware song queue retrieved successfully");
                    middlewareMgr.rawSongQueue = response;
                    // An empty currentTrack list leaves middlewareMgr.currentTrack holding
                    // whatever value it had before.
                    if (response.data.currentTrack.size() > 0) {
                        middlewareMgr.currentTrack = response.data.getCurrentTrack().get(0);
                    }
                    middlewareMgr.queue = response.data.getQueue();
                    middlewareMgr.playHistory = response.data.getPlayHistory();
                    middlewareMgr.vetoHistory = response.data.getVetoHistory();

                    // Hide the progress spinner
                    mProgressBar.setVisibility(View.INVISIBLE);

                    // Show the party activity
                    Intent i = new Intent(PartyListActivity.this, PartyActivity.class);
                    startActivity(i);

                    // Close up the party list activity
                    finish();
                }

                @Override
                public void onError(ApiError error) {
                    // The party stays active in middleware. The user remains on the list and may
                    // pick again.
                    JLLog.i("MiddlewareMgr","Failed getting middleware data ["+error.getCode()+"]: "+error.getError()+".");
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
            });

        }
        else {
            // Something went wrong, so hide the progresss spinner
            mProgressBar.setVisibility(View.INVISIBLE);
            JLLog.i("PartyListActivity","Party ["+party.getId()+"] could not be made active");
            mTracker.send(new HitBuilders.EventBuilder().setCategory("Host").setAction("Chose-Party").setLabel("Failed").build());
        }

    }

    @Override
    public void onPartyLongSelect(Party party) {
        JLLog.i("PartyListActivity","User long clicked and chose party ["+party.getId().toString()+"]["+party.getPartyName()+"]");
    }

    /**
     * Builds a new adapter on every call instead of updating the old one. This activity serves as
     * both context and selection listener.
     */
    public void refreshParties() {
        JLLog.i("PartyListActivity", "Refreshing party list... showAll[" + showAllParties + "]");
        if (showAllParties) {
            mAdapter = new PartyAdapter(middlewareMgr.getHostPartiesAll(), R.layout.listitem_party, this, this);
            mRecyclerView.setAdapter(mAdapter);
        } else {
            mAdapter = new PartyAdapter(middlewareMgr.getHostPartiesRecent(), R.layout.listitem_party, this, this);
            mRecyclerView.setAdapter(mAdapter);
        }
    }
}
