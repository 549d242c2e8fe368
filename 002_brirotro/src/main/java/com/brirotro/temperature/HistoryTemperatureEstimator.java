/*
 * Turns timed raw readings into a corrected output temperature, adding a sample-history prediction
 * to the base estimator's on-body detection and stability logic. processSample drives everything.
 * Before the patch is judged on body, rising readings are also stored in a
 * TemperatureSampleHistory at seconds since the first rise. Afterwards each reading is stored, an
 * early prediction is formed, and the output follows a curve chosen by elapsed time. The output,
 * raw reading and timestamp saved at the end of each call seed the next call's ramps, so samples
 * must arrive in time order.
 */
package com.brirotro.temperature;

import com.brirotro.vdireader.VDIType;

public class HistoryTemperatureEstimator extends TemperatureEstimator {
    private TemperatureSampleHistory predictionHistory;

    @Override
    public void saveState(String serialNumber) {
        super.saveState(serialNumber);
        if (predictionHistory != null) {
            predictionHistory.saveState(serialNumber);
        }
    }

    @Override
    public void restoreState(String serialNumber) {
        super.restoreState(serialNumber);
        if (predictionHistory == null) {
            predictionHistory = new TemperatureSampleHistory();
            predictionHistory.loadState(serialNumber);
        }
    }

    @Override
    protected void reset() {
        super.reset();
        if (predictionHistory != null) {
            predictionHistory.clear();
            predictionHistory = null;
        }
    }

    @Override
    protected void updateWarmupDetection(float rawTemp, long timestamp) {
        super.updateWarmupDetection(rawTemp, timestamp);
        // Relies on the count and timeStartOnBody that the base method has just set. The first
        // rise clears the history and stores this reading at time 0, and later rises are stored at
        // whole seconds since then. A reading that does not rise resets the count and stores
        // nothing.
        if (predictionHistory == null) {
            predictionHistory = new TemperatureSampleHistory();
        }

        if (continuousIncreasedCount == 1) {
            predictionHistory.clear();
            predictionHistory.addSample(rawTemp + this.compensation, 0);
        } else if (continuousIncreasedCount > 1) {
            predictionHistory.addSample(rawTemp + this.compensation, (int) ((timestamp - timeStartOnBody) / 1000L));
        }
    }

    @Override
    protected void updateWarmupDetectionWithoutCorrection(float rawTemp, long timestamp) {
        super.updateWarmupDetectionWithoutCorrection(rawTemp, timestamp);
        if (predictionHistory == null) {
            predictionHistory = new TemperatureSampleHistory();
        }

        if (continuousIncreasedCount == 1) {
            predictionHistory.clear();
            predictionHistory.addSample(rawTemp + this.compensation, 0);
        } else if (continuousIncreasedCount > 1) {
            predictionHistory.addSample(rawTemp + this.compensation, (int) ((timestamp - timeStartOnBody) / 1000L));
        }
    }

    /**
     * Averages up to four predictions made between 360 and 420 s; for example 36.2 then 36.4 give
     * a sum of 72.6 over a count of 2, which is 36.3. If none landed there, each sample from 420
     * to 480 s replaces measuredTemperature with a single prediction, because predictCount stays
     * 0.
     */
    private void updateAverageTemperature(long elapsedSeconds) {
        if (elapsedSeconds >= 360 && elapsedSeconds <= 420 && predictCount <= 3) {
            predictCount++;
            float predictedTemp = (float) predictionHistory.predictNextTemperature();
            predictSum += predictedTemp;
            measuredTemperature = predictSum / predictCount;
        }

        if (elapsedSeconds > 420 && elapsedSeconds <= 480 && predictCount == 0) {
            measuredTemperature = (float) predictionHistory.predictNextTemperature();
        }
    }

