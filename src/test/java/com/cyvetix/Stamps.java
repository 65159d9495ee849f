/*
 * Builds test inputs. of inverts the timing formula to turn a known tag position into one hex
 * timestamp per station, and columns transposes correction vectors into the station-by-column
 * table that the locators read.
 */
package com.cyvetix;

/**
 * 测试用：由已知标签位置反推各基站的十六进制时间戳
 */
public class Stamps {

    private static final double C = 2.99702547e10;

    /**
     * @param st  基站坐标 (x, y, z)
     * @param tag 标签坐标 (x, y, z)
     * @param T   生成时间戳所用的一列补偿值
     * @return 每个基站一个十六进制时间戳（15.65 ps 一个刻度）
     */
    public static String[] of(double[][] st, double[] tag, double[] T) {
        String[] timeStr = new String[st.length];
        // Station 0's flight time is reused in every other station's formula.
        double fly0 = distance(st[0], tag) / C;
        for (int j = 0; j < st.length; j++) {
            // 基站0：Ts0 = 2·飞行时间 + T0；其余基站：飞行时间 = Tsj + t1j - 飞行时间0 - T0 + Tj
            double ts = j == 0 ? 2 * fly0 + T[0]
                    : distance(st[j], tag) / C - distance(st[0], st[j]) / C + fly0 + T[0] - T[j];
            // Rounding to whole ticks adds up to half a tick of error per stamp, which the tests
            // absorb with tolerances of 2 or 3.
            timeStr[j] = Long.toHexString(Math.round(ts / 1.565e-11));
        }
        return timeStr;
    }

    /**
     * 把每列补偿值按 timeCorrectionValue[基站][列] 排好
     */
    public static double[][] columns(double[]... columns) {
        // The row count comes from the first column, so every column must have that length.
        // columns(T) gives a table with one column.
        double[][] tcv = new double[columns[0].length][columns.length];
        for (int i = 0; i < columns.length; i++) {
            for (int j = 0; j < columns[i].length; j++) {
                tcv[j][i] = columns[i][j];
            }
        }
        return tcv;
    }

    private static double distance(double[] a, double[] b) {
        return Math.sqrt(Math.pow(a[0] - b[0], 2) + Math.pow(a[1] - b[1], 2) + Math.pow(a[2] - b[2], 2));
    }
}
