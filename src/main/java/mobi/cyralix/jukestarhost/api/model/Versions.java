/*
 * An error flag plus the list of Version records, which stays empty if the key is absent.
 */
package mobi.cyralix.jukestarhost.api.model;

import java.util.ArrayList;
import java.util.List;

public class Versions {
    public Boolean error;
    public List<Version> results = new ArrayList<Version>();

    public Boolean getError() {
        return error;
    }
}
