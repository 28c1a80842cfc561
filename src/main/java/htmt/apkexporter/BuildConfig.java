package htmt.apkexporter;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
