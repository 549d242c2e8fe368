/*
 * Temperatures here are in degrees Celsius. The four stage ends rise from 360 s to 2400 s, so the
 * stages last 6, 1, 6 and 27 minutes.
 */
package com.brirotro.temperature;

/**
 * Settings shared by the estimators. Stage ends and windows are seconds after on-body detection;
 * these mutable statics apply to every estimator.
 */
public class TemperatureConfig {
    public static float offbodyDropThreshold = 0.5f;
    public static float minValidTemperature = 30f;
    public static float minStartValue = 36f;
    public static int warmupStageOneEnd = 360;
    public static int warmupStageTwoEnd = 420;
    public static int warmupStageThreeEnd = 780;
    public static int warmupStageFourEnd = 2400;
    /**
     * BleDeviceTest waits this long (2100 + 180 s) after a brief off-body reading before it
     * expects raw plus compensation.
     */
    public static int recoverySeconds = 180;
    public static int finalSeconds = 600;
}
