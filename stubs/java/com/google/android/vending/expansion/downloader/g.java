// Stand-in for the downloader client's stub (made by b.a(client, service class)): a(Context)
// connects to the service, b(Context) disconnects, a() is the client's messenger.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface g {
    void a(Context context);

    void b(Context context);

    Messenger a();
}
