package com.smaato.soma.exception;

public class BannerLoadingEnteredFailedException extends RuntimeException {

    public BannerLoadingEnteredFailedException(Exception e) {
        super(e);
    }
}
