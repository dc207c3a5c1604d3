/*
 * Starts the stand-ins for the dispatch server (with the update repository) and the payment
 * gateways once, and points the app's address settings at them.
 */
package standin;

import java.io.IOException;

public class StandIns {
	private static DispatchServer dispatch;
	private static GatewayServer gateway;

	private StandIns() {
	}

	public static synchronized void start() throws IOException {
		if (dispatch != null) {
			return;
		}
		dispatch = new DispatchServer();
		gateway = new GatewayServer();
		System.setProperty("tranairlite.configUrl", dispatch.getConfigUrl());
		System.setProperty("tranairlite.receiptUrl", dispatch.getConfigUrl());
		System.setProperty("tranairlite.updateUrl", dispatch.getRepositoryUrl());
		System.setProperty("tranairlite.suregateUrl", gateway.getUrl("suregate"));
		System.setProperty("tranairlite.redfinUrl", gateway.getUrl("redfin"));
	}

	public static DispatchServer dispatch() {
		return dispatch;
	}

	public static GatewayServer gateway() {
		return gateway;
	}
}
