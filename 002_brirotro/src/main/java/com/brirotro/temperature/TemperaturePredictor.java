package com.brirotro.temperature;

import com.brirotro.vdireader.VDIType;
import com.brirotro.vdireaderimpl.CommonFunction;

/**
 * Adds to TemperatureEstimator a prediction from readings 420 to 540 s after on-body detection,
 * plus a time-phased ramp of the corrected output. The phase limits are seconds after
 * timeStartOnBody and are public and mutable.
 */
public class TemperaturePredictor extends TemperatureEstimator {
  public static int warmupEndSeconds = 420;
  public static int warmupHighEndSeconds = 480;
  public static int smoothEndSeconds = 780;
  private float fourFiveMinTemp = 0;
  private int  fourFiveCount = 0;
  private float  fourFiveSum = 0;
  
  @Override
  public void saveState(String uniqueId) {
    super.saveState(uniqueId);
    CommonFunction.saveFloatPreferenceValue(uniqueId + "temperatureFourFiveMin", fourFiveMinTemp);
    CommonFunction.saveIntPreferenceValue(uniqueId + "numFourFiveTemp", fourFiveCount);
    CommonFunction.saveFloatPreferenceValue(uniqueId + "sumFourFiveTemp", fourFiveSum);
    // The smoothed prediction is saved so a restored session keeps it.
    CommonFunction.saveFloatPreferenceValue(uniqueId + "temperaturePrediction", measuredTemperature);
  }

  @Override
  public void restoreState(String uniqueId) {
    super.restoreState(uniqueId);
    fourFiveMinTemp = CommonFunction.getFloatPreferenceValue(uniqueId + "temperatureFourFiveMin", fourFiveMinTemp);
    fourFiveCount = CommonFunction.getIntPreferenceValue(uniqueId + "numFourFiveTemp", fourFiveCount);
    fourFiveSum = CommonFunction.getFloatPreferenceValue(uniqueId + "sumFourFiveTemp", fourFiveSum);
    measuredTemperature = CommonFunction.getFloatPreferenceValue(uniqueId + "temperaturePrediction", measuredTemperature);
  }

  /**
   Reset data members
   */
  @Override
  protected void reset() {
    super.reset();
    fourFiveMinTemp = 0;
    fourFiveCount = 0;
    fourFiveSum = 0;
  }
  
  @Override
  protected void updateWarmupDetection(float rawTemp, long currentTimeInMills) {
    super.updateWarmupDetection(rawTemp, currentTimeInMills);
  }
  
  @Override
  protected void updateWarmupDetectionWithoutCorrection(float temperature, long currentTimeInMills) {
    super.updateWarmupDetectionWithoutCorrection(temperature, currentTimeInMills);
  }
  
	/**
	 * Running mean of raw readings from 235 to 310 s inclusive. It stays 0 if no reading lands
	 * there, and 0 matches none of the offset bands in updateSmoothedTemp.
	 */
	private void accumulateFourFiveTemp(long timeElapsedSeconds, float rawTemp) {
		if (timeElapsedSeconds >= 235 && timeElapsedSeconds <= 310) {
			fourFiveCount++;
			fourFiveSum = fourFiveSum + rawTemp;
			fourFiveMinTemp = fourFiveSum / fourFiveCount;
		}
	}

