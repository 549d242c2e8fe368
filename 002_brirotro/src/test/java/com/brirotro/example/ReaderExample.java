/*
 * Runs a whole session on Robolectric's Bluetooth shadow. It sets up the listener, delivers two
 * discovery advertisements, pairs each found serial, then feeds three readings to each patch and
 * one charger record, and finally destroys the reader. Records reach the reader only through
 * advertise, which calls the registered LeScanCallbacks directly, so each record is handled before
 * the next line runs. The helper reading runs a patch's scan task by hand and moves its time
 * anchor back, so readings are taken without waiting on timers.
 */
package com.brirotro.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

import com.brirotro.model.ChargerInfo;
import com.brirotro.model.DeviceInfo;
import com.brirotro.model.TemperatureInfo;
import com.brirotro.vdireader.VDICommonBleListener;
import com.brirotro.vdireader.VDIType;
import com.brirotro.vdireaderimpl.Advertisements;
import com.brirotro.vdireaderimpl.VDIBleThermometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the V200 reader: discover a normal and an encrypted patch, pair both and
 * print their temperatures. Robolectric is the phone; the patches' advertisements are built by
 * Advertisements. Run: mvn -q -pl 002_brirotro test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // An enabled adapter and a granted coarse-location permission let the reader's Bluetooth
        // and location checks pass on the Robolectric shadow.
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        // Creating the reader also hands the application's preferences to CommonFunction, which
        // the estimators need before their first sample.
        VDIBleThermometer reader = new VDIBleThermometer(app);
        // The listener is set before any record arrives, because BleDevice.processAdvertisement
        // calls it without a null check.
        reader.setListener(new VDICommonBleListener() {
            public void onNewDeviceDiscovered(DeviceInfo info) {
                System.out.println("discovered " + info.getSN() + " (" + info.getDeviceType() + ") at " + info.getMacAddress());
            }
            public void onTemperatureUpdated(TemperatureInfo info) {
                System.out.printf("%s: raw %.2f C, shown %.2f C, %s, status byte %d%n", info.getSN(),
                        info.getRawTemperature(), info.getFinalTemperature(), info.getTemperatureStatus(), info.getDeviceStatus());
            }
            public void onChargerInfoUpdate(ChargerInfo info) { System.out.println(info); }
            public void onTemperatureMissed(String serial) { System.out.println("missed " + serial); }
            public void onDeviceLost(String serial) { System.out.println("lost " + serial); }
            public void onTemperatureAbnormalStatusUpdate(String serial, VDIType.ABNORMAL_TEMPERATURE_STATUS status) {
                System.out.println(serial + ": " + status);
            }
            public void phoneBluetoothOff() { System.out.println("bluetooth off"); }
            public void phoneLocationOff() { System.out.println("location off"); }
        });
        System.out.println("checkBle: " + reader.checkBle());

        // Packs to 5 << 20 | 123 = 5,243,003, which the example later addresses as B05.00000123;
        // the encrypted serial is addressed as C09.00000042.
        long normal = Advertisements.serial(0, 5, 123);
        long encrypted = Advertisements.serial(1, 9, 42);
        // The same string seals the encrypted records and pairs the encrypted patch; seal uses
        // only its first 8 characters.
        String key = "K3y0f8ch";
        reader.startDeviceDiscovery();
        advertise(adapter, "00:11:22:33:AA:01", Advertisements.normal(normal, 0, 32.0f));
        // A fixed salt is enough for discovery; the readings below change it every time.
        advertise(adapter, "00:11:22:33:AA:02", Advertisements.secure("0918", encrypted, "a1b2c3d4", key, 32.0f, 0));
        reader.stopDeviceDiscovery();
        for (String serial : reader.iteratePDList()) {
            // Unkeyed pairing is tried first, and || skips the keyed call when it succeeds.
            System.out.println("pairing " + serial + ": " + (reader.addPDList(serial) || reader.addPDList(serial, key)));
        }

        reader.startTemperatureUpdate();
        // Each value goes to both patches in turn, so both estimators see the same rising series.
        float[] readings = {33.0f, 34.5f, 35.5f};
        for (int i = 0; i < readings.length; i++) {
            reading(reader, adapter, "00:11:22:33:AA:01", "B05.00000123", Advertisements.normal(normal, 0, readings[i]));
            reading(reader, adapter, "00:11:22:33:AA:02", "C09.00000042",
                    Advertisements.secure("0918", encrypted, "0000000" + i, key, readings[i], 0));
        }
        // Runs the normal patch's scan task once more on the test thread, with no reading after
        // it.
        reader.findDevice("B05.00000123").getScanTimerTask().run();
        // Charger record with firmware 0x12, an offset of 16 steps and battery 0, sent from a
        // third MAC address.
        advertise(adapter, "00:11:22:33:AA:03", Advertisements.charger(normal, 0x12, 16, 0));
        reader.destroy();
    }

    // The scan timer opens the scan; instead of waiting for the patch's next advertisement, its
    // time anchor is moved back.
    private static void reading(VDIBleThermometer reader, BluetoothAdapter adapter, String mac, String serial, byte[] record) {
        // findDevice must find the serial, so the patch must already be paired; the task runs here
        // rather than on its Timer.
        reader.findDevice(serial).getScanTimerTask().run();
        // Sets both estimators' anchor to 16,000 ms before now through BleDevice.setLastUpdate.
        reader.findDevice(serial).setLastUpdate(System.currentTimeMillis() - 16_000);
        advertise(adapter, mac, record);
    }

    private static void advertise(BluetoothAdapter adapter, String mac, byte[] record) {
        // Only callbacks registered by an active scan are listed; with none registered, the record
        // is dropped. Every record is given an RSSI of -50.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(adapter.getRemoteDevice(mac), -50, record);
        }
    }
}
