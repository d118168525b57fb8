// Stand-in for AdColony's AdColonyAdListener: hears an ad start and its attempt finish.
package com.jirbo.adcolony;

public interface AdColonyAdListener {
    void onAdColonyAdAttemptFinished(AdColonyAd ad);
    void onAdColonyAdStarted(AdColonyAd ad);
}