  private void updateSmoothedTemp(long timeElapsedSeconds, float rawTemp) {
    if (timeElapsedSeconds >= 420 && timeElapsedSeconds <= 540) {
      predictCount++;
      // Exponential approach towards body temperature from the ambient temperature
      float exp_t_tau = (float) Math.exp(-timeElapsedSeconds / 189.0);
      float cur = (rawTemp + compensation - ambientTemperature * exp_t_tau) / (1 - exp_t_tau);

      // The bands are disjoint, so at most one offset applies. Ambient outside 10 to 30, or an
      // early mean outside 31 to 34.5, adds nothing.
      if (ambientTemperature >= 10.0f && ambientTemperature < 20.0f) {
        if (fourFiveMinTemp <= 32.5 && fourFiveMinTemp > 32.0f ) {
          cur += 0.4;
        }
        else if (fourFiveMinTemp <= 32.0f && fourFiveMinTemp >= 31.0f ) {
          cur += 0.7;
        }
      }
      else if (ambientTemperature >= 20.0f && ambientTemperature <= 30.0f) {
        if (fourFiveMinTemp <= 34.0f && fourFiveMinTemp > 33.5 ) {
          cur += 0.7;
        }
        else if (fourFiveMinTemp <= 33.5 && fourFiveMinTemp > 33.0f ) {
            cur += 1.2;
        }
        else if (fourFiveMinTemp <= 33.0f && fourFiveMinTemp >= 31.0f ) {
          cur += 1.7;
        }
        else if (fourFiveMinTemp <= 34.5 && fourFiveMinTemp > 34.0f ) {
          cur += 0.4;
        }
      }
      // measuredTemperature is the running mean of every cur in the window, not the latest one.
      predictSum += cur;
      measuredTemperature = predictSum / predictCount;
    } 
  }

  /**
   Update the displayed prediction temperature from the smoothed prediction
   */
  private void updateTargetTemp(long timeElapsedSeconds, float rawTemp) {
    // Nothing changes before 420 s or while doProtection is set.
    if (timeElapsedSeconds >= 420 && !doProtection) {
      if (timeElapsedSeconds >= 420 && timeElapsedSeconds <= 540) {
        // Below 35 the prediction is not shown; the raw reading plus 1.25 is used instead.
        if (measuredTemperature < 35)   {
            if (timeElapsedSeconds >= 420 && timeElapsedSeconds <= 540) {
                temperaturePredictionDisplay = rawTemp + 1.25f;
            }
        }
        else {
            temperaturePredictionDisplay = measuredTemperature;
            if (temperaturePredictionDisplay > 42) temperaturePredictionDisplay = 42;
        }
        temperaturePredictionDisplay = adjustBodyTemperature(temperaturePredictionDisplay);
      }
    
      // If no reading landed in 420 to 540 s, one prediction is made afterwards as if at 420 s.
      // latestRawTemperature still holds the previous call's reading here. Raising predictCount
      // makes measuredTemperature nonzero, so this does not repeat unless the result is exactly 0.
      if (timeElapsedSeconds > 540 && measuredTemperature == 0) {
        updateSmoothedTemp(420, latestRawTemperature);
        temperaturePredictionDisplay = measuredTemperature;
        if (temperaturePredictionDisplay > 42) temperaturePredictionDisplay = 42;
        temperaturePredictionDisplay = adjustBodyTemperature(temperaturePredictionDisplay);
      }
 
    } else {
        return;
    }
  }
  
  @Override
  protected void updateNormalPhase(float rawTemp, long currentTimeInMills) {
    super.updateNormalPhase(rawTemp, currentTimeInMills);
  }

  private void adjustTrendAfterReset(float curTemp, long currentTime, int stableDuration, float compensationOnBody) {
    if (temperatureAlreadyStabled) {
      temperatureStatus = VDIType.TEMPERATURE_STATUS.NORMAL;
      if (currentTime <= temperatureAlreadyStableTime + TemperatureConfig.recoverySeconds * 1000 && stableDuration != 90) {
        // Each call moves the previous output toward the reading plus compensation by the fraction
        // of recoverySeconds elapsed since stability; after that span the target is used directly.
        latestCorrectedTemperature  =  algorithmStartValue + ((curTemp + compensationOnBody)-algorithmStartValue) * (currentTime - temperatureAlreadyStableTime) / (TemperatureConfig.recoverySeconds * 1000);
      } else {
        latestCorrectedTemperature  = curTemp + compensationOnBody;
      }
    }
  }

  private void updateStatusFlags(long timeElapsedSeconds, float rawTemp) {
    // A drop of at least offbodyDropThreshold from the previous raw reading bypasses the
    // algorithm until a reading rises above its predecessor. Equal readings keep the current
    // state.
    if (rawTemp <= latestRawTemperature - TemperatureConfig.offbodyDropThreshold) {
      doNotUseAlgorithm = true;
      // Between 780 s and warmupStageFourEnd the drop also counts as a short off-body, which
      // restarts the trend timer in updateTimerStart.
      if (timeElapsedSeconds > smoothEndSeconds && timeElapsedSeconds <= TemperatureConfig.warmupStageFourEnd) {
          patchShortOffbody = true;
      }
    } else if (rawTemp > latestRawTemperature) {
        doNotUseAlgorithm = false;
    }
  }

