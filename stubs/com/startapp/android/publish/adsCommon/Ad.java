package com.startapp.android.publish.adsCommon;

/**
 * Stand-in for the StartApp SDK's Ad: what its listeners are handed.
 */
public class Ad {
}
