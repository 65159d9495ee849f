/*
 * Checks electronicFence against a pentagon with one point inside, one point outside, and inputs
 * of the wrong shape, which give false.
 */
package com.cyvetix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FenceTest {

    @Test
    public void pointInsideOutsideAndWrongShape() {
        double[][] pentagon = {{0, 0}, {100, 0}, {100, 100}, {50, 150}, {0, 100}};
        assertTrue(Fence.electronicFence(pentagon, new double[]{50, 120}, 3));
        // At x=90 the sloped edge from (100,100) to (50,150) lies at y=110, so y=140 is outside
        // the pentagon.
        assertFalse(Fence.electronicFence(pentagon, new double[]{90, 140}, 3));
        assertFalse(Fence.electronicFence(new double[][]{{0, 0, 0}, {100, 0, 0}, {0, 100, 0}}, new double[]{10, 10}, 3));
        assertFalse(Fence.electronicFence(pentagon, new double[]{50, 50, 0}, 3));
    }
}
