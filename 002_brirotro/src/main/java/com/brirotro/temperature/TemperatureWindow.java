/*
 * Keeps a rolling hour of per-minute temperature buckets, plus the raw low and high readings of
 * the latest three minutes, and uses them to report a sample-weighted average and a latching
 * smoothing flag. addSample feeds both structures. Samples in the current minute accumulate in
 * slot 0. A later minute shifts older buckets toward slot 59 and rolls the three-minute extremes.
 * isSmoothingActive and getAverageTemperature read that state, though isSmoothingActive may also
 * set the flag. save and load persist all of it under keys prefixed by the same id, storing the
 * arrays as comma-joined strings.
 */
package com.brirotro.temperature;

import com.brirotro.vdireaderimpl.CommonFunction;

public class TemperatureWindow {
    /**
     * Slot 0 holds the sum for the minute in latestTimeStamp, and slot k the minute k minutes
     * earlier; counts pair slot by slot, so a slot's mean is sum over count.
     */
    private float[] minTemperatureSums = new float[60]; // 60 minute or 1 hr
    private int[] minTemperatureCounts = new int[60]; // 60 minute or 1 hr
    /**
     * Minute of slot 0; addSample ignores any sample with a smaller stamp, so a first sample
     * stamped below 15 is dropped.
     */
    private int latestTimeStamp = 15;
    /**
     * Highest slot holding shifted data; a shift moves only slots 0 to index, and this value stops
     * at 59.
     */
    private int index = 0; // 0 ~ 59 for temperature time stamp
    /**
     * Entries 1 and 2 hold the previous two minutes; zero marks a minute with no samples.
     */
    private float[] latestThreeMinLowRawTemperature = new float[3]; // [0] min value within the last minute
    private float[] latestThreeMinHighRawTemperature = new float[3]; // [0] high value within the last minute
    /**
     * Once set true, no method here clears it except load restoring a saved false.
     */
    boolean useSmoothWindow = false;

    public void save(String uniqueId){
        CommonFunction.saveStringPreferenceValue(uniqueId + "mtemperatureMinValueList", floatsToString(minTemperatureSums));
        CommonFunction.saveStringPreferenceValue(uniqueId + "mtemperatureMinCountList", intsToString(minTemperatureCounts));
        CommonFunction.saveIntPreferenceValue(uniqueId + "mLatestTimeStamp", latestTimeStamp);
        CommonFunction.saveIntPreferenceValue(uniqueId + "mIndex", index);
        CommonFunction.saveStringPreferenceValue(uniqueId + "mLatestThreeMinLowRawTemperature", floatsToString(latestThreeMinLowRawTemperature));
        CommonFunction.saveStringPreferenceValue(uniqueId + "mLatestThreeMinHighRawTemperature", floatsToString(latestThreeMinHighRawTemperature));
        CommonFunction.saveBooleanPreferenceValue(uniqueId + "mUseSmoothWindow", useSmoothWindow);
    }
    
    /**
     * Arrays are rebuilt from the saved strings and come back all zero when a key is missing,
     * whereas the int and boolean fields fall back to their current values.
     */
    public void load(String uniqueId) {
        minTemperatureSums = parseFloats(CommonFunction.getStringPreferenceValue(uniqueId + "mtemperatureMinValueList", ""), 60);
        minTemperatureCounts = parseInts(CommonFunction.getStringPreferenceValue(uniqueId + "mtemperatureMinCountList", ""), 60);
        latestTimeStamp = CommonFunction.getIntPreferenceValue(uniqueId + "mLatestTimeStamp", latestTimeStamp);
        index = CommonFunction.getIntPreferenceValue(uniqueId + "mIndex", index);
        latestThreeMinLowRawTemperature = parseFloats(CommonFunction.getStringPreferenceValue(uniqueId + "mLatestThreeMinLowRawTemperature", ""), 3);
        latestThreeMinHighRawTemperature = parseFloats(CommonFunction.getStringPreferenceValue(uniqueId + "mLatestThreeMinHighRawTemperature", ""), 3);
        useSmoothWindow = CommonFunction.getBooleanPreferenceValue(uniqueId + "mUseSmoothWindow", useSmoothWindow);
    }
    
