/*
 * Keeps a time series of compensated temperatures at elapsed seconds and extrapolates a predicted
 * temperature from it. predictNextTemperature replays every prefix of at least four samples. For
 * each prefix it fits a least-squares line to exp(temperature) over time, reads the line at a
 * later time and takes the log. It then applies trend, smoothing and time-window corrections, each
 * prefix building on the previous prefix's result. The series persists as two comma-separated
 * strings per serial number.
 */
package com.brirotro.temperature;

import com.brirotro.vdireaderimpl.CommonFunction;

import java.util.ArrayList;
import java.util.Arrays;

public class TemperatureSampleHistory {
    private boolean trendCorrectionEnabled = true;
    /**
     * Parallel lists, where index i of the times matches index i of the temperatures; addSample
     * creates both when the times list is null.
     */
    private ArrayList<Integer> sampleTimes = null;
    private ArrayList<Double> sampleTemperatures = null;
    private double smoothingFactor = 0.02;

    public void saveState(String serialNumber) {
        // Only the first 60 samples are written, so a longer history is restored as its oldest 60.
        CommonFunction.saveStringPreferenceValue(serialNumber + "dataList", serializeTemperatures(sampleTemperatures));
        CommonFunction.saveStringPreferenceValue(serialNumber + "dataTimeList", serializeTimes(sampleTimes));
    }

    public void loadState(String serialNumber) {
        // An empty stored string yields a null list; a null times list makes
        // predictNextTemperature return -1.
        sampleTemperatures = parseTemperatures(CommonFunction.getStringPreferenceValue(serialNumber + "dataList", ""));
        sampleTimes = parseTimes(CommonFunction.getStringPreferenceValue(serialNumber + "dataTimeList", ""));
    }

    public void addSample(float temperature, int timestamp) {
        if (sampleTimes == null) {
            sampleTimes = new ArrayList<Integer>();
            sampleTemperatures = new ArrayList<Double>();
        }
        sampleTimes.add(timestamp);
        sampleTemperatures.add((double) temperature);
    }

    public void clear() {
        if (sampleTimes != null) {
            sampleTimes.clear();
            sampleTimes = null;
        }
        if (sampleTemperatures != null) {
            sampleTemperatures.clear();
            sampleTemperatures = null;
        }
        smoothingFactor = 0.02;
    }

    /**
     * Ordinary least squares for y = slope * x + intercept, returned as {slope, intercept}. When
     * all x values are equal, the shared denominator is 0 and the results are not finite.
     */
    public double[] fitLinearRegression(int[] xData, double[] yData) {
        int sampleCount = xData.length;
        double[] coefficients = new double[2];

        double sumX = 0.0;
        for (int i = 0; i < sampleCount; i++) sumX += xData[i];
        double sumY = 0.0;
        for (int i = 0; i < sampleCount; i++) sumY += yData[i];
        double sumXY = 0.0;
        for (int i = 0; i < sampleCount; i++) sumXY += xData[i] * yData[i];
        double sumXX = 0.0;
        for (int i = 0; i < sampleCount; i++) sumXX += xData[i] * xData[i];

        double slope = (sampleCount * sumXY - sumX * sumY) / (sampleCount * sumXX - sumX * sumX);
        double intercept = (sumXX * sumY - sumX * sumXY) / (sampleCount * sumXX - sumX * sumX);

        coefficients[0] = slope;
        coefficients[1] = intercept;

        return coefficients;
    }

    /**
     * Mean of the value at endIndex and up to two values before it, so the first two calls average
     * fewer values.
     */
    public double movingAverage(double[] data, int endIndex) {
        if (endIndex == 0) {
            return data[endIndex];
        } else if (endIndex == 1) {
            return ((data[endIndex - 1] + data[endIndex]) / 2);
        } else {
            return ((data[endIndex - 2] + data[endIndex - 1] + data[endIndex]) / 3);
        }
    }

