/*
 * Drives OneDimensionalLocationProcessor.OneDirection with timestamps that Stamps builds from a
 * tag at (200,300) and two stations 600 apart. It checks how posType picks the side, the -3 result
 * when a fix falls outside the distance limits, the fallback from a bad first correction column to
 * the second, and the zeros returned for an empty correction table.
 */
package com.cyvetix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OneDimensionalLocationProcessorTest {

    /** 两个基站高于标签135厘米，标签在 (200, 300) */
    private static final double[][] ST = {{0, 0, 135}, {600, 0, 135}};
    private static final double[] TAG = {200, 300, 0};
    private static final double[] T = {5e-4, 4e-9};
    private static final double[] NO_LAST = {-1, -1, -1};

    private static double[] locate(double[] lastPos, int filterSw, int posType, double[][] tcv) {
        return OneDimensionalLocationProcessor.OneDirection(ST, Stamps.of(ST, TAG, T), lastPos, filterSw, 100, 10, posType, tcv);
    }

    @Test
    public void posTypePicksTheSide() {
        // Both stations lie on y=0, so the ranges fix only |y|. posType 0 expects the negative
        // side, 1 the station line itself and 2 the positive side.
        assertArrayEquals(new double[]{200, -300, 0}, locate(NO_LAST, 0, 0, Stamps.columns(T)), 2);
        assertArrayEquals(new double[]{200, 0, 0}, locate(NO_LAST, 0, 1, Stamps.columns(T)), 2);
        assertArrayEquals(new double[]{200, 300, 0}, locate(NO_LAST, 0, 2, Stamps.columns(T)), 2);
    }

    @Test
    public void fixOutsideTheDistanceLimitsGivesMinusThreeAndTheDistance() {
        double[] result = locate(new double[]{1000, 1000, 0}, 1, 2, Stamps.columns(T));
        assertEquals(-3, result[0], 0);
        // From the last position (1000,1000) to the fix (200,300) the distance is hypot(800,700),
        // about 1063.
        assertEquals(Math.hypot(800, 700), result[1], 2);
    }

    @Test
    public void rejectedFirstColumnFallsBackToTheSecond() {
        // The first column puts station 1 off by 1e-8 s and skews its fix. With filtering on and
        // the last position 30 away, the second column's fix is expected.
        double[] wrong = {T[0], T[1] - 1e-8};
        double[] result = locate(new double[]{230, 300, 0}, 1, 2, Stamps.columns(wrong, T));
        assertEquals(200, result[0], 2);
        assertEquals(300, result[1], 2);
    }

    @Test
    public void noCorrectionColumnsLeavesZeros() {
        assertArrayEquals(new double[3], locate(NO_LAST, 0, 2, new double[2][0]), 0);
    }
}
