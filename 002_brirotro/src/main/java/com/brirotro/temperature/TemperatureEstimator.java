/*
 * Holds the per-patch state of a temperature estimator and the shared steps its subclasses
 * combine: on-body detection from four consecutive rising raw readings, tracking of the lowest
 * compensated reading, smoothing of the output toward a display value, stability detection and
 * low-temperature alarms. Outputs are built from the raw reading plus compensation. All state can
 * be written to and read back from preferences keyed by serial number plus a fixed name, so a
 * session can resume. A TemperatureWindow created at on-body detection is fed from minute 15, and
 * once its smoothing is active it can raise the reported value.
 */
package com.brirotro.temperature;

import com.brirotro.vdireader.VDICommonBleListener;
import com.brirotro.vdireader.VDIType;
import com.brirotro.vdireaderimpl.CommonFunction;

import java.util.Random;

public class TemperatureEstimator {
    /**
     * Count and sum of the early predictions that the subclass averages; reset clears both.
     */
    protected int predictCount = 0;
    protected float predictSum = 0.0f;
    protected boolean doNotUseAlgorithm = false;
    protected boolean firstStablePeriodEntered = false;
    protected boolean patchShortOffbody = false;
    protected long patchShortOnBodyTime = 0;
    protected long temperatureAlreadyStableTime;
    protected long temperatureStableStartTime = 0;
    protected boolean temperatureStable = false;
    protected float temperatureStartValue = 0.0f;
    protected boolean temperatureAlreadyStabled = false;
    /**
     * Timestamp of the first rise in the current run of rising readings; elapsed times and stage
     * boundaries are measured from it.
     */
    protected long timeStartOnBody;
    /**
     * Previous output, copied at the end of each processed sample and used as the start of the
     * next ramp; it is 30 until a sample or a restore sets it.
     */
    protected float algorithmStartValue = 30;
    /**
     * Running minimum of compensated readings; 0 means not yet set.
     */
    protected float ambientTemperature = 0.0f;
    /**
     * Length of the current run of rising raw readings; reaching 4 marks the patch as on body.
     */
    protected int continuousIncreasedCount = 0;
    /**
     * Target that the curves steer toward; it is set by the early prediction and raised on first
     * entry to the normal phase.
     */
    protected float temperaturePredictionDisplay = 0.0f;
    protected boolean patchOnbody = false;
    protected boolean temperatureAbnormal = false;
    /**
     * Added to every raw reading before it is output or compared with output values.
     */
    protected float compensation = 0.28f;
    protected VDIType.TEMPERATURE_STATUS temperatureStatus;
    protected float latestCorrectedTemperature;
    protected float latestRawTemperature;
    protected long latestUpdateTime = 0;
    /**
     * Set when adjustBodyTemperature raised a value; it stops the subclass from recomputing its
     * early display value.
     */
    protected boolean doProtection = false;
    /**
     * Early prediction result; 0 means none has been made yet.
     */
    protected float measuredTemperature = 0.0f;
    protected TemperatureWindow warmupTracker;

