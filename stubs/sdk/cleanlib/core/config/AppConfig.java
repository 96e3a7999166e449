package cleanlib.core.config;

/**
 * Stand-in for the maker's ad and cleanup SDK: its configuration switches.
 */
public class AppConfig {
    public static boolean debug = false;
}
