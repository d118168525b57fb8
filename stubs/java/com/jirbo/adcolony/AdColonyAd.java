// Stand-in for AdColony's AdColonyAd: one ad attempt in a zone and its outcome. Nothing is drawn.
package com.jirbo.adcolony;

public class AdColonyAd {
    final String zone;
    private AdColonyAdListener listener;
    private volatile boolean attempted = false;
    private boolean shown = false;
    private boolean noFill = false;
    private boolean notShown = false;

    AdColonyAd(String zone) { this.zone = zone; }

    public AdColonyAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    // Ready at once in a configured zone, until it has been shown.
    public boolean isReady() { return !attempted && AdColony.isConfigured(zone); }

    public boolean noFill() { return noFill; }
    public boolean notShown() { return notShown; }
    public boolean shown() { return shown; }
    public boolean skipped() { return false; } // nobody watches, so nobody skips

    /**
     * The attempt is posted: a ready ad reports started, pays a rewarded video, then finished
     * as shown; an unconfigured zone finishes as no fill, a used ad or a paused SDK as not shown.
     */
    public void show() {
        final boolean fill = AdColony.isConfigured(zone);
        final boolean ok = isReady() && !AdColony.isPaused();
        attempted = true;
        final AdColonyAd ad = this;
        AdColony.post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    shown = true;
                    if (listener != null) listener.onAdColonyAdStarted(ad);
                    // Started and finished follow at once on the UI thread, with no video playing
                    // between them, unlike the SDK.
                    played();
                } else if (!fill) {
                    noFill = true;
                } else {
                    notShown = true;
                }
                if (listener != null) listener.onAdColonyAdAttemptFinished(ad);
            }
        });
    }

    // Called on the UI thread when the ad played to its end.
    void played() {}
}
