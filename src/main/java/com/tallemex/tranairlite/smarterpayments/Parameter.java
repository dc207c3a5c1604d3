/*
 * Main form fields posted to the gateway, each sent under its constant name as the key.
 */
package com.tallemex.tranairlite.smarterpayments;

public enum Parameter {
	UserName, Password, TransType, CardNum, ExpDate, MagData, NameOnCard, Amount, InvNum, PNRef, Street, Zip, CVNum;
}
