/*
 * Feeds the same timed samples to a TemperaturePredictor and a HistoryTemperatureEstimator and
 * checks that each warm-up ramp ends with its displayed value equal to its corrected value. Sample
 * times are chosen just before and just after each ramp end, 420 s for the history estimator and
 * 480 s for the predictor. A second test checks that TemperatureWindow keeps a minute's highest
 * reading for its drop check.
 */
package com.brirotro.temperature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rules inside the V200 estimators that a wrong step would break without failing a whole job. */
public class WarmupRulesTest {
    /**
     * A base of 1e9 ms keeps every sample time positive, including the one at -30 s.
     */
    private static final long T0 = 1_000_000_000L;
    private final TemperaturePredictor predictor = new TemperaturePredictor();
    private final HistoryTemperatureEstimator history = new HistoryTemperatureEstimator();

    private void feed(double seconds, float raw) {
        // Fractional seconds are rounded to milliseconds: 417.5 gives T0 + 417,500.
        long time = T0 + Math.round(seconds * 1000);
        predictor.processTemperature(raw, time);
        history.processSample(raw, time);
    }

    @Test
    public void warmupRampsLandOnTheDisplayedPredictionForASampleJustPastTheirEnd() {
        float[] rises = {25f, 31f, 32f, 32.5f, 32.8f};
        for (int i = 0; i < rises.length; i++) {
            // The rises fall at -30, 0, 30, 60 and 90 s.
            feed(i * 30 - 30, rises[i]);
        }
        for (int s = 120; s <= 390; s += 30) {
            // Climbs from 33.4 at 120 s to 34.75 at 390 s.
            feed(s, 32.8f + s / 200f);
        }
        // These two samples are 3 s apart and straddle 420 s.
        feed(417.5, 34.9f);
        feed(420.5, 34.95f); // the history estimator's ramp ends at 420 s
        assertEquals(history.temperaturePredictionDisplay, history.latestCorrectedTemperature, 1e-4);
        feed(450, 35f);
        feed(477.5, 35.05f);
        feed(480.5, 35.1f); // the predictor's ramp ends at 480 s
        assertEquals(predictor.temperaturePredictionDisplay, predictor.latestCorrectedTemperature, 1e-4);
    }

    @Test
    public void aMinuteKeepsItsHighestReadingForTheDropCheck() {
        TemperatureWindow window = new TemperatureWindow();
        // Three samples share the value 15 and the fourth uses 16; the expectation depends on the
        // 36.5 from the second sample being kept over the later lower values.
        window.addSample(36.3f, 15, 36f);
        window.addSample(36.8f, 15, 36.5f);
        window.addSample(36.7f, 15, 36.4375f); // between the minute's low and high
        window.addSample(36.7f, 16, 36.4375f);
        assertTrue(window.isSmoothingActive()); // 36.5 then 36.4375 is a drop of 1/16
    }
}
