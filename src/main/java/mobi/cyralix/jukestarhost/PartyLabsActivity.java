/*
 * Lets the host edit the current party's request rules (veto of the playing song, suggestions
 * only, explicit ban and a banned-artists text) and send them through
 * PartyManager.updateLabsSettings. onCreate fills the widgets from PartyManager's current party
 * and then attaches listeners that all end in markChanged. The initializing flag keeps setup and
 * restore callbacks from counting as edits, and a runnable posted to the main thread clears it.
 * hasChanges decides whether Back shows a save prompt, and it survives recreation through the
 * saved-state bundle. Each checkbox toggle sends an analytics event, and two toggles open
 * confirmation dialogs that can undo them.
 */
package mobi.cyralix.jukestarhost;


import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import mobi.cyralix.jukestarhost.api.HostApi;
import mobi.cyralix.jukestarhost.manager.PartyManager;
import mobi.cyralix.jukestarhost.manager.SpotifyAuthManager;
import mobi.cyralix.jukestarhost.utils.AppLog;
import mobi.cyralix.jukestarhost.utils.ResultCallback;

/**
 * The activity is the listener for all three checkboxes, so onCheckedChanged tells them apart by
 * view ID.
 */
public class PartyLabsActivity extends AppCompatActivity implements MaterialIntroListener, CompoundButton.OnCheckedChangeListener {

    private PartyManager partyManager;
    private HostApi hostApi;
    private SpotifyAuthManager spotifySessionManager;

    private Button updateButton;
    private TextInputLayout bannedArtistsLayout;
    private CheckBox vetoPlayingCheckBox;
    private CheckBox suggestionsOnlyCheckBox;
    private CheckBox banExplicitCheckBox;
    private ProgressBar progressBar;

    /**
     * Set by markChanged and read by confirmExit to choose between a save prompt and a plain
     * finish; it is saved under the key "hasChanges".
     */
    private boolean hasChanges = false;
    /**
     * Stays true until the runnable posted in onCreate clears it. After that, hasChanges
     * only ever goes from false to true.
     */
    private boolean initializing = true;

