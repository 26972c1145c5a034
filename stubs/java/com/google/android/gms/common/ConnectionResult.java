// Stand-in for Play services' ConnectionResult: the result code the availability check gives.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
