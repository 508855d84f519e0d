/*
 * Keeps min/max/resolution ranges in insertion order, adding them through addRange. getTotalSteps
 * adds up each range's step count and returns a long array of that total length.
 */
package de.dalvarix.usbaudio.request;

import java.util.ArrayList;

public class RangeList {

    private final ArrayList<Range> ranges;

    public RangeList() {
        this.ranges = new ArrayList<>();
    }

    public long[] getTotalSteps() {
        int totalLength = 0;
        for (Range range : ranges) {
            int mySteps = range.getStepCount();
            totalLength += mySteps;
        }
        long[] value = new long[totalLength];
        for (Range range : ranges) {

        }
        return value;
    }

    public void addRange(long min, long max, long resolution) {
        Range range = new Range(min, max, resolution);
        ranges.add(range);
    }

    private static class Range {

        private final long minValue;
        private final long maxValue;
        private final long resolution;

        public Range(long min, long max, long resolution) {
            this.minValue = min;
            this.maxValue = max;
            this.resolution = resolution;
        }

        /**
         * Resolution 0 counts as one step. Otherwise the float quotient (max-min)/resolution is
         * rounded when it lies within 0.01 of 1 and floored otherwise: 0..100 step 10 gives 10 by
         * floor, and 0..100 step 100 gives 1 by round. An empty range with nonzero resolution
         * gives 0.
         */
        public int getStepCount() {
            if (resolution == 0) {
                return 1;
            } else {
                float range = (float) (maxValue - minValue);
                float numSteps = range / (float) resolution;
                float stepError = Math.abs(numSteps - ((maxValue - minValue) / range));
                if (stepError < 0.01f) {
                    return Math.round(numSteps);
                } else {
                    return (int) Math.floor(numSteps);
                }
            }
        }

        public long getMin() {
            return minValue;
        }

        public long getMax() {
            return maxValue;
        }

        public long getResolution() {
            return resolution;
        }
    }
}