    public void addSample(float temperature, int timeStamp, float rawTemperature) {
        if (timeStamp == latestTimeStamp) {
            minTemperatureSums[0] += temperature;
            minTemperatureCounts[0]++;
            
            if (latestThreeMinLowRawTemperature[0] == 0) {
                latestThreeMinLowRawTemperature[0] = rawTemperature; // regular min operation for first sample
                latestThreeMinHighRawTemperature[0] = rawTemperature; // regular max operation for first sample
            }
            
            // Checked before the high is updated, so a reading at least 0.125 below this minute's
            // high sets the flag; for example, high 36.5 and reading 36.375.
            if (latestThreeMinHighRawTemperature[0] - rawTemperature >= 0.125) {
                useSmoothWindow = true;
            }
            
            if (rawTemperature < latestThreeMinLowRawTemperature[0]) {
                latestThreeMinLowRawTemperature[0] = rawTemperature;
            } else if (rawTemperature > latestThreeMinHighRawTemperature[0]) {
                latestThreeMinHighRawTemperature[0] = rawTemperature;
            }
        } else if (timeStamp > latestTimeStamp) {
            int offset60Min = timeStamp - latestTimeStamp;
            if (latestThreeMinLowRawTemperature[0] == 0) {
                latestThreeMinLowRawTemperature[0] = rawTemperature; // regular min operation for first sample
                latestThreeMinHighRawTemperature[0] = rawTemperature; // regular max operation for first sample
            }
            
            // Here entry 0 still belongs to the previous minute, so the drop is measured against
            // that minute's high.
            if (latestThreeMinHighRawTemperature[0] - rawTemperature >= 0.125) {
                useSmoothWindow = true;
            }
            
            // Rolls the extremes by the minute gap: a gap of one shifts them down one place, a gap
            // of two leaves a zero at entry 1, and a larger gap clears both older entries.
            if (offset60Min == 1) {
                latestThreeMinLowRawTemperature[2] = latestThreeMinLowRawTemperature[1];
                latestThreeMinLowRawTemperature[1] = latestThreeMinLowRawTemperature[0];
                latestThreeMinLowRawTemperature[0] = rawTemperature;
                latestThreeMinHighRawTemperature[2] = latestThreeMinHighRawTemperature[1];
                latestThreeMinHighRawTemperature[1] = latestThreeMinHighRawTemperature[0];
                latestThreeMinHighRawTemperature[0] = rawTemperature;
            } else if (offset60Min == 2) {
                latestThreeMinLowRawTemperature[2] = latestThreeMinLowRawTemperature[0];
                latestThreeMinLowRawTemperature[1] = 0;
                latestThreeMinLowRawTemperature[0] = rawTemperature;
                latestThreeMinHighRawTemperature[2] = latestThreeMinHighRawTemperature[0];
                latestThreeMinHighRawTemperature[1] = 0;
                latestThreeMinHighRawTemperature[0] = rawTemperature;
            } else {
                latestThreeMinLowRawTemperature[2] = 0;
                latestThreeMinLowRawTemperature[1] = 0;
                latestThreeMinLowRawTemperature[0] = rawTemperature;
                latestThreeMinHighRawTemperature[2] = 0;
                latestThreeMinHighRawTemperature[1] = 0;
                latestThreeMinHighRawTemperature[0] = rawTemperature;
            }

            // shift if needed
            if (index + offset60Min > 59) {
                // Example: index 58 and offset 3 move slots 56 to 0 into 59 to 3, drop the old 57
                // and 58, and clear slots 0 to 2; a gap of 60 or more empties every bucket
                // instead.
                if (59 - offset60Min >= 0) {
                    for (int j = 59 - offset60Min; j > -1; j--) {
                        minTemperatureSums[j + offset60Min] = minTemperatureSums[j];
                        minTemperatureCounts[j + offset60Min] = minTemperatureCounts[j];
                    }
                    for (int j = 0; j < offset60Min; j++) {
                        minTemperatureSums[j] = 0;
                        minTemperatureCounts[j] = 0;
                    }
                } else {
                    for (int j = 0; j < 60; j++) {
                        minTemperatureSums[j] = 0;
                        minTemperatureCounts[j] = 0;
                    }
                }

                // add new value
                minTemperatureSums[0] += temperature;
                minTemperatureCounts[0]++;
                // After this branch the hour is treated as full, so later shifts always take the
                // dropping path.
                index = 59;
                latestTimeStamp = timeStamp;
            } else {
                // Example: index 3 and offset 2 move slots 3 to 0 into 5 to 2, zero slots 0 and 1,
                // and set index to 5; copying from the top down keeps each source from being
                // overwritten before it is read.
                for (int j = index; j > -1; j--) {
                    minTemperatureSums[j + offset60Min] = minTemperatureSums[j];
                    minTemperatureCounts[j + offset60Min] = minTemperatureCounts[j];
                }

                for (int j = 0; j < offset60Min; j++) {
                    minTemperatureSums[j] = 0;
                    minTemperatureCounts[j] = 0;
                }

                minTemperatureSums[0] += temperature;
                minTemperatureCounts[0]++;
                index += offset60Min;
                latestTimeStamp = timeStamp;
            }
        }
    }
    
