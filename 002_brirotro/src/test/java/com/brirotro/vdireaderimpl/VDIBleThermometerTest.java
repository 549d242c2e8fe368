/*
 * Exercises the reader against Robolectric's shadow Bluetooth adapter, alarm and location
 * services. setUp turns the adapter on and grants coarse location. Tests then call checkBle and
 * startDeviceDiscovery, inject advertisements straight into the registered scan callbacks, pair
 * through addPDList, start updates and run the device's timer tasks by hand. Each test compares
 * the RecordingListener's lines, and moves the patch's last-update time back to get past the
 * reader's 2 s spacing between readings.
 */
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

/** The V200 reader as an app drives it, fed with normal patch and charger advertisements. */
@RunWith(RobolectricTestRunner.class)
public class VDIBleThermometerTest {
    /**
     * SERIAL and OTHER_SERIAL are the numeric forms that the reader reports as SN and OTHER_SN.
     */
    static final long SERIAL = Advertisements.serial(0, 5, 123);
    static final String SN = "B05.00000123";
    static final long OTHER_SERIAL = Advertisements.serial(1, 1, 1);
    static final String OTHER_SN = "C01.00000001";
    static final String MAC = "00:11:22:33:AA:BB";
    /**
     * pairAndUpdate advertises SERIAL from MAC and every other serial from OTHER_MAC.
     */
    static final String OTHER_MAC = "00:11:22:33:AA:CC";

