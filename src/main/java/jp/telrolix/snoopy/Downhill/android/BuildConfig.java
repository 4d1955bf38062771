package jp.telrolix.snoopy.Downhill.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
