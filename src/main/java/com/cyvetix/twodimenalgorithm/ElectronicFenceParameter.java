/*
 * Carries the result of the group fence check in TwoDimAlgorithm: the chosen group index, a count
 * of consecutive checks that found no group, and the point to report, which becomes (-2, -2, 0) on
 * failure. It has only plain getters and setters, with no checks.
 */
package com.cyvetix.twodimenalgorithm;

public class ElectronicFenceParameter {
    /**
     * 围栏组ID
     */
    private int switchGroupOut;
    /**
     * 围栏持续错误次数
     */
    private int errorTimesOut;
    /**
     * SELECDiscard输入位置坐标值（则围栏防错位算法输出矢量值）
     */
    private double[] point;

    public int getSwitchGroupOut() {
        return switchGroupOut;
    }

    public void setSwitchGroupOut(int switchGroupOut) {
        this.switchGroupOut = switchGroupOut;
    }

    public int getErrorTimesOut() {
        return errorTimesOut;
    }

    public void setErrorTimesOut(int errorTimesOut) {
        this.errorTimesOut = errorTimesOut;
    }

    public double[] getPoint() {
        return point;
    }

    public void setPoint(double[] point) {
        this.point = point;
    }
}
