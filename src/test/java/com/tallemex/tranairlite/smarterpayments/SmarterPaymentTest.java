/*
 * Exercises the field checks in SmarterPayment.Builder, where each setter either accepts a value
 * or throws IllegalArgumentException. It also checks PaymentResult, which reads a gateway's XML
 * response plus a last-four string passed separately.
 */
package com.tallemex.tranairlite.smarterpayments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;

import org.junit.Test;

public class SmarterPaymentTest {
	private final SmarterPayment.Builder builder = new SmarterPayment.Builder("http://gw", "u", "p");

	/**
	 * Passes only if the action throws IllegalArgumentException; any other exception escapes and
	 * fails the test.
	 */
	private static void rejects(Runnable r) {
		try {
			r.run();
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void builderChecksEachField() {
		// The accepted values set the baseline for each rejected case below, which differs by
		// month 13, a two-digit CV number, a five-digit auth code or a four-digit zip.
		builder.setExpYYMM("3012").setExpMMYY("0125").setCvNum("123").setAuthCode("123456").setZip("85701");
		rejects(() -> builder.setExpMMYY("1325"));
		rejects(() -> builder.setExpYYMM("3013"));
		rejects(() -> builder.setCvNum("12"));
		rejects(() -> builder.setAuthCode("12345"));
		rejects(() -> builder.setZip("8570"));
		rejects(() -> builder.setAmount(new BigDecimal("-0.01")));
		rejects(() -> builder.setTip(new BigDecimal("-1")));
		rejects(() -> builder.setTimeout(-1));
		rejects(() -> builder.setMagData("%B4111^X^3012?"));
	}

	@Test
	public void paymentResultReadsTheGatewaysResponse() {
		// Result 0 maps to APPROVED, and the card type is taken from the CardType entry of the
		// comma-separated ExtData.
		PaymentResult r = new PaymentResult("<Response><Result>0</Result><RespMSG>Approved</RespMSG><Message>AP</Message>"
				+ "<AuthCode>123456</AuthCode><PNRef>77</PNRef><ExtData>InvNum=1,CardType=VISA</ExtData></Response>", "1111");
		assertEquals(PaymentResult.APPROVED, r.getResult());
		assertEquals("Approved", r.getRespMsg());
		assertEquals("123456", r.getAuthCode());
		assertEquals("77", r.getPnRef());
		assertEquals("VISA", r.getCardType());
		assertEquals("1111", r.getLast4());
		// Without ExtData the card type is an empty string, but a response missing Result is
		// rejected with a RuntimeException.
		assertEquals("", new PaymentResult("<Response><Result>12</Result></Response>", "").getCardType());
		try {
			new PaymentResult("<Response><RespMSG>x</RespMSG></Response>", "");
			fail();
		} catch (RuntimeException expected) {
		}
	}
}
