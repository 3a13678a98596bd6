package com.smaato.soma.bannerutilities;

/**
 * A rich-media (ORMMA) banner, which is told through its connector when it has loaded.
 */
public class RichMediaBanner extends AbstractBannerPackage {

    public RichMediaBanner(String banner) {
        super(banner);
    }
}
