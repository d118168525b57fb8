// Stand-in for Play services' call status: success, or the error code of a failed call.
package com.google.android.gms.common.api;

public class Status {
    public static final int SUCCESS = 0;
    // The call needed a connected client.
    public static final int SIGN_IN_REQUIRED = 4;

    private final int code;

    public Status(int code) {
        this.code = code;
    }

    // Whether the call succeeded.
    public boolean e() {
        return code == SUCCESS;
    }

    public int getStatusCode() {
        return code;
    }
}
