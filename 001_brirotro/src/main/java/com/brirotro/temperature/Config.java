/*
 * Mutable static tuning values for the estimator: thresholds and drop margin in degrees, stage
 * ends and window lengths in seconds.
 */
package com.brirotro.temperature;

public class Config {
    public static float dropMargin = 0.5f;
    public static float minTemp = 30.0f;
    public static float normalTemp = 36.0f;
    public static int stage1End = 300;
    public static int stage2End = 360;
    public static int stage3End = 720;
    public static int stage4End = 2400;
    public static int stableWindow = 180;
    public static int settleWindow = 600;
}