    private void applyInitialPrediction(long elapsedSeconds, float rawTemp) {
        // Skipped once adjustBodyTemperature has set doProtection, so a display value that was
        // raised is kept.
        if (elapsedSeconds < 360 || doProtection) {
            return;
        }

        if (elapsedSeconds >= 360 && elapsedSeconds <= 480) {
            // Below 35.0, which includes the 0 left when no prediction was made, the raw reading
            // plus 1.25 is used instead. Otherwise the measured value is used, capped at 42.0.
            if (measuredTemperature < 35.0f) {
                temperaturePredictionDisplay = rawTemp + 1.25f;
            } else {
                temperaturePredictionDisplay = measuredTemperature;
                if (temperaturePredictionDisplay > 42.0f) {
                    temperaturePredictionDisplay = 42.0f;
                }
            }

            temperaturePredictionDisplay = adjustBodyTemperature(temperaturePredictionDisplay);
        }

        if (elapsedSeconds > 480 && measuredTemperature == 0.0f) {
            measuredTemperature = (float) predictionHistory.predictNextTemperature();
            temperaturePredictionDisplay = measuredTemperature;

            if (temperaturePredictionDisplay > 42.0f) {
                temperaturePredictionDisplay = 42.0f;
            }

            temperaturePredictionDisplay = adjustBodyTemperature(temperaturePredictionDisplay);
        }
    }

    private void updateProtectionFlag(float rawTemp, long elapsedSeconds) {
        // A drop of at least offbodyDropThreshold from the previous raw reading makes the output
        // follow raw plus compensation. Any rise ends this, and a smaller drop keeps the current
        // state. In stage four the drop also flags a short off-body, which updateStableStartTime
        // later turns into a new restart time.
        if (rawTemp <= latestRawTemperature - TemperatureConfig.offbodyDropThreshold) {
            doNotUseAlgorithm = true;
            if (elapsedSeconds > TemperatureConfig.warmupStageThreeEnd && elapsedSeconds <= TemperatureConfig.warmupStageFourEnd) {
                patchShortOffbody = true;
            }
        } else if (rawTemp > latestRawTemperature) {
            doNotUseAlgorithm = false;
        }
    }

    private void applyEarlyWarmupCurve(float rawTemp, long timestamp) {
        temperatureStatus = VDIType.TEMPERATURE_STATUS.WARMUP;
        latestCorrectedTemperature = (float) predictionHistory.predictNextTemperature();
        if (rawTemp + this.compensation >= latestCorrectedTemperature) {
            updateLatestCorrectedTemperature(rawTemp);
        }
    }

    private void applyLinearWarmupCurve(float rawTemp, long timestamp) {
        if (algorithmStartValue < TemperatureConfig.minStartValue) {
            algorithmStartValue = TemperatureConfig.minStartValue;
        }

        temperatureStatus = VDIType.TEMPERATURE_STATUS.WARMUP;
        // Linear ramp from the previous output to the display value, reaching it at stage-two end,
        // or at once for a sample in the second after it. For example, start 34.0, display 36.5,
        // halfway in time gives 35.25. The live corrected reading is a floor.
        latestCorrectedTemperature = algorithmStartValue + (temperaturePredictionDisplay - algorithmStartValue) * (timestamp - latestUpdateTime) / (Math.max(timeStartOnBody + TemperatureConfig.warmupStageTwoEnd * 1000, timestamp) - latestUpdateTime);
        if (rawTemp + this.compensation >= latestCorrectedTemperature) {
            updateLatestCorrectedTemperature(rawTemp);
        }
    }

    @Override
    protected void updateNormalPhase(float rawTemp, long timestamp) {
        super.updateNormalPhase(rawTemp, timestamp);
    }

    private void updateStableStartTime(long timestamp) {
        if (patchShortOnBodyTime < timeStartOnBody + TemperatureConfig.warmupStageThreeEnd * 1000) {
            patchShortOnBodyTime = timeStartOnBody + TemperatureConfig.warmupStageThreeEnd * 1000;
        }

        // The flag is consumed, so the restart moves only once for each off-body.
        if (patchShortOffbody) {
            patchShortOffbody = false;
            patchShortOnBodyTime = timestamp;
        }
    }

    private void applyStablePeriodCurve(float rawTemp, long timestamp) {
        // For 180 s after the restart, the output closes the share (time since
        // restart)/recoverySeconds of the gap to the display value, never going below raw plus
        // compensation. Afterwards each call closes (time since last sample)/span of the gap to
        // the live value; for example, 10 s steps over a 400 s span close 1/40 each time. It snaps
        // to the live value once it is no more than 0.05 above it.
        if (timestamp - patchShortOnBodyTime <= 180 * 1000) {
            latestCorrectedTemperature = algorithmStartValue + (temperaturePredictionDisplay - algorithmStartValue) * (timestamp - patchShortOnBodyTime) / (TemperatureConfig.recoverySeconds * 1000);
            if (rawTemp + this.compensation >= latestCorrectedTemperature) {
                updateLatestCorrectedTemperature(rawTemp);
            }
        } else {
            latestCorrectedTemperature = algorithmStartValue + (rawTemp + this.compensation - algorithmStartValue) * (timestamp - latestUpdateTime) / (timeStartOnBody + TemperatureConfig.warmupStageFourEnd * 1000 - patchShortOnBodyTime - TemperatureConfig.recoverySeconds * 1000);
            if (rawTemp + this.compensation + 0.05 >= latestCorrectedTemperature) {
                latestCorrectedTemperature = rawTemp + this.compensation;
            }
        }
    }