    public double predictNextTemperature() {
        // Returns -1 with no history; with one to three samples, the latest temperature is
        // returned without fitting.
        if (sampleTimes == null) {
            return -1;
        }

        int sampleCount = sampleTimes.size();
        if (sampleCount <= 3) {
            return sampleTemperatures.get(sampleCount - 1);
        }

        int[] elapsedTimes = new int[sampleCount];
        double[] sampleValues = new double[sampleCount];
        for (int i = 0; i < sampleCount; i++) {
            elapsedTimes[i] = sampleTimes.get(i);
            sampleValues[i] = sampleTemperatures.get(i);
        }

        // readTime is where the fit is read after the first 180 s. It starts at 1200, and a prefix
        // may switch it for all later prefixes.
        int readTime = 1200;
        int lowReadingReadTime = 2400;
        int midReadingReadTime = 1800;
        int trendWindow = 900;
        double slope = 0.0;
        double[] expTimeSeries = new double[sampleCount];
        for (int i = 0; i < sampleValues.length; i++) {
            expTimeSeries[i] = Math.exp(sampleValues[i]);
        }
        double logPrev = 0.0;
        double[] logCurrentPredictions = new double[sampleCount];
        double[] slopeValues = new double[sampleCount];
        double[] finalPredictions = new double[sampleCount];

        // The first three predictions are the measured values, which seed the smoothing and slope
        // steps of the first fitted prefix.
        for (int i = 0; i < 3; i++) {
            logCurrentPredictions[i] = sampleValues[i];
            finalPredictions[i] = sampleValues[i];
        }

        int earlyReadTime = 1200;
        int earlyPeriodEnd = 180;
        int trend_lowerThreshold = 20 * 60;
        int trend_upperThreshold = 35 * 60;

        // i is the prefix length, from 4 up to all samples. Each pass writes entry i-1 of the
        // prediction arrays, and the value left after the last pass is returned.
        for (int i = 4; i < sampleCount + 1; i++) {
            int[] subTimes = Arrays.copyOfRange(elapsedTimes, 0, i);
            double[] subTemperatures = Arrays.copyOfRange(sampleValues, 0, i);
            double[] subExpTemperatures = Arrays.copyOfRange(expTimeSeries, 0, i);

            int currentWorkingTime = subTimes[subTemperatures.length - 1];
            double currentTemperature = subTemperatures[subTemperatures.length - 1];
            // Fit a line to exp(temperature) over time and extrapolate it to a later time
            double[] linearFitCoefficients = fitLinearRegression(subTimes, subExpTemperatures);
            // A negative slope is set to 0, so the fit is then read as its intercept.
            if (linearFitCoefficients[0] < 0) {
                linearFitCoefficients[0] = 0;
            }

            // Before 180 s the fit is read at 1200 s. Afterwards it is read at readTime,
            // which a later prefix may raise to 1800 or 2400.
            if (currentWorkingTime < earlyPeriodEnd) {
                logPrev = Math.log((earlyReadTime * linearFitCoefficients[0] + linearFitCoefficients[1]));
            } else {
                logPrev = Math.log(linearFitCoefficients[0] * readTime + linearFitCoefficients[1]);
            }
            logCurrentPredictions[i - 1] = logPrev;

            if (trendCorrectionEnabled) {
                // Per-second change of the prediction since the previous prefix, or 0 when two
                // samples share a time. For the first fitted prefix, the previous entry is the
                // measured third sample.
                if (elapsedTimes[i - 1] != elapsedTimes[i - 2]) {
                    slope = (logCurrentPredictions[i - 1] - logCurrentPredictions[i - 2]) / (elapsedTimes[i - 1] - elapsedTimes[i - 2]);
                } else {
                    slope = 0.0;
                }

                slopeValues[i - 4] = slope;
                double averageSlope = movingAverage(slopeValues, i - 4);

                // Before 180 s, a trend larger than 0.001 in size lowers the prediction, by 150
                // times a rising trend or 50 times a falling one. From 180 to 900 s, a trend
                // smaller than 0.003 in size lowers it by 50 times its size.
                if (currentWorkingTime < earlyPeriodEnd && Math.abs(averageSlope) > 0.001) {
                    if (averageSlope < 0) {
                        logPrev = logPrev + averageSlope * 50;
                    } else {
                        logPrev = logPrev - averageSlope * 150;
                    }
                }
                if (currentWorkingTime >= earlyPeriodEnd && currentWorkingTime < trendWindow && Math.abs(averageSlope) < 0.003) {
                    if (averageSlope < 0) {
                        logPrev = logPrev + averageSlope * 50;
                    } else {
                        logPrev = logPrev - averageSlope * 50;
                    }
                }

                // Keeps 10% of this prefix's value and 90% of the previous prefix's final
                // prediction; for example, 37.0 after 36.0 gives 36.1.
                logPrev = 0.10 * logPrev + (1 - 0.10) * finalPredictions[i - 2];
            }
            if (logPrev > 36.4 && currentWorkingTime > 2 * 60 && currentWorkingTime < 3 * 60) {
                logPrev = logPrev - 0.2;
            }

            // A low reading between 150 and 240 s extends readTime for later prefixes, to 2400
            // below 34.3 or to 1800 below 34.7; it is never set back.
            if (currentTemperature < 34.3 && currentWorkingTime > 2.5 * 60 && currentWorkingTime < 4 * 60) {
                readTime = lowReadingReadTime;

            } else if (currentTemperature < 34.7 && currentWorkingTime > 2.5 * 60 && currentWorkingTime < 4 * 60) {
                readTime = midReadingReadTime;
            }

            // Blend from the prediction towards the measured value between the two thresholds
            if (currentWorkingTime > trend_lowerThreshold && currentWorkingTime < trend_upperThreshold) {
                // The weight of the prediction falls linearly from 1 at 1200 s to 0 at 2100 s; at
                // 1650 s it is 0.5, an even mix.
                double cumulativeWeight = -1 / (double) (trend_upperThreshold - trend_lowerThreshold) * (currentWorkingTime - trend_upperThreshold);
                logPrev = cumulativeWeight * logPrev + (1 - cumulativeWeight) * currentTemperature;
            }
            // Fixed offsets between 120 and 240 s: +0.1 before 180 s, and a further +0.15 when the
            // reading is above 36.0.
            if (currentWorkingTime > 2 * 60 && currentWorkingTime < 3 * 60) {
                logPrev = logPrev + 0.1;
            }

            if (currentWorkingTime > 2 * 60 && currentWorkingTime < 4 * 60 && currentTemperature > 36.0) {
                logPrev = logPrev + 0.15;
            }

            // After 2100 s the prediction is the reading itself, and it is never below the
            // reading.
            if (currentWorkingTime > trend_upperThreshold) {
                logPrev = currentTemperature;
            }
            if (logPrev < currentTemperature) {
                logPrev = currentTemperature;
            }

            finalPredictions[i - 1] = logPrev;
        }

        return logPrev;
    }