  private void updateWarmupTrend(float curTemp, long currentTime) {
    // After 240 s a reading of 32 or less is taken as off-body and becomes the ambient
    // temperature.
    if ((currentTime - timeStartOnBody) / 1000 >= 240 && curTemp <= 32) {
      patchOnbody = false;
      ambientTemperature = curTemp;
    }
    temperatureStatus = VDIType.TEMPERATURE_STATUS.WARMUP;
    
    float targetTemp = TemperatureConfig.minStartValue;
    
    // Each call covers the share of the remaining gap that this sample interval is of the time
    // left until 420 s, so the ramp lands on the target then whatever the spacing. Example: output
    // 33.0, target 2.0 higher, 60 s left, next sample 15 s later gives 33.5.
    latestCorrectedTemperature = algorithmStartValue + (targetTemp - algorithmStartValue) * (currentTime - latestUpdateTime) / (timeStartOnBody + warmupEndSeconds * 1000 - latestUpdateTime);
    // Once the reading plus compensation reaches the ramp, updateLatestCorrectedTemperature sets
    // the output instead.
    if (curTemp + compensation >= latestCorrectedTemperature) {
      updateLatestCorrectedTemperature(curTemp);
    }
  }

  private void updateHighWarmupTrend(float rawTemp, long currentTime) {
    // The ramp from 420 to 480 s never starts below the warm-up target.
    if (algorithmStartValue < TemperatureConfig.minStartValue) {
      algorithmStartValue = TemperatureConfig.minStartValue;
    }
    temperatureStatus = VDIType.TEMPERATURE_STATUS.WARMUP;
    
    // Same remaining-gap ramp, ending at the displayed prediction at 480 s, or at once for a
    // sample in the second after it.
    latestCorrectedTemperature = algorithmStartValue + (temperaturePredictionDisplay - algorithmStartValue) * (currentTime - latestUpdateTime) / (Math.max(timeStartOnBody + warmupHighEndSeconds * 1000, currentTime) - latestUpdateTime);
    if (rawTemp + compensation >= latestCorrectedTemperature) {
      updateLatestCorrectedTemperature(rawTemp);
    }
  }

  private void updateTimerStart(long currentTime) {
    // The trend timer never starts before 780 s; a short off-body moves it to the current time.
    if (patchShortOnBodyTime < timeStartOnBody + smoothEndSeconds * 1000) {
      patchShortOnBodyTime = timeStartOnBody + smoothEndSeconds * 1000;
    }
    if (patchShortOffbody) {
      patchShortOffbody = false;
      patchShortOnBodyTime = currentTime;
    }
  }

  private void adjustTrendShort(float curTemp, long currentTime, float compensationOnBody) {
    // For 3 minutes after a restart the output ramps toward the displayed prediction by the
    // fraction of recoverySeconds elapsed, but never below the reading plus compensation.
    if (currentTime - patchShortOnBodyTime <= 3 * 60 * 1000) {
      latestCorrectedTemperature = algorithmStartValue + (temperaturePredictionDisplay - algorithmStartValue) * (currentTime - patchShortOnBodyTime) / (TemperatureConfig.recoverySeconds * 1000);
      if (curTemp + compensationOnBody >= latestCorrectedTemperature) {
        latestCorrectedTemperature = curTemp + compensationOnBody;
      }
    } else {
      latestCorrectedTemperature = algorithmStartValue + (curTemp + compensationOnBody - algorithmStartValue) * (currentTime - latestUpdateTime) / (timeStartOnBody + TemperatureConfig.warmupStageFourEnd * 1000 - patchShortOnBodyTime - TemperatureConfig.recoverySeconds * 1000);
      // Once the ramp is no more than 0.05 above the reading plus compensation, the output snaps
      // to it.
      if (curTemp+compensationOnBody + 0.05 >= latestCorrectedTemperature) {
        latestCorrectedTemperature = curTemp + compensationOnBody;
      }
    }
  }

