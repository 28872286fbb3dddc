package com.fenvatro.jzsx;

public final class BuildConfig {

    public static final String APPLICATION_ID = "com.fenvatro.jzsx";

    public static final String BUILD_TYPE = "release";

    public static final String FLAVOR = "syhymi_01";

    public static final int VERSION_CODE = 102;

    public static final String VERSION_NAME = "1.0.2";

    public static final boolean DEBUG = Boolean.parseBoolean("false");

}
