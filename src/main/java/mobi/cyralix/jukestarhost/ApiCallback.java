/*
 * Receives either the decoded result of a request or an ApiError describing why it failed.
 */
package mobi.cyralix.jukestarhost;

public interface ApiCallback<T> {
    void onSuccess(T data);
    void onError(ApiError apiError);
}
