package com.brirotro.vdireaderimpl;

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
public class SensorSession {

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

    public SensorSession(String deviceName, String deviceAddress, long timeWindow) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.tempTracker = new TemperaturePredictor();
        tempTracker.setTimeWindow(timeWindow);
        this.tempMonitor = new HistoryTemperatureEstimator();
        tempMonitor.setTimeWindow(timeWindow);
        firstReading = true;
    }

    public void stopTimers() {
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

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getStatusText() {
        return this.statusText;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getPeerName() {
        return peerName;
    }

    public void setPeerName(String peerName) {
        this.peerName = peerName;
    }

    public boolean hasDifferentPeerName() {
        if ((deviceName.length() > 0) && (peerName.length() > 0) && (!deviceName.equalsIgnoreCase(peerName))) {
            return true;
        }
        return false;
    }

    public boolean getRunning() {
        return running;
    }

    public void setRunning(boolean b) {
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

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public float getTemperature() {
        return this.temperature;
    }

    public void setTimeWindow(long timeWindow){
        tempTracker.setTimeWindow(timeWindow);
        tempMonitor.setTimeWindow(timeWindow);
    }

    public long getTimeWindow(){
        return tempMonitor.getTimeWindow();
    }

    public void setTempLimit(float f) {
        tempTracker.setTempLimit(f);
        tempMonitor.setTempLimit(f);
    }

    public float getTempLimit() {
        return tempMonitor.getTempLimit();
    }

    public float getScaledTemp(float max) { return tempMonitor.scaleTemperature(max);}

    public VDIType.TEMPERATURE_STATUS getTempStatus() {
        return tempMonitor.getTemperatureStatus();
    }

    public void registerTempListener(String id, float f, VDICommonBleListener listener) {
        tempMonitor.registerTempListener(id, f, listener);
    }

    public void recordSample(float degC, long timestampInMilliSec){
        if (firstReading){
            resetWindow(degC, timestampInMilliSec);
            firstReading = false;
        }
        tempTracker.addSample(degC, timestampInMilliSec);
        tempTracker.saveLastSample(this.deviceAddress);
        tempMonitor.addSample(degC, timestampInMilliSec);
        tempMonitor.saveLastSample(this.deviceAddress);
    }

    private void resetWindow(float degC, long timestampInMilliSec){
        // previous reading less than an hour old and both readings above 33 degrees
        float prevDegC = tempTracker.getLastTemperature(deviceAddress);
        long prevTimestampInMilliSec = tempTracker.getLastTimestamp(deviceAddress);
        if ((timestampInMilliSec - prevTimestampInMilliSec)>0 && (timestampInMilliSec - prevTimestampInMilliSec)<3600000 && degC > 33f && prevDegC >33f){
            tempTracker.loadHistory(deviceAddress);
            tempMonitor.loadHistory(deviceAddress);
        }
    }
}
