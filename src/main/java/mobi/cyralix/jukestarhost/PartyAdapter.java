/*
 * Binds a list of Party objects to RecyclerView rows and reports row taps and long presses to an
 * OnPartySelectListener. The constructor keeps the list it is given rather than a copy, so the
 * mutating methods change the caller's list and send the matching change notifications. Each row
 * shows the party name, the host name and an image that is loaded differently depending on the
 * Android version.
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
import android.widget.TextView;

import java.util.List;

import mobi.cyralix.jukestarhost.api.model.Party;

public class PartyAdapter extends RecyclerView.Adapter<PartyAdapter.PartyViewHolder> {

    private List<Party> parties;
    private int rowLayout;
    private Context mContext;
    private OnPartySelectListener mPartyListener;


    /**
     * Row holder that is its own click and context-menu listener, mapping the view back to its
     * party by adapter position.
     */
    class PartyViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {

        public TextView partyState;
        public TextView partyName;
        public TextView partyHostName;
        public ImageView partyImage;
        public ImageView partyDisabledTint;

        public PartyViewHolder(View itemView) {
            super(itemView);
            partyState      = (TextView) itemView.findViewById(R.id.partyState);
            partyName       = (TextView) itemView.findViewById(R.id.partyName);
            partyHostName   = (TextView) itemView.findViewById(R.id.partyHostName);
            partyImage      = (ImageView) itemView.findViewById(R.id.partyImage);
            partyDisabledTint = (ImageView) itemView.findViewById(R.id.partyImgTint);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getPosition();
            Party p = parties.get(position);
            mPartyListener.onPartySelect(p);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // A long press builds the context menu, which this method turns into
            // onPartyLongSelect; no menu items are added here.
            int position = getPosition();
            Party p = parties.get(position);
            mPartyListener.onPartyLongSelect(p);
        }
    }

    public interface OnPartySelectListener {
        public void onPartySelect(Party party);
        public void onPartyLongSelect(Party party);
    }

    public PartyAdapter(List<Party> parties, int rowLayout, Context context, OnPartySelectListener listener) {
        this.parties = parties;
        this.rowLayout = rowLayout;
        this.mContext = context;
        this.mPartyListener = listener;
    }


    @Override
    public PartyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(rowLayout, viewGroup, false);
        return new PartyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PartyViewHolder viewHolder, int i) {
        Party party = parties.get(i);

        viewHolder.partyName.setText(party.getPartyName());
        viewHolder.partyHostName.setText(party.getPartyHostName());

        // Context.getDrawable exists only from Lollipop onwards, so older versions go through
        // Resources.getDrawable; both enabled values load the same launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (party.getEnabled() == 0) {
                viewHolder.partyImage.setImageDrawable(mContext.getDrawable(R.mipmap.ic_launcher));
            } else {
                viewHolder.partyImage.setImageDrawable(mContext.getDrawable(R.mipmap.ic_launcher));
            }
        } else {
            if (party.getEnabled() == 0) {
                viewHolder.partyImage.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_launcher));
            } else {
                viewHolder.partyImage.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.ic_launcher));
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return parties == null ? 0 : parties.size();
    }

    /**
     * Clears the list and redraws first, then appends each new party with its own insert
     * notification.
     */
    public void replaceAllParties(List<Party> pl) {
        parties.clear();
        notifyDataSetChanged();
        for (Party p : pl) {
            addParty(p);
        }
    }

    public void clearAllParties() {
        parties.clear();
        notifyDataSetChanged();
    }

    public void addOrUpdateParty(Party p) {
        // Matching uses Party.equals, so a party counts as present only if that method says so.
        int pos = parties.indexOf(p);
        if (pos >= 0) {
            /* found it, so replace it */
            updateParty(p, pos);
        } else {
            addParty(p);
        }
    }

    /**
     * An update removes the party and re-appends it, which moves it to the end. In [A, B, C],
     * updating B notifies a removal at 1 and an insertion at 2, giving [A, C, B].
     */
    private void updateParty(Party p, int pos) {
        parties.remove(pos);
        notifyItemRemoved(pos);
        addParty(p);
    }

    private void addParty(Party p) {
        parties.add(p);
        // Notified after the add, so size - 1 is the new last index.
        notifyItemInserted(parties.size() - 1);
    }
}
