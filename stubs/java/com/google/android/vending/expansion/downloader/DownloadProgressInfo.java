// Stand-in for the downloader's progress report: a = total bytes, b = completed bytes,
// c = average speed (bytes per ms), d = percent. The stand-in never downloads, so it sends none.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long a;
    public long b;
    public long c;
    public float d;
}
