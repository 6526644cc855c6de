/*
 * Shows a list of Track objects as RecyclerView rows: title, artist, vote counts, requester, two
 * images, and a vote bar whose drawable depends on the vote balance. The adapter keeps the
 * caller's list by reference and edits it in place, sending a matching notification for each edit.
 * Row taps and long presses look up the track by adapter position in that same list and pass it to
 * the OnSongSelectListener.
 */
package mobi.cyralix.jukestarhost;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import mobi.cyralix.jukestarhost.api.model.Track;

public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {
    private List<Track> tracks;
    private int rowLayout;
    private Context mContext;
    private OnSongSelectListener mSongListener;

    /**
     * The list is stored, not copied, so the clear, add and remove calls below also change the
     * caller's list. The listener must be non-null before any row is clicked.
     */
    public SongAdapter(List<Track> tracks, int rowLayout, Context context, OnSongSelectListener listener) {
        this.tracks = tracks;
        this.rowLayout = rowLayout;
        this.mContext = context;
        this.mSongListener = listener;
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(rowLayout, viewGroup, false);
        return new SongViewHolder(v);
    }

    @Override
    public void onBindViewHolder(SongViewHolder songViewHolder, int i) {
        Track track = tracks.get(i);
        songViewHolder.trackTitle.setText(track.getTitle());
        songViewHolder.trackArtist.setText(track.getArtist());
        songViewHolder.trackUpVotes.setText(track.getUpVotes().toString());
        songViewHolder.trackVetos.setText(track.getVetos().toString());
        songViewHolder.trackRequester.setText("[" + track.getRequestedBy() + "]");
        // Map the vote balance onto the veto bar's progress value
        Double vetoBarValue = (((track.getUpVotes() - track.getVetos() + 3) / 6.25) * 100);
        // With the formula above, balance 0 gives 48 (neutral, between 45 and 55), +1 gives 64
        // (over_50) and -1 gives 32 (under_50), so only a zero balance keeps the neutral drawable.
        // Context.getDrawable exists only from API 21, so older devices use the
        // Resources.getDrawable branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (vetoBarValue > 55) {
                songViewHolder.trackVetoBar.setProgressDrawable(mContext.getDrawable(R.drawable.progress_bar_vertical_over_50));
            } else if (vetoBarValue < 45) {
                songViewHolder.trackVetoBar.setProgressDrawable(mContext.getDrawable(R.drawable.progress_bar_vertical_under_50));
            } else {
                songViewHolder.trackVetoBar.setProgressDrawable(mContext.getDrawable(R.drawable.progress_bar_vertical));
            }
        } else {
            if (vetoBarValue > 55) {
                songViewHolder.trackVetoBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_bar_vertical_over_50));
            } else if (vetoBarValue < 45) {
                songViewHolder.trackVetoBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_bar_vertical_under_50));
            } else {
                songViewHolder.trackVetoBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_bar_vertical));
            }
        }

        // intValue truncates the double; a balance of -3 gives 0 and lower balances give negative
        // values.
        songViewHolder.trackVetoBar.setProgress(vetoBarValue.intValue());

        // The same large image URL is loaded into both image views.
        Picasso.with(mContext).load(track.getLrgImage()).into(songViewHolder.trackImage);
        Picasso.with(mContext).load(track.getLrgImage()).into(songViewHolder.trackCoverArt);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return (tracks == null) ? 0 : tracks.size();
    }

    /**
     * The cleared list is notified as changed, then every item of queue is appended in order, with
     * one insert notification per track.
     */
    public void replaceAllTracks(List<Track> queue) {
        tracks.clear();
        notifyDataSetChanged();
        // queue must be a different list from the adapter's own, because the clear above would
        // have emptied it too.
        for (Track track : queue) {
            addTrack(track);
        }
    }

    public void clearAllTracks() {
        tracks.clear();
        notifyDataSetChanged();
    }

    /**
     * Matching uses List.indexOf, and so Track.equals. A found track is replaced and moved to the
     * end; otherwise the track is appended.
     */
    public void addOrUpdateTrack(Track t) {
        int pos = tracks.indexOf(t);
        if (pos >= 0) {
            updateTrack(t, pos);
        } else {
            addTrack(t);
        }
    }

    /**
     * Removing and re-adding moves an updated track to the bottom. For [A, B, C], updating B
     * yields [A, C, B], with a removal notice at 1 and an insertion at 2.
     */
    private void updateTrack(Track t, int pos) {
        tracks.remove(pos);
        notifyItemRemoved(pos);
        addTrack(t);
    }

    private void addTrack(Track t) {
        tracks.add(t);
        // Notifying after the add makes size - 1 the index of the new last row.
        notifyItemInserted(tracks.size() - 1);
    }

    public interface OnSongSelectListener {
        void onSongSelect(Track track);

        void onSongLongSelect(Track track);
    }

    class SongViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        public TextView trackTitle;
        public TextView trackArtist;
        public TextView trackUpVotes;
        public TextView trackVetos;
        public TextView trackRequester;
        public ImageView trackImage;
        public ImageView trackCoverArt;
        public ProgressBar trackVetoBar;

        public SongViewHolder(View itemView) {
            super(itemView);
            trackTitle = (TextView) itemView.findViewById(R.id.trackTitle);
            trackArtist = (TextView) itemView.findViewById(R.id.trackArtist);
            trackUpVotes = (TextView) itemView.findViewById(R.id.trackUpVotes);
            trackVetos = (TextView) itemView.findViewById(R.id.trackVetos);
            trackRequester = (TextView) itemView.findViewById(R.id.trackRequester);
            trackImage = (ImageView) itemView.findViewById(R.id.trackImage);
            trackCoverArt = (ImageView) itemView.findViewById(R.id.trackCoverArt);
            trackVetoBar = (ProgressBar) itemView.findViewById(R.id.vetoBar);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The adapter position is used as an index into tracks, so the list must still match
            // the displayed rows at click time.
            int position = getPosition();
            Track t = tracks.get(position);
            mSongListener.onSongSelect(t);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // A long press reaches the listener through context-menu creation; no menu items are
            // added here.
            int position = getPosition();
            Track t = tracks.get(position);
            mSongListener.onSongLongSelect(t);
        }
    }
}
