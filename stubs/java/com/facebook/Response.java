// Stand-in for the Facebook 3.x SDK's Response: carries nothing, the answer goes to the callback.
package com.facebook;

/**
 * Unlike the SDK's Response, this offers no getError or graph object, so callers cannot see an
 * error through it.
 */
public class Response {
    Response() {
    }
}
