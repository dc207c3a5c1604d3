/*
 * Stand-in for the card reader SDK's callback interface, which is not served. The reader stand-in,
 * UniPayReader, reports through it.
 */
package com.idtechproducts.unipay;

import IDTech.MSR.XMLManager.StructConfigParameters;

public interface UniPayReaderMsg {
	void onReceiveMsgConnected();

	void onReceiveMsgToConnect();

	void onReceiveMsgDisconnected();

	void onReceiveMsgCommandResult(int command, byte[] result);

	void onReceiveMsgFailureInfo(int index, String message);

	void onReceiveMsgToSwipeCard();

	void onReceiveMsgTimeout(String message);

	void onReceiveMsgCardData(byte encModeCardType, byte[] cardData);

	boolean getUserGrant(int grantType, String message);

	void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile);

	void onReceiveMsgAutoConfigProgress(int progress);

	void onReceiveMsgAutoConfigProgress(int progressValue, double max, String message);

	void onReceiveMsgProcessingCardData();

	void onReceiveMsgSDCardDFailed(String message);
}
