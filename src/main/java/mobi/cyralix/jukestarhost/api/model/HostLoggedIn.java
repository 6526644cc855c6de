/*
 * Response model for a host login, holding the error flag, the message, account fields, the API
 * key and the host's parties, all parsed by Gson from keys that match the field names.
 */
package mobi.cyralix.jukestarhost.api.model;

import java.util.ArrayList;
import java.util.List;

public class HostLoggedIn {

    public Boolean error;
    public String message;
    public String email;
    public String api_key;
    public String location;
    public String name;
    public List<Party> parties = new ArrayList<Party>();

    public Boolean getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public String getAPIKey() {
        return api_key;
    }

    /**
     * Formats each party as "[id] name", so id 12 named Rooftop gives "[12] Rooftop". An empty
     * list yields the single entry "No parties...", so the result always has at least one entry.
     */
    public ArrayList<String> getParties() {
        ArrayList<String> tmpPartyList = new ArrayList<String>();
        if (!parties.isEmpty()) {
            int size = parties.size();
            for (int i = 0; i < size; i++) {
                tmpPartyList.add("[" + parties.get(i).getId() + "] " + parties.get(i).getPartyName());
            }
        } else {
            tmpPartyList.add("No parties...");
        }
        return tmpPartyList;
    }

}
