package com.galvitia.boss;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.galvitia.boss";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.0.1";
    public static final int VERSION_CODE = 6;
    public static final String BOSS_API_BASE_URL = "${boss.api.base.url}";
}
