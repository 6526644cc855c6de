/*
 * Holds a host's account details; most getters replace null with 0 or an empty string, while
 * getError and getLocation may return null.
 */
package mobi.cyralix.jukestarhost.models;

public class Host {

    private Integer id;
    private Boolean error;
    private String host_name;
    private String email;
    private String location;
    private Integer is_venue;

    public Integer getId() {
        return (id != null ? id : 0);
    }

    public Boolean getError() {
        return error;
    }

    public String getName() {
        return (host_name != null ? host_name : "");
    }

    public void setName(String name){
        this.host_name = name;
    }

    public String getEmail() {
        return (email != null ? email : "");
    }

    public String getLocation() {
        return location;
    }

    /**
     * is_venue is kept as an integer: null or 0 gives false, and any other value, such as 1 or 2,
     * gives true.
     */
    public Boolean getIsVenue() {
        if (is_venue != null) {
            if (is_venue == 0) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores true as 1 and false as 0, the encoding getIsVenue reads back.
     */
    public void setIsVenue(Boolean isVenue) {
        if (isVenue) {
            is_venue = 1;
        } else {
            is_venue = 0;
        }

    }

}
