/*
 * Eight callbacks from the reader. Discovery and readings carry model objects; missed readings,
 * loss and abnormal status carry only the serial string; the last two report phone settings that
 * were switched off.
 */
package com.brirotro.vdireader;

import com.brirotro.model.ChargerInfo;
import com.brirotro.model.DeviceInfo;
import com.brirotro.model.TemperatureInfo;

/**
 * Callbacks from the reader to the app, which implements this interface and hands it to
 * VDICommonBleReader.setListener.
 */
public interface VDICommonBleListener {
    void onNewDeviceDiscovered(DeviceInfo deviceInfo);

    void onTemperatureUpdated(TemperatureInfo temperatureInfo);

    void onChargerInfoUpdate(ChargerInfo chargerInfo);

    void onTemperatureMissed(String serial);

    void onDeviceLost(String serial);

    /**
     * BleDeviceTest shows each low-temperature status sent once per episode, not on every low
     * reading.
     */
    void onTemperatureAbnormalStatusUpdate(String serial, VDIType.ABNORMAL_TEMPERATURE_STATUS status);

    void phoneBluetoothOff();

    void phoneLocationOff();
}
