// Stand-in for AdColony's AdColonyV4VCListener: hears the reward of a rewarded video.
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
    void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
