package com.smaato.soma;

public interface AdListenerInterface {
}
