/*
 * Tests TwoDimAlgorithm.twoDim4SLocation with four stations at the corners of a 2000-unit square,
 * using timestamps from Stamps. It checks that algorithms 21 and 22 recover the tag and that a
 * skewed first correction column falls back to the second. It also checks that an empty correction
 * table throws, that Kalman state handed back in pulls the next fix toward the old state or is
 * dropped when far away, and that group fences choose, keep and report errors.
 */
package com.cyvetix.twodimenalgorithm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.cyvetix.Stamps;

public class TwoDimAlgorithmTest {

    /** 四个基站高135厘米；TDOA时标签与基站同高，三边算法时标签在地面 */
    private static final double[][] ST = {{0, 0, 135}, {2000, 0, 135}, {2000, 2000, 135}, {0, 2000, 135}};
    private static final double[] T = {5e-4, 4e-9, 3e-9, 2e-9};
    /**
     * An all -1 vector is passed as xHatIn where no earlier Kalman state exists.
     */
    private static final double[] NO_STATE = {-1, -1, -1, -1};
    private static final double[] NO_LAST = {-1, -1, -1};
    /** 示例main中的P：sigema=1e-3，samplingTime=1 */
    private static final double[][] PIN = {{1e-6 / 3, 0, 5e-7, 0}, {0, 1e-6 / 3, 0, 5e-7}, {5e-7, 0, 1e-6, 0}, {0, 5e-7, 0, 1e-6}};

    private static TwoDirectionAns locate(int algorithm, double[] tag, double[] lastPos, int filterSw, double[][] tcv,
                                          double[][] groupBoundary, int groupBoundarySw, int switchGroupIn, double[] xHatIn, double[][] pin) {
        // Rows are cloned so that any change the call makes to stPos leaves ST untouched, since
        // Stamps.of also reads ST.
        double[][] stPos = new double[ST.length][];
        for (int j = 0; j < ST.length; j++) {
            stPos[j] = ST[j].clone();
        }
        return TwoDimAlgorithm.twoDim4SLocation(stPos, Stamps.of(ST, tag, T), lastPos, 0, 0, filterSw, 100, 10,
                groupBoundary, groupBoundarySw, 200, algorithm, tcv, new double[5][2], switchGroupIn, 2, xHatIn, pin);
    }

    private static TwoDirectionAns locate(int algorithm, double[] tag) {
        // Defaults: no last position, filtering off, one correction column, an all-zero four-row
        // group boundary with grouping off, switchGroupIn -1 and no prior state.
        return locate(algorithm, tag, NO_LAST, 0, Stamps.columns(T), new double[4][2], 0, -1, NO_STATE, PIN);
    }

    @Test
    public void eachAlgorithmReturnsTheTag() {
        // Both expect z 0 in the result, even though the tag for algorithm 21 was built at z 135.
        assertArrayEquals(new double[]{700, 1200, 0}, locate(21, new double[]{700, 1200, 135}).getPoint(), 3);
        assertArrayEquals(new double[]{700, 1200, 0}, locate(22, new double[]{700, 1200, 0}).getPoint(), 3);
    }

    @Test
    public void rejectedFirstColumnFallsBackToTheSecond() {
        // Station 1's first-column correction is 1e-8 s off. With filtering on and the last
        // position 30 away, the second column's fix is expected.
        double[] wrong = {T[0], T[1] - 1e-8, T[2], T[3]};
        TwoDirectionAns ans = locate(22, new double[]{700, 1200, 0}, new double[]{730, 1200, 0}, 1, Stamps.columns(wrong, T),
                new double[4][2], 0, -1, NO_STATE, PIN);
        assertArrayEquals(new double[]{700, 1200, 0}, ans.getPoint(), 3);
    }

    @Test(expected = IllegalArgumentException.class)
    public void noCorrectionColumnsThrows() {
        // Where the one-dimensional locator returns zeros for a table with no columns, this one is
        // expected to throw.
        locate(22, new double[]{700, 1200, 0}, NO_LAST, 0, new double[4][0], new double[4][2], 0, -1, NO_STATE, PIN);
    }

