/*
 * Keeps per-patch state for the reader: MAC addresses, scan and temperature timers, the latest raw
 * temperature and status, and two estimators that are fed the same samples. recordSample drives
 * both estimators and saves their state under the serial after every sample; on the first sample
 * it may first restore saved state. For encrypted patches, updateRecord stores the latest record
 * and checkRecord decrypts it with the key to set the raw temperature and status;
 * processAdvertisement chains these steps and reports a TemperatureInfo. The displayed
 * temperature, status, compensation and alarm checks all come from the history estimator.
 */
package com.brirotro.vdireaderimpl;

import com.brirotro.model.TemperatureInfo;
import com.brirotro.temperature.HistoryTemperatureEstimator;
import com.brirotro.temperature.TemperaturePredictor;
import com.brirotro.vdireader.VDICommonBleListener;
import com.brirotro.vdireader.VDIType;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the Session object for the Connected Sensor Device.  Container for
 * various parameters as well as actions specific to the Client Session.
 *
 */
public class BleDevice {

    //-----------------------------------
    // Internal Members
    //-----------------------------------
    private String macAddress;
    /**
     * Empty means no second address; hasSecondMac calls length on it, so it must never be set to
     * null.
     */
    private String secondMacAddress = "";
    protected String patchFirmware = "";
    /**
     * Holds 100 until a decrypted record replaces it with a value from 0 to 255.
     */
    protected int rawStatus = 100;
    private Timer scanTimer;
    private TimerTask scanTimerTask;
    private Timer temperatureTimer;
    private TimerTask temperatureTimerTask;
    /**
     * While false, processAdvertisement stores incoming records but never decrypts or reports
     * them; reset sets it back to false.
     */
    private boolean active = false;
    protected String serial;

    protected float rawTemperature = 0f;
    /**
     * Both estimators get every sample, the same time anchor and the same compensation; every
     * getter below reads tempMonitor, never tempTracker.
     */
    private TemperaturePredictor tempTracker;
    private HistoryTemperatureEstimator tempMonitor;
    /**
     * True until the first recordSample, which is the only call that tries to restore saved state.
     */
    private boolean firstReading = true;
    private VDIType.DEVICE_TYPE deviceType;
    /**
     * Stays null until setKey; decryptRecord returns null for a null key, so checkRecord fails
     * until a key is set.
     */
    private String key;
    /**
     * Starts empty, which is shorter than the 62 hex characters decryptRecord needs, so nothing
     * decrypts before the first updateRecord.
     */
    private String record = "";

    /**
     * The lastUpdate argument becomes the time anchor of both estimators; ReaderExample later
     * moves it back with setLastUpdate.
     */
    public BleDevice(String macAddress, String serial, long lastUpdate) {
        this.macAddress = macAddress;
        this.serial = serial;
        this.tempTracker = new TemperaturePredictor();
        tempTracker.setLatestUpdateTime(lastUpdate);
        this.tempMonitor = new HistoryTemperatureEstimator();
        tempMonitor.setLatestUpdateTime(lastUpdate);
        firstReading = true;
    }

