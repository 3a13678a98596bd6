package com.smaato.soma;

public interface BaseViewInterface {
}
