// Stand-in for AdColony's AdColonyVideoAd: an interstitial video in a zone (see AdColonyAd).
package com.jirbo.adcolony;

public class AdColonyVideoAd extends AdColonyAd {
    public AdColonyVideoAd(String zone) { super(zone); }
}
