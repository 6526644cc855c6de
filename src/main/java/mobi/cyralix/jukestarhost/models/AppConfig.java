/*
 * Holds the general configuration list as key, value and type strings, plus the server time read
 * from "server-time".
 */
package mobi.cyralix.jukestarhost.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AppConfig {

    private List<ConfigItem> general = new ArrayList<ConfigItem>();
    @SerializedName("server-time")
    private String servertime;

    public List<ConfigItem> getGeneral() {
        return general;
    }

    public String getServertime() {
        return servertime;
    }

    /**
     * Each getter returns an empty string for a missing value, so callers can compare keys without
     * null checks.
     */
    public class ConfigItem {
        String config_key;
        String config_value;
        String type;

        public String getType() {
            return (type != null ? type : "");
        }

        public String getConfigKey() {
            return (config_key != null ? config_key : "");
        }

        public String getConfigValue() {
            return (config_value != null ? config_value : "");
        }
    }
}
