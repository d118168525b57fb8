// Stand-in for Chartboost's CBError: the reasons this stand-in gives for a failed impression.
package com.chartboost.sdk.Model;

public class CBError {
    /**
     * Only some of the SDK's impression error values; it has others, such as INTERNAL, that this
     * never reports.
     */
    public enum CBImpressionError { SESSION_NOT_STARTED, NO_HOST_ACTIVITY, NO_AD_FOUND }

    // Nothing is ever clicked here, so no click can fail.
    public enum CBClickError {}
}
