package com.brirotro.vdireaderimpl;

import com.brirotro.vdireader.VDICommonBleListener;
import com.brirotro.vdireader.VDIType;

import java.util.ArrayList;
import java.util.List;

/** A listener, as an app writes one, that keeps each callback as a line of text. */
public class RecordingListener implements VDICommonBleListener {
    public final List<String> calls = new ArrayList<>();

    @Override
    public void onNewDeviceDiscovered(String serial, String manufactureDay, String address, int rssi) {
        calls.add("discovered " + serial + " " + manufactureDay + " " + address + " " + rssi);
    }

    @Override
    public void onTemperatureUpdated(String serial, float rawTemperature, float temperature, int batteryLow, int rssi,
                                     VDIType.VDI_TEMPERATURE_STATUS status) {
        calls.add(String.format("temperature %s %.4f %.4f %d %d %s", serial, rawTemperature, temperature, batteryLow, rssi, status));
    }

    @Override
    public void onTemperatureMissed(String serial) {
        calls.add("missed " + serial);
    }

    @Override
    public void onDeviceLost(String serial) {
        calls.add("lost " + serial);
    }

    @Override
    public void onChargerInfoUpdate(String serial, String batteryStatus, VDIType.CHARGER_BATTERY_STATUS batteryLow) {
        calls.add("charger " + serial + " " + batteryStatus + " " + batteryLow);
    }

    @Override
    public void onTemperatureAbnormalStatusUpdate(String serial, VDIType.ABNORMAL_TEMPERATURE_STATUS status) {
        calls.add("abnormal " + serial + " " + status);
    }

    @Override
    public void phoneBluetoothOff() {
        calls.add("bluetooth off");
    }

    @Override
    public void phoneLocationOff() {
        calls.add("location off");
    }
}
