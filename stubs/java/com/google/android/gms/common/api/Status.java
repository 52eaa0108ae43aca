// Stand-in for Play services' Status: a status code (0 is success) and its message.
package com.google.android.gms.common.api;

public final class Status {
    private final int mStatusCode;
    private final String mStatusMessage;

    public Status(int statusCode, String statusMessage) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
    }

    public int getStatusCode() { return mStatusCode; }
    /**
     * Only 0 counts as success here, while the library's isSuccess also accepts negative codes.
     */
    public boolean isSuccess() { return mStatusCode == 0; }

    @Override
    public String toString() { return "Status{statusCode=" + mStatusCode + ", message=" + mStatusMessage + "}"; }
}
