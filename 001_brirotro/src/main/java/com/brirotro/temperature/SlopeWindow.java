/*
 * Keeps per-minute sums and counts of fed values for up to 60 minutes and watches raw readings for
 * a fall. Slot 0 is the current minute and higher slots are older ones. When the minute advances
 * by k, add shifts the slots up by k and clears the new ones. lows and highs track the current and
 * two previous minutes, and a fall past small thresholds latches stable.
 */
package com.brirotro.temperature;

public class SlopeWindow {

    private float[] sums = new float[60];
    private int[] counts = new int[60];
    /**
     * A minute below lastMinute matches neither branch of add, so that sample is dropped.
     */
    private int lastMinute = 15;
    private int size = 0;
    private float[] lows = new float[3];
    private float[] highs = new float[3];
    boolean stable = false;

    public void add(float temp, int minute, float actualTemp) {
        if (minute == lastMinute) {
            sums[0] = sums[0] + temp;
            counts[0] = counts[0] + 1;
            if (lows[0] == 0) {
                lows[0] = actualTemp;
                highs[0] = actualTemp;
            }
            // A reading at least 0.125 below this minute's high latches stable; nothing in the
            // class clears it.
            if (highs[0] - actualTemp >= 0.125) {
                stable = true;
            }
            if (actualTemp < lows[0]) {
                lows[0] = actualTemp;
            } else {
                // Any reading that is not a new low replaces the high: low 36.0, high 36.5, then
                // 36.2 leaves the high at 36.2.
                highs[0] = actualTemp;
            }

        } else if (minute > lastMinute) {
            int iMinute = minute - lastMinute;

            if (lows[0] == 0) {
                lows[0] = actualTemp;
                highs[0] = actualTemp;
            }
            if (highs[0] - actualTemp >= 0.125) {
                stable = true;
            }

            // A one-minute gap rotates the triples; a two-minute gap leaves the skipped minute as
            // 0, meaning unset, and longer gaps clear both older entries.
            if (iMinute == 1) {
                lows[2] = lows[1];
                lows[1] = lows[0];
                lows[0] = actualTemp;

                highs[2] = highs[1];
                highs[1] = highs[0];
                highs[0] = actualTemp;
            } else if (iMinute == 2) {
                lows[2] = lows[0];
                lows[1] = 0;
                lows[0] = actualTemp;

                highs[2] = highs[0];
                highs[1] = 0;
                highs[0] = actualTemp;
            } else {
                lows[2] = 0;
                lows[1] = 0;
                lows[0] = actualTemp;

                highs[2] = 0;
                highs[1] = 0;
                highs[0] = actualTemp;
            }
            // Example: size 58 with gap 3 overflows, so slots 0..56 move to 3..59 and the old
            // slots 57 and 58 are lost; a gap above 59 clears everything.
            if ((size + iMinute) > 59) {
                int moved = 59 - iMinute;
                if (moved >= 0) {
                    for (int j = moved; j > -1; j--) {
                        sums[j + iMinute] = sums[j];
                        counts[j + iMinute] = counts[j];
                    }
                    for (int j = 0; j < iMinute; j++) {
                        sums[j] = 0;
                        counts[j] = 0;
                    }
                } else {
                    for (int j = 0; j < 60; j++) {
                        sums[j] = 0;
                        counts[j] = 0;
                    }
                }
                sums[0] = sums[0] + temp;
                counts[0] = counts[0] + 1;
                size = 59;
                lastMinute = minute;
            } else {
                // size 2 with gap 1 moves slots 0..2 to 1..3 and clears slot 0 for the new minute.
                for (int j = size; j > -1; j--) {
                    sums[j + iMinute] = sums[j];
                    counts[j + iMinute] = counts[j];
                }
                for (int j = 0; j < iMinute; j++) {
                    sums[j] = 0;
                    counts[j] = 0;
                }
                sums[0] = sums[0] + temp;
                counts[0] = counts[0] + 1;
                size += iMinute;
                lastMinute = minute;
            }
        }
    }

    public boolean isStable() {
        if (stable) {
            return true;
        }
        // Also stable when the previous minute's high is at least 0.0625 above the current low.
        if (lows[0] != 0 && highs[1] != 0 && (highs[1] - lows[0]) >= 0.0625) {
            stable = true;
        }

        if (lows[0] != 0 && lows[1] != 0 && lows[2] != 0 && (highs[1] - lows[0]) > 0.0625 && (highs[2] - lows[1]) > 0.0625) {
            stable = true;
        }
        return stable;
    }

    /**
     * Hotter values average over fewer recent minutes: 30 from 37, 40 from 36, else 60, counting
     * the current partial minute; the mean is per sample, not per minute.
     */
    public float average(float temp) {
        if (temp >= 37.0f) {
            return averageOver(30);
        } else if (temp >= 36.0f) {
            return averageOver(40);
        } else {
            return averageOver(60);
        }
    }

    private float averageOver(int upto) {
        if (upto <= 0 || upto > 60) return 0;
        float sum = 0;
        int len = 0;
        for (int i = 0; i < upto; i++) {
            sum = sum + sums[i];
            len = len + counts[i];
        }
        return len == 0 ? 0 : (sum / len);
    }
}
