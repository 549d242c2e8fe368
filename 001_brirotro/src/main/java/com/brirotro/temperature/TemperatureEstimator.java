/*
 * Turns raw readings, timed in milliseconds, into a displayed estimate and a warm-up or normal
 * status. processSample runs once per reading. It adds offset and resets below Config.minTemp, and
 * it enters warm-up either at once or after four rising readings. During warm-up it feeds
 * Predictor and picks a stage by seconds since startTime; each stage moves the previous estimate
 * toward a target. A reading that holds steady long enough overrides the stage result, and
 * convertTemperature can raise the estimate with SlopeWindow's average.
 */
package com.brirotro.temperature;

import com.brirotro.vdireader.VDICommonBleListener;
import com.brirotro.vdireader.VDIType;
import com.brirotro.vdireader.VDIType.VDI_TEMPERATURE_STATUS;

public class TemperatureEstimator {
    private float estimate;
    private float lastTemp;
    private long lastTime = 0;

    private float offset = 0.28f;

    private VDI_TEMPERATURE_STATUS status;

    private float prevEstimate = 30.0f;
    /**
     * Lowest reading plus offset seen so far, with 0 meaning none yet; reset does not clear it.
     */
    private float minTemp = 0;
    private boolean warmingUp = false;

    private SlopeWindow slopeWindow;

    /**
     * Length of the current run of readings strictly above their predecessor; an equal or lower
     * reading restarts it.
     */
    private int risingCount = 0;

    private long startTime;
    private Predictor predictor;
    private float predicted = 0;
    private boolean lowAlarmSent = false;

    private int sampleCount = 0;
    private float sampleSum = 0;
    private boolean plateauStarted = false;
    private boolean dropping = false;
    private boolean resetPending = false;
    private long rebaseTime = 0;
    private long stableStartTime;
    private boolean stableDetected = false;
    private long candidateTime = 0;
    private boolean candidateActive = false;
    private float candidateValue = 0;

