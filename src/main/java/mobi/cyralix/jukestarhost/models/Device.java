/*
 * Stores a device's jUid and device type, with plain getters and setters and no checks.
 */
package mobi.cyralix.jukestarhost.models;

public class Device {
    private String jUid;
    private String device_type;

    /**
     * Leaves both fields null; use the two-argument constructor or the setters to fill them.
     */
    public Device() {
    }

    public Device(String jUIDparam, String device_type) {
        jUid = jUIDparam;
        this.device_type = device_type;
    }
    public String getjUid() {
        return jUid;
    }

    public void setjUid(String jUid) {
        this.jUid = jUid;
    }

    public String getDeviceType() {
        return device_type;
    }

    public void setDeviceType(String device_type) {
        this.device_type = device_type;
    }

}
