package com.bradevo.htmlunit.utils;

/**
 * Network client slot of the ad trackers; they only declare a field of this type.
 */
public class net {
}
