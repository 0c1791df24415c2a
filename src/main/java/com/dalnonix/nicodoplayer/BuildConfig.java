package com.dalnonix.nicodoplayer;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
