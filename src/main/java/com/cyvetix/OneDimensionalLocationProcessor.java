/*
 * Solves a tag position from the first two base stations. Hex timestamps become seconds, are
 * corrected per station and are scaled by C into flight distances. getPoint then removes a fixed
 * height from the two distances and intersects them as circles in the station plane. OneDirection
 * tries each correction column in turn and stops at the first fix whose x is above -1; before that
 * it may check the fix against the last position with distanceFilter. main runs one two-station
 * sample.
 */
package com.cyvetix;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 一维处理类
 */
public class OneDimensionalLocationProcessor {
    private static final Logger log = LoggerFactory.getLogger(OneDimensionalLocationProcessor.class);

    public static void main(String[] args) {
        double[][] sp = new double[2][3];
        sp[0][0] = 100;
        sp[0][1] = 100;
        sp[0][2] = 100;
        sp[1][0] = 600;
        sp[1][1] = 600;
        sp[1][2] = 600;
        String[] timeStr = new String[]{"0001e7cd28", "0001e7c021"};
        // An x of -1 marks no last position, which keeps distanceFilter from running.
        double[] lastPos = new double[]{-1, -1, -1};
        int filterDistance_sw = 1;
        int distanceRange_up = 100;
        int distanceRange_down = 10;
        int posType = 0;
        // Only rows 0 and 1 are read for two stations, and one column means one pass.
        double[][] timeCorrectionValue = new double[4][1];
        timeCorrectionValue[0][0] = 5.002482258506767E-4;
        timeCorrectionValue[1][0] = 4.70875634502E-9;
        double[] result = OneDirection(sp, timeStr, lastPos, filterDistance_sw, distanceRange_up, distanceRange_down, posType, timeCorrectionValue);
        System.out.println("(" + result[0] + "," + result[1] + "," + result[2] + ")");

    }

    /**
     * 一维算法
     *
     * @param stpos               基站位置
     * @param timeStr             时间戳
     * @param lastPos             上一次解算出来的位置
     * @param filterDistance_sw   距离设置开关
     * @param distanceRange_up    距离范围上限
     * @param distanceRange_down  距离范围下限
     * @param posType             一维平面基站的法向情况
     * @param timeCorrectionValue 失败补偿值
     * @return 结果
     */
    public static double[] OneDirection(double[][] stpos, String[] timeStr, double[] lastPos, int filterDistance_sw, int distanceRange_up, int distanceRange_down, int posType, double[][] timeCorrectionValue) {
        // 定义常数参数
        final double C = 2.99702547E10;
        // 定义函数过程变量
        double[] result = new double[3];
        int stNum = stpos.length;
        double[] timeStamp = new double[stNum];
        System.out.println("收到基站数：" + stNum);
        // 预处理时间戳
        for (int i = 0; i < timeStr.length; i++) {
            // Hex counts become seconds at 1.565e-11 per tick; a non-hex string throws
            // NumberFormatException.
            timeStamp[i] = Long.parseLong(timeStr[i], 16) * 1.565e-11;
        }
        final double[] received = timeStamp.clone();
        // 计算飞行时间t1,因为第一个基站的，飞行时间为0
        double[] t1 = new double[stNum];
        for (int i = 0; i < stNum; i++) {
            double t1C = Math.pow(stpos[0][0] - stpos[i][0], 2) + Math.pow(stpos[0][1] - stpos[i][1], 2) + Math.pow(stpos[0][2] - stpos[i][2], 2);
            // Travel time from station 0 to station i; t1[0] is 0, and the 0 branch is reached
            // only for NaN.
            t1[i] = t1C >= 0 ? Math.sqrt(t1C) / C : 0;
        }

        /*
          软件补偿时对应的值在矢量矩阵t_Correction中的哪一列
         */
        int tcvColNum = timeCorrectionValue[0].length;
        // With no columns the pass loop never runs and {0, 0, 0} is returned.
        if (tcvColNum == 0) {
            for (double[] row : timeCorrectionValue) {
                Arrays.fill(row, 0);
            }
            System.out.println("数据库无补偿值，必须硬件补偿！");
        }

        // Height that getPoint removes from each slant distance before intersecting circles.
        double height = 135;

        double[] allow = new double[stNum];
        allow[0] = distanceRange_down;
        Arrays.fill(allow, 1, stNum - 1, 0);

        double[][] stp = new double[stNum][2];
        for (int i = 0; i < stNum; i++) {
            stp[i][0] = stpos[i][0];
            stp[i][1] = stpos[i][1];
        }

        for (int i = 0; i < tcvColNum; i++) {
            System.out.println("第" + (i + 1) + "次进入补偿循环");
            timeStamp = received.clone();
            // 本轮case使用的补偿值
            double[] T = new double[stNum];
            for (int j = 0; j < stNum; j++) {
                T[j] = timeCorrectionValue[j][i];
            }
            // 存储飞行距离
            double[] d = new double[stNum];
            // 飞行时间=（Ts0-Tr0）/2
            timeStamp[0] = (timeStamp[0] - T[0]) / 2;
            // 基准基站飞行距离（基准基站为第一个）
            d[0] = C * timeStamp[0];
            // 分别把基准的飞行距离加到每个基站中
            for (int j = 1; j < stNum; j++) {
                // Each pass starts again from the received stamps. This line must stay after
                // timeStamp[0] is halved.
                timeStamp[j] = timeStamp[j] + t1[j] - timeStamp[0] - T[0] + T[j];
                // Example: received[0] minus T[0] of 2e-8 s halves to 1e-8 s, so d[0] is about
                // 299.7.
                d[j] = C * timeStamp[j];
            }
            // 计算坐标
            double[][] P1 = getPoint(stp, d, height, allow, stNum);
            // 选择结果
            double[] anw = posType == 1 ? P1[1] : (posType == 2 ? P1[2] : P1[0]);
            // In getPoint's rows, 0 and 2 are the circle intersections and 1 is the foot between
            // them. posType 1 takes row 1, 2 takes row 2, and any other value takes row 0.
            // result[2] stays 0.
            result[0] = anw[0];
            result[1] = anw[1];
            // 电子围栏
            if (result[0] > -1 && lastPos[0] > -1 && filterDistance_sw == 1 && stNum < 3) {
                // 距离限制
                result = distanceFilter(result, distanceRange_up, distanceRange_down, lastPos);
            }
            // Any x not above -1, such as the -3 rejection, sends the loop to the next column; if
            // all fail, the last pass's result is returned.
            if (result[0] > -1) {
                break;
            }
        }
        return result;
    }

