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
    private String deviceName;
    private String peerName = "";
    protected String statusText = "";
    protected int sampleRate = 100;
    private Timer primaryTimer;
    private TimerTask primaryTimerTask;
    private Timer secondaryTimer;
    private TimerTask secondaryTimerTask;
    private boolean running = false;
    protected String deviceAddress;

    protected float temperature = 0f;
    private TemperaturePredictor tempTracker;
    private HistoryTemperatureEstimator tempMonitor;
    private boolean firstReading = true;
    private VDIType.DEVICE_TYPE deviceType;
    private String key;
    private String record = "";

    public BleDevice(String deviceName, String deviceAddress, long timeWindow) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.tempTracker = new TemperaturePredictor();
        tempTracker.setLatestUpdateTime(timeWindow);
        this.tempMonitor = new HistoryTemperatureEstimator();
        tempMonitor.setLatestUpdateTime(timeWindow);
        firstReading = true;
    }

    public void reset() {
        // make sure all the timers are terminated
        if (primaryTimer != null) {
            primaryTimer.cancel();
            primaryTimer.purge();
            primaryTimer = null;
        };
        if (primaryTimerTask != null) {
            primaryTimerTask.cancel();
            primaryTimerTask = null;
        }
        if (secondaryTimer != null) {
            secondaryTimer.cancel();
            secondaryTimer.purge();
            secondaryTimer = null;
        }
        if (secondaryTimerTask != null) {
            secondaryTimerTask.cancel();
            secondaryTimerTask = null;
        }
        running = false;
    }

    public String getAddress() {
        return deviceAddress;
    }

    public void setVersion(String statusText) {
        this.statusText = statusText;
    }

    public String getPatchFirmware() {
        return this.statusText;
    }

    public String getSecondMac() {
        return deviceName;
    }

    public void setSecondMac(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getPeerName() {
        return peerName;
    }

    public void updateSecondMac(String peerName) {
        this.peerName = peerName;
    }

    public boolean hasSecondMac() {
        if ((deviceName.length() > 0) && (peerName.length() > 0) && (!deviceName.equalsIgnoreCase(peerName))) {
            return true;
        }
        return false;
    }

    public boolean isActive() {
        return running;
    }

    public void setActive(boolean b) {
        running = b;
    }

    public Timer getPrimaryTimer() {
        return primaryTimer;
    }

    public void setPrimaryTimer(Timer primaryTimer) {
        this.primaryTimer = primaryTimer;
    }

    public TimerTask getPrimaryTimerTask() {
        return primaryTimerTask;
    }

    public void setPrimaryTimerTask(TimerTask primaryTimerTask) {
        this.primaryTimerTask = primaryTimerTask;
    }

    public Timer getSecondaryTimer() {
        return secondaryTimer;
    }

    public void setSecondaryTimer(Timer secondaryTimer) {
        this.secondaryTimer = secondaryTimer;
    }

    public TimerTask getSecondaryTimerTask() {
        return secondaryTimerTask;
    }

    public void setSecondaryTimerTask(TimerTask secondaryTimerTask) {
        this.secondaryTimerTask = secondaryTimerTask;
    }

    public void setRawStatus(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public void setTempOffset(float temperature) {
        this.temperature = temperature;
    }

    public float getTemperature() {
        return this.temperature;
    }

    public void setLastUpdate(long timeWindow){
        tempTracker.setLatestUpdateTime(timeWindow);
        tempMonitor.setLatestUpdateTime(timeWindow);
    }

    public long getLastUpdate(){
        return tempMonitor.getLatestUpdateTime();
    }

    public void applyOffset(float f) {
        tempTracker.setCompensation(f);
        tempMonitor.setCompensation(f);
    }

    public float getTempLimit() {
        return tempMonitor.getCompensation();
    }

    public float getScaledTemp(float max) { return tempMonitor.getPredictedTemperature(max);}

    public VDIType.TEMPERATURE_STATUS getTempStatus() {
        return tempMonitor.getTemperatureStatus();
    }

    public void registerTempListener(String id, float f, VDICommonBleListener listener) {
        tempMonitor.checkLowTemperatureAlarm(id, f, listener);
    }

    public void recordSample(float degC, long timestampInMilliSec){
        if (firstReading){
            resetWindow(degC, timestampInMilliSec);
            firstReading = false;
        }
        tempTracker.processTemperature(degC, timestampInMilliSec);
        tempTracker.saveState(this.deviceAddress);
        tempMonitor.processSample(degC, timestampInMilliSec);
        tempMonitor.saveState(this.deviceAddress);
    }

    private void resetWindow(float degC, long timestampInMilliSec){
        // previous reading less than an hour old and both readings above 33 degrees
        float prevDegC = tempTracker.getStoredLatestRawTemperature(deviceAddress);
        long prevTimestampInMilliSec = tempTracker.getStoredLatestUpdateTime(deviceAddress);
        if ((timestampInMilliSec - prevTimestampInMilliSec)>0 && (timestampInMilliSec - prevTimestampInMilliSec)<3600000 && degC > 33f && prevDegC >33f){
            tempTracker.restoreState(deviceAddress);
            tempMonitor.restoreState(deviceAddress);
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
        setTempOffset(Integer.parseInt(payload.substring(0, 4), 16) * 0.0625f);
        setRawStatus(Integer.parseInt(payload.substring(4, 6), 16));
        return true;
    }

    // remote temperature measure: reported as the reader reports a reading
    public void processAdvertisement(String record, String macAddress, int rssi, VDICommonBleListener listener) {
        updateRecord(record);
        if (!isActive() || !checkRecord()) {
            return;
        }
        recordSample(this.temperature, System.currentTimeMillis());
        TemperatureInfo temperatureInfo = new TemperatureInfo(this.deviceAddress, this.temperature + getTempLimit(), this.sampleRate);
        temperatureInfo.setMacAddress(macAddress);
        temperatureInfo.setRSSI(rssi);
        temperatureInfo.setFinalTemperature(getScaledTemp(this.temperature));
        temperatureInfo.setTemperatureStatus(getTempStatus());
        listener.onTemperatureUpdated(temperatureInfo);
    }

    /**
     * Record hex: 18-26 serial, 26-34 salt, 34-62 ciphertext and a 4-byte MAC. The serial and salt
     * are the nonce, the serial the associated data. Null for no key, a short record or a bad MAC.
     */
    private String decryptRecord(String key) {
        if ((key == null) || (record.length() < 62)) {
            return null;
        }
        String payload = VdiSecurity.decryptPayload(key, record.substring(26, 34), record.substring(18, 34),
                record.substring(18, 26), record.substring(34, 62), 4);
        return "-1".equals(payload) ? null : payload;
    }
}