    /**
     * Each field is stored under the serial number plus its own key. The keys must match those in
     * restoreState, otherwise restore keeps the current field value.
     */
    public void saveState(String serialNumber) {
        CommonFunction.saveIntPreferenceValue(serialNumber + "numPredict", predictCount);
        CommonFunction.saveFloatPreferenceValue(serialNumber + "sumPredict", predictSum);
        CommonFunction.saveBooleanPreferenceValue(serialNumber + "doNotUseAlgorithm", doNotUseAlgorithm);
        CommonFunction.saveBooleanPreferenceValue(serialNumber + "firstTimeEnterPredictStablePeriod", firstStablePeriodEntered);
        CommonFunction.saveBooleanPreferenceValue(serialNumber + "patchShortOffbody", patchShortOffbody);
        CommonFunction.saveLongPreferenceValue(serialNumber + "patchShortOnBodyTime", patchShortOnBodyTime);
        CommonFunction.saveLongPreferenceValue(serialNumber + "temperatureAlreadyStableTime", temperatureAlreadyStableTime);
        CommonFunction.saveLongPreferenceValue(serialNumber + "temperatureStableStartTime", temperatureStableStartTime);
        CommonFunction.saveBooleanPreferenceValue(serialNumber + "temperatureStable", temperatureStable);
        CommonFunction.saveFloatPreferenceValue(serialNumber + "temperatureStartValue", temperatureStartValue);
        CommonFunction.saveBooleanPreferenceValue(serialNumber + "temperatureAlreadyStabled", temperatureAlreadyStabled);
        CommonFunction.saveLongPreferenceValue(serialNumber + "timeStartOnBody", timeStartOnBody);
        CommonFunction.saveFloatPreferenceValue(serialNumber + "algorithmStartValue", algorithmStartValue);
        CommonFunction.saveFloatPreferenceValue(serialNumber + "ambientTemperature", ambientTemperature);
        CommonFunction.saveIntPreferenceValue(serialNumber + "numContinuousIncreasedTemperature", continuousIncreasedCount);
        CommonFunction.saveFloatPreferenceValue(serialNumber + "temperaturePredictionDisplay", temperaturePredictionDisplay);
        CommonFunction.saveBooleanPreferenceValue(serialNumber + "patchOnbody", patchOnbody);
        CommonFunction.saveBooleanPreferenceValue(serialNumber + "mIsTemperatureAbnormal", temperatureAbnormal);
        CommonFunction.saveFloatPreferenceValue(serialNumber + "mCompensation", this.compensation);
        CommonFunction.saveFloatPreferenceValue(serialNumber + "mlatestCorrectedTemperature", latestCorrectedTemperature);
        CommonFunction.saveFloatPreferenceValue(serialNumber + "mlatestRAWTemperature", latestRawTemperature);
        CommonFunction.saveLongPreferenceValue(serialNumber + "mlatestUpdateTime", latestUpdateTime);
        CommonFunction.saveBooleanPreferenceValue(serialNumber + "doProtection", doProtection);

        if (warmupTracker != null) {
            warmupTracker.save(serialNumber);
        }
    }

    /**
     * Reads the saved value without changing the estimator, falling back to the current field.
     */
    public float getStoredLatestRawTemperature(String serialNumber) {
        return CommonFunction.getFloatPreferenceValue(serialNumber + "mlatestRAWTemperature", latestRawTemperature);
    }

    public long getStoredLatestUpdateTime(String serialNumber) {
        return CommonFunction.getLongPreferenceValue(serialNumber + "mlatestUpdateTime", latestUpdateTime);
    }

    /**
     * Current field values act as defaults for keys that were never saved. A tracker that already
     * exists is kept, not replaced by the stored one, and a stored one is loaded only for a patch
     * on body, since reset drops the tracker without clearing what was saved of it.
     */
    public void restoreState(String serialNumber) {
        predictCount = CommonFunction.getIntPreferenceValue(serialNumber + "numPredict", predictCount);
        predictSum = CommonFunction.getFloatPreferenceValue(serialNumber + "sumPredict", predictSum);
        doNotUseAlgorithm = CommonFunction.getBooleanPreferenceValue(serialNumber + "doNotUseAlgorithm", doNotUseAlgorithm);
        firstStablePeriodEntered = CommonFunction.getBooleanPreferenceValue(serialNumber + "firstTimeEnterPredictStablePeriod", firstStablePeriodEntered);
        patchShortOffbody = CommonFunction.getBooleanPreferenceValue(serialNumber + "patchShortOffbody", patchShortOffbody);
        patchShortOnBodyTime = CommonFunction.getLongPreferenceValue(serialNumber + "patchShortOnBodyTime", patchShortOnBodyTime);
        temperatureAlreadyStableTime = CommonFunction.getLongPreferenceValue(serialNumber + "temperatureAlreadyStableTime", temperatureAlreadyStableTime);
        temperatureStableStartTime = CommonFunction.getLongPreferenceValue(serialNumber + "temperatureStableStartTime", temperatureStableStartTime);
        temperatureStable = CommonFunction.getBooleanPreferenceValue(serialNumber + "temperatureStable", temperatureStable);
        temperatureStartValue = CommonFunction.getFloatPreferenceValue(serialNumber + "temperatureStartValue", temperatureStartValue);
        temperatureAlreadyStabled = CommonFunction.getBooleanPreferenceValue(serialNumber + "temperatureAlreadyStabled", temperatureAlreadyStabled);
        timeStartOnBody = CommonFunction.getLongPreferenceValue(serialNumber + "timeStartOnBody", timeStartOnBody);
        algorithmStartValue = CommonFunction.getFloatPreferenceValue(serialNumber + "algorithmStartValue", algorithmStartValue);
        ambientTemperature = CommonFunction.getFloatPreferenceValue(serialNumber + "ambientTemperature", ambientTemperature);
        continuousIncreasedCount = CommonFunction.getIntPreferenceValue(serialNumber + "numContinuousIncreasedTemperature", continuousIncreasedCount);
        temperaturePredictionDisplay = CommonFunction.getFloatPreferenceValue(serialNumber + "temperaturePredictionDisplay", temperaturePredictionDisplay);
        patchOnbody = CommonFunction.getBooleanPreferenceValue(serialNumber + "patchOnbody", patchOnbody);
        temperatureAbnormal = CommonFunction.getBooleanPreferenceValue(serialNumber + "mIsTemperatureAbnormal", temperatureAbnormal);
        this.compensation = CommonFunction.getFloatPreferenceValue(serialNumber + "mCompensation", this.compensation);
        latestCorrectedTemperature = CommonFunction.getFloatPreferenceValue(serialNumber + "mlatestCorrectedTemperature", latestCorrectedTemperature);
        latestRawTemperature = CommonFunction.getFloatPreferenceValue(serialNumber + "mlatestRAWTemperature", latestRawTemperature);
        latestUpdateTime = CommonFunction.getLongPreferenceValue(serialNumber + "mlatestUpdateTime", latestUpdateTime);
        doProtection = CommonFunction.getBooleanPreferenceValue(serialNumber + "doProtection", doProtection);

        if (warmupTracker == null && patchOnbody) {
            warmupTracker = new TemperatureWindow();
            warmupTracker.load(serialNumber);
        }
    }

