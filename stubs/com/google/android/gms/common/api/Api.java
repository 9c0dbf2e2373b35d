// Stand-in for Play services' Api (play-services-base is replaced by stand-ins: it needs the Google
// Play services app, which this host lacks; see README): names an API a GoogleApiClient is built for.
package com.google.android.gms.common.api;

public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