    private void applyStableWarmupCurve(float rawTemp, long timestamp) {
        // The share reaches 1 at stage-four end, so the output arrives at the display value then.
        latestCorrectedTemperature = algorithmStartValue + (temperaturePredictionDisplay - algorithmStartValue) * (timestamp - patchShortOnBodyTime) / (timeStartOnBody + TemperatureConfig.warmupStageFourEnd * 1000 - patchShortOnBodyTime);
        if (rawTemp + this.compensation >= latestCorrectedTemperature) {
            updateLatestCorrectedTemperature(rawTemp);
        }
    }

    private void applyRecoveryCurve(float rawTemp, long timestamp) {
        // Uses the same step-wise approach to the live value as the second part of the stable
        // period, over the span from the restart to stage-four end.
        latestCorrectedTemperature = algorithmStartValue + (rawTemp + this.compensation - algorithmStartValue) * (timestamp - latestUpdateTime) / (timeStartOnBody + TemperatureConfig.warmupStageFourEnd * 1000 - patchShortOnBodyTime);
        if (rawTemp + this.compensation + 0.05 >= latestCorrectedTemperature) {
            latestCorrectedTemperature = rawTemp + this.compensation;
        }
    }

    private void applyLongWarmupPhase(float rawTemp, long timestamp) {
        temperatureStatus = VDIType.TEMPERATURE_STATUS.NORMAL;
        updateStableStartTime(timestamp);

        // A restart after stage-three end means a short off-body happened. A restart leaving more
        // than 180 s before stage-four end gets the two-part curve; a later one gets only the ramp
        // to the display value.
        if (patchShortOnBodyTime > timeStartOnBody + TemperatureConfig.warmupStageThreeEnd * 1000) {
            if (patchShortOnBodyTime < timeStartOnBody + TemperatureConfig.warmupStageFourEnd * 1000 - 180 * 1000) {
                applyStablePeriodCurve(rawTemp, timestamp);
            } else {
                applyStableWarmupCurve(rawTemp, timestamp);
            }
        } else {
            applyRecoveryCurve(rawTemp, timestamp);
        }
    }

    private void applyTransitionCurve(float rawTemp, long timestamp, long elapsedSeconds) {
        temperatureStatus = VDIType.TEMPERATURE_STATUS.NORMAL;

        // An output within 0.30 of raw plus compensation follows it. Otherwise, for finalSeconds
        // after stage-four end, the output closes the share (time since stage-four
        // end)/finalSeconds of the gap, landing halfway at the window's midpoint, and snaps once
        // within 0.30. After the window it follows the live value.
        if (rawTemp + this.compensation + 0.30 >= latestCorrectedTemperature && latestCorrectedTemperature >= rawTemp + this.compensation - 0.30) {
            updateLatestCorrectedTemperature(rawTemp);
        } else if (elapsedSeconds <= TemperatureConfig.warmupStageFourEnd + TemperatureConfig.finalSeconds) {
            latestCorrectedTemperature = algorithmStartValue + (rawTemp + this.compensation - algorithmStartValue) * (timestamp - (timeStartOnBody + TemperatureConfig.warmupStageFourEnd * 1000)) / (TemperatureConfig.finalSeconds * 1000);
            if (rawTemp + this.compensation + 0.30 >= latestCorrectedTemperature && latestCorrectedTemperature >= rawTemp + this.compensation - 0.30) {
                updateLatestCorrectedTemperature(rawTemp);
            }
        } else {
            updateLatestCorrectedTemperature(rawTemp);
        }
    }

