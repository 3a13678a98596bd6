package com.smaato.soma;

public interface BaseInterface {
}
