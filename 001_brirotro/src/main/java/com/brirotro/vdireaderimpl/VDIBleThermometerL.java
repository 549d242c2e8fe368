/*
 * Runs the Bluetooth LE scan for the inherited thermometer reader through the Android
 * BluetoothLeScanner API. checkBle must succeed first, because it resolves the adapter and the
 * scanner that startScan and stopScan use. startScan chooses between a scan that matches every
 * device and one limited to the primary and secondary addresses of active devices, based on the
 * inherited discovering, devices, suspended and scanPaused state. Results arrive on one shared
 * callback, which passes each advertisement's raw bytes to handleScanRecord. The inherited
 * scanning flag keeps a start or stop from running twice.
 */
package com.brirotro.vdireaderimpl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.brirotro.vdireader.VDIType;
import com.brirotro.vdiutility.viLog;

import java.util.ArrayList;
import java.util.List;

public class VDIBleThermometerL extends VDIBleThermometer {
    private BluetoothLeScanner scanner = null;
    private ScanSettings scanSettings;

    /**
     * Low-latency mode scans at the highest duty cycle, and every startScan call reuses this
     * settings object.
     */
    @SuppressLint("NewApi")
    public VDIBleThermometerL(Context context) {
        super(context);
        scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        viLog.i("@@@VDIBleThermometerL", "constructor");
    }

    @Override
    public void destroy() {
        viLog.d("@@@VDIBleThermometerL", "destroy");
        super.destroy();
        scanner = null;
        scanSettings = null;
    }

    @Override
    @SuppressLint("NewApi")
    public VDIType.VDI_CHECKBLE_STATUS_TYPE checkBle() {
        viLog.d("@@@VDIBleThermometerL", "enableBLE ()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return VDIType.VDI_CHECKBLE_STATUS_TYPE.SYSTEM_LOCATION_NOT_ENABLED;
            }
        }
        if (null != context) {
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        } else
            bluetoothAdapter = null;
        if (null != bluetoothAdapter) {
            // The three capability flags are only logged and do not affect the result.
            boolean multiSupport = bluetoothAdapter.isMultipleAdvertisementSupported();
            boolean filterSupport = bluetoothAdapter.isOffloadedFilteringSupported();
            boolean batchSupport = bluetoothAdapter.isOffloadedScanBatchingSupported();
            viLog.d("@@@VDIBleThermometerL", "multiple support, filter support, batch support " + multiSupport + ", " + filterSupport + "," + batchSupport);
            if (!bluetoothAdapter.isEnabled())
                return VDIType.VDI_CHECKBLE_STATUS_TYPE.SYSTEM_BLE_NOT_ENABLED;
            else {
                scanner = bluetoothAdapter.getBluetoothLeScanner();
                return VDIType.VDI_CHECKBLE_STATUS_TYPE.RESULT_OK;
            }
        } else
            return VDIType.VDI_CHECKBLE_STATUS_TYPE.SYSTEM_NOT_SUPPORT_BLE;
    }


    @Override
    @SuppressLint("NewApi")
    public boolean startScan() {
        if (scanning) return true;
        if (null == bluetoothAdapter) {
            viLog.e("@@@VDIBleThermometerL", "null bluetooth adapter");
            return false;
        }
        if (!bluetoothAdapter.isEnabled()) {
            viLog.w("@@@VDIBleThermometerL", "adapter is disabled");
            return false;
        }
        if (null != scanner) {
            if (discovering) {
                // During discovery, the single empty filter lets results from every device
                // through.
                scanner.startScan(unfilteredScanFilters(), scanSettings, scanCallback);
            } else if (devices.size() > 0) {
                // an active device without a distinct secondary address needs a full scan
                boolean filtered = false;
                for (ThermometerDevice device : devices) {
                    if (device.isActive() && !device.hasDistinctAddresses()) filtered = true;
                }

                // When suspended, classic discovery is started as well as the LE scan below.
                if (suspended) {
                    bluetoothAdapter.startDiscovery();
                }

                if (filtered || scanPaused) {
                    viLog.d("@@@VDIBleThermometerL", "lescanner fully scan ");
                    scanner.startScan(unfilteredScanFilters(), scanSettings, scanCallback);
                } else {
                    viLog.d("@@@VDIBleThermometerL", "lescanner filter scan ");
                    // Every active device that reaches this point has two distinct, non-empty
                    // addresses, because any other active device would have set filtered. Each
                    // active device adds two filters, so two active devices give four, and
                    // inactive devices add none.
                    List<ScanFilter> filters = new ArrayList<>();
                    for (ThermometerDevice device : devices) {
                        if (device.isActive()) {
                            ScanFilter filter = new ScanFilter.Builder().setDeviceAddress(device.getAddress()).build();
                            filters.add(filter);
                            filter = new ScanFilter.Builder().setDeviceAddress(device.getSecondaryAddress()).build();
                            filters.add(filter);
                        }
                    }
                    scanner.startScan(filters, scanSettings, scanCallback);
                }
            } else {
                // With discovery off and no devices, there is nothing to scan for, so no scan
                // starts and scanning stays false.
                viLog.i("@@@VDIBleThermometerL", "No device discovery and no device active temperature update now");
                return false;
            }
            viLog.i("@@@VDIBleThermometerL", "attempt to start LE scan");
            scanning = true;
            return true;
        } else {
            viLog.e("@@@VDIBleThermometerL", "null Le scanner");
            return false;
        }
    }

    // a single empty filter, which matches every device
    @SuppressLint("NewApi")
    public List<ScanFilter> unfilteredScanFilters() {
        List<ScanFilter> filters = new ArrayList<>();
        ScanFilter filter = new ScanFilter.Builder().build();
        filters.add(filter);
        return filters;
    }

    @SuppressLint("NewApi")
    @Override
    public void stopScan() {
        // Returns at once when no scan was started, so repeated calls do nothing after the first.
        if (!scanning) return;
        if (null != bluetoothAdapter) {
            if (!bluetoothAdapter.isEnabled()) {
                viLog.w("@@@VDIBleThermometerL", "adapter is disabled");
                scanning = false; // switching Bluetooth off has ended the scan
                return;
            }
            if (null != scanner) {
                viLog.i("@@@VDIBleThermometerL", "attemp to stop LE scan");
                // The callback instance that was given to startScan identifies which scan to stop,
                // so scanCallback is kept as a single field.
                scanner.stopScan(scanCallback);
                scanning = false;
            } else {
                viLog.e("@@@VDIBleThermometerL", "null LE scanner");
            }
        }
    }

    @SuppressLint("NewApi")
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            viLog.i("@@@VDIBleThermometerL", "onBatchScanResults");
        }

        @Override
        public void onScanFailed(int errorCode) {
            viLog.i("@@@VDIBleThermometerL", "onScanFailed: " + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            int rssi = result.getRssi();
            ScanRecord scanRecord = result.getScanRecord();
            if (scanRecord == null) return; // a result without a record carries no reading
            handleScanRecord(device, rssi, scanRecord.getBytes());
        }
    };
}
