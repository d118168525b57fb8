// Stand-in for Play services' result callback: receives the result of a pending call.
package com.google.android.gms.common.api;

public interface h<R> {
    void a(R result);
}
