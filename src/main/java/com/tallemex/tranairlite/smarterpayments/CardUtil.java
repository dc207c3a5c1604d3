/*
 * Tells gift cards apart from other cards by a fixed leading-digit prefix.
 */
package com.tallemex.tranairlite.smarterpayments;

public class CardUtil {
	private CardUtil() {}

	public static boolean isGiftCard(String card) {
		return card.startsWith("8928");
	}
}
