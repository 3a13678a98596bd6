package com.belvovik.mobileads.models;

/**
 * Why an ad could not be delivered. The nested exceptions carry the server's empty and legacy
 * answers through ParsedResponse.ParseError.
 */
public enum BelvovikError {
    NO_AD,
    INVALID_ZONE,
    NETWORK_FAILURE;

    /**
     * The server answered 204 or with an empty body: it has no ad for the zone.
     */
    public static final class EmptyResponseError extends Exception {
        public EmptyResponseError() {
            super("Empty response");
        }
    }

    /**
     * The server answered with the "// legacy" marker: the zone is not served by this SDK.
     */
    public static final class LegacyError extends Exception {
        public LegacyError() {
            super("Legacy zone");
        }
    }
}
