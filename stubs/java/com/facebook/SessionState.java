// Stand-in for the Facebook 3.x SDK's SessionState: the states the local Session goes through.
package com.facebook;

/**
 * The SDK's enum also has CREATED, CREATED_TOKEN_LOADED, OPENING and CLOSED_LOGIN_FAILED, which
 * this never takes.
 */
public enum SessionState {
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED
}
