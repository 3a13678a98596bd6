/*
 * Fetches AdContent for a zone through requestAd, reloads on each RefreshTimer tick and reports
 * each result to an optional listener. The loaded ad can carry its own refresh interval, and
 * setRefreshInterval replaces the timer whenever that interval changes. A failed load with no
 * timer yet installs a 60 second fallback timer. The timer is started only while paused is false
 * and refresh is enabled, so resume must be called before any tick can happen. The refresh state,
 * the current ad and the paused flag are written to a parcel and restored in the same order.
 */
package com.belvovik.mobileads;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.belvovik.mobileads.models.BelvovikError;

/**
 * Ad that reloads itself on a timer; its refresh state survives parceling.
 */
public final class AutoRefreshAd extends AdBase implements Parcelable, RefreshTimer.OnTickListener {

    public interface AdListener {

        void onAdLoaded(AdContent content);

        void onAdFailed(BelvovikError errorCode);
    }

    public static final Parcelable.Creator<AutoRefreshAd> CREATOR = new Creator<AutoRefreshAd>() {
        @Override
        public AutoRefreshAd createFromParcel(Parcel in) {
            return new AutoRefreshAd(in.readString(), in);
        }

        @Override
        public AutoRefreshAd[] newArray(int size) {
            return new AutoRefreshAd[size];
        }
    };
    public static final String TAG = AutoRefreshAd.class.getSimpleName();
    /**
     * Refresh interval in seconds, -1 until set
     */
    private int refreshInterval = -1;
    /**
     * Auto refresh switch, turned off when an interval of 0 is set and on again by another one
     */
    private boolean refreshEnabled = true;
    public AdContent currentAd;
    public RefreshTimer refreshTimer;
    public boolean paused = true;
    public AdListener listener;

    public AutoRefreshAd(String zoneId) {
        super(zoneId);
    }

    /**
     * Paused is still true while setRefreshInterval runs here, so the new timer is not started
     * there. It is started below, only after the saved enabled and paused flags are restored.
     */
    protected AutoRefreshAd(String zoneId, Parcel in) {
        this(zoneId);
        setRefreshInterval(in.readInt());
        refreshEnabled = in.readByte() != 0;
        currentAd = in.readParcelable(AdContent.class.getClassLoader());
        paused = in.readByte() != 0;
        if (!paused && refreshEnabled && refreshTimer != null) {
            refreshTimer.start();
        }
    }

    /**
     * Does nothing if already running. If no timer exists yet or refresh is off, this only clears
     * the flag; the timer is started later, when an interval is set or a load fails.
     */
    public final void resume() {
        if (this.paused) {
            this.paused = false;
            if (this.refreshTimer != null && this.refreshEnabled) {
                this.refreshTimer.start();
            }
        }
    }

    public final void loadAd() {
        AdLoadCallback adCallback = new AdLoadCallback() {
            @Override
            public <T extends TypedParcelable> void onAdReceived(T value) {
                // Only AdContent is accepted. Any other TypedParcelable is reported as
                // INVALID_ZONE and leaves currentAd unchanged.
                if (value.getType() != AdContent.class) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("The loaded ad is of wrong type, ");
                    sb.append("expected ");
                    sb.append(AdContent.class);
                    sb.append("received ");
                    sb.append(value.getType());
                    Log.e("[Belvovik_SDK]", "The loaded ad is of wrong type");
                    if (listener != null) {
                        listener.onAdFailed(BelvovikError.INVALID_ZONE);
                    }
                } else {
                    final AdContent adValue = (AdContent) value;
                    // currentAd is kept even when its content turns out to be empty and NO_AD is
                    // reported below.
                    AutoRefreshAd.this.currentAd = adValue;

                    // A negative interval leaves the current refresh setting alone. Zero turns
                    // refresh off, and a value such as 30 restarts the timer at 30 000 ms.
                    if (adValue.refreshInterval >= 0) {
                        AutoRefreshAd.this.setRefreshInterval(adValue.refreshInterval);
                    }


                    if (adValue.content != null && !adValue.content.isEmpty()) {
                        if (AutoRefreshAd.this.listener != null) {
                            AutoRefreshAd.this.listener.onAdLoaded(adValue);
                        }
                    } else {
                        if (AutoRefreshAd.this.listener != null) {
                            AutoRefreshAd.this.listener.onAdFailed(BelvovikError.NO_AD);
                        }
                    }
                }
            }

            @Override
            public void onError(BelvovikError error) {
                // A 60 000 ms timer is created only when none exists yet, so a first load that
                // fails is still retried. An existing timer keeps its own interval.
                if (refreshTimer == null) {
                    refreshTimer = new RefreshTimer(AutoRefreshAd.this, 60 * 1000);
                    if (refreshEnabled && !paused) {
                        refreshTimer.start();
                    }
                }

                if (AutoRefreshAd.this.listener != null) {
                    AutoRefreshAd.this.listener.onAdFailed(error);
                }
            }
        };
        requestAd(adCallback);
    }

    @Override
    public final void destroy() {
        super.destroy();
        // Every callback checks the listener for null, so clearing it here makes later callbacks
        // skip their notifications.
        this.listener = null;
        if (this.refreshTimer != null) {
            this.refreshTimer.reset();
            this.refreshTimer = null;
        }
    }

    @Override
    public final void onTick() {
        // Each tick starts a new request. loadAd does not check paused itself; that check happens
        // only before a timer is started.
        loadAd();
    }

    /**
     * 0 switches auto refresh off; any other new value switches it on and restarts the timer with
     * it.
     */
    final void setRefreshInterval(final int interval) {
        StringBuilder sb = new StringBuilder();
        sb.append("[AUTO REFRESH] Set value to: ");
        sb.append(interval);
        sb.append(" sec");
        // Repeating the current value does nothing, so an ad that carries the same interval on
        // every load does not restart the timer.
        if (this.refreshInterval != interval) {
            if (interval == -1 || interval != 0) {
                this.refreshInterval = interval;
                this.refreshEnabled = true;
                if (this.refreshTimer != null) {
                    this.refreshTimer.reset();
                }
                // Seconds become milliseconds here, so an interval of 45 gives a 45 000 ms timer.
                this.refreshTimer = new RefreshTimer(this, interval * 1000);
                if (refreshEnabled && !paused) {
                    this.refreshTimer.start();
                }
            } else if (refreshEnabled) {
                this.refreshInterval = interval;
                this.refreshEnabled = false;
                if (refreshEnabled && !paused && this.refreshTimer != null) {
                    this.refreshTimer.start();
                } else if (!refreshEnabled && this.refreshTimer != null) {
                    this.refreshTimer.reset();
                }
            }
        }
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The zone id goes first because CREATOR reads it before calling the parcel constructor,
        // which then reads the remaining fields in this order.
        dest.writeString(getAdZoneId());
        dest.writeInt(this.refreshInterval);
        dest.writeByte((byte) (this.refreshEnabled ? 1 : 0));
        dest.writeParcelable(this.currentAd, flags);
        // Written as 1 when paused and 0 when running, which matches the != 0 test on read.
        dest.writeByte((byte) (!paused ? 0 : 1));
    }
}
