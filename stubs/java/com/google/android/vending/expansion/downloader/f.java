// Stand-in for the downloader service as its client sees it (made by c.a): onClientUpdated hands
// the service the client's messenger, which then hears the current state and each change.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface f {
    /**
     * Only this call exists here; the library's service also takes pause, continue, abort and
     * status requests.
     */
    void onClientUpdated(Messenger clientMessenger);
}
