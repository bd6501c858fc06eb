package com.melvivel.fleshka;

public final class BuildConfig {
    public static final String APPLICATION_ID = "ru.boglab.fleshka";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final boolean DRUGOY_MAGAZIN = true;
    public static final String VERSION_NAME = "1.0";
    public static final int VERSION_CODE = 26;
    public static final boolean BEZ_OPLATY = false;
    /** Длительность пробного периода в миллисекундах (3 суток). */
    public static final long PROBA_MS = 259200000L;
    public static final boolean SAIT = true;
}