    private Application app;
    private BluetoothAdapter adapter;
    private VDIBleThermometer reader;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // With the adapter on and this permission granted, checkBle returns RESULT_OK, which
        // pairAndUpdate asserts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        reader = new VDIBleThermometer(app);
        reader.setListener(listener);
    }

    @After
    public void tearDown() {
        // Only a reader whose context is still set is destroyed here; the phone-state test calls
        // destroy itself.
        if (reader.context != null) {
            reader.destroy();
        }
    }

    private void advertise(String mac, byte[] record, int rssi) {
        // Nothing is delivered unless a scan is running, so advertisements sent after scanning
        // stops reach no reader code.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(adapter.getRemoteDevice(mac), rssi, record);
        }
    }

    /** Discovers and pairs the patches, then starts updates. */
    private void pairAndUpdate(long... serials) {
        assertEquals(VDIType.CHECKBLE_STATUS_TYPE.RESULT_OK, reader.checkBle());
        reader.startDeviceDiscovery();
        for (long serial : serials) {
            // A signal of -50 is strong enough to be discovered, unlike the -66 in the discovery
            // test.
            advertise(serial == SERIAL ? MAC : OTHER_MAC, normal(serial, 0, 0f), -50);
        }
        reader.stopDeviceDiscovery();
        // Activates every discovered serial, not only the ones passed in, though here they are the
        // same.
        for (String serial : reader.iteratePDList()) {
            assertTrue(reader.addPDList(serial));
        }
        reader.startTemperatureUpdate();
        // Drops the discovery lines so tests see only update callbacks.
        listener.calls.clear();
    }

    /** The scan timer fires, then the patch advertises more than 2 s after its anchor. */
    private void reading(String sn, String mac, byte[] record) {
        BleDevice device = reader.findDevice(sn);
        // Runs the scan timer task directly instead of waiting for it to fire; the update tests
        // run it before each reading.
        device.getScanTimerTask().run();
        // A time 3 s back is past the 2 s gap, so the next record counts as a new reading.
        device.setLastUpdate(System.currentTimeMillis() - 3_000);
        advertise(mac, record, -55);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Robolectric queues the broadcast on the main looper; idling the looper delivers it to
        // the reader's receivers before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkBleReportsPermissionThenAdapterState() {
        // With the permission denied and the adapter on, the result is
        // SYSTEM_LOCATION_NOT_ENABLED; the adapter state shows only once the permission is back.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(VDIType.CHECKBLE_STATUS_TYPE.SYSTEM_LOCATION_NOT_ENABLED, reader.checkBle());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(adapter).setEnabled(false);
        assertEquals(VDIType.CHECKBLE_STATUS_TYPE.SYSTEM_BLE_NOT_ENABLED, reader.checkBle());
        shadowOf(adapter).setEnabled(true);
        assertEquals(VDIType.CHECKBLE_STATUS_TYPE.RESULT_OK, reader.checkBle());
    }

    @Test
    public void discoveryReportsEachStrongNormalPatchOnce() {
        reader.checkBle();
        reader.startDeviceDiscovery();
        advertise(OTHER_MAC, normal(OTHER_SERIAL, 0, 36f), -66);
        // At -66, OTHER_SERIAL is neither reported nor listed, while -65 is enough. The repeat of
        // SERIAL at -50 adds no second line, so each patch is reported once, with its first RSSI.
        advertise(MAC, normal(SERIAL, 0, 36f), -65);
        advertise(MAC, normal(SERIAL, 0, 36f), -50);
        assertEquals(List.of("discovered " + SN + " " + MAC + " -65 NORMAL"), listener.calls);
        assertEquals(List.of(SN), reader.iteratePDList());
    }

    @Test
    public void pairedListActivatesDiscoveredPatchesOnly() {
        reader.checkBle();
        reader.startDeviceDiscovery();
        advertise(MAC, normal(SERIAL, 0, 36f), -50);
        advertise(OTHER_MAC, normal(OTHER_SERIAL, 0, 36f), -50);
        assertEquals(0, reader.getPDListLength());
        // Empty and never-advertised serials are refused, while the slash form of a discovered
        // serial is accepted.
        assertFalse(reader.addPDList(""));
        assertFalse(reader.addPDList("D02.00000002"));
        assertTrue(reader.addPDList("B05/00000123"));
        assertEquals(1, reader.getPDListLength());
        // iteratePDList keeps every discovered serial in discovery order, active or not, while
        // getPDListLength counts only the active ones.
        assertEquals(List.of(SN, OTHER_SN), reader.iteratePDList());
        assertTrue(reader.removePDList(SN));
        // Removing a serial that is no longer active returns false.
        assertFalse(reader.removePDList(SN));
        assertEquals(0, reader.getPDListLength());
        // purgePDList also clears discovered serials that were never activated.
        reader.purgePDList();
        assertTrue(reader.iteratePDList().isEmpty());
    }

    @Test
    public void activePatchReadingsAreReportedUntilUpdatesStop() {
        pairAndUpdate(SERIAL);
        // Status 0x3c is reported as 60, and 36.5 as 36.78.
        reading(SN, MAC, normal(SERIAL, 0x3c, 36.5f));
        reader.findDevice(SN).getScanTimerTask().run();
        advertise(MAC, normal(SERIAL, 0, 37f), -55); // within 2 s of the last reading
        // An encrypted record from another address still updates SN, so readings are matched by
        // serial rather than address; 36.75 becomes 37.03.
        reading(SN, OTHER_MAC, encrypted(SERIAL, 0x3c, 36.75f));
        // A zero reading with status 0 is passed on unchanged, as 0.0000.
        reading(SN, MAC, normal(SERIAL, 0, 0f));
        reader.findDevice(SN).getScanTimerTask().run();
        reader.stopTemperatureUpdate();
        reader.findDevice(SN).setLastUpdate(System.currentTimeMillis() - 3_000);
        // After stopTemperatureUpdate, this record yields no line even though it is backdated past
        // the 2 s gap, as the final list shows.
        advertise(MAC, normal(SERIAL, 0, 36.5f), -55);
        assertEquals(List.of(
                "temperature " + SN + " 36.7800 status 60 " + MAC + " -55 V2.0 final 36.7800 NORMAL",
                "temperature " + SN + " 37.0300 status 60 " + OTHER_MAC + " -55 V2.0 final 37.0300 NORMAL",
                "temperature " + SN + " 0.0000 status 0 " + MAC + " -55 V2.0 final 0.0000 NORMAL"), listener.calls);
    }

    @Test
    public void silentPatchesAreMissedThenLostByTimerOrAlarm() {
        pairAndUpdate(SERIAL, OTHER_SERIAL);
        BleDevice device = reader.findDevice(SN);
        // A first run with no fresh reading reports missed only.
        device.getTemperatureTimerTask().run();
        assertEquals(List.of("missed " + SN), listener.calls);
        reader.setLostThreshold(2);
        // With the threshold at 2 and the last update 32 s back, the next run reports missed and
        // then lost, and removes SN from the reader.
        device.setLastUpdate(System.currentTimeMillis() - 32_000);
        device.getTemperatureTimerTask().run();
        assertEquals(List.of("missed " + SN, "missed " + SN, "lost " + SN), listener.calls);
        assertNull(reader.findDevice(SN));
        reader.findDevice(OTHER_SN).getTemperatureTimerTask().run(); // the list is shorter now
        assertEquals("missed " + OTHER_SN, listener.calls.get(3));

        reader.findDevice(OTHER_SN).setLastUpdate(System.currentTimeMillis() - 32_000);
        // The WakeUpClock alarm broadcast runs the same check for OTHER_SN, and the next line is
        // lost, which leaves no active patch.
        broadcast(new Intent("WakeUpClock"));
        assertEquals("lost " + OTHER_SN, listener.calls.get(4));
        assertEquals(0, reader.getPDListLength());
    }

    @Test
    public void updatesStartedWhileDiscoveringLeaveNoTimerRunningBesideItsReplacement() {
        pairAndUpdate(SERIAL);
        reader.stopTemperatureUpdate();
        BleDevice device = reader.findDevice(SN);
        // Updates are started while discovery runs. After stopDeviceDiscovery a temperature timer
        // task must still be set, and the task seen during discovery, if there was one, must no
        // longer be scheduled.
        reader.startDeviceDiscovery();
        reader.startTemperatureUpdate();
        TimerTask during = device.getTemperatureTimerTask();
        reader.stopDeviceDiscovery();
        assertNotNull(device.getTemperatureTimerTask());
        assertTrue(during == null || !during.cancel()); // cancel() is false once no longer scheduled
    }

    @Test
    public void scanningResumesAfterBluetoothIsSwitchedOffAndOn() {
        reader.checkBle();
        reader.startDeviceDiscovery();
        shadowOf(adapter).setEnabled(false);
        // The list is copied first because stopLeScan removes entries from the shadow's list while
        // it is being iterated.
        for (BluetoothAdapter.LeScanCallback callback : List.copyOf(shadowOf(adapter).getLeScanCallbacks())) {
            adapter.stopLeScan(callback); // switching Bluetooth off ends every scan
        }
        reader.stopDeviceDiscovery();
        shadowOf(adapter).setEnabled(true);
        reader.startDeviceDiscovery();
        // Exactly one callback shows the scan was restarted and was not registered twice.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    @Test
    public void chargerReportsForAnActivePatchAndStoresTheFirstOffsetOfEachSerial() {
        pairAndUpdate(SERIAL);
        reader.findDevice(SN).getScanTimerTask().run();
        // Only SERIAL is active, so its two charger records are reported and OTHER_SERIAL's is
        // not, though its offset is still stored. Offsets print as 16 to 0.0016 and 50 to 0.0050,
        // and battery 1 prints as LOW and 0 as NORMAL.
        advertise(OTHER_MAC, charger(SERIAL, 0x12, 16, 1), -60);
        advertise(OTHER_MAC, charger(OTHER_SERIAL, 0x12, -16, 0), -60);
        advertise(OTHER_MAC, charger(SERIAL, 0x12, 50, 0), -60);
        assertEquals(List.of("charger " + SN + " V1.2 LOW 0.0016 " + OTHER_MAC + " -60",
                "charger " + SN + " V1.2 NORMAL 0.0050 " + OTHER_MAC + " -60"), listener.calls);
        // The offset -16 is stored under OTHER_SN plus V200OffsetPrefix as -0.0016; -100 is only
        // the default for a missing entry.
        assertEquals(-0.0016f, CommonFunction.getFloatPreferenceValue(OTHER_SN + "V200OffsetPrefix", -100f), 1e-6);

        reading(SN, MAC, normal(SERIAL, 0, 36.5f));
        // The reading uses the first stored offset for SN: 36.5 + 0.0016 = 36.5016, not the later
        // 0.0050.
        assertEquals("temperature " + SN + " 36.5016 status 0 " + MAC + " -55 V2.0 final 36.5016 NORMAL", listener.calls.get(2));
    }

    @Test
    public void phoneStateSwitchesBackgroundAndReportsBluetoothAndLocation() {
        pairAndUpdate(SERIAL);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Screen off schedules an alarm and keeps the scan running, so a backdated advertisement
        // is still reported without running the scan timer.
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        BleDevice device = reader.findDevice(SN);
        device.setLastUpdate(System.currentTimeMillis() - 3_000);
        advertise(MAC, normal(SERIAL, 0, 36.5f), -55);
        assertEquals(1, listener.calls.size());
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size()); // scanning goes on in the background

        Object scanTask = device.getScanTimerTask();
        // Screen on cancels the alarm, stops the scan and gives the device a new scan timer task.
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertNotSame(scanTask, device.getScanTimerTask());

        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle(); // the provider change is broadcast
        // subList(1, ...) skips the reading reported while the screen was off.
        assertEquals(List.of("bluetooth off", "location off"), listener.calls.subList(1, listener.calls.size()));

        reader.destroy();
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // After destroy the receivers no longer report, so the count stays at the three earlier
        // lines.
        assertEquals(3, listener.calls.size());
    }
}
