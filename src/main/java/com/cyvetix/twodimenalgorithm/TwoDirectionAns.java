package com.cyvetix.twodimenalgorithm;

import lombok.Data;

/**
 * 二维解算的输出参数
 */
@Data
public class TwoDirectionAns {
    /**
     * 最终坐标点（二维时最后一位为0）
     */
    private double[] point;
    /**
     * 保留字段
     */
    private double[] reserved;
    /**
     * 最终的切换组ID
     */
    private int switchGroupOut;
    /**
     * 经过最终的组解算后的标签持续错误次数
     */
    private int switchErrorTimesOut;
    /**
     * 配合卡尔曼滤波的输出状态量
     */
    private double[] x_hatOut;
    /**
     * 配合卡尔曼滤波的输出误差矩阵
     */
    private double[][] P;
}
