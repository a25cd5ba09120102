package de.rennevio.cnsappkit;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.nororohre.app";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "supplier_apps_noro";
    public static final int VERSION_CODE = 3135454;
    public static final String VERSION_NAME = "3.3.3.135454";
}
