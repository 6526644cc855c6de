/*
 * A list of parties read from a "results" key, together with an error flag.
 */
package mobi.cyralix.jukestarhost.api.model;

import java.util.ArrayList;
import java.util.List;

public class ResultsParties {

    public Boolean error;
    public List<Party> results = new ArrayList<Party>();

    public Boolean getError() {
        return error;
    }

    /**
     * Uses the same "[id] name" format as HostLoggedIn.getParties. A null id prints as "[null]",
     * and an empty list gives the single entry "No parties...".
     */
    public ArrayList<String> getParties() {
        ArrayList<String> tmpPartyList = new ArrayList<String>();
        if (!results.isEmpty()) {
            int size = results.size();
            for (int i = 0; i < size; i++) {
                tmpPartyList.add("[" + results.get(i).getId() + "] " + results.get(i).getPartyName());
            }
        } else {
            tmpPartyList.add("No parties...");
        }
        return tmpPartyList;
    }

}
