/*
 * Turns per-station hex timestamps into a filtered 2D tag position. twoDim4SLocation converts
 * stamps to seconds and adds station-to-station travel time and one column of correction values to
 * get flight times. It solves the point by TDOA Gauss-Newton (type 21) or linearised trilateration
 * (type 22), then smooths it with a constant-velocity Kalman filter seeded from xHatIn and Pin. It
 * may then apply distanceFilter and the group check in electronicFence, which runs Fence on each
 * group polygon. Correction columns are tried in order until a point with x above -1 appears, and
 * the returned TwoDirectionAns carries state for the next call.
 */
package com.cyvetix.twodimenalgorithm;

import java.util.Arrays;

import org.apache.commons.math3.filter.DefaultMeasurementModel;
import org.apache.commons.math3.filter.DefaultProcessModel;
import org.apache.commons.math3.filter.KalmanFilter;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.QRDecomposition;
import org.apache.commons.math3.linear.RealVector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.cyvetix.Fence;

public class TwoDimAlgorithm {

    private static final Logger log = LoggerFactory.getLogger(TwoDimAlgorithm.class);
    /**
     * 无线电波速度
     */
    private static final double C = 2.99702547e10;

    /**
     * Seconds per timestamp tick; each parsed hex count is multiplied by it.
     */
    private static final double timeParameter = 1.565e-11;

    /**
     * 基站组数大于三组的允许三角形面积
     */
    private static final int electronicForTriangleAreaAllow = 3;

    public static void main(String[] args) {
        double[][] stPos = new double[4][3];
        String[] timeStr = new String[]{"0001e7cd28", "0001e7c021","0001e7bd78","0001e7c4c5"};
        // 上一次坐标
        double[] lastPos = new double[]{-1, -1, -1};
        int conInvalidValueNum = 1;
        int noSignalNum = 0;
        int filterDistanceSw = 0;
        // 电子围栏模式开关、基站组边界、基站组边界范围
        // 正常选择抛弃开关
        int groupBoundarySw = 0;
        int distanceRangeUp = 100, distanceRangeDown = 10;
        double[][] groupBoundary = new double[4][2];
        int groupBoundaryRange = 200;
        // 算法类型
        int algorithmType = 21;
        //上一次的矢量补偿值
        double[][] timeCorrectionValue = new double[4][1];
        // [基站组id]，[x下限，y下限]，[x上限，y上限]，[矢量反向无效值]
        double[][] switchArea = new double[5][2];
        // 切换组保持组
        int switchGroupIn = -1;
        int switchErrorTimesIn = 0;

        //初始化生成状态向量初始值
        double samplingTime = 1;
        double redius = 1500;
        double sigema = 1e-3;
        // An x of -1 means no earlier state, so this first call restarts the filter and hands P
        // back unchanged.
        double[] hatIn = new double[]{-1, -1, -1, -1};

        //初始化P
        double[][] P = {{samplingTime * samplingTime * samplingTime / 3, 0, samplingTime * samplingTime / 2, 0},
                {0, samplingTime * samplingTime * samplingTime / 3, 0, samplingTime * samplingTime / 2},
                {samplingTime * samplingTime / 2, 0, samplingTime, 0},
                {0, samplingTime * samplingTime / 2, 0, samplingTime}};
        // With T = 1 and sigma 1e-3 the scale is 1e-6, so P starts as [[1/3, 0, 1/2, 0], ...]
        // times 1e-6, the same matrix the filter uses as process noise.
        double accel_noise_mag = sigema * sigema / samplingTime;
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 4; c++)
                P[r][c] *= accel_noise_mag;
        stPos[0][0] = 5.19000000E2; stPos[0][1] = 1.40100000E3; stPos[0][2] = 230;
        stPos[1][0] = 1.90000000E3; stPos[1][1] = 1.40000000E3; stPos[1][2] = 216;
        stPos[2][0] = 1.83400000E3; stPos[2][1] = 2.11400000E3; stPos[2][2] = 232;
        stPos[3][0] = 5.03000000E2; stPos[3][1] = 2.11400000E3; stPos[3][2] = 232;
        timeCorrectionValue[0][0] = 5.002482258506767E-4;
        timeCorrectionValue[1][0] = 4.70875634502E-9;
        timeCorrectionValue[2][0] = 3.24252328503E-9;
        timeCorrectionValue[3][0] = 2.852189004940E-9;