  private void adjustTrendLong(float curTemp, long currentTime, float compensationOnBody) {
    latestCorrectedTemperature = algorithmStartValue + (temperaturePredictionDisplay - algorithmStartValue) * (currentTime - patchShortOnBodyTime) / (timeStartOnBody + TemperatureConfig.warmupStageFourEnd * 1000 - patchShortOnBodyTime);
    if (curTemp + compensationOnBody >= latestCorrectedTemperature) {
      latestCorrectedTemperature = curTemp + compensationOnBody;
    }
  }
  
  private void adjustTrendFinal(float curTemp, long currentTime, float compensationOnBody) {
    // In this branch patchShortOnBodyTime is exactly 780 s after on-body, so the denominator is
    // the fixed span from 780 s to warmupStageFourEnd.
    latestCorrectedTemperature = algorithmStartValue + ((curTemp + compensationOnBody) - algorithmStartValue) * (currentTime - latestUpdateTime) / (timeStartOnBody + TemperatureConfig.warmupStageFourEnd * 1000 - patchShortOnBodyTime);
    if (curTemp+compensationOnBody + 0.05 >= latestCorrectedTemperature) {
      latestCorrectedTemperature = curTemp + compensationOnBody;
    }
  }

  private void adjustTrendNormal(float curTemp, long currentTime, float compensationOnBody) {
    temperatureStatus = VDIType.TEMPERATURE_STATUS.NORMAL;
    updateTimerStart(currentTime);

    // Only a short off-body puts the timer strictly after 780 s. A restart more than 3 minutes
    // before warmupStageFourEnd uses the short ramp; a later one uses the long ramp.
    if (patchShortOnBodyTime > timeStartOnBody + smoothEndSeconds * 1000) {
      if (patchShortOnBodyTime < timeStartOnBody + TemperatureConfig.warmupStageFourEnd * 1000 - 3 * 60 * 1000) {
        adjustTrendShort(curTemp, currentTime,compensationOnBody);
      } else {
        adjustTrendLong(curTemp, currentTime, compensationOnBody);
      }
    } else {
      adjustTrendFinal(curTemp, currentTime, compensationOnBody);
    }
  }

  private void settleTemperature(float rawTemp, long currentTime, long timeElapsedSeconds, float compensationOnBody) {
    temperatureStatus = VDIType.TEMPERATURE_STATUS.NORMAL;

    // Within 0.3 either way of the reading plus compensation, the output takes it directly.
    // Otherwise it ramps over finalSeconds after warmupStageFourEnd, and after that the reading is
    // used outright.
    if (rawTemp + compensationOnBody + 0.3>= latestCorrectedTemperature && latestCorrectedTemperature >= rawTemp + compensationOnBody - 0.3) {
      latestCorrectedTemperature = rawTemp + compensationOnBody;
    } else {
      if (timeElapsedSeconds <= TemperatureConfig.warmupStageFourEnd + TemperatureConfig.finalSeconds) {
        latestCorrectedTemperature = algorithmStartValue + (rawTemp + compensationOnBody - algorithmStartValue) * (currentTime - (timeStartOnBody + TemperatureConfig.warmupStageFourEnd * 1000)) / (TemperatureConfig.finalSeconds * 1000);
        if (rawTemp+compensationOnBody + 0.3 >= latestCorrectedTemperature && latestCorrectedTemperature >= rawTemp + compensationOnBody - 0.3) {
          latestCorrectedTemperature = rawTemp + compensationOnBody;
        }
      } else {
        latestCorrectedTemperature = rawTemp + compensationOnBody;
      }
    }
  }

