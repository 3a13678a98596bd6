/*
 * Declares an empty final class with no fields or methods.
 */
package com.belvovik.mobileads;

public final class Placeholder {}
