/*
 * Bundles one reading for the listener. The constructor fixes the serial, the compensated raw
 * temperature and the status byte, and setters fill in the rest before the object is handed on.
 * BleDevice.processAdvertisement sets the MAC, RSSI, final temperature and temperature status this
 * way. Fields that are never set keep Java defaults: null strings and status, zero RSSI and 0f
 * final temperature.
 */
package com.brirotro.model;

import com.brirotro.vdireader.VDIType;

/**
 * One temperature reading of a paired patch, as the reader reports it to the listener. The raw
 * temperature is the advertised one plus the compensation; the final one is the estimate.
 */
public class TemperatureInfo {
    private String SN;
    private float rawTemperature;
    /**
     * The patch's status byte; when BleDevice.checkRecord decoded it from two hex digits, it lies
     * between 0 and 255.
     */
    private int deviceStatus;
    private String macAddress;
    private int RSSI;
    private String patchFW;
    private float finalTemperature;
    /**
     * NORMAL or WARMUP, as the history estimator reported it right after this reading's sample was
     * processed.
     */
    private VDIType.TEMPERATURE_STATUS temperatureStatus;

    public TemperatureInfo(String SN, float rawTemperature, int deviceStatus) {
        this.SN = SN;
        this.rawTemperature = rawTemperature;
        this.deviceStatus = deviceStatus;
    }

    public String getSN() {
        return SN;
    }

    public float getRawTemperature() {
        return rawTemperature;
    }

    public void setRawTemperature(float rawTemperature) {
        this.rawTemperature = rawTemperature;
    }

    public int getDeviceStatus() {
        return deviceStatus;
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

    public String getPatchFW() {
        return patchFW;
    }

    public void setPatchFW(String patchFW) {
        this.patchFW = patchFW;
    }

    public float getFinalTemperature() {
        return finalTemperature;
    }

    public void setFinalTemperature(float finalTemperature) {
        this.finalTemperature = finalTemperature;
    }

    public VDIType.TEMPERATURE_STATUS getTemperatureStatus() {
        return temperatureStatus;
    }

    public void setTemperatureStatus(VDIType.TEMPERATURE_STATUS temperatureStatus) {
        this.temperatureStatus = temperatureStatus;
    }
}
