// Stand-in for Play services' Api: names an API a GoogleApiClient is built with; O is the type
// of that API's options.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() { return mName; }
}
