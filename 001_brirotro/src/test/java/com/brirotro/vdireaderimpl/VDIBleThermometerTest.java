package com.brirotro.vdireaderimpl;

import static com.brirotro.vdireaderimpl.Advertisements.charger;
import static com.brirotro.vdireaderimpl.Advertisements.encrypted;
import static com.brirotro.vdireaderimpl.Advertisements.normal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.brirotro.vdireader.VDIType;

import java.util.List;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The V1 reader as an app drives it, fed with patch advertisements. */
@RunWith(RobolectricTestRunner.class)
public class VDIBleThermometerTest {
    static final long SERIAL = Advertisements.serial(0, 5, 123);
    static final String NAME = "B05/00000123";
    static final long OTHER_SERIAL = Advertisements.serial(1, 1, 1);
    static final String OTHER_NAME = "C01/00000001";
    static final String MAC = "00:11:22:33:AA:BB";

    private Application app;
    private BluetoothAdapter adapter;
    private VDIBleThermometer reader;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        reader = new VDIBleThermometer(app);
        reader.setListener(listener);
    }

    @After
    public void tearDown() {
        if (reader.context != null) {
            reader.destroy();
        }
    }

    private void advertise(String mac, byte[] record, int rssi) {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(adapter.getRemoteDevice(mac), rssi, record);
        }
    }

    /** The device's scan timer fires, then the patch advertises more than 10 s after its anchor. */
    private void reading(String name, byte[] record, int rssi) {
        ThermometerDevice device = reader.findDevice(name);
        reader.findDevice(NAME).getScanTask().run();
        device.setLastUpdate(System.currentTimeMillis() - 11_000);
        advertise(MAC, record, rssi);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startUpdating(String... names) {
        assertEquals(VDIType.VDI_CHECKBLE_STATUS_TYPE.RESULT_OK, reader.checkBle());
        for (String name : names) {
            assertTrue(reader.addPDList(name));
        }
        reader.startTemperatureUpdate();
    }

    @Test
    public void checkBleReportsPermissionThenAdapterState() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(VDIType.VDI_CHECKBLE_STATUS_TYPE.SYSTEM_LOCATION_NOT_ENABLED, reader.checkBle());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(adapter).setEnabled(false);
        assertEquals(VDIType.VDI_CHECKBLE_STATUS_TYPE.SYSTEM_BLE_NOT_ENABLED, reader.checkBle());
        shadowOf(adapter).setEnabled(true);
        assertEquals(VDIType.VDI_CHECKBLE_STATUS_TYPE.RESULT_OK, reader.checkBle());
    }

    @Test
    public void discoveryReportsEachStrongUnnamedPatchOnce() {
        reader.checkBle();
        reader.startDeviceDiscovery();
        advertise("00:11:22:33:AA:01", normal(OTHER_SERIAL, 7, 0, 36f), -66);
        advertise(MAC, normal(SERIAL, 7, 0, 36f), -65);
        advertise(MAC, normal(SERIAL, 7, 0, 36f), -50);
        assertEquals(List.of("discovered " + NAME + " 7 " + MAC + " -65"), listener.calls);
        assertEquals(List.of(NAME), reader.iteratePDList());
        reader.stopDeviceDiscovery();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void pairedListAddsActivatesRemovesAndPurges() {
        assertFalse(reader.addPDList(""));
        reader.checkBle();
        reader.startDeviceDiscovery();
        advertise(MAC, normal(SERIAL, 7, 0, 36f), -50);
        assertEquals(0, reader.getPDListLength());
        assertTrue(reader.addPDList("b05/00000123"));
        assertTrue(reader.addPDList(OTHER_NAME));
        assertEquals(2, reader.getPDListLength());
        assertEquals(List.of(NAME, OTHER_NAME), reader.iteratePDList());
        assertTrue(reader.removePDList(NAME));
        assertFalse(reader.removePDList(NAME));
        assertEquals(List.of(OTHER_NAME), reader.iteratePDList());
        reader.purgePDList();
        assertEquals(0, reader.getPDListLength());
        assertTrue(reader.iteratePDList().isEmpty());
    }

    @Test
    public void activePatchReadingsAreReportedUntilUpdatesStop() {
        startUpdating(NAME);
        reading(NAME, normal(SERIAL, 7, 1, 36.5f), -55);
        reader.findDevice(NAME).getScanTask().run();
        advertise(MAC, normal(SERIAL, 7, 0, 37f), -55); // within 10 s of the last reading
        reading(NAME, encrypted(SERIAL, 0, 0f), -58);
        reader.stopTemperatureUpdate();
        reading(NAME, normal(SERIAL, 7, 0, 36.5f), -55);
        assertEquals(List.of("temperature " + NAME + " 36.5000 36.7800 1 -55 TASTATUS_NORMAL",
                "temperature " + NAME + " 0.0000 0.0000 0 -58 TASTATUS_NORMAL"), listener.calls);
    }

    @Test
    public void silentPatchesAreMissedThenLostByTimerOrAlarm() {
        startUpdating(NAME, OTHER_NAME);
        ThermometerDevice device = reader.findDevice(NAME);
        device.getTemperatureTask().run();
        assertEquals(List.of("missed " + NAME), listener.calls);
        reader.setLostThreshold(2);
        device.setLastUpdate(System.currentTimeMillis() - 32_000);
        device.getTemperatureTask().run();
        assertEquals(List.of("missed " + NAME, "missed " + NAME, "lost " + NAME), listener.calls);
        assertNull(reader.findDevice(NAME));
        reader.findDevice(OTHER_NAME).getTemperatureTask().run(); // the list is shorter now
        assertEquals("missed " + OTHER_NAME, listener.calls.get(3));

        reader.findDevice(OTHER_NAME).setLastUpdate(System.currentTimeMillis() - 32_000);
        broadcast(new Intent("WakeUpClock"));
        assertEquals("lost " + OTHER_NAME, listener.calls.get(4));
        assertEquals(0, reader.getPDListLength());
    }

    @Test
    public void discoveryDuringUpdatesLeavesNoTimerRunningBesideItsReplacement() {
        startUpdating(NAME);
        ThermometerDevice device = reader.findDevice(NAME);
        TimerTask before = device.getTemperatureTask();
        reader.startDeviceDiscovery();
        reader.stopDeviceDiscovery();
        assertFalse(before.cancel()); // false: it was no longer scheduled

        reader.stopTemperatureUpdate();
        reader.startDeviceDiscovery();
        reader.startTemperatureUpdate();
        TimerTask during = device.getTemperatureTask();
        reader.stopDeviceDiscovery();
        assertNotSame(during, device.getTemperatureTask());
        assertFalse(during.cancel());
    }

    @Test
    public void scanningResumesAfterBluetoothIsSwitchedOffAndOn() {
        reader.checkBle();
        reader.startDeviceDiscovery();
        shadowOf(adapter).setEnabled(false);
        for (BluetoothAdapter.LeScanCallback callback : List.copyOf(shadowOf(adapter).getLeScanCallbacks())) {
            adapter.stopLeScan(callback); // switching Bluetooth off ends every scan
        }
        reader.stopDeviceDiscovery();
        shadowOf(adapter).setEnabled(true);
        reader.startDeviceDiscovery();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    @Test
    public void chargerReportsForAnActivePatchAndStoresTheFirstOffsetForOthers() {
        startUpdating(NAME);
        reader.findDevice(NAME).getScanTask().run();
        advertise(MAC, charger(SERIAL, 0x12, 16, 1), -60);
        advertise(MAC, charger(OTHER_SERIAL, 0x12, -16, 0), -60);
        advertise(MAC, charger(OTHER_SERIAL, 0x12, 50, 0), -60);
        assertEquals(List.of("charger " + NAME + " 12 LOW"), listener.calls);
        assertEquals(-0.0016f, CommonFunction.getFloatPreferenceValue(OTHER_NAME + "V200OffsetPrefix", -100), 1e-6);

        reader.addPDList(OTHER_NAME);
        reading(OTHER_NAME, normal(OTHER_SERIAL, 7, 0, 36.5f), -55);
        assertEquals("temperature " + OTHER_NAME + " 36.5000 36.4984 0 -55 TASTATUS_NORMAL", listener.calls.get(1));
    }

    @Test
    public void phoneStateSwitchesBackgroundAndReportsBluetoothAndLocation() {
        startUpdating(NAME);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        ThermometerDevice device = reader.findDevice(NAME);
        device.setLastUpdate(System.currentTimeMillis() - 11_000);
        advertise(MAC, normal(SERIAL, 7, 0, 36.5f), -55);
        assertEquals(1, listener.calls.size());
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size()); // scanning goes on in the background

        Object refresh = device.getTemperatureTask();
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertNotSame(refresh, device.getTemperatureTask());

        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle(); // the provider change is broadcast
        assertEquals(List.of("bluetooth off", "location off"), listener.calls.subList(1, listener.calls.size()));

        reader.destroy();
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(3, listener.calls.size());
    }
}
