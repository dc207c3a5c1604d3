/*
 * Optional fields that the payment builder writes into ExtData as elements named after each
 * constant.
 */
package com.tallemex.tranairlite.smarterpayments;

public enum ExtraParameter {
	CustomerID, AuthCode, CustCode, TipAmt, TaxAmt, SequenceNum, SequenceCount, ServerID, Timeout, TrainingMode, Force,
	RegisterNum, PONum, City;
}
