/*
 * Transaction kinds, sent as the TransType form field under each constant's name.
 */
package com.tallemex.tranairlite.smarterpayments;

public enum TransType {
	Auth, Sale, Return, Void, Force, Capture, RepeatSale, CaptureAll, Redeem;
}
