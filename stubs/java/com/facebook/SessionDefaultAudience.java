// Stand-in for the Facebook 3.x SDK's SessionDefaultAudience: only the value the project uses.
package com.facebook;

public enum SessionDefaultAudience {
    EVERYONE
}
