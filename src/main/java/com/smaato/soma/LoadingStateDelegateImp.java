/*
 * Carries out the loading state machine's callbacks for a BaseView that is held only weakly.
 * Entering the blocked or idle state throws away the view's pending next package. Entering banner
 * loading builds that package's banner page, and the load-XML transition starts a new banner load.
 * Finishing a load notifies the rich media connector and, for views other than BannerView, moves
 * the view's banner state to display. Each handler that has a body does nothing once the view is
 * gone, rethrows runtime exceptions unchanged and wraps checked ones in its own exception type.
 */
package com.smaato.soma;

import com.smaato.soma.bannerutilities.RichMediaBanner;
import com.smaato.soma.debug.Debugger;
import com.smaato.soma.exception.BannerLoadingEnteredFailedException;
import com.smaato.soma.exception.StateBlockedEnteredFailedException;
import com.smaato.soma.exception.StateIdleEnteredException;
import com.smaato.soma.exception.TransitionFinishLoadingFailedException;
import com.smaato.soma.exception.TransitionLoadXMLFailedException;
import com.smaato.soma.internal.statemachine.LoadingStateDelegate;

import java.lang.ref.WeakReference;

public class LoadingStateDelegateImp implements LoadingStateDelegate {

    /**
     * Being weak, this does not keep the view alive, so get() can return null at any call, and
     * each handler checks it again.
     */
    private WeakReference<BaseView> viewReference;


    /**
     * A null view is accepted; every handler then finds no view and returns without doing
     * anything.
     */
    public LoadingStateDelegateImp(BaseView view) {
        viewReference = new WeakReference<BaseView>(view);
    }

    @Override
    public void stateBlockedEntered() {

        try {
            Debugger.methodStart(new Object(){});

            if (viewReference != null) {
                BaseView view = viewReference.get();

                if (view != null) {

                    if (view.getNextPackage() != null) {

                        // The package is cleared and then detached, so the next state starts with
                        // no pending package, and banner loading or finish loading will skip it.
                        view.getNextPackage().clear();
                        view.setNextPackage(null);
                    }
                }
            }
        } catch (RuntimeException re) {
            // Runtime exceptions are rethrown first so that the general Exception catch below
            // wraps only checked exceptions.
            throw re;
        } catch (Exception e) {
            throw new StateBlockedEnteredFailedException(e);
        }
    }

    @Override
    public void stateIdleEntered() {
        try {
            Debugger.methodStart(new Object(){});

            if (viewReference != null) {
                BaseView view = viewReference.get();

                if (view != null) {
                    // The idle callback runs before the pending package is discarded, so it can
                    // still see the package through getNextPackage().
                    view.onIdleStateEntered();
                    if (view.getNextPackage() != null) {

                        view.getNextPackage().clear();
                        view.setNextPackage(null);
                    }
                }
            }
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw new StateIdleEnteredException(e);
        }
    }


    @Override
    public void stateBannerLoadingEntered() {
        try {
            Debugger.methodStart(new Object(){});
            if (viewReference != null) {
                BaseView view = viewReference.get();
                if (view != null) {
                    // A page is built only when the pending package actually holds a banner;
                    // otherwise this state does no work.
                    if (view.getNextPackage() != null  && view.getNextPackage().getBanner() != null ) {
                        view.getNextPackage().createBannerPage(view.getContext(), view,view.getBannerPageSettings(), view.getBannerAnimatorHandler());
                    }
                }
            }
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw new BannerLoadingEnteredFailedException(e);
        }

    }

    @Override
    public void  transitionLoadXmlTriggered()
    {
        try {
            Debugger.methodStart(new Object(){});
            if (viewReference != null) {
                BaseView view = viewReference.get();
                if (view != null) {
                    if (view.getBannerLoader() != null) {
                        // Without a banner loader this transition starts no load and raises no
                        // error.
                        view.getBannerLoader().asyncLoadNewBanner();
                    }
                }
            }
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw new TransitionLoadXMLFailedException(e);
        }
    }

    @Override
    public void transitionFinishLoadingTriggered() {
        try {
            Debugger.methodStart(new Object(){});
            if (viewReference != null) {
                BaseView view = viewReference.get();
                if (view != null) {
                    // The else branch covers two cases: no next package at all, or a next package
                    // with no connector. In both cases no display transition is triggered.
                    if(view.getNextPackage() != null && view.getNextPackage().getOrmmaConnector() != null){
                        // Only a RichMediaBanner package gets the loaded notice, but any package
                        // that has a connector still reaches the display step below.
                        if(view.getNextPackage() instanceof RichMediaBanner){
                            view.getNextPackage().getOrmmaConnector().bannerHasBeenLoaded();
                        }

                        // BannerView is left out here, so for that view type this handler never
                        // calls transitionDisplayBanner.
                        if(!(view instanceof BannerView)){
                            view.getBannerState().transitionDisplayBanner();
                        }
                    }
                    else{
                        // no loaded package: notify the current rich media package instead
                        if(view != null  && view.getCurrentPackage()  != null && view.getCurrentPackage().getOrmmaConnector() != null ){
                            // The current package is notified only when it is a RichMediaBanner;
                            // any other type is ignored.
                            if(view.getCurrentPackage() instanceof RichMediaBanner)
                                view.getCurrentPackage().getOrmmaConnector().bannerHasBeenLoaded();
                        }
                    }
                }
            }
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw new TransitionFinishLoadingFailedException(e);
        }
    }

    @Override
    public void transitionLoadBannerTriggered() {
        //nothing to do
    }

    @Override
    public void transitionBlockLoadingTriggered() {
        //nothing to do
    }

    @Override
    public void transitionUnblockLoadingTriggered() {
        //nothing to do
    }

    /**
     * The error transition leaves the pending package in place; it is discarded only when the
     * blocked or idle state is entered.
     */
    @Override
    public void transitionErrorLoadingTriggered() {
        //nothing to do
    }

    @Override
    public void stateXmlLoadingEntered() {
        //nothing to do
    }

    @Override
    public void stateBannerLoadingExit() {
        //nothing to do
    }


    @Override
    public void stateXmlLoadingExit() {
        //nothing to do
    }


    @Override
    public void stateIdleExit() {
        //nothing to do
    }

    @Override
    public void stateBlockedExit() {
        //nothing to do
    }

}
