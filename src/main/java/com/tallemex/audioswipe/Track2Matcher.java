package com.tallemex.audioswipe;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds track 2, ";PAN=YYMM...?", in swiped data. It accepts what SmarterPayment.Builder.setMagData
 * accepts: digits, then optionally '=' and more digits, between ';' and '?'.
 */
public class Track2Matcher {
	private final Matcher matcher = Pattern.compile(";([0-9]+)(?:=([0-9]+))?\\?").matcher("");
	private static final Pattern YYMM = Pattern.compile("[0-9]{2}(0[1-9]|1[012])");

	public boolean find(String data) {
		return data != null && matcher.reset(data).find();
	}

	public String getCard() {
		return matcher.group(1);
	}

	/**
	 * True when the digits after '=' start with a year and a month.
	 */
	public boolean hasExpiration() {
		String rest = matcher.group(2);
		return rest != null && rest.length() >= 4 && YYMM.matcher(rest.substring(0, 4)).matches();
	}

	public String getExpYYMM() {
		return matcher.group(2).substring(0, 4);
	}
}
