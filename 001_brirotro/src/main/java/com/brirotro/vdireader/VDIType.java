package com.brirotro.vdireader;

/**
 * The status values that the reader returns and hands to its listener.
 */
public class VDIType {
    public enum VDI_CHECKBLE_STATUS_TYPE {
        RESULT_OK,
        SYSTEM_NOT_SUPPORT_BLE,
        SYSTEM_BLE_NOT_ENABLED,
        SYSTEM_LOCATION_NOT_ENABLED
    }

    public enum VDI_TEMPERATURE_STATUS {
        TASTATUS_NORMAL,
        TASTATUS_WARMUP
    }

    public enum ABNORMAL_TEMPERATURE_STATUS {
        ABNORMAL_LOW_TEMPERATURE
    }

    public enum CHARGER_BATTERY_STATUS {
        NORMAL,
        LOW
    }
}
