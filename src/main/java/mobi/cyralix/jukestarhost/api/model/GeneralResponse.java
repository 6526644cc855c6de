/*
 * Holds a generic server reply: a message, read back as an empty string when absent, plus the
 * server time.
 */
package mobi.cyralix.jukestarhost.api.model;

import com.google.gson.annotations.SerializedName;

public class GeneralResponse {
    public String message;
    @SerializedName("server-time")
    public String servertime;

    public String getMessage() {
        return (message != null ? message : "");
    }

    public String getServertime() {
        return servertime;
    }
}
