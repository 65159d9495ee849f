/*
 * Tests whether a point lies in a polygon by comparing the summed triangle areas the point makes
 * with each edge against the polygon's shoelace area.
 */
package com.cyvetix;

public class Fence {

    /**
     * 三角形面积法判断点p是否在多边形内：p与多边形每条边组成的三角形面积之和，超出多边形面积不多于l时为true。
     * s的每一行为多边形的一个角点 (x, y)，按顺序排列；s[0]或p不是两个值时为false，s为空时抛出异常。
     */
    public static boolean electronicFence(double[][] s, double[] p, int l){
        if (s[0].length != 2 || p.length !=2){
            return false;
        }
        double triangleArea = 0, polygonArea = 0;
        for (int i = 0; i < s.length; i++) {
            double[] a = s[i], b = s[(i + 1) % s.length];
            triangleArea += Math.abs((a[0] - p[0]) * (b[1] - p[1]) - (b[0] - p[0]) * (a[1] - p[1])) / 2;
            polygonArea += (a[0] * b[1] - b[0] * a[1]) / 2;
        }
        // For a point inside a convex polygon the triangles tile it exactly, so the surplus is 0;
        // outside it is positive.
        return triangleArea - Math.abs(polygonArea) <= l;
    }

}
