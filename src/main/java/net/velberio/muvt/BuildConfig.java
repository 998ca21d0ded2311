package net.velberio.muvt;

public final class BuildConfig {
    public static final String APPLICATION_ID = "net.velberio.muvt";
    public static final String VERSION_NAME = "11.7.9";
}
