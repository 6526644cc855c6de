// Stand-in for Google Play services' ConnectionResult: the outcome passed to
// GoogleApiClient.OnConnectionFailedListener. This stand-in's client never fails to connect.
package com.google.android.gms.common;

public class ConnectionResult {
}
