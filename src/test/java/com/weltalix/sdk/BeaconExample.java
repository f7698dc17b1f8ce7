package com.weltalix.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.weltalix.sdk.service.BeaconService;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * An example of the SDK at work, run with: mvn -q test -Dtest=BeaconExample
 *
 * Robolectric is the Android host: it plays the OS, the Bluetooth adapter and the radio. The example
 * plays three parts: the host's, where Robolectric does not do it by itself; an app that monitors a
 * region and ranges its beacons; and the radio, which hears two beacons for two scan windows and then
 * none. It prints the region entered, the beacons ranged nearest first, then the region exited.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconExample {
	static final String UUID = "E3C56DB5DFFB48D2B060D0F5A71096E0";

	/** The host's part: permissions, the LE feature, the adapter on, and BeaconService to bind. */
	static void playHost(Application app) {
		ShadowApplication host = shadowOf(app);
		host.grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BeaconService service = Robolectric.buildService(BeaconService.class).create().get();
		host.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BeaconService.class),
				new ComponentName(app, BeaconService.class), service.onBind(null));
	}

	/** The radio's part: an advertisement heard by every LE scan that runs. */
	static void hear(String address, int rssi, byte[] record) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
			callback.onLeScan(adapter.getRemoteDevice(address), rssi, record);
		}
	}

	static void runFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		playHost(app);

		// The app's part.
		final BeaconManager beaconManager = new BeaconManager(app);
		beaconManager.setMoniteringListener(new BeaconManager.MonitoringListener() {
			@Override
			public void onEnteredRegion(Region region) {
				System.out.println("entered region " + region.getIdentifier());
			}

			@Override
			public void onExitRegion(Region region) {
				System.out.println("exited region " + region.getIdentifier());
			}
		});
		beaconManager.setRangingListener((Region region, List<Beacon> beacons) -> {
			System.out.println("ranged in " + region.getIdentifier() + ", nearest first:");
			for (Beacon beacon : beacons) {
				System.out.printf("  %s at %.2f m%n", beacon.getName(), beacon.getAccuracy());
			}
		});
		beaconManager.startMonitoring(new Region("office", "E3C56DB5-DFFB-48D2-B060-D0F5A71096E0", null, null));
		beaconManager.connect(beaconManager::startScan);
		runFor(0);

		// The radio's part: two windows that hear both beacons, then one that hears none.
		for (int window = 0; window < 2; window++) {
			hear("00:00:00:00:00:01", -75, IBeaconParseTest.record(UUID, 1, 1, -59));
			hear("00:00:00:00:00:02", -62, IBeaconParseTest.record(UUID, 1, 2, -59));
			runFor(BeaconManager.foregroundscanPeriod);
		}
		runFor(BeaconManager.foregroundscanPeriod);

		beaconManager.stopScan();
		beaconManager.disconnect();
	}
}
