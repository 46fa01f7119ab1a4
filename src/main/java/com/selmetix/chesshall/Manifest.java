/*
 * Declares the name string of the app's custom IPC permission.
 */
package com.selmetix.chesshall;

public final class Manifest {
    public static final class permission {
        public static final String IPC_PERMISSION = "com.selmetix.chesshall.IPC_PERMISSION";
    }
}
