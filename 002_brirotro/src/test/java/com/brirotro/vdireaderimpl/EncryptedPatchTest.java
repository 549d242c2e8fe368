/*
 * Drives the reader through the life of an encrypted patch. setUp starts discovery and feeds one
 * 0918 record, and pairAndUpdate pairs the serial with its key and starts updates. Each test then
 * feeds sealed records into the registered scan callbacks and compares the listener's text lines.
 * The patch always advertises from MAC at -50, so only the record contents change between cases.
 */
package com.brirotro.vdireaderimpl;

import static com.brirotro.vdireaderimpl.Advertisements.damaged;
import static com.brirotro.vdireaderimpl.Advertisements.secure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Encrypted patches: discovered from 0918 records, paired with their key, read once decrypted. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedPatchTest {
    /**
     * SN is the text form of SERIAL that the reader reports, and it is the form addPDList accepts.
     */
    private static final long SERIAL = Advertisements.serial(0, 5, 123);
    private static final String SN = "B05.00000123";
    private static final String MAC = "00:11:22:33:AA:BB";
    /**
     * The eight-character patch key: records are sealed with it, and addPDList must be given the
     * same key.
     */
    private static final String KEY = "K3y0f8ch";
    private static final String SALT = "a1b2c3d4";

    private BluetoothAdapter adapter;
    private VDIBleThermometer reader;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        reader = new VDIBleThermometer(app);
        reader.setListener(listener);
        reader.checkBle();
        reader.startDeviceDiscovery();
        // Every test starts with the patch already discovered, because pairing only accepts
        // discovered serials.
        advertise(secure("0918", SERIAL, SALT, KEY, 33.5f, 0x21));
    }

    @After
    public void tearDown() {
        reader.destroy();
    }

    private void advertise(byte[] record) {
        // Records reach the reader only through callbacks that an active scan has registered, so
        // with no scan running the loop does nothing.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(adapter.getRemoteDevice(MAC), -50, record);
        }
    }

    private void pairAndUpdate() {
        reader.stopDeviceDiscovery();
        assertTrue(reader.addPDList(SN, KEY));
        reader.startTemperatureUpdate();
        // Clears the discovery lines so each test asserts only on what follows.
        listener.calls.clear();
    }

    @Test
    public void a0918RecordIsDiscoveredAsAnEncryptedPatch() {
        assertEquals(List.of("discovered " + SN + " " + MAC + " -50 ENCRYPTED"), listener.calls);
    }

    @Test
    public void pairingNeedsAnEightCharacterKeyThatDecryptsTheRecord() {
        assertFalse(reader.addPDList(SN, "short"));
        assertFalse(reader.addPDList("C01.00000001", KEY));
        // This key has eight characters but is not the sealing key, so decryption fails and
        // pairing is refused.
        assertFalse(reader.addPDList(SN, "W0ngK3y!"));
        // An encrypted patch cannot be paired without its key.
        assertFalse(reader.addPDList(SN));
        assertEquals(0, reader.getPDListLength());
        // The slash form of the serial is accepted, and the count goes from 0 to 1.
        assertTrue(reader.addPDList("B05/00000123", KEY));
        assertEquals(1, reader.getPDListLength());
    }

    @Test
    public void updatesReportDecryptedReadingsAndDropDamagedOnes() {
        pairAndUpdate();
        BleDevice device = reader.findDevice(SN);
        device.getScanTimerTask().run();
        // Moving the last update 3 s back puts the next record outside the 2 s window in which
        // readings are dropped.
        device.setLastUpdate(System.currentTimeMillis() - 3_000);
        // The damaged copy is dropped. The next record uses another salt but the same key, so it
        // still decrypts: 36.5 is reported as 36.78, status 0x21 as 33, and the firmware field is
        // empty.
        advertise(damaged(secure("0918", SERIAL, SALT, KEY, 36.5f, 0x21)));
        advertise(secure("0918", SERIAL, "00000001", KEY, 36.5f, 0x21));
        assertEquals(List.of("temperature " + SN + " 36.7800 status 33 " + MAC + " -50  final 36.7800 NORMAL"), listener.calls);
    }

    @Test
    public void a0a18RecordFromAnActivePatchIsReportedAsARemoteReading() {
        pairAndUpdate();
        reader.findDevice(SN).getScanTimerTask().run();
        // No backdating is done here. The damaged copy is dropped, and the intact one reports 37
        // as 37.28 with status 5 and a null firmware field.
        advertise(damaged(secure("0a18", SERIAL, SALT, KEY, 37f, 0x05)));
        advertise(secure("0a18", SERIAL, SALT, KEY, 37f, 0x05));
        assertEquals(List.of("temperature " + SN + " 37.2800 status 5 " + MAC + " -50 null final 37.2800 NORMAL"), listener.calls);
    }
}
