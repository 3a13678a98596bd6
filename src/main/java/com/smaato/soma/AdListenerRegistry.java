package com.smaato.soma;

/**
 * API to manage ad listeners
 */
interface AdListenerRegistry extends BaseInterface {
    /**
     * Adds the specified <code>AdListenerInterface</code> to receive notifications about the advertising process.
     *
     * @param listener A reference to the new listener.
     */
    void addAdListener(AdListenerInterface listener);

    /**
     * Counterpart to addAdListener; the boolean tells the caller the outcome of the removal.
     */
    boolean removeAdListener(AdListenerInterface listener);
}
