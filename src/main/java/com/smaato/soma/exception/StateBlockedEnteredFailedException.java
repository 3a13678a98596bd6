package com.smaato.soma.exception;

public class StateBlockedEnteredFailedException extends RuntimeException {

    public StateBlockedEnteredFailedException(Exception e) {
        super(e);
    }
}
