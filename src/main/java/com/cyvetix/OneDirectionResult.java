/*
 * Holds one double vector and one double matrix; Lombok @Data generates their accessors.
 */
package com.cyvetix;

import lombok.Data;

@Data
public class OneDirectionResult {
    private double[] pro;
    private double[][] real;
}