    public TemperatureEstimator() {

    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public VDI_TEMPERATURE_STATUS getTemperatureStatus() {
        return status;
    }

    public float getEstimate() {
        return estimate;
    }

    /**
     * Once a reading plus offset below Config.minTemp has been seen, every later reading at or
     * above Config.minTemp goes straight to startWarmup in processSample.
     */
    private void updateMinTemp(float temp) {
        if (minTemp == 0) {
            minTemp = temp + offset;
        }

        if (temp + offset < minTemp) {
            minTemp = temp + offset;
        }

    }

    /**
     * Returns to the idle state; minTemp, risingCount and startTime are kept.
     */
    private void reset() {
        warmingUp = false;
        dropping = false;
        candidateActive = false;
        stableDetected = false;
        stableStartTime = 0;
        resetPending = false;
        rebaseTime = 0;
        sampleCount = 0;
        sampleSum = 0;
        predicted = 0;
        lowAlarmSent = false;
        plateauStarted = false;
        status = VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL;
        if (predictor != null) {
            predictor.clear();
            predictor = null;
        }
        slopeWindow = null;
    }

    private void startWarmup(float temp, long now) {
        warmingUp = true;
        startTime = now;
        setEstimateWithOffset(temp);
        status = VDI_TEMPERATURE_STATUS.TASTATUS_WARMUP;
        slopeWindow = null;
        slopeWindow = new SlopeWindow();
        predictor = null;
        predictor = new Predictor();
        predictor.add(temp, 0);
    }

    private void checkRising(float temp, long now) {
        if (temp > lastTemp) {
            risingCount++;
        } else {
            risingCount = 0;
        }

        if (predictor == null) {
            predictor = new Predictor();
        }

        // The first rise restarts the predictor history and the clock, so elapsed time counts from
        // the start of the current run; by the fourth rise in a row, warm-up begins with four
        // samples already recorded.
        if (risingCount == 1) {
            predictor.clear();
            predictor.add(temp, 0);
            startTime = now;
        } else if (risingCount > 1) {
            predictor.add(temp, (int) ((now - startTime) / 1000));
        }

        if (risingCount == 4) {
            slopeWindow = null;
            slopeWindow = new SlopeWindow();
            warmingUp = true;
        }

        if (warmingUp) {
            status = VDI_TEMPERATURE_STATUS.TASTATUS_WARMUP;
        } else {
            status = VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL;
        }
    }

    private void setEstimateWithOffset(float temp) {
        estimate = temp + offset;
    }

    private void updateAverage(long elapsed) {
        // Between 300 s and 360 s the first two predictions are averaged, so 37.0 and 37.4 give
        // 37.2. If none was taken there, each reading between 360 s and 420 s recomputes the
        // prediction.
        if (elapsed >= 300 && elapsed <= 360 && sampleCount <= 1) {
            sampleCount++;
            float prediction = (float) predictor.predict();
            sampleSum += prediction;
            predicted = sampleSum / sampleCount;
        }

        if (elapsed > 360 && elapsed <= 420 && sampleCount == 0) {
            predicted = (float) predictor.predict();
        }
    }

    /**
     * Before updateAverage replaces it, predicted only rises: it holds the highest reading plus
     * offset, at least 35.5 and at most 42.
     */
    private void clampPrediction(float temp) {
        if (predicted < temp + offset) {
            predicted = temp + offset;
        }

        if (predicted < 35.5) {
            predicted = 35.5f;
        } else if (predicted > 42.0f) {
            predicted = 42.0f;
        }
    }

    private void checkDrop(float temp, long elapsed) {
        // A fall of at least dropMargin sets dropping, which stays set until a reading rises above
        // its predecessor; between 720 s and 2400 s the fall also requests a rebase of the
        // recovery ramp.
        if (temp <= lastTemp - Config.dropMargin) {
            dropping = true;
            if (elapsed > Config.stage3End && elapsed <= Config.stage4End) {
                resetPending = true;
            }
        } else if (temp > lastTemp) {
            dropping = false;
        }
    }

    private void approachBaseline(float temp, long now) {
        status = VDI_TEMPERATURE_STATUS.TASTATUS_WARMUP;
        // Each sample closes the share of the remaining gap equal to the share of remaining time
        // used. Example: previous 33.0, last sample at 100 s, now 110 s and deadline 300 s give
        // (36 - 33) * 10 / 200 = 0.15, so the estimate becomes 33.15.
        estimate = prevEstimate + (Config.normalTemp - prevEstimate) * (now - lastTime) / (startTime + Config.stage1End * 1000 - lastTime);
        if (temp + offset >= estimate || temp + offset >= 36.0f) {
            setEstimateWithOffset(temp);
        }
    }

    /**
     * Same stepwise ramp, aimed at predicted and ending at 360 s, or at once for a reading in the
     * second after it, but never starting below normalTemp.
     */
    private void approachPredicted(float temp, long now) {
        if (prevEstimate < Config.normalTemp) {
            prevEstimate = Config.normalTemp;
        }
        status = VDI_TEMPERATURE_STATUS.TASTATUS_WARMUP;
        estimate = prevEstimate + (predicted - prevEstimate) * (now - lastTime) / (Math.max(startTime + Config.stage2End * 1000, now) - lastTime);
        if (temp + offset >= estimate) {
            setEstimateWithOffset(temp);
        }
    }

    private void converge(float temp, long now) {
        status = VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL;
        // On the first sample of this stage the estimate jumps to the reading if the reading
        // already reaches the prediction.
        if (!plateauStarted) {
            plateauStarted = true;
            if (temp + offset >= predicted) {
                setEstimateWithOffset(temp);
            }
        }

        // Within 0.3 of predicted it snaps to predicted, and further below it halves the gap: 36.0
        // toward 37.0 goes to 36.5, then 36.75, then 37.0. Further above, it drops to predicted,
        // or to the reading if the reading is higher.
        if (estimate - 0.3 <= predicted && predicted <= estimate + 0.3) {
            estimate = predicted;
        } else {
            if (estimate + 0.3 < predicted) {
                estimate += (predicted - estimate) * 0.5f;
            } else {
                if (predicted >= temp + offset) {
                    estimate = predicted;
                } else {
                    setEstimateWithOffset(temp);
                }
            }
        }
    }

    private void updateRebase(long now) {
        // rebaseTime never precedes the 720 s boundary; a pending drop moves it to now, restarting
        // the recovery ramps from this sample.
        if (rebaseTime < startTime + Config.stage3End * 1000) {
            rebaseTime = startTime + Config.stage3End * 1000;
        }
        if (resetPending) {
            resetPending = false;
            rebaseTime = now;
        }
    }

    private void trackAfterRebase(float temp, long now) {
        if (now - rebaseTime <= 180000) {
            // The fraction counts from the rebase rather than from the previous sample, as a share
            // of stableWindow.
            estimate = prevEstimate + (predicted - prevEstimate) * (now - rebaseTime) / (Config.stableWindow * 1000);
            if (temp + offset >= estimate) {
                setEstimateWithOffset(temp);
            }
        } else {
            // After 180 s the estimate moves by (reading + offset - predicted), scaled by this
            // step's share of the time left to 2400 s. It snaps to the reading when it is within
            // 0.1 of it or below it.
            estimate = prevEstimate + (temp + offset - predicted) * (now - lastTime) / (startTime + Config.stage4End * 1000 - rebaseTime - Config.stableWindow * 1000);
            if (temp + offset + 0.1 >= estimate && estimate >= temp + offset - 0.1) {
                setEstimateWithOffset(temp);
            }

            if (temp + offset >= estimate) {
                setEstimateWithOffset(temp);
            }
        }
    }

    private void approachLate(float temp, long now) {
        estimate = prevEstimate + (predicted - prevEstimate) * (now - rebaseTime) / (startTime + Config.stage4End * 1000 - rebaseTime);

        if (temp + offset >= estimate) {
            setEstimateWithOffset(temp);
        }
    }

    private void approachRecovery(float temp, long now) {
        estimate = prevEstimate + (temp + offset - predicted) * (now - lastTime) / (startTime + Config.stage4End * 1000 - rebaseTime);

        if (temp + offset + 0.1 >= estimate && estimate >= temp + offset - 0.1) {
            setEstimateWithOffset(temp);
        }

        if (temp + offset >= estimate) {
            setEstimateWithOffset(temp);
        }
    }

    private void trackRecovery(float temp, long now) {
        status = VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL;
        updateRebase(now);
        // Without a drop, rebaseTime sits exactly on the 720 s boundary and approachRecovery runs.
        // A rebase before 2220 s gets the 180 s ramp, and a later one gets the ramp to 2400 s.
        if (rebaseTime > startTime + Config.stage3End * 1000) {
            if (rebaseTime < startTime + Config.stage4End * 1000 - 180000) {
                trackAfterRebase(temp, now);
            } else {
                approachLate(temp, now);
            }
        } else {
            approachRecovery(temp, now);
        }
    }

    private void settle(float temp, long now, long elapsed) {
        status = VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL;
        // Within 0.3 of the reading, the estimate follows it. Otherwise, for 600 s after 2400 s it
        // ramps toward the reading by the share of that window elapsed; after that it takes the
        // reading.
        if (temp + offset + 0.3 >= estimate && estimate >= temp + offset - 0.3) {
            setEstimateWithOffset(temp);
        } else if (elapsed <= Config.stage4End + Config.settleWindow) {
            estimate = prevEstimate + (temp + offset - prevEstimate) * (now - (startTime + Config.stage4End * 1000)) / (Config.settleWindow * 1000);
            if (temp + offset + 0.3 >= estimate && estimate >= temp + offset - 0.3) {
                setEstimateWithOffset(temp);
            }
        } else {
            setEstimateWithOffset(temp);
        }
    }

    public void processSample(float temp, long time) {
        status = VDI_TEMPERATURE_STATUS.TASTATUS_WARMUP;
        updateMinTemp(temp);

        if (temp < Config.minTemp) {
            // Below Config.minTemp the reading is shown as it is and all warm-up state is dropped.
            reset();
            setEstimateWithOffset(temp);
        } else {
            if (!warmingUp) {
                if (minTemp < Config.minTemp) {
                    startWarmup(temp, time);
                } else {
                    checkRising(temp, time);
                    setEstimateWithOffset(temp);
                }
            } else {
                long elapsed = (time - startTime) / 1000;
                predictor.add(temp, (int) elapsed);

                updateAverage(elapsed);
                clampPrediction(temp);

                checkDrop(temp, elapsed);
                if (dropping) {
                    status = VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL;
                    setEstimateWithOffset(temp);
                } else {
                    if (elapsed < Config.stage1End) {
                        approachBaseline(temp, time);
                    } else if (elapsed >= Config.stage1End && elapsed <= Config.stage2End) {
                        approachPredicted(temp, time);
                    } else if (elapsed <= Config.stage3End && elapsed > Config.stage2End) {
                        converge(temp, time);
                    } else if (elapsed > Config.stage3End && elapsed <= Config.stage4End) {
                        trackRecovery(temp, time);
                    } else {
                        settle(temp, time, elapsed);
                    }
                }
                recordSlope(temp, elapsed);
            }

            float candidateTolerance = 0.13f;
            int minSteadySeconds = 90;

            // After 360 s the steady test tightens to 0.1 and 180 s; startTime starts at 0, so
            // before any warm-up any positive time passes this test.
            if (time - startTime > 0 && (time - startTime) / 1000 > 360) {
                candidateTolerance = 0.1f;
                minSteadySeconds = 180;
            }

            trackCandidate(temp, time, candidateTolerance, minSteadySeconds);

            applyStable(temp, time, minSteadySeconds);
        }

        prevEstimate = estimate;
        lastTemp = temp;
        lastTime = time;
    }

    private void trackCandidate(float value, long time, float candidateTolerance, int minSteadySeconds) {
        // A candidate starts only when a reading exactly repeats the previous one. It survives
        // while each reading stays within tolerance of both the previous reading and the candidate
        // value.
        if (lastTemp - candidateTolerance <= value && value <= lastTemp + candidateTolerance) {
            if (!candidateActive) {
                if (value == lastTemp) {
                    candidateActive = true;
                    candidateTime = time;
                    candidateValue = value;
                }
            } else {
                if (value > (candidateValue + candidateTolerance) || value < (candidateValue - candidateTolerance)) {
                    candidateActive = false;
                }
            }
        } else {
            candidateActive = false;
        }
        // Detection latches until reset, so from then on applyStable overrides the stage estimate
        // on every sample.
        if (candidateActive && ((time - candidateTime) / 1000 > minSteadySeconds) && !stableDetected) {
            stableDetected = true;
            stableStartTime = time;
        }
    }

    private void applyStable(float temp, long time, int minSteadySeconds) {
        if (stableDetected) {
            status = VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL;
            // The ramp toward the reading runs only while the current sample uses the late setting
            // of 180 s; otherwise the reading is used directly.
            if (time <= stableStartTime + Config.stableWindow * 1000 && minSteadySeconds != 90) {
                estimate = prevEstimate + (temp + offset - prevEstimate) * (time - stableStartTime) / (Config.stableWindow * 1000);
            } else {
                setEstimateWithOffset(temp);
            }
        }
    }

    public void checkLowTemperatureAlarm(String deviceId, float temp, VDICommonBleListener listener) {
        // Uses the raw reading. The alarm fires once, after 180 s of wall-clock time from
        // startTime, while status is normal and the reading is below 34.5; it re-arms when a
        // reading exceeds 35.5.
        if (warmingUp) {
            if (temp > 35.5) {
                lowAlarmSent = false;
            }
            if ((System.currentTimeMillis() - startTime) / 1000 > 180 && status == VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL && temp < 34.5 && !lowAlarmSent) {
                lowAlarmSent = true;
                listener.onTemperatureAbnormalStatusUpdate(deviceId, VDIType.ABNORMAL_TEMPERATURE_STATUS.ABNORMAL_LOW_TEMPERATURE);
            }
        }
    }

    /**
     * time is elapsed seconds; from minute 15 on, the window buckets the estimate and watches the
     * raw reading for falls.
     */
    private void recordSlope(float temp, long time) {
        int minutePassed = (int) (time / 60);
        if (minutePassed >= 15) {
            slopeWindow.add(estimate, minutePassed, temp);
        }
    }

    public boolean isStable() {
        if (slopeWindow == null) {
            return false;
        }
        return slopeWindow.isStable();
    }

    public float averageTemp(float temp) {
        if (slopeWindow == null) {
            return 0;
        }
        return slopeWindow.average(temp);
    }

    public float convertTemperature(float temp) {
        float finalEstimate = getEstimate();
        float adjustedTemp = 0;

        // Once the window reports stable, its average plus 0.15 can raise the result, but it never
        // lowers the estimate.
        if (isStable()) {
            adjustedTemp = (float) (averageTemp(temp) + 0.15);
        }
        if (adjustedTemp > finalEstimate) {
            finalEstimate = adjustedTemp;
        }
        return finalEstimate;

    }
}
