package com.cyvetix;

/**
 * 常用算法常量类
 */
public class ArithmeticConstant {

    /**
     * 光速
     */
    public static final double C = 2.99792458e10;
}
