/*
 * Stand-in for the ad SDK's error model (not served by any registry): only the impression error
 * kinds that the delegate callbacks carry.
 */
package com.chartboost.sdk.Model;

public class CBError {
    public enum CBImpressionError {
        NO_AD_FOUND
    }
}