  /**
   Process new temperature based on current system status and operation
   */
  public void processTemperature(float rawTempToUse, long currentTimeInMills) {
    // Set the default temperature status
    temperatureStatus = VDIType.TEMPERATURE_STATUS.WARMUP;
    // Captured on entry so every phase in this call applies the same compensation.
    float compensationOnBody = compensation;

    // Update the new data
    updateAmbientTemperature(rawTempToUse);

    // A reading below the minimum clears all state and passes the reading through.
    if (rawTempToUse < TemperatureConfig.minValidTemperature) {
      reset();
      updateLatestCorrectedTemperature(rawTempToUse);
    } else {
      if (!patchOnbody) { // On body is not detected or detected later
        if (ambientTemperature < 30) { // Enable algorithm (in warm-up phase)
          updateWarmupDetection(rawTempToUse, currentTimeInMills);
        }
        else {
          updateWarmupDetectionWithoutCorrection(rawTempToUse, currentTimeInMills);
          updateLatestCorrectedTemperature(rawTempToUse);
        }
      } else { // Apply algorithm after on body is detected
        // Truncated to whole seconds. The steps below run in order: the 235 to 310 s mean feeds
        // the prediction, and the prediction feeds the display update.
        long timeElapsedSeconds= (currentTimeInMills - timeStartOnBody) / 1000;
  
        // Accumulate four or five minute avg
        accumulateFourFiveTemp(timeElapsedSeconds, rawTempToUse);
        
        // Update smoothed temperature (between 7 and 9 minutes)
        updateSmoothedTemp(timeElapsedSeconds, rawTempToUse);
  
        // Update target temperature
        updateTargetTemp(timeElapsedSeconds, rawTempToUse);
  
        // Update status based on the elapsed time
        updateStatusFlags(timeElapsedSeconds, rawTempToUse);

        // doNotUseAlgorithm is set when the raw temperature drops sharply
        if (doNotUseAlgorithm) {
            // Phases by elapsed seconds: below 420 warm-up, 420 to 480 high warm-up, up to 780 the
            // estimator's normal phase, up to warmupStageFourEnd the trend ramps, then settling. A
            // sharp drop overrides them all.
            temperatureStatus = VDIType.TEMPERATURE_STATUS.NORMAL;
            updateLatestCorrectedTemperature(rawTempToUse);
        } else if (timeElapsedSeconds < warmupEndSeconds) {
            updateWarmupTrend(rawTempToUse, currentTimeInMills);
        } else if (timeElapsedSeconds >= warmupEndSeconds && timeElapsedSeconds <= warmupHighEndSeconds) {
            updateHighWarmupTrend(rawTempToUse, currentTimeInMills);
        } else if (timeElapsedSeconds <= smoothEndSeconds && timeElapsedSeconds > warmupHighEndSeconds) {
            updateNormalPhase(rawTempToUse, currentTimeInMills);
        } else if (timeElapsedSeconds > smoothEndSeconds && timeElapsedSeconds <= TemperatureConfig.warmupStageFourEnd) {
            adjustTrendNormal(rawTempToUse, currentTimeInMills, compensationOnBody);
        } else {
            settleTemperature(rawTempToUse, currentTimeInMills, timeElapsedSeconds, compensationOnBody);
        }
        
        feedWarmupTracker(rawTempToUse, timeElapsedSeconds);
      }
      
      float assumeStableTempChange = 0.1f;
      int assumeStableTime = 180;
      updateStableDetection(rawTempToUse, currentTimeInMills, assumeStableTempChange, assumeStableTime);
      if (temperatureAlreadyStabled && patchOnbody) {
        // Stability first reached more than 9 minutes after on-body is discarded, so
        // adjustTrendAfterReset then leaves the phase result alone.
        if (((temperatureAlreadyStableTime - timeStartOnBody)/1000) > 9 * 60) {
          temperatureAlreadyStabled = false;
          temperatureStable = false;
        }
      }
    
      adjustTrendAfterReset(rawTempToUse, currentTimeInMills, assumeStableTime, compensationOnBody);
      
    }
    
    // Every ramp starts from the last output. latestRawTemperature and latestUpdateTime are
    // updated last, so all steps above compare against the previous sample.
    algorithmStartValue = latestCorrectedTemperature;
    latestRawTemperature = rawTempToUse;
    latestUpdateTime = currentTimeInMills;
  }
}
