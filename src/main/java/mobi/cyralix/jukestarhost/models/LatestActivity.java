/*
 * Holds one activity feed entry as strings that all start empty rather than null.
 */
package mobi.cyralix.jukestarhost.models;

public class LatestActivity {

    private String update_number = "";
    private String type = "";
    private String requester = "";
    private String related_to_user = "";
    private String song = "";
    private String friendly_text = "";
    private String updated_at = "";

    /**
     * Parses the stored update number: "" gives 0 and "42" gives 42; any other non-numeric text
     * makes Integer.parseInt throw NumberFormatException.
     */
    public Integer getUpdateNumber() {
        return (update_number.equals("") ? 0 : Integer.parseInt(update_number));
    }

    public String getType() {
        return type;
    }

    public String getRequester(){
        return requester;
    }

    public String getRelated_to_user() {
        return related_to_user;
    }

    public String getSong() {
        return song;
    }

    public String getFriendly_text() {
        return friendly_text;
    }

    public String getUpdated_at() {
        return updated_at;
    }
}
