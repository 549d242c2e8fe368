package com.brirotro.vdireader;

/**
 * Callbacks from the reader to the app, which implements this interface and hands it to
 * VDICommonBleReader.setListener.
 */
public interface VDICommonBleListener {
    void onNewDeviceDiscovered(String serial, String manufactureDay, String address, int rssi);

    void onTemperatureUpdated(String serial, float rawTemperature, float temperature, int batteryLow, int rssi,
                              VDIType.VDI_TEMPERATURE_STATUS status);

    void onTemperatureMissed(String serial);

    void onDeviceLost(String serial);

    void onChargerInfoUpdate(String serial, String batteryStatus, VDIType.CHARGER_BATTERY_STATUS batteryLow);

    void onTemperatureAbnormalStatusUpdate(String serial, VDIType.ABNORMAL_TEMPERATURE_STATUS status);

    void phoneBluetoothOff();

    void phoneLocationOff();
}
