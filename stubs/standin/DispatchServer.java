/*
 * Stand-in for the dispatch server, which commands the taxis and can't be had here. It serves, on
 * 127.0.0.1, the config request (the login report in, TA_config_response out), receipts (for the
 * units it knows), the message exchange (PUT {dispatch}/message, GET {dispatch}/message/{device})
 * and the update repository. It answers the app's commands as a dispatcher would, and lets a run or a test queue
 * its own dispatcher messages for a unit and read what each unit sent.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DispatchServer {
	/** A unit the dispatcher knows, with what its login and config replies carry. */
	private static class Unit {
		final String pin;
		final String driver = "1001";
		final String license = "LIC-1001";
		final String taxi = "42";

		Unit(String pin) {
			this.pin = pin;
		}
	}

	private final HttpServer server;
	private final Map<String, Unit> units = new HashMap<String, Unit>();
	private final Map<String, List<String>> queued = new HashMap<String, List<String>>();
	private final Map<String, List<String>> received = new HashMap<String, List<String>>();
	private final Map<String, String> unitOfDevice = new HashMap<String, String>();
	private final Map<String, String> offers = new HashMap<String, String>();
	private final Map<String, byte[]> updates = new HashMap<String, byte[]>();
	private final List<String> receipts = new ArrayList<String>();
	private int nextId = 1;
	private int nextJob = 500;
	private int polls;

	/** What the config reply carries besides the dispatch URL; reset() restores these. */
	public String fleetName, processor, paymentUser, paymentPassword, fee, ntEnabled, metric, currentVersion;
	/** While false the dispatcher records commands but does not answer them. */
	public boolean answerCommands;

	public DispatchServer() throws IOException {
		reset();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public String getConfigUrl() {
		return getBaseUrl() + "/TA/endpoint.php";
	}

	public String getDispatchUrl() {
		return getBaseUrl() + "/dispatch";
	}

	public String getRepositoryUrl() {
		return getBaseUrl() + "/repository/";
	}

	/** Forgets every unit, message, receipt and update, and restores the config values. */
	public synchronized void reset() {
		fleetName = "Stand-in Cab Co";
		processor = "suregate";
		paymentUser = "driver";
		paymentPassword = "secret";
		fee = "0.00";
		ntEnabled = "false";
		metric = "false";
		currentVersion = "tranairlite-1.0";
		answerCommands = true;
		units.clear();
		queued.clear();
		received.clear();
		unitOfDevice.clear();
		offers.clear();
		updates.clear();
		receipts.clear();
		polls = 0;
	}

	public synchronized void addUnit(String unitId, String pin) {
		units.put(unitId, new Unit(pin));
	}

	/** Queues a dispatcher message, "COMMAND|param…", for the unit's next poll. */
	public synchronized void send(String unitId, String commandAndParams) {
		String id = Integer.toHexString(nextId++ % 0x10000).toUpperCase();
		List<String> list = queued.get(unitId);
		if (list == null) {
			list = new ArrayList<String>();
			queued.put(unitId, list);
		}
		list.add(id + "|" + commandAndParams);
	}

	/** Offers a job to the unit; ACPTM for it is answered with JOBM. */
	public synchronized void offerJob(String unitId, String jobId, String pickup, String dropoff, boolean nt) {
		String desc = pickup + "^" + dropoff + (nt ? "^GAC" : "");
		offers.put(jobId, desc);
		send(unitId, "JOBOM|" + jobId + "|" + desc);
	}

	/** The messages the unit sent, "ID|COMMAND|param…" (acks as "ACK|ID"), oldest first. */
	public synchronized List<String> received(String unitId) {
		List<String> list = received.get(unitId);
		return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
	}

	/** The commands the unit sent, in order. */
	public synchronized List<String> commands(String unitId) {
		List<String> result = new ArrayList<String>();
		for (String m : received(unitId)) {
			String[] parts = m.split("\\|");
			result.add(parts[0].equals("ACK") ? "ACK" : parts[1]);
		}
		return result;
	}

	/** How many polls (GET …/message/…) came in, answered or not. */
	public synchronized int polls() {
		return polls;
	}

	public synchronized List<String> receipts() {
		return new ArrayList<String>(receipts);
	}

	/** Serves the file from the repository as {@code name}. */
	public synchronized void addUpdate(String name, byte[] data) {
		updates.put(name, data);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String body = read(exchange.getRequestBody());
			synchronized (this) {
				if ("GET".equals(exchange.getRequestMethod()) && path.contains("/message/")) {
					polls++;
				}
				if (path.equals("/TA/endpoint.php") && body.contains("<TA-Reporting>")) {
					config(exchange, body);
				} else if (path.equals("/TA/endpoint.php") && body.contains("<receipt_request>")
						&& units.containsKey(element(body, "UnitID"))) {
					receipts.add(body);
					reply(exchange, 200, "");
				} else if (path.equals("/dispatch/message") && "PUT".equals(exchange.getRequestMethod())) {
					message(exchange, body);
				} else if (path.startsWith("/dispatch/message/")) {
					poll(exchange, path.substring("/dispatch/message/".length()));
				} else if (path.startsWith("/repository/") && updates.containsKey(path.substring(12))) {
					byte[] data = updates.get(path.substring(12));
					exchange.sendResponseHeaders(200, data.length);
					exchange.getResponseBody().write(data);
					exchange.close();
				} else {
					reply(exchange, 404, "not found");
				}
			}
		} catch (RuntimeException e) {
			reply(exchange, 500, String.valueOf(e));
		}
	}

	private void config(HttpExchange exchange, String body) throws IOException {
		String unitId = element(body, "unit-id");
		if (unitId == null || !units.containsKey(unitId)) {
			reply(exchange, 404, "unknown unit");
			return;
		}
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><TA_config_response>"
				+ "<address><name>" + fleetName + "</name><line1>1 Main St</line1><line2>Suite 2</line2>"
				+ "<line3>Springfield</line3><phone>555-0100</phone></address>"
				+ "<dispatch_URL>" + getDispatchUrl() + "</dispatch_URL>"
				+ "<NT_enabled>" + ntEnabled + "</NT_enabled>"
				+ "<CC_config><processor>" + processor + "</processor><username>" + paymentUser + "</username>"
				+ "<password>" + paymentPassword + "</password><authcode></authcode><fee>" + fee + "</fee></CC_config>"
				+ "<metric>" + metric + "</metric><current_version>" + currentVersion + "</current_version>"
				+ "</TA_config_response>";
		reply(exchange, 200, xml);
	}

	private void message(HttpExchange exchange, String body) throws IOException {
		String data = element(body, "message-data");
		String device = element(body, "device-id");
		String unitId = element(body, "vehicle-no");
		if (data == null || device == null || unitId == null) {
			reply(exchange, 400, "bad message");
			return;
		}
		unitOfDevice.put(device, unitId);
		List<String> list = received.get(unitId);
		if (list == null) {
			list = new ArrayList<String>();
			received.put(unitId, list);
		}
		list.add(data);
		answer(unitId, data.split("\\|", -1));
		reply(exchange, 200, "");
	}

	/** Queues the dispatcher's answer to a command, as GUIDE.md's table gives it. */
	private void answer(String unitId, String[] m) {
		if (!answerCommands || m[0].equals("ACK") || m.length < 2) {
			return;
		}
		String command = m[1];
		String param = m.length > 2 ? m[2] : "";
		if (command.equals("LOGON")) {
			Unit unit = units.get(unitId);
			if (unit != null && unit.pin.equals(param)) {
				send(unitId, "LOGON|OK|" + unit.driver + "|lic:" + unit.license + "|taxi:" + unit.taxi);
			} else {
				send(unitId, "MSG|Invalid PIN or unit");
			}
		} else if (command.equals("BUSY") || command.equals("CLEAR") || command.equals("LOGOF")) {
			send(unitId, command + "|OK");
		} else if (command.equals("SOONM")) {
			send(unitId, "FLAGM|" + nextJob++);
		} else if (command.equals("ACPTM")) {
			String desc = offers.remove(param);
			send(unitId, desc != null ? "JOBM|" + param + "|" + desc : "DELJM|" + param);
		} else if (command.equals("REJCM")) {
			offers.remove(param);
			send(unitId, "REJCM|" + param);
		} else if (command.equals("LOADM") || command.equals("NOSHM") || command.equals("COMPM")) {
			send(unitId, command + "|" + param);
		}
	}

	private void poll(HttpExchange exchange, String device) throws IOException {
		StringBuilder sb = new StringBuilder();
		List<String> list = queued.remove(unitOfDevice.get(device));
		if (list != null) {
			sb.append("<messages>");
			for (String m : list) {
				sb.append("<message-data>").append(m).append("</message-data>");
			}
			sb.append("</messages>");
		}
		reply(exchange, 200, sb.toString());
	}

	static String element(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}
}
