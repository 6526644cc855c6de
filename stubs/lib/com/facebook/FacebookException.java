// Stand-in for the Facebook SDK's FacebookException: the error type of FacebookCallback.onError.
package com.facebook;

/**
 * Only a no-argument constructor, unlike the SDK's message and cause constructors.
 */
public class FacebookException extends RuntimeException {
}
