package mobi.cyralix.jukestarhost;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import mobi.cyralix.jukestarhost.api.model.Track;
import mobi.cyralix.jukestarhost.manager.JLLog;
import mobi.cyralix.jukestarhost.manager.MiddlewareManager;

/**
 * Host-side party screen. It shows the active party, its counts, the playing track and the queue,
 * and refreshes them from the middleware while the screen is visible. A long press on a queued
 * song overrules it.
 */
public class PartyActivity extends AppCompatActivity implements SongAdapter.OnSongSelectListener {

    /**
     * Holds "Created", "Resumed" or "Paused". The refresh loop runs only while "Resumed".
     */
    public String activityState;
    Tracker tracker;

    private MiddlewareManager middlewareMgr;
    private Handler handler;
    private SongAdapter songAdapter;

    private TextView partyNameView;
    private TextView partyHostNameView;
    private TextView guestCountView;
    private TextView queueCountView;
    private TextView nowPlayingView;
    private TextView nowPlayingRequesterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_party);

        activityState = "Created";
        tracker = ((CyralixHostApp) getApplication()).getTracker(CyralixHostApp.TrackerName.APP_TRACKER);
        middlewareMgr = ((CyralixHostApp) getApplication()).middlewareMgr;

        // Without an active party this screen cannot show anything.
        if (middlewareMgr.getPartyID() == 0) {
            JLLog.e("PartyActivity", "Party Activity created, but there is no active party, returning to the Party List screen.");
            startActivity(new Intent(getBaseContext(), PartyListActivity.class));
            finish();
            return;
        }

        handler = new Handler();

        partyNameView = (TextView) findViewById(R.id.txtPartyName);
        partyHostNameView = (TextView) findViewById(R.id.txtPartyHostName);
        guestCountView = (TextView) findViewById(R.id.txtGuestCount);
        queueCountView = (TextView) findViewById(R.id.txtQueueCount);
        nowPlayingView = (TextView) findViewById(R.id.txtNowPlaying);
        nowPlayingRequesterView = (TextView) findViewById(R.id.txtNowPlayingRequester);

        RecyclerView queueView = (RecyclerView) findViewById(R.id.listQueue);
        queueView.setLayoutManager(new LinearLayoutManager(this));
        songAdapter = new SongAdapter(new ArrayList<Track>(), R.layout.listitem_song, this, this);
        queueView.setAdapter(songAdapter);

        partyNameView.setText(middlewareMgr.getPartyName());
        partyHostNameView.setText(middlewareMgr.getHostUserName());
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityState = "Resumed";
        // Fetches at once and shows what is known, then keeps polling.
        handler.post(uiUpdateRunnable);
    }

    public void scheduleUiUpdate(Integer refreshDelay) {
        // Removing first leaves only one pending run.
        handler.removeCallbacks(uiUpdateRunnable);
        handler.postDelayed(uiUpdateRunnable, refreshDelay);
    }

    private Runnable uiUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            refreshUi();
            middlewareMgr.mwGetSongQueue();
            if (activityState == "Resumed") {
                handler.postDelayed(this, 5000);
            }
        }
    };

    public void refreshUi() {
        guestCountView.setText(middlewareMgr.getGuestCount().toString());
        queueCountView.setText(String.valueOf(middlewareMgr.queue.size()));
        nowPlayingView.setText(middlewareMgr.currentTrack.getArtistAndTitle());
        nowPlayingRequesterView.setText(middlewareMgr.currentTrack.isEmpty() ? "" : "Requested by [" + middlewareMgr.currentTrack.getRequestedBy() + "]");
        songAdapter.replaceAllTracks(middlewareMgr.queue);
        songAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_party, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_update_party:
                startActivity(new Intent(this, PartyUpdateActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSongSelect(Track track) {
        JLLog.i("PartyActivity", "User chose song [" + track.getSongID() + "][" + track.getTitle() + "]");
    }

    @Override
    public void onSongLongSelect(Track track) {
        JLLog.d("PartyActivity", "User long clicked and chose to [Overrule] song [" + track.getSongID() + "][" + track.getTitle() + "]");
        middlewareMgr.mwOverruleSong(track.getSongID());
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Jukebox")
                .setAction("Overruled")
                .setValue(track.getQueuePosition())
                .build());
        scheduleUiUpdate(1000);
    }

    @Override
    protected void onPause() {
        activityState = "Paused";
        handler.removeCallbacks(uiUpdateRunnable);
        super.onPause();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }
}
