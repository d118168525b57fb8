// Stand-in for the expansion downloader's client interface (ExpansionFileManager implements it):
// a(state) hears the download state, a(messenger) the connection to the service, a(progress)
// the progress (never sent here: the stand-in never downloads).
// States: the callers name 1 = idle and 5 = completed; this stand-in picks 6 = failed, the
// licence server refused the download. It only ever sends 1 and 6.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface e {
    int STATE_IDLE = 1;
    int STATE_FAILED_UNLICENSED = 6;

    void a(int newState);

    void a(Messenger serviceMessenger);

    void a(DownloadProgressInfo progress);
}
