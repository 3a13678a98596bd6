package com.smaato.soma;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.smaato.soma.bannerutilities.AbstractBannerPackage;

/**
 * Base banner container: holds the banner package on show (current) and the one being loaded (next), the
 * loader that fetches banners, the display state and the ad settings.
 */
public class BaseView extends RelativeLayout {

    private AbstractBannerPackage currentPackage;
    private AbstractBannerPackage nextPackage;
    private final AdSettings adSettings = new AdSettings();
    private final BannerLoader bannerLoader = new BannerLoader(this);
    private final BannerState bannerState = new BannerState();
    private final Handler bannerAnimatorHandler = new Handler(Looper.getMainLooper());

    public BaseView(Context context) {
        super(context);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public BannerLoader getBannerLoader() {
        return bannerLoader;
    }

    public BannerState getBannerState() {
        return bannerState;
    }

    public AbstractBannerPackage getCurrentPackage() {
        return currentPackage;
    }

    public AbstractBannerPackage getNextPackage() {
        return nextPackage;
    }

    public void setNextPackage(AbstractBannerPackage nextPackage) {
        this.nextPackage = nextPackage;
    }

    /** Layout of a banner page inside this view. */
    public ViewGroup.LayoutParams getBannerPageSettings() {
        return new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** Handler of the main thread, where banners are handed to this view and shown. */
    public Handler getBannerAnimatorHandler() {
        return bannerAnimatorHandler;
    }

    /** Called when the loading state machine goes idle; subclasses may react. */
    public void onIdleStateEntered() {
    }

    /** Display state of the view. */
    public class BannerState {

        /** Shows the next package's page in place of the current one, which is cleared. */
        public void transitionDisplayBanner() {
            if (nextPackage == null || nextPackage.getPage() == null) {
                return;
            }
            removeAllViews();
            if (currentPackage != null) {
                currentPackage.clear();
            }
            currentPackage = nextPackage;
            nextPackage = null;
            addView(currentPackage.getPage());
        }
    }
}
