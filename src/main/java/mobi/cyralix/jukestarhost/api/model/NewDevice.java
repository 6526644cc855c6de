/*
 * Pairs a registered device with its tokens and the server time, sent under the key "server-time".
 */
package mobi.cyralix.jukestarhost.api.model;

import com.google.gson.annotations.SerializedName;

import mobi.cyralix.jukestarhost.models.Device;
import mobi.cyralix.jukestarhost.models.Tokens;

public class NewDevice {
    public Device device;
    public Tokens tokens;
    @SerializedName("server-time")
    public String servertime;

}
