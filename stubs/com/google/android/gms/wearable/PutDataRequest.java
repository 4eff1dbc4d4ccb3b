// Stand-in for Google Play services' Wearable PutDataRequest (not served on Maven Central): only the
// type of DrawWatchFace's unused requestToSend field. Nothing is sent to a watch.
package com.google.android.gms.wearable;

public class PutDataRequest {
}
