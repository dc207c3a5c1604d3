/*
 * Checks that Track2Matcher takes the card number and YYMM expiry from track 2 and ignores track
 * 1. It also checks that the found expiry and the same data are accepted by
 * SmarterPayment.Builder.
 */
package com.tallemex.audioswipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tallemex.tranairlite.smarterpayments.SmarterPayment;

import org.junit.Test;

public class Track2MatcherTest {
	private final Track2Matcher matcher = new Track2Matcher();

	@Test
	public void findsCardAndExpiryInTrack2AsThePaymentDoes() {
		// The track 1 part before ';' also holds the card number, but the pattern needs ';',
		// digits and '?' to match.
		String data = "%B4111111111111111^DOE/JOHN^2912101?;4111111111111111=2912101?";
		assertTrue(matcher.find(data));
		assertEquals("4111111111111111", matcher.getCard());
		assertTrue(matcher.hasExpiration());
		assertEquals("2912", matcher.getExpYYMM());
		new SmarterPayment.Builder("http://gw", "u", "p").setMagData(data).setExpYYMM(matcher.getExpYYMM());
	}

	@Test
	public void cardWithoutExpiry() {
		assertTrue(matcher.find(";8928000011112222?"));
		assertEquals("8928000011112222", matcher.getCard());
		assertFalse(matcher.hasExpiration());
		// Only two digits follow '=', fewer than the four hasExpiration needs.
		assertTrue(matcher.find(";4111111111111111=99?"));
		assertFalse(matcher.hasExpiration());
	}

	@Test
	public void noTrack2() {
		assertFalse(matcher.find("%B4111111111111111^DOE/JOHN^2912101?"));
		// No digits follow '=', so the optional group fails, and '?' does not come straight after
		// the card digits, so nothing matches.
		assertFalse(matcher.find(";4111111111111111=?"));
		assertFalse(matcher.find(null));
	}
}
