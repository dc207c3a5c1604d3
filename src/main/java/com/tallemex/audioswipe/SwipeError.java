/*
 * Kinds of failure passed to onError with a message and cause.
 */
package com.tallemex.audioswipe;

public enum SwipeError {
	NOT_SUPPORTED, INVALID_SWIPE, OTHER
}
