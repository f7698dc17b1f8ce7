/*
 * Gives a beacon connection its public shape: it is built from a context, a beacon and a
 * connection callback, then authenticated, queried and closed, and the nested interfaces type the
 * authentication, disconnect and write outcomes; the bodies shown keep no state and invoke no
 * callback.
 */
package com.weltalix.sdk.connect;

import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.weltalix.sdk.Beacon;

import java.util.HashSet;
import java.util.Set;

public class BeaconConnection {

    public static Set<Integer> ALLOWED_POWER_LEVELS = new HashSet<>();

    public BeaconConnection(Context context, Beacon beacon, ConnectionCallback callback) {
    }

    public void authenticate() {
    }

    public interface ConnectionCallback {
        void onAuthenticated(BeaconCharacteristics characteristics);
        void onAuthenticationError();
        void onDisconnected();
    }

    public interface WriteCallback {

        void onSuccess();

        void onError();
    }

    public void close() {

    }

    /**
     * Returns false in every case.
     */
    public boolean isConnected() {
        return false;
    }

    public static class BeaconCharacteristics {

        public BeaconCharacteristics(BluetoothGattService service) {
        }
    }

}