    //Analytics
    Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_party_labs);

        // The setup below calls getCurrentParty() on this instance with no null check, so a
        // current party must exist when this screen opens.
        this.partyManager = PartyManager.getInstance();
        this.spotifySessionManager = SpotifyAuthManager.getInstance();
        this.hostApi = new HostApi();

        this.updateButton = (Button) findViewById(R.id.btnUpdate);
        this.bannedArtistsLayout = (TextInputLayout) findViewById(R.id.editBannedArtists);
        this.vetoPlayingCheckBox = (CheckBox) findViewById(R.id.chkVetoPlaying);
        this.suggestionsOnlyCheckBox = (CheckBox) findViewById(R.id.chkSuggestionsOnly);
        this.banExplicitCheckBox = (CheckBox) findViewById(R.id.chkBanExplicit);
        this.progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Initialize checkboxes with current state.
        this.vetoPlayingCheckBox.setChecked(this.partyManager.getCurrentParty().getAllowVetoPlayingSong());
        this.suggestionsOnlyCheckBox.setChecked(this.partyManager.getCurrentParty().getRequestRulesSuggestionsOnly());
        this.banExplicitCheckBox.setChecked(this.partyManager.getCurrentParty().getRequestRulesBanExplicit());
        this.bannedArtistsLayout.getEditText().setText(this.partyManager.getCurrentParty().getRequestRulesBannedArtists());


        // Mark party labs as "changed" if the user interacts with a checkbox.
        this.vetoPlayingCheckBox.setOnCheckedChangeListener(this);
        this.suggestionsOnlyCheckBox.setOnCheckedChangeListener(this);
        this.banExplicitCheckBox.setOnCheckedChangeListener(this);
        // Only afterTextChanged acts, so any edit to the banned-artists text counts as a change,
        // even one that restores the original text.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                markChanged();
            }
        };
        this.bannedArtistsLayout.getEditText().addTextChangedListener(textWatcher);

        //Analytics
        tracker = ((CyralixHostApp)getApplication()).getTracker(CyralixHostApp.TrackerName.APP_TRACKER);
        checkSdkVersion();

        //Start by marking ourselves as "Initializing", but a little bit later, we'll say we're no longer initializing
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                //We're DONE initializing. If anything comes in from here out, it's a change from the user
                initializing = false;
            }
        };
        // Checkbox and text callbacks from the state restored after onCreate are ignored by
        // markChanged; the runnable runs once the screen is up. hasChanges itself is restored.
        if (savedInstanceState != null) hasChanges = savedInstanceState.getBoolean("hasChanges");
        // A Handler built without a looper binds to the calling thread's looper, here the main
        // one, so clearing the flag waits until the current lifecycle dispatch has returned.
        new Handler().post(runnable);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeping the flag lets a recreated screen, for example after rotation, still ask to save
        // edits made before recreation.
        outState.putBoolean("hasChanges", hasChanges);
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
    public void onBackPressed() {
        // Back never finishes the screen directly; confirmExit makes the choice.
        this.confirmExit();
    }
    public void confirmExit() {


        // With no recorded edits, Back closes the screen at once and nothing is sent.
        if (this.hasChanges) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.dialog_save_party_update_title));
            builder.setMessage(getString(R.string.dialog_save_party_labs_message));
            builder.setIcon(R.mipmap.ic_cyralix_jukebox);

            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {

                    // Don't change anything, but go back.
                    finish();
                }
            });

            // YES goes through the same path as the Update button, so the screen closes only when
            // the update succeeds; on failure it stays open with the progress bar hidden.
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {

                    // Just save the party lab options.
                    onUpdateButtonClicked(updateButton);
                }
            });

            builder.show();
        }
        else {
            finish();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Every toggle counts once initializing is false, including the setChecked calls made by
        // the dialogs below.
        markChanged();

        switch (compoundButton.getId()) {
            case R.id.chkBanExplicit:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Button-Clicks").setAction("Set-Rules-Ban-Explicit").setLabel(String.valueOf(this.banExplicitCheckBox.isChecked())).build());
                break;
            case R.id.chkSuggestionsOnly:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Button-Clicks").setAction("Set-Rules-Suggestions-Only").setLabel(String.valueOf(this.suggestionsOnlyCheckBox.isChecked())).build());

                // If suggestions restricted, check that they'll still be some valid suggestions left.
                if (this.suggestionsOnlyCheckBox.isChecked() && spotifySessionManager.suggestionTracks != null && spotifySessionManager.suggestionTracks.size() < 99) {

                    // This re-enters onCheckedChanged with the box unchecked; that nested call
                    // only sends a "false" event and takes neither branch.
                    this.suggestionsOnlyCheckBox.setChecked(false);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.dialog_labs_title));
                    builder.setMessage(getString(R.string.dialog_labs_not_enough_suggestions_message));
                    builder.setIcon(R.mipmap.ic_cyralix_jukebox);
                    builder.setPositiveButton("OK", null);

                    builder.show();
                }
                else if (this.suggestionsOnlyCheckBox.isChecked()) {
                    // Ask the user if they REALLY want to turn off requesting songs.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.dialog_labs_title));
                    builder.setMessage(getString(R.string.dialog_labs_certain_events_message));
                    builder.setIcon(R.mipmap.ic_cyralix_jukebox);

                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {

                            // Cancel by unchecking suggestions only.
                            suggestionsOnlyCheckBox.setChecked(false);
                        }
                    });

                    // A null listener just closes the dialog and leaves the box checked.
                    builder.setPositiveButton("YES", null);

                    builder.show();
                }
                break;
            case R.id.chkVetoPlaying:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Button-Clicks").setAction("Set-Rules-Veto-Playing").setLabel(String.valueOf(this.vetoPlayingCheckBox.isChecked())).build());

                // Only turning veto off asks for confirmation; turning it on needs none.
                if (!this.vetoPlayingCheckBox.isChecked()) {
                    // Ask the user if they REALLY want to stop users from vetoing the playing song.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.dialog_labs_title));
                    builder.setMessage(getString(R.string.dialog_labs_certain_events_message));
                    builder.setIcon(R.mipmap.ic_cyralix_jukebox);

                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {

                            // Cancel by re-checking veto playing.
                            vetoPlayingCheckBox.setChecked(true);
                        }
                    });

                    builder.setPositiveButton("YES", null);

                    builder.show();
                }
                break;
        }
    }

    public void markChanged() {

        // Don't mark anything has "changed" if the UI is still initializing.
        if (!this.initializing) {
            this.hasChanges = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_party_labs, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The back-prompt YES button also calls this and passes updateButton; the argument is never
     * read.
     */
    public void onUpdateButtonClicked(View v) {
        AppLog.info("PartyLabsActivity", "Attempting to update the party labs settings");
        this.progressBar.setVisibility(View.VISIBLE);

        // Log the banned artists set.
        if (this.bannedArtistsLayout.getEditText().getText().length() > 0) {
            AppLog.info("PartyLabsActivity", "User set a Banned Artists list");
            tracker.send(new HitBuilders.EventBuilder().setCategory("Button-Clicks").setAction("Set-Rules-Ban-Artists").setLabel(this.bannedArtistsLayout.getEditText().getText().toString()).build());
        }

        // Save the settings to the party.
        this.partyManager.updateLabsSettings(
                this.bannedArtistsLayout.getEditText().getText().toString(),
                this.banExplicitCheckBox.isChecked(),
                this.vetoPlayingCheckBox.isChecked(),
                this.suggestionsOnlyCheckBox.isChecked(),
                new ResultCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean result) {
                        // On success the screen closes; on failure it stays open with the edits
                        // intact, so the host can retry.
                        if (result) {
                            tracker.send(new HitBuilders.EventBuilder().setCategory("Host").setAction("Update-Labs").setLabel("Success").build());
                            PartyLabsActivity.this.finish();
                        } else {
                            PartyLabsActivity.this.progressBar.setVisibility(View.INVISIBLE);
                            tracker.send(new HitBuilders.EventBuilder().setCategory("Host").setAction("Update-Labs").setLabel("Failed").build());
                        }
                    }
                });
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Helpers
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void checkSdkVersion() {
        int version = Build.VERSION.SDK_INT;
    }

    @Override
    public void onUserClicked(String identifier) {
        // No tour step needs handling on this screen.
        switch(identifier)
        {
            case "tour_10_suggestions":
                break;
            case "tour_11_radiosilence":
                break;
        }
    }
}