        // groupBoundary starts all zero, so the call fills its four rows from stPos; four rows is
        // not 5, 10 or 15, so the group check leaves the point as it is.
        TwoDirectionAns twoDirectionAns = twoDim4SLocation(stPos, timeStr, lastPos, conInvalidValueNum, noSignalNum, filterDistanceSw, distanceRangeUp, distanceRangeDown, groupBoundary, groupBoundarySw, groupBoundaryRange, algorithmType, timeCorrectionValue, switchArea, switchGroupIn, switchErrorTimesIn, hatIn, P);
        System.out.println(Arrays.toString(twoDirectionAns.getPoint()));
    }

    /**
     * 二维解算核心逻辑方法
     *
     * @param stPos               基站坐标
     * @param timeStr             基站TS-TR时间差
     * @param lastPos             上一次解算出来的位置
     * @param conInvalidValueNum  解算连续无效的次数
     * @param noSignalNum          没有信号的次数
     * @param filterDistanceSw    电子围栏距离模式开关
     * @param distanceRangeUp     上限距离
     * @param distanceRangeDown   下限距离
     * @param groupBoundary       基站组边界
     * @param groupBoundarySw     电子围栏组边界模式开关
     * @param groupBoundaryRange  基站组边界范围
     * @param algorithmType       解算算法类型
     * @param timeCorrectionValue 上一次的矢量补偿值
     * @param switchArea          限制区域
     * @param switchGroupIn       切换组id，用于切换主基站组。
     * @param switchErrorTimesIn  经过电子围栏计算后的解算持续错误次数，用于SELECDiscard特性：当动态定位持续错误时，采用静态定位
     * @param xHatIn              用于卡尔曼滤波预测的状态量
     * @param Pin                 用于卡尔曼滤波预测的误差矩阵
     * @return 二维解算结果
     */
    public static TwoDirectionAns twoDim4SLocation(double[][] stPos, String[] timeStr,
                                                   double[] lastPos, int conInvalidValueNum, int noSignalNum, int filterDistanceSw,
                                                   int distanceRangeUp, int distanceRangeDown, double[][] groupBoundary, int groupBoundarySw,
                                                   int groupBoundaryRange, int algorithmType, double[][] timeCorrectionValue,
                                                   double[][] switchArea, int switchGroupIn, int switchErrorTimesIn, double[] xHatIn,
                                                   double[][] Pin) {
        TwoDirectionAns twoDirectionAns = new TwoDirectionAns();

        double[] flyTime = new double[stPos.length];
        // 有多少个基站的时间差
        int stNum = stPos.length;
        log.trace("收到基站数：" + stNum);

        double[] timeStamp = new double[stNum];
        // 预处理时间戳
        for (int i = 0; i < stNum; i++) {
            // timeStr needs at least stNum entries; a non-hex string throws NumberFormatException.
            timeStamp[i] = Long.parseLong(timeStr[i], 16) * timeParameter;
        }
        // 计算飞行时间t1,因为第一个基站的，飞行时间为0
        double[] t1 = new double[stNum];
        // Starts at 1, leaving t1[0] at 0; t1C is a sum of squares, so the 0 branch is reached
        // only for NaN.
        for (int i = 1; i < stNum; i++) {
            double t1C = Math.pow(stPos[0][0] - stPos[i][0], 2)
                    + Math.pow(stPos[0][1] - stPos[i][1], 2)
                    + Math.pow(stPos[0][2] - stPos[i][2], 2);
            t1[i] = t1C >= 0 ? Math.sqrt(t1C) / C : 0;
        }

        /*
          软件补偿时对应的值在矢量矩阵t_Correction中的哪一列
         */
        int tcvColNum = timeCorrectionValue[0].length;
        if (tcvColNum == 0) {
            for (double[] row : timeCorrectionValue) {
                Arrays.fill(row, 0);
            }
            // With no correction column the call fails here, before any solving.
            throw new IllegalArgumentException("数据库无补偿值，必须硬件补偿！");
        }

        // 依次使用每一列补偿值
        for (int i = 0; i < tcvColNum; i++) {
            log.trace("第" + (i + 1) + "次进入补偿循环");
            // 把二维矩阵中的矢量补偿的第i列保存在一维数组中，以一维的形式方便计算
            double[] currentCorrectionValue = new double[stNum];
            for (int j = 0; j < stNum; j++) {
                currentCorrectionValue[j] = timeCorrectionValue[j][i];
            }
            // 基准基站飞行时间
            flyTime[0] = (timeStamp[0] - currentCorrectionValue[0]) / 2;

            for (int j = 1; j < stNum; j++) {
                // 分别把基准的飞行时间加到每个基站中
                flyTime[j] = timeStamp[j] + t1[j] - timeStamp[0] + flyTime[0] + currentCorrectionValue[j];
            }
            // algorithmType must be 21 or 22. Any other value leaves point null, and the read
            // below throws NullPointerException.
            switch (algorithmType) {
                case 21:
                    /*
                      算法1：TDOA二维算法，高度置0，进行二维解算
                     */
                    double[] tdoa = new double[stNum];
                    log.trace("调用TDOA二维算法");
                    for (int j = 0; j < stNum; j++) {
                        // Time differences against station 0, so tdoa[0] is 0 and only rows 1
                        // onward enter the solve.
                        tdoa[j] = flyTime[j] - flyTime[0];
                    }
                    for (int j = 0; j < stNum; j++) {
                        // Writes into the caller's stPos, so after a type 21 call every station
                        // height reads 0.
                        stPos[j][2] = 0;
                    }
                    // 高斯-牛顿最小二乘，从基站中心开始迭代固定次数
                    double[] p = new double[2];
                    for (int j = 0; j < stNum; j++) {
                        p[0] += stPos[j][0] / stNum;
                        p[1] += stPos[j][1] / stNum;
                    }
                    for (int step = 0; step < 10; step++) {
                        // One equation per station after the first. Two unknowns need at least
                        // three stations, and four give an overdetermined system that QR solves by
                        // least squares.
                        double[][] jacobian = new double[stNum - 1][2];
                        double[] residual = new double[stNum - 1];
                        double d0 = Math.hypot(p[0] - stPos[0][0], p[1] - stPos[0][1]);
                        for (int j = 1; j < stNum; j++) {
                            double dj = Math.hypot(p[0] - stPos[j][0], p[1] - stPos[j][1]);
                            // Measured range difference C·tdoa[j] minus the one predicted by the
                            // current guess.
                            residual[j - 1] = C * tdoa[j] - (dj - d0);
                            for (int k = 0; k < 2; k++) {
                                // Derivative of dj - d0 in each coordinate: the unit vector from
                                // station j to p minus the unit vector from station 0 to p.
                                jacobian[j - 1][k] = (p[k] - stPos[j][k]) / dj - (p[k] - stPos[0][k]) / d0;
                            }
                        }
                        // Solving J·delta = residual gives the Gauss-Newton step, which is added
                        // to p.
                        RealVector delta = new QRDecomposition(new Array2DRowRealMatrix(jacobian, false)).getSolver().solve(new ArrayRealVector(residual, false));
                        p[0] += delta.getEntry(0);
                        p[1] += delta.getEntry(1);
                    }
                    twoDirectionAns.setPoint(new double[]{p[0], p[1], 0});
                    break;
                case 22:
                    /* 算法2：三边二维算法
                     */
                    log.trace("调用三边二维算法");
                    // 各基站飞行距离
                    double[] distance = new double[stNum];
                    for (int j = 0; j < stNum; j++) {
                        // 飞行距离 = C（光速）* 飞行时间
                        distance[j] = flyTime[j] * C;
                    }
                    int dim = 2;
                    // Fixed height that planeSquare removes from each slant distance before the
                    // plane solve.
                    int h = 135;
                    // 减去基站0的圆方程，得到线性方程组 2(Sj-S0)·p = r0²-rj²+|Sj|²-|S0|²
                    double[][] a = new double[stNum - 1][dim];
                    double[] b = new double[stNum - 1];
                    for (int j = 1; j < stNum; j++) {
                        // Example: S0 (0,0) and S1 (100,0) with planar squares 3600 and 6400 give
                        // 200x = 3600 - 6400 + 10000, so x = 36.
                        b[j - 1] = planeSquare(distance[0], h) - planeSquare(distance[j], h);
                        for (int k = 0; k < dim; k++) {
                            a[j - 1][k] = 2 * (stPos[j][k] - stPos[0][k]);
                            b[j - 1] += stPos[j][k] * stPos[j][k] - stPos[0][k] * stPos[0][k];
                        }
                    }
                    // Three stations give a square system; more give a least-squares fit.
                    RealVector xy = new QRDecomposition(new Array2DRowRealMatrix(a, false)).getSolver().solve(new ArrayRealVector(b, false));
                    // 结果二维坐标点
                    twoDirectionAns.setPoint(new double[]{xy.getEntry(0), xy.getEntry(1), 0});
                    break;
                default:
                    break;
            }
            // 用来滤波的二维坐标值
            double[] X = new double[]{twoDirectionAns.getPoint()[0], twoDirectionAns.getPoint()[1]};

            // redius gates a restart, and varZ is the measurement variance on x and y; sigema and
            // samplingTime shape the process noise.
            double samplingTime = 1, redius = 1500, sigema = 1e-3, varZ = 8E-4;
            // 没有上一次的状态，或本次坐标离上一次状态超过redius时，卡尔曼滤波重新开始
            if (xHatIn[0] == -1 || Math.hypot(X[0] - xHatIn[0], X[1] - xHatIn[1]) > redius) {
                // Restart: the state is the measured point with zero velocity, and the covariance
                // is Pin passed through.
                twoDirectionAns.setX_hatOut(new double[]{X[0], X[1], 0, 0});
                twoDirectionAns.setP(Pin);
            } else {
                // 匀速模型：状态 [x, y, vx, vy]，观测 x、y
                double T = samplingTime;
                // Constant-velocity step: x += vx·T and y += vy·T, with velocities kept.
                double[][] transition = {{1, 0, T, 0}, {0, 1, 0, T}, {0, 0, 1, 0}, {0, 0, 0, 1}};
                double[][] processNoise = MatrixUtils.createRealMatrix(new double[][]{{T * T * T / 3, 0, T * T / 2, 0},
                        {0, T * T * T / 3, 0, T * T / 2}, {T * T / 2, 0, T, 0}, {0, T * T / 2, 0, T}})
                        .scalarMultiply(sigema * sigema / T).getData();
                // The control matrix is all zero, so no input acts. xHatIn and Pin seed the state
                // and covariance, H picks x and y, and R is varZ on each.
                KalmanFilter kalman = new KalmanFilter(new DefaultProcessModel(transition, new double[4][1], processNoise, xHatIn, Pin),
                        new DefaultMeasurementModel(new double[][]{{1, 0, 0, 0}, {0, 1, 0, 0}}, new double[][]{{varZ, 0}, {0, varZ}}));
                // predict must run before correct so that the measurement updates the state
                // advanced by one period.
                kalman.predict();
                kalman.correct(X);
                // State and covariance go out so the caller can pass them back as xHatIn and Pin.
                twoDirectionAns.setX_hatOut(kalman.getStateEstimation());
                twoDirectionAns.setP(kalman.getErrorCovariance());
            }
            // The reported point is now the filtered position, not the raw solve.
            twoDirectionAns.setPoint(new double[]{twoDirectionAns.getX_hatOut()[0], twoDirectionAns.getX_hatOut()[1], 0});

            if (noSignalNum < 3 && twoDirectionAns.getPoint()[0] > -1 && lastPos[0] > -1
                    && filterDistanceSw == 1 && conInvalidValueNum < 3) {
                // A jump outside the limits turns point into {-3, dis}, whose x fails the check at
                // the loop end, so the next column is tried.
                twoDirectionAns.setPoint(distanceFilter(twoDirectionAns.getPoint(), distanceRangeUp, distanceRangeDown, lastPos));
            }

            // 组边界未设置时，以基站坐标作为组边界
            if (groupBoundary[0][0] == 0) {
                for (int j = 0; j < stNum; j++) {
                    groupBoundary[j][0] = stPos[j][0];
                    groupBoundary[j][1] = stPos[j][1];
                }
            }

            // Group index and error count are copied out whatever groupBoundarySw says; only the
            // point depends on the switch.
            ElectronicFenceParameter elePara = electronicFence(groupBoundary, switchArea, twoDirectionAns.getPoint(), groupBoundaryRange, switchGroupIn, switchErrorTimesIn);

            twoDirectionAns.setSwitchGroupOut(elePara.getSwitchGroupOut());
            twoDirectionAns.setSwitchErrorTimesOut(elePara.getErrorTimesOut());
            // 相对这一次切换组ID发生变化
            if (elePara.getSwitchGroupOut() == 0) {
                log.info("标签切换");
            }

            // With the switch on, a tag that no group holds becomes (-2, -2, 0), so this pass
            // fails and the next column is tried.
            if (groupBoundarySw == 1) {
                // Boundaries of other than 5, 10 or 15 rows leave the point as it is.
                double[] point = elePara.getPoint();
                twoDirectionAns.setPoint(new double[]{point[0], point[1], 0});
            }
            // The first column giving x above -1 wins; if none does, the last pass's markers are
            // returned.
            if (twoDirectionAns.getPoint()[0] > -1) {
                break;
            }
        }
        return twoDirectionAns;
    }

    /**
     * 飞行距离投影到基站平面后的平方，距离小于高度时为0
     */
    private static double planeSquare(double d, double h) {
        // Example: d 150 and h 135 give 22500 - 18225 = 4275; d at or below h gives 0.
        return d > h ? d * d - h * h : 0;
    }

    /**
     * 用历史点（上一次定位点）来判断现在的点是否跑飞
     *
     * @param point        本次解算结果
     * @param distanceRangeUp     上限
     * @param distanceRangeDown   下限
     * @param last_pos 上一次定位点
     * @return 计算结果
     */
    private static double[] distanceFilter(double[] point, double distanceRangeUp, double distanceRangeDown, double[] last_pos) {
        // 距离
        double dis = Math.sqrt(Math.pow(point[0] - last_pos[0], 2) + Math.pow(point[1] - last_pos[1], 2));
        // Example: last (0,0) and point (30,40) give dis 50, kept for limits 10 and 100, while dis
        // 5 or 150 gives {-3, dis}. An accepted point is the same array, not a copy.
        double[] P = new double[2];
        //最终结果
        if (dis <= distanceRangeUp && dis >= distanceRangeDown) {
            P = point;
            log.trace("三维空间距离last_pos：" + dis + "厘米");
        } else {
            P[0] = -3;
            P[1] = dis;
            log.info("三维超过阈值P = [-3," + dis + "]");
        }
        return P;
    }

    /***
     * 电子围栏
     * @param groupBoundary    基站组边界
     * @param switchArea       限制区域
     * @param tag              经过算法选舍后输出的二维坐标点
     * @param groupBoundaryRange     基站组边界范围（用于计算基站组边界扫描矩阵）
     * @param switchGroupIn    上一次的切换组id
     * @param errorTimesIn 上一次电子围栏防错位算法输出的持续错误标签定位点次数
     * @return 打印内容的格式化类
     */
    private static ElectronicFenceParameter electronicFence(double[][] groupBoundary, double[][] switchArea, double[] tag, int groupBoundaryRange, int switchGroupIn, int errorTimesIn) {
        // 返回内容解析成实体类
        ElectronicFenceParameter electronicFenceParameter = new ElectronicFenceParameter();
        // Default result: the tag itself, with group 0 and error count 0 from the int defaults.
        electronicFenceParameter.setPoint(tag);

        // Groups are read only from 5, 10 or 15 rows; otherwise both ints stay 0 and the point is
        // the tag.
        if (groupBoundary.length == 5 || groupBoundary.length == 10 || groupBoundary.length == 15) {
            // 每组基站五个角点，第g组在第5g到5g+4行；group为第一个包含标签的组
            boolean[] holds = new boolean[groupBoundary.length / 5];
            int group = -1;
            // Scans from the last group down, so group ends as the lowest index holding the tag;
            // each slice is five vertex rows sharing the original row arrays.
            for (int g = holds.length - 1; g >= 0; g--) {
                holds[g] = Fence.electronicFence(Arrays.copyOfRange(groupBoundary, 5 * g, 5 * g + 5), new double[]{tag[0], tag[1]}, electronicForTriangleAreaAllow);
                group = holds[g] ? g : group;
            }
            // 标签在切换区域内时取切换区域的组，否则仍在上一次的组内时保持该组
            if (tag[0] >= switchArea[1][0] && tag[1] >= switchArea[1][1] && tag[0] <= switchArea[2][0] && tag[1] <= switchArea[2][1]) {
                group = (int) switchArea[0][0];
            } else if (switchGroupIn >= 0 && switchGroupIn < holds.length && holds[switchGroupIn]) {
                group = switchGroupIn;
            }
            if (group >= 0) {
                // Success resets the error count; failure adds one, reports (-2, -2, 0) and keeps
                // the previous group id.
                electronicFenceParameter.setErrorTimesOut(0);
                electronicFenceParameter.setSwitchGroupOut(group);
            } else {
                electronicFenceParameter.setErrorTimesOut(errorTimesIn + 1);
                electronicFenceParameter.setPoint(new double[]{-2, -2, 0});
                electronicFenceParameter.setSwitchGroupOut(switchGroupIn);
            }
        }

        return electronicFenceParameter;


    }

}
