package com.brirotro.model;

import com.brirotro.vdireader.VDIType;

/**
 * What a charger advertises about the patch it holds: serial, firmware, battery and the patch's
 * temperature offset.
 */
public class ChargerInfo {
    private String SN;
    private String firmwareVersion;
    private VDIType.CHARGER_BATTERY_STATUS batteryStatus;
    private float offset;
    private String macAddress;
    private int RSSI;

    public ChargerInfo(String SN, String firmwareVersion, VDIType.CHARGER_BATTERY_STATUS batteryStatus, float offset) {
        this.SN = SN;
        this.firmwareVersion = firmwareVersion;
        this.batteryStatus = batteryStatus;
        this.offset = offset;
    }

    public String getSN() {
        return SN;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public VDIType.CHARGER_BATTERY_STATUS getBatteryStatus() {
        return batteryStatus;
    }

    public float getOffset() {
        return offset;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public int getRSSI() {
        return RSSI;
    }

    public void setRSSI(int RSSI) {
        this.RSSI = RSSI;
    }

    @Override
    public String toString() {
        return "ChargerInfo{SN=" + SN + ", firmware=" + firmwareVersion + ", battery=" + batteryStatus
                + ", offset=" + offset + ", mac=" + macAddress + ", rssi=" + RSSI + "}";
    }
}
