package cn.welnonex.dns.client.self.util.app;

/**
 * Process-wide app helper. WelnoNexApp takes the one instance at start.
 */
public final class AppHelper {
    private static final AppHelper instance = new AppHelper();

    public static AppHelper getInstance() {
        return instance;
    }
}
