/*
 * Minimal response shape with an error flag and a message, both null when absent.
 */
package mobi.cyralix.jukestarhost.api.model;

public class General {
    public Boolean error;
    public String message;

    public Boolean getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }
}