    public void setLatestUpdateTime(long time) {
        this.latestUpdateTime = time;
    }

    public long getLatestUpdateTime() {
        return this.latestUpdateTime;
    }

    public void setCompensation(float value) {
        this.compensation = value;
    }

    public float getCompensation() {
        return this.compensation;
    }

    public VDIType.TEMPERATURE_STATUS getTemperatureStatus() {
        return this.temperatureStatus;
    }

    protected float getLatestCorrectedTemperature() {
        return this.latestCorrectedTemperature;
    }

    protected void updateAmbientTemperature(float rawTemp) {
        // 0 is treated as unset, so the first reading seeds the minimum; after that only lower
        // compensated readings replace it.
        if (ambientTemperature == 0) {
            ambientTemperature = rawTemp + this.compensation;
        }

        if (rawTemp + this.compensation < ambientTemperature) {
            ambientTemperature = rawTemp + this.compensation;
        }
    }

    protected void updateLatestCorrectedTemperature(float rawTemp) {
        this.latestCorrectedTemperature = rawTemp + this.compensation;
    }

    /**
     * Clears on-body, prediction, stability and alarm state and sets status to NORMAL. It keeps
     * the timing fields, the previous output, the ambient minimum and compensation, and it drops
     * the warmup tracker instead of clearing it.
     */
    protected void reset() {
        patchOnbody = false;
        doNotUseAlgorithm = false;
        temperatureStable = false;
        temperatureAlreadyStabled = false;
        temperatureAlreadyStableTime = 0;
        patchShortOffbody = false;
        patchShortOnBodyTime = 0;
        predictCount = 0;
        predictSum = 0.0f;
        temperaturePredictionDisplay = 0.0f;
        temperatureAbnormal = false;
        firstStablePeriodEntered = false;
        temperatureStatus = VDIType.TEMPERATURE_STATUS.NORMAL;
        warmupTracker = null;
        continuousIncreasedCount = 0;
        doProtection = false;
        measuredTemperature = 0.0f;
    }

    protected void updateWarmupDetection(float rawTemp, long timestamp) {
        // An equal or lower reading ends the run. For example, after 30.0 the readings 30.4, 30.9,
        // 31.2 and 31.5 give counts 1 to 4: the first sets timeStartOnBody and the fourth marks
        // the patch on body. Further rises only raise the count, so a run creates the tracker
        // once.
        if (rawTemp > latestRawTemperature) {
            continuousIncreasedCount = continuousIncreasedCount + 1;
        } else {
            continuousIncreasedCount = 0;
        }

        if (continuousIncreasedCount == 1) {
            timeStartOnBody = timestamp;
        }

        if (continuousIncreasedCount == 4) {
            warmupTracker = null;
            warmupTracker = new TemperatureWindow();
            patchOnbody = true;
        }

        if (patchOnbody) {
            temperatureStatus = VDIType.TEMPERATURE_STATUS.WARMUP;
        } else {
            temperatureStatus = VDIType.TEMPERATURE_STATUS.NORMAL;
        }

        updateLatestCorrectedTemperature(rawTemp);
    }

