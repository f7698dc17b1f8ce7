/*
 * Builds advertisements byte by byte and checks that IBeaconParse reads their fields back, and
 * that a truncated record, or one whose first length byte is negative, parses like null.
 */
package com.weltalix.sdk;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class IBeaconParseTest {

	/** An advertisement as a beacon sends it: the flags structure, then the iBeacon structure. */
	static byte[] record(String uuid, int major, int minor, int rssi1M) {
		// 30 bytes: 9 header bytes, 16 UUID bytes, 2 each for major and minor, and 1 for measured
		// power.
		ByteBuffer bb = ByteBuffer.allocate(30);
		bb.put(new byte[] { 0x02, 0x01, 0x1a, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15 });
		// Two hex digits make one byte, so uuid must hold 32 hex digits with no dashes.
		for (int i = 0; i < 32; i += 2) {
			bb.put((byte) Integer.parseInt(uuid.substring(i, i + 2), 16));
		}
		// ByteBuffer writes big-endian, so major 0x0102 becomes bytes 01 02 and minor 0xFFFE
		// becomes FF FE.
		bb.putShort((short) major).putShort((short) minor).put((byte) rssi1M);
		return bb.array();
	}

	@Test
	public void readsTheFieldsOfAnIBeaconRecord() {
		IBeaconParse parse = new IBeaconParse(record("E3C56DB5DFFB48D2B060D0F5A71096E0", 0x0102, 0xFFFE, -55));

		assertEquals("4C00", Utils.toHexString(parse.company));
		assertEquals("E3C56DB5DFFB48D2B060D0F5A71096E0", Utils.toHexString(parse.uuid));
		assertEquals("0102", Utils.toHexString(parse.major));
		assertEquals("FFFE", Utils.toHexString(parse.minor));
		assertEquals(-55, parse.rssi1M);
	}

	@Test
	public void shortOrNegativeLengthRecordLeavesEveryFieldZero() {
		byte[] full = record("E3C56DB5DFFB48D2B060D0F5A71096E0", 1, 2, -55);
		byte[] negativeLength = full.clone();
		negativeLength[0] = (byte) 0x80;
		String zero = new IBeaconParse(null).toString();

		assertEquals(zero, new IBeaconParse(Arrays.copyOf(full, full.length - 1)).toString());
		assertEquals(zero, new IBeaconParse(negativeLength).toString());
	}
}
