/*
 * Checks the pipe-separated dispatch message format in both directions. fromString splits the text
 * into id, command and parameters, toString rebuilds the same text, and ack() answers a message by
 * its id. toXml and fromXml carry messages inside an XML envelope. One test feeds several
 * malformed strings through fromString and expects IllegalArgumentException for each.
 */
package com.tallemex.tranairlite.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TallemexMessageTest {
	@Test
	public void parsesIdCommandAndParams() {
		TallemexMessage m = TallemexMessage.fromString("1A|LOGON|OK|1001|lic:9|taxi:42");
		assertEquals("1A", m.getId());
		assertEquals(Command.LOGON, m.getCommand());
		assertArrayEquals(new String[] { "OK", "1001", "lic:9", "taxi:42" }, m.getParams());
		// isAffirmative follows the first parameter: "OK" here makes it true, while the bare START
		// below, which has no parameters, gives false.
		assertTrue(m.isAffirmative());
		assertEquals("1A|LOGON|OK|1001|lic:9|taxi:42", m.toString());
		assertEquals("ACK|1A", m.ack().toString());
		// A trailing pipe with nothing after it yields zero parameters, and getParam past the end
		// returns null instead of throwing.
		TallemexMessage bare = TallemexMessage.fromString("FFFF|START|");
		assertEquals(0, bare.getParams().length);
		assertNull(bare.getParam(0));
		assertFalse(bare.isAffirmative());
		// An ACK line has no id in front, so its second field becomes the id and the message
		// round-trips as "ACK|1A".
		TallemexMessage ack = TallemexMessage.fromString("ACK|1A");
		assertEquals(Command.ACK, ack.getCommand());
		assertEquals("1A", ack.getId());
		assertEquals("ACK|1A", ack.toString());
	}

	@Test
	public void rejectsBadIdsAndCommands() {
		// Each string breaks one rule: a five-character id, non-hex letters in the id, an empty
		// command, and a command name that Command does not define.
		for (String bad : new String[] { "12345|BUSY|OK", "XY|BUSY", "1|", "1|NOPE|x" }) {
			try {
				TallemexMessage.fromString(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void newMessagesGetHexIdsAndTravelAsXml() {
		TallemexMessage sent = new TallemexMessage(Command.COMPM, "77", "1250^0^0^0^CASH^0000");
		assertTrue(sent.getId().matches("[0-9A-F]{1,4}"));
		// Two envelopes are joined so that fromXml must return every message in the text, in
		// order, and not just the first.
		String xml = sent.toXml() + sent.toXml();
		assertTrue(xml.contains("<device-type>tranairlite-android</device-type>"));
		List<TallemexMessage> back = TallemexMessage.fromXml(xml);
		assertEquals(2, back.size());
		assertEquals(sent.toString(), back.get(1).toString());
		assertTrue(TallemexMessage.fromXml("<messages></messages>").isEmpty());
	}
}
