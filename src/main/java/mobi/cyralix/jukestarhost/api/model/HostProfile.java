/*
 * Wraps a host record with the server time, read from the "server-time" key.
 */
package mobi.cyralix.jukestarhost.api.model;

import com.google.gson.annotations.SerializedName;

import mobi.cyralix.jukestarhost.models.Host;

public class HostProfile {
    public Host host;
    @SerializedName("server-time")
    public String servertime;
}
