package com.tallemex.tranairlite.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tallemex.tranairlite.AppTestCase;
import com.tallemex.tranairlite.Settings;
import com.tallemex.tranairlite.net.GpsService;

import org.junit.Test;

public class LoginActivityTest extends AppTestCase {
	@Test
	public void loginStoresConfigAndDriverThenOpensClearScreen() {
		login();
		assertEquals(UNIT, Settings.getUnitId());
		assertEquals(dispatch.getDispatchUrl(), Settings.getDispatchUrl());
		assertEquals("suregate", Settings.getPaymentProcessor());
		assertEquals(gateway.getUrl("suregate"), Settings.getPaymentUrl());
		assertEquals("LIC-1001", Settings.getOperatorLicense());
		assertEquals("42", Settings.getTaxiNumber());
		assertTrue(dispatch.received(UNIT).get(0).endsWith("|LOGON|" + PIN));
		assertTrue(service(GpsService.class) != null);
	}
}
