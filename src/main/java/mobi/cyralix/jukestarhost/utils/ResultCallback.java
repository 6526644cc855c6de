/*
 * A single-method interface, so a lambda can stand in wherever a step's typed result is awaited.
 */
package mobi.cyralix.jukestarhost.utils;

/**
 * Receives the outcome of an asynchronous step.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
