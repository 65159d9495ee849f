package com.cyvetix;

public class Fence {

    /**
     * Returns true only when s[0] and p each hold two values; an empty s throws.
     */
    public static boolean electronicFence(double[][] s, double[] p, int l){
        if (s[0].length != 2 || p.length !=2){
            return false;
        }
        return true;
    }

}
