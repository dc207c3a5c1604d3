/*
 * Models a pipe-delimited device message made of a hex id, a Command and optional string
 * parameters, and converts it to and from its text form and an XML envelope. New outgoing messages
 * take ids from a shared counter, while ack() reuses the received id so the reply can be paired
 * with its request. fromXml pulls the text of each message-data element out of a response and
 * hands each one to fromString, which splits on the pipe, undoes the reversed ACK layout and
 * checks the id.
 */
package com.tallemex.tranairlite.net;

import com.tallemex.tranairlite.Settings;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TallemexMessage {
	private static final char delim = '|';
	private static final Logger log = LoggerFactory.getLogger(TallemexMessage.class.getSimpleName());
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
	private static final Pattern xmlPattern = Pattern.compile("<message-data>([^<]*)</message-data>");
	private static final Matcher xmlMatcher = xmlPattern.matcher("");

	private static int idCounter = 0;

	private final String id;
	private final Command command;
	private final String[] params;

	public TallemexMessage(Command command, String... params) {
		this(nextId(), command, params);
	}

	/**
	 * The counter wraps at 0x10000 before use, so ids stay within one to four hex digits, which is
	 * what fromString accepts; 255 becomes "FF" and 65536 wraps back to "0". Synchronizing on the
	 * class keeps two threads from reading the same counter value.
	 */
	private static synchronized String nextId() {
		idCounter %= 0x10000;
		return Integer.toHexString(idCounter++).toUpperCase(Locale.US);
	}

	private TallemexMessage(String id, Command command, String... params) {
		this.id = id;
		this.command = command;
		this.params = params;
	}

	public String getId() {
		return id;
	}

	public Command getCommand() {
		return command;
	}

	public String getParam(int index) {
		// An out-of-range index, or a message without parameters, gives null instead of throwing.
		return (params != null && index >= 0 && index < params.length) ? params[index] : null;
	}

	public String[] getParams() {
		// Never returns null, and callers get a copy, so changing it does not touch this message.
		return params == null ? new String[0] : Arrays.copyOf(params, params.length);
	}

	public boolean isAffirmative() {
		// Only the first parameter is compared, ignoring case.
		return params != null && params.length > 0 && params[0].equalsIgnoreCase("OK");
	}

	public boolean isNegative() {
		return params != null && params.length > 0 && params[0].equalsIgnoreCase("FAIL");
	}

	TallemexMessage ack() {
		return new TallemexMessage(id, Command.ACK);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		// An ACK is written as "ACK|id" with no parameters and every other command as
		// "id|NAME|p1|p2", so id 1A with parameters a and b gives "1A|NAME|a|b".
		if (command == Command.ACK) {
			sb.append(command.name());
			sb.append(delim);
			sb.append(id);
		} else {
			sb.append(id);
			sb.append(delim);
			sb.append(command.name());
			if (params != null) {
				for (int i = 0; i < params.length; ++i) {
					sb.append(delim);
					sb.append(params[i]);
				}
			}
		}

		return sb.toString();
	}

	public static TallemexMessage fromString(String message) {
		// The pipe is escaped because split takes a regex; split also drops trailing empty fields,
		// so "1A|NAME||" yields only two fields.
		String[] fields = message.split("\\" + delim);
		// An ACK has its two fields reversed: "ACK|1A".
		if (fields.length == 2 && fields[0].equals(Command.ACK.name())) fields = new String[] { fields[1], fields[0] };

		// Fewer than two fields, or an id that is not one to four hex digits, is rejected; an
		// unknown command name makes Command.valueOf throw IllegalArgumentException, and a message
		// with exactly two fields gets null parameters.
		if (fields.length < 2 || !fields[0].matches("[0-9a-fA-F]{1,4}")) {
			throw new IllegalArgumentException("invalid message: " + message);
		}

		return new TallemexMessage(fields[0], Command.valueOf(fields[1]), fields.length > 2 ? Arrays.copyOfRange(fields, 2, fields.length) : null);
	}

	public String toXml() {
		StringBuilder sb = new StringBuilder();

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<message>");
		// Each call makes a new random id and reads the clock, so two envelopes for the same
		// message differ.
		sb.append("<message-id>").append(UUID.randomUUID()).append("</message-id>");
		sb.append("<message-timestamp>").append(getIso8601DateTime()).append("</message-timestamp>");
		sb.append("<message-data>").append(toString()).append("</message-data>");

		sb.append("<device>");
		sb.append("<device-type>tranairlite-android</device-type>");
		sb.append("<device-id>").append(Settings.getInstallUuid()).append("</device-id>");
		sb.append("</device>");

		sb.append("<vehicle>");
		sb.append("<vehicle-no>").append(Settings.getUnitId()).append("</vehicle-no>");
		sb.append("</vehicle>");

		sb.append("</message>");

		return sb.toString();
	}

	private String getIso8601DateTime() {
		StringBuffer sb = new StringBuffer(29);
		// The pattern gives 28 characters ending in an offset such as "+0100"; inserting a colon
		// two characters from the end turns it into "+01:00", making 29 characters, the buffer's
		// initial size.
		dateFormat.format(new Date(), sb, new FieldPosition(0));
		// turn the "+hhmm" zone offset into "+hh:mm"
		sb.insert(sb.length() - 2, ':');
		return sb.toString();
	}

	public static List<TallemexMessage> fromXml(String xml) {
		log.debug(xml);

		// The one static matcher is reset to the new input on every call.
		xmlMatcher.reset(xml);
		List<TallemexMessage> messages = new LinkedList<TallemexMessage>();

		// Messages come back in document order, as an empty list when no element is found; one
		// malformed element throws and the rest are lost.
		while (xmlMatcher.find()) {
			messages.add(TallemexMessage.fromString(xmlMatcher.group(1)));
		}

		return messages;
	}
}
