/*
 * Stand-in for the card payment gateways, a billing service that can't be had here. On 127.0.0.1
 * it serves {gateway}/ProcessCreditCard and {gateway}/ProcessGiftCard for each gateway name, reads
 * the form fields and decides each answer from the request: credentials, expiry, duplicates and
 * the card type from the number.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Answers every request here, from its own form fields and the accounts and approvals stored in
 * this object, with no card network behind it. An approval's auth code is a random six-digit
 * number and its PNRef a local counter starting at 1000, so neither comes from a card issuer as it
 * would through a real gateway.
 */
public class GatewayServer {
	private final HttpServer server;
	private final Map<String, String> accounts = new HashMap<String, String>();
	private final Set<String> approved = new HashSet<String>();
	private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
	private final Random random = new Random();
	private int nextRef = 1000;

	public GatewayServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The URL that stands for the named gateway. */
	public String getUrl(String gateway) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + gateway;
	}

	public synchronized void reset() {
		accounts.clear();
		approved.clear();
		requests.clear();
	}

	public synchronized void addAccount(String user, String password) {
		accounts.put(user, password);
	}

	/** The form fields of each request, with "path" added, oldest first. */
	public synchronized List<Map<String, String>> requests() {
		return new ArrayList<Map<String, String>>(requests);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : DispatchServer.read(exchange.getRequestBody()).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		boolean gift = path.endsWith("/ProcessGiftCard");
		if (!gift && !path.endsWith("/ProcessCreditCard")) {
			DispatchServer.reply(exchange, 404, "not found");
			return;
		}
		form.put("path", path);
		String response;
		synchronized (this) {
			requests.add(form);
			response = decide(form, gift);
		}
		DispatchServer.reply(exchange, 200, response);
	}

	private String decide(Map<String, String> form, boolean gift) {
		String card = value(form, "CardNum");
		String type = cardType(card);
		String password = accounts.get(value(form, "UserName"));
		if (password == null || !password.equals(value(form, "Password"))) {
			return response(12, "Invalid Login", "Invalid user name or password", "", "", "");
		}
		String transType = value(form, "TransType");
		if (gift ? !transType.equals("Redeem") : !transType.equals("Sale")) {
			return response(1005, "Transaction type not allowed", transType, "", "", "");
		}
		if (gift != type.equals("EGC")) {
			return response(1010, "Payment type not supported", type, "", "", "");
		}
		String exp = value(form, "ExpDate");
		if (exp.length() == 4) {
			String yymm = exp.substring(2) + exp.substring(0, 2);
			if (yymm.compareTo(new SimpleDateFormat("yyMM").format(new Date())) < 0) {
				return response(12, "Declined", "Expired card", "", "", "CardType=" + type);
			}
		}
		BigDecimal amount;
		try {
			amount = new BigDecimal(value(form, "Amount"));
		} catch (NumberFormatException e) {
			return response(12, "Declined", "Invalid amount", "", "", "CardType=" + type);
		}
		String key = card + "/" + amount.stripTrailingZeros().toPlainString();
		if (approved.contains(key) && !value(form, "ExtData").contains("<Force>T</Force>")) {
			return response(110, "Duplicate Transaction", "Duplicate transaction", "", "", "CardType=" + type);
		}
		approved.add(key);
		String auth = String.format("%06d", random.nextInt(1000000));
		return response(0, "Approved", "APPROVAL", auth, Integer.toString(nextRef++), "CardType=" + type);
	}

	private static String value(Map<String, String> form, String name) {
		String v = form.get(name);
		return v == null ? "" : v;
	}

	private static String cardType(String card) {
		if (card.startsWith("8928")) return "EGC";
		if (card.startsWith("4")) return "VISA";
		if (card.startsWith("5")) return "MASTERCARD";
		if (card.startsWith("34") || card.startsWith("37")) return "AMEX";
		if (card.startsWith("6")) return "DISCOVER";
		return "OTHER";
	}

	private static String response(int result, String respMsg, String message, String auth, String pnRef, String extData) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><Response><Result>" + result + "</Result><RespMSG>" + respMsg
				+ "</RespMSG><Message>" + message + "</Message><AuthCode>" + auth + "</AuthCode><PNRef>" + pnRef
				+ "</PNRef><ExtData>" + extData + "</ExtData></Response>";
	}
}
