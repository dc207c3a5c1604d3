package com.tallemex.audioswipe;

/**
 * Reader types. The constant's name is what Settings stores.
 */
public enum SwipeType {
	M10("M10 audio jack reader");

	private final String desc;

	SwipeType(String desc) {
		this.desc = desc;
	}

	public String desc() {
		return desc;
	}
}
