/*
 * Turns every reader callback into one line of text in calls, in the order the callbacks arrive. A
 * test can then check a whole sequence of callbacks with one List equality check. Tests clear
 * calls themselves between phases.
 */
package com.brirotro.vdireaderimpl;

import com.brirotro.model.ChargerInfo;
import com.brirotro.model.DeviceInfo;
import com.brirotro.model.TemperatureInfo;
import com.brirotro.vdireader.VDICommonBleListener;
import com.brirotro.vdireader.VDIType;

import java.util.ArrayList;
import java.util.List;

/** A listener, as an app writes one, that keeps each callback as a line of text. */
public class RecordingListener implements VDICommonBleListener {
    /**
     * Public and mutable so tests can clear it after setup and read single entries by index.
     */
    public final List<String> calls = new ArrayList<>();

    @Override
    public void onNewDeviceDiscovered(DeviceInfo info) {
        calls.add("discovered " + info.getSN() + " " + info.getMacAddress() + " " + info.getRSSI() + " " + info.getDeviceType());
    }

    @Override
    public void onTemperatureUpdated(TemperatureInfo info) {
        // Temperatures print with four decimals, so 36.78 appears as 36.7800. A null firmware
        // value prints as the word null, and an empty one leaves two spaces.
        calls.add(String.format("temperature %s %.4f status %d %s %d %s final %.4f %s", info.getSN(), info.getRawTemperature(),
                info.getDeviceStatus(), info.getMacAddress(), info.getRSSI(), info.getPatchFW(),
                info.getFinalTemperature(), info.getTemperatureStatus()));
    }

    @Override
    public void onChargerInfoUpdate(ChargerInfo info) {
        // The offset also uses four decimals, which is enough to show charger offsets such as
        // 0.0016 that the tests expect.
        calls.add(String.format("charger %s %s %s %.4f %s %d", info.getSN(), info.getFirmwareVersion(),
                info.getBatteryStatus(), info.getOffset(), info.getMacAddress(), info.getRSSI()));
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
