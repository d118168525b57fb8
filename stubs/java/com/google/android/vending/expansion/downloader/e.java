// Stand-in for the expansion downloader's client interface (ExpansionFileManager implements it):
// a(state) hears the download state, a(messenger) the connection to the service, a(progress)
// the progress (never sent here: the stand-in never downloads).
// States, numbered as the downloader numbers them: 1 = idle and 5 = completed (the callers name
// these), 15 = failed, the licence server refused the download (19, failed, is the callers' own
// for a service that could not start). This stand-in only ever sends 1 and 15.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface e {
    int STATE_IDLE = 1;
    int STATE_FAILED_UNLICENSED = 15;

    void a(int newState);

    void a(Messenger serviceMessenger);

    void a(DownloadProgressInfo progress);
}
