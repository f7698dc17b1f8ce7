/*
 * Writes regions to a Parcel, reads them back through Region.CREATOR and checks that identifier,
 * UUID, major, minor and state survive. It covers a dashed UUID with both numbers set, and a
 * dashless UUID with null major and minor and the INSIDE state.
 */
package com.weltalix.sdk;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegionTest {

	@Test
	public void regionComesBackFromAParcel() {
		assertRoundTrip(new Region("office", "E3C56DB5-DFFB-48D2-B060-D0F5A71096E0", 258, 7));
		Region anyBeacon = new Region("lobby", "E3C56DB5DFFB48D2B060D0F5A71096E0", null, null);
		anyBeacon.setState(Region.State.INSIDE);
		assertRoundTrip(anyBeacon);
	}

	private static void assertRoundTrip(Region region) {
		Parcel parcel = Parcel.obtain();
		region.writeToParcel(parcel, 0);
		// Rewinds the parcel so that reading starts at the first written value rather than at the
		// end of the data.
		parcel.setDataPosition(0);
		Region back = Region.CREATOR.createFromParcel(parcel);
		parcel.recycle();

		assertEquals(region.getIdentifier(), back.getIdentifier());
		assertEquals(region.getProximityUUID(), back.getProximityUUID());
		assertEquals(region.getMajor(), back.getMajor());
		assertEquals(region.getMinor(), back.getMinor());
		assertEquals(region.getState(), back.getState());
	}
}
