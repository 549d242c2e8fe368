/*
 * Carries one discovery result to the listener: serial, MAC address and RSSI are fixed by the
 * constructor, while the device type is the only mutable field and stays null until setDeviceType
 * is called.
 */
package com.brirotro.model;

import com.brirotro.vdireader.VDIType;

/**
 * A patch found during discovery, as the reader reports it to the listener.
 */
public class DeviceInfo {
    private String SN;
    private String macAddress;
    private int RSSI;
    private VDIType.DEVICE_TYPE deviceType;

    public DeviceInfo(String SN, String macAddress, int RSSI) {
        this.SN = SN;
        this.macAddress = macAddress;
        this.RSSI = RSSI;
    }

    public String getSN() {
        return SN;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public int getRSSI() {
        return RSSI;
    }

    public VDIType.DEVICE_TYPE getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(VDIType.DEVICE_TYPE deviceType) {
        this.deviceType = deviceType;
    }
}
