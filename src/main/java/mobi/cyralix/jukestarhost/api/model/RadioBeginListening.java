/*
 * Carries the party joined as a radio listener and a message, both returned as stored, possibly
 * null.
 */
package mobi.cyralix.jukestarhost.api.model;

import mobi.cyralix.jukestarhost.models.Party;

public class RadioBeginListening {

    public Party party;
    public String message;

    public Party getParty() {
        return party;
    }

    public String getMessage() {
        return message;
    }
}
