package com.selmetix.chesshall;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
