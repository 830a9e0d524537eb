package gartarix.olmelli.prefisso;

public final class BuildConfig {
    public static final String APPLICATION_ID = "gartarix.olmelli.prefisso";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "11.6";
    public static final int VERSION_CODE = 107;
}
