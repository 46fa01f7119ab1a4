/*
 * Carrier codes: 0 to 2 index the prepaid card length and price tables, and -1 means unknown.
 */
package com.selmetix.qfsdk.common;

public interface OperatorTypes {
    public static final int CMCC = 0;
    public static final int CUCC = 1;
    public static final int CTCC = 2;
    public static final int UNKNOWN = -1;
}
