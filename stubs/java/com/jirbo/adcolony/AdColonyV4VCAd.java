// Stand-in for AdColony's AdColonyV4VCAd: a rewarded video; played to its end it pays the
// V4VC listeners. No dialog is drawn; the confirmation counts as accepted.
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyVideoAd {
    public AdColonyV4VCAd(String zone) { super(zone); }

    public AdColonyV4VCAd withConfirmationDialog(boolean show) { return this; }

    /**
     * The flag is ignored here; the SDK would show a results dialog after the reward.
     */
    public AdColonyV4VCAd withResultsDialog(boolean show) { return this; }

    @Override
    void played() { AdColony.rewardListeners(); }
}
