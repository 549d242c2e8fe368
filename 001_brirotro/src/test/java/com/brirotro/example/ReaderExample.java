package com.brirotro.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

import com.brirotro.vdireader.VDICommonBleListener;
import com.brirotro.vdireader.VDIType;
import com.brirotro.vdireaderimpl.Advertisements;
import com.brirotro.vdireaderimpl.VDIBleThermometer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the V1 reader: discover a patch, pair it and print its temperatures.
 * Robolectric is the phone; the patch's advertisements are built by Advertisements.
 * Run: mvn -q -pl 001_brirotro test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        VDIBleThermometer reader = new VDIBleThermometer(app);
        reader.setListener(new VDICommonBleListener() {
            public void onNewDeviceDiscovered(String serial, String day, String address, int rssi) {
                System.out.println("discovered " + serial + " made on day " + day + " at " + address + ", rssi " + rssi);
            }
            public void onTemperatureUpdated(String serial, float raw, float temperature, int batteryLow, int rssi,
                                             VDIType.VDI_TEMPERATURE_STATUS status) {
                System.out.printf("%s: raw %.2f C, shown %.2f C, %s, battery flag %d%n", serial, raw, temperature, status, batteryLow);
            }
            public void onTemperatureMissed(String serial) { System.out.println("missed " + serial); }
            public void onDeviceLost(String serial) { System.out.println("lost " + serial); }
            public void onChargerInfoUpdate(String serial, String battery, VDIType.CHARGER_BATTERY_STATUS low) {
                System.out.println("charger of " + serial + ": " + battery + " " + low);
            }
            public void onTemperatureAbnormalStatusUpdate(String serial, VDIType.ABNORMAL_TEMPERATURE_STATUS status) {
                System.out.println(serial + ": " + status);
            }
            public void phoneBluetoothOff() { System.out.println("bluetooth off"); }
            public void phoneLocationOff() { System.out.println("location off"); }
        });
        System.out.println("checkBle: " + reader.checkBle());

        long serial = Advertisements.serial(0, 5, 123);
        String mac = "00:11:22:33:AA:BB";
        reader.startDeviceDiscovery();
        advertise(adapter, mac, Advertisements.normal(serial, 7, 0, 33.0f));
        reader.stopDeviceDiscovery();
        String name = reader.iteratePDList().get(0);
        System.out.println("pairing " + name + ": " + reader.addPDList(name));

        reader.startTemperatureUpdate();
        float[] readings = {33.0f, 34.5f, 35.5f, 36.25f};
        for (float celsius : readings) {
            // The patch advertises every 16 s; instead of waiting, its time anchor is moved back.
            reader.findDevice(name).getScanTask().run();
            reader.findDevice(name).setLastUpdate(System.currentTimeMillis() - 16_000);
            advertise(adapter, mac, Advertisements.normal(serial, 7, 0, celsius));
        }
        reader.findDevice(name).getScanTask().run();
        advertise(adapter, mac, Advertisements.charger(serial, 0x12, 16, 0));
        reader.destroy();
    }

    private static void advertise(BluetoothAdapter adapter, String mac, byte[] record) {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(adapter.getRemoteDevice(mac), -50, record);
        }
    }
}
