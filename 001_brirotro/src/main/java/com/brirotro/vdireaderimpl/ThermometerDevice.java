/*
 * Holds one thermometer's state and passes each offset, timestamp and sample to two
 * TemperatureEstimator instances. Reads of last time, conversion, status and the low-temperature
 * alarm go through the secondary estimator only. Timers and tasks are created elsewhere and handed
 * in through the setters; release cancels them and drops both estimators. Any call that reaches an
 * estimator must therefore come before release, or it hits a null reference.
 */
package com.brirotro.vdireaderimpl;

import com.brirotro.temperature.TemperatureEstimator;
import com.brirotro.vdireader.VDICommonBleListener;
import com.brirotro.vdireader.VDIType;

import java.util.Timer;
import java.util.TimerTask;

/**
 * State for one thermometer: its addresses, its scan and temperature timers, and two processors
 * that receive the same readings and settings.
 */
public class ThermometerDevice {
    /**
     * Static and public, so one value is shared by every device, and any caller can change it for
     * all of them.
     */
    public static float temperatureThreshold = 30;
    private String name;
    private String address;
    private String secondaryAddress = "";
    private boolean requested = false;
    private float temperature = 0;
    private TemperatureEstimator primaryProcessor;
    private TemperatureEstimator secondaryProcessor;
    private int pollCount = 0;
    private Timer scanTimer;
    private TimerTask scanTask;

    private Timer temperatureTimer;
    private TimerTask temperatureTask;
    private boolean active = false;

    /**
     * Both estimators start from the same lastUpdate, so they begin in step. The address must not
     * be null, because hasDistinctAddresses calls length on it.
     */
    public ThermometerDevice(String address, String name, long lastUpdate) {
        this.address = address;
        this.name = name;
        primaryProcessor = new TemperatureEstimator();
        primaryProcessor.setLastTime(lastUpdate);
        secondaryProcessor = new TemperatureEstimator();
        secondaryProcessor.setLastTime(lastUpdate);
    }

    /**
     * Timer.cancel stops the timer thread and drops its queued tasks, and purge clears the
     * cancelled entries. Each task is cancelled as well, and every field is nulled, so a second
     * call skips all branches.
     */
    public void release() {
        if (null != scanTimer) {
            scanTimer.cancel();
            scanTimer.purge();
            scanTimer = null;
        }
        if (null != scanTask) {
            scanTask.cancel();
            scanTask = null;
        }
        if (null != temperatureTimer) {
            temperatureTimer.cancel();
            temperatureTimer.purge();
            temperatureTimer = null;
        }
        if (null != temperatureTask) {
            temperatureTask.cancel();
            temperatureTask = null;
        }
        primaryProcessor = null;
        secondaryProcessor = null;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSecondaryAddress() {
        return secondaryAddress;
    }

    public void setSecondaryAddress(String secondaryAddress) {
        this.secondaryAddress = secondaryAddress;
    }

    /**
     * True only when both addresses are non-empty and differ ignoring case, so "AA:01" and "aa:01"
     * give false. The secondary address starts empty, so this stays false until
     * setSecondaryAddress stores a different non-empty value.
     */
    public boolean hasDistinctAddresses() {
        if (address.length() > 0 && secondaryAddress.length() > 0 && !address.equalsIgnoreCase(secondaryAddress)) {
            return true;
        } else return false;
    }

    public Timer getScanTimer() {
        return scanTimer;
    }

    /**
     * The setters only store a reference and do not cancel a timer or task stored before; release
     * cancels only what is held when it runs.
     */
    public void setScanTimer(Timer scanTimer) {
        this.scanTimer = scanTimer;
    }

    public TimerTask getScanTask() {
        return scanTask;
    }

    public void setScanTask(TimerTask scanTask) {
        this.scanTask = scanTask;
    }

    public Timer getTemperatureTimer() {
        return temperatureTimer;
    }

    public void setTemperatureTimer(Timer temperatureTimer) {
        this.temperatureTimer = temperatureTimer;
    }

    public TimerTask getTemperatureTask() {
        return temperatureTask;
    }

    public void setTemperatureTask(TimerTask temperatureTask) {
        this.temperatureTask = temperatureTask;
    }

    public void setLastUpdate(long lastUpdate) {
        // Both processors get the time, but getLastUpdate reads only the secondary one.
        primaryProcessor.setLastTime(lastUpdate);
        secondaryProcessor.setLastTime(lastUpdate);
    }

    public long getLastUpdate() {
        return secondaryProcessor.getLastTime();
    }

    public void setOffset(float offset) {
        // Both processors receive every offset and reading. Conversion, status and the alarm check
        // use only the secondary processor.
        primaryProcessor.setOffset(offset);
        secondaryProcessor.setOffset(offset);
    }

    public float convertTemperature(float celsius) {
        return secondaryProcessor.convertTemperature(celsius);
    }

    public VDIType.VDI_TEMPERATURE_STATUS getTemperatureStatus() {
        return secondaryProcessor.getTemperatureStatus();
    }

    public void checkLowTemperatureAlarm(String serial, float temperature, VDICommonBleListener listener) {
        secondaryProcessor.checkLowTemperatureAlarm(serial, temperature, listener);
    }

    /**
     * The same reading and time go to both estimators, so they are fed identically.
     */
    public void recordSample(float temperature, long time) {
        primaryProcessor.processSample(temperature, time);
        secondaryProcessor.processSample(temperature, time);
    }
}
