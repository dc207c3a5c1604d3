/*
 * Payment type codes sent as strings; two are defined, cash and credit.
 */
package com.tallemex.tranairlite.net;

public class PaymentType {
	public static final String	CASH						= "1";
	public static final String	CREDIT						= "3";

	private PaymentType() {
		// static
	}
}
