package com.smaato.soma.exception;

public class CloseButtonViewInitFailed extends RuntimeException {

    public CloseButtonViewInitFailed(Exception e) {
        super(e);
    }
}