    @Test
    public void kalmanStateIsHandedOnAndRestartsFarAway() {
        double[] moved = {750, 1200, 0};
        TwoDirectionAns first = locate(22, new double[]{700, 1200, 0});
        // fix is the plain measurement at the moved tag, with no prior state.
        double[] fix = locate(22, moved).getPoint();
        // The first call's state and covariance are fed back in. The filtered x must fall strictly
        // between the old state (about 700) and the measurement (about 750), the output state must
        // match the point, and P must have changed from PIN.
        TwoDirectionAns next = locate(22, moved, NO_LAST, 0, Stamps.columns(T), new double[4][2], 0, -1, first.getX_hatOut(), first.getP());
        assertTrue(next.getPoint()[0] > first.getX_hatOut()[0] && next.getPoint()[0] < fix[0]);
        assertEquals(next.getPoint()[0], next.getX_hatOut()[0], 0);
        assertNotEquals(PIN[0][0], next.getP()[0][0], 0);

        // A prior state at (5000,5000) lies far from the measurement and is expected to be
        // discarded. The point equals the raw fix exactly, and the state restarts there with its
        // last two entries zero.
        TwoDirectionAns restarted = locate(22, moved, NO_LAST, 0, Stamps.columns(T), new double[4][2], 0, -1, new double[]{5000, 5000, 0, 0}, PIN);
        assertArrayEquals(fix, restarted.getPoint(), 0);
        assertArrayEquals(new double[]{fix[0], fix[1], 0, 0}, restarted.getX_hatOut(), 0);
    }

    @Test
    public void groupFenceChoosesKeepsAndCountsErrors() {
        // Two five-vertex groups, each a rectangle with an extra vertex on its top edge. Group 0
        // spans x 100 to 1000 and group 1 spans x 800 to 1900, both over y 100 to 1000, so they
        // overlap for x 800 to 1000.
        double[][] groups = {{100, 100}, {1000, 100}, {1000, 1000}, {550, 1000}, {100, 1000},
                {800, 100}, {1900, 100}, {1900, 1000}, {1350, 1000}, {800, 1000}};
        // (500,500) lies only in group 0, so group 0 is chosen with no error count.
        TwoDirectionAns inFirst = locate(22, new double[]{500, 500, 0}, NO_LAST, 0, Stamps.columns(T), groups, 1, 1, NO_STATE, PIN);
        assertEquals(0, inFirst.getSwitchGroupOut());
        assertEquals(0, inFirst.getSwitchErrorTimesOut());
        assertArrayEquals(new double[]{500, 500, 0}, inFirst.getPoint(), 3);

        // (900,500) lies in both groups, and with switchGroupIn 1 the output stays group 1.
        TwoDirectionAns overlap = locate(22, new double[]{900, 500, 0}, NO_LAST, 0, Stamps.columns(T), groups, 1, 1, NO_STATE, PIN);
        assertEquals(1, overlap.getSwitchGroupOut());
        assertArrayEquals(new double[]{900, 500, 0}, overlap.getPoint(), 3);

        // (500,1500) is outside both groups. The group stays 1, the error count comes back as 3,
        // and the point is replaced by (-2,-2,0).
        TwoDirectionAns outside = locate(22, new double[]{500, 1500, 0}, NO_LAST, 0, Stamps.columns(T), groups, 1, 1, NO_STATE, PIN);
        assertEquals(1, outside.getSwitchGroupOut());
        assertEquals(3, outside.getSwitchErrorTimesOut());
        assertArrayEquals(new double[]{-2, -2, 0}, outside.getPoint(), 0);

        // 未设置的四行组边界（以基站坐标填入）不分组，点保持不变
        assertArrayEquals(new double[]{500, 1500, 0}, locate(22, new double[]{500, 1500, 0}, NO_LAST, 0, Stamps.columns(T),
                new double[4][2], 1, 1, NO_STATE, PIN).getPoint(), 3);
    }
}
