package com.smaato.soma.exception;

public class StateIdleEnteredException extends RuntimeException {

    public StateIdleEnteredException(Exception e) {
        super(e);
    }
}
