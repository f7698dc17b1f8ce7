/*
 * Drives BeaconManager under Robolectric with BeaconExample's helpers: playHost prepares the host
 * and the bound service, hear feeds an advertisement to every LE scan callback registered at that
 * moment, and runFor advances the main looper to close scan windows. Both listeners append strings
 * to one events list, so each test asserts the whole ordered history of reports.
 */
package com.weltalix.sdk;

import static com.weltalix.sdk.BeaconExample.UUID;
import static com.weltalix.sdk.BeaconExample.hear;
import static com.weltalix.sdk.BeaconExample.runFor;
import static com.weltalix.sdk.IBeaconParseTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BeaconManagerTest {
	private static final String NEAR = "00:00:00:00:00:01";
	private static final String FAR = "00:00:00:00:00:02";

	/**
	 * assertEvents compares the whole list, so an extra or reordered report fails the test.
	 */
	private final List<String> events = new ArrayList<>();
	private List<Beacon> rangedBeacons;
	private Application app;
	private BeaconManager manager;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		BeaconExample.playHost(app);
		manager = new BeaconManager(app);
		manager.setMoniteringListener(new BeaconManager.MonitoringListener() {
			@Override
			public void onEnteredRegion(Region region) {
				events.add("entered " + region.getIdentifier());
			}

			@Override
			public void onExitRegion(Region region) {
				events.add("exited " + region.getIdentifier());
			}
		});
		manager.setRangingListener((Region region, List<Beacon> beacons) -> {
			StringBuilder names = new StringBuilder("ranged " + region.getIdentifier() + ":");
			for (Beacon beacon : beacons) {
				names.append(' ').append(beacon.getName());
			}
			events.add(names.toString());
			rangedBeacons = beacons;
		});
	}

	@After
	public void restoreScanPeriods() {
		// BeaconManager.foregroundscanPeriod is read as a static field, so periods set in one test
		// are put back to 5000 ms here.
		manager.setForegroundScanPeriod(5000L, 0L);
		manager.setBackgroundScanPeriod(5000L, 0L);
	}

	private void monitorAndScan(Region... regions) {
		for (Region region : regions) {
			manager.startMonitoring(region);
		}
		// runFor(0) lets the main looper run the connect callback, so a scan is registered before
		// any call to hear.
		manager.connect(manager::startScan);
		runFor(0);
	}

	private void assertEvents(String... expected) {
		assertEquals(Arrays.asList(expected), events);
	}

	@Test
	public void scanCycleEntersRangesNearestFirstExitsAndStops() {
		// Three 5000 ms windows: the first reports only the entry, the second ranges Beacon-1-2
		// (heard at -62) before Beacon-1-1 (heard at -75), and the third hears nothing and reports
		// the exit.
		monitorAndScan(new Region("office", UUID, null, null));

		hear(FAR, -75, record(UUID, 1, 1, -59));
		hear(NEAR, -62, record(UUID, 1, 2, -59));
		runFor(5000);
		assertEvents("entered office");

		hear(FAR, -75, record(UUID, 1, 1, -59));
		hear(NEAR, -62, record(UUID, 1, 2, -59));
		runFor(5000);
		assertEvents("entered office", "ranged office: Beacon-1-2 Beacon-1-1");
		// The listener may keep its list: the next window does not empty it.
		assertEquals(2, rangedBeacons.size());

		runFor(5000);
		assertEvents("entered office", "ranged office: Beacon-1-2 Beacon-1-1", "exited office");

		// After stopScan, a beacon heard just before it and a day of looper time give no report,
		// and no LE scan callback stays registered.
		hear(NEAR, -62, record(UUID, 1, 2, -59));
		manager.stopScan();
		runFor(24 * 3600 * 1000L);
		assertEvents("entered office", "ranged office: Beacon-1-2 Beacon-1-1", "exited office");
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		// The system's first start of the service has id 1; it must not ask to be restarted with no intent.
		assertEquals(Service.START_NOT_STICKY, BeaconManager.mService.onStartCommand(
				new Intent(BeaconManager.ACTION_STOP_SCAN), 0, 1));
	}

	@Test
	public void stopScanEndsACycleStartedTwice() {
		// Scans start at 0 and 1000 ms and stopScan runs at 5000 ms; the next 3000 ms pass 6000
		// ms, when the second start's stop falls due, and no scan may survive.
		manager.setForegroundScanPeriod(5000L, 2000L);
		monitorAndScan(new Region("office", UUID, null, null));
		runFor(1000);
		manager.startScan();
		// The first cycle's stop has queued its next start; the second start's stop is still queued.
		runFor(4000);
		manager.stopScan();
		runFor(3000);
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void startScanChecksFeatureThenPermissionsThenAdapter() {
		// A no-op connect callback binds the service without scanning; each check below fails
		// alone, with the others met, and its toast text must match exactly.
		manager.connect(() -> { });
		runFor(0);

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		assertStartsNoScan("해당 디바이스에서 Bluetooth를 지원하지 않습니다.");
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

		// Denying either permission alone must block the scan.
		for (String permission : new String[] { Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN }) {
			shadowOf(app).denyPermissions(permission);
			assertStartsNoScan("Permission을 설정하지 않았습니다.");
			shadowOf(app).grantPermissions(permission);
		}

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertStartsNoScan("Bluetooth가 꺼져있습니다.");
	}

	private void assertStartsNoScan(String toast) {
		manager.startScan();
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void regionMatchesByUuidWithoutDashesThenMajorAndMinor() {
		// exact is written with dashes yet matches the dashless records. In the first window no
		// beacon has both major 1 and minor 2, so exact stays out and otherUuid never enters; in
		// the second window the 1-2 beacon enters exact and is ranged in the regions already
		// inside.
		monitorAndScan(new Region("exact", "E3C56DB5-DFFB-48D2-B060-D0F5A71096E0", 1, 2),
				new Region("anyMinor", UUID, 7, null),
				new Region("anyMajor", UUID, null, 7),
				new Region("otherUuid", "00000000000000000000000000000001", null, null));

		hear(NEAR, -62, record(UUID, 1, 9, -59));
		hear(FAR, -75, record(UUID, 9, 2, -59));
		runFor(5000);
		assertEvents("entered anyMinor", "entered anyMajor");

		events.clear();
		hear(NEAR, -62, record(UUID, 1, 2, -59));
		runFor(5000);
		assertEvents("entered exact", "ranged anyMinor: Beacon-1-2", "ranged anyMajor: Beacon-1-2");
	}

	@Test
	public void bluetoothOffEndsTheCycleAndOnStartsAScan() {
		monitorAndScan(new Region("office", UUID, null, null));

		// Once STATE_OFF ends the cycle, a heard beacon gives no report within 5000 ms.
		sendBluetoothState(BluetoothAdapter.STATE_OFF);
		hear(NEAR, -62, record(UUID, 1, 2, -59));
		runFor(5000);
		assertEvents();

		// Turning on, then on, starts one cycle: a second one would report the exit at once.
		sendBluetoothState(BluetoothAdapter.STATE_TURNING_ON);
		sendBluetoothState(BluetoothAdapter.STATE_ON);
		hear(NEAR, -62, record(UUID, 1, 2, -59));
		runFor(5000);
		assertEvents("entered office");
	}

	private void sendBluetoothState(int state) {
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		runFor(0);
	}

	@Test
	public void scanPeriodsSetTheWindowAndBackgroundRangesOnlyOnce() {
		// Foreground windows last 1000 ms, so the entry appears at 1000 ms and not at 999.
		manager.setForegroundScanPeriod(1000L, 0L);
		manager.setBackgroundScanPeriod(2000L, 0L);
		monitorAndScan(new Region("office", UUID, null, null));

		hear(NEAR, -62, record(UUID, 1, 2, -59));
		runFor(999);
		assertEvents();
		runFor(1);
		assertEvents("entered office");

		// The screen goes off while the next foreground window runs: that window still ranges.
		shadowOf(app.getSystemService(PowerManager.class)).turnScreenOn(false);
		hear(NEAR, -62, record(UUID, 1, 2, -59));
		runFor(1000);
		assertEvents("entered office", "ranged office: Beacon-1-2");

		// Background windows last the background period and range no more.
		hear(NEAR, -62, record(UUID, 1, 2, -59));
		// This 2000 ms background window is not ranged; the next one hears nothing and reports the
		// exit after 2000 more ms.
		runFor(2000);
		assertEvents("entered office", "ranged office: Beacon-1-2");
		runFor(1999);
		assertEvents("entered office", "ranged office: Beacon-1-2");
		runFor(1);
		assertEvents("entered office", "ranged office: Beacon-1-2", "exited office");
	}
}