    protected void updateWarmupDetectionWithoutCorrection(float rawTemp, long timestamp) {
        // Same detection without setting the output; the caller does that.
        if (rawTemp > latestRawTemperature) {
            continuousIncreasedCount = continuousIncreasedCount + 1;
        } else {
            continuousIncreasedCount = 0;
        }

        if (continuousIncreasedCount == 1) {
            timeStartOnBody = timestamp;
        }

        if (continuousIncreasedCount == 4) {
            warmupTracker = null;
            warmupTracker = new TemperatureWindow();
            patchOnbody = true;
        }

        if (patchOnbody) {
            temperatureStatus = VDIType.TEMPERATURE_STATUS.WARMUP;
        } else {
            temperatureStatus = VDIType.TEMPERATURE_STATUS.NORMAL;
        }
    }

    // Raises low predictions by a step that shrinks as the value approaches 36.45
    protected float adjustBodyTemperature(float baseTemp) {
        float temperatureToAdjust = baseTemp;
        // Below 35.9 the value is replaced by a random start in [35.9, 36.0), which always gets
        // the 0.25 step and ends in [36.15, 36.25). For example, 36.3 becomes 36.45, while 36.5 is
        // returned unchanged and leaves doProtection as it was.
        if (baseTemp < 35.9) {
            temperatureToAdjust = generateStartTemperature();
        }
        if (temperatureToAdjust <= 36.45) {
            if (temperatureToAdjust <= 36.15) {
                temperatureToAdjust += 0.25;
            } else if (temperatureToAdjust <= 36.25) {
                temperatureToAdjust += 0.2;
            } else if (temperatureToAdjust <= 36.35) {
                temperatureToAdjust += 0.15;
            } else if (temperatureToAdjust <= 36.45) {
                temperatureToAdjust += 0.10;
            }
            doProtection = true;
        }
        return temperatureToAdjust;
    }

    protected void updateNormalPhase(float rawTemp, long timestamp) {
        temperatureStatus = VDIType.TEMPERATURE_STATUS.NORMAL;

        // On the first call only, the display value is raised to the live compensated reading if
        // that is higher.
        if (!firstStablePeriodEntered) {
            firstStablePeriodEntered = true;
            if (rawTemp + this.compensation >= temperaturePredictionDisplay) {
                temperaturePredictionDisplay = rawTemp + this.compensation;
            }
        }

        // Within 0.3 of the display value, the output jumps to it plus a random offset in [-0.05,
        // 0.05). More than 0.3 below it, the output closes half the gap, so 35.8 toward 36.5 gives
        // 36.15. More than 0.3 above it, the output drops to the display value only if the live
        // reading is not above that value; otherwise the last step decides.
        if (latestCorrectedTemperature - 0.3 <= temperaturePredictionDisplay && temperaturePredictionDisplay <= latestCorrectedTemperature + 0.3) {
            latestCorrectedTemperature = temperaturePredictionDisplay + generateRandomOffset();
        } else if (latestCorrectedTemperature + 0.3 < temperaturePredictionDisplay) {
            latestCorrectedTemperature += (temperaturePredictionDisplay - latestCorrectedTemperature) * 0.5f;
        } else if (temperaturePredictionDisplay >= rawTemp + this.compensation) {
            latestCorrectedTemperature = temperaturePredictionDisplay + generateRandomOffset();
        }

        if (rawTemp + this.compensation > temperaturePredictionDisplay) {
            latestCorrectedTemperature = rawTemp + this.compensation;
        }
    }

