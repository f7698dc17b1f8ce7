/*
 * Checks Utils on turning a scan into a Beacon and signal strength into accuracy and proximity,
 * using records built by IBeaconParseTest.
 */
package com.weltalix.sdk;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void beaconFromLeScanReadsTheAdvertisement() {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

		Beacon beacon = Utils.beaconFromLeScan(device, -30,
				IBeaconParseTest.record("E3C56DB5DFFB48D2B060D0F5A71096E0", 0x0102, 0xFFFE, -59));

		assertEquals("E3C56DB5DFFB48D2B060D0F5A71096E0", beacon.getproximityUUID());
		// Major 0x0102 and minor 0xFFFE are read as the unsigned values 258 and 65534.
		assertEquals(258, beacon.getMajor());
		assertEquals(65534, beacon.getMinor());
		assertEquals("Beacon-258-65534", beacon.getName());
		assertEquals("00:11:22:33:44:55", beacon.getMacAddress());
		assertEquals(-59, beacon.getMeasuredPower());
		// An rssi of -30 against a measured power of -59 gives a ratio of 30/59, which is below 1,
		// raised to the tenth power.
		assertEquals(Math.pow(30.0 / 59, 10), beacon.getAccuracy(), 1e-12);
	}

	@Test
	public void calculateAccuracyOnEachBranch() {
		// An rssi of 0 gives -1, a ratio of 0.5 gives 0.5 to the tenth, and a ratio of exactly 1
		// takes the other branch, giving 1.01076.
		assertEquals(-1.0, Utils.calculateAccuracy(-59, 0), 0);
		assertEquals(Math.pow(0.5, 10), Utils.calculateAccuracy(-60, -30), 1e-12);
		assertEquals(1.01076, Utils.calculateAccuracy(-59, -59), 1e-9);
	}

	@Test
	public void computeAccuracyKeepsTheFractionOfItsExponent() {
		// The expected exponent 21/50.0 is 0.42; integer division would make it 0 and the result
		// 1.0.
		assertEquals(Math.pow(10, 21 / 50.0), Utils.computeAccuracy(-59, -80), 1e-12);
	}

	@Test
	public void computeProximityOnEachSideOfItsThresholds() {
		// Boundaries: 0.5 is IMMEDIATE, from 0.51 to 1.99 is NEAR, from 2.0 to 29.99 is FAR, and
		// 30.0 is UNKNOWN.
		assertEquals(Utils.Proximity.IMMEDIATE, Utils.computeProximity(at(0.5)));
		assertEquals(Utils.Proximity.NEAR, Utils.computeProximity(at(0.51)));
		assertEquals(Utils.Proximity.NEAR, Utils.computeProximity(at(1.99)));
		assertEquals(Utils.Proximity.FAR, Utils.computeProximity(at(2.0)));
		assertEquals(Utils.Proximity.FAR, Utils.computeProximity(at(29.99)));
		assertEquals(Utils.Proximity.UNKNOWN, Utils.computeProximity(at(30.0)));
	}

	private static Beacon at(double accuracy) {
		return new Beacon("UUID", "name", "00:00:00:00:00:00", 1, 1, -59, -60, accuracy);
	}
}
