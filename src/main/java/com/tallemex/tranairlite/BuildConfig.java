package com.tallemex.tranairlite;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