    /**
     * Timer.cancel ends the timer thread once any running task finishes, and TimerTask.cancel
     * keeps a task from running again. Setting the fields to null lets the setters install fresh
     * timers and tasks, and clearing active makes processAdvertisement ignore records until
     * setActive(true).
     */
    public void reset() {
        // make sure all the timers are terminated
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer.purge();
            scanTimer = null;
        };
        if (scanTimerTask != null) {
            scanTimerTask.cancel();
            scanTimerTask = null;
        }
        if (temperatureTimer != null) {
            temperatureTimer.cancel();
            temperatureTimer.purge();
            temperatureTimer = null;
        }
        if (temperatureTimerTask != null) {
            temperatureTimerTask.cancel();
            temperatureTimerTask = null;
        }
        active = false;
    }

    public String getSerial() {
        return serial;
    }

    public void setPatchFirmware(String patchFirmware) {
        this.patchFirmware = patchFirmware;
    }

    public String getPatchFirmware() {
        return this.patchFirmware;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getSecondMacAddress() {
        return secondMacAddress;
    }

    public void setSecondMacAddress(String secondMacAddress) {
        this.secondMacAddress = secondMacAddress;
    }

    /**
     * True only when both addresses are non-empty and differ ignoring case; "AA:01" against
     * "aa:01" gives false.
     */
    public boolean hasSecondMac() {
        if ((macAddress.length() > 0) && (secondMacAddress.length() > 0) && (!macAddress.equalsIgnoreCase(secondMacAddress))) {
            return true;
        }
        return false;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Timer getScanTimer() {
        return scanTimer;
    }

    public void setScanTimer(Timer scanTimer) {
        this.scanTimer = scanTimer;
    }

    public TimerTask getScanTimerTask() {
        return scanTimerTask;
    }

    public void setScanTimerTask(TimerTask scanTimerTask) {
        this.scanTimerTask = scanTimerTask;
    }

    public Timer getTemperatureTimer() {
        return temperatureTimer;
    }

    public void setTemperatureTimer(Timer temperatureTimer) {
        this.temperatureTimer = temperatureTimer;
    }

    public TimerTask getTemperatureTimerTask() {
        return temperatureTimerTask;
    }

    public void setTemperatureTimerTask(TimerTask temperatureTimerTask) {
        this.temperatureTimerTask = temperatureTimerTask;
    }

    public void setRawStatus(int rawStatus) {
        this.rawStatus = rawStatus;
    }

    public int getRawStatus() {
        return this.rawStatus;
    }

    public void setRawTemperature(float rawTemperature) {
        this.rawTemperature = rawTemperature;
    }

    public float getRawTemperature() {
        return this.rawTemperature;
    }

    /**
     * Sets the anchor on both estimators, while getLastUpdate reads tempMonitor alone.
     */
    public void setLastUpdate(long lastUpdate){
        tempTracker.setLatestUpdateTime(lastUpdate);
        tempMonitor.setLatestUpdateTime(lastUpdate);
    }

    public long getLastUpdate(){
        return tempMonitor.getLatestUpdateTime();
    }

    /**
     * Sets the same compensation on both estimators; processAdvertisement adds getOffset to the
     * raw value it reports.
     */
    public void applyOffset(float offset) {
        tempTracker.setCompensation(offset);
        tempMonitor.setCompensation(offset);
    }

    public float getOffset() {
        return tempMonitor.getCompensation();
    }

    /**
     * Takes the uncompensated raw value; it reflects the latest sample only after recordSample has
     * run, which is the order processAdvertisement keeps.
     */
    public float getPredictedTemperature(float rawTemperature) { return tempMonitor.getPredictedTemperature(rawTemperature);}

    public VDIType.TEMPERATURE_STATUS getTempStatus() {
        return tempMonitor.getTemperatureStatus();
    }

    /**
     * May call onTemperatureAbnormalStatusUpdate on the listener; processAdvertisement does not
     * call this, so the alarm check is left to the caller.
     */
    public void checkLowTemperatureAlarm(String serial, float temperature, VDICommonBleListener listener) {
        tempMonitor.checkLowTemperatureAlarm(serial, temperature, listener);
    }

    /**
     * Restoring must come before processing, so the new sample extends the restored history
     * instead of being overwritten by it. Saving after every sample lets a later BleDevice for the
     * same serial restore from here. firstReading is cleared whether or not a restore happened.
     */
    public void recordSample(float degC, long timestampInMilliSec){
        if (firstReading){
            restoreRecentState(degC, timestampInMilliSec);
            firstReading = false;
        }
        tempTracker.processTemperature(degC, timestampInMilliSec);
        tempTracker.saveState(this.serial);
        tempMonitor.processSample(degC, timestampInMilliSec);
        tempMonitor.saveState(this.serial);
    }

    private void restoreRecentState(float degC, long timestampInMilliSec){
        // previous reading less than an hour old and both readings above 33 degrees
        float prevDegC = tempTracker.getStoredLatestRawTemperature(serial);
        long prevTimestampInMilliSec = tempTracker.getStoredLatestUpdateTime(serial);
        // Example: a stored reading at 1,000,000 ms and a new one at 1,900,000 ms differ by
        // 900,000 ms, so readings of 33.5 and 33.6 restore. A gap of exactly 3,600,000 ms, a gap
        // of zero, or a reading of exactly 33.0 does not.
        if ((timestampInMilliSec - prevTimestampInMilliSec)>0 && (timestampInMilliSec - prevTimestampInMilliSec)<3600000 && degC > 33f && prevDegC >33f){
            tempTracker.restoreState(serial);
            tempMonitor.restoreState(serial);
        }
    }

    public void setDeviceType(VDIType.DEVICE_TYPE deviceType) {
        this.deviceType = deviceType;
    }

    public VDIType.DEVICE_TYPE getDeviceType() {
        return deviceType;
    }

    public void setKey(String key) {
        this.key = key;
    }

    // keeps the latest 0918 / 0a18 record of an encrypted patch
    public void updateRecord(String record) {
        this.record = record;
    }

    /**
     * Tries a candidate key against the kept record without storing it, so updateRecord must have
     * received a record first.
     */
    public boolean verifyKey(String key) {
        return decryptRecord(key) != null;
    }

    // decrypts the kept record with the device key; on success it holds the temperature and status
    public boolean checkRecord() {
        String payload = decryptRecord(this.key);
        if (payload == null) {
            return false;
        }
        // payload hex: 0-4 temperature in 1/16 degree, 4-6 status byte, the rest reserved
        setRawTemperature(Integer.parseInt(payload.substring(0, 4), 16) * 0.0625f);
        // Two hex digits, so the status lies between 0 and 255.
        setRawStatus(Integer.parseInt(payload.substring(4, 6), 16));
        return true;
    }

    // remote temperature measure: reported as the reader reports a reading
    public void processAdvertisement(String record, String macAddress, int rssi, VDICommonBleListener listener) {
        // The record is stored even when the device is inactive or the record does not decrypt, so
        // a later verifyKey or checkRecord sees the newest record.
        updateRecord(record);
        // The short-circuit skips decryption while inactive, leaving the temperature and status
        // unchanged.
        if (!isActive() || !checkRecord()) {
            return;
        }
        // The sample is stamped with the phone's clock at arrival; the record carries no time.
        recordSample(this.rawTemperature, System.currentTimeMillis());
        TemperatureInfo temperatureInfo = new TemperatureInfo(this.serial, this.rawTemperature + getOffset(), this.rawStatus);
        temperatureInfo.setMacAddress(macAddress);
        temperatureInfo.setRSSI(rssi);
        // The estimate is computed from the uncompensated raw value, the same value recordSample
        // just received.
        temperatureInfo.setFinalTemperature(getPredictedTemperature(this.rawTemperature));
        temperatureInfo.setTemperatureStatus(getTempStatus());
        // The listener is called without a null check, so it must be set.
        listener.onTemperatureUpdated(temperatureInfo);
    }

    /**
     * Record hex: 18-26 serial, 26-34 salt, 34-62 ciphertext and a 4-byte MAC. The serial and salt
     * are the nonce, the serial the associated data. Null for no key, a short record or a bad MAC.
     */
    private String decryptRecord(String key) {
        // 62 hex characters are 31 bytes; the substrings below reach offset 62, so a shorter
        // record would throw.
        if ((key == null) || (record.length() < 62)) {
            return null;
        }
        // Arguments in order: key, salt (26-34), nonce of serial plus salt (18-34), associated
        // data serial (18-26), then 28 hex characters of ciphertext and MAC (14 bytes), and a MAC
        // length of 4 bytes.
        String payload = VdiSecurity.decryptPayload(key, record.substring(26, 34), record.substring(18, 34),
                record.substring(18, 26), record.substring(34, 62), 4);
        // decryptPayload signals failure with the string "-1", which is mapped to null here.
        return "-1".equals(payload) ? null : payload;
    }
}
