// Stand-in for Google Play services' ConnectionResult, the reason a connection failed; no connection to the stand-in's services fails.
package com.google.android.gms.common;

public final class ConnectionResult {
    /**
     * Unlike Play services' ConnectionResult, this stub has no public constructor, error codes or
     * resolution.
     */
    private ConnectionResult() {
    }
}
