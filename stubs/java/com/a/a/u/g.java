// Stand-in for the licence checker's callback: a(reason) reports an application error,
// a(reply, reason) the licence server's answer (see f for the codes it sends).
package com.a.a.u;

public interface g {
    void a(int reason);

    void a(int reply, int reason);
}
