/*
 * Response to a party update, carrying an error flag, a message and a song string, each null when
 * its key is absent.
 */
package mobi.cyralix.jukestarhost.api.model;

public class PartyUpdated {

    public Boolean error;
    public String message;
    public String song;

    public Boolean getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public String getSong() { return song; }

}
