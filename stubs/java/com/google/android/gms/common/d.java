// Stand-in for the Play services "repairable" error a Play services call may declare. The
// stand-ins never throw it.
package com.google.android.gms.common;

public class d extends Exception {
    public d(String message) {
        super(message);
    }
}
