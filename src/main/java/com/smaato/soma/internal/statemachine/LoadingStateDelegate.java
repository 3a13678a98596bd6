package com.smaato.soma.internal.statemachine;

/**
 * Callbacks of the banner loading state machine, one for each state entered or left and each transition.
 */
public interface LoadingStateDelegate {

    void stateBlockedEntered();

    void stateIdleEntered();

    void stateBannerLoadingEntered();

    void transitionLoadXmlTriggered();

    void transitionFinishLoadingTriggered();

    void transitionLoadBannerTriggered();

    void transitionBlockLoadingTriggered();

    void transitionUnblockLoadingTriggered();

    void transitionErrorLoadingTriggered();

    void stateXmlLoadingEntered();

    void stateBannerLoadingExit();

    void stateXmlLoadingExit();

    void stateIdleExit();

    void stateBlockedExit();
}
