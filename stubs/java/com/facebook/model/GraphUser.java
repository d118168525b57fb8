// Stand-in for the Facebook 3.x SDK's GraphUser: the id and name of an account.
package com.facebook.model;

/**
 * The SDK's GraphUser extends GraphObject and has more fields; only the id and the name exist
 * here.
 */
public interface GraphUser {
    String getId();

    String getName();
}
