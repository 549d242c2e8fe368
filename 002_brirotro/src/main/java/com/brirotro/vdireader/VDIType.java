/*
 * Groups the enums in one holder. checkBle returns CHECKBLE_STATUS_TYPE, TEMPERATURE_STATUS goes
 * into TemperatureInfo, ABNORMAL_TEMPERATURE_STATUS goes to the abnormal callback, and DEVICE_TYPE
 * goes into DeviceInfo and BleDevice.
 */
package com.brirotro.vdireader;

/**
 * The status and type values that the reader returns and hands to its listener.
 */
public class VDIType {
    public enum CHECKBLE_STATUS_TYPE {
        RESULT_OK,
        SYSTEM_NOT_SUPPORT_BLE,
        SYSTEM_BLE_NOT_ENABLED,
        SYSTEM_LOCATION_NOT_ENABLED
    }

    public enum TEMPERATURE_STATUS {
        NORMAL,
        WARMUP
    }

    public enum ABNORMAL_TEMPERATURE_STATUS {
        LOW_TEMPERATURE,
        LOW_TEMPERATURE_WARMUP
    }

    public enum CHARGER_BATTERY_STATUS {
        NORMAL,
        LOW
    }

    public enum DEVICE_TYPE {
        NORMAL,
        ENCRYPTED
    }

    public enum ENCRYPTED_DEVICE_TYPE {
        EIGHT_SECONDS,
        FOUR_SECONDS
    }
}
