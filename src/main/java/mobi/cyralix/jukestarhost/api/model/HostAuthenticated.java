/*
 * Holds a host sign-in reply: the host, its parties, a message and the server time, and turns the
 * parties into display labels.
 */
package mobi.cyralix.jukestarhost.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import mobi.cyralix.jukestarhost.models.Host;
import mobi.cyralix.jukestarhost.models.Party;

public class HostAuthenticated {
    public Host host;
    public List<Party> parties = new ArrayList<Party>();
    public String message;
    @SerializedName("server-time")
    public String servertime;

    public String getMessage() {
        return message;
    }

    /**
     * Builds one label per party as "[id] name", e.g. id 7 named Friday gives "[7] Friday"; with
     * no parties it returns the single entry "No parties...", so the list is never empty.
     */
    public ArrayList<String> getParties() {
        ArrayList<String> partynames = new ArrayList<String>();
        if (!parties.isEmpty()) {
            int count = parties.size();
            for (int i = 0; i < count; i++) {
                partynames.add("[" + parties.get(i).getId() + "] " + parties.get(i).getPartyName());
            }
        } else {
            partynames.add("No parties...");
        }
        return partynames;
    }
}
