// Stand-in for AdColony's AdColonyAdAvailabilityListener: hears a zone's ad availability change.
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {
    void onAdColonyAdAvailabilityChange(boolean available, String zone);
}
