/*
 * Runs BleDevice's estimation on Robolectric preferences, feeding timed samples through the same
 * order of calls the reader uses. It checks the warm-up stages and settling, recovery after a
 * short off-body reading, the restore rules for a new BleDevice with the same serial, and that
 * each low-temperature alarm is sent once. Expected values are raw plus 0.28, the offset these
 * checks rely on.
 */
package com.brirotro.vdireaderimpl;

import static com.brirotro.vdireader.VDIType.TEMPERATURE_STATUS.NORMAL;
import static com.brirotro.vdireader.VDIType.TEMPERATURE_STATUS.WARMUP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The estimation that the reader runs through a BleDevice for each accepted reading. */
@RunWith(RobolectricTestRunner.class)
public class BleDeviceTest {
    private static final String SN = "B05.00000123";
    private static final String MAC = "00:11:22:33:AA:BB";
    private long start;
    private BleDevice device;
    private final RecordingListener listener = new RecordingListener();

    @Before
    public void setUp() {
        // The estimators save and restore through CommonFunction, so the preferences must be set
        // before the first BleDevice records a sample.
        CommonFunction.setApplicationSharedPreference(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        device = new BleDevice(MAC, SN, 0);
    }

    /**
     * Follows processAdvertisement's order, recordSample then the estimate from the uncompensated
     * raw value, and adds the alarm check that processAdvertisement leaves out.
     */
    private float read(BleDevice device, int seconds, float raw) {
        device.recordSample(raw, start + seconds * 1000L);
        float temperature = device.getPredictedTemperature(raw);
        device.checkLowTemperatureAlarm(SN, temperature, listener);
        return temperature;
    }

    /** A cold patch put on: four rises from 30 s on start warm-up, timed from the first rise. */
    private void putOn(long startMillis) {
        start = startMillis;
        float[] readings = {25f, 31f, 32f, 32.5f, 32.8f};
        for (int i = 0; i < readings.length; i++) {
            // The readings fall at -30, 0, 30, 60 and 90 s after start.
            read(device, i * 30 - 30, readings[i]);
        }
        assertEquals(WARMUP, device.getTempStatus());
    }

    @Test
    public void warmupFollowsItsStagesAndSettlesOnRawPlusCompensation() {
        // Starting 7,200,000 ms ago keeps even the 3300 s sample 3,900 s in the past.
        putOn(System.currentTimeMillis() - 7_200_000L);
        for (int s = 120; s <= 3300; s += 30) {
            // Example: at 690 s, exp(-1) ≈ 0.368, so raw ≈ 32.8 + 3.5 × 0.632 ≈ 35.01; at 3300 s
            // it is about 36.28.
            float raw = 32.8f + 3.5f * (1 - (float) Math.exp(-(s - 90) / 600.0));
            float temperature = read(device, s, raw);
            assertTrue(s + " s", temperature >= raw + 0.28f - 0.05f);
            // 420 s is warmupStageTwoEnd; warm-up is expected up to that sample and normal after
            // it.
            assertEquals(s + " s", s <= 420 ? WARMUP : NORMAL, device.getTempStatus());
            // By then the estimate must equal raw + 0.28 within 1e-4.
            if (s > 3000) {
                assertEquals(s + " s", raw + 0.28f, temperature, 1e-4);
            }
        }
        assertTrue(listener.calls.isEmpty());
    }

    @Test
    public void aShortOffBodyLateInWarmupEndsOnTheLiveReading() {
        putOn(System.currentTimeMillis() - 7_200_000L);
        for (int s = 120; s <= 2040; s += 30) {
            read(device, s, 32.8f + 3.5f * (1 - (float) Math.exp(-(s - 90) / 600.0)));
        }
        read(device, 2070, 35f); // off body for a moment
        for (int s = 2100; s <= 2400; s += 30) {
            float temperature = read(device, s, 37f);
            // Beyond 2280 s, which is 2100 plus recoverySeconds, the estimate is the live 37 plus
            // 0.28.
            if (s > 2100 + 180) {
                assertEquals(s + " s", 37.28f, temperature, 1e-4);
            }
        }
    }

    @Test
    public void aPatchPutOnAgainDoesNotBringBackItsOldSmoothing() {
        putOn(System.currentTimeMillis() - 7_200_000L);
        for (int s = 120; s <= 1500; s += 30) {
            // s % 60 is 0 or 30, so readings alternate between 37.5 and 37.25.
            read(device, s, 37.5f - (s % 60) / 120f); // 0.25 lower every other reading
        }
        read(device, 1530, 25f); // taken off
        read(device, 1560, 34f);
        read(device, 1590, 34f);
        // The new device restores the saved state, because 34 and 34.1 are above 33 and the gap is
        // 30 s. The expected 34.38 = 34.1 + 0.28 shows that no old smoothing came back.
        device = new BleDevice(MAC, SN, 0); // the app starts again
        assertEquals(34.38f, read(device, 1620, 34.1f), 1e-4);
    }

    @Test
    public void lowTemperatureAlarmsAreSentOnceEach() {
        // Starts 600,000 ms ago, a shorter lead than the other tests use.
        putOn(System.currentTimeMillis() - 600_000L);
        read(device, 120, 32.9f);
        assertEquals(List.of("abnormal " + SN + " LOW_TEMPERATURE_WARMUP"), listener.calls);
        read(device, 150, 32.3f);
        read(device, 180, 32.9f);
        assertEquals(1, listener.calls.size());

        // The alarm is checked with SN, not this device's serial, so the recorded calls still name
        // SN.
        device = new BleDevice(MAC, "C01.00000001", 0);
        putOn(System.currentTimeMillis() - 7_200_000L);
        read(device, 120, 33.0f);
        read(device, 150, 32.0f);
        read(device, 180, 31.8f);
        read(device, 210, 37.0f);
        read(device, 240, 32.0f);
        // This run, with a return to 37.0 between low readings, adds two LOW_TEMPERATURE calls to
        // the earlier warm-up call.
        assertEquals(List.of("abnormal " + SN + " LOW_TEMPERATURE_WARMUP", "abnormal " + SN + " LOW_TEMPERATURE",
                "abnormal " + SN + " LOW_TEMPERATURE"), listener.calls);
    }

    @Test
    public void stateIsRestoredByANewDeviceWithinAnHourAboveThirtyThreeDegrees() {
        putOn(System.currentTimeMillis() - 7_200_000L);
        read(device, 120, 33.5f);
        // The next read is 30 s after the saved 33.5 and both values are above 33, so the state is
        // restored and warm-up continues.
        device = new BleDevice(MAC, SN, 0);
        read(device, 150, 33.6f);
        assertEquals(WARMUP, device.getTempStatus());

        device = new BleDevice(MAC, SN, 0);
        // The gap from the saved 150 s reading is exactly 3,600,000 ms, which is not below the
        // limit, so nothing is restored and the fresh estimators report NORMAL.
        read(device, 150 + 3600, 33.7f);
        assertEquals(NORMAL, device.getTempStatus());
    }
}