    public void processSample(float rawTemp, long timestamp) {
        temperatureStatus = VDIType.TEMPERATURE_STATUS.WARMUP;
        updateAmbientTemperature(rawTemp);

        // A reading below minValidTemperature ends any on-body session, and the output becomes raw
        // plus compensation.
        if (rawTemp < TemperatureConfig.minValidTemperature) {
            reset();
            updateLatestCorrectedTemperature(rawTemp);
        } else {
            if (!patchOnbody) {
                // An ambient minimum below minValidTemperature picks the variant that sets the
                // output itself; the other variant is followed by setting it here. Either way the
                // output is raw plus compensation until the patch is judged on body.
                if (ambientTemperature < TemperatureConfig.minValidTemperature) {
                    updateWarmupDetection(rawTemp, timestamp);
                } else {
                    updateWarmupDetectionWithoutCorrection(rawTemp, timestamp);
                    updateLatestCorrectedTemperature(rawTemp);
                }
            } else {
                long elapsedSeconds = (timestamp - timeStartOnBody) / 1000L;
                predictionHistory.addSample(rawTemp + this.compensation, (int) elapsedSeconds);

                // Order matters here. The sample is stored before any prediction,
                // measuredTemperature is set before applyInitialPrediction reads it, and
                // doNotUseAlgorithm is decided before a curve is chosen.
                updateAverageTemperature(elapsedSeconds);
                applyInitialPrediction(elapsedSeconds, rawTemp);
                updateProtectionFlag(rawTemp, elapsedSeconds);

                if (doNotUseAlgorithm) {
                    temperatureStatus = VDIType.TEMPERATURE_STATUS.NORMAL;
                    updateLatestCorrectedTemperature(rawTemp);
                } else if (elapsedSeconds < TemperatureConfig.warmupStageOneEnd) {
                    applyEarlyWarmupCurve(rawTemp, timestamp);
                } else if (elapsedSeconds >= TemperatureConfig.warmupStageOneEnd && elapsedSeconds <= TemperatureConfig.warmupStageTwoEnd) {
                    applyLinearWarmupCurve(rawTemp, timestamp);
                } else if (elapsedSeconds <= TemperatureConfig.warmupStageThreeEnd && elapsedSeconds > TemperatureConfig.warmupStageTwoEnd) {
                    updateNormalPhase(rawTemp, timestamp);
                } else if (elapsedSeconds > TemperatureConfig.warmupStageThreeEnd && elapsedSeconds <= TemperatureConfig.warmupStageFourEnd) {
                    applyLongWarmupPhase(rawTemp, timestamp);
                } else {
                    applyTransitionCurve(rawTemp, timestamp, elapsedSeconds);
                }

                feedWarmupTracker(rawTemp, elapsedSeconds);
            }

            float stableTemperatureThreshold = 0.1f;
            int stableDuration = 180;

            updateStableDetection(rawTemp, timestamp, stableTemperatureThreshold, stableDuration);

            // Stability first reached more than 540 s after on-body detection is dropped, so
            // applyAbnormalRecovery does not act on it.
            if (temperatureAlreadyStabled && patchOnbody && ((temperatureAlreadyStableTime - timeStartOnBody) / 1000L) > 9 * 60) {
                temperatureAlreadyStabled = false;
                temperatureStable = false;
            }

            applyAbnormalRecovery(rawTemp, timestamp, stableDuration);
        }

        // These become the previous output, raw reading and time for the next call's ramps and
        // comparisons.
        algorithmStartValue = latestCorrectedTemperature;
        latestRawTemperature = rawTemp;
        latestUpdateTime = timestamp;
    }

    private void applyAbnormalRecovery(float rawTemp, long timestamp, int stableDuration) {
        // Once stability is reached, this overrides the curve chosen above. The output ramps from
        // the previous output toward the live value over recoverySeconds after stability, then
        // follows it.
        if (temperatureAlreadyStabled) {
            temperatureStatus = VDIType.TEMPERATURE_STATUS.NORMAL;
            if (timestamp <= temperatureAlreadyStableTime + TemperatureConfig.recoverySeconds * 1000 && stableDuration != 90) {
                latestCorrectedTemperature = algorithmStartValue + (rawTemp + this.compensation - algorithmStartValue) * (timestamp - temperatureAlreadyStableTime) / (TemperatureConfig.recoverySeconds * 1000);
            } else {
                updateLatestCorrectedTemperature(rawTemp);
            }
        }
    }
}
