/*
 * Wraps a SkipAdButtonView so it can be passed to Debugger.methodStart.
 */
package com.smaato.soma.internal.vast;

final class SkipAdButtonViewState {
	final SkipAdButtonView view;

	SkipAdButtonViewState(SkipAdButtonView view) {
		this.view = view;
	}
}
