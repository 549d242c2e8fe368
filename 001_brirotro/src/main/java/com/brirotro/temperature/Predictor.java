/*
 * Forecasts where a warming reading will level off, using the readings and their elapsed seconds.
 * add records samples, and predict replays the whole history. For each prefix of four or more
 * samples it fits a line to the exponential of the readings, extrapolates the line to 1800 s and
 * takes the log. It then smooths that value against the previous prefix's output and shifts it
 * toward the latest reading as time passes. After clear, predict returns -1 until add runs again.
 */
package com.brirotro.temperature;

import java.util.ArrayList;
import java.util.Arrays;

public class Predictor {
    private boolean smoothing = true;
    private ArrayList<Integer> timeList = null;
    private ArrayList<Double> tempList = null;

    public void add(float temp, int time) {
        if (timeList == null) {
            timeList = new ArrayList<>();
            tempList = new ArrayList<>();
        }
        timeList.add(time);
        tempList.add((double) temp);
    }

    public void clear() {
        if (timeList != null) {
            timeList.clear();
            timeList = null;
        }
        if (tempList != null) {
            tempList.clear();
            tempList = null;
        }
    }

    // least-squares line fit: result[0] is the slope, result[1] the intercept
    public double[] fitLine(int[] xAxis, double[] yAxis)
    {
        double m;
        double sumX = 0;
        for (int i = 0, size = xAxis.length; i < size; i++) {
            sumX += xAxis[i];
        }
        double sumY = 0;
        for (int i = 0, size = xAxis.length; i < size; i++) {
            sumY += yAxis[i];
        }
        double sumXY = 0;
        for (int i = 0, size = xAxis.length; i < size; i++) {
            sumXY += xAxis[i] * yAxis[i];
        }
        double sumX2 = 0;
        for (int i = 0, size = xAxis.length; i < size; i++) {
            sumX2 += xAxis[i] * xAxis[i];
        }
        // Normal equations over n = xAxis.length points. Example: x {0,1,2} and y {1,3,5} give
        // sums 3, 9, 13 and 5, so m = (39 - 27) / (15 - 9) = 2 and c = (45 - 39) / 6 = 1.
        m = (xAxis.length * sumXY - sumX * sumY) / (xAxis.length * sumX2 - sumX * sumX);
        double c = (sumX2 * sumY - sumX * sumXY) / (xAxis.length * sumX2 - sumX * sumX);
        double[] result = new double[2];
        result[0] = m;
        result[1] = c;
        return result;
    }

    /**
     * Mean of the entry at index and up to two entries before it, so positions 0 and 1 use fewer
     * values.
     */
    public double movingAverage(double[] data, int index) {
        if (index == 0) {
            return data[index];
        }
        if (index == 1) {
            return (data[index - 1] + data[index]) / 2;
        }
        return (data[index - 2] + data[index - 1] + data[index]) / 3;
    }

    /**
     * Returns -1 without samples and the latest reading with three or fewer; otherwise it returns
     * the output for the full prefix.
     */
    public double predict()
    {
        if (timeList == null) {
            return -1;
        }//No adding list data
        int lastTime;
        int numList = timeList.size();
        //too few samples to fit, use the latest one
        if (numList <= 3) {
            return tempList.get(numList - 1);
        }

        //Rewrite timeList to times[] and tempList to recTemp[]
        int[] times = new int[numList];
        double[] recTemp = new double[numList];
        for (int index = 0; index < numList; index++) {
            times[index] = timeList.get(index);
            recTemp[index] = tempList.get(index);
        }
        int[] dataX;
        double[] dataY;
        double tempTime;

        double outTemp = 0;
        double alpha = 0.15;
        int initSkinTime = 900;
        int breakTime = 1800;

        // do smoothing
        double slopeLimitTemp = 0.003;
        double risingSlopeWeight = 100;
        double[] mAvSlope = new double[numList];
        double maSlope = 0;

        //comb[0] is m, comb[1] is c
        double[] comb;

        //do exponential
        double[] expTempArray = new double[numList];
        double[] dataExY;
        double[] outExpTemp = new double[numList];
        double[] smoothOutTemp = new double[numList];
        for (int index = 0; index < recTemp.length; index++)    //do exponential
        {
            // The line is fitted to exp(reading), extrapolated to x = breakTime, then taken back
            // through log.
            expTempArray[index] = Math.exp(recTemp[index]);
        }
        for (int i = 0; i < 3; i++) {
            outExpTemp[i] = recTemp[i];
            smoothOutTemp[i] = recTemp[i];
        }

        // index is the prefix length and index - 1 is the sample whose output is computed; each
        // prefix is refitted from scratch.
        for (int index = 4; index < numList + 1; index++) {
            dataX = Arrays.copyOfRange(times, 0, index);        //dataX is elapsed time
            dataY = Arrays.copyOfRange(recTemp, 0, index);    //dataY is  Temperature
            dataExY = Arrays.copyOfRange(expTempArray, 0, index); //exponential
            lastTime = dataX[dataX.length - 1];
            double latestReading = dataY[dataY.length - 1];
            comb = fitLine(dataX, dataExY);
            // A falling fit is flattened, so the extrapolation becomes the intercept alone.
            if (comb[0] < 0) {
                comb[0] = 0;
            }

            tempTime = comb[0] * breakTime + comb[1];
            outTemp = Math.log(tempTime);
            outExpTemp[index - 1] = outTemp;

            if (smoothing) {
                double slope;
                // For the first fitted prefix the previous value is the raw third reading; equal
                // timestamps give a zero slope instead of a division by zero.
                if (times[index - 1] != times[index - 2]) {
                    slope = (outExpTemp[index - 1] - outExpTemp[index - 2]) / (times[index - 1] - (times[index - 2]));
                } else {
                    slope = 0;
                }

                mAvSlope[index - 1 - 3] = slope;
                maSlope = movingAverage(mAvSlope, index - 1 - 3);

                // Between 180 s and 900 s a small averaged slope is pushed further: -0.002 per
                // second adds -1.6, while +0.002 adds 0.2.
                if (lastTime >= 180 && lastTime < initSkinTime) {
                    if (Math.abs(maSlope) < slopeLimitTemp) {
                        if (maSlope < 0) {
                            outTemp += maSlope * 800;
                        } else {
                            outTemp += maSlope * risingSlopeWeight;
                        }
                    }
                }
                // With a new value of 37.0 and a previous one of 36.0 this gives 0.15 * 37 + 0.85
                // * 36 = 36.15.
                outTemp = outTemp * alpha + (1 - alpha) * (smoothOutTemp[index - 2]);

            }
            if (lastTime > initSkinTime && lastTime < breakTime) {
                // The weight falls linearly from near 1 just after 900 s to 0 at 1800 s; at 1350 s
                // it is 0.5, an even mix of forecast and latest reading.
                double predictionWeight = -1.0 / (breakTime - initSkinTime) * (lastTime - breakTime);
                outTemp = predictionWeight * outTemp + (1 - predictionWeight) * latestReading;
            }
            if (lastTime > breakTime) {
                outTemp = latestReading;
            }
            // The floor at the latest reading comes before the 35..42 clamp, so a reading above 42
            // still yields 42.
            if (outTemp < latestReading) {
                outTemp = latestReading;
            }

            if (outTemp > 42) {
                outTemp = 42;
            } else if (outTemp < 35) {
                outTemp = 35;
            }

            smoothOutTemp[index - 1] = outTemp;
        }

        return outTemp;
    }
}
