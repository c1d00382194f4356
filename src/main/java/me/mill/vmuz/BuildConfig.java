package me.mill.vmuz;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
