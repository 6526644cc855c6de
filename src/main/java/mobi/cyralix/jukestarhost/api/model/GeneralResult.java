/*
 * The same shape as General plus a result string; the boxed Boolean error is null, not false, when
 * the response omits it.
 */
package mobi.cyralix.jukestarhost.api.model;

public class GeneralResult {
    public Boolean error;
    public String result;
    public String message;

    public Boolean getError() {
        return error;
    }

    public String getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }
}
