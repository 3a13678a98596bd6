package com.smaato.soma.exception;

public class TransitionLoadXMLFailedException extends RuntimeException {

    public TransitionLoadXMLFailedException(Exception e) {
        super(e);
    }
}