    protected void updateStableDetection(float rawTemp, long timestamp, float threshold, int stabilityDuration) {
        // A reading within the threshold of the previous raw reading keeps a run alive, but only
        // an exact repeat starts one, recording its time and value. Drifting beyond the threshold
        // from that start value, or jumping beyond it from the previous reading, ends the run.
        if (latestRawTemperature - threshold <= rawTemp && rawTemp <= latestRawTemperature + threshold) {
            if (!temperatureStable) {
                if (rawTemp == latestRawTemperature) {
                    temperatureStable = true;
                    temperatureStableStartTime = timestamp;
                    temperatureStartValue = rawTemp;
                }
            } else {
                if (rawTemp > temperatureStartValue + threshold || rawTemp < temperatureStartValue - threshold) {
                    temperatureStable = false;
                }
            }
        } else {
            temperatureStable = false;
        }

        // Seconds come from integer division, so with 180 the run must last at least 181 s. The
        // first qualifying time is kept until the flag is cleared.
        if (temperatureStable && (timestamp - temperatureStableStartTime) / 1000L > stabilityDuration) {
            if (temperatureAlreadyStabled == false) {
                temperatureAlreadyStabled = true;
                temperatureAlreadyStableTime = timestamp;
            }
        }
    }

    /**
     * Compares wall-clock time with timeStartOnBody, so sample timestamps are taken as epoch
     * milliseconds. A last value above 36.2 re-arms the alarm. After 180 s on body, a
     * NORMAL-status value under 35.0 raises LOW_TEMPERATURE. Between 480 and 780 s, a raw reading
     * at or below 33.0 with a last value at or below 36.2 raises LOW_TEMPERATURE_WARMUP. Each
     * alarm fires once until re-armed.
     */
    public void checkLowTemperatureAlarm(String serialNumber, float lastTemperature, VDICommonBleListener listener) {
        if (patchOnbody) {
            if (lastTemperature > 36.2) {
                temperatureAbnormal = false;
            }
            long elapsedBodyTime = (System.currentTimeMillis() - timeStartOnBody) / 1000L;
            if (elapsedBodyTime > 180) {
                if (temperatureStatus == VDIType.TEMPERATURE_STATUS.NORMAL && lastTemperature < 35.0f && !temperatureAbnormal) {
                    temperatureAbnormal = true;
                    // With a null listener the flag is still set, which also blocks the warmup
                    // alarm until re-armed.
                    if (listener != null) {
                        listener.onTemperatureAbnormalStatusUpdate(serialNumber, VDIType.ABNORMAL_TEMPERATURE_STATUS.LOW_TEMPERATURE);
                        return;
                    }
                }
                if (elapsedBodyTime >= 480 && elapsedBodyTime < 780) {
                    if (latestRawTemperature <= 33.0f && lastTemperature <= 36.2 && !temperatureAbnormal) {
                        temperatureAbnormal = true;
                        if (listener != null) {
                            listener.onTemperatureAbnormalStatusUpdate(serialNumber, VDIType.ABNORMAL_TEMPERATURE_STATUS.LOW_TEMPERATURE_WARMUP);
                        }
                    }
                }
            }
        }
    }

    protected void feedWarmupTracker(float rawTemp, long timestampSeconds) {
        // The argument is elapsed seconds since on body, as the subclass passes it; minutes below
        // 15 are not recorded.
        int elapsedMinutes = (int) (timestampSeconds / 60);
        if (elapsedMinutes >= 15) {
            warmupTracker.addSample(latestCorrectedTemperature, elapsedMinutes, rawTemp);
        }
    }

    protected boolean isWarmupTrackerReady() {
        if (warmupTracker == null) {
            return false;
        }
        return warmupTracker.isSmoothingActive();
    }

    protected float getWarmupTrackerPrediction(float rawTemp) {
        if (warmupTracker == null) {
            return 0.0f;
        }
        return warmupTracker.getAverageTemperature(rawTemp);
    }

    /**
     * Reports the larger of the latest output and the tracker average plus 0.15. The tracker value
     * counts only once its smoothing is active; otherwise the latest output is returned.
     */
    public float getPredictedTemperature(float rawTemp) {
        float predicted = getLatestCorrectedTemperature();
        float warmupPrediction = 0.0f;

        if (isWarmupTrackerReady()) {
            warmupPrediction = (float) (getWarmupTrackerPrediction(rawTemp) + 0.15);
        }

        if (warmupPrediction > predicted) {
            predicted = warmupPrediction;
        }

        return predicted;
    }

    protected float generateStartTemperature() {
        // Uniform in [35.9, 36.0), from a new Random built on each call.
        return new Random().nextFloat() / 10.0f + 35.9f;
    }

    protected float generateRandomOffset() {
        // Uniform in [-0.05, 0.05).
        return new Random().nextFloat() / 10.0f - 0.05f;
    }
}