    private String serializeTemperatures(ArrayList<Double> temperatures) {
        if ((temperatures == null) || (temperatures.size() == 0)) {
            return "";
        }
        StringBuilder builder = new StringBuilder("");
        int limit = (temperatures.size() > 60) ? 60 : temperatures.size();
        for (int i = 0; i < limit; i++) {
            if (i != limit - 1) {
                builder.append(temperatures.get(i) + ",");
            } else {
                builder.append(temperatures.get(i));
            }
        }
        return builder.toString();
    }

    private String serializeTimes(ArrayList<Integer> times) {
        if ((times == null) || (times.size() == 0)) {
            return "";
        }
        StringBuilder builder = new StringBuilder("");
        int limit = (times.size() > 60) ? 60 : times.size();
        for (int i = 0; i < limit; i++) {
            if (i != limit - 1) {
                builder.append(times.get(i) + ",");
            } else {
                builder.append(times.get(i));
            }
        }
        return builder.toString();
    }

    private ArrayList<Double> parseTemperatures(String value) {
        // Tokens are parsed as written; a malformed token makes Double.valueOf throw
        // NumberFormatException.
        if ("".equals(value)) {
            return null;
        }
        String[] tokens = value.split(",");
        ArrayList<Double> temperatures = new ArrayList<Double>();
        for (int i = 0; i < tokens.length; i++) {
            temperatures.add(Double.valueOf(tokens[i]));
        }
        return temperatures;
    }

    private ArrayList<Integer> parseTimes(String value) {
        if ("".equals(value)) {
            return null;
        }
        String[] tokens = value.split(",");
        ArrayList<Integer> times = new ArrayList<Integer>();
        for (int i = 0; i < tokens.length; i++) {
            times.add(Integer.valueOf(tokens[i]));
        }
        return times;
    }
}