    /**
     * 距离过滤
     *
     * @param P1              一轮的解算结果
     * @param distanceRange_up    上限距离
     * @param distanceRange_down  下限距离
     * @param lastpos         上一次的结果
     * @return 经过过滤的结果
     */
    private static double[] distanceFilter(double[] P1, double distanceRange_up, double distanceRange_down, double[] lastpos) {
        // 距离
        double dis = Math.sqrt(Math.pow(P1[0] - lastpos[0], 2) + Math.pow(P1[1] - lastpos[1], 2));
        //最终结果
        if (dis <= distanceRange_up && dis >= distanceRange_down) {
            // Bounds are inclusive; e.g. last (0,0) and fix (30,40) give dis 50, which is kept for
            // limits 10 and 100.
            System.out.println("一维平面距离上一次坐标：" + dis + "厘米");
            return P1;
        } else {
            System.out.println("一维超过阈值P = 【-3 ，" + dis + " 】");
            // Rejection returns two values: the -3 marker and the distance found.
            return new double[]{-3, dis};
        }
    }


    /**
     * 计算坐标
     */
    private static double[][] getPoint(double[][] stPos, double[] d, double h, double[] allow, int StNum) {
        double[][] P = new double[3][2];
        // 飞行距离投影到基站平面
        double r0 = d[0] > h ? Math.sqrt(d[0] * d[0] - h * h) : 0;
        double r1 = d[1] > h ? Math.sqrt(d[1] * d[1] - h * h) : 0;
        double D = Math.hypot(stPos[1][0] - stPos[0][0], stPos[1][1] - stPos[0][1]);
        double ex = (stPos[1][0] - stPos[0][0]) / D, ey = (stPos[1][1] - stPos[0][1]) / D;
        // 垂足到基站0的距离，交点到垂足的距离（两圆不相交时为0）
        double a = (r0 * r0 - r1 * r1 + D * D) / (2 * D);
        // When w is 0 all three rows equal the foot, so posType no longer matters.
        double w = r0 > Math.abs(a) ? Math.sqrt(r0 * r0 - a * a) : 0;
        // Example: stations (0,0) and (100,0) with r0 60 and r1 80 give D 100, a 36 and w 48, so
        // the foot is (36,0), row 0 is (36,-48) and row 2 is (36,48).
        P[1][0] = stPos[0][0] + a * ex;
        P[1][1] = stPos[0][1] + a * ey;
        P[0][0] = P[1][0] + w * ey;
        P[0][1] = P[1][1] - w * ex;
        P[2][0] = P[1][0] - w * ey;
        P[2][1] = P[1][1] + w * ex;
        return P;

    }
}
