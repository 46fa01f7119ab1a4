/*
 * Carries a SIM state code and a subscriber ID that defaults to empty.
 */
package com.dralevan.sdk.util;

public final class SimInfo {
    public int simState;
    public String subscriberId = "";

    public SimInfo(SimInfoReader reader) {
    }
}