    public boolean isSmoothingActive() {
        if (useSmoothWindow) return true;
        
        // A previous-minute high at least 0.0625 above this minute's low sets the flag; zero
        // entries mean missing minutes, and then this test is skipped.
        if (latestThreeMinLowRawTemperature[0] != 0 && latestThreeMinHighRawTemperature[1] != 0
                && latestThreeMinHighRawTemperature[1] - latestThreeMinLowRawTemperature[0] >= 0.0625)
            useSmoothWindow = true;
        // Also sets the flag when all three lows are present and each minute's low sits more than
        // 0.0625 below the prior minute's high.
        if (latestThreeMinLowRawTemperature[0] != 0 && latestThreeMinLowRawTemperature[1] != 0 && latestThreeMinLowRawTemperature[2] != 0
                && latestThreeMinHighRawTemperature[1] - latestThreeMinLowRawTemperature[0] > 0.0625 
                && latestThreeMinHighRawTemperature[2] - latestThreeMinLowRawTemperature[1] > 0.0625) 
            useSmoothWindow = true;
        
        return useSmoothWindow;
    }
    
    public float getAverageTemperature(float predictTemperature) {
        // At 37 or above only the latest 30 minutes count, and below it the whole hour does.
        if (predictTemperature >= 37) {
            return averageOverWindow(30);
        }
        else if (predictTemperature >= 36){
            return averageOverWindow(60);
        } else {
            return averageOverWindow(60);
        }
    }
    
    private float averageOverWindow(int windowSize) {
        if (windowSize > 0 && windowSize <= 60) {
            float sums = 0.0f;
            int counts = 0;
            // Adds all sums and all counts before dividing, so each minute weighs by its sample
            // count: slot 0 with sum 73.0 and count 2, and slot 1 with sum 36.5 and count 1, give
            // 109.5 / 3 = 36.5.
            for (int j = 0; j < windowSize; j++) {
                sums += minTemperatureSums[j];
                counts += minTemperatureCounts[j];
            }
            // Returns 0 when the window holds no samples, and also for a window size outside 1 to
            // 60.
            return counts != 0 ? sums / counts : 0;
        }
        return 0;
    }

    /**
     * Joins the values with commas and no trailing comma, the format parseFloats reads back.
     */
    private String floatsToString(float[] data) {
        StringBuilder stringBuilder = new StringBuilder("");
        for (int i = 0; i < data.length; i++) {
            if (i != data.length - 1) {
                stringBuilder.append(data[i] + ",");
            } else {
                stringBuilder.append(data[i]);
            }
        }
        return stringBuilder.toString();
    }
	
	private String intsToString(int[] data) {
        StringBuilder stringBuilder = new StringBuilder("");
        for (int i = 0; i < data.length; i++) {
            if (i != data.length - 1) {
                stringBuilder.append(data[i] + ",");
            } else {
                stringBuilder.append(data[i]);
            }
        }
        return stringBuilder.toString();
    }
    
    /**
     * Fewer tokens than size, as with a missing key's empty default, yields an all-zero array, and
     * extra tokens are ignored; a token Float.valueOf cannot parse throws NumberFormatException.
     */
    private float[] parseFloats(String dataString, int size) {
        String[] token = dataString.split(",");
        float[] result = new float[size];
        if (token.length < size) {
            return result;
        } else {
            for (int i = 0; i < size; i++) {
                result[i] = Float.valueOf(token[i]);
            }
            return result;
        }
    }
    
    /**
     * Same rules as parseFloats, with Integer.valueOf for each token.
     */
    private int[] parseInts(String dataString, int size) {
        String[] token = dataString.split(",");
        int[] result = new int[size];
        if (token.length < size) {
            return result;
        } else {
            for (int i = 0; i < size; i++) {
                result[i] = Integer.valueOf(token[i]);
            }
            return result;
        }
    }
}
