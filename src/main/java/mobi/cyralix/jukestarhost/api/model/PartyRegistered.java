/*
 * Response to registering a party, holding the error flag, the message, the host and guest tokens
 * and the party id. The getters return the Gson-filled values as they are, so a missing key reads
 * as null.
 */
package mobi.cyralix.jukestarhost.api.model;

public class PartyRegistered {

    public Boolean error;
    public String message;
    public String party_host_token;
    public String party_guest_token;
    public Integer party_id;

    public Boolean getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public String getPartyHostToken() {
        return party_host_token;
    }

    public String getPartyGuestToken() {
        return party_guest_token;
    }

    public Integer getPartyID() {
        return party_id;
    }

}
