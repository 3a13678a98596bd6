package com.smaato.soma.exception;

public class TransitionFinishLoadingFailedException extends RuntimeException {

    public TransitionFinishLoadingFailedException(Exception e) {
        super(e);
    }
}
