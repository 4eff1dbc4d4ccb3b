// Stand-in for Google Play services' ConnectionResult (not served on Maven Central): only the type
// that DrawWatchFace's onConnectionFailed callback names. Nothing here connects to anything.
package com.google.android.gms.common;

public class ConnectionResult {
}
