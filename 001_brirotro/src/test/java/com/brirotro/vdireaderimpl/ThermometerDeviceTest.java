package com.brirotro.vdireaderimpl;

import static com.brirotro.vdireader.VDIType.VDI_TEMPERATURE_STATUS.TASTATUS_NORMAL;
import static com.brirotro.vdireader.VDIType.VDI_TEMPERATURE_STATUS.TASTATUS_WARMUP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The estimation that the reader runs through a ThermometerDevice for each accepted reading. */
public class ThermometerDeviceTest {
    private static final String NAME = "B05/00000123";
    private static final long T0 = System.currentTimeMillis() - 3_600_000L;
    private final ThermometerDevice device = new ThermometerDevice("", NAME, 0);
    private final RecordingListener listener = new RecordingListener();

    private float read(int seconds, float raw) {
        device.recordSample(raw, T0 + seconds * 1000L);
        float temperature = device.convertTemperature(raw);
        device.checkLowTemperatureAlarm(NAME, temperature, listener);
        return temperature;
    }

    @Test
    public void outsideWarmupReportsRawPlusOffsetAndMovesTheAnchor() {
        assertEquals(36.28f, read(0, 36.0f), 1e-4);
        assertEquals(TASTATUS_NORMAL, device.getTemperatureStatus());
        device.setOffset(0.5f);
        assertEquals(35.5f, read(30, 35.0f), 1e-4);
        assertEquals(T0 + 30_000L, device.getLastUpdate());
        assertEquals(25.5f, read(60, 25.0f), 1e-4);
        // Having once been below the minimum, the next warm reading starts warm-up at once.
        read(90, 33.0f);
        assertEquals(TASTATUS_WARMUP, device.getTemperatureStatus());
    }

    @Test
    public void warmupFollowsItsStagesAndSettlesOnRawPlusOffset() {
        float[] rises = {32.0f, 32.5f, 33.0f, 33.5f};
        for (int i = 0; i < rises.length; i++) {
            read(i * 30, rises[i]);
        }
        assertEquals(TASTATUS_WARMUP, device.getTemperatureStatus());
        // Stage one ramps from the last estimate toward 36 by 300 s.
        assertEquals(33.78f + (36f - 33.78f) * 30 / 210, read(120, 33.6f), 1e-3);
        for (int s = 150; s <= 3300; s += 30) {
            float raw = 33.6f + 3.0f * (1 - (float) Math.exp(-(s - 120) / 600.0));
            float temperature = read(s, raw);
            assertTrue(s + " s", temperature >= raw + 0.28f - 1e-4);
            if (s <= 360) {
                assertEquals(s + " s", TASTATUS_WARMUP, device.getTemperatureStatus());
            } else {
                assertEquals(s + " s", TASTATUS_NORMAL, device.getTemperatureStatus());
            }
            if (s > 360 && s <= 720) {
                assertTrue(s + " s", temperature >= 35.5f && temperature <= 42f);
            }
            if (s > 3000) {
                assertEquals(s + " s", raw + 0.28f, temperature, 1e-4);
            }
        }
        assertTrue(listener.calls.isEmpty());
    }

    @Test
    public void theRampToThePredictionLandsOnItForAReadingJustPastItsEnd() {
        float[] rises = {32.0f, 32.5f, 33.0f, 33.5f};
        for (int i = 0; i < rises.length; i++) {
            read(i * 30, rises[i]);
        }
        for (int s = 120; s <= 345; s += 15) {
            read(s, 33.5f + s / 300f);
        }
        device.recordSample(34.7f, T0 + 360_500L); // the ramp ends at 360 s
        float landed = device.convertTemperature(34.7f);
        assertEquals(landed, read(390, 34.8f), 1e-4); // from 360 s on, the prediction is shown
    }

    @Test
    public void lowTemperatureAlarmIsSentOncePerDip() {
        float[] rises = {32.0f, 32.5f, 33.0f, 33.5f, 34.0f};
        for (int i = 0; i < rises.length; i++) {
            read(i * 30, rises[i]);
        }
        read(210, 33.0f);
        read(240, 32.9f);
        read(270, 36.0f);
        read(300, 33.0f);
        assertEquals(List.of("abnormal " + NAME + " ABNORMAL_LOW_TEMPERATURE",
                "abnormal " + NAME + " ABNORMAL_LOW_TEMPERATURE"), listener.calls);
    }
}
