package com.brirotro.vdireaderimpl;

import com.brirotro.temperature.TemperatureEstimator;
import com.brirotro.vdireader.VDICommonBleListener;
import com.brirotro.vdireader.VDIType;

import java.util.Timer;
import java.util.TimerTask;

/**
 * State for one thermometer: its addresses, its discovery and refresh timers, and two processors
 * that receive the same readings and settings.
 */
public class ThermometerDevice {
    /**
     * Static, so one threshold is shared by every device.
     */
    public static float temperatureThreshold = 30;
    private String name;
    private String address;
    /**
     * An empty secondary address means there is none, and hasDistinctAddresses then returns false.
     */
    private String secondaryAddress = "";
    private boolean requested = false;
    private float temperature = 0;
    private TemperatureEstimator primaryProcessor;
    private TemperatureEstimator secondaryProcessor;
    private int pollCount = 0;
    private Timer discoveryTimer;
    private TimerTask discoveryTask;

    private Timer refreshTimer;
    private TimerTask refreshTask;
    private boolean active = false;

    public ThermometerDevice(String address, String name, long interval) {
        this.address = address;
        this.name = name;
        primaryProcessor = new TemperatureEstimator();
        primaryProcessor.setInterval(interval);
        secondaryProcessor = new TemperatureEstimator();
        secondaryProcessor.setInterval(interval);
    }

    /**
     * Cancels both timers and tasks, then drops the processors. After this, every method that
     * delegates to a processor throws NullPointerException, so release must be the last call.
     */
    public void release() {
        if (null != discoveryTimer) {
            discoveryTimer.cancel();
            // purge removes the cancelled tasks from the timer's queue.
            discoveryTimer.purge();
            discoveryTimer = null;
        }
        if (null != discoveryTask) {
            discoveryTask.cancel();
            discoveryTask = null;
        }
        if (null != refreshTimer) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
        if (null != refreshTask) {
            refreshTask.cancel();
            refreshTask = null;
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

    public boolean hasDistinctAddresses() {
        // The comparison ignores case: "C0:01" and "c0:01" are not distinct, while "C0:01" and
        // "C0:02" are.
        if (address.length() > 0 && secondaryAddress.length() > 0 && !address.equalsIgnoreCase(secondaryAddress)) {
            return true;
        } else return false;
    }

    public Timer getDiscoveryTimer() {
        return discoveryTimer;
    }

    public void setDiscoveryTimer(Timer discoveryTimer) {
        this.discoveryTimer = discoveryTimer;
    }

    public TimerTask getDiscoveryTask() {
        return discoveryTask;
    }

    public void setDiscoveryTask(TimerTask discoveryTask) {
        this.discoveryTask = discoveryTask;
    }

    public Timer getRefreshTimer() {
        return refreshTimer;
    }

    public void setRefreshTimer(Timer refreshTimer) {
        this.refreshTimer = refreshTimer;
    }

    public TimerTask getRefreshTask() {
        return refreshTask;
    }

    public void setRefreshTask(TimerTask refreshTask) {
        this.refreshTask = refreshTask;
    }

    public void setInterval(long interval) {
        // Both processors get the interval, but getInterval reads only the secondary one.
        primaryProcessor.setInterval(interval);
        secondaryProcessor.setInterval(interval);
    }

    public long getInterval() {
        return secondaryProcessor.getInterval();
    }

    public void setTemperature(float temperature) {
        // Both processors receive every reading. Conversion, status and startReading use only the
        // secondary processor.
        primaryProcessor.setTemperature(temperature);
        secondaryProcessor.setTemperature(temperature);
    }

    public float convertTemperature(float celsius) {
        return secondaryProcessor.convertTemperature(celsius);
    }

    public VDIType.VDI_TEMPERATURE_STATUS getTemperatureStatus() {
        return secondaryProcessor.getTemperatureStatus();
    }

    public void startReading(String address, float temperature, VDICommonBleListener listener) {
        secondaryProcessor.startReading(address, temperature, listener);
    }

    public void configure(float userCalibrationVal, long interval) {
        primaryProcessor.configure(userCalibrationVal, interval);
        secondaryProcessor.configure(userCalibrationVal, interval);
    }
}
