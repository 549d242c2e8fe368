package com.brirotro.vdireaderimpl;

import static com.brirotro.vdireaderimpl.Advertisements.normal;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.brirotro.vdireader.VDIType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/** The LE-scanner reader: when it filters its scans, and that its results reach the reader. */
@RunWith(RobolectricTestRunner.class)
public class VDIBleThermometerLTest {
    private static final long SERIAL = Advertisements.serial(0, 5, 123);
    private static final String NAME = "B05/00000123";

    private Application app;
    private BluetoothAdapter adapter;
    private VDIBleThermometerL reader;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        reader = new VDIBleThermometerL(app);
        reader.setListener(listener);
    }

    @After
    public void tearDown() {
        reader.destroy();
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    private List<String> scannedAddresses() {
        List<ShadowBluetoothLeScanner.ScanParams> scans = scanner().getActiveScans();
        assertEquals(1, scans.size());
        List<String> addresses = new ArrayList<>();
        for (ScanFilter filter : scans.get(0).scanFilters()) {
            addresses.add(filter.getDeviceAddress());
        }
        return addresses;
    }

    private void advertise(String mac, byte[] record) {
        for (ScanCallback callback : scanner().getScanCallbacks()) {
            callback.onScanResult(0, new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record), -50, 0));
        }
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
    public void updatingFiltersByBothAddressesOnlyWhenEachActivePatchHasTwo() {
        shadowOf(adapter).setEnabled(true);
        reader.checkBle();
        reader.startDeviceDiscovery();
        assertEquals(Collections.singletonList(null), scannedAddresses());
        advertise("00:11:22:33:AA:01", normal(SERIAL, 7, 0, 36f));
        assertEquals(List.of("discovered " + NAME + " 7 00:11:22:33:AA:01 -50"), listener.calls);
        reader.stopDeviceDiscovery();
        reader.addPDList(NAME);
        reader.startTemperatureUpdate();

        reader.findDevice(NAME).getScanTask().run();
        assertEquals(Collections.singletonList(null), scannedAddresses());
        advertise("00:11:22:33:AA:02", normal(SERIAL, 7, 0, 36f));
        reader.findDevice(NAME).getScanTask().run();
        assertEquals(List.of("00:11:22:33:AA:01", "00:11:22:33:AA:02"), scannedAddresses());
    }

    @Test
    public void scanningSurvivesResultsWithoutARecordAndBluetoothOffAndOn() {
        shadowOf(adapter).setEnabled(true);
        reader.checkBle();
        reader.startDeviceDiscovery();
        BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
        for (ScanCallback callback : List.copyOf(scanner().getScanCallbacks())) {
            callback.onScanResult(0, new ScanResult(adapter.getRemoteDevice("00:11:22:33:AA:01"), null, -50, 0));
            shadowOf(adapter).setEnabled(false);
            leScanner.stopScan(callback); // switching Bluetooth off ends every scan
        }
        reader.stopDeviceDiscovery();
        shadowOf(adapter).setEnabled(true);
        reader.startDeviceDiscovery();
        assertEquals(Collections.singletonList(null), scannedAddresses());
        assertTrue(listener.calls.isEmpty());
    }

    @Test
    public void withNothingToFindNoScanStarts() {
        shadowOf(adapter).setEnabled(true);
        reader.checkBle();
        reader.startTemperatureUpdate();
        assertFalse(reader.startScan());
        assertTrue(scanner().getActiveScans().isEmpty());
    }
}
