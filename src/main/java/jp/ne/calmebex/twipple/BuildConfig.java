package jp.ne.calmebex.twipple;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
