package com.smaato.soma.debug;

/**
 * Placeholder for the app's build: the debug switch the app calls. The SDK issue supplies the full class.
 */
public class Debugger {
	public static void setDebugMode(int mode) {
	}
}
