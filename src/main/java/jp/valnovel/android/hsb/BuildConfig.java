package jp.valnovel.android.hsb;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
