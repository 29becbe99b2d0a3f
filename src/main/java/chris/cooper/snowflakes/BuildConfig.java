package chris.cooper.snowflakes;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
