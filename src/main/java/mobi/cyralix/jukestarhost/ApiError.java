/*
 * Carries the failure details handed to ApiCallback.onError: a numeric code, an error object of a
 * type the caller chooses, the Throwable that caused it, and an ErrorResponse whose message and
 * code fields the getters expose.
 */
package mobi.cyralix.jukestarhost;

import mobi.cyralix.jukestarhost.api.model.ErrorResponse;

public class ApiError<T> {
    /**
     * Starts as a fresh ErrorResponse, so the message getters and setter work after the
     * three-argument constructor. A null passed to the four-argument one makes them throw.
     */
    private ErrorResponse errorResponse = new ErrorResponse();
    private int code;
    private Object error;
    private Throwable exception;

    public ApiError(int code, Object error, Throwable exception) {
        this.code = code;
        this.error = error;
        this.exception = exception;
    }

    public ApiError(int code, Object error, Throwable exception, ErrorResponse errorResponse) {
        this.code = code;
        this.error = error;
        this.exception = exception;
        this.errorResponse = errorResponse;
    }

    @SuppressWarnings("unchecked")
    public T getError() {
        // Unchecked cast: if T does not match the stored object, a ClassCastException is raised
        // where the caller uses the result.
        return (T) this.error;
    }

    public int getCode() {
        return this.code;
    }

    public Throwable getException() {
        return this.exception;
    }

    public String getApiErrorMessage() {
        return this.errorResponse.message;
    }

    public String getApiErrorCode() {
        return this.errorResponse.code;
    }

    public void setApiErrorMessage(String msg) {
        this.errorResponse.message = msg;
    }

}
