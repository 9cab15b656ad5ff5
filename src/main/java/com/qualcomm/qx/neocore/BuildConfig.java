package com.qualcomm.qx.neocore;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
