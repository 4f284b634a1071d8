package com.dranevex.app;

/**
 * Release build metadata.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dranevex.app";
    public static final String BUILD_TYPE = "release";

    public static final int VERSION_CODE = 20261001;
    public static final String VERSION_NAME = "2026.10.1";

    public static final int MIN_WEBVIEW_MAJOR = 87;
}
