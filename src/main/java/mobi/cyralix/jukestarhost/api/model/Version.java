/*
 * One app's version record; versions stay strings, so any comparison is left to the caller.
 */
package mobi.cyralix.jukestarhost.api.model;

public class Version {
    public Integer id = null;
    public String app = null;
    public String current_version = null;
    public String minimum_version = null;
    public Integer force_update = null;

    public String getApp() {
        return app;
    }

    public String getCurrent_version() {
        return current_version;
    }

    public String getMinimum_version() {
        return minimum_version;
    }

    public Integer getForce_update() { return force_update; }

    /**
     * Unboxes force_update, so it needs a non-null value: 1 gives true, and 0 or any other number
     * gives false.
     */
    public Boolean forceUpdateRequired() {
        return force_update.intValue() == 1;
    }
}
