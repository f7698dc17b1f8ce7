/*
 * Parses an iBeacon structure out of a raw BLE scan record into fixed-size fields: company, a
 * 16-byte UUID, major, minor and the 1 m power byte. Utils.beaconFromLeScan reads these fields
 * directly. A record that is null, empty or too short leaves the fields at their zero defaults.
 */
package com.weltalix.sdk;

import java.nio.ByteBuffer;

public class IBeaconParse {
	static final String APPLE_ID = "4C00";

	// length, type, company, iBeacon type/length, uuid, major, minor, rssi1M
	private static final int BEACON_DATA_SIZE = 1 + 1 + 2 + 2 + 16 + 2 + 2 + 1;

	byte length = 0;
	byte[] company = new byte[2];
	byte[] uuid = new byte[16];
	byte[] major = new byte[2];
	byte[] minor = new byte[2];
	byte rssi1M = 0;

	public IBeaconParse(byte[] value) {
		if (value == null || value.length < 1) {
			return;
		}
		ByteBuffer bb = ByteBuffer.wrap(value);

		length = bb.get();
		// The first byte is the length of the leading length-prefixed structure, so the beacon
		// data starts just after it. With a first byte of 2, start is 3, and the record needs at
		// least 3 + 27 = 30 bytes.
		int start = length + 1;
		if (length < 0 || value.length - start < BEACON_DATA_SIZE) {
			return;
		}
		bb.position(start);

		length = bb.get();
		// Skips the structure's type byte.
		bb.get();

		bb.get(company);

		// Skips the two type/length bytes that sit between the company id and the UUID.
		bb.get();
		bb.get();

		bb.get(uuid);
		bb.get(major);
		bb.get(minor);
		rssi1M = bb.get();

	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("company : " + Utils.toHexString(company));
		sb.append("\nuuid : " + Utils.toHexString(uuid));
		sb.append("\nrssi/1meter " + rssi1M);
		sb.append("\nmajor : " + Utils.toHexString(major));
		sb.append("\nminor : " + Utils.toHexString(minor));
		return sb.toString();
	}

	public static void main(String[] args) {
		byte[] raw = new byte[] { 

				// flag
				0x02,0x01,0x1a,

				// bluetooth company identifier length
				0x1a, 

				// Unknow
				(byte) 0xff,

				// company (al & iphone 0x4c , Samsung)
				0x4c, 0x00,

				// iBeacon type, length
				0x02,0x15,
				
				// uuid
				(byte) 0xe3,(byte) 0xc5,(byte) 0x6d,(byte) 0xb5,
				(byte) 0xdf,(byte) 0xfb,(byte) 0x48,(byte) 0xd2,
				(byte) 0xb0,(byte) 0x60,(byte) 0xd0,(byte) 0xf5,
				(byte) 0xa7,(byte) 0x10,(byte) 0x96,(byte) 0xe0,
				
				
				// major
				0x00,0x00,
				
				// minor
				0x00,0x00,
				
				// rssi1M
				(byte) 0xc9,

				// padding
				0x00,0x00,0x00,0x00,0x00

		};

		IBeaconParse byteParse = new IBeaconParse(raw);
		System.out.println(byteParse.toString());
	}
}
