// Stand-in for the Play services "not available" error a Play services call may declare. The
// stand-ins never throw it.
package com.google.android.gms.common;

public class e extends Exception {
    public e(String message) {
        super(message);
    }
}
