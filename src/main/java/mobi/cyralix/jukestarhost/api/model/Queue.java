/*
 * Top-level queue response: an error flag, a type string and the Data payload.
 */
package mobi.cyralix.jukestarhost.api.model;

public class Queue {

    public Boolean error;
    public String type;
    public Data data;

    public Boolean getError() {
        return error;
    }

}
